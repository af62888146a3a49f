/*
 * Checks the help, credits and about screens of the game booted from the shipped JAD, each test
 * starting on the main menu. Phone.choose moves the focus with 8 and selects with 5.
 */
package com.slg.j2me.game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Event;
import unnamed.FlowPanel;
import unnamed.FocusList;
import unnamed.GameMenu;
import unnamed.ScrollPanel;
import unnamed.SceneManager;

public class MenuTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
	}

	@Before
	public void onTheMainMenu() {
		Phone.mainMenu();
	}

	@Test
	public void helpPagesScrollWithTheKeysAndBackReturns() {
		Phone.choose("HELP");
		assertSame(GameMenu.helpMenu, Phone.scene());
		Phone.choose("CONTROLS");
		ScrollPanel page = (ScrollPanel) Phone.scene();
		assertTrue(Phone.text(page.flow).contains("BAT CONTROL"));
		// The page must be taller than its panel, or 8 would have nothing to scroll.
		assertTrue(page.flow.contentRect.height > page.bounds.height);
		// 8 is held for twelve frames in all, then released; the scroll bar's offset must then
		// mirror the flow's negative scrollY.
		Phone.hold('8');
		Phone.frames(10);
		Phone.release('8');
		assertTrue(page.flow.scrollY < 0);
		assertEquals(-page.flow.scrollY, page.scrollBar.scrollOffset);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameMenu.helpMenu, Phone.scene());
		Phone.choose("HOW TO PLAY");
		assertTrue(Phone.text(((ScrollPanel) Phone.scene()).flow).contains("SMASH SHOT"));
	}

	@Test
	public void creditsScrollByThemselvesBackToTheHelpList() {
		Phone.choose("HELP");
		Phone.choose("CREDITS");
		assertSame(GameMenu.creditsScreen, Phone.scene());
		assertTrue(Phone.text(GameMenu.creditsScreen).contains("TABLE TENNIS STAR"));
		Phone.seconds(2);
		assertTrue(GameMenu.creditsScreen.scrollY < 0);
		// Sixty more seconds, 1500 frames, with no key: the credits end by themselves on the help
		// list.
		Phone.seconds(60);
		assertSame(GameMenu.helpMenu, Phone.scene());
	}

	@Test
	public void aboutShowsTheVersionFromTheJad() {
		Phone.choose("ABOUT");
		FlowPanel about = ((ScrollPanel) Phone.scene()).flow;
		assertTrue(Phone.text(about).contains("V1.0.0"));
	}

	@Test
	public void noMoreGamesItemWithOperatorModeZero() {
		Phone.choose("HELP");
		assertFalse(GameMenu.helpMenu.items.contains(GameMenu.getMoreGamesItem));
	}
}
