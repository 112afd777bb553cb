/**
 * One level goal, built by EventTranslator from the level tree. Type 0 asks for a score, type 1
 * for a number of cleared pieces of one kind, type 2 for a number of combinations of two
 * pieces and type 3 for a number of cleared tiles. A piece is described by a (kind, level) pair:
 * the kind is the piece's subtype and the level its special target type; -1 matches any.
 * The count of the base class is the progress made so far.
 */
public class Command extends Counter {

    private final int type;
    private int value = -1;
    private int amount = 0;
    private final int[] pairs = new int[]{-1, -1, -1, -1};
    private int pairCount = 0;

    public Command(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** Adds the first, then the second piece description. */
    public void addPair(int kind, int level) {
        if (pairCount < 2) {
            pairs[2 * pairCount] = kind;
            pairs[2 * pairCount + 1] = level;
            pairCount++;
        }
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The score a type-0 goal asks for. */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    public int firstKind() {
        return pairs[0];
    }

    public int firstLevel() {
        return pairs[1];
    }

    public int secondKind() {
        return pairs[2];
    }

    public int secondLevel() {
        return pairs[3];
    }

    private boolean matches(int pair, Actor piece) {
        int kind = pairs[2 * pair];
        int level = pairs[2 * pair + 1];
        return pair < pairCount && (kind == -1 || kind == piece.subType) && (level == -1 || level == piece.targetType);
    }

    /** A cleared piece. */
    public void apply(Actor piece) {
        if (type == 1 && matches(0, piece)) {
            count++;
        }
    }

    /** Two pieces combined with each other, in either order. */
    public void applyPair(Actor first, Actor second) {
        if (type == 2 && ((matches(0, first) && matches(1, second)) || (matches(0, second) && matches(1, first)))) {
            count++;
        }
    }

    /** Cleared tiles. */
    public void apply(int tiles) {
        if (type == 3) {
            count += tiles;
        }
    }

    /**
     * What is still missing: points for a score goal; for a slime goal (kind 6) the slime still on
     * the board, placed or spread, less what was cleared; otherwise the number asked for less the
     * count.
     */
    public int getRemaining() {
        int remaining;
        if (type == 0) {
            remaining = amount - Device.getScore();
        } else if (type == 1 && pairs[0] == 6) {
            remaining = Device.getPlacedCount() - Device.getClearedCount();
        } else {
            remaining = value - count;
        }
        return Math.max(0, remaining);
    }

    public boolean check() {
        return getRemaining() <= 0;
    }
}
