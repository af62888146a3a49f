/*
 * Runs the in-match scene of a two-sided ball game. The constructor loads sprite sheets, camera
 * data and a model binary and lays out the HUD and menus. Each frame, update() advances a state
 * machine on match.state, drives player 0 from input and the other side (or both, in challenge
 * mode) through computer physics, then lets the shared TennisMatch advance. drawScene paints a
 * parallax background, both player models around the ball and shadow, and the HUD. Most state is
 * static and shared with TennisMatch, GameMenu and CharacterSelect, in 16.16 fixed point.
 * saveState and loadState must keep one field order.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor registers the scene as pauseMenu's owner, and handleEvent reacts to the CONTINUE
 * and MAIN MENU items of that menu.
 */
public final class GameScene extends GameScreen implements SceneHandler {
   public static Image background;
   private static ImageSheet ballWhiteAnim;
   private static ImageSheet ballShadowAnim;
   private static ImageSheet spinLeftAnim;
   private static ImageSheet spinRightAnim;
   private static ImageSheet aimOnAnim;
   private static ImageSheet aimOffAnim;
   private static ImageSheet spinBarAnim;
   private static ImageSheet powerBarAnim;
   private static ImageSheet impactAnim;
   private static ImageSheet dustAnim;
   public static ImageSetCache gameAnims;
   public static ImageSetCache ballAnims;
   public static ImageSetCache textAnims;
   public static TextStyle gameFont;
   public static FlowPanel playerMenu;
   public static FlowPanel continueMenu;
   public static FlowPanel mainMenu;
   public static FocusList pauseMenu = new FocusList();
   public static Event pauseMenuItem = new Event(false);
   public static Event continueItem = new Event(true);
   public static Event mainMenuItem = new Event(true);
   /**
    * frameTimer accumulates Application.lastFrameTime and flips blinkOn each time it passes
    * blinkInterval; subtracting the interval keeps the remainder, so the blink period does not
    * drift.
    */
   private int frameTimer = 0;
   private int blinkInterval = 500;
   private boolean blinkOn = false;
   /**
    * aimFrame and impactFrame are -1 while their effect is idle. resetPlayer and resetTimers set
    * them to 0 to start playback, update advances them from their timers, and each returns to -1
    * once past the last frame of impactAnim or dustAnim.
    */
   public static int aimFrame = -1;
   public static int impactFrame = -1;
   public static int aimTimer = 0;
   public static int impactTimer = 0;
   private static int menuPadding;
   private static int menuHeight;
   /**
    * shotTimer is the replay clock fed to updateTrack in state 3, and shotFrame is the history
    * slot it resolves to; game event 3 zeroes both.
    */
   public static int shotFrame = 0;
   public static int shotTimer = 0;
   /**
    * Counts down by the frame delta while a server for which isPlayable is true waits to serve;
    * game event 1 sets it to 131072, two whole units in 16.16.
    */
   public static int serveDelay = 0;
   /**
    * Laid out once in the constructor from the frame-0 size of the bar sheets, then read by
    * drawPowerBar.
    */
   public static Rect powerBarRect = new Rect(0, 0, 0, 0);
   public static Rect spinBarRect = new Rect(0, 0, 0, 0);
   /**
    * World positions of the four table corners. Entries 0 and 1 share the positive depth edge, and
    * 2 and 3 the negative one. setCamera projects them into tableCorners, which isInsideTable
    * treats as a screen trapezoid.
    */
   private static final int[][] tableCornerOffsets;
   public static int[][] tableCorners;
   public int[] impactPos = new int[4];
   public int[] dustPos = new int[4];
   /**
    * Filled from /modeldata.bin by loadModelData and passed in pairs to CameraData.drawModel:
    * modelRows with modelFaces in the side colour, and modelTriangles with modelVerts in a second
    * colour.
    */
   public static int[][] modelRows;
   public static int[][] modelTriangles;
   public static short[] modelFaces;
   public static short[] modelVerts;
   private static int[] tmpVec;
   public static TennisMatch match;
   public static int level;
   public static boolean gameOver;
   /**
    * Games won by each side in the current match. onBallScored increments the winner's slot, and
    * state 5 ends the match once either slot reaches two.
    */
   public static int[] gameScores;
   public static boolean matchPaused;
   /**
    * pausedByOther makes paintContent show the two "paused by other player" lines instead of the
    * pause menu. pauseRequested carries a pause from onKeyPressed to the next handleEvent call.
    */
   public static boolean pausedByOther;
   public static boolean pauseRequested;
   public int lastLevelIndex;
   private int loadedBackground;
   /**
    * Per-side arrays indexed 0 and 1 hold velocities on three axes, spin from -65536 to 65536,
    * swing charge, and the chosen swing type from 0 (none) to 5.
    */
   public static int[] playerVelX;
   public static int[] playerVelY;
   public static int[] playerVelZ;
   public static int[] playerSpin;
   public static int[] swingCharge;
   public static int[] swingType;
   /**
    * swingState is player 0's shot phase: 0 moves freely, 1 runs in to the ball, 2 picks and
    * charges a swing, 3 adjusts spin. swingLocked ignores swing keys until they are let go, so a
    * key still held from one phase does not act in the next.
    */
   public static int swingState;
   public static boolean swingLocked;
   /**
    * Set in phases 1 and 2 when player 0's X velocity points away from the target line. While it
    * is set on the active side, the end of updatePlayerPhysics nudges the player back toward the
    * target.
    */
   public static boolean ballBounced;
   private static int[][] cameraMatrix;
   private static int[][] projMatrix;
   public static final int viewDistance;
   public static final int focalLength;
   public static final int cameraScale;
   /**
    * Index of the camera whose matrices were last built, -1 until setCamera first runs.
    * drawPowerBar and isInsideTable only work with camera 0.
    */
   private static int loadedCamera;
   private static int[] cameraRight;
   private static int[] cameraUp;
   private static int[] tmpDelta;
   private static FlowPanel messageBox;
   /**
    * scoreText and scoreTextWidth are a cached score string and its pixel width. lastScoreSum is
    * the pointScore sum they were built for; it starts at -1, so the first HUD paint always builds
    * them.
    */
   public String scoreText;
   public int lastScoreSum;
   public int scoreTextWidth;
   /**
    * Offsets of the five aim markers around the player, before unscaleX. Entry i matches swing
    * type i+1: type 1 sits in the centre, type 2 24 to the left, 3 24 to the right, 4 24 up and 5
    * 24 down.
    */
   public static final int[] hitOffsetX;
   public static final int[] hitOffsetY;
   public static int[][] modelMatrix;
   /**
    * Per-side yaw of the player model. updateAxis ramps it toward a positive or a negative bound
    * according to the sign of lateralSpeed.
    */
   public static int[] playerSpinAngle;
   /**
    * bounceLimit is the depth gap below which drawBall lifts a model as the ball approaches.
    * invBounceScale is its reciprocal, lateralLimit the largest lift, and tiltOffset how far the
    * model shifts along its rotated axis.
    */
   public static int bounceLimit;
   public static int invBounceScale;
   public static int lateralLimit;
   public static int tiltOffset;
   /**
    * Scroll factors for the top and middle background bands; the bottom band moves by the full
    * shift.
    */
   public static int parallaxNear;
   public static int parallaxFar;
   private static int[] rotTmp;
   private static int[] probeVec;
   /**
    * Per-level pair of screen rows, before unscaleY, that split the background into three bands.
    * Level 1's equal pair leaves the middle band empty.
    */
   public static int[][] horizonRanges;
   public static int shotIndexX;
   public static int shotIndexY;

   /**
    * All the change-detection fields start at -1, so the first onStart, background load and HUD
    * paint treat everything as changed.
    */
   public GameScene() {
      this.lastScoreSum = -1;
      this.scoreTextWidth = -1;
      this.lastLevelIndex = -1;
      this.loadedBackground = -1;
      match = new TennisMatch();
      // Only sheet handles are kept here; onStart fills the caches with loadAll and onStop empties
      // them with releaseAll.
      gameAnims = new ImageSetCache("/game.is.anim", false, false);
      gameAnims.getSheet("replay");
      aimOnAnim = gameAnims.getSheet("aim-on");
      aimOffAnim = gameAnims.getSheet("aim-off");
      spinLeftAnim = gameAnims.getSheet("spin-left");
      spinRightAnim = gameAnims.getSheet("spin-right");
      spinBarAnim = gameAnims.getSheet("spinbar");
      powerBarAnim = gameAnims.getSheet("powerbar");
      impactAnim = gameAnims.getSheet("impact");
      dustAnim = gameAnims.getSheet("dust");
      // The power bar sits half its own width in from the left edge and is centred vertically.
      powerBarRect.width = powerBarAnim.getWidth(0);
      powerBarRect.height = powerBarAnim.getHeight(0);
      powerBarRect.x = (short)(powerBarRect.width / 2);
      powerBarRect.y = (short)(super.screenHeight / 2 - powerBarRect.height / 2);
      // The spin bar is centred horizontally. Its top is one and a half bar heights plus one title
      // line above the screen bottom.
      spinBarRect.width = spinBarAnim.getWidth(0);
      spinBarRect.height = spinBarAnim.getHeight(0);
      spinBarRect.x = (short)(super.screenWidth / 2 - spinBarRect.width / 2);
      spinBarRect.y = (short)(super.screenHeight - spinBarRect.height * 3 / 2 - SceneManager.titleFont.getLineHeight());
      textAnims = new ImageSetCache("/gametext.is.anim", true, true);
      gameFont = new TextStyle("gametext");
      ballAnims = new ImageSetCache("/balls.is.anim", false, false);
      ballWhiteAnim = ballAnims.getSheet("ball-white");
      ballShadowAnim = ballAnims.getSheet("ball-shadow");
      // Cameras are loaded before setCamera reads their angles and distances, and the model tables
      // are read before any paint draws them.
      loadCameras();
      this.setCamera(0);
      this.loadModelData("/modeldata.bin");
      match.prepareServe();
      playerMenu = new FlowPanel();
      playerMenu.layoutFlags = 3;
      playerMenu.fixedGap = SceneManager.textFont.getLineHeight() + 3;
      // Each menu box is tall enough for a portrait, one text line and padding above and below.
      menuPadding = GameScreen.unscaleY(8);
      menuHeight = CharacterSelect.portraitSprite.getHeight(0) + SceneManager.textFont.getLineHeight() + menuPadding * 2;
      continueMenu = new FlowPanel();
      continueMenu.layoutFlags = 3;
      continueMenu.fixedGap = SceneManager.textFont.getLineHeight() - 2;
      continueMenu.bounds.width = (short)GameScreen.unscaleX(160);
      continueMenu.bounds.height = (short)menuHeight;
      mainMenu = new FlowPanel();
      mainMenu.layoutFlags = 3;
      mainMenu.fixedGap = SceneManager.textFont.getLineHeight() - 2;
      mainMenu.bounds.width = continueMenu.bounds.width;
      mainMenu.bounds.height = (short)menuHeight;
      // The pause menu spans the screen width and three bar heights, centred vertically.
      // resetMenus gives the items their text before they are added.
      pauseMenu.bounds.width = (short)super.screenWidth;
      pauseMenu.bounds.x = 0;
      pauseMenu.bounds.height = (short)(3 * GameMenu.barSprite.getHeight(0));
      pauseMenu.bounds.y = (short)((super.screenHeight - pauseMenu.bounds.height) / 2);
      resetMenus();
      pauseMenu.addItem(pauseMenuItem);
      pauseMenu.addItem(continueItem);
      pauseMenu.addItem(mainMenuItem);
      pauseMenu.owner = this;
      pauseMenu.onActivate();
      super.started = true;
   }

