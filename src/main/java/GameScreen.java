import javax.microedition.lcdui.Graphics;

/**
 * A screen receives key, pointer and visibility events and draws itself when render is called.
 */
public interface GameScreen {

	void handleKey(int keyCode);

	void handleRelease(int keyCode);

	void handleHold(int keyCode);

	void show();

	void hide();

	void handlePointer(int x, int y);

	void render(Graphics g);
}
