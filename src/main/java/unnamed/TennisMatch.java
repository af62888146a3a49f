/*
 * Runs a rally between two sides in 16.16 fixed point (65536 is 1.0), with x across the court, y
 * along it and z as height. update() is called each frame: it places both players from their
 * per-side factors and, in live play (state 2), advances the ball in fixed 2048 steps through
 * updateBall, which detects plane crossings, the net and hits, and passes each hit to stepBall to
 * aim and power the return. Rule outcomes go through recordCall, which keeps only the first call
 * of a rally, and setState(4) then scores it in scoreRally. chooseAiShot and the skill tables set
 * AI fields that other code reads, and most AI, render and scratch fields are static, so every
 * instance shares them.
 */
package unnamed;

import com.slg.j2me.game.GameApp;
import com.slg.j2me.lib.sys.Application;

/**
 * Core gameplay engine.
 * Manages match state, ball physics, player movement, AI, and rules.
 */
public final class TennisMatch {

	// RNG
	public static java.util.Random random = new java.util.Random();

	// Court dimensions (16.16 fixed-point)
	public static final int courtWidth = FixedPoint.parse("15.25");
	public static final int courtLength = FixedPoint.parse("27.4");
	/**
	 * The baselines sit at ±halfCourtLength, and player depth offsets are measured in
	 * quarterCourtLength units from them.
	 */
	public static final int halfCourtLength = courtLength / 2;
	public static final int quarterCourtLength = courtLength / 4;
	public static final int sixthCourtLength = courtLength / 6;
	/**
	 * Besides the base of the net, this height is the plane where updateBall tests landings
	 * against the court bounds and where landing points are projected; falling through height 0
	 * below it is resolved as a miss.
	 */
	public static final int netHeight = FixedPoint.parse("7.6");
	public static final int halfCourtWidth = courtWidth / 2;
	public static final int quarterCourtWidth = courtWidth / 4;
	public static final int sixthCourtWidth = courtWidth / 6;
	/**
	 * Reciprocal of courtLength (65536 / 27.4, about 2392), so updatePlayerPositions can multiply
	 * instead of divide.
	 */
	public static final int inverseCourtLength = FixedPoint.div(65536, courtLength);

	// Ball and hit parameters
	public static final int sidelineLimit = FixedPoint.parse("9.2");
	/**
	 * Height of the net band above netHeight: the net outline's upper corners and the net test in
	 * updateBall both use netHeight + ballRadius.
	 */
	public static final int ballRadius = FixedPoint.parse("1.52");
	/**
	 * Width and height of the hit box centred on a player; updateBall accepts an intercept only
	 * within hitWindowHalf (1.25) of the player in both x and z.
	 */
	public static final int hitWindow = FixedPoint.parse("2.5");
	public static final int ballDiameter = FixedPoint.parse("2.65");
	public static final int hitWindowHalf = hitWindow / 2;

	// Derived heights and tolerances
	public static final int restingHeight = netHeight + 98304; // + 1.5
	public static final int inverseRestingHeight = FixedPoint.div(65536, restingHeight);
	/**
	 * Starting heightCorrection, so players begin at restingHeight * 1.125.
	 */
	public static final int smallOffset = FixedPoint.parse("0.125");
	/**
	 * Width of the rounded edge strip outside the court in checkCollision, and of the band just
	 * below netHeight that still counts as touching the net.
	 */
	public static final int tolerance = FixedPoint.parse("0.2");
	/**
	 * Three quarters of the court length from the centre; predicted post-bounce targets are cut
	 * off at this depth.
	 */
	public static final int outBoundary = halfCourtLength + courtLength / 4;

	// Target corners of the opposite end, per hitting side: [side][corner][x,y,z]
	public static final int[][][] courtCorners = {
		// side 0 aims at the positive end
		{
			{-(halfCourtWidth - 65536), halfCourtLength - 65536, netHeight},
			{halfCourtWidth - 65536, halfCourtLength - 65536, netHeight}
		},
		// side 1 aims at the negative end
		{
			{halfCourtWidth - 65536, -(halfCourtLength - 65536), netHeight},
			{-(halfCourtWidth - 65536), -(halfCourtLength - 65536), netHeight}
		}
	};

	// Physics
	public static final int gravity = FixedPoint.parse("-40.0");
	/**
	 * Share of vertical speed kept on a bounce in applySpin; friction below does the same for x
	 * and y.
	 */
	public static final int damping = FixedPoint.parse("0.9");
	public static final int friction = FixedPoint.parse("0.9");
	public static final int horizontalSpinFactor = FixedPoint.parse("8.0");
	public static final int verticalSpinFactor = FixedPoint.parse("12.0");
	/**
	 * computeDrag uses forwardDrag for positive ballSpin[1] and backwardDrag for negative spin, so
	 * positive spin pulls the ball down four times harder per unit than negative spin lifts it.
	 */
	public static final int forwardDrag = FixedPoint.parse("20.0");
	public static final int backwardDrag = FixedPoint.parse("5.0");
	/**
	 * Scales ballSpin[0] into sideways acceleration each step in applyVelocity.
	 */
	public static final int lateralSpinFactor = FixedPoint.parse("30.0");

	// Shot power range
	private static final int minPower = FixedPoint.parse("20.0");
	/**
	 * stepBall sets horizontal speed to minPower + strokeStrength * (maxPower - minPower), so
	 * strength 0.5 gives 32.5 units per second.
	 */
	private static final int maxPower = FixedPoint.parse("45.0");
	/**
	 * launchServe tosses the ball upward at three times this value (15.0).
	 */
	public static final int slowSpeed = FixedPoint.parse("5.0");

	// Match state
	public int state;
	/**
	 * Reset to 0 by setState and increased by the frame delta in update.
	 */
	public int stateTime;
	public int stateBlend;

	// Net outline corners [corner][x,y,z]
	public static int[][] initialPositions = new int[4][3];
	/**
	 * Copy of the net corners with the two lower corners raised by ballRadius - tolerance.
	 */
	public static int[][] adjustedPositions = new int[4][3];

	// Player state per side [side][x,y,z]
	public int[][] playerPositions = new int[2][3];
	/**
	 * Point where the side due to hit is expected to meet the ball; written by applyVelocity and
	 * resolveContact, and followed by updatePlayerPositions, updateRenderPos and chooseAiShot.
	 */
	public int[] targetPos = new int[3];
	/**
	 * Projected landing point of the current shot on the netHeight plane, written by applyVelocity
	 * while phase is 0.
	 */
	public int[] anchorPos = new int[3];

	// Ball state
	public int[] ballPos = new int[3];
	public int[] ballVel = new int[3];
	/**
	 * Index 0 curves the ball sideways in flight; index 1 changes drag in flight and pushes the
	 * ball along y on each bounce.
	 */
	public int[] ballSpin = new int[2];

	// Bounces since the last hit; negative while serving
	public int phase = 0;

	// Collision flags
	private boolean canPlayerHit = true;
	private boolean ballMovingTowardPlayer = false;
	private boolean canOpponentHit = true;
	private boolean ballMovingAway = false;
	private boolean ballAboveNet = true;
	private boolean ballBelowNet = false;
	private boolean ballAboveGround = true;
	private boolean ballBelowGround = false;
	/**
	 * Height and depth from the previous step; with the above/below flags they detect a plane
	 * crossing as "above last step and below this step".
	 */
	private int prevHeight = 0;
	private int prevDepth = 0;

	// Cached projections
	public int[] interceptPos = new int[3];
	public int[] bouncePos = new int[3];
	/**
	 * Crossing point found by projectToHeight; resolveContact copies it into ballPos.
	 */
	public int[] nextBasePos = new int[3];

	// Match tracking
	public int[] pointScore = new int[2];
	public int serverSide = 0;
	/**
	 * Side expected to make the next hit; stepBall flips it after each hit.
	 */
	public int activeSide = 1;
	/**
	 * Counts scored points since the server last changed; setState(1) switches server once
	 * sideChangePending is set after two points, or after every point once both scores reach 10.
	 */
	public int consecutiveHits = 0;
	public boolean sideChangePending = false;
	/**
	 * Set when the ball strikes the net band, so a later landing or miss is called NET instead of
	 * a won point.
	 */
	public boolean ballClippedNet = false;
	/**
	 * Set to -1 by launchServe and increased after each hit, so 0 means the serve is the last hit
	 * and the net skim is called LET.
	 */
	public int bounceCount = -1;
	/**
	 * 0 means no call yet, 1 LET, 2 NET, 3 OUT, 4 point, 5 VOLLEY; scoreRally leaves -1, which
	 * blocks further calls until launchServe clears it.
	 */
	public int pendingCall = 0;
	/**
	 * Side awarded the point, which is the opposite of the side passed to recordCall.
	 */
	public int callSide = 0;
	public int winnerSide = 0;

	// Per-side movement tracking (arrays indexed by side)
	public int[] lateralSpeed = new int[2];
	/**
	 * Lateral factor per side: updatePlayerPositions multiplies it by the court width at the
	 * player's depth to get the player's x.
	 */
	public int[] lateralCorrection = new int[2];
	/**
	 * Depth factor in quarterCourtLength units behind each baseline; updatePlayerPositions writes
	 * it back while a player follows a target, so the player stays put when following stops.
	 */
	public int[] heightCorrection = new int[2];

