/*
 * Runs the menus, help, level select, level intro, loading and results screens of a touch- or
 * key-driven game on a 240x320 canvas, as a state machine around the inherited state field. Each
 * frame renderFrame calls updateState and then renderState. setState runs leaveState for teardown,
 * then resets phase to 0. Each state's update does its setup when phase is 0 (first entry) or 512
 * (resume) and then sets 513, and drawing happens only while phase is at least 512. Bits in
 * stateFlags say which screen's data is live, so paint and update methods return early otherwise.
 * Level progress and the language are packed into saveBuffer and kept as record 1 of a
 * RecordStore.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static; the instance methods only route key input, visibility events and the
 * frame loop inherited from GameBase into the static state machine.
 */
public class MainScreen extends GameBase {

	static {
		// Set before any instance exists; the layout code throughout uses the literal 240 and 320,
		// and 120 and 160 as the centre, so it relies on this size.
		GameBase.setCanvasWidth( 240 );
		GameBase.setCanvasHeight( 320 );
	}

	/**
	 * Filled once in the constructor from hasPointerEvents; picks the touch variants of prompt
	 * texts and help pages.
	 */
	private static boolean			pointerEvents				= false;

	/**
	 * Set while the orientation prompt in renderFrame is shown, so showNotify runs once after the
	 * prompt is passed.
	 */
	private static boolean			needsNotify	= false;
	
	/**
	 * Each screen sets its bit when it starts and clears it when it stops; its paint and update
	 * methods do nothing while the bit is clear.
	 */
	public static int stateFlags = 0;

	public static int 				flagSplash 					= 0x01;
	
	public static int 				flagMenu					= 0x02;
	/**
	 * Besides gating the game screen, restorePrevState reads this bit when leaving the pause menu
	 * to decide whether to return to the game.
	 */
	public static int 				flagItems 					= 0x04;
	public static int				flagProgress				= 0x08;
	public static int				flagHelp					= 0x10;
	public static int				flagPager					= 0x20;
	public static int 				flagSoftKeys				= 0x040;
	public static int 				flagOverlay 				= 0x80;
	public static int 				flagInfo 					= 0x100;
	public static int 				flagGrid					= 0x200;
	public static int 				flagLevels					= 0x400;
	
	/**
	 * Bit 8 asks drawLoading to draw the loading label once; bit 0x10 asks paintHelp to draw the
	 * full help image once. Each bit is cleared after drawing.
	 */
	public static int 				dirtyBits					= 0;
	
	/**
	 * Set by setState to the state being left; restorePrevState returns to it, and the language
	 * menu shows a back key only when this is the options state 6.
	 */
	private static int				prevState					= 0;
	/**
	 * Reset to 0 by every setState.
	 */
	private static int 				stateFrame					= 0;
	/**
	 * 0 means a state was just entered, 512 means it should resume (set by restorePrevState and
	 * onShow), 513 means it is running.
	 */
	private static int 				phase						= 0;
	/**
	 * Time the splash was shown; updateSplash leaves it after 3000 ms.
	 */
	private static long 			phaseStartTime				= 0L;
	
	// splash screen refs
	private static Actor 			splashSprite				= null;
	private static Actor			backdropSprite;
	
	// loading screen refs
	private static Actor[] 			loadSprites 				= new Actor[ 2 ];
	private static int				defaultLoadType					= 0;
	/**
	 * Chooses the step sequence in updateLoading: 1 after the splash, 4 before a level, 6 before
	 * help.
	 */
	private static int 				loadIndex					= defaultLoadType;
	/**
	 * Progress from 0 to 100; loading ends once it reaches 100 and the animated sprite reports
	 * done.
	 */
	private static int 				progressStep 				= 0;
	/**
	 * State entered by setState when loading completes.
	 */
	private static int 				loadTarget 				= 0;

	private static Image			helpImage					= null;
	
	public static int				frameCounter				= 0;
	
	/**
	 * Five menu items; the chosen index is stored as language, and addGridSprites maps 0 to 4 onto
	 * sprite sheets 10 to 14.
	 */
	private static final int[] languageMenuIcons	=	new int[] { 5, 6, 8, 4, 7 };

	/**
	 * onSelectSoundPrompt turns sound off for index 0 and on for index 1.
	 */
	private static final int[] soundPromptIcons		=	
													new int[] { 20, 19 };
	/**
	 * onSelectMain: index 0 opens the level grid, 1 the options, 2 the exit confirmation.
	 */
	public static final int[]	mainMenuIcons		=
													new int[] { 14, 17, 1  };

	/**
	 * onSelectOptions: index 0 toggles sound, 1 opens the language menu, 2 the help pager, 3 the
	 * info screen.
	 */
	public static int[]			optionsIcons		=
													new int[] { 11, 3, 2, 22  };
	public static final int[]		onOffTexts  		= new int[] { 19, 20  };

	/**
	 * onSelectPause: index 0 resumes, 1 restarts the current level, 2 quits to the main menu.
	 */
	public static final int[]		pauseMenuIcons 		= new int[] { 21, 65, 9  };
	/**
	 * State 14 shows these two items, or only backIcons while lastAction is -1; onSelectLoad tells
	 * the two apart by comparing array references, so the same array object must be passed to
	 * ItemMenu.show.
	 */
	private static final int[]	subMenuIcons	= new int[]  { 28, 26 };
	private static final int[]	backIcons	= new int[]  { 26  };
	
	/**
	 * onSelectExit: index 0 goes back, index 1 enters state 5, which sets state to -1.
	 */
	private static final int[]	exitConfirmIcons		= 	new int[] { 20, 19 };
	
	private static final int[]	levelIcons		= 	new int[] { 20, 19 };

	// chosen language, -1 when none was stored yet
	private static int		language			= -1;

	/**
	 * Index 0 is the left key drawn at x 8, index 1 the right key; created once by initSoftKeys,
	 * and the loops over it expect that to have happened.
	 */
	public static Actor[] 	softKeySprites 		= null;
	/**
	 * Action ids for the left (index 0) and right (index 1) key; 0 or -1 means the key has no
	 * action and is hidden.
	 */
	private static int		softKeyStates[]		= new int[] { -1, -1 };
	/**
	 * True while a touch that began on that key has not yet ended; lets checkSoftKeyTouch detect a
	 * finger sliding off the key.
	 */
	private static boolean	softKeyPressed[]	= new boolean[] { false, false };

	private static String	titleText			= null;
	private static String	menuTitle			= null;
	
	/**
	 * Text ids of the help pages in reading order, parallel by index to helpPageIcons; only the
	 * first page differs from the touch list.
	 */
	private static final int[] helpPageIds	=	new int[] { 32, 40, 41, 42, 43, 46, 44, 45, 47, 48, 49, 50, 51, 52, 53 };

	private static final int[] helpPageIdsTouch	=	new int[] { 31, 40, 41, 42, 43, 46, 44, 45, 47, 48, 49, 50, 51, 52, 53 };
	
	/**
	 * Sprite frames drawn above each help page's text; an empty array measures as width -4, so no
	 * band is reserved and no icon row is drawn.
	 */
	private static final int[][] helpPageIcons	= 	new int[][] {
														new int[] {}, // 0
														new int[] {}, // 1
														new int[] { 16 }, // 2
														new int[] { 40 }, // 3
														new int[] { 64 }, // 4
														new int[] { 88 }, // 5
														new int[] { 6 }, // 6
														new int[] { 12 }, // 7
														new int[] { 96 }, // 8
														new int[] { 40, 64, 16 }, // 9
														new int[] { 40, 64, 88 }, // 10
														new int[] { 88, 88 }, // 11
														new int[] { 1 }, // 12
														new int[] { 4 }, // 13
														new int[] { 9 } // 14
													};
	/**
	 * Either helpPageIds or helpPageIdsTouch, chosen in startPager; menuCursor indexes it and
	 * helpPageIcons.
	 */
	private static int[]	currentMenuIds;
	private static int menuCursor;
	/**
	 * Number of text lines that fit on one pager screen, computed in initPager.
	 */
	private static int pagerPageCount;
	/**
	 * Screens needed for the current page's text: the line count divided by lines per screen,
	 * rounded up.
	 */
	private static int pagerPageTotal;
	private static int pagerWidth			= 160; 
	private static int pagerHeight			= 213; 
	private static int pagerPadding			= 1; 
	/**
	 * Screen shown within the current help page, from 0 to pagerPageTotal - 1.
	 */
	private static int pagerPage;
	private static String pageText;
	/**
	 * Bottom edge of the tap zones in pollPager; initPager sets it to 320.
	 */
	private static int pagerBottom			= 213; 
	/**
	 * Left inset of the tap zones, taken from the left soft key so a tap on the key does not also
	 * turn the page.
	 */
	private static int pagerLeft			= 0; 
	/**
	 * Centres the icon row inside the 160-pixel pager width.
	 */
	private static int pagerOffsetX;
	private static int pagerOffsetY; // offset the icon rect at this y
	/**
	 * Width and height of the current icon row; allocated together with pagerIconRect in initPager
	 * and cleared in clearPager.
	 */
	private static int pagerIconSize[];
	/**
	 * Scratch rectangle filled by getFrameBounds; index 2 is read as the frame width and index 3
	 * as its height.
	 */
	private static int pagerIconRect[];
	private static int[]	pagerIcons; // icon frames to display on text pager
	private static ImageStrip	pageRenderer; // reference to imagestrip that holds pager icons
	/**
	 * Height left for text after a 64-pixel icon band is reserved.
	 */
	private static int pagerTop;
	private static int pagerStartX; // these values define offset of pager scroller sprites on the screen
	private static int pagerScrollLeft; 
	private static int pagerScrollRight;
	private static int pagerScrollStep;
	/**
	 * Offset of the swinging scroller arrows; it moves one pixel per drawn frame between
	 * -(pagerScrollStep + 1) and pagerScrollStep + 1.
	 */
	private static int pagerScrollPos		= 0;
	private static boolean scrollRight;

	private static String infoText;
	
	/**
	 * Reset to 0 when the level grid is opened, a level is chosen or the selection is reset.
	 */
	public static int hoverIndex			= 0;
	/**
	 * -1 makes state 14 offer only the back item; resetSelection sets it to 0.
	 */
	public static int lastAction			= -1;
	public static int lastStep				= 0;
	private static int pendingAction		= 0;
	
	private static int menuTimer 			= 35;

	private static boolean soundOn 			= false;

	private static String statusText		= "";
	
	public static final int slotCount 		= Levels.count; // total number of levels
	// header: language and version ints, then per level a level byte, an unlock byte and a score int
	public static final int headerSize		= 12 + 6 * slotCount;
	/**
	 * The 11 extra bytes hold slotFlags, starting at headerSize.
	 */
	public static final int saveSize		= 	headerSize + 11; // full size of the record to be stored in the RMS
	
	// play progress info is stored in separate array
	private static final byte[] slotStars	= new byte[ slotCount ];
	private static final int[] slotScores	= new int[ slotCount ];
	/**
	 * 1 marks a level as playable; packSlotData and unpackSlotData force level 0 to 1.
	 */
	private static final byte[] slotUnlocked= new byte[ slotCount ];
	/**
	 * One byte each, set to 1 by markSaved and kept right after the level table in the record.
	 */
	private static final byte[] slotFlags	= new byte[ 11 ];
	
	/**
	 * Used for both reading and writing record 1; pack and unpack methods work at fixed offsets in
	 * it.
	 */
	static byte[] saveBuffer	= new byte[ saveSize ];
	private static int gridPage				= 0; // current page of the level grid
	/**
	 * Position within the current page, not the level number; the level is gridPage * gridCols *
	 * gridRows + gridCursor.
	 */
	private static int gridCursor			= 0; // current selected level in the grid
	/**
	 * Width of frame 0 of sheet 7; cellGap is a sixth of it.
	 */
	private static int cellSize				= 0;
	private static int cellGap				= 0;
	private static int gridCols				= 0; // max. number of columns
	private static int gridRows				= 0; // max. number of rows
	/**
	 * Set to a full page by startGrid and recomputed by shiftGridPage for the page shown.
	 */
	private static int gridCells			= 0; // current number of cells (e.g on pages with not full grids)
	private static int gridX				= 0;
	private static int gridY				= 0;
	/**
	 * Results screen button in focus: 0 replays, 1 opens the grid, 2 plays the next level.
	 */
	private static int optionCursor			= 0;
	private static boolean optionFirst		= true;
	/**
	 * Whether the third results button is shown and reachable; set in layoutOptions.
	 */
	private static boolean optionLast		= true;
	private static int optionsTop			= 0;
	private static int headerHeight			= 0;
	private static int optionsBottom		= 0;
	private static int soundRowY			= 0;
	private static int slotRowY				= 0;
	private static int levelOffset			= 0;
	private static int scoreX				= 0;
	private static int scoreY				= 0;
	private static int levelIconX			= 0;
	private static int levelIconY			= 0;
	private static int levelTextBaseY		= 0;
	private static int loadTextY			= 0;
	private static int optionX0				= 0;
	private static int optionX1				= 0;
	private static int optionX2				= 0;
	/**
	 * Despite the name, the y coordinate of the results buttons: 320 minus the button size.
	 */
	private static int optionsRight			= 0;
	private static int optionSize			= 0;
	/**
	 * Stars for the finished level; 0 unless Device reports the level won.
	 */
	private static int starsEarned		= 0;
	
