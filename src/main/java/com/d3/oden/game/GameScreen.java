/*
 * Runs one timed round of a tile-matching game in which nine tiles orbit on three rings and the
 * player fills a three-slot stack to match a randomly rolled three-tile order. update advances one
 * frame when not paused and then calls drawGame. Each frame passes through phase 10 (intro), 8
 * (play) or 9 (results), with phaseTimer counting frames inside the current step. During play, the
 * sub-state field state runs grab, scoring and drop sequences. processEvent starts a grab only in
 * phase 8 with state 0, so only one sequence runs at a time. When time runs out, best scores go to
 * the key-value store, and the result buttons either call resetGame or set nextState to 1.
 */
package com.d3.oden.game;

import com.allelia.lib.color.ThemeColors;
import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.file.KvStore;
import com.allelia.lib.gl.GLView;
import com.allelia.lib.gl.InputEvent;
import com.allelia.lib.render.SpriteRenderer;
import com.allelia.lib.render.SpriteTexture;
import com.allelia.lib.render.TextOverlayView;
import com.allelia.lib.util.Log2;
import com.allelia.lib.util.RandomUtil;

/**
 * Tile arrays have nine entries, one per orbiting tile. Slot, effect, flash and hit arrays have
 * three entries, one per stack position. Particle arrays have eighteen entries, one per spawn
 * point. Several sequences write to effect index 0, 1 or 2 without checking whether it is busy, so
 * a newer burst simply restarts that index.
 */
public final class GameScreen extends BaseScreen {

    private final float edgeGap;
    private final float centerY;
    private final float radiusSmall;
    private final float radiusMid;
    private final float radiusLarge;
    private final float slotOffsetX;
    /**
     * Degrees added to a tile's angle each frame, one entry per ring: inner 1.1, middle 1.2, outer
     * 1.3. An outer tile needs about 31 frames to cross its 40-degree grab window.
     */
    private final float[] speedSteps;
    private final float homeBaseX;
    private final float homeBaseY;
    private final float sceneBaseX;
    private final float sceneBaseY;
    /**
     * accel is the per-frame change of velX and accelStep is the change of velY. Grab, scoring and
     * drop motion all use them. Every sequence ends by restoring velX to initVelX (4.8) and velY
     * to initVelY (6.3), so the next one starts from the same speed.
     */
    private final float accel;
    private final float accelStep;
    private final float initVelX;
    private final float initVelY;
    private final float tileHalf;
    private final float slotOffsetY;
    private final float panelOffsetX;
    private final float panelStep;
    private final float bounceMax;
    private final float lowerBound;

    /**
     * Vertical spacing of the order panel rows, indexed by targetAlt minus 26. Since targetAlt is
     * targetKind plus 10, a target kind of 16 reads entry 0 and a kind of 23 reads entry 7.
     */
    private float[] rowHeights;
    private int selectedIndex;

    private String[] labels;
    private int maxCombo;

    /**
     * Number of 40-frame drop rounds still to run in state 5. Judging sets it to 1, 2 or 3, and it
     * is decremented at the end of each round.
     */
    private int pendingDrops;
    /**
     * 10 while the intro curtain opens, 8 during play, 9 on the result screen. update and drawGame
     * both branch on it.
     */
    private int phase;
    private int phaseTimer;
    long lastTick;
    /**
     * Index of the next empty stack slot, 0 to 2. It goes back to 0 once all three slots match and
     * scoring starts.
     */
    private int stage;
    /**
     * Play sub-state while phase is 8. 0 waits for input; 1, 2 and 3 grab one, two or three tiles;
     * 4 scores a finished order; 5 drops a wrong tile. The grab states judge at their last frame
     * and move to 0, 4 or 5.
     */
    private int state;
    private int pressedButton;

    /**
     * Positions of the two moving figures drawn by drawGame. homeX and homeY place the character
     * sprite; sceneX and sceneY place the stack base that the slots follow. Each sequence moves
     * them away and snaps them back to the base constants when it ends.
     */
    private float homeX;
    private float homeY;
    private float velX;
    private float sceneX;
    private float sceneY;
    private float velY;

    /**
     * Current angle of each tile in degrees. Its position is recomputed from this angle and the
     * ring radius, but only while the tile's kind is non-zero, so an emptied tile keeps its last
     * drawn position until it wraps.
     */
    private float[] tileAngles;
    private float[] tileX;
    private float[] tileY;
    /**
     * Image number of each tile, drawn as "a" plus the kind. 0 means the tile was grabbed and is
     * hidden. 25 is the wildcard that every judge accepts.
     */
    private int[] tileKind;
    /**
     * Sprite frame passed to drawAtFrame for each tile. updateTile cycles it through 1, 2 and 3,
     * and 0 stops the cycle.
     */
    private int[] tileAnim;
    /**
     * Tile kind held in each stack slot, 0 when empty. Slot 0 is filled first and drawn last, so
     * it appears on top.
     */
    private int[] slotKind;
    private float[] slotX;
    private float[] slotY;
    /**
     * effectTimer drives the spark bursts at a grab or drop point. flashTimer marks a slot that
     * just received a tile, and hitTimer marks a slot being judged wrong. The update loop counts
     * all three down by one per frame.
     */
    private int[] effectTimer;
    private float[] effectX;
    private float[] effectY;
    private int[] flashTimer;
    private int[] hitTimer;
    /**
     * The order to fill: slot i must hold targetKind[i] or the wildcard 25. targetAlt is the same
     * kind plus 10 and names the image drawn on the order panel.
     */
    private int[] targetKind;
    private int[] targetAlt;

    /**
     * Completed orders, capped at 999. Reaching goal refills the whole time bar and rolls a new
     * customer. nextGoal holds the new goal until the banner countdown reaches zero.
     */
    private int count;
    private int goal;
    private int nextGoal;
    /**
     * Score multiplier of the order in progress. A two-tile grab that passes both checks sets 2
     * and a full three-tile grab sets 3. It only returns to 1 after scoring, at time-out or on
     * reset, so a later single grab that completes the order still scores with 2.
     */
    private int multiplier;
    /**
     * Remaining time. It starts at maxTime (960) and drops by decay each frame, except while the
     * banner countdown runs or an order is being scored. The round ends at 0 or below.
     */
    private float timeLeft;
    private float decay;
    private float streak;
    /**
     * Customer type, rolled with RandomUtil.randomInt(3). It picks the flat score bonus (300, 200
     * or 100 for 0, 1 or 2), adjusts decay, sets the goal step and selects the face icons, which
     * start at 40 plus 5 times kindRoll.
     */
    private int kindRoll;
    private int iconIndex;
    /**
     * Opacity of the customer banner. flashCountdown runs it: fade in, hold at 255, fade out, then
     * 0. While the countdown is above zero the order panel is hidden and no time is lost.
     */
    private int alpha;
    private int flashCountdown;
    private int textX;
    private String text;

    private int totalScore;
    private float maxTime;

    private int combo;
    /**
     * bonus counts wildcards in a completed stack, already mapped to its score weight. bonusMode
     * is a frame counter that is non-zero while the wildcard rain is active, and bonusCount counts
     * wildcards spawned during that rain.
     */
    private int bonus;
    private int bonusMode;
    private int bonusCount;

    private int bestCombo;
    /**
     * Static arrays, so every instance shares one table. Each constructor loads it from the store,
     * and it is written back when a round ends. Index 0 holds the highest score, and bestStages
     * holds the count reached with that score.
     */
    private static int[] bestScores = new int[5];
    private static int[] bestStages = new int[5];

    /**
     * Fixed spawn points, one per particle slot: a particle in slot i always starts at half of
     * spawnX[i] and spawnY[i].
     */
    private final float[] spawnX;
    private final float[] spawnY;
    private boolean[] particleActive;
    private boolean[] particleFading;
    private int[] particleAlpha;
    private float[] particleX;
    private float[] particleY;
    private float[] particleScaleX;
    private float[] particleScaleY;
    private float[] particleSpeed;
    /**
     * Slot where the last particle spawned. The next search starts there instead of at 0.
     */
    private int spawnCursor;

    /**
     * Set by updateTile when a tile moves from frame 1 to frame 2. It means the tile's next step
     * is frame 3, not back to 1.
     */
    private boolean[] tileFlag;
    int selectedTile;
    int maxRows;
    int pendingRow;
    float[] tileFactors;
    float[] tileWeights;

    /**
     * Loads the best-score table and best combo from the store under the keys "b1" to "b5", "c1"
     * to "c5" and "mc1". It then clears every particle slot and calls resetGame, which also starts
     * the intro in phase 10.
     */
    public GameScreen(KvStore kvStore) {
        edgeGap = 2.0F;
        centerY = 340.0F;
        radiusSmall = 80.0F;
        radiusMid = 218.0F;
        radiusLarge = 380.0F;
        slotOffsetX = 128.0F;
        speedSteps = new float[]{1.1F, 1.2F, 1.3F};
        homeBaseX = 494.0F;
        homeBaseY = 832.0F;
        sceneBaseX = 398.0F;
        sceneBaseY = 736.0F;
        accel = 0.6F;
        accelStep = 0.9F;
        initVelX = 4.8F;
        initVelY = 6.2999997F;
        tileHalf = 128.0F;
        slotOffsetY = 116.0F;
        panelOffsetX = 148.0F;
        panelStep = 74.0F;
        bounceMax = 20.0F;
        lowerBound = 60.0F;
        rowHeights = new float[]{88.0F, 88.0F, 76.0F, 50.0F, 78.0F, 56.0F, 80.0F, 78.0F};
        selectedIndex = 0;
        labels = null;
        maxCombo = 0;
        pendingDrops = 0;
        phase = 0;
        phaseTimer = 0;
        lastTick = 0L;
        stage = 0;
        state = 0;
        pressedButton = 0;
        homeX = 0.0F;
        homeY = 0.0F;
        velX = 0.0F;
        sceneX = 0.0F;
        sceneY = 0.0F;
        velY = 0.0F;
        tileAngles = new float[9];
        tileX = new float[9];
        tileY = new float[9];
        tileKind = new int[9];
        tileAnim = new int[9];
        slotKind = new int[3];
        slotX = new float[3];
        slotY = new float[3];
        effectTimer = new int[3];
        effectX = new float[3];
        effectY = new float[3];
        flashTimer = new int[3];
        hitTimer = new int[3];
        targetKind = new int[3];
        targetAlt = new int[3];
        count = 0;
        goal = 0;
        nextGoal = 0;
        multiplier = 1;
        timeLeft = 0.0F;
        decay = 0.0F;
        streak = 0.0F;
        kindRoll = 0;
        iconIndex = 0;
        alpha = 0;
        flashCountdown = 0;
        textX = 0;
        text = "";
        totalScore = 0;
        maxTime = 0.0F;
        combo = 0;
        bonus = 0;
        bonusMode = 0;
        bonusCount = 0;
        bestCombo = 0;
        spawnX = new float[]{
            226.0F, 402.0F, 34.0F, 110.0F, 390.0F, 470.0F, 262.0F, 90.0F, 252.0F,
            70.0F, 160.0F, 300.0F, 410.0F, 34.0F, 136.0F, 304.0F, 42.0F, 156.0F
        };
        spawnY = new float[]{
            242.0F, 258.0F, 282.0F, 290.0F, 314.0F, 356.0F, 360.0F, 378.0F, 414.0F,
            582.0F, 618.0F, 550.0F, 562.0F, 714.0F, 700.0F, 690.0F, 802.0F, 782.0F
        };
        particleActive = new boolean[18];
        particleFading = new boolean[18];
        particleAlpha = new int[18];
        particleX = new float[18];
        particleY = new float[18];
        particleScaleX = new float[18];
        particleScaleY = new float[18];
        particleSpeed = new float[18];
        spawnCursor = 0;
        tileFlag = new boolean[9];
        selectedTile = 0;
        maxRows = 12;
        pendingRow = 0;
        tileFactors = new float[9];
        tileWeights = new float[9];
        // update returns nextState every frame. It stays 2 until the return button on the result
        // screen sets it to 1.
        nextState = 2;
        manager = kvStore;
        for (int i = 0; i < bestScores.length; i++) {
            bestScores[i] = manager.getInt((new StringBuilder()).append("b").append(i + 1).toString());
            bestStages[i] = manager.getInt((new StringBuilder()).append("c").append(i + 1).toString());
        }

        maxCombo = manager.getInt((new StringBuilder()).append("mc").append(1).toString());
        phase = 10;
        // Holds the strings "0" to "71", indexed by their own value.
        labels = new String[72];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(i);
        }

