/*
 * Runs the game's front-end menus on a MIDP device. It loads menu fonts and sprite sheets, builds
 * the main, play, help and text screens, and turns key presses and menu events into scene changes,
 * dialogs or match starts. It also paints the animated backdrop, the title, the scrolling
 * selection bars and the soft-key labels. Most state lives in static fields shared with the game
 * and selection screens, and the constructor stores the object in instance. loadMenuAssets must
 * run before any scene is shown, because layout and drawing read the fonts, sheets and bounds it
 * sets. After a match, onMenuOpen routes to the unlock, opponent or retry screens, and unlock
 * progress is written and read by saveState and loadState.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Builds on SceneManager's inherited scene stack (currentScene, pendingScene, activateScene,
 * openMenu, handleBack) and its softKeyFlags. Bit 1 of softKeyFlags shows a BACK label and bit 2 a
 * SELECT or OK label; onKeyPressed reads bit 4.
 */
public final class GameMenu extends SceneManager {
	
	public static GameMenu instance;

	/**
	 * Checked only outside challenge mode: onMenuOpen shows the retry dialog when it is nonzero
	 * and does nothing when it is 0.
	 */
	public static int gameResult = 0;
	public static boolean challengeMode = false;
	public static boolean turboMode = false;
	/**
	 * 0 for quick match, 1 for challenge and turbo. It picks the post-match route, the soft keys
	 * on the location screen, and whether the lock icon is drawn there.
	 */
	public static int gameMode = 0;
	public static boolean operatorMessageShown = false;
	public static boolean quitPending = false;	
	
	/**
	 * While true and the dialog scene is showing, key codes -7 and -4 go straight to command 16,
	 * and drawSoftKeys labels the keys OK and MORE; buildScenes resets it.
	 */
	private boolean moreGamesPrompt = false;
	
	// menu and options scenes
	public static FocusList mainMenu = new FocusList();
	private static FocusList optionsMenu = new FocusList();
	public static FocusList helpMenu = new FocusList();
	public static Event getMoreGamesItem = new Event(true);
	/**
	 * Set by setupGetMoreGames from the Operator-Mode property. 0 turns the feature off, 1 and 2
	 * add a help-menu item that opens operatorUrl, and 3 shows operatorMessage or the operator
	 * logo.
	 */
	public static int operatorMode = 0;
	public static String operatorUrl = null;
	public static String operatorPrompt = null;
	public static String operatorLogo = null;
	public static String operatorMessage = null;
	public static String operatorMenu = null;
	public static FocusList playMenu = new FocusList();
	public static ArenaSelectScreen locationScreen;
	public static CharacterSelect opponentScreen;
	public static ScrollPanel playScreen = new ScrollPanel();
	public static FlowPanel unlockScreen = new FlowPanel();
	private static ScrollPanel controlsScreen = new ScrollPanel();
    private static ScrollPanel howToPlayScreen = new ScrollPanel();
	private static ScrollPanel aboutScreen = new ScrollPanel();
	public static FlowPanel creditsScreen = new FlowPanel(); 
	
	private static SpriteActor backdropActor;
	public static ImageSheet barSprite;
	public static ImageSheet stickSprite;
	public static ImageSheet menuTitleSprite;
	public static ImageSheet barUnderlaySprite;
	public static ImageSheet playerBarSprite;
	public static ImageSheet leftTriSprite;
	public static ImageSheet rightTriSprite;
	public static ImageSheet lockSprite;
	public static ImageSheet girlBackdrop;
	public static ImageSheet confettiSprite = null;
	public static ImageSheet bannerSprite;
	public static ImageSheet panelSprite;
	public static ImageSheet labelSprite;
	public static ImageSheet spacerSprite;
	
	// top-level menu items
	public static Event continueItem;
	public static Event startItem;
	private static Event gameSelectItem;
	private static Event quickMatchItem;
	private static Event challengeItem;
	private static Event turboItem;
	private static Event optionsItem;
	private static Event helpItem;
	private static Event quitItem;
	
	private static Event optionsMenuItem;
	private static Event helpMenuItem;
	private static Event controlsItem;
	private static Event howToPlayItem;
	private static Event creditsItem;
	private static Event aboutItem;

	// ui element state
	public static ImageSetCache menuSprites;
	public static ImageSetCache menuBarSprites;
	public static short barOffsetY;
	public static short menuTop;
	public static short menuHeight;
	
	/**
	 * Break points that showOperatorMessage uses to wrap a long URL across lines.
	 */
	public String[] urlSeparators = { "/", "?", "." };

	public Image bgGradient;
	public Image gradientOverlay;
	public Image menuGirlImage;
	public Image menuBoyImage;
	
	/**
	 * Horizontal scroll of the overlay in 16.16 fixed point; drawBackground advances it by
	 * overlaySpeed times the frame delta and wraps it by one overlay width.
	 */
	public int overlayOffset = 0;
	// negative = right to left
	public int overlaySpeed = -FixedPoint.parse("35.0");

	// menu images are loaded; true from the start so that the splash is drawn while loading
	public boolean ready = true;
	/**
	 * Soft-key flags saved by setMenuVisible(false) and restored by setMenuVisible(true).
	 */
	private int shownSoftKeyFlags;

	/**
	 * Title position during the splash slide-in. It starts above the screen: loadMenuAssets sets
	 * it to minus the title height and paintContent moves it down.
	 */
	public int titleY = -50;
	/**
	 * Index 0 holds the girl image and index 1 the boy image; both are animated in paintContent
	 * while the splash is showing.
	 */
	public int[] menuImageX = new int[2];
	public int[] menuImageY = new int[2];
	
	// fallback screen for when no unlocks are available
	private Scene fallbackScreen;
	
	/**
	 * Highest unlocked index per feature: slot 0 is the opponent and slot 1 the location. All four
	 * slots are persisted by saveState.
	 */
	public static int[] lastUnlocked = { 12, 0, 0, 0 };
	
    /**
     * unlockCount is the stack pointer into unlockQueue. recordUnlock pushes feature ids and
     * showUnlockedFeature pops them, so the newest unlock is shown first.
     */
    private static int unlockCount;
	private static int[] unlockQueue = new int[4];
	/**
	 * Milliseconds, wrapped back below 1000 each time it passes 1000; the splash shows "PRESS ANY
	 * KEY" only while it is above 500, so the text blinks.
	 */
	private static int frameTimer = 0;
	/**
	 * 16.16 offset of the moving highlight bar, kept between 0 and screenWidth << 16 by
	 * drawScrollingBar.
	 */
	public static int scrollX = 0;
	
	private int animTimer = 0;
    /**
     * Thirty confetti particles, each position and velocity in 16.16 fixed point.
     */
    private int[][] ballPositions = new int[30][2];
    private int[][] ballVelocities = new int[30][2];

	static {
		// Items built with a scene argument (options, help, controls, how-to-play, credits, about)
		// are tied to that scene; the others are recognised by identity in handleEvent.
		new Event(false);
		continueItem = new Event(true);
		startItem = new Event(true);
		gameSelectItem = new Event(false);
		quickMatchItem = new Event(true);
		challengeItem = new Event(true);
		turboItem = new Event(true);
		optionsItem = new Event(optionsMenu);
		helpItem = new Event(helpMenu);
		quitItem = new Event(true);
		optionsMenuItem = new Event(false);
		helpMenuItem = new Event(false);
		controlsItem = new Event(controlsScreen);
		new Event(false);
		howToPlayItem = new Event(howToPlayScreen);
		creditsItem = new Event(creditsScreen);
		aboutItem = new Event(aboutScreen);
	}

	public GameMenu() {
		instance = this;
	}

