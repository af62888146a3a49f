/*
 * Covers the quick match and the rules of play. Tests either drive the phone with keys or write
 * TennisMatch and GameScene fields directly and then run frames, so a rule is reached without
 * playing a real rally. Covered are the character and opponent cursors, locked arenas, the calls a
 * rally can end with, scoring to eleven by two, best of three, the player's shot and spin keys,
 * the computer's shot choice, the rally's replay and the pause menu.
 */
package com.slg.j2me.game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ArenaSelectScreen;
import unnamed.CharacterSelect;
import unnamed.FixedPoint;
import unnamed.GameMenu;
import unnamed.GameScene;
import unnamed.GameScreen;
import unnamed.SceneManager;
import unnamed.TennisMatch;
import unnamed.TextItem;

public class QuickMatchTest {
	/**
	 * GameScene.match as read after boot; the tests read and write the rally through it.
	 */
	static TennisMatch match;

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
		match = GameScene.match;
	}

	@Before
	public void onTheMainMenu() {
		Phone.mainMenu();
	}

	/** a quick match between the first two characters, waiting for 5 */
	static void startMatch() {
		Phone.mainMenu();
		Phone.toArenaSelect();
		Phone.press('5');
		assertEquals(2, GameApp.applicationState);
		Phone.seconds(1.5);
	}

	@Test
	public void playersVersusAndArenaLeadToTheMatchAndTheServe() {
		Phone.toCharacterSelect("QUICK MATCH");
		// 6 moves the player's cursor from 0 to 1; after 5 the opponent cursor starts at 0.
		Phone.press('6');
		assertEquals(1, CharacterSelect.selectedIndex);
		Phone.press('5');
		assertEquals(2, CharacterSelect.state);
		assertEquals(0, CharacterSelect.opponentIndex);
		Phone.press('5');
		assertEquals(3, CharacterSelect.state);
		Phone.seconds(2.2);
		assertSame(GameMenu.locationScreen, Phone.scene());
		Phone.press('5');
		assertEquals(2, GameApp.applicationState);
		assertSame(GameApp.gameScreen, GameScreen.currentScreen);
		// Index 0 holds the player's character, index 1 the opponent's.
		assertEquals(1, TennisMatch.difficultyIndex[0]);
		assertEquals(0, TennisMatch.difficultyIndex[1]);
		assertEquals(0, match.state);
		Phone.seconds(1.5);
		// Two presses take the match from state 0 to 1 and then to 2, the serve. The ball rises (z
		// is up), then moves toward +y, the opponent's side.
		Phone.press('5');
		assertEquals(1, match.state);
		Phone.press('5');
		assertEquals(2, match.state);
		assertTrue(match.ballVel[2] > 0);
		Phone.seconds(0.5);
		assertTrue("the serve crosses toward the opponent", match.ballVel[1] > 0);
	}

	@Test
	public void theCursorsSkipLockedCharacters() {
		Phone.toCharacterSelect("QUICK MATCH");
		Phone.press('4');
		// 4 from index 0 lands on 2, and 8 does not move it.
		assertEquals(2, CharacterSelect.selectedIndex);
		Phone.press('8');
		assertEquals(2, CharacterSelect.selectedIndex);
		Phone.press('5');
		assertEquals(0, CharacterSelect.opponentIndex);
		Phone.press('6');
		assertEquals(1, CharacterSelect.opponentIndex);
		// The opponent cursor goes from 0 to 1, then past 2, the player's own, and past any locked
		// ones, back to 0.
		Phone.press('6');
		assertEquals("the player's own and the locked are skipped", 0, CharacterSelect.opponentIndex);
	}

	@Test
	public void aLockedArenaCannotBeConfirmed() {
		Phone.toArenaSelect();
		Phone.press('6');
		assertEquals(1, ArenaSelectScreen.selectedIndex);
		TextItem region = GameMenu.locationScreen.regionLabel;
		int arrow = GameMenu.leftTriSprite.getWidth(0) + 2;
		assertTrue("the region name and its arrows lie on the screen", region.bounds.x >= arrow
				&& region.bounds.x + region.bounds.width + arrow <= GameScreen.screenWidth);
		ArenaSelectScreen arenas = GameMenu.locationScreen;
		assertTrue("the arena's name lies beside its picture", arenas.arenaNameLabel.bounds.x
				>= arenas.infoPanel.bounds.x + arenas.scaledGap + ArenaSelectScreen.previewImage.getWidth(0));
		// Arena 1 is locked, so 5 leaves the menus running (state 1); 4 goes back to arena 0, and
		// 5 starts the match there.
		Phone.press('5');
		assertEquals(1, GameApp.applicationState);
		Phone.press('4');
		Phone.press('5');
		assertEquals(2, GameApp.applicationState);
		assertEquals(0, GameScene.level);
	}

	/** a rally from just after a serve, with the ball set where the rule is met; returns the call */
	static int call(int phase, int bounces, String x, String y, String z, String vy) {
		startMatch();
		Phone.press('5');
		Phone.press('5');
		assertEquals(2, match.state);
		match.activeSide = 1;
		match.phase = phase;
		match.bounceCount = bounces;
		match.ballPos[0] = FixedPoint.parse(x);
		match.ballPos[1] = FixedPoint.parse(y);
		match.ballPos[2] = FixedPoint.parse(z);
		match.ballVel[0] = 0;
		match.ballVel[1] = FixedPoint.parse(vy);
		match.ballVel[2] = 0;
		// Up to 150 frames, six seconds; 0 comes back if no call was made.
		for (int i = 0; i < 150 && match.pendingCall == 0; i++)
			Phone.frames(1);
		return match.pendingCall;
	}

	@Test
	public void theRallysCalls() {
		// Values go through FixedPoint.parse into 16.16. At y -3 and height 8.5 with vy 20 the
		// ball clips the net, while at y 5 and height 9.5 with vy 30 it flies long.
		assertEquals("clipping the net", 2, call(0, 1, "0", "-3", "8.5", "20"));
		assertEquals(1, match.callSide);
		assertEquals("grazing the net on the serve", 1, call(0, 0, "0", "-2", "9.2", "20"));
		assertEquals("long past the end", 3, call(0, 1, "0", "5", "9.5", "30"));
		assertEquals(1, match.callSide);
		assertEquals("two bounces on the opponent's side", 4, call(0, 1, "0", "2", "8.5", "3"));
		assertEquals(0, match.callSide);
	}

	@Test
	public void gamesGoToElevenByTwoPoints() {
		startMatch();
		match.pointScore[0] = 10;
		match.pointScore[1] = 10;
		// From 10-10, the point to side 0 makes 11-10, not over. Two to side 1 make 11-12, still
		// one apart, and the next makes 11-13 and ends the game.
		Phone.point(0);
		assertFalse(GameScene.gameOver);
		Phone.point(1);
		Phone.point(1);
		assertFalse(GameScene.gameOver);
		Phone.point(1);
		assertTrue(GameScene.gameOver);
		assertEquals(1, GameScene.gameScores[1]);
		assertEquals(1, match.winnerSide);

		GameScene.gameOver = false;
		match.pointScore[0] = 10;
		match.pointScore[1] = 3;
		Phone.point(0);
		assertTrue(GameScene.gameOver);
		assertEquals(1, GameScene.gameScores[0]);
	}

	@Test
	public void bestOfThreeGamesThenBackToTheMenus() {
		startMatch();
		match.pointScore[0] = 10;
		Phone.point(0);
		match.setState(5);
		Phone.seconds(1);
		Phone.press('5');
		// After a won game, 5 keeps the match running with the points back at 0. A second game for
		// the same side ends it on the main menu, with nothing to continue.
		assertEquals("one game each: the next game starts", 2, GameApp.applicationState);
		assertEquals(0, match.pointScore[0]);
		match.pointScore[0] = 10;
		Phone.point(0);
		assertEquals(2, GameScene.gameScores[0]);
		match.setState(5);
		Phone.seconds(1);
		Phone.press('5');
		assertEquals(1, GameApp.applicationState);
		assertSame(GameMenu.mainMenu, Phone.scene());
		assertTrue(GameMenu.continueItem.hidden);
	}

	@Test
	public void theBatLocksAndTheKeysChooseTheShotThenTheSpin() {
		startMatch();
		GameScene.swingState = 2;
		GameScene.swingLocked = false;
		String[] shots = { "5", "4", "6", "2", "8" };
		for (int i = 0; i < shots.length; i++) {
			GameScene.swingCharge[0] = 0;
			GameApp.gameScreen.onKeyPressed(shots[i].charAt(0));
			// Each key is followed by one physics step of 2048, 1/32 in 16.16: 5, 4, 6, 2 and 8
			// give swing types 1 to 5, each with some charge.
			GameApp.gameScreen.updatePlayerPhysics(2048);
			GameApp.gameScreen.onKeyReleased(shots[i].charAt(0));
			assertEquals(shots[i], i + 1, GameScene.swingType[0]);
			assertTrue(GameScene.swingCharge[0] > 0);
		}
		GameScene.swingState = 3;
		GameScene.playerSpin[0] = 0;
		GameApp.gameScreen.onKeyPressed('6');
		GameApp.gameScreen.updatePlayerPhysics(2048);
		assertTrue("sidespin after the hit", GameScene.playerSpin[0] > 0);
	}

	@Test
	public void theComputerPicksAShotThatFitsThisTurn() throws Exception {
		startMatch();
		java.lang.reflect.Field field = TennisMatch.class.getDeclaredField("shotChoice");
		field.setAccessible(true);
		// shotChoice is private, so it is read by reflection; index 1 is the computer's choice,
		// and -1 marks it unset before each call.
		int[] choice = (int[]) field.get(null);
		TennisMatch.setDifficulty(1, 5);
		match.ballVel[1] = FixedPoint.parse("-10");
		match.lateralSpeed[0] = 0;
		// A shot is chosen once with the player on the baseline at a corner. The player then moves
		// to the middle, and each of 200 draws must pick a shot above 0.
		match.playerPositions[0][1] = -TennisMatch.halfCourtLength;
		match.playerPositions[0][0] = TennisMatch.courtCorners[1][1][0];
		choice[1] = -1;
		match.chooseAiShot(1);
		match.playerPositions[0][0] = 0;
		for (int i = 0; i < 200; i++) {
			choice[1] = -1;
			match.chooseAiShot(1);
			assertTrue("the player has left the corner: a shot, and not the one away from him", choice[1] > 0);
		}
	}

	@Test
	public void rightSoftReplaysTheRallyLeftSoftPauses() {
		startMatch();
		Phone.press('5');
		Phone.press('5');
		// Up to 300 frames, 12 seconds, for the rally to end in state 4 with frames recorded.
		for (int i = 0; i < 300 && match.state != 4; i++)
			Phone.frames(1);
		assertEquals(4, match.state);
		assertTrue(match.historyCount > 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, match.state);
		int[] before = (int[]) match.ballPos.clone();
		Phone.frames(5);
		assertFalse("the replay moves the ball", java.util.Arrays.equals(before, match.ballPos));
		Phone.press('5');
		assertEquals(1, match.state);

		// a full history that has wrapped plays from its oldest frame to its newest, then again
		match.historyCount = 128;
		// Index 100 holds the oldest frame, so frame f sits at (100 + f) % 128 with y = f in
		// 16.16. Over 220 frames the playback climbs to 127 and falls back to 0 exactly once.
		match.historyIndex = 100;
		for (int frame = 0; frame < 128; frame++)
			match.ballHistory[(100 + frame) % 128][1] = frame << 16;
		Phone.press(Phone.RIGHT_SOFT);
		int highest = 0, drops = 0;
		for (int i = 0; i < 220; i++) {
			int last = match.ballPos[1];
			Phone.frames(1);
			highest = Math.max(highest, match.ballPos[1]);
			if (match.ballPos[1] < last)
				drops++;
		}
		assertTrue(highest > 126 << 16);
		assertEquals("back to the oldest frame once, after the newest", 1, drops);
		Phone.press('5');

		Phone.press(Phone.LEFT_SOFT);
		assertTrue(GameScene.matchPaused);
		Phone.choose(GameScene.pauseMenu, "CONTINUE");
		assertFalse(GameScene.matchPaused);
		assertEquals(2, GameApp.applicationState);
		// Pausing again and leaving for the main menu keeps the match open to continue.
		Phone.press(Phone.LEFT_SOFT);
		Phone.choose(GameScene.pauseMenu, "MAIN MENU");
		assertEquals(1, GameApp.applicationState);
		assertFalse(GameMenu.continueItem.hidden);
	}
}
