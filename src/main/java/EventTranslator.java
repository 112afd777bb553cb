/*
 * Loads one level's spawn, command and limit settings by acting as the handler that a NodeParser
 * calls back with beginBlock, readItem and endBlock, turning each block into Device calls or
 * Command objects. reset clears the shared progress tracker, the Device limits and this object's
 * buffers, then runs the parse. Fields set in one callback are read in later ones: beginBlock
 * fixes mode, the current tag-28 parameters and pendingCommand, readItem fills them, and endBlock
 * emits them. When the tag-21 block whose id equals levelIndex + 1 closes, slot kinds that no
 * group-1 entry named are filled in from Tables, and the hint bounds are sent if the first bound
 * was set.
 */
import java.io.IOException;
import java.util.Vector;

public class EventTranslator implements ParseHandler {
  private ListenerGroup controller = Device.progressTracker;
  /**
   * Command opened by the latest tag 23–26 block; dispatchPair fills it and ignores items while it
   * is null.
   */
  private Command pendingCommand = null;
  /**
   * Set only by tag 30 (20) and tag 29 (29) blocks; until then it is 0, which sendEvent treats as
   * group 1.
   */
  private int mode;
  private int slotCode;
  private int period;
  private int limit;
  private int[] rawValues = new int[4];
  /**
   * Boxed slot indexes sent to group 1, checked by publishMissing so that table defaults do not
   * duplicate them.
   */
  private Vector presentKinds = new Vector();
  // Half-built key pair, shared by all instances; -1 marks an empty half.
  private static final int[] pendingPair;
  /**
   * True after a key-20 item whose value is a single key, so that the next key-10 item is dropped.
   */
  private boolean pendingSingleKey = false;

  /**
   * Everything is cleared before the parse because the parse callbacks only add to the tracker,
   * presentKinds and Device. On IOException the error is logged and the method returns with that
   * cleared state.
   */
  public final void reset() {
    this.controller = Device.progressTracker;
    this.pendingCommand = null;
    this.controller.clear();
    Device.setTimeLeft(-99L);
    Device.setMoveLimit(-99);
    EventTranslator.pendingPair[0] = -1;
    EventTranslator.pendingPair[1] = -1;
    this.presentKinds.removeAllElements();
    // -1 marks an unset bound; endBlock only calls updateHintRect once rawValues[0] is non-negative.
    this.rawValues[0] = -1;
    this.rawValues[1] = -1;
    this.rawValues[2] = -1;
    this.rawValues[3] = -1;
    try {
      NodeParser binaryParser = new NodeParser();
      binaryParser.open("/5", this.resolveBase(Device.levelIndex));
      binaryParser.parseNode(this);
      binaryParser.shutdown();
    } catch (IOException ioex) {
      GameText.logError("reset", "parse binary", ioex);
      return;
    }
  }

  private int resolveBase(int kind) {
    return 70;
  }

  // Maps a raw key pair onto slot kinds; out[0] gets the first, out[1] the second.
  private static final void mapKeys(int primary, int secondary, int[] out) {
    int mappedSecond = -1;
    int mappedFirst = -1;
    switch (primary) {
      case 13: {
        mappedFirst = 6;
        break;
      }
      case 19: {
        mappedFirst = 8;
        break;
      }
      case 17: {
        mappedFirst = 7;
        break;
      }
      case 11: {
        mappedSecond = 5;
        break;
      }
      case 14: {
        mappedSecond = 3;
        break;
      }
      case 15: {
        mappedSecond = 4;
        break;
      }
      case 12: {
        mappedSecond = 1;
        break;
      }
    }
    if (!isSingleKey(primary)) {
      switch (secondary) {
        case 3: {
          mappedFirst = 2;
          break;
        }
        case 2: {
          mappedFirst = 1;
          break;
        }
        case 1: {
          mappedFirst = 0;
          break;
        }
        case 6: {
          mappedFirst = 5;
          break;
        }
        case 5: {
          mappedFirst = 4;
          break;
        }
        case 4: {
          mappedFirst = 3;
          break;
        }
      }
    }
    out[0] = mappedFirst;
    out[1] = mappedSecond;
  }

