import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor extends SoundPlayer
{
    // Type constants
    public static final int   TYPE_ITEM_2D     = 1;
    public static final int   TYPE_PIECE      = 2;
    public static final int   TYPE_CURSOR   = 3;
    public static final int   TYPE_IMAGE        = 5;
    public static final int   TYPE_ANIMATION    = 6;
    public static final int   TYPE_TEXT         = 7;
    public static final int   TYPE_SHARED_IMAGE       = 8;
    public static final int   TYPE_LABEL      = 9;
    public static final int   TYPE_POINT   = 11;
    public static final int   TYPE_FILL       = 100;
    public static final int   TYPE_SHEET_SPRITE      = 101;
    public static final int   TYPE_HEALTH_BAR  = 102;
    public static final int   TYPE_SPECIAL_PIECE = 104;
    public static final int   TYPE_OWN_IMAGE      = 105;
    public static final int   TYPE_ANIMATED_STRIP = 106;
    public static final int   TYPE_HINT_CURSOR         = 107;
    public static final int   TYPE_SWAP_MARKER        = 108;
    public static final int   TYPE_GROUP = 109;

    // Flag bits
    public static final int   FLAG_HIDDEN       = 64;
    public static final int   FLAG_VISIBLE      = 256;
    public static final int   FLAG_REMOVE = 512;

    // Colours for TYPE_POINT points, selected by colorIndex
    public static final int[] palette = {16187136, 16711680, 16711935, 65280, 255};

    // Runtime state
    private int spriteFrame = -1; // Active sprite frame; -1 = not in frame mode
    private int             mode        = 0;    // Animation mode last passed to setMode
    private int             flags       = 0;    // Runtime flags for this instance

    public int paletteIndex = -1;      // Strip variant applied before drawing (-1 = none)
    public int colorIndex = -1; // Palette/colour index (-1 = none)

    // Fill rectangle fields for TYPE_FILL
    private int fillColor  = 0;   // RGB colour for fill drawing
    private int fillWidth = 0;   // Fill rectangle width
    private int fillHeight = 0;  // Fill rectangle height
    public int posX    = 0;   // Current X position
    public int posY    = 0;   // Current Y position
    private static int nextId = 0;
    public int textHeight  = 0;   // Height of the text area
    public int textWidth  = 0;  // Width of the text area
    public int textId  = 0;   // Text ID from GameText (-1 = use the text buffer)
    public int align = 0;  // Alignment flags for text and digit display

    // Font index for TYPE_LABEL
    public int fontIndex = 0;

    private int   clipX    = 0;   // Clip rectangle applied in draw
    private int   clipY    = 0;
    private int   clipWidth  = 240;
    private int   clipHeight  = 320;
    private final int[]    cellCoords   = new int[4]; // Reusable buffer for cell and bounds results

    private Vector          children;     // Child actors for TYPE_GROUP

    public Command parent;
    public int subType;       // Sub type selecting the move animations
    public int targetType;     // Target kind selecting the move animations (-1 = none)
    public int targetX = -1;       // Pending target set by faceTarget (-1 = none)
    public int targetY = -1;

    public int speed = 1; // Movement speed in px per update
    public int      steps   = 0;    // Remaining move steps
    public long    timer       = 0;    // Life time (ms); >0 means the actor expires
    public boolean active      = true; // false when life time expires (timer > 0)
    public int      kind        = 0;    // TYPE_* constant; determines rendering and update behaviour
    public int      index = 0;    // Sequential ID assigned at construction time
    public boolean  done    = false;    // True once the move has finished
    public int      variant = 0;    // Variant for TYPE_ANIMATED_STRIP animation selection
    public Actor[]        parts       = null;
    public Vector           items       = null;
    public int        extra           = 0;
    public int      limit       = 10;
    public boolean  flag        = false;
    public int     state       = -1;   // Initial animation id passed to setMode (-1 = none)
    public ImageStrip sprite;
    public Image image;
    public static Image sharedImage;

    public StringBuffer text   = new StringBuffer(50);
    public int[]          charMap   = null;

    // ====================================================================
    //  Construction
    // ====================================================================

    /**
     * Blank constructor.
     */
    public Actor() {}

    public Actor( short[] data )
    {
      setup(data);
    }

    // ====================================================================
    //  Initialisation
    // ====================================================================

    /**
     * Full initialisation from a data row.
     *
     * Data format:
     *   [0] type       - TYPE_* constant
     *   [1] x          - X position
     *   [2] y          - Y position
     *   [3..5]         - per-type arguments
     */
    public void setup( short[] data )
    {
        kind       = data[0];

        // Ids come from one static counter, so each setup call, even on an existing actor, takes a
        // new id.
        index       = nextId++;

        destX           = data[1];
        destY        = data[2];

        posX     = destX;
        posY     = destY;

        sprite          = null;
        state           = -1;
        spriteFrame     = -1;
        mode            = -1;
        paletteIndex         = -1;
        timer           = 0;
        active          = true;
        // Default speed is half a cell per update; types below override it.
        speed    = (Device.cellWidth / 2);

        switch ( kind )
        {
            case TYPE_ITEM_2D:
                Device.loadSheet(1);
                sprite = Device.spriteSheets[1];
                break;

            case TYPE_PIECE:
                Device.loadSheet(3);
                sprite = Device.spriteSheets[3];
                spriteFrame        = 0;
                subType          = data[3];
                targetType      = -1;
                speed  = (Device.cellWidth * 3) / 4;
                done              = false;
                break;

            case TYPE_CURSOR:
                Device.loadSheet(6);
                sprite = Device.spriteSheets[6];
                parts       = new Actor[2];
                state      = 7;
                spriteFrame        = 0;
                mode       = -1;
                speed = Device.cellWidth / 2;
                break;

            case TYPE_IMAGE:
            {
                Device.loadSheet( 0 );
                sprite  = Device.spriteSheets[0];
                break;
            }

            case TYPE_ANIMATION:
            {
                Device.loadSheet(2);
                sprite = Device.spriteSheets[2];

                setFrame(data[3]);
                break;
            }

            case TYPE_TEXT:
            {
                textWidth = data[3];
                textHeight = data[4];
                textId = data[5]; // Text ID (-1 for no text)

                String dialogText = "";
                // textId -1 opens the dialog with an empty string.
                if ( textId != -1 )
                {
                    dialogText = GameText.getText( textId );
                }
                GameText.showDialog( dialogText, textWidth, textHeight, destX, destY );
                break;
            }

            case TYPE_SHARED_IMAGE:
                // The first TYPE_SHARED_IMAGE actor loads the image and all later ones reuse it, so
                // data[3] of later rows is ignored.
                if (sharedImage == null) {
                    image = GameText.loadImage( "/2", data[3] );
                    sharedImage = image;
                } else {
                    image = sharedImage;
                }
                addFlags( FLAG_VISIBLE );
                break;

            case TYPE_LABEL:
                align = data[3];
                fontIndex = data[4];
                textId       = data[5];
                break;
            // Case 12 raises the destination by half a cell and moves 1 px per tick, then falls
            // through to share the strip 4 setup of the other digit types.
            case 12:
                destY -= Device.cellHeight / 2;
                speed = 1;
            // Types 10 and 12 to 17 are numeric displays drawn glyph by glyph from text through
            // charMap.
            case 10:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                Device.loadSheet(4);
                sprite = Device.spriteSheets[4];
                align = data[3];
                break;

            case TYPE_POINT:
                colorIndex  = data[3];
                speed = (Device.cellWidth / 2);
                break;
            case TYPE_FILL:
                fillWidth       = data[3];
                fillHeight      = data[4];
                fillColor      = 0;
                speed = 6;
                break;

            case TYPE_SHEET_SPRITE:
            {
                Device.loadSheet( data[3] );
                sprite  = Device.spriteSheets[ data[ 3 ] ];
                break;
            }

            case TYPE_HEALTH_BAR:
            {
                Device.loadSheet( 5 );
                sprite  = Device.spriteSheets[5];
                state     = -1;
                mode      = -1;
                break;
            }

            case TYPE_SPECIAL_PIECE:
                Device.loadSheet(3);
                sprite = Device.spriteSheets[3];
                spriteFrame        = 0;
                subType          = data[3];
                targetType      = data[4];
                speed  = (Device.cellWidth * 3) / 4;
                done              = false;
                break;

            case TYPE_OWN_IMAGE:
                image = GameText.loadImage( "/2", data[3] );
                addFlags( FLAG_VISIBLE );
                break;

            case TYPE_ANIMATED_STRIP:
                Device.loadSheet(6);
                sprite = Device.spriteSheets[6];
                variant  = data[3];
                break;

            case TYPE_HINT_CURSOR:
                Device.loadSheet(6);
                sprite = Device.spriteSheets[6];
                break;

            case TYPE_SWAP_MARKER:
            {
                Device.loadSheet(6);
                sprite = Device.spriteSheets[6];
                state = 8;
                spriteFrame = 0;
                mode = -1;
                break;
            }

            case TYPE_GROUP:
                children = new Vector();
                break;

            default:
                break;
        }

        // Sprite setup runs after the switch so each type can choose the strip, state and mode
        // first; movable types then start their move animation immediately.
        if ( sprite != null )
        {
            setSprite(sprite);
            setMode( state, mode);
            if ( kind == TYPE_PIECE || kind == TYPE_SPECIAL_PIECE )
            {
                startMove();
            }
        }

        // Every actor starts visible so it is drawn on the first frame, including types with no
        // sprite.
        addFlags( FLAG_VISIBLE );
    }

    // ====================================================================
    //  Positioning
    // ====================================================================

    /** Sets both destination and position to the same value. Used for initial placement. */
    public void setPosition( int px, int py )
    {
        destX    = px;
        posX    = px;
        destY     = py;
        posY    = py;
    }

    // ====================================================================
    //  Rendering
    // ====================================================================

    /** Renders this actor's sprite at explicit (px,py) without modifying position. */
    public void drawAt( Graphics g, int px, int py )
    {
        // A running animation takes priority; the static spriteFrame is drawn only when no
        // animation is active.
        if (getSprite() != null && getAnim() >= 0) {
            int oldx = destX, oldy = destY;
            destX = px; destY = py;
            drawCurrent();
            destX = oldx; destY = oldy;
        } else if (spriteFrame >= 0) {
            sprite.drawFrame(g, spriteFrame, px, py, flags, 0, 0, false);
        }
    }

    /**
     * Renders this actor at its current position.
     * Skips if hidden (FLAG_HIDDEN) or not marked visible (FLAG_VISIBLE not set).
     *
     * @param  g        Graphics context.
     * @param  scrollX  Horizontal offset.
     * @param  scrollY  Vertical offset.
     */
    public void draw( Graphics g, int scrollX, int scrollY )
    {
        if ( hasFlag( FLAG_HIDDEN ) || !hasFlag( FLAG_VISIBLE ) )
        {
            return;
        }

        // The destination is used unless the actor is mid-move, in which case the interpolated pos
        // values are drawn.
        int drawX    = destX;
        int drawY    = destY;

        // Use the interpolated position while moving
        if ( posX != destX ) drawX = posX;
        if ( posY != destY ) drawY = posY;

        // Restrict drawing to the clip rectangle
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        switch ( kind )
        {
            case TYPE_IMAGE:
            {
                break;
            }

            case TYPE_TEXT:
            {
                GameText.setFontIndex( 0 );
                if (GameText.updateDialog()) {
                    String text = "";
                    if (textId != -1) {
                        text = GameText.getText(textId);
                    } else {
                        text = this.text.toString();
                    }
                    GameText.drawDialogWithImage(text, g, null, 0);
                }
                return;
            }

            case TYPE_OWN_IMAGE:
            case TYPE_SHARED_IMAGE:
            {
                if ( image != null )
                {
                    // Images draw at the destination and ignore the scroll offsets.
                    g.drawImage( image, destX, destY, 0 );
                }
                clearFlags( FLAG_VISIBLE );
                return;
            }

            case TYPE_LABEL:
            {
                if (textId >= 0)
                {
                    text.delete(0, text.length());
                    text.append(GameText.getText(textId));
                }
                GameText.setFontIndex( fontIndex );
                GameText.drawText(text.toString(), g, 240, posX, posY, align);
                return;
            }
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            {
                int totalW = 0, maxH = 0;

                // First pass only measures the string so the alignment offsets can be applied
                // before any glyph is drawn; both passes must skip the same characters or the
                // offsets drift.
                for ( int i = 0; i < text.length(); i++ )
                {
                  // A failing glyph lookup or frame size query skips that character instead of
                  // aborting the whole string.
                  try {
                    int glyph    = glyphIndex( text.charAt( i ) );
                    if ( glyph >= 0 )
                    {
                        setFrame(glyph);
                        int w    = getSprite().frameWidth(glyph);
                        int h  = getSprite().frameHeight(glyph);

                        totalW += w;
                        if ( h > maxH )
                        {
                            maxH = h;
                        }
                    }
                  } catch (Exception e) {}
                }

                // Vertical alignment: BOTTOM shifts up by the full height, VCENTER by half of it
                if ( ( align & Graphics.BOTTOM ) != 0 )
                {
                  scrollY -= maxH;
                } else if ( ( align & Graphics.VCENTER ) != 0 )
                  scrollY -= ( maxH >> 1 );

                // Horizontal alignment: RIGHT shifts left by the full width, HCENTER by half of it
                if ( ( align & Graphics.RIGHT ) != 0 )
                  scrollX -= totalW;
                else
                if ( ( align & Graphics.HCENTER ) != 0 )
                  scrollX -= ( totalW >> 1 );

                int drawptr = 0;
                for ( int i = 0; i < text.length(); i++ )
                {
                  try {
                    int glyph = glyphIndex( text.charAt( i ) );
                    if ( glyph >= 0 )
                    {
                        setFrame(glyph);
                        // drawAt temporarily swaps destX/destY, so each glyph is drawn at its own
                        // offset without moving the actor.
                        drawAt(g, drawX + scrollX + drawptr, drawY + scrollY);
                        int w    = getSprite().frameWidth(glyph);
                        drawptr += w;
                    }
                  } catch (Exception e) {}
                }
                // Digit text, images and fills draw once per visibility mark; they reappear only
                // after something sets FLAG_VISIBLE again.
                clearFlags( FLAG_VISIBLE );
                return;
            }

            case TYPE_POINT:
            {
                // colorIndex must be 0 to 4 for the five palette entries; -1 or larger values
                // throw.
                g.setColor( palette[ colorIndex ] );
                g.drawLine( destX, destY, destX, destY );
                return;
            }

            case TYPE_FILL:
            {
                GameText.setClipRect( g, drawX + scrollX, drawY + scrollY, fillWidth, fillHeight );
                g.setColor( fillColor );
                g.fillRect( drawX + scrollX, drawY + scrollY, fillWidth, fillHeight );
                clearFlags( FLAG_VISIBLE );
                return;
            }

            case TYPE_GROUP:
            {
                // Children are forced visible each frame so the container draws them even after
                // they cleared their own flag.
                int count = children.size();
                for( int i=0; i < count; i++ )
                {
                  Actor actor = (Actor)children.elementAt(i);
                  actor.addFlags(FLAG_VISIBLE);
                  actor.draw(g, scrollX, scrollY);
                }
                return;
            }

            case TYPE_SHEET_SPRITE:
            case TYPE_ANIMATED_STRIP:
            case TYPE_HINT_CURSOR:
            case TYPE_SWAP_MARKER:
                break;
          }

        // All remaining types draw the current sprite frame

        ImageStrip s = getSprite();
        if ( s == null )
        {
            return;
        }

        // paletteIndex -1 is passed through too, so each draw resets the strip variant.
        s.setVariant( paletteIndex );

        if ( colorIndex >= 0 )
        {
            s.setColor( colorIndex );
        }

        drawAt( g, drawX + scrollX, drawY + scrollY );
        clearFlags( FLAG_VISIBLE );
    }

    // ====================================================================
    //  Update
    // ====================================================================

    /**
     * Advances this actor's state for one game tick. Movement is type-dependent:
     *
     *   TYPE_PIECE / TYPE_SPECIAL_PIECE: moves toward the destination. On arrival (isDone()):
     *     if steps>0 restarts the move animation, else clears done, refreshes the target
     *     cells for target types 6 and 7 and sets FLAG_REMOVE.
     *
     *   TYPE_POINT: moves down by 3 px and wraps to the top below y=320.
     *
     *   Other types: continuous interpolation every tick.
     */
    public void update( long deltaTimeMs )
    {
        // Per-type movement
        switch ( kind )
        {
            case TYPE_PIECE:
            case TYPE_SPECIAL_PIECE:
            {
                moveTowardTarget( speed );

                if ( isDone() )
                {
                    // While steps remain the move animation restarts; the last arrival clears
                    // done, refreshes the cells for target types 6 and 7, then asks for removal.
                    if (steps > 0) {
                        startMove();
                    } else {
                        done = false;
                        switch (targetType)
                        {
                            case 6:
                                // Target type 6 refreshes its cell and the cells directly above
                                // and below; type 7 only its own cell.
                                Device.screenToCell( destX, destY, cellCoords );
                                Device.explodeLine( cellCoords[0], cellCoords[1], true, true );
                                Device.explodeLine( cellCoords[0], cellCoords[1] - 1, true, true );
                                Device.explodeLine( cellCoords[0], cellCoords[1] + 1, true, true );
                                break;

                            case 7:
                                Device.screenToCell( destX, destY, cellCoords );
                                Device.explodeLine( cellCoords[0], cellCoords[1], true, true );
                                break;

                        }
                        addFlags( FLAG_REMOVE );
                        // Clearing targetType makes a repeated arrival skip the cell refresh.
                        targetType = -1;
                    }
                }
                break;
            }

            // Falls through on purpose: after stepping down 3 px (wrapping to 0 past y 320), the
            // point also runs the shared moveTowardTarget. setPosition sets both position and
            // destination, so that call returns at once.
            case TYPE_POINT:
                setPosition( destX, destY+3 );
                if ( destY > 320 )
                  setPosition( destX, 0 );

            case TYPE_CURSOR:
            case 12:
            case TYPE_FILL:
            default:
                moveTowardTarget( speed );
                break;

            case TYPE_GROUP:
            {
                int count = children.size();
                for( int i=0; i < count; i++ )
                {
                  Actor actor = (Actor)children.elementAt(i);
                  actor.update( deltaTimeMs );
                }
                break;
            }
        }

        // The animation only advances when flag 0x10 is clear and a sprite is set
        if ( ( flags & 0x10 ) != 0 || sprite == null )
            return;

        updateAnimation();

        // The timer counts down only while it is positive; 0 means no expiry, and an actor becomes
        // inactive on the tick it reaches zero or below.
        if (timer > 0 && (timer -= deltaTimeMs) <= 0)
            active = false;
    }

    /**
     * Advances the current animation and marks its bounds for repainting.
     */
    public void updateAnimation()
    {
        if ( getSprite() == null || getAnim() < 0 )
        {
            return;
        }

        advanceAnim();

        // Zeroing first means a sprite that writes no bounds marks an empty area rather than the
        // previous rectangle.
        cellCoords[0] = cellCoords[1] = cellCoords[2] = cellCoords[3] = 0; // clear stale coords
        sprite.getAnimBounds( cellCoords, getAnim(), getAnimFrame(), destX, destY, flags );
        Device.offsetViewport( cellCoords );
        addFlags( FLAG_VISIBLE );
    }

    // ====================================================================
    //  Queries
    // ====================================================================

    public boolean isDone()
    {
        return isFinished( false );
    }

    /** True when there is no animation, it has finished, or (with idle set) the mode is -1. */
    public boolean isFinished(boolean idle)
    {
        // With idle true, mode -1 also counts as finished even while an animation is running.
        return getAnim() < 0 || isAnimFinished() || (idle && mode == -1);
    }

    /**
     * Starts or changes the sprite animation.
     * @param state   Animation id
     * @param newMode Animation mode
     */
    public void setMode( int state, int newMode )
    {
        mode = newMode;
        super.setMode(state, newMode);
    }

    public void setFrame( int frameIndex )
    {
        spriteFrame = frameIndex;
        if (getSprite() != null) {
            // playAnim(-1) stops the animation so drawAt falls back to spriteFrame.
            playAnim(-1); // cancel any running animation so frame takes effect immediately
        }
    }

    public void addFlags( int flagMask )
    {
        flags |= flagMask;
    }

    public void clearFlags( int flagMask )
    {
        flags &= ~flagMask;
    }

    public boolean hasFlag( int flagMask )
    {
        return ( flags & flagMask ) != 0;
    }

    public void setFillColor( int value )
    {
        fillColor = value;
    }

    public int direction = 0; // Facing direction (-1 = none), set by faceTarget or the caller

    public void setDirection( int dir )
    {
        direction = dir;
    }

    // Turns toward a target without moving
    public void faceTarget( int x, int y )
    {
        targetX = x;
        targetY = y;

        // Directions: 0 up, 1 down, 2 left, 3 right, 4 up-left, 5 up-right, 6 down-left, 7
        // down-right; -1 when the target is the current position.
        if (posY < y) {
            // Target is below
            if (posX < x) {
                direction = 7;
            } else if (posX > x) {
                direction = 6;
            } else {
                direction = 1;
            }
        } else if (posY > y) {
            // Target is above
            if (posX < x) {
                direction = 5;
            } else if (posX > x) {
                direction = 4;
            } else {
                direction = 0;
            }
        } else {
            // Target is same height
            if (posX < x) {
                direction = 3;
            } else if (posX > x) {
                direction = 2;
            } else {
                direction = -1;
            }
        }
    }

    public void moveTowardTarget(int speed) {
        if ( destX == posX && destY == posY )
            return;

        // A switch button with a pending target jumps straight to its destination
        if (((targetX != -1) && (targetY != -1)) && kind == TYPE_CURSOR) {
            Device.setFullViewport((posX-((Device.cellWidth/2))), (posY-((Device.cellWidth/2))),
                                (posX+Device.cellWidth+Device.cellGap*0), (posY+Device.cellHeight+Device.cellGap*0) );
            posX    = destX;
            posY   = destY;
            targetX = -1;
            targetY = -1;
            addFlags( FLAG_VISIBLE );
            return;
        }

        // Vertical
        if ( destY < posY )
        {
            // Each axis moves at most speed px and clamps at the destination, so it never
            // overshoots; diagonal moves step both axes in one call.
            posY    -= speed;
            if ( posY < destY )
            {
                posY      = destY;
            }
            // Only movable and switch actors mark their dirty area while moving; the rectangles
            // are stretched toward where the actor came from so the old image is erased.
            if (kind == TYPE_PIECE || kind == TYPE_CURSOR || kind == TYPE_SPECIAL_PIECE)
              Device.setFullViewport((posX), (posY),
                                (posX+Device.cellWidth+Device.cellGap*0), (posY+((3*Device.cellHeight)
                                    +Device.cellGap*0)/2) );
        }
        if ( destY > posY )
        {
            posY    += speed;
            if ( posY > destY )
            {
                posY      = destY;
            }
            if (kind == TYPE_PIECE || kind == TYPE_CURSOR || kind == TYPE_SPECIAL_PIECE)
              Device.setFullViewport((posX), (posY-(Device.cellHeight/2)),
                                (posX+Device.cellWidth+Device.cellGap*0), (posY+Device.cellHeight+Device.cellGap*0) );
        }

        // Horizontal
        if ( destX < posX )
        {
            posX   -= speed;
            if ( posX < destX )
            {
                posX     = destX;
            }
            if (kind == TYPE_PIECE || kind == TYPE_CURSOR || kind == TYPE_SPECIAL_PIECE)
              Device.setFullViewport((posX), (posY),
                                (posX+((3*Device.cellWidth)/2)), (posY+Device.cellHeight+Device.cellGap*0) );
        }
        if ( destX > posX )
        {
            posX   += speed;
            if ( posX > destX )
            {
                posX     = destX;
            }
            if (kind == TYPE_PIECE || kind == TYPE_CURSOR || kind == TYPE_SPECIAL_PIECE)
              Device.setFullViewport((posX-(Device.cellWidth/2)), (posY),
                                (posX+Device.cellWidth+Device.cellGap*0), (posY+Device.cellHeight+Device.cellGap*0) );
        }

        addFlags( FLAG_VISIBLE );
    }

    public boolean atTarget()
    {
        return destX == posX && destY == posY;
    }

    // Fills and returns the bounds of the current animation frame or static frame
    public int[] getCoords() {
        // Reuses cellCoords, so the returned array is overwritten by the next bounds or cell
        // query.
        if (getAnim() >= 0) {
            sprite.getAnimBounds(cellCoords, getAnim(), getAnimFrame(), destX, destY, flags);
        } else if (spriteFrame >= 0) {
            sprite.getFrameBounds(cellCoords, spriteFrame, destX, destY, flags);
        }
        return cellCoords;
    }
    public void setClip( int x, int y, int w, int h )
    {
        clipX   = x;
        clipY   = y;
        clipWidth     = w;
        clipHeight   = h;
    }

    public void setSprite( ImageStrip sprite )
    {
        this.sprite = sprite;
        super.setSprite(sprite);
    }

    // Sub type → move animation
    private void playSubtypeAnim() {
        int animId = -1;
        paletteIndex  = -1;
        setSprite(Device.spriteSheets[3]);

        switch (subType) {
            case 0: animId = 0;  break;
            case 1: animId = 1;  break;
            case 2: animId = 2;  break;
            case 3: animId = 3;  break;
            case 4: animId = 4;  break;
            case 5: animId = 5;  break;
            case 6: animId = 22; break;
            case 7: animId = 18; break;
            case 8: animId = 64; break;
        }
        playAnim(animId);
    }
    private void playSubtypeStopAnim() {
        int animId = -1;
        paletteIndex  = -1;
        setSprite(Device.spriteSheets[3]);
        switch (subType) {
            case 0: animId = 0;  break;
            case 1: animId = 1;  break;
            case 2: animId = 2;  break;
            case 3: animId = 3;  break;
            case 4: animId = 4;  break;
            case 5: animId = 5;  break;
            case 6: animId = 22; break;
            case 7: animId = 18; break;
            case 8: animId = 64; break;
        }
        playAnim(animId);
    }

    // Sub type → one-shot arrival animation; always requests removal
    private boolean setSubtypeArrivalAnim() {
        int animId;
        paletteIndex = -1;
        setSprite(Device.spriteSheets[8]);

        switch (subType) {
            case 6:
                setSprite(Device.spriteSheets[3]);
                animId = 24;
                break;
            case 7:
                animId = 0;
                paletteIndex  = 1;
                break;
            default:
                animId = 0;
                break;
        }

        setMode(animId, 1);
        return true;
    }

    // Target type + sub type → move animation
    private void setTargetDirAnim() {
        int animId = -1;
        paletteIndex  = -1;
        setSprite(Device.spriteSheets[3]);

        switch (targetType) {
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
                switch (subType) {
                    case 0: animId = 50; break;
                    case 1: animId = 51; break;
                    case 2: animId = 52; break;
                    case 3: animId = 53; break;
                    case 4: animId = 54; break;
                    case 5: animId = 55; break;
                }
                break;
            case 3:
                switch (subType) {
                    case 0: animId = 38; break;
                    case 1: animId = 39; break;
                    case 2: animId = 40; break;
                    case 3: animId = 41; break;
                    case 4: animId = 42; break;
                    case 5: animId = 43; break;
                }
                break;
            case 4:
                switch (subType) {
                    case 0: animId = 26; break;
                    case 1: animId = 27; break;
                    case 2: animId = 28; break;
                    case 3: animId = 29; break;
                    case 4: animId = 30; break;
                    case 5: animId = 31; break;
                }
                break;
            case 5:
                animId = 62;
                break;
        }

        playAnim(animId);
    }
    private void setTargetDirStopAnim() {
        int animId = -1;
        paletteIndex  = -1;
        setSprite(Device.spriteSheets[3]);

        switch (targetType) {
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
                switch (subType) {
                    case 0: animId = 50; break;
                    case 1: animId = 51; break;
                    case 2: animId = 52; break;
                    case 3: animId = 53; break;
                    case 4: animId = 54; break;
                    case 5: animId = 55; break;
                }
                break;
            case 3:
                switch (subType) {
                    case 0: animId = 38; break;
                    case 1: animId = 39; break;
                    case 2: animId = 40; break;
                    case 3: animId = 41; break;
                    case 4: animId = 42; break;
                    case 5: animId = 43; break;
                }
                break;
            case 4:
                switch (subType) {
                    case 0: animId = 26; break;
                    case 1: animId = 27; break;
                    case 2: animId = 28; break;
                    case 3: animId = 29; break;
                    case 4: animId = 30; break;
                    case 5: animId = 31; break;
                }
                break;
            case 5:
                animId = 62;
                break;
        }

        playAnim(animId);
    }
    // One-shot arrival animation by target type — returns true if removal should be requested
    private boolean setTargetAnim() {
        int animId = -1;
        paletteIndex  = -1;
        setSprite(Device.spriteSheets[8]);
        boolean remove = true;

        switch (targetType) {
            case 0:
            case 1:
            case 2:
            case 5:
            case 8:
                animId = 0;
                paletteIndex  = 0;
                break;
            case 3:
                animId = 2;
                break;
            case 6:
            case 7:
                // Falls through to case 4 on purpose: types 6 and 7 play animation 1 but do not
                // request removal. Unknown types play -1.
                remove = false;
            case 4:
                animId = 1;
                break;
            default:
                break;
        }

        setMode(animId, 1);
        return remove;
    }

    // Sub type → animation while resuming a move
    private void setItemAnim() {
        int animId = -1;
        paletteIndex = -1;
        setSprite(Device.spriteSheets[3]);

        switch (subType) {
        case 7: animId = 21; break;
        }
        playAnim(animId);
    }

    // Sub type 6 plays animation 25 once; all others restart the sub type animation
    private void setFallbackAnim() {
        int animId = -1;
        paletteIndex  = -1;

        switch (subType) {
            case 6: animId  = 25; break;
        }

        if (animId != -1)
        {
            setMode(animId, 1);
        } else {
            playSubtypeAnim();
        }
    }

    // Move just started — play the move animation.
    public void startMove()
    {
        if (kind == TYPE_PIECE)
        {
            playSubtypeAnim();
        } else {
            setTargetDirAnim();
        }
    }

    // Next step of a multi-step move.
    public void resumeMove()
    {
        if (kind == TYPE_PIECE)
        {
            setItemAnim();
        } else {
            setTargetDirAnim();
        }
    }

    /*
     *  Called once when the move completes: plays the arrival animation,
     *  marks the actor done and snaps arrival animations to the cell centre.
     */
    public void finishMove() {
        // Guarded by done so the arrival animation and snap run only once per move.
        if ( done )
            return;

        boolean setFlags = false;

        if (kind == TYPE_PIECE )
        {
            setFlags = setSubtypeArrivalAnim();
        } else {
            setFlags = setTargetAnim();
        }

        if (setFlags)
            addFlags( FLAG_REMOVE );

        done = true;
        steps = 0; // abort any queued steps

        // Only arrivals that switched to strip 8 are snapped to the cell centre; for a 16 px cell
        // at pixel 32,48 that is 40,56.
        if (sprite == Device.spriteSheets[8]) {
            Device.screenToCell(destX, destY, cellCoords);
            int[] coord = Device.cellToScreen(cellCoords[0], cellCoords[1]);
            setPosition(coord[0]+Device.cellWidth/2, coord[1]+Device.cellHeight/2);
        }
    }

    public void stopMove()
    {
        if (kind == TYPE_PIECE)
        {
            playSubtypeStopAnim();
        } else {
            setTargetDirStopAnim();
        }
    }

    public void restartMove()
    {
        if (kind == TYPE_PIECE)
        {
            setFallbackAnim();
        } else {
            setTargetDirAnim();
        }
    }

    /**
     * Starts a move of the given sub type, plays the move animation and snaps
     * the actor to the origin of its current cell.
     */
    public void start(boolean special, int subType, int specialType) {
        // special selects the special piece; specialType is kept only for it, and TYPE_PIECE always
        // has targetType -1.
        kind = special ? TYPE_SPECIAL_PIECE : TYPE_PIECE;
        this.subType  = subType;
        steps = 1;
        timer   = 0;
        active  = true;
        done = false;
        if (kind == TYPE_PIECE) {
            targetType = -1;
            // Sub type 7 takes two steps, so advance resumes once before finishing.
            if (this.subType == 7) steps = 2;
        } else
            this.targetType = specialType;

        startMove();

        clearFlags( FLAG_REMOVE );

        // The actor snaps to the top-left of the cell holding its destination, dropping any
        // sub-cell offset.
        Device.screenToCell(destX, destY, cellCoords);
        int[] coord = Device.cellToScreen(cellCoords[0], cellCoords[1]);

        setPosition(coord[0], coord[1]);
    }

    // Advance one step: resume the move or finish it when no steps remain.
    public void advance() {
        // steps reaching zero or below finishes the move, which also resets steps to 0.
        steps--;
        if ( steps > 0 )
        {
            resumeMove();
        } else {
            finishMove();
        }
    }

    // Looping animation for the variant; falls back to a static frame
    public void setVariantAnim() {
        int animId = -1;
        switch (variant) {
            case 3: animId = 3;  break;
            case 4: animId = 5;  break;
            case 5: animId = 6;  break;
        }
        playAnim(animId);
        // Variants without an animation show a static frame from mapVariant; unknown variants give
        // frame -1.
        if (animId == -1) {
            setFrame( mapVariant(variant) );
        }
    }

    // One-shot animation for the variant; falls back to a static frame
    public void playVariantAnimOnce() {
        int animId = -1;
        switch (variant) {
            case 3: animId = 4;  break;
            case 4: animId = 5;  break;
            case 5: animId = 6;  break;
        }
        setMode(animId, 1);
        if (animId == -1) {
            setFrame( mapVariant(variant) );
        }
    }

    // Hit animation for variant 1, centred on the cell
    public void setVariantHit() {
        int animId = -1;
        setSprite(Device.spriteSheets[8]);
        switch (variant) {
            case 1:
                animId = 0;
                paletteIndex  = 2;
                break;
        }

        if (animId != -1)
        {
            setMode(animId, 1);
            // The hit is centred by adding half a cell to the destination, which assumes the
            // destination is the cell's top-left.
            setPosition(destX+Device.cellWidth/2, destY+Device.cellHeight/2);
        }
    }

    private static int mapVariant( int variant )
    {
        int frame = -1;
        switch ( variant )
        {
            case 1:
                frame = 1;
                break;

            case 2:
                frame = 4;
                break;

            case 3:
                frame = 6;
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

    /**
     * Returns the character index (0-10) for the text display character map.
     * Uses '0'-'9' → 0-9 and ':' → 10. Out-of-range defaults to 0.
     */
    private int charIndex( char ch )
    {
        // Characters other than '0'-'9' and ':' map to slot 0, so unknown characters render as the
        // glyph for '0' rather than being skipped.
        if ( ch == ':' )
        {
            return 10;
        }
        int idx = ch - '0';
        // The upper bound 10 admits ':' (code '0'+10) by arithmetic as well, so both routes give
        // slot 10.
        if ( idx < 0 || idx > 10 )
        {
            idx = 0;
        }
        return idx;
    }

    /**
     * Resolves a display character to a frame index via the active character map (charMap). Returns -1 when no frame is assigned to that slot.
     */
    private int glyphIndex( char ch )
    {
        int i = charIndex( ch );
        // A null charMap or a slot beyond its length yields -1, which the digit renderer treats as
        // "draw nothing" for that character.
        if ( charMap == null || i < 0 || i >= charMap.length )
        {
            return -1;
        }
        return charMap[ i ];
    }

    public void setCharMap( int[] charMap )
    {
        this.charMap = charMap;
    }
    /**
     * Sets the text content shown by text and digit actors.
     * Copies content to the reusable StringBuffer (clears previous).
     *
     * @param content  The text string to draw.
     */
    public void setText( String content )
    {
        text.delete(0, text.length());
        text.append(content);
    }

    /**
     * Adds a child actor to this actor's children vector.
     * Used for TYPE_GROUP actors.
     *
     * @param child  The child actor to add.
     */
    public void addChild( Actor child )
    {
        // Only TYPE_GROUP creates the children vector; other kinds throw here.
        children.addElement(child);
    }
}
