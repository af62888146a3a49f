/*
 * Boots the game with a JAD made of the shipped MIDlet attributes plus operator mode 2 attributes.
 * It records every message the emulator shows, and the test looks for the games page's request
 * among them.
 */
package com.slg.j2me.game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import unnamed.GameMenu;
import unnamed.SceneManager;

/** GET MORE GAMES, with a JAD of the test's own in operator mode 2 */
public class MoreGamesTest {
	static final Vector requests = new Vector();

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start("Operator-Mode: 2\n"
				+ "Operator-URL-en: http://localhost/more-games\nOperator-Menu: More games\nOperator-Prompt: Visit the games page?\n");
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				requests.addElement(title + text);
			}
		});
		Phone.mainMenu();
	}

	@Test
	public void theHelpListOffersMoreGamesWhichAsksThenRequestsTheUrl() throws Exception {
		Phone.choose("HELP");
		assertTrue(GameMenu.helpMenu.items.contains(GameMenu.getMoreGamesItem));
		// The prompt appears upper-cased in the shared menu scene; 5 accepts it.
		Phone.choose("MORE GAMES");
		assertSame(SceneManager.menu, Phone.scene());
		assertTrue(Phone.text(SceneManager.menu).contains("VISIT THE GAMES PAGE?"));
		Phone.press('5');
		// Polls up to 50 times at 20 ms, one second in all, for the request to be recorded.
		for (int i = 0; i < 50 && requests.isEmpty(); i++)
			Thread.sleep(20);
		assertTrue(requests.toString().contains("http://localhost/more-games"));
		assertSame(GameMenu.helpMenu, Phone.scene());
	}
}