	/**
	 * Animated header sprite above the level intro box; created in startLevels and dropped in
	 * stopLevels.
	 */
	private static SoundPlayer	levelList	= null;
	private static int levelBoxX				= 0;
	private static int levelBoxX2				= 0;
	private static int levelBoxY				= 0;
	private static int levelBoxY2				= 0;
	private static int levelBoxWidth				= 0;
	private static int levelPadding				= 0;
	/**
	 * levelText, levelData and levelImages are parallel: per intro page a string, an ImageStrip or
	 * null, and a Vector of Integer frame numbers.
	 */
	private static Vector levelText				= null;
	private static Vector levelData				= null;
	private static Vector levelImages			= null;
	/**
	 * Index of the intro page shown; nextLevelPage moves it forward.
	 */
	private static int levelPos;
	private static int levelRows				= 0;
	private static int levelCols				= 0;
	/**
	 * Horizontal gap after each image in the intro image row.
	 */
	private static int levelMargin				= 0;
	/**
	 * Top of the image row under the intro text, set by layoutLevelText.
	 */
	private static int levelY					= 0;
	private static int levelX					= 0;
	/**
	 * Footer under the intro box: text 64 followed by the 1-based level number.
	 */
	private static String levelInfo				= null;
	    
	public void initGame() {
		super.initGame();
		
		hideAll();
		
		// Binds the characters '1' to '9' to ids 7 to 15, '*' and '#' to 16 and 17, the directions
		// to 1 to 4 and fire to 5; mapKey leaves these codes in a form that matches the bindings.
		setupKey( false, '1', 7 );
		setupKey( false, '2', 8 );
		setupKey( false, '3', 9 );
		setupKey( false, '4', 10 );
		setupKey( false, '5', 11 );
		setupKey( false, '6', 12 );
		setupKey( false, '7', 13 );
		setupKey( false, '8', 14 );
		setupKey( false, '9', 15 );
		setupKey( false, '#', 17 );
		setupKey( false, '*', 16 );
		setupKey( false, Canvas.UP, 1 );
		setupKey( false, Canvas.DOWN, 2 );
		setupKey( false, Canvas.LEFT, 3 );
		setupKey( false, Canvas.RIGHT, 4 );
		setupKey( false, Canvas.FIRE, 5 );
		// -6 and -7 are the left and right soft key codes that mapKey passes through and that
		// checkSoftKeyTouch injects for taps; ids 18 and 19 are what handleSoftKeys polls.
		setupKey( false, -6, 18 );
		setupKey( false, -7, 19 );
		
		
		// Set the game loop delay (in milliseconds)
		GameBase.setLoopDelay( 15 );
		
		// Set this to the duration (in milliseconds) you wish the
		// game engine to pause for if the game thread is taking up too
		// much CPU time.
		GameBase.setMaxPause( 1000 );
	}

	/**
	 * Number keys, star, pound and the two given soft key codes pass through unchanged; any other
	 * key becomes its game action if that is a direction or fire, so a device's own fire key
	 * arrives as Canvas.FIRE and matches the binding in initGame.
	 */
	private final int mapKey( int keyCode, int softLeft, int softRight ) {
		if ( keyCode == softLeft || keyCode == softRight )
			return keyCode;
		try {
			switch ( keyCode ) {
			case Canvas.KEY_POUND:
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				return keyCode;
			default: {
				// getGameAction throws IllegalArgumentException for a code that is not a valid
				// key; the catch then keeps the raw code.
				int ga = getGameAction( keyCode );
				switch ( ga ) {
				case Canvas.LEFT:
				case Canvas.RIGHT:
				case Canvas.UP:
				case Canvas.DOWN:
				case Canvas.FIRE:
					return ga;
				default:
					return keyCode;
					}
				} // default		  
			}  // switch
		}
		catch ( Exception e ) {
			return keyCode;
		}
	}

	public MainScreen(Object arg0, Object arg1) {
		super( arg0, arg1 );

		pointerEvents = this.hasPointerEvents();
	}

	

	/**
	 * Pauses the game, drops held keys so none stay pressed, and stops all sounds while the canvas
	 * is hidden.
	 */
	public void onHide() {
		super.onHide();

		Device.setPaused( true );
	
		GameBase.clearKeys();
		
		SoundPlayer.stopAll();
	}

	/**
	 * Returning during play opens the pause menu instead of resuming the game at once.
	 */
	public void onShow() {		
		super.onShow();
		if ( state == 11 ) { setState( 8 ); }
		// After the check above state cannot be 11 here. Help sets bit 0x10 to redraw its image,
		// then falls through with the menu-like states to restart music track 1.
		switch( state ) {
		case 3:
			dirtyBits |= 0x10;
		case 4:
		case 6:
		case 7:
		case 12:
			playTone( 1,  0  );
			break;
		case 11:
			setState( 8 );
			break;
		} // switch
		// setState(8) has reset phase to 0, so for a resumed game this block is skipped and the
		// pause menu runs its first-entry setup; otherwise the screen is cleared and phase 512
		// makes the state redo its resume setup.
		if ( phase >= 512 ) { 
			GameText.setClipRect( graphics, 0, 0, 240, 320 );
			graphics.setColor( 0 ); 
			graphics.fillRect( 0, 0, 240, 320 );
			phase = 512; }
		
	} // onShow

	public void keyPressed(int keyCode) {
		// Soft keys are -6 and -7 in every handler so they keep their raw codes.
		super.keyPressed( mapKey( keyCode, -6, -7 ) );
	}

	public void keyRepeated(int keyCode) {
		super.keyRepeated( mapKey( keyCode, -6, -7 ) );
	}
	
	public void keyReleased(int keyCode) {
		super.keyReleased( mapKey( keyCode, -6, -7 ) );
	}
	
	/**
	 * Perform drawing to the back buffer
	 */
	public void renderFrame() {
		
		// wait until the text resources are ready
		if ( state != -1 && !GameText.isPortrait( canvas ) ) {
			// While GameText.isPortrait reports false for the canvas and state is not -1, each
			// frame is replaced by a black screen with text 33, or 34 on touch devices.
			needsNotify = true;
			graphics.setClip( 0, 0, getWidth(), getHeight() );
			graphics.setColor( 0x000000 );
			graphics.fillRect( 0, 0, getWidth(), getHeight() );
			
			GameText.loadFont( 0, 1 );
			if ( !GameText.isLoaded() ) { GameText.loadTexts( 0 ); }
			GameText.setFontIndex( 0 );
			
			int id = 33;
			if ( pointerEvents ) {
				id = 34;
			}
			GameText.drawText( GameText.getText( id ), graphics, getWidth(), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );
			
			// Nothing else runs until a tap is released anywhere or fire is pressed; then state is
			// set to -1, the value state 5 also sets, which ends this check.
			if ( !pointerReleasedIn( 0, 0, getWidth(), getHeight() ) && !firePressed() ) {
				return;
			}
			state = -1;
		}

		if ( needsNotify ) {
			needsNotify = false;
			showNotify();
		}
		
		// Update runs before drawing, so a state that does its setup this frame is drawn in the
		// same frame.
		updateState();
		
		// draw the current state
		if ( phase >= 512 ) {
			renderState( graphics );
		}

	} // renderFrame
		
	// -- PUBLIC METHODS --
	public static void enterPage( int newIndex ) {
		Device.startLevel( newIndex );
		setState( 10 );
	}

	// -- STATE MACHINE --
	 static final void renderState( Graphics g ) {
		
		// Menu states draw ItemMenu plus a title text for some of them (24 language, 25 sound, 35
		// exit, 37 for state 115); the other states draw their own screen.
		switch ( state ) {
		case 0: // splash
			drawSplash( g );	
			break;

		case 1:
			ItemMenu.render( g );

			GameText.setFontIndex( 0 );GameText.setClipRect( g, 0, 0, 240, GameText.getCurrentFontHeight() * 2 );
			GameText.drawText( GameText.getText( 24 ), g, 240, 120, GameText.getCurrentFontHeight(), Graphics.HCENTER | Graphics.VCENTER );
			// Reapplied every frame: from options the language menu has back (3) on the right and
			// confirm (2) on the left; on first start there is no right key.
			if ( prevState == 6 ) {
				setSoftKeyStates( 3, 2 );
				paintSoftKeys( g );
			}
			else {
				setSoftKeyStates( -1, 2 );
				paintSoftKeys( g );
			}
			break;
			
		case 2:
			ItemMenu.render( g );
			GameText.setFontIndex( 0 );GameText.setClipRect( g, 0, 0, 240, GameText.getCurrentFontHeight() * 2 );
			GameText.drawText( GameText.getText( 25 ), g, 240, 120, GameText.getCurrentFontHeight(), Graphics.HCENTER | Graphics.VCENTER );
			paintSoftKeys( g );
			break;
			
		case 3: // help
			paintHelp( g );
			break;
			
		case 4:
			ItemMenu.render( g );
			paintSoftKeys( g );
			break;
			
		case 6:
			ItemMenu.render( g );
			paintSoftKeys( g );
			break;
			
		case 7: // text pager
			paintPager( g );
			break;
			
		case 8:
			// Pause draws the dialog background before the menu so the menu appears over the game.
			Device.paintDialogBackground( g );
			ItemMenu.render( g );
			break;
			
		case 9: // loading
			drawLoading( g );
			paintSoftKeys( g );
			break;
			
		case 10: // level intro texts
			paintLevels( g );
			break;
			
		case 11: // game
			paintItems( g );
			paintSoftKeys( g );
			break;
			
		case 12: // info
			paintInfo( g );
			break;
			
		case 13: // level grid
			paintGrid( g );
			break;

		case 14:
			ItemMenu.render( g );
			paintSoftKeys( g );
			break;

		case 15:
			ItemMenu.render( g );
			GameText.setFontIndex( 0 );GameText.setClipRect( g, 0, 0, 240, 320 );
			GameText.drawText( GameText.getText( 35 ),
					g, 240, 120, GameText.getCurrentFontHeight(), Graphics.HCENTER | Graphics.TOP );
			paintSoftKeys( g );
			break;
			
		case 16: // level results
			paintSlots( g );
			break;

		case 115:
			ItemMenu.render( g );
			GameText.setFontIndex( 0 );GameText.setClipRect( g, 0, 0, 240, 320 );
			GameText.drawText( GameText.getText( 37 ), g, 240, 120, GameText.getCurrentFontHeight(), Graphics.HCENTER | Graphics.TOP );
			// Unlike the other menus this state sets its keys during drawing: right 2, left 3.
			setSoftKeyStates( 2, 3 );
			paintSoftKeys( g );
			break;
		}
	} // renderState
	
