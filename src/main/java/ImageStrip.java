import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet read from a pack entry: one image, its frames (a region each, drawn at an offset
 * from the given point) and its animations (frame lists with durations in game frames). A sheet
 * can be drawn recoloured by palettes. The same class is the bitmap font: one row of glyphs with
 * their metrics, drawn line by line.
 */
public class ImageStrip {

    /** Lines of the text last wrapped or laid out. */
    static int lineCount = 0;
    /** Height of the text block last laid out. */
    private static int blockHeight = 0;
    /** Loaded sheets, for prepareAll and flushCache. */
    private static final Vector sheets = new Vector();

    private Image image;
    private short[] frameX;
    private short[] frameY;
    private short[] frameW;
    private short[] frameH;
    private short[] offsetX;
    private short[] offsetY;
    short[][] animFrames;
    short[][] animTicks;

    private int[][] palettes;
    private Image[] recoloured;
    private int variant = -1;

    private char[] glyphChars;
    private short[] glyphX;
    private short[] glyphW;
    private int height;
    private int ascent;

    /** Reads a sheet entry: frames, animations, then the PNG. */
    public void load(byte[] data, int offset) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        try {
            int frames = in.readShort();
            frameX = new short[frames];
            frameY = new short[frames];
            frameW = new short[frames];
            frameH = new short[frames];
            offsetX = new short[frames];
            offsetY = new short[frames];
            for (int i = 0; i < frames; i++) {
                frameX[i] = in.readShort();
                frameY[i] = in.readShort();
                frameW[i] = in.readShort();
                frameH[i] = in.readShort();
                offsetX[i] = in.readShort();
                offsetY[i] = in.readShort();
            }
            int anims = in.readShort();
            animFrames = new short[anims][];
            animTicks = new short[anims][];
            for (int a = 0; a < anims; a++) {
                int length = in.readShort();
                animFrames[a] = new short[length];
                animTicks[a] = new short[length];
                for (int i = 0; i < length; i++) {
                    animFrames[a][i] = in.readShort();
                    animTicks[a][i] = in.readShort();
                }
            }
            int pngLength = in.readInt();
            int pngStart = data.length - in.available();
            image = Image.createImage(data, pngStart, pngLength);
        } catch (IOException e) {
            throw new IllegalArgumentException("bad sheet");
        }
        sheets.addElement(this);
    }

    public int frameWidth(int frame) {
        return frameW[frame];
    }

    public int frameHeight(int frame) {
        return frameH[frame];
    }

    /** Left, top, right and bottom of a frame drawn at (x, y). */
    public void getFrameBounds(int[] out, int frame, int x, int y, int flags) {
        out[0] = x + offsetX[frame];
        out[1] = y + offsetY[frame];
        out[2] = out[0] + frameW[frame];
        out[3] = out[1] + frameH[frame];
    }

    /** The bounds of an animation's step drawn at (x, y). */
    public void getAnimBounds(int[] out, int anim, int animFrame, int x, int y, int flags) {
        getFrameBounds(out, animFrames[anim][animFrame], x, y, flags);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags, 0, 0, false);
    }

    /** Draws a frame at (x + dx, y + dy), mirrored left to right when mirror is set. */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy, boolean mirror) {
        if (frame < 0 || frame >= frameW.length) {
            return;
        }
        g.drawRegion(imageFor(variant), frameX[frame], frameY[frame], frameW[frame], frameH[frame],
                mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x + offsetX[frame] + dx, y + offsetY[frame] + dy,
                Graphics.TOP | Graphics.LEFT);
    }

    // -- palettes

    /** A palette entry: a count, then pairs of a colour and the colour it is drawn in. */
    public void setPalette(int slot, byte[] data) {
        if (palettes == null) {
            palettes = new int[slot + 1][];
            recoloured = new Image[slot + 1];
        } else if (slot >= palettes.length) {
            int[][] grownPalettes = new int[slot + 1][];
            Image[] grownImages = new Image[slot + 1];
            System.arraycopy(palettes, 0, grownPalettes, 0, palettes.length);
            System.arraycopy(recoloured, 0, grownImages, 0, recoloured.length);
            palettes = grownPalettes;
            recoloured = grownImages;
        }
        int count = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        palettes[slot] = new int[2 * count];
        for (int i = 0; i < 2 * count; i++) {
            int p = 2 + 4 * i;
            palettes[slot][i] = ((data[p] & 0xFF) << 24) | ((data[p + 1] & 0xFF) << 16) | ((data[p + 2] & 0xFF) << 8)
                    | (data[p + 3] & 0xFF);
        }
        recoloured[slot] = null;
    }

    /** Draws with a palette from now on; -1 draws the sheet's own colours. */
    public void setVariant(int palette) {
        variant = palette;
    }

    public void setColor(int palette) {
        setVariant(palette);
    }

    private Image imageFor(int palette) {
        if (palette < 0 || palettes == null || palette >= palettes.length || palettes[palette] == null) {
            return image;
        }
        if (recoloured[palette] == null) {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rgb = new int[w * h];
            image.getRGB(rgb, 0, w, 0, 0, w, h);
            int[] map = palettes[palette];
            for (int i = 0; i < rgb.length; i++) {
                for (int j = 0; j < map.length; j += 2) {
                    if ((rgb[i] & 0xFFFFFF) == map[j]) {
                        rgb[i] = (rgb[i] & 0xFF000000) | map[j + 1];
                        break;
                    }
                }
            }
            recoloured[palette] = Image.createRGBImage(rgb, w, h, true);
        }
        return recoloured[palette];
    }

    /**
     * Makes the recoloured images of a palette ahead of drawing (-1: of every palette), so the
     * first frame drawn with it does not stall. The other arguments are not used by this format.
     */
    public void prerender(int x, int y, int palette, int flags) {
        if (palettes == null) {
            return;
        }
        for (int i = 0; i < palettes.length; i++) {
            if (palette < 0 || palette == i) {
                imageFor(i);
            }
        }
    }

    /**
     * Drops the recoloured images. The sheet's own image stays, since sprites made from the sheet
     * may still draw it after Device lets it go.
     */
    public void release() {
        sheets.removeElement(this);
        recoloured = null;
        palettes = null;
    }

    public static void prepareAll() {
        for (int i = 0; i < sheets.size(); i++) {
            ((ImageStrip) sheets.elementAt(i)).prerender(0, 0, -1, 0);
        }
    }

    /** Drops the recoloured images; they are made again when drawn. */
    public static void flushCache() {
        for (int i = 0; i < sheets.size(); i++) {
            ImageStrip sheet = (ImageStrip) sheets.elementAt(i);
            if (sheet.recoloured != null) {
                sheet.recoloured = new Image[sheet.recoloured.length];
            }
        }
    }

    // -- the font

    public void setImage(byte[] png, int offset) {
        image = Image.createImage(png, offset, png.length - offset);
    }

    /** Height, ascent, a glyph count, then per glyph its character, x in the image and width. */
    public void setMetrics(byte[] data) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            height = in.readShort();
            ascent = in.readShort();
            int count = in.readShort();
            glyphChars = new char[count];
            glyphX = new short[count];
            glyphW = new short[count];
            for (int i = 0; i < count; i++) {
                glyphChars[i] = in.readChar();
                glyphX[i] = in.readShort();
                glyphW[i] = in.readShort();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("bad font");
        }
    }

    public int getHeight() {
        return height;
    }

    public int getAscent() {
        return ascent;
    }

    public int getDescent() {
        return height - ascent;
    }

    private int glyph(char c) {
        for (int i = 0; i < glyphChars.length; i++) {
            if (glyphChars[i] == c) {
                return i;
            }
        }
        return c == '?' ? -1 : glyph('?');
    }

    private int stringWidth(String text, int from, int to) {
        int width = 0;
        for (int i = from; i < to; i++) {
            int g = glyph(text.charAt(i));
            if (g >= 0) {
                width += glyphW[g];
            }
        }
        return width;
    }

    /** Breaks the text into lines no wider than width, at spaces; '\n' keeps its break. */
    public String wrapText(String text, int width) {
        String wrapped = wrap(text, width);
        lineCount = split(wrapped).size();
        return wrapped;
    }

    private String wrap(String text, int width) {
        StringBuffer out = new StringBuffer(text.length() + 16);
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                out.append(text.substring(lineStart, i + 1));
                lineStart = i + 1;
                lastSpace = -1;
            } else if (c == ' ' || i == text.length() - 1) {
                int end = (c == ' ') ? i : i + 1;
                if (lastSpace > lineStart && stringWidth(text, lineStart, end) > width) {
                    out.append(text.substring(lineStart, lastSpace)).append('\n');
                    lineStart = lastSpace + 1;
                }
                lastSpace = i;
            }
        }
        if (lineStart < text.length()) {
            out.append(text.substring(lineStart));
        }
        return out.toString();
    }

    private static Vector split(String text) {
        Vector lines = new Vector();
        int start = 0;
        for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        lines.addElement(text.substring(start));
        return lines;
    }

    /** Measures a text of lines: the width of each line (when asked for) and the block height. */
    public void layout(String text, int[] lineWidths) {
        Vector lines = split(text);
        lineCount = lines.size();
        blockHeight = lineCount * height;
        for (int i = 0; lineWidths != null && i < lineCount && i < lineWidths.length; i++) {
            String line = (String) lines.elementAt(i);
            lineWidths[i] = stringWidth(line, 0, line.length());
        }
    }

    /** The height of the block last laid out. */
    public static int getBlockHeight() {
        return blockHeight;
    }

    /** Draws the lines of a text, the block placed by the anchor. */
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        Vector lines = split(text);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines.size() * height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines.size() * height;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= ascent;
        }
        for (int i = 0; i < lines.size(); i++) {
            drawLine(g, (String) lines.elementAt(i), x, y + i * height, anchor);
        }
    }

    /** Draws a text wrapped to width first. */
    public void drawText(Graphics g, String text, int x, int y, int width, int anchor) {
        drawText(g, wrap(text, width), x, y, anchor);
    }

    /** Draws lineCount lines of a wrapped text from firstLine on, aligned inside width. */
    public void drawWrapped(Graphics g, String text, int x, int y, int firstLine, int width, int lineCount, int anchor) {
        Vector lines = split(text);
        if ((anchor & Graphics.HCENTER) != 0) {
            x += width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
        }
        for (int i = 0; i < lineCount && firstLine + i < lines.size(); i++) {
            drawLine(g, (String) lines.elementAt(firstLine + i), x, y + i * height, anchor);
        }
    }

    private void drawLine(Graphics g, String line, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(line, 0, line.length()) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(line, 0, line.length());
        }
        for (int i = 0; i < line.length(); i++) {
            int g2 = glyph(line.charAt(i));
            if (g2 >= 0) {
                g.drawRegion(image, glyphX[g2], 0, glyphW[g2], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
                x += glyphW[g2];
            }
        }
    }
}
