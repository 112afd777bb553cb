import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameText {

	public static int sessionId = Util.generateSessionId();

	private static long startTime = 0;

	public static StringBuffer replaceBuffer = new StringBuffer(200);

	private static ImageStrip[] fonts;

	private static int fontIndex = 0;

	private static int readPos;

	public static int frameCounter = 0;

	public static int dialogDelay = 0;

	public static int dialogSpeed = 0;

	public static int dialogTimeout = 0;

	public static boolean blinkState = true;

	private static boolean dialogActive = false;

	private static String currentText = null;

	private static int textBlockHeight = 0;

	private static int textY = 0;

	private static int dialogStep = 0;

	private static int dialogX = 0;

	private static int dialogY = 0;

	private static int dialogW = 0;

	private static int dialogH = 0;

	private static long lastAdvanceMs; 

	public static String[] texts;

	private static short[] textOffsets;

	public static boolean visible = true;

	/**
	 * True on screens too small for the help screen's top strip; the game draws a fixed 240 by 320
	 * picture, so it stays false.
	 */
	public static boolean compactScreen = false;

	private static long lastFrameMs = 0;

	private static long idleMs = 0;

	private static long pauseStart = 0;

	private static boolean paused = false;

	private static StringBuffer numberBuffer = new StringBuffer(5);

	private static Random rng = new Random();

	private static long randomSeed = 0;

	private static int[] boundsScratch;

	/**
	 * Sets the clip, then narrows it to the 240 by 320 screen so nothing is drawn off screen.
	 */
	public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		g.clipRect(0, 0, 240, 320);
	}

	public static final boolean isPortrait(Canvas canvas) {
		// Returns true when the width does not exceed the height.
		return canvas.getWidth() <= canvas.getHeight();
	}

	public static final void logError(String function, String message, Throwable throwable) {
		System.out.println("-------------------------------------------------");
		System.out.println(new StringBuffer().append("-> Function ").append(function).toString());
		System.out.println(new StringBuffer().append("-> Message: ").append(message).toString());

		if (throwable != null) {
			System.out.println("--> Exception: ");
			throwable.printStackTrace();
		}

		System.out.println("-------------------------------------------------");
	}

	public static final void collectGarbage() {
		System.gc();
	}

	public static final String replaceOnce(String text, String target, String replacement) {
		if (replaceBuffer.length() == 0) {
			replaceBuffer.append('a');
		}

		// Deletes everything except the last char so the buffer keeps its storage. The seed char
		// added above ensures there is at least one char to keep.
		int length = replaceBuffer.capacity();
		replaceBuffer.delete(0, length - 1);
		// Only the first match of target is replaced. If there is no match, the buffer holds text
		// unchanged after the kept char.
		replaceBuffer.append(text);

		int index = text.indexOf(target);

		if (index != -1) {
			replaceBuffer.delete(index, index + target.length());
			replaceBuffer.insert(index, replacement);
		}

		return replaceBuffer.toString();
	}

	public static final String applyVersion(String template) {
		String version = GameMidlet.midlet.getAppProperty("MIDlet-Version");

		// Falls back to a placeholder version when the MIDlet-Version property is missing or
		// empty.
		if (version == null || version.equals("")) {
			version = "x.x.x";
		}

		return replaceOnce(template, "{0}", new StringBuffer().append("V").append(version).toString());
	}

	public static final InputStream openResourceStream(String name) {
		return "".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
	}

	public static final Image loadImage(String name, int parseId) {
		Util.beginResource(name);
		byte[] imageData = Util.readBytes(parseId);
		Util.endResource();
		return Image.createImage(imageData, 0, imageData.length);
	}

	/**
	 * A null entry is returned as is, for example when the text's length was zero. An index past
	 * the end throws.
	 */
	public static final String getText(int index) {
		if (texts != null && index >= 0) {
			return texts[index];
		}

		return "";
	}

	public static final void setFontIndex(int font) {
		fontIndex = font;
	}

	public static final int getFontHeight(int font) {
		return fonts[font].getHeight();
	}

	public static final int getCurrentFontHeight() {
		return getFontHeight(fontIndex);
	}

	public static final boolean hasFont(int font) {
		return fonts != null && fonts[font] != null;
	}

	public static final void loadFont(int font, int parseId) {
		if (hasFont(font)) {
			return;
		}

		if (fonts == null) {
			// The array holds one slot, so only font 0 fits. Any higher index throws.
			fonts = new ImageStrip[1];
		}

		// Both the font image and its metrics are read from resource "/3". parseId selects the
		// image and font selects the metrics.
		Util.beginResource("/3");
		final ImageStrip imgStrip = new ImageStrip();
		imgStrip.setImage(Util.readBytes(parseId), 0);
		imgStrip.setMetrics(Util.readBytes(font));
		fonts[font] = imgStrip;
		Util.endResource();
	}

	public static final void drawText(String text, Graphics g, int width, int x, int y, int anchor) {
		final ImageStrip font = fonts[fontIndex];
		if (width > 0) {
			font.drawText(g, text, x, y, width, anchor);
		} else {
			font.drawText(g, text, x, y, anchor);
		}
	}

	public static final void drawTextWrapped(String text, Graphics g, int width, int x, int y, int firstLine,
			int maxLines, int anchor) {
		fonts[fontIndex].drawWrapped(g, text, x, y, firstLine, width, maxLines, anchor);
	}

	public static final void drawBlinking(Graphics g, String text, int width, int x, int y, int anchor) {
		// The blink state flips each time the counter reaches the timeout, and the text is drawn
		// on every frame while it is on.
		if (dialogTimeout <= frameCounter) {
			frameCounter = 0;
			blinkState = !blinkState;
		}

		if (blinkState) {
			drawText(text, g, width, x, y, anchor);
		}

		frameCounter++;
	}

	public static final void setDialogTiming(int timeout, int speed, int delay) {
		// The frame counter starts at the timeout, so the first drawBlinking call toggles at once.
		frameCounter = timeout;
		dialogTimeout = timeout;
		dialogSpeed = speed;
		dialogDelay = delay;
	}

	public static final void drawFooter(String text, int height) {
	    final int textHeight = getFontHeight(0);

		final int paddingX = 15;
		final int paddingY = textHeight / 2;

		// Arguments go in the order width 210, height, x 15, y textHeight plus half of it.
		showDialog(text, 210, height, paddingX, textHeight + paddingY);
	}

	/**
	 * Inicializa un deslizamiento de texto hacia arriba dentro de una ventana
	 * rectangular.
	 *
	 * @param text    Texto a desplegar.
	 * @param areaW   Ancho del rectangulo en donde se desplegara el texto.
	 * @param areaH   Alto del rectangulo en donde se desplegara el texto.
	 * @param areaX   Posicion del rectangulo horizontalmente.
	 * @param areaY   Posicion del rectangulo verticalmente.
	 */
	public static final void showDialog(String text, int areaW, int areaH, int areaX, int areaY) {
		dialogActive = true;

		setFontIndex(0);

		final ImageStrip imgStrip = fonts[fontIndex];
		currentText = imgStrip.wrapText(text, areaW);
		imgStrip.layout(currentText, null);

		// textBlockHeight holds the laid-out text extent, and updateDialog compares it against the
		// window height.
		textBlockHeight = ImageStrip.getBlockHeight();
		dialogStep = 2;
		textY = dialogY + dialogH;
		dialogX = areaX;
		dialogY = areaY;
		dialogW = areaW;
		dialogH = areaH;
		textY = dialogY;

		lastAdvanceMs = -1;
	}

	/**
	 * @return the number of lines of the text last wrapped.
	 */
	public static final int lineCount() {
		return ImageStrip.lineCount;
	}

	/**
	 * @return Devuelve el alto del texto.
	 */
	public static final int getTextHeight() {
		return textBlockHeight;
	}

	/**
	 * Se debe llamar a esta función para actualizar el efecto de texto en cada
	 * frame.
	 *
	 * @return Devuelve si éste proceso está activo.
	 */
	public static final boolean updateDialog() {
		// Si este proceso no está activo no hacer nada.
		if (!dialogActive) {
			return false;
		}

		boolean activeState = true;

		// Avanzar el contador interno del movimiento del texto
		dialogStep++;

		final long currentMs = System.currentTimeMillis();

		// A negative value marks the first update after showDialog, and the timing starts from
		// that frame.
		if (lastAdvanceMs < 0) {
			lastAdvanceMs = currentMs;
		} else {
		    // Espera 2s (2000 ms) desde el primer frame antes de desplazar
			if (currentMs - lastAdvanceMs > 2000) {
				// Desplaza el texto hacia arriba si no cabe en la ventana
				if (2 <= dialogStep) {
					if (textBlockHeight >= dialogH) {
						dialogStep = 0;
						textY--;
						activeState = true;
					}
				}

				// Al salir por completo, el texto vuelve a empezar desde abajo
				if (Math.abs(dialogY - textY) >= textBlockHeight) {
					textY = dialogY + dialogH;
				}
			}
		}

		return activeState;
	}

	/**
	 * Dibuja el texto deslizándose hacia arriba desde un punto.
	 *
	 * @param text   No se usa; se dibuja el texto preparado por showDialog.
	 * @param g      Contexto gráfico.
	 * @param face   Sprite dibujado como fondo, sin recorte.
	 * @param icons  Sprites dibujados sobre el texto, dentro del recorte.
	 */
	public static final void drawDialogWithSprites(String text, Graphics g, Actor face, Actor[] icons) {
		if (!dialogActive) {
			return;
		}

		// Dibujar el fondo
		if (face != null) {
			face.addFlags(Actor.FLAG_VISIBLE);
			face.draw(g, 0, 0);
		}

		// Recortar a la ventana del texto
		setClipRect(g, dialogX, dialogY, dialogW, dialogH);

		setFontIndex(0);
		fonts[fontIndex].drawText(g, currentText, dialogX + (dialogW / 2), textY, 240, 17);


		// Dibujar los iconos
		if (icons != null) {
			Actor icon;
			for (int i = 0; i < icons.length; i++) {
				icon = icons[i];
				if (icon != null) {
					icon.addFlags(Actor.FLAG_VISIBLE);
					icon.draw(g, 0, 0);
				}
			}
		}

		// Reset clip
		setClipRect(g, 0, 0, 240, 320);
	}

	/**
	 * Dibuja el texto deslizándose hacia arriba desde un punto.
	 *
	 * @param text   No se usa; se dibuja el texto preparado por showDialog.
	 * @param g      Contexto gráfico.
	 * @param images Imagen a usar como fondo.
	 * @param frame  Número de marco ha usar como fondo.
	 */
	public static final void drawDialogWithImage(String text, Graphics g, ImageStrip images, int frame) {
		// dialogActive es falso?
		if (!dialogActive) {
			return;
		}

		setClipRect(g, dialogX, dialogY, dialogW, dialogH);

		// Dibujar imagen de fondo
		if (images != null) {
			images.drawFrame(g, frame, 0, 0, 0);
		}

		// Usar la fuente 0

		setFontIndex(0);

		// Dibujar el texto
		fonts[fontIndex].drawText(g, currentText, dialogX + (dialogW / 2), textY, 240, 17);

		// Reset clip
		setClipRect(g, 0, 0, 240, 320);

	}

	/**
	 * @param text      Texto a procesar.
	 * @param maxWidth  Máxima anchura permitida.
	 *
	 * @return Devuelve el texto con un nuevo formato.
	 */
	public static String formatText(String text, int maxWidth) {
		return fonts[fontIndex].wrapText(text, maxWidth);
	}

	public static int getFontAscent(int index) {
		return fonts[index].getAscent();
	}

	public static int getCurrentFontAscent() {
		return fonts[fontIndex].getAscent();
	}

	public static int getCurrentFontDescent() {
		return fonts[fontIndex].getDescent();
	}

	// Reads a little-endian unsigned 16-bit value
	private static int readShort(byte[] data) {
		return (0xFF & data[readPos++]) + (0xFF & data[readPos++]) * 256;
	}

	public static final boolean isLoaded() {
		// Needs at least two strings, so a table with a single entry counts as not loaded.
		return texts != null && textOffsets != null && texts.length > 1;
	}

	public static final void loadTexts(int languageIndex) {
		readPos = 0;

		InputStream is = openResourceStream("Package_Text");
		byte[] allTexts = null;
		try {
			allTexts = new byte[is.available()];
			is.read(allTexts);
			is.close();
		} catch (Exception ex) {
			logError("loadTexts", "reading file", ex);
		}

		// Skips the blocks of earlier languages, each starting with a little-endian length prefix.
		for (int i = 0; i < languageIndex; i++) {
			int chunkLength = readShort(allTexts);
			readPos += chunkLength;
		}

		int offsetsLength = readShort(allTexts);
		int textsLength = readShort(allTexts);
		byte[] textBytes = new byte[textsLength];

		System.arraycopy(allTexts, readPos, textBytes, 0, textsLength);
		readPos += textsLength;
		offsetsLength = readShort(allTexts);

		// Now, with this int we build the string array
		int strArrayLen = 0xFF & allTexts[readPos++];
		strArrayLen |= (0xFF & allTexts[readPos++]) << 8;

		texts = new String[strArrayLen];
		textOffsets = new short[strArrayLen];

		// End offset of each text; the last one is the total length
		for (int i = 0; i < strArrayLen - 1; i++) {
			textOffsets[i] = (short) ((0xFF & allTexts[readPos++]) + (0xFF & allTexts[readPos++]) * 256);
		}

		textOffsets[strArrayLen - 1] = (short) textsLength;

		for (int i = 0, offset, tlen; i < strArrayLen; i++) {
			// Offsets are masked to unsigned so that lengths up to 65535 survive the short cast.
			offset = (i == 0) ? 0 : (textOffsets[i - 1] & 0xFFFF);
			tlen = (textOffsets[i] & 0xFFFF) - offset;

			if (tlen != 0) {
				try {
					texts[i] = new String(textBytes, offset, tlen, "UTF-8");
				} catch (Exception ex) {
					logError("loadTexts", "parsing byte array", ex);
				}
			}
		}
	}

	public static final int randomInt(int bound) {
		// The seed grows by bound each call and stays below 999999999.
		randomSeed = (randomSeed + bound) % 999999999L;

		rng.setSeed(new Object().toString().hashCode() * randomSeed);

		// The result lies between 0 and bound inclusive.
		return Math.abs(rng.nextInt() % (bound + 1));
	}

	public static final void unionRects(int[] rect1, int[] rect2, int[] result) {
		if (boundsScratch == null) {
			boundsScratch = new int[4];
		}

		boundsScratch[0] = rect1[0];
		boundsScratch[1] = rect1[1];
		boundsScratch[2] = rect1[2];
		boundsScratch[3] = rect1[3];

		final boolean r1Valid = isValidRect(rect1);
		final boolean r2Valid = isValidRect(rect2);

		if (r1Valid && r2Valid) {
			result[0] = boundsScratch[0] < rect2[0] ? boundsScratch[0] : rect2[0];
			result[1] = boundsScratch[1] < rect2[1] ? boundsScratch[1] : rect2[1];
			result[2] = boundsScratch[2] > rect2[2] ? boundsScratch[2] : rect2[2];
			result[3] = boundsScratch[3] > rect2[3] ? boundsScratch[3] : rect2[3];
		} else {
			if (r1Valid && !r2Valid) {
				System.arraycopy(rect1, 0, result, 0, 4);
			} else {
				if (!r1Valid && r2Valid) {
					System.arraycopy(rect2, 0, result, 0, 4);
				}
			}
		}
	}

	/**
	 * Rects are stored as left, top, right and bottom, and must have positive width and height.
	 */
	public static final boolean isValidRect(int[] rect) {
		return rect != null && rect.length == 4 && rect[2] - rect[0] > 0 && rect[3] - rect[1] > 0;
	}

	/**
	 * @return Rectangulo de intersección entre los rectangulos r1 y r2, si los
	 *         rectangulos no se intersectan o uno/dos de ellos no es válido,
	 *         retornara null
	 */
	public static final int[] intersectRect(int[] rect1, int[] rect2) {
		final boolean r1Valid = isValidRect(rect1);
		final boolean r2Valid = isValidRect(rect2);

		int[] result = new int[4];

		if (r1Valid && r2Valid) {
			if (r1Valid && r2Valid) {
				// Takes the larger of the two left and top values and the smaller of the two right
				// and bottom values. For example, 0,0,10,10 and 5,5,20,20 give 5,5,10,10.
				result[0] = rect1[0] < rect2[0] ? rect2[0] : rect1[0];
				result[1] = rect1[1] < rect2[1] ? rect2[1] : rect1[1];
				result[2] = rect1[2] < rect2[2] ? rect1[2] : rect2[2];
				result[3] = rect1[3] < rect2[3] ? rect1[3] : rect2[3];
			}

			return isValidRect(result) ? result : null;
		} else {
			return null;
		}
	}

	/**
	 * Remplaza la primera ocurrencia de aDelete por aInsert en sUpdate
	 */
	public static final String replaceString(String sUpdate, String aDelete, String aInsert) {
		// Replaces only the first match. If there is none, sUpdate itself is returned.
		String szTemp = "";

		if (sUpdate.indexOf(aDelete) >= 0) {
			szTemp = sUpdate.substring(0, sUpdate.indexOf(aDelete));
			szTemp += aInsert;
			szTemp += sUpdate.substring(sUpdate.indexOf(aDelete) + aDelete.length());
			return szTemp;
		}

		return sUpdate;
	}
}