	 static final void updateState() {

		switch ( state ) {
		case 0:
			// First entry creates the splash; a resume only makes the existing sprites visible
			// again.
			if ( phase == 0 ) {
				phase = 513;
				showSplash();
			}
			else if ( phase == 512 ) {
				splashSprite.addFlags( Actor.FLAG_VISIBLE );
				backdropSprite.addFlags( Actor.FLAG_VISIBLE );
			}
			updateSplash();
			break;

		case 1:
			// The language menu hides the splash on entry, since the splash may have been the
			// previous screen.
			if ( phase == 0 || phase == 512 ) {
				phase = 513;
				hideSplash();
				ItemMenu.show( 0, 0, 240, 320, languageMenuIcons, false );
				if ( prevState == 6 ) {
					setSoftKeys( 3, 2 );
				}
				else {
					setSoftKeys( -1, 2 );
				}
			}
			ItemMenu.update();
			handleSoftKeys();
			break;
			
		case 2:
			if ( phase == 0 || phase == 512 ) {
				phase = 513;
				ItemMenu.show( 0, 0, 240, 320, soundPromptIcons, false );
				setSoftKeys( -1, 2 );
			}
			ItemMenu.update();
			handleSoftKeys();
			break;
			
		case 3:
			if ( phase == 0 || phase == 512 ) {
				phase = 513;
				// Draws the help screen directly into the back buffer on entry, so it is ready
				// before the first regular paint.
				paintHelp( graphics );
				playTone( 1, 0 );
			}
			checkHelp();
			break;
			
		case 4:
			if ( phase == 0 || phase == 512 ) {
				phase = 513;
				ItemMenu.show( 0, 0, 240, 320, mainMenuIcons, false );
				setSoftKeys( -1, 2 );
				// The menu track is restarted only when channel index 0 is silent; a failure to
				// query the player is ignored and the menu still opens.
				try {
					if ( !SoundPlayer.isPlaying( 0 ) ) {
						playTone( 1, 0 );
					}
				}
				catch ( Exception e ) {}
			}
			ItemMenu.update();
			handleSoftKeys();
			break;

		case 5:
			// Sets state directly, without setState, so leaveState does not run.
			state = -1;
			break;
			
		case 6:
			if ( phase == 0 || phase == 512 ) {
				phase = 513;
				ItemMenu.show( 0, 0, 240, 320, optionsIcons, false );
				setSoftKeys( 3, 2 );
			}
			ItemMenu.update();
			handleSoftKeys();
			break;
			
		case 7:
			if ( phase == 0 || phase == 512 ) {
				phase = 513;
				startPager();
			}
			updatePager();
			break;
			
		case 8:
			// Pause needs two ticks: the first builds the menu, stops sound, hides both soft keys
			// and sets 512; the 512 path then paints the game once under the menu. A resume takes
			// only the 512 path.
			if ( phase == 0 ) {
				phase = 512;
				GameText.loadFont( 0, 1 );
				ItemMenu.show( 0, 0, 240, 320, pauseMenuIcons, true );
				SoundPlayer.stopAll();
				setSoftKeys( 0, 0 );
			}
			else if ( phase == 512 ) {
				phase = 513;
				Device.paint( graphics );
			}
			ItemMenu.update();
			break;
			
		case 9:
			if ( phase == 0 || phase == 512 ) {
				// On resume the loading label is redrawn and the backdrop sprite shown again,
				// since the screen was cleared.
				if ( phase == 512 ) {
					dirtyBits |= 8;
					if ( loadSprites[ 0 ] != null ) {	loadSprites[ 0 ].addFlags( Actor.FLAG_VISIBLE ); }
				}
				phase = 513;
			}
			updateLoading();
			break;
			
		case 10:
			if ( phase == 0 || phase == 512 ) {
				// startLevels runs on entry and on resume, so the intro pages are rebuilt and
				// start again from the first one.
				startLevels();
				phase = 513;
			}
			updateLevels();
			break;
			
		case 11:
			// Not an else: on first entry the dialog opens and the 512 block runs in the same
			// tick; a resume from pause skips openDialog.
			if ( phase == 0 ) {
				phase = 512;
				Device.openDialog();
			}
			if ( phase == 512 ) {
				phase = 513;
				showItems();
				Device.setLevelStarted( true );
				// The right key 5 appears only while Device shows its overlay, and pressing it
				// closes that overlay; the left key 1 opens the pause menu.
				setSoftKeys( Device.overlayVisible ? 5 : 0, 1 );
				playTone( Device.getMusicTrack(),  0 );
			}
			handleSoftKeys();
			tickItems();
			break;
			
		case 12:
			if ( phase == 0 || phase == 512 ) {
				phase = 513;
				startInfo();
			}
			updateInfo();
			break;
			
		case 13:
			if ( phase == 0 || phase == 512 ) {
				phase = 513;
				startGrid();
			}
			updateGrid();
			break;

		case 14:
			if ( phase == 0 || phase == 512 ) {
				phase = 513;
				int[] items = subMenuIcons;
				if ( lastAction == -1 ) {
					items = backIcons;
				}
				ItemMenu.show( 0, 0, 240, 320, items, false );
				setSoftKeys( 3, 2 );
			}
			ItemMenu.update();
			handleSoftKeys();
			break;
		
		case 15:
			if ( phase == 0 || phase == 512 ) {
				phase = 513;
				ItemMenu.show( 0, 0, 240, 320, exitConfirmIcons, false );
				setSoftKeys( 3, 2 );
			}
			ItemMenu.update();
			handleSoftKeys();
			break;

		case 16:
			if ( phase == 0 || phase == 512 ) {
				startSlots( );
				phase = 513;
			}
			updateSlots();
			break;
			
		case 115:
			if ( phase == 0 || phase == 512 ) {
				phase = 513;
				ItemMenu.show( 0, 0, 240, 320, levelIcons, false );
				setSoftKeys( 3, 2 );
			}
			ItemMenu.update();
			handleSoftKeys();
			break;
		} // switch
		
		// Sound is ticked every frame whatever the state.
		SoundPlayer.tick( );
	} // updateState

	// -- PUBLIC METHODS --
	public static final void setState( int newState ) {
		// Clearing input first keeps the press that caused the change from acting again in the new
		// state.
		GameBase.clearKeys();
		GameBase.clearPointer();
		// Runs while state still holds the old value, so leaveState can tear down the old screen
		// and also look at the new one.
		leaveState( newState );
		phase = 0;
		prevState = state;
		state = newState;
		stateFrame = 0;
	}
	
	/**
	 * setState resets phase to 0, so phase is overwritten with 512 afterwards. States then take
	 * their resume path instead of the first-entry path: state 11 skips Device.openDialog and
	 * state 8 repaints instead of rebuilding its menu.
	 */
	private static final void restorePrevState() {
		// Options (6) always goes back to the main menu, and pause (8) with the game's items still
		// flagged goes back to the game.
		if ( state == 6 ) { prevState = 4; }
		if ( state == 8 && ( stateFlags & flagItems ) != 0 ) { prevState = 11; }
		setState( prevState );
		phase = 512;
	}
	
	// do something when we're leaving one state and entering a new one
	private static final void leaveState( int newState ) {
		switch ( state ) {

		// Leaving the splash reads the saved record first. With a stored language its texts are
		// loaded and loading leads to the sound prompt (2); with none, as on a first run where
		// language stays -1, it leads to the language menu (1).
		case 0:
			hideSplash();
			int load = 2;
			saveRecordStore( false );
			setSoftKeys( -1, 2 );
			if ( language != -1  ) {
 				GameText.loadTexts( language );		 
			}
			else {	
				load = 1;
			}
			// Sequence 1 loads fonts, resources and the four sound slots before the target state
			// is entered.
			startLoading( load, 1 );
			break;
			
		case 2:
			ItemMenu.hide();
			// Drops the menu's shared background image along with the menu.
			Actor.sharedImage = null;
			break;
			
		case 3:
			hideHelp();
			break;
			
		case 7:
			stopPager();
			break;
			
		case 8:
			// Only quitting from pause to the main menu frees the game; resuming or restarting
			// keeps Device's resources.
			if ( newState == 4 ) {
				Device.releaseResources();
			}
			break;
			
		// The results screen also runs stopLevels, which clears intro data and the shared image.
		case 16:
			stopSlots();
			// falls through
		case 10:
			stopLevels();
			break;
			
		case 11:
			// Leaving the game for anything but pause frees its resources.
			if ( newState != 8 ) {
				Device.releaseResources();
			}
			break;
			
		case 13:
			stopGrid();
			break;
		} // switch
		
		// new state set up
		switch ( newState ) {
		case 4:
			// Entering the main menu straight from the game also clears the selection and resets
			// Device.
			if ( state == 11 ) { 
				Device.releaseResources();
				resetSelection();
				lastAction = -1; 
				Device.resetState( );
			}
			break;
			
		case 11:
			// The game draws through Device, so the menu and its shared image are dropped.
			Actor.sharedImage = null;
			ItemMenu.hide();
			break;
		}
	} // leaveState
		
	
	// -- SPLASH SCREEN METHODS
	private static final void showSplash() {
		// Start of the 3000 ms splash timer read by updateSplash.
		phaseStartTime =  System.currentTimeMillis();
		short[] sd = new short[] { Actor.TYPE_OWN_IMAGE, 0, 0, 0 };
		splashSprite = new Actor( sd );
		// Centred horizontally and placed a third of the way down: a 120x60 image lands at x 60, y
		// 86.
		splashSprite.setPosition( ( 240 - splashSprite.image.getWidth() ) / 2, ( 320 - splashSprite.image.getHeight() ) / 3 );

		// A white full-screen fill drawn behind the splash image.
		short[] backdropData = new short[] { Actor.TYPE_FILL, 0 , 0, 240, 320 };
		backdropSprite = new Actor( backdropData );
		backdropSprite.setFillColor( 0xffffff );
		backdropSprite.addFlags( Actor.FLAG_VISIBLE );
		// Loads text set 0 while the saved language is still unknown.
		GameText.loadTexts( 0 );
		stateFlags |= flagSplash;
	}
	
	private static final void hideSplash() {
		stateFlags &= ~flagSplash;
		splashSprite = null;
		backdropSprite = null;
		GameText.collectGarbage();
	}
	
	private static final void drawSplash( Graphics g ) {
		if ( ( stateFlags & flagSplash ) == 0 ) {
			return;
		}
		
		// Draws onto GameBase.graphics rather than the g argument.
		backdropSprite.draw( GameBase.graphics, 0, 0 );
		splashSprite.draw( GameBase.graphics, 0,  0 );
	}
	
	private static final void updateSplash() {
		if ( ( stateFlags & flagSplash ) == 0 ) {
			return;
		}

		backdropSprite.update( 0L );
		splashSprite.update( 0L );
		
		// After three seconds the loading screen (9) is entered; leaveState for the splash sets
		// its target and sequence.
		if (  System.currentTimeMillis() >= ( phaseStartTime + 3000L ) ) {
			setState( 9 );
		}
		
	}
	
	
	private static final void startLoading( int target, int loadType ) {
		// target is the state entered when loading ends; loadType chooses the step sequence in
		// updateLoading.
		loadTarget = target;
		setupLoadSprites();
		loadIndex = loadType;
		progressStep = 0;
		// Both soft keys are hidden while loading.
		setSoftKeyStates( -1, -1 );
		stateFlags |= flagProgress;
		dirtyBits |= 8;
	}

	private static final void setupLoadSprites( ) {
		// The animated image actor is created once and reused; only its mode and position are
		// reset each time.
		if ( loadSprites == null ) {
			loadSprites = new Actor[ 2 ];
		}
		
		if ( loadSprites[ 1 ] == null ) {
			short[] sd = new short[] { Actor.TYPE_IMAGE, 0, 0 };
			loadSprites[ 1 ] = new Actor( sd );
		}
		
		GameText.loadFont( 0, 1 );
		loadSprites[ 1 ].setMode( 0, 1 );
		// Centred horizontally and placed one font ascent below the screen centre, under the label
		// drawn at y 160; setting pos to dest puts it there at once.
		loadSprites[ 1 ].destX = (short) ( 120 - loadSprites[ 1 ].sprite.frameWidth( 0 ) / 2 );
		loadSprites[ 1 ].destY = (short) ( 160 + GameText.getFontAscent( 0 ) );
		loadSprites[ 1 ].posX = loadSprites[ 1 ].destX;
		loadSprites[ 1 ].posY = loadSprites[ 1 ].destY;
		loadSprites[ 1 ].addFlags( Actor.FLAG_VISIBLE );
		addLoadSprite();
	}
	
	private static final void drawLoading( Graphics g ) {
		if ( ( stateFlags & flagProgress ) == 0 ) {
			return;
		}
		for (int i = 0; i < loadSprites.length; i++ ) {
			if ( loadSprites[ i ] != null ) {
				loadSprites[ i ].draw( g, 0, 0 );
			}
		}
		
		// The label is drawn once per request, on start or resume, and then left on screen.
		if ( ( dirtyBits & 8 ) != 0 ) {
			// Before a language is chosen the text tables may not hold a translation, so a literal
			// label is used.
			String text = "Loading";
			GameText.setFontIndex( 0 );
			if ( language != -1 ) {
				GameText.setFontIndex( 0 );
				text = GameText.getText( 18 );
			}
			GameText.drawText( text,  g, 240, 120, 160, Graphics.HCENTER | Graphics.BOTTOM );
			
			dirtyBits &= ~8;
		}
	}