	/**
	 * While lateralActive or heightActive is set for the side due to hit, that player's depth or
	 * height tracks the reference point instead of the factors; stepBall clears all of them after
	 * a hit.
	 */
	public boolean[] lateralReached = new boolean[2];
	public boolean[] lateralActive = new boolean[2];
	public boolean[] heightActive = new boolean[2];

	// Ball history for replay
	public int[][] ballHistory = new int[128][3];
	/**
	 * Ring buffers of 128 samples written together by recordHistory, all indexed by historyIndex.
	 */
	public int[][] playerHistory = new int[128][3];
	public int[][] opponentHistory = new int[128][3];
	public int historyIndex = 0;
	public int historyTimer = 0;
	/**
	 * Climbs to 128 and then stays there while historyIndex wraps.
	 */
	public int historyCount = 0;

	// Render positions: [sides/renderSlot][x,y,z] (0=player, 1=AI/player2)
	public static int[][] renderPos = new int[2][3];

	// AI state
	public static int aiAction = 0;
	/**
	 * Set by chooseAiShot to 2 or 3 for a left or right turn on shots 1 and 6, and cleared to 0
	 * otherwise.
	 */
	public static int aiSubAction = 0;
	public static int aiPower = 0;
	public static int aiStrength = 0;
	/**
	 * Read by stepBall against 43690 (2/3) and 6553 (0.1) and reset to 0 there on each hit.
	 */
	public static int idleTime = 0;

	public static int recentCount = 0;
	/**
	 * Three-slot ring of side 1's hit positions (x, y), filled by stepBall at slot recentCount %
	 * 3.
	 */
	public static int[][] recentPositions = new int[3][2];
	public static int[] aiTargetPos = {0, 0, 0};
	/**
	 * Set by stepBall when a long rally makes side 1 send the other side wide; it adds 0.25 to the
	 * receiver's blend timer.
	 */
	public static boolean forcedShot = false;

	/**
	 * Countdown in seconds before updateRenderPos starts steering a side toward a target; set by
	 * stepBall from getBlendWeight.
	 */
	public int[] blendTimer = new int[2];

	// Difficulty: [difficultyIndex per side]
	public static int[] difficultyIndex = {0, 1};
	// [side][stat] -> threshold values
	public static int[][] shotBounds = new int[2][6];

	// Skill stats table: skillStats[difficulty][stat]
	// Values in percent (0-100)
	public static final int[][] skillStats = {
		{50, 10, 10, 10, 17},
		{30, 30, 10, 20, 20},
		{40, 10, 40, 30, 25},
		{60, 30, 30, 40, 30},
		{40, 60, 20, 50, 40},
		{50, 30, 60, 60, 40},
		{80, 50, 50, 65, 50},
		{60, 70, 50, 70, 55},
		{70, 40, 70, 75, 55},
		{100, 70, 70, 80, 60},
		{90, 100, 80, 90, 70},
		{80, 80, 100, 100, 80}
	};

	/**
	 * Stroke power fraction from 0 to 65536; stepBall reworks it per shot type before it scales
	 * the speed.
	 */
	public static int strokeStrength = 0;
	public static int shotParam = 0;
	/**
	 * Selects the stroke branch in stepBall: 0 plain, 1 low shot, 2 and 3 angled one way or the
	 * other, 4 and 5 with added or removed spin.
	 */
	public static int shotType = 0;

	// Temp buffers for physics
	private static int[] tempOffsetA = new int[2];
	/**
	 * Scratch vectors shared by every instance, so the physics methods that use them must not run
	 * for two matches at once.
	 */
	private static int[] tempOffsetB = new int[2];
	private static int[] tempPredictedPos = new int[3];
	private static int[] tempNegated = new int[3];
	private static int[] tempRelative = new int[3];
	private static int[] tempPos = new int[3];
	private static int[] tempVel = new int[3];
	private static int[] previousBallPos = new int[3];

	// Input
	public static boolean humanControl = false;
	/**
	 * Fixed-step accumulator in update: the frame delta is subtracted and 2048 is added back for
	 * each physics step run.
	 */
	public static int frameAccumulator = 0;

	// Replay
	public static boolean replayReady = false;
	/**
	 * When not -1, clearPendingState marks the replay ready and resets it.
	 */
	public static int pendingState = -1;

	// AI: skill required per shot
	private static int[] shotMinScore = {30, 40, 50, 60, 70, 0, 0, 0, 0};
	// AI: [shotScoreWeight]
	private static int[] shotScoreWeight = {70, 50, 30, 60, 30, 50, 20, 10, 30};
	// Parallel arrays for AI shot selection
	// Candidate shot IDs that passed scoring
	private static int[] shotCandidates = new int[9];
	// Score ranges for each candidate
	private static int[][] shotRanges = new int[9][2];

	/**
	 * Marks that the multi-call plan of AI shot 4 is under way for a side; setState(1) clears both
	 * flags.
	 */
	public static boolean[] serveFlags = {false, false};
	// Last chosen AI shot per side
	private static int[] shotChoice = {-1, -1};
	/**
	 * Remaining repeats of the planned action for shot 4, and that planned action (2 or 3).
	 */
	public static int[] shotTimer = {0, 0};
	public static int[] shotPlanned = {0, 0};

	/**
	 * Two draws are made and discarded before reseeding the shared generator from the clock, so
	 * each new match reseeds the static random for everyone. The net outline is then built at y =
	 * 0 with corners 0 and 1 at netHeight and corners 2 and 3 at netHeight + ballRadius.
	 */
	public TennisMatch() {
		randomInRange(3, 4);
		randomInRange(0, 2);
		int seed = (int)System.currentTimeMillis();
		random.setSeed(seed);

		initialPositions[0][0] = -sidelineLimit;
		initialPositions[0][1] = 0;
		initialPositions[0][2] = netHeight;
		initialPositions[1][0] = sidelineLimit;
		initialPositions[1][1] = 0;
		initialPositions[1][2] = netHeight;
		initialPositions[2][0] = sidelineLimit;
		initialPositions[2][1] = 0;
		initialPositions[2][2] = netHeight + ballRadius;
		initialPositions[3][0] = -sidelineLimit;
		initialPositions[3][1] = 0;
		initialPositions[3][2] = netHeight + ballRadius;

		for (int i = 0; i < 4; i++) {
			adjustedPositions[i][0] = initialPositions[i][0];
			adjustedPositions[i][1] = initialPositions[i][1];
			adjustedPositions[i][2] = initialPositions[i][2];
		}
		adjustedPositions[0][2] += ballRadius - tolerance;
		adjustedPositions[1][2] += ballRadius - tolerance;
	}

	/**
	 * Inclusive at both ends: (3, 4) returns 3 or 4. The modulo needs max >= min.
	 */
	public static final int randomInRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Centres both players across and sets depth factor -0.25, which puts them a quarter of
	 * quarterCourtLength behind their baselines; positions are recomputed at once so the change
	 * shows this frame.
	 */
	public final void resetLateralState() {
		lateralSpeed[0] = 0;
		lateralSpeed[1] = 0;
		lateralCorrection[0] = -16384;
		lateralCorrection[1] = -16384;
		heightCorrection[0] = smallOffset;
		heightCorrection[1] = smallOffset;
		lateralReached[0] = false;
		lateralActive[0] = false;
		heightActive[0] = false;
		lateralReached[1] = false;
		lateralActive[1] = false;
		heightActive[1] = false;
		updatePlayerPositions();
	}

	/**
	 * Starts a whole game, not just a point: both scores and the replay history are cleared. Side
	 * 1 serves when gameResult is 2, otherwise side 0, and the match enters state 1 in challenge
	 * mode or state 0 otherwise.
	 */
	public final void startPoint() {
		if (GameMenu.gameResult == 2) {
			serverSide = 1;
			activeSide = 0;
		} else {
			serverSide = 0;
			activeSide = 1;
		}
		pointScore[0] = 0;
		pointScore[1] = 0;
		consecutiveHits = 0;
		sideChangePending = false;
		historyTimer = 0;
		historyIndex = 0;
		historyCount = 0;
		resetLateralState();
		if (GameMenu.challengeMode) {
			setState(1);
		} else {
			setState(0);
		}
	}

	/**
	 * Keeps only the first call of a live rally: it returns false if a call is already pending or
	 * state is not 2. Callers pass the side that loses, so recordCall(3, 1 - activeSide) gives the
	 * point to activeSide.
	 */
	private boolean recordCall(int callType, int side) {
		if (pendingCall != 0 || state != 2) {
			return false;
		}
		pendingCall = callType;
		callSide = 1 - side;
		switch (callType) {
			case 1: GameScene.showMessage("LET", null); break;
			case 2: GameScene.showMessage("NET", null); break;
			case 3: GameScene.showMessage("OUT", null); break;
			case 4: {
				String msg = side == 0 ? "POINT LOST" : "YOUR POINT";
				GameScene.showMessage(msg, null);
				break;
			}
			case 5: GameScene.showMessage("VOLLEY", null); break;
			default: GameScene.showMessage("ERROR", null); break;
		}
		return true;
	}

