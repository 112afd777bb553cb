/*
 * Screen contract: key press, repeat and release events, show, hide, resize and rendering.
 */
import javax.microedition.lcdui.Graphics;

public interface GameScreen {

	void handleKey(int keyCode);

	void handleRepeat(int keyCode);

	void handleRelease(int keyCode);

	void show();

	void hide();

	void handleResize(int width, int height);

	void render(Graphics g);
}