	private static final void updateLoading() {
		if ( ( stateFlags & flagProgress ) == 0 ) {
			return;
		}

		// update current load step
		switch( loadIndex ) {
		
		// Sequence 1 advances 0 to 20 to 30 to 50 to 70 to 100, one step per tick; at 30 it loads
		// resource /0 and four sounds, and on a failure only prints the trace and goes on.
		case 1:
			if ( 0 <= progressStep && progressStep < 20 ) {
				GameText.loadFont( 0, 1 );
				progressStep += 20;
			}
			else if ( 20 <= progressStep && progressStep < 30 ) {
				GameText.loadFont( 0, 1 );
				progressStep += 10;
			}
			else if ( 30  <= progressStep && progressStep < 40 ) {
				try {
					setupResource( "/0" );
					SoundPlayer.allocate( 4 );
					SoundPlayer.load( "/4", 0 );
					SoundPlayer.load( "/4", 1 );
					SoundPlayer.load( "/4", 2 );
					SoundPlayer.load( "/4", 3 );
				}
				catch ( Exception e ) {
					e.printStackTrace();
				}
				
				progressStep += 20;
			}
			else if ( 40  <= progressStep && progressStep < 60 ) {
				progressStep += 20;
			}
			else if ( 60  <= progressStep && progressStep < 100 ) {
				progressStep = 100;
			}
			break;
			
		// Sequence 4 calls Device.initPhase for each decade of progress, 10 per call. The last
		// decade runs steps 9 and 10 together before reaching 100.
		case 4:
			if ( progressStep == 0 ) {
				Device.initPhase( 0 );
			}
			else if ( progressStep >= 10 && progressStep < 20 ) {
				Device.initPhase( 1 );
			}
			else if ( progressStep >= 20 && progressStep < 30 ) {
				Device.initPhase( 2 );
			}
			else if ( progressStep >= 30 && progressStep < 40 ) {
				Device.initPhase( 3 );
			}
			else if ( progressStep >= 40 && progressStep < 50 ) {
				Device.initPhase( 4 );
			}
			else if ( progressStep >= 50 && progressStep < 60 ) {
				Device.initPhase( 5 );
			}
			else if ( progressStep >= 60 && progressStep < 70 ) {
				Device.initPhase( 6 );
			}
			else if ( progressStep >= 70 && progressStep < 80 ) {
				Device.initPhase( 7 );
			}
			else if ( progressStep >= 80 && progressStep < 90 ) {
				Device.initPhase( 8 );
			}
			else if ( progressStep >= 90 && progressStep < 100 ) {
				Device.initPhase( 9 );
				Device.initPhase( 10 );
			}
			progressStep += 10;
			break;
			
		case 6:
			// From 0 this takes two ticks: a font load to 20, then the else branch, which loads
			// the help image and sets 100.
			if ( 0 <= progressStep && progressStep < 20 ) {
				GameText.loadFont( 0, 1 );
				progressStep += 20;
			}
			else if ( 40  <= progressStep && progressStep < 60 ) {
				progressStep += 20;
				GameText.collectGarbage();
			}
			else {
				showHelp();
				progressStep = 100;
			}
			break;
	 	} // switch
		
		// perform end of transition
		if ( progressStep >= 100 && loadSprites[ 1 ] != null && loadSprites[ 1 ].isDone() ) {
			loadSprites[ 0 ] = null;
			setState( loadTarget );
			return;
		}
		
		// update sprites for the transition
		for (int i = 0; i < loadSprites.length; i++ ) {
			Actor as = loadSprites[ i ];
			if ( as != null ) {
				as.update( 0L );
			}
		}
	} // updateLoading
	
	private static final void showHelp() {
		// Loaded during the loading sequence so the help screen can draw it on its first frame.
		helpImage = GameText.loadImage( "/2", 1 );
		GameText.setDialogTiming( 10, 0 , 0 );
		stateFlags |= flagHelp;
		dirtyBits |= 0x10;
	}
	
	private static final void hideHelp() {
		stateFlags &= ~flagHelp;
		helpImage = null;
		GameText.collectGarbage();
	}
	
	private static final void paintHelp( Graphics g ) {
	
		if ( ( stateFlags & flagHelp ) == 0 ) {
			return;
		}
		
		GameText.setClipRect( g, 0, 0, 240, 320 );
		
		// The full image is drawn only when bit 0x10 is set, on entry and after the canvas is
		// shown again; other frames draw just the label area.
		if ( ( dirtyBits & 0x10 ) != 0 && helpImage != null ) {
			g.drawImage( helpImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER );
		}
		dirtyBits &= ~0x10;
		
		// Text 15 asks for a key, text 16 on touch devices asks for a tap.
		String text = GameText.texts[ 15 ];
		if ( pointerEvents ) {
			text = GameText.texts[ 16 ];
		}
		if ( !GameText.compactScreen ) {
			// The help image's bottom strip of two font heights is drawn again under the
			// blinking label each frame, except on compact screens.
			g.drawRegion( helpImage, 0, 320 - ( 2 * GameText.getCurrentFontHeight() ), 240, 2 * GameText.getCurrentFontHeight(), 0, 0, 320
					- ( 2 * GameText.getCurrentFontHeight() ), 0 );
		}
		GameText.drawBlinking( g, text , 240, 120, 320 - GameText.getCurrentFontHeight(),
				Graphics.HCENTER | Graphics.BOTTOM );
	} 
	
	/**
	 * Fire, back or a tap anywhere opens the main menu.
	 */
	private final static void checkHelp() {
		if (  ( stateFlags & flagHelp ) == 0  ) {
			return;
		}
		// On a touch screen the label asks for a tap (text 16), so a tap continues too.
		if ( firePressed() || backPressed() || pointerReleasedIn( 0, 0, 240, 320 ) ) {
			setState( 4 );
			GameBase.clearKeys();
			GameBase.clearPointer();
		}
	}
	
	// ----- MENU HANDLERS
	// handle input and set states accordingly
	public final static void onSelectMain() {
		switch( ItemMenu.selectedIndex   ) {
		case 0:
			// Entering the level grid resets the hover position and stops the menu music.
			hoverIndex = 0;
			setState( 13 );
			SoundPlayer.stopAll();
			break;
		case 1:
			setState( 6 );
			break;
		case 2:
			setState( 15 );
			break;
		}
		
	}
	
	public final static void playTone( int id, int loopTries ) {
		// Always uses 0 as the first argument, the same index state 4 checks with
		// SoundPlayer.isPlaying(0); loopTries goes through unchanged.
		SoundPlayer.play( 0, id, loopTries, 100, 1 );
	}
			
	public final static void onSelectSoundPrompt() {
		switch( ItemMenu.selectedIndex   ) {
		case 0:
			GameBase.setSoundOn(  false );
			phase = 513;
			break;
		case 1:
			GameBase.setSoundOn(  true );
			playTone( 0, 1 );
			phase = 513;
			break;
		}
		// Either choice then loads with sequence 6 toward the help screen (3); leaving the prompt
		// only hides its menu, so these loading settings survive setState.
		startLoading( 3, 6 );
		setState( 9 );
		
	}
	
	public final static void onSelectOptions(  ) {
		switch( ItemMenu.selectedIndex   ) {
		case 0:
			// Turning sound off stops and frees every sound before clearing the flag; turning it
			// on restarts the menu track.
			boolean turnOn = !GameBase.isSoundOn();
			if ( turnOn ) {
				GameBase.setSoundOn( turnOn  ); playTone( 1,  0 );
			} else {
				SoundPlayer.stopAll(); SoundPlayer.freeAll();
				GameBase.setSoundOn(  turnOn );
			}
			// The menu is redrawn so the sound item shows its new state.
			ItemMenu.repaintNeeded = true;
			
			break;
		case 1:
			setState( 1 );
			break;
		case 2:
			setState( 7 );
			break;
		case 3:
			setState( 12 );
			break;
		}
	}
	
	public final static void onSelectLanguage() {
		language = ItemMenu.selectedIndex;
		// Written at once, so the choice survives a restart; the write also stores the current
		// level tables.
		saveRecordStore( true );
		GameText.loadTexts( language ); // switches to the new preferred language
		// Returns to options when the menu was opened from there, otherwise continues first-run
		// setup with the sound prompt.
		if ( prevState == 6 ) {
			setState( 6 );
		}
		else {
			setState( 2 );
		}
	}
	
	public final static void onSelectPause() {
		switch( ItemMenu.selectedIndex   ) {
		case 0:
			// continue current game
			stateFlags &= ~flagItems;
			restorePrevState( );
			Device.setLevelStarted( true );
			Device.setPaused( false );
			break;
		case 1:
			// Restarts the current level from its intro texts.
			enterPage( Device.levelIndex );
			break;
		case 2: 
			setState( 4 );
			break;
			
		}
	}
	
	public final static void onSelectLoad() {
		// The back-only list was shown; it just returns to the grid.
		if ( ItemMenu.getItems() == backIcons ) {
			resetSelection();
			setState( 13 );
		}
		else {		
			switch( ItemMenu.selectedIndex   ) {
			case 0:
				resetSelection();
				// false reads the stored record back into the tables, true writes the current
				// tables, before the grid opens.
				saveRecordStore( false );
				setState( 13 );
				break;
			case 1:
				resetSelection();
				saveRecordStore( true  );
				setState( 13 );
				break;
			}
		}
	}

	public final static void onSelectStart() {
		switch( ItemMenu.selectedIndex   ) {
		case 0:
			restorePrevState( );
			break;
		case 1: 
			resetSelection();
			// Writes the current tables, then opens the level grid with a cleared selection.
			saveRecordStore( true );
			setState( 13 );
			break;
		}
	}
	
	
	public final static void onSelectExit() {
		switch( ItemMenu.selectedIndex   ) {
		case 0:
			restorePrevState( );
			break;
		case 1:
			// State 5 sets state to -1 on its next update.
			setState( 5 );
			break;
		}
	}
	
	// convert soft key id to soft key frame number
	private final static int mapMenuIcon( int index, boolean active ) {
		// Ids 1 to 7 map to frames 0 to 5 when idle and to the same frame plus 6 while held; ids 3
		// and 4 share a picture. For example id 2 gives 5 or 11; any other id gives -1.
		int result = -1;
		if ( ! active ) {
			switch ( index ) {
			case 1:
			result = 4; break;
			case 2:
			result = 5; break;
			case 3:
			result = 2; break;
			case 4:
			result = 2; break;
			case 5:
			result = 3; break;
			case 6:
			result = 1; break;
			case 7:
			result = 0; break;
			} // switch
		}
		else {
			switch ( index ) {
			case 1:
			result = 10; break;
			case 2:
			result = 11; break;
			case 3:
			result = 8; break;
			case 4:
			result = 8; break;
			case 5:
			result = 9; break;
			case 6:
			result = 7; break;
			case 7:
			result = 6; break;
			}
		}
		return result;
	}
	
	private static void setSoftKeyStates( int rightKey, int leftKey ) {
		applySoftKeys( rightKey, leftKey, -1 );
	}
	
	/**
	 * Takes the right key first but stores the left key at index 0, matching the sprite order;
	 * only ids above 0 make a key visible.
	 */
	private static void applySoftKeys( int rightKey, int leftKey, int selectStringId ) {
		if ( softKeyStates == null ) {
			softKeyStates = new int[] { leftKey, rightKey };
		}
		else {
			softKeyStates[ 0 ] = leftKey;
			softKeyStates[ 1 ] = rightKey;
		}
		
		for ( int i = 0; i < softKeySprites.length; i++ ) {
			Actor as = softKeySprites[ i ];
			if ( as == null ) { continue; }
			int newFrame = 0;
			
			if ( softKeyStates[ i ] > 0 ) {
				newFrame = mapMenuIcon( softKeyStates[ i ], false );
				as.setFrame( newFrame );
				as.clearFlags( Actor.FLAG_HIDDEN );
				as.addFlags( Actor.FLAG_VISIBLE );
			}
			else {
				as.addFlags( Actor.FLAG_HIDDEN );
			}
		} // for
		
	} // applySoftKeys

	private static void setSoftKeys( int rightKey, int leftKey ) {
		initSoftKeys( rightKey, leftKey, -1 );
	}
		
	private static void initSoftKeys( int rightKey, int leftKey, int selectStringId ) {
		// initializes soft key sprites
		Device.loadSheet( 2 );
		ImageStrip is = Device.spriteSheets[ 2 ];

		int dx1 = 0;
		int dy1 = 0;
		
		if ( is != null ) {
			dy1 = is.frameHeight( 4 );
			dx1 = is.frameWidth( 3 );
			is.frameHeight( 4 );
			is.frameWidth( 3 );
		}

		// Created only on the first call, so their positions use the sheet as loaded then. With
		// frame 3 width 40 and frame 4 height 30 the keys sit at (8, 290) and (192, 290); with no
		// sheet both sit at y 320.
		if ( softKeySprites == null ) {
			softKeySprites = new Actor[ 2 ];
			short[] sd = null;
			
			// layout assuming its bottom aligned
			sd = new short[] { Actor.TYPE_ANIMATION, 8, (short) ( 320 - dy1 ), -1 };
			softKeySprites[ 0 ] = new Actor( sd );
			
			sd = new short[] { Actor.TYPE_ANIMATION, (short) ( 240 - dx1 - 8 ), (short) ( 320 - dy1 ), -1 };
			softKeySprites[ 1 ] = new Actor( sd );
		}

		applySoftKeys( rightKey, leftKey, selectStringId );
		stateFlags |= flagSoftKeys;
		
	} // initSoftKeys
	
	/**
	 * Called before each paint by the pager and the level intro to set the visible flag again on
	 * both keys.
	 */
	public static void resetSoftKeys() {
		for ( int i = 0; i < softKeySprites.length; i++ ) {
			Actor as = softKeySprites[ i ];
			if ( as == null ) { continue; }
			as.addFlags( Actor.FLAG_VISIBLE );
		} // for
	}
	
	public static void clearSoftKeys() {
		// Ids 0 hide both keys and disable them in handleSoftKeys.
		setSoftKeyStates( 0, 0 );
	}
	
	private static void paintSoftKeys( Graphics g ) {
		if ( ( stateFlags & flagSoftKeys ) == 0 ) {
			return;
		}
		
		GameText.setFontIndex( 0 );
		for ( int i = 0; i < softKeySprites.length; i++ ) {
			Actor as = softKeySprites[ i ];
			if ( as == null ) { continue; }
			as.draw( g, 0, 0 );
		} // for
	}
	
