/*
 * Each test walks the game through its numbered states as the assertions expect them: 0 splash, 1
 * language menu, 2 sound prompt, 3 help, 4 main menu, 6 options, 7 instructions, 8 pause, 10 level
 * intro, 11 board, 12 about, 13 level grid, 15 exit prompt, 16 results and -1 once destroyed.
 * Phone drives it with keys, taps and menu picks, and reads private fields by class name. The
 * saved record is checked byte by byte: the language int at 0, then six bytes per level from 12,
 * with stars at +0, an unlocked flag at +1 and a score int at +2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test a job, through the game as GameMidlet starts it in MicroEmulator. Each test starts its
 * own phone (with a fresh memory record store) and ends its game loop afterwards.
 */
public class GameJobsTest {

    /**
     * A fresh folder per test; only the save-record test hands it to Phone.start, so its second
     * start finds the first one's record.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Phone phone;

    @After
    public void endGame() throws Exception {
        if (phone != null) {
            phone.quit();
        }
    }

    private String[] menuTexts() throws Exception {
        // Item ids index GameText.texts, so the tests compare the labels shown rather than ids.
        int[] items = (int[]) phone.call("ItemMenu", "getItems");
        String[] texts = (String[]) phone.get("GameText", "texts");
        String[] shown = new String[items.length];
        for (int k = 0; k < items.length; k++) {
            shown[k] = texts[items[k]];
        }
        return shown;
    }

    private static int readInt(byte[] record, int offset) {
        // ByteBuffer reads big-endian, the order in which the record's ints are checked.
        return ByteBuffer.wrap(record, offset, 4).getInt();
    }

    @Test
    public void startsFromTheSplashToTheLanguageMenu() throws Exception {
        phone = Phone.start();
        assertEquals(0, phone.state());
        Thread.sleep(2000);
        assertEquals("the splash stays for its 3 s", 0, phone.state());
        // After the splash comes the language menu, whose five labels are asserted in order.
        phone.waitForState(1);
        assertArrayEquals(new String[]{"English", "Español", "Français", "Deutsch", "Italiano"}, menuTexts());
    }

    @Test
    public void landscapeScreenShowsTheWholeUprightNoticeAndATapQuits() throws Exception {
        // A 320 by 240 screen is wider than tall; once the texts exist, three frames give the
        // notice time to be drawn.
        phone = Phone.start(null, 320, 240);
        phone.waitFor("the notice's text", () -> phone.get("GameText", "texts") != null);
        phone.frames(3);
        Canvas canvas = phone.canvas();
        assertEquals(320, canvas.getWidth());
        Image buffer = (Image) phone.get("GameBase", "backBuffer");
        assertTrue("the back buffer covers the screen", buffer.getWidth() >= canvas.getWidth()
                && buffer.getHeight() >= canvas.getHeight());
        int[] right = new int[80 * 240];
        // The rightmost 80 columns of the back buffer, x 240 to 319; any pixel whose low 24 bits
        // are not zero counts as drawn.
        buffer.getRGB(right, 0, 80, 240, 0, 80, 240);
        assertTrue("the text is drawn right of x = 240", Arrays.stream(right).anyMatch(p -> (p & 0xFFFFFF) != 0));
        // a tap: the game ends in the frame that sees it, so no later frame takes the input
        Phone.invoke(canvas.getClass(), canvas, "pointerPressed", 160, 120);
        Phone.invoke(canvas.getClass(), canvas, "pointerReleased", 160, 120);
        phone.waitFor("the MIDlet destroyed", phone::destroyed);
        assertEquals(-1, phone.state());
    }

    @Test
    public void languageMenuSavesTheChoiceAndReloadsTheTexts() throws Exception {
        phone = Phone.start();
        phone.skipSplash();
        phone.waitForState(1);
        Object before = phone.get("GameText", "texts");
        // Item 4 is saved as the int at offset 0, and the sound prompt follows with a new texts
        // array holding its question.
        phone.pick(4);
        phone.waitForState(2);
        assertEquals("the choice in the record", 4, readInt(phone.record(), 0));
        String[] texts = (String[]) phone.get("GameText", "texts");
        assertNotSame("the texts were loaded again", before, texts);
        assertEquals("Play with sound?", texts[25]);
        assertArrayEquals(new String[]{"No", "Yes"}, menuTexts());
    }

    @Test
    public void soundPromptTurnsTheSoundOffAndGoesToTheHelp() throws Exception {
        phone = Phone.start();
        phone.skipSplash();
        phone.waitForState(1);
        // The first pick chooses a language; in the sound prompt item 0 is "No", which turns sound
        // off before the help.
        phone.pick(0);
        phone.waitForState(2);
        assertTrue("on until the player says no", (Boolean) phone.call("GameBase", "isSoundOn"));
        phone.pick(0);
        phone.waitForState(3);
        assertFalse((Boolean) phone.call("GameBase", "isSoundOn"));
    }

    @Test
    public void helpScreenWaitsForATapAndGoesToTheMainMenu() throws Exception {
        phone = Phone.toHelp();
        assertNotNull("the help picture", phone.get("MainScreen", "helpImage"));
        // LEFT leaves the help as it is; only the tap moves on.
        phone.press(Canvas.LEFT);
        phone.frames(3);
        assertEquals("other keys do nothing", 3, phone.state());
        // on a touch phone the help says "Tap to continue" (text 16)
        phone.tap(120, 160);
        phone.waitForState(4);
    }

    @Test
    public void mainMenuOpensPlayOptionsAndExit() throws Exception {
        phone = Phone.toMainMenu();
        assertArrayEquals(new String[]{"Play", "Options", "Exit"}, menuTexts());
        // From row 0, UP wraps to Exit and FIRE opens the exit prompt; the right soft key backs
        // out of it and of the options, and KEY_5 reaches the level grid.
        phone.press(Canvas.UP);
        assertEquals("up wraps to the last row", 2, phone.i("ItemMenu", "selectedIndex"));
        phone.press(Canvas.FIRE);
        phone.waitForState(15);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitForState(4);
        phone.tapRow(1);
        phone.waitForState(6);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitForState(4);
        phone.key(Phone.KEY_5);
        phone.waitForState(13);
    }

    @Test
    public void optionsMenuTogglesSoundChangesLanguagePagesInstructionsAndShowsTheVersion() throws Exception {
        phone = Phone.toMainMenu();
        phone.pick(1);
        phone.waitForState(6);
        // sound
        assertFalse((Boolean) phone.call("GameBase", "isSoundOn"));
        // Item 0 flips the sound on each pick and stays in the options.
        phone.pick(0);
        assertTrue((Boolean) phone.call("GameBase", "isSoundOn"));
        phone.pick(0);
        assertFalse((Boolean) phone.call("GameBase", "isSoundOn"));
        assertEquals(6, phone.state());
        // language: back to the options afterwards
        phone.pick(1);
        phone.waitForState(1);
        phone.pick(2);
        phone.waitForState(6);
        assertEquals(2, readInt(phone.record(), 0));
        // instructions: the right key pages through every page of every text
        phone.pick(2);
        phone.waitForState(7);
        int ids = ((int[]) phone.get("MainScreen", "currentMenuIds")).length;
        // Cursor and page are joined as cursor * 100 + page, so cursor 2 on page 1 is 201, which
        // each RIGHT must raise. 3 * ids presses bound the loop, and at least ids - 1 show every
        // text was reached.
        int pages = 0;
        while (phone.i("MainScreen", "menuCursor") < ids - 1
                || phone.i("MainScreen", "pagerPage") < phone.i("MainScreen", "pagerPageTotal") - 1) {
            assertTrue("the pager moves on", ++pages <= 3 * ids);
            int before = phone.i("MainScreen", "menuCursor") * 100 + phone.i("MainScreen", "pagerPage");
            phone.press(Canvas.RIGHT);
            assertTrue(phone.i("MainScreen", "menuCursor") * 100 + phone.i("MainScreen", "pagerPage") > before);
        }
        assertTrue(pages >= ids - 1);
        // LEFT from the last text's page goes back a whole text, to cursor ids - 2.
        phone.press(Canvas.LEFT);
        assertEquals(ids - 2, phone.i("MainScreen", "menuCursor"));
        phone.key(Phone.SOFT_RIGHT);
        phone.waitForState(4);
        // about: the version from the descriptor
        phone.pick(1);
        phone.waitForState(6);
        phone.pick(3);
        phone.waitForState(12);
        // substring(15) drops the 15 characters of "MIDlet-Version:", leaving the version the
        // about text must show on its own line after a V.
        String version = Files.readAllLines(Paths.get("target/game.jad")).stream()
                .filter(l -> l.startsWith("MIDlet-Version:")).findFirst().get().substring(15).trim();
        String info = (String) phone.get("MainScreen", "infoText");
        assertTrue(info, info.contains("\nV" + version + "\n"));
        phone.key(Phone.SOFT_RIGHT);
        phone.waitForState(4);
    }

    @Test
    public void exitPromptReturnsOnNoAndQuitsOnYes() throws Exception {
        phone = Phone.toMainMenu();
        // Exit opens the No/Yes prompt: No returns to the main menu, Yes destroys the MIDlet.
        phone.pick(2);
        phone.waitForState(15);
        assertArrayEquals(new String[]{"No", "Yes"}, menuTexts());
        phone.pick(0);
        phone.waitForState(4);
        phone.pick(2);
        phone.waitForState(15);
        phone.pick(1);
        phone.waitFor("the MIDlet destroyed", phone::destroyed);
        assertEquals(-1, phone.state());
    }

    @Test
    public void levelGridStartsOnlyUnlockedLevelsAndPages() throws Exception {
        phone = Phone.toMainMenu();
        phone.pick(0);
        phone.waitForState(13);
        // The grid's first page shows 12 cells; RIGHT moves onto level 2, which is locked, so FIRE
        // stays on the grid.
        assertEquals(12, phone.i("MainScreen", "gridCells"));
        phone.press(Canvas.RIGHT);
        assertEquals(1, phone.i("MainScreen", "gridCursor"));
        phone.press(Canvas.FIRE);
        phone.frames(5);
        assertEquals("level 2 is locked", 13, phone.state());
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(1, phone.i("MainScreen", "gridPage"));
        assertEquals("13 levels: one on the second page", 1, phone.i("MainScreen", "gridCells"));
        phone.key(Phone.SOFT_LEFT);
        assertEquals(0, phone.i("MainScreen", "gridPage"));
        // The centre of the first cell, gridX plus half a cellSize, opens level index 0's intro.
        int x = phone.i("MainScreen", "gridX") + phone.i("MainScreen", "cellSize") / 2;
        int y = phone.i("MainScreen", "gridY") + phone.i("MainScreen", "cellSize") / 2;
        phone.tap(x, y);
        phone.waitForState(10);
        assertEquals(0, phone.i("Device", "levelIndex"));
    }

    @Test
    public void levelIntroPagesThroughTheGoalsOfTheLevel() throws Exception {
        phone = Phone.toMainMenu();
        phone.toIntro();
        assertEquals("Level 1", phone.get("MainScreen", "levelInfo"));
        String[] pages = {"Level goals", "Reach 1000 points", "Good luck!"};
        for (int p = 0; p < pages.length; p++) {
            // Each SOFT_RIGHT moves levelPos to the next goal page; newlines in the text are
            // flattened before the compare.
            assertEquals(p, phone.i("MainScreen", "levelPos"));
            assertEquals(pages[p], ((String) phone.get("GameText", "currentText")).replace('\n', ' ').trim());
            if (p < pages.length - 1) {
                phone.key(Phone.SOFT_RIGHT);
            }
        }
    }

    @Test
    public void loadingALevelFillsTheBoardAndSetsLimitsAndGoals() throws Exception {
        phone = Phone.toMainMenu();
        phone.toIntro();
        // The intro is paged until it closes; then the board shows level 1's dialog.
        while (phone.state() == 10) {
            phone.key(Phone.SOFT_RIGHT);
        }
        phone.waitForState(11);
        assertTrue("the item dialog of level 1", (Boolean) phone.get("Device", "overlayVisible"));
        // The 180000 ms limit is a three-minute clock, and it must not move while the dialog
        // shows. Level 1 has one goal, type 0 with amount 1000.
        assertEquals(180000L, phone.get("Device", "timeLimitMs"));
        long left = (Long) phone.get("Device", "timeLeftMs");
        phone.frames(5);
        assertEquals("the clock waits for the dialog", left, phone.get("Device", "timeLeftMs"));
        assertEquals(-99, phone.get("Device", "movesLeft"));
        Vector<?> goals = (Vector<?>) Phone.invoke(phone.get("Device", "progressTracker").getClass(),
                phone.get("Device", "progressTracker"), "getListeners");
        assertEquals(1, goals.size());
        assertEquals(0, Phone.get(goals.get(0), "type"));
        assertEquals(1000, Phone.get(goals.get(0), "amount"));
        // while the dialog is open nothing moves: the pieces the level map places, "..c" over
        // "bca" over "aab" at the bottom left, are where it puts them
        int[][] board = pieces();
        // Indexed [column][row] for rows 5 to 7, so map[2][0] = 2 must equal board[2][5]; -1 marks
        // a cell the check skips.
        int[][] map = {{-1, 1, 0}, {-1, 2, 0}, {2, 0, 1}};
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 3; r++) {
                assertTrue(Arrays.deepToString(board), map[c][r] < 0 || map[c][r] == board[c][5 + r]);
            }
        }
        // Closing the dialog starts the clock and fills every cell with a colour from 0 to 5.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitForIdle();
        assertFalse((Boolean) phone.get("Device", "overlayVisible"));
        assertTrue("the clock runs", (Long) phone.get("Device", "timeLeftMs") < left);
        board = pieces();
        for (int[] column : board) {
            for (int piece : column) {
                assertTrue(Arrays.deepToString(board), piece >= 0 && piece <= 5);
            }
        }
    }

    private int[][] pieces() throws Exception {
        // Indexed [column][row], as phone.piece(c, r) gives it.
        int[][] board = new int[8][8];
        for (int c = 0; c < 8; c++) {
            for (int r = 0; r < 8; r++) {
                board[c][r] = phone.piece(c, r);
            }
        }
        return board;
    }

    /** Whether the piece at (c, r) is in a run of three or more. */
    private static boolean inRun(int[][] b, int c, int r) {
        // Counts same-colour pieces in each line through (c, r), itself included: four 1s in a row
        // give h = 4. A negative colour is never in a run.
        int p = b[c][r];
        int h = 1, v = 1;
        for (int k = c - 1; k >= 0 && b[k][r] == p; k--) h++;
        for (int k = c + 1; k < 8 && b[k][r] == p; k++) h++;
        for (int k = r - 1; k >= 0 && b[c][k] == p; k--) v++;
        for (int k = r + 1; k < 8 && b[c][k] == p; k++) v++;
        return p >= 0 && (h >= 3 || v >= 3);
    }

