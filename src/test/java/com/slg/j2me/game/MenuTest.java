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

	/** moves the focus of the current list to the item showing that text and selects it with 5 */
	static void choose(String label) {
		FocusList list = (FocusList) Phone.scene();
		for (int i = 0; i < list.items.size() * 2 && !label.equals(((unnamed.TextItem) list.getFocused().content).text); i++)
			Phone.press('8');
		assertEquals(label, ((unnamed.TextItem) list.getFocused().content).text);
		Phone.press('5');
	}

	@Test
	public void helpPagesScrollWithTheKeysAndBackReturns() {
		choose("HELP");
		assertSame(GameMenu.helpMenu, Phone.scene());
		choose("CONTROLS");
		ScrollPanel page = (ScrollPanel) Phone.scene();
		assertTrue(Phone.text(page.flow).contains("BAT CONTROL"));
		assertTrue(page.flow.contentRect.height > page.bounds.height);
		Phone.hold('8');
		Phone.frames(10);
		Phone.release('8');
		assertTrue(page.flow.scrollY < 0);
		assertEquals(-page.flow.scrollY, page.scrollBar.scrollOffset);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameMenu.helpMenu, Phone.scene());
		choose("HOW TO PLAY");
		assertTrue(Phone.text(((ScrollPanel) Phone.scene()).flow).contains("SMASH SHOT"));
	}

	@Test
	public void creditsScrollByThemselvesBackToTheHelpList() {
		choose("HELP");
		choose("CREDITS");
		assertSame(GameMenu.creditsScreen, Phone.scene());
		assertTrue(Phone.text(GameMenu.creditsScreen).contains("TABLE TENNIS STAR"));
		Phone.seconds(2);
		assertTrue(GameMenu.creditsScreen.scrollY < 0);
		Phone.seconds(60);
		assertSame(GameMenu.helpMenu, Phone.scene());
	}

	@Test
	public void aboutShowsTheVersionFromTheJad() {
		choose("ABOUT");
		FlowPanel about = ((ScrollPanel) Phone.scene()).flow;
		assertTrue(Phone.text(about).contains("V1.0.0"));
	}

	@Test
	public void noMoreGamesItemWithOperatorModeZero() {
		choose("HELP");
		assertFalse(GameMenu.helpMenu.items.contains(GameMenu.getMoreGamesItem));
	}
}
