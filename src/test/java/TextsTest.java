/*
 * Checks GameText.loadTexts against the Package_Text file in the sources. The block size and text
 * count are worked out from the file's little-endian header, and loading each of the five
 * languages must leave readPos at the end of that language's block with the same texts.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Texts loading (GameText.loadTexts), through the running game's classes. */
public class TextsTest {

    @Test
    public void eachLanguageReadsItsOwnBlock() throws Exception {
        Phone phone = Board.phone();
        byte[] pack = Files.readAllBytes(Paths.get("src/main/resources/Package_Text"));
        // The first u16 counts the bytes of a block that follow it, so adding its own 2 bytes
        // gives the full block size, and block n ends at (n + 1) * block.
        int block = 2 + (pack[0] & 0xFF) + (pack[1] & 0xFF) * 256;
        int textsLength = (pack[2] & 0xFF) + (pack[3] & 0xFF) * 256;
        // After the two 4-byte header u16s and the texts come the u16 size of the end table and
        // then the text count, at offset 6 + textsLength.
        int count = (pack[6 + textsLength] & 0xFF) + (pack[7 + textsLength] & 0xFF) * 256;
        for (int language = 0; language < 5; language++) {
            phone.call("GameText", "loadTexts", language);
            assertEquals("end of block " + language, (language + 1) * block, phone.get("GameText", "readPos"));
            String[] texts = (String[]) phone.get("GameText", "texts");
            assertEquals(count, texts.length);
            assertEquals("Three in a Row", texts[0]);
            assertEquals("English", texts[5]);
            assertEquals("-", texts[10]);
        }
    }
}