    /** Whether swapping (c, r) with its neighbour (c + dc, r + dr) makes a run. */
    private static boolean swapMakesRun(int[][] b, int c, int r, int dc, int dr) {
        int[][] s = new int[8][];
        // The copy leaves b as it was, so the caller can try many swaps on one board.
        for (int k = 0; k < 8; k++) s[k] = b[k].clone();
        s[c][r] = b[c + dc][r + dr];
        s[c + dc][r + dr] = b[c][r];
        return inRun(s, c, r) || inRun(s, c + dc, r + dr);
    }

    @Test
    public void playingScoresARunAndSwapsBackAMoveWithoutOne() throws Exception {
        phone = Phone.toMainMenu();
        phone.toIntro();
        phone.toBoard();
        int score = (Integer) phone.get("Device", "score");
        int[][] board = pieces();
        // a swap of two different pieces that makes no run: swapped back
        int c = 0, r = 0;
        // Walks c from 0 to 6, then on to the next row, to the first pair of unlike neighbours
        // whose swap makes no run.
        while (board[c][r] == board[c + 1][r] || swapMakesRun(board, c, r, 1, 0)) {
            c = (c + 1) % 7;
            r += c == 0 ? 1 : 0;
        }
        Object a = phone.cell(c, r), b = phone.cell(c + 1, r);
        phone.tapCell(c, r);
        phone.tapCell(c + 1, r);
        phone.waitForIdle();
        // Both pieces are back, and neither the score nor the move count changed.
        assertSame("swapped back", a, phone.cell(c, r));
        assertSame("swapped back", b, phone.cell(c + 1, r));
        assertEquals(score, phone.get("Device", "score"));
        assertEquals(0, phone.get("Device", "movesMade"));
        // a swap that makes a run, low on the board (pieces that fall in come from the top)
        int best = -1;
        // Numbers the 112 neighbour swaps: 0 to 55 are horizontal, x = k % 7, y = k / 7; 56 to 111
        // are vertical, x = k % 8, y = (k - 56) / 8, so k = 60 swaps (4, 0) with (4, 1). The
        // strict y > test keeps the first swap found in the lowest row.
        for (int k = 0; k < 112; k++) {
            int dc = k < 56 ? 1 : 0, x = k < 56 ? k % 7 : k % 8, y = k < 56 ? k / 7 : (k - 56) / 8;
            if (swapMakesRun(board, x, y, dc, 1 - dc) && (best < 0 || y > (best < 56 ? best / 7 : (best - 56) / 8))) {
                best = k;
            }
        }
        assertTrue("the board has a move", best >= 0);
        int dc = best < 56 ? 1 : 0, x = best < 56 ? best % 7 : best % 8, y = best < 56 ? best / 7 : (best - 56) / 8;
        int[][] swapped = new int[8][];
        for (int k = 0; k < 8; k++) swapped[k] = board[k].clone();
        swapped[x][y] = board[x + dc][y + 1 - dc];
        swapped[x + dc][y + 1 - dc] = board[x][y];
        // Holds what each cell should hold after the swap, so any cell that differs afterwards was
        // refilled.
        Object[][] before = new Object[8][8];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                before[i][j] = phone.cell(i, j);
            }
        }
        before[x][y] = phone.cell(x + dc, y + 1 - dc);
        before[x + dc][y + 1 - dc] = phone.cell(x, y);
        phone.tapCell(x, y);
        phone.tapCell(x + dc, y + 1 - dc);
        phone.waitForIdle();
        assertTrue("scored", (Integer) phone.get("Device", "score") > score);
        assertEquals(1, phone.get("Device", "movesMade"));
        // Only rows 3 to 7 are compared: each piece there that the swap put in a run must have
        // been replaced.
        for (int i = 0; i < 8; i++) {
            for (int j = 3; j < 8; j++) {
                if (inRun(swapped, i, j)) {
                    assertNotSame("the run's pieces are cleared, the ones above fall in", before[i][j], phone.cell(i, j));
                }
            }
        }
        board = pieces();
        // Once idle, no cell is empty and no run is left.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                assertFalse("refilled, and every run the falls make is cleared: " + Arrays.deepToString(board),
                        board[i][j] < 0 || inRun(board, i, j));
            }
        }
        // two special pieces picked as a swap combine, and that is a move of a move limit too
        phone.set("Device", "movesLeft", 30);
        // start(true, 3, 1) makes the bottom-left pair special; with a limit of 30 moves, their
        // combination counts as the second move and leaves 29.
        for (int k = 0; k < 2; k++) {
            Phone.invoke(phone.cell(k, 7).getClass(), phone.cell(k, 7), "start", true, 3, 1);
        }
        phone.tapCell(0, 7);
        phone.tapCell(1, 7);
        phone.waitForIdle();
        assertEquals(2, phone.get("Device", "movesMade"));
        assertEquals(29, phone.get("Device", "movesLeft"));
        // the pieces that fill a board come at random: level 5's goal of 10 reds is not met by
        // the runs of the fill alone
        phone.key(Phone.SOFT_LEFT);
        phone.waitForState(8);
        phone.pick(2);
        phone.waitForState(4);
        ((byte[]) phone.get("MainScreen", "slotUnlocked"))[4] = 1;
        phone.pick(0);
        phone.waitForState(13);
        for (int k = 0; k < 4; k++) {
            phone.press(Canvas.RIGHT);
        }
        phone.press(Canvas.FIRE);
        phone.waitForState(10);
        phone.toBoard();
        Object tracker = phone.get("Device", "progressTracker");
        Object reds = null;
        // Keeps the last goal of type 1, the reds; its value is 10, and check is still false right
        // after the fill.
        for (Object goal : (Vector<?>) Phone.invoke(tracker.getClass(), tracker, "getListeners")) {
            reds = (Integer) Phone.get(goal, "type") == 1 ? goal : reds;
        }
        assertEquals(10, Phone.get(reds, "value"));
        assertFalse("remaining " + Phone.invoke(reds.getClass(), reds, "getRemaining"),
                (Boolean) Phone.invoke(reds.getClass(), reds, "check"));
    }

    @Test
    public void pauseContinuesRestartsAndGoesToTheMainMenu() throws Exception {
        phone = Phone.toMainMenu();
        phone.toIntro();
        phone.toBoard();
        phone.key(Phone.SOFT_LEFT);
        phone.waitForState(8);
        assertArrayEquals(new String[]{"Continue", "Restart", "Main menu"}, menuTexts());
        // The clock holds in the pause and runs again after Continue; Restart returns to the
        // intro's first page, and Main menu to state 4.
        long left = (Long) phone.get("Device", "timeLeftMs");
        phone.frames(5);
        assertEquals("the clock stops", left, phone.get("Device", "timeLeftMs"));
        phone.pick(0);
        phone.waitForState(11);
        phone.frames(5);
        assertTrue("the clock runs again", (Long) phone.get("Device", "timeLeftMs") < left);
        phone.key(Phone.SOFT_LEFT);
        phone.waitForState(8);
        phone.pick(1);
        phone.waitForState(10);
        assertEquals(0, phone.i("MainScreen", "levelPos"));
        phone.toBoard();
        phone.key(Phone.SOFT_LEFT);
        phone.waitForState(8);
        phone.pick(2);
        phone.waitForState(4);
        assertArrayEquals(new String[]{"Play", "Options", "Exit"}, menuTexts());
    }

    /** Taps the middle of a soft key's icon: 0 the left one, 1 the right one. */
    private void tapSoftKey(int side) throws Exception {
        Object sprite = ((Object[]) phone.get("MainScreen", "softKeySprites"))[side];
        int[] c = (int[]) Phone.invoke(sprite.getClass(), sprite, "getCoords");
        // The tap lands at the midpoint of c[0] and c[2] and of c[1] and c[3].
        phone.tap((c[0] + c[2]) / 2, (c[1] + c[3]) / 2);
    }

    @Test
    public void tappingASoftKeyIconActsAsThatSoftKey() throws Exception {
        phone = Phone.toMainMenu();
        phone.pick(1);
        phone.waitForState(6);
        phone.pick(3);
        phone.waitForState(12);
        // In the about screen the right icon returns to the main menu; on the board the left icon
        // opens the pause.
        tapSoftKey(1);
        phone.waitForState(4);
        phone.toIntro();
        phone.toBoard();
        tapSoftKey(0);
        phone.waitForState(8);
    }

    /** Plays the first level to its results: won by score, or lost on time. */
    private void finishFirstLevel(boolean win) throws Exception {
        phone.toBoard();
        if (win) {
            // playing to 1000 points would take long: the score is set to the goal
            phone.set("Device", "score", 1000);
        } else {
            // the clock would run for 3 minutes: it is run out
            phone.set("Device", "timeLeftMs", 0L);
        }
        // Either way the game reaches the results, and isWon tells which.
        phone.waitForState(16);
        assertEquals(win, phone.call("Device", "isWon"));
    }

    private void tapResultButton(int button) throws Exception {
        int size = phone.i("MainScreen", "optionSize");
        // Centre of button n's square: x from the field optionX followed by n, y from
        // optionsRight, each plus half an optionSize.
        phone.tap(phone.i("MainScreen", "optionX" + button) + size / 2, phone.i("MainScreen", "optionsRight") + size / 2);
    }

    @Test
    public void winningShowsTheStarsSavesAndGoesOnToTheNextLevel() throws Exception {
        phone = Phone.toMainMenu();
        phone.toIntro();
        finishFirstLevel(true);
        // The stars shown equal computeStars' answer. The record gets them at byte 12, 1000 at 14
        // and level 2's flag at 12 + 6 + 1 = 19; button 2 opens level index 1's intro.
        int stars = phone.i("MainScreen", "starsEarned");
        assertEquals(phone.call("Device", "computeStars"), stars);
        assertTrue(stars >= 1 && stars <= 3);
        assertTrue("three buttons", (Boolean) phone.get("MainScreen", "optionLast"));
        byte[] record = phone.record();
        assertEquals("stars of level 1", stars, record[12]);
        assertEquals("score of level 1", 1000, readInt(record, 14));
        assertEquals("level 2 unlocked", 1, record[12 + 6 + 1]);
        tapResultButton(2);
        phone.waitForState(10);
        assertEquals(1, phone.i("Device", "levelIndex"));
        assertEquals("Level 2", phone.get("MainScreen", "levelInfo"));
        phone.key(Phone.SOFT_RIGHT);
        assertEquals("the game goes on: its goal", "Clear 15 of these:",
                ((String) phone.get("GameText", "currentText")).replace('\n', ' ').trim());
    }

    @Test
    public void losingShowsTheResultsToReplayOrGoToTheLevelGrid() throws Exception {
        phone = Phone.toMainMenu();
        phone.toIntro();
        finishFirstLevel(false);
        // A loss gives no stars and two buttons, and byte 19 stays 0; FIRE replays level 1 from
        // its intro.
        assertEquals("no stars", 0, phone.i("MainScreen", "starsEarned"));
        assertFalse("no next button: level 2 is locked", (Boolean) phone.get("MainScreen", "optionLast"));
        assertEquals("level 2 stays locked", 0, phone.record()[12 + 6 + 1]);
        phone.press(Canvas.FIRE);
        phone.waitForState(10);
        assertEquals("replay", 0, phone.i("Device", "levelIndex"));
        finishFirstLevel(false);
        // After a second loss, two RIGHT presses leave the cursor on button 1, where FIRE opens
        // the level grid.
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.RIGHT);
        assertEquals(1, phone.i("MainScreen", "optionCursor"));
        phone.press(Canvas.FIRE);
        phone.waitForState(13);
    }

    @Test
    public void saveRecordKeepsProgressAndLanguageForTheNextStart() throws Exception {
        // Both starts share temp's folder, so the second reads what the first saved: it skips the
        // language menu, and level 2 opens from the grid.
        phone = Phone.start(temp.getRoot());
        phone.skipSplash();
        phone.waitForState(1);
        phone.pick(2);
        phone.waitForState(2);
        phone.pick(0);
        phone.waitForState(3);
        phone.press(Canvas.FIRE);
        phone.waitForState(4);
        phone.toIntro();
        finishFirstLevel(true);
        phone.quit();

        phone = Phone.start(temp.getRoot());
        phone.skipSplash();
        phone.waitForState(2);
        assertEquals("the language kept: no language menu", 2, phone.i("MainScreen", "language"));
        phone.pick(0);
        phone.waitForState(3);
        phone.press(Canvas.FIRE);
        phone.waitForState(4);
        phone.pick(0);
        phone.waitForState(13);
        phone.press(Canvas.RIGHT);
        phone.press(Canvas.FIRE);
        phone.waitForState(10);
        assertEquals("level 2 unlocked", 1, phone.i("Device", "levelIndex"));
    }
}
