/*
 * Drives the quit confirmation through the Phone helper: choosing QUIT shows the SceneManager menu
 * with its question, the right soft key answers no and returns to the main menu, and the left soft
 * key answers yes.
 */
package com.slg.j2me.game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameMenu;
import unnamed.SceneManager;

public class QuitTest {
	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
		Phone.mainMenu();
	}

	@Test
	public void quitAsksNoReturnsToTheMenuYesEndsTheMidlet() throws Exception {
		Phone.choose("QUIT");
		assertSame(SceneManager.menu, Phone.scene());
		assertTrue(Phone.text(SceneManager.menu).contains("ARE YOU SURE YOU WANT TO QUIT?"));
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(GameMenu.mainMenu, Phone.scene());

		Phone.choose("QUIT");
		Phone.press(Phone.LEFT_SOFT);
		// getDeclaredField with setAccessible reads the field whatever its access, showing that
		// the yes answer ended the MIDlet.
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(Phone.app));
	}
}
