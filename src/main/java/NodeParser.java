import java.io.IOException;

/**
 * Reads a tree of nodes from the current Util resource and passes each one to a handler.
 */
public class NodeParser {

    private boolean finished = false;

    public final void open(String resourceId, int errorCode) {
        Util.beginResource(resourceId);
        Util.seekEntry(errorCode);
    }

    public final void shutdown() {
        Util.endResource();
    }

    public final void parseNode(ParseHandler handler) throws IOException {
        if (finished) {
            return;
        }

        int nodeType = Util.readInt();
        int nodeId = Util.readInt();
        // The length field includes the 20-byte header of five ints just read, so subtracting 20
        // leaves the size of the node body.
        int blobLength = Util.readInt() - 20;
        int attrCount = Util.readInt();
        int childCount = Util.readInt();

        // If the handler declines the node, its whole body, including attributes and children, is
        // skipped in one step.
        if (handler.beginBlock(nodeType, nodeId, attrCount, childCount)) {
            for (int i = 0; i < attrCount; i++) {
                int key = Util.readInt();
                int value = Util.readInt();
                handler.readItem(nodeType, key, value);
            }
            for (int i = 0; i < childCount; i++) {
                parseNode(handler);
            }
            // Once endBlock returns true, every later parseNode call returns at once, including
            // calls from sibling loops already in progress; a parent's false does not undo it.
            finished |= handler.endBlock(nodeType, nodeId);
            return;
        }

        Util.skipBytes(blobLength);
    }
}
