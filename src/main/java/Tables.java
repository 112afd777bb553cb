/**
 * Fixed game tables: six kinds, each with a period and an unlimited count, matching the id, period
 * and count arguments of EventScheduler.addEvent, plus two scoring helpers.
 */
public final class Tables {

    public static final int[] kinds = {0, 1, 2, 3, 4, 5};

    public static final int[] periods = {11, 17, 19, 31, 13, 23};

    public static final int[] counts = {
        Integer.MAX_VALUE,
        Integer.MAX_VALUE,
        Integer.MAX_VALUE,
        Integer.MAX_VALUE,
        Integer.MAX_VALUE,
        Integer.MAX_VALUE
    };

    private Tables() {
    }

    /**
     * Maps a count to a bonus: 3 gives 10, 4 gives 20, 5 gives 30, and any other count gives 0.
     */
    public static final int getBonusForCount(int count) {
        int bonus = 0;
        switch (count) {
            case 3:
                bonus = 10;
                break;
            case 4:
                bonus = 20;
                break;
            case 5:
                bonus = 30;
                break;
        }
        return bonus;
    }

    /**
     * Returns 3 whatever actor is passed, including null.
     */
    public static int getSpecialMultiplier(Actor actor) {
        return 3;
    }

}
