/**
 * Callbacks NodeParser makes for each node; a false beginBlock skips the node, and a true endBlock
 * stops parsing.
 */
public interface ParseHandler {
    boolean beginBlock(int nodeType, int nodeId, int attrCount, int childCount);
    void readItem(int nodeType, int key, int value);
    boolean endBlock(int nodeType, int nodeId);
}