        // All eighteen particles start inactive here, but resetGame then reactivates slots 0 to 8
        // with alpha 0, so they fade in from the first frame.
        for (int i = 0; i < particleActive.length; i++) {
            particleActive[i] = false;
            particleX[i] = 0.0F;
            particleY[i] = 0.0F;
            particleScaleX[i] = 0.1F;
            particleScaleY[i] = 0.1F;
            particleAlpha[i] = 0;
            particleSpeed[i] = 0.0F;
            particleFading[i] = false;
        }

        // resetGame must run after the arrays above exist, because it writes into every tile,
        // slot, effect and particle array.
        resetGame();
    }

    /**
     * Degree-based cosine, narrowed to float. Every tile position comes from these two helpers
     * applied to tileAngles.
     */
    private float cosDeg(float angle) {
        return (float) Math.cos(Math.toRadians(angle));
    }

    private float sinDeg(float angle) {
        return (float) Math.sin(Math.toRadians(angle));
    }

    /**
     * Advances one tile's animation frame on a fixed beat of animTick. From frame 1, a multiple of
     * 5 moves it to 2 and sets tileFlag. With the flag set, a multiple of 8 moves 2 to 3 and
     * clears the flag. At 3 without the flag, a multiple of 8 re-rolls the frame with
     * RandomUtil.randomInt(1, 3). A tile at 2 without the flag returns to 1 on the next multiple
     * of 5. Frame 0 is never changed.
     */
    private void updateTile(int index) {
        if (tileAnim[index] != 0) {
            if (tileAnim[index] != 3 || tileFlag[index]) {
                if (!tileFlag[index]) {
                    if (animTick % 5 == 0) {
                        if (tileAnim[index] == 1) {
                            tileFlag[index] = true;
                            tileAnim[index] = 2;
                        } else
                        if (tileAnim[index] == 2) {
                            tileAnim[index] = 1;
                        }
                    }
                } else
                if (animTick % 8 == 0 && tileAnim[index] == 2) {
                    tileAnim[index] = 3;
                    tileFlag[index] = false;
                }
            } else
            if (animTick % 8 == 0) {
                tileAnim[index] = RandomUtil.randomInt(1, 3);
            }
        }
    }

    /**
     * Puts every field a round depends on back to its start value. The constructor calls it, and
     * so does the retry button, which also sets phase to 10. Audio is stopped first so no sound
     * from the previous round keeps playing.
     */
    private void resetGame() {
        stopAudio();
        homeX = homeBaseX;
        homeY = homeBaseY;
        sceneX = sceneBaseX;
        sceneY = sceneBaseY;
        velX = initVelX;
        velY = initVelY;
        state = 0;
        // Start angles keep each ring's tiles evenly spaced: 140 degrees on the middle ring (0,
        // 70, 140) and 40 degrees on the outer ring (-20 to 100). Because the outer ring wraps
        // from 120 back to -40, a 160-degree jump equal to four spacings, the gaps survive the
        // wrap apart from the overshoot of the last step.
        tileAngles[0] = -150.0F;
        tileAngles[1] = 0.0F;
        tileAngles[2] = 0.0F;
        tileAngles[3] = 70.0F;
        tileAngles[4] = 140.0F;
        tileAngles[5] = -20.0F;
        tileAngles[6] = 20.0F;
        tileAngles[7] = 60.0F;
        tileAngles[8] = 100.0F;

        // tiles 0-1 ride the inner ring, 2-4 the middle ring, 5-8 the outer ring
        for (int i = 0; i < tileKind.length; i++) {
            // Kinds are random between 16 and 23 here. The wildcard 25 and target-biased kinds
            // only appear once play starts and tiles wrap during phase 8.
            tileKind[i] = RandomUtil.randomInt(16, 23);
            tileAnim[i] = RandomUtil.randomInt(1, 3);
            tileFlag[i] = false;
            if (i < 2) {
                // Position is cos/sin of the angle times the ring radius, minus 128 on both axes,
                // plus 2 on x and 340 on y; the inner ring is moved a further 40 left. A middle
                // tile at 0 degrees sits at x = 218 - 128 + 2 = 92, y = 340 - 128 = 212.
                tileX[i] = (((cosDeg(tileAngles[i]) * radiusSmall - tileHalf) + edgeGap) - 40F);
                tileY[i] = ((sinDeg(tileAngles[i]) * radiusSmall - tileHalf) + centerY);
            } else
            if (i < 5) {
                tileX[i] = (cosDeg(tileAngles[i]) * radiusMid - tileHalf) + edgeGap;
                tileY[i] = (sinDeg(tileAngles[i]) * radiusMid - tileHalf) + centerY;
            } else {
                tileX[i] = (cosDeg(tileAngles[i]) * radiusLarge - tileHalf) + edgeGap;
                tileY[i] = (sinDeg(tileAngles[i]) * radiusLarge - tileHalf) + centerY;
            }
        }

        // An empty stack and fresh targets. targetAlt is derived from targetKind so the panel
        // image always matches the kind being checked.
        slotKind[0] = 0;
        slotKind[1] = 0;
        slotKind[2] = 0;
        stage = 0;
        for (int i = 0; i < 3; i++) {
            targetKind[i] = RandomUtil.randomInt(16, 23);
            targetAlt[i] = targetKind[i] + 10;
        }

        count = 0;
        // The first goal is two orders. Later goals come from the banner countdown that starts
        // when each goal is reached.
        goal = 2;
        nextGoal = 2;
        multiplier = 1;
        kindRoll = RandomUtil.randomInt(3);
        alpha = 255;
        flashCountdown = 0;
        maxTime = 960F;
        timeLeft = maxTime;
        // With decay 0.8 a full bar of 960 lasts 1200 frames. The decay only changes after the
        // streak passes 2.
        decay = 0.8F;
        streak = 0.0F;
        combo = 0;
        bestCombo = 0;
        bonus = 0;
        bonusMode = 0;
        bonusCount = 0;
        totalScore = 0;
        phaseTimer = 0;
        phase = 10;
        spawnCursor = 0;
        // Only slots 0 to 8 are revived here. The other nine stay as they were and fill in through
        // the periodic spawn in update.
        for (int i = 0; i < 9; i++) {
            particleActive[i] = true;
            particleX[i] = 0.0F;
            particleY[i] = 0.0F;
            particleScaleX[i] = 0.1F;
            particleScaleY[i] = 0.1F;
            particleAlpha[i] = 0;
            particleSpeed[i] = RandomUtil.randomInt(2);
            particleFading[i] = false;
        }

        for (int i = 0; i < effectTimer.length; i++) {
            effectTimer[i] = 0;
            effectX[i] = 0.0F;
            effectY[i] = 0.0F;
            flashTimer[i] = 0;
            hitTimer[i] = 0;
        }

    }

    /**
     * Returns phase: 10 before play, 8 during play, 9 after time runs out. drawGame
     * branches on these values.
     */
    public int getPhase() {
        return phase;
    }

    @Override
    public int update(SpriteRenderer renderer, TextOverlayView textOverlay, GLView glView, boolean paused) {
        // With paused set the frame only stops audio and draws; no state advances. The return value
        // is nextState: 2 until the result screen sets 1.
        if(!paused) {
            // playBgm is called on every unpaused frame except on the result screen.
            if(phase != 9)
                playBgm("bgm1");
            // Intro: tiles orbit and wrap with purely random kinds while the curtain opens. The
            // inner ring wraps once its angle passes 150, the middle ring at 150 or more back to
            // -60, and the outer ring at 120 or more back to -40.
            if(phase == 10) {
                if(phaseTimer == 0)
                    playSe("se_open1");
                for(int i = 0; i < tileKind.length; i++) {
                    if(i < 2) {
                        tileAngles[i] += speedSteps[0];
                        tileX[i] = ((cosDeg(tileAngles[i]) * radiusSmall - tileHalf) + edgeGap) - 40F;
                        tileY[i] = (sinDeg(tileAngles[i]) * radiusSmall - tileHalf) + centerY;
                        if(tileAngles[i] > 150F) {
                            tileKind[i] = RandomUtil.randomInt(16, 23);
                            tileAngles[i] = -150F;
                            tileX[i] = ((cosDeg(tileAngles[i]) * radiusSmall - tileHalf) + edgeGap) - 40F;
                            tileY[i] = (sinDeg(tileAngles[i]) * radiusSmall - tileHalf) + centerY;
                        } else
                        if(tileKind[i] != 0)
                            updateTile(i);
                    } else
                    if(i < 5) {
                        tileAngles[i] += speedSteps[1];
                        tileX[i] = (cosDeg(tileAngles[i]) * radiusMid - tileHalf) + edgeGap;
                        tileY[i] = (sinDeg(tileAngles[i]) * radiusMid - tileHalf) + centerY;
                        if(tileAngles[i] >= 150F) {
                            tileKind[i] = RandomUtil.randomInt(16, 23);
                            tileAngles[i] = -60F;
                            tileX[i] = (cosDeg(tileAngles[i]) * radiusMid - tileHalf) + edgeGap;
                            tileY[i] = (sinDeg(tileAngles[i]) * radiusMid - tileHalf) + centerY;
                        } else
                        if(tileKind[i] != 0)
                            updateTile(i);
                    } else {
                        tileAngles[i] += speedSteps[2];
                        if(tileKind[i] != 0) {
                            tileX[i] = (cosDeg(tileAngles[i]) * radiusLarge - tileHalf) + edgeGap;
                            tileY[i] = (sinDeg(tileAngles[i]) * radiusLarge - tileHalf) + centerY;
                        }
                        if(tileAngles[i] >= 120F) {
                            tileKind[i] = RandomUtil.randomInt(16, 23);
                            tileAngles[i] = -40F;
                            tileX[i] = (cosDeg(tileAngles[i]) * radiusLarge - tileHalf) + edgeGap;
                            tileY[i] = (sinDeg(tileAngles[i]) * radiusLarge - tileHalf) + centerY;
                        } else
                        if(tileKind[i] != 0)
                            updateTile(i);
                    }
                }

                // phaseTimer climbs from 0 to 41 over 41 frames, and the following frame switches
                // to play. That frame then also runs the phase 8 block below, where flashCountdown
                // 54 at once rolls the first customer and goal.
                if(phaseTimer > 40) {
                    phase = 8;
                    flashCountdown = 54;
                } else {
                    phaseTimer++;
                }
            }
            // Play-phase orbit. The motion matches the intro, but kinds re-rolled at a wrap are
            // biased toward the order: the inner ring toward the slot-2 target, the middle ring
            // toward the target of the slot after stage, and the outer ring toward the target of
            // the current stage. Emptied tiles keep moving in angle but not on screen.
            if(phase == 8) {
                for(int i = 0; i < tileKind.length; i++) {
                    if(i < 2) {
                        tileAngles[i] += speedSteps[0];
                        if(tileKind[i] != 0) {
                            tileX[i] = ((cosDeg(tileAngles[i]) * radiusSmall - tileHalf) + edgeGap) - 40F;
                            tileY[i] = (sinDeg(tileAngles[i]) * radiusSmall - tileHalf) + centerY;
                        }
                        if(tileAngles[i] > 150F) {
                            // During wildcard rain every inner tile comes back as 25 and is
                            // counted toward the 20 that end the rain.
                            if(bonusMode > 0) {
                                tileKind[i] = 25;
                                bonusCount++;
                            } else
                            if(stage == 0) {
                                // At stage 0, a roll of 24 gives a wildcard and any other roll
                                // gives the slot-2 target, so a new inner tile is always usable
                                // for a three-tile grab.
                                tileKind[i] = RandomUtil.randomInt(16, 24);
                                if(tileKind[i] == 24)
                                    tileKind[i] = 25;
                                else
                                    tileKind[i] = targetKind[2];
                            } else {
                                tileKind[i] = RandomUtil.randomInt(16, 23);
                            }
                            tileAngles[i] = -150F;
                            tileX[i] = ((cosDeg(tileAngles[i]) * radiusSmall - tileHalf) + edgeGap) - 40F;
                            tileY[i] = (sinDeg(tileAngles[i]) * radiusSmall - tileHalf) + centerY;
                        } else
                        if(tileKind[i] != 0)
                            updateTile(i);
                    } else
                    if(i < 5) {
                        tileAngles[i] += speedSteps[1];
                        if(tileKind[i] != 0) {
                            tileX[i] = (cosDeg(tileAngles[i]) * radiusMid - tileHalf) + edgeGap;
                            tileY[i] = (sinDeg(tileAngles[i]) * radiusMid - tileHalf) + centerY;
                        }
                        if(tileAngles[i] >= 150F) {
                            // During the rain, a roll above 23 gives a wildcard. Otherwise the
                            // tile takes the target of the next slot, unless stage is 2, in which
                            // case it keeps its random kind.
                            if(bonusMode > 0) {
                                tileKind[i] = RandomUtil.randomInt(16, 31);
                                if(tileKind[i] > 23) {
                                    tileKind[i] = 25;
                                    bonusCount++;
                                } else
                                if(stage != 2)
                                    tileKind[i] = targetKind[stage + 1];
                            } else
                            if(stage != 2) {
                                // Of the rolls 16 to 47, only 47 gives a wildcard, 24 to 46 give
                                // the target of the slot after stage, and 16 to 23 stay as a
                                // random kind.
                                tileKind[i] = RandomUtil.randomInt(16, 47);
                                if(tileKind[i] == 47)
                                    tileKind[i] = 25;
                                else
                                if(tileKind[i] > 23)
                                    tileKind[i] = targetKind[stage + 1];
                            } else {
                                tileKind[i] = RandomUtil.randomInt(16, 23);
                            }
                            tileAngles[i] = -60F;
                            tileX[i] = (cosDeg(tileAngles[i]) * radiusMid - tileHalf) + edgeGap;
                            tileY[i] = (sinDeg(tileAngles[i]) * radiusMid - tileHalf) + centerY;
                        } else
                        if(tileKind[i] != 0)
                            updateTile(i);
                    } else {
                        tileAngles[i] += speedSteps[2];
                        if(tileKind[i] != 0) {
                            tileX[i] = (cosDeg(tileAngles[i]) * radiusLarge - tileHalf) + edgeGap;
                            tileY[i] = (sinDeg(tileAngles[i]) * radiusLarge - tileHalf) + centerY;
                        }
                        if(tileAngles[i] >= 120F) {
                            // During the rain every outer tile is either a wildcard or the current
                            // stage's target.
                            if(bonusMode > 0) {
                                tileKind[i] = RandomUtil.randomInt(16, 31);
                                if(tileKind[i] > 23) {
                                    tileKind[i] = 25;
                                    bonusCount++;
                                } else
                                {
                                    tileKind[i] = targetKind[stage];
                                }
                            } else {
                                // Of the rolls 16 to 55, only 55 gives a wildcard, 24 to 54 give
                                // the current stage's target, and 16 to 23 stay random.
                                tileKind[i] = RandomUtil.randomInt(16, 55);
                                if(tileKind[i] == 55)
                                    tileKind[i] = 25;
                                else
                                if(tileKind[i] > 23)
                                    tileKind[i] = targetKind[stage];
                            }
                            tileAngles[i] = -40F;
                            tileX[i] = (cosDeg(tileAngles[i]) * radiusLarge - tileHalf) + edgeGap;
                            tileY[i] = (sinDeg(tileAngles[i]) * radiusLarge - tileHalf) + centerY;
                        } else
                        if(tileKind[i] != 0)
                            updateTile(i);
                    }
                }

                // state 1: grab one tile from the outer ring
                if(state == 1) {
                    // Frames 0 to 11 pull the stack and character up and left, with speed growing
                    // each frame. Filled slots below stage move with the stack.
                    if(phaseTimer < 12) {
                        sceneX -= velY;
                        sceneY -= velY;
                        homeX -= velX;
                        homeY -= velX;
                        for(int i = 0; i < stage; i++) {
                            slotX[i] -= velY;
                            slotY[i] -= velY;
                        }

                        velY += accelStep;
                        velX += accel;
                    } else if(phaseTimer < 24) {
                        velY -= accelStep;
                        velX -= accel;
                        sceneX += velY;
                        sceneY += velY;
                        homeX += velX;
                        homeY += velX;
                        for(int i = 0; i < stage + 1; i++) {
                            slotX[i] += velY;
                            slotY[i] += velY;
                            // Until frame 23 the new slot eases in by 20 - (phaseTimer - 12) per
                            // frame, halved for slot 1. Frame 23 then snaps every slot to its
                            // stacked place, (2 - i) * 80 right and (2 - i) * 74 down from the
                            // stack base: slot 0 sits 160 and 148 from it, slot 2 at the base
                            // offset itself.
                            if(phaseTimer != 23) {
                                if(i == stage) {
                                    if(i == 0) {
                                        slotX[i] += (float)(20 - (phaseTimer - 12));
                                        slotY[i] += (float)(20 - (phaseTimer - 12));
                                    }
                                    if(i == 1) {
                                        slotX[i] += (float)(20 - (phaseTimer - 12)) / 2.0F;
                                        slotY[i] += (float)(20 - (phaseTimer - 12)) / 2.0F;
                                    }
                                }
                            } else {
                                slotX[i] = (sceneX - slotOffsetX) + (2 - i) * 80;
                                slotY[i] = (sceneY - slotOffsetY) + (2 - i) * panelStep;
                            }
                        }

                    } else if(phaseTimer == 24) {
                        velX = initVelX;
                        velY = initVelY;
                        homeX = homeBaseX;
                        homeY = homeBaseY;
                        sceneX = sceneBaseX;
                        sceneY = sceneBaseY;
                    }
                    // The grab happens at the deepest point of the motion. It takes an outer tile
                    // whose angle is at least 20 and below 60. The loop has no break, so if two
                    // tiles fall in the window the later index wins. If none does, the slot keeps
                    // the kind it already had, and the judge at frame 30 checks that kind.
                    if(phaseTimer == 11) {
                        playSe("se3");
                        for(int i = 5; i < tileKind.length; i++)
                            if(tileAngles[i] >= 20F && tileAngles[i] < 60F && tileKind[i] != 0) {
                                slotKind[stage] = tileKind[i];
                                slotX[stage] = sceneX - slotOffsetX;
                                slotY[stage] = sceneY - slotOffsetY;
                                flashTimer[stage] = 8;
                                tileKind[i] = 0;
                                effectTimer[0] = 20;
                                effectX[0] = tileX[i];
                                effectY[0] = tileY[i];
                            }

                    }
                    phaseTimer++;
                    // Judging at frame 30. A mismatch that is not a wildcard starts one drop
                    // round. A match advances stage, and the third match scores the order.
                    if(phaseTimer == 30) {
                        phaseTimer = 0;
                        state = 0;
                        if(slotKind[stage] != targetKind[stage] && slotKind[stage] != 25) {
                            state = 5;
                            pendingDrops = 1;
                        } else {
                            stage++;
                            // Wildcards in the finished stack become the bonus weight: one stays
                            // 1, two become 3, three become 5. Scoring then adds 1000 for each
                            // point of weight.
                            if(stage == 3) {
                                if(slotKind[0] == 25)
                                    bonus++;
                                if(slotKind[1] == 25)
                                    bonus++;
                                if(slotKind[2] == 25)
                                    bonus++;
                                if(bonus == 3)
                                    bonus = 5;
                                if(bonus == 2)
                                    bonus = 3;
                                stage = 0;
                                state = 4;
                                playSe("se4");
                            }
                        }
                    }
                }
                // state 2: grab from the outer and middle rings
                if(state == 2) {
                    // Frames 0 to 19 go out. The character moves by velX the whole time. The stack
                    // moves by velY for 12 frames and then by velX, so it travels further than in
                    // a single grab.
                    if(phaseTimer < 20) {
                        homeX -= velX;
                        homeY -= velX;
                        if(phaseTimer < 12) {
                            sceneX -= velY;
                            sceneY -= velY;
                            for(int i = 0; i < stage; i++) {
                                slotX[i] -= velY;
                                slotY[i] -= velY;
                            }

                            velY += accelStep;
                        } else {
                            sceneX -= velX;
                            sceneY -= velX;
                            for(int i = 0; i < stage; i++) {
                                slotX[i] -= velX;
                                slotY[i] -= velX;
                            }

                        }
                        // After the first grab the new slot eases in with the stack: full steps
                        // for slot 0, half steps for slot 1. The halving here is integer division,
                        // unlike state 1.
                        if(phaseTimer > 12) {
                            if(stage == 0) {
                                slotX[0] -= velX;
                                slotY[0] -= velX;
                                slotX[0] += (float)(20 - (phaseTimer - 12));
                                slotY[0] += (float)(20 - (phaseTimer - 12));
                            } else if(stage == 1) {
                                slotX[1] -= velX;
                                slotY[1] -= velX;
                                slotX[1] += (float)((20 - (phaseTimer - 12)) / 2);
                                slotY[1] += (float)((20 - (phaseTimer - 12)) / 2);
                            }
                        }
                        velX += accel;
                    } else if(phaseTimer < 40) {
                        velX -= accel;
                        homeX += velX;
                        homeY += velX;
                        if(phaseTimer < 28) {
                            sceneX += velX;
                            sceneY += velX;
                            for(int i = 0; i < stage + 2; i++) {
                                slotX[i] += velX;
                                slotY[i] += velX;
                            }

                        } else {
                            velY -= accelStep;
                            sceneX += velY;
                            sceneY += velY;
                            for(int i = 0; i < stage + 2; i++) {
                                slotX[i] += velY;
                                slotY[i] += velY;
                            }

                        }
                        // Each new slot keeps easing until its own snap frame, 23 for the first
                        // and 31 for the second. It then lands on the stacked offset of its index:
                        // 160 and 148 for slot 0, 80 and one panelStep for slot 1.
                        if(stage == 0) {
                            if(phaseTimer < 23) {
                                slotX[0] += (float)(20 - (phaseTimer - 12));
                                slotY[0] += (float)(20 - (phaseTimer - 12));
                            } else if(phaseTimer == 23) {
                                slotX[0] = (sceneX - slotOffsetX) + 160F;
                                slotY[0] = (sceneY - slotOffsetY) + 148F;
                            }
                            if(phaseTimer < 31) {
                                slotX[1] += (float)((20 - (phaseTimer - 20)) / 2);
                                slotY[1] += (float)((20 - (phaseTimer - 20)) / 2);
                            } else if(phaseTimer == 31) {
                                slotX[1] = (sceneX - slotOffsetX) + 80F;
                                slotY[1] = (sceneY - slotOffsetY) + panelStep;
                            }
                        } else
                        if(stage == 1) {
                            if(phaseTimer < 23) {
                                slotX[1] += (float)((20 - (phaseTimer - 12)) / 2);
                                slotY[1] += (float)((20 - (phaseTimer - 12)) / 2);
                            } else if(phaseTimer == 23) {
                                slotX[1] = (sceneX - slotOffsetX) + 80F;
                                slotY[1] = (sceneY - slotOffsetY) + panelStep;
                            }
                        }
                    }
                    // The first grab at frame 12 uses the outer window of 20 to 60 degrees and
                    // fills slot stage.
                    if(phaseTimer == 12) {
                        playSe("se3");
                        for(int i = 5; i < tileKind.length; i++)
                            if(tileAngles[i] >= 20F && tileAngles[i] < 60F && tileKind[i] != 0) {
                                slotKind[stage] = tileKind[i];
                                slotX[stage] = sceneX - slotOffsetX;
                                slotY[stage] = sceneY - slotOffsetY;
                                tileKind[i] = 0;
                                flashTimer[stage] = 8;
                                effectTimer[0] = 20;
                                effectX[0] = tileX[i];
                                effectY[0] = tileY[i];
                            }

                    }
                    // The second grab at frame 19 uses the middle window of 0 to 75 degrees and
                    // fills slot stage + 1. The break keeps the lowest matching index.
                    if(phaseTimer == 19) {
                        playSe("se3");
                        for(int i = 2; i < 5; i++)
                            if(tileAngles[i] >= 0F && tileAngles[i] < 75F && tileKind[i] != 0) {
                                slotKind[stage + 1] = tileKind[i];
                                slotX[stage + 1] = sceneX - slotOffsetX;
                                slotY[stage + 1] = sceneY - slotOffsetY;
                                tileKind[i] = 0;
                                flashTimer[stage + 1] = 8;
                                effectTimer[1] = 20;
                                effectX[1] = tileX[i];
                                effectY[1] = tileY[i];
                                break;
                            }

                    } else
                    if(phaseTimer == 40) {
                        velX = initVelX;
                        velY = initVelY;
                        homeX = homeBaseX;
                        homeY = homeBaseY;
                        sceneX = sceneBaseX;
                        sceneY = sceneBaseY;
                    }
                    phaseTimer++;
                    // Judging at frame 44 checks both new slots in order. A miss on the first
                    // queues two drop rounds so both slots are emptied. A miss on the second
                    // queues one. Two matches set multiplier 2, and reaching stage 3 scores the
                    // order.
                    if(phaseTimer == 44) {
                        phaseTimer = 0;
                        state = 0;
                        if(slotKind[stage] != targetKind[stage] && slotKind[stage] != 25) {
                            state = 5;
                            pendingDrops = 2;
                        } else {
                            stage++;
                            if(slotKind[stage] != targetKind[stage] && slotKind[stage] != 25) {
                                state = 5;
                                pendingDrops = 1;
                            } else {
                                stage++;
                                multiplier = 2;
                                if(stage == 3) {
                                    if(slotKind[0] == 25)
                                        bonus++;
                                    if(slotKind[1] == 25)
                                        bonus++;
                                    if(slotKind[2] == 25)
                                        bonus++;
                                    if(bonus == 3)
                                        bonus = 5;
                                    if(bonus == 2)
                                        bonus = 3;
                                    state = 4;
                                    playSe("se4");
                                    stage = 0;
                                }
                            }
                        }
                    }
                }
                // state 3: grab from all three rings
                if(state == 3) {
                    // The same out and back timing as state 2. Here slot 0 starts easing after
                    // frame 12 and slot 1 after frame 16, and both snap into place at frame 21.
                    if(phaseTimer < 20) {
                        homeX -= velX;
                        homeY -= velX;
                        if(phaseTimer < 12) {
                            sceneX -= velY;
                            sceneY -= velY;
                            for(int i = 0; i < stage; i++) {
                                slotX[i] -= velY;
                                slotY[i] -= velY;
                            }

                            velY += accelStep;
                        } else {
                            sceneX -= velX;
                            sceneY -= velX;
                            for(int i = 0; i < stage; i++) {
                                slotX[i] -= velX;
                                slotY[i] -= velX;
                            }

                        }
                        if(phaseTimer > 12) {
                            slotX[0] -= velX;
                            slotY[0] -= velX;
                            slotX[0] += (float)(20 - (phaseTimer - 10));
                            slotY[0] += (float)(20 - (phaseTimer - 10));
                        }
                        if(phaseTimer > 16) {
                            slotX[1] -= velX;
                            slotY[1] -= velX;
                            slotX[1] += (float)(20 - (phaseTimer - 10));
                            slotY[1] += (float)(20 - (phaseTimer - 10));
                        }
                        velX += accel;
                    } else if(phaseTimer < 40) {
                        velX -= accel;
                        homeX += velX;
                        homeY += velX;
                        if(phaseTimer < 28) {
                            sceneX += velX;
                            sceneY += velX;
                            for(int i = 0; i < 3; i++) {
                                slotX[i] += velX;
                                slotY[i] += velX;
                            }

                        } else {
                            velY -= accelStep;
                            sceneX += velY;
                            sceneY += velY;
                            for(int i = 0; i < 3; i++) {
                                slotX[i] += velY;
                                slotY[i] += velY;
                            }

                        }
                        if(phaseTimer < 21) {
                            slotX[0] += (float)(20 - (phaseTimer - 10));
                            slotY[0] += (float)(20 - (phaseTimer - 10));

                            slotX[1] += (float)(20 - (phaseTimer - 10));
                            slotY[1] += (float)(20 - (phaseTimer - 10));
                        } else if(phaseTimer == 21) {
                            slotX[0] = (sceneX - slotOffsetX) + 160F;
                            slotY[0] = (sceneY - slotOffsetY) + 148F;
                            slotX[1] = (sceneX - slotOffsetX) + 80F;
                            slotY[1] = (sceneY - slotOffsetY) + panelStep;
                        }
                    } else
                    if(phaseTimer == 40) {
                        velX = initVelX;
                        velY = initVelY;
                        homeX = homeBaseX;
                        homeY = homeBaseY;
                        sceneX = sceneBaseX;
                        sceneY = sceneBaseY;
                    }
                    // Three grabs, one per ring, at frames 12, 16 and 20, always into slots 0, 1
                    // and 2. This state is only entered at stage 0.
                    if(phaseTimer == 12) {
                        playSe("se3");
                        for(int i = 5; i < tileKind.length; i++)
                            if(tileAngles[i] >= 20F && tileAngles[i] < 60F && tileKind[i] != 0) {
                                slotKind[0] = tileKind[i];
                                slotX[0] = sceneX - slotOffsetX;
                                slotY[0] = sceneY - slotOffsetY;
                                tileKind[i] = 0;
                                flashTimer[0] = 8;
                                effectTimer[0] = 20;
                                effectX[0] = tileX[i];
                                effectY[0] = tileY[i];
                            }

                    }
                    if(phaseTimer == 16) {
                        playSe("se3");
                        for(int i = 2; i < 5; i++)
                            if(tileAngles[i] >= 0F && tileAngles[i] < 75F && tileKind[i] != 0) {
                                slotKind[1] = tileKind[i];
                                slotX[1] = sceneX - slotOffsetX;
                                slotY[1] = sceneY - slotOffsetY;
                                tileKind[i] = 0;
                                flashTimer[1] = 8;
                                effectTimer[1] = 20;
                                effectX[1] = tileX[i];
                                effectY[1] = tileY[i];
                                break;
                            }

                    }
                    // The inner window is the widest, -45 to 105 degrees. Like the outer loop it
                    // has no break, so the later of two matching inner tiles wins.
                    if(phaseTimer == 20) {
                        playSe("se3");
                        for(int i = 0; i < 2; i++)
                            if(tileAngles[i] >= -45F && tileAngles[i] < 105F && tileKind[i] != 0) {
                                slotKind[2] = tileKind[i];
                                slotX[2] = sceneX - slotOffsetX;
                                slotY[2] = sceneY - slotOffsetY;
                                tileKind[i] = 0;
                                flashTimer[2] = 8;
                                effectTimer[2] = 20;
                                effectX[2] = tileX[i];
                                effectY[2] = tileY[i];
                            }

                    }
                    phaseTimer++;
                    if(phaseTimer == 44) {
                        phaseTimer = 0;
                        state = 0;
                        // Slots are judged 0, 1, 2. The first miss queues drops for that slot and
                        // every slot above it (pendingDrops 3, 2 or 1).
                        if(slotKind[stage] != targetKind[stage] && slotKind[stage] != 25) {
                            state = 5;
                            pendingDrops = 3;
                        } else {
                            stage++;
                            if(slotKind[stage] != targetKind[stage] && slotKind[stage] != 25) {
                                state = 5;
                                pendingDrops = 2;
                            } else {
                                stage++;
                                multiplier = 2;
                                if(slotKind[stage] != targetKind[stage] && slotKind[stage] != 25) {
                                    state = 5;
                                    pendingDrops = 1;
                                } else {
                                    if(slotKind[0] == 25)
                                        bonus++;
                                    if(slotKind[1] == 25)
                                        bonus++;
                                    if(slotKind[2] == 25)
                                        bonus++;
                                    // A full three-tile grab of wildcards weighs 10 instead of the
                                    // 5 used by the other states. Two wildcards still weigh 3.
                                    if(bonus == 3)
                                        bonus = 10;
                                    if(bonus == 2)
                                        bonus = 3;
                                    stage = 0;
                                    multiplier = 3;
                                    state = 4;
                                    playSe("se5");
                                }
                            }
                        }
                    }
                }
                // state 4: order completed, score it
                if(state == 4) {
                    // Frames 0 to 19 lift the stack and character by a growing velX. Frame 20 does
                    // nothing, and frame 21 scores.
                    if(phaseTimer < 20) {
                        sceneY -= velX;
                        homeY -= velX;
                        slotY[0] -= velX;
                        slotY[1] -= velX;
                        slotY[2] -= velX;
                        velX += accel;
                    } else if(phaseTimer == 21) {
                        count++;
                        if(count > 999)
                            count = 999;
                        // The time term is timeLeft * multiplier * 100 / maxTime, doubled once
                        // count reaches 100, plus 50 for each multiplier step. For example, with
                        // timeLeft 480, multiplier 2 and count below 100: 100 + 100 = 200. With
                        // count 120 the same order gives 200 + 100 = 300.
                        if(count >= 100) {
                            totalScore = (int)(totalScore + ((timeLeft * multiplier * 100F) / maxTime * 2.0F + ((multiplier - 1) * 50 + 50)));
                        } else {
                            totalScore = (int)(totalScore + ((timeLeft * multiplier * 100F) / maxTime + ((multiplier - 1) * 50 + 50)));
                        }
                        // Flat customer bonus added on top, then 1000 for each point of wildcard
                        // weight.
                        if(kindRoll == 0)
                            totalScore += 300;
                        if(kindRoll == 1)
                            totalScore += 200;
                        if(kindRoll == 2)
                            totalScore += 100;
                        totalScore += bonus * 1000;
                        if(totalScore > 99999999)
                            totalScore = 9999999;
                        // Reaching the goal refills the bar to 960, adds to the streak that drives
                        // decay, and starts the 64-frame banner that rolls the next customer.
                        // Other orders add 128 time, or 256 with multiplier 3, capped at 960.
                        if(count == goal) {
                            flashCountdown = 64;
                            streak += 1.0F;
                            timeLeft = 960F;
                        } else {
                            if(multiplier == 1)
                                timeLeft += 128F;
                            if(multiplier == 2)
                                timeLeft += 128F;
                            if(multiplier == 3)
                                timeLeft += 256F;
                            if(timeLeft > 960F)
                                timeLeft = 960F;
                        }
                    }
                    // A goal order holds the lift 16 frames longer, 48 instead of 32, which leaves
                    // room for the banner to start.
                    int endFrame = 32;
                    if(count == goal)
                        endFrame = 48;
                    // At the top of the lift the stack is emptied and a new order is rolled. After
                    // that the stack sinks back with a decreasing velX.
                    if(phaseTimer == endFrame) {
                        slotKind[0] = 0;
                        slotKind[1] = 0;
                        slotKind[2] = 0;
                        for(int i = 0; i < 3; i++) {
                            targetKind[i] = RandomUtil.randomInt(16, 23);
                            targetAlt[i] = targetKind[i] + 10;
                        }

                    } else if(phaseTimer > endFrame) {
                        velX -= accel;
                        sceneY += velX;
                        homeY += velX;
                    }
                    phaseTimer++;
                    // Once the sequence ends, a three-tile order extends combo and any other order
                    // breaks it. Everything the order changed is then restored, including
                    // multiplier and bonus.
                    if(phaseTimer == endFrame + 20) {
                        if(multiplier == 3) {
                            combo++;
                            if(combo > bestCombo)
                                bestCombo = combo;
                        } else {
                            combo = 0;
                        }
                        multiplier = 1;
                        bonus = 0;
                        phaseTimer = 0;
                        state = 0;
                        homeX = homeBaseX;
                        homeY = homeBaseY;
                        sceneX = sceneBaseX;
                        sceneY = sceneBaseY;
                        velX = initVelX;
                        velY = initVelY;
                        // Combo values 5, 11, 17 and so on start the wildcard rain, or restart its
                        // count of 20 if it is already running.
                        if(combo % 6 == 5) {
                            if(bonusMode == 0) {
                                bonusMode = 1;
                                bonusCount = 0;
                                playSe("se_kin");
                            } else {
                                bonusCount = 0;
                                playSe("se_kin");
                            }
                        }
                        System.gc();
                    }
                }
                // state 5: wrong tile, shake and drop it
                if(state == 5) {
                    if(phaseTimer == 0) {
                        // The failing slot is (stage + pendingDrops) - 1. If a three-slot grab
                        // fails at slot 0, stage is 0 and pendingDrops is 3, so successive rounds
                        // drop slots 2, 1 and then 0, one per 40-frame round. Slots below stage
                        // stay filled.
                        hitTimer[(stage + pendingDrops) - 1] = 24;
                        // An empty failing slot needs no shake, so jumping to frame 39 lets the
                        // round end on the next increment.
                        if(slotKind[(stage + pendingDrops) - 1] == 0)
                            phaseTimer = 39;
                    }
                    // Frames 0 to 11 pull the stack out as a grab would, carrying the slots up to
                    // the failing one.
                    if(phaseTimer < 12) {
                        velX += accel;
                        velY += accelStep;
                        sceneX -= velY;
                        sceneY -= velY;
                        homeX -= velX;
                        homeY -= velX;
                        for(int i = 0; i < stage + pendingDrops; i++) {
                            slotX[i] -= velY;
                            slotY[i] -= velY;
                        }

                    } else if(phaseTimer >= 28) {
                        if(phaseTimer == 28) {
                            playSe("se6");
                            sceneX += velY;
                            sceneY += velY;
                            homeX += velX;
                            homeY += velX;
                            slotKind[(stage + pendingDrops) - 1] = 0;
                            for(int i = 0; i < stage + pendingDrops; i++) {
                                slotX[i] += velY;
                                slotY[i] += velY;
                            }

                            velX -= accel;
                            velY -= accelStep;
                        } else {
                            sceneX += velY;
                            sceneY += velY;
                            homeX += velX;
                            homeY += velX;
                            for(int i = 0; i < stage + pendingDrops; i++) {
                                slotX[i] += velY;
                                slotY[i] += velY;
                            }

                            velX -= accel;
                            velY -= accelStep;
                        }
                    } else {
                        // Frames 12 to 27 shake in four 4-frame steps of (+12, -12), (-12, +12),
                        // (+12, -12) and (-12, +12). They cancel out, so the shake adds no net
                        // offset. Until frame 23 the failing slot is also pulled back by the same
                        // easing amounts a grab pushes in.
                        float dx = 12F;
                        float dy = 12F;
                        if(phaseTimer < 16) {
                            dx = 12F;
                            dy = -12F;
                        } else if(phaseTimer < 20) {
                            dx = -12F;
                            dy = 12F;
                        } else if(phaseTimer < 24) {
                            dx = 12F;
                            dy = -12F;
                        } else if(phaseTimer < 28) {
                            dx = -12F;
                            dy = 12F;
                        }
                        sceneX += dx;
                        sceneY += dy;
                        homeX += dx;
                        homeY += dy;
                        for(int i = 0; i < stage + pendingDrops; i++) {
                            slotX[i] += dx;
                            slotY[i] += dy;
                            if(phaseTimer < 23 && i == (stage + pendingDrops) - 1) {
                                if(i == 0) {
                                    slotX[i] -= (float)(20 - (phaseTimer - 12));
                                    slotY[i] -= (float)(20 - (phaseTimer - 12));
                                }
                                if(i == 1) {
                                    slotX[i] -= (float)(20 - (phaseTimer - 12)) / 2.0F;
                                    slotY[i] -= (float)(20 - (phaseTimer - 12)) / 2.0F;
                                }
                            }
                        }

                    }
                    // Three spark bursts at fixed offsets from the stack, on frames 16, 20 and 24
                    // of the shake.
                    if(phaseTimer == 16) {
                        effectTimer[1] = 20;
                        effectX[1] = sceneX - 220F;
                        effectY[1] = sceneY - 80F;
                    }
                    if(phaseTimer == 20) {
                        effectTimer[0] = 20;
                        effectX[0] = sceneX - 60F;
                        effectY[0] = sceneY - 200F;
                    }
                    if(phaseTimer == 24) {
                        effectTimer[2] = 20;
                        effectX[2] = sceneX - 320F;
                        effectY[2] = sceneY - 100F;
                    }
                    phaseTimer++;
                    // Each 40-frame round removes one slot. Play resumes and the combo breaks only
                    // after the last queued round.
                    if(phaseTimer == 40) {
                        pendingDrops--;
                        if(pendingDrops == 0) {
                            state = 0;
                            combo = 0;
                        }
                        phaseTimer = 0;
                        homeX = homeBaseX;
                        homeY = homeBaseY;
                        sceneX = sceneBaseX;
                        sceneY = sceneBaseY;
                        velX = initVelX;
                        velY = initVelY;
                        // Restacks the slots below stage that kept their tiles. Stage is at most 2
                        // here, so only slots 0 and 1 can need it.
                        for(int i = 0; i < stage; i++) {
                            slotX[i] = (sceneX - slotOffsetX) + (2 - i) * 80;
                            if(i == 0)
                                slotY[i] = (sceneY - slotOffsetY) + 2 * panelStep;
                            else
                            if(i == 1)
                                slotY[i] = (sceneY - slotOffsetY) + 1 * panelStep;
                        }

                    }
                }
                // Banner countdown. From 64 to 55, alpha rises by 25 a frame. At 54 the next
                // customer is rolled. From 24 to 15 alpha falls by 25, from 255 to 5, and 14 sets
                // it to 0.
                if(flashCountdown > 0) {
                    if(flashCountdown > 54) {
                        alpha += 25;
                    } else if(flashCountdown == 54) {
                        // pick the next customer and derive the time decay and order goal
                        kindRoll = RandomUtil.randomInt(3);
                        // Decay only moves once the streak is above 2. It follows the tiers below
                        // and from 25 on cycles on streak mod 6. kindRoll 0 or 2 adds 0.2 and 1
                        // subtracts 0.2. For example, a streak of 5 with kindRoll 1 gives 1.2 -
                        // 0.2 = 1.0 per frame.
                        if(streak > 2.0F) {
                            if(streak < 4F)
                                decay = 1.0F;
                            else
                            if(streak < 8F)
                                decay = 1.2F;
                            else
                            if(streak < 10F)
                                decay = 1.3F;
                            else
                            if(streak < 12F)
                                decay = 1.4F;
                            else
                            if(streak < 15F)
                                decay = 1.5F;
                            else
                            if(streak < 18F)
                                decay = 1.0F;
                            else
                            if(streak < 20F)
                                decay = 1.2F;
                            else
                            if(streak < 25F)
                                decay = 1.5F;
                            else
                            if(streak % 6F == 0.0F)
                                decay = 1.2F;
                            else
                            if(streak % 6F < 3F)
                                decay = 1.8F;
                            else
                                decay = 1.5F;
                            if(kindRoll == 0 || kindRoll == 2)
                                decay += 0.2F;
                            else
                            if(kindRoll == 1)
                                decay -= 0.2F;
                        }
                        // Extra orders above the base step grow with count. For example, at count
                        // 40: high = 10 / 5 + 5 = 7 and low = 2, so extra is
                        // RandomUtil.randomInt(2, 7). Up to count 10, extra stays 0.
                        int low = 0;
                        int extra = 0;
                        if(count > 10) {
                            int high;
                            if(count < 30) {
                                high = count / 10;
                            } else
                            if(count < 50) {
                                high = (count - 30) / 5 + 5;
                                low = high - 5;
                            } else
                            if(count < 100) {
                                high = (count - 50) / 10 + 10;
                                low = high - 10;
                            } else {
                                low = 10;
                                high = (count - 100) / 10 + 15;
                            }
                            extra = RandomUtil.randomInt(low, high);
                            if(extra < 0)
                                extra = 0;
                        }
                        // Base steps are 4, 3 and 2 orders for kindRoll 0, 1 and 2, added to the
                        // current count.
                        if(kindRoll == 0)
                            nextGoal = count + 4 + extra;
                        if(kindRoll == 1)
                            nextGoal = count + 3 + extra;
                        if(kindRoll == 2)
                            nextGoal = count + 2 + extra;
                        if(kindRoll == 3)
                            nextGoal = extra + (count + 2);
                        Log2.logVerbose((new StringBuilder()).append("kaoT ::: ").append(kindRoll).toString());
                        Log2.logVerbose((new StringBuilder()).append("nextSub ::: ").append(nextGoal).toString());
                        alpha = 255;
                    } else if(flashCountdown < 25 && flashCountdown > 14) {
                        alpha -= 25;
                    } else if(flashCountdown == 14) {
                        alpha = 0;
                    }
                    flashCountdown--;
                    // The new goal only takes effect when the countdown ends, so the
                    // remaining-orders display shows 0 while the banner runs.
                    if(flashCountdown == 0)
                        goal = nextGoal;
                } else
                if(state != 4)
                    timeLeft -= decay;
                for(int i = 0; i < 3; i++) {
                    if(effectTimer[i] > 0)
                        effectTimer[i]--;
                    if(flashTimer[i] > 0)
                        flashTimer[i]--;
                    if(hitTimer[i] > 0)
                        hitTimer[i]--;
                }

                // The face icon is 40 + 5 * kindRoll plus a band from 0 to 4 set by the fifths of
                // maxTime. For example, timeLeft 500 is above 384 (2/5 of 960) but not above 576,
                // so kindRoll 1 gives 47.
                if(timeLeft > maxTime * 4F / 5F) {
                    if(kindRoll == 0)
                        iconIndex = 40;
                    if(kindRoll == 1)
                        iconIndex = 45;
                    if(kindRoll == 2)
                        iconIndex = 50;
                    if(kindRoll == 3)
                        iconIndex = 55;
                } else
                if(timeLeft > maxTime * 3F / 5F) {
                    if(kindRoll == 0)
                        iconIndex = 41;
                    if(kindRoll == 1)
                        iconIndex = 46;
                    if(kindRoll == 2)
                        iconIndex = 51;
                } else
                if(timeLeft > maxTime * 2F / 5F) {
                    if(kindRoll == 3)
                        iconIndex = 56;
                    if(kindRoll == 0)
                        iconIndex = 42;
                    if(kindRoll == 1)
                        iconIndex = 47;
                    if(kindRoll == 2)
                        iconIndex = 52;
                    if(kindRoll == 3)
                        iconIndex = 57;
                } else
                if(timeLeft > maxTime / 5F) {
                    if(kindRoll == 0)
                        iconIndex = 43;
                    if(kindRoll == 1)
                        iconIndex = 48;
                    if(kindRoll == 2)
                        iconIndex = 53;
                    if(kindRoll == 3)
                        iconIndex = 58;
                } else {
                    if(kindRoll == 0)
                        iconIndex = 44;
                    if(kindRoll == 1)
                        iconIndex = 49;
                    if(kindRoll == 2)
                        iconIndex = 54;
                    if(kindRoll == 3)
                        iconIndex = 59;
                }
                // Rain counter: it counts 1 to 79, falls back to 60 on reaching 80, and keeps
                // cycling until 20 wildcards have spawned. It then jumps to 100 and runs out at
                // 121, when it is reset to 0.
                if(bonusMode > 0)
                    if(bonusMode < 80) {
                        bonusMode++;
                        if(bonusCount >= 20)
                            bonusMode = 100;
                        else
                        if(bonusMode == 80)
                            bonusMode = 60;
                    } else {
                        bonusMode++;
                        if(bonusMode > 120)
                            bonusMode = 0;
                    }
                // time is up: record high scores and go to the result screen
                if(timeLeft <= 0.0F) {
                    phaseTimer = 0;
                    multiplier = 1;
                    // Inserts the score before the first strictly lower entry and shifts the rest
                    // down, dropping the fifth. For example, [500, 400, 300, 200, 100] with 350
                    // becomes [500, 400, 350, 300, 200]. An equal score goes after the existing
                    // one.
                    for(int i = 0; i < 5; i++)
                        if(bestScores[i] < totalScore) {
                            for(int j = 3; j >= i; j--) {
                                bestScores[j + 1] = bestScores[j];
                                bestStages[j + 1] = bestStages[j];
                            }

                            bestScores[i] = totalScore;
                            bestStages[i] = count;
                            break;
                        }

                    // The combo still running at time-out counts toward the round's best before
                    // maxCombo is updated.
                    if(combo > bestCombo)
                        bestCombo = combo;
                    if(bestCombo > maxCombo)
                        maxCombo = bestCombo;
                    for(int i = 0; i < bestScores.length; i++) {
                        manager.putInt((new StringBuilder()).append("b").append(i + 1).toString(), bestScores[i]);
                        manager.putInt((new StringBuilder()).append("c").append(i + 1).toString(), bestStages[i]);
                    }

                    manager.putInt((new StringBuilder()).append("mc").append(1).toString(), maxCombo);
                    combo = 0;
                    stopAudio();
                    phase = 9;
                }
            }
            // The result screen counts phaseTimer up to 239 and then loops it back to 160. Its
            // frame-dependent drawing stays in its final state, and the buttons, which need a
            // count above 60, stay active.
            if(phase == 9) {
                if(phaseTimer == 0) {
                    stopAudio();
                    playSe("se_over1");
                }
                phaseTimer++;
                if(phaseTimer > 239)
                    phaseTimer = 160;
            }
            // spawn a particle in the first free slot from the cursor, wrapping once
            if(animTick % 36 == 0) {
                boolean spawned = false;
                for(int i = spawnCursor; i < particleActive.length; i++)
                    if(!particleActive[i]) {
                        particleActive[i] = true;
                        // Spawn positions are halved from the table, so each slot starts at the
                        // same point every time.
                        particleX[i] = spawnX[i] / 2F;
                        particleY[i] = spawnY[i] / 2F;
                        particleScaleX[i] = 0.1F;
                        particleScaleY[i] = 0.1F;
                        particleSpeed[i] = RandomUtil.randomInt(2);
                        particleFading[i] = false;
                        spawned = true;
                        spawnCursor = i;
                        break;
                    }

                if(!spawned) {
                    spawnCursor = 0;
                    for(int i = spawnCursor; i < particleActive.length; i++)
                        if(!particleActive[i]) {
                            particleActive[i] = true;
                            particleX[i] = spawnX[i] / 2F;
                            particleY[i] = spawnY[i] / 2F;
                            particleScaleX[i] = 0.1F;
                            particleScaleY[i] = 0.1F;
                            particleSpeed[i] = RandomUtil.randomInt(2);
                            particleFading[i] = false;
                            spawnCursor = i;
                            break;
                        }

                }
            }
            // Each particle rises 3, 2 or 1 units per frame depending on its speed and grows
            // toward full scale. Its alpha climbs by 4 - speed. Once above 128 it jumps to 255 and
            // falls at the same rate, and below 0 the particle is freed. At speed 0 that takes 33
            // frames in and 64 out.
            for(int i = 0; i < particleActive.length; i++)
                if(particleActive[i]) {
                    particleY[i] -= 3F - particleSpeed[i];
                    if(particleScaleX[i] < 1.0F)
                        particleScaleX[i] += 0.01F;
                    if(particleScaleY[i] < 1.0F)
                        particleScaleY[i] += 0.01F;
                    if(!particleFading[i]) {
                        particleAlpha[i] += 4F - particleSpeed[i];
                        if(particleAlpha[i] > 128) {
                            particleFading[i] = true;
                            particleAlpha[i] = 255;
                        }
                    } else {
                        particleAlpha[i] -= 4F - particleSpeed[i];
                        if(particleAlpha[i] < 0) {
                            particleFading[i] = false;
                            particleAlpha[i] = 0;
                            particleActive[i] = false;
                        }
                    }
                }

            // advanceTick is only reached on unpaused frames, so every animTick-based beat above
            // stops while paused.
            advanceTick();
        } else {
            stopAudio();
        }
        // Drawing happens on paused frames too, so the paused screen shows the last state.
        drawGame(renderer, textOverlay, glView, paused);
        return nextState;
    }

    @Override
    public void processEvent(InputEvent event, GLView view) {
        float x = event.getX();
        float y = event.getY();
        Log2.logVerbose((new StringBuilder()).append("[processEvent] X : ").append(x).toString());
        Log2.logVerbose((new StringBuilder()).append("[processEvent] Y : ").append(y).toString());
        // Events that the stop button handles go no further.
        if ((hasActionFlag(event, 1) && 
                onStopPressed(view, x, y) || 
                hasActionFlag(event, 2) && 
                onStopTouched(view, x, y))) {
            return;
        }
        // Grabs are only started from the idle play state, so input during a sequence, the intro
        // or the banner countdown's scoring is ignored. The banner itself does not block grabs.
        if(phase == 8 && state == 0) {
            // The sideways tolerance and minimum drag scale with the screen, while the area bounds
            // are compared against the raw event coordinates.
            float slop = ScreenInfo.getScaleX() * 80F;
            float minDrag = ScreenInfo.getScaleY() * 30F;
            int dragDirection = 0;
            if (hasActionFlag(event, 512) || hasActionFlag(event, 256)) {
                // A drag counts only when the start and current points both lie in the same
                // rectangle and the sideways travel stays under 80 scaled pixels. It must also
                // travel more than 30 scaled pixels vertically. Downward travel gives dragDirection
                // 1, upward gives 2.
                if(event.getStartX() < 720F && x < 720F && event.getStartY() > 218F && y > 218F && event.getStartY() < 1183F && y < 1183F && Math.abs(x - event.getStartX()) < slop) {
                    if(y > event.getStartY() && y - event.getStartY() > minDrag)
                        dragDirection = 1;
                    if(y < event.getStartY() && event.getStartY() - y > minDrag)
                        dragDirection = 2;
                }
            }
            // The downward drag is checked first. Once state is non-zero, the two later checks
            // require state 0 and do not override it.
            if(dragDirection == 1 && state == 0) {
                state = 1;
                phaseTimer = 0;
            }
            // An event with flag 2 inside the area picks a two-tile grab, or a single grab at
            // stage 2, where only one slot is left.
            if (hasActionFlag(event, 2) && 
                state == 0 && event.getStartX() < 720F && x < 720F && event.getStartY() > 218F && y > 218F && event.getStartY() < 1183F && y < 1183F) {
                if(stage == 2)
                    state = 1;
                else
                    state = 2;
                phaseTimer = 0;
            }
            // An upward drag grabs as many tiles as slots remain: three at stage 0, two at stage
            // 1, one at stage 2.
            if(dragDirection == 2 && state == 0) {
                if(stage == 0)
                    state = 3;
                else
                if(stage == 1)
                    state = 2;
                else
                    state = 1;
                phaseTimer = 0;
            }
        }
        if(phase == 9) {
            // Result buttons are 48-unit squares at x 150, y 660 and y 732, compared in scaled
            // coordinates.
            float sx = event.getX() * ScreenInfo.getScaleX();
            float sy = event.getY() * ScreenInfo.getScaleY();
            // Flag 1 records which button the point is over. A later event with flag 2 acts only
            // if it lands on the same button, and any flag 2 event clears the record.
            if (hasActionFlag(event, 1)) {
                 if(phaseTimer > 60) {
                    if(sx > 150F && sx < 150F + 48F && sy > 660F && sy < 660F + 48F)
                        pressedButton = 1;
                    if(sx > 150F && sx < 150F + 48F && sy > 660F + 72F && sy < 660F + 72F + 48F)
                        pressedButton = 2;
                }
            }
            if (hasActionFlag(event, 2)) {
                if(phaseTimer > 60) {
                    if(sx > 150F && sx < 150F + 48F && sy > 660F && sy < 660F + 48F && pressedButton == 1) {
                        stopAudio();
                        resetGame();
                        phase = 10;
                    }
                    if(sx > 150F && sx < 150F + 48F && sy > 660F + 72F && sy < 660F + 72F + 48F && pressedButton == 2) {
                        stopAudio();
                        nextState = 1;
                    }
                }
                pressedButton = 0;
            }
        }
    }

    /**
     * Acts only when stopPressed is already set and the scaled point falls in the 64-unit square
     * at the "stop" image's position. It then calls setStatus(104) and stops audio. The flag is
     * cleared in both cases.
     */
    @Override
    protected boolean onStopTouched(GLView glView, float x, float y) {
        boolean pressed = false;
        float rectX = glView.getImage("stop").getX();
        float rectY = glView.getImage("stop").getY();
        x = ScreenInfo.getScaleX() * x;
        y = ScreenInfo.getScaleY() * y;
        if(x > rectX && x < rectX + 64F && y > rectY && y < rectY + 64F && stopPressed) {
            stopPressed = false;
            setStatus(104);
            stopAudio();
            pressed = true;
        } else {
            stopPressed = false;
        }
        return pressed;
    }

    /**
     * Draws the frame in back-to-front order: background, sparks, tiles, particles, overlays,
     * order panel, stack, character, counters and the result or intro curtains. It only reads
     * state, except for the text and textX scratch fields.
     */
    public void drawGame(SpriteRenderer spriteRenderer, TextOverlayView textOverlay, GLView glView, boolean paused) {
        if(getPhase() == 8 || getPhase() == 9 || getPhase() == 10) {
            spriteRenderer.draw(glView.getImage("a1-5"));
            if(bonusMode > 0)
                spriteRenderer.draw(glView.getImage("a1-7"));
            // Three sprites per active burst. The frame of each alternates at a different rate
            // (every 4, 5 and 3 ticks) so they flicker out of step.
            for(int i = 0; i < effectTimer.length; i++)
                if(effectTimer[i] > 0) {
                    spriteRenderer.drawAtFrame(glView.getImage("a38"), 32F + (effectX[i] + (effectTimer[i] / 8) % 10 * 4), 32F + (effectY[i] + (effectTimer[i] / 8) % 10 * 4), (effectTimer[i] / 4) % 2 + 1, 0);
                    spriteRenderer.drawAtFrame(glView.getImage("a38"), 64F + (effectX[i] + (effectTimer[i] / 8) % 10 * 4), 48F + (effectY[i] + (effectTimer[i] / 8) % 10 * 4), (effectTimer[i] / 5) % 2 + 1, 0);
                    spriteRenderer.drawAtFrame(glView.getImage("a38"), 48F + (effectX[i] + (effectTimer[i] / 8) % 10 * 4), 64F + (effectY[i] + (effectTimer[i] / 8) % 10 * 4), (effectTimer[i] / 3) % 2 + 1, 0);
                }

            // draw tiles back to front, ordered by their y position
            float sortedY[] = new float[tileY.length];
            int order[] = new int[tileY.length];
            for(int i = 0; i < tileY.length; i++) {
                sortedY[i] = tileY[i];
                order[i] = i;
            }

            // Bubble sort on y that swaps only strictly smaller values, so tiles at equal height
            // keep index order. Lower y is drawn first, underneath.
            for(int i = 0; i < sortedY.length - 1; i++) {
                for(int j = sortedY.length - 1; j > i; j--)
                    if(sortedY[j] < sortedY[j - 1]) {
                        float swapY = sortedY[j];
                        sortedY[j] = sortedY[j - 1];
                        sortedY[j - 1] = swapY;
                        int swapIndex = order[j];
                        order[j] = order[j - 1];
                        order[j - 1] = swapIndex;
                    }

            }

            for(int i = 0; i < tileKind.length; i++)
                if(tileKind[order[i]] != 0) {
                    spriteRenderer.drawAtFrame(glView.getImage((new StringBuilder()).append("a").append(tileKind[order[i]]).toString()), tileX[order[i]], tileY[order[i]], tileAnim[order[i]], 0);
                    // Wildcards get sparkles at three offsets. Each tile's phase is shifted by 5
                    // ticks per index, so neighbouring wildcards do not sparkle together.
                    if(tileKind[order[i]] == 25) {
                        int frame = (animTick + order[i] * 5) / 5 % 10;
                        if(frame < 4)
                            spriteRenderer.drawAtFrame(glView.getImage("a72"), 24F + tileX[order[i]], 10F + tileY[order[i]], frame, 0);
                        if(frame > 4 && frame < 9)
                            spriteRenderer.drawAtFrame(glView.getImage("a72"), tileX[order[i]] + 90F, tileY[order[i]] - 20F, frame - 4, 0);
                        if(frame > 5)
                            spriteRenderer.drawAtFrame(glView.getImage("a72"), 126F + tileX[order[i]], 20F + tileY[order[i]], frame - 6, 0);
                    }
                }

            // During the rain each particle is drawn as three sparkles instead of its fading
            // sprite.
            for(int i = 0; i < particleActive.length; i++)
                if(particleActive[i])
                    if(bonusMode != 0) {
                        int frame = (animTick + i * 5) / 5 % 10;
                        if(frame < 4) {
                            spriteRenderer.drawAtFrame(glView.getImage("a72"), 256F + particleX[i], 512F + particleY[i], frame, 0);
                            spriteRenderer.drawAtFrame(glView.getImage("a72"), particleX[i], 128F + particleY[i], frame, 0);
                            spriteRenderer.drawAtFrame(glView.getImage("a72"), particleX[i] - 128F, 512F + particleY[i], frame, 0);
                        }
                        if(frame > 4 && frame < 9) {
                            spriteRenderer.drawAtFrame(glView.getImage("a72"), particleX[i] + 256F, particleY[i] + 512F, frame - 4, 0);
                            spriteRenderer.drawAtFrame(glView.getImage("a72"), particleX[i], particleY[i] + 128F, frame - 4, 0);
                            spriteRenderer.drawAtFrame(glView.getImage("a72"), particleX[i] - 128F, particleY[i] + 512F, frame - 4, 0);
                        }
                        if(frame > 5) {
                            spriteRenderer.drawAtFrame(glView.getImage("a72"), particleX[i] + 256F, particleY[i] + 512F, frame - 6, 0);
                            spriteRenderer.drawAtFrame(glView.getImage("a72"), particleX[i], particleY[i] + 128F, frame - 6, 0);
                            spriteRenderer.drawAtFrame(glView.getImage("a72"), particleX[i] - 128F, 512F + particleY[i], frame - 6, 0);
                        }
                    } else {
                        spriteRenderer.drawScaledAlpha(glView.getImage("a37"), 256F + particleX[i], 256F + particleY[i], particleScaleX[i], particleScaleY[i], particleAlpha[i]);
                    }

            spriteRenderer.draw(glView.getImage("a1-6"));
            if(getPhase() != 10)
                spriteRenderer.draw(glView.getImage((new StringBuilder()).append("a").append(iconIndex).toString()));
            // The banner and its bobbing sprite share alpha. The sprite's y steps between 86, 82
            // and 78 every 4 ticks.
            if(alpha != 0) {
                spriteRenderer.drawAtPixelsAlpha(glView.getImage("a1-8"), 306F, 42F, alpha);
                spriteRenderer.drawAtPixelsAlpha(glView.getImage("a4"), 336F, 86 - animTick / 4 % 3 * 4, alpha);
            }
            spriteRenderer.drawAlpha(glView.getImage("a37-2"), 198);
            spriteRenderer.draw(glView.getImage("a1-3"));
            spriteRenderer.draw(glView.getImage("a78-2"));
            // The bar sprite slides left as time runs out: x = 502 - ((960 - timeLeft) / 960) *
            // 464. That gives 502 when full, 270 at half, and 38 when empty.
            spriteRenderer.drawAtPixels(glView.getImage("a78-1"), 502F - ((960F - timeLeft) / 960F) * 464F, 7F);
            spriteRenderer.draw(glView.getImage("a77"));
            // Extra face animations play only once the banner is gone, chosen from the icon's band
            // (iconIndex mod 5) and from a few specific icons.
            if(getPhase() != 10) {
                if(alpha == 0) {
                    int slowFrame = animTick / 10 % 5;
                    int fastFrame = animTick / 3 % 5;
                    int midFrame = animTick / 5 % 5;
                    if(iconIndex % 5 == 4) {
                        if(fastFrame < 3)
                            spriteRenderer.drawAtPixelsFrame(glView.getImage("a66"), 298F, 34F, fastFrame, 0);
                        spriteRenderer.drawAtPixelsFrame(glView.getImage("a67"), 478F, 30F, midFrame, 0);
                    } else if(iconIndex % 5 > 2) {
                        spriteRenderer.drawAtPixelsFrame(glView.getImage("a66"), 298F, 34F, midFrame, 0);
                    }
                    if(iconIndex == 40 || iconIndex == 55 || iconIndex == 45) {
                        if(slowFrame < 4)
                            spriteRenderer.drawAtPixelsFrame(glView.getImage("a64"), 468F, 10F, slowFrame, 0);
                    } else 
                    if(iconIndex == 50 && slowFrame < 3)
                        spriteRenderer.drawAtPixelsFrame(glView.getImage("a65"), 440F, 4F, slowFrame, 0);
                }
            }
            // order panel: the three wanted tiles stacked with a small wobble
            if(getPhase() != 10 && flashCountdown == 0) {
                spriteRenderer.draw(glView.getImage("a1-4"));
                // For 6 of every 20 beats the panel shifts by 2, 0, -2, 2, 0, -2 units. Otherwise
                // it rests at 0.
                int wobbleTick = animTick / 5 % 20;
                int wobble;
                if(wobbleTick < 6)
                    wobble = (1 - wobbleTick % 3) * 2;
                else
                    wobble = 0;
                spriteRenderer.drawAtPixels(glView.getImage("a36"), wobble + 454, 278F);
                // The order is stacked with slot 2's target on top. Each lower row is pushed down
                // by the rowHeights entry of the row above it.
                spriteRenderer.drawAtPixels(glView.getImage((new StringBuilder()).append("a").append(targetAlt[2]).toString()), wobble + 330, 270F);
                spriteRenderer.drawAtPixels(glView.getImage((new StringBuilder()).append("a").append(targetAlt[1]).toString()), wobble + 330, 270F + rowHeights[targetAlt[2] - 26]);
                spriteRenderer.drawAtPixels(glView.getImage((new StringBuilder()).append("a").append(targetAlt[0]).toString()), wobble + 330, 270F + rowHeights[targetAlt[2] - 26] + rowHeights[targetAlt[1] - 26]);
            }
            // Slots are drawn 2, 1, 0 so slot 0, the bottom of the stack, is drawn last.
            spriteRenderer.drawAt(glView.getImage("a36-2"), sceneX, sceneY);
            if(slotKind[2] != 0)
                spriteRenderer.drawAt(glView.getImage((new StringBuilder()).append("a").append(slotKind[2]).toString()), slotX[2], slotY[2]);
            if(slotKind[1] != 0)
                spriteRenderer.drawAt(glView.getImage((new StringBuilder()).append("a").append(slotKind[1]).toString()), slotX[1], slotY[1]);
            if(slotKind[0] != 0)
                spriteRenderer.drawAt(glView.getImage((new StringBuilder()).append("a").append(slotKind[0]).toString()), slotX[0], slotY[0]);
            // While a three-tile order is scored, sparkles sweep over slots 2, 1 and 0 on a
            // 12-tick cycle (animTick mod 12), each starting a few frames after the previous one.
            if(multiplier == 3 && state == 4) {
                int frame = animTick * 5 / 5 % 12;
                if(frame < 4)
                    spriteRenderer.drawAtFrame(glView.getImage("a72"), frame * 12 + slotX[2], frame * 6 + slotY[2], frame, 0);
                else
                if(frame < 7)
                    spriteRenderer.drawAtFrame(glView.getImage("a72"), slotX[2] + frame * 12, slotY[2] + frame * 6, 6 - frame, 0);
                if(frame > 2) {
                    if(frame < 7)
                        spriteRenderer.drawAtFrame(glView.getImage("a72"), slotX[1] + frame * 12, slotY[1] + frame * 6, frame - 2, 0);
                    else
                    if(frame < 10)
                        spriteRenderer.drawAtFrame(glView.getImage("a72"), slotX[1] + frame * 12, slotY[1] + frame * 6, 9 - frame, 0);
                }
                if(frame > 4) {
                    if(frame < 9)
                        spriteRenderer.drawAtFrame(glView.getImage("a72"), frame * 12 + slotX[0], frame * 6 + slotY[0], frame - 2, 0);
                    else
                    if(frame < 12)
                        spriteRenderer.drawAtFrame(glView.getImage("a72"), frame * 12 + slotX[0], frame * 6 + slotY[0], 11 - frame, 0);
                }
            }
            // Two sprites mark a filled slot and two mark a judged slot. The hit sprites jitter by
            // 4 and 6 units every 4 ticks.
            for(int i = 0; i < flashTimer.length; i++) {
                if(flashTimer[i] > 0) {
                    spriteRenderer.drawAtFrameAlpha(glView.getImage("a39-2"), 116F + slotX[i], 12F + slotY[i], 2 - flashTimer[i] / 4, 0, 218);
                    spriteRenderer.drawAtFrameAlpha(glView.getImage("a39"), slotX[i] - 44F, 32F + slotY[i], flashTimer[i] / 4 + 1, 0, 218);
                }
                if(hitTimer[i] > 0) {
                    spriteRenderer.drawAtFrameAlpha(glView.getImage("a39-2"), 116F + (slotX[i] + 24F) + (hitTimer[i] / 4 % 2) * 4, 8F + slotY[i] - (hitTimer[i] / 4 % 2) * 6, 3 - hitTimer[i] / 4 % 3, 0, 128);
                    spriteRenderer.drawAtFrameAlpha(glView.getImage("a39"), (slotX[i] - 68F) - (hitTimer[i] / 4 % 2) * 4, 28F + slotY[i] + (hitTimer[i] / 4 % 2) * 6, hitTimer[i] / 4 % 3, 0, 128);
                }
            }

            // The character sprite changes during scoring and dropping, and dropping adds a second
            // sprite beside it.
            if(state == 4 || state == 5) {
                if(state == 5)
                    spriteRenderer.drawAtFrame(glView.getImage("a15"), 120F + homeX, homeY, animTick / 4 % 3, 0);
                spriteRenderer.drawAt(glView.getImage("a14"), homeX, homeY);
            } else {
                spriteRenderer.drawAt(glView.getImage("a13"), homeX, homeY);
            }
            // Remaining orders are drawn right to left. The sheet is read as column digit % 8 and
            // row digit / 8. For "12", the trailing sprite goes at 254, and the digits at 198 and
            // 142.
            text = Integer.toString(goal - count);
            textX = 164;
            spriteRenderer.draw(glView.getImage("a10"));
            textX = text.length() * 56 + 142;
            spriteRenderer.drawAtPixels(glView.getImage("a11"), textX, 110F);
            textX -= 56;
            for(int i = text.length() - 1; i >= 0; i--) {
                spriteRenderer.drawAtPixelsFrame(glView.getImage("a12"), textX, 64F, Integer.parseInt(text.substring(i, i + 1)) % 8, Integer.parseInt(text.substring(i, i + 1)) / 8);
                textX -= 56;
            }

            spriteRenderer.draw(glView.getImage("a1-1"));
            // Score and count are right-aligned at x 246 and 428, 30 units per digit.
            text = Integer.toString(totalScore);
            textX = 246;
            for(int i = text.length() - 1; i >= 0; i--) {
                spriteRenderer.drawAtPixelsFrame(glView.getImage("a9"), textX, 904F, Integer.parseInt(text.substring(i, i + 1)) % 8, Integer.parseInt(text.substring(i, i + 1)) / 8);
                textX -= 30;
            }

            text = Integer.toString(count);
            textX = 428;
            for(int i = text.length() - 1; i >= 0; i--) {
                spriteRenderer.drawAtPixelsFrame(glView.getImage("a9"), textX, 904F, Integer.parseInt(text.substring(i, i + 1)) % 8, Integer.parseInt(text.substring(i, i + 1)) / 8);
                textX -= 30;
            }

            // combo has not been incremented yet during scoring, so combo + 1 is the combo this
            // order will make. The counter only shows once a combo already exists.
            if(multiplier == 3 && state == 4) {
                float slideIn = phaseTimer < 20 ? (20 - phaseTimer) * 32 : 0.0F;
                float comboSlide = phaseTimer < 30 ? (30 - phaseTimer) * 24 : 0.0F;
                int frame = animTick % 6;
                if(frame == 4)
                    frame = 3;
                else if(frame == 5)
                    frame = 2;
                spriteRenderer.drawAtPixelsFrame(glView.getImage("a68"), 36F - slideIn, 602 - animTick / 2 % 3, 0, frame);
                if(combo != 0) {
                    text = Integer.toString(combo + 1);
                    float digitX = 440F - comboSlide;
                    spriteRenderer.drawAtPixels(glView.getImage("a70"), digitX, 746 - animTick / 2 % 3);
                    for(int i = text.length() - 1; i >= 0; i--) {
                        spriteRenderer.drawAtPixelsFrame(glView.getImage("a71"), digitX - 60F, 714 - animTick / 2 % 3, Integer.parseInt(text.substring(i, i + 1)) % 8, Integer.parseInt(text.substring(i, i + 1)) / 8);
                        digitX -= 52F;
                    }

                }
            }
            // The rain banner flies in from the right over ticks 1 to 19 (at 1: 540 - 4 + 122 =
            // 658; at 19: -98). It drifts from -98 to -22 over ticks 20 to 39 and leaves left at
            // 80 units per tick over ticks 40 to 59.
            if(bonusMode != 0)
                if(bonusMode < 20) {
                    spriteRenderer.drawAtPixelsFrame(glView.getImage("a69"), 540 - bonusMode * (bonusMode + 1) * 2 + 122, 160F, 0, bonusMode / 5 % 4);
                } else if(bonusMode < 40) {
                    spriteRenderer.drawAtPixelsFrame(glView.getImage("a69"), (bonusMode - 20) * 4 - 98, 160F, 0, bonusMode / 5 % 4);
                } else if(bonusMode < 60) {
                    spriteRenderer.drawAtPixelsFrame(glView.getImage("a69"), -98 - (bonusMode - 40) * 80, 160F, 0, bonusMode / 5 % 4);
                }
            // Result curtains close over 20 frames. The texts fade in over frames 18 to 20, the
            // count appears after 40, and the score and buttons appear after 60, matching the
            // frame at which processEvent starts accepting presses.
            if(phase == 9) {
                if(phaseTimer < 20) {
                    spriteRenderer.drawAtPixels(glView.getImage("a73-1"), 270F + (20 - phaseTimer) * 13.5F, 0.0F);
                    spriteRenderer.drawAtPixels(glView.getImage("a73-2"), -(20 - phaseTimer) * 13.5F, 0.0F);
                    spriteRenderer.drawAtPixelsFrame(glView.getImage("a74"), 4F, -(20 - phaseTimer) * 12.8F - 74F, 0, phaseTimer / 4 % 4);
                } else {
                    spriteRenderer.drawAtPixels(glView.getImage("a73-1"), 270F, 0.0F);
                    spriteRenderer.drawAtPixels(glView.getImage("a73-2"), 0.0F, 0.0F);
                    if(phaseTimer < 40)
                        spriteRenderer.drawAtPixelsFrame(glView.getImage("a74"), 0.0F, -74F, 0, phaseTimer / 4 % 4);
                    else
                        spriteRenderer.drawAtPixelsFrame(glView.getImage("a74"), 0.0F, -74F, 0, 0);
                }
                if(phaseTimer > 9) {
                    if(phaseTimer > 20) {
                        spriteRenderer.drawAtPixels(glView.getImage("h6"), 48F, 200F);
                        spriteRenderer.drawAtPixels(glView.getImage("h6-2"), 107F, 310F);
                    } else if(phaseTimer > 17) {
                        spriteRenderer.drawAtPixelsAlpha(glView.getImage("h6"), 48F, 200F, (phaseTimer - 17) * 64);
                        spriteRenderer.drawAtPixelsAlpha(glView.getImage("h6-2"), 107F, 310F, (phaseTimer - 17) * 64);
                    }
                    if(phaseTimer > 20)
                        spriteRenderer.drawAtPixelsFrame(glView.getImage("a6"), -8F, 280F, 0, phaseTimer / 4 % 4);
                    else if(phaseTimer > 17)
                        spriteRenderer.drawAtPixelsFrameAlpha(glView.getImage("a6"), -8F, 280F, 0, phaseTimer / 4 % 4, (phaseTimer - 17) * 64);
                    if(phaseTimer > 40) {
                        text = Integer.toString(count);
                        // Centres the digits on x 270: the rightmost starts (len - 1) * 24 right
                        // of it, using integer division, and each digit moves 48 left.
                        textX = (270 + ((text.length() - 1) * 48) / 2);
                        spriteRenderer.drawAtPixelsFrame(glView.getImage("b8"), textX, 468F, 1, 0);
                        textX -= 48;
                        for(int i = text.length() - 1; i >= 0; i--) {
                            spriteRenderer.drawAtPixelsFrame(glView.getImage("a76"), textX, 420F, Integer.parseInt(text.substring(i, i + 1)) % 8, Integer.parseInt(text.substring(i, i + 1)) / 8);
                            textX -= 48;
                        }

                    }
                    if(phaseTimer > 60) {
                        text = Integer.toString(totalScore);
                        textX = (270 + ((text.length() - 1) * 48) / 2);
                        spriteRenderer.drawAtPixelsFrame(glView.getImage("b8"), textX, 584F, 0, 0);
                        textX -= 48;
                        for(int i = text.length() - 1; i >= 0; i--) {
                            spriteRenderer.drawAtPixelsFrame(glView.getImage("a76"), textX, 536F, Integer.parseInt(text.substring(i, i + 1)) % 8, Integer.parseInt(text.substring(i, i + 1)) / 8);
                            textX -= 48;
                        }

                        spriteRenderer.drawAtPixels(glView.getImage("run"), 150F, 660F);
                        spriteRenderer.drawAtPixels(glView.getImage("return2"), 150F, 734F);
                        textOverlay.setColor(ThemeColors.highlight);
                        textOverlay.setFontSize(24.0F);
                        textOverlay.drawTextAt("\u30b2\u30fc\u30e0\u30ea\u30c8\u30e9\u30a4", 210F, 668F);
                        textOverlay.drawTextAt("\u30bf\u30a4\u30c8\u30eb\u3078\u623b\u308b", 210F, 742F);
                    }
                }
            }
        }
        // The stop button is drawn on every frame in every phase, above the game image.
        drawStopButton(spriteRenderer, glView);
        // The intro curtains open 20 units per frame. After frame 19 the top sprite also rises 10
        // units per frame.
        if(phase == 10) {
            spriteRenderer.drawAt(glView.getImage("a73-1"), phaseTimer * 20 + 400, 0.0F);
            spriteRenderer.drawAt(glView.getImage("a73-2"), -phaseTimer * 20, 0.0F);
            if(phaseTimer > 19) {
                spriteRenderer.drawAtPixelsFrame(glView.getImage("a74"), 0.0F, -(phaseTimer - 20) * 10 - 74, 0, phaseTimer / 4 % 4);
            } else {
                spriteRenderer.drawAtPixelsFrame(glView.getImage("a74"), 0.0F, -74F, 0, phaseTimer / 4 % 4);
            }
        }
    }
}
