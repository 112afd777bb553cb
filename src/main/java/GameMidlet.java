import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, shows it and starts its loop. The canvas ends the
 * MIDlet through destroyApp and notifyDestroyed when the game sets state -1.
 */
public class GameMidlet extends MIDlet {

    public static GameMidlet midlet;

    private MainScreen screen;

    public GameMidlet() {
        midlet = this;
    }

    protected void startApp() {
        if (screen == null) {
            screen = new MainScreen(this, Display.getDisplay(this));
            screen.start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        SoundPlayer.stopAll();
    }
}
