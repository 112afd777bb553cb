/*
 * Turns one map entry into visitor calls. parse runs a NodeParser over the entry, and the parser
 * calls back beginBlock, readItem and endBlock for each node. Map and object attributes are
 * collected in the instances returned by BinaryDataMap.getInstance and
 * BinaryDataObject.getInstance, and each is reset when its block starts, so a visitor must copy
 * what it keeps before the next object begins. The map is handed on through mapPending at the
 * first non-map block or at its own end, whichever comes first. Items of trigger and script nodes
 * are not read.
 */
import java.io.IOException;

/**
 * Reads a map entry, a NodeParser tree, and hands its parts to a MapVisitor: the map node (type 1)
 * as BinaryDataMap, then each object (type 2) as BinaryDataObject, and triggers (3) and scripts (4).
 */
public class MapParser implements ParseHandler {

    private static final int NODE_MAP = 1;
    private static final int NODE_OBJECT = 2;
    private static final int NODE_TRIGGER = 3;
    private static final int NODE_SCRIPT = 4;

    private final MapVisitor visitor;
    /**
     * Set when a map block begins and cleared once visitMap runs, so the map is visited once even
     * though both a child's beginBlock and the map's endBlock try to hand it on.
     */
    private boolean mapPending = false;

    public MapParser(MapVisitor visitor) {
        this.visitor = visitor;
    }

    public void parse(String pack, int entry) throws IOException {
        NodeParser parser = new NodeParser();
        parser.open(pack, entry);
        try {
            parser.parseNode(this);
        } finally {
            // In finally, so the parser is shut down even when parsing throws.
            parser.shutdown();
        }
    }

    /** The map is handed on once its attributes are read, before its first child. */
    private void flushMap() {
        if (mapPending) {
            mapPending = false;
            visitor.visitMap(BinaryDataMap.getInstance());
        }
    }

    public boolean beginBlock(int nodeType, int nodeId, int attrCount, int childCount) {
        if (nodeType == NODE_MAP) {
            BinaryDataMap.getInstance().reset();
            mapPending = true;
        } else {
            // Ensures the visitor sees the map before any object, trigger or script inside it; for
            // a map with no children, endBlock does it instead.
            flushMap();
            if (nodeType == NODE_OBJECT) {
                BinaryDataObject.getInstance().reset();
                // The node id is the default name, and a later item with key 2 overrides it.
                BinaryDataObject.getInstance().objectName = nodeId;
            }
        }
        return true;
    }

    public void readItem(int nodeType, int key, int value) {
        if (nodeType == NODE_MAP) {
            BinaryDataMap map = BinaryDataMap.getInstance();
            switch (key) {
            case 1:
                map.width = value;
                break;
            case 2:
                map.height = value;
                break;
            case 3:
                map.tileWidth = value;
                break;
            case 4:
                map.tileHeight = value;
                break;
            default:
                // Keys past 4 are kept by number, so key 9 with value 3 is stored as the entry 9
                // to 3.
                map.properties.put(new Integer(key), new Integer(value));
            }
        } else if (nodeType == NODE_OBJECT) {
            BinaryDataObject object = BinaryDataObject.getInstance();
            switch (key) {
            case 1:
                object.objectType = value;
                break;
            case 2:
                object.objectName = value;
                break;
            case 3:
                object.posX = value;
                break;
            case 4:
                object.posY = value;
                break;
            case 5:
                object.width = value;
                break;
            case 6:
                object.height = value;
                break;
            case 7:
                object.basePriority = value;
                break;
            default:
                object.properties.put(new Integer(key), new Integer(value));
            }
        }
    }

    public boolean endBlock(int nodeType, int nodeId) {
        switch (nodeType) {
        case NODE_MAP:
            flushMap();
            break;
        case NODE_OBJECT:
            // The visitor gets the shared instance, which keeps these values only until the next
            // object's beginBlock resets it.
            visitor.visitObject(BinaryDataObject.getInstance());
            break;
        case NODE_TRIGGER:
            visitor.visitTrigger(new MapTrigger());
            break;
        case NODE_SCRIPT:
            visitor.visitScript(new MapScript());
            break;
        }
        return false;
    }
}