	/**
	 * Awards the pending call to callSide (nothing for a LET) and shows the message. A side wins
	 * by reaching at least 11 with a two-point lead: 11-9 wins, while from 10-10 a score of 11-10
	 * shows ADVANTAGE and 12-10 shows GAME! and declares the winner.
	 */
	private void scoreRally() {
		if (pendingCall != 1) {
			pointScore[callSide]++;
		}

		String suffix = null;
		String callText;

		switch (pendingCall) {
			case 1: callText = "LET"; break;
			case 2: callText = "NET"; break;
			case 3: callText = "OUT"; break;
			case 4: callText = callSide == 1 ? "POINT LOST" : "YOUR POINT"; break;
			case 5: callText = "VOLLEY"; break;
			default: callText = "ERROR"; break;
		}

		if (pointScore[0] >= 10 && pointScore[1] >= 10) {
			int diff = pointScore[0] - pointScore[1];
			if (FixedPoint.abs(diff) == 1) {
				suffix = "ADVANTAGE";
			}
			if (diff >= 2) {
				suffix = "GAME!";
			}
			if (diff <= -2) {
				suffix = "GAME!";
			}
		} else {
			if (pointScore[0] == 11) suffix = "GAME!";
			if (pointScore[1] == 11) suffix = "GAME!";
			if (pointScore[0] == 10) suffix = "MATCH POINT";
			if (pointScore[1] == 10) suffix = "MATCH POINT";
		}

		GameScene.showMessage(callText, suffix);

		// Only scored points count toward changing server; at 10-10 or beyond every point sets the
		// change.
		if (pendingCall != 1) {
			consecutiveHits++;
			if (consecutiveHits >= 2 || (pointScore[0] >= 10 && pointScore[1] >= 10)) {
				sideChangePending = true;
			}
		}

		if (pointScore[callSide] > pointScore[1 - callSide] + 1 &&
			pointScore[callSide] > 10) {
			declareWinner(callSide);
		}

		// -1 blocks recordCall until launchServe resets it to 0.
		pendingCall = -1;
	}

	private void declareWinner(int side) {
		winnerSide = side;
		GameScene.onBallScored();
	}

	/**
	 * Puts the ball on the current server at rest; phase -2 marks the serve in the ball code.
	 */
	public final void prepareServe() {
		ballPos[0] = playerPositions[serverSide][0];
		ballPos[1] = playerPositions[serverSide][1];
		ballPos[2] = playerPositions[serverSide][2];
		ballVel[0] = 0;
		ballVel[1] = 0;
		ballVel[2] = 0;
		ballSpin[0] = 0;
		ballSpin[1] = 0;
		phase = -2;
		strokeStrength = 16384;
		shotParam = 0;
		ballClippedNet = false;
		frameAccumulator = 0;
	}

	/**
	 * Tosses the ball: it starts one unit from the server toward the net, rises at 15, and gets
	 * the y speed that brings it back to the server's depth when it returns to launch height.
	 * Example: a server at y -13.7 puts the ball at -12.7, and the 0.75 s flight gives a y speed
	 * of about -1.33.
	 */
	public final void launchServe() {
		pendingCall = 0;
		ballVel[0] = 0;
		ballVel[1] = 0;
		ballVel[2] = slowSpeed * 3;

		ballPos[0] = playerPositions[serverSide][0];
		ballPos[1] = playerPositions[serverSide][1] -
			(playerPositions[serverSide][1] > 0 ? 1 : (playerPositions[serverSide][1] < 0 ? -1 : 0)) * 65536;
		ballPos[2] = playerPositions[serverSide][2];
		ballVel[1] = playerPositions[serverSide][1] - ballPos[1];
		ballVel[1] = FixedPoint.div(ballVel[1], computeVerticalDamping());

		ballSpin[0] = 0;
		ballSpin[1] = 0;
		activeSide = serverSide;
		phase = -2;
		bounceCount = -1;
		strokeStrength = 49152;
		resetCollisionFlags();
	}

	/**
	 * Scales a lateral reach fraction by half the width interpolated between courtWidth and 2 *
	 * courtWidth by the side's depth ratio (0.5 at a baseline).
	 */
	public final int getReachLimit(int side, int reach) {
		int depthRatio = FixedPoint.div(FixedPoint.abs(playerPositions[side][1]), courtLength);
		int interpWidth = GameScene.lerp(depthRatio, courtWidth, courtWidth * 2) / 2;
		return FixedPoint.mul(reach, interpWidth);
	}

	/**
	 * Does nothing in states 3 and above, so positions hold still while a rally is scored. The
	 * reference point is targetPos when side 0 is due to hit, otherwise renderPos[1]; a player
	 * follows it only on their own half.
	 */
	private void updatePlayerPositions() {
		int[] pos0 = playerPositions[0];
		int[] pos1 = playerPositions[1];

		if (state >= 3) {
			return;
		}

		int absY0 = FixedPoint.abs(pos0[1]);
		int ratio0 = FixedPoint.div(absY0, courtLength);
		int interpW0 = GameScene.lerp(ratio0, halfCourtWidth, courtWidth);
		pos0[0] = FixedPoint.mul(lateralSpeed[0], interpW0);

		int absY1 = FixedPoint.abs(pos1[1]);
		int ratio1 = FixedPoint.div(absY1, courtLength);
		int interpW1 = GameScene.lerp(ratio1, halfCourtWidth, courtWidth);
		pos1[0] = FixedPoint.mul(lateralSpeed[1], interpW1);

		int[] ref = (activeSide == 0) ? targetPos : renderPos[1];

		if (lateralActive[0] && activeSide == 0 && ref[1] < 0) {
			pos0[1] = ref[1];
			// Depth behind the baseline in quarter-court units: a side-0 player at
			// -halfCourtLength + quarterCourtLength / 2 gets 0.5, matching the formula in the else
			// branch.
			int depth0 = (pos0[1] + halfCourtLength) * 4;
			lateralCorrection[0] = FixedPoint.mul(depth0, inverseCourtLength);
		} else {
			pos0[1] = -halfCourtLength +
				FixedPoint.mul(lateralCorrection[0], quarterCourtLength);
		}

		if (lateralActive[1] && activeSide == 1 && ref[1] > 0) {
			pos1[1] = ref[1];
			int depth1 = (halfCourtLength - pos1[1]) * 4;
			lateralCorrection[1] = FixedPoint.mul(depth1, inverseCourtLength);
		} else {
			pos1[1] = halfCourtLength -
				FixedPoint.mul(lateralCorrection[1], quarterCourtLength);
		}

		if (heightActive[activeSide] && activeSide == 0 && ref[1] < 0) {
			pos0[2] = ref[2];
			int heightDelta0 = pos0[2] - restingHeight;
			heightCorrection[0] = FixedPoint.mul(heightDelta0, inverseRestingHeight);
		} else {
			pos0[2] = restingHeight +
				FixedPoint.mul(heightCorrection[0], restingHeight);
		}

		if (heightActive[1] && activeSide == 1 && ref[1] > 0) {
			pos1[2] = ref[2];
			int heightDelta1 = pos1[2] - restingHeight;
			heightCorrection[1] = FixedPoint.mul(heightDelta1, inverseRestingHeight);
		} else {
			pos1[2] = restingHeight +
				FixedPoint.mul(heightCorrection[1], restingHeight);
		}
	}

	/**
	 * Reverse of getReachLimit's scaling: divides x by half the depth-interpolated width to give a
	 * lateral fraction.
	 */
	public static int getOffsetFromPos(int[] pos) {
		int absY = FixedPoint.abs(pos[1]);
		int ratio = FixedPoint.div(absY, courtLength);
		int interpW = GameScene.lerp(ratio, courtWidth, courtWidth * 2) / 2;
		return FixedPoint.div(pos[0], interpW);
	}

