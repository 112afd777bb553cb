/**
 * The levels of the game: their number and where each level's map is stored in pack "/5".
 */
public final class Levels {

    public static final int count = 13;

    private Levels() {
    }

    /** The pack entry of a level's map; maps of a set follow each other, level by level. */
    public static int mapEntry(int set, int level) {
        return set * count + level;
    }
}