	/**
	 * Touch is checked first, since it injects soft key presses that the key checks below see.
	 */
	private static final void handleSoftKeys( ) {
		if ( ( stateFlags & flagSoftKeys ) == 0 ) {
			return;
		}
		
		boolean touchPressed = checkSoftKeyTouch();

		// check if this soft key has a valid state
		boolean hasRightKey = false;
		
		if ( softKeyStates[ 1 ] != 0 && softKeyStates[ 1 ] != -1  ) {
			hasRightKey = true;
		}
		boolean hasLeftKey = false;
		if ( softKeyStates[ 0 ] != 0 && softKeyStates[ 0 ] != -1  ) {
			hasLeftKey = true;
		}
	
		Actor rightSprite = softKeySprites[ 1 ];
		Actor leftSprite = softKeySprites[ 0 ];
		
		// A release triggers the action; checked before the left key, so the right key wins if
		// both are released in one frame.
		if ( isKeyReleased( 19 ) && hasRightKey  ) {
			// right soft key selected
			switch ( state ) {
			// The language menu's right key works only when it was opened from options, where it
			// goes back.
			case 1:
				if ( prevState == 6 ) {
					restorePrevState();
				}
				break;
			case 6:
			case 7:
			case 12:
				setState( 4 );
				break;
			case 10:
				// Past the last intro page the game is loaded with sequence 4 and then entered.
				if ( nextLevelPage() ) {
					startLoading( 11, 4 );
					setState( 9 );
				}
				break;
			case 11:
				// close items screen
				if ( Device.overlayVisible ) {
					Device.closeDialog();
					// The right key is removed once the overlay is closed.
					setSoftKeys( 0, 1 );
				}
				break;
			case 13:
				nextGridPage();
				break;
			case 15:
				setState( 4 );
				break;
			}
			rightSprite.setFrame( mapMenuIcon( softKeyStates[ 1 ], false ) );
			rightSprite.addFlags( Actor.FLAG_VISIBLE );
			GameBase.clearKeys();
		}
		else if ( isKeyReleased( 18 ) && hasLeftKey  ) {
			// left soft key selected
			switch ( state ) {
			case 1:
			case 2:
			case 4:
			case 6:
			case 15:
				// In menus the left key confirms the highlighted item through ItemMenu.
				ItemMenu.selectPressed = true;
				break;
			case 10:
				setState( 13 );
				break;
			case 11:
				// Pausing is refused while Device reports game status 2 or 3.
				if ( Device.getGameStatus() != 2 && Device.getGameStatus() != 3 ) {
					setState( 8 );
					Device.setPaused( true ); 
				}
				break;
			case 13:
				prevGridPage();
				break;
			}
			
			leftSprite.setFrame( mapMenuIcon( softKeyStates[ 0 ], false ) );
			leftSprite.addFlags( Actor.FLAG_VISIBLE );
			GameBase.clearKeys();
		}
		else if ( isKeyDown( 19 ) && hasRightKey && !touchPressed ) {
			rightSprite.setFrame( mapMenuIcon( softKeyStates[ 1 ], true ) );
			rightSprite.addFlags( Actor.FLAG_VISIBLE );
		}
		else if ( isKeyDown( 18 ) && hasLeftKey  && !touchPressed ) {
			leftSprite.setFrame( mapMenuIcon( softKeyStates[ 0 ], true ) );
			leftSprite.addFlags( Actor.FLAG_VISIBLE );
		}
		else if (  touchPressed ) {
			// reset softkey images
			leftSprite.setFrame( mapMenuIcon( softKeyStates[ 0 ], false ) );
			leftSprite.addFlags( Actor.FLAG_VISIBLE );
			rightSprite.setFrame( mapMenuIcon( softKeyStates[ 1 ], false ) );
			rightSprite.addFlags( Actor.FLAG_VISIBLE );
			GameBase.clearKeys( );
		}
	}
		
	/**
	 * Turns touches on the soft key pictures into synthetic -6 and -7 canvas events, which then
	 * reach handleSoftKeys as ids 18 and 19. getCoords is used as left, top, right, bottom.
	 * Returns true when a touch that started on a key is no longer inside it.
	 */
	private final static boolean checkSoftKeyTouch() {
		boolean touchReleased = false;
		for ( int i = 0; i < softKeySprites.length; i++ ) {
			Actor sprite = softKeySprites[ i ];
			if ( sprite == null ) continue;
			
			int[] coords = sprite.getCoords();

			// Keys with no action ignore touches and lose any pressed mark.
			if ( softKeyStates[ i ] == 0 || softKeyStates[ i ] == -1  ) {
				softKeyPressed[ i ] = false;
				continue;
			}
			
			if ( pointerPressedIn( coords[ 0 ], coords[ 1 ], coords[ 2 ] - coords[0], coords[ 3 ] - coords[ 1 ] ) ) {
				softKeyPressed[ i ] = true;
				if ( i == 0 ) { // left soft key pressed
					GameBase.canvas.keyPressed( -6 );
				}
				else {
					GameBase.canvas.keyPressed( -7 );
				}
			}
			
			// A release inside sends the key release; leaving the key only clears the pressed
			// mark, so no action fires.
			boolean releasedInside = pointerReleasedIn( coords[ 0 ], coords[ 1 ], coords[ 2 ] - coords[0], coords[ 3 ] - coords[ 1 ] );
			// a press that was dragged out of the key also ends the touch
			touchReleased = touchReleased || ( !GameBase.pointerDownIn( coords[ 0 ], coords[ 1 ], coords[ 2 ] - coords[0], coords[ 3 ] - coords[ 1 ] )
					&& softKeyPressed[ i ] );
			
			if ( releasedInside || touchReleased ) {
				softKeyPressed[ i ] = false;
				if ( releasedInside  ) {
					if ( i == 0 ) {
						GameBase.canvas.keyReleased( -6 );
					}
					else {
						GameBase.canvas.keyReleased( -7 );
					}
				}
				GameBase.clearPointer();
			}
		} // for
		
		return touchReleased;
	}
			
	/* ..pager code */ 
	
	private static ImageStrip currentMenuDescriptor() {
		// Help pages with text ids 51, 52 and 53 take their icons from sheet 6, all others from
		// sheet 3.
		int id = currentMenuIds[ menuCursor ];
		if ( id != 51 && id != 53 && id != 52 ) {
			return Device.spriteSheets[ 3 ];
		}
		return Device.spriteSheets[ 6 ];
	}

	private static void startPager() {
		stateFlags |= flagPager;
		// Right key 3 returns to the main menu; the left key is off because the pager is turned by
		// arrows or taps.
		setSoftKeys( 3, 0 );

		menuTitle = GameText.getText( 2 );
		
		if ( pointerEvents ) {
			currentMenuIds = helpPageIdsTouch;
		}
		else {
			currentMenuIds = helpPageIds;
		}
		
		pagerPageCount = 0;
		menuCursor = 0;
		// Both icon sheets stay loaded for the whole pager and are released in stopPager.
		Device.loadSheet( 3 );
		Device.loadSheet( 6 );
		
		initPager( GameText.getText( currentMenuIds[ menuCursor ] ), 160, 213, true,
				helpPageIcons[ 0 ], Device.spriteSheets[ 3 ] );
	}
	
	private static final void stopPager() {
		stateFlags &= ~flagPager;
		Device.unloadSheet( 3 );
		Device.unloadSheet( 6 );
		clearPager();
	}
	
	private static final void paintPager( Graphics g ) {
		if ( ( stateFlags & flagPager ) == 0 ) { return; }

		if ( Actor.sharedImage != null ) {
			g.drawImage( Actor.sharedImage, 0, 0, 0 );
		}
		
		int top = 5;
		GameText.setFontIndex( 0 );
		GameText.drawText( menuTitle, g, 240, 120, 
				top , Graphics.HCENTER | Graphics.TOP );
		
		drawPagerItems( g, 40, top  + GameText.getCurrentFontHeight() + 1 );
		resetSoftKeys();
		paintSoftKeys( g );
	}
	
	private static final void updatePager( ) {
		if ( ( stateFlags & flagPager ) == 0 ) { return; }
		
		handleSoftKeys();
		
		// The soft key handler may have left the pager, which already cleared its data in
		// stopPager, so paging must not continue.
		if ( state != 7 ) {
			return;
		}
		
		// pollPager returns +1 or -1 only when turning past the last or first screen of the
		// current page, which then moves to the next or previous help page.
		int dir = pollPager();
		if ( dir > 0 ) {
			if ( menuCursor + 1 < currentMenuIds.length ) {
				menuCursor++;
				initPager( GameText.getText( currentMenuIds[ menuCursor ]  ), 160, 213, true, 
						helpPageIcons[ menuCursor ], currentMenuDescriptor() );
			}
		}
		else if ( dir < 0 ) {
			if ( menuCursor > 0 ) {
				menuCursor--;
				// Going backward opens the previous page at its last screen.
				initPager( GameText.getText( currentMenuIds[ menuCursor ]  ), 160, 213, false, 
						helpPageIcons[ menuCursor ], currentMenuDescriptor()  );
			}
		}
		
		return;
	}

	private static final void initPager( String text, int width, int height, boolean scrollDown, int[] icons, ImageStrip renderer ) {
		// chop text into multiple pages based on available height
		Device.loadSheet( 16 );
		// The padding is one pixel more than the frame border width of sheet 16.
		int padding = Device.spriteSheets[ 16 ].frameWidth( 0 )  + 1;
		text = GameText.formatText( text, width - 2 * padding );
		pageText = text;
		
		pagerTop = height;
		pagerIcons = icons;
		pageRenderer = renderer;
		if ( pagerIcons != null ) { 
			if ( pagerIconSize == null ) {
				pagerIconSize = new int[ 2 ]; // width & height
				pagerIconRect = new int[ 4 ];
			}
			// initialize size measurement cache
			measurePagerIcons( pagerIconSize );
			// A 64-pixel band above the text is reserved only when the icons measured a positive
			// width.
			if ( pagerIconSize[ 0 ] > 0 ) {
				pagerOffsetX = ( 160 - pagerIconSize[ 0 ] ) / 2;
				pagerOffsetY = ( 64 - pagerIconSize[ 1 ] ) / 2 ;
				pagerTop -= 64;
			}
		}
			
		int fontHeight = GameText.getFontHeight( 0 );
		
		// For example a 213 height with icons leaves 149; with a padding of 9 and a 14-pixel font
		// that is (149 - 18) / 14 = 9 lines per screen.
		int pageCount = ( pagerTop - ( 2 * padding ) ) / fontHeight;

		pagerWidth = width;
		pagerHeight = height;
		pagerPadding = padding;
		pagerPageCount = pageCount;
		
		// counts the number of pages we have
		int textCount = GameText.lineCount();
		// Read right after formatText: 20 lines at 9 per screen give 2 full screens plus 1 for the
		// rest, so 3.
		pagerPageTotal = textCount / pageCount + ( ( textCount % pageCount > 0 ) ? 1 : 0 );
		
		if ( scrollDown ) {
			pagerPage = 0;
		}
		else {
			pagerPage = pagerPageTotal - 1;
		}
		
		// initialize scroller coordinates 
		ImageStrip is = Device.spriteSheets[ 2 ];
		int iw = is.frameWidth( 3 );
		is.frameHeight( 3 );
		
		// From frame 3 of sheet 2; with a width of 24, half is 8 and the swing step 6, the arrows
		// start at 84 and 132 around a centre of 116.
		int half = iw / 3;
		int quarter = iw / 4;
		pagerScrollStep = quarter;
		pagerScrollPos = 0;
		scrollRight = true;
		
		pagerStartX = ( 240 - half ) / 2;
		pagerScrollLeft = pagerStartX - iw - half;
		pagerScrollRight = ( pagerStartX + 2 * half );
		pagerLeft = 0;
		pagerBottom = 320;
		
		// keep the tap areas clear of the soft key
		if ( softKeySprites[ 0 ] != null ) {
			int[] coords = softKeySprites[ 0 ].getCoords();
			pagerLeft = ( coords[ 0 ] ) < 120 ? coords[ 2 ] : ( 240 - coords[ 0 ] );
		}
	}

	private static final void clearPager() {
		pageText = null;
		pagerIconSize = null;
		pagerIconRect = null;
		pageRenderer = null;
		Device.unloadSheet( 16 );
	}
	
	private static final void drawPagerItems( Graphics g,  int offX, int offY ) {
		// Skipped when the pager was cleared or the page index is past the last screen.
		if ( pageText == null || pagerPage >= pagerPageTotal ) {
			return;
		}
		
		drawPagerFrame( g, pageText, offX, offY );
		
		int x = offX; 
		int y = offY + pagerPadding;
		
		if ( pagerIcons != null && pagerIcons.length > 0 ) {
			drawPagerIcons( g, x + pagerOffsetX, y + pagerOffsetY );
			
			// The text starts below the 64-pixel icon band and one padding more.
			y += 64 + pagerPadding;
		}
		
		// draw actual current page
		int currentPage = pagerPage * pagerPageCount;
		GameText.drawTextWrapped( pageText, g	, ( pagerWidth - 2 * pagerPadding ),
			x + pagerPadding, y, currentPage, pagerPageCount, 0 );
	}
	
