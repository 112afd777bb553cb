/*
 * Routes one full-screen canvas to whichever GameScreen is attached, forwarding hide/show
 * notifications, key presses, repeats, releases, resizes and paints to it. The static show()
 * attaches a GameScreen to the shared instance and hides the previous one; for any other
 * Displayable it detaches the current screen and hands that Displayable straight to the Display.
 * getCurrentDisplayable prefers the attached screen over Display.getCurrent(), and refresh()
 * repaints the shared canvas when one exists.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
{
  public static GameCanvas instance;
  protected GameScreen screen;
  protected Displayable displayable;

  /**
   * Private, so show() is the only place the shared instance is created.
   */
  private GameCanvas()
  {
    setFullScreenMode(true);
  }

  protected void hideNotify()
  {
    if (this.screen != null)
      this.screen.hide();
  }

  protected void showNotify()
  {
    if (this.screen != null)
      this.screen.show();
  }

  protected void keyPressed(int argKeyCode)
  {
    this.screen.handleKey(argKeyCode);
  }

  protected void keyRepeated(int argKeyCode)
  {
    this.screen.handleRepeat(argKeyCode);
  }

  protected void keyReleased(int argKeyCode)
  {
    this.screen.handleRelease(argKeyCode);
  }

  protected void sizeChanged(int argWidth, int argHeight)
  {
    this.screen.handleResize(argWidth, argHeight);
  }

  protected void paint(Graphics argGraphics)
  {
    this.screen.render(argGraphics);
  }

  public static void show(Display argDisplay, Displayable argScreen)
  {
    if (!(argScreen instanceof GameScreen))
    {
      if ((instance != null) && (instance.screen != null) && (instance.displayable != argScreen))
      {
        instance.screen.hide();
        instance.screen = null;
        instance.displayable = null;
      }
      argDisplay.setCurrent(argScreen);
      return;
    }
    if (instance == null)
      instance = new GameCanvas();
    else if (instance.screen != null)
      instance.screen.hide();
    GameScreen gameScreen = (GameScreen)argScreen;
    instance.screen = gameScreen;
    instance.displayable = argScreen;
    gameScreen.show();
    // The first attach makes the canvas current; once it is already on screen, swapping screens
    // only needs a repaint.
    if (!instance.isShown())
    {
      argDisplay.setCurrent(instance);
    }
    else
    {
      instance.repaint();
    }
  }

  public static Displayable getCurrentDisplayable(Display argDisplay)
  {
    if ((instance != null) && (instance.screen != null))
      return instance.displayable;
    return argDisplay.getCurrent();
  }

  public static void refresh(Canvas argCanvas)
  {
    if (argCanvas == null)
      return;
    if (instance != null)
      instance.repaint();
    else
      argCanvas.repaint();
  }
}
