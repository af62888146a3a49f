package com.slg.j2me.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import com.slg.j2me.lib.sys.Application;

import unnamed.GameMenu;
import unnamed.GameScene;
import unnamed.GameScreen;
import unnamed.Scene;

/** TABLE TENNIS STAR: the title and menus (GameMenu) and the match (GameScene) */
public class GameApp extends Application {
	/** 0 splash and title, 1 menus, 2 match */
	public static int applicationState = 0;
	public static GameScene gameScreen;

	public static final String STORE_NAME = "ttstar";

	/**
	 * Order matters: the menu is current before its assets load, and the scene exists before
	 * loadState, which hands it the stored stream. The backdrop loads only after the stored
	 * progress is read.
	 */
	protected void startGame() {
		GameScreen.setScaleFactors(240, 320);
		GameMenu menu = new GameMenu();
		GameScreen.setCurrent(menu);
		menu.loadMenuAssets();
		gameScreen = new GameScene();
		loadState();
		menu.loadBackdrop();
		applicationState = 0;
		loaded = true;
	}

	protected void updateFrame() {
		if (applicationState == 2)
			gameScreen.update();
		else
			GameMenu.instance.updateScene();
	}

	/** leaves the title (through the operator's message, if the JAD has one to show) or the match for the main menu */
	public static void openMenu() {
		gameScreen.onStop();
		GameMenu.instance.reloadAssets();
		GameScreen.setCurrent(GameMenu.instance);
		// Read before the state changes, since only the way out of the title goes through command
		// 17.
		boolean fromTitle = applicationState == 0;
		applicationState = 1;
		if (fromTitle)
			GameMenu.instance.onCommand(17);
		else
			GameMenu.instance.buildScenes();
	}

	/** opens the menus on that scene */
	public static void openMenuScreen(Scene scene) {
		openMenu();
		GameMenu.instance.handleSelect(scene);
	}

	/** 2: starts or resumes the match */
	public static void setApplicationState(int state) {
		GameMenu.instance.releaseAssets();
		GameScreen.setCurrent(gameScreen);
		applicationState = state;
		GameScene.canSaveState = false;
		gameScreen.onStart();
	}

	protected void destroyApp(boolean unconditional) {
		saveState();
		super.destroyApp(unconditional);
	}

	public void doPause() {
		super.doPause();
		// Progress is stored on every pause, before the match itself is paused.
		saveState();
		if (applicationState == 2)
			GameScreen.pauseGame();
	}

	/** keeps the progress and the match in progress */
	public static void saveState() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			GameMenu.saveState(out);
			GameScene.saveState(out);
			out.close();
			byte[] data = bytes.toByteArray();
			// The store holds one record, id 1, since RMS record ids start at 1. The first save
			// adds it and each later save overwrites it.
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// A failure is only printed, and the game carries on without that save.
			e.printStackTrace();
		}
	}

	/** reads back what saveState kept, if anything */
	public static void loadState() {
		try {
			// Created if absent, so a first run finds no records and keeps the defaults.
			RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
			try {
				if (store.getNumRecords() > 0) {
					// Read in the order saveState wrote it: the menu's part, then the scene's.
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					GameMenu.loadState(in);
					gameScreen.loadState(in);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
