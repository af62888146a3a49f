package com.slg.j2me.game;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameMenu;
import unnamed.SceneManager;

/** the operator's message, with a JAD of the test's own in operator mode 3 with a message and no logo */
public class OperatorMessageTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.start("Operator-Mode: 3\n"
				+ "Operator-URL-en: http://localhost/more-games\nOperator-Message: More games on the web\n");
	}

	@Test
	public void theFirstKeyOnTheTitleShowsTheMessageAndUrlThenOkOpensTheMainMenu() {
		assertEquals(0, GameApp.applicationState);
		// Any key leaves the title. With a message in the JAD, the message shows before the main
		// menu.
		Phone.press('7');
		assertSame(SceneManager.menu, Phone.scene());
		assertTrue(Phone.text(SceneManager.menu).contains("MORE GAMES ON THE WEB"));
		// The URL is wrapped over lines, so spaces are removed before matching. All text shows in
		// capitals.
		assertTrue("the URL, broken into lines", Phone.text(SceneManager.menu).replaceAll(" ", "").contains("HTTP://LOCALHOST/MORE-GAMES"));
		Phone.press('5');
		assertSame(GameMenu.mainMenu, Phone.scene());
	}
}