	public final void onMenuOpen() {
		GameApp.openMenu();
		// challenge mode
		if (gameMode == 1) {
			// A challenge win is a higher player score. For example, a win on arena 2 with
			// lastUnlocked[1] at 1 queues a location unlock, so the unlock screen opens instead of
			// the opponent screen.
			if (GameScene.gameScores[0] > GameScene.gameScores[1]) {
				recordUnlock(1, ArenaSelectScreen.selectedIndex);
				if (showUnlockedFeature()) {					
					pendingScene = unlockScreen;
					activateScene();
				} else {
					pendingScene = opponentScreen;
					activateScene();
				}
			} else {
				showLostDialog();
			}
		} else {
			if (gameResult == 0) {
				return;
			}
			showLostDialog();
		}
	}

	/**
	 * YES issues command 11, which restarts the current level; NO issues command 12, which returns
	 * to the play menu. The dialog text is then rebuilt in the title font.
	 */
	private void showLostDialog() {
		openMenu("YOU LOST.\nRETRY?", 11, 12, true);
		menu.clearItems();
		menu.addText(titleFont, "YOU LOST.\nRETRY?");
		menu.refresh();
	}

	/**
	 * State 2 is the same state onCommand 11 switches to after restarting a level.
	 */
	public static void startMatch() {
		GameScene.startLevel(ArenaSelectScreen.getSelectedIndex());
		GameApp.setApplicationState(2);
	}

	/**
	 * Must run before the scenes are shown. Fonts come first because setupMenuItems builds
	 * TextItems from them, and the bar and title sheets come before the bounds that are computed
	 * from their heights.
	 */
	public final void loadMenuAssets() {
		new ImageSetCache( "/display-small.is.anim", true, true);
		textFont = new TextStyle( "display-small");
		new ImageSetCache( "/gamefont.is.anim", true, true);
		titleFont = new TextStyle( "gamefont");

		menuBarSprites = new ImageSetCache( "/menubars.is.anim", true, false);
		barSprite = menuBarSprites.getSheet( "bar");
		menuTitleSprite = menuBarSprites.getSheet( "menu-title");
		barUnderlaySprite = menuBarSprites.getSheet( "bar-underlay");
		// The title starts exactly one title height above the screen, so the splash slide-in
		// begins out of view.
		titleY = -menuTitleSprite.getHeight(0);
		
		menuSprites = new ImageSetCache( "/menu.is.anim", true, false);
		playerBarSprite = menuSprites.getSheet( "player-bar");
		frameSprite = menuSprites.getSheet( "button");
		iconSprite = menuSprites.getSheet( "button-icon");
		stickSprite = menuSprites.getSheet( "stick");
		leftTriSprite = menuSprites.getSheet( "left-tri");
		rightTriSprite = menuSprites.getSheet( "right-tri");
		lockSprite = menuSprites.getSheet( "lock");
		menuSprites.getSheet(  "tip");
		menuSprites.getSheet(  "bt");
		confettiSprite = menuSprites.getSheet( "confetti");
		bannerSprite = menuSprites.getSheet( "banner");
		panelSprite = menuSprites.getSheet( "panel");
		labelSprite = menuSprites.getSheet( "label");
		spacerSprite = menuSprites.getSheet( "spacer");
		
		new SpriteActor( leftTriSprite, 0);
		new SpriteActor( rightTriSprite, 0);
		
		// load background gradient
		bgGradient = ImageSetCache.loadPng( "/bg_gradient.png");
		gradientOverlay = ImageSetCache.loadPng( "/gradient_overlay.png");
		menuImageX[0] = -GameScreen.screenWidth;		
		
		// display logos
		Application.waitForLogoTimeout();
		// Waits for the logo timeout first, so the logo that is up stays for its full time before
		// the splash changes.
		setSplash( "/slglogo.png");

		// Continue is offered only when GameScene reports a game that can be saved; prepareScene
		// re-checks this each time the main menu is shown.
		continueItem.hidden = !GameScene.canSaveState();

		// determine size of menu lists
		softKeyHeight = frameSprite.getHeight(0);
		// The list fills the space between the title and the soft-key bar. For example, a
		// 320-pixel screen with a 40-pixel title and a 30-pixel button frame gives y 42 and height
		// 252.
		mainMenu.bounds.x = (short) GameScreen.unscaleX(132);
		mainMenu.bounds.width = (short) GameScreen.unscaleX(132);
		mainMenu.bounds.y = (short) (menuTitleSprite.getHeight(0) + 2);
		mainMenu.bounds.height = (short) (GameScreen.screenHeight - mainMenu.bounds.y - softKeyHeight + 4);
		
		menuTop = mainMenu.bounds.y;
		menuHeight = mainMenu.bounds.height;
		
		// Every other menu and text screen shares the main menu's top and height, so switching
		// scenes keeps the same layout.
		howToPlayScreen.bounds.y = controlsScreen.bounds.y = aboutScreen.bounds.y
				= playMenu.bounds.y = optionsMenu.bounds.y = helpMenu.bounds.y = menuTop;
		howToPlayScreen.bounds.height = controlsScreen.bounds.height = aboutScreen.bounds.height
				= playMenu.bounds.height = optionsMenu.bounds.height = helpMenu.bounds.height = menuHeight;
		creditsScreen.bounds.y = menuTop;
		creditsScreen.bounds.height = menuHeight;
		unlockScreen.bounds.height = playScreen.bounds.height = (short) (GameScreen.screenHeight - softKeyHeight + 4);
		// Places the bar at the bottom, centred inside the button frame's height. A 320 screen,
		// 30-pixel frame and 20-pixel bar give 290 + 5 = 295.
		barOffsetY = (short) (GameScreen.screenHeight - frameSprite.getHeight(0)
				+ (frameSprite.getHeight(0) - barSprite.getHeight(0)) / 2);

		// set-up non-menu screens
		try {
			locationScreen = new ArenaSelectScreen();
		} catch( Exception e) {
			e.printStackTrace();
		}
		try {
			opponentScreen = new CharacterSelect();
		} catch( Exception e) {
			e.printStackTrace();
		}
		// set-up menu scenes
		setupMenuItems();

		// MAIN MENU
		mainMenu.addItem(continueItem);
		// The order of addItem calls is the on-screen order.
		mainMenu.addItem(startItem);
		mainMenu.addItem(helpItem);
		mainMenu.addItem( aboutItem);
		mainMenu.addItem(quitItem);

		// PLAY MENU
		playMenu.addItem(gameSelectItem);
		playMenu.addItem(quickMatchItem);
		playMenu.addItem(challengeItem);		
		playMenu.addItem(turboItem);
		// OPTIONS MENU
		optionsMenu.addItem(optionsMenuItem);
		// HELP MENU
		helpMenu.addItem(helpMenuItem);
		helpMenu.addItem( controlsItem);
		helpMenu.addItem( howToPlayItem);
		
		try {
			// Runs after controls and how-to-play are added and before credits, so an operator
			// item sits between them in the help menu; any exception only disables it.
			setupGetMoreGames();
		} catch (Exception e) {
			System.out.println("Exception in setupGetMoreGames()");
		}
		
		helpMenu.addItem(creditsItem);
	}