	public final static void drawPagerFrame( Graphics g, String pageText, int offX, int offY ) {
		// Draws a framed box from nine pieces of sheet 16 around the pager area.
		SoundPlayer.drawBox( g, Device.spriteSheets[ 16 ], offX, offY, offX + pagerWidth, offY + pagerHeight,
			8, 0, 1, 2, 3, 4, 6, 5, 7 );
		
		int yp = offY + pagerHeight + ( 3 * pagerPadding );
		ImageStrip is = Device.spriteSheets[ 2 ];
		
		// Scroller arrows below the box move towards each other and apart by one pixel per drawn
		// frame, so their speed follows the frame rate.
		is.drawFrame( g,  2 , pagerScrollLeft + pagerScrollPos, yp, 0 );
		is.drawFrame( g,  3 , pagerScrollRight - pagerScrollPos, yp, 0 );
		
		// swing the scroller arrows back and forth
		if ( scrollRight  ) {
			pagerScrollPos--;
			if ( pagerScrollPos < -pagerScrollStep ) { scrollRight = false; }
		}
		else {
			pagerScrollPos++;
			if ( pagerScrollPos > pagerScrollStep ) { scrollRight = true; }
		}
	}

	private static final int pollPager() {
		int result = 0;
		boolean up = false;
		boolean down = false;
		
		// left half of the screen pages back, right half pages forward
		int halfWidth = 120;
		
		// Taps from pagerLeft to the screen centre page back, taps on the right half page forward;
		// the pointer is cleared so a tap turns only one screen.
		if ( pointerReleasedIn( pagerLeft, 0,  halfWidth - pagerLeft, pagerBottom ) ) {
			up = true;
			GameBase.clearPointer();
		}
		else if ( pointerReleasedIn( halfWidth, 0,  halfWidth - pagerLeft, pagerBottom ) ) {
			down = true;
			GameBase.clearPointer();
		}

		// Left and right keys page the same way as the tap zones.
		if ( leftPressed() ) {
			up = true;
		}
		else if ( rightPressed() ) {
			down = true;
		}
		
		if ( up  ) {
			if ( pagerPage > 0 ) {
				pagerPage--;
			}
			else {
				result = -1;
			}
		}
		if ( down ) {
			if ( pagerPage + 1 < pagerPageTotal ) {
				pagerPage++;
			}
			else {
				result = 1;
			}
		}
		
		return result;
	}
	
	private static void measurePagerIcons( int[] result ) {
		if ( pagerIcons != null ) {
			int padding = 4;
			// Starting at -4 means n icons measure their widths plus 4 * (n - 1): two 30-pixel
			// icons give 64.
			int width = -4;
			int height = 0;
			for ( int i = 0; i < pagerIcons.length; i++ ) {
				pageRenderer.getFrameBounds( pagerIconRect, pagerIcons[ i ], 0, 0, 0 );
				width += padding + pagerIconRect[ 2 ];
				if ( pagerIconRect[ 3 ] > height ) {
					height = pagerIconRect[ 3];
				}
			}
			
			result[ 0 ] = width;
			result[ 1 ] = height;
		}
	}
	private static void drawPagerIcons( Graphics g,  int offX, int offY ) {
		if ( pagerIcons != null ) {
			int padding = 4;
			int x = offX; 
			for ( int i = 0; i < pagerIcons.length; i++ ) {
				int frame = pagerIcons[ i ];
				pageRenderer.getFrameBounds( pagerIconRect, frame, 0, 0, 0 );
				pageRenderer.drawFrame( g, frame, x, offY, 0 );
				// Uses the same 4-pixel gap as measurePagerIcons, so the row keeps the measured
				// width.
				x += padding + pagerIconRect[ 2 ];
			}
		}
	}

	private static void startInfo() {
		stateFlags |= flagMenu;
		// Only a right back key (3) is shown; handleSoftKeys sends it to the main menu.
		setSoftKeys( 3, -1 );
		
		// Text 23 with version data applied, headed by text 0 and a blank line.
		infoText = GameText.applyVersion( GameText.getText( 23 ) );
		
		String header = GameText.getText( 0 ) + "\n\n";
		infoText = header + infoText; 
		
		GameText.drawFooter( infoText, 213 );
	}
	
	private static void paintInfo( Graphics g ) {
		if ( ( stateFlags & flagMenu ) == 0 ) {
			return;
		}
		
		// The dialog body is redrawn only when GameText reports a change; the title and soft keys
		// are drawn every frame.
		if ( GameText.updateDialog( ) ) {
			GameText.drawDialogWithSprites( infoText, g, ItemMenu.extraSprites[ 0 ], new Actor[] { softKeySprites[ 0 ], softKeySprites[ 1 ] } );
		}
		
		GameText.setFontIndex( 0 );

		GameText.drawText( GameText.getText( 22 ),
				g, 240, 120, 2, Graphics.HCENTER | Graphics.TOP );
		
		paintSoftKeys( g );
	}
	
	private static void updateInfo() {
		if ( ( stateFlags & flagMenu ) == 0 ) {
			return;
		}
		
		handleSoftKeys();
	}
	
	/* --- item menu code --- */
	private final static void showItems( ) {
		stateFlags |= flagItems;
	}
	
	/**
	 * The game screen is drawn by Device only while showItems has set the items bit.
	 */
	private final static void paintItems( Graphics g ) {
		if ( ( stateFlags & flagItems ) == 0 ) {
			return;
		}
		Device.paint( g );
	}

	private final static void tickItems() {
		if ( ( stateFlags & flagItems ) == 0 ) {
			return;
		}
		Device.update();
	}
	
	/**
	 * Also makes Device select item 0 again.
	 */
	public static void resetSelection() {
		lastAction = 0;
		hoverIndex = 0;
		Device.setSelectedItem( 0 ); 
	}
	

	/**
	 * stores record store entry for the RMS
	 */
	public static final void storeSlot(  int slot, byte level, int score ) {
		// Slots past the last level are ignored.
		if ( slot < slotCount ) {
			slotStars[ slot ] = level;
			slotScores[ slot ] = score;
		}
	}

	public static final boolean isLocked( int slot ) {
		if ( slot < slotCount ) {
			// Only a stored 1 unlocks a level; slots past the last level report unlocked.
			return slotUnlocked[ slot ] != 1;
		}
		
		return false;
	}
	
	public static final void unlockNext( int slot ) {
		int lockIndex = slot + 1;
		// Unlocking past the last level is ignored.
		if ( lockIndex < slotCount ) {
			slotUnlocked[ lockIndex ] = 1;
		}
	}
	
	public static final void packSlotData() {
		slotUnlocked[ 0 ] = 1; // always unlock first slot
		for ( int i = 0; i < slotCount; i++ ) {
			// Writes each level's 6 bytes at 12 + 6i in the layout described at headerSize.
			writeByte( saveBuffer, 12 + ( 6 * i ), slotStars[ i ] );
			writeByte( saveBuffer, 12 + ( 6 * i ) + 1, slotUnlocked[ i ] );
			writeInt( saveBuffer, 12 + ( 6 * i ) + 2, slotScores[ i ] );
		}	
	}
	
	public static final void unpackSlotData() {
		for ( int i = 0; i < slotCount; i++ ) {
			slotStars[ i ] = readByte( saveBuffer, 12 + ( 6 * i ) );
			slotUnlocked[ i ]= readByte( saveBuffer, 12 + ( 6 * i ) + 1 );
			slotScores[ i ] = readInt( saveBuffer, 12 + ( 6 * i ) + 2 );	
		}
		
		// Forced after reading, so the first level stays playable even with no or empty saved
		// data.
		slotUnlocked[ 0 ] = 1; // always unlock first slot	
	}
	
	public static final void markSaved( int index ) {
		// Saves the whole record at once, including language and level tables.
		slotFlags[ index ] = 1;
		saveRecordStore( true );
	}
	
	public static final void packFlags(  ) {
		for ( int i = 0; i < 11; i++ ) {
			writeByte( saveBuffer, headerSize + i, slotFlags[ i ] );
		}
		
	}
	
	public static final void readSlotFlags(  ) {
		for ( int i = 0; i < 11; i++ ) {
			slotFlags[ i ] = readByte( saveBuffer, headerSize + i );
		}
		
	}
		
	/**
	 * true packs the current data into saveBuffer and writes record 1, or adds it when the store
	 * is empty; false reads record 1 into saveBuffer and unpacks it into language and the tables.
	 */
	public static void saveRecordStore( boolean save ) {
		if ( save ) {
			writeInt( saveBuffer, 0, language );
			writeInt( saveBuffer, 8, 100 );
			packSlotData( );
			packFlags();
		}
		
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore( "/bb_rec.sav", true );
			// RMS gives the first added record id 1, so record 1 is the one added on the first
			// save.
			if ( store.getNumRecords() > 0 ) {
				if ( save ) {
					store.setRecord( 1, saveBuffer, 0, saveSize );
				}
				else {
					store.getRecord( 1, saveBuffer, 0 );
				}
			}
			else {
				// Returning here skips the unpack below, so on a first run language keeps -1
				// and the tables keep their defaults.
				if ( !save ) {
					// nothing stored yet
					store.closeRecordStore();
					return;
				}
				store.addRecord( saveBuffer, 0, saveSize );
			}
			
			store.closeRecordStore();
			
			store = null;
		}
		catch ( Exception e ) {
			// A failed store is closed, and a failed read leaves the tables as they are.
			try { store.closeRecordStore(); } catch ( Exception e2 ) {}
			return;
		}
		