   /**
    * Rebuilds the three pause-menu labels with the current fonts, then refreshes the menu so its
    * layout matches the new text.
    */
   public static void resetMenus() {
      pauseMenuItem.content = new TextItem(SceneManager.titleFont, "PAUSE MENU");
      continueItem.content = new TextItem(SceneManager.textFont, "CONTINUE");
      mainMenuItem.content = new TextItem(SceneManager.textFont, "MAIN MENU");
      pauseMenu.refresh();
   }

   /**
    * Reads the four model tables in a fixed order. An IOException stops reading and leaves any
    * table not yet reached as it was, which is null on the first load. The stream is closed
    * whether or not reading failed.
    */
   private void loadModelData(String path) {
      InputStream resourceAsStream = Application.instance.getClass().getResourceAsStream(path);
      DataInputStream stream = new DataInputStream(resourceAsStream);
      try {
         modelVerts = readShortArray(stream);
         modelFaces = readShortArray(stream);
         modelTriangles = readIntMatrix(stream);
         modelRows = readIntMatrix(stream);
      } catch (IOException e) {
      } finally {
         try {
            stream.close();
         } catch (IOException e) {
         }
      }
   }

   /**
    * Reads a 16-bit count, then one signed byte per element widened to short, so stored values
    * range from -128 to 127. A negative count throws NegativeArraySizeException.
    */
   private static short[] readShortArray(DataInputStream stream) throws IOException {
      short count;
      short[] values = new short[count = stream.readShort()];

      for(int i = 0; i < count; ++i) {
         values[i] = (short)stream.readByte();
      }

      return values;
   }

   /**
    * Reads a 16-bit row count, then three big-endian ints per row, as DataInputStream always
    * reads.
    */
   private static int[][] readIntMatrix(DataInputStream stream) throws IOException {
      short count;
      int[][] rows = new int[count = stream.readShort()][3];

      for(int i = 0; i < count; ++i) {
         rows[i][0] = stream.readInt();
         rows[i][1] = stream.readInt();
         rows[i][2] = stream.readInt();
      }

      return rows;
   }

   public final void handleSelect(Scene widget) {
   }

   /**
    * CONTINUE unpauses, and MAIN MENU opens the main menu and unpauses. Any pending pauseRequested
    * then becomes a pause marked as coming from the other player. Input state is reset, so the key
    * that fired the event is not seen again by update.
    */
   public final void handleEvent(Scene sender, Event event) {
      if (event == continueItem) {
         matchPaused = false;
      }

      if (event == mainMenuItem) {
         GameApp.openMenu();
         matchPaused = false;
      }

      if (pauseRequested) {
         pauseRequested = false;
         matchPaused = true;
         pausedByOther = true;
      }

      GameScreen.resetInputState();
   }