	/**
	 * Makes the hit for activeSide and hands the ball to the other side. It may add an error,
	 * applies the stroke type to power, spin and angle, keeps the angle within the cone toward the
	 * target corners, then sets the speed and an arc toward a target depth.
	 */
	private void stepBall(int lateralOffset) {
		// A call already pending in live play ends the rally instead of allowing the hit.
		if (pendingCall != 0 && state == 2) {
			setState(4);
			return;
		}

		int skillForPower = getSkill(activeSide, 3);
		int compMode = -1;
		int wideShot = 0;

		int timeThreshold = 43690;
		int onCourtThreshold = 98304;

		// Error chance for side 1 outside challenge mode: the roll must fall below both
		// percentages and a second roll must beat the skill. Example: idleTime 0 gives 100, and
		// strokeStrength 0.75 gives (49152 - 21845) / (98304 - 21845), about 35.
		if (isPlayable(activeSide) &&
			strokeStrength > 21845 && idleTime < timeThreshold) {

			int timeFactor = FixedPoint.div(timeThreshold - idleTime, timeThreshold);
			int timeFactorInt = timeFactor * 100 < 0 ?
				-(-(timeFactor * 100) >> 16) :
				timeFactor * 100 >> 16;

			int courtFactor = FixedPoint.div(strokeStrength - 21845, onCourtThreshold - 21845);
			int courtFactorInt = courtFactor * 100 < 0 ?
				-(-(courtFactor * 100) >> 16) :
				courtFactor * 100 >> 16;

			int roll = randomInRange(0, 100);
			if (roll < timeFactorInt && roll < courtFactorInt &&
				randomInRange(0, 100) > skillForPower) {
				compMode = randomInRange(0, 2);
			}
		}

		// A hit with idleTime under 0.1 falls back to the plain stroke.
		if (isPlayable(activeSide) && idleTime < 6553) {
			shotType = 0;
		}

		// A low shot by side 1 passes a skill roll to become shot 4; on failure it becomes error
		// mode 1, the random depth mishit.
		if (isPlayable(activeSide) && shotType == 1 &&
			playerPositions[activeSide][2] <= netHeight + ballRadius + 327680) {
			if (compMode == -1) {
				compMode = (randomInRange(0, 100) >= skillForPower) ? 2 : -1;
			}
			if (compMode == -1) {
				shotType = 4;
			} else {
				compMode = 1;
			}
		}

		idleTime = 0;

		// Phase 0 means the ball has not bounced since the last hit. If its projected landing is
		// outside the court it is called OUT for this side and sent back toward this half's end;
		// otherwise a VOLLEY is called against this side.
		if (phase == 0) {
			if (FixedPoint.abs(anchorPos[0]) > halfCourtWidth ||
				FixedPoint.abs(anchorPos[1]) > halfCourtLength) {
				recordCall(3, 1 - activeSide);
				int[] playerOut = {0, halfCourtLength, netHeight};
				if (ballPos[1] < 0) {
					playerOut[1] = -playerOut[1];
				}
				ballSpin[0] = 0;
				ballSpin[1] = 0;
				VectorMath.subtract(ballVel, playerOut, ballPos);
				ballVel[2] = computeRebound(65536, 0);
				return;
			}
			recordCall(5, activeSide);
		}

		GameScene.applyPlayerState(activeSide);
		// The draw is discarded and only advances the shared generator.
		randomInRange(0, 2);

		// Angles: 16777216 is a full turn, 4194304 a quarter
		int angleBase = (activeSide == 0) ? lateralOffset : 8388608;
		int angleOffset = randomInRange(-393216, 393216);
		int angle = angleBase + angleOffset;

		if (shotType == 4) {
			strokeStrength = FixedPoint.clamp(
				strokeStrength / 2 + (shotParam * 3 / 4 + 16384) / 2, 0, 65536);
			ballSpin[1] += shotParam;
		}
		// Shots 2 and 3 change strength twice, here and again below: strength 0.5 with shotParam
		// 0.5 becomes 0.5 here and then 0.25 + 0.5 = 0.75.
		if (shotType == 2 || shotType == 3) {
			strokeStrength = FixedPoint.clamp(strokeStrength / 2 + shotParam / 2, 0, 65536);
		}
		if (shotType == 5) {
			strokeStrength = FixedPoint.clamp(
				strokeStrength / 3 + (21845 - shotParam / 3), 0, 65536);
			ballSpin[1] -= shotParam;
		}
		if (shotType == 1) {
			strokeStrength = shotParam * 3 / 2;
			ballSpin[1] += shotParam / 2;
			angle += FixedPoint.mul(1572864, GameScene.playerSpin[activeSide]);
		}
		if (shotType == 0) {
			strokeStrength = FixedPoint.clamp(strokeStrength / 4 + 12288, 0, 65536);
		}
		if (shotType == 2) {
			angle -= FixedPoint.mul(1572864, shotParam);
			strokeStrength = FixedPoint.clamp(strokeStrength / 2 + 32768, 0, 65536);
		}
		if (shotType == 3) {
			angle += FixedPoint.mul(1572864, shotParam);
			strokeStrength = FixedPoint.clamp(strokeStrength / 2 + 32768, 0, 65536);
		}

		int onCourtLow, onCourtHigh;
		// On the serve the server's lateral factor turns the shot by up to 3/32 of a turn,
		// mirrored between the two ends.
		if (phase == -2) {
			int serveBlend = FixedPoint.mul(lateralSpeed[activeSide], 1572864);
			if (activeSide == 0) {
				angle -= serveBlend;
			} else {
				angle += serveBlend;
			}
		} else {
			// Builds the cone from this player to the two target corners of the far end; side 1
			// subtracts its angles from half a turn because it faces -y. An angle outside the cone
			// is clamped to its edge, or pushed 3/256 of a turn beyond it in error mode 0, which
			// makes a wide shot.
			int idx = activeSide;
			int sideAngleBase = (idx == 0) ? 0 : 8388608;

			VectorMath.subtract2D(tempOffsetA, courtCorners[idx][0], playerPositions[idx]);
			int angleA = sideAngleBase + computeStrikeAngle(tempOffsetA);
			if (idx == 1) angleA = sideAngleBase - computeStrikeAngle(tempOffsetA);

			VectorMath.subtract2D(tempOffsetB, courtCorners[idx][1], playerPositions[idx]);
			int angleB = sideAngleBase + computeStrikeAngle(tempOffsetB);
			if (idx == 1) angleB = sideAngleBase - computeStrikeAngle(tempOffsetB);

			onCourtLow = FixedPoint.min(angleA, angleB);
			onCourtHigh = FixedPoint.max(angleA, angleB);

			int prevAngle = angle;
			if (angle < onCourtLow) {
				if (compMode == 0) {
					angle = onCourtLow - 196608;
					wideShot = 1;
				} else {
					angle = onCourtLow;
				}
			} else if (prevAngle > onCourtHigh) {
				if (compMode == 0) {
					wideShot = 1;
					angle = onCourtHigh + 196608;
				} else {
					angle = onCourtHigh;
				}
			}
		}

		// Brings the angle into 0 to FULL_TURN before the sine lookups.
		while (angle < 0) {
			angle += FixedPoint.FULL_TURN;
		}
		while (angle > FixedPoint.FULL_TURN) {
			angle -= FixedPoint.FULL_TURN;
		}

		// sin of angle + a quarter turn is the cosine, so this is a unit direction.
		ballVel[0] = FixedPoint.sin(angle);
		ballVel[1] = FixedPoint.sin(angle + 4194304);
		computeStrikeAngle(ballVel);

		// Turbo raises top speed by 1.25 except on the serve.
		int basePower = GameMenu.turboMode && phase != -2 ?
			FixedPoint.mul(maxPower, 81920) : maxPower;
		int scaleFactor = FixedPoint.mul(
			strokeStrength, basePower - minPower) + minPower;
		ballVel[0] = FixedPoint.mul(ballVel[0], scaleFactor);
		ballVel[1] = FixedPoint.mul(ballVel[1], scaleFactor);

		int depthRatio;
		if (shotType == 4) {
			depthRatio = -GameScene.lerp(
				shotParam, courtLength / 3, halfCourtLength - 65536);
		} else if (shotType == 5) {
			depthRatio = -GameScene.lerp(
				shotParam, courtLength / 8, courtLength / 3);
			if (phase != -2) {
				ballVel[0] = ballVel[0] * 3 / 4;
				ballVel[1] = ballVel[1] * 3 / 4;
			}
		} else {
			depthRatio = -GameScene.lerp(
				strokeStrength, courtLength / 4, halfCourtLength - 65536);
		}

		// The target depth is negative at this point and mirrored below for side 0. On the serve
		// it sits a quarter court from the net, moved by up to 2 units by the depth factor, and
		// after mirroring it lands on the server's own half.
		int targetY = FixedPoint.mul(depthRatio, FixedPoint.parse("0.9"));
		if (phase == -2) {
			targetY = courtLength / 4 +
				GameScene.lerp(lateralCorrection[activeSide], 131072, -131072);
		}

		// Random depth variation for mishit shots
		if (phase > -2 && compMode == 1 && wideShot == 0) {
			// Adds or removes 1.0 to 3.0 units of depth; the sign test, the range test and the
			// value each use a separate draw.
			int speedVal = (randomInRange(10, 30) < 0 ? -(-randomInRange(10, 30) << 16) : randomInRange(10, 30) << 16) / 10;
			if (randomInRange(0, 100) < 50) {
				targetY -= speedVal;
			} else {
				targetY += speedVal;
			}
		}

		if (activeSide == 0) {
			targetY = -targetY;
		}

		computeStrikeAngle(ballVel);
		int drag = computeDrag();

		// The vertical speed is chosen so the ball reaches netHeight when it gets to targetY,
		// taking spin drag into account, and then a jitter of up to ±1 scaled by strength is
		// added.
		int distance = targetY - ballPos[1];
		int timeToPlane = FixedPoint.div(distance, ballVel[1]);
		ballVel[2] = computeRebound(timeToPlane, drag);

		int jitter = randomInRange(FixedPoint.parse("-1.0"), FixedPoint.parse("1.0"));
		if (GameMenu.turboMode) {
			jitter = jitter * 2 / 3;
		}
		ballVel[2] += FixedPoint.mul(jitter, strokeStrength);

		GameScene.resetPlayer(activeSide);

		// Hits in a rally reset phase to 0, while the serve hit moves it from -2 to -1.
		if (phase >= 0) {
			phase = 0;
		} else {
			phase++;
		}

		lateralReached[0] = false;
		lateralReached[1] = false;
		lateralActive[0] = false;
		lateralActive[1] = false;
		heightActive[0] = false;
		heightActive[1] = false;

		// For side 1 hits, aiTargetPos becomes the sum of the last three x values over 5, and the
		// sum of their y values subtracted from -3 * halfCourtLength, over 5.
		if (activeSide == 1) {
			forcedShot = false;
			int slot = recentCount % 3;
			recentPositions[slot][0] = playerPositions[activeSide][0];
			recentPositions[slot][1] = playerPositions[activeSide][1];
			recentCount++;

			aiTargetPos[0] = 0;
			aiTargetPos[1] = -halfCourtLength;
			if (recentCount >= 3) {
				int prevX = 0;
				int prevY = -halfCourtLength * 3;
				for (int i = 0; i < 3; i++) {
					prevX += recentPositions[i][0];
					prevY -= recentPositions[i][1];
				}
				aiTargetPos[0] = FixedPoint.div(prevX, 327680);
				aiTargetPos[1] = FixedPoint.div(prevY, 327680);
			}

			// In long rallies side 1 may send the other side wide. Chance is rallyLength * (1 -
			// skill) / 15: a rally length of 5 with skill 40 gives 5 * 0.6 / 15 = 20%.
			if (bounceCount > 2) {
				int rallyLength = FixedPoint.clamp(bounceCount - 2, 0, 22);
				int calloutThreshold = rallyLength * (65536 - getScaledSkill(activeSide, 3));
				forcedShot = randomInRange(0, 983040) < calloutThreshold;

				if (forcedShot) {
					aiTargetPos[0] = randomInRange(courtLength / 3, courtLength);
					if (randomInRange(0, 65536) > 32768) {
						aiTargetPos[0] = -aiTargetPos[0];
					}
				}
			}
		}

		// The hitter gets the full blend delay and the new receiver 0.75 of it.
		// resetCollisionFlags runs after the side flips so that crossings are measured from this
		// point.
		blendTimer[activeSide] = getBlendWeight(activeSide, true);
		activeSide = 1 - activeSide;
		resetCollisionFlags();
		bounceCount++;

		blendTimer[activeSide] = getBlendWeight(activeSide, false);
		if (forcedShot) {
			blendTimer[activeSide] += 16384;
		}
	}

