package com.slg.j2me.game;

import java.lang.reflect.Field;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

import com.slg.j2me.lib.sys.Application;

import unnamed.FlowPanel;
import unnamed.FocusList;
import unnamed.CharacterSelect;
import unnamed.GameMenu;
import unnamed.GameScene;
import unnamed.GameScreen;
import unnamed.SceneManager;
import unnamed.TextItem;

/** the game started once in the in-process emulator, as the MIDlet starts it, driven frame by frame */
public final class Phone {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
	public static GameApp app;

	public static void start() throws Exception {
		start(new java.io.FileInputStream("TableTennisStar.jad"));
	}

	/** starts the game with the attributes of that JAD */
	public static void start(java.io.InputStream jadFile) throws Exception {
		// The emulator must be up first: readJad reaches into its single Common instance.
		Headless.main(new String[0]);
		// The JAD is in place before the MIDlet is made, so getAppProperty answers from it during
		// startGame.
		readJad(jadFile);
		app = new GameApp();
		// Set by hand, since startApp is not run here.
		Application.display = Display.getDisplay(app);
		app.startGame();
		// Two frames let the title appear.
		frames(2);
	}

	/** starts the game with the shipped JAD's MIDlet attributes and those operator attributes */
	public static void start(String operatorAttributes) throws Exception {
		String jad = "MIDlet-1: Table Tennis Star, , com.slg.j2me.game.GameApp\nMIDlet-Name: Table Tennis Star\n"
				+ "MIDlet-Vendor: Brightleaf Media\nMIDlet-Version: 1.0.0\n" + operatorAttributes;
		start(new java.io.ByteArrayInputStream(jad.getBytes("UTF-8")));
	}

	/** the JAD the emulator answers getAppProperty from */
	private static void readJad(java.io.InputStream in) throws Exception {
		Field instance = Common.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Field jad = Common.class.getDeclaredField("jad");
		jad.setAccessible(true);
		Manifest properties = (Manifest) jad.get(instance.get(null));
		// Cleared first, so attributes from an earlier JAD do not linger.
		properties.clear();
		properties.read(in);
	}

	private static Image screen;

	/** frames of 40 ms, as the MIDlet's loop runs them, each painted as the canvas paints it (the headless phone does not) */
	public static void frames(int count) {
		// Made once, at the size startGame's scale factors set.
		if (screen == null)
			screen = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		for (int i = 0; i < count; i++) {
			Application.frame(40);
			GameScreen.currentScreen.paintFrame(screen.getGraphics());
		}
	}

	public static void seconds(double s) {
		// 25 frames per second; the fraction is dropped, so 1.5 s runs 37 frames.
		frames((int) (s * 25));
	}

	/** a key pressed and released on the canvas */
	public static void press(int key) {
		// Each half takes a frame, so a press lasts 2 frames (80 ms).
		hold(key);
		release(key);
	}

	public static void hold(int key) {
		queue(key, 1);
		frames(1);
	}

	public static void release(int key) {
		queue(key, 2);
		frames(1);
	}

	private static void queue(int key, int type) {
		// Type 1 is a press and 2 a release, written at the next free slot before the count
		// advances.
		GameScreen.getKeyCodes()[GameScreen.getKeyEventCount()] = key;
		GameScreen.getKeyTypes()[GameScreen.getKeyEventCount()] = type;
		GameScreen.addKeyEvent();
	}

	/** the text of a flow panel's items, each line break or run of spaces read as one space */
	public static String text(FlowPanel panel) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < panel.items.size(); i++)
			if (panel.items.elementAt(i) instanceof TextItem)
				b.append(((TextItem) panel.items.elementAt(i)).text);
		return b.toString().replace('\n', ' ').replaceAll(" +", " ").trim();
	}

	/** from anywhere to the main menu, the way the game leaves a match */
	public static void mainMenu() {
		GameApp.openMenu();
		frames(2);
	}

	public static Object scene() {
		return SceneManager.currentScene;
	}

	/** START (or RESTART, confirmed), that mode, then the portraits slide in */
	public static void toCharacterSelect(String mode) {
		// START when no match is kept. RESTART asks to confirm, and 5 answers yes.
		Phone.choose(GameScene.canSaveState() ? "RESTART" : "START");
		if (scene() == SceneManager.menu)
			press('5');
		assertSame(GameMenu.playMenu, scene());
		Phone.choose(mode);
		assertSame(GameMenu.opponentScreen, scene());
		seconds(1);
		assertEquals(1, CharacterSelect.state);
	}

	/** a quick match of the first two unlocked characters, after the versus screen */
	public static void toArenaSelect() {
		toCharacterSelect("QUICK MATCH");
		// The first 5 picks the player and the second the opponent. Then 2.2 s of the versus
		// screen.
		press('5');
		press('5');
		seconds(2.2);
		assertSame(GameMenu.locationScreen, scene());
	}

	/** the rally ends with the point to that side */
	public static void point(int side) {
		// Call 4 gives the point to callSide, as two bounces on the other side do.
		GameScene.match.pendingCall = 4;
		GameScene.match.callSide = side;
		GameScene.match.setState(4);
	}


	/** moves the focus of the current list to the item showing that text and selects it with 5 */
	public static void choose(String label) {
		choose((FocusList) scene(), label);
	}

	public static void choose(FocusList list, String label) {
		// At most twice the item count of 8 presses, so a list that wraps is gone round fully. The
		// assert below catches a label that is not there.
		for (int i = 0; i < list.items.size() * 2 && !label.equals(((TextItem) list.getFocused().content).text); i++)
			press('8');
		assertEquals(label, ((TextItem) list.getFocused().content).text);
		press('5');
	}
}
