/*
 * Runs one level of a grid-based match-three game through static state shared by every method: the
 * tile map, the piece grid, the HUD sprites, the timers and a set of pending-work flags. Loading
 * goes through initPhase in numbered steps. After that, update and paint are called every frame:
 * update drives updateGame, which reads input, animates the sprites and advances the board state
 * machine in updateBoardState; paint draws the layers in a fixed order. Matches are found by
 * scanLine and scanMatches, special pieces are set off by triggerSpecial, and dropColumns refills
 * the gaps. When the goals are met, or time or moves run out, processPhase plays the ending and
 * hands control back to MainScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Device {

    /**
     * When true, paint also draws the overlay layer into cacheImage, but only when boardBounds and
     * viewport are valid rectangles and the image exists; initPhase step 0 creates that image.
     */
    public static boolean useCache = false;
    public static boolean levelLoaded = false;

    public static long elapsedTicks = 0;

    /**
     * initPhase sets bit 1 after each load step that completes without an exception.
     */
    public static int loadFlags = 0;

    public static int levelIndex = 0;
    /**
     * Read by update, isWon and the ending code: -1 after resetState, 0 after startLevel, 1 after
     * a load step succeeds, 2 once progressTracker reports every goal met, and 3 once time or
     * moves run out.
     */
    public static int gameStatus = -1;
    public static int score = 0;
    /**
     * A step counter for processPhase while the level is ending. updateGame sets it to 1 for a win
     * and to 2 for a loss, so a loss skips the step that finishes every piece's move.
     */
    public static int phase = 0;
    public static int prevLevelIndex = 0;

    public static int movesMade = 0;
    // -99 disables the move limit
    private static int movesLeft = 0;
    private static int movesLimit = 0;

    // -99 disables the time limit
    private static long timeLeftMs = 0;
    /**
     * The starting budget that computeStars measures time use against. Only setTimeLeft sets it,
     * so it keeps its value across resetState and startLevel.
     */
    private static long timeLimitMs = 0;
    /**
     * -1 means no frame has been timed yet. The next updateGame then measures a zero delta instead
     * of charging the whole gap since the last timed frame to the clock.
     */
    private static long lastFrameMs = -1;

    public static boolean overlayVisible;
    /**
     * Holds the level goals. updateGame asks it whether all are met, and cleared pieces, tile hits
     * and special combinations are reported to it through dispatch, dispatchInt and dispatchPair.
     */
    public static ListenerGroup progressTracker = new ListenerGroup();

    public static Image cacheImage;
    public static Graphics cacheGraphics;
    /**
     * A dirty rectangle held as left, top, right and bottom. paint narrows it to 240 by 240 and
     * then restores the full screen; offsetViewport and setFullViewport grow it by union.
     */
    public static int[] viewport = new int[]{0, 0, 0, 0};

    /**
     * A full-screen image drawn first in every paint. Step 1 of initPhase draws the background
     * into it, and loadLevelMap then draws a second image at bottomY, so step 1 must run before
     * the level map loads.
     */
    private static Image backBuffer = null;
    /**
     * A pool of 50 Actors reused as score popups, so no popup has to be allocated during play.
     */
    private static ActorPool effectPool;
    private static boolean paused = false;

    /**
     * Scratch cell coordinates written by screenToCell in many methods, including settleSprite. A
     * value is only good until the next method that writes the same array, so read it right after
     * it is filled.
     */
    private static final int[] cellScratch = new int[2];
    private static final int[] cellScratch2 = new int[2];

    public static Actor endingSprite;

    public static int boardCols = 8;
    public static int boardRows = 8;
    public static int tileSlotW = 8;
    public static int tileSlotH = 8;
    /** The map's tile size in pixels, set by MapBuilder.visitMap. */
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    /**
     * Drawn and flagged by paintOverlays. paint clears slot 0 after drawing into the cache, and
     * clearMapArrays drops the whole array, which loadLevelMap then rebuilds.
     */
    public static Actor[] overlaySprites = new Actor[3];

    /**
     * A fixed pool of 200 slots; no method here reads or writes it.
     */
    public static Actor[] spritePool = new Actor[200];
    /**
     * Tile overlay sprites indexed [col][row], built in loadLevelMap only for cells whose tile
     * type is not 0.
     */
    public static Actor[][] spriteGrid;
    /**
     * Tile types indexed [col][row]. The shown rules read them as follows: 0 is plain and
     * selectable; 0, 1 and 2 can take part in matches; 1 is cleared to 0 when the piece on it is
     * cleared; 3 carries a timer; 4 and 5 are not solid, and 4 is also a source for spawned
     * pieces.
     */
    public static int[][] tileMap;
    /**
     * Per-cell timers for tile type 3. armTimedTiles sets them to 1 and scanMatches resets them to
     * 0 when it fires the tile.
     */
    public static int[][] tileTimers;

    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Extra pixels between cells. Every cell-to-screen conversion adds it to the cell size, but
     * loadLevelMap always sets it to 0.
     */
    public static int cellGap = 0;

    public static int bottomY = 0;
    public static int imageHeight = 0;
    public static int topY = 0;
    /**
     * The board rectangle on screen as left, top, right and bottom. layoutBoard computes it, and
     * it is the origin for every conversion between cells and screen coordinates.
     */
    public static int[] boardBounds = new int[]{0, 0, 0, 0};

    public static int cellWidth = 0;
    public static int cellHeight = 0;

    public static int spawnCounter = 0;
    public static int scrollY = 0;
    /**
     * The pieces indexed [col][row]. A null entry is an empty cell waiting to be filled; a
     * non-solid tile keeps null and its sprite goes to spareSprites instead.
     */
    public static Actor[][] cellGrid;
    /**
     * Spare piece sprites. Refill, line clears and spawns take from the front with firstElement
     * and removeElementAt(0), which fail on an empty Vector, so enough spares must exist for every
     * empty solid cell.
     */
    public static Vector spareSprites;
    /**
     * A fixed layout of 13 slots: 0 is the move cursor, 1 the swap marker, 2 the hint cursor, 5
     * the limit panel, 6 the remaining-time or moves text, 7 to 9 the goal icons and 10 to 12 the
     * goal labels.
     */
    public static Actor[] playerSprites = null;
    public static Vector popupSprites = null;

    /**
     * dropColumns uses a result other than -1 from this scheduler in place of the item scheduler's
     * subtype for a newly spawned piece.
     */
    private static EventScheduler levelSpawner = null;
    private static EventScheduler itemSpawner = null;
    /**
     * Rebuilt in every paintBoardSprites call and read by paintIdleSprites in the same frame, so
     * that resting pieces are drawn after the tile overlays.
     */
    private static Vector idleSprites = null;
    /**
     * tickSprites sets this when any piece still has a running timer. updateGame then skips the
     * win and loss check until it clears.
     */
    private static boolean animating = false;

    /**
     * The character map passed to setCharMap for every numeric HUD and popup text. Element 0 also
     * gives the digit size used in HUD layout.
     */
    private static final int[] spriteFrames = new int[]{5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * A shared init record for score popups. queueScorePopup writes the position into elements 1
     * and 2 just before each setup call.
     */
    private static final short[] popupStyle = new short[]{12, 0, 0, 3};

    public static ImageStrip[] spriteSheets;

    /**
     * The pending-work flags read by updateBoardState, whose fixed order of checks decides which
     * step runs next. This one asks for a dropColumns pass.
     */
    public static boolean dropPending = false;
    /**
     * Asks updateBoardState for a scanMatches pass. initPhase also sets it after every load step.
     */
    public static boolean scanPending = false;
    /**
     * Set on every settled frame of updateBoardState and cleared only when no other work is
     * pending, so direction and fire input in updateGame are taken only while the board is idle.
     */
    public static boolean inputLocked = false;
    public static long lastTickMs = -1;
    /**
     * True while the board reshuffles because no move is left. paint shows a message text for the
     * whole time.
     */
    public static boolean reshuffling = false;
    /**
     * Set after a scan that found nothing, so that the next settled frame runs advanceSpritesDown
     * once.
     */
    public static boolean slidePending = false;
    public static long reshuffleTimerMs = 0;
    public static int comboCount = 0;
    /**
     * Set by scanMatches when it makes a special piece. The following scan then converts the piece
     * without scoring again.
     */
    public static boolean needRescan = false;
    /**
     * Counts down to the next search for a hint. It is reset to 1500 ms after each search and
     * after every match.
     */
    private static long hintSearchTimerMs = 0;
    /**
     * Counts down until the hint cursor is shown. It is reset to 5000 ms after showing it and
     * after every match.
     */
    private static long hintTimerMs = 0;
    /**
     * The hinted swap as first column, first row, second column and second row. -1 in element 0
     * means no hint is known.
     */
    private static int[] hintRect = null;

    public static int stepCount = 0;
    public static int bonusCount = 0;
    public static int livesLeft = 0;
    public static int hintCount = 0;
    /**
     * The buffer returned by cellToScreen. Every call overwrites it, so callers copy the two
     * values out before calling again, as positionCursor does.
     */
    private static int[] cellPosBuffer = new int[2];
    /**
     * Each shape lists steps taken from the previous cell, and the first step {0, 0} is the start
     * cell itself, so this shape covers four cells in a row to the right.
     */
    private static final int[][][] shapeRow4 = new int[][][]{{{0, 0}, {1, 0}, {1, 0}, {1, 0}}};
    private static final int[][][] shapeColumn4 = new int[][][]{{{0, 0}, {0, 1}, {0, 1}, {0, 1}}};
    /**
     * Two shapes of five cells in a straight line, one running right and one running down.
     */
    private static final int[][][] shapeLine5 = new int[][][]{{{0, 0}, {1, 0}, {1, 0}, {1, 0}, {1, 0}}, {{0, 0}, {0, 1}, {0, 1}, {0, 1}, {0, 1}}};
    private static final int[][][] shapeL = new int[][][]{{{0, 0}, {1, 0}, {1, 0}, {0, 1}, {0, 1}}, {{0, 0}, {0, 1}, {0, 1}, {-1, 0}, {-1, 0}}, {{0, 0}, {0, 1}, {0, 1}, {1, 0}, {1, 0}}, {{0, 0}, {1, 0}, {1, 0}, {-2, 1}, {0, 1}}};
    /**
     * T shapes. The first one walks (0,0), (1,0), (2,0), then (1,1) and (1,2): a bar of three with
     * a stem of two under its middle.
     */
    private static final int[][][] shapeT = new int[][][]{{{0, 0}, {1, 0}, {1, 0}, {-1, 1}, {0, 1}}, {{0, 0}, {0, 1}, {0, 1}, {-1, 0}, {2, 0}}, {{0, 0}, {0, 1}, {0, 1}, {1, -1}, {1, 0}}, {{0, 0}, {0, 1}, {0, 1}, {-1, -1}, {-1, 0}}};
    /**
     * Ranks used by scoreForPattern, 0 to 3 from the plainest shape to the T shape. Each is one
     * more than the one before because of initialisation order.
     */
    private static int bonusSmall = 0;
    private static int bonusMedium = bonusSmall + 1;
    private static int bonusLarge = bonusMedium + 1;
    private static int bonusHuge = bonusLarge + 1;
    /**
     * Group number per cell during scanMatches, or -1. markPattern also writes -1 to the cells of
     * a found shape, so they fail the later checks that include pending marks.
     */
    private static int[][] matchMarks;
    /**
     * The cells matched in one scanMatches pass. 64 entries holds every cell of an 8 by 8 board.
     */
    private static int[] matchX;
    private static int[] matchY;
    /**
     * A single-element output through which canJoinGroup reports the group number a cell ended up
     * in.
     */
    private static int[] matchGroup;
    /**
     * Per-group size, special flag and scoring anchor. They are sized to one third of the board
     * plus one, and a size of 0 ends the list for the scoring loop.
     */
    private static int[] groupSizes;
    private static boolean[] groupSpecial;
    private static Actor[] groupAnchors;
    private static long lastShuffleMs = 0;
    /**
     * Counts successful swaps since the last spawnTypedTiles call. shouldSpawnSpecial reads it.
     */
    private static int matchesSinceSpawn = 0;
    private static int spawnCursor = 0;
    /**
     * How many spawned pieces of subtype 6 are expected. It starts at the number of type-4 tiles,
     * grows with each spawn and drops when such a piece is cleared.
     */
    private static int spawnBudget = 0;
    private static int placedCount = 0;
    private static int clearedCount = 0;
    /**
     * The step of the reshuffle run by advanceSolve: 0 gathers pieces, 1 refills and sends them
     * back, 2 finishes.
     */
    private static int solveStep = 0;
    /**
     * The column steps advanceSpritesDown tries, in order: straight, right, then left.
     */
    private static final int[] neighborDeltaX = new int[]{0, 1, -1};
    private static final int[][] directions = new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Target types handed out in turn by markColorSpecials when a type-5 piece is combined with a
     * line piece; the B set is used with a type-1 piece.
     */
    private static final int[] specialTypesA = new int[]{3, 4};
    private static final int[] specialTypesB = new int[]{1};

    private static int[] customViewport = null;

    private static int padding = 0;
    private static int dialogX = 0;
    private static int dialogY = 0;
    private static int dialogWidth = 0;
    private static int dialogHeight = 0;
    private static int dialogFramesX = 0;
    private static int selectedItem = -1;
    private static int selectedSheet = -1;
    private static int dialogTextId = -1;
    /**
     * Frame numbers drawn in the dialog for each item index 0 to 10; item 0 draws none. The item
     * index also picks the sheet through getSheetGroup.
     */
    private static int[][] menuItemFrames = new int[][]{new int[0], {101}, {103}, {102}, {104}, {12}, {1}, {4}, {9}, {6}, {96}};
    /**
     * Text ids for the dialog body, indexed like menuItemFrames. All are non-negative, so
     * openDialog always adds a text box.
     */
    private static int[] menuTextIds = new int[]{40, 42, 46, 43, 66, 45, 51, 52, 53, 44, 47};

    /**
     * Clears MainScreen's hover index before the full state reset, so a restarted game opens with the
     * first entry highlighted.
     */
    public static void resetGame() {
        MainScreen.hoverIndex = 0;
        resetState();
    }

    /**
     * Puts the session back to its start values: no level loaded, status -1, a 180 s clock and no
     * move limit. The time and move limits used by computeStars are left as they were.
     */
    public static final void resetState() {
        useCache = false;
        levelLoaded = false;
        elapsedTicks = 0;

        loadFlags = 0;

        levelIndex = 0;
        gameStatus = -1;
        score = 0;
        phase = 0;
        prevLevelIndex = 0;

        timeLeftMs = 180 * 1000;
        lastFrameMs = -1;
        movesMade = 0;
        movesLeft = -99;

        overlayVisible = false;
        paused = false;
        selectedItem = -1;
        animating = false;
    }

    /**
     * Frees the previous level's images, sprites and arrays before the new index is set, so no
     * grid or sheet from the old level survives into the new one. Status 0 and levelLoaded mark
     * the level as ready for initPhase.
     */
    public static final void startLevel(int newLevelIndex) {
        prevLevelIndex = levelIndex;

        releaseResources();

        levelIndex = newLevelIndex;
        elapsedTicks = 0;
        gameStatus = 0;
        phase = 0;

        score = 0;
        movesMade = 0;
        movesLeft = -99;
        timeLeftMs = 180 * 1000;
        lastFrameMs = -1;
        useCache = false;
        levelLoaded = true;
        overlayVisible = false;
        paused = false;
        selectedItem = -1;
        animating = false;
    }

    public static int getLevelIndex() {
        return levelIndex;
    }

    public static int getGameStatus() {
        return gameStatus;
    }

    /**
     * Pausing forgets the frame time, so the first frame after resuming measures a zero delta and
     * the pause is not charged against the clock.
     */
    public static void setPaused(boolean pause) {
        paused = pause;
        if (paused) {
            lastFrameMs = -1;
        }
    }

    public static boolean isWon() {
        return gameStatus == 2;
    }

    /**
     * Gives 1 to 3 stars for time and for moves separately, then returns their integer average.
     * For example, a 120000 ms limit with 80000 ms left uses 40000 ms, under half, for 3 stars; 30
     * moves with 10 left uses 20, which is not under 15 or under 20, for 1 star; the result is (3
     * + 1) / 2 = 2.
     */
    public static int computeStars() {
        int stars = 1;
        int timeStars = 1;
        int moveStars = 1;

        // A disabled limit counts as a perfect 3 for that half of the rating.
        if (timeLeftMs != -99) {
            long timeUsed = timeLimitMs - timeLeftMs;
            if (timeUsed < timeLimitMs / 2) {
                timeStars = 3;
            } else if (timeUsed < (timeLimitMs * 2) / 3) {
                timeStars = 2;
            } else {
                timeStars = 1;
            }
        } else {
            timeStars = 3;
        }

        if (movesLeft != -99) {
            long movesUsed = movesLimit - movesLeft;
            if (movesUsed < movesLimit / 2) {
                moveStars = 3;
            } else if (movesUsed < (movesLimit * 2) / 3) {
                moveStars = 2;
            } else {
                moveStars = 1;
            }
        } else {
            moveStars = 3;
        }

        // Integer division rounds down, so 3 and 2 give 2, and 2 and 1 give 1.
        stars = (timeStars + moveStars) / 2;
        return stars;
    }

    public static int getScore() {
        return score;
    }

    /**
     * Runs one numbered load step. Step 1 needs MainScreen.removeLoadSprite and makes the back buffer; step 2
     * loads the sheets; step 4 reads the map; step 7 calls prerender on the level sheets; step 8
     * builds the pieces, the popup list and the pool; step 9 sets the font; step 10 prepares every
     * ImageStrip. The caller's order matters: the map reads sheets 3 and 6 and draws into the back
     * buffer, and step 8 needs the map and the board arrays.
     */
    public static final void initPhase(int p) {
        phase = 0;
        try {
            if (p == 0) {
                // The cache image is made once, and only when caching is on.
                if (useCache && cacheImage == null) {
                    cacheImage = Image.createImage(240, 320);
                }
            } else if (p == 1) {
                MainScreen.removeLoadSprite();
                backBuffer = Image.createImage(240, 320);
                Image bgImage = GameText.loadImage("/2", getBackgroundImageId());
                backBuffer.getGraphics().drawImage(Image.createImage(bgImage), 0, 0, 0);
            } else if (p == 3) {
            } else if (p == 4) {
                loadLevelScreen();
            } else if (p == 5) {
            } else if (p == 6) {
                noopLoad();
            } else if (p == 2) {
                loadSheets();
            } else if (p == 7) {
                prerenderLevelSheets();
            } else if (p == 8) {
                initLevel();
                // Step 8 starts with the cursor carrying flag 64; updateBoardState clears it once
                // the board is idle.
                playerSprites[0].addFlags(Actor.FLAG_HIDDEN);
                popupSprites = new Vector();
                effectPool = new ActorPool(50);
                // Fills the pool up front so that queueScorePopup can always take from it during
                // play.
                for (int i = 0; i < 50; i++) {
                    effectPool.put(new Actor());
                }
                score = 0;
            } else if (p == 9) {
                noopOnTick();
                GameText.loadFont(0, 1);
                GameText.setFontIndex(0);
            } else if (p == 10) {
                ImageStrip.prepareAll();
            }
            // Any exception skips these two lines, so gameStatus and loadFlags show only steps
            // that ran to the end.
            gameStatus = 1;
            loadFlags |= 1;
        } catch (Exception e) {
        }

        // Set even when the step failed, so the first game frame scans the fresh board for
        // matches.
        scanPending = true;
    }

    /**
     * Draws one frame in fixed layers: back buffer, overlays, MainScreen's paint hook, ground tiles,
     * moving pieces, tile overlay sprites, resting pieces, the HUD with its panel strip, popups,
     * then the dialog, the reshuffle text and the ending sprite. Moving that order changes what
     * covers what.
     */
    public static void paint(Graphics g) {
        viewport[0] = 0;
        viewport[1] = 0;
        viewport[2] = 240;
        viewport[3] = 240;

        // Renders the overlay layer into the off-screen cache only when both rectangles are valid
        // and the image exists.
        if (useCache) {
            if (GameText.isValidRect(boardBounds) && GameText.isValidRect(viewport) && cacheImage != null) {
                cacheGraphics = cacheImage.getGraphics();
                paintOverlayLayer(cacheGraphics);
                overlaySprites[0] = null;
            }
        }

        // Drawing the full-screen back buffer first covers the previous frame completely.
        g.drawImage(backBuffer, 0, 0, 0);
        paintOverlayLayer(g);
        MainScreen.resetSoftKeys();
        // The false pass draws ground tiles from the sheet; the true pass draws the tile overlay
        // sprites on top of the moving pieces.
        paintTiles(g, false);
        paintBoardSprites(g);
        paintTiles(g, true);
        paintIdleSprites(g);
        paintPlayerSprites(g);
        paintPopups(g);

        if (overlayVisible) {
            paintDialog(g);
        }

        if (reshuffling) {
            GameText.drawText(GameText.getText(62), g, 240, 120, 160, 3);
        }

        // The ending sprite carries flag 64 from the moment it is created until processPhase
        // clears that flag when the level ends.
        if (!endingSprite.hasFlag(Actor.FLAG_HIDDEN)) {
            endingSprite.draw(g, 0, 0);
        }

        // Puts the dirty rectangle back to the full screen for the next frame.
        resetViewport();
    }

    /**
     * elapsedTicks counts every call, even paused ones. After a win or a loss only the ending
     * sequence and the panels advance; a level index past Levels.count skips play entirely.
     */
    public static int update() {
        elapsedTicks += 1;
        if (paused) {
            return gameStatus;
        }

        if (gameStatus == 3 || gameStatus == 2) {
            processPhase();
            SoundPlayer.tick();
        } else {
            if (levelIndex < Levels.count) {
                updateGame();
            }
        }

        return gameStatus;
    }

    /**
     * Maps the pointer to a board cell, clamped into the grid. A press inside the board on a
     * selectable cell snaps the cursor there. Any other tap inside the board is passed on as a
     * release of key code 53 and the pointer is cleared, which the fire branch of updateGame can
     * then see.
     */
    public static void handleTap() {
        int boardX = boardBounds[0];
        int boardY = boardBounds[1];
        // The width is one pixel less than right minus left, so a tap in the rightmost column of
        // the bounds is not counted as inside the board.
        int boardW = boardBounds[2] - boardBounds[0] - 1;
        int boardH = boardBounds[3] - boardBounds[1];

        // The conversion truncates toward zero, so a point less than one cell left of or above the
        // board already gives 0. The clamps below deal with the far edges.
        int col = screenXToCol(GameBase.pointerX);
        int row = screenYToRow(GameBase.pointerY);

        if (col < 0) {
            col = 0;
        } else if (col >= boardCols) {
            col = boardCols - 1;
        }

        if (row < 0) {
            row = 0;
        } else if (row >= boardRows) {
            row = boardRows - 1;
        }

        int[] coords = cellToScreen(col, row);

        if (MainScreen.pointerDownIn(boardX, boardY, boardW, boardH) && canMoveAt(col, row)) {
            Actor cursor = playerSprites[0];
            cursor.destX = coords[0];
            cursor.destY = coords[1];
            cursor.faceTarget(coords[0], coords[1]);
        } else if (MainScreen.pointerReleasedIn(boardX, boardY, boardW, boardH)) {
            MainScreen.canvas.keyReleased(Canvas.KEY_NUM5);
            MainScreen.clearPointer();
        }
    }

    /**
     * A cell can be selected only when its tile type is 0 and it holds a piece that is not one of
     * subtypes 6 or 7 of kind 2.
     */
    private static boolean canMoveAt(int col, int row) {
        Actor pos = cellGrid[col][row];
        return isTileEmpty(col, row) && isActiveSprite(pos);
    }

    /**
     * Steps one cell at a time in the given direction (0 up, 1 down, 2 left, 3 right) until it
     * reaches a selectable cell or leaves the board. It returns the signed cell distance, or 0 if
     * none was found. From row 5 going up, with row 4 blocked and row 3 free, the result is 3 - 5
     * = -2.
     */
    private static int findSlideDistance(int col, int row, int direction) {
        int originCol = col;
        int originRow = row;
        int stepCol = 0;
        int stepRow = 0;
        int found = 0;
        int distance = 0;

        switch (direction) {
            case 0:
                stepRow = -1;
                break;
            case 1:
                stepRow = 1;
                break;
            case 2:
                stepCol = -1;
                break;
            case 3:
                stepCol = 1;
                break;
        }

        while (found == 0) {
            col += stepCol;
            row += stepRow;

            if (col < 0 || col >= boardCols || row < 0 || row >= boardRows) {
                break;
            }

            if (canMoveAt(col, row)) {
                found = 1;
                break;
            }
        }

        // The distance is signed because the caller multiplies it by the cell size and adds it to
        // the cursor position.
        if (found != 0) {
            if (stepCol != 0) {
                distance = col - originCol;
            } else {
                distance = row - originRow;
            }
        }

        return distance;
    }

    /**
     * One frame of play. It charges the clock, moves the cursor and handles picks while the cursor
     * rests, then ticks all sprites, advances the board state machine, refreshes the tile sprites,
     * checks for a win or a loss, flags the visible cells for redraw and rewrites the HUD numbers.
     * While paused or while the dialog is open nothing moves and the clock stops.
     */
    public static void updateGame() {
        int[] selection;
        int col;
        int row;

        if (paused || overlayVisible) {
            return;
        }

        // Wall-clock time is used, so the time limit follows real milliseconds rather than the
        // frame count.
        long now = System.currentTimeMillis();
        if (lastFrameMs < 0L) {
            lastFrameMs = now;
        }

        long frameDelta = now - lastFrameMs;
        lastFrameMs = now;

        // A disabled limit, -99, is never decremented, so it stays distinguishable from a real
        // value.
        if (timeLeftMs != -99L) {
            timeLeftMs -= frameDelta;
        }

        Actor cursor = playerSprites[0];
        Actor swapCursor = playerSprites[1];

        // The cell under the cursor is found from the cursor's centre, so a cursor still between
        // cells counts as the cell it is mostly over.
        screenToCell(cursor.destX + cellWidth / 2, cursor.destY + cellHeight / 2, cellScratch);
        Actor targetCell = cellGrid[cellScratch[0]][cellScratch[1]];

        // Input is taken only after the cursor has reached its target, so one key press moves it
        // by one slide at a time.
        if (cursor.atTarget()) {
            handleTap();

            if (MainScreen.upPressed() && !inputLocked) {
                if (cellScratch[1] > 0) {
                    cursor.posY = cursor.destY;
                    // The move slides to the next selectable cell instead of the adjacent one.
                    // posY keeps the old spot so that the sprite can animate from there to the new
                    // destY.
                    cursor.destY += findSlideDistance(cellScratch[0], cellScratch[1], 0) * cellHeight + cellGap;
                    cursor.setDirection(0);
                }
            } else if (MainScreen.downPressed() && !inputLocked) {
                if (cellScratch[1] < boardRows - 1) {
                    cursor.posY = cursor.destY;
                    cursor.destY += findSlideDistance(cellScratch[0], cellScratch[1], 1) * cellHeight + cellGap;
                    cursor.setDirection(1);
                }
            } else if (MainScreen.leftPressed() && !inputLocked) {
                if (cellScratch[0] > 0) {
                    cursor.posX = cursor.destX;
                    cursor.destX += findSlideDistance(cellScratch[0], cellScratch[1], 2) * cellWidth + cellGap;
                    cursor.setDirection(2);
                }
            } else if (MainScreen.rightPressed() && !inputLocked) {
                if (cellScratch[0] < boardCols - 1) {
                    cursor.posX = cursor.destX;
                    cursor.destX += findSlideDistance(cellScratch[0], cellScratch[1], 3) * cellWidth + cellGap;
                    cursor.setDirection(3);
                }
            } else if (MainScreen.firePressed() && !inputLocked) {
                // Fire works only on a selectable cell. The first pick is stored in parts[0]; the
                // second pick either moves the selection or, when it is next to the first, tries a
                // swap or combination.
                if (canMoveAt(cellScratch[0], cellScratch[1])) {
                    // A second pick needs a first pick that has stopped moving and no swap already
                    // pending in parts[1].
                    if (cursor.parts[0] != null && cursor.parts[0].atTarget() && cursor.parts[1] == null) {
                        // The first pick's cell is read from its own position into the second
                        // scratch array, because the first one still holds the cursor's cell.
                        screenToCell(cursor.parts[0].destX, cursor.parts[0].destY, cellScratch2);

                        // the second pick is not next to the first one: move the selection
                        if ((cellScratch2[0] != cellScratch[0] || Math.abs(cellScratch2[1] - cellScratch[1]) != 1)
                                && (cellScratch2[1] != cellScratch[1] || Math.abs(cellScratch2[0] - cellScratch[0]) != 1)) {
                            // A pick that is not orthogonally next to the first one drops the old
                            // selection and selects the new cell instead, moving the swap marker
                            // along.
                            cursor.parts[0].startMove();
                            cursor.parts[0].addFlags(Actor.FLAG_VISIBLE);
                            cursor.parts[0] = cellGrid[cellScratch[0]][cellScratch[1]];
                            cursor.parts[0].stopMove();
                            setLevelStarted(false);
                            swapCursor.setPosition(cursor.destX, cursor.destY);
                        } else {
                            // A kind-104 piece is stopped rather than started here, which differs
                            // from every other kind.
                            if (cursor.parts[0].kind == Actor.TYPE_SPECIAL_PIECE) {
                                cursor.parts[0].stopMove();
                            } else {
                                cursor.parts[0].startMove();
                            }

                            cursor.parts[0].addFlags(Actor.FLAG_VISIBLE);
                            cursor.parts[1] = targetCell;

                            Actor a = cursor.parts[0];
                            Actor b = cursor.parts[1];

                            // When either piece is kind 104, tryCombine may merge the two
                            // specials. On success the first piece goes back to a plain piece of
                            // its own subtype, the second is settled at once so that
                            // triggerSpecial sets it off, and a drop pass is queued; no swap takes
                            // place.
                            if (tryCombine(a, b)) {
                                a.start(false, a.subType, -1);
                                a.finishMove();
                                settleSprite(b, false);
                                dropPending = true;
                                scanPending = false;
                                cursor.parts[0] = null;
                                cursor.parts[1] = null;
                                movesMade += 1;
                                if (movesLeft != -99) {
                                    movesLeft -= 1;
                                }
                                clearCursor(hintRect);
                            } else {
                                // Otherwise the two pieces trade places. If neither cell forms a
                                // run, updateBoardState swaps them back once both have arrived,
                                // because parts[1] stays set.
                                swapSprites(cellScratch[0], cellScratch[1], cellScratch2[0], cellScratch2[1]);
                                a.startMove();
                                b.startMove();

                                // A swap that makes a run counts as a move and arms the timed
                                // tiles in both columns, so scanMatches fires them on its next
                                // pass.
                                if (findMatchAt(cellScratch[0], cellScratch[1], null) || findMatchAt(cellScratch2[0], cellScratch2[1], null)) {
                                    armTimedTiles(cellScratch[0]);
                                    armTimedTiles(cellScratch2[0]);
                                    movesMade += 1;
                                    matchesSinceSpawn += 1;
                                }
                            }

                            swapCursor.addFlags(Actor.FLAG_HIDDEN);
                        }
                    } else if (cursor.parts[0] == null) {
                        // The first pick is remembered and the swap marker is shown at the cursor.
                        cursor.parts[0] = targetCell;
                        targetCell.stopMove();
                        swapCursor.setPosition(cursor.destX, cursor.destY);
                        swapCursor.clearFlags(Actor.FLAG_HIDDEN);
                    }
                }
            }
        }

        // Sprites are ticked first so that allSpritesSettled in updateBoardState sees this frame's
        // positions.
        tickSprites(frameDelta);
        updateBoardState();
        refreshSpriteTiles();

        // Win and loss are judged only once every animation, scan and drop has finished, so a
        // cascade that completes the goals on the last move still counts. The goal check comes
        // before the limit check, so meeting the goals at zero time is a win.
        if (!(animating || scanPending || dropPending)) {
            if (progressTracker.checkAll()) {
                gameStatus = 2;
                phase = 1;
                MainScreen.clearSoftKeys();
            } else if ((timeLeftMs != -99L && timeLeftMs <= 0L) || (movesLeft != -99 && movesLeft <= 0)) {
                gameStatus = 3;
                phase = 2;
                MainScreen.clearSoftKeys();
            }
        }

        // Only the cells under the part of the board that needs repainting are flagged 256. With
        // no overlap the HUD text is not rewritten this frame.
        selection = GameText.intersectRect(boardBounds, viewport);
        if (selection == null) {
            return;
        }

        screenToCell(selection[0], selection[1], cellScratch);
        screenToCell(selection[2], selection[3], cellScratch2);

        // The bounds checks allow for selection corners that fall outside the grid.
        for (col = cellScratch[0]; col <= cellScratch2[0]; col++) {
            if (col < 0 || col > cellGrid.length - 1) {
                continue;
            }

            for (row = cellScratch[1]; row <= cellScratch2[1]; row++) {
                if (row < 0 || row > cellGrid[col].length - 1 || cellGrid[col][row] == null) {
                    continue;
                }

                cellGrid[col][row].addFlags(Actor.FLAG_VISIBLE);
            }
        }

        updateHudText();
    }

    /**
     * Drops the cache, the back buffer, the map arrays, the sprites, the sheets, the spawners and
     * the popup pool. The sprite arrays are set to null, so any game-frame method that reads them
     * throws until a level is loaded again.
     */
    public static void releaseResources() {
        cacheImage = null;
        cacheGraphics = null;
        backBuffer = null;

        releaseMap();
        releaseSprites();

        popupSprites = null;
        effectPool = null;
    }

    /**
     * Advances the ending one step per call. It finishes every piece's move, waits for the board
     * to settle, flags the pieces (64 on a win, 256 on a loss), slides the ending sprite in from
     * 320 px above, then saves on a win and switches MainScreen state. An index past the level count
     * goes straight to another state.
     */
    public static void processPhase() {
        if (levelIndex < Levels.count) {
            if (phase == 1) {
                for (int i = 0; i < cellGrid.length; i++) {
                    for (int j = 0; j < cellGrid[i].length; j++) {
                        Actor sprite = cellGrid[i][j];
                        if (sprite != null) {
                            sprite.finishMove();
                        }
                    }
                }
                phase += 1;
            } else if (phase == 2) {
                // The settled test runs before the zero-time tick, so the phase moves on only
                // after a frame in which everything had already stopped.
                boolean settled = allSpritesSettled();
                tickSprites(0);
                if (settled) {
                    phase += 1;
                }
            } else if (phase == 3) {
                for (int i = 0; i < cellGrid.length; i++) {
                    for (int j = 0; j < cellGrid[i].length; j++) {
                        Actor sprite = cellGrid[i][j];
                        if (sprite != null) {
                            // On a loss the pieces keep being flagged 256 during the slide as
                            // well, so they are redrawn every frame.
                            sprite.addFlags(gameStatus == 2 ? Actor.FLAG_HIDDEN : Actor.FLAG_VISIBLE);
                        }
                    }
                }

                int idx = 0;
                while (idx < playerSprites.length) {
                    Actor s = playerSprites[idx];
                    if (s != null) {
                        s.addFlags(Actor.FLAG_VISIBLE);
                    }
                    idx += 1;
                }

                resetViewport();
                endingSprite.clearFlags(Actor.FLAG_HIDDEN);
                endingSprite.addFlags(Actor.FLAG_VISIBLE);
                endingSprite.posX = endingSprite.destX;
                // Starting at -320 with the direction set to 1, the sprite moves down to its own
                // destY at speed 21 per update.
                endingSprite.posY = -320;
                endingSprite.speed = 21;
                endingSprite.setDirection(1);
                phase = 4;
            } else if (phase == 4) {
                // Only a loss needs the pieces flagged again here; on a win they were given flag
                // 64 in the step before.
                if (gameStatus == 3) {
                    for (int i = 0; i < cellGrid.length; i++) {
                        for (int j = 0; j < cellGrid[i].length; j++) {
                            Actor sprite = cellGrid[i][j];
                            if (sprite != null) {
                                sprite.addFlags(Actor.FLAG_VISIBLE);
                            }
                        }
                    }
                }
                endingSprite.update(0);
                if (endingSprite.atTarget()) {
                    phase += 1;
                }
            } else if (phase == 5) {
                // Only a win writes the save record.
                if (gameStatus == 2) {
                    MainScreen.saveRecordStore(true);
                }
                MainScreen.setState(16);
            }
        } else {
            // Reached when the level index is past the last level.
            MainScreen.setState(10);
        }
    }

    public static void loadLevelScreen() {
        loadLevelMap();
    }

    /**
     * Centres the board horizontally and places it in the space between the top panel and the
     * bottom image. If fewer than 8 px are left above the bottom image, the board is pinned 8 px
     * under the panel instead. With cells of 26, 8 columns, topY 40 and an image 60 high: boardX =
     * 16 and right = 224; boardY = 40 + (320 - 40 - 60 - 208) / 2 = 46; bottomY 260 < 254 + 8, so
     * boardY becomes 48, bottom 256 and bottomY 264.
     */
    private static void layoutBoard() {
        int nextY;
        int boardW = cellWidth * boardCols;
        int boardH = cellHeight * boardRows;
        int boardX = (240 - boardW) / 2;
        int boardY = (320 - boardH) / 2;
        int boardR = 240 - boardX;
        int boardB = 320 - boardY;
        int topRegion = topY;

        // The first vertical centring is thrown away; only the panel and the image height decide
        // the final vertical position.
        nextY = 320 - imageHeight;
        boardY = topRegion + (320 - topRegion - imageHeight - boardH) / 2;
        boardB = boardY + boardH;
        bottomY = nextY;

        boolean needPadding = false;
        if (bottomY < boardY + boardH + 8) {
            needPadding = true;
        }

        if (needPadding) {
            boardY = topRegion + 8;
            boardB = boardY + boardH;
            bottomY = boardB + 8;
        }

        // A new array is made each time, so anyone still holding the old bounds array keeps the
        // old values.
        boardBounds = new int[]{boardX, boardY, boardR, boardB};
        resetViewport();
    }

    /**
     * Reads the cell size from the sheets, measures the top panel and the bottom image, parses the
     * level map for this level index, then draws the bottom image, clears the hint and builds the
     * tile timers and tile overlay sprites. Parsing has to fill tileMap and set the board size and
     * bounds, because the rest of this method reads them.
     */
    public static void loadLevelMap() {
        offsetX = 0;
        offsetY = 0;

        // Cells are square, with the side taken from frame 2 of the tile sheet. offsetX and
        // offsetY centre a piece frame inside a cell.
        if (spriteSheets[6] != null) {
            cellHeight = spriteSheets[6].frameHeight(2);
            cellWidth = cellHeight;
        }

        if (spriteSheets[3] != null) {
            offsetX = (cellWidth - spriteSheets[3].frameWidth(0)) / 2;
            offsetY = (cellHeight - spriteSheets[3].frameHeight(0)) / 2;
        }

        cellGap = 0;
        if (overlaySprites == null) {
            overlaySprites = new Actor[3];
        }

        // Measured before parsing because the layout needs the panel height.
        topY = getPanelHeight();

        Image bgImage = GameText.loadImage("/2", getBottomImageId());
        imageHeight = bgImage.getHeight();

        // A parse failure is printed and play carries on with whatever state the parser had set.
        try {
            MapParser mapLoader = new MapParser(new MapBuilder());
            mapLoader.parse("/5", Levels.mapEntry(0, levelIndex));
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Error loading map ").append(e.toString()).toString());
            e.printStackTrace();
        }

        // Drawn after parsing, because bottomY is only known once the board has been laid out.
        backBuffer.getGraphics().drawImage(bgImage, 0, bottomY, 0);

        // A fresh hint rectangle is created here, so any hint the map parser stored in the old
        // array is not kept.
        hintRect = new int[4];
        setRect(-1, -1, -1, -1, hintRect);

        new EventTranslator().reset();
        tileTimers = new int[boardCols][boardRows];
        spriteGrid = new Actor[boardCols][boardRows];

        short[] initData = new short[4];
        initData[0] = Actor.TYPE_ANIMATED_STRIP;

        int baseY = boardBounds[1];
        int baseX = boardBounds[0];

        // Tile sprites are made only for non-zero tiles, so plain cells have no overlay sprite and
        // are skipped when drawing.
        for (int c = 0; c < boardCols; c++) {
            for (int r = 0; r < boardRows; r++) {
                if (tileMap[c][r] != 0) {
                    Actor sprite = new Actor(initData);
                    sprite.setPosition(c * cellWidth + baseX, r * cellHeight + baseY);
                    sprite.variant = tileMap[c][r];
                    sprite.setVariantAnim();
                    spriteGrid[c][r] = sprite;
                }
            }
        }

    }

    /**
     * Every non-null overlay is drawn and flagged 256.
     */
    private static void paintOverlays(Graphics g) {
        int i = 0;
        while (i < overlaySprites.length) {
            Actor sprite = overlaySprites[i];
            if (sprite != null) {
                sprite.draw(g, 0, 0);
                sprite.addFlags(Actor.FLAG_VISIBLE);
            }
            i += 1;
        }
    }

    /**
     * Ticks each tile overlay sprite. When one reports it is done, its variant is reloaded from
     * tileMap, so a tile changed by setTile shows its new look after the hit animation started
     * there.
     */
    private static void refreshSpriteTiles() {
        int cols = tileMap.length;
        for (int i = 0; i < cols; i++) {
            int rows = tileMap[i].length;
            for (int j = 0; j < rows; j++) {
                Actor sprite = spriteGrid[i][j];
                if (sprite != null) {
                    sprite.updateAnimation();
                    // The variant always comes from the current map, never from the sprite.
                    if (sprite.isDone()) {
                        sprite.variant = tileMap[i][j];
                        sprite.setVariantAnim();
                    }
                }
            }
        }
    }

    /**
     * Walks the map column by column, moving y down by one cell each row and x right by one cell
     * each column. The cell gap is ignored here. With false it draws the ground frame for each
     * tile type; with true it draws the overlay sprites instead.
     */
    private static void paintTiles(Graphics g, boolean drawSprites) {
        int originY = boardBounds[1];
        int originX = boardBounds[0];
        int yPos = originY;

        ImageStrip tileSheet = spriteSheets[6];
        int cols = tileMap.length;

        for (int i = 0; i < cols; i++) {
            int rows = tileMap[i].length;
            for (int j = 0; j < rows; j++) {
                if (drawSprites) {
                    Actor sprite = spriteGrid[i][j];
                    if (sprite != null) {
                        sprite.draw(g, 0, 0);
                        sprite.addFlags(Actor.FLAG_VISIBLE);
                    }
                } else {
                    int frame = tileToFrame(tileMap[i][j]);
                    if (frame >= 0) {
                        tileSheet.drawFrame(g, frame, originX, yPos, 0);
                    }
                }
                // Advanced for every cell, drawn or not, so that empty cells still take up their
                // space.
                yPos += cellHeight;
            }
            yPos = originY;
            originX += cellWidth;
        }
    }

    /**
     * Tile types 1 to 5 each map to one frame of the tile sheet. Any other type gives -1, which
     * paintTiles skips, so type 0 has no ground frame.
     */
    private static int tileToFrame(int tileType) {
        int frame = -1;
        switch (tileType) {
            case 1:
                frame = 0;
                break;
            case 2:
                frame = 3;
                break;
            case 3:
                frame = 5;
                break;
            case 4:
                frame = 11;
                break;
            case 5:
                frame = 2;
                break;
        }
        return frame;
    }

    private static void paintOverlayLayer(Graphics g) {
        paintOverlays(g);
    }

    private static void releaseMap() {
        clearMapArrays();
    }

    private static void clearMapArrays() {
        overlaySprites = null;
        tileMap = null;
        tileTimers = null;
        spriteGrid = null;
        hintRect = null;
    }

    private static int getTile(int col, int row) {
        return tileMap[col][row];
    }

    /**
     * Changing a tile also starts the hit variant on its overlay sprite. A cell without an overlay
     * sprite only changes in the map.
     */
    private static void setTile(int col, int row, int tileType) {
        tileMap[col][row] = tileType;
        Actor sprite = spriteGrid[col][row];
        if (sprite != null) {
            sprite.setVariantHit();
        }
    }

    /**
     * Only tile type 0 counts as empty, and only such cells can be selected or used in a hint.
     */
    private static boolean isTileEmpty(int col, int row) {
        return tileMap[col][row] == 0;
    }

    /**
     * Pieces on tile types 0, 1 and 2 can join a run; on any other type they are skipped by the
     * match search.
     */
    private static boolean isTileWalkable(int col, int row) {
        return tileMap[col][row] == 0 || tileMap[col][row] == 1 || tileMap[col][row] == 2;
    }

    /**
     * Every tile type except 4 and 5 holds a piece. Cells of those two types keep an empty grid
     * entry, and pieces cannot drop through them.
     */
    private static boolean isTileSolid(int col, int row) {
        int tile = tileMap[col][row];
        return tile != 5 && tile != 4;
    }

    public static void initLevel() {
        populateBoard();
    }

    /**
     * Builds the level scheduler (type 0) or the item scheduler (type 1). With defaults, the level
     * scheduler gets one entry with the value -1, and the item scheduler gets one entry per row of
     * the Tables arrays, both with no cooldown. Without defaults the scheduler is left empty at
     * the given capacity, for addSpawnerEntry to fill. Any other type does nothing.
     */
    public static void setupSpawner(int type, int capacity, boolean defaults) {
        if (type == 0) {
            if (defaults) {
                levelSpawner = new EventScheduler(1);
                levelSpawner.setCooldown(0L);
                levelSpawner.addEvent(-1, 1, Integer.MAX_VALUE);
            } else {
                levelSpawner = new EventScheduler(capacity);
            }
        } else if (type == 1) {
            if (defaults) {
                // Reads Tables.periods and Tables.counts in step with Tables.kinds, so both
                // must be at least as long as it.
                int count = Tables.kinds.length;
                itemSpawner = new EventScheduler(count);
                itemSpawner.setCooldown(0L);
                for (int i = 0; i < count; i++) {
                    itemSpawner.addEvent(Tables.kinds[i], Tables.periods[i], Tables.counts[i]);
                }
            } else {
                itemSpawner = new EventScheduler(capacity);
            }
        }
    }

    /**
     * Forwards to the chosen scheduler, so setupSpawner must have built it first; any other type
     * is ignored.
     */
    public static void addSpawnerEntry(int type, int a, int b, int c) {
        if (type == 0) {
            levelSpawner.addEvent(a, b, c);
        } else if (type == 1) {
            itemSpawner.addEvent(a, b, c);
        }
    }

    /**
     * Lets a caller check whether setupSpawner already ran, so that populateBoard only applies the
     * defaults where nothing was set up.
     */
    public static boolean hasSpawner(int type) {
        boolean present = false;
        if (type == 0) {
            present = levelSpawner != null;
        } else if (type == 1) {
            present = itemSpawner != null;
        }
        return present;
    }

    /**
     * Copies a hint given in map coordinates and shifts the rows by the board rows minus
     * tileSlotH, clamping negative rows to 0. With 7 board rows and tileSlotH 8, row 0 would
     * become -1 and is clamped to 0. Nothing is done before loadLevelMap has created the hint
     * array.
     */
    public static void updateHintRect(int[] coords) {
        if (hintRect != null) {
            int shift = boardRows - tileSlotH;
            hintRect[0] = coords[0];
            hintRect[1] = coords[1] + shift;
            hintRect[2] = coords[2];
            hintRect[3] = coords[3] + shift;
            if (hintRect[1] < 0) {
                hintRect[1] = 0;
            }
            if (hintRect[3] < 0) {
                hintRect[3] = 0;
            }
        }
    }

    /**
     * Builds one piece at a cell with the given type and subtype. A solid cell gets it in the grid
     * and starts it; on a non-solid tile it goes to the spare pool unstarted. boardBounds,
     * cellGrid and spareSprites must already exist.
     */
    private static void createSpriteAt(int type, int subType, int col, int row) {
        short[] initData = new short[4];
        initData[0] = Actor.TYPE_PIECE;
        initData[1] = (short) (col * (cellWidth + cellGap) + offsetX + boardBounds[0]);
        initData[2] = (short) (row * (cellHeight + cellGap) + offsetY + boardBounds[1]);
        initData[3] = 0;

        Actor sprite = new Actor(initData);
        sprite.setClip(boardBounds[0], boardBounds[1], boardBounds[2] - boardBounds[0], boardBounds[3] - boardBounds[1]);

        // Sprites on tiles 4 or 5 are never placed in the grid, so those cells stay null.
        if (!isTileSolid(col, row)) {
            spareSprites.addElement(sprite);
        } else {
            cellGrid[col][row] = sprite;
            sprite.start(subType != -1, type, subType);
        }
    }

    /**
     * Makes the empty piece grid and the sprite lists for the current board size. It must run
     * after the size is known and before populateBoard.
     */
    public static void allocateBoard() {
        cellGrid = new Actor[boardCols][boardRows];
        spareSprites = new Vector(20);
        idleSprites = new Vector();
    }

    /**
     * Fills every empty grid cell with a new piece that starts well above the board and drops in,
     * then builds the cursors, the HUD and the match buffers. It sets up the default schedulers if
     * none exist, gives the pieces their first subtypes, and puts the cursor on the first
     * selectable cell or on the hinted cell.
     */
    public static void populateBoard() {
        for (int col = 0; col < cellGrid.length; col++) {
            for (int row = 0; row < cellGrid[col].length; row++) {
                if (cellGrid[col][row] == null) {
                    short[] initData = new short[4];
                    initData[0] = Actor.TYPE_PIECE;
                    initData[1] = (short) (col * (cellWidth + cellGap) + offsetX + boardBounds[0]);
                    initData[2] = (short) (row * (cellHeight + cellGap) + offsetY + boardBounds[1]);
                    initData[3] = -1;

                    Actor sprite = new Actor(initData);
                    sprite.setClip(boardBounds[0], boardBounds[1], boardBounds[2] - boardBounds[0], boardBounds[3] - boardBounds[1]);

                    // Cells of tile type 4 or 5 take no piece; the sprite made for them goes to
                    // the spare pool, which is what later refills draw from.
                    if (!isTileSolid(col, row)) {
                        spareSprites.addElement(sprite);
                    } else {
                        cellGrid[col][row] = sprite;
                        // start above the board so the pieces drop in
                        cellGrid[col][row].posX = cellGrid[col][row].destX;
                        cellGrid[col][row].posY = cellGrid[col][row].destY - (boardRows * (cellHeight * 2));
                        cellGrid[col][row].steps = 1;
                    }
                }
            }
        }

        // playerSprites survives between calls here, but releaseAllSprites sets it back to null.
        if (playerSprites == null) {
            playerSprites = new Actor[13];
        }

        // Slots 0, 1 and 2 all start at the top-left cell; the swap marker and the hint cursor
        // start with flag 64.
        short[] cursorInit = new short[3];
        cursorInit[0] = Actor.TYPE_CURSOR;
        cursorInit[1] = (short) (offsetX + boardBounds[0]);
        cursorInit[2] = (short) (offsetY + boardBounds[1]);
        playerSprites[0] = new Actor(cursorInit);

        short[] swapCursorInit = new short[3];
        swapCursorInit[0] = Actor.TYPE_SWAP_MARKER;
        swapCursorInit[1] = (short) (offsetX + boardBounds[0]);
        swapCursorInit[2] = (short) (offsetY + boardBounds[1]);
        playerSprites[1] = new Actor(swapCursorInit);
        playerSprites[1].addFlags(Actor.FLAG_HIDDEN);

        short[] hintCursorInit = new short[3];
        hintCursorInit[0] = Actor.TYPE_HINT_CURSOR;
        hintCursorInit[1] = (short) (offsetX + boardBounds[0]);
        hintCursorInit[2] = (short) (offsetY + boardBounds[1]);
        playerSprites[2] = new Actor(hintCursorInit);
        playerSprites[2].addFlags(Actor.FLAG_HIDDEN);

        // Uses the limits and goals that are already set, so setTimeLeft, setMoveLimit and the
        // goal listeners have to be in place before initLevel.
        createHudSprites();

        short[] hudInit = new short[5];
        hudInit[0] = Actor.TYPE_FILL;
        hudInit[1] = 0;
        hudInit[2] = 0;
        hudInit[3] = 240;
        hudInit[4] = 320;
        endingSprite = new Actor(hudInit);
        endingSprite.addFlags(Actor.FLAG_HIDDEN);

        // Sizes the match buffers from the board and sets dropPending, so the first settled frame
        // runs dropColumns and then a scan.
        initMatchState();

        if (levelSpawner == null) {
            setupSpawner(0, 0, true);
        }
        if (itemSpawner == null) {
            setupSpawner(1, 0, true);
        }

        // Strict mode gives subtypes only to slots whose piece has no subtype yet or is missing,
        // so pieces the map placed with a subtype keep it.
        fillEmptySlots(true, false);

        // place the cursor on the first selectable cell
        for (int row = 0; row < boardRows; row++) {
            for (int col = 0; col < boardCols; col++) {
                if (canMoveAt(col, row)) {
                    int[] coords = cellToScreen(col, row);
                    playerSprites[0].setPosition(coords[0], coords[1]);
                    // Setting row past the last row ends the outer loop as well as the inner one.
                    row = boardRows;
                    break;
                }
            }
        }

        // A hint stored during loading also puts the cursor on it and zeroes the show timer, so
        // the hint appears as soon as the board first settles.
        if (hintRect[0] >= 0) {
            System.out.println("Load move!");
            hintTimerMs = 0;
            int[] coords = cellToScreen(hintRect[0], hintRect[1]);
            playerSprites[0].setPosition(coords[0], coords[1]);
        }
    }

    /**
     * Loads the HUD sheet only long enough to read the height of frame 2, then unloads it again.
     */
    private static int getPanelHeight() {
        loadSheet(4);
        int height = spriteSheets[4].frameHeight(2);
        unloadSheet(4);
        return height;
    }

    /**
     * Builds the HUD from sheet 4, which stays loaded. A limit panel with a countdown text goes on
     * the left; up to three goal widgets are laid out from x = 231 toward the left. Each goal
     * widget is a number label followed by an icon, with 4 px gaps between widgets.
     */
    private static void createHudSprites() {
        short[] panelInit = null;
        Actor panel = null;
        int panelHeight = 0;
        int x = 0;
        ImageStrip sheet = null;
        int digitWidth = 0;
        int digitHeight = 0;

        loadSheet(4);
        sheet = spriteSheets[4];
        panelHeight = sheet.frameHeight(2);
        // digitWidth sets how wide the number labels are.
        digitHeight = sheet.frameHeight(spriteFrames[0]);
        digitWidth = sheet.frameWidth(spriteFrames[0]);

        panelInit = new short[4];
        panelInit[0] = Actor.TYPE_SHEET_SPRITE;
        panelInit[1] = 0;
        panelInit[2] = 0;
        panelInit[3] = 4;

        // A panel is made only when some limit is active. Time takes priority over moves for the
        // panel frame; the text kind is 16 when a move limit exists and 17 otherwise.
        if (timeLeftMs != -99L || movesLeft != -99) {
            panel = new Actor(panelInit);
            if (timeLeftMs != -99L) {
                panel.setFrame(4);
            } else if (movesLeft != -99) {
                panel.setFrame(3);
            }

            int[] coords = panel.getCoords();
            int boxW = coords[2] - coords[0];
            int boxH = coords[3] - coords[1];

            // Both the panel and its text are centred vertically in the panel height.
            panel.setPosition(9, (panelHeight - boxH) / 2);
            playerSprites[5] = panel;

            short[] remainingInit = new short[4];
            remainingInit[0] = 17;
            remainingInit[1] = 0;
            remainingInit[2] = 0;
            remainingInit[3] = 0;
            if (movesLeft != -99) {
                remainingInit[0] = 16;
            }

            Actor remainingText = new Actor(remainingInit);
            remainingText.setCharMap(spriteFrames);
            remainingText.setPosition(panel.destX + boxW + 4, (panelHeight - digitHeight) / 2);
            playerSprites[6] = remainingText;
        }

        // Listeners of any kind other than 0, 1 or 2 are skipped without taking one of the three
        // HUD slots.
        Vector listeners = progressTracker.getListeners();
        x = 231;
        int idx = 0;
        int added = 0;
        int listenerCount = listeners.size();

        // goal widgets are laid out from the right edge leftwards
        while (added < listenerCount && idx < 3) {
            Command listener = (Command) listeners.elementAt(added);
            boolean created = false;
            int listenerType = listener.getType();

            // A kind-1 goal uses a label two digits wide, then the icon. With x = 231, a digit
            // width of 8 and an icon 20 wide: the label goes at 215, x becomes 211, the icon at
            // 191, and after the gap x is 187.
            if (listenerType == 1) {
                short[] groupInit = new short[4];
                groupInit[0] = Actor.TYPE_SHEET_SPRITE;
                groupInit[1] = 0;
                groupInit[2] = 0;
                groupInit[3] = 4;

                Actor group = new Actor(groupInit);
                group.setFrame(mapSpriteFrame(listener.firstKind(), listener.firstLevel()));

                int[] coords = group.getCoords();
                int boxW = coords[2] - coords[0];
                int boxH = coords[3] - coords[1];

                short[] labelInit = new short[4];
                labelInit[0] = 14;
                labelInit[1] = 0;
                labelInit[2] = 0;
                labelInit[3] = 0;
                Actor labelA = new Actor(labelInit);
                labelA.setCharMap(spriteFrames);
                labelA.setPosition(x - (digitWidth * 2), (panelHeight - digitHeight) / 2);
                labelA.parent = listener;

                // x always marks the next free right edge, so each widget is placed to the left of
                // the one before.
                x -= (digitWidth * 2) + 4;
                group.setPosition(x - boxW, (panelHeight - boxH) / 2);
                x -= boxW;

                playerSprites[7 + idx] = group;
                playerSprites[10 + idx] = labelA;
                created = true;
            } else if (listenerType == 0) {
                // A kind-0 goal shows the score in a label five digits wide and has no icon.
                short[] scoreInit = new short[4];
                scoreInit[0] = 13;
                scoreInit[1] = 0;
                scoreInit[2] = 0;
                scoreInit[3] = 0;
                Actor scoreAll = new Actor(scoreInit);
                scoreAll.setCharMap(spriteFrames);
                scoreAll.setPosition(x - (digitWidth * 5), (panelHeight - digitHeight) / 2);
                playerSprites[10 + idx] = scoreAll;
                x -= digitWidth * 5;
                created = true;
            } else if (listenerType == 2) {
                // A kind-2 goal groups two icons under one parent, with the second icon placed
                // half an icon width further left. Each icon's frame is chosen by the listener's
                // first and second type and subtype.
                short[] multiInit = new short[3];
                multiInit[0] = Actor.TYPE_GROUP;
                multiInit[1] = 0;
                multiInit[2] = 0;
                Actor multipleGroup = new Actor(multiInit);

                short[] groupAInit = new short[4];
                groupAInit[0] = Actor.TYPE_SHEET_SPRITE;
                groupAInit[1] = 0;
                groupAInit[2] = 0;
                groupAInit[3] = 4;
                Actor groupA = new Actor(groupAInit);
                groupA.setFrame(mapSpriteFrame(listener.firstKind(), listener.firstLevel()));

                int[] coords = groupA.getCoords();
                int boxW = coords[2] - coords[0];
                int boxH = coords[3] - coords[1];

                short[] labelInit = new short[4];
                labelInit[0] = 15;
                labelInit[1] = 0;
                labelInit[2] = 0;
                labelInit[3] = 0;
                Actor labelB = new Actor(labelInit);
                labelB.setCharMap(spriteFrames);
                labelB.setPosition(x - (digitWidth * 2), (panelHeight - digitHeight) / 2);
                labelB.parent = listener;

                x -= (digitWidth * 2) + 4;
                groupA.setPosition(x - boxW, (panelHeight - boxH) / 2);
                x -= boxW;

                short[] groupBInit = new short[4];
                groupBInit[0] = Actor.TYPE_SHEET_SPRITE;
                groupBInit[1] = 0;
                groupBInit[2] = 0;
                groupBInit[3] = 4;
                Actor groupB = new Actor(groupBInit);
                groupB.setFrame(mapSpriteFrame(listener.secondKind(), listener.secondLevel()));
                groupB.setPosition(x - (boxW / 2), (panelHeight - boxH) / 2);

                x -= boxW / 2;
                multipleGroup.addChild(groupB);
                multipleGroup.addChild(groupA);
                playerSprites[7 + idx] = multipleGroup;
                playerSprites[10 + idx] = labelB;
                created = true;
            }

            // x and the slot index move on only when a widget was made.
            if (created) {
                x -= 4;
                idx += 1;
            }
            added += 1;
        }
    }

    /**
     * Rewrites the HUD numbers in place each frame. The countdown shows minutes:seconds from the
     * time left, for example 125000 ms gives 125 s and the text 2:05; the moves text shows the
     * count left. Labels of kind 13 show the score, and kinds 14 and 15 show what their goal
     * listener still needs.
     */
    private static void updateHudText() {
        Actor remainingText = playerSprites[6];
        if (remainingText != null) {
            StringBuffer buf = remainingText.text;
            buf.delete(0, buf.length());
            if (remainingText.kind == 17) {
                // Milliseconds are cut down to whole seconds, so the display shows 0:00 only in
                // the last second or after time runs out.
                int seconds = (int) (Math.max(timeLeftMs, 0L) / 1000);
                buf.append(seconds / 60);
                buf.append(':');
                buf.append((seconds % 60) / 10);
                buf.append((seconds % 60) % 10);
            } else {
                buf.append(movesLeft);
            }
        }

        // The goal labels fill slots 10 to 12 in order, so the first empty slot ends the loop.
        int idx = 0;
        while (idx < 3) {
            Actor labelSprite = playerSprites[10 + idx];
            if (labelSprite == null) {
                break;
            }

            StringBuffer buf = labelSprite.text;
            buf.delete(0, buf.length());

            if (labelSprite.kind == 13) {
                buf.append(score);
            } else if (labelSprite.kind == 14 || labelSprite.kind == 15) {
                buf.append(labelSprite.parent.getRemaining());
            }
            idx += 1;
        }
    }

    /**
     * Picks a HUD icon frame from a piece type and subtype. Types 0 to 5 use 16 + type by default,
     * 34 + type for subtype 1, 22 + type for subtype 3 and 28 + type for subtype 4; for example
     * type 2 with subtype 3 gives 24. Type 8 gives 40. Subtype 5 overrides every case with 41, and
     * any other type gives -1.
     */
    private static final int mapSpriteFrame(int type, int subType) {
        int frame = -1;
        switch (type) {
            case 0:
                frame = 16;
                switch (subType) {
                    default:
                        break;
                    case 1:
                        frame = 34;
                        break;
                    case 3:
                        frame = 22;
                        break;
                    case 4:
                        frame = 28;
                        break;
                }
                break;
            case 1:
                frame = 17;
                switch (subType) {
                    default:
                        break;
                    case 1:
                        frame = 35;
                        break;
                    case 3:
                        frame = 23;
                        break;
                    case 4:
                        frame = 29;
                        break;
                }
                break;
            case 2:
                frame = 18;
                switch (subType) {
                    default:
                        break;
                    case 1:
                        frame = 36;
                        break;
                    case 3:
                        frame = 24;
                        break;
                    case 4:
                        frame = 30;
                        break;
                }
                break;
            case 3:
                frame = 19;
                switch (subType) {
                    default:
                        break;
                    case 1:
                        frame = 37;
                        break;
                    case 3:
                        frame = 25;
                        break;
                    case 4:
                        frame = 31;
                        break;
                }
                break;
            case 4:
                frame = 20;
                switch (subType) {
                    default:
                        break;
                    case 1:
                        frame = 38;
                        break;
                    case 3:
                        frame = 26;
                        break;
                    case 4:
                        frame = 32;
                        break;
                }
                break;
            case 5:
                frame = 21;
                switch (subType) {
                    default:
                        break;
                    case 1:
                        frame = 39;
                        break;
                    case 3:
                        frame = 27;
                        break;
                    case 4:
                        frame = 33;
                        break;
                }
                break;
            case 8:
                frame = 40;
                break;
        }

        if (subType == 5) {
            frame = 41;
        }
        return frame;
    }

    /**
     * Draws frame 2 of the HUD sheet across the full 240 px width at the top.
     */
    private static final void paintHudPanel(Graphics g) {
        SoundPlayer.drawStrip(g, spriteSheets[4], 0, 0, 240, 0, 2, 1, true);
    }

    /**
     * Updates every piece by the frame delta. A piece that has stopped being active but is not yet
     * done is settled, which may set off its special. Any running piece timer marks the board as
     * animating. Then the HUD sprites and popups are updated.
     */
    private static final void tickSprites(long deltaMs) {
        animating = false;

        int cols = cellGrid.length;
        int c = 0;
        while (c < cols) {
            int rows = cellGrid[c].length;
            int r = 0;
            while (r < rows) {
                Actor sprite = cellGrid[c][r];
                if (sprite != null) {
                    sprite.update(deltaMs);
                    // This is how timed effects from markColorSpecials reach settleSprite once
                    // their piece stops.
                    if (!sprite.active && !sprite.done) {
                        settleSprite(sprite, false);
                    } else if (sprite.timer > 0L) {
                        animating = true;
                    }
                }
                r += 1;
            }
            c += 1;
        }

        int idx = 0;
        int extraCount = playerSprites.length;
        while (idx < extraCount) {
            if (playerSprites[idx] != null) {
                playerSprites[idx].update(deltaMs);
            }
            idx += 1;
        }

        updatePopups();
    }

    /**
     * Clips to the board before drawing. Moving pieces are drawn now; resting pieces are only
     * collected, so that paintIdleSprites can draw them after the tile overlays.
     */
    public static void paintBoardSprites(Graphics g) {
        // clipRect narrows the existing clip, so paintPlayerSprites has to set the full screen
        // again later.
        g.clipRect(boardBounds[0] + offsetX, boardBounds[1] + offsetY, 240, 320);
        int[] coords = cellScratch;

        Actor moveSprite = playerSprites[0];
        if (moveSprite.parts[0] != null) {
            screenToCell(moveSprite.parts[0].destX, moveSprite.parts[0].destY, coords);
        }

        // The idle list is rebuilt from the grid every frame.
        idleSprites.removeAllElements();

        int c = 0;
        int cols = cellGrid.length;
        while (c < cols) {
            int r = 0;
            int rows = cellGrid[c].length;
            while (r < rows) {
                Actor sprite = cellGrid[c][r];
                if (sprite != null) {
                    if (sprite.steps <= 0) {
                        idleSprites.addElement(sprite);
                    } else {
                        sprite.addFlags(Actor.FLAG_VISIBLE);
                        sprite.draw(g, 0, 0);
                    }
                }
                r += 1;
            }
            c += 1;
        }
    }

    /**
     * Must run after paintBoardSprites in the same frame, because it draws the list that method
     * filled.
     */
    public static void paintIdleSprites(Graphics g) {
        int i = 0;
        while (i < idleSprites.size()) {
            Actor sprite = (Actor) idleSprites.elementAt(i);
            sprite.addFlags(Actor.FLAG_VISIBLE);
            sprite.draw(g, 0, 0);
            i += 1;
        }
    }

    /**
     * Resets the clip to the whole screen first so that the HUD above the board is not clipped by
     * the board rectangle.
     */
    public static void paintPlayerSprites(Graphics g) {
        g.setClip(0, 0, 240, 320);
        paintHudPanel(g);

        int i = 0;
        int count = playerSprites.length;
        while (i < count) {
            Actor sprite = playerSprites[i];
            if (sprite != null) {
                sprite.addFlags(Actor.FLAG_VISIBLE);
                sprite.draw(g, 0, 0);
            }
            i += 1;
        }
    }

    /**
     * Any non-null piece counts except kind 2 with subtype 6 or 7, which can be neither selected
     * nor moved by advanceSpritesDown.
     */
    private static boolean isActiveSprite(Actor sprite) {
        if (sprite != null && (sprite.kind != Actor.TYPE_PIECE || (sprite.subType != 7 && sprite.subType != 6))) {
            return true;
        }
        return false;
    }

    /**
     * Adds the rules that the piece is not subtype 8 and not done, so finished or subtype-8 pieces
     * never start a run.
     */
    private static boolean isSwappable(Actor sprite) {
        return isActiveSprite(sprite) && sprite.subType != 8 && !sprite.done;
    }

    private static boolean isSpriteAlive(Actor sprite) {
        return sprite != null && sprite.subType != 8;
    }

    private static void releaseSprites() {
        releaseAllSprites();
    }

    /**
     * Unloads the level sheets, including the HUD sheet kept by createHudSprites, and drops the
     * grid, the HUD, the schedulers and the match buffers.
     */
    private static void releaseAllSprites() {
        unloadSheet(3);
        unloadSheet(4);
        unloadSheet(8);
        unloadSheet(6);
        unloadSheet(16);
        unloadSheet(15);

        cellGrid = null;
        playerSprites = null;
        spareSprites = null;

        levelSpawner = null;
        itemSpawner = null;
        idleSprites = null;

        releaseLevelArrays();
    }

    /**
     * Shows the points as rising text at a screen position. The text comes from the pool and goes
     * back to it in updatePopups.
     */
    private static void queueScorePopup(int points, int x, int y) {
        popupStyle[1] = (short) x;
        popupStyle[2] = (short) y;
        // Relies on the pool not being empty; up to 50 popups can be alive at once.
        Actor label = effectPool.take();
        label.setup(popupStyle);
        label.setText(new StringBuffer().append(points).toString());
        label.setCharMap(spriteFrames);
        popupSprites.addElement(label);
    }

    /**
     * Updates each popup until it reaches its target, then returns it to the pool. Stepping the
     * index back after a removal keeps the loop from skipping the next popup. Once play is no
     * longer in status 1, every popup is removed on the next call.
     */
    private static void updatePopups() {
        int i = 0;
        while (i < popupSprites.size()) {
            Actor effect = (Actor) popupSprites.elementAt(i);
            if (!effect.atTarget() && gameStatus == 1) {
                effect.update(0);
            } else {
                popupSprites.removeElementAt(i);
                i -= 1;
                effectPool.put(effect);
            }
            i += 1;
        }
    }

    /**
     * The count is read once, which is fine because no popup is removed while drawing.
     */
    private static void paintPopups(Graphics g) {
        int i = 0;
        int count = popupSprites.size();
        while (i < count) {
            Actor effect = (Actor) popupSprites.elementAt(i);
            effect.addFlags(Actor.FLAG_VISIBLE);
            effect.draw(g, 0, 0);
            i += 1;
        }
    }

    public static void noopLoad() {
    }

    /**
     * Loads the five level sheets from one pack, then loads three palettes for the effect sheet
     * from another pack. Any exception is swallowed, so some sheets may stay null.
     */
    public static void loadSheets() {
        try {
            if (spriteSheets == null) {
                spriteSheets = new ImageStrip[17];
            }

            Util.beginResource("/1");
            spriteSheets[3] = new ImageStrip();
            spriteSheets[3].load(Util.readBytes(3), 0);

            spriteSheets[8] = new ImageStrip();
            spriteSheets[8].load(Util.readBytes(8), 0);

            spriteSheets[6] = new ImageStrip();
            spriteSheets[6].load(Util.readBytes(6), 0);

            spriteSheets[16] = new ImageStrip();
            spriteSheets[16].load(Util.readBytes(16), 0);

            spriteSheets[15] = new ImageStrip();
            spriteSheets[15].load(Util.readBytes(15), 0);
            Util.endResource();

            Util.beginResource("/6");
            ImageStrip effectSheet = spriteSheets[8];
            effectSheet.setPalette(2, Util.readBytes(0));
            effectSheet.setPalette(0, Util.readBytes(2));
            effectSheet.setPalette(1, Util.readBytes(1));
            Util.endResource();
        } catch (Exception e) {
        }
    }

    /**
     * Calls prerender(0, 0, -1, 0) on the five sheets loaded by loadSheets, so all of them must
     * have loaded.
     */
    public static void prerenderLevelSheets() {
        spriteSheets[3].prerender(0, 0, -1, 0);
        spriteSheets[8].prerender(0, 0, -1, 0);
        spriteSheets[6].prerender(0, 0, -1, 0);
        spriteSheets[16].prerender(0, 0, -1, 0);
        spriteSheets[15].prerender(0, 0, -1, 0);
    }

    /**
     * Loads one sheet on demand and does nothing if it is already present, so repeated calls are
     * cheap.
     */
    public static void loadSheet(int index) {
        if (spriteSheets == null) {
            spriteSheets = new ImageStrip[17];
        }

        if (spriteSheets[index] == null) {
            Util.beginResource("/1");
            spriteSheets[index] = new ImageStrip();
            spriteSheets[index].load(Util.readBytes(index), 0);
            Util.endResource();
        }
    }

    /**
     * Releases and clears one sheet; a missing array or entry is ignored.
     */
    public static void unloadSheet(int index) {
        if (spriteSheets != null && spriteSheets[index] != null) {
            spriteSheets[index].release();
            spriteSheets[index] = null;
        }
    }

    public static void noopOnTick() {
    }

    /**
     * Input is allowed only when no scan, drop, swap-back, rescan or lock is pending.
     */
    private static boolean canInteract() {
        return !inputLocked && !scanPending && !dropPending && !slidePending && !needRescan;
    }

    /**
     * The board state machine, run once per game frame. It first settles a completed swap: it
     * scores a move or swaps the pieces back. While any piece is moving, input stays locked. Once
     * everything is still, exactly one step runs per frame in this order: scan for matches, let
     * pieces slide down, reshuffle, drop and refill, or idle with a chance to spawn a special
     * piece. For example a matching swap runs scan, drop, scan, and so on until a scan finds
     * nothing, then one slide step, then idle.
     */
    public static void updateBoardState() {
        long now = System.currentTimeMillis();
        // Uses its own clock, separate from updateGame's, for the hint timers.
        if (lastTickMs < 0L) {
            lastTickMs = now;
        }
        long delta = now - lastTickMs;
        lastTickMs = now;

        Actor moveCursor = playerSprites[0];
        Actor swapMarker = playerSprites[1];

        if (moveCursor.atTarget() && canInteract()) {
            // Both picked pieces must have reached their swapped cells before the board is
            // checked.
            if (moveCursor.parts[0] != null && moveCursor.parts[1] != null && moveCursor.parts[0].atTarget() && moveCursor.parts[1].atTarget()) {
                int[] first = cellScratch;
                int[] second = cellScratch2;

                screenToCell(moveCursor.parts[0].destX, moveCursor.parts[0].destY, first);
                screenToCell(moveCursor.parts[1].destX, moveCursor.parts[1].destY, second);

                // A swap's match counts against the move limit here, after the swap has finished;
                // a combination of two specials counts when it is made.
                if (findMatchAt(first[0], first[1], null) || findMatchAt(second[0], second[1], null)) {
                    scanPending = true;
                    if (movesLeft != -99) {
                        movesLeft -= 1;
                    }
                } else {
                    // no match: swap the pieces back
                    swapSprites(first[0], first[1], second[0], second[1]);
                    moveCursor.parts[0] = null;
                    moveCursor.parts[1] = null;
                }
            } else if (inputLocked) {
                moveCursor.addFlags(Actor.FLAG_HIDDEN);
            } else {
                moveCursor.clearFlags(Actor.FLAG_HIDDEN);
            }
        }

        // allSpritesSettled also removes pieces flagged 512, so calling it here is what clears
        // them from the grid each frame.
        if (!allSpritesSettled()) {
            inputLocked = true;
            moveCursor.addFlags(Actor.FLAG_HIDDEN);
        } else {
            // The hint timers run only while no reshuffle, scan or drop is pending.
            if (!reshuffling && !scanPending && !dropPending) {
                hintSearchTimerMs -= delta;
                hintTimerMs -= delta;

                // With no hint known, a new search runs. If no swap makes a run at all, the
                // reshuffle starts and the current selection is dropped; either way the next
                // search waits 1500 ms.
                if (hintSearchTimerMs <= 0L && hintRect[0] < 0) {
                    if (!findHint(hintRect, false)) {
                        reshuffling = true;
                        resetSolveStep();
                        reshuffleTimerMs = 2000L;
                        moveCursor.parts[0] = null;
                        moveCursor.parts[1] = null;
                        swapMarker.addFlags(Actor.FLAG_HIDDEN);
                    }
                    hintSearchTimerMs = 1500L;
                } else if (hintTimerMs <= 0L && hintRect[0] >= 0) {
                    // The hint is shown only if it is not already visible, then the timer waits
                    // another 5000 ms.
                    if (!isHintShown()) {
                        positionCursor(hintRect);
                    }
                    hintTimerMs = 5000L;
                }
            }

            // Locks input for this frame; only the idle branch at the end unlocks it.
            inputLocked = true;

            // After a scan: a match asks for a drop next; a new special piece asks for a rescan;
            // nothing found asks for one slide step. The selection is cleared unless a rescan is
            // pending, because the rescan reads the picked pieces to decide where specials go.
            if (scanPending) {
                dropPending = scanMatches(1);
                scanPending = needRescan;
                if (!scanPending) {
                    moveCursor.parts[0] = null;
                    moveCursor.parts[1] = null;
                }
                slidePending = !dropPending;
                settleBottomRow();
            } else if (slidePending) {
                // Moves at most one piece per column one row down. If anything moved, a drop and
                // scan follow.
                dropPending = advanceSpritesDown(neighborDeltaX);
                slidePending = false;
            } else if (reshuffling) {
                // The reshuffle has done its gather and refill steps, so the board is scanned and
                // dropped once more before play resumes.
                if (solveStep == 2) {
                    scanPending = true;
                    dropPending = true;
                    reshuffling = false;
                } else {
                    advanceSolve();
                }
            } else if (dropPending) {
                // Refills the gaps and then asks for a scan, so cascades keep going until a scan
                // finds nothing.
                dropColumns();
                dropPending = false;
                scanPending = true;
            } else {
                inputLocked = false;
                // When the spawn budget is above zero the cursor cycles through it, so each spawn
                // starts from a different source. For example a budget of 3 gives 1, 2, 0, 1, and
                // so on.
                if (shouldSpawnSpecial()) {
                    if (spawnBudget > 0) {
                        spawnCursor += 1;
                        spawnCursor %= spawnBudget;
                    } else {
                        spawnCursor = 0;
                    }
                    spawnBudget += spawnTypedTiles(6, -1, spawnCursor, 1);
                }
            }
        }
    }

    /**
     * Returns true when every piece has finished and reached its target. On the way, settled
     * pieces flagged 512 are moved from the grid to the spare pool and reported to the goal
     * tracker, so each one is counted exactly once.
     */
    public static boolean allSpritesSettled() {
        boolean settled = true;
        for (int col = 0; col < cellGrid.length; col++) {
            for (int row = 0; row < cellGrid[col].length; row++) {
                Actor sprite = cellGrid[col][row];
                if (sprite != null) {
                    if (!sprite.isFinished(true) || !sprite.atTarget()) {
                        settled = false;
                    } else if (sprite.hasFlag(Actor.FLAG_REMOVE)) {
                        cellGrid[col][row] = null;
                        spareSprites.addElement(sprite);
                        progressTracker.dispatch(sprite);
                    }
                }
            }
        }
        return settled;
    }

    /**
     * Sizes the match buffers for the board and resets the spawn counters. spawnBudget starts at
     * the number of type-4 tiles and placedCount at the number of subtype-6 pieces. It also sets
     * dropPending so that the first settled frame drops and scans. On an 8 by 8 board the group
     * arrays get 64 / 3 + 1 = 22 entries.
     */
    private static void initMatchState() {
        matchMarks = new int[boardCols][boardRows];
        matchX = new int[64];
        matchY = new int[64];

        stepCount = 0;
        lastShuffleMs = -1L;
        spawnCursor = 0;
        spawnBudget = countBonusSlots();
        matchesSinceSpawn = 0;
        placedCount = countSpritesOfType(6, -1);
        clearedCount = 0;
        lastTickMs = -1L;
        matchGroup = new int[1];
        dropPending = true;
        reshuffling = false;
        comboCount = 0;

        // Groups have at least three cells, so a third of the board plus one leaves room for the 0
        // that ends the list.
        int size = (boardCols * boardRows) / 3 + 1;
        groupSizes = new int[size];
        groupSpecial = new boolean[size];
        groupAnchors = new Actor[size];

        clearMatchArrays();
    }

    /**
     * Drops the match buffers; scanMatches and findPattern need initMatchState before they can run
     * again.
     */
    private static void releaseLevelArrays() {
        matchMarks = null;
        matchX = null;
        matchY = null;
        matchGroup = null;

        groupSizes = null;
        groupSpecial = null;
        groupAnchors = null;
    }

    /**
     * A slot can take a fresh piece when its tile is solid and it is empty or holds a normal
     * swappable piece of kind 2. In strict mode that piece must also still have subtype -1.
     */
    private static boolean isSpawnSlot(int col, int row, boolean strict) {
        Actor sprite = cellGrid[col][row];
        return isTileSolid(col, row) && (sprite == null || (sprite.kind == Actor.TYPE_PIECE && (!strict || sprite.subType == -1) && isSwappable(sprite)));
    }

    /**
     * Sends every normal piece to the centre of the board. This is the first reshuffle step.
     */
    private static void centerMovables() {
        int centerX = (boardBounds[0] + boardBounds[2]) / 2;
        int centerY = (boardBounds[1] + boardBounds[3]) / 2;
        for (int col = 0; col < boardCols; col++) {
            for (int row = 0; row < boardRows; row++) {
                Actor sprite = cellGrid[col][row];
                if (sprite != null && isSpawnSlot(col, row, false)) {
                    sprite.moveTo(centerX, centerY);
                }
            }
        }
    }

    /**
     * Sends every normal piece back to its own cell's screen position. This finishes the reshuffle
     * after the refill.
     */
    private static void recenterSprites() {
        for (int col = 0; col < boardCols; col++) {
            for (int row = 0; row < boardRows; row++) {
                Actor sprite = cellGrid[col][row];
                if (sprite != null && isSpawnSlot(col, row, false)) {
                    int[] coords = cellToScreen(col, row);
                    sprite.moveTo(coords[0], coords[1]);
                }
            }
        }
    }

    /**
     * Gives every spawn slot a piece with a subtype from the item scheduler, taking spare sprites
     * for empty cells. A result of -1 becomes 0. With jump set, pieces snap to the screen centre
     * first, so they then fly out to their cells.
     */
    private static void fillEmptySlots(boolean strict, boolean jump) {
        for (int col = 0; col < boardCols; col++) {
            for (int row = 0; row < boardRows; row++) {
                Actor sprite = cellGrid[col][row];
                if (isSpawnSlot(col, row, strict)) {
                    if (sprite == null) {
                        sprite = (Actor) spareSprites.firstElement();
                        spareSprites.removeElementAt(0);
                        cellGrid[col][row] = sprite;
                    }

                    // Each call takes the next item from the scheduler, so the order of cells,
                    // column by column, decides which piece lands where.
                    sprite.subType = itemSpawner.nextEvent();
                    if (sprite.subType == -1) {
                        sprite.subType = 0;
                    }
                    sprite.start(false, sprite.subType, -1);

                    if (jump) {
                        sprite.setPosition(120, 160);
                    }
                }
            }
        }
    }

    private static void resetSolveStep() {
        solveStep = 0;
    }

    // reshuffles the board in steps once no move is left
    private static void advanceSolve() {
        // Each step waits for the board to be still. The centre-then-refill order makes the
        // reshuffled pieces visibly gather and spread out.
        if (allSpritesSettled()) {
            switch (solveStep) {
                case 0:
                    centerMovables();
                    solveStep = 1;
                    break;
                case 1:
                    fillEmptySlots(false, true);
                    recenterSprites();
                    solveStep = 2;
                    break;
                case 2:
                    scanPending = true;
                    break;
            }
        }
    }

    /**
     * Pieces of kind 104 and pieces of subtype 6 or 7 set off an effect when they settle.
     */
    private static final boolean isSpecialPiece(Actor sprite) {
        return sprite.kind == Actor.TYPE_SPECIAL_PIECE || sprite.subType == 7 || sprite.subType == 6;
    }

    /**
     * Moves a piece on one step toward being cleared. If that step finishes it, a special piece
     * sets off its effect and a type-1 tile under it becomes 0 and is reported. With force set,
     * null pieces and subtype-8 pieces are left alone, which is how explosions skip them; without
     * force the piece must not be null.
     */
    private static void settleSprite(Actor sprite, boolean force) {
        if (force && !isSpriteAlive(sprite)) {
            return;
        }

        if (!sprite.done) {
            sprite.advance();

            if (sprite.done) {
                // The cell is found from the piece's own position, so the piece must be at its
                // cell when it finishes.
                screenToCell(sprite.destX, sprite.destY, cellScratch);
                int cellCol = cellScratch[0];
                int cellRow = cellScratch[1];

                if (isSpecialPiece(sprite)) {
                    triggerSpecial(cellCol, cellRow, sprite.subType);
                }

                if (tileMap[cellCol][cellRow] == 1) {
                    setTile(cellCol, cellRow, 0);
                    progressTracker.dispatchInt(1);
                }
            }
        }
    }

    /**
     * Turns every piece of the given subtype on the board into target type 5 and finishes its
     * move, then finishes the piece at the origin. A subtype of -1 does nothing. The origin cell
     * must hold a piece.
     */
    static void explodeSameType(int col, int row, int subType) {
        if (subType == -1) {
            return;
        }

        for (int c = 0; c < cellGrid.length; c += 1) {
            for (int r = 0; r < cellGrid[c].length; r += 1) {
                Actor sprite = cellGrid[c][r];
                if (sprite != null && sprite.subType == subType) {
                    sprite.start(true, sprite.subType, 5);
                    sprite.finishMove();
                }
            }
        }

        cellGrid[col][row].finishMove();
    }

    /**
     * Settles every piece in the square of side 2 * radius + 1 around the cell, clipped to the
     * board. Radius 1 covers 3 by 3 cells, and a radius equal to the board rows covers an 8 by 8
     * board from any cell.
     */
    static void explodeArea(int col, int row, int radius) {
        int startCol = col - radius;
        int endCol = col + radius;
        int startRow = row - radius;
        int endRow = row + radius;

        for (int c = startCol; c <= endCol; c += 1) {
            for (int r = startRow; r <= endRow; r += 1) {
                if (c >= 0 && c < boardCols && r >= 0 && r < boardRows) {
                    Actor sprite = cellGrid[c][r];
                    if (sprite != null) {
                        settleSprite(sprite, true);
                    }
                }
            }
        }
    }

    /**
     * Settles every piece in one row (horizontal) or one column. A row or column outside the board
     * is ignored. With center set, the cell is also given a special piece of target type 3 for a
     * row or 4 for a column and settled at once, taking a spare sprite if the cell is empty.
     */
    static void explodeLine(int col, int row, boolean horizontal, boolean center) {
        int targetCol = col;
        int targetRow = row;
        int specialType = 3;

        if (horizontal) {
            if (targetRow < 0 || targetRow >= boardRows) {
                return;
            }
            for (int c = 0; c < cellGrid.length; c += 1) {
                Actor sprite = cellGrid[c][targetRow];
                if (sprite != null) {
                    settleSprite(sprite, true);
                }
            }
        } else {
            if (targetCol < 0 || targetCol >= boardCols) {
                return;
            }
            for (int r = 0; r < cellGrid[targetCol].length; r += 1) {
                Actor sprite = cellGrid[targetCol][r];
                if (sprite != null) {
                    settleSprite(sprite, true);
                }
            }
            specialType = 4;
        }

        // Used by the type-6 effect on the columns on each side, so that each of them also sets
        // off a line piece.
        if (center) {
            Actor sprite = cellGrid[targetCol][targetRow];
            if (sprite == null) {
                sprite = (Actor) spareSprites.firstElement();
                spareSprites.removeElementAt(0);
                int[] coords = cellToScreen(targetCol, targetRow);
                sprite.moveTo(coords[0], coords[1]);
                cellGrid[targetCol][targetRow] = sprite;
            }

            if (sprite != null) {
                sprite.start(true, sprite.subType, specialType);
                settleSprite(sprite, true);
            }
        }
    }

    /**
     * Runs the effect of a finished special piece. For kind 104 the piece's target type picks the
     * effect: 1 and 2 clear squares of radius 1 and 2, 3 clears the row, 4 and 7 clear the column,
     * 5 clears one colour, 6 clears three columns, and 8 clears the area around it. Points go to
     * the score with a popup at the screen centre. Other special pieces only update the spawn and
     * bonus counters. A drop is always queued afterwards.
     */
    static void triggerSpecial(int col, int row, int subType) {
        Actor sprite = cellGrid[col][row];
        int points = 0;

        // Effects can chain: pieces cleared by an explosion are settled with force, and any
        // special among them sets off its own effect in turn.
        if (sprite.kind == Actor.TYPE_SPECIAL_PIECE) {
            switch (sprite.targetType) {
                case 0:
                    cellGrid[col][row].finishMove();
                    stepCount -= 1;
                    break;
                case 1:
                    explodeArea(col, row, 1);
                    points = 50;
                    break;
                case 2:
                    explodeArea(col, row, 2);
                    points = 50;
                    break;
                case 3:
                    explodeLine(col, row, true, false);
                    points = 100;
                    break;
                case 4:
                    explodeLine(col, row, false, false);
                    points = 100;
                    break;
                case 5:
                    explodeSameType(col, row, subType);
                    points = 80;
                    break;
                case 6:
                    explodeLine(col, row, false, false);
                    explodeLine(col - 1, row, false, true);
                    explodeLine(col + 1, row, false, true);
                    points = 100;
                    break;
                case 7:
                    explodeLine(col, row, false, false);
                    points = 100;
                    break;
                case 8:
                    explodeArea(col, row, boardRows);
                    points = 1000;
                    break;
            }
        } else {
            // A cleared subtype-6 piece lowers the expected spawn count and raises the cleared
            // count; a subtype-7 piece lowers bonusCount.
            switch (sprite.subType) {
                case 6:
                    spawnBudget -= 1;
                    clearedCount += 1;
                    break;
                case 7:
                    bonusCount -= 1;
                    break;
            }
        }

        if (points > 0) {
            queueScorePopup(points, 120, 160);
            score += points;
        }

        // Queues a drop and cancels a pending scan; the drop then asks for the scan itself.
        dropPending = true;
        scanPending = false;
    }

    /**
     * Walks the shape from the start cell and requires every cell to be inside the board, on a
     * tile that can take part in runs, and of the given subtype. With includePending set, a cell
     * marked -1 fails, which means only cells already in a match group this pass and not claimed
     * by another shape count.
     */
    private static boolean matchesPattern(int startCol, int startRow, int[][] pattern, int subType, boolean includePending) {
        boolean matches = true;
        int col = startCol;
        int row = startRow;
        int i = 0;
        while (i < pattern.length) {
            col += pattern[i][0];
            row += pattern[i][1];

            // The subtype is read from the grid cell, which for a cell already placed in a match
            // group is a piece.
            if (col < 0 || col >= boardCols || row < 0 || row >= boardRows || (matchMarks[col][row] < 0 && includePending) || cellGrid[col][row].subType != subType || !isTileWalkable(col, row)) {
                matches = false;
                break;
            }
            i += 1;
        }
        return matches;
    }

    /**
     * Claims the shape's cells with -1, so a later shape in the same scan cannot use them.
     */
    private static void markPattern(int startCol, int startRow, int[][] pattern) {
        int col = startCol;
        int row = startRow;
        int i = 0;
        while (i < pattern.length) {
            col += pattern[i][0];
            row += pattern[i][1];
            matchMarks[col][row] = -1;
            i += 1;
        }
    }

    /**
     * Returns the first shape in the list that matches, or null, so the order of the list decides
     * which form wins.
     */
    private static int[][] findPattern(int col, int row, int[][][] patterns, int subType, boolean includePending) {
        int[][] matched = null;
        int i = 0;
        while (i < patterns.length) {
            if (matchesPattern(col, row, patterns[i], subType, includePending)) {
                matched = patterns[i];
                break;
            }
            i += 1;
        }
        return matched;
    }

    /**
     * True when any cell on the shape's path holds the given piece; scanMatches uses it to decide
     * which picked piece becomes the special.
     */
    private static boolean patternHitsSprite(int startCol, int startRow, int[][] pattern, Actor target) {
        int col = startCol;
        int row = startRow;
        int i = 0;
        while (i < pattern.length) {
            col += pattern[i][0];
            row += pattern[i][1];

            if (col >= 0 || col < boardCols || row >= 0 || row < boardRows) {
                Actor sprite = cellGrid[col][row];
                if (sprite != null && sprite == target) {
                    return true;
                }
            }
            i += 1;
        }
        return false;
    }

    /**
     * One full match pass. It finds and groups every run and fires armed timer tiles, scores each
     * group unless this is a rescan, turns T, L and long runs into special pieces, settles the
     * rest of the matched pieces and clears neighbouring subtype-6 and subtype-7 pieces. The combo
     * count goes up after a pass with matches and back to 0 after one without.
     */
    static boolean scanMatches(int pass) {
        boolean matched = false;
        int matchTotal = 0;
        int groupId = 0;
        // The rescan flag from the previous pass decides this pass's mode; it is cleared so that
        // only a new special sets it again.
        boolean wasRescan = needRescan;
        needRescan = false;

        for (int row = 0; row < boardRows; row += 1) {
            for (int col = 0; col < boardCols; col += 1) {
                // The horizontal scan assigns group numbers, and the vertical scan reuses the
                // group the horizontal scan gave this cell, so crossing runs end up in one group.
                boolean horizontal = scanLine(col, row, true, matchGroup, groupId, -1, null);
                int horizontalGroup = matchGroup[0];
                boolean vertical = scanLine(col, row, false, matchGroup, horizontalGroup, -1, null);
                int verticalGroup = matchGroup[0];

                // A type-3 tile whose column was armed by a swap fires once here and clears its
                // timer, even without a run.
                boolean timerHit = getTile(col, row) == 3 && tileTimers[col][row] > 0;
                if (timerHit) {
                    tileTimers[col][row] = 0;
                    spriteGrid[col][row].playVariantAnimOnce();
                }

                // Each matched cell is recorded once per pass, row by row, for the second loop
                // below.
                if (horizontal || vertical || timerHit) {
                    matchX[matchTotal] = col;
                    matchY[matchTotal] = row;
                    matchTotal += 1;
                    matched = true;
                    Actor sprite = cellGrid[col][row];

                    // A cell that joined an earlier group adds to that group's size; a cell that
                    // starts a new group takes the next number and becomes its anchor.
                    if (horizontal && verticalGroup != groupId) {
                        matchMarks[col][row] = verticalGroup;
                        groupSizes[verticalGroup] += 1;
                    } else if (vertical && verticalGroup != groupId) {
                        matchMarks[col][row] = verticalGroup;
                        groupSizes[verticalGroup] += 1;
                    } else if (!timerHit) {
                        // The group is special when its first cell holds a kind-104 piece; the
                        // check below adds any later kind-104 cell.
                        matchMarks[col][row] = verticalGroup;
                        groupSizes[verticalGroup] = 1;
                        groupSpecial[verticalGroup] = sprite.kind == Actor.TYPE_SPECIAL_PIECE;
                        groupAnchors[verticalGroup] = sprite;
                        groupId += 1;
                    } else if (timerHit) {
                        // A cell matched only through its timer tile is reported to the goals and
                        // reset, without joining a group.
                        progressTracker.dispatch(sprite);
                        sprite.start(false, -1, -1);
                    }

                    if (verticalGroup >= 0 && sprite.kind == Actor.TYPE_SPECIAL_PIECE) {
                        groupSpecial[verticalGroup] = true;
                    }
                }
            }
        }

        // Writes the 0 that ends the group list for the scoring loop; groups left over from
        // earlier passes lie beyond it.
        groupSizes[groupId] = 0;

        // Looks up which groups the two picked pieces fell into, so their popups appear at the
        // swapped pieces rather than at a group's first cell.
        Actor movingSprite = playerSprites[0].parts[0];
        int groupMove = -1;
        boolean allowCombine = true;

        Actor swapSprite = playerSprites[0].parts[1];
        int groupSwap = -1;
        boolean allowSwap = true;

        int[] coordsRef = cellScratch;
        if (movingSprite != null) {
            screenToCell(movingSprite.destX, movingSprite.destY, coordsRef);
            groupMove = matchMarks[coordsRef[0]][coordsRef[1]];
        }

        if (swapSprite != null) {
            screenToCell(swapSprite.destX, swapSprite.destY, coordsRef);
            groupSwap = matchMarks[coordsRef[0]][coordsRef[1]];
        }

        // A rescan pass only converts specials and does not score again.
        if (!wasRescan) {
            for (int idx = 0; idx < groupSizes.length; idx += 1) {
                int groupSize = groupSizes[idx];
                if (groupSize == 0) {
                    break;
                }

                Actor anchor = groupAnchors[idx];
                if (groupMove == idx) {
                    anchor = movingSprite;
                } else if (groupSwap == idx) {
                    anchor = swapSprite;
                }

                // Points are the size, times the table bonus for that size, times the combo plus
                // one, times a multiplier for special groups. If the table gave 10 for 3
                // cells, a plain group of 3 in the second pass of a cascade would earn 3 * 10 * 2
                // = 60.
                int baseScore = Tables.getBonusForCount(groupSize);
                int comboMul = comboCount + 1;
                int specialMul = groupSpecial[idx] ? Tables.getSpecialMultiplier(null) : 1;
                int points = groupSize * baseScore * comboMul * specialMul;

                if (points > 0) {
                    score += points;
                    queueScorePopup(points, anchor.destX + cellWidth / 2, anchor.destY + cellHeight / 2);
                }
            }
        }

        // The second loop works over the recorded cells in the same order as the first.
        if (matchTotal > 0) {
            for (int idx = 0; idx < matchTotal; idx += 1) {
                int col = matchX[idx];
                int row = matchY[idx];
                Actor sprite = cellGrid[col][row];
                if (sprite == null) {
                    continue;
                }

                boolean canSwap = true;
                Actor special = null;

                // During a rescan, normal pieces that were given a target type last pass are
                // started as that special and stay. A type-5 special loses its subtype in the
                // process.
                if (sprite.kind != Actor.TYPE_PIECE || wasRescan) {
                    if (wasRescan && sprite.kind == Actor.TYPE_PIECE && sprite.targetType != -1) {
                        sprite.start(true, sprite.targetType == 5 ? -1 : sprite.subType, sprite.targetType);
                        canSwap = false;
                    }
                } else {
                    int[][] patternHit = null;
                    int specialType = -1;
                    int subType = sprite.subType;

                    // The order T, L, five in a line, four across, four down means a cell in a
                    // T-shaped match becomes a type-1 special rather than a line piece.
                    patternHit = findPattern(col, row, shapeT, subType, true);
                    if (patternHit != null) {
                        specialType = 1;
                    } else {
                        patternHit = findPattern(col, row, shapeL, subType, true);
                        if (patternHit != null) {
                            specialType = 1;
                        } else {
                            patternHit = findPattern(col, row, shapeLine5, subType, true);
                            if (patternHit != null) {
                                specialType = 5;
                            } else {
                                patternHit = findPattern(col, row, shapeRow4, subType, true);
                                if (patternHit != null) {
                                    specialType = 4;
                                } else {
                                    patternHit = findPattern(col, row, shapeColumn4, subType, true);
                                    if (patternHit != null) {
                                        specialType = 3;
                                    }
                                }
                            }
                        }
                    }

                    int markGroup = matchMarks[col][row];
                    special = sprite;
                    // Each group makes at most one special. The special forms on the picked piece
                    // when the shape covers one, otherwise on this cell's piece.
                    if (patternHit != null && !groupSpecial[markGroup]) {
                        if (patternHitsSprite(col, row, patternHit, movingSprite)) {
                            special = movingSprite;
                        } else if (patternHitsSprite(col, row, patternHit, swapSprite)) {
                            special = swapSprite;
                        }

                        // The shape's cells are claimed, their pieces sent to the special's
                        // position, and a rescan is asked for, so the next pass starts the special
                        // once they have arrived.
                        groupSpecial[markGroup] = true;
                        markPattern(col, row, patternHit);
                        moveGroup(col, row, patternHit, special.destX, special.destY);
                        needRescan = true;
                        canSwap = false;
                        special.targetType = specialType;
                    }

                    // The picked piece that became the special is remembered, so that it is kept
                    // when its own cell comes up in this loop.
                    if (!canSwap) {
                        if (special == movingSprite) {
                            allowCombine = false;
                        } else if (special == swapSprite) {
                            allowSwap = false;
                        }
                    }
                }

                // sprites that became or feed a special piece stay on the board
                boolean keepSprite = (!canSwap && (special == null || special == sprite))
                        || (sprite == movingSprite && !allowCombine)
                        || (sprite == swapSprite && !allowSwap)
                        || !sprite.atTarget();

                // Kept pieces are the new special itself, the picked pieces that became specials,
                // and any piece still moving. Every other matched piece starts being cleared.
                if (!keepSprite) {
                    settleSprite(sprite, false);
                }

                // Type-1 tile clearing and neighbour clearing happen only on the scoring pass, so
                // a rescan does not repeat them.
                if (!wasRescan) {
                    if (tileMap[col][row] == 1) {
                        setTile(col, row, 0);
                        progressTracker.dispatchInt(1);
                    }
                    clearNeighborsOfType(matchX[idx], matchY[idx], -1, 7);
                    clearNeighborsOfType(matchX[idx], matchY[idx], -1, 6);
                }
            }

            // Any match makes the old hint useless, so it is dropped and both hint timers start
            // over.
            if (hintRect[0] >= 0) {
                clearCursor(hintRect);
            }

            hintSearchTimerMs = 1500L;
            hintTimerMs = 5000L;
        }

        // Marks and group flags are reset at the end, so the next pass starts with every cell at
        // -1.
        clearMatchArrays();
        if (matched) {
            comboCount += 1;
        } else {
            comboCount = 0;
        }

        return matched;
    }

    /**
     * Resets the special flags, the anchors and every cell mark to -1. Group sizes are not cleared
     * here; each new group sets its own size.
     */
    private static void clearMatchArrays() {
        for (int idx = 0; idx < groupSpecial.length; idx += 1) {
            groupSpecial[idx] = false;
        }

        for (int idx = 0; idx < groupAnchors.length; idx += 1) {
            groupAnchors[idx] = null;
        }

        for (int row = 0; row < boardRows; row += 1) {
            for (int col = 0; col < boardCols; col += 1) {
                matchMarks[col][row] = -1;
            }
        }
    }

    /**
     * Arms every type-3 tile in the column; the next scan fires each one, whether or not it is in
     * a run.
     */
    private static void armTimedTiles(int col) {
        for (int row = 0; row < boardRows; row += 1) {
            if (getTile(col, row) == 3) {
                tileTimers[col][row] = 1;
            }
        }
    }

    /**
     * Settles each orthogonal neighbour with the given target type and subtype; scanMatches uses
     * it to clear subtype-6 and subtype-7 pieces next to a match. Neighbours outside the board are
     * skipped.
     */
    private static void clearNeighborsOfType(int col, int row, int tileType, int subType) {
        int leftCol = col - 1;
        int leftRow = row;
        if (leftCol >= 0) {
            Actor left = cellGrid[leftCol][leftRow];
            if (left != null && left.targetType == tileType && left.subType == subType) {
                settleSprite(left, false);
            }
        }

        int rightCol = col + 1;
        int rightRow = row;
        if (rightCol < cellGrid.length) {
            Actor right = cellGrid[rightCol][rightRow];
            if (right != null && right.targetType == tileType && right.subType == subType) {
                settleSprite(right, false);
            }
        }

        int topCol = col;
        int topRow = row - 1;
        if (topRow >= 0) {
            Actor top = cellGrid[topCol][topRow];
            if (top != null && top.targetType == tileType && top.subType == subType) {
                settleSprite(top, false);
            }
        }

        int bottomCol = col;
        int bottomRow = row + 1;
        if (bottomRow < cellGrid[bottomCol].length) {
            Actor bottom = cellGrid[bottomCol][bottomRow];
            if (bottom != null && bottom.targetType == tileType && bottom.subType == subType) {
                settleSprite(bottom, false);
            }
        }
    }

    /**
     * Uses the normal minimum run of three.
     */
    static boolean findMatchAt(int col, int row, int[] outCoords) {
        return findMatchAt(col, row, 3, outCoords);
    }

    /**
     * Tests both directions without changing any group marks. With outCoords given, the start of
     * the horizontal run is kept unless the vertical scan reports a different start row, in which
     * case the vertical start is returned.
     */
    static boolean findMatchAt(int col, int row, int minLen, int[] outCoords) {
        if (outCoords == null) {
            return scanLine(col, row, true, null, -1, minLen, outCoords) || scanLine(col, row, false, null, -1, minLen, outCoords);
        }

        // Both scans run even when the first one matches, so outCoords can be compared afterwards.
        boolean horizontal = scanLine(col, row, true, null, -1, minLen, outCoords);
        int savedX = outCoords[0];
        int savedY = outCoords[1];
        boolean vertical = scanLine(col, row, false, null, -1, minLen, outCoords);

        // The vertical scan writes the cell's own row when it finds no run, which equals the saved
        // row, so the horizontal result is put back.
        if (savedY == outCoords[1]) {
            outCoords[0] = savedX;
            outCoords[1] = savedY;
        }

        return horizontal || vertical;
    }

    // looks for a run of at least three equal pieces through the cell
    static boolean scanLine(int col, int row, boolean horizontal, int[] groupOut, int groupId, int minLen, int[] outCoords) {
        // The cell itself must hold a swappable piece on a tile that can join runs. Empty,
        // finished and subtype-8 pieces never start a run.
        Actor sprite = cellGrid[col][row];
        if (sprite == null || !isTileWalkable(col, row) || !isSwappable(sprite)) {
            return false;
        }

        // Below three is raised to three. A larger minimum widens the windows checked, but any
        // three equal cells in a row still count as a run.
        int minimum = minLen;
        if (minimum < 3) {
            minimum = 3;
        }

        int startCol = col;
        int startRow = row;
        int length = 0;

        if (horizontal) {
            // Tries each window of the minimum length that contains the cell, from the leftmost
            // one, counting equal cells from the window's start. With col 4 and a minimum of 3,
            // the windows start at 2, 3 and 4; if cells 2 to 4 match, the first window counts 3
            // and the run starts at 2.
            for (int windowStart = col - minimum + 1; windowStart <= col; windowStart += 1) {
                int localCount = 0;
                int endCol = windowStart + minimum;
                int c = windowStart;
                while (c < endCol && canJoinGroup(c, row, sprite, groupOut, groupId)) {
                    localCount += 1;
                    c += 1;
                }
                // The first window with three or more stops the search, so only the cells counted
                // in that window get a group mark.
                if (localCount >= 3) {
                    length = localCount;
                    startCol = windowStart;
                    break;
                }
            }
        } else {
            for (int windowStart = row - minimum + 1; windowStart <= row; windowStart += 1) {
                int localCount = 0;
                int endRow = windowStart + minimum;
                int r = windowStart;
                while (r < endRow && canJoinGroup(col, r, sprite, groupOut, groupId)) {
                    localCount += 1;
                    r += 1;
                }
                if (localCount >= 3) {
                    length = localCount;
                    startRow = windowStart;
                    break;
                }
            }
        }

        // A run reports the lowest group among its cells, so the cells of a long or crossing run
        // that an earlier cell already put in a group join that group.
        for (int i = 0; groupOut != null && i < length; i += 1) {
            int mark = horizontal ? matchMarks[startCol + i][row] : matchMarks[col][startRow + i];
            if (mark >= 0 && mark < groupOut[0]) {
                groupOut[0] = mark;
            }
        }

        // When no run is found, the cell's own coordinates are written.
        if (outCoords != null) {
            outCoords[0] = startCol;
            outCoords[1] = startRow;
        }

        return length > 0;
    }

    /**
     * True when the cell is on the board, on a tile that can join runs, and holds a piece with the
     * same defined subtype. With a group number and an output array, the cell takes the lower of
     * its current and the new group number, and the number it ends with is reported back.
     */
    static boolean canJoinGroup(int col, int row, Actor sprite, int[] groupOut, int groupId) {
        if (col < 0 || col >= cellGrid.length || row < 0 || row >= cellGrid[col].length) {
            return false;
        }

        Actor other = cellGrid[col][row];
        if (other == null || !isTileWalkable(col, row) || other.subType != sprite.subType || other.subType == -1) {
            return false;
        }

        // Keeping the lowest number merges crossing runs into the group found first.
        if (groupId >= 0 && groupOut != null) {
            if (matchMarks[col][row] == -1 || matchMarks[col][row] > groupId) {
                matchMarks[col][row] = groupId;
                groupOut[0] = groupId;
            } else {
                groupOut[0] = matchMarks[col][row];
            }
        }

        return true;
    }

    /**
     * The inverse of cellToScreen, truncating toward zero.
     */
    public static void screenToCell(int x, int y, int[] outCoords) {
        outCoords[0] = screenXToCol(x);
        outCoords[1] = screenYToRow(y);
    }

    /**
     * With a board left of 24, an offset of 2 and cells 24 wide, x = 74 gives (74 - 24 - 2) / 24 =
     * 2.
     */
    private static int screenXToCol(int x) {
        return (x - boardBounds[0] - offsetX) / (cellWidth + cellGap);
    }

    private static int screenYToRow(int y) {
        return (y - boardBounds[1] - offsetY) / (cellHeight + cellGap);
    }

    /**
     * Returns the shared cellPosBuffer, which the next call overwrites.
     */
    public static int[] cellToScreen(int col, int row) {
        cellPosBuffer[0] = col * (cellWidth + cellGap) + boardBounds[0] + offsetX;
        cellPosBuffer[1] = row * (cellHeight + cellGap) + boardBounds[1] + offsetY;
        return cellPosBuffer;
    }

    /**
     * Exchanges the two pieces' target positions and, for neighbours, their grid entries and
     * facing directions. A piece at rest keeps its old spot in posX and posY, so it animates from
     * there. findHint calls this twice to test a swap and undo it.
     */
    public static void swapSprites(int col1, int row1, int col2, int row2) {
        Actor a = cellGrid[col1][row1];
        Actor b = cellGrid[col2][row2];
        if (a == null || b == null) {
            return;
        }

        // The offsets are taken before the positions change; they set each piece's direction away
        // from the other.
        int offsetX = b.destX - a.destX;
        int offsetY = b.destY - a.destY;

        int tempX = a.destX;
        int tempY = a.destY;
        // posX and posY are set only when the piece was resting, so a piece interrupted mid-move
        // carries on from its current motion start.
        if (a.atTarget()) {
            a.posX = a.destX;
            a.posY = a.destY;
        }
        a.destX = b.destX;
        a.destY = b.destY;

        if (b.atTarget()) {
            b.posX = b.destX;
            b.posY = b.destY;
        }
        b.destX = tempX;
        b.destY = tempY;

        if (offsetX != 0 && offsetY != 0) {
            return;
        }

        if (offsetX > 0) {
            a.setDirection(3);
            b.setDirection(2);
        } else if (offsetX < 0) {
            b.setDirection(3);
            a.setDirection(2);
        } else if (offsetY > 0) {
            a.setDirection(1);
            b.setDirection(0);
        } else if (offsetY < 0) {
            b.setDirection(1);
            a.setDirection(0);
        }

        // The grid entries are exchanged last, after the positions.
        cellGrid[col2][row2] = a;
        cellGrid[col1][row1] = b;
    }

    /**
     * Gives the piece the cell's screen position as its new target, starting the move from its old
     * spot if it was resting, and stores it in the grid. The old grid entry is not cleared here;
     * callers null it themselves.
     */
    public static void placeSprite(Actor sprite, int col, int row) {
        if (sprite == null) {
            return;
        }

        int[] coords = cellToScreen(col, row);
        int tx = coords[0];
        int ty = coords[1];

        if (sprite.atTarget()) {
            sprite.posX = sprite.destX;
            sprite.posY = sprite.destY;
        }
        sprite.destX = tx;
        sprite.destY = ty;

        cellGrid[col][row] = sprite;
    }

    /**
     * For each column, moves the first piece found from the top (not flagged 512 and not subtype 6
     * or 7 of kind 2) down one row into an empty solid cell straight below, below-right or
     * below-left, tried in that order. Only one piece per column moves per call, and the return
     * value tells the caller whether anything moved.
     */
    private static boolean advanceSpritesDown(int[] offsets) {
        boolean moved = false;
        int col = 0;

        while (col < boardCols) {
            int row = 0;

            while (row < boardRows - 1) {
                Actor sprite = cellGrid[col][row];
                // The last row is never scanned, because a piece there has nowhere lower to go.
                if (sprite != null && !sprite.hasFlag(Actor.FLAG_REMOVE) && isActiveSprite(sprite)) {
                    boolean canMove = false;
                    int destCol = col;
                    int destRow = row + 1;

                    int idx = 0;
                    while (idx < offsets.length) {
                        destCol = col + offsets[idx];
                        if (destCol >= 0 && destCol < boardCols && cellGrid[destCol][destRow] == null && isTileSolid(destCol, destRow)) {
                            canMove = true;
                            break;
                        }
                        idx += 1;
                    }

                    // The break ends this column after one move; the next call carries on from the
                    // new layout.
                    if (canMove) {
                        placeSprite(sprite, destCol, destRow);
                        cellGrid[col][row] = null;
                        moved = true;
                        break;
                    }
                }
                row += 1;
            }
            col += 1;
        }

        return moved;
    }

    /**
     * Fills every empty solid cell, working from the bottom up: it pulls down the nearest piece
     * above it, or, when nothing above can fall, takes a spare piece that starts above the board
     * and falls in. Because the scan goes upward, a cell emptied by a piece moving down is filled
     * later in the same pass.
     */
    public static void dropColumns() {
        for (int col = 0; col < cellGrid.length; col++) {
            int spawnIndex = 0;

            // Bottom-up order means each piece falls into the lowest gap first.
            for (int row = cellGrid[col].length - 1; row >= 0; row -= 1) {
                if (cellGrid[col][row] != null || !isTileSolid(col, row)) {
                    continue;
                }

                boolean blocked = false;

                // The first piece above blocks the fall even when it is subtype 6 or 7 and stays
                // put, and so does a non-solid tile; pieces never fall past either.
                for (int above = row - 1; above >= 0; above -= 1) {
                    Actor sprite = cellGrid[col][above];
                    if (sprite != null && !sprite.hasFlag(Actor.FLAG_REMOVE)) {
                        if (sprite.subType != 7 && sprite.subType != 6) {
                            placeSprite(sprite, col, row);
                            cellGrid[col][above] = null;
                        }
                        blocked = true;
                        break;
                    }

                    // A non-solid tile above cuts this column in two, so no new piece is spawned
                    // into the lower part.
                    if (!isTileSolid(col, above)) {
                        blocked = true;
                        break;
                    }
                }

                // nothing left to fall into this cell: spawn a new piece above the board
                if (!blocked && isTileSolid(col, 0)) {
                    // A new piece is made only when the top cell of the column is solid, because
                    // pieces enter from the top.
                    Actor sprite = (Actor) spareSprites.firstElement();
                    spareSprites.removeElementAt(0);
                    sprite.subType = itemSpawner.nextEvent();
                    if (sprite.subType == -1) {
                        sprite.subType = 0;
                    }
                    // A subtype forced by the level scheduler replaces the random one, and -1
                    // means no override.
                    int forced = levelSpawner.nextEvent();
                    if (forced != -1) {
                        sprite.subType = forced;
                    }
                    sprite.start(false, sprite.subType, -1);

                    int[] coords = cellToScreen(col, row);
                    // Each new piece in the column starts one cell higher than the one before: the
                    // lowest empty cell starts at minus one cell height, the next at minus two, so
                    // they arrive stacked in order.
                    sprite.posY = -(cellHeight + cellGap) * (spawnIndex + 1);
                    spawnIndex += 1;
                    sprite.posX = coords[0];
                    sprite.moveTo(coords[0], coords[1]);
                    cellGrid[col][row] = sprite;
                    sprite.steps = 1;
                }
            }
        }
    }

    /**
     * Subtype-8 pieces that reach the bottom row are cleared, once per scan.
     */
    private static void settleBottomRow() {
        for (int col = 0; col < cellGrid.length; col++) {
            Actor sprite = cellGrid[col][boardRows - 1];
            if (sprite != null && sprite.subType == 8) {
                settleSprite(sprite, false);
            }
        }
    }

    private static void setRect(int startCol, int startRow, int endCol, int endRow, int[] outCoords) {
        outCoords[0] = startCol;
        outCoords[1] = startRow;
        outCoords[2] = endCol;
        outCoords[3] = endRow;
    }

    /**
     * Shows the hint cursor halfway between the two hinted cells, centred in a cell, picking
     * animation 10 for a side-by-side pair and 9 for a pair one above the other. For cells 0 and 1
     * across with cells 24 wide, the cursor sits 12 px right of the first cell.
     */
    private static void positionCursor(int[] cells) {
        Actor cursor = playerSprites[2];

        int[] startCoords = cellToScreen(cells[0], cells[1]);
        int startX = startCoords[0];
        int startY = startCoords[1];

        int[] endCoords = cellToScreen(cells[2], cells[3]);
        int endX = endCoords[0];
        int endY = endCoords[1];

        int offsetX = 0;
        int offsetY = 0;

        // Both screen positions were copied into locals first, because cellToScreen reuses one
        // buffer.
        if (cells[0] != cells[2]) {
            cursor.playAnim(10);
            offsetX = (endX - startX) / 2;
        } else {
            cursor.playAnim(9);
            offsetY = (endY - startY) / 2;
        }

        int[] cursorCoords = cursor.getCoords();
        int spriteWidth = cursorCoords[2] - cursorCoords[0];
        int spriteHeight = cursorCoords[3] - cursorCoords[1];

        cursor.setPosition(
                startX + offsetX + (cellWidth - spriteWidth) / 2,
                startY + offsetY + (cellHeight - spriteHeight) / 2);
        cursor.clearFlags(Actor.FLAG_HIDDEN);
    }

    /**
     * Sets the hint to none and gives the hint cursor flag 64, which isHintShown reads as not
     * visible.
     */
    private static void clearCursor(int[] outCells) {
        setRect(-1, -1, -1, -1, outCells);
        playerSprites[2].addFlags(Actor.FLAG_HIDDEN);
    }

    private static boolean isHintShown() {
        return !playerSprites[2].hasFlag(Actor.FLAG_HIDDEN);
    }

    private static int scoreForPattern(int col, int row, int subType) {
        int[][] patternHit = null;
        int score = -1;

        if ((patternHit = findPattern(col, row, shapeT, subType, false)) != null) {
            score = bonusHuge;
        } else if ((patternHit = findPattern(col, row, shapeL, subType, false)) != null) {
            score = bonusLarge;
        } else if ((patternHit = findPattern(col, row, shapeLine5, subType, false)) != null) {
            score = bonusMedium;
        } else if ((patternHit = findPattern(col, row, shapeRow4, subType, false)) != null
                || (patternHit = findPattern(col, row, shapeColumn4, subType, false)) != null) {
            score = bonusSmall;
        }

        return score;
    }

    // tries every neighbour swap and keeps one that makes a match
    public static final boolean findHint(int[] outRect, boolean isBonus) {
        boolean hintFound = false;
        int bestScore = -1;
        int minRunLength = 3;
        int[] scratch = null;

        // In bonus mode the run minimum is 5 and the run start is written to the shared cell
        // scratch, so that scoreForPattern can rank the shape starting there.
        if (isBonus) {
            minRunLength = 5;
            scratch = cellScratch;
        }

        int row = 0;
        int rows = boardRows;
        while (row < rows) {
            int col = 0;
            int cols = boardCols;
            while (col < cols) {
                int neighborCol;
                int neighborRow;
                Actor sprite = cellGrid[col][row];
                // Only empty-tile cells with a selectable piece are tried, matching what the
                // player is allowed to swap.
                if (sprite == null || !isTileEmpty(col, row) || !isActiveSprite(sprite)) {
                    col += 1;
                    continue;
                }

                Actor neighbor = null;
                int dir = 0;
                while (dir < directions.length) {
                    neighborCol = col + directions[dir][0];
                    neighborRow = row + directions[dir][1];

                    if (neighborCol >= 0 && neighborCol < boardCols && neighborRow >= 0 && neighborRow < boardRows) {
                        neighbor = cellGrid[neighborCol][neighborRow];
                        if (neighbor != null && isTileEmpty(neighborCol, neighborRow) && isActiveSprite(neighbor)) {
                            // The trial swap changes the grid for the test and is always undone
                            // below, so the board is the same afterwards, whatever the result.
                            swapSprites(col, row, neighborCol, neighborRow);
                            // The match is tested only at the moved cell, so a run formed only at
                            // the neighbour's new cell is missed by this test.
                            if (findMatchAt(col, row, minRunLength, scratch)) {
                                hintFound = true;
                                // Outside bonus mode the first working swap is kept and returned
                                // at once, after being undone.
                                if (!isBonus) {
                                    setRect(col, row, neighborCol, neighborRow, outRect);
                                    swapSprites(col, row, neighborCol, neighborRow);
                                    return hintFound;
                                }

                                int score = scoreForPattern(scratch[0], scratch[1], neighbor.subType);
                                // A better rank replaces the kept swap. A swap with no shape is
                                // kept only while nothing better has been found.
                                if (score > bestScore || (score < 0 && bestScore < 0)) {
                                    setRect(col, row, neighborCol, neighborRow, outRect);
                                    bestScore = score;
                                }
                            }
                            swapSprites(col, row, neighborCol, neighborRow);
                        }
                    }
                    dir += 1;
                }
                col += 1;
            }
            row += 1;
        }

        // With no working swap the hint is cleared to -1, which updateBoardState reads as a
        // request to reshuffle.
        if (!hintFound) {
            setRect(-1, -1, -1, -1, outRect);
        }

        return hintFound;
    }

    /**
     * Combines two special pieces when either is kind 104, by their target types: two type 1 give
     * 2; two line pieces (3 or 4) give 7; a line with a type 1 gives 6; two type 5 give 8. A type
     * 5 with any other live piece spreads that colour: with a type 1 every such piece becomes type
     * 1, with a line they become types 3 and 4 in turn, and otherwise the result is type 5. The
     * second piece is restarted with the result, and the goals are told about the pair and each
     * piece.
     */
    private static boolean tryCombine(Actor a, Actor b) {
        boolean combined = false;
        // With no kind-104 piece nothing combines and the caller falls back to a plain swap.
        if (a.kind != Actor.TYPE_SPECIAL_PIECE && b.kind != Actor.TYPE_SPECIAL_PIECE) {
            return combined;
        }

        int resultType = -1;
        int resultSubType = -1;

        if (a.targetType == 1 && b.targetType == 1) {
            resultType = 2;
            combined = true;
        } else if ((a.targetType == 3 || a.targetType == 4) && (b.targetType == 3 || b.targetType == 4)) {
            resultType = 7;
            combined = true;
        } else if ((a.targetType == 3 || a.targetType == 4 || b.targetType == 3 || b.targetType == 4)
                && (a.targetType == 1 || b.targetType == 1)) {
            resultType = 6;
            combined = true;
        } else if (a.targetType == 5 && b.targetType == 5) {
            resultType = 8;
            combined = true;
        } else if ((a.targetType == 5 || b.targetType == 5) && isSpriteAlive(a) && isSpriteAlive(b)) {
            // The colour is taken from the second piece, or from the first when the second has
            // none.
            resultSubType = b.subType;
            if (resultSubType == -1) {
                resultSubType = a.subType;
            }

            // A type-1 partner spreads type 1 over the colour; a line partner spreads alternating
            // line types and leaves the second piece with no target type of its own.
            if (a.targetType == 1 || b.targetType == 1) {
                markColorSpecials(resultSubType, specialTypesB, 300L, true);
            } else if (a.targetType == 3 || b.targetType == 3 || a.targetType == 4 || b.targetType == 4) {
                markColorSpecials(resultSubType, specialTypesA, 300L, true);
                resultType = -1;
            } else {
                resultType = 5;
            }

            combined = true;
        }

        if (combined) {
            progressTracker.dispatchPair(a, b);
            progressTracker.dispatch(a);
            progressTracker.dispatch(b);
            // A result of -1 starts the second piece as a plain piece of resultSubType.
            b.start(resultType != -1, resultSubType, resultType);
        }

        return combined;
    }

    /**
     * Gives every piece of the colour a special class taken in turn from the list, skipping pieces
     * that already have one, and a timer that grows by baseTime for each piece in order. The first
     * piece gets 300 ms, the second 600 ms, and so on. tickSprites settles each piece once its
     * timer runs down.
     */
    private static void markColorSpecials(int type, int[] classes, long baseTime, boolean staggered) {
        int index = 0;
        int order = 1;

        for (int col = 0; col < boardCols; col++) {
            for (int row = 0; row < boardRows; row++) {
                Actor sprite = cellGrid[col][row];
                if (sprite != null && sprite.subType == type) {
                    // The class index moves on only when a piece is actually converted, so the
                    // classes alternate over the converted pieces only.
                    int classType = classes[index];
                    if (sprite.targetType == -1) {
                        sprite.start(true, type, classType);
                        index++;
                        index %= classes.length;
                    }
                    // Every piece of the colour gets a timer and moves the order on, even one that
                    // already had a class.
                    sprite.timer = (staggered ? order : 1) * baseTime;
                    order += 1;
                }
            }
        }
    }

    /**
     * Spawning needs at least two swaps since the last spawn. With exactly two it happens only
     * when the current millisecond is even, about half the time; with three or more it always
     * happens.
     */
    private static boolean shouldSpawnSpecial() {
        if (matchesSinceSpawn >= 2 && (matchesSinceSpawn != 2 || System.currentTimeMillis() % 2L == 0L)) {
            return true;
        }
        return false;
    }

    /**
     * A piece can be replaced by a spawn unless it is missing, finished, or already subtype 6, 7
     * or 8.
     */
    private static boolean isSpawnable(Actor sprite) {
        return sprite != null && sprite.subType != 7 && sprite.subType != 6
                && sprite.subType != 8 && !sprite.done;
    }

    /**
     * Finds source cells, meaning pieces of the given subtype and class or type-4 tiles, skips the
     * first skip of them, and for each later source turns one neighbouring piece on a tile of type
     * 0 into the given subtype and class. The four directions are tried starting at a random
     * offset. It stops after maxCount spawns, resets the swap counter, and returns how many were
     * made, which the caller adds to the spawn budget.
     */
    private static int spawnTypedTiles(int type, int classType, int skip, int maxCount) {
        int count = maxCount;
        int spawned = 0;

        for (int col = 0; col < boardCols && count > 0; col += 1) {
            for (int row = 0; row < boardRows && count > 0; row += 1) {
                Actor sprite = cellGrid[col][row];
                if ((sprite != null && sprite.targetType == classType && sprite.subType == type)
                        || getTile(col, row) == 4) {
                    int c;
                    int r;
                    // skip rotates which source is used, so spawns spread over the sources instead
                    // of always starting at the first.
                    if (skip > 0) {
                        skip--;
                        continue;
                    }

                    if (count <= 0) {
                        continue;
                    }

                    // The random offset picks which of the four directions is tried first.
                    int offset = GameText.randomInt(3);
                    for (int idx = 0; idx < 4; idx += 1) {
                        int direction = (idx + offset) % 4;
                        c = col;
                        r = row;

                        // Direction 0 looks left, 1 up, 2 right and 3 down. At a board edge the
                        // step is left out, so the source cell itself is tested, and it fails
                        // unless its tile is type 0.
                        if (direction == 0 && col > 0) {
                            c -= 1;
                        }
                        if (direction == 2 && col < boardCols - 1) {
                            c += 1;
                        }
                        if (direction == 1 && row > 0) {
                            r -= 1;
                        }
                        if (direction == 3 && row < boardRows - 1) {
                            r += 1;
                        }

                        sprite = cellGrid[c][r];
                        // The target must be on a tile of type 0, replaceable, and not already the
                        // wanted subtype and class.
                        if (getTile(c, r) == 0 && isSpawnable(sprite)
                                && (sprite.subType != type || sprite.targetType != classType)) {
                            if (sprite == null) {
                                sprite = (Actor) spareSprites.firstElement();
                                spareSprites.removeElementAt(0);

                                int[] coords = cellToScreen(c, r);
                                sprite.moveTo(coords[0], coords[1]);
                                sprite.posX = coords[0];
                                sprite.posY = coords[1];
                                cellGrid[c][r] = sprite;
                            }

                            sprite.start(classType != -1, type, classType);
                            sprite.restartMove();

                            count -= 1;
                            spawned += 1;
                            placedCount += 1;

                            // A spawn on either hinted cell makes the hint stale, so it is
                            // dropped.
                            if (hintRect[0] == c && hintRect[1] == r) {
                                clearCursor(hintRect);
                            } else if (hintRect[2] == c && hintRect[3] == r) {
                                clearCursor(hintRect);
                            }
                            break;
                        }
                    }
                }
            }
        }

        lastShuffleMs = System.currentTimeMillis();
        matchesSinceSpawn = 0;
        return spawned;
    }

    /**
     * Counts type-4 tiles; initMatchState uses the count as the starting spawn budget.
     */
    private static int countBonusSlots() {
        int count = 0;
        for (int col = 0; col < boardCols; col++) {
            for (int row = 0; row < boardRows; row++) {
                if (getTile(col, row) == 4) {
                    count++;
                }
            }
        }
        return count;
    }

    public static int getPlacedCount() {
        return placedCount;
    }

    public static int getClearedCount() {
        return clearedCount;
    }

    /**
     * Sets the target of every piece on the shape's path to one screen point, so they all slide
     * into the cell where the special forms.
     */
    public static void moveGroup(int startCol, int startRow, int[][] pattern, int screenX, int screenY) {
        int col = startCol;
        int row = startRow;

        for (int i = 0; i < pattern.length; i++) {
            col += pattern[i][0];
            row += pattern[i][1];

            Actor sprite = cellGrid[col][row];
            if (sprite != null) {
                sprite.destX = screenX;
                sprite.destY = screenY;
            }
        }
    }

    /**
     * Grows the dirty rectangle to include another rectangle.
     */
    public static void offsetViewport(int[] delta) {
        GameText.unionRects(viewport, delta, viewport);
    }

    /**
     * Replaces the dirty rectangle outright and creates it if needed.
     */
    public static void setViewport(int left, int top, int right, int bottom) {
        if (viewport == null) {
            viewport = new int[4];
        }
        viewport[0] = left;
        viewport[1] = top;
        viewport[2] = right;
        viewport[3] = bottom;
    }

    /**
     * Stores a fixed rectangle and grows the dirty rectangle to include it.
     */
    public static void setFullViewport(int left, int top, int right, int bottom) {
        if (customViewport == null) {
            customViewport = new int[4];
        }
        customViewport[0] = left;
        customViewport[1] = top;
        customViewport[2] = right;
        customViewport[3] = bottom;

        GameText.unionRects(viewport, customViewport, viewport);
    }

    public static void resetViewport() {
        setViewport(0, 0, 240, 320);
    }

    /**
     * Flags every HUD sprite 256, resets the dirty rectangle and records whether the level counts
     * as started. updateGame calls it with false when the selection moves to a new cell.
     */
    public static void setLevelStarted(boolean started) {
        int idx = 0;
        while (idx < playerSprites.length) {
            if (playerSprites[idx] != null) {
                playerSprites[idx].addFlags(Actor.FLAG_VISIBLE);
            }
            idx += 1;
        }

        resetViewport();

        levelLoaded = started;
    }

    /**
     * Alternates the background frame every 20 levels: levels 0 to 19 use 3, 20 to 39 use 4, and
     * 40 to 59 use 3 again. The two methods below follow the same rule.
     */
    private static final int getBackgroundImageId() {
        int frame = 3;
        if (levelIndex / 20 % 2 == 1) {
            frame = 4;
        }
        return frame;
    }

    private static final int getBottomImageId() {
        int frame = 5;
        if (levelIndex / 20 % 2 == 1) {
            frame = 6;
        }
        return frame;
    }

    public static final int getMusicTrack() {
        int frame = 2;
        if (levelIndex / 20 % 2 == 1) {
            frame = 3;
        }
        return frame;
    }

    /**
     * Passes 0 to 3 through unchanged and turns anything else into -1.
     */
    private static int itemForLevel(int value) {
        int item = -1;
        switch (value) {
            case 0:
                item = 0;
                break;
            case 1:
                item = 1;
                break;
            case 2:
                item = 2;
                break;
            case 3:
                item = 3;
                break;
        }
        return item;
    }

    /**
     * Items 6, 7 and 8 take their frames from sheet 6; all other items from sheet 3.
     */
    private static final int getSheetGroup(int item) {
        int sheet = 3;
        switch (item) {
            case 6:
            case 7:
            case 8:
                sheet = 6;
                break;
        }
        return sheet;
    }

    public static void setSelectedItem(int index) {
        selectedItem = index;
    }

    /**
     * Opens the info dialog for the chosen item and pauses play. Levels 0 to 3 always show the
     * item with their own index; on later levels an item must be chosen first or nothing opens.
     * The box is sized to the item's frames and centred, then grown for a text area below the
     * frames.
     */
    public static void openDialog() {
        int boxWidth;
        int boxHeight;
        int spacing;

        overlayVisible = true;

        // For level 4 and up with no chosen item this gives -1, and the range check below closes
        // the dialog.
        if (selectedItem < 0 || levelIndex < 4) {
            selectedItem = itemForLevel(levelIndex);
        }

        // Only the 11 item indexes with entries in the two tables are shown.
        if (selectedItem < 0 || selectedItem >= 11) {
            overlayVisible = false;
            return;
        }

        MainScreen.markSaved(selectedItem);

        int totalHeight = 0;
        int maxWidth = 0;

        selectedSheet = getSheetGroup(selectedItem);
        ImageStrip sheet = spriteSheets[selectedSheet];

        padding = 6;
        int[] frames = menuItemFrames[selectedItem];
        int idx = 0;
        while (idx < frames.length) {
            totalHeight += sheet.frameHeight(frames[idx]);
            if (sheet.frameWidth(frames[idx]) > maxWidth) {
                maxWidth = sheet.frameWidth(frames[idx]);
            }
            idx += 1;
        }

        dialogTextId = menuTextIds[selectedItem];

        // The box is at least 160 px wide and is centred. Item 1 with one frame 100 wide and 40
        // high gives a width of 160 at x = 40, and a height of 40 + 2 * 6 = 52 at y = 134, before
        // the text area is added.
        dialogWidth = Math.max(maxWidth + 2 * padding, 160);
        dialogX = (240 - dialogWidth) / 2;
        // One padding goes above each frame and one below the last, so n frames need n + 1
        // paddings.
        dialogHeight = totalHeight + (frames.length + 1) * padding;
        dialogY = (320 - dialogHeight) / 2;
        dialogFramesX = dialogX + (dialogWidth - maxWidth) / 2;

        if (dialogTextId >= 0) {
            boxWidth = dialogWidth - 2 * padding;
            // The text area is five font ascents tall and starts just below the frames, inside the
            // padding. The box is grown by that much and centred again.
            spacing = 5 * GameText.getCurrentFontAscent();
            boxHeight = dialogHeight;
            dialogHeight += spacing + padding;
            dialogY = (320 - dialogHeight) / 2;
            GameText.showDialog(GameText.getText(dialogTextId), boxWidth, spacing, dialogX + padding, dialogY + boxHeight);
        }

        // Pausing stops the clock and play until closeDialog runs.
        setPaused(true);
    }

    /**
     * Draws sheet 15 over the whole screen behind the dialog.
     */
    public static void paintDialogBackground(Graphics g) {
        SoundPlayer.drawBox(g, spriteSheets[15], 0, 0, 240, 320, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Draws the background, the bordered box from sheet 16, the item's frames stacked from the top
     * with padding between them, and the text while GameText still reports the dialog as active.
     */
    private static void paintDialog(Graphics g) {
        paintDialogBackground(g);

        ImageStrip border = spriteSheets[16];
        ImageStrip iconSheet = spriteSheets[selectedSheet];

        SoundPlayer.drawBox(g, border, dialogX, dialogY, dialogX + dialogWidth, dialogY + dialogHeight, 8, 0, 1, 2, 3, 4, 6, 5, 7);

        int drawX = dialogFramesX;
        int drawY = dialogY + padding;
        int[] frames = menuItemFrames[selectedItem];
        int idx = 0;
        while (idx < frames.length) {
            int frame = frames[idx];
            iconSheet.drawFrame(g, frame, drawX, drawY, 0);
            drawY += iconSheet.frameHeight(frame) + padding;
            idx += 1;
        }

        if (dialogTextId >= 0 && GameText.updateDialog()) {
            GameText.drawDialogWithImage(GameText.getText(dialogTextId), g, null, -1);
        }
    }

    public static void closeDialog() {
        overlayVisible = false;
        setPaused(false);
    }

    /**
     * Sets the countdown and the baseline that computeStars compares it with. Pass -99 to turn the
     * limit off.
     */
    public static void setTimeLeft(long time) {
        timeLeftMs = time;
        timeLimitMs = time;
    }

    /**
     * Sets the move count and the baseline that computeStars compares it with. Pass -99 to turn
     * the limit off.
     */
    public static void setMoveLimit(int moves) {
        movesLeft = moves;
        movesLimit = moves;
    }

    /**
     * Counts map cells of one tile type; before a map exists it returns 0.
     */
    public static int countTilesOfType(int tileType) {
        int count = 0;
        if (tileMap != null) {
            for (int col = 0; col < boardCols; col++) {
                for (int row = 0; row < boardRows; row++) {
                    if (tileType == tileMap[col][row]) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Counts pieces with the given subtype and target type; before a grid exists it returns 0.
     */
    public static int countSpritesOfType(int subType, int targetType) {
        int count = 0;

        if (cellGrid != null) {
            for (int col = 0; col < boardCols; col++) {
                for (int row = 0; row < boardRows; row++) {
                    Actor sprite = cellGrid[col][row];
                    if (sprite != null && sprite.subType == subType && sprite.targetType == targetType) {
                        count++;
                    }
                }
            }
        }

        return count;
    }

    /**
     * Lays out the board now, from the current board size, cell size, top panel and bottom image
     * height.
     */
    static void layoutBoardNow() {
        layoutBoard();
    }

    static void spawnSpriteAt(int type, int subType, int col, int row) {
        createSpriteAt(type, subType, col, row);
    }

}
