/*
 * Base screen plus a static input and display hub. The first instance creates one full-screen
 * GameCanvas, whose paint forwards to the current screen's paintFrame and whose key callbacks
 * append codes to a ten-slot queue. The game loop drains that queue with dispatchKeyEvents, which
 * routes each event to onKeyPressed or onKeyReleased; these keep the keyState bitmask that screens
 * read, and lastKeyState holds the mask from before the drain. paintFrame draws nothing until
 * started is true, resets the viewRect stack each frame, then draws the screen and any pause or
 * loading overlay. Sizes are converted with the 16.16 factors from setScaleFactors.
 */
package unnamed;

import com.slg.j2me.lib.sys.Application;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen {
	public static GameScreen currentScreen;
	/**
	 * Current clip rectangle for text and sprite drawing. pushRect and popRect nest it using a
	 * five-slot stack.
	 */
	public static Rect viewRect;
	public static final int MAX_POINTER_DELTA = 3;
	private static Rect[] rectStack;
	private static int rectStackSize;
	public static int scaleX;
	public static int scaleY;
	public static int pauseDepth;
	public boolean started;
	public static int frameCount;
	/**
	 * Bitmask of held inputs: 1 up, 2 left, 4 right, 8 down and 16 fire, plus separate bits for
	 * other keypad keys, some negative key codes, pointer taps and any digit.
	 */
	public static int keyState;
	public static int lastKeyState;
	public static int pressedDigit;
	private static final int MAX_KEY_EVENTS = 10;
	private static int[] keyCodes;
	private static int[] keyTypes;
	private static int keyEventCount;
	public static Canvas canvas;
	public static int screenHeight;
	public static int screenWidth;
	public static int bottomBarY;
	public static int pointerX;
	public static int pointerY;
	public static boolean paused;

	public static void pushRect(Rect r) {
		// Saves the active rect so that popRect can restore it.
		GameScreen.rectStack[GameScreen.rectStackSize++] = GameScreen.viewRect;
		GameScreen.viewRect = r;
	}

	public static void popRect() {
		if (GameScreen.rectStackSize > 0) {
			GameScreen.viewRect = GameScreen.rectStack[GameScreen.rectStackSize - 1];
			// Clearing the slot drops the stack's reference to the popped rect.
			GameScreen.rectStack[GameScreen.rectStackSize-- - 1] = null;
		}
	}

	public static void clearRectStack() {
		// Runs at the start of every frame, so pushes left unbalanced by the previous frame are
		// undone.
		while (GameScreen.rectStackSize > 0) {
			popRect();
		}
	}

	public static void dispatchKeyEvents() {
		// Taking the snapshot before processing lets screens detect new presses by comparing
		// keyState with lastKeyState.
		GameScreen.lastKeyState = GameScreen.keyState;

		for (int i = 0; i < GameScreen.keyEventCount; i++) {
			// While paused, every queued event is discarded except key code 53 ('5'), which
			// resumes the game.
			if (GameScreen.paused) {
				if (GameScreen.keyCodes[i] == 53) {
					resumeGame();
				}
			} else {
				switch (GameScreen.keyTypes[i]) {
					case 1:
						GameScreen.currentScreen.onKeyPressed(GameScreen.keyCodes[i]);
						break;
					case 2:
						GameScreen.currentScreen.onKeyReleased(GameScreen.keyCodes[i]);
						break;
					case 3:
						// Pointer events pack x in the high 16 bits and y in the low 16 bits of
						// the stored code.
						onPointerPressed(GameScreen.keyCodes[i] >> 16, GameScreen.keyCodes[i] & 0xFFFF);
						break;
					case 4:
						GameScreen.currentScreen.onPointerReleased(GameScreen.keyCodes[i] >> 16, GameScreen.keyCodes[i] & 0xFFFF);
						break;
				}
			}
		}

		// Events are consumed once, and the canvas callbacks start filling again from index 0.
		GameScreen.keyEventCount = 0;
	}

	public static void setCurrent(GameScreen s) {
		if (s != null) {
			// Input is cleared on a switch, so keys held on the old screen don't carry over.
			resetInputState();
		}
		if (GameScreen.currentScreen != null) {
			resetInputState();
		}
		GameScreen.currentScreen = s;
	}

	public static void repaintCanvas() {
		if (canvas != null) {
			canvas.repaint();
		}
	}

	public static void serviceCanvasRepaints() {
		if (canvas != null) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	/**
	 * Returns 0 (no game action) when the canvas is missing or rejects the code.
	 */
	public static int keyToGameAction(int i) {
		try {
			return canvas.getGameAction(i);
		} catch (Exception e) {
			return 0;
		}
	}

	public GameScreen() {
		this.started = false;

		if (canvas == null) {
			// Created once and shared by all screens. GameCanvas(false) keeps the regular key
			// callbacks enabled.
			canvas = new GameCanvas(false) {
				{
					setFullScreenMode(true);
					// Screen size is fixed at 132 by 176 instead of being read from the canvas.
					GameScreen.screenWidth = 132;
					GameScreen.screenHeight = 176;
				}

				@Override
				public final void paint(Graphics g) {
					if (GameScreen.currentScreen != null) {
						GameScreen.currentScreen.paintFrame(g);
					}
				}

				@Override
				public final void keyPressed(int i) {
					// Events beyond ten between two dispatches are dropped.
					if (GameScreen.getKeyEventCount() < 10) {
						GameScreen.getKeyCodes()[GameScreen.getKeyEventCount()] = i;
						GameScreen.getKeyTypes()[GameScreen.getKeyEventCount()] = 1;
						GameScreen.addKeyEvent();
					}
				}

				@Override
				public final void keyReleased(int i) {
					if (GameScreen.getKeyEventCount() < 10) {
						GameScreen.getKeyCodes()[GameScreen.getKeyEventCount()] = i;
						GameScreen.getKeyTypes()[GameScreen.getKeyEventCount()] = 2;
						GameScreen.addKeyEvent();
					}
				}

				@Override
				public final void hideNotify() {
					// Hiding pauses through the current screen, which lowers pauseDepth. With no
					// screen set, the depth is lowered directly, so hide and show stay balanced.
					if (GameScreen.currentScreen != null) {
						GameScreen.currentScreen.pauseApp();
					} else {
						GameScreen.pauseDepth--;
					}
					super.hideNotify();
				}

				@Override
				public final void showNotify() {
					super.showNotify();
					if (GameScreen.currentScreen != null) {
						GameScreen.currentScreen.resumeApp();
					} else {
						GameScreen.pauseDepth++;
					}
				}
			};

			Application.display.setCurrent(canvas);
		}
	}

	public abstract void paintContent(Graphics g);

	/**
	 * Blocks the caller, polling every 50 ms, until started is set to true.
	 */
	public final void waitUntilStarted() {
		while (!this.started) {
			try {
				Thread.sleep(50L);
			} catch (Exception ignored) {
			}
		}

	}

	/**
	 * Each factor is screen size over the given reference size in 16.16. For example, 132 over 176
	 * gives 49152 (0.75), so unscaleX(8) returns 6.
	 */
	public static void setScaleFactors(int width, int height) {
		scaleX = FixedPoint.div(GameScreen.screenWidth << 16, width << 16);
		scaleY = FixedPoint.div(GameScreen.screenHeight << 16, height << 16);
	}

	// Fixed-point results are truncated toward zero
	public static int unscaleX(int x) {
		int scaled = FixedPoint.mul(scaleX, x << 16);
		return scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
	}

	public static int unscaleY(int y) {
		int scaled = FixedPoint.mul(scaleY, y << 16);
		return scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
	}

	public final void paintFrame(Graphics g) {
		if (!this.started) {
			return;
		}

		clearRectStack();
		// Content exceptions are printed and swallowed, so the overlays and the frame counter
		// still run.
		try {
			this.paintContent(g);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (paused) {
			drawPauseOverlay(g);
		}

		// If we're loading, draw the overlay
		if (Application.isLoading) {
			drawLoadingOverlay(g);
			// Records whether the frame just drawn carried the loading overlay.
			Application.lastDrawnScreenWasLoading = true;
		} else {
			Application.lastDrawnScreenWasLoading = false;
		}

		frameCount++;
	}

	public void onKeyPressed(int key) {
		if (!this.started) {
			return;
		}

		// Any key press clears Application.applicationPaused.
		Application.applicationPaused = false;

		GameScreen.pressedDigit = -1;
		// Digit keys '0' to '9' set pressedDigit and bit 0x20000. Any other key leaves
		// pressedDigit at -1.
		if (key >= 48 && key <= 57) {
			GameScreen.pressedDigit = key - 48;
			GameScreen.keyState |= 131072;
		}
		if (key == -6 || key == -1) {
			GameScreen.keyState |= 32768;
		}
		if (key == -7 || key == -4) {
			GameScreen.keyState |= 65536;
		}

		try {
			// The Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE (codes 1, 2, 5, 6, 8) map to
			// bits 1, 2, 4, 8 and 16.
			switch (keyToGameAction(key)) {
				case 1:
					GameScreen.keyState |= 1;
					break;
				case 2:
					GameScreen.keyState |= 2;
					break;
				case 5:
					GameScreen.keyState |= 4;
					break;
				case 6:
					GameScreen.keyState |= 8;
					break;
				case 8:
					GameScreen.keyState |= 16;
					break;
			}
			// Keypad keys then add their own bit. '2', '4', '6', '8' and '5' reuse the direction
			// and fire bits so they act like the d-pad, while '#', '*', '0', '1', '3', '7' and '9'
			// get separate bits.
			switch (key) {
				case 35:
					GameScreen.keyState |= 8192;
					return;
				case 42:
					GameScreen.keyState |= 16384;
					return;
				case 48:
					GameScreen.keyState |= 4096;
					return;
				case 49:
					GameScreen.keyState |= 32;
					return;
				case 50:
					GameScreen.keyState |= 1;
					return;
				case 51:
					GameScreen.keyState |= 64;
					return;
				case 52:
					GameScreen.keyState |= 2;
					return;
				case 53:
					GameScreen.keyState |= 16;
					return;
				case 54:
					GameScreen.keyState |= 4;
					return;
				case 55:
					GameScreen.keyState |= 128;
					return;
				case 56:
					GameScreen.keyState |= 8;
					return;
				case 57:
					GameScreen.keyState |= 256;
					return;
			}
		} catch (Exception ignored) {
			return;
		}
	}

	public void onKeyReleased(int key) {
		if (!this.started) {
			return;
		}

		if (key == -6 || key == -1) {
			// Each mask is the complement of the bits it drops: -33281 clears 0x8000 and 0x200,
			// and -66561 clears 0x10000 and 0x400.
			GameScreen.keyState &= -33281;
		}
		if (key == -7 || key == -4) {
			GameScreen.keyState &= -66561;
		}
		// The digit bit is cleared on any digit release, even if another digit is still held.
		if (key >= '0' && key <= '9') {
			GameScreen.keyState &= -131073;
		}

		try {
			// The release mirrors the press mapping, clearing the same bits that onKeyPressed set
			// for this code.
			switch (keyToGameAction(key)) {
				case 1:
					GameScreen.keyState &= -2;
					break;
				case 2:
					GameScreen.keyState &= -3;
					break;
				case 5:
					GameScreen.keyState &= -5;
					break;
				case 6:
					GameScreen.keyState &= -9;
					break;
				case 8:
					GameScreen.keyState &= -17;
					break;
			}
			switch (key) {
				case 35:
					GameScreen.keyState &= -8193;
					return;
				case 42:
					GameScreen.keyState &= -16385;
					return;
				case 48:
					GameScreen.keyState &= -4097;
					return;
				case 49:
					GameScreen.keyState &= -33;
					return;
				case 50:
					GameScreen.keyState &= -2;
					return;
				case 51:
					GameScreen.keyState &= -65;
					return;
				case 52:
					GameScreen.keyState &= -3;
					return;
				case 53:
					GameScreen.keyState &= -17;
					return;
				case 54:
					GameScreen.keyState &= -5;
					return;
				case 55:
					GameScreen.keyState &= -129;
					return;
				case 56:
					GameScreen.keyState &= -9;
					return;
				case 57:
					GameScreen.keyState &= -257;
					return;
			}
		} catch (Exception ignored) {
			return;
		}
	}

	public static void onPointerPressed(int x, int y) {
		GameScreen.pointerX = x;
		GameScreen.pointerY = y;

		// Only presses above bottomBarY (152 by default) start a tap, which is marked with bit
		// 0x800.
		if (y < GameScreen.bottomBarY) {
			keyState |= 2048;
		}
	}

	public final void onPointerReleased(int x, int y) {
		// A release within 3 px of the press on both axes, after a tap start, is treated as
		// pressing '5', which sets fire bit 16.
		if (FixedPoint.abs(GameScreen.pointerX - x) < MAX_POINTER_DELTA && FixedPoint.abs(GameScreen.pointerY - y) < MAX_POINTER_DELTA && (GameScreen.keyState & 2048) != 0) {
			onKeyPressed(53);
		}

		// The tap bit is always cleared here, so a press that moved too far yields no tap.
		GameScreen.keyState &= -2049;
	}

	public final void pauseApp() {
		// Lowers pauseDepth, notifies Application.instance and drops held input, so keys held
		// while the app was hidden don't stay stuck.
		pauseDepth--;
		if (Application.instance != null) {
			Application.instance.doPause();
		}

		resetInputState();
	}

	public final void resumeApp() {
		pauseDepth++;
		resetInputState();
	}

	public static void resetInputState() {
		GameScreen.keyState = 0;
		GameScreen.pressedDigit = -1;
		GameScreen.lastKeyState = 0;
	}

	public static void pauseGame() {
		GameScreen.paused = true;
	}

	public static void resumeGame() {
		GameScreen.paused = false;
		// Resuming also restarts sound through Application.instance.
		Application.instance.resumeSound();
	}

	public static void drawPauseOverlay(Graphics g) {
		if (ImageSheet.clipDirty) {
			g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
			ImageSheet.clipDirty = false;
		}

		g.setColor(0);
		// Black lines on every other row dim the frame underneath in stripes.
		for (int y = 0; y < GameScreen.screenHeight; y += 2) {
			g.drawLine(0, y, GameScreen.screenWidth, y);
		}

		if (SceneManager.titleFont != null) {
			short pausedWidth = SceneManager.titleFont.getTextWidth("PAUSED: PRESS 5");
			short continueWidth = SceneManager.titleFont.getTextWidth("TO CONTINUE");
			// The box is as wide as the wider text line plus 16 px, centred horizontally. It spans
			// two lines plus 4 px above and below, with a second border 1 px outside.
			int visibleWidth = FixedPoint.max(pausedWidth, continueWidth) + 16;
			int lineHeight = SceneManager.titleFont.getLineHeight();
			int visibleHeight = lineHeight * 2;
			int boxX = (GameScreen.screenWidth - visibleWidth) / 2;
			int boxY = GameScreen.screenHeight / 2 - SceneManager.titleFont.getLineHeight();
			g.setColor(13004800);
			g.fillRect(boxX, boxY - 4, visibleWidth, visibleHeight + 8);
			g.setColor(16711680);
			g.drawRect(boxX, boxY - 4, visibleWidth, visibleHeight + 8);
			g.drawRect(boxX - 1, boxY - 5, visibleWidth + 2, visibleHeight + 10);
			SceneManager.titleFont.drawText(g, "PAUSED: PRESS 5", (GameScreen.screenWidth - pausedWidth) / 2, boxY, GameScreen.viewRect);
			SceneManager.titleFont.drawText(g, "TO CONTINUE", (GameScreen.screenWidth - continueWidth) / 2, GameScreen.screenHeight / 2, GameScreen.viewRect);
		}
	}

	public static void drawLoadingOverlay(Graphics g) {
		if (ImageSheet.clipDirty) {
			g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
			ImageSheet.clipDirty = false;
		}

		if (SceneManager.titleFont != null) {
			short loadingWidth = SceneManager.titleFont.getTextWidth("LOADING...");
			// The bar is one text line plus 2 px tall and anchored to the bottom. It is padded by
			// 4 px above and below, with a 2-px rule along its top.
			int barHeight = SceneManager.titleFont.getLineHeight() + 2;
			int barY = GameScreen.screenHeight - barHeight;
			g.setColor(16777215);
			g.fillRect(0, barY - 4, GameScreen.screenWidth, barHeight + 8);
			g.setColor(0);
			g.fillRect(0, barY - 4, GameScreen.screenWidth, 2);
			SceneManager.titleFont.drawText(g, "LOADING...", (GameScreen.screenWidth - loadingWidth) / 2, barY + (barHeight - SceneManager.titleFont.getLineHeight()) / 2, GameScreen.viewRect);
		}
	}

	public static int getKeyEventCount() {
		return GameScreen.keyEventCount;
	}

	public static int[] getKeyCodes() {
		return GameScreen.keyCodes;
	}

	public static int[] getKeyTypes() {
		return GameScreen.keyTypes;
	}

	public static int addKeyEvent() {
		// The canvas calls this after filling the current slot, which moves the queue to the next
		// slot.
		return ++GameScreen.keyEventCount;
	}

	static {
		GameScreen.currentScreen = null;
		// The default view covers the whole 132 by 176 screen. Scale 65536 is 1.0 in 16.16.
		GameScreen.viewRect = new Rect(0, 0, 132, 176);
		GameScreen.screenWidth = 132;
		GameScreen.screenHeight = 176;
		GameScreen.bottomBarY = GameScreen.screenHeight - 24;
		rectStack = new Rect[5];
		rectStackSize = 0;
		GameScreen.scaleX = 65536;
		GameScreen.scaleY = 65536;
		GameScreen.pauseDepth = 0;
		GameScreen.frameCount = 0;
		GameScreen.keyState = 0;
		GameScreen.lastKeyState = 0;
		GameScreen.pressedDigit = -1;
		keyCodes = new int[MAX_KEY_EVENTS];
		keyTypes = new int[MAX_KEY_EVENTS];
		keyEventCount = 0;
		canvas = null;
		GameScreen.paused = false;
	}
}