		if ( !save ) {
			language = readInt( saveBuffer, 0 );
			unpackSlotData();
			readSlotFlags( );
		}
	}
	private static void startGrid() {
		stateFlags |= flagGrid;
		// Keys are recomputed each frame in paintGrid; here right 5 and left 4.
		setSoftKeys( 5, 4 );
		if ( Actor.sharedImage == null ) {
			Actor.sharedImage = GameText.loadImage( "/2", 2 );
		}
		Device.loadSheet( 7 );
		cellSize = Device.spriteSheets[ 7 ].frameWidth( 0 );
		cellGap = cellSize / 6;
		
		// Takes the largest column count from 4 down whose leftover width exceeds one gap per
		// column, else 1. With 48-pixel cells and 8-pixel gaps, 4 columns leave 8, not over 32,
		// while 3 leave 64, so 3 columns.
		for ( int i = 4; i > 0; i-- )  {
			int availWidth = 240 - ( ( cellSize + cellGap ) * i ) - cellGap;
			gridCols = i;
			if ( availWidth > i * cellGap ) {
				break;
			}
		}

		// Same rule for rows: with 48-pixel cells, 4 rows leave 88 of 320, over 32, so 4 rows.
		for ( int i = 4; i > 0; i-- )  {
			int availHeight = 320 - ( ( cellSize + cellGap ) * i ) - cellGap;
			gridRows = i;
			if ( availHeight > i * cellGap ) {
				break;
			}
		}
		
		gridCursor = 0;
		// Centres the grid: 3 columns of 48 plus gaps 8 give x (240 - 168 - 8) / 2 = 32, and 4
		// rows give y 44.
		gridX = ( 240 - ( ( cellSize + cellGap ) * gridCols ) - cellGap ) / 2;
		gridY = ( 320 - ( ( cellSize + cellGap ) * gridRows ) - cellGap ) / 2;
		gridPage = 0;
		gridCells = gridCols * gridRows;
	}

	private static void stopGrid() {
		stateFlags &= ~flagGrid;
		Device.unloadSheet( 7 );
	}
	
	private static void paintGrid( Graphics g ) {
		if ( ( stateFlags & flagGrid ) == 0 ) {
			return;
		}
		
		g.drawImage( Actor.sharedImage, 0, 0, 0 );
		
		ImageStrip is = Device.spriteSheets[ 7 ];
		
		int offset = gridPage * gridCols * gridRows;
		int i = offset;
		
		for ( int y = 0; y < gridRows; y++ ) {
			int yPixel = gridY + ( y * ( cellSize + cellGap ) ); 
			for ( int x = 0; x < gridCols; x++,i++ ) {
				// Drawing stops at the page's cells and at the last level.
				if ( i >= offset + gridCells || i >= Levels.count ) { break; }
				int xPixel = gridX + ( x * ( cellSize + cellGap ) );
				
				is.drawFrame( g, gridCellState( i, gridCursor  == i - offset ), xPixel,
						yPixel, 0);
			}
		}
		
		// Shows the 1-based level number of the cursor: page 1 with 12 cells and cursor 2 shows 15
		// over the total.
		GameText.drawText( ( ( offset + gridCursor ) + 1 ) + "/" + Levels.count, g, 240,
				120, 320 - ( ( 5 * GameText.getCurrentFontHeight() ) / 3 ), Graphics.HCENTER );

		int right = 0;
		int left;
		// Left key 4 appears after the first page, 3 on it; either way it calls prevGridPage,
		// which leaves to the main menu from page 0.
		if ( gridPage > 0 ) {
			left = 4;
		}
		else {
			left = 3;
		}
		
		// Right key 5 appears only while more levels follow this page: 30 levels in pages of 12
		// give it on pages 0 and 1 but not on page 2, which holds 6.
		if ( Levels.count > gridCols * gridRows && ( Levels.count - ( gridPage * gridCols * gridRows ) ) > ( gridCols * gridRows )  ) {
			right = 5;
		}
		
		setSoftKeys( right , left );
		paintSoftKeys( g );
	}
	
	/**
	 * Frames 0 and 1 are used when isLocked is true. Otherwise frames 2 to 5 are used, or 6 to 9
	 * when selected, stepped by the stored level byte from 0 to 3 or more.
	 */
	private static int gridCellState( int index, boolean selected ) {
		int frame = 0;
		if ( isLocked( index ) ) {
			frame = selected ? 1 : 0;
		}
		else {
			int difficulty = slotStars[ index ];
			frame = 2;
			if ( !selected ) {
				frame = 2;
				if ( difficulty >= 1 ) { frame = 3; }
				if ( difficulty >= 2 ) { frame = 4; }
				if ( difficulty >= 3 ) { frame = 5; }
			}
			else {
				frame = 6;
				if ( difficulty >= 1 ) { frame = 7; }
				if ( difficulty >= 2 ) { frame = 8; }
				if ( difficulty >= 3 ) { frame = 9; }
			}
		}
		
		return frame;
	}

	private static void updateGrid() {
		if ( ( stateFlags & flagGrid ) == 0 ) {
			return;
		}
		
		int offset = gridPage * gridCols * gridRows;
		int i = offset;	
		for ( int y = 0; y < gridRows; y++ ) {
			int yPixel = gridY + ( y * ( cellSize + cellGap ) ); 
			for ( int x = 0; x < gridCols; x++,i++ ) {
				if ( i >= offset + gridCells ) { break; }
				int xPixel = gridX + ( x * ( cellSize + cellGap ) );
				// A press moves the cursor to the touched cell; a release then opens the level
				// under the cursor.
				if ( pointerPressedIn( xPixel, yPixel, cellSize, cellSize ) ) {
					gridCursor = i - offset; 
				}
				else if ( pointerReleasedIn( xPixel, yPixel, cellSize, cellSize ) ) {
					selectCell();
				}
			}
		}

		// check d pad
		if ( leftPressed() ) {
			// Left at the first cell and right at the last cell change page.
			if ( gridCursor > 0 ) {
				gridCursor--;
			}
			else {
				prevGridPage();
			}
		}
		else if ( rightPressed() ) {
			if ( gridCursor +  1 < gridCells ) {
				gridCursor++;
			}
			else {
				nextGridPage();
			}
		}
		else if ( upPressed() ) {
			// Up clamps to the first cell: with 3 columns, cursor 1 goes to -2 and then 0.
			gridCursor -= gridCols;
			if ( gridCursor < 0 ) {
				gridCursor = 0;
			}
		}
		else if ( downPressed() ) {
			// Down moves only when the cell below exists on this page.
			if ( gridCursor + gridCols < gridCells ) {
				gridCursor += gridCols;
			}
		}
		else if ( firePressed() ) {
			selectCell();
		}
		
		handleSoftKeys();
	}
	
	private static void selectCell() {
		int index = gridPage == 0 ? gridCursor : gridCursor + ( gridPage * gridCols * gridRows );
		// The level starts only when isLocked reports false for the index.
		if ( !isLocked( index ) ) {
			// Device is reset before the level is set, then the intro screen (10) is entered.
			Device.resetGame(  );
			Device.startLevel( index );
			SoundPlayer.stopAll();
			hoverIndex = 0;
			lastStep = 0;
			setState( 10 );
			// Reset after setState, so the grid reopens at its first cell.
			gridCursor = 0;
		}
	}
	
	
	
	private static void shiftGridPage( int direction ) {
		if ( direction > 0 )	{
			// Moves forward only when levels remain after the current page.
			int pageCount = Levels.count - ( ( gridPage + 1 ) * gridCols * gridRows );
			int pageMin = Math.min( gridCols * gridRows, pageCount );
			
			if ( pageMin > 0 ) {  gridPage++; gridCursor = 0;	}
		}
		else {
			if ( gridPage > 0 ) {
				gridPage--; gridCursor = 0;
			}
			else { setState( 4 ); }
		}
		
		int pageCount = Levels.count - ( gridPage * gridCols * gridRows );
		// Cells on the page now shown: with 30 levels and pages of 12, page 2 gets 6.
		gridCells = Math.min( gridCols * gridRows, pageCount );
	}
	
	private final static void nextGridPage( ) {
		shiftGridPage( 1 );
	}

	private final static void prevGridPage( ) {
		shiftGridPage( -1 );
	}
	
	// strips depend on the chosen language
	private static void addGridSprites( ) {
		// Languages 0 to 4 use sheets 10 to 14; any other value, including -1, uses sheet 10.
		// removeGridSprites and currentIconDesc use the same mapping, so language must not change
		// between loading and unloading.
		switch ( language ) {
		case 0:
			Device.loadSheet( 10 );
			break;
		case 1:
			Device.loadSheet( 11 );
			break;
		case 2:
			Device.loadSheet( 12 );
			break;
		case 3:
			Device.loadSheet( 13 );
			break;
		case 4:
			Device.loadSheet( 14 );
			break;
		default:
			Device.loadSheet( 10 );
		}
	}

	private static void removeGridSprites( ) {
		switch ( language ) {
		case 0:
			Device.unloadSheet( 10 );
			break;
		case 1:
			Device.unloadSheet( 11 );
			break;
		case 2:
			Device.unloadSheet( 12 );
			break;
		case 3:
			Device.unloadSheet( 13 );
			break;
		case 4:
			Device.unloadSheet( 14 );
			break;
		default:
			Device.unloadSheet( 10 );
		}
	}

	private static ImageStrip currentIconDesc( ) {
		switch ( language ) {
		case 0:
			return Device.spriteSheets[ 10 ];
		case 1:
			return Device.spriteSheets[ 11 ];
		case 2:
			return Device.spriteSheets[ 12 ];
		case 3:
			return Device.spriteSheets[ 13 ];
		case 4:
			return Device.spriteSheets[ 14 ];
		default:
			return Device.spriteSheets[ 10 ];
		}
	}
	
	private static void startSlots() {
		// Shares the grid bit; the grid and results screens are never active together because each
		// one's stop clears it.
		stateFlags |= flagGrid;
		setSoftKeys( 5, 4 );
		GameText.loadFont( 0, 1 );
		
		Actor.sharedImage = GameText.loadImage( "/2", 2 );
		Device.loadSheet( 9 );
		Device.loadSheet( 16 );
		Device.loadSheet( 2 );
		
		// The sheets must be loaded before layoutOptions, which measures frames from them.
		addGridSprites();
		optionCursor = 0;
		optionFirst = true;
		optionLast = true;

		layoutOptions();
		
		starsEarned = 0;
		
		// A win stores the stars and score, unlocks the next level and saves at once.
		if ( Device.isWon() ) {
			starsEarned = Device.computeStars();
			storeSlot( Device.levelIndex, (byte) starsEarned, Device.getScore() );
			unlockNext( Device.levelIndex );
			saveRecordStore( true );
		}
	}
	
	private static void stopSlots() {
		stateFlags &= ~flagGrid;
		
		// Also unloads sheet 2, which the soft keys and result buttons draw from.
		Actor.sharedImage = null;
		Device.unloadSheet( 9 );
		Device.unloadSheet( 16 );
		Device.unloadSheet( 2 );

		removeGridSprites();
	}
	
	private static void paintSlots( Graphics g ) {
		if ( ( stateFlags & flagGrid ) == 0 ) {
			return;
		}

		g.drawImage( Actor.sharedImage, 0, 0, 0 );
		
		ImageStrip iconStrip = Device.spriteSheets[ 9 ];
		ImageStrip textStrip = Device.spriteSheets[ 16 ];
		ImageStrip is = Device.spriteSheets[ 2 ];
		SoundPlayer.drawBox( g, textStrip, 1, optionsTop,  238, optionsBottom, 8, 0, 1, 2, 3, 4,
		 		 6, 5, 7);
		

		ImageStrip item = currentIconDesc();
		int frame = 0;
		if ( !Device.isWon() ) {
			frame = 1;
		}
		// Frame 0 of the language sheet is the win heading, frame 1 the loss heading.
		item.drawFrame( g, frame, ( 240 - item.frameWidth( frame ) ) / 2, soundRowY, 0 );
		int iconWidth = iconStrip.frameWidth( 0 );
		iconStrip.frameHeight( 0 );
		// Three icons with 2-pixel gaps centred: 30-pixel icons start at 71, 103 and 135.
		int rowX = ( 240 - ( iconWidth + 2 ) * 3 - 2 ) / 2; 
		for ( int i = 0; i < 3; i++ ) {
			// The first starsEarned icons out of 3 use frame 0, and the rest use frame 1.
			frame = ( i < starsEarned && starsEarned > 0 ) ? 0 : 1;
			iconStrip.drawFrame( g, frame,  rowX + ( ( iconWidth + 2 ) * i ), slotRowY, 0 );
		}
		
		String scoreString = GameText.getText( 63 );
		scoreString += ": " +  Device.getScore();
		GameText.drawText( scoreString, g, 240, 120, loadTextY, Graphics.HCENTER );
		
		frame = 0;
		// Button frames 0, 1 and 3 of sheet 2 become 6, 7 and 9 when focused.
		if ( optionCursor == 0 ) {
			frame = 6;
		}
		is.drawFrame( g, frame, optionX0, optionsRight, 0 );
		frame = 1;
		if ( optionCursor == 1 ) {
			frame = 7;
		}
		is.drawFrame( g, frame, optionX1, optionsRight, 0 );
		if ( optionLast ) {
			frame = 3;
			if ( optionCursor == 2 ) {
				frame = 9;
			}
			is.drawFrame( g, frame, optionX2, optionsRight, 0 );
		}
	}
	
	private static void updateSlots() {
		if ( ( stateFlags & flagGrid ) == 0 ) {
			return;
		}
		
		// A press focuses a button; a release activates the focused one.
		if ( pointerPressedIn( optionX0, optionsRight, optionSize, optionSize ) ) {
			optionCursor = 0;
		}
		else if ( pointerReleasedIn( optionX0, optionsRight, optionSize, optionSize ) ) {
				activateOption( );
		}

		if ( pointerPressedIn( optionX1, optionsRight, optionSize, optionSize ) ) {
			optionCursor = 1;
		}
		else if ( pointerReleasedIn( optionX1, optionsRight, optionSize, optionSize ) ) {
				activateOption( );
		}
		
		if ( optionLast ) {
			if ( pointerPressedIn( optionX2, optionsRight, optionSize, optionSize ) ) {
				optionCursor = 2;
			}
			else if ( pointerReleasedIn( optionX2, optionsRight, optionSize, optionSize ) ) {
					activateOption( );
			}
		}

		if ( leftPressed() ) {
			if ( optionCursor > 0 ) { optionCursor--; }
		}
		else if ( rightPressed() ) {
			int max = 3;
			// With no third button, right stops at button 1.
			if ( !optionLast ) { max = 2; }
			
			if ( optionCursor + 1 < max ) { optionCursor++; }
		}

		else if ( firePressed() ) {
			activateOption();
		}
		
		
	}
	
	private static void activateOption() {
		if ( optionCursor == 0  ) {
			// Replays the current level from its intro.
			enterPage( Device.getLevelIndex() );
		}
		else if ( optionCursor == 1 ) {
			setState( 13 );
		}
		else if ( optionCursor ==  2 ) {
			int index = Device.getLevelIndex() + 1;
			// After the last level the grid opens instead.
			if ( index < Levels.count ) {
				enterPage( index );
			}
			else {
				setState( 13 );
			}
		}
			
	}
	
	private static void layoutOptions() {
		ImageStrip iconStrip = Device.spriteSheets[ 9 ];
		ImageStrip textStrip = Device.spriteSheets[ 16 ];
		ImageStrip is = Device.spriteSheets[ 2 ];
		ImageStrip item = currentIconDesc();
		
		// Rows are first stacked from y 6: header, 6 pixels, heading image, 6 pixels, stars, 12
		// pixels, then the score line.
		headerHeight = textStrip.frameHeight( 4 );
		optionsTop = 6;
		soundRowY = optionsTop + headerHeight + 6;
		slotRowY = soundRowY + ( item.frameHeight( ( Device.isWon() ) ? 0 : 1 ) + 6 );

		loadTextY =  slotRowY + ( iconStrip.frameHeight( 0 ) + 12 );
		optionsBottom = loadTextY + GameText.getCurrentFontHeight();
		
		optionSize = is.frameWidth( 3 );
		optionsRight = 320 - optionSize;
		int half = optionSize / 2;
		// Three buttons with gaps of half a button, centred: 40-pixel buttons sit at x 40, 100 and
		// 160.
		optionX0 = ( 240 - ( optionSize + ( ( optionSize + half ) * 2 ) ) )  / 2;
		optionX1 = optionX0 + optionSize + half;
		optionX2 = optionX1 + optionSize + half;
		// The third button exists when the level was completed, or when isLocked is false for
		// the next level.
		optionLast = Device.isWon() || !isLocked( Device.getLevelIndex() + 1 );
		
		// center the box vertically above the buttons
		optionsTop = ( optionsRight - optionsBottom + headerHeight + 6 + 6 ) / 2;
		soundRowY += optionsTop;
		slotRowY += optionsTop;
		levelTextBaseY += optionsTop;
		loadTextY += optionsTop;
		optionsBottom += optionsTop;
	}
	
	private static int mapLevelFrame( int complexity, int axis ) {
		// For complexity 0 to 5, axis 1, 3 and 4 pick from bands starting at frames 64, 40 and 16
		// in steps of 4 (complexity 1 with axis 1 gives 68); any other axis leaves frame =
		// complexity. Complexities 6, 7 and 8 give 12, 6 and 96. Unknown complexities give -1.
		int frame = -1;
		
		switch ( complexity ) {
		case 0:
			frame = 0;
			switch ( axis ) {
			case 1: frame = 64; break;
			case 3 : frame = 40; break;
			case 4: frame = 16; break;
			}
			break;
		case 1:
			frame = 1;
			switch ( axis ) {
			case 1: frame = 68; break;
			case 3 : frame = 44; break;
			case 4: frame = 20; break;
			}
			break;
		case 2:
			frame = 2;
			switch ( axis ) {
			case 1: frame = 72; break;
			case 3 : frame = 48; break;
			case 4: frame = 24; break;
			}			
			break;
		case 3:
			frame = 3;
			switch ( axis ) {
			case 1: frame = 76; break;
			case 3 : frame = 52; break;
			case 4: frame = 28; break;
			}
			break;
		case 4:
			frame = 4;
			switch ( axis ) {
			case 1: frame = 80; break;
			case 3 : frame = 56; break;
			case 4: frame = 32; break;
			}
			break;
		case 5:
			frame = 5;
			switch ( axis ) {
			case 1: frame = 84; break;
			case 3 : frame = 60; break;
			case 4: frame = 36; break;
			}
			break;
		case 6:
			frame = 12;
			break;
		case 7:
			frame = 6;
			break;
		case 8:
			frame = 96;
		break;
		} // switch

		// Axis 5 overrides everything with frame 88.
		if ( axis == 5 ) {
			frame = 88;
		}
		
		return frame;
	}
	
	private static int bonusFrame( int type ) {
		// Returns frame 1 whatever the type.
		return 1;
	}
	
	private static void layoutLevelText() {
		// Only the right key (5) is shown, which turns to the next page.
		setSoftKeys( 5, 0 );
		
		int x = levelBoxX + levelPadding;
		int y = levelBoxY + levelPadding;
		int h = 0;
		int w = 0;
		Vector images = (Vector) levelImages.elementAt( levelPos );
		
		// determine highest row size
		ImageStrip is = (ImageStrip) levelData.elementAt( levelPos );		
		if ( is != null ) {
			int count = images.size();
			
			// w sums each image's width plus one margin, and h is the tallest image, so the text
			// gets what the image row does not need.
			for ( int i = 0; i < count; i++ ) {
				int frame = (Integer) images.elementAt( i ); 
				int thisHeight = is.frameHeight( frame );
				int dx = is.frameWidth( frame );
				if ( thisHeight > h ) {
					h = thisHeight;
				}
				w += dx + levelMargin;
			}
		}
		
		if ( h  > 0 ) {
			h += 2 * levelPadding;
		}
		
		int textHeight = levelBoxY2 - y - levelPadding - h;
		
		GameText.showDialog((String) levelText.elementAt( levelPos ), levelBoxWidth - 2 * levelPadding, textHeight, x, y );
		int usedHeight = GameText.getTextHeight();
		// The image row follows the text directly when the text is shorter than its space.
		if ( usedHeight < textHeight ) {
			textHeight = usedHeight;
		}
		
		levelY = y + textHeight + levelPadding;
		// Two 30-pixel images with 10-pixel margins give w 80; in a 200-pixel box the row starts
		// 60 pixels in.
		levelX = levelBoxX + ( ( levelBoxWidth  - w ) / 2 );

	}
	
	public static void startLevels() {
		stateFlags |= flagLevels;
		
		Device.loadSheet( 5 );
		Device.loadSheet( 16 );
		Device.loadSheet( 3 );
		Device.loadSheet( 6 );
		
		levelText = new Vector();
		levelImages = new Vector();
		levelData = new Vector();
		
		levelPos = 0;
		levelList = new SoundPlayer();
		levelList.setSprite( Device.spriteSheets[ 5 ] );
		levelList.playAnim( 0 );
		GameText.loadFont( 0, 1 );
		levelMargin = 10;
		// The header is placed at y 10 first so its bounds can be measured; it may be moved lower
		// below.
		levelList.moveTo( 40, 10 );
		if ( Actor.sharedImage == null ) {
			Actor.sharedImage = GameText.loadImage( "/2", 2 );
		}
		
		int[] coords = new int[ 4 ];
		// The bounds are used as left, top, right, bottom: the box starts at the header's bottom
		// and is as wide as the header's left inset allows on both sides.
		levelList.getSprite().getAnimBounds( coords, levelList.getAnim(), 0, levelList.destX, levelList.destY,
				 0 );
		levelBoxX = coords[ 0 ];
		levelBoxY = coords[ 3 ];
		levelBoxX2 = 240 - coords[ 0 ];
		levelBoxWidth= 240 - ( 2 * coords[ 0 ] );
		
		// Box height is the space left above y 256, but never more than the box width.
		int effHeight = Math.min( 256 - levelBoxY, levelBoxWidth );
		
		// Centres header and box together within 256 pixels when there is over 10 pixels to spare:
		// a 40-pixel header over a 160-pixel box gives (256 - 40 - 160) / 2 = 28.
		int offset =  ( 256 - ( coords[ 3 ] - coords[ 1 ] ) ) - effHeight;
		offset = offset / 2;
		if ( offset > 10 ) {
			levelList.moveTo( 40, offset );
			levelBoxY = offset + ( coords[ 3 ] - coords[ 1 ] );
		}
		
		// The first intro page is text 54 with no images.
		levelText.addElement( GameText.getText( 54 ) );
		levelImages.addElement( new Vector() );
		levelData.addElement( null );

		new EventTranslator().reset();
		// Each entry of Device's progress tracker with type 0 to 3 adds a page: type 0 states an
		// amount, types 1 and 2 show a value with one or two sheet 3 icons, type 3 shows a value
		// with a sheet 6 icon.
		Vector programEntries = Device.progressTracker.getListeners(); 
		int entryCount = programEntries.size();
		
		for ( int i =  0; i < entryCount; i++ ) {
			Vector frames = new Vector( 2 );
			ImageStrip data = null;
			Command cut = (Command) programEntries.elementAt( i );
			int type = cut.getType();
			if ( type == 0 ) {
				levelText.addElement( GameText.replaceString( GameText.getText( 55 ), "%N", "" + cut.getAmount() ) );
			}
			else if ( type == 1 ) {
				String line = GameText.replaceString( GameText.getText( 56 ), "%N", "" + cut.getValue() );
				// For kind 6 the fixed text 59 replaces the numbered text.
				if ( cut.firstKind() == 6 ) {
					line = GameText.getText( 59 );
				}
				levelText.addElement( line );
				frames.addElement( new Integer( mapLevelFrame( cut.firstKind(), cut.firstLevel() ) ) );
				data = Device.spriteSheets[ 3 ];
			}
			else if ( type == 2 ) {
				levelText.addElement( GameText.replaceString( GameText.getText( 57 ), "%N", "" + cut.getValue() ) );
				frames.addElement( new Integer( mapLevelFrame( cut.firstKind(), cut.firstLevel() ) ) );
				frames.addElement( new Integer( mapLevelFrame( cut.secondKind(), cut.secondLevel() ) ) );
				data = Device.spriteSheets[ 3 ];
			}
			else if ( type == 3 ) {
				levelText.addElement( GameText.replaceString( GameText.getText( 61 ), "%N", "" + cut.getValue() ) );
				frames.addElement( new Integer( bonusFrame( 0 ) ) );
				data = Device.spriteSheets[ 6 ];
			}

			levelImages.addElement( frames );
			levelData.addElement( data );
		} // for
		
		// The last intro page is text 60 with no images.
		levelText.addElement( GameText.getText( 60 ) );
		levelImages.addElement( new Vector() );
		levelData.addElement( null );
		
		// find the tallest image of all entries
		int rows = 0; 
		int entries = levelImages.size();
		for ( int i = 0; i < entries; i++  ) {
			Vector vl = (Vector) levelImages.elementAt( i );
			ImageStrip is = (ImageStrip) levelData.elementAt( i );
			if ( is != null ) {
				int count = vl.size();
				for ( int j = 0; j < count; j++ ) {
					int fh = is.frameHeight( (Integer) vl.elementAt( j ) );
					if ( fh > rows ) { rows = fh; } 
				}
			}
		}

		// The box must fit two lines of text with 10 pixels each plus the tallest image; if not,
		// it grows upward.
		int fh = ( ( GameText.getCurrentFontHeight() + 10 ) * 2 ) + rows;
		if ( effHeight < fh ) {
			levelBoxY -= ( fh - effHeight );
			effHeight = fh;
		}
		
		levelBoxY2 = levelBoxY + effHeight;
		// For a 200-pixel box the padding is 6.
		levelPadding = levelBoxWidth / 30;
		
		layoutLevelText();
		ImageStrip.flushCache( );
		
		levelInfo = GameText.getText( 64 ) + " " + ( Device.levelIndex + 1 );
	}
	
	public static void paintLevels( Graphics g ) { 
		if ( ( stateFlags & flagLevels ) == 0 ) {
			return;
		}
		
		g.drawImage( Actor.sharedImage, 0, 0, 0 );
		levelList.drawCurrent(  );
		
		// draw the box that contains the text
		SoundPlayer.drawBox( g, Device.spriteSheets[ 16 ], levelBoxX, levelBoxY,
		  	levelBoxX2, levelBoxY2, 8, 0, 1, 2, 3, 4, 6, 5, 7);
		
		// The text is redrawn only when GameText reports a change.
		if ( GameText.updateDialog() ) {
			GameText.drawDialogWithSprites( (String) levelText.elementAt( levelPos ), g, null, null );
		}
		
		Vector vl = (Vector) levelImages.elementAt( levelPos );
		ImageStrip is = (ImageStrip) levelData.elementAt( levelPos ); 
		int x = levelX;
		if ( is != null ) {
			int count = vl.size(); int frame;
			
			// Images are laid out from levelX with levelMargin after each, as measured in
			// layoutLevelText.
			for ( int i = 0; i < count; i++ ) {
				frame = (Integer) vl.elementAt( i ); 
				int offset = is.frameWidth( frame );
				is.drawFrame( g, frame, x, levelY, 0 );
				x += offset + levelMargin;
			}
		}
		
		GameText.drawText(  levelInfo  , g, 240, 120,
				levelBoxY2 + levelPadding + GameText.getCurrentFontHeight(), Graphics.HCENTER );
		
		resetSoftKeys();
		
		paintSoftKeys( g );
	}
	
	
	private static boolean nextLevelPage() {
		levelPos++;
		// Returns true when the last page is passed, so the caller starts loading the game;
		// otherwise lays out the new page.
		if ( levelPos >= levelText.size() ) {
			return true;
		}
		else {
			layoutLevelText();
		}
		return false;
	}
	
	public static void updateLevels() {
		levelList.advanceAnim();
		
		handleSoftKeys();
	}
	
	/**
	 * Also runs when the results screen is left, so it must handle data startLevels never created.
	 */
	public static void stopLevels() {
		Actor.sharedImage = null;
		Device.unloadSheet( 5 );
		Device.unloadSheet( 16 );
		Device.unloadSheet( 3 );
		Device.unloadSheet( 6 );
		levelList = null;
		levelText = levelImages = levelData = null;
		levelInfo = null;
		stateFlags &= ~flagLevels;
	}
 

	public final static void addLoadSprite() {
		// The backdrop actor is created once after clearing Actor.sharedImage and reused by later
		// loading screens.
		if ( MainScreen.loadSprites[ 0 ] == null ) {
			Actor.sharedImage = null;
			short[] sd = new short[] { Actor.TYPE_SHARED_IMAGE, 0, 0, 2 };
			MainScreen.loadSprites[ 0 ] = new Actor( sd );
		}
		MainScreen.loadSprites[ 0 ].addFlags( Actor.FLAG_VISIBLE );
	}
	
	// remove loading sprite
	public final static void removeLoadSprite() {
		// Also hides the menu and drops the shared image.
		if ( MainScreen.loadSprites[ 0 ] != null ) {
			MainScreen.loadSprites[ 0 ] = null;
			Actor.sharedImage = null;
			ItemMenu.hide();
		}
	}
	
}
