/*
 * Lays out the given item ids as a vertical stack of Actor rows centred in the requested area,
 * with labels taken from GameText.texts. render() draws the optional extra sprite and then each
 * row and its label. update() advances the row animations and hit-tests the pointer, wraps the
 * selection with up/down, and on fire or pointer release acts according to MainScreen.state. All
 * state is static, so only one menu exists at a time.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Static, single-instance menu of stacked item rows; show() must run before render/update, and
 * hide() releases everything and unloads the Device sheet that show() loaded.
 */
public class ItemMenu
{
  /**
   * One Actor per item, indexed like items and selectedIndex.
   */
  private static Actor sprites[] = null;
  public static Actor[] extraSprites = null;
  private static int[] items = null;
  public static int selectedIndex = 0;
  private static int itemCount = 0;
  private static boolean active = false;
  public static boolean repaintNeeded = false;
  private static int itemWidth = 0;
  private static int itemHeight = 0;
  private static int rowStride = 0;
  private static int rowPadding = 0;
  private static int areaX = 0;
  private static int areaY = 0;
  private static int areaWidth = 0;
  private static int areaHeight = 0;
  public static String suffix = null;
  /**
   * Set by a pointer release in updatePointer() and consumed by update() as if fire were pressed.
   */
  public static boolean selectPressed = false;
  private static int startX = 0;
  private static int startY = 0;

  public static final void show(int argX, int argY, int argWidth, int argHeight, int[] argItems, boolean argInteractive)
  {
    if (extraSprites == null)
      extraSprites = new Actor[1];
    Device.loadSheet(1);
    // Row metrics come from frame 3 of Device.spriteSheets[1] once, and are cached until hide() zeroes
    // itemWidth; if that frame set is null they stay 0.
    if ((itemWidth == 0) && (Device.spriteSheets[1] != null))
    {
      itemWidth = Device.spriteSheets[1].frameWidth(3);
      itemHeight = Device.spriteSheets[1].frameHeight(3);
      rowPadding = itemHeight / 8;
      rowStride = itemHeight + rowPadding;
    }
    areaX = argX;
    areaY = argY;
    areaWidth = argWidth;
    areaHeight = argHeight;
    items = argItems;
    itemCount = argItems.length;
    sprites = new Actor[itemCount];
    // With argX 0, argWidth 240 and itemWidth 160 this gives 40, leaving 40 pixels on each side.
    startX = (argX + argWidth - itemWidth) / 2;
    // The stack height has no padding after the last row: with itemHeight 32, rowPadding is 4 and
    // the stride is 36, so 3 items take 104 pixels; with argY 0 and argHeight 320 the rows start
    // at 160 - 52 = 108.
    startY = (argY + argHeight) / 2 - (itemCount * (itemHeight + rowPadding) - rowPadding) / 2;
    selectedIndex = 0;
    for (int i = 0; i < itemCount; i++)
    {
      short[] p = { Actor.TYPE_ITEM_2D, (short)startX, (short)(startY + i * rowStride) };
      sprites[i] = new Actor(p);
      // Interactive rows start on frame 3, the same frame update() restores for unselected rows.
      if (argInteractive)
        sprites[i].setFrame(3);
      else
        sprites[i].setMode(0, 1);
      sprites[i].addFlags(Actor.FLAG_VISIBLE);
    }
    // Cleared on every show so a sprite from the previous menu never carries over.
    extraSprites[0] = null;
    // Identity comparison: only the exact pauseMenuIcons array omits the extra sprite.
    if (argItems != MainScreen.pauseMenuIcons)
    {
      short[] p = { Actor.TYPE_SHARED_IMAGE, 0, 0, 2 };
      extraSprites[0] = new Actor(p);
      extraSprites[0].addFlags(Actor.FLAG_VISIBLE);
    }
    suffix = "";
    selectPressed = false;
    active = true;
    // Set so the first render after show() draws the rows.
    repaintNeeded = true;
  }

  public static final void hide()
  {
    active = false;
    repaintNeeded = false;
    if (sprites != null)
    {
      for (int i = 0; i < sprites.length; i++)
      {
        sprites[i] = null;
      }
      sprites = null;
    }
    Device.unloadSheet(1);
    itemCount = 0;
    // Zeroing itemWidth makes the next show() read the row metrics again.
    itemWidth = 0;
    itemHeight = 0;
    rowStride = 0;
    rowPadding = 0;
    areaX = 0;
    areaY = 0;
    areaWidth = 0;
    areaHeight = 0;
    // Dropped here, so the next show() allocates a fresh one-slot array.
    extraSprites = null;
    items = null;
    suffix = null;
  }

