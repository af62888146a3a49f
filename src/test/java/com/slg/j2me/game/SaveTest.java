/*
 * Checks what survives a restart: unlocked characters, the lastUnlocked value and a match left
 * part way. It also checks the restart confirmation and pausing while hidden. Phone.start runs
 * once, so static game state carries over between tests. Each test still begins on the main menu.
 */
package com.slg.j2me.game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ArenaSelectScreen;
import unnamed.CharacterSelect;
import unnamed.GameMenu;
import unnamed.GameScene;
import unnamed.GameScreen;
import unnamed.SceneManager;
import unnamed.TennisMatch;
import unnamed.TextItem;

public class SaveTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
	}

	@Before
	public void onTheMainMenu() {
		Phone.mainMenu();
	}

	/** a new MIDlet, and what a new start of the game holds before it reads the store */
	static void restart() {
		Phone.app = new GameApp();
		// Only the first three characters start unlocked. Any higher entry found after loadState
		// must have come from the store.
		for (int i = 0; i < CharacterSelect.unlocked.length; i++)
			CharacterSelect.unlocked[i] = (byte) (i < 3 ? 1 : 0);
		GameMenu.lastUnlocked[1] = 0;
		GameScene.gameOver = true;
		GameScene.level = -1;
		GameScene.gameScores[0] = GameScene.gameScores[1] = 0;
		GameApp.loadState();
		Phone.mainMenu();
	}

	/** a quick match of the second and third characters in the second arena, at 3-1 in games 1-0, left by the pause menu */
	static void leaveAMatch() {
		GameMenu.lastUnlocked[1] = 1;
		Phone.toCharacterSelect("QUICK MATCH");
		// Each '6' then '5' moves on one character and picks it, giving the second and third
		// characters.
		Phone.press('6');
		Phone.press('5');
		Phone.press('6');
		Phone.press('5');
		Phone.seconds(2.2);
		while (ArenaSelectScreen.selectedIndex != 1)
			Phone.press('6');
		Phone.press('5');
		assertEquals(2, GameApp.applicationState);
		Phone.seconds(0.5);
		GameScene.gameScores[0] = 1;
		// Points go to players 0, 1, 0, 0, so player 0 wins three and player 1 one, for the 3-1
		// score.
		for (int i = 0; i < 4; i++)
			Phone.point(i == 1 ? 1 : 0);
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose(GameScene.pauseMenu, "MAIN MENU");
		assertEquals(1, GameApp.applicationState);
	}

	@Test
	public void unlocksSurviveARestart() {
		// Entry 7 goes from locked to unlocked while 8 stays locked, so the asserts tell stored
		// values from defaults.
		CharacterSelect.unlocked[7] = 1;
		GameMenu.lastUnlocked[1] = 2;
		GameApp.saveState();
		restart();
		assertEquals(1, CharacterSelect.unlocked[7]);
		assertEquals(0, CharacterSelect.unlocked[8]);
		assertEquals(2, GameMenu.lastUnlocked[1]);
	}

	@Test
	public void aMatchLeftAndSavedOnQuitContinuesAfterARestart() {
		leaveAMatch();
		assertFalse(GameMenu.continueItem.hidden);
		assertEquals("RESTART", ((TextItem) GameMenu.startItem.content).text);
		// No saveState is called here, so the continued match must have been stored by destroyApp.
		Phone.app.destroyApp(true);
		restart();
		assertFalse(GameMenu.continueItem.hidden);
		Phone.choose("CONTINUE");
		assertEquals(2, GameApp.applicationState);
		assertEquals(0, GameScene.match.state);
		assertEquals(3, GameScene.match.pointScore[0]);
		assertEquals(1, GameScene.match.pointScore[1]);
		assertEquals(1, GameScene.gameScores[0]);
		assertEquals(1, TennisMatch.difficultyIndex[0]);
		assertEquals(2, TennisMatch.difficultyIndex[1]);
		assertEquals(1, GameScene.level);
		assertEquals(1, ArenaSelectScreen.selectedIndex);
	}

	@Test
	public void aStoreWithNoGameLeavesContinueHidden() {
		GameScene.gameOver = true; // as a finished match leaves it
		GameApp.saveState();
		restart();
		assertTrue(GameMenu.continueItem.hidden);
		assertEquals("START", ((TextItem) GameMenu.startItem.content).text);
	}

	@Test
	public void restartAsksNoStaysYesOpensThePlayMenuAndTheNewMatchContinues() {
		leaveAMatch();
		Phone.choose("RESTART");
		assertTrue(Phone.text(SceneManager.menu).contains("STARTING A NEW GAME WILL END PREVIOUS GAME, ARE YOU SURE?"));
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameMenu.mainMenu, Phone.scene());
		Phone.choose("RESTART");
		// Key '5' answers yes and leads to the play menu. The right soft key then backs out before
		// a second match is left.
		Phone.press('5');
		assertSame(GameMenu.playMenu, Phone.scene());
		Phone.press(Phone.RIGHT_SOFT);
		leaveAMatch();
		Phone.choose("CONTINUE");
		assertEquals(2, GameApp.applicationState);
		assertEquals(3, GameScene.match.pointScore[0]);
		assertEquals(1, GameScene.match.pointScore[1]);
		assertEquals(1, GameScene.gameScores[0]);
	}

	@Test
	public void hidingTheGamePausesTheMatchUntilFive() {
		Phone.toArenaSelect();
		// Key '4' steps back until the first arena is selected.
		while (ArenaSelectScreen.selectedIndex != 0)
			Phone.press('4');
		Phone.press('5');
		assertEquals(2, GameApp.applicationState);
		// Calling pauseApp directly stands in for the phone hiding the game.
		GameScreen.currentScreen.pauseApp();
		assertTrue(GameScreen.paused);
		int time = GameScene.match.stateTime;
		Phone.seconds(1);
		// A key other than '5' must leave the match frozen, so stateTime stays equal.
		Phone.press('8');
		assertEquals(time, GameScene.match.stateTime);
		assertTrue(GameScreen.paused);
		Phone.press('5');
		assertFalse(GameScreen.paused);
		// One frame after resuming is enough for stateTime to grow.
		Phone.frames(1);
		assertTrue(GameScene.match.stateTime > time);
	}
}