	private void setupGetMoreGames() {
		// Enable / Disable GetMoreGames feature from the JAD
		String operatorModeStr;
		// The digits are checked in the order 0, 1, 2, 3 with indexOf, so a value such as "10"
		// gives mode 0. A missing property leaves operatorMode as it was.
		operatorModeStr = ((MIDlet) Application.instance).getAppProperty("Operator-Mode");
		if (operatorModeStr != null) {
			if (operatorModeStr.indexOf("0") != -1) {
				operatorMode = 0;
			} else if (operatorModeStr.indexOf("1") != -1) {
				operatorMode = 1;
			} else if (operatorModeStr.indexOf("2") != -1) {
				operatorMode = 2;
			} else if (operatorModeStr.indexOf("3") != -1) {
				operatorMode = 3;
			}
		}
		
		if (operatorMode != 0) {
			// read Operator stuff from JAD
			loadOperatorProperties();
			
			operatorLogo = readOperatorProperty("Operator-Logo");

			// try and load the logo image (operator may be using it)
			if (operatorMode == 3) {
				// In mode 3 the operator logo replaces the splash. If the image fails to load,
				// operatorLogo is cleared so that tryShowMoreGames falls back to the text message.
				Application.waitForLogoTimeout();
				setSplash("/" + operatorLogo);
				if (splashImage == null) {
					operatorLogo = null;
				}
			}

			// only for operator modes that need it
			if (operatorMode == 1 || operatorMode == 2) {

				// If either the menu item is null, or it is not defined in the JAD, then do not use this feature
				if (operatorMenu == null || operatorUrl == null || operatorMenu.length() == 0 || operatorUrl.length() == 0) {
					// The menu link needs both its label and its URL; without either one the
					// feature is turned off.
					System.out.println("GetMoreGames: error reading Operator-Menu or Operator-URL from JAD");
					operatorMode = 0;
				} else {
					getMoreGamesItem.content = new TextItem( GameMenu.textFont, operatorMenu);
					helpMenu.addItem(getMoreGamesItem);
				}
			}
		}
		
		if (operatorMode == 0) {
			System.out.println("GetMoreGames: disabled from JAD");
			System.out.println("Operator-Mode=" + operatorModeStr);
			System.out.println("Operator-URL=" + operatorUrl);
			System.out.println("Operator-Prompt=" + operatorPrompt);
			System.out.println("Operator-Logo=" + operatorLogo);
			System.out.println("Operator-Message=" + operatorMessage);
			System.out.println("Operator-Menu=" + operatorMenu);
		}
	}

	/**
	 * Returns the smallest index of any separator strictly after i, or -1 if there is none. For
	 * "A.B/C" with i = 0 it returns 1.
	 */
	private int findNextSeparator(String operatorUrl2, int i) {
		int ret = -1;
		for (int loop = 0; loop < urlSeparators.length; loop++) {
			int tmp = operatorUrl2.indexOf(urlSeparators[loop], i + 1);
			if (tmp != -1 && (tmp < ret || ret == -1)) {
				ret = tmp;
			}
		}
		return ret;
	}

	private static String decodeUnicodeEscapes(String input) {
		int i = 0;

		// input string length
		int len = input.length();

		char c;
		StringBuffer buffer = new StringBuffer();

		while (i < len) {
			// get next character
			c = input.charAt(i);

			// check Unicode escape sequence
			if (c == '\\' && i + 6 <= len && input.charAt(i + 1) == 'u') {
				// decode sequence
				String sequence = input.substring(i + 2, i + 6);
				buffer.append((char) Integer.parseInt(sequence, 16));
				i += 6;
			} else {
				// copy character
				buffer.append(c);
				i++;
			}
		}

		return buffer.toString();
	}
	
	/**
	 * Tries the property name with "-en", then with "-gn", then the bare name; for example
	 * Operator-Menu-en wins over Operator-Menu. The value found is unescaped, or null is returned.
	 */
	private String readOperatorProperty(String property) {		
		String val = null;

		val = ((MIDlet) Application.instance).getAppProperty(property + "-" + "en");
		if (val == null) {
			val = ((MIDlet) Application.instance).getAppProperty(property + "-gn");		
		}
		if (val == null) {
			val = ((MIDlet) Application.instance).getAppProperty(property);
		}
		
		if (val == null) {
			return null;
		} else {
			return decodeUnicodeEscapes(val);
		}
	}

	private void loadOperatorProperties() {
		// read stuff from the JAD
		operatorUrl = readOperatorProperty("Operator-URL");
		// Prompt, message and menu text are upper-cased to match the rest of the menu text; null
		// values stay null.
		operatorPrompt = readOperatorProperty("Operator-Prompt");
		if (operatorPrompt != null) {
			operatorPrompt = operatorPrompt.toUpperCase();
		}
		operatorMessage = readOperatorProperty("Operator-Message");
		if (operatorMessage != null) {
			operatorMessage = operatorMessage.toUpperCase();
		}
		operatorMenu = readOperatorProperty("Operator-Menu");
		if (operatorMenu != null) {
			operatorMenu = operatorMenu.toUpperCase();
		}

		// try and update text from JAD
		if (getMoreGamesItem.content != null) {
			// Only refreshes an item that already has content, so the first call from
			// setupMenuItems, made before the item is set up, leaves it untouched.
			getMoreGamesItem.content = new TextItem( GameMenu.textFont, operatorMenu);
		}
	}
	
	private void showOperatorMessage(boolean prompt) {
		int next;
		int lastOK;
		String toShow = "";
		String remaining = operatorUrl == null ? null : operatorUrl.toUpperCase();

		// break the URL at separators so that each line fits the screen
		while (remaining != null) {
			next = findNextSeparator(remaining, 0);
			lastOK = -1;
			while (next != -1 && textFont.getTextWidth(remaining.substring(0, next)) < GameScreen.screenWidth - GameScreen.unscaleX(16)) {
				lastOK = next;
				next = findNextSeparator(remaining, next);
			}
			// The whole remainder is taken when it fits, or when no separator prefix fits, which
			// ends the loop.
			if (lastOK == -1 || textFont.getTextWidth(remaining) <= GameScreen.screenWidth - GameScreen.unscaleX(16)) {
				toShow += remaining;
				remaining = null;
			} else {
				toShow += remaining.substring(0, lastOK + 1) + " ";
				remaining = remaining.substring(lastOK + 1, remaining.length());
			}
		}
		
		// With prompt, OK issues command 20, which rebuilds the scenes; otherwise it issues
		// command 3, which does nothing. -1 means there is no NO choice.
		openMenu(operatorMessage + "\n\n" + toShow, prompt ? 20 : 3, -1, true);
	}

	private void setupMenuItems() {
		// Must run after the fonts are created in loadMenuAssets; the heading items use titleFont
		// and the selectable ones use textFont.
		continueItem.content = new TextItem( textFont, "CONTINUE");
		startItem.content = new TextItem( textFont, "START");
		optionsItem.content = new TextItem( textFont, "OPTIONS");
		helpItem.content = new TextItem( textFont, "HELP");
		aboutItem.content = new TextItem( textFont, "ABOUT");
		quitItem.content = new TextItem( textFont, "QUIT");
		gameSelectItem.content = new TextItem( titleFont, "GAME SELECT");
		quickMatchItem.content = new TextItem( textFont, "QUICK MATCH");
		challengeItem.content = new TextItem( textFont, "CHALLENGE");
		turboItem.content = new TextItem( textFont, "TURBO MODE");
		loadOperatorProperties();
		optionsMenuItem.content = new TextItem( titleFont, "OPTIONS");
		helpMenuItem.content = new TextItem( titleFont, "HELP");
		controlsItem.content = new TextItem( textFont, "CONTROLS");
		howToPlayItem.content = new TextItem( textFont, "HOW TO PLAY");
		controlsScreen.flow.layoutFlags = 1;
		howToPlayScreen.flow.layoutFlags = 1;
		creditsItem.content = new TextItem( textFont, "CREDITS");
		creditsScreen.layoutFlags = 1;
		aboutScreen.flow.layoutFlags = 1;
	}

	/**
	 * Called by prepareScene each time the screen is shown; clearItems first keeps the text from
	 * piling up. The version comes from the MIDlet-Version property.
	 */
	private static void fillAboutText() {
		// build about screen
		aboutScreen.flow.clearItems();
		aboutScreen.flow.addText(titleFont, "\nABOUT\n\n");
		aboutScreen.flow.addText( textFont, "\nTABLE TENNIS STAR\nV" + ((MIDlet) Application.instance).getAppProperty("MIDlet-Version") + "\n\n\n");
		aboutScreen.flow.addText( textFont, "PUBLISHED BY BRIGHTLEAF MEDIA\n\nCOPYRIGHT (C) 2006 BRIGHTLEAF MEDIA\n\nDEVELOPED BY NORTHWIND SOFTWORKS\n\n\n");
		aboutScreen.flow.addText( textFont, "WWW.NORTHWIND SOFTWORKS.EXAMPLE\n\nWWW.BRIGHTLEAF MEDIA.EXAMPLE\n\n\n");
				
	}

