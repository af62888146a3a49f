/*
 * Checks the title screen on a fresh start: in state 0 on the GameMenu screen, any key (here '7')
 * moves to state 1 and the main menu, with Continue hidden.
 */
package com.slg.j2me.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameMenu;
import unnamed.GameScreen;

public class StartTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
	}

	@Test
	public void anyKeyOnTheTitleOpensTheMainMenu() {
		GameApp.applicationState = 0;
		assertTrue(GameScreen.currentScreen == GameMenu.instance);
		Phone.press('7');
		assertEquals(1, GameApp.applicationState);
		assertSame(GameMenu.mainMenu, Phone.scene());
		assertTrue(GameMenu.continueItem.hidden);
	}
}
