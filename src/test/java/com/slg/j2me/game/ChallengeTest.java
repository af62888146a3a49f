/*
 * Plays the challenge mode on the emulated phone and checks what it unlocks. Each test resets
 * progress, goes through START or RESTART to the portraits and picks a character, and the opponent
 * and arena follow. Each match is then decided by setting one side's points to 10 and awarding it
 * the point, twice. The tests follow the opponents in the order of neighbors[0], the unlock
 * screens between them, the retry prompt after a loss, the credits once everyone is unlocked, and
 * turbo mode's shorter reaction time.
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
import unnamed.SceneManager;
import unnamed.TennisMatch;

public class ChallengeTest {
	@BeforeClass
	public static void boot() throws Exception {
		// Booted once for the class, so progress and scenes carry over from test to test; that is
		// why @Before resets them.
		Phone.start();
	}

	/** the progress of a new phone: three characters and one arena */
	@Before
	public void newProgressOnTheMainMenu() {
		for (int i = 0; i < CharacterSelect.unlocked.length; i++)
			CharacterSelect.unlocked[i] = (byte) (i < 3 ? 1 : 0);
		// lastUnlocked[1] starts at 0 here; a completed challenge leaves it at 2.
		GameMenu.lastUnlocked[0] = 12;
		GameMenu.lastUnlocked[1] = 0;
		Phone.mainMenu();
	}

	/** the player picks the character; the opponent and the arena follow by themselves */
	static void toMatch() {
		// Phone.seconds runs s × 25 frames, truncated: 1.5 s is 37 frames, 2.2 s is 55 and 4.5 s
		// is 112.
		Phone.seconds(1.5);
		assertEquals(3, CharacterSelect.state);
		Phone.seconds(2.2);
		assertSame(GameMenu.locationScreen, Phone.scene());
		Phone.seconds(4.5);
		assertEquals(2, GameApp.applicationState);
	}

	/** two games, each ended with a point to that side, then 5 on the result */
	static void playMatch(int winner) {
		for (int game = 0; game < 2; game++) {
			Phone.seconds(1);
			// Ten points plus the forced one make 11, which wins the game while the other side is
			// far enough behind (see gamesGoToElevenByTwoPoints in QuickMatchTest).
			GameScene.match.pointScore[winner] = 10;
			Phone.point(winner);
			GameScene.match.setState(5);
			Phone.seconds(1);
			Phone.press('5');
		}
	}

	static String unlocked() {
		assertSame(GameMenu.unlockScreen, Phone.scene());
		String text = Phone.text(GameMenu.unlockScreen);
		assertTrue(text.startsWith("NEW FEATURE UNLOCKED!"));
		Phone.press('5');
		return text;
	}

	@Test
	public void threeOpponentsInTurnUnlockAndCompleteTheChallenge() {
		Phone.toCharacterSelect("CHALLENGE");
		Phone.press('5');
		for (int opponent = 0; opponent < 3; opponent++) {
			// Opponents come in the order of neighbors[0], and the arena index follows the turn:
			// 0, then 1, then 2.
			assertEquals(CharacterSelect.neighbors[0][opponent], CharacterSelect.opponentIndex);
			toMatch();
			assertEquals("the arena chosen for the opponent", opponent, GameScene.level);
			playMatch(0);
			if (opponent == 1)
				assertTrue(unlocked().contains("LOCATION USA"));
			if (opponent < 2) {
				assertSame(GameMenu.opponentScreen, Phone.scene());
				assertEquals(opponent + 1, CharacterSelect.groupPos);
			}
		}
		assertTrue(unlocked().contains("LOCATION CHINA"));
		assertTrue(unlocked().contains("OPPONENT DOM"));
		// Character 3, locked by @Before, is unlocked by finishing the challenge.
		assertEquals(1, CharacterSelect.unlocked[3]);
		assertEquals(2, GameMenu.lastUnlocked[1]);
		assertSame(GameMenu.opponentScreen, Phone.scene());
		assertEquals("CHALLENGE COMPLETED", 6, CharacterSelect.state);
		Phone.press('5');
		assertSame(GameMenu.mainMenu, Phone.scene());
	}

	@Test
	public void losingAsksToRetryYesReplaysNoReturnsToThePlayMenu() {
		Phone.toCharacterSelect("CHALLENGE");
		Phone.press('5');
		toMatch();
		playMatch(1);
		assertSame(SceneManager.menu, Phone.scene());
		assertTrue(Phone.text(SceneManager.menu).contains("YOU LOST. RETRY?"));
		// 5 answers yes: the match starts over at no games each, against the same first opponent.
		Phone.press('5');
		assertEquals(2, GameApp.applicationState);
		assertEquals(0, GameScene.gameScores[0] + GameScene.gameScores[1]);
		assertEquals(CharacterSelect.neighbors[0][0], CharacterSelect.opponentIndex);
		playMatch(1);
		// The right soft key answers no.
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameMenu.playMenu, Phone.scene());
	}

	@Test
	public void unlockingEveryoneShowsNiceWorkAndTurboMode() {
		for (int i = 0; i < CharacterSelect.unlocked.length; i++)
			CharacterSelect.unlocked[i] = (byte) (i == 3 ? 0 : 1);
		Phone.toCharacterSelect("CHALLENGE");
		// Turbo mode is item 3 of the play menu and stays hidden while character 3 is locked.
		assertTrue(GameMenu.playMenu.items.elementAt(3) instanceof unnamed.Event);
		assertTrue("turbo waits for everyone", ((unnamed.Event) GameMenu.playMenu.items.elementAt(3)).hidden);
		Phone.press('5');
		for (int opponent = 0; opponent < 3; opponent++) {
			toMatch();
			playMatch(0);
			// The number of unlock screens after a win varies, so every one shown is dismissed.
			while (Phone.scene() == GameMenu.unlockScreen)
				unlocked();
		}
		assertEquals(6, CharacterSelect.state);
		Phone.press('5');
		assertSame(GameMenu.creditsScreen, Phone.scene());
		assertTrue(Phone.text(GameMenu.creditsScreen).contains("NICE WORK: YOU HAVE COMPLETED TABLE TENNIS STAR!"));
		Phone.mainMenu();
		Phone.toCharacterSelect("TURBO MODE");
		assertTrue(GameMenu.turboMode);
		assertEquals(1, GameMenu.gameMode);
	}

	/** the computer's time to react after the player's serve */
	static int reactionAfterServe() {
		Phone.press('5');
		Phone.seconds(1.5);
		Phone.press('5');
		Phone.press('5');
		// At most 50 frames, two seconds, for the ball to pass to side 1.
		for (int i = 0; i < 50 && GameScene.match.activeSide == 0; i++)
			Phone.frames(1);
		assertEquals(1, GameScene.match.activeSide);
		return GameScene.match.blendTimer[1];
	}

	@Test
	public void turboGivesTheComputerLessTimeToReact() {
		for (int i = 0; i < CharacterSelect.unlocked.length; i++)
			CharacterSelect.unlocked[i] = 1;
		Phone.toArenaSelect();
		int normal = reactionAfterServe();
		Phone.mainMenu();
		Phone.toCharacterSelect("TURBO MODE");
		assertTrue(GameMenu.turboMode);
		Phone.press('5');
		toMatch();
		int turbo = reactionAfterServe();
		assertEquals(CharacterSelect.neighbors[0][0], TennisMatch.difficultyIndex[1]);
		// Turbo must be under 60 % of normal: with normal at 1000, 1000 * 6 / 10 is 600, so turbo
		// must be at most 599.
		assertTrue(turbo + " against " + normal, turbo < normal * 6 / 10);
	}
}
