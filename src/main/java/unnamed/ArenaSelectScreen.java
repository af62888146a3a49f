/*
 * Shows a world map where the player picks one of three arenas and flies a plane sprite from the
 * previous marker to the newly selected one. Left and right input in handleKey moves the shared
 * static selectedIndex, and wrapSelection folds it into 0..2 and restarts the flight. paint then
 * draws the bar sprites, the child widgets, a blinking location marker and the interpolated plane.
 * The static image sheets are loaded in onEnter and released in onExit, and the active flag keeps
 * paint idle outside that window. GameMenu.lastUnlocked[1] and GameMenu.gameMode decide the
 * arena's lock state, which picks the preview image and the label text and decides whether
 * confirmSelection proceeds.
 */
package unnamed;

import com.slg.j2me.lib.sys.Application;

import javax.microedition.lcdui.Graphics;

public final class ArenaSelectScreen extends ScreenBase {
	public SpriteActor mapSprite;
	public SpriteActor[] buttonSprites;
	public TextItem titleLabel;
	public TextItem arenaLabel;
	public TextItem regionLabel;
	public Widget infoPanel;
	public static ImageSheet locationFrames;
	public static ImageSheet previewImage;
	public static ImageSheet lockedImage;
	public static ImageSheet mapImage;
	public static ImageSheet planeImage;
	public static ImageSetCache mapAnim;
	public static ImageSetCache arenaAnim;
	/**
	 * Static, so the chosen arena outlives any one screen instance. wrapSelection keeps it in
	 * 0..2, and it indexes arenaPositions, locationFrames and both name tables.
	 */
	public static int selectedIndex = 0;
	public boolean arenaConfirmed;
	private static boolean active = false;
	/**
	 * Marker top-left positions in a 240 by 110 reference map space, one row per arena index.
	 * scaleMapX and scaleMapY convert them to pixels of the loaded map image.
	 */
	public static final int[][] arenaPositions = { { 123, 39 }, { 23, 45 }, { 196, 46 } };
	/**
	 * Starts as the reference width 240. The constructor replaces it with the 16.16 ratio of the
	 * real map width to that reference, so a 120-pixel map gives 32768 (0.5).
	 */
	public static int mapScaleX = 240;
	public static int mapScaleY = 110;
	public int buttonRow1Y;
	public int buttonRow2Y;
	public int labelY;
	public int buttonRow3Y;
	public int scaledGap;
	public int scaledOffset;
	public FlowPanel arenaNameLabel;
	public int lastPlaneX;
	public int lastPlaneY;
	public int planeX;
	public int planeY;
	public int animTime;
	/**
	 * Flight length in 16.16 units: 21845 is about one third of 65536 (1.0). animTime grows toward
	 * it by Application.fp_deltatime each frame.
	 */
	public int animDuration;
	public int planeFrame;
	public int markerTimer;
	public int markerBlinkDelay;
	public int markerPeriod;
	/**
	 * Alternates between 0 and 1 every 200 units of lastFrameTime to animate the triangle sprites
	 * beside the region label.
	 */
	private int lockIconFrame;
	private int lockIconTimer;
	/**
	 * Pending region set by setRegion, which keeps it in 0..2 for non-negative input.
	 * applySelection copies it into selectedIndex.
	 */
	public int selectedRegion;

	public static final int getSelectedIndex() {
		return ArenaSelectScreen.selectedIndex;
	}

	/**
	 * Indexes outside 0..2 return an empty string instead of failing.
	 */
	public static final String getRegionName(final int index) {
		switch (index) {
			case 0: {
				return "EUROPE";
			}
			case 1: {
				return "USA";
			}
			case 2: {
				return "CHINA";
			}
			default: {
				return "";
			}
		}
	}

	private static String getArenaName(final int index) {
		switch (index) {
			case 0: {
				return "EUROPEAN INTERNATIONAL INDOOR ARENA";
			}
			case 1: {
				return "CALIFORNIAN BEACH HUT CHILLOUT PAD";
			}
			case 2: {
				return "THE GREAT PARK OF THE PEOPLE";
			}
			default: {
				return "";
			}
		}
	}

	// Fixed-point results are truncated toward zero
	private static int scaleMapX(final int value) {
		// Lifts the reference coordinate to 16.16, multiplies it by the map ratio and drops the
		// fraction. With mapScaleX at 32768, x = 123 gives 61.
		final int scaled = FixedPoint.mul(value << 16, ArenaSelectScreen.mapScaleX);
		return scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
	}

	private static int scaleMapY(final int value) {
		final int scaled = FixedPoint.mul(value << 16, ArenaSelectScreen.mapScaleY);
		return scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
	}

