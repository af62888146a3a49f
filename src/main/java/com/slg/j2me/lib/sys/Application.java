package com.slg.j2me.lib.sys;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/** the MIDlet base: builds the game on its own thread, then runs the frame loop (keys, update, repaint) */
public abstract class Application extends MIDlet implements Runnable {
	public static Application instance;
	public static Display display;
	public static boolean isLoading = false;
	public static boolean loaded = false;
	public static boolean applicationPaused = false;
	public static boolean lastDrawnScreenWasLoading = false;
	/** ms of the last frame */
	public static int lastFrameTime = 0;
	/** the last frame's time in 16.16 seconds */
	public static int fp_deltatime = 0;

	public static final int FRAME_MS = 40;
	public static final int MAX_FRAME_MS = 100;
	public static final int LOGO_MS = 2000;

	private static long logoShownAt = 0;
	private static boolean running = false;
	private Thread thread;

	public Application() {
		instance = this;
		running = true;
	}

	/** builds the game: its screens and what they load */
	protected abstract void startGame();

	/** updates the current state for one frame */
	protected abstract void updateFrame();

	protected void startApp() {
		display = Display.getDisplay(this);
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	protected void pauseApp() {
		doPause();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}

	public void run() {
		startGame();
		long last = System.currentTimeMillis();
		while (running) {
			long start = System.currentTimeMillis();
			try {
				frame((int) (start - last));
			} catch (Exception e) {
				e.printStackTrace();
			}
			last = start;
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/** one frame of ms milliseconds: hands on the keys, updates the game and repaints */
	public static void frame(int ms) {
		lastFrameTime = Math.min(ms, MAX_FRAME_MS);
		fp_deltatime = (lastFrameTime << 16) / 1000;
		GameScreen.dispatchKeyEvents();
		if (!running)
			return;
		if (!GameScreen.paused)
			instance.updateFrame();
		GameScreen.serviceCanvasRepaints();
		if (isLoading && lastDrawnScreenWasLoading)
			isLoading = false;
	}

	public static void gc() {
		System.gc();
	}

	public static void printMemoryStatus() {
		Runtime r = Runtime.getRuntime();
		System.out.println("Memory free " + r.freeMemory() + " of " + r.totalMemory());
	}

	/** waits until the last logo has been shown long enough; the next one is shown from now */
	public static void waitForLogoTimeout() {
		long wait = logoShownAt + LOGO_MS - System.currentTimeMillis();
		if (logoShownAt != 0 && wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
		logoShownAt = System.currentTimeMillis();
	}

	/** shows "LOADING..." until a frame has been drawn with it */
	public static void setAppLoading() {
		isLoading = true;
		GameScreen.repaintCanvas();
	}

	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	/** the phone hid the game */
	public void doPause() {
		applicationPaused = true;
	}

	/** the game has no sound */
	public void resumeSound() {
	}
}
