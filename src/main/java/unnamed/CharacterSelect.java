/*
 * Runs a character-select screen: twelve portraits in a 3-by-4 grid slide into place, the player
 * and then an opponent are picked with cursors, and each side's stat bars are shown under the
 * grid. Static state drives both paint and handleKey: 0 slides the grid in, 1 moves the player
 * cursor, 2 moves the opponent cursor, 3 plays the versus animation before opening the location
 * screen, 4 freezes both picks, and 6 shows the challenge-complete screen. When GameMenu.gameMode
 * is 1, opponents come in a fixed order from the neighbors table, and nextOpponent unlocks and
 * advances through it. Selection, unlock flags and group progress are static, so they outlive any
 * one instance and are written and read by saveState and loadState. onActivate loads the images,
 * including a greyscale copy made by rewriting the portrait PNG's palette, and onDeactivate
 * releases them.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterSelect extends Scene {
	/**
	 * Grid indices in 0..11, computed as row * 4 + col; moveCursor, reset, handleSelect and
	 * nextOpponent keep them in step with the row and column fields below.
	 */
	public static int selectedIndex, opponentIndex;
	public int targetX, rowY;
	public boolean nameVisible = false;
	/**
	 * nameBlinkAccum gathers milliseconds from Application.lastFrameTime; the constructor replaces
	 * both bar limits with the width of the player bar's frame 1 and a fifth of it.
	 */
	public int nameBlinkAccum = 0, minBarValue = 20, maxBarValue = 100;
	public String statusText = "SELECT PLAYER";
	/**
	 * The opponent starts in column 2 but is moved to index 1 (row 0, column 1) once reset runs.
	 */
	public static int selectedRow = 0, selectedCol = 0, opponentRow = 0, opponentCol = 2;
	public int[] barX = new int[2];
	public int[] leftX = new int[4];
	public int[] rightX = new int[4];
	/**
	 * Current on-screen positions of the twelve portraits, indexed like the grid; in state 6 cellX
	 * is reused for the portrait parade.
	 */
	public int[] cellX = new int[12];
	public int[] cellY = new int[12];
	public int frameCounter = 0;
	// Colour cycles for the opponent and player cursor frames
	public static final int[] OPPONENT_FRAME_COLORS = {16756224, 16685056, 16677120, 16669184, 16595456, 16521984};
	/**
	 * drawFrame reads either table from the start index in scrollOffsets, but paint wraps both
	 * offsets using this table's length, so the two tables must stay the same length.
	 */
	public static final int[] PLAYER_FRAME_COLORS = {6742266, 5948411, 4889340, 3764476, 2705406, 1580542};
	public static ImageSetCache portraitAnim;
	public static ImageSetCache versusAnim;
	public static ImageSheet versusSprite;
	public static ImageSheet portraitSprite;
	public static ImageSheet portraitSheet;
	/**
	 * Null after unloadImages or when building the greyscale copy fails, in which case paint falls
	 * back to blinking the portraits.
	 */
	public static Image greyPortraits;
	public int cellWidth = 0, cellHeight = 0;
	public int startX = GameScreen.screenWidth - cellWidth * 4 >> 1;
	public int startY = rowY;
	/**
	 * Shared by every instance, so a new scene keeps the phase a previous one left behind until
	 * reset or onActivate changes it.
	 */
	public static int state = 0;
	public boolean nextRound = false;
	private static Rect nameRect = new Rect(0, 0, 0, 0);
	private int versusTimer = 0;
	/**
	 * One flag per grid index, 1 meaning selectable; moveCursor only stops on cells whose flag is
	 * 1, and three characters start unlocked.
	 */
	public static byte[] unlocked = {1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static int groupIndex = 0, groupPos = 0;
	/**
	 * For each character, the three opponents met in order when gameMode is 1: groupIndex picks
	 * the row (the selected character) and groupPos the step, so choosing index 3 gives opponents
	 * 2, 4 and then 6.
	 */
	public static int[][] neighbors = {{1, 2, 3}, {0, 2, 4}, {1, 3, 5}, {2, 4, 6}, {3, 5, 7}, {4, 6, 8}, {5, 7, 9},
			{6, 8, 10}, {6, 7, 9}, {5, 8, 10}, {6, 9, 11}, {7, 8, 10}};
	public static int[] currentGroup;
	/**
	 * Start colour index for the player frame (slot 0) and the opponent frame (slot 1); lowering
	 * it each cycle makes the colours appear to move outward through the rings.
	 */
	public int[] scrollOffsets = new int[2];
	public int colorCycleTick = 0;
	/**
	 * Source rectangle of the player bar's frame 1, kept so drawBar can crop that frame afresh
	 * each time it shrinks it.
	 */
	public int barOriginX, barOriginY, barFullWidth;
	/**
	 * Set by nextOpponent only on the call that removes the last lock; it switches state 6 to the
	 * parade and leads handleKey to open the credits.
	 */
	public static boolean allUnlocked = false;
	private int[] bannerX = new int[4];
	private int bannerY = 0;
	private int portraitSlideX = 0;
	private FlowPanel textBox = new FlowPanel();
	private int paradeStartX;
	public int statsUpdateCount = 0;
	
	/**
	 * Maps a grid index to its display name; any index outside 0..11 gives an empty string.
	 */
	public static final String getCharacterName(int index) {
		switch (index) {
		case 0: return "YUKIE";
		case 1: return "CHEN";
		case 2: return "ANGELINA";
		case 3: return "DOM";
		case 4: return "NICKY";
		case 5: return "ANTONIO";
		case 6: return "JESSICA";
		case 7: return "BRUCE";
		case 8: return "KYON";
		case 9: return "KATASHI";
		case 10: return "AMY";
		case 11: return "CARSON";
		}
		return "";
	}

	private static int unscaleX(int val) {
		return GameScreen.unscaleX(val);
	}

	private static int unscaleY(int val) {
		return GameScreen.unscaleY(val);
	}

	/**
	 * Builds the two-frame portraitSheet from the player's and opponent's portraits, and sizes the
	 * stat bars from the player bar sprite: a bar frame 60 pixels wide gives a maximum of 60 and a
	 * minimum of 12.
	 */
	public CharacterSelect() {
		portraitAnim = new ImageSetCache("/portraits.is.anim", false, false);
		portraitSprite = portraitAnim.getSheet("portrait");
		versusAnim = new ImageSetCache("/versus.is.anim", false, false);
		versusSprite = versusAnim.getSheet("vs");
		
		if (portraitSprite != null) {
			portraitSheet = ImageSheet.create(portraitSprite.getWidth(0) * 2, portraitSprite.getHeight(0), 2);
			portraitSheet.copyFrame(portraitSprite, 0, 0);
			portraitSheet.copyFrame(portraitSprite, opponentIndex, 1);
		}
		
		new TextItem(SceneManager.titleFont, statusText);
		new TextItem(SceneManager.textFont, getCharacterName(0));
		new TextItem(SceneManager.textFont, getCharacterName(opponentIndex));
		
		if (GameMenu.playerBarSprite != null) {
			barOriginX = GameMenu.playerBarSprite.getX(1);
			barOriginY = GameMenu.playerBarSprite.getY(1);
			barFullWidth = GameMenu.playerBarSprite.getWidth(1);
			maxBarValue = barFullWidth;
			minBarValue = maxBarValue / 5;
		}
		
		selectedIndex = 0;
	}

	/**
	 * Releases the menu backdrop's images before loading both animation caches; a missing resource
	 * or failed decode raises an exception that is swallowed, leaving greyPortraits unchanged.
	 */
	private void loadImages() {
		if (GameMenu.girlBackdrop != null)
			GameMenu.girlBackdrop.releaseImages();
		portraitAnim.loadAll();
		versusAnim.loadAll();
		try {
			byte[] data;
			greyPortraits = Image.createImage(data = toGreyscale(readResource("portraits_00.png")), 0, data.length);
		} catch (Exception e) {}
	}

	private static void unloadImages() {
		portraitAnim.releaseAll();
		versusAnim.releaseAll();
		greyPortraits = null;
	}

	/**
	 * Puts the selection back to player 0 against opponent 1, with the first neighbour group, and
	 * returns to the slide-in state.
	 */
	public static void reset() {
		state = 0;
		selectedIndex = 0;
		opponentIndex = 1;
		selectedRow = selectedIndex / 4;
		selectedCol = selectedIndex % 4;
		opponentRow = opponentIndex / 4;
		opponentCol = opponentIndex % 4;
		groupIndex = 0;
		groupPos = 0;
		currentGroup = neighbors[groupIndex];
	}

	/**
	 * The cell size must be set before resetCellPositions runs, because the start positions are
	 * multiples of it. With a 240-pixel screen, 40-pixel portraits and an 8-pixel gap, cellWidth
	 * is 48, the grid spans 3 * 48 + 40 = 184 pixels and startX is (240 - 184) >> 1 = 28. Coming
	 * back in state 6 reopens the completion screen instead of replaying the slide-in.
	 */
	public final void onActivate() {
		loadImages();
		versusTimer = 0;
		statusText = "SELECT PLAYER";
		if (nextRound) {
			statusText = "OPPONENT";
			GameMenu.instance.softKeyFlags = 2;
		}
		cellWidth = portraitSprite.getWidth(0) + unscaleX(8);
		cellHeight = portraitSprite.getHeight(0) + unscaleY(8);
		barX[0] = -maxBarValue;
		
		for (int i = 0; i < leftX.length; i++) {
			leftX[i] = -(maxBarValue * (i + 1));
			rightX[i] = GameScreen.screenWidth + maxBarValue * (i + 1);
		}
		
		barX[1] = GameScreen.screenWidth;
		startX = GameScreen.screenWidth - (cellWidth * 3 + portraitSprite.getWidth(0)) >> 1;
		startY = unscaleY(4);
		
		if (state == 6)
			showChallengeComplete();
		else 
			resetCellPositions();
		
		portraitSprite.loadImages();
	}

	public final void onDeactivate() {
		unloadImages();
	}

	public final void refresh() {}

	public final void paint(Graphics g) {
		// Blink toggle for locked portraits of the current challenge group
		nameBlinkAccum += Application.lastFrameTime;
		// Flips nameVisible every 250 ms, carrying the remainder over so the rhythm does not drift
		// with the frame time.
		if (nameBlinkAccum > 250) {
			nameBlinkAccum -= 250;
			nameVisible = !nameVisible;
		}
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4: {
			short panelHeight = GameMenu.panelSprite.getHeight(0);
			SceneManager.textFont.getLineHeight();
			short lineHeight = SceneManager.titleFont.getLineHeight();
			nameRect.height = lineHeight;
			int playerX = 0, playerY = 0;
			int opponentX = 0, opponentY = 0;
			int settledCount = 0;
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 4; col++) {
					int index = row * 4 + col;
					if (state == 0) {
						// Slide the portraits into their grid cells
						int destX = startX + col * cellWidth;
						int destY = startY + row * cellHeight;
						// Each frame moves a portrait half the remaining distance: from -96 toward
						// 28 it goes to -34, -3, 12, 20, 24, 26, and then snaps to 28. Only x is
						// tested, since resetCellPositions already puts each cell on its final
						// row.
						cellX[index] += destX - cellX[index] >> 1;
						cellY[index] += destY - cellY[index] >> 1;
						if (Math.abs(cellX[index] - destX) <= 2) {
							cellX[index] = destX;
							settledCount++;
						}
					}
					int x = cellX[index];
					int y = cellY[index];
					// Unlocked portraits draw in colour. Locked ones in the current group draw
					// grey, or blink between their own frame and frame 12 when there is no grey
					// image. Every other locked one shows frame 12.
					if (unlocked[index] == 1) {
						portraitSprite.drawFrame(g, index, x, y);
					} else {
						boolean inGroup = false;
						if (GameMenu.gameMode == 1) {
							// The group is taken again from selectedIndex for every cell, so in
							// mode 1 the highlighted opponents follow the player cursor while it
							// moves.
							groupIndex = selectedIndex;
							currentGroup = neighbors[groupIndex];
							for (int n = 0; n < currentGroup.length; n++) {
								if (index == currentGroup[n]) {
									inGroup = true;
								}
							}
						}
						if (inGroup) {
							if (greyPortraits != null) {
								// Swaps the grey image into the sprite's first image slot so
								// drawFrame reuses the same frame rectangles, then puts the colour
								// image back so later draws are unaffected.
								Image saved = portraitSprite.images[0];
								portraitSprite.images[0] = greyPortraits;
								portraitSprite.drawFrame(g, index, x, y);
								portraitSprite.images[0] = saved;
							} else {
								portraitSprite.drawFrame(g, nameVisible ? 12 : index, x, y);
							}
						} else {
							portraitSprite.drawFrame(g, 12, x, y);
						}
					}
					boolean beaten = false;
					boolean upcoming = false;
					if (GameMenu.gameMode == 1) {
						groupIndex = selectedIndex;
						currentGroup = neighbors[groupIndex];
						for (int n = 0; n < currentGroup.length; n++) {
							if (index == currentGroup[n]) {
								// Group entries before groupPos are marked X as already played,
								// and the rest show their 1-based place in the order.
								if (groupPos > n) {
									SceneManager.titleFont.drawText(g, "X", x, y, GameScreen.viewRect);
									beaten = true;
								} else {
									SceneManager.titleFont.drawText(g, "" + (n + 1), x, y, GameScreen.viewRect);
									upcoming = true;
								}
							}
						}
					}
					// Widens the clip that ImageSheet drawing left set, so the border rectangles
					// are not cut off.
					if (ImageSheet.clipDirty) {
						g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
						ImageSheet.clipDirty = false;
					}
					int outerColor = 12170464;
					int innerColor = 3879301;
					if (beaten) {
						outerColor = 255;
						innerColor = 175;
					}
					if (upcoming) {
						outerColor = 16711680;
						innerColor = 11468800;
					}
					g.setColor(outerColor);
					g.drawRect(x, y, portraitSprite.getWidth(0), portraitSprite.getHeight(0));
					g.setColor(innerColor);
					g.drawRect(x - 1, y - 1, portraitSprite.getWidth(0) + 2, portraitSprite.getHeight(0) + 2);
					// Records where the two cursor cells are drawn this frame, so the animated
					// frames follow the portraits while they slide.
					if (selectedCol == col && selectedRow == row) {
						playerX = x;
						playerY = y;
					}
					if (opponentCol == col && opponentRow == row) {
						opponentX = x;
						opponentY = y;
					}
				}
			}
			// All twelve cells have settled: a following round goes straight to the versus
			// animation, otherwise the player starts choosing.
			if (settledCount == cellX.length && state == 0) {
				if (nextRound) {
					state = 3;
					nextRound = false;
				} else {
					state = 1;
				}
			}
			if (state != 0) {
				drawFrame(g, 0, PLAYER_FRAME_COLORS, playerX, playerY, portraitSprite.getWidth(0) - 1, portraitSprite.getHeight(0) - 1);
				// The opponent frame shows once an opponent is being chosen, or earlier when
				// GameMenu.gameResult is non-zero.
				if (state >= 2 || GameMenu.gameResult != 0) {
					drawFrame(g, 1, OPPONENT_FRAME_COLORS, opponentX, opponentY, portraitSprite.getWidth(0) - 1, portraitSprite.getHeight(0) - 1);
				}
				if (state != 4) {
					// Only the active cursor's colours cycle, the player's in state 1 and the
					// opponent's in states 2 and 3; they step every second frame and stop in state
					// 4.
					int which = 0;
					if (state != 1) {
						which = 1;
					}
					if (++colorCycleTick > 1) {
						colorCycleTick = 0;
						if (--scrollOffsets[which] < 0) {
							scrollOffsets[which] = PLAYER_FRAME_COLORS.length - 1;
						}
					}
				}
			}
			int nameY = startY + cellHeight * 3 + unscaleY(4);
			int margin = unscaleX(8);
			GameMenu.barUnderlaySprite.drawFrame(g, 0, 0, nameY);
			if (state == 3) {
				versusTimer += Application.lastFrameTime;
				if (versusSprite != null) {
					// The animation runs over 500 ms and then holds its last frame: with 10
					// frames, 250 ms gives frame 5. After 2000 ms the location screen opens, with
					// the region set from groupPos in mode 1.
					int frame = FixedPoint.clamp(versusTimer * versusSprite.frames / 500, 0, versusSprite.frames - 1);
					int vsX = GameScreen.screenWidth - versusSprite.getWidth(frame) >> 1;
					int vsY = nameY + (GameMenu.barUnderlaySprite.getHeight(0) - versusSprite.getHeight(frame)) / 2;
					versusSprite.drawFrame(g, frame, vsX, vsY);
				}
				if (versusTimer > 2000) {
					if (GameMenu.gameMode == 1) {
						GameMenu.locationScreen.setRegion(groupPos);
					}
					GameMenu.instance.handleSelect(GameMenu.locationScreen);
				}
			}
			// The player's name sits at the left margin and the opponent's is right-aligned
			// against the same margin.
			nameRect.x = (short) margin;
			nameRect.width = SceneManager.textFont.getTextWidth(getCharacterName(selectedIndex));
			SceneManager.textFont.drawText(g, getCharacterName(selectedIndex), nameRect.x, nameY, GameScreen.viewRect);
			if (state > 1 || GameMenu.gameResult != 0) {
				nameRect.x = (short) margin;
				nameRect.width = SceneManager.textFont.getTextWidth(getCharacterName(opponentIndex));
				SceneManager.textFont.drawText(g, getCharacterName(opponentIndex), GameScreen.screenWidth - margin - nameRect.width, nameY, GameScreen.viewRect);
			}
			int labelY;
			int statsY = (labelY = nameY + (panelHeight - GameMenu.labelSprite.getHeight(0) >> 1)) + (GameMenu.spacerSprite.getHeight(0) + unscaleY(8));
			barX[1] += GameScreen.screenWidth - (maxBarValue + margin) - barX[1] >> 1;
			// Both panels are anchored at the screen centre; drawBar extends side 0 to the left of
			// it and side 1 to the right.
			drawStatPanel(g, 0, selectedIndex, GameScreen.screenWidth >> 1, statsY);
			drawStatPanel(g, 1, opponentIndex, GameScreen.screenWidth >> 1, statsY);
			break;
		}
		case 6: {
			// Challenge completed screen
			int topY = unscaleY(2);
			// The banners drop in one pixel per frame until they reach topY.
			if (bannerY < topY) {
				bannerY++;
			}
			GameMenu.instance.drawBackground(g);
			GameMenu.bannerSprite.drawFrame(g, 0, bannerX[0], bannerY);
			GameMenu.bannerSprite.drawFrame(g, 0, bannerX[1], bannerY);
			int bottomY = GameScreen.screenHeight - GameMenu.bannerSprite.getHeight(0) - unscaleY(2);
			GameMenu.bannerSprite.drawFrame(g, 0, bannerX[2], bottomY);
			GameMenu.bannerSprite.drawFrame(g, 0, bannerX[3], bottomY);
			// The top pair scrolls left one unit per frame and the bottom pair right two, each
			// wrapping to the far side once it leaves the screen.
			bannerX[0] -= unscaleX(1);
			bannerX[1] -= unscaleX(1);
			if (bannerX[0] < -GameScreen.screenWidth) {
				bannerX[0] = GameScreen.screenWidth;
			}
			if (bannerX[1] < -GameScreen.screenWidth) {
				bannerX[1] = GameScreen.screenWidth;
			}
			bannerX[2] += unscaleX(2);
			bannerX[3] += unscaleX(2);
			if (bannerX[2] > GameScreen.screenWidth) {
				bannerX[2] = -GameMenu.bannerSprite.getWidth(0);
			}
			if (bannerX[3] > GameScreen.screenWidth) {
				bannerX[3] = -GameMenu.bannerSprite.getWidth(0);
			}
			int targetSlideX = GameScreen.screenWidth - portraitSprite.getWidth(0) >> 1;
			int portraitY = topY + (GameMenu.bannerSprite.getHeight(0) + unscaleY(30));
			if (portraitSlideX < targetSlideX) {
				portraitSlideX++;
			}
			if (allUnlocked) {
				// Parade of every portrait scrolling across the screen
				for (int n = 0; n < cellX.length; n++) {
					// Each portrait moves one pixel per frame; after passing the right edge it
					// jumps back by the parade's full length, so the ring stays evenly spaced.
					// With a spacing of 48, paradeStartX is -576 and a portrait at 241 goes to
					// -335.
					cellX[n]++;
					if (cellX[n] > -portraitSprite.getWidth(0)) {
						portraitSprite.drawFrame(g, n, cellX[n], portraitY);
						g.setColor(16777215);
						g.drawRect(cellX[n], portraitY, portraitSprite.getWidth(0), portraitSprite.getHeight(0));
					}
					if (cellX[n] > GameScreen.screenWidth) {
						cellX[n] -= Math.abs(paradeStartX);
					}
				}
			} else {
				portraitSprite.drawFrame(g, selectedIndex, portraitSlideX, portraitY);
				g.setColor(16777215);
				g.drawRect(portraitSlideX, portraitY, portraitSprite.getWidth(0), portraitSprite.getHeight(0));
			}
			int textY = portraitY + (portraitSprite.getHeight(0) + unscaleY(4));
			String message = "WELL DONE!";
			TextStyle font = SceneManager.textFont;
			// Switches between the two fonts every 8 frames so the message pulses.
			if ((frameCounter & 8) > 0) {
				font = SceneManager.titleFont;
			}
			short messageWidth = font.getTextWidth(message);
			font.drawText(g, message, GameScreen.screenWidth - messageWidth >> 1, textY, GameScreen.viewRect);
			int boxY = textY + unscaleY(20);
			textBox.bounds.x = 0;
			textBox.bounds.y = (short) boxY;
			textBox.paint(g);
			break;
		}
		default:
			break;
		}
		frameCounter++;
	}

	/**
	 * Rows 0 and 2 start off the left edge and row 1 off the right, each column two cell widths
	 * further out, so column 0 begins at -2 * cellWidth and column 3 at -8 * cellWidth. Setting
	 * state 0 makes paint slide them in.
	 */
	private void resetCellPositions() {
		state = 0;
		int x = 0;
		int y = 0;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 4; col++) {
				int index = row * 4 + col;
				switch (row) {
				case 0:
					x = -((col + 1) * 2 * cellWidth);
					y = startY + row * cellHeight;
					break;
				case 1:
					x = GameScreen.screenWidth + (col + 1) * 2 * cellWidth;
					y = startY + row * cellHeight;
					break;
				case 2:
					x = -((col + 1) * 2 * cellWidth);
					y = startY + row * cellHeight;
					break;
				default:
					break;
				}
				cellX[index] = x;
				cellY[index] = y;
			}
		}
	}

	/**
	 * Places the banners and the portrait off screen for the slide-in and fills the text box. When
	 * everything is unlocked, it also lines up all twelve portraits to the left of the screen, the
	 * last one ending one spacing before x = 0.
	 */
	public final void showChallengeComplete() {
		state = 6;
		GameMenu.instance.setMenuVisible(false);
		bannerX[0] = 0;
		bannerX[1] = GameScreen.screenWidth;
		bannerX[2] = GameScreen.screenWidth - GameMenu.bannerSprite.getWidth(0);
		bannerX[3] = -GameMenu.bannerSprite.getWidth(0);
		bannerY = -GameMenu.bannerSprite.getHeight(0);
		portraitSlideX = -portraitSprite.getWidth(0);
		textBox.layoutFlags = 1;
		textBox.clearItems();
		String message = "CHALLENGE COMPLETED!\n";
		if (allUnlocked) {
			String unlockedMessage = message + "YOU HAVE UNLOCKED ALL CHARACTERS.\n";
			message = unlockedMessage + "NOW TRY TURBO MODE!";
			int spacing = portraitSprite.getWidth(0) + unscaleX(8);
			paradeStartX = -(spacing * cellX.length);
			for (int n = 0; n < cellX.length; n++) {
				cellX[n] = paradeStartX + n * spacing;
			}
		}
		textBox.addText(SceneManager.textFont, message);
		textBox.refresh();
	}

	private void drawBar(Graphics g, int which, int value, int y) {
		// The stat, out of 100, becomes a 16.16 fraction, is scaled by maxBarValue through
		// FixedPoint.mul, and is turned back into whole pixels. The sign-aware shifts keep
		// negative values rounding toward zero.
		int normalizedValue = (value << 16) / 100;
		int screenCenterX = GameScreen.screenWidth >> 1;
		int scaled = FixedPoint.mul(normalizedValue, maxBarValue < 0 ? -(-maxBarValue << 16) : maxBarValue << 16);
		int clampedValue = FixedPoint.clamp(scaled < 0 ? -(-scaled >> 16) : scaled >> 16, minBarValue, maxBarValue);
		
		if (which == 0) {
			// Both sides rewrite the shared bar sprite's rectangles on every call. Side 0 keeps
			// the left part of frame 0 and draws it ending at the centre; side 1 takes the
			// rightmost pixels of frame 1's original source and draws them starting at the centre.
			GameMenu.playerBarSprite.setRect(0, GameMenu.playerBarSprite.getX(0), GameMenu.playerBarSprite.getY(0), clampedValue, GameMenu.playerBarSprite.getHeight(0));
			GameMenu.playerBarSprite.drawFrame(g, 0, screenCenterX - GameMenu.playerBarSprite.getWidth(0), y);
		} else {
			GameMenu.playerBarSprite.setRect(1, barOriginX + (barFullWidth - clampedValue), barOriginY, clampedValue, GameMenu.playerBarSprite.getHeight(1));
			GameMenu.playerBarSprite.drawFrame(g, 1, screenCenterX, y);
		}
	}

	private void drawStatPanel(Graphics g, int whichSide, int whichCharacter, int startX, int startY) {
		if (ImageSheet.clipDirty) {
			g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
			ImageSheet.clipDirty = false;
		}
		int lineHeight = SceneManager.titleFont.getLineHeight();
		rowY = startY;
		targetX = startX;
		
		int[] slidePositions = (whichSide == 0) ? leftX : rightX;
		
		// Each call moves the slide positions half the way to targetX, the same easing used for
		// the portraits.
		for (int slidePos = 0; slidePos < slidePositions.length; slidePos++)
			slidePositions[slidePos] += targetX - slidePositions[slidePos] >> 1;
		
		if (whichSide == 0) {
			GameMenu.barUnderlaySprite.drawFrame(g, 0, 0, rowY);
			GameMenu.barUnderlaySprite.drawFrame(g, 0, 0, rowY + lineHeight);
		}
		
		// Alternate between the speed/power and spin/skill pages
		boolean speedPage = true;
		// Only side 0 advances the counter, so each paint adds 2. Counts up to 60 show speed and
		// power, and counts up to 120 show spin and skill, about 30 frames each.
		if (whichSide == 0)
			statsUpdateCount += 2;
		if (statsUpdateCount > 60)
			speedPage = false;
		if (statsUpdateCount > 120)
			statsUpdateCount = 0;
		
		if (whichSide == 0) {
			if (speedPage) {
				drawBar(g, whichSide, TennisMatch.getSkillStat(whichCharacter, 0), rowY);
				drawBar(g, whichSide, TennisMatch.getSkillStat(whichCharacter, 1), rowY + lineHeight);
			} else {
				drawBar(g, whichSide, TennisMatch.getSkillStat(whichCharacter, 2), rowY);
				drawBar(g, whichSide, TennisMatch.getSkillStat(whichCharacter, 3), rowY + lineHeight);
			}
		} else if (state <= 1 && GameMenu.gameResult == 0) {
			drawBar(g, whichSide, 10, rowY);
			drawBar(g, whichSide, 10, rowY + lineHeight);
		} else if (speedPage) {
			drawBar(g, whichSide, TennisMatch.getSkillStat(whichCharacter, 0), rowY);
			drawBar(g, whichSide, TennisMatch.getSkillStat(whichCharacter, 1), rowY + lineHeight);
		} else {
			drawBar(g, whichSide, TennisMatch.getSkillStat(whichCharacter, 2), rowY);
			drawBar(g, whichSide, TennisMatch.getSkillStat(whichCharacter, 3), rowY + lineHeight);
		}
		
		String[] statLabels = null;
		if (speedPage) {
			statLabels = new String[] { "SPEED", "POWER" };
		} else {
			statLabels = new String[] { "SPIN", "SKILL" };
		}
		
		SceneManager.textFont.drawText(g, statLabels[0], GameScreen.screenWidth - SceneManager.textFont.getTextWidth(statLabels[0]) >> 1, rowY, bounds);
		SceneManager.textFont.drawText(g, statLabels[1], GameScreen.screenWidth - SceneManager.textFont.getTextWidth(statLabels[1]) >> 1, rowY + lineHeight, bounds);
	}

	/**
	 * Returns the first unlocked index other than excludeIndex, or 0 when there is none; with only
	 * 0, 1 and 2 unlocked, excluding 0 gives 1.
	 */
	private static int findOtherUnlocked(int excludeIndex) {
		for (int unlockedIndex = 0; unlockedIndex < unlocked.length; unlockedIndex++)
			if (unlocked[unlockedIndex] == 1 && unlockedIndex != excludeIndex)
				return unlockedIndex;
		return 0;
	}

	/**
	 * Draws five rectangles, each one pixel larger on every side than the last, taking colours
	 * from the table starting at the effect's offset and wrapping at the end.
	 */
	private void drawFrame(Graphics g, int whichEffect, int[] transitionColors, int x, int y, int width, int height) {
		if (ImageSheet.clipDirty) {
			g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
			ImageSheet.clipDirty = false;
		}
		int colorIndex = scrollOffsets[whichEffect];
		
		for (int step = 0; step < 5; step++) {
			g.setColor(transitionColors[colorIndex]);
			g.drawRect(x - step, y - step, width + (step << 1), height + (step << 1));
			colorIndex++;
			if (colorIndex > transitionColors.length - 1) colorIndex = 0;
		}
	}

	/**
	 * Steps in the given direction with wrap-around for up to four tries, stopping on the first
	 * unlocked cell that is not the other cursor's. The player cursor excludes row and column -1,
	 * which can never match an index. If nothing qualifies, the cursor stays where the fourth step
	 * left it. For example, moving left from index 0 with only 0 to 2 unlocked skips locked index
	 * 3 and stops at 2.
	 */
	private static void moveCursor(int whichCursor, int direction) {
		int cursorRow = 0, cursorCol = 0;
		int excludeRow = 0, excludeCol = 0;
		
		switch (whichCursor) {
		default:
			break;
		case 0:
			cursorRow = selectedRow;
			cursorCol = selectedCol;
			excludeRow = -1;
			excludeCol = -1;
			break;
		case 1:
			cursorRow = opponentRow;
			cursorCol = opponentCol;
			excludeRow = selectedRow;
			excludeCol = selectedCol;
			break;
		}
		
		int attempts, excludeCharacter;
		switch (direction) {
		case 0: // Left
			for (attempts = 0; attempts < 4; attempts++) {
				if (--cursorCol < 0) cursorCol = 3;
				excludeCharacter = cursorRow * 4 + cursorCol;
				if (excludeCharacter != excludeRow * 4 + excludeCol && unlocked[excludeCharacter] == 1)
					break;
			}
			break;
			
		case 1: // Right
			for (attempts = 0; attempts < 4; attempts++) {
				if (++cursorCol > 3) cursorCol = 0;
				excludeCharacter = cursorRow * 4 + cursorCol;
				if (excludeCharacter != excludeRow * 4 + excludeCol && unlocked[excludeCharacter] == 1)
					break;
			}
			break;
			
		case 2: // Up
			for (attempts = 0; attempts < 4; attempts++) {
				if (--cursorRow < 0) cursorRow = 2;
				excludeCharacter = cursorRow * 4 + cursorCol;
				if (excludeCharacter != excludeRow * 4 + excludeCol && unlocked[excludeCharacter] == 1)
					break;
			}
			break;
			
		case 3: // Down
			for (attempts = 0; attempts < 4; attempts++) {
				if (++cursorRow > 2) cursorRow = 0;
				excludeCharacter = cursorRow * 4 + cursorCol;
				if (excludeCharacter != excludeRow * 4 + excludeCol && unlocked[excludeCharacter] == 1)
					break;
			}
			break;
		}
		
		switch (whichCursor) {
		case 0:
			selectedRow = cursorRow;
			selectedCol = cursorCol;
			selectedIndex = selectedRow * 4 + selectedCol;
			break;
		case 1:
			opponentRow = cursorRow;
			opponentCol = cursorCol;
			opponentIndex = opponentRow * 4 + opponentCol;
		}
	}

	/**
	 * Bits 1, 8, 2 and 4 move up, down, left and right. Moving is allowed in states 1 and 2 when
	 * gameMode is 0, but only in state 1 when it is 1. The 0x210 mask confirms the current step,
	 * and in state 6 it returns to the menu, opening the credits once if everything was just
	 * unlocked. The key is always reported as handled.
	 */
	public final boolean handleKey(int keys, int digit) {
		int whichPlayer = 0;
		boolean keyPressed = false;
		
		if (GameMenu.gameMode == 0 && (state == 1 || state == 2) || GameMenu.gameMode == 1 && state == 1) {
			whichPlayer = 0;
			if (state == 2) whichPlayer = 1;
			
			if ((keys & 1) != 0) {
				moveCursor(whichPlayer, 2);
				keyPressed = true;
			}
			if ((keys & 8) != 0) {
				moveCursor(whichPlayer, 3);
				keyPressed = true;
			}
			if ((keys & 2) != 0) {
				moveCursor(whichPlayer, 0);
				keyPressed = true;
			}
			if ((keys & 4) != 0) {
				moveCursor(whichPlayer, 1);
				keyPressed = true;
			}
			
			if (keyPressed) {
				if (state == 1)
					groupPos = 0;
				else if (state == 2)
					groupPos = 0;
			}
		}
		
		if ((keys & 0x210) != 0) {
			if (state == 2) {
				if (GameMenu.gameMode == 0)
					confirmSelection();
			} else if (state != 6) {
				handleSelect();
			} else {
				state = 0;
				GameApp.openMenu();
				if (allUnlocked) {
					allUnlocked = false;
					GameMenu.instance.showMenuScreen(GameMenu.creditsScreen);
				}
			}
		}
		
		return true;
	}

	public final boolean nextOpponent() {
		nextRound = true;
		statusText = "NEXT OPPONENT";
		GameMenu.instance.softKeyFlags = 2;
		boolean wasAllUnlocked = isAllCharactersUnlocked();
		
		// Unlocks the opponent at the current group step, if it was still locked.
		if (unlocked[neighbors[groupIndex][groupPos]] == 0) {
			unlocked[neighbors[groupIndex][groupPos]] = 1;
			GameMenu.recordUnlock(0, opponentIndex);
		}
		
		// Compares against the state before the unlock, so allUnlocked is raised only by the round
		// that opens the last character.
		if (isAllCharactersUnlocked())
			if (!wasAllUnlocked)
				allUnlocked = true;
		
		// Returns false and moves to the next group entry while one remains; after the third entry
		// it returns true and leaves groupPos at 2.
		if (groupPos < neighbors[groupIndex].length - 1) {
			groupPos++;
			int nextIndex = neighbors[groupIndex][groupPos];
			opponentRow = nextIndex / 4;
			opponentCol = nextIndex % 4;
			opponentIndex = opponentRow * 4 + opponentCol;
			TennisMatch.setDifficulty(selectedIndex, opponentIndex);
			return false;
		}
		return true;
	}

	/**
	 * Advances from choosing the player (state 1) to choosing the opponent (state 2). When
	 * gameMode is 0, the default opponent is the first other unlocked character. In mode 1 the
	 * opponent is fixed by the group and play jumps straight to the versus state. A following
	 * round keeps its groupIndex and groupPos. State 2 moves on to 4.
	 */
	private void handleSelect() {
		if (state == 1) {
			state = 2;
			scrollOffsets[0] = 0;
			
			if (GameMenu.gameResult == 0) {
				int selectedCharacter = 0;
				if (GameMenu.gameMode == 0) {
					selectedCharacter = findOtherUnlocked(selectedIndex);
					statusText = "SELECT OPPONENT";
				} else {
					statusText = "OPPONENT";
					if (!nextRound) {
						groupIndex = selectedIndex;
						groupPos = 0;
					}
					currentGroup = neighbors[groupIndex];
					selectedCharacter = neighbors[groupIndex][groupPos];
					GameMenu.instance.softKeyFlags = 2;
					state = 3;
				}
				opponentRow = selectedCharacter / 4;
				opponentCol = selectedCharacter % 4;
				opponentIndex = opponentRow * 4 + opponentCol;
			} else {
				// With a non-zero game result, the opponent stays as it is and only the status
				// text changes.
				statusText = "WAITING...";
			}
			TennisMatch.setDifficulty(selectedIndex, opponentIndex);
		} else if (state == 2) {
			state = 4;
			TennisMatch.setDifficulty(selectedIndex, opponentIndex);
		}
	}

	public static boolean isAllCharactersUnlocked() {
		for (int i = 0; i < unlocked.length; i++)
			if (unlocked[i] == 0)
				return false;
		return true;
	}

	private static void confirmSelection() {
		TennisMatch.setDifficulty(selectedIndex, opponentIndex);
		state = 3;
	}

	/**
	 * Copies the selected portrait into slot 0 and the opponent's into slot 1, loading the
	 * portrait images only for the copy.
	 */
	public static void redrawPortraits() {
		if (portraitSheet == null || portraitSprite == null) return;
		portraitSprite.loadImages();
		portraitSheet.copyFrame(portraitSprite, selectedIndex, 0);
		portraitSheet.copyFrame(portraitSprite, opponentIndex, 1);
		portraitSprite.releaseImages();
	}

	/**
	 * Refreshes the two-portrait sheet before handing over to the match.
	 */
	public static void startMatch() {
		redrawPortraits();
		GameMenu.startMatch();
	}

	/**
	 * Writes four ints in the order loadState reads them; any exception is swallowed, so a failed
	 * write leaves the stream partly written.
	 */
	public static void saveState(DataOutputStream out) {
		try {
			out.writeInt(groupIndex);
			out.writeInt(groupPos);
			out.writeInt(selectedIndex);
			out.writeInt(opponentIndex);
		} catch (Exception e) {}
	}

	public static void loadState(DataInputStream in) {
		try {
			groupIndex = in.readInt();
			groupPos = in.readInt();
			selectedIndex = in.readInt();
			opponentIndex = in.readInt();
			// currentGroup is taken again from the restored groupIndex, so paint and nextOpponent
			// see the saved group.
			currentGroup = neighbors[groupIndex];
		} catch (Exception e) {}
	}

	// Turns the colours of a PNG's PLTE chunk into grey levels in place, and writes the chunk's new CRC
	private static byte[] toGreyscale(byte[] data) {
		// Finds the first offset holding the chunk-type marker bytes; chunkStart is the offset of
		// the chunk's type field.
		int chunkStart = 0;
		for (int n = 0; n < data.length - 4; n++) {
			if (data[n] == 80 && data[n + 1] == 76 && data[n + 2] == 84) {
				chunkStart = n;
				break;
			}
		}
		int pos = chunkStart - 4;
		// The big-endian data length sits in the four bytes before the type; adding 8 then moves
		// past the length and the type to the first palette byte.
		int length = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
		pos += 8;
		// Each palette entry is three bytes. Weights of 30, 59 and 11 percent give, for (200, 100,
		// 50), 60 + 59 + 5 = 124, and the sum never goes above 255.
		for (int n = pos; n < pos + length; n += 3) {
			int red = data[n] & 0xff;
			int green = data[n + 1] & 0xff;
			int blue = data[n + 2] & 0xff;
			int grey = red * 30 / 100 + green * 59 / 100 + blue * 11 / 100;
			data[n] = (byte) grey;
			data[n + 1] = (byte) grey;
			data[n + 2] = (byte) grey;
		}
		// the chunk's CRC-32, over its type and data, follows the data
		int crc = -1;
		for (int n = chunkStart; n < pos + length; n++) {
			crc ^= data[n] & 0xff;
			for (int bit = 0; bit < 8; bit++)
				crc = crc >>> 1 ^ (0xEDB88320 & -(crc & 1));
		}
		// The complemented value is stored big-endian: the top byte goes first, in the four bytes
		// after the palette data.
		for (int n = 0; n < 4; n++)
			data[pos + length + n] = (byte) (~crc >>> (24 - 8 * n));
		return data;
	}

	/**
	 * Copies the resource byte by byte into memory and returns null on any exception, including a
	 * missing resource, for which getResourceAsStream gives null.
	 */
	private static byte[] readResource(String name) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = GameMenu.instance.getClass().getResourceAsStream("/" + name);
			int read;
			while ((read = in.read()) != -1) {
				out.write(read);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

}