  public static final void render(Graphics g)
  {
    // Because the flag is set first, the per-row check in the loop below always passes, so each
    // render draws every row.
    repaintNeeded = true;
    if (!active)
      return;
    if (extraSprites != null)
    {
      for (int i = 0; i < extraSprites.length; i++)
      {
        if (extraSprites[i] != null)
          extraSprites[i].draw(g, areaX, areaY);
      }
    }
    GameText.setFontIndex(0);
    // The clip covers exactly the stacked block computed in show(), rowStride * itemCount -
    // rowPadding pixels high.
    GameText.setClipRect(g, startX, startY, itemWidth, rowStride * itemCount - rowPadding);
    for (int i = 0; i < itemCount; i++)
    {
      if (repaintNeeded)
      {
        sprites[i].addFlags(Actor.FLAG_VISIBLE);
        sprites[i].draw(g, 0, 0);
      }
      // Only for the exact optionsIcons array: item 11 gets ": " plus the on/off text, index 0
      // when sound is on and 1 when it is off.
      if ((items == MainScreen.optionsIcons) && (items[i] == 11))
        suffix = (": " + GameText.texts[MainScreen.onOffTexts[(GameBase.isSoundOn() ? 0 : 1)]]);
      else
        suffix = "";
      GameText.drawText(GameText.texts[items[i]] + suffix, g, itemWidth, startX + itemWidth / 2, startY + i * rowStride + itemHeight / 2, 3);
    }
  }

  public static final void update()
  {
    // Cleared each tick; it becomes true again only when some row reports neither isDone() nor a
    // nonzero state.
    repaintNeeded = false;
    if (!active)
      return;
    for (int i = 0; i < itemCount; i++)
    {
      // A finished row, or one with nonzero state, is restarted: the selected row gets setMode(1,
      // -1) and the others return to frame 3.
      if ((sprites[i].isDone()) || (sprites[i].state != 0))
      {
        if (i == selectedIndex)
        {
          sprites[i].setMode(1, -1);
        }
        else
        {
          sprites[i].setFrame(3);
        }
      }
      else
      {
        if (extraSprites != null)
        {
          for (int j = 0; j < extraSprites.length; j++)
          {
            if (extraSprites[j] != null)
              extraSprites[j].addFlags(Actor.FLAG_VISIBLE);
          }
        }
        repaintNeeded = true;
      }
      sprites[i].update(0L);
    }
    updatePointer();
    // This runs once per item, but the keys are cleared after each step, so one key press steps
    // the selection only once per update.
    for (int i = 0; i < itemCount; i++)
    {
      if (MainScreen.upPressed())
      {
        // Wraps at both ends: with 3 items, up from 0 goes to 2, and down from 2 goes back to 0.
        selectedIndex = (selectedIndex == 0 ? itemCount - 1 : selectedIndex - 1);
        MainScreen.clearKeys();
      }
      else if (MainScreen.downPressed())
      {
        selectedIndex = (selectedIndex == itemCount - 1 ? 0 : selectedIndex + 1);
        MainScreen.clearKeys();
      }
      else if ((MainScreen.firePressed()) || (selectPressed))
      {
        // Cleared first so one pointer release triggers a single selection.
        selectPressed = false;
        // Each case routes the selection to a different MainScreen action; values without a case
        // only clear the keys.
        switch (MainScreen.state)
        {
        case 115:
          MainScreen.onSelectStart();
          break;
        case 8:
          MainScreen.onSelectPause();
          break;
        case 2:
          MainScreen.onSelectSoundPrompt();
          break;
        case 15:
          MainScreen.onSelectExit();
          break;
        case 4:
          MainScreen.onSelectMain();
          break;
        case 1:
          MainScreen.onSelectLanguage();
          break;
        case 14:
          // For state 14 the record store is saved with false before onSelectLoad() runs.
          MainScreen.saveRecordStore(false);
          MainScreen.onSelectLoad();
          break;
        case 6:
          MainScreen.onSelectOptions();
        }

        MainScreen.clearKeys();
      }
    }
    // For the pause menu show() leaves this slot null, so its soft keys are not reset here.
    if ((extraSprites != null) && (extraSprites[0] != null) && (extraSprites[0].hasFlag(Actor.FLAG_VISIBLE)))
      MainScreen.resetSoftKeys();
  }

  public static final void updatePointer()
  {
    // Rows are separated by rowPadding, so at most one rectangle matches a point; a press only
    // moves the selection, while a release also requests the action.
    for (int i = 0; i < itemCount; i++)
    {
      if (MainScreen.pointerPressedIn(startX, startY + i * rowStride, itemWidth, itemHeight))
        selectedIndex = i;
      if (MainScreen.pointerReleasedIn(startX, startY + i * rowStride, itemWidth, itemHeight))
      {
        selectPressed = true;
        MainScreen.clearPointer();
      }
    }
  }

  /**
   * The same array reference passed to show(), or null after hide().
   */
  public static final int[] getItems()
  {
    return items;
  }
}