   /**
    * Reloads the background if the level changed since the last start, then loads the three sprite
    * caches. An exception is printed and skips the rest of the block.
    */
   public final void onStart() {
      try {
         this.reloadLevelIfChanged();
         gameAnims.loadAll();
         ballAnims.loadAll();
         textAnims.loadAll();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Drops the background and resets both cache indices so the next onStart reloads, then releases
    * the sprite caches.
    */
   public final void onStop() {
      try {
         this.unloadBackground();
         gameAnims.releaseAll();
         ballAnims.releaseAll();
         textAnims.releaseAll();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * lastLevelIndex stops a reload when onStart runs again on the same level. The first drawScene
    * then calls setCamera(0), which asks for kind 0 and so loads the level background.
    */
   private void reloadLevelIfChanged() {
      try {
         if (this.lastLevelIndex != level) {
            this.lastLevelIndex = level;
            this.loadBackground(2);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * loadedBackground remembers the last kind, so a repeated call with the same kind does nothing.
    * Kind 0 loads /bg_<level>.png into background. Any other kind leaves background null, so
    * drawScene falls back to its solid fill.
    */
   private void loadBackground(int kind) {
      if (this.loadedBackground != kind) {
         this.loadedBackground = kind;
         Application.setAppLoading();
         if (kind == 0) {
            background = null;
            background = ImageSetCache.loadPng("/bg_" + level + ".png");
         } else {
            background = null;
            ImageSetCache.loadPng("/cutscene_" + level + ".png");
         }
      }

   }

   /**
    * Resetting both indices to -1 forces the next reloadLevelIfChanged and loadBackground to load
    * again. Application.gc runs after the image reference is dropped.
    */
   private void unloadBackground() {
      this.loadedBackground = -1;
      this.lastLevelIndex = -1;
      background = null;
      Application.gc();
   }

   /**
    * Starts a fresh match on levelIndex. Game scores go back to 0-0, all pause flags are cleared
    * and gameOver becomes false, so canSaveState can hold. Then the first point is set up.
    */
   public static void startLevel(int levelIndex) {
      level = levelIndex;
      gameScores[0] = 0;
      gameScores[1] = 0;
      gameOver = false;
      matchPaused = false;
      pausedByOther = false;
      pauseRequested = false;
      match.startPoint();
      Application.gc();
   }

   // set when a new game is confirmed over a saved one (GameMenu)
   public static boolean canSaveState;

   /**
    * && binds tighter than ||, so saving is allowed while a match is under way on a chosen level,
    * or whenever GameMenu.quitPending is set. For example, gameOver true, level 2 and quitPending
    * false gives false.
    */
   public static boolean canSaveState() {
      return !gameOver && level != -1 || GameMenu.quitPending;
   }

   /**
    * match.winnerSide selects the slot, so it must be set before this call. Setting gameOver sends
    * the next exit from state 3 or 4 to state 5.
    */
   public static void onBallScored() {
      ++gameScores[match.winnerSide];
      gameOver = true;
   }

   /**
    * -17 keeps every bit except 16, so clearing it stops a held press from being reused after the
    * event. Event 0 resets the balls in GameMenu. Event 1 resets both sides for a new serve and
    * falls into case 2's break. Event 3 rewinds the replay clock and falls into default.
    */
   public static void onGameEvent(int event) {
      GameScreen.keyState &= -17;
      switch(event) {
      case 0:
         GameMenu.instance.resetBalls(true);
         break;
      case 1:
         serveDelay = 131072;
         swingState = 0;
         swingType[0] = 0;
         swingType[1] = 0;
         playerSpin[0] = 0;
         playerSpin[1] = 0;
         swingCharge[0] = 0;
         swingCharge[1] = 0;
         match.resetLateralState();
         match.prepareServe();
         playerVelX[0] = 0;
         playerVelY[0] = 0;
         playerVelZ[0] = 0;
         playerVelX[1] = 0;
         playerVelY[1] = 0;
         playerVelZ[1] = 0;
         ballBounced = false;
         swingLocked = false;
         aimFrame = -1;
         impactFrame = -1;
         // For a server where isPlayable holds, update serves automatically once the player
         // reaches this render position.
         if (TennisMatch.isPlayable(match.serverSide)) {
            // Sets the position from randomInRange(-10, 10) shifted left 16 into fixed point. The
            // first call only chooses the branch, and a second call supplies the value.
            TennisMatch.renderPos[match.serverSide][0] = TennisMatch.randomInRange(-10, 10) < 0 ? -(-TennisMatch.randomInRange(-10, 10) << 16) : TennisMatch.randomInRange(-10, 10) << 16;
         }
      case 2:
         break;
      case 3:
         shotTimer = 0;
         shotFrame = 0;
      default:
         break;
      }

   }

   /**
    * Gives the label drawn under the chosen aim marker. The index follows swingType, with 0
    * meaning no swing chosen; any value outside 0 to 5 gives an empty string.
    */
   private static String getResultText(int result) {
      switch(result) {
      case 0:
         return "NOTSET";
      case 1:
         return "SMASH";
      case 2:
         return "LEFT";
      case 3:
         return "RIGHT";
      case 4:
         return "TOP";
      case 5:
         return "BACK";
      default:
         return "";
      }
   }

   /**
    * Steers a computer side along X toward the target that updateRenderPos sets in renderPos,
    * using bounds[0] as top speed and bounds[1] as acceleration. When this side must hit and has
    * arrived, it lets the AI choose a shot and build charge and spin. updateAxis then handles
    * depth, height and integration.
    */
   public final void updateComputerPhysics(int dt, int player) {
      match.updateRenderPos(player);
      int[] bounds = TennisMatch.getShotBounds(player);
      int[] renderPos = TennisMatch.renderPos[player];
      int speed = FixedPoint.mul(bounds[1], dt);
      // 786432 is 12.0 per unit of dt. A speed below one frame's friction stops outright instead
      // of flipping sign.
      int friction = FixedPoint.mul(786432, dt);
      if (FixedPoint.abs(playerVelX[player]) < friction) {
         playerVelX[player] = 0;
      } else {
         playerVelX[player] -= (playerVelX[player] > 0 ? 1 : (playerVelX[player] < 0 ? -1 : 0)) * friction;
      }

      int offset;
      // Within half a unit (32768) of the target, the side snaps: velocity and offset become 0 and
      // lateralSpeed is taken straight from the target. That lets the later checks for an offset
      // within ±16 pass on this same frame.
      if ((offset = FixedPoint.abs(match.playerPositions[player][0] - renderPos[0])) < 32768) {
         playerVelX[player] = offset = 0;
         match.lateralSpeed[player] = TennisMatch.getOffsetFromPos(renderPos);
      } else {
         if (match.playerPositions[player][0] < renderPos[0]) {
            playerVelX[player] += speed;
         }

         if (match.playerPositions[player][0] > renderPos[0]) {
            playerVelX[player] -= speed;
         }
      }

      // Velocity that carries the player away from the target is handled unevenly: moving toward
      // +X past a lower target zeroes it, while moving toward -X past a higher target only halves
      // it.
      if (match.playerPositions[player][0] > renderPos[0] && playerVelX[player] > 0) {
         playerVelX[player] = 0;
      }

      if (match.playerPositions[player][0] < renderPos[0] && playerVelX[player] < 0) {
         playerVelX[player] /= 2;
      }

      int limit = bounds[0];
      playerVelX[player] = FixedPoint.clamp(playerVelX[player], -limit, limit);
      if (offset > -16 && offset < 16) {
         match.lateralSpeed[player] = TennisMatch.getOffsetFromPos(renderPos);
      }

      // The swing runs only after the blend timer ends, on the side that must hit, once a call is
      // set (callSide >= 0) and the side has arrived. aiAction 0 means no shot has been chosen
      // yet, so chooseAiShot runs once per approach and its action is copied into swingType.
      if (match.blendTimer[player] <= 0 && match.activeSide == player && match.callSide >= 0 && offset > -16 && offset < 16) {
         if (TennisMatch.aiAction == 0) {
            match.chooseAiShot(player);
            playerSpin[player] = 0;
            swingType[player] = TennisMatch.aiAction;
         }

         int accel = FixedPoint.mul(163840, dt);
         int stepAccel = FixedPoint.mul(bounds[3], dt);
         // Actions 2 and 3 charge at a fixed 2.5 (163840) per unit of dt, up to aiStrength. Other
         // actions charge at bounds[3] up to aiPower. Action 1 at full power then winds spin at
         // 1.5 times the fixed rate, toward -1 for sub-action 2 or +1 for sub-action 3.
         if (TennisMatch.aiAction != 2 && TennisMatch.aiAction != 3) {
            swingCharge[player] += stepAccel;
            swingCharge[player] = FixedPoint.clamp(swingCharge[player], 0, TennisMatch.aiPower);
            if (TennisMatch.aiAction == 1 && swingCharge[player] >= TennisMatch.aiPower) {
               int spinStep = FixedPoint.mul(accel, 98304);
               if (TennisMatch.aiSubAction == 2) {
                  playerSpin[player] = FixedPoint.clamp(playerSpin[player] - spinStep, -65536, 0);
               } else if (TennisMatch.aiSubAction == 3) {
                  playerSpin[player] = FixedPoint.clamp(playerSpin[player] + spinStep, 0, 65536);
               }
            }
         } else {
            swingCharge[player] += accel;
            swingCharge[player] = FixedPoint.clamp(swingCharge[player], 0, TennisMatch.aiStrength);
         }

         // idleTime grows by dt only while the side is inside this swing window.
         TennisMatch.idleTime += dt;
      }

      updateAxis(dt, player);
   }

   /**
    * Moves player 0 from input through four phases kept in swingState. bounds[0] caps speed, [1]
    * is acceleration, [3] the charge rate and [5] the spin rate. It ends with the same updateAxis
    * step the computer side uses.
    */
   public final void updatePlayerPhysics(int dt) {
      int[] bounds = TennisMatch.getShotBounds(0);
      int speed = FixedPoint.mul(bounds[1], dt);
      int friction = FixedPoint.mul(786432, dt);
      if (swingState == 0) {
         if (FixedPoint.abs(playerVelX[0]) < friction) {
            playerVelX[0] = 0;
         } else {
            playerVelX[0] -= (playerVelX[0] > 0 ? 1 : (playerVelX[0] < 0 ? -1 : 0)) * friction;
         }

         // Keys in mask 162 push X velocity down and keys in mask 324 push it up. Together the two
         // masks make 486, the mask that unlocks swings in phase 2.
         if ((GameScreen.keyState & 162) != 0) {
            playerVelX[0] -= speed;
         }

         if ((GameScreen.keyState & 324) != 0) {
            playerVelX[0] += speed;
         }

         // Only while serving (state 1) do friction and bits 8 and 1 also move the player in
         // depth.
         if (match.state == 1) {
            if (FixedPoint.abs(playerVelY[0]) < friction) {
               playerVelY[0] = 0;
            } else {
               playerVelY[0] -= (playerVelY[0] > 0 ? 1 : (playerVelY[0] < 0 ? -1 : 0)) * friction;
            }

            if ((GameScreen.keyState & 8) != 0) {
               playerVelY[0] -= speed;
            }

            if ((GameScreen.keyState & 1) != 0) {
               playerVelY[0] += speed;
            }
         }

         int toTarget;
         // Once the ball is at negative depth and the player is within half the hit window of the
         // target line, the player gets one more step of acceleration toward that line.
         if (match.activeSide == 0 && match.callSide >= 0 && match.ballPos[1] < 0 && match.state > 1 && FixedPoint.abs(toTarget = match.targetPos[0] - match.playerPositions[0][0]) < TennisMatch.hitWindow >> 1) {
            if (toTarget < 0) {
               playerVelX[0] -= speed;
            } else {
               playerVelX[0] += speed;
            }
         }

         int maxVel = bounds[0];
         playerVelX[0] = FixedPoint.clamp(playerVelX[0], -maxVel, maxVel);
         int delta;
         // This check runs only when the player moves toward the target line, shown by delta and
         // velocity having the same sign, and the ball has depth speed.
         if (match.activeSide == 0 && playerVelX[0] != 0 && match.ballVel[1] != 0 && match.state > 1 && ((delta = match.targetPos[0] - match.playerPositions[0][0]) > 0 ? 1 : (delta < 0 ? -1 : 0)) == (playerVelX[0] > 0 ? 1 : (playerVelX[0] < 0 ? -1 : 0))) {
            int ballVelY = match.ballVel[1];
            int limitDist;
            // switch to the approach phase once the player reaches the ball's line before the ball does
            if (FixedPoint.div(delta, match.getReachLimit(0, playerVelX[0])) < FixedPoint.div(limitDist = match.playerPositions[0][1] - match.ballPos[1], ballVelY)) {
               swingState = 1;
               swingLocked = true;
            }
         }

         // Phase 0 always clears ballBounced, so a flag left from an earlier rally cannot drag the
         // player at the end of this method.
         ballBounced = false;
      } else if (swingState == 1) {
         // In the approach phase the keys still steer, but at speed minus friction. Velocity
         // pointing away from the target is halved and sets ballBounced. Getting within the hit
         // window moves to phase 2, and charge and spin are held at zero until then.
         int delta = match.targetPos[0] - match.playerPositions[0][0];
         if ((GameScreen.keyState & 162) != 0) {
            playerVelX[0] -= speed - friction;
         }

         if ((GameScreen.keyState & 324) != 0) {
            playerVelX[0] += speed - friction;
         }

         int maxVel = bounds[0];
         playerVelX[0] = FixedPoint.clamp(playerVelX[0], -maxVel, maxVel);
         playerVelY[0] = FixedPoint.clamp(playerVelY[0], -maxVel, maxVel);
         if (delta < 0 && playerVelX[0] > 0) {
            playerVelX[0] /= 2;
            ballBounced = true;
         }

         if (delta > 0 && playerVelX[0] < 0) {
            playerVelX[0] /= 2;
            ballBounced = true;
         }

         if (FixedPoint.abs(delta) < TennisMatch.hitWindow) {
            swingState = 2;
         }

         swingCharge[0] = 0;
         playerSpin[0] = 0;
      } else if (swingState == 2) {
         // In phase 2, velocity pointing away from the target is zeroed. swingLocked clears once
         // no key in mask 486 is held. After that, a newly released key among the five swing bits
         // (31 is 1|2|4|8|16) moves to phase 3 if a type was chosen and ballBounced is set;
         // otherwise held keys pick the type and charge.
         int delta;
         if ((delta = match.targetPos[0] - match.playerPositions[0][0]) < 0 && playerVelX[0] > 0) {
            playerVelX[0] = 0;
            ballBounced = true;
         }

         if (delta > 0 && playerVelX[0] < 0) {
            playerVelX[0] = 0;
            ballBounced = true;
         }

         if (swingLocked && (GameScreen.keyState & 486) == 0) {
            swingLocked = false;
         }

         if (!swingLocked) {
            int accelA;
            int accelB;
            if (((GameScreen.keyState ^ GameScreen.lastKeyState) & GameScreen.lastKeyState & 31) != 0) {
               if (swingType[0] != 0 && ballBounced) {
                  swingState = 3;
               }
            } else {
               // Bits 16, 1 and 8 (types 1, 4 and 5) charge at bounds[3]; bits 2 and 4 (types 2
               // and 3) charge at a fixed 2.5. The first matching bit in this order wins. For
               // example, ten frames of accelA 6554 reach 65540, which is clamped to 65536.
               accelA = FixedPoint.mul(bounds[3], dt);
               accelB = FixedPoint.mul(163840, dt);
               if ((GameScreen.keyState & 16) != 0) {
                  swingType[0] = 1;
                  swingCharge[0] += accelA;
               } else if ((GameScreen.keyState & 2) != 0) {
                  swingType[0] = 2;
                  swingCharge[0] += accelB;
               } else if ((GameScreen.keyState & 4) != 0) {
                  swingType[0] = 3;
                  swingCharge[0] += accelB;
               } else if ((GameScreen.keyState & 1) != 0) {
                  swingType[0] = 4;
                  swingCharge[0] += accelA;
               } else if ((GameScreen.keyState & 8) != 0) {
                  swingType[0] = 5;
                  swingCharge[0] += accelA;
               }

               swingCharge[0] = FixedPoint.clamp(swingCharge[0], 0, 65536);
            }
         }

         // Spin stays at zero for the whole of phase 2; it is only set in phase 3.
         playerSpin[0] = 0;
      } else {
         // Phase 3 applies friction only, with no movement keys. The lock clears on any release of
         // a swing bit or when none is held. Bits 2 and 4 then wind spin down or up, 1.5 times
         // faster for type 1, within ±1.
         if (FixedPoint.abs(playerVelX[0]) < friction) {
            playerVelX[0] = 0;
         } else {
            playerVelX[0] -= (playerVelX[0] > 0 ? 1 : (playerVelX[0] < 0 ? -1 : 0)) * friction;
         }

         if (swingLocked && (((GameScreen.keyState ^ GameScreen.lastKeyState) & GameScreen.lastKeyState & 31) != 0 || (GameScreen.keyState & 31) == 0)) {
            swingLocked = false;
         }

         if (!swingLocked) {
            int spinAccel = FixedPoint.mul(bounds[5], dt);
            int delta = swingType[0] == 1 ? FixedPoint.mul(spinAccel, 98304) : spinAccel;
            if ((GameScreen.keyState & 2) != 0) {
               playerSpin[0] -= delta;
            }

            if ((GameScreen.keyState & 4) != 0) {
               playerSpin[0] += delta;
            }

            playerSpin[0] = FixedPoint.clamp(playerSpin[0], -65536, 65536);
            // While the other side is active and no call is pending, the spin goes into the ball
            // at once, scaled by bounds[4] as in applyPlayerState.
            if (match.activeSide == 1 && match.pendingCall == 0) {
               match.ballSpin[0] = FixedPoint.mul(playerSpin[0], bounds[4]);
            }
         }
      }

      // While ballBounced is set on the active side, the player drifts toward the target by a
      // quarter step per frame. Within 4096 (one sixteenth of a unit) the player stops.
      if (ballBounced && match.activeSide == 0) {
         int delta;
         if (FixedPoint.abs(delta = match.playerPositions[0][0] - match.targetPos[0]) > 4096) {
            if (delta < 0) {
               playerVelX[0] += speed / 4;
            } else {
               playerVelX[0] -= speed / 4;
            }
         } else {
            playerVelX[0] = 0;
         }
      }

      updateAxis(dt, 0);
   }

   /**
    * Used by both sides. The target is renderPos for a side where isPlayable holds, and
    * match.targetPos otherwise. Depth (Y) and height (Z) steer toward that target, then X, Y and Z
    * velocities are integrated into lateralSpeed, lateralCorrection and heightCorrection, and the
    * model's yaw is turned.
    */
   private static void updateAxis(int dt, int player) {
      int[] target;
      if (TennisMatch.isPlayable(player)) {
         target = TennisMatch.renderPos[player];
      } else {
         target = match.targetPos;
      }

      if (match.state != 1) {
         // Outside serving, with no call set, depth and height velocities are held at zero.
         if (match.callSide < 0) {
            playerVelY[player] = 0;
            playerVelZ[player] = 0;
         } else {
            // Acceleration is 32.0 (2097152) and friction 12.0 per unit of dt. Each axis steers
            // only for the active side and only until lateralActive or heightActive is set. With a
            // positive callSide, the flag is set as soon as the velocity comes to rest, which
            // freezes that axis.
            int accel = FixedPoint.mul(2097152, dt);
            int friction = FixedPoint.mul(786432, dt);
            int diff;
            if (!match.lateralActive[player]) {
               if (FixedPoint.abs(playerVelY[player]) < friction) {
                  playerVelY[player] = 0;
               } else {
                  playerVelY[player] -= (playerVelY[player] > 0 ? 1 : (playerVelY[player] < 0 ? -1 : 0)) * friction;
               }

               if (match.activeSide == player) {
                  // Within 16384 (a quarter unit) of the target the velocity is zeroed, and any
                  // velocity pointing away from the target is zeroed too, so movement never
                  // continues away from it.
                  if (FixedPoint.abs(diff = target[1] - match.playerPositions[player][1]) > 16384) {
                     if (diff > 0) {
                        playerVelY[player] += accel;
                     } else {
                        playerVelY[player] -= accel;
                     }
                  } else {
                     playerVelY[player] = 0;
                  }

                  if (diff < 0 && playerVelY[player] > 0) {
                     playerVelY[player] = 0;
                  }

                  if (diff > 0 && playerVelY[player] < 0) {
                     playerVelY[player] = 0;
                  }

                  if (playerVelY[player] == 0 && match.callSide > 0) {
                     match.lateralActive[player] = true;
                  }
               }
            }

            if (!match.heightActive[player]) {
               if (FixedPoint.abs(playerVelZ[player]) < friction) {
                  playerVelZ[player] = 0;
               } else {
                  playerVelZ[player] -= (playerVelZ[player] > 0 ? 1 : (playerVelZ[player] < 0 ? -1 : 0)) * friction;
               }

               if (match.activeSide == player) {
                  if (FixedPoint.abs(diff = target[2] - match.playerPositions[player][2]) > 16384) {
                     if (diff > 0) {
                        playerVelZ[player] += accel;
                     } else {
                        playerVelZ[player] -= accel;
                     }
                  } else {
                     playerVelZ[player] = 0;
                  }

                  if (diff < 0 && playerVelZ[player] > 0) {
                     playerVelZ[player] = 0;
                  }

                  if (diff > 0 && playerVelZ[player] < 0) {
                     playerVelZ[player] = 0;
                  }

                  if (playerVelZ[player] == 0 && match.callSide > 0) {
                     match.heightActive[player] = true;
                  }
               }
            }
         }
      }

      // While serving (state 1), depth correction may not go above 0; otherwise it may reach 1.
      // Height may go down to -1 only when isPlayerInCourt is false. lateralSpeed stays within ±1
      // and stops changing once lateralReached is set.
      int maxLateral = match.state == 1 ? 0 : 65536;
      int minHeight = match.isPlayerInCourt(player) ? 0 : -65536;
      if (!match.lateralReached[player]) {
         match.lateralSpeed[player] = FixedPoint.clamp(match.lateralSpeed[player] + FixedPoint.mul(playerVelX[player], dt), -65536, 65536);
      }

      if (!match.lateralActive[player]) {
         // Player 1's depth velocity is applied negated.
         int vel = player == 0 ? playerVelY[player] : -playerVelY[player];
         match.lateralCorrection[player] = FixedPoint.clamp(match.lateralCorrection[player] + FixedPoint.mul(vel, dt), -65536, maxLateral);
      }

      if (!match.heightActive[player]) {
         match.heightCorrection[player] = FixedPoint.clamp(match.heightCorrection[player] + FixedPoint.mul(playerVelZ[player], dt), minHeight, 65536);
      }

      // The yaw moves by 33554432 times dt toward the positive bound while lateralSpeed is
      // positive, and toward the negative bound otherwise, and stops at the bound.
      if (match.lateralSpeed[player] > 0 && playerSpinAngle[player] < 3670016) {
         playerSpinAngle[player] += FixedPoint.mul(33554432, dt);
         if (playerSpinAngle[player] > 3670016) {
            playerSpinAngle[player] = 3670016;
         }
      }

      if (match.lateralSpeed[player] <= 0 && playerSpinAngle[player] > -3670016) {
         playerSpinAngle[player] -= FixedPoint.mul(33554432, dt);
         if (playerSpinAngle[player] < -3670016) {
            playerSpinAngle[player] = -3670016;
         }
      }

   }

   /**
    * Hands a side's swing to TennisMatch for the shot. Spin scaled by bounds[4] becomes
    * ballSpin[0]. Charge becomes shotParam, scaled by bounds[2] except for types 2 and 3, which
    * pass it raw. swingType becomes shotType.
    */
   public static void applyPlayerState(int player) {
      int[] bounds = TennisMatch.getShotBounds(player);
      int spin = FixedPoint.mul(playerSpin[player], bounds[4]);
      match.ballSpin[0] = spin;
      if (swingType[player] != 2 && swingType[player] != 3) {
         TennisMatch.shotParam = FixedPoint.mul(swingCharge[player], bounds[2]);
      } else {
         TennisMatch.shotParam = swingCharge[player];
      }

      TennisMatch.shotType = swingType[player];
   }

   /**
    * Clears charge and restarts the aim effect at frame 0. For side 1, player 0 returns to phase
    * 0, locked. For side 0, any phase other than 3 jumps to 3, locked, so spin can still be added;
    * if already in phase 3 with type 1, keys are cleared and spin zeroed. swingType and aiAction
    * are cleared in every case.
    */
   public static void resetPlayer(int player) {
      swingCharge[player] = 0;
      if (player == 1) {
         swingState = 0;
         swingLocked = true;
      } else if (swingState != 3) {
         swingState = 3;
         swingLocked = true;
      } else if (swingState == 3 && swingType[player] == 1) {
         swingLocked = true;
         GameScreen.keyState = 0;
         playerSpin[player] = 0;
      }

      swingType[player] = 0;
      TennisMatch.aiAction = 0;
      aimFrame = 0;
      aimTimer = 0;
   }

   /**
    * Restarts the dust effect, drawn by drawDust, from frame 0.
    */
   public static void resetTimers() {
      impactFrame = 0;
      impactTimer = 0;
   }

   /**
    * Event 1 returns player 0 to free movement; other events change nothing here.
    */
   public static void onPlayerEvent(int event) {
      if (event == 1) {
         swingState = 0;
      }

   }

   /**
    * Nothing advances while paused. Otherwise the blink and effect timers advance, then the state
    * machine runs. State 0 shows the hint, 1 serves and runs both sides' physics, 3 replays, 4
    * shows the message box and 5 the result. Other states only run match.update. (keyState ^
    * lastKeyState) & keyState keeps only keys pressed since the last frame.
    */
   public final void update() {
      if (!matchPaused) {
         frameTimer += Application.lastFrameTime;
         if (frameTimer > blinkInterval) {
            blinkOn = !blinkOn;
            frameTimer -= blinkInterval;
         }

         if (aimFrame != -1) {
            aimTimer += Application.fp_deltatime;
            // Effects run at 16 frames per unit of timer, so aimTimer 32768 (half a unit) gives
            // frame 8. Negating around the shift rounds toward zero rather than down.
            aimFrame = aimTimer * 16 < 0 ? -(-(aimTimer * 16) >> 16) : aimTimer * 16 >> 16;
            if (aimFrame >= impactAnim.frames) {
               aimFrame = -1;
            }
         }

         if (impactFrame != -1) {
            impactTimer += Application.fp_deltatime;
            impactFrame = impactTimer * 16 < 0 ? -(-(impactTimer * 16) >> 16) : impactTimer * 16 >> 16;
            if (impactFrame >= dustAnim.frames) {
               impactFrame = -1;
            }
         }

         int deltaTime = Application.fp_deltatime;
         switch(match.state) {
         case 0:
            // Leaves state 0 on a fresh press of bit 16, once the state has lasted more than one
            // unit and isReplayReady holds.
            if (((GameScreen.keyState ^ GameScreen.lastKeyState) & GameScreen.keyState & 16) != 0 && match.stateTime > 65536 && TennisMatch.isReplayReady()) {
               match.setState(1);
            }
            break;
         case 1:
            int distance;
            if (TennisMatch.isReplayReady()) {
               // A fresh press of bit 16 launches player 0's serve when isPlayable is false for
               // side 0. Phase 2 starts at once, so the serve shot can be charged. Automatic
               // servers launch once their player is within 16 of the random render position and
               // serveDelay has run out.
               if (((GameScreen.keyState ^ GameScreen.lastKeyState) & GameScreen.keyState & 16) != 0 && match.serverSide == 0 && !TennisMatch.isPlayable(match.serverSide)) {
                  match.launchServe();
                  swingState = 2;
                  match.setState(2);
               } else if (TennisMatch.isPlayable(match.serverSide)) {
                  distance = FixedPoint.abs(match.playerPositions[match.serverSide][0] - TennisMatch.renderPos[match.serverSide][0]);
                  serveDelay -= deltaTime;
                  if (distance > -16 && distance < 16 && serveDelay <= 0) {
                     match.launchServe();
                     match.setState(2);
                  }
               }
            }

            // Challenge mode drives both sides with updateComputerPhysics. Otherwise player 0
            // follows input, and side 1 moves only while gameResult is 0.
            if (!GameMenu.challengeMode) {
               updatePlayerPhysics(deltaTime);
               if (GameMenu.gameResult == 0) {
                  updateComputerPhysics(deltaTime, 1);
               }
            } else {
               updateComputerPhysics(deltaTime, 0);
               updateComputerPhysics(deltaTime, 1);
            }

            // A fresh press of bit 65536 opens the replay (state 3), but only if some history has
            // been recorded.
            if (((GameScreen.keyState ^ GameScreen.lastKeyState) & GameScreen.keyState & 65536) != 0 && match.historyCount != 0) {
               match.setState(3);
            }
            break;
         case 3:
            // Leaving the replay goes to the result (state 5) if the point ended the game, and
            // back to state 1 otherwise.
            if (((GameScreen.keyState ^ GameScreen.lastKeyState) & GameScreen.keyState & 16) != 0 || ((GameScreen.keyState ^ GameScreen.lastKeyState) & GameScreen.keyState & 65536) != 0) {
               if (gameOver) {
                  match.setState(5);
               } else {
                  match.setState(1);
               }
            }

            shotTimer += deltaTime;
            updateTrack(shotTimer);
            break;
         case 4:
            // Challenge mode moves on without waiting for a key.
            if (((GameScreen.keyState ^ GameScreen.lastKeyState) & GameScreen.keyState & 16) != 0 || GameMenu.challengeMode) {
               if (gameOver) {
                  match.setState(5);
               } else {
                  match.setState(1);
               }
            }

            if (((GameScreen.keyState ^ GameScreen.lastKeyState) & GameScreen.keyState & 65536) != 0 && match.historyCount != 0) {
               match.setState(3);
            }
            break;
         case 5:
            if (((GameScreen.keyState ^ GameScreen.lastKeyState) & GameScreen.keyState & 16) != 0) {
               // The match is best of three: while both sides have fewer than two games, another
               // point starts. At 1-1 play continues. At 2-1 player 0 wins, which in mode 1 moves
               // to the next opponent and reopens GameMenu, and in other modes opens the main
               // menu. A loss reopens GameMenu.
               if (gameScores[0] < 2 && gameScores[1] < 2) {
                  gameOver = false;
                  match.startPoint();
               } else if (gameScores[0] > gameScores[1]) {
                  if (GameMenu.gameMode == 1) {
                     if (GameMenu.gameMode == 1) {
                        if (GameMenu.opponentScreen.nextOpponent()) {
                           GameMenu.opponentScreen.showChallengeComplete();
                        }

                        GameMenu.instance.onMenuOpen();
                     }
                  } else {
                     GameApp.openMenu();
                  }
               } else {
                  GameMenu.instance.onMenuOpen();
               }
            }
         }

         match.update();
      }

   }

   /**
    * Reads the camera table, then scales every camera distance by 1.32; setCamera passes these
    * distances into the projection matrix.
    */
   private static void loadCameras() {
      int count = CameraData.loadCameraData("/cameras.bin", 0, 6553);
      int scale = FixedPoint.parse("1.32");

      for(int i = 0; i < count; ++i) {
         CameraData.cameraDistances[i] = FixedPoint.mul(CameraData.cameraDistances[i], scale);
      }

   }

   /**
    * Always asks loadBackground for the kind equal to the camera index, which does nothing when
    * unchanged. Matrices, viewport and table corners are rebuilt only when the index changes. The
    * corners are projected last, after the viewport and axes are set.
    */
   private void setCamera(int index) {
      loadBackground(index);
      if (loadedCamera != index) {
         loadedCamera = index;
         CameraData.buildMatrix(cameraMatrix, CameraData.cameraAngles[index][3], CameraData.cameraAngles[index][0], CameraData.cameraAngles[index][1], CameraData.cameraAngles[index][2]);
         CameraData.buildMatrix(projMatrix, viewDistance, focalLength, CameraData.cameraDistances[index], cameraScale);
         CameraData.applyTransform(cameraMatrix, projMatrix, CameraData.cameraAngles[index][3]);
         VectorMath.setRotation(cameraRight, CameraData.cameraAngles[index][2]);
         CameraData.setViewport(0, 0, super.screenWidth, super.screenHeight);
         VectorMath.setRotation(cameraUp, CameraData.cameraAngles[index][0]);

         for(int i = 0; i < 4; ++i) {
            CameraData.projectToScreen(tableCorners[i], tableCornerOffsets[i]);
         }
      }

   }

   // Replays recorded positions, interpolating between stored frames.
   private static void updateTrack(int t) {
      // period is the replay length in timer units: (historyCount - 1) frames at 16 per unit, so
      // 128 entries give (127 << 16) / 16 = 520192. t is wrapped into 0 to period in steps of
      // period + 1.
      int period = (match.historyCount - 1 << 16) / 16;

      while(t < 0) {
         t += period + 1;
      }

      while(t > period) {
         t -= period + 1;
      }

      int scaled;
      // The whole part of t * 16 is the frame and its low 16 bits the blend fraction; t = 40960
      // gives 655360, which is frame 10 with fraction 0. When the 128-entry ring is full, frames
      // are offset by historyIndex and wrapped into 0 to 127.
      int frac = (scaled = t * 16) < 0 ? -scaled & 0xffff : scaled & 0xffff;
      shotFrame = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
      if (match.historyCount == 128) {
         shotFrame += match.historyIndex;
         while(shotFrame < 0) {
            shotFrame += 128;
         }

         while(shotFrame > 127) {
            shotFrame -= 128;
         }
      }

      int index = shotFrame;
      // Each position is the stored entry plus frac times the step to the next entry, with the
      // next index taken modulo 128.
      int next = (index + 1) % 128;
      VectorMath.subtract(tmpDelta, match.ballHistory[next], match.ballHistory[index]);
      VectorMath.addScaled(match.ballPos, match.ballHistory[index], tmpDelta, frac);
      VectorMath.subtract(tmpDelta, match.playerHistory[next], match.playerHistory[index]);
      VectorMath.addScaled(match.playerPositions[0], match.playerHistory[index], tmpDelta, frac);
      VectorMath.subtract(tmpDelta, match.opponentHistory[next], match.opponentHistory[index]);
      VectorMath.addScaled(match.playerPositions[1], match.opponentHistory[index], tmpDelta, frac);
   }

   /**
    * (screenHeight - lineHeight) >> 1 centres the verdict vertically. The games tally appears
    * below it once stateTime passes half a unit.
    */
   private static void drawResult(Graphics graphics) {
      if (match.winnerSide == 0) {
         drawCenteredText(graphics, gameFont, "YOU WIN", GameScreen.screenHeight - gameFont.getLineHeight() >> 1);
      } else {
         drawCenteredText(graphics, gameFont, "YOU LOSE", GameScreen.screenHeight - gameFont.getLineHeight() >> 1);
      }

      if (match.stateTime > 32768) {
         drawCenteredText(graphics, SceneManager.titleFont, "GAMES", (GameScreen.screenHeight >> 1) + gameFont.getLineHeight());
         drawCenteredText(graphics, SceneManager.titleFont, gameScores[0] + " : " + gameScores[1], (GameScreen.screenHeight >> 1) + gameFont.getLineHeight() * 2);
      }

   }

   /**
    * Rebuilds the shared message box each call, resetting its layout flags and line gap. A
    * subtitle follows after two blank lines.
    */
   public static void showMessage(String text, String subtitle) {
      messageBox.layoutFlags = 3;
      messageBox.fixedGap = gameFont.getLineHeight() * 5 / 4;
      messageBox.clearItems();
      messageBox.addText(gameFont, text);
      if (subtitle != null) {
         messageBox.addText(gameFont, "\n\n" + subtitle);
      }

      messageBox.refresh();
   }

   /**
    * bounds.y is offset by half the screen height, so passing screenHeight / 2 places the box at y
    * 0.
    */
   private static void drawMessageAt(Graphics graphics, int y) {
      messageBox.bounds.y = (short)(y - (GameScreen.screenHeight >> 1));
      messageBox.paint(graphics);
   }

   /**
    * Linear interpolation in 16.16. t is clamped to 0 to 65536, so the result stays between from
    * and to; t = 32768 with from 10 and to 30 gives 20.
    */
   public static int lerp(int t, int from, int to) {
      int clamped = FixedPoint.clamp(t, 0, 65536);
      int diff;
      return FixedPoint.mul(diff = to - from, clamped) + from;
   }

   /**
    * Shown in state 0 after 1.5 units while not paused. When the other side is not ready, two
    * waiting lines are drawn near the bottom instead of the prompt.
    */
   private static void drawHint(Graphics graphics) {
      gameFont.getLineHeight();
      if (TennisMatch.isReplayReady()) {
         if (match.stateTime > 98304 && !matchPaused) {
            drawCenteredText(graphics, SceneManager.textFont, "PRESS 5 OR FIRE", GameScreen.screenHeight - SceneManager.textFont.getLineHeight() >> 1);
         }
      } else if (match.stateTime > 98304 && !matchPaused) {
         drawCenteredText(graphics, SceneManager.textFont, "WAITING FOR", GameScreen.screenHeight - (SceneManager.textFont.getLineHeight() * 7 >> 1));
         drawCenteredText(graphics, SceneManager.textFont, "OTHER PLAYER", GameScreen.screenHeight - (SceneManager.textFont.getLineHeight() * 5 >> 1));
      }

   }

   /**
    * A narrowed clip left by another draw is first reset to cover the screen. The power bar uses
    * frame 1 while charging (phase 2).
    */
   private static void drawPowerBar(Graphics graphics) {
      if (ImageSheet.clipDirty) {
         graphics.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
         ImageSheet.clipDirty = false;
      }

      powerBarAnim.drawFrame(graphics, swingState == 2 ? 1 : 0, powerBarRect.x, powerBarRect.y);
      int barBottom = powerBarRect.y + powerBarRect.height - 1;
      int value;
      int fillH;
      // Fill height is charge times inner height, shifted right 16, so an inner height of 48 and a
      // charge of 32768 give 24 pixels. The fill grows up from barBottom, coloured by a two-colour
      // blend chosen per swing type.
      if ((fillH = (value = swingCharge[0]) * (powerBarRect.height - 2) < 0 ? -(-(value * (powerBarRect.height - 2)) >> 16) : value * (powerBarRect.height - 2) >> 16) > 0) {
         if (swingType[0] == 2 || swingType[0] == 3) {
            graphics.setColor(RenderUtil.blendColor(value, 6152387, 1760309));
         }

         if (swingType[0] == 4) {
            graphics.setColor(RenderUtil.blendColor(value, 11467076, 16383258));
         }

         if (swingType[0] == 5) {
            graphics.setColor(RenderUtil.blendColor(value, 55031, 4485625));
         }

         if (swingType[0] == 1) {
            graphics.setColor(RenderUtil.blendColor(value, 16363332, 16187401));
         }

         graphics.fillRect(powerBarRect.x + 1, barBottom - fillH, powerBarRect.width - 2, fillH);
      }

      spinBarAnim.drawFrame(graphics, swingState == 3 ? 1 : 0, spinBarRect.x, spinBarRect.y);
      // The spin bar fills out from its centre, to the right for positive spin and to the left for
      // negative, over a half-width scaled by the size of the spin. An arrow icon is drawn beside
      // the bar on the side opposite the fill.
      int midX = spinBarRect.x + spinBarRect.width / 2;
      int centerVal;
      int halfW = (centerVal = FixedPoint.abs(playerSpin[0])) * (spinBarRect.width / 2 - 1) < 0 ? -(-(centerVal * (spinBarRect.width / 2 - 1)) >> 16) : centerVal * (spinBarRect.width / 2 - 1) >> 16;
      if (playerSpin[0] > 0) {
         graphics.setColor(RenderUtil.blendColor(FixedPoint.abs(centerVal), 6152387, 1760309));
         graphics.fillRect(midX, spinBarRect.y + 1, halfW, spinBarRect.height - 2);
         spinRightAnim.drawFrame(graphics, 0, spinBarRect.x - spinRightAnim.getWidth(0), spinBarRect.y + (spinBarRect.height >> 1) - (spinLeftAnim.getHeight(0) >> 1));
      } else {
         graphics.setColor(RenderUtil.blendColor(centerVal, 6152387, 1760309));
         graphics.fillRect(midX - halfW, spinBarRect.y + 1, halfW, spinBarRect.height - 2);
         if (playerSpin[0] != 0) {
            spinLeftAnim.drawFrame(graphics, 0, spinBarRect.x + spinBarRect.width, spinBarRect.y + (spinBarRect.height >> 1) - (spinLeftAnim.getHeight(0) >> 1));
         }
      }

   }

   /**
    * Draws along the bottom title line. Icons appear from state 1 on, and a replay icon appears
    * when history exists. In states 1 to 4 the score and both character names are drawn. The power
    * and spin bars appear only with camera 0 below state 4, followed by the message box, result or
    * hint for states 4, 5 and 0.
    */
   private void drawHud(Graphics graphics) {
      int bottomY = super.screenHeight - SceneManager.titleFont.getLineHeight();
      short iconW = SceneManager.iconSprite.getWidth(0);
      short iconH = SceneManager.iconSprite.getHeight(0);
      if (match.state >= 1) {
         SceneManager.iconSprite.drawFrame(graphics, 4, 0, bottomY - iconH);
         if (match.historyCount != 0 && (match.state == 1 || match.state == 4 || match.state == 3)) {
            SceneManager.iconSprite.drawFrame(graphics, match.state != 3 ? 5 : 6, super.screenWidth - iconW, bottomY - iconH);
         }
      }

      if (match.state >= 1 && match.state <= 4) {
         // The score string and its width are rebuilt only when the sum of the two point scores
         // changes.
         if (this.lastScoreSum != match.pointScore[0] + match.pointScore[1]) {
            this.scoreText = match.pointScore[0] + "-" + match.pointScore[1];
            this.scoreTextWidth = SceneManager.titleFont.getTextWidth(this.scoreText);
            this.lastScoreSum = match.pointScore[0] + match.pointScore[1];
         }

         int textX = super.screenWidth - this.scoreTextWidth >> 1;
         SceneManager.titleFont.drawText(graphics, this.scoreText, textX, bottomY, super.viewRect);
         int textY = bottomY + (SceneManager.titleFont.getLineHeight() - SceneManager.textFont.getLineHeight() >> 1);
         SceneManager.textFont.drawText(graphics, CharacterSelect.getCharacterName(TennisMatch.difficultyIndex[0]), 0, textY, super.viewRect);
         SceneManager.textFont.drawText(graphics, CharacterSelect.getCharacterName(TennisMatch.difficultyIndex[1]), super.screenWidth - SceneManager.textFont.getTextWidth(CharacterSelect.getCharacterName(TennisMatch.difficultyIndex[1])), textY, super.viewRect);
      }

      if (loadedCamera == 0 && match.state < 4) {
         drawPowerBar(graphics);
      }

      if (match.state == 4) {
         drawMessageAt(graphics, super.screenHeight >> 1);
      }

      if (match.state == 5) {
         drawResult(graphics);
      }

      if (match.state == 0) {
         drawHint(graphics);
      }

   }

   /**
    * Works only for camera 0, whose corners setCamera projected; any other camera returns false. A
    * box test comes first, then the trapezoid test: edges are interpolated at t = (y - top) /
    * (bottom - top). With rows 100 and 200 and y 150, t is one half and leftX lies midway between
    * corners 0 and 3.
    */
   private static boolean isInsideTable(int[] point) {
      if (loadedCamera != 0) {
         return false;
      } else {
         int topY = tableCorners[0][1];
         int bottomY = tableCorners[2][1];
         int leftEdge = tableCorners[0][0];
         int leftBottom = tableCorners[3][0];
         int rightEdge = tableCorners[1][0];
         int rightBottom = tableCorners[2][0];
         if (point[1] > topY && point[1] < bottomY && point[0] > leftBottom && point[0] < rightBottom) {
            int dy;
            int t;
            int leftX = lerp(t = FixedPoint.div(dy = point[1] - topY, bottomY - topY), leftEdge, leftBottom);
            int rightX = lerp(t, rightEdge, rightBottom);
            return point[0] > leftX && point[0] < rightX;
         } else {
            return false;
         }
      }
   }

   /**
    * Draws one side's model, with sides swapped under camera 1. The model is lifted while the ball
    * moves toward that side's depth within bounceLimit: depthDelta and ball velocity share a sign.
    * The lift is a cosine of the scaled gap times lateralLimit, pushed further toward the side's
    * own end.
    */
   private static void drawBall(Graphics graphics, int player) {
      if (loadedCamera == 1) {
         player = 1 - player;
      }

      CameraData.projectToScreen(tmpVec, match.playerPositions[player]);
      int sx = tmpVec[0] < 0 ? -(-tmpVec[0] >> 16) : tmpVec[0] >> 16;
      int sy = tmpVec[1] < 0 ? -(-tmpVec[1] >> 16) : tmpVec[1] >> 16;
      int color = player == 1 ? 16711680 : 3289769;
      CameraData.setTranslation(modelMatrix, match.playerPositions[player]);
      int depthDelta = match.playerPositions[player][1] - match.ballPos[1];
      int absDelta;
      if ((match.ballVel[1] < 0 && depthDelta < 0 || match.ballVel[1] > 0 && depthDelta > 0) && (absDelta = FixedPoint.abs(depthDelta)) < bounceLimit) {
         int scaledA;
         int scaledB;
         int offset = FixedPoint.mul(scaledB = FixedPoint.cos((scaledA = FixedPoint.mul(absDelta, invBounceScale)) * 128), lateralLimit);
         if (match.playerPositions[player][1] < 0) {
            modelMatrix[3][1] -= offset;
         } else {
            modelMatrix[3][1] += offset;
         }
      }

      // The yaw is wrapped into 0 to FULL_TURN. The model is then shifted by -tiltOffset along the
      // axis built from two cosines of it.
      int roll = playerSpinAngle[player];
      while(roll < 0) {
         roll += FixedPoint.FULL_TURN;
      }

      while(roll > FixedPoint.FULL_TURN) {
         roll -= FixedPoint.FULL_TURN;
      }

      rotTmp[0] = FixedPoint.cos(roll);
      rotTmp[1] = 0;
      rotTmp[2] = FixedPoint.cos(roll + 4194304);
      VectorMath.scale(rotTmp, rotTmp, -tiltOffset);
      VectorMath.add(modelMatrix[3], modelMatrix[3], rotTmp);
      CameraData.rotateYaw(modelMatrix, playerSpinAngle[player]);
      CameraData.applyMatrix(modelMatrix);
      // The body is drawn in the side colour and the second model in a fixed colour.
      // applyMatrix(null) clears the model matrix, so later projections are not transformed by it.
      RenderUtil.setArgbColor(graphics, color);
      CameraData.drawModel(graphics, modelRows, modelFaces);
      RenderUtil.setArgbColor(graphics, 16775091);
      CameraData.drawModel(graphics, modelTriangles, modelVerts);
      CameraData.applyMatrix((int[][])null);
      // Aim markers are drawn only for player 0 while it is the active side in phases 2 and 3. A
      // chosen type shows its single marker with the label below; with no type, all five idle
      // markers show.
      if (match.activeSide == 0 && player == 0 && swingState >= 2) {
         if (swingType[0] != 0) {
            int idx = swingType[0] - 1;
            aimOnAnim.drawFrame(graphics, idx, sx + GameScreen.unscaleX(hitOffsetX[idx]) - (aimOnAnim.getWidth(idx) >> 1), sy + GameScreen.unscaleX(hitOffsetY[idx]) - (aimOnAnim.getHeight(idx) >> 1));
            SceneManager.textFont.drawText(graphics, getResultText(swingType[0]), sx - (SceneManager.textFont.getTextWidth(getResultText(swingType[0])) >> 1), sy + GameScreen.unscaleX(hitOffsetY[4]) + aimOnAnim.getHeight(idx), GameScreen.viewRect);
         } else {
            for(int idx = 0; idx < 5; ++idx) {
               aimOffAnim.drawFrame(graphics, idx, sx + GameScreen.unscaleX(hitOffsetX[idx]) - (aimOffAnim.getWidth(idx) >> 1), sy + GameScreen.unscaleX(hitOffsetY[idx]) - (aimOffAnim.getHeight(idx) >> 1));
            }
         }
      }

   }

   /**
    * Plays the impact sheet at match.interceptPos using aimFrame. The projected coordinates are
    * turned into pixels in place and the frame is centred on them.
    */
   private void drawImpact(Graphics graphics) {
      if (aimFrame != -1 && impactAnim != null) {
         CameraData.projectToScreen(this.impactPos, match.interceptPos);
         this.impactPos[0] = this.impactPos[0] < 0 ? -(-this.impactPos[0] >> 16) : this.impactPos[0] >> 16;
         this.impactPos[1] = this.impactPos[1] < 0 ? -(-this.impactPos[1] >> 16) : this.impactPos[1] >> 16;
         impactAnim.drawFrame(graphics, aimFrame, this.impactPos[0] - (impactAnim.getWidth(0) >> 1), this.impactPos[1] - (impactAnim.getHeight(0) >> 1));
      }

   }

   /**
    * Plays the dust sheet at match.nextBasePos using impactFrame, centred on the projected point.
    */
   private void drawDust(Graphics graphics) {
      if (impactFrame != -1 && dustAnim != null) {
         CameraData.projectToScreen(this.dustPos, match.nextBasePos);
         this.dustPos[0] = this.dustPos[0] < 0 ? -(-this.dustPos[0] >> 16) : this.dustPos[0] >> 16;
         this.dustPos[1] = this.dustPos[1] < 0 ? -(-this.dustPos[1] >> 16) : this.dustPos[1] >> 16;
         short iconW = dustAnim.getWidth(0);
         short iconH = dustAnim.getHeight(0);
         dustAnim.drawFrame(graphics, impactFrame, this.dustPos[0] - (iconW >> 1), this.dustPos[1] - (iconH >> 1));
      }

   }

   /**
    * Effects are drawn first, so the shadow and ball cover them. The shadow probe takes the ball's
    * X and Y at ground level, or at net height while the ball is in court. Either sprite is
    * skipped when its point projects inside the table below net height.
    */
   private void drawBalls(Graphics graphics) {
      this.drawDust(graphics);
      this.drawImpact(graphics);
      probeVec[0] = match.ballPos[0];
      probeVec[1] = match.ballPos[1];
      probeVec[2] = match.isBallInCourt() ? TennisMatch.netHeight : 0;
      if (CameraData.projectToScreen(tmpVec, probeVec) && (!isInsideTable(tmpVec) || probeVec[2] >= TennisMatch.netHeight)) {
         int sx = tmpVec[0] < 0 ? -(-tmpVec[0] >> 16) : tmpVec[0] >> 16;
         int sy = tmpVec[1] < 0 ? -(-tmpVec[1] >> 16) : tmpVec[1] >> 16;
         int scaledH;
         int scaledV;
         // The frame comes from projected depth: tmpVec[2] times frame count, shifted right 16 and
         // clamped, then reversed. With 8 frames and depth 16384, frame 2 becomes rev 5.
         int frame = FixedPoint.clamp(scaledV = (scaledH = tmpVec[2] * ballShadowAnim.frames) < 0 ? -(-scaledH >> 16) : scaledH >> 16, 0, ballShadowAnim.frames - 1);
         int rev = ballShadowAnim.frames - frame - 1;
         short iconW = ballShadowAnim.getWidth(rev);
         short iconH = ballShadowAnim.getHeight(rev);
         int drawX = sx - (iconW >> 1);
         // The shadow is moved down by half the height difference between the ball and shadow
         // frames.
         int drawY = sy + (ballWhiteAnim.getHeight(rev) - iconH >> 1);
         ballShadowAnim.drawFrame(graphics, rev, drawX, drawY);
      }

      if (CameraData.projectToScreen(tmpVec, match.ballPos) && (!isInsideTable(tmpVec) || match.ballPos[2] >= TennisMatch.netHeight)) {
         int sx = tmpVec[0] < 0 ? -(-tmpVec[0] >> 16) : tmpVec[0] >> 16;
         int sy = tmpVec[1] < 0 ? -(-tmpVec[1] >> 16) : tmpVec[1] >> 16;
         int scaledH;
         int scaledV;
         int frame = FixedPoint.clamp(scaledV = (scaledH = tmpVec[2] * ballWhiteAnim.frames) < 0 ? -(-scaledH >> 16) : scaledH >> 16, 0, ballWhiteAnim.frames - 1);
         int rev = ballWhiteAnim.frames - frame - 1;
         short iconW = ballWhiteAnim.getWidth(rev);
         short iconH = ballWhiteAnim.getHeight(rev);
         ballWhiteAnim.drawFrame(graphics, rev, sx - (iconW >> 1), sy - (iconH >> 1));
      }

   }

   /**
    * Forwards to drawScene; paintContent calls this in states 0, 3 and 5.
    */
   private void paintLayer(Graphics graphics) {
      this.drawScene(graphics);
   }

   /**
    * Keeps camera 0 every frame, then scrolls the background across three bands by lateralSpeed.
    * For example, a 352-wide image on a 240 screen gives bgX 56; lateralSpeed 32768 shifts the
    * bottom band 28 pixels and the top band 16. Anchor 20 is Graphics.TOP | Graphics.LEFT.
    */
   private void drawScene(Graphics graphics) {
      this.setCamera(0);
      if (background != null) {
         if (ImageSheet.clipDirty) {
            graphics.setClip(0, 0, super.screenWidth * 2, super.screenHeight * 2);
            ImageSheet.clipDirty = false;
         }

         int bgX;
         int shift = (bgX = (background.getWidth() - super.screenWidth) / 2) * match.lateralSpeed[0];
         int horizonA = GameScreen.unscaleY(horizonRanges[level][0]);
         int horizonB = GameScreen.unscaleY(horizonRanges[level][1]);
         graphics.setClip(0, 0, super.screenWidth, horizonA);
         ImageSheet.clipDirty = true;
         graphics.drawImage(background, -bgX - (FixedPoint.mul(shift, parallaxNear) < 0 ? -(-FixedPoint.mul(shift, parallaxNear) >> 16) : FixedPoint.mul(shift, parallaxNear) >> 16), 0, 20);
         graphics.setClip(0, horizonA, super.screenWidth, horizonB - horizonA);
         ImageSheet.clipDirty = true;
         graphics.drawImage(background, -bgX - (FixedPoint.mul(shift, parallaxFar) < 0 ? -(-FixedPoint.mul(shift, parallaxFar) >> 16) : FixedPoint.mul(shift, parallaxFar) >> 16), 0, 20);
         graphics.setClip(0, horizonB, super.screenWidth, super.screenHeight);
         ImageSheet.clipDirty = true;
         graphics.drawImage(background, -bgX - (shift < 0 ? -(-shift >> 16) : shift >> 16), 0, 20);
         if (ImageSheet.clipDirty) {
            graphics.setClip(0, 0, super.screenWidth * 2, super.screenHeight * 2);
            ImageSheet.clipDirty = false;
         }

         // The viewport moves by the bottom band's shift, so projected models stay aligned with
         // that band.
         CameraData.setViewport(-(shift < 0 ? -(-shift >> 16) : shift >> 16), 0, super.screenWidth, super.screenHeight);
      } else {
         if (ImageSheet.clipDirty) {
            graphics.setClip(0, 0, super.screenWidth * 2, super.screenHeight * 2);
            ImageSheet.clipDirty = false;
         }

         RenderUtil.setArgbColor(graphics, 3162270);
         graphics.fillRect(0, 0, super.screenWidth, super.screenHeight);
         CameraData.setViewport(0, 0, super.screenWidth, super.screenHeight);
      }

      // Draw order is side 1's model, then ball and effects, then side 0's model and the HUD, so
      // side 0 is drawn over the ball.
      drawBall(graphics, 1);
      this.drawBalls(graphics);
      drawBall(graphics, 0);
      this.drawHud(graphics);
   }

   private static void drawCenteredText(Graphics graphics, TextStyle style, String text, int y) {
      short width = style.getTextWidth(text);
      style.drawText(graphics, text, GameScreen.screenWidth - width >> 1, y, GameScreen.viewRect);
   }

   /**
    * Paints nothing while the application is loading. Both branches draw the full scene. A key
    * prompt appears in states 4 and 5 after stateBlend, and a pause overlay is drawn last.
    */
   public final void paintContent(Graphics graphics) {
      if (!Application.isLoading) {
         if (match.state != 0 && match.state != 5 && match.state != 3) {
            this.drawScene(graphics);
         } else {
            this.paintLayer(graphics);
         }

         if (match.stateTime > match.stateBlend && !matchPaused) {
            int y = 0;
            if (match.state == 4) {
               y = super.screenHeight - (SceneManager.textFont.getLineHeight() * 5 >> 1);
            }

            if (match.state == 5) {
               y = super.screenHeight - (SceneManager.textFont.getLineHeight() * 3 >> 1);
            }

            if (y != 0) {
               drawCenteredText(graphics, SceneManager.textFont, "PRESS 5 OR FIRE", y);
            }
         }

         if (matchPaused) {
            if (pausedByOther) {
               drawCenteredText(graphics, SceneManager.textFont, "GAME PAUSED", super.screenHeight - SceneManager.textFont.getLineHeight() >> 1);
               drawCenteredText(graphics, SceneManager.textFont, "BY OTHER PLAYER", super.screenHeight + SceneManager.textFont.getLineHeight() >> 1);
            } else {
               pauseMenu.getFocused();
               GameMenu.drawScrollingBar(graphics, pauseMenu);
               pauseMenu.paint(graphics);
            }
         }

      }
   }

   /**
    * Ignored while loading. A fresh press of bit 32768 pauses, or turns a pause by the other
    * player into a local one, with pauseRequested recording whether the other had paused. The
    * method then returns without passing the key to the menu. While locally paused, any other key
    * except -4 goes to pauseMenu.
    */
   public final void onKeyPressed(int key) {
      try {
         if (Application.isLoading) {
            return;
         }

         super.onKeyPressed(key);
         if (((GameScreen.keyState ^ GameScreen.lastKeyState) & GameScreen.keyState & 32768) != 0) {
            if (!matchPaused || pausedByOther) {
               matchPaused = true;
               pauseRequested = pausedByOther;
               pausedByOther = false;
               return;
            }
         }

         if (matchPaused && !pausedByOther && key != -4) {
            pauseMenu.handleKey(GameScreen.keyState, -1);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void onKeyReleased(int key) {
      try {
         super.onKeyReleased(key);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Shows loading, then writes false and stops when saving is not allowed or a game result is
    * set. Otherwise it writes true and the fields in exactly the order loadState reads them.
    * Exceptions are printed, not thrown.
    */
   public static void saveState(DataOutputStream stream) {
      Application.setAppLoading();

      try {
         if (!canSaveState() || GameMenu.gameResult != 0) {
            stream.writeBoolean(false);
            return;
         }

         stream.writeBoolean(true);
         stream.writeInt(match.pointScore[0]);
         stream.writeInt(match.pointScore[1]);
         stream.writeInt(gameScores[0]);
         stream.writeInt(gameScores[1]);
         stream.writeInt(match.consecutiveHits);
         stream.writeInt(match.serverSide);
         stream.writeInt(TennisMatch.difficultyIndex[0]);
         stream.writeInt(TennisMatch.difficultyIndex[1]);
         stream.writeInt(level);
         stream.writeInt(ArenaSelectScreen.selectedIndex);
         stream.writeInt(GameMenu.gameMode);
         stream.writeBoolean(GameMenu.quitPending);
         stream.writeBoolean(GameMenu.challengeMode);
         stream.writeBoolean(GameMenu.turboMode);
         CharacterSelect.saveState(stream);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A false flag changes nothing. Otherwise startLevel(0) resets scores and flags, and each saved
    * field then overwrites its value. Java evaluates the setDifficulty arguments left to right, so
    * the first int read goes to side 0. The match ends in state 0.
    */
   public final void loadState(DataInputStream stream) throws IOException {
      try {
         boolean present;
         if (present = stream.readBoolean()) {
            startLevel(0);
            match.pointScore[0] = stream.readInt();
            match.pointScore[1] = stream.readInt();
            gameScores[0] = stream.readInt();
            gameScores[1] = stream.readInt();
            match.consecutiveHits = stream.readInt();
            match.serverSide = stream.readInt();
            TennisMatch.setDifficulty(stream.readInt(), stream.readInt());
            level = stream.readInt();
            ArenaSelectScreen.selectedIndex = stream.readInt();
            GameMenu.gameMode = stream.readInt();
            GameMenu.quitPending = stream.readBoolean();
            GameMenu.challengeMode = stream.readBoolean();
            GameMenu.turboMode = stream.readBoolean();
            CharacterSelect.loadState(stream);
            match.setState(0);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   static {
      int[] lookup = new int[]{0, FixedPoint.parse("14.75"), 196608};
      // The corners are half-width 7.65 and half-length 13.7 at height 7.59, one per sign pair.
      tableCornerOffsets = new int[][]{{FixedPoint.parse("-7.65"), FixedPoint.parse("13.7"), FixedPoint.parse("7.59")}, {FixedPoint.parse("7.65"), FixedPoint.parse("13.7"), FixedPoint.parse("7.59")}, {FixedPoint.parse("7.65"), FixedPoint.parse("-13.7"), FixedPoint.parse("7.59")}, {FixedPoint.parse("-7.65"), FixedPoint.parse("-13.7"), FixedPoint.parse("7.59")}};
      tableCorners = new int[4][4];
      tmpVec = new int[4];
      // level -1 and gameOver true keep canSaveState false until startLevel runs, unless
      // quitPending is set.
      level = -1;
      gameOver = true;
      gameScores = new int[2];
      matchPaused = false;
      pausedByOther = false;
      pauseRequested = false;
      playerVelX = new int[2];
      playerVelY = new int[2];
      playerVelZ = new int[2];
      playerSpin = new int[2];
      swingCharge = new int[2];
      swingType = new int[]{0, 0};
      swingState = 0;
      swingLocked = false;
      ballBounced = false;
      cameraMatrix = new int[4][4];
      projMatrix = new int[4][4];
      // Passed with each camera distance to CameraData.buildMatrix for the projection matrix.
      viewDistance = FixedPoint.parse("8.5");
      focalLength = FixedPoint.parse("400.0");
      cameraScale = FixedPoint.parse("0.75");
      loadedCamera = -1;
      cameraRight = new int[3];
      cameraUp = new int[3];
      tmpDelta = new int[3];
      messageBox = new FlowPanel();
      int[] palette = new int[]{13340993, 4685953, 2971768, 7891537, 11051131, 6059602, 10047113, 3559833, 6246265, 5595252, 5849472, 3617091};
      hitOffsetX = new int[]{0, -24, 24, 0, 0};
      hitOffsetY = new int[]{0, 0, 0, -24, 24};
      modelMatrix = new int[4][4];
      playerSpinAngle = new int[]{0, 0};
      // bounceLimit is 5.0, and invBounceScale is its reciprocal, one fifth.
      bounceLimit = 327680;
      invBounceScale = FixedPoint.div(65536, bounceLimit);
      lateralLimit = 131072;
      tiltOffset = 65536;
      rotTmp = new int[3];
      probeVec = new int[3];
      horizonRanges = new int[][]{{50, 82}, {71, 71}, {25, 75}};
      parallaxNear = FixedPoint.parse("0.6");
      parallaxFar = FixedPoint.parse("0.80");
   }
}