  /**
   * Codes 1–6 map to slots 0–5 and 19 maps to 8; any other code gives -1.
   */
  private static int mapSlot(final int code) {
    int slot = -1;
    switch (code) {
      case 3: {
        slot = 2;
        break;
      }
      case 2: {
        slot = 1;
        break;
      }
      case 1: {
        slot = 0;
        break;
      }
      case 6: {
        slot = 5;
        break;
      }
      case 5: {
        slot = 4;
        break;
      }
      case 4: {
        slot = 3;
        break;
      }
      case 19: {
        slot = 8;
        break;
      }
    }
    return slot;
  }

  /**
   * A negative max becomes Integer.MAX_VALUE; for example (29, 3, 500, -1) adds a group 1 entry
   * for slot 2 with period 500 and no cap.
   */
  private void sendEvent(final int eventMode, final int slotCode, final int value, final int max) {
    final int group = (eventMode == 20) ? 0 : 1;
    final int slot = mapSlot(slotCode);
    Device.addSpawnerEntry(group, slot, value, (max >= 0) ? max : Integer.MAX_VALUE);
    if (group == 1) {
      this.presentKinds.addElement(new Integer(slot));
    }
  }

  private void sendSimple(final int eventMode, final int value) {
    Device.setupSpawner((eventMode == 20) ? 0 : 1, value, false);
  }

  private static int mapSpecial(final int code) {
    int result = -1;
    switch (code) {
      case 37: {
        result = 10;
        break;
      }
      case 35: {
        result = 9;
        break;
      }
      case 38: {
        result = 8;
        break;
      }
      case 34: {
        result = 7;
        break;
      }
      case 33: {
        result = 6;
        break;
      }
      case 32: {
        result = 4;
        break;
      }
      case 39: {
        result = 5;
        break;
      }
    }
    return result;
  }

  public boolean beginBlock(final int tag, final int id, final int arg, final int value) {
    // A tag-21 block is accepted only when its id is levelIndex + 1, e.g. id 4 for level index 3.
    // Every other block returns true.
    if (tag == 21 && Device.levelIndex + 1 != id) {
      return false;
    }
    int commandType = -1;
    switch (tag) {
      case 30: {
        this.mode = 20;
        this.sendSimple(this.mode, value);
        break;
      }
      case 29: {
        this.mode = 29;
        this.sendSimple(this.mode, value);
        break;
      }
      case 28: {
        // Zeroing the fields lets a tag-28 block without some items still emit a defined entry in
        // endBlock.
        this.period = (this.slotCode = (this.limit = 0));
        break;
      }
      case 26: {
        commandType = 0;
        break;
      }
      case 25: {
        commandType = 1;
        break;
      }
      case 24: {
        commandType = 3;
        break;
      }
      case 23: {
        commandType = 2;
        break;
      }
    }
    if (commandType != -1) {
      this.controller.add(this.pendingCommand = new Command(commandType));
    }
    return true;
  }

  public boolean endBlock(final int tag, final int id) {
    switch (tag) {
      // Only a tag-21 block returns true here; a tag-28 block and any other tag return false.
      case 21: {
        if (Device.hasSpawner(1)) {
          this.publishMissing();
        }
        if (this.rawValues[0] >= 0) {
          Device.updateHintRect(this.rawValues);
        }
        return true;
      }
      case 28: {
        this.sendEvent(this.mode, this.slotCode, this.period, this.limit);
        break;
      }
    }
    return false;
  }

  public void readItem(final int tag, final int key, final int value) {
    switch (tag) {
      case 21: {
        this.applyAttribute(key, value);
        break;
      }
      case 28: {
        this.storeParam(key, value);
        break;
      }
      case 23:
      case 24:
      case 25:
      case 26:
      case 18: {
        this.dispatchPair(key, value);
        break;
      }
    }
  }

