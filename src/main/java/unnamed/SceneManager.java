/*
 * Runs a stack of scenes. activateScene deactivates the current scene, makes the static
 * pendingScene current with this manager as owner, prepares and activates it, then pushes it, so
 * pendingScene must be set before each call. popScene removes the top scene and reactivates the
 * one beneath, calling buildScenes when none remains. Key presses become keyState bits for the
 * softkeys and the shared menu, whose yes and no commands go to onCommand, and countdown timers
 * also deliver commands there.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SceneManager extends GameScreen implements SceneHandler {
	public static SceneManager instance;
	public Vector sceneStack;

	public static Scene currentScene, pendingScene;

	public abstract void buildScenes();

	public abstract void prepareScene(Scene scene);

	public abstract void handleEvent(Scene source, Event event);

	public static boolean menuRequested = false;

	public Image splashImage = null;

	/**
	 * This value is passed to Graphics.setColor, which uses only the low 24 bits, so -1 paints
	 * white.
	 */
	public int backgroundColor = -1;

	/** see SOFTKEY_LEFT and SOFTKEY_RIGHT */
	public int softKeyFlags = 0;

	/** pixel size for softkey areas at bottom */
	public int softKeyHeight = 16;

	public static FlowPanel menu = new FlowPanel();

	/**
	 * Commands sent to onCommand when the menu is confirmed or refused; a refuse command of -1
	 * leaves the refuse key to the scene.
	 */
	public static int menuYesCommand = 1, menuNoCommand = 2;
	public static TextStyle titleFont, textFont;

	public static ImageSheet frameSprite;
	public static ImageSheet iconSprite;

	/**
	 * Each entry is an int pair: the command, then the milliseconds left.
	 */
	private static Vector timers = new Vector();

	private static Rect textBounds = new Rect(0, 0, 0, 0);

	public SceneManager() {
		instance = this;
		sceneStack = new Vector();
	}

	public final void setSplash(String resPath) {
		splashImage = ImageSetCache.loadPng(resPath);
		started = true;
		if (splashImage != null)
			repaintCanvas();
	}

	/**
	 * pending scene is activated. current scene is deactivated. sets owner of
	 * new scene. clears stack. prepares scene. updates.
	 */
	public final void showScene(Scene scene) {
		// Emptying the stack first means a pop from the new scene finds nothing beneath it and
		// falls through to buildScenes.
		sceneStack.setSize(0);
		pendingScene = scene;
		scene.refresh();
		activateScene();
	}

	/** suggested behavior for an application back event */
	public final boolean handleBack() {
		popScene();
		return true;
	}

	/**
	 * pops stack and builds scenes if needed. returns false when no scene is
	 * left.
	 */
	public boolean popScene() {
		keyState = 0;
		if (currentScene != null) {
			currentScene.onDeactivate();
			currentScene.owner = null;
			// Removes the last occurrence, because activateScene pushes on every call and a scene
			// can sit on the stack more than once.
			int top = sceneStack.lastIndexOf(currentScene);
			if (top >= 0)
				sceneStack.removeElementAt(top);
			if (sceneStack.size() > 0) {
				currentScene = (Scene) sceneStack.elementAt(sceneStack.size()
						- 1);
				prepareScene(currentScene);
				currentScene.onActivate();
			} else {
				currentScene = null;
			}
		}
		// Also reached when nothing was current; the result reports whether buildScenes left a
		// current scene.
		if (currentScene == null)
			buildScenes();
		if (currentScene != null)
			return true;
		else
			return false;
	}

	public final void handleSelect(Scene scene) {
		pendingScene = scene;
		activateScene();
	}

	public final void activateScene() {
		if (currentScene != null)
			currentScene.onDeactivate();
		currentScene = pendingScene;
		currentScene.owner = this;
		// Cleared before prepareScene so that softkeys from the previous scene do not carry over
		// unless they are set again.
		softKeyFlags = 0;
		prepareScene(pendingScene);
		keyState = 0;
		currentScene.onActivate();
		sceneStack.addElement(pendingScene);
	}

	/**
	 * shows a full screen menu, handing it to the app when the app is not
	 * active.
	 */
	public final void showMenuScreen(Scene source) {
		menuRequested = true;
		if (GameApp.applicationState != 1) {
			GameApp.openMenuScreen(source);
		} else {
			pendingScene = source;
			activateScene();
		}
	}

	/** selects the menu and associated softkeys. */
	public final void openMenu(String title, int yesCommand, int noCommand, boolean now) {
		menuYesCommand = yesCommand;
		menuNoCommand = noCommand;
		menu.clearItems();
		menu.layoutFlags = 3;
		menu.bounds.height = (short) (screenHeight - softKeyHeight);
		menu.addText(textFont, title);
		if (now) {
			pendingScene = menu;
			activateScene();
		} else {
			handleSelect(menu);
		}
	}

	public void onCommand(int flag) {
	}

	public static void drawLabel(Graphics g, int softkey, String label, int y,
			int scrollRate, int iconFrame) {
		// Centers the text and icon vertically in the frame: a 16-pixel frame with 10-pixel lines
		// puts the text at y + 3.
		int msgY = y + (frameSprite.getHeight(0) - textFont.getLineHeight())
				/ 2;
		int iconY = y + (frameSprite.getHeight(0) - iconSprite
				.getHeight(iconFrame)) / 2;
		short width = frameSprite.getWidth(0);
		textBounds.width = textFont.getTextWidth(label);
		textBounds.height = textFont.getLineHeight();
		textBounds.y = (short) msgY;
		if (softkey == 0) {
			frameSprite.drawFrame(g, 0, 0, y);
			// scrollRate is a 16.16 fraction of the text width, rounded toward zero for either
			// sign. Width 80 at 0x8000 scrolls 40, and width 3 at -0x8000 gives -1, where a plain
			// shift would give -2.
			int scroll = textBounds.width * scrollRate < 0 ? -(-(textBounds.width * scrollRate) >> 16)
					: ((textBounds.width * scrollRate) >> 16);
			// The left label is clipped to begin at the frame's right edge and moves left as
			// scroll grows; the right label mirrors this against the screen edge.
			textBounds.x = width;
			textFont.drawText(g, label, width - scroll, msgY, textBounds);
			short iconWidth = iconSprite.getWidth(iconFrame);
			iconSprite.drawFrame(g, iconFrame, (width - iconWidth) / 2, iconY);
		} else {
			frameSprite.drawFrame(g, 0, GameScreen.screenWidth - width, y);
			textBounds.x = (short) (GameScreen.screenWidth - textBounds.width - width);
			int scroll = textBounds.width * scrollRate < 0 ? -(-(textBounds.width * scrollRate) >> 16)
					: ((textBounds.width * scrollRate) >> 16);
			textFont.drawText(g, label, GameScreen.screenWidth
					- textBounds.width - width + scroll, msgY, textBounds);
			short iconWidth = iconSprite.getWidth(iconFrame);
			iconSprite.drawFrame(g, iconFrame, GameScreen.screenWidth - width
					+ (width - iconWidth) / 2, iconY);
		}
	}

	/** suggested behavior for drawing the application window */
	public void paintContent(Graphics g) {
		if (currentScene == null) {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		if (currentScene != null)
			currentScene.paint(g);
		else if (splashImage != null)
			g.drawImage(splashImage, (screenWidth - splashImage.getWidth()) / 2
					, (screenHeight - splashImage.getHeight()) / 2
					, Graphics.TOP | Graphics.LEFT);
	}

	/** updates the scene timers */
	public void updateScene() {
		updateTimers();
	}

	public static final void updateTimers() {
		// The i-- after a removal keeps the next timer from being skipped, and a timer added by
		// onCommand is appended and counted down in the same pass. Timers of 100 and 30 ms with a
		// 40 ms frame leave 60 and fire the second.
		for (int i = 0; i < timers.size(); i++) {
			int[] timer = (int[]) timers.elementAt(i);
			timer[1] -= Application.lastFrameTime;
			if (timer[1] <= 0) {
				instance.onCommand(timer[0]);
				timers.removeElementAt(i);
				i--;
			}
		}
	}

	public static final void addTimer(int cmd, int ms) {
		int[] timer = { cmd, ms };
		timers.addElement(timer);
	}

	public void onKeyPressed(int code) {

		if (!GameScreen.paused) {
			// Softkey shortcuts are skipped while the menu is shown, so its keys reach the yes/no
			// handling below.
			if (currentScene != menu) {
				if ((softKeyFlags & SOFTKEY_LEFT) != 0
						&& (code == -7 || code == -4)) {
					handleBack();
					return;
				} else if ((softKeyFlags & SOFTKEY_RIGHT) != 0
						&& (code == -6 || code == -1)) {
					if (currentScene != null) {
						GameScreen.keyState = 0x200;
						currentScene.handleKey(GameScreen.keyState, 0);
					}
					return;
				}
			}

			int gameAction = -9999;
			try {
				gameAction = keyToGameAction(code);
			} catch (Exception ex) {
			} // some keys have no game action and throw

			// When any of the low three flag bits is set, keyState is rebuilt from the raw code
			// alone, as one of 0x200, 0x400 or 0x10.
			if ((softKeyFlags & 7) != 0) {
				GameScreen.keyState = 0;
				if (code == -6 || code == -1)
					GameScreen.keyState |= 0x200;
				else if (code == -22 || code == -7 || code == -4)
					GameScreen.keyState |= 0x400;
				else if (code == '5' || gameAction == 8)
					GameScreen.keyState |= 0x10;
			}

			if (currentScene == menu) {
				if ((GameScreen.keyState & 0x210) != 0) {
					// The menu is popped before the command runs, so the handler sees the previous
					// scene as current.
					popScene();
					onCommand(menuYesCommand);
					return;
				} else if ((GameScreen.keyState & 0x400) != 0
						&& menuNoCommand != -1) {
					popScene();
					onCommand(menuNoCommand);
					return;
				}
			}
		}

		super.onKeyPressed(code);

		// Scenes receive the key only after the base class has processed the code, and never while
		// paused.
		if (currentScene != null && !GameScreen.paused) {
			currentScene.handleKey(GameScreen.keyState,
					GameScreen.pressedDigit);
		}
	}

	/** softkey flag */
	public static final int SOFTKEY_LEFT = 1, SOFTKEY_RIGHT = 2;
}