	/**
	 * Rebuilt from scratch on each visit by prepareScene, like the other text screens.
	 */
	private static void fillHowToPlayText() {
		// build how-to-play screen
        howToPlayScreen.flow.clearItems();
        howToPlayScreen.flow.addText(titleFont, "\nHOW TO PLAY\n");
        howToPlayScreen.flow.addText( textFont, "\n\n" +
        	"GENERAL\n------------" +
        	"\n\nTO BECOME A TABLE TENNIS STAR YOU'LL NEED FAST REACTIONS AND A LOT OF SKILL. THERE ARE A FEW BASIC SKILLS YOU WILL HAVE TO MASTER.\n\n"
        );
    	howToPlayScreen.flow.addText( textFont, 
    		"\nSERVING" +
    		"\n------------" +
    		"\n\nBY DEFAULT YOUR SERVE WILL GO ACROSS COURT FROM WHEREVER YOU INITIATE IT. YOU CAN HOWEVER PLAY MORE CUNNING SERVES WHICH WILL BE HARDER FOR THE OPPONENT TO RETURN. TRY STEPPING BACK A LITTLE AND ADDING SOME BACKSPIN. OR WHY NOT MOVE IN CLOSER AND ADD SOME DIRECTION TO IT. ANYTHING TO THROW OFF YOUR OPPONENT.\n\n"
    	);
    	howToPlayScreen.flow.addText( textFont, 
            	"\nRETURNING" +
            	"\n------------" +
            	"\n\nIN ORDER TO RETURN A SHOT YOU MUST FIRST GET INTO POSITION. ONCE YOU HAVE DONE THIS THE BAT WILL LOCK AND YOU MUST CHOOSE THE TYPE OF SHOT YOU WISH TO PLAY BY PRESSING THE APPROPRIATE KEY. IF YOU ONLY JUST GET INTO POSITION BUT DON'T HAVE TIME TO SELECT ANY SHOT, DON'T WORRY, YOU'LL STILL RETURN THE BALL, BUT WITH VERY LITTLE POWER. THIS MAY GIVE THE ADVANTAGE TO YOUR OPPONENT.\n\n" 
     	);
     	howToPlayScreen.flow.addText( textFont, 
                	"\nSHOT TYPES" +
                	"\n------------" +
                	"\n\nTHERE ARE 3 BASIC SHOT TYPES IN TABLE TENNIS STAR; DIRECTIONAL SHOTS, SPIN SHOTS AND THE SMASH SHOT.\n\n" 
    	);
    	howToPlayScreen.flow.addText( textFont, 
                    "\nDIRECTIONAL" +
                    "\n------------" +
                    "\n\nLEFT AND RIGHT DIRECTIONAL SHOTS WILL AIM TOWARDS THE CORNERS AND ARE USEFUL TO TRY AND OUTPLAY YOUR OPPONENT.\n\n" 
    	);
    	howToPlayScreen.flow.addText( textFont, 
                    "\nSPIN SHOTS" +
                    "\n------------" +
                    "\n\nBOTH SPIN SHOTS WILL GO STRAIGHT DOWN THE TABLE; TOPSPIN INCREASING THE POWER, BUT BACKSPIN ON THE OTHER HAND WILL SLOW THE GAME DOWN, DROPPING THE BALL NEAR THE NET.\n\n" 
    	);
    	howToPlayScreen.flow.addText( textFont, 
                    "\nSMASH SHOT" +
                    "\n------------" +
                    "\n\nSMASH IS THE GAME WINNING SHOT BUT USE IT CAREFULLY. IF YOU SMASH WHEN THE BALL IS TOO LOW YOU'LL HIT IT STRAIGHT INTO THE NET. ONCE YOU'VE POWERED-UP YOUR SMASH, IF YOU STILL HAVE SOME TIME LEFT BEFORE YOU HIT THE BALL, YOU CAN AIM THE SMASH SHOT LEFT AND RIGHT.\n\n\n" 
    	);
	}

	private static void fillControlsText() {
		// build controls screen
		controlsScreen.flow.clearItems();
		controlsScreen.flow.addText(titleFont, "\nCONTROLS\n");
		controlsScreen.flow.addText( textFont, "\n\n\nBAT CONTROL\n---------------\n\nMOVE BAT:\nLEFT OR 1,4,7 OR RIGHT OR 3,6,9\n\n\nBAT IN POSITION\n---------------\n\nAIM:\nLEFT, RIGHT OR 4, 6\n\nTOPSPIN:\nUP OR 2\n\nBACKSPIN:\nDOWN OR 8\n\nSMASH:\n5 OR FIRE\n\n\nAFTER HIT\n---------------\n\nSIDESPIN:\nLEFT, RIGHT OR 4, 6\n\n\nMISC\n---------------\n\nREPLAY:\nRIGHT SOFT KEY\n\nMENU:\nLEFT SOFT KEY\n\n\n\n");
	}
	