  private void storeParam(final int key, final int value) {
    switch (key) {
      case 8: {
        this.slotCode = value;
        break;
      }
      case 7: {
        this.period = value;
        break;
      }
      case 27: {
        // A limit of -1 is stored as Integer.MAX_VALUE; sendEvent keeps it, as it is not negative.
        this.limit = ((value == -1) ? Integer.MAX_VALUE : value);
        break;
      }
    }
  }

  private static boolean isSingleKey(final int code) {
    return code == 13 || code == 19 || code == 17 || code == 11;
  }

  /**
   * For types 1 and 2, key 20 gives the primary and key 10 the secondary, in either order. A pair
   * is added once both are present, or at once for a single-key primary. Example: key 20 = 13 adds
   * (6, -1) right away, and a following key 10 is dropped.
   */
  private void dispatchPair(final int key, final int value) {
    if (this.pendingCommand == null) {
      return;
    }
    switch (this.pendingCommand.getType()) {
      case 2:
      case 1: {
        if (key == 20) {
          EventTranslator.pendingPair[0] = value;
          this.pendingSingleKey = isSingleKey(value);
          if (EventTranslator.pendingPair[1] != -1 || this.pendingSingleKey) {
            mapKeys(EventTranslator.pendingPair[0], EventTranslator.pendingPair[1], EventTranslator.pendingPair);
            this.pendingCommand.addPair(EventTranslator.pendingPair[0], EventTranslator.pendingPair[1]);
            // Both halves are set back to -1 so that the next pair starts empty.
            EventTranslator.pendingPair[0] = (EventTranslator.pendingPair[1] = -1);
            break;
          }
          break;
        } else if (key == 10) {
          if (!this.pendingSingleKey) {
            EventTranslator.pendingPair[1] = value;
            if (EventTranslator.pendingPair[0] != -1) {
              mapKeys(EventTranslator.pendingPair[0], EventTranslator.pendingPair[1], EventTranslator.pendingPair);
              this.pendingCommand.addPair(EventTranslator.pendingPair[0], EventTranslator.pendingPair[1]);
              EventTranslator.pendingPair[0] = (EventTranslator.pendingPair[1] = -1);
            }
          }
          // Cleared after each key-10 item, so only the secondary right after a single-key primary
          // is dropped.
          this.pendingSingleKey = false;
          break;
        } else if (key == 27) {
          this.pendingCommand.setValue(value);
          break;
        }
        break;
      }
      case 3: {
        if (key == 27) {
          this.pendingCommand.setValue(value);
        }
        break;
      }
      case 0: {
        if (key == 27) {
          this.pendingCommand.setAmount(value);
          break;
        }
        break;
      }
    }
  }

  private void applyAttribute(final int key, final int value) {
    switch (key) {
      case 42: {
        this.rawValues[0] = value;
        break;
      }
      case 41: {
        this.rawValues[1] = value;
        break;
      }
      case 44: {
        this.rawValues[2] = value;
        break;
      }
      case 43: {
        this.rawValues[3] = value;
        break;
      }
      case 31: {
        // The value is multiplied by 1000, so 30 becomes 30000; -1 becomes -99, the value reset
        // uses.
        Device.setTimeLeft(((value == -1) ? -99L : (value * 1000)));
        break;
      }
      case 22: {
        Device.setMoveLimit((value == -1) ? -99 : value);
        break;
      }
      case 36: {
        // Codes outside mapSpecial's cases select -1.
        Device.setSelectedItem(mapSpecial(value));
        break;
      }
    }
  }

  private void publishMissing() {
    // Lookup uses Integer equality, so each table kind whose value no group-1 entry used gets an
    // entry with its period and count from the same index.
    for (int length = Tables.kinds.length, i = 0; i < length; ++i) {
      if (this.presentKinds.indexOf(new Integer(Tables.kinds[i])) < 0) {
        Device.addSpawnerEntry(1, Tables.kinds[i], Tables.periods[i], Tables.counts[i]);
      }
    }
  }

  static {
    // Elements start at 0 until reset sets them to -1.
    pendingPair = new int[2];
  }
}