	/**
	 * Time for a ball thrown up at ballVel[2] to fall back to its start height: 15 upward gives 2
	 * * 15 / 40 = 0.75 s.
	 */
	private int computeVerticalDamping() {
		int accel = gravity;
		return FixedPoint.div(-2 * ballVel[2], accel);
	}

	/**
	 * Returns the time, not a speed, until the ball falls to netHeight, solving h + v t + a t²/2 =
	 * netHeight. Example: 5 units above with v = 0 and a = -40 gives 20 / 40 = 0.5 s.
	 */
	private int computeLandingSpeed(int drag) {
		int heightDiff = ballPos[2] - netHeight;
		int effectiveAccel = gravity + drag;
		int vel = ballVel[2];
		int term2 = 2 * FixedPoint.mul(effectiveAccel, heightDiff);
		int term1 = FixedPoint.mul(vel, vel);
		int discriminant = term1 - term2;
		return FixedPoint.div(
			-vel - FixedPoint.sqrt(discriminant), effectiveAccel);
	}

	/**
	 * Vertical speed that puts the ball at netHeight after `time`: vz = (netHeight - h) / t - a t
	 * / 2. From netHeight with t = 0.5 and a = -40, this gives 10.
	 */
	private int computeRebound(int time, int drag) {
		int startHeight = ballPos[2];
		int effectiveAccel = gravity + drag;
		int term1 = FixedPoint.mul(effectiveAccel, time);
		return FixedPoint.div(netHeight, time) - (
			FixedPoint.div(startHeight, time) + FixedPoint.mul(term1, 32768)
		);
	}

	/**
	 * Spin 0.5 gives -10, so gravity becomes -50; spin -0.5 gives +2.5.
	 */
	private int computeDrag() {
		if (ballSpin[1] > 0) {
			return -FixedPoint.mul(ballSpin[1], forwardDrag);
		}
		return -FixedPoint.mul(ballSpin[1], backwardDrag);
	}

	/**
	 * Integrates one step, updating velocity before position. On the serve the target is where the
	 * ball's straight path meets the active side's depth; the ±16 limit keeps the division away
	 * from a near-zero y speed.
	 */
	private void applyVelocity(int dt) {
		int lateral = FixedPoint.mul(ballSpin[0], lateralSpinFactor);
		ballVel[0] += FixedPoint.mul(dt, lateral);
		int drag = computeDrag();
		ballVel[2] += FixedPoint.mul(dt, gravity + drag);
		VectorMath.addScaled(ballPos, ballPos, ballVel, dt);

		// Serve: aim the receiver at the ball's crossing point
		if (phase < 0 && (ballVel[1] <= -16 || ballVel[1] >= 16)) {
			int timeToPlayer = FixedPoint.div(playerPositions[activeSide][1] - ballPos[1], ballVel[1]);
			VectorMath.addScaled(targetPos, ballPos, ballVel, timeToPlayer);
			targetPos[2] = restingHeight;
			return;
		}

		// In a rally, predicts the landing, then the point 0.25 s after the bounce cut off at
		// outBoundary. A landing outside the court instead aims at a point 1/8 s past where the
		// ball crosses the end line.
		if (phase == 0) {
			int landTime = computeLandingSpeed(drag);
			VectorMath.addScaled(anchorPos, ballPos, ballVel, landTime);
			anchorPos[2] = netHeight;
			if (FixedPoint.abs(anchorPos[0]) > halfCourtWidth ||
				FixedPoint.abs(anchorPos[1]) > halfCourtLength) {
				int outTime = FixedPoint.div(halfCourtLength - FixedPoint.abs(ballPos[1]), FixedPoint.abs(ballVel[1])) + 8192;
				VectorMath.addScaled(targetPos, ballPos, ballVel, outTime);
				return;
			}

			// Predict the position after the bounce
			int flightTime = 16384;
			tempPredictedPos[0] = ballVel[0];
			tempPredictedPos[1] = ballVel[1];
			tempPredictedPos[2] = ballVel[2];
			applySpin(tempPredictedPos);
			VectorMath.addScaled(targetPos, anchorPos, tempPredictedPos, 16384);
			if (FixedPoint.abs(targetPos[1]) > outBoundary) {
				flightTime = FixedPoint.div(outBoundary - FixedPoint.abs(anchorPos[1]), FixedPoint.abs(tempPredictedPos[1]));
				VectorMath.addScaled(targetPos, anchorPos, tempPredictedPos, flightTime);
			}

			// Vertical speed just after the bounce: the speed at landing times damping, taken
			// upward.
			int bounceVz = FixedPoint.abs(FixedPoint.mul(ballVel[2] + FixedPoint.mul(gravity + drag, landTime), damping));
			int halfT2 = FixedPoint.mul(flightTime, flightTime) / 2;
			targetPos[2] = anchorPos[2] + FixedPoint.mul(bounceVz, flightTime) + FixedPoint.mul(gravity + drag, halfT2);
		}
	}

	/**
	 * Strict bounds, so a ball exactly on a line is outside.
	 */
	public final boolean isBallInCourt() {
		return FixedPoint.abs(ballPos[0]) < halfCourtWidth &&
			FixedPoint.abs(ballPos[1]) < halfCourtLength;
	}

	public final boolean isPlayerInCourt(int side) {
		return FixedPoint.abs(playerPositions[side][0]) < halfCourtWidth &&
			FixedPoint.abs(playerPositions[side][1]) < halfCourtLength;
	}

	/**
	 * With v as a unit normal and n as a direction, gives n - 2(n·v)v, which is n mirrored about
	 * the surface.
	 */
	private static void reflect(int[] out, int[] v, int[] n) {
		tempNegated[0] = -n[0];
		tempNegated[1] = -n[1];
		tempNegated[2] = -n[2];
		int d = VectorMath.dot(v, tempNegated);
		int scaledD = FixedPoint.mul(d, 131072);
		VectorMath.scale(out, v, scaledD);
		VectorMath.add(out, out, n);
	}

