/*
 * Reads sprite data from the shipped packs: entry 8 of pack /1 as a sprite sheet, and entries 1
 * and 0 of pack /3 as a font's image and metrics. Each pack is opened with beginResource and
 * closed with endResource. readBytes returns copies, so the strips stay usable after the pack is
 * closed. Board.phone() comes first, because the test-loaded classes draw on the device it sets
 * up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sprite sheets and the bitmap font, read from the shipped packs. */
public class ImageStripTest {

    @Test
    public void aSheetPlacesFramesAndAnimationStepsByTheirOffsets() throws Exception {
        Board.phone();
        Util.beginResource("/1");
        ImageStrip effects = new ImageStrip();
        effects.load(Util.readBytes(8), 0);
        Util.endResource();
        // Four ints: left, top, right, bottom; frame 0 drawn at (100, 50) spans 86 to 114 and 36
        // to 64, a 28-by-28 box.
        int[] bounds = new int[4];
        // the effects are centred on the point they are drawn at
        effects.getFrameBounds(bounds, 0, 100, 50, 0);
        assertArrayEquals(new int[]{86, 36, 114, 64}, bounds);
        // animation 2 (the row blast) shows frames 8 to 11, each 56 by 28
        effects.getAnimBounds(bounds, 2, 1, 100, 50, 0);
        // A 56-wide, 28-high frame centred on (100, 50): 100 - 28 = 72 to 128 across, 50 - 14 = 36
        // to 64 down.
        assertArrayEquals(new int[]{72, 36, 128, 64}, bounds);
        assertEquals(56, effects.frameWidth(9));
        assertEquals(28, effects.frameHeight(9));
    }

    @Test
    public void wrappingBreaksAtSpacesInsideTheWidthAndKeepsLineBreaks() throws Exception {
        Board.phone();
        Util.beginResource("/3");
        ImageStrip font = new ImageStrip();
        font.setImage(Util.readBytes(1), 0);
        font.setMetrics(Util.readBytes(0));
        Util.endResource();
        // The text holds a hard line break, and its first sentence is far wider than 100 pixels.
        String text = "Swap two neighbouring pieces to make a line of three.\nNew pieces fall in.";
        String wrapped = font.wrapText(text, 100);
        String[] lines = wrapped.split("\n");
        // wrapText also leaves the number of lines it produced in the static lineCount.
        assertEquals(lines.length, ImageStrip.lineCount);
        assertTrue(wrapped, lines.length > 3);
        // Turning the line breaks back into spaces gives back the original text, so wrapping only
        // turns spaces into breaks and adds or drops no characters.
        assertEquals(text.replace('\n', ' '), wrapped.replace('\n', ' '));
        assertTrue(wrapped, wrapped.contains("three.\nNew "));
        int[] widths = new int[lines.length];
        font.layout(wrapped, widths);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i] + " is " + widths[i] + " wide", widths[i] > 0 && widths[i] <= 100);
        }
        // The block height is the line count times the font height.
        assertEquals(lines.length * font.getHeight(), ImageStrip.getBlockHeight());
    }
}