	public ArenaSelectScreen() {
		super(2);
		buttonSprites = new SpriteActor[3];
		arenaConfirmed = false;
		scaledGap = GameScreen.unscaleX(8);
		scaledOffset = GameScreen.unscaleX(2);
		arenaNameLabel = new FlowPanel();
		lastPlaneX = 0;
		lastPlaneY = 0;
		planeX = 0;
		planeY = 0;
		animTime = 0;
		animDuration = 21845;
		planeFrame = 0;
		markerTimer = 0;
		markerBlinkDelay = 50;
		markerPeriod = 200;
		lockIconFrame = 0;
		lockIconTimer = 200;
		selectedRegion = 0;
		ArenaSelectScreen.mapAnim = new ImageSetCache("/worldmap.is.anim", false, false);
		ArenaSelectScreen.mapImage = ArenaSelectScreen.mapAnim.getSheet("map");
		ArenaSelectScreen.locationFrames = ArenaSelectScreen.mapAnim.getSheet("location");
		ArenaSelectScreen.planeImage = ArenaSelectScreen.mapAnim.getSheet("plane");
		// Turns the reference size into a 16.16 ratio of real map pixels per reference unit, which
		// scaleMapX then applies.
		ArenaSelectScreen.mapScaleX = (ArenaSelectScreen.mapImage.getWidth(0) << 16) / ArenaSelectScreen.mapScaleX;
		ArenaSelectScreen.mapScaleY = (ArenaSelectScreen.mapImage.getHeight(0) << 16) / ArenaSelectScreen.mapScaleY;
		ArenaSelectScreen.arenaAnim = new ImageSetCache("/arenas.is.anim", false, false);
		ArenaSelectScreen.previewImage = ArenaSelectScreen.arenaAnim.getSheet("preview");
		ArenaSelectScreen.lockedImage = ArenaSelectScreen.arenaAnim.getSheet("locked");
		mapSprite = new SpriteActor(ArenaSelectScreen.mapImage, 0);
		titleLabel = new TextItem(SceneManager.titleFont, "WORLD MAP");
		arenaLabel = new TextItem(SceneManager.textFont, "SELECT ARENA");
		regionLabel = new TextItem(SceneManager.titleFont, "EUROPE");
		buttonSprites[0] = new SpriteActor(GameMenu.barSprite, 0);
		buttonSprites[1] = new SpriteActor(GameMenu.barSprite, 0);
		buttonSprites[2] = new SpriteActor(GameMenu.barSprite, 0);
		final int buttonHeight = GameMenu.barSprite.getHeight(0);
		// The first two bar rows share y = 0. The label row sits under the bar, and the third bar
		// row sits under the map image.
		this.buttonRow2Y = (this.buttonRow1Y = 0);
		this.labelY = this.buttonRow2Y + buttonHeight;
		this.buttonRow3Y = this.labelY + ArenaSelectScreen.mapImage.getHeight(0);
		// A missing preview sheet counts as size 0, so the info panel then lays out from its text
		// alone.
		final short imgWidth = (short)((ArenaSelectScreen.previewImage == null) ? 0 : ArenaSelectScreen.previewImage.getWidth(0));
		final short imgHeight = (short)((ArenaSelectScreen.previewImage == null) ? 0 : ArenaSelectScreen.previewImage.getHeight(0));
		this.infoPanel = new Widget() {
			public int lineHeight = SceneManager.textFont.getLineHeight() + 2;
			public int labelX;
			private final int previewHeight = imgHeight;
			private final int previewWidth = imgWidth;

			@Override
			public final void update() {
				// Panel height is the larger of the padded preview height and three text lines, so
				// the name text always fits.
				super.bounds.height = (short)FixedPoint.max(this.previewHeight + 2 * ArenaSelectScreen.this.scaledOffset, this.lineHeight * 3);
				this.labelX = this.previewWidth + 2 * ArenaSelectScreen.this.scaledGap;
				ArenaSelectScreen.this.arenaNameLabel.layoutFlags = 3;
				ArenaSelectScreen.this.arenaNameLabel.bounds.y = super.bounds.y;
				// The arena name starts right of the preview, after two gaps and a small extra
				// offset, and takes the rest of the screen width.
				ArenaSelectScreen.this.arenaNameLabel.bounds.x = (short)(this.labelX + GameScreen.unscaleX(4));
				ArenaSelectScreen.this.arenaNameLabel.bounds.width = (short)(GameScreen.screenWidth - ArenaSelectScreen.this.arenaNameLabel.bounds.x);
				ArenaSelectScreen.this.arenaNameLabel.bounds.height = super.bounds.height;
				ArenaSelectScreen.this.arenaNameLabel.refresh();
			}

			private void drawPreview(final Graphics g, final int index, final int x) {
				if (ArenaSelectScreen.previewImage != null) {
					// An arena with an index beyond GameMenu.lastUnlocked[1] draws from the locked
					// sheet at frame index - 1. In gameMode 1 every arena shows its preview.
					if (index <= GameMenu.lastUnlocked[1] || GameMenu.gameMode == 1) {
						ItemFrame.drawFramed(g, ArenaSelectScreen.previewImage, index, x, super.bounds.y + ArenaSelectScreen.this.scaledOffset, null);
					} else {
						ItemFrame.drawFramed(g, ArenaSelectScreen.lockedImage, index - 1, x, super.bounds.y + ArenaSelectScreen.this.scaledOffset, null);
					}
				}
			}

			@Override
			public final void paint(final Graphics g) {
				// When ImageSheet.clipDirty is set, this widens the clip to twice the screen size
				// and clears the flag, so the panel fill below is not cut.
				if (ImageSheet.clipDirty) {
					g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
					ImageSheet.clipDirty = false;
				}

				if (ArenaSelectScreen.previewImage == null) {
					super.bounds.x = 0;
				}

				g.setColor(20620);
				g.fillRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
				g.setColor(10330);
				g.drawRect(super.bounds.x, super.bounds.y, super.bounds.width, super.bounds.height);
				// While the plane flies, the preview slides in from off the left edge. slideFactor
				// runs from 0 to 65536, and lerp moves x from -previewWidth to its resting
				// position.
				if (ArenaSelectScreen.this.animTime < ArenaSelectScreen.this.animDuration) {
					final int slideFactor = FixedPoint.div(ArenaSelectScreen.this.animTime, ArenaSelectScreen.this.animDuration);
					final int slideDistance = lerp(slideFactor, -this.previewWidth, super.bounds.x + ArenaSelectScreen.this.scaledGap);
					this.drawPreview(g, getSelectedIndex(), slideDistance);
				} else {
					this.drawPreview(g, getSelectedIndex(), super.bounds.x + ArenaSelectScreen.this.scaledGap);
				}

				// Without a preview sheet, the name label is pinned near the left edge instead of
				// after the preview.
				if (ArenaSelectScreen.previewImage == null) {
					ArenaSelectScreen.this.arenaNameLabel.bounds.x = 8;
				}
				ArenaSelectScreen.this.arenaNameLabel.bounds.y = super.bounds.y;
				ArenaSelectScreen.this.arenaNameLabel.paint(g);
			}
		};
		this.infoPanel.update();
		this.addChild(this.mapSprite, 40);
		this.addChild(this.arenaLabel, 8);
		this.addChild(this.regionLabel, 74);
		this.addChild(this.infoPanel, 128);
		this.refreshLabels();
	}