	/**
	 * Tests a crossing point on the netHeight plane. In the tolerance strips beyond the sides and
	 * ends the surface is rounded: the normal tilts from straight up at the edge to horizontal at
	 * tolerance, and the ball reflects only if it moves into it. Inside the court it is a landing,
	 * and with phase 1 it is the second bounce since the hit, so the hitter wins or, after
	 * touching the net, a NET call is made.
	 */
	private boolean checkCollision(int[] pos) {
		if (FixedPoint.abs(pos[0]) >= halfCourtWidth &&
			FixedPoint.abs(pos[0]) < halfCourtWidth + tolerance &&
			FixedPoint.abs(pos[1]) < halfCourtLength + tolerance) {
			int angle = FixedPoint.div(FixedPoint.abs(pos[0]) - halfCourtWidth, tolerance);
			// The 0..1 ratio times 64 spans 0 to 4194304, which is a quarter turn.
			tempRelative[0] = pos[0] < 0 ? -FixedPoint.sin(angle * 64) : FixedPoint.sin(angle * 64);
			tempRelative[1] = 0;
			tempRelative[2] = FixedPoint.sin(angle * 64 + 4194304);

			int originalSpeed = VectorMath.projectionRatio(tempVel, ballVel);
			int unitDot = VectorMath.dot(tempRelative, tempVel);
			if (unitDot < 0) {
				reflect(tempPos, tempRelative, tempVel);
				VectorMath.scale(ballVel, tempPos, originalSpeed);
				return true;
			}
		}

		if (FixedPoint.abs(pos[1]) >= halfCourtLength &&
			FixedPoint.abs(pos[1]) < halfCourtLength + tolerance &&
			FixedPoint.abs(pos[0]) <= halfCourtWidth) {
			int depthAngle = FixedPoint.div(FixedPoint.abs(pos[1]) - halfCourtLength, tolerance);
			tempRelative[0] = 0;
			tempRelative[1] = pos[1] < 0 ? -FixedPoint.sin(depthAngle * 64) : FixedPoint.sin(depthAngle * 64);
			tempRelative[2] = FixedPoint.sin(depthAngle * 64 + 4194304);

			int speed = VectorMath.projectionRatio(tempVel, ballVel);
			int reflDot = VectorMath.dot(tempRelative, tempVel);
			if (reflDot < 0) {
				reflect(tempPos, tempRelative, tempVel);
				VectorMath.scale(ballVel, tempPos, speed);
				return true;
			}
		}

		if (FixedPoint.abs(pos[0]) < halfCourtWidth &&
			FixedPoint.abs(pos[1]) < halfCourtLength) {
			if (phase == 1) {
				if (ballClippedNet) {
					recordCall(2, 1 - activeSide);
				} else {
					recordCall(4, activeSide);
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Handles a fall through height 0. With no bounce since the hit (phase 0 or below) the shot is
	 * OUT; after one bounce the receiver missed, so the hitter wins unless the ball touched the
	 * net.
	 */
	private void resolveMiss() {
		if (phase <= 0) {
			recordCall(3, 1 - activeSide);
		}
		if (phase == 1) {
			if (ballClippedNet) {
				recordCall(2, 1 - activeSide);
			} else {
				recordCall(4, activeSide);
			}
		}
	}

	/**
	 * Bounces the ball at nextBasePos: velocity goes through applySpin and spin halves. On the
	 * first bounce after a hit, the target is set 0.25 s ahead, cut off at outBoundary, with spin
	 * curve and drag. phase then counts the contact.
	 */
	private void resolveContact() {
		randomInRange(3, 4);
		applySpin(ballVel);
		ballSpin[0] = ballSpin[0] / 2;
		ballSpin[1] = ballSpin[1] / 2;

		if (phase == 0) {
			GameScene.resetTimers();
			anchorPos[0] = nextBasePos[0];
			anchorPos[1] = nextBasePos[1];

			int d = 16384;
			targetPos[1] = anchorPos[1] + FixedPoint.mul(ballVel[1], 16384);
			if (FixedPoint.abs(targetPos[1]) > outBoundary) {
				d = FixedPoint.div(outBoundary - FixedPoint.abs(anchorPos[1]), FixedPoint.abs(ballVel[1]));
			}

			int drag = computeDrag();
			int lateral = FixedPoint.mul(ballSpin[0], lateralSpinFactor);
			int halfD = FixedPoint.mul(d, d) / 2;

			targetPos[0] = anchorPos[0] + FixedPoint.mul(ballVel[0], d) + FixedPoint.mul(lateral, halfD);
			targetPos[1] = anchorPos[1] + FixedPoint.mul(ballVel[1], d);
			targetPos[2] = anchorPos[2] + FixedPoint.mul(ballVel[2], d) + FixedPoint.mul(gravity + drag, halfD);
		}

		phase++;
		ballPos[0] = nextBasePos[0];
		ballPos[1] = nextBasePos[1];
		ballPos[2] = nextBasePos[2];
	}

	/**
	 * Makes vertical speed upward and keeps 0.9 of all three speeds, then adds spin: positive
	 * ballSpin[1] pushes the ball further toward the receiver. Example: (10, 20, -8) with no spin
	 * becomes (9, 18, 7.2).
	 */
	private void applySpin(int[] vel) {
		vel[2] = FixedPoint.abs(vel[2]);
		vel[2] = FixedPoint.mul(vel[2], damping);
		vel[0] = FixedPoint.mul(vel[0], friction);
		vel[1] = FixedPoint.mul(vel[1], friction);
		vel[0] += FixedPoint.mul(ballSpin[0], horizontalSpinFactor);
		if (activeSide == 0) {
			vel[1] -= FixedPoint.mul(ballSpin[1], verticalSpinFactor);
			return;
		}
		vel[1] += FixedPoint.mul(ballSpin[1], verticalSpinFactor);
	}

	/**
	 * Samples once the timer passes 4096 (1/16 s); at 2048 per step the first sample comes on step
	 * 3 and then every second step. Stops sampling once phase reaches 3.
	 */
	private void recordHistory(int dt) {
		historyTimer += dt;
		if (historyTimer > 4096) {
			historyTimer -= 4096;
			if (phase < 3) {
				int[] ballEntry = ballHistory[historyIndex];
				ballEntry[0] = ballPos[0];
				ballEntry[1] = ballPos[1];
				ballEntry[2] = ballPos[2];
				int[] playerEntry = playerHistory[historyIndex];
				playerEntry[0] = playerPositions[0][0];
				playerEntry[1] = playerPositions[0][1];
				playerEntry[2] = playerPositions[0][2];
				int[] opponentEntry = opponentHistory[historyIndex];
				opponentEntry[0] = playerPositions[1][0];
				opponentEntry[1] = playerPositions[1][1];
				opponentEntry[2] = playerPositions[1][2];
				historyIndex++;
				// historyCount follows historyIndex up to 128 and then stops changing.
				if (historyCount < 128) {
					historyCount = historyIndex;
				}
				if (historyIndex >= 128) {
					historyIndex = 0;
				}
			}
		}
	}

	/**
	 * Moves back along the current velocity in a straight line, without gravity, to the given
	 * depth; the height is made non-negative.
	 */
	private void projectToDepth(int[] out, int depth) {
		out[0] = ballPos[0];
		out[1] = depth;
		out[2] = ballPos[2];
		int time = FixedPoint.div(ballPos[1] - depth, ballVel[1]);
		out[0] -= FixedPoint.mul(ballVel[0], time);
		out[2] -= FixedPoint.mul(ballVel[2], time);
		out[2] = FixedPoint.abs(out[2]);
	}

	/**
	 * Same straight-line projection, to a height instead of a depth.
	 */
	private void projectToHeight(int[] out, int height) {
		out[0] = ballPos[0];
		out[1] = ballPos[1];
		out[2] = height;
		int time = FixedPoint.div(ballPos[2] - height, ballVel[2]);
		out[0] -= FixedPoint.mul(ballVel[0], time);
		out[1] -= FixedPoint.mul(ballVel[1], time);
	}

	/**
	 * Copies the current position into prev and sets every flag to "above / not yet passed" so
	 * that no crossing from before a hit or serve is seen on the next step.
	 */
	private void resetCollisionFlags() {
		canOpponentHit = true;
		ballMovingAway = false;
		canPlayerHit = true;
		ballMovingTowardPlayer = false;
		ballAboveNet = true;
		ballBelowNet = false;
		ballAboveGround = true;
		ballBelowGround = false;
		ballClippedNet = false;
		prevDepth = ballPos[1];
		prevHeight = ballPos[2];
	}

	/**
	 * One physics step of 1/32 s. It integrates, then checks the netHeight plane and the ground,
	 * the net at y = 0, and the hit box of the side due to hit, then stores flags for the next
	 * step's edge tests.
	 */
	private void updateBall() {
		if (GameMenu.gameResult == 0 || humanControl) {
			applyVelocity(2048);
		}

		recordHistory(2048);

		prevHeight = ballPos[2];
		ballBelowGround = prevHeight < 0;
		ballBelowNet = prevHeight < netHeight;

		if (ballAboveNet && ballBelowNet) {
			projectToHeight(nextBasePos, netHeight);
			if (checkCollision(nextBasePos)) {
				resolveContact();
			}
		}

		if (ballAboveGround && ballBelowGround) {
			projectToHeight(nextBasePos, 0);
			resolveMiss();
			resolveContact();
		}

		prevDepth = ballPos[1];
		int activePlayerDepth = playerPositions[activeSide][1];

		// The ball is at or beyond the active player's depth on the same half; combined with
		// canPlayerHit from the last step this fires once as it passes the player.
		ballMovingTowardPlayer =
			FixedPoint.abs(prevDepth) >= FixedPoint.abs(activePlayerDepth) &&
			(prevDepth > 0 ? 1 : (prevDepth < 0 ? -1 : 0)) ==
			(activePlayerDepth > 0 ? 1 : (activePlayerDepth < 0 ? -1 : 0));

		ballMovingAway = (activeSide == 0 && prevDepth < 0) ||
			(activeSide == 1 && prevDepth > 0);

		// The ball was on the hitter's half last step and is on the receiver's half now, so it
		// just crossed y = 0.
		if (canOpponentHit && ballMovingAway) {
			GameScene.onPlayerEvent(activeSide);
			projectToDepth(bouncePos, 0);

			if (bouncePos[2] < netHeight + ballRadius &&
				bouncePos[2] > netHeight - tolerance &&
				FixedPoint.abs(bouncePos[0]) < sidelineLimit) {
				// Lower band: a net hit that sends the ball back at half speed and calls NET for
				// the receiver. Upper band: the ball skims over, slowed, and on the serve a LET is
				// called.
				if (bouncePos[2] < netHeight + ballRadius - tolerance) {
					ballClippedNet = true;
					ballPos[0] = bouncePos[0];
					ballPos[1] = bouncePos[1];
					ballPos[2] = bouncePos[2];
					ballVel[0] = ballVel[0] / 2;
					ballVel[1] = -ballVel[1] / 2;
					ballSpin[0] = 0;
					ballSpin[1] = 0;
					recordCall(2, 1 - activeSide);
				} else {
					if (bounceCount == 0) {
						recordCall(1, serverSide);
					}
					ballVel[2] = FixedPoint.abs(ballVel[2]) / 3;
					ballVel[0] = ballVel[0] / 2;
					ballVel[1] = ballVel[1] / 2;
					ballSpin[1] = 0;
				}
			}
		}

		if (GameMenu.gameResult == 0 || humanControl) {
			int side = activeSide;
			int[] pos = playerPositions[side];

			if (canPlayerHit && ballMovingTowardPlayer) {
				int leftX = pos[0] - hitWindowHalf;
				int rightX = pos[0] + hitWindowHalf;

				projectToDepth(interceptPos, pos[1]);
				// On the serve the height test is skipped by putting the intercept at the player's
				// height.
				if (phase == -2) {
					interceptPos[2] = pos[2];
				}

				if (interceptPos[0] > leftX && interceptPos[0] < rightX &&
					FixedPoint.abs(interceptPos[2] - pos[2]) < hitWindowHalf) {
					int centerX = (leftX + rightX) / 2;
					// Offset from -0.5 to 0.5 across the hit box; for side 0 outside challenge
					// mode it turns the shot by up to 3/256 of a turn.
					int offset = FixedPoint.div(interceptPos[0] - centerX, hitWindow);

					ballPos[0] = interceptPos[0];
					ballPos[1] = interceptPos[1];
					ballPos[2] = interceptPos[2];

					int lateralOffset;
					if (activeSide != 1 && !GameMenu.challengeMode) {
						lateralOffset = FixedPoint.mul(offset, -393216);
					} else {
						lateralOffset = 0;
					}
					stepBall(lateralOffset);
				} else if (pendingCall != 0 && state == 2) {
					setState(4);
					return;
				}
			}
		}

		int prevY = playerPositions[activeSide][1];
		// Hitting is armed again while the ball has not reached the player's depth or is on the
		// other half.
		canPlayerHit = FixedPoint.abs(prevDepth) < FixedPoint.abs(prevY) ||
			(prevDepth > 0 ? 1 : (prevDepth < 0 ? -1 : 0)) ==
			-(prevY > 0 ? 1 : (prevY < 0 ? -1 : 0));
		canOpponentHit = (activeSide == 0 && prevDepth > 0) ||
			(activeSide == 1 && prevDepth < 0);
		ballAboveGround = prevHeight >= 0;
		ballAboveNet = prevHeight >= netHeight;

		previousBallPos[0] = ballPos[0];
		previousBallPos[1] = ballPos[1];
		previousBallPos[2] = ballPos[2];
	}

	private void switchServer() {
		serverSide = 1 - serverSide;
		consecutiveHits = 0;
		sideChangePending = false;
	}

	/**
	 * Clears the 16 bit of GameScreen.keyState and resets stateTime. State 1 places the ball
	 * through prepareServe before a pending server switch, so update moves it onto the new server.
	 * State 4 scores the pending call. GameScene.onGameEvent runs last.
	 */
	public final void setState(int newState) {
		GameScreen.keyState &= -17;
		state = newState;
		stateTime = 0;

		switch (state) {
			case 0: {
				stateBlend = 65536;
				clearPendingState();
				break;
			}
			case 1: {
				prepareServe();
				serveFlags[0] = false;
				serveFlags[1] = false;
				recentCount = 0;
				aiTargetPos[0] = 0;
				aiTargetPos[1] = -halfCourtLength;
				aiTargetPos[2] = restingHeight;
				forcedShot = false;

				if (sideChangePending) {
					switchServer();
				}
				clearPendingState();
				break;
			}
			case 2: {
				historyTimer = 0;
				historyIndex = 0;
				historyCount = 0;
				break;
			}
			case 3: {
				replayReady = false;
				stateBlend = 0;
				break;
			}
			case 4: {
				scoreRally();
				replayReady = false;
				stateBlend = 0;
				break;
			}
			case 5: {
				stateBlend = 0;
				break;
			}
		}

		GameScene.onGameEvent(newState);
	}

	/**
	 * Advances timing, keeps the ball on the server in state 1, places players, and in state 2
	 * runs the fixed-step loop. The pre-decrement allows at most two steps per frame; if time is
	 * still owed, maxLoop reaches 0 and the backlog is dropped, so a 0.1 s frame runs two steps,
	 * not three.
	 */
	public final void update() {
		int dt = Application.fp_deltatime;
		stateTime += dt;

		if (state == 1) {
			ballPos[0] = playerPositions[serverSide][0];
			ballPos[1] = playerPositions[serverSide][1];
			ballPos[2] = playerPositions[serverSide][2];
		}

		updatePlayerPositions();

		if (state == 2) {
			// The state == 1 term is always false inside this block, so this reduces to activeSide
			// == 0.
			boolean newHuman = (activeSide == 0) ||
				(state == 1 && serverSide == 0);

			if (humanControl != newHuman) {
				humanControl = newHuman;
			}

			if (GameMenu.gameResult == 0 || humanControl) {
				frameAccumulator -= dt;
				int maxLoop = 3;

				while (frameAccumulator < 0 && --maxLoop > 0) {
					if (!GameMenu.challengeMode) {
						GameApp.gameScreen.updatePlayerPhysics(2048);
						if (GameMenu.gameResult == 0) {
							GameApp.gameScreen.updateComputerPhysics(2048, 1);
						}
					} else {
						GameApp.gameScreen.updateComputerPhysics(2048, 0);
						GameApp.gameScreen.updateComputerPhysics(2048, 1);
					}

					updateBall();
					frameAccumulator += 2048;

					// When gameResult is not 0, only one step runs and nothing is carried over.
					if (GameMenu.gameResult != 0) {
						frameAccumulator = 0;
						break;
					}
				}

				if (maxLoop == 0) {
					frameAccumulator = 0;
				}
			}
		}

		// Ends the rally after more than three contacts or when the ball is over twice the court
		// size away: OUT if it has not bounced since the hit, else the hitter's point. setState(4)
		// then scores whichever call came first.
		if (state == 2) {
			if (phase > 3 ||
				FixedPoint.abs(ballPos[0]) > courtWidth * 2 ||
				FixedPoint.abs(ballPos[1]) > courtLength * 2) {
				if (phase <= 0) {
					recordCall(3, 1 - activeSide);
				} else {
					recordCall(4, activeSide);
				}
				setState(4);
			}
		}
	}

	private void clearPendingState() {
		if (pendingState == -1) return;
		replayReady = true;
		pendingState = -1;
	}

	/**
	 * True outside a finished game or once clearPendingState has marked the replay ready.
	 */
	public static boolean isReplayReady() {
		if (GameMenu.gameResult == 0 || replayReady) {
			return true;
		}
		return false;
	}

	/**
	 * Raw percent from skillStats for the side's difficulty row; stat 3 decides stroke errors and
	 * which AI shots are allowed.
	 */
	private static int getSkill(int side, int stat) {
		return getSkillStat(difficultyIndex[side], stat);
	}

	private static int getScaledSkill(int side, int stat) {
		return getScaledStat(difficultyIndex[side], stat);
	}

	public static final int getSkillStat(int difficulty, int stat) {
		return skillStats[difficulty][stat];
	}

	/**
	 * Turns a percent into a 0..65536 fraction: 40 becomes 26214.
	 */
	private static int getScaledStat(int difficulty, int stat) {
		return FixedPoint.div(getSkillStat(difficulty, stat) << 16, 100 << 16);
	}

	public static int[] getShotBounds(int side) {
		return shotBounds[side];
	}

	/**
	 * Must run before shotBounds are read, since it fills them; indices are rows of skillStats (0
	 * to 11).
	 */
	public static void setDifficulty(int side0, int side1) {
		difficultyIndex[0] = side0;
		difficultyIndex[1] = side1;
		computeShotBounds(0, side0);
		computeShotBounds(1, side1);
	}

	/**
	 * Interpolates six bounds per side by skill: stat 0 feeds both bounds[0] and bounds[1], stat 2
	 * feeds bounds[2] and bounds[3], stat 1 feeds bounds[4] and bounds[5]. isShotValid uses
	 * bounds[3] as 1 / bounds[3].
	 */
	private static void computeShotBounds(int side, int difficulty) {
		int control = getScaledStat(difficulty, 0);
		int analysis = control;
		int precision = getScaledStat(difficulty, 2);
		int shotType2 = getScaledStat(difficulty, 1);

		int[] bounds = shotBounds[side];
		bounds[0] = GameScene.lerp(analysis, 131072, 196608);
		bounds[1] = GameScene.lerp(control, 1572864, 2097152);
		bounds[2] = GameScene.lerp(precision, 32768, 65536);
		bounds[3] = GameScene.lerp(precision, 98304, 131072);
		bounds[4] = GameScene.lerp(shotType2, 32768, 65536);
		bounds[5] = GameScene.lerp(shotType2, 196608, 262144);
	}

	/**
	 * (1 - stat 4) seconds, times 0.75 for the receiver and halved in turbo. Row 0 (17%) gives
	 * about 0.83 s for the hitter and 0.62 s for the receiver.
	 */
	private static int getBlendWeight(int side, boolean playerSide) {
		int diff = 65536 - getScaledStat(difficultyIndex[side], 4);
		int diffScaled = FixedPoint.mul(diff, playerSide ? 65536 : 49152);
		int result = GameMenu.turboMode ? diffScaled / 2 : diffScaled;
		return result;
	}

	/**
	 * Sets the point a side heads toward. The server keeps its own depth and height during the
	 * serve, and a side with blend time left holds still. After that, the side due to hit goes to
	 * its home spot on the serve and to targetPos otherwise; idle side 1 goes to aiTargetPos and
	 * idle side 0 goes home.
	 */
	public final void updateRenderPos(int renderSlot) {
		if (serverSide == renderSlot && phase == -2) {
			renderPos[renderSlot][1] = playerPositions[renderSlot][1];
			renderPos[renderSlot][2] = playerPositions[renderSlot][2];
			return;
		}

		if (blendTimer[renderSlot] > 0) {
			blendTimer[renderSlot] -= Application.fp_deltatime;
			renderPos[renderSlot][0] = playerPositions[renderSlot][0];
			renderPos[renderSlot][1] = playerPositions[renderSlot][1];
			renderPos[renderSlot][2] = playerPositions[renderSlot][2];
			return;
		}

		blendTimer[renderSlot] = 0;

		if (activeSide == renderSlot) {
			if (phase == -2) {
				renderPos[renderSlot][0] = 0;
				renderPos[renderSlot][1] = (renderSlot == 0) ? -halfCourtLength : halfCourtLength;
				renderPos[renderSlot][2] = restingHeight;
			} else {
				renderPos[renderSlot][0] = targetPos[0];
				renderPos[renderSlot][1] = targetPos[1];
				renderPos[renderSlot][2] = targetPos[2];
			}
		} else if (renderSlot == 1) {
			renderPos[renderSlot][0] = aiTargetPos[0];
			renderPos[renderSlot][1] = aiTargetPos[1];
			renderPos[renderSlot][2] = aiTargetPos[2];
		} else {
			renderPos[renderSlot][0] = 0;
			renderPos[renderSlot][1] = (renderSlot == 0) ? -halfCourtLength : halfCourtLength;
			renderPos[renderSlot][2] = restingHeight;
		}
	}

	/**
	 * Checks whether the opening for a given AI shot exists. projection is distance over y speed;
	 * 327680 means a 5-unit difference between the opponent's gaps to the two corners. Shot 2
	 * needs the opponent more than sixthCourtLength behind their baseline, and shot 3 needs the
	 * opponent moving sideways.
	 */
	private boolean isShotValid(int side, int shotId) {
		int[] bounds = getShotBounds(side);
		int projection = FixedPoint.div(VectorMath.distance(renderPos[side], ballPos), ballVel[1]);
		int opponent = 1 - side;
		int oppDist = FixedPoint.abs(renderPos[side][0] - playerPositions[opponent][0]);
		int oppToRight = FixedPoint.abs(courtCorners[side][1][0] - playerPositions[opponent][0]);
		int oppToLeft = FixedPoint.abs(courtCorners[side][0][0] - playerPositions[opponent][0]);
		int chargeTime = FixedPoint.div(65536, bounds[3]);

		switch (shotId) {
			case 0:
				if (oppToLeft > oppToRight + 327680) return true;
				if (oppToRight > oppToLeft + 327680) return true;
				return false;
			case 1:
				if (chargeTime / 2 <= projection && oppDist >= quarterCourtWidth) return true;
				return false;
			case 2:
				if (opponent == 1) {
					if (FixedPoint.abs(playerPositions[opponent][1]) >= sixthCourtLength + halfCourtLength) return true;
					return false;
				}
				if (playerPositions[opponent][1] <= -(sixthCourtLength + halfCourtLength)) return true;
				return false;
			case 3:
				if (FixedPoint.abs(lateralSpeed[opponent]) > 0) return true;
				return false;
			case 4:
			case 5:
			case 7:
			case 8:
				return true;
			case 6:
				if (chargeTime / 2 <= projection) return true;
				return false;
			default:
				return true;
		}
	}

	/**
	 * Aims from targetPos and picks a shot by weighted random among those the skill allows and
	 * isShotValid accepts. With skill 40, shots 0, 1, 5, 6, 7 and 8 give ranges [0,70), [70,120),
	 * [120,170), [170,190), [190,200) and [200,230). Shots 5, 7 and 8 need no skill and are always
	 * valid, so the total is never below 90. Cases that find no opening leave aiAction and aiPower
	 * as the previous call set them.
	 */
	public final void chooseAiShot(int side) {
		renderPos[side][0] = targetPos[0];
		renderPos[side][1] = targetPos[1];
		renderPos[side][2] = targetPos[2];

		int projection = FixedPoint.div(VectorMath.distance(renderPos[side], ballPos), ballVel[1]);
		int skillForPower = getSkill(side, 3);

		int[] toLeftCorner = new int[2];
		VectorMath.subtract2D(toLeftCorner, courtCorners[side][0], renderPos[side]);
		int leftAngle = computeStrikeAngle(toLeftCorner);
		VectorMath.magnitude(toLeftCorner);

		int[] toRightCorner = new int[2];
		VectorMath.subtract2D(toRightCorner, courtCorners[side][1], renderPos[side]);
		int rightAngle = computeStrikeAngle(toRightCorner);
		VectorMath.magnitude(toRightCorner);

		int opponent = 1 - side;
		int oppToRight = FixedPoint.abs(courtCorners[side][1][0] - playerPositions[opponent][0]);
		int oppToLeft = FixedPoint.abs(courtCorners[side][0][0] - playerPositions[opponent][0]);

		// Turn to each corner as a fraction of 3/32 of a turn, capped at 1; a corner counts as
		// reachable in time if this is below 2.5 * projection + 0.5.
		int rightTurn = FixedPoint.clamp(FixedPoint.div(FixedPoint.abs(rightAngle), 1572864), 0, 65536);
		int leftTurn = FixedPoint.clamp(FixedPoint.div(FixedPoint.abs(leftAngle), 1572864), 0, 65536);
		int overhead = FixedPoint.mul(163840, projection) + 32768;

		boolean leftInTime = leftTurn < overhead;
		boolean rightInTime = rightTurn < overhead;
		aiSubAction = 0;

		// An unfinished shot 4 plan skips selection, so it carries on across calls.
		if (shotChoice[side] != 4) {
			int candidateCount = 0;

			for (int i = 0; i < 9; i++) {
				if (skillForPower >= shotMinScore[i] && isShotValid(side, i)) {
					shotRanges[i][0] = candidateCount;
					candidateCount += shotScoreWeight[i];
					shotRanges[i][1] = candidateCount;
					shotCandidates[i] = i;
				} else {
					shotRanges[i][0] = shotRanges[i][1] = 0;
				}
			}

			int roll = randomInRange(0, candidateCount - 1);
			for (int i = 0; i < shotCandidates.length; i++) {
				if (roll >= shotRanges[i][0] && roll < shotRanges[i][1]) {
					shotChoice[side] = shotCandidates[i];
					break;
				}
			}
		}

		switch (shotChoice[side]) {
			case 0:
				if (oppToLeft > oppToRight + 327680) {
					aiAction = 2;
					aiPower = 65536;
				} else if (oppToRight > oppToLeft + 327680) {
					aiAction = 3;
					aiPower = 65536;
				}
				break;
			case 2:
			case 7:
				aiAction = 5;
				aiPower = 65536;
				break;
			case 1:
			case 6:
				aiAction = 1;
				aiPower = 65536;
				if (randomInRange(0, 100) < 50) {
					if (rightTurn > leftTurn) {
						aiSubAction = 3;
					} else {
						aiSubAction = 2;
					}
				} else if (randomInRange(0, 100) < 50) {
					if (oppToRight > oppToLeft) {
						aiSubAction = 3;
					} else {
						aiSubAction = 2;
					}
				}
				if (aiSubAction != 0) {
					int chosenAngle = (aiSubAction == 2) ? leftAngle : rightAngle;
					aiSubAction = (chosenAngle > 0) ? 2 : 3;
				}
				break;
			case 4:
				// The first call picks a direction and 2 to 4 repeats; later calls repeat it until
				// the count runs out, then play the opposite direction and end the plan.
				if (serveFlags[side]) {
					if (shotTimer[side] <= 0) {
						aiAction = (shotPlanned[side] == 2) ? 3 : 2;
						aiPower = 65536;
						shotChoice[side] = -1;
					} else {
						aiAction = shotPlanned[side];
						aiPower = 65536;
						shotTimer[side]--;
					}
				} else {
					serveFlags[side] = true;
					shotTimer[side] = randomInRange(2, 4);
					aiAction = (randomInRange(0, 1) == 0) ? 2 : 3;
					shotPlanned[side] = aiAction;
				}
				break;
			case 8:
				aiAction = 4;
				aiPower = 65536;
				break;
			case 3: {
				boolean leftCovered = (opponent == 0) ? lateralSpeed[0] > 0 : lateralSpeed[1] < 0;
				boolean rightCovered = (opponent == 0) ? lateralSpeed[0] < 0 : lateralSpeed[1] > 0;
				if (leftCovered && rightInTime) {
					aiAction = 3;
					aiPower = 65536;
				} else if (rightCovered && leftInTime) {
					aiAction = 2;
					aiPower = 65536;
				}
				break;
			}
			case 5:
				aiAction = randomInRange(0, 100) > 50 ? 3 : 2;
				break;
		}

		// Left or right is turned into action 2 or 3 by the sign of that corner's angle, so the
		// action follows the actual direction to turn.
		if (aiAction == 2 || aiAction == 3) {
			int shotAngle = (aiAction == 2) ? leftAngle : rightAngle;
			aiStrength = 65536;
			aiAction = (shotAngle > 0) ? 2 : 3;
		}
	}

	/**
	 * Signed angle of a vector from the y axis, as asin(x / |v|) in turn units; the sign tells
	 * which side x is on.
	 */
	private static int computeStrikeAngle(int[] pos) {
		int magnitude = VectorMath.magnitude(pos);
		return FixedPoint.asin(FixedPoint.div(pos[0], magnitude));
	}

	/**
	 * True in challenge mode, or for side 1 while gameResult is 0; stepBall applies stroke errors
	 * only to such sides.
	 */
	public static boolean isPlayable(int side) {
		if (!GameMenu.challengeMode && (GameMenu.gameResult != 0 || side != 1)) {
			return false;
		}
		return true;
	}
}