	/**
	 * The extra completion line is added only while menuRequested is set, and updateScene clears
	 * that flag when the credits finish scrolling.
	 */
	private static void fillCreditsText() {
    	// build credits screen
        creditsScreen.clearItems();
        creditsScreen.addText(titleFont, "\n\n\n\n\n\n\n\n\n\n\n");
        creditsScreen.addText( textFont, "\n\n\n***\n\n\n");
        creditsScreen.addText(titleFont, "TABLE TENNIS STAR");
        creditsScreen.addText( textFont, "\n\n\n***\n\n\n");
        creditsScreen.addText( textFont,"DEVELOPED BY\nNORTHWIND SOFTWORKS");
        creditsScreen.addText( textFont, "\n\n\n***\n\n\n\n");
        if (menuRequested)
        	creditsScreen.addText( textFont, "NICE WORK: YOU HAVE COMPLETED TABLE TENNIS STAR!\n\n\n\n\n");
        creditsScreen.addText(titleFont, "CREDITS\n\n\n\n");
        creditsScreen.addText( textFont, "CODING\n\n");
        creditsScreen.addText(titleFont, "ROB FENWICK\n");
        creditsScreen.addText(titleFont, "DAN ELLERY\n\n\n\n");
        creditsScreen.addText( textFont, "ART\n\n");
        creditsScreen.addText(titleFont, "SAM WHITCOMB\n");
        creditsScreen.addText(titleFont, "LEO MARSDEN\n");
        creditsScreen.addText(titleFont, "RAVI KALSI\n\n\n\n");
        creditsScreen.addText( textFont, "SOUND\n\n");
        creditsScreen.addText(titleFont, "JON PELLOW\n\n\n\n");
        creditsScreen.addText( textFont, "PRODUCER\n\n");
        creditsScreen.addText(titleFont, "RAVI KALSI\n\n\n\n");
        creditsScreen.addText( textFont, "QUALITY ASSURANCE\n\n");
        creditsScreen.addText(titleFont, "OMAR FARID\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
    }
	
	private void showOpponentSelect() {
		goToOpponent(false);
	}

	/**
	 * Returns false when no unlock is queued. Otherwise it pops the newest feature id and fills
	 * the unlock screen with its picture and name: 0 for an opponent, 1 for a location, and
	 * anything else shown as UNKNOWN. Each case sets fallbackScreen to the opponent screen for
	 * after the last unlock.
	 */
	private boolean showUnlockedFeature() {
        if (unlockCount == 0)
            return false;
        unlockScreen.layoutFlags = 3;
        unlockScreen.clearItems();        
        unlockScreen.addText(titleFont, "NEW FEATURE UNLOCKED!\n\n");        
        int feat = unlockQueue[--unlockCount];
        switch (feat) {
        	case 0:
	        	CharacterSelect.portraitAnim.loadAll();
        		unlockScreen.addText( textFont, "\nOPPONENT\n\n");        		
        		unlockScreen.addImage(CharacterSelect.portraitSprite, lastUnlocked[0]);
        		unlockScreen.addText( textFont, "\n" + CharacterSelect.getCharacterName(lastUnlocked[0]));
	        	fallbackScreen = opponentScreen;
	        	break;	
        	case 1:
        		ArenaSelectScreen.arenaAnim.loadAll();
        		unlockScreen.addText( textFont, "\nLOCATION\n\n");
        		if (ArenaSelectScreen.previewImage != null)
            		unlockScreen.addImage(ArenaSelectScreen.previewImage, lastUnlocked[1]);
        		unlockScreen.addText( textFont, "\n" + ArenaSelectScreen.getRegionName(lastUnlocked[1]));
	        	fallbackScreen = opponentScreen;
        		break;
        	default:
        		unlockScreen.addText( textFont, "\nUNKNOWN " + unlockQueue[unlockCount] + "\n\n");
	        	fallbackScreen = opponentScreen;
        		break;
        }
        unlockScreen.refresh();
        return true;	
	}

	/**
	 * Drops the splash and collects garbage before loading the two large images. They start just
	 * off the left and right edges, the girl at 3/4 and the boy at 1/4 of the free height (screen
	 * 320, image 200 gives girl y 90).
	 */
	public final void loadBackdrop() {
		Application.setAppLoading();
		splashImage = null;
		Application.gc();
		menuGirlImage = ImageSetCache.loadPng( "/menu_girl.png");
		menuBoyImage = ImageSetCache.loadPng( "/menu_boy.png");
		if (menuGirlImage != null) {
			menuImageX[0] = -menuGirlImage.getWidth();
			menuImageY[0] = (GameScreen.screenHeight-menuGirlImage.getHeight())*3/4;
			menuImageX[1] = GameScreen.screenWidth;
			menuImageY[1] = (GameScreen.screenHeight-menuBoyImage.getHeight())/4;
		}
		Application.waitForLogoTimeout();
		backgroundColor = 0xFFFFFFFF;
		softKeyFlags = 0x4;
		ready = true;		
	}
	
	/** hides the soft keys (for a full screen scene) or shows them again */
	public final void setMenuVisible(boolean visible) {
		// Calls must alternate: a second hide in a row saves the already-cleared 0, and the next
		// show then keeps the keys hidden.
		if (!visible)
			shownSoftKeyFlags = softKeyFlags;
		softKeyFlags = visible ? shownSoftKeyFlags : 0;
	}

	/**
	 * The ready guard makes repeated calls do nothing. The scene is deactivated before its
	 * animations are released, and clearing ready stops painting and key handling until
	 * reloadAssets.
	 */
	public final void releaseAssets() {
		if( ready) {
			ready = false;
			Application.printMemoryStatus();
			if( currentScene != null) {
				currentScene.onDeactivate();
			}
			ArenaSelectScreen.arenaAnim.releaseAll();
			CharacterSelect.portraitAnim.releaseAll();

			splashImage = null;
			if( girlBackdrop != null) {
				girlBackdrop.releaseImages();
			}
			bgGradient = null;
			gradientOverlay = null;
			Application.printMemoryStatus();
		}
	}

	/**
	 * Reloads only images that are null, so it is safe to call after a partial release; ready is
	 * set last so painting resumes only when loading is done.
	 */
	public final void reloadAssets() {
		if( !ready) {
			Application.printMemoryStatus();
			// reload backdrop
			if (bgGradient == null)
			    bgGradient = ImageSetCache.loadPng("/bg_gradient.png");
			if (gradientOverlay == null)
			    gradientOverlay = ImageSetCache.loadPng("/gradient_overlay.png");
			if (girlBackdrop != null)
			    girlBackdrop.loadImages();
			menuSprites.loadAll();
			Application.printMemoryStatus();
			ready = true;
		}
	}

	/**
	 * Sets the main menu as the current scene and restores the menu background colour; also called
	 * after the operator message closes, through commands 17, 18 and 20.
	 */
	public final void buildScenes() {
		moreGamesPrompt = false;
		showScene(mainMenu);
		backgroundColor = 0x474E79;	
		if (girlBackdrop != null)
		    girlBackdrop.loadImages();
	}

	public final boolean popScene() {
		// Reloads the backdrop images whenever the opponent screen is popped, before the scene
		// below it is shown.
		if( currentScene == opponentScreen && girlBackdrop != null) {
	        girlBackdrop.loadImages();
		}
		return super.popScene();
	}

	/**
	 * Opponent unlocks are always queued and recorded. Other features are queued only when the
	 * index beats the stored one: with lastUnlocked[1] at 2, index 2 adds nothing and index 3
	 * queues 1 and stores 3.
	 */
	public static void recordUnlock(int feat, int index) {
		if (lastUnlocked[feat] < index || feat == 0) {
            unlockQueue[unlockCount++] = feat;
            lastUnlocked[feat] = index;
    	}
	}
	
	private void goToOpponent(boolean resetCharacter) {
		// Only the false path does anything: it clears nextRound and opens the opponent screen.
		if (!resetCharacter) {
			opponentScreen.nextRound = false;
			pendingScene = opponentScreen;
			activateScene();
		}
    }
    
    public final void prepareScene(Scene scene) {
    	if (scene == mainMenu) {
    		// The start item reads RESTART when a game can be saved, so that it matches the
    		// confirm dialog in handleEvent.
    		continueItem.hidden = !GameScene.canSaveState();
    		((TextItem)startItem.content).setText(GameScene.canSaveState() ? "RESTART" : "START");
    		mainMenu.refresh();
    	}
    	if (scene == playMenu)
    		turboItem.hidden = !CharacterSelect.isAllCharactersUnlocked();
    	
		// Setting focusIndex to -1 and calling focusNext moves focus to the first item the list
		// will focus. The main menu gets SELECT only; the other lists get SELECT and BACK.
		if (scene instanceof FocusList) {
			FocusList list = (FocusList) scene;
			list.focusIndex = -1;
			list.focusNext();		
			softKeyFlags = list == mainMenu ? 2 : 3;			
		}
		// The checks run in order and later ones win. The about, controls and how-to-play screens
		// are panels too, so the generic panel flags are set first and then overridden to BACK
		// only.
		if (scene instanceof ScrollPanel || scene instanceof FlowPanel)    	
	    	softKeyFlags = menuRequested ? 2 : 1;
		if (scene == aboutScreen) {
			softKeyFlags = 1;
			fillAboutText();
		}
    	if (scene == controlsScreen) {
    		softKeyFlags = 1;
			fillControlsText();
    	}
    	if (scene == howToPlayScreen) {
    		softKeyFlags = 1;
			fillHowToPlayText();
    	}
    	if (scene == creditsScreen) {
    		softKeyFlags = menuRequested ? 2 : 1;
    		fillCreditsText();
    	}    		
    	if (scene == menu)
    		softKeyFlags = 2 | (menuNoCommand == -1 ? 0 : 1);
    	// Quick match can go back from the location screen; challenge mode shows only the forward
    	// key.
    	if (scene == locationScreen)
	    	if (gameMode == 0)
	        	softKeyFlags = 3;
        	else
	        	softKeyFlags = 2;
    	if (scene == opponentScreen)
	    	softKeyFlags = 3;
    	if (scene == unlockScreen)
	    	softKeyFlags = 2;
    }

	public final void onKeyPressed(int key) {
		try {
		// Keys are ignored while loading or while assets are released, because the handlers below
		// draw on images that may be gone.
		if (!Application.loaded || !ready || Application.isLoading)
			return;
		// While the more-games prompt is showing, these keys issue command 16 and skip normal
		// dialog handling.
		if (currentScene == menu && moreGamesPrompt 
				&& (key == -7 || key == -4)) {
			onCommand(16);
			return;
		}
		super.onKeyPressed(key);
		
		// State 0 is the splash: the first key replaces the two slide-in images with the backdrop
		// sprite and opens the menu.
		if (GameApp.applicationState == 0) {
			// splash screen: any key opens the menu
			menuGirlImage = null;
			menuBoyImage = null;
			girlBackdrop = ImageSheet.loadImage( "/menu_girl.png");
			if( girlBackdrop != null) 
				backdropActor = new SpriteActor( girlBackdrop, 0);
			
			GameApp.openMenu();
			return;
		}
		
		// Everything below applies only in state 1, the menus.
		if (GameApp.applicationState != 1)
			return;
		// any key goes back when the back flag is set
		if ((softKeyFlags & 4) != 0 && GameScreen.keyState != 0)
        	handleBack();       
		
		// On the play screen, the keys in mask 0x210 pop it and go to opponent selection.
		if (currentScene == playScreen && (GameScreen.keyState & 0x210) != 0) {
			popScene();
			goToOpponent(false);				
		}
		if (currentScene == unlockScreen && (GameScreen.keyState & 0x210) != 0) {    				
			// The call both tests for and shows the next queued unlock. When the queue is empty,
			// the key goes to the fallback screen, or to the menu if none is set.
			if (showUnlockedFeature());
			else if (fallbackScreen != null)
				handleSelect(fallbackScreen);
			else
				GameApp.openMenu();
		} 		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void handleEvent( Scene root, Event e) {
		if (root == mainMenu) {
			// When continuing, the canSaveState field chooses between going back through the
			// location screen, with a 2500 ms timer of id 6, and going straight back to state 2.
			if (e == continueItem && GameScene.canSaveState()) {
				if (GameScene.canSaveState) {
					handleSelect(locationScreen);				
					SceneManager.addTimer(6, 2500);
				} else {
					GameApp.setApplicationState(2);					
				}
			}
			if (e == startItem) {
				if (GameScene.canSaveState()) {
					openMenu( "STARTING A NEW GAME WILL END PREVIOUS GAME, ARE YOU SURE?",
						4, 5, true);

				} else {
					handleSelect(playMenu);
				}
			}
			if (e == quitItem) {
				openMenu("ARE YOU SURE YOU WANT TO QUIT?", 2, 3, false);
			}
		}
		// Checked for any root. Modes 1 and 2 ask first only when a prompt text exists, and
		// otherwise open the URL at once through command 19; mode 3 shows the operator message.
		if (e == getMoreGamesItem)
				{
				if (operatorMode == 1 || operatorMode == 2) {
					if (operatorPrompt == null || operatorPrompt.length() == 0) {
						onCommand(19);
					} else {
						openMenu(operatorPrompt, 19, 3, false);
					}
		}
				else if( operatorMode == 3) {
						showOperatorMessage(false);
					}
		}
		if (root == playMenu) {
			// Quick match sets mode 0 and clears both flags; challenge and turbo share mode 1, and
			// turbo is told apart only by turboMode.
			if (e == quickMatchItem) {
				gameMode = 0;
				turboMode = false;
				challengeMode = false;
				CharacterSelect.reset();
				showOpponentSelect();
			}
			if (e == challengeItem || e == turboItem) {
				gameMode = 1;
				challengeMode = false;
				turboMode = (e == turboItem);
				CharacterSelect.reset();
				showOpponentSelect();
			} 
		}
	}

	private static void scrollWithKeys( ScrollPanel s) {
        // Scrolls only when the content is taller than the panel. The speed is 128 pixels, scaled
        // by scaleY and the frame delta; up (bit 1) scrolls by +speed and down (bit 8) by -speed.
        if( s.flow.contentRect.height > s.bounds.height) {
       		// 128.0 in 16.16 fixed point
       		int speed = FixedPoint.mul( Application.fp_deltatime, FixedPoint.mul( 8388608, GameScreen.scaleY));
    		// scroll with the up/down keys
    		if ((GameScreen.keyState & 1) != 0) {
    			s.flow.scroll(speed);
    		} else if ((GameScreen.keyState & 8) != 0) {
    			s.flow.scroll(-speed);
    		}
    		s.scrollBar.setScroll( -s.flow.scrollY);
    	}
    }

	public final void updateScene() {
		super.updateScene();
		frameTimer += Application.lastFrameTime;
		// Uses the same one-second wrap as updateFrameTimer, so the splash blink keeps its timing.
		if( frameTimer > 1000) {
			frameTimer -= 1000;
		}
		if( currentScene instanceof ScrollPanel) {
			scrollWithKeys( (ScrollPanel) currentScene);
		}
		if( currentScene == creditsScreen) {
			FlowPanel sp = (FlowPanel) currentScene;
			
			// 32.0 in 16.16 fixed point
        	int speed = FixedPoint.mul( Application.fp_deltatime, FixedPoint.mul( 2097152, GameScreen.scaleY ) );        	
        	// Credits scroll by themselves at 32 pixels scaled by scaleY and the frame delta; when
        	// scroll reports it can move no further, the screen goes back and menuRequested is
        	// cleared.
        	if( !sp.scroll(-speed)) {
        		handleBack();
        		menuRequested = false;
        	}
		}
	}
	

	public final void onCommand(int cmd) {
		// The base class handles the command first; cases 3 and 5 are the NO answers of the
		// dialogs here and return without doing anything.
		super.onCommand(cmd);
		switch(cmd) {
			case 2:
				Application.setAppLoading();
				Application.quit();
				break;

			case 3:
				return;
	
			// Confirming a new game goes to the play menu and sets GameScene.canSaveState to true.
			case 4:
				GameScene.canSaveState = true;
				quitPending = false;
				pendingScene = playMenu;
				activateScene();
				break;

			case 5:
				return;

			case 6:
				locationScreen.applySelection();
				break;

			case 7:
				locationScreen.confirmSelection();
				break;
	
			case 10:
				handleBack();
				break;

			// Retry from the loss dialog: restarts GameScene.level and switches to state 2.
			case 11:
				goToOpponent(true);
				GameScene.startLevel(GameScene.level);
				GameApp.setApplicationState(2);
				break;
	
			// NO on the loss dialog: reopens the menu and then sets the play menu as the pending
			// scene.
			case 12:
				quitPending = false;
				GameApp.openMenu();
	
				pendingScene = playMenu;
				activateScene();
				break;
	
			// Commands 17 and 18 differ only in operatorMessageShown and the loading flag; both
			// show the operator screen if one is configured, and otherwise rebuild the main menu.
			case 17:
	
				operatorMessageShown = true;
	
				Application.setAppLoading();
	
				if( !tryShowMoreGames())
				{
					buildScenes();
				}
			break;
	
			case 18:
	
				operatorMessageShown = false;
	
				if( !tryShowMoreGames())
				{
					buildScenes();
				}
			break;
	
			// In mode 1 a successful launch quits the app, while mode 2 stays running. A failed
			// launch shows the operator message only if there is one, and an exception quits.
			case 19:
				try {
					System.out.println("Attempting to connect to: " + operatorUrl);
					if(GameMenu.platformOpenUrl(operatorUrl)) {
							if (operatorMode == 1) {
							System.out.println("Connected OK, quitting...");
							onCommand(2);
							}
					} else if (GameMenu.operatorMessage != null && GameMenu.operatorMessage.length() != 0) {
							System.out.println("Failed to connect, showing error message...");
							showOperatorMessage(false);
					}
				} catch (Exception e) {
					System.out.println("Exception reading app property: " + e);
					onCommand(2);
				}
	
			  break;

			case 20:
				buildScenes();
				break;
		}
	}

	private boolean tryShowMoreGames() {
		// Only mode 3 without a logo shows the text screen; mode 3 without message text is turned
		// off. The method returns false whenever nothing was shown.
		if (operatorMode == 3 && (operatorLogo == null || operatorLogo.length() == 0)) {
			if (operatorMessage == null || operatorMessage.length() == 0) {
				System.out.println("GetMoreGames: error reading Operator-Message from JAD");
				operatorMode = 0;
			} else {
				System.out.println("GetMoreGames: showing screen");
				showOperatorMessage(true);
				return true;
			}
		}
		System.out.println("GetMoreGames: Message not active");
		System.out.println("gmgMode=" + operatorMode + " gmgLogo=" + operatorLogo);
		return false;
	}

	/**
	 * Any exception from platformRequest, including ConnectionNotFoundException, becomes a false
	 * result; true only means the request was accepted without throwing.
	 */
	private static boolean platformOpenUrl(String url) {
		try {
			((MIDlet) Application.instance).platformRequest(url);
		} catch (ConnectionNotFoundException connectionex) {
			System.out.println(connectionex.toString());
			return false;
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Same wrap as in updateScene, for callers that do not go through updateScene.
	 */
	public static void updateFrameTimer() {
		frameTimer += Application.lastFrameTime;
		if( frameTimer > 1000) {
			frameTimer -= 1000;
		}		
	}

	public final void drawBackground(Graphics g) {
        // retile the base 
        if (bgGradient != null) {
	        // Tiles the gradient across the width and reuses its first column of pixels for any
	        // height; the flat colour fill is used only when the image is missing.
	        int x = 0;
	        while (x < GameScreen.screenWidth) {
	        	g.drawImage( bgGradient, x, 0, Graphics.TOP | Graphics.LEFT);
	        	x += bgGradient.getWidth();
	        }
        } else {
        	g.setColor( backgroundColor);
        	g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        // overlay side-to-side
        if (gradientOverlay != null) {
	        int offX;
	        // The offset is advanced on every call, so it moves once per background draw, scaled
	        // by the frame delta and scaleX.
	        int dX = FixedPoint.mul(overlaySpeed, Application.fp_deltatime);
	        overlayOffset += FixedPoint.mul(dX, GameScreen.scaleX);
	        // Converts to whole pixels rounding toward zero, so negative offsets do not drift by
	        // one pixel.
	        offX = overlayOffset < 0 ? -(-overlayOffset >> 16) : overlayOffset >> 16;
	        // Wraps after one full width: with a 40-pixel overlay, an offset of -41 becomes -1.
	        // The tiles are drawn with y shifted by -offX, so the pattern moves along a diagonal,
	        // and an extra row and column cover the edges.
	        if (offX < -gradientOverlay.getWidth()) {
	        	overlayOffset += gradientOverlay.getWidth() << 16;
	        	offX = overlayOffset < 0 ? -(-overlayOffset >> 16) : overlayOffset >> 16;
	        }
	        // tile the overlay, shifted diagonally by the offset
	        for (int y = 0; y < GameScreen.screenHeight + gradientOverlay.getHeight() * 2; y += gradientOverlay.getHeight())
	        	for (int x = 0; x < GameScreen.screenWidth * 1 + gradientOverlay.getWidth(); x += gradientOverlay.getWidth())
	        		g.drawImage( gradientOverlay, x + offX, y - gradientOverlay.getHeight() - offX, Graphics.TOP | Graphics.LEFT);
        }
	}
	
	public final void paintContent(Graphics g) {
		if( !ready || Application.isLoading)
			return;
		// Menu mode needs the bar sheet, so it paints nothing before loadMenuAssets has run. The
		// title is drawn over list and text screens, and the moving bar only over lists.
		if( GameApp.applicationState == 1 &&
			(barSprite != null)) {
			drawBackground(g);
			if( currentScene != null &&
				currentScene instanceof FocusList ||
				currentScene == aboutScreen ||
				currentScene == controlsScreen ||
				currentScene == howToPlayScreen ||
				currentScene == creditsScreen) {
				menuTitleSprite.drawFrame( g, 0, (GameScreen.screenWidth - menuTitleSprite.getWidth(0)) / 2, 2);

				if (currentScene instanceof FocusList)
					drawScrollingBar(g, (FocusList) currentScene);
			}
			super.paintContent(g);
			// The lock is drawn over button 2 when the chosen location is above the last unlocked
			// one. Challenge mode never shows it.
			if (currentScene == locationScreen && (ArenaSelectScreen.getSelectedIndex()
					> lastUnlocked[1] && gameMode != 1)) {
				Widget button = locationScreen.buttonSprites[2];
				lockSprite.drawFrame( g, 0, (GameScreen.screenWidth - lockSprite.getWidth(0))>>1,
						button.bounds.y + ((button.bounds.height - lockSprite.getHeight(0))>>1));
			}
			if( backdropActor != null && currentScene == mainMenu) {
				backdropActor.paint( g);
			}
			drawSoftKeys( g);
			return;
		} else if( GameApp.applicationState == 0) {			
			// Before loading finishes, the base class paints the splash image set by setSplash.
			if (!Application.loaded) {
				super.paintContent(g);
			} else {
				drawBackground(g);
				boolean done = false;
				int menuWidth;
				if (menuBoyImage != null && menuGirlImage != null) {
					menuWidth = GameScreen.screenWidth - menuBoyImage.getWidth() - GameScreen.unscaleX(8);
					// First the boy slides left 8 units per frame until he clears the right
					// margin. Then the girl eases in by half the gap each frame and snaps at 2 or
					// less: from -100 to 8 she goes -46, -19, -6, 1, 4, 6, 7, 8.
					if (menuImageX[1] > menuWidth)
						menuImageX[1] += -GameScreen.unscaleX(8); 
					else if (menuImageX[0] < GameScreen.unscaleX(8)) {
						int scootDist = Math.abs(GameScreen.unscaleX(8) - menuImageX[0]);
						menuImageX[0] += scootDist >> 1;
						if (scootDist <= 2)
							menuImageX[0] = GameScreen.unscaleX(8);
					} else
						done = true;
					g.drawImage(menuBoyImage, menuImageX[1], menuImageY[1], 0x14);
					g.drawImage(menuGirlImage, menuImageX[0], menuImageY[0], 0x14);
				} else {
					mainMenu.bounds.x = 0;
					mainMenu.bounds.width = (short) GameScreen.screenWidth;
					done = true;
				}
				if (done) {
					// The title target lies halfway between 30 units and the lowest it can go.
					// While far from it, the title moves 20 units per frame; when close, it moves
					// half the gap.
					int scootY = (GameScreen.unscaleY(30) + (GameScreen.screenHeight - menuTitleSprite.getHeight(0))) >> 1;
					int scootDist = Math.abs(scootY - titleY);
					if (scootDist > Math.abs(scootY - menuTitleSprite.getHeight(0)))
						titleY += GameScreen.unscaleY(20);
					else
						titleY += scootDist >> 1;
				}
				menuTitleSprite.drawFrame( g, 0, (GameScreen.screenWidth - menuTitleSprite.getWidth(0)) >> 1, titleY);
				// Shown only for the second half of each frameTimer second, so the prompt blinks.
				if (frameTimer > 500)
					textFont.drawText( g, "PRESS ANY KEY", 
						(GameScreen.screenWidth - textFont.getTextWidth("PRESS ANY KEY")) / 2, 
				        GameScreen.unscaleY(280), GameScreen.viewRect);
			}
		}
	}
	
	public static void drawScrollingBar(Graphics g, FocusList root) {
		Event e;
		// The offset grows by 10 times the fixed-point frame delta and wraps by screenWidth << 16
		// plus one.
		scrollX += 10 * Application.fp_deltatime;
		for (int i = 0; i < root.items.size(); ++i) {
			e = (Event) root.items.elementAt(i);
			if (e.hidden)
				continue;
			while (scrollX < 0)
				scrollX += (GameScreen.screenWidth << 16) - 0 + 1;
			while (scrollX > (GameScreen.screenWidth << 16))
				scrollX -= (GameScreen.screenWidth << 16) - 0 + 1;
			// The focused item uses frame 1, drawn twice one screen width apart so the moving
			// pattern covers the whole width; other items use frame 0 at x 0. Bars are centred on
			// the item: a 20-pixel bar on a 14-pixel item starts 3 pixels above it.
			if (i == root.focusIndex) {
				GameMenu.barSprite.drawFrame( g, 1, scrollX < 0 ? -(-scrollX >> 16) : scrollX >> 16, e.bounds.y - (GameMenu.barSprite.getHeight(0) - e.bounds.height) / 2 );
				GameMenu.barSprite.drawFrame( g, 1, (scrollX < 0 ? -(-scrollX >> 16) : scrollX >> 16) - GameScreen.screenWidth, e.bounds.y - (GameMenu.barSprite.getHeight(0) - e.bounds.height) / 2 );
			} else {
				GameMenu.barSprite.drawFrame( g, 0, 0, e.bounds.y - (GameMenu.barSprite.getHeight(0) - e.bounds.height) / 2 );
			}
		}
	}

	private void drawSoftKeys( Graphics g) {	
		// Stick frame 2 marks lists other than the options menu, and frame 3 marks panels whose
		// content is taller than the panel; -1 draws no stick.
		int stick = -1;
		int base = GameScreen.screenHeight - frameSprite.getHeight(0);
		if( currentScene != null) {
			if( currentScene instanceof FocusList) {
				FocusList list = (FocusList) currentScene;
				if (list != optionsMenu)
					stick = 2;
			}
			if( currentScene instanceof ScrollPanel) {
				ScrollPanel sp = (ScrollPanel) currentScene;
				if( sp.flow.contentRect.height > sp.bounds.height) {
					stick = 3;
				}
			}
		}
		if( currentScene == menu) {
			GameMenu.barSprite.drawFrame( g, 0, 0, barOffsetY);
			if( moreGamesPrompt) {
				drawLabel( g, 0, "OK", base, 0, 0);
				drawLabel( g, 1, "MORE", base, 0, 3);
			} else if( menuNoCommand == -1) {
				drawLabel( g, 0, "OK", base, 0, 0);
			} else {
				drawLabel( g, 0, "YES", base, 0, 0);
				drawLabel( g, 1, "NO", base, 0, 1);
			}
		} else if (currentScene == locationScreen && gameMode == 1) {
			GameMenu.barSprite.drawFrame( g, 0, 0, barOffsetY);
		} else if( currentScene == unlockScreen) {
			GameMenu.barSprite.drawFrame( g, 0, 0, barOffsetY);
			drawLabel( g, 0, "OK", base, 0, 0);		
		} else if( currentScene == creditsScreen) {
			GameMenu.barSprite.drawFrame( g, 0, 0, barOffsetY);
			if (!menuRequested)
				drawLabel( g, 1, "BACK", base, 0, 2);
		} else if( currentScene == opponentScreen) {
			// In state 6 the character screen gets no bar and only a blank label.
			if (CharacterSelect.state != 6) {
				GameMenu.barSprite.drawFrame( g, 0, 0, barOffsetY);
				drawLabel( g, 0, "OK", base, 0, 0);
				if ((softKeyFlags & 1) != 0)
					drawLabel( g, 1, "BACK", base, 0, 2);
			} else {
				drawLabel( g, 0, " ", base, 0, 0);
			}
		} else {			
			// The generic case follows the softKeyFlags bits. SELECT or OK is hidden when stick is
			// 3, so a scrollable text panel shows only BACK.
			if( (softKeyFlags & 3) != 0) {
				GameMenu.barSprite.drawFrame( g, 0, 0, barOffsetY);
			} 
			if( (softKeyFlags & 1) != 0) {
				drawLabel( g, 1, "BACK", base, 0, 2);
			}
			if( (softKeyFlags & 2) != 0 &&
			(stick == -1 || stick == 2)) {
				if (menuRequested)
					drawLabel( g, 0, "OK", base, 0, 0);
				else
					drawLabel( g, 0, "SELECT", base, 0, 0);
			}
		}
		if( stick != -1 && stickSprite != null) {
			stickSprite.drawFrame( g, stick, (GameScreen.screenWidth - stickSprite.getWidth(stick)) / 2, barOffsetY + (barSprite.getHeight(0) - stickSprite.getHeight(stick)) / 2);
		}
	}	
	
	// positions and velocities are 16.16 fixed point
	private void resetBall(int ball) {
        // x is anywhere across the screen and y is 16 pixels to one screen height above the top.
        // Horizontal speed is between -16 and 16 and falling speed between 24 and 40, all shifted
        // by 16 bits.
        ballPositions[ball][0] = TennisMatch.randomInRange(0, GameScreen.screenWidth << 16);
        ballPositions[ball][1] = -TennisMatch.randomInRange(1048576, GameScreen.screenHeight << 16);
        ballVelocities[ball][0] = TennisMatch.randomInRange(-1048576, 1048576);
        ballVelocities[ball][1] = TennisMatch.randomInRange(1572864, 2621440);
	}

	/**
	 * Starts every particle afresh and restarts the frame-swap timer.
	 */
	public final void resetBalls(boolean palm) {
		for (int loop = 0; loop < 30; loop++)
			resetBall(loop);
		animTimer = 0;
	}

	public final void drawBalls(Graphics g, boolean palm) {
		animTimer += Application.lastFrameTime;
		// In the normal mode, frame 1 is drawn for the second half of each 500 ms cycle. In palm
		// mode the timer wraps above 10 ms, so it never passes 250 and frame 0 is always drawn.
		if (!palm) {
			if (animTimer > 500)
				animTimer = 0;
		} else {
			if (animTimer > 10)
				animTimer = 0;
		}
        for (int loop = 0; loop < 30; loop++) {
            // Advances each position by its velocity times the frame delta, in place.
            VectorMath.integrate(ballPositions[loop], ballPositions[loop],
        		ballVelocities[loop], Application.fp_deltatime);            
            // check bounds
            int yEnd = GameScreen.screenHeight + 8;
            // In palm mode particles fall only to y 32 instead of 8 pixels below the screen.
            if (palm)
            	yEnd = 32;
            // A particle respawns above the screen once it leaves 8 pixels past either side or
            // passes the bottom limit.
            if (ballPositions[loop][0] < -524288 
            	|| ballPositions[loop][0] > ((GameScreen.screenWidth + 8) << 16)
            	|| ballPositions[loop][1] > (yEnd << 16))
            		resetBall(loop);
			confettiSprite.drawFrame(g,  animTimer > 250 ? 1 : 0,
					ballPositions[loop][0] < 0 ? -(-ballPositions[loop][0] >> 16) : ballPositions[loop][0] >> 16,
					ballPositions[loop][1] < 0 ? -(-ballPositions[loop][1] >> 16) : ballPositions[loop][1] >> 16);
		}
	}
	
	// State serialization
	
	public static void saveState( DataOutputStream stream) {
		// Writes the four unlock ints, then the character unlock bytes, then the all-unlocked
		// flag; loadState must read in exactly this order. Write errors are printed and ignored.
		try {
			for( int cursor=0; cursor<lastUnlocked.length; cursor++) {
				stream.writeInt( lastUnlocked[cursor]);
			}
			stream.write( CharacterSelect.unlocked);
			stream.writeBoolean( CharacterSelect.allUnlocked);
		} catch( Exception e) {
			e.printStackTrace();
		}
	}

	public static void loadState( DataInputStream stream) throws IOException {
		// The byte count is taken from the current length of CharacterSelect.unlocked, so it must
		// match the length at save time.
		int[] unlocks = new int[lastUnlocked.length];
		byte[] unlocked = new byte[CharacterSelect.unlocked.length];
		for( int cursor=0; cursor<lastUnlocked.length; cursor++) {
			unlocks[cursor] = stream.readInt();
		}
		stream.readFully( unlocked);
		CharacterSelect.allUnlocked = stream.readBoolean();
		// Every value is read before any static field is changed, so a stream that ends early
		// throws and leaves all unlock state as it was.
		System.arraycopy( unlocks, 0, lastUnlocked, 0, unlocks.length);
		System.arraycopy( unlocked, 0, CharacterSelect.unlocked, 0, unlocked.length);
	}
	
}