	private static void releaseResources() {
		try {
			ArenaSelectScreen.mapAnim.releaseAll();
			ArenaSelectScreen.arenaAnim.releaseAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void loadResources() {
		try {
			ArenaSelectScreen.mapAnim.loadAll();
			ArenaSelectScreen.arenaAnim.loadAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onEnter() {
		// Sheets are reloaded first because onExit released them.
		loadResources();
		arenaConfirmed = false;
		// A stored index outside the checked range is reset to the first arena before the labels
		// use it.
		if (ArenaSelectScreen.selectedIndex < 0 || ArenaSelectScreen.selectedIndex > 4) {
			ArenaSelectScreen.selectedIndex = 0;
		}
		// The title checks GameMenu.gameResult first, where any non-zero value means the
		// multiplayer title, and only then checks gameMode.
		if (GameMenu.gameResult != 0) {
			this.titleLabel.setText("MULTIPLAYER");
		} else if (GameMenu.gameMode == 1) {
			this.titleLabel.setText("CHALLENGE");
		} else {
			this.titleLabel.setText("QUICK MATCH");
		}
		this.regionLabel.setText(getRegionName(getSelectedIndex()));
		if (GameMenu.gameMode == 1) {
			this.arenaLabel.setText("NEXT ARENA");
		} else if (GameMenu.gameResult == 2) {
			this.arenaLabel.setText("WAITING FOR ARENA");
		} else {
			this.arenaLabel.setText("SELECT ARENA");
		}
		this.refreshLabels();
		super.onEnter();
		// active is set only after the base onEnter, and onExit clears it before releasing the
		// sheets, so paint draws only while the sheets are loaded.
		ArenaSelectScreen.active = true;
	}

	@Override
	public final void onExit() {
		ArenaSelectScreen.active = false;
		super.onExit();
		releaseResources();
	}

	@Override
	public final void refreshLabels() {
		super.refreshLabels();
		this.buttonSprites[0].bounds.x = 0;
		this.buttonSprites[0].bounds.y = (short)this.buttonRow1Y;
		this.buttonSprites[1].bounds.x = 0;
		this.buttonSprites[1].bounds.y = (short)this.buttonRow2Y;
		this.buttonSprites[2].bounds.x = 0;
		this.buttonSprites[2].bounds.y = (short)this.buttonRow3Y;
		// The name label is rebuilt on every refresh. It shows the lock message when the arena is
		// locked outside gameMode 1.
		this.arenaNameLabel.clearItems();
		if (getSelectedIndex() <= GameMenu.lastUnlocked[1] || GameMenu.gameMode == 1) {
			this.arenaNameLabel.addText(SceneManager.textFont, getArenaName(getSelectedIndex()));
		} else {
			this.arenaNameLabel.addText(SceneManager.textFont, "ARENA LOCKED!\nSELECT ANOTHER");
		}
		this.arenaNameLabel.refresh();
	}

	/**
	 * time is a 16.16 fraction from 0 to 65536. The scaled delta is truncated toward zero and
	 * added to the start, so time 32768 from 10 to 30 gives 20.
	 */
	public static final int lerp(final int time, final int startValue, final int endValue) {
		final int scaled = FixedPoint.mul(time, endValue - startValue << 16);
		return startValue + (scaled < 0 ? -(-scaled >> 16) : scaled >> 16);
	}

	private void updatePlane(final Graphics g) {
		// Clamping to animDuration stops the plane exactly on the target and keeps t at or below
		// 65536.
		this.animTime = FixedPoint.clamp(this.animTime + Application.fp_deltatime, 0, this.animDuration);
		final int t = FixedPoint.div(this.animTime, this.animDuration);
		// The target is the marker's top-left corner plus half its frame size, which is the
		// marker's centre.
		final int targetX = scaleMapX(ArenaSelectScreen.arenaPositions[getSelectedIndex()][0]) + ArenaSelectScreen.locationFrames.getWidth(getSelectedIndex()) / 2;
		final int targetY = scaleMapY(ArenaSelectScreen.arenaPositions[getSelectedIndex()][1]) + ArenaSelectScreen.locationFrames.getHeight(getSelectedIndex()) / 2;
		this.planeX = lerp(t, this.lastPlaneX, targetX);
		this.planeY = lerp(t, this.lastPlaneY, targetY);
		final int drawX = super.bounds.x + this.mapSprite.bounds.x + this.planeX;
		final int drawY = super.bounds.y + this.mapSprite.bounds.y + this.planeY;
		// The heading is frame 0 when the target lies to the right and 1 otherwise. It is frozen
		// once the flight ends, so the plane keeps its last heading.
		if (this.animTime < this.animDuration) {
			this.planeFrame = ((targetX > this.planeX) ? 0 : 1);
		}
		// Subtracting half the frame size centres the plane sprite on its interpolated point.
		ArenaSelectScreen.planeImage.drawFrame(g, this.planeFrame, drawX - (ArenaSelectScreen.planeImage.getWidth(this.planeFrame) >> 1),
		        drawY - (ArenaSelectScreen.planeImage.getHeight(this.planeFrame) >> 1));
	}

	private void drawMarker(final Graphics g) {
		this.markerTimer += Application.lastFrameTime;
		if (this.markerTimer > this.markerBlinkDelay && ArenaSelectScreen.locationFrames != null) {
			ArenaSelectScreen.locationFrames.drawFrame(g, getSelectedIndex(), super.bounds.x + this.mapSprite.bounds.x + scaleMapX(ArenaSelectScreen.arenaPositions[getSelectedIndex()][0]),
			        super.bounds.y + this.mapSprite.bounds.y + scaleMapY(ArenaSelectScreen.arenaPositions[getSelectedIndex()][1]));
		}
		// Resetting to -markerPeriod instead of 0 hides the marker from -200 to 50 and shows it
		// from 50 to 200, which makes it blink.
		if (this.markerTimer > this.markerPeriod) {
			this.markerTimer = -this.markerPeriod;
		}
	}

	@Override
	public final void paint(final Graphics g) {
		if (!ArenaSelectScreen.active) {
			return;
		}
		this.buttonSprites[1].paint(g);
		// The third bar shows frame 2 for a locked arena outside gameMode 1; otherwise it shows
		// frame 1 once confirmed and frame 0 before.
		if (getSelectedIndex() > GameMenu.lastUnlocked[1] && GameMenu.gameMode != 1) {
			this.buttonSprites[2].frame = 2;
		} else {
			this.buttonSprites[2].frame = (this.arenaConfirmed ? 1 : 0);
		}
		this.buttonSprites[2].paint(g);
		// Children draw after the bars and before the marker and plane, so the plane appears above
		// the map.
		super.paint(g);
		this.drawMarker(g);
		this.updatePlane(g);
		// The arrows are hidden in gameMode 1, where handleKey ignores left and right.
		if (GameMenu.gameMode != 1) {
			this.lockIconTimer -= Application.lastFrameTime;
			if (this.lockIconTimer < 0) {
				this.lockIconTimer += 200;
				this.lockIconFrame = 1 - this.lockIconFrame;
			}
			// Each arrow sits 2 px outside its side of the region label and is centred vertically
			// on it.
			GameMenu.leftTriSprite.drawFrame(g, this.lockIconFrame, this.regionLabel.bounds.x - GameMenu.leftTriSprite.getWidth(0) - 2,
			        this.regionLabel.bounds.y + this.regionLabel.bounds.height / 2 - GameMenu.leftTriSprite.getHeight(0) / 2);
			GameMenu.rightTriSprite.drawFrame(g, this.lockIconFrame, this.regionLabel.bounds.x + this.regionLabel.bounds.width + 2,
			        this.regionLabel.bounds.y + this.regionLabel.bounds.height / 2 - GameMenu.rightTriSprite.getHeight(0) / 2);
		}
	}

	/**
	 * Only records the region and schedules SceneManager timer 6 after 2000. The visible selection
	 * changes when applySelection runs.
	 */
	public final void setRegion(final int region) {
		this.selectedRegion = region % 3;
		SceneManager.addTimer(6, 2000);
	}

	public final void applySelection() {
		if (ArenaSelectScreen.selectedIndex != this.selectedRegion) {
			// Before switching, the plane is snapped to the current arena's marker centre, so the
			// next flight starts there and not from a mid-flight point.
			this.planeX = scaleMapX(ArenaSelectScreen.arenaPositions[getSelectedIndex()][0]) + ArenaSelectScreen.locationFrames.getWidth(getSelectedIndex()) / 2;
			this.planeY = scaleMapY(ArenaSelectScreen.arenaPositions[getSelectedIndex()][1]) + ArenaSelectScreen.locationFrames.getHeight(getSelectedIndex()) / 2;
			ArenaSelectScreen.selectedIndex = this.selectedRegion;
			this.wrapSelection();
		}
		// Timer 7 is scheduled whether or not the selection changed.
		SceneManager.addTimer(7, 2000);
	}

	public final void confirmSelection() {
		// A locked arena can be confirmed only when gameResult is 2 or gameMode is 1; otherwise
		// the call returns without effect.
		if (getSelectedIndex() > GameMenu.lastUnlocked[1] && GameMenu.gameResult != 2) {
			if (GameMenu.gameMode != 1) {
				return;
			}
		}
		this.arenaConfirmed = true;
		CharacterSelect.startMatch();
	}

	/**
	 * Folds selectedIndex into 0..2 by repeated ±3, so -1 becomes 2 and 3 becomes 0. It then
	 * starts a new flight from the plane's current position.
	 */
	private void wrapSelection() {
		while (ArenaSelectScreen.selectedIndex < 0) {
			ArenaSelectScreen.selectedIndex += 3;
		}
		while (ArenaSelectScreen.selectedIndex > 2) {
			ArenaSelectScreen.selectedIndex -= 3;
		}
		this.regionLabel.setText(getRegionName(getSelectedIndex()));
		this.lastPlaneX = this.planeX;
		this.lastPlaneY = this.planeY;
		this.animTime = 0;
		this.refreshLabels();
	}

	@Override
	public final boolean handleKey(final int keyState, final int digit) {
		// Left, right and confirm are honoured only outside gameMode 1 and gameResult 2. The key
		// is reported as handled in every case.
		if (GameMenu.gameMode != 1 && GameMenu.gameResult != 2) {
			// In GameScreen's mapping, bit 0x2 is left and 0x4 is right. If both are pressed, the
			// decrement and increment cancel before wrapping.
			if ((keyState & 0x2) != 0x0) {
				--selectedIndex;
			}
			if ((keyState & 0x4) != 0x0) {
				++selectedIndex;
			}
			if ((keyState & 0x6) != 0x0) {
				this.wrapSelection();
			}
			if ((keyState & 0x10) != 0x0 || (keyState & 0x200) != 0x0) {
				this.confirmSelection();
			}
		}
		return true;
	}
}
