/*
 * Runs a stacking-and-matching game as a single screen whose state code lives in currentScreen.
 * Each frame, update applies touch-driven picks, drains the time gauge, and moves pending stack
 * removals and per-slot timers forward; it then commits any transition queued in nextScreen and
 * calls drawScene, which paints the current state and changes no field. processEvent turns touches
 * into a selected slot and starts a single or pair pick by setting animState and pieceState.
 * startLevel and buildBoard fill pieceBag and the 12 slots, and moveBagToStacks moves kinds from
 * the bag into the four stacks. The high-score table is static and is read and written through the
 * KvStore passed to the constructor.
 */
package com.d3.oden.game;

import com.allelia.lib.color.ThemeColors;
import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.file.KvStore;
import com.allelia.lib.gl.InputEvent;
import com.allelia.lib.gl.GLView;
import com.allelia.lib.render.SpriteRenderer;
import com.allelia.lib.render.TextOverlayView;
import com.allelia.lib.sound.SoundManager;
import com.allelia.lib.util.Log2;
import com.allelia.lib.util.RandomUtil;

/**
 * One screen drives every state through currentScreen/nextScreen. 6 and 17 are stage intros lasting
 * 80 ticks, then 7 is play. 16 ends a stage and leads to 17 or bonus 9. 8 is time-up and leads to
 * results 10.
 */
public class StackScreen extends BaseScreen {
	/**
	 * Set to 1 on the first results-screen update, so frameIndex only starts cycling from the
	 * second update after applyTransition has zeroed it.
	 */
	private int titleReady;
	/**
	 * Set when cleared reaches 5 on a pair match. At tick 20 of stage end (state 16) it chooses
	 * bonus state 9 over intro 17, and it makes the star row blink; startLevel clears it.
	 */
	private boolean bonusReady;
	private boolean cancelled;
	/**
	 * Raised by update whenever no stack can take a pick. While set, play-screen touches cannot
	 * select a slot or start a single pick. Only startLevel and the end of a phase run clear it.
	 */
	private boolean locked;
	/**
	 * Boards built in this level. startLevel zeroes it after buildBoard has bumped it, and each
	 * mid-level rebuild at phase 11 adds one. When the board empties with placed equal to goal,
	 * the stage ends; goal - placed is drawn as boards left.
	 */
	private int placed;
	/**
	 * 0 during normal play. Any other value counts up one per play-screen tick and returns to 0
	 * after 64, and on any other screen it is cleared on the next update. Stage end fires at 10
	 * and a board rebuild at 11, the b1-4/a4 fades follow it, and the gauge drains only at 0. On
	 * the bonus screen a nonzero value requests leaving.
	 */
	private int phase;
	/**
	 * Zero-based stage number, drawn as stage + 1; the per-stage tables clamp it to index 9.
	 */
	private int stage;
	/**
	 * Counts down by one per tick while phase is 0, starting from 40. The banner drawn while it is
	 * positive depends on shakeMode.
	 */
	private int flashTimer;
	/**
	 * 0 after a missed pick (miss banner), 1 after moveBagToStacks fills an empty stack (b82
	 * animation).
	 */
	private int shakeMode;
	/**
	 * How many leading entries of pieceIds may be rolled this level, taken from typeCounts in
	 * startLevel.
	 */
	private int pieceTypes;
	/**
	 * Distinct kinds buildBoard puts into the bag. It can exceed the four stacks, so extra kinds
	 * wait in pieceBag until a stack empties.
	 */
	private int maxStacks;
	/**
	 * Pieces matched over the whole run: +1 for a single, +2 for a pair. Shown on results and
	 * stored with a high score.
	 */
	private int totalCount;
	/**
	 * Pair matches over the whole run; only a retry from results resets it. At time-up it is
	 * compared with bestCombo.
	 */
	private int comboCount;
	/**
	 * Best comboCount ever, persisted under key "mc2".
	 */
	private int bestCombo;
	/**
	 * Pair matches minus misses, never below 0. Reaching 5 sets bonusReady. Entering the bonus and
	 * retrying reset it; it also sets how many stars are filled.
	 */
	private int cleared;
	/**
	 * Run score. Play-screen additions are capped at 99999999.
	 */
	private int score;
	/**
	 * Boards to clear before the stage ends, from goals in startLevel.
	 */
	private int goal;
	/**
	 * Gauge value a board starts with, and the denominator of gaugePercent in drawScene.
	 */
	private int timeLimit;

	/**
	 * Time left. It drops by 1 each play tick while phase is 0 and rises 50 per single match and
	 * 200 per pair, capped at 960. It only ever holds whole numbers, so the exact == 0 test in
	 * update detects time-up. buildBoard refills it to timeLimit on every board.
	 */
	private float gauge;

	/**
	 * Slot 0..11 under the cursor; picks, lid drawing and scoring all act on this slot.
	 */
	private int selectedSlot;
	/**
	 * Picks the baseTimes/timeSteps entry and the face image block b(47 + variant*5 ..).
	 * buildBoard rerolls it until it differs from the previous board's value.
	 */
	private int variant;
	/**
	 * Pick animation state. 0 is idle and -1 means a miss is playing out. In play, 1 and 2 lift
	 * the lid for a single or pair pick and become 3 and 4 while it lowers before judging. In the
	 * bonus, 2 onward counts ticks of the pile drop.
	 */
	private int animState;

	/**
	 * Top-left of each slot's piece sprite, copied from baseX/baseY by startLevel; used both to
	 * draw and for touch hit boxes.
	 */
	private float pieceX[];
	private float pieceY[];
	/**
	 * Per-slot lifecycle. 0 idle, 1 picked, 2..9 single match rising, 50..64 pair match rising,
	 * 100..139 single miss blinking, 200..239 pair miss blinking. update advances it on the play
	 * screen and acts at 10, 65, 140 and 240.
	 */
	private int pieceState[];
	/**
	 * Per-kind offsets of the b96 sprite from a piece, x in row 0 and y in row 1, indexed by id -
	 * pieceIds[0]. The constructor divides this instance's copy by the screen scale once.
	 */
	private int labelOffsets[][] = { { 86, 90, 86, 86, 96, 86, 86, 90, 90, 88, 96, 102 },
			{ 136, 124, 128, 128, 132, 132, 132, 124, 120, 122, 132, 102 } };
	/**
	 * Ticks until the slot swaps currentPieces and nextPieces, reset to 80 plus a random amount.
	 * The last 36 ticks also change how the piece is drawn.
	 */
	private int pieceTimer[];
	/**
	 * Sprite column for each slot's idle animation; advancePieceAnim leaves a 0 untouched.
	 */
	private int animFrame[];
	/**
	 * Marks that the slot is between frame 2 and frame 3 in advancePieceAnim's cycle.
	 */
	private boolean blinking[];
	/**
	 * Kind id (a value from pieceIds) of the piece shown in each slot; single picks judge this
	 * one.
	 */
	private int currentPieces[];
	/**
	 * Second kind id per slot. It swaps with currentPieces on the timer, and a pair pick judges it
	 * together with currentPieces.
	 */
	private int nextPieces[];
	/**
	 * One row per rollable kind: {kind id, copies not yet moved to a stack}. moveBagToStacks
	 * zeroes a row once it moves it.
	 */
	private int[][] pieceBag;
	// per stack: piece id, count, pending removals, bounce tick
	private int stacks[][];
	/**
	 * Per-kind tally of matched and bonus pieces, indexed by id - pieceIds[0], each capped at
	 * 9999.
	 */
	private int pieceCounts[];
	/**
	 * Results button armed by a flag-1 event (1 retry, 2 title). A flag-2 event must land on the
	 * same button to act, and every flag-2 event clears it.
	 */
	private int buttonPressed;
	/**
	 * Bonus pile pieces still to drop; counts down from rowCount, one per 18-tick cycle.
	 */
	int remaining;
	/**
	 * Size of the bonus pile, rolled when the bonus lid finishes opening.
	 */
	int rowCount;
	/**
	 * -1 when no touch is held. On the play screen it holds the pressed slot; on the bonus screen
	 * 1 marks an armed press. -2 after a pair pick, so the following flag-2 event cannot also
	 * start a single pick.
	 */
	private int selectedIndex;
	/**
	 * Vertical offset added to the selected slot's lid and piece. It goes 0..64 in steps of 8
	 * while a lid lifts and lowers, and goes negative on the bonus screen as the pile scrolls up.
	 */
	float scrollY;
	/**
	 * Ticks since the bonus pile scrolled fully off the top; it gates each part of the summary and
	 * when touch may leave.
	 */
	private int holdTicks;
	int idleTicks;
	/**
	 * Top-left of the 12 slots: three rows of four at y 420, 582 and 744, with x shifted per row.
	 */
	private static final float baseX[] = { -54.0f, 124.0f, 302.0f, 480.0f,
			-62.0f, 118.0f, 298.0f, 478.0f, -86.0f, 108.0f, 302.0f, 496.0f };
	private static final float baseY[] = { 420.0f, 420.0f, 420.0f, 420.0f,
			582.0f, 582.0f, 582.0f, 582.0f, 744.0f, 744.0f, 744.0f, 744.0f };
	/**
	 * Cursor and lid anchor per slot, offset from baseX by 114; slot 5 gives 118 + 114 = 232.
	 */
	private static final float centerX[] = { baseX[0] + 114.0f,
			baseX[1] + 114.0f, baseX[2] + 114.0f, baseX[3] + 114.0f,
			baseX[4] + 114.0f, baseX[5] + 114.0f, baseX[6] + 114.0f,
			baseX[7] + 114.0f, baseX[8] + 114.0f, baseX[9] + 114.0f,
			baseX[10] + 114.0f, baseX[11] + 114.0f };
	/**
	 * Anchor y per slot, 84 above baseY; slot 5 gives 582 - 84 = 498.
	 */
	private static final float centerY[] = { baseY[0] - 84.0f,
			baseY[1] - 84.0f, baseY[2] - 84.0f, baseY[3] - 84.0f,
			baseY[4] - 84.0f, baseY[5] - 84.0f, baseY[6] - 84.0f,
			baseY[7] - 84.0f, baseY[8] - 84.0f, baseY[9] - 84.0f,
			baseY[10] - 84.0f, baseY[11] - 84.0f };
	/**
	 * Two per-kind offsets, indexed by id - pieceIds[0]. pieceHeight subtracts both from 256 to
	 * get a pile step, and the pair drawing combines row 1 of the current kind with row 0 of the
	 * next kind.
	 */
	private static final int pieceOffsets[][] = {
			{ 44, 54, 52, 46, 40, 40, 44, 54, 40, 58, 36, 58, 40, 46, 54, 20 },
			{ 106, 110, 110, 108, 92, 114, 106, 110, 80, 110, 94, 114, 104,
					106, 110, 82 } };
	/**
	 * Top five scores, highest first. The array is static, so every instance shares it; the
	 * constructor loads it and time-up saves it.
	 */
	private static int[] highScores = new int[5];
	/**
	 * totalCount stored with each highScores entry, at the same index.
	 */
	private static int[] highScoreCounts = new int[5];
	/**
	 * Kind ids. id - pieceIds[0] indexes every per-kind table, and "b" + id is the kind's image
	 * key.
	 */
	private static final int[] pieceIds = { 29, 30, 31, 32, 33, 34, 35, 36, 37,
			38, 39, 40 };
	/**
	 * Points per kind, indexed by id - pieceIds[0].
	 */
	private static final int[] pieceScores = { 100, 100, 110, 110,
			120, 120, 130, 130, 130, 140, 150, 150, 400, 400, 500, 700, 800 };
	/**
	 * Pair multiplier in tenths per stage: 30 means the pair's two point values are summed and
	 * tripled.
	 */
	private static final int[] levelMultipliers = { 20, 20, 20, 30, 30, 30, 40,
			40, 40, 50, 50 };
	/**
	 * Cycles 0..19 on the results screen.
	 */
	private int frameIndex;
	/**
	 * Holds currentPieces during the timed swap with nextPieces.
	 */
	int swapTemp;
	/**
	 * State code that update and drawScene branch on.
	 */
	private byte currentScreen;
	/**
	 * Transition queued during update, or -1 for none; applyTransition commits it at the end of
	 * the tick.
	 */
	private byte nextScreen;
	/**
	 * Ticks since the last transition; animation timings and state timeouts read it.
	 */
	private int tick;
	/**
	 * One countdown per bonus pile piece, allocated when rowCount is rolled. A piece's score
	 * pop-up shows while its entry falls from 32 to 0.
	 */
	private int effectTimers[];

	/**
	 * Allocates per-slot arrays, loads the stored score table and best combo, then builds stage 0
	 * and enters intro state 6 directly, without going through applyTransition.
	 */
	public StackScreen(KvStore manager) {
		locked = false;
		selectedSlot = 0;
		currentPieces = new int[12];
		nextPieces = new int[12];
		pieceX = new float[12];
		pieceY = new float[12];
		pieceState = new int[12];
		pieceTimer = new int[12];
		stacks = new int[4][4];
		frameIndex = 0;
		variant = 0;
		pieceBag = null;
		titleReady = 0;
		bestCombo = 0;
		pieceCounts = new int[16];
		buttonPressed = 0;
		selectedIndex = -1;
		blinking = new boolean[12];
		animFrame = new int[12];
		holdTicks = 0;
		idleTicks = 0;
		scrollY = 0.0f;
		rowCount = 0;
		remaining = 0;
		this.manager = manager;
		// Keys "b6".."b10" and "c6".."c10" are the same ones update writes back at time-up.
		for (int i = 0; i < highScores.length; ++i) {
			highScores[i] = this.manager.getInt("b" + (i + 6));
			highScoreCounts[i] = this.manager.getInt("c" + (i + 6));
		}
		// Runs once per instance on its own labelOffsets copy, turning the stored values into
		// screen units.
		for (int i = 0; i < labelOffsets[0].length; ++i) {
			labelOffsets[0][i] = (int) (labelOffsets[0][i] / ScreenInfo.getScaleX());
			labelOffsets[1][i] = (int) (labelOffsets[1][i] / ScreenInfo.getScaleY());
		}
		this.bestCombo = this.manager.getInt("mc2");
		// update returns this value every frame until the results screen's title button sets it to
		// 1.
		super.nextState = 3;
		// currentScreen 6 makes the first frames play the stage intro for the level started below.
		this.currentScreen = 6;
		this.nextScreen = -1;
		this.tick = 0;
		// applyTransition never runs for the first state, so the first board is built here.
		this.startLevel();
	}

	/**
	 * Height of a pile of count pieces of the slot's kind: count times the step that pieceHeight
	 * computes, with the same per-kind adjustment. Kind 0 gives 256 - 44 - 106 - 16 + 10 = 100, so
	 * 7 pieces give 700 / scaleY. update and drawScene use it to tell when the whole bonus pile is
	 * above the top edge.
	 */
	private float pileHeight(final int slot, final int count) {
		float adjust = 0.0f;
		// Per-kind correction to the step. Each if compares with a different index, so at most one
		// applies; index 11 leaves it at 0.
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 0) {
			adjust = 10.0f;
		}
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 4) {
			adjust = -30.0f;
		}
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 5) {
			adjust = 10.0f;
		}
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 6) {
			adjust = -10.0f;
		}
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 9) {
			adjust = 10.0f;
		}
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 10) {
			adjust = -30.0f;
		}
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 8) {
			adjust = -30.0f;
		}
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 11) {
			adjust = 0.0f;
		}
		return count * (256 - StackScreen.pieceOffsets[0][this.currentPieces[slot] - StackScreen.pieceIds[0]] - StackScreen.pieceOffsets[1][this.currentPieces[slot]
				- StackScreen.pieceIds[0]] - 16 + adjust) / ScreenInfo.getScaleY();
	}

	/**
	 * Runs the entry side effects of nextScreen, then makes it current and zeroes tick. Because
	 * this comes last in update, the new state is drawn in the same frame with tick 0.
	 */
	private void applyTransition() {
		// Entering an intro or time-up silences all sounds first.
		if (this.nextScreen == 8 || this.nextScreen == 6 || this.nextScreen == 17) {
			SoundManager.getInstance().stopAll();
		}
		if (this.nextScreen == 6 || this.nextScreen == 17) {
			// Only a retry from results wipes the run totals. Stage end into 17 and bonus exit
			// into 6 keep score and stage.
			if (this.currentScreen == 10) {
				this.cleared = 0;
				this.score = 0;
				this.stage = 0;
				this.totalCount = 0;
				this.comboCount = 0;
			}
			// The stage has already been advanced by whichever code queued this transition, so the
			// new board uses the next stage's tables.
			this.startLevel();
		}
		if (this.nextScreen == 7) {
			this.playBgm("bgm2");
		}
		// The bonus reuses startLevel for fresh pieces at the current stage. cleared restarts the
		// star count and the cursor moves to slot 11.
		if (this.nextScreen == 9) {
			this.playSe("se_bonus");
			this.startLevel();
			this.cleared = 0;
			this.selectedSlot = 11;
			this.holdTicks = 0;
		}
		if (this.nextScreen == 8) {
			this.stopAudio();
			this.playSe("se_over2");
		}
		// Restarts the results frame cycle; titleReady 0 delays it one update.
		if (this.nextScreen == 10) {
			this.frameIndex = 0;
			this.titleReady = 0;
		}
		this.currentScreen = this.nextScreen;
		this.nextScreen = -1;
		this.tick = 0;
	}

	/**
	 * Rolls a random kind from the first pieceTypes ids into the slot's current or next piece.
	 * Either way it resets the slot's idle frame, blink flag, state and swap timer. It always
	 * returns false, and no caller reads the result.
	 */
	private boolean placePiece(final int slot, final boolean current) {
		if (current) {
			this.currentPieces[slot] = StackScreen.pieceIds[RandomUtil.randomInt(this.pieceTypes - 1)];
		} else {
			this.nextPieces[slot] = StackScreen.pieceIds[RandomUtil.randomInt(this.pieceTypes - 1)];
		}
		this.animFrame[slot] = RandomUtil.randomInt(1, 3);
		this.blinking[slot] = false;
		this.pieceState[slot] = 0;
		// Same 80-plus-random range used when a timed swap rearms the slot.
		this.pieceTimer[slot] = RandomUtil.randomInt(199) + 80;
		return false;
	}

	/**
	 * Idle frame cycle per slot, clocked by animTick. A frame 1 or 2 toggles every 10th tick, and
	 * the 1-to-2 step sets blinking. While blinking, frame 2 becomes 3 on the next 16th tick.
	 * Frame 3 rerolls a random frame 1..3 every 16th tick.
	 */
	private void advancePieceAnim(final int slot) {
		if (this.animFrame[slot] == 0) {
			return;
		}
		if (this.animFrame[slot] == 3 && !this.blinking[slot]) {
			if (this.animTick % 16 == 0) {
				this.animFrame[slot] = RandomUtil.randomInt(1, 3);
			}
		} else if (!this.blinking[slot]) {
			if (this.animTick % 10 == 0) {
				if (this.animFrame[slot] == 1) {
					this.blinking[slot] = true;
					this.animFrame[slot] = 2;
				} else if (this.animFrame[slot] == 2) {
					this.animFrame[slot] = 1;
				}
			}
		} else if (this.animTick % 16 == 0 && this.animFrame[slot] == 2) {
			this.animFrame[slot] = 3;
			this.blinking[slot] = false;
		}
	}

	/**
	 * Paints one frame for currentScreen in back-to-front layers, then the stop button, then intro
	 * and curtain overlays. It only reads state. paused hides the text prompts.
	 */
	private void drawScene(final SpriteRenderer spriteRenderer, final TextOverlayView textView, final GLView view, final boolean paused) {
		// Bonus screen: background, score, gauge bar, mascot, the 12 slots with the selected lid
		// and pile, stars, and the summary once the pile is gone.
		if (this.currentScreen == 9) {
			spriteRenderer.draw(view.getImage("b1-3"));
			spriteRenderer.draw(view.getImage("b1-4"));
			// Digits go right to left from x 191, 24 apart. Score 1234 puts 4 at 191 and 1 at 119.
			// The b9 sheet has 4 columns, so digit 6 is column 2, row 1.
			final String scoreText = Integer.toString(score);
			float digitX = 191.0f;
			for (int i = scoreText.length() - 1; i >= 0; --i) {
				spriteRenderer.drawAtPixelsFrame(view.getImage("b9"), digitX, 893.0f,
						Integer.parseInt(scoreText.substring(i, i + 1)) % 4,
						Integer.parseInt(scoreText.substring(i, i + 1)) / 4);
				digitX -= 24.0f;
			}
			spriteRenderer.draw(view.getImage("b84"));
			spriteRenderer.draw(view.getImage("a78-2"));
			// Bar x = 502 - (960 - gauge)/960 * 464: gauge 960 gives 502, 480 gives 270, 0 gives
			// 38.
			spriteRenderer.drawAtPixels(view.getImage("a78-1"),
					502.0f - (960.0f - this.gauge) / 960.0f * 464.0f, 7.0f);
			spriteRenderer.draw(view.getImage("a77"));
			// From tick 50 the drop-in mascot has finished and the prompt and bobbing mascot take
			// over.
			if (this.tick >= 50) {
				if (this.animState == 0) {
					// Prompt shows 15 of every 24 ticks, and only before a pick starts.
					if (this.tick % 24 < 15) {
						textView.setPaintColor(255, 0, 0);
						textView.setFontSize(24.0f);
						if (!paused) {
							textView.drawTextAtY("好きな具材をどれかひとつ選んでね", 278.0f);
						}
						textView.setFontSize(24.0f);
					}
				}
				// Steady for 8 of every 12 six-tick steps. In the others, y alternates between 0
				// and -4, since the negative modulo yields 0 or -1.
				if (this.tick / 6 % 12 < 8) {
					spriteRenderer.drawAtPixelsFrame(view.getImage("b83"),
							54.0f, 0.0f, 0, this.tick / 4 % 4);
				} else {
					spriteRenderer.drawAtPixelsFrame(view.getImage("b83"),
							54.0f, -this.tick / 6 % 12 % 2 * 4, 0,
							this.tick / 4 % 4);
				}
			}
			spriteRenderer.draw(view.getImage("b1-5"));
			// b1-6 and b1-7 go down before slots 4 and 8, so each row's overlay lies between that
			// row and the one before.
			for (int slot = 0; slot < 12; ++slot) {
				if (slot == 4) {
					spriteRenderer.draw(view.getImage("b1-6"));
				}
				if (slot == 8) {
					spriteRenderer.draw(view.getImage("b1-7"));
				}
				// Selected slot during the bonus pick: lid behind, the first falling piece or the
				// growing pile, then the lid front at the end of the slot.
				if (this.animState > 0 && slot == this.selectedSlot) {
					// The lid shows open frame 1 once scrollY reaches 56 or after state 2.
					if (this.animState < 2) {
						if (this.scrollY >= 56.0f) {
							spriteRenderer.drawAtFrame(
									view.getImage("b16"),
									StackScreen.centerX[this.selectedSlot],
									StackScreen.centerY[this.selectedSlot]
											+ this.scrollY, 1, 0);
						} else {
							spriteRenderer.drawAtFrame(
									view.getImage("b16"),
									StackScreen.centerX[this.selectedSlot],
									StackScreen.centerY[this.selectedSlot]
											+ this.scrollY, 0, 0);
						}
					} else {
						spriteRenderer.drawAtFrame(view.getImage("b16"),
								StackScreen.centerX[this.selectedSlot],
								StackScreen.centerY[this.selectedSlot]
										+ this.scrollY, 1, 0);
					}
					// States below 19 belong to the first piece's drop. From 19 on, each further
					// pile piece uses an 18-tick cycle keyed by (animState - 19) % 18.
					if (this.animState < 19) {
						if (this.animState < 2) {
							// tick % 20 plus a random roll under 3 happens only on a few ticks,
							// giving an occasional small jiggle.
							if (this.tick % 20
									+ RandomUtil.randomInt(19) < 3) {
								spriteRenderer.drawAtFrame(
										view.getImage("b"
												+ this.currentPieces[slot]),
										this.pieceX[slot], 2 * (this.tick / 6 % 3)
												+ this.pieceY[slot],
										this.animFrame[slot], 0);
							} else {
								spriteRenderer.drawAtFrame(
										view.getImage("b"
												+ this.currentPieces[slot]),
										this.pieceX[slot], this.pieceY[slot],
										this.animFrame[slot], 0);
							}
						} else if (this.animState < 5) {
							spriteRenderer.drawAtFrame(
									view.getImage("b" + this.currentPieces[slot]),
									this.pieceX[slot], this.pieceY[slot], 3, 0);
						} else if (this.animState < 7) {
							spriteRenderer.drawAtFrame(
									view.getImage("b" + this.currentPieces[slot]),
									this.pieceX[slot], this.pieceY[slot], 3, 0);
						} else if (this.animState < 9) {
							spriteRenderer.drawAtFrame(
									view.getImage("b" + this.currentPieces[slot]),
									this.pieceX[slot], this.pieceY[slot], 2, 0);
						} else if (this.animState < 11) {
							spriteRenderer.drawAtFrame(
									view.getImage("b" + this.currentPieces[slot]),
									this.pieceX[slot], this.pieceY[slot], 1, 0);
						} else {
							spriteRenderer.drawAt(view.getImage("b95"),
									this.pieceX[slot] + 96.0f,
									this.pieceY[slot] + 114.0f - this.tick / 8
											% 4);
							spriteRenderer.drawAtFrame(
									view.getImage("b"
											+ this.currentPieces[slot]),
									StackScreen.centerX[slot] + -56.0f,
									StackScreen.centerY[slot] + this.scrollY
											+ 52.0f, 0, 0);
							spriteRenderer.drawAtFrame(
									view.getImage("b96"),
									StackScreen.centerX[slot] + -56.0f
											+ this.labelOffsets[0][this.currentPieces[slot]
													- StackScreen.pieceIds[0]],
									StackScreen.centerY[slot] + this.scrollY
											+ 52.0f
											+ this.labelOffsets[1][this.currentPieces[slot]
													- StackScreen.pieceIds[0]],
									0, 0);
							spriteRenderer.drawAt(view.getImage("b95-2"),
									this.pieceX[slot] + 96.0f,
									this.pieceY[slot] + 114.0f - this.tick / 8
											% 4);
							// Kind index 11 places its two a38 marks 40 lower than every other
							// kind.
							if (this.currentPieces[slot]
									- StackScreen.pieceIds[0] == 11) {
								spriteRenderer
										.drawAtFrame(
												view.getImage("a38"),
												this.pieceX[slot]
														+ 58.0f
														+ this.labelOffsets[0][this.currentPieces[slot]
																- StackScreen.pieceIds[0]]
														- 32.0f
														- 10.0f,
												this.pieceY[slot]
														+ this.labelOffsets[1][this.currentPieces[slot]
																- StackScreen.pieceIds[0]]
														- 26.0f - 12.0f, 2, 0);
								spriteRenderer
										.drawAtFrame(
												view.getImage("a38"),
												this.pieceX[slot]
														+ 58.0f
														+ this.labelOffsets[0][this.currentPieces[slot]
																- StackScreen.pieceIds[0]]
														- 32.0f,
												this.pieceY[slot]
														+ this.labelOffsets[1][this.currentPieces[slot]
																- StackScreen.pieceIds[0]]
														- 26.0f, 2, 0);
							} else {
								spriteRenderer
										.drawAtFrame(
												view.getImage("a38"),
												this.pieceX[slot]
														+ 58.0f
														+ this.labelOffsets[0][this.currentPieces[slot]
																- StackScreen.pieceIds[0]]
														- 32.0f
														- 10.0f,
												this.pieceY[slot]
														+ this.labelOffsets[1][this.currentPieces[slot]
																- StackScreen.pieceIds[0]]
														- 66.0f - 12.0f, 2, 0);
								spriteRenderer
										.drawAtFrame(
												view.getImage("a38"),
												this.pieceX[slot]
														+ 58.0f
														+ this.labelOffsets[0][this.currentPieces[slot]
																- StackScreen.pieceIds[0]]
														- 32.0f,
												this.pieceY[slot]
														+ this.labelOffsets[1][this.currentPieces[slot]
																- StackScreen.pieceIds[0]]
														- 66.0f, 2, 0);
							}
						}
						// From state 5 the a39 pair plays frames by state band: 5-6, 7-10, then 11
						// on.
						if (this.animState > 4) {
							if (this.animState < 7) {
								spriteRenderer.drawAtFrameAlpha(
										view.getImage("a39-2"),
										168.0f + this.pieceX[slot],
										12.0f
												+ (this.pieceY[slot] + 52.0f), 3,
										0, 218);
								spriteRenderer.drawAtFrameAlpha(
										view.getImage("a39"),
										20.0f + this.pieceX[slot],
										12.0f
												+ (this.pieceY[slot] + 52.0f), 0,
										0, 218);
							} else if (this.animState < 11) {
								spriteRenderer.drawAtFrameAlpha(
										view.getImage("a39-2"),
										168.0f + this.pieceX[slot],
										12.0f
												+ (this.pieceY[slot] + 52.0f), 2,
										0, 218);
								spriteRenderer.drawAtFrameAlpha(
										view.getImage("a39"),
										20.0f + this.pieceX[slot],
										12.0f
												+ (this.pieceY[slot] + 52.0f), 1,
										0, 218);
							} else {
								spriteRenderer.drawAtFrameAlpha(
										view.getImage("a39-2"),
										168.0f + this.pieceX[slot],
										12.0f
												+ (this.pieceY[slot] + 52.0f), 1,
										0, 218);
								spriteRenderer.drawAtFrameAlpha(
										view.getImage("a39"),
										20.0f + this.pieceX[slot],
										12.0f
												+ (this.pieceY[slot] + 52.0f), 2,
										0, 218);
							}
						}
					} else {
						// The bowl only returns once the pile has finished dropping.
						if (this.remaining == 0) {
							spriteRenderer.drawAt(view.getImage("b95"),
									this.pieceX[slot] + 96.0f,
									this.pieceY[slot] + 114.0f - this.tick / 8
											% 4);
						}
						spriteRenderer.drawAtFrame(
								view.getImage("b" + this.currentPieces[slot]),
								StackScreen.centerX[slot] + -56.0f,
								StackScreen.centerY[slot] + this.scrollY + 52.0f,
								0, 0);
						spriteRenderer.drawAtFrame(
								view.getImage("b96"),
								StackScreen.centerX[slot]
										+ -56.0f
										+ this.labelOffsets[0][this.currentPieces[slot]
												- StackScreen.pieceIds[0]],
								StackScreen.centerY[slot] + this.scrollY + 52.0f
										+ this.labelOffsets[1][this.currentPieces[slot]
												- StackScreen.pieceIds[0]], 1,
								0);
						// Draws the pile from index rowCount - 1 down to remaining. Piece j sits
						// rowCount - j steps of pieceHeight below the lid base, and j == remaining
						// is the piece currently falling.
						for (int j = this.rowCount - 1; j >= this.remaining; --j) {
							if (this.remaining > 0) {
								if (j == this.remaining) {
									// First 6 ticks of a cycle show frames 3, 2, 1 at the slot;
									// after that the piece lands in its pile position with label
									// and marks.
									if ((this.animState - 19) % 18 < 2) {
										spriteRenderer.drawAtFrame(
												view.getImage("b"
														+ this.currentPieces[slot]),
												this.pieceX[slot],
												this.pieceY[slot], 3, 0);
									} else if ((this.animState - 19) % 18 < 4) {
										spriteRenderer.drawAtFrame(
												view.getImage("b"
														+ this.currentPieces[slot]),
												this.pieceX[slot],
												this.pieceY[slot], 2, 0);
									} else if ((this.animState - 19) % 18 < 6) {
										spriteRenderer.drawAtFrame(
												view.getImage("b"
														+ this.currentPieces[slot]),
												this.pieceX[slot],
												this.pieceY[slot], 1, 0);
									} else {
										spriteRenderer.drawAt(
												view.getImage("b95"),
												this.pieceX[slot] + 96.0f,
												this.pieceY[slot] + 114.0f
														- this.tick / 8 % 4);
										spriteRenderer
												.drawAtFrame(
														view.getImage("b"
																+ this.currentPieces[slot]),
														StackScreen.centerX[slot]
																+ -56.0f,
														StackScreen.centerY[slot]
																+ this.scrollY
																+ 52.0f
																+ this.pieceHeight(slot)
																* (this.rowCount - j),
														0, 0);
										// Index 1 is drawn without a b96 label.
										if (j != 1) {
											// Kinds 1, 4, 6, 8 and 10 switch their label to frame
											// 1 at cycle tick 11; the others switch at tick 9.
											if (this.currentPieces[slot]
													- StackScreen.pieceIds[0] == 1
													|| this.currentPieces[slot]
															- StackScreen.pieceIds[0] == 4
													|| this.currentPieces[slot]
															- StackScreen.pieceIds[0] == 6
													|| this.currentPieces[slot]
															- StackScreen.pieceIds[0] == 8
													|| this.currentPieces[slot]
															- StackScreen.pieceIds[0] == 10) {
												if ((this.animState - 19)
														% 18 < 11) {
													spriteRenderer.drawAtFrame(
															view.getImage("b96"),
															StackScreen.centerX[slot]
																	+ -56.0f
																	+ this.labelOffsets[0][this.currentPieces[slot]
																			- StackScreen.pieceIds[0]],
															StackScreen.centerY[slot]
																	+ this.scrollY
																	+ 52.0f
																	+ this.pieceHeight(slot)
																	* (this.rowCount - j)
																	+ this.labelOffsets[1][this.currentPieces[slot]
																			- StackScreen.pieceIds[0]],
															0, 0);
												} else {
													spriteRenderer.drawAtFrame(
															view.getImage("b96"),
															StackScreen.centerX[slot]
																	+ -56.0f
																	+ this.labelOffsets[0][this.currentPieces[slot]
																			- StackScreen.pieceIds[0]],
															StackScreen.centerY[slot]
																	+ this.scrollY
																	+ 52.0f
																	+ this.pieceHeight(slot)
																	* (this.rowCount - j)
																	+ this.labelOffsets[1][this.currentPieces[slot]
																			- StackScreen.pieceIds[0]],
															1, 0);
												}
											} else if ((this.animState - 19)
													% 18 < 9) {
												spriteRenderer.drawAtFrame(
														view.getImage("b96"),
														StackScreen.centerX[slot]
																+ -56.0f
																+ this.labelOffsets[0][this.currentPieces[slot]
																		- StackScreen.pieceIds[0]],
														StackScreen.centerY[slot]
																+ this.scrollY
																+ 52.0f
																+ this.pieceHeight(slot)
																* (this.rowCount - j)
																+ this.labelOffsets[1][this.currentPieces[slot]
																		- StackScreen.pieceIds[0]],
														0, 0);
											} else {
												spriteRenderer
														.drawAtFrame(
																view.getImage("b96"),
																StackScreen.centerX[slot]
																		+ -56.0f
																		+ this.labelOffsets[0][this.currentPieces[slot]
																				- StackScreen.pieceIds[0]],
																StackScreen.centerY[slot]
																		+ this.scrollY
																		+ 52.0f
																		+ this.pieceHeight(slot)
																		* (this.rowCount - j)
																		+ this.labelOffsets[1][this.currentPieces[slot]
																				- StackScreen.pieceIds[0]],
																1, 0);
											}
											spriteRenderer.drawAt(
													view.getImage("b95-2"),
													this.pieceX[slot] + 96.0f,
													this.pieceY[slot] + 114.0f
															- this.tick / 8 % 4);
											if (this.currentPieces[slot]
													- StackScreen.pieceIds[0] == 11) {
												spriteRenderer
														.drawAtFrame(
																view.getImage("a38"),
																this.pieceX[slot]
																		+ 58.0f
																		+ this.labelOffsets[0][this.currentPieces[slot]
																				- StackScreen.pieceIds[0]]
																		- 32.0f
																		- 8.0f,
																this.pieceY[slot]
																		+ this.labelOffsets[1][this.currentPieces[slot]
																				- StackScreen.pieceIds[0]]
																		- 40.0f
																		- 12.0f,
																2, 0);
												spriteRenderer
														.drawAtFrame(
																view.getImage("a38"),
																this.pieceX[slot]
																		+ 58.0f
																		+ this.labelOffsets[0][this.currentPieces[slot]
																				- StackScreen.pieceIds[0]]
																		- 32.0f,
																this.pieceY[slot]
																		+ this.labelOffsets[1][this.currentPieces[slot]
																				- StackScreen.pieceIds[0]]
																		- 40.0f,
																2, 0);
											} else {
												spriteRenderer
														.drawAtFrame(
																view.getImage("a38"),
																this.pieceX[slot]
																		+ 58.0f
																		+ this.labelOffsets[0][this.currentPieces[slot]
																				- StackScreen.pieceIds[0]]
																		- 32.0f
																		- 8.0f,
																this.pieceY[slot]
																		+ this.labelOffsets[1][this.currentPieces[slot]
																				- StackScreen.pieceIds[0]]
																		- 66.0f
																		- 12.0f,
																2, 0);
												spriteRenderer
														.drawAtFrame(
																view.getImage("a38"),
																this.pieceX[slot]
																		+ 58.0f
																		+ this.labelOffsets[0][this.currentPieces[slot]
																				- StackScreen.pieceIds[0]]
																		- 32.0f,
																this.pieceY[slot]
																		+ this.labelOffsets[1][this.currentPieces[slot]
																				- StackScreen.pieceIds[0]]
																		- 66.0f,
																2, 0);
											}
										}
									}
									// a39 frames follow the same 18-tick cycle: frames 3/0 until
									// tick 3, 2/1 until tick 9, then 1/2.
									if ((this.animState - 19) % 18 < 3) {
										spriteRenderer.drawAtFrameAlpha(
												view.getImage("a39-2"),
												168.0f + this.pieceX[slot],
												12.0f + (this.pieceY[slot] + 52.0f),
												3, 0, 218);
										spriteRenderer
												.drawAtFrameAlpha(
														view.getImage("a39"),
														20.0f + this.pieceX[slot],
														12.0f
																+ (this.pieceY[slot] + 52.0f),
														0, 0, 218);
									} else if ((this.animState - 19) % 18 < 9) {
										spriteRenderer.drawAtFrameAlpha(
												view.getImage("a39-2"),
												168.0f + this.pieceX[slot],
												12.0f + (this.pieceY[slot] + 52.0f),
												2, 0, 218);
										spriteRenderer
												.drawAtFrameAlpha(
														view.getImage("a39"),
														20.0f + this.pieceX[slot],
														12.0f
																+ (this.pieceY[slot] + 52.0f),
														1, 0, 218);
									} else {
										spriteRenderer.drawAtFrameAlpha(
												view.getImage("a39-2"),
												168.0f + this.pieceX[slot],
												12.0f + (this.pieceY[slot] + 52.0f),
												1, 0, 218);
										spriteRenderer
												.drawAtFrameAlpha(
														view.getImage("a39"),
														20.0f + this.pieceX[slot],
														12.0f
																+ (this.pieceY[slot] + 52.0f),
														2, 0, 218);
									}
								} else {
									spriteRenderer
											.drawAtFrame(
													view.getImage("b"
															+ this.currentPieces[slot]),
													StackScreen.centerX[slot]
															+ -56.0f,
													StackScreen.centerY[slot]
															+ this.scrollY
															+ 52.0f
															+ this.pieceHeight(slot)
															* (this.rowCount - j),
													0, 0);
									if (j != 1) {
										spriteRenderer
												.drawAtFrame(
														view.getImage("b96"),
														StackScreen.centerX[slot]
																+ -56.0f
																+ this.labelOffsets[0][this.currentPieces[slot]
																		- StackScreen.pieceIds[0]],
														StackScreen.centerY[slot]
																+ this.scrollY
																+ 52.0f
																+ this.pieceHeight(slot)
																* (this.rowCount - j)
																+ this.labelOffsets[1][this.currentPieces[slot]
																		- StackScreen.pieceIds[0]],
														1, 0);
									}
								}
							} else if (j != 0) {
								spriteRenderer.drawAtFrame(
										view.getImage("b"
												+ this.currentPieces[slot]),
										StackScreen.centerX[slot] + -56.0f,
										StackScreen.centerY[slot] + this.scrollY
												+ 52.0f
												+ this.pieceHeight(slot)
												* (this.rowCount - j), 0, 0);
								if (j != 1) {
									spriteRenderer.drawAtFrame(
											view.getImage("b96"),
											StackScreen.centerX[slot]
													+ -56.0f
													+ this.labelOffsets[0][this.currentPieces[slot]
															- StackScreen.pieceIds[0]],
											StackScreen.centerY[slot]
													+ this.scrollY + 52.0f
													+ this.pieceHeight(slot)
													* (this.rowCount - j)
													+ this.labelOffsets[1][this.currentPieces[slot]
															- StackScreen.pieceIds[0]],
											1, 0);
								}
							}
						}
					}
					// Lid front drawn over the pile, using the same open and closed choice as the
					// back at 292.
					if (this.animState <= 2) {
						if (this.scrollY >= 56.0f) {
							spriteRenderer.drawAtFrame(view.getImage("b15"),
									StackScreen.centerX[this.selectedSlot],
									StackScreen.centerY[this.selectedSlot]
											+ this.scrollY, 1, 0);
						} else {
							spriteRenderer.drawAtFrame(view.getImage("b15"),
									StackScreen.centerX[this.selectedSlot],
									StackScreen.centerY[this.selectedSlot]
											+ this.scrollY, 0, 0);
						}
					} else {
						spriteRenderer.drawAtFrame(view.getImage("b15"),
								StackScreen.centerX[this.selectedSlot],
								StackScreen.centerY[this.selectedSlot]
										+ this.scrollY, 1, 0);
					}
				} else {
					// Unselected slots, or any slot before a pick: idle piece with the occasional
					// jiggle.
					if (this.selectedSlot == slot) {
						spriteRenderer.drawAtFrame(view.getImage("b16"),
								StackScreen.centerX[this.selectedSlot],
								StackScreen.centerY[this.selectedSlot]
										+ this.scrollY, 1, 0);
					}
					if (this.tick % 20
							+ RandomUtil.randomInt(19) < 3) {
						spriteRenderer.drawAtFrame(
								view.getImage("b" + this.currentPieces[slot]),
								this.pieceX[slot],
								2 * (this.tick / 6 % 3)
										+ this.pieceY[slot], this.animFrame[slot],
								0);
					} else {
						spriteRenderer.drawAtFrame(
								view.getImage("b" + this.currentPieces[slot]),
								this.pieceX[slot], this.pieceY[slot],
								this.animFrame[slot], 0);
					}
				}
			}
			spriteRenderer.draw(view.getImage("b1-8"));
			spriteRenderer.draw(view.getImage("b1-1"));
			// With no pick running, the cursor sits still on the selected slot.
			if (this.animState <= 0) {
				spriteRenderer.drawAtFrame(view.getImage("b15"),
						StackScreen.centerX[this.selectedSlot],
						StackScreen.centerY[this.selectedSlot], 0, 0);
			}
			// Five stars idle, then a hop wave. When tick/6 % 20 is 5..19, star k rises 4, 12,
			// then 8 pixels on the three steps where that value minus 5 minus 3k is 0, 1, 2; star
			// 0 hops on steps 5..7 and star 4 on steps 17..19.
			for (int k = 0; k < 5; ++k) {
				if (this.tick / 6 % 20 < 5) {
					spriteRenderer.drawAtPixelsFrame(view.getImage("b81"),
							k * 48 + 280, 872.0f, 0, 0);
				} else if (this.tick / 6 % 20 - 5 - k * 3 == 0) {
					spriteRenderer.drawAtPixelsFrame(view.getImage("b81"),
							k * 48 + 280, 868.0f, 0, 0);
				} else if (this.tick / 6 % 20 - 5 - k * 3 == 1) {
					spriteRenderer.drawAtPixelsFrame(view.getImage("b81"),
							k * 48 + 280, 860.0f, 0, 0);
				} else if (this.tick / 6 % 20 - 5 - k * 3 == 2) {
					spriteRenderer.drawAtPixelsFrame(view.getImage("b81"),
							k * 48 + 280, 864.0f, 0, 0);
				} else {
					spriteRenderer.drawAtPixelsFrame(view.getImage("b81"),
							k * 48 + 280, 872.0f, 0, 0);
				}
			}
			// True once the pile's bottom edge, centerY + 256 + scrollY + pileHeight, is above 0.
			if (this.animState > 0) {
				if (this.pileHeight(this.selectedSlot, this.rowCount)
						+ StackScreen.centerY[this.selectedSlot] + 256.0f
						+ this.scrollY < 0.0f) {
					// Curtains close over the first 20 holdTicks, the same motion as the time-up
					// close.
					if (this.holdTicks < 20) {
						spriteRenderer.drawAtPixels(view.getImage("b90"),
								270.0f + (20 - this.holdTicks) * 13.5f, 0.0f);
						spriteRenderer.drawAtPixels(view.getImage("b90"),
								-(20 - this.holdTicks) * 13.5f, 0.0f);
						if (this.holdTicks >= 10) {
							spriteRenderer.drawAtPixels(view.getImage("b90-3"),
									0.0f, -(20 - (this.holdTicks - 10) * 2) * 12);
						}
					} else {
						spriteRenderer.drawAtPixels(view.getImage("b90"),
								270.0f, 0.0f);
						spriteRenderer.drawAtPixels(view.getImage("b90"), 0.0f,
								0.0f);
						spriteRenderer.drawAtPixels(view.getImage("b90-3"),
								0.0f, 0.0f);
					}
					spriteRenderer.draw(view.getImage("a75"));
					Integer.toString(StackScreen.pieceScores[this.currentPieces[this.selectedSlot]
							- StackScreen.pieceIds[0]]);
					// Summary is revealed in steps: per-piece points after 20 ticks, a b85 mark
					// after 30, the pile count after 40, the total after 80, the prompt after 100.
					if (this.holdTicks > 20) {
						final String pointsText = Integer
								.toString(StackScreen.pieceScores[this.currentPieces[this.selectedSlot]
										- StackScreen.pieceIds[0]]);
						// Points end at x 272: each digit sits at 272 - len*60 + l*60, so "120"
						// starts at 92.
						for (int l = 0; l < pointsText.length(); ++l) {
							spriteRenderer
									.drawAtFrame(
											view.getImage("b88"),
											272 - pointsText.length() * 60 + l * 60,
											520.0f,
											Integer.parseInt(pointsText.substring(l, l + 1))
													% 8,
											Integer.parseInt(pointsText.substring(l, l + 1))
													/ 8);
						}
						spriteRenderer.drawAtFrame(view.getImage("b85"),
								272.0f, 540.0f, 1, 0);
					}
					if (this.holdTicks > 30) {
						spriteRenderer.drawAtFrame(view.getImage("b85"),
								368.0f, 540.0f, 0, 0);
					}
					if (this.holdTicks > 40) {
						// Count digits are placed from 464 by index; the loop runs backwards, but
						// the positions are the same.
						final String countText = Integer.toString(rowCount);
						for (int digitIndex = countText.length() - 1; digitIndex >= 0; --digitIndex) {
							spriteRenderer
									.drawAtFrame(
											view.getImage("b88"),
											464 + digitIndex * 60,
											520.0f,
											Integer.parseInt(countText.substring(digitIndex, digitIndex + 1))
													% 8,
											Integer.parseInt(countText.substring(digitIndex, digitIndex + 1))
													/ 8);
						}
						spriteRenderer.drawAtFrame(view.getImage("b85"),
								464 + countText.length() * 60, 540.0f, 2, 0);
					}
					if (this.holdTicks > 80) {
						// Total is points times rowCount, centred with its b85 mark on an 800-wide
						// span. 120 * 7 = 840 has 3 digits, so it starts at (800 - 244)/2 = 278.
						final String totalText = Integer
								.toString(StackScreen.pieceScores[this.currentPieces[this.selectedSlot]
										- StackScreen.pieceIds[0]]
										* this.rowCount);
						for (int digitIndex = 0; digitIndex < totalText.length(); ++digitIndex) {
							spriteRenderer
									.drawAtFrame(
											view.getImage("b88"),
											(800 - (totalText.length() * 60 + 64)) / 2 + digitIndex
													* 60,
											680.0f,
											Integer.parseInt(totalText.substring(digitIndex, digitIndex + 1))
													% 8,
											Integer.parseInt(totalText.substring(digitIndex, digitIndex + 1))
													/ 8);
						}
						spriteRenderer.drawAtFrame(
								view.getImage("b85"),
								(800 - (totalText.length() * 60 + 64))
										/ 2 + totalText.length() * 60, 700.0f, 1, 0);
					}
					// Blinks 8 of every 12 six-tick steps, matching the summary gate in
					// processEvent that lets touch leave after holdTicks 20.
					if (this.holdTicks > 100
							&& this.holdTicks / 6 % 12 < 8) {
						textView.setPaintColor(255, 0, 0);
						if (!paused) {
							textView.drawTextAtY("画面タッチでゲームに戻るよ", 820.0f);
						}
					}
				}
				// One score pop-up per dropped pile piece while its timer runs.
				if (this.effectTimers != null) {
					for (int effect = 0; effect < this.effectTimers.length; ++effect) {
						if (this.effectTimers[effect] > 0) {
							final String popText = Integer
									.toString(StackScreen.pieceScores[this.currentPieces[this.selectedSlot]
											- StackScreen.pieceIds[0]]);
							for (int digitIndex = 0; digitIndex < popText.length(); ++digitIndex) {
								// y = -120 + pieceY + t(t+1)/4 with alpha t*8. t 32 gives +264 and
								// alpha 256; t 8 gives +18 and alpha 64; so the digits rise and
								// fade as t falls.
								spriteRenderer
										.drawAtFrameAlpha(
												view.getImage("b14"),
												88.0f + this.pieceX[this.selectedSlot]
														+ digitIndex * 60,
												-120.0f
														+ this.pieceY[this.selectedSlot]
														+ this.effectTimers[effect]
														* (this.effectTimers[effect] + 1)
														/ 4,
												Integer.parseInt(popText.substring(digitIndex, digitIndex + 1))
														% 8,
												Integer.parseInt(popText.substring(digitIndex, digitIndex + 1))
														/ 8,
												this.effectTimers[effect] * 8);
							}
						}
					}
				}
			}
			// First 50 ticks: the mascot arrives on three quadratic arcs (ticks 0..19, 20..39,
			// 40..49) while the curtains open.
			if (this.tick < 50) {
				if (this.tick < 20) {
					spriteRenderer.drawAtFrame(view.getImage("b83"),
							80.0f, this.tick * (this.tick + 1) * 2 - 490 - 16,
							0, this.tick / 4 % 4);
				} else if (this.tick < 40) {
					spriteRenderer.drawAtFrame(view.getImage("b83"),
							80.0f,
							(40 - this.tick) * (40 - this.tick + 1) * 2
									- 490 + 300 - 16, 0, this.tick / 4 % 4);
				} else {
					spriteRenderer.drawAtFrame(view.getImage("b83"),
							80.0f,
							(this.tick - 40) * (this.tick - 39) * 2
									- 190 - 16, 0, this.tick / 4 % 4);
				}
				// Opening curtains: halves slide out 13.5 per tick from 270 and 0. After tick 10,
				// b90-3 lifts 24 per tick.
				if (this.tick < 20) {
					spriteRenderer.drawAtPixels(view.getImage("b90"),
							270.0f + this.tick * 13.5f, 0.0f);
					spriteRenderer.drawAtPixels(view.getImage("b90"),
							-this.tick * 13.5f, 0.0f);
					if (this.tick >= 10) {
						spriteRenderer.drawAtPixels(view.getImage("b90-3"),
								0.0f, -(this.tick - 10) * 2 * 12);
					} else {
						spriteRenderer.drawAtPixels(view.getImage("b90-3"),
								0.0f, 0.0f);
					}
				}
			}
		}
		// Play-family states share one layout: face, gauge, stage and boards-left labels, stack
		// panel, banners, slots, score and stars.
		if (this.currentScreen == 6 || this.currentScreen == 17
				|| this.currentScreen == 7 || this.currentScreen == 16 || this.currentScreen == 8) {
			// Gauge can exceed timeLimit after refills because the cap is 960, so this can go
			// above 100.
			final float gaugePercent = 100.0f * this.gauge / this.timeLimit;
			if (this.currentScreen != 16) {
				// Face image from 20-point bands. Variant 2 at 55% gives b(47 + 10 + 2) = b59.
				if (this.phase == 0) {
					if (gaugePercent >= 80.0f) {
						spriteRenderer.drawAtPixels(view.getImage("b"
								+ (47 + this.variant * 5)), 316.0f, 162.0f);
					} else if (gaugePercent >= 60.0f) {
						spriteRenderer.drawAtPixels(view.getImage("b"
								+ (47 + 1 + this.variant * 5)), 316.0f, 162.0f);
					} else if (gaugePercent >= 40.0f) {
						spriteRenderer.drawAtPixels(view.getImage("b"
								+ (47 + 2 + this.variant * 5)), 316.0f, 162.0f);
					} else if (gaugePercent >= 20.0f) {
						spriteRenderer.drawAtPixels(view.getImage("b"
								+ (47 + 3 + this.variant * 5)), 316.0f, 162.0f);
					} else {
						spriteRenderer.drawAtPixels(view.getImage("b"
								+ (47 + 4 + this.variant * 5)), 316.0f, 162.0f);
					}
					// Intro 17 fades its overlay over the last ten ticks: alpha (80 - tick)*25, so
					// tick 71 gives 225 and tick 79 gives 25.
					if (this.currentScreen == 17) {
						if (this.tick > 70) {
							spriteRenderer.drawAlpha(view.getImage("b1-4"),
									(80 - this.tick) * 25);
						} else {
							spriteRenderer.draw(view.getImage("b1-4"));
						}
						if (this.tick > 70) {
							spriteRenderer.drawAtPixelsAlpha(
									view.getImage("a4"), 342.0f,
									194 - this.animTick / 4 % 3 * 4,
									(80 - this.tick) * 25);
						} else {
							spriteRenderer
									.drawAtPixels(
											view.getImage("a4"),
											342.0f,
											194 - this.animTick / 4 % 3 * 4);
						}
					}
				} else {
					// During a phase run the face uses only the first two images, and b1-4 and a4
					// fade with phase.
					if (gaugePercent <= 30.0f) {
						spriteRenderer.drawAtPixels(view.getImage("b"
								+ (47 + this.variant * 5 + 1)), 316.0f, 162.0f);
					} else {
						spriteRenderer
								.drawAtPixels(
										view.getImage("b"
												+ (47 + this.variant * 5)),
										316.0f, 162.0f);
					}
					// b1-4 alpha is phase*25 up to phase 10, full until 39, fades out to 49, then
					// is hidden; the board rebuild at phase 11 happens under it.
					if (this.phase <= 10) {
						spriteRenderer.drawAlpha(view.getImage("b1-4"),
								this.phase * 25);
					} else if (this.phase < 40) {
						spriteRenderer.draw(view.getImage("b1-4"));
					} else if (this.phase < 50) {
						spriteRenderer.drawAlpha(view.getImage("b1-4"),
								(50 - this.phase) * 25);
					}
					// a4 fades in over phases 11..20, stays to 29 and fades out by 39.
					if (this.phase > 10) {
						if (this.phase < 21) {
							spriteRenderer.drawAtPixelsAlpha(
									view.getImage("a4"), 342.0f,
									194 - this.animTick / 4 % 3 * 4,
									(this.phase - 10) * 25);
						} else if (this.phase < 30) {
							spriteRenderer
									.drawAtPixels(
											view.getImage("a4"),
											342.0f,
											194 - this.animTick / 4 % 3 * 4);
						} else if (this.phase < 40) {
							spriteRenderer.drawAtPixelsAlpha(
									view.getImage("a4"), 342.0f,
									194 - this.animTick / 4 % 3 * 4,
									(40 - this.phase) * 25);
						}
					}
				}
			} else {
				spriteRenderer.draw(view.getImage("b1-4"));
			}
			spriteRenderer.draw(view.getImage("b1-3"));
			spriteRenderer.draw(view.getImage("a78-2"));
			spriteRenderer.drawAtPixels(view.getImage("a78-1"),
					502.0f - (960.0f - this.gauge) / 960.0f * 464.0f, 7.0f);
			spriteRenderer.draw(view.getImage("a77"));
			// Label and digits are centred in a 206-wide box from x 52. Stage 3 gives (206 -
			// 146)/2 + 52 = 82 (integer arithmetic).
			final String stageText = Integer.toString(this.stage + 1);
			float stageX = (206 - (stageText.length() * 24 + 122)) / 2 + 52;
			spriteRenderer.drawAtPixels(view.getImage("b10"), stageX, 68.0f);
			float stageDigitX = stageX + 122.0f;
			for (int digitIndex = 0; digitIndex < stageText.length(); ++digitIndex) {
				spriteRenderer.drawAtPixelsFrame(view.getImage("b11"),
						stageDigitX, 60.0f,
						Integer.parseInt(stageText.substring(digitIndex, digitIndex + 1)) % 8,
						Integer.parseInt(stageText.substring(digitIndex, digitIndex + 1)) / 8);
				stageDigitX += 24.0f;
			}
			// Boards left, centred in a box from x 284. One digit gives (206 - 122)/2 + 284 = 326.
			final String leftText = Integer.toString(goal - placed);
			float leftX = (206 - (leftText.length() * 24 + 64 + 30 + 4)) / 2 + 284;
			spriteRenderer.drawAtPixels(view.getImage("b12"), leftX, 68.0f);
			float leftDigitX = leftX + 64.0f;
			for (int digitIndex = 0; digitIndex < leftText.length(); ++digitIndex) {
				spriteRenderer.drawAtPixelsFrame(view.getImage("b11"),
						leftDigitX, 60.0f,
						Integer.parseInt(leftText.substring(digitIndex, digitIndex + 1)) % 8,
						Integer.parseInt(leftText.substring(digitIndex, digitIndex + 1)) / 8);
				leftDigitX += 24.0f;
			}
			spriteRenderer.drawAtPixels(view.getImage("b13"), 4.0f + leftDigitX,
					82.0f);
			final float countOffsetX = 106.0f + 48.0f;
			// Stack panel shows only while phase is 0 outside the intros. A stack needs a kind and
			// a count above 0.
			if (this.phase == 0 && this.currentScreen != 6
					&& this.currentScreen != 17) {
				// Stack s sits at column s % 2 * 192 + 28 and row s / 2 * 84 + 224: stack 3 is at
				// (220, 308). Its icon key is "b" + (id - 12).
				for (int stack = 0; stack < this.stacks.length; ++stack) {
					if (this.stacks[stack][0] > 0 && this.stacks[stack][1] > 0) {
						// With a removal pending, the bounce tick runs a wave: icon up and down
						// over 1..9, label over 5..14, count over 10..20.
						if (this.stacks[stack][2] > 0) {
							if (this.stacks[stack][3] < 5) {
								spriteRenderer.drawAt(
										view.getImage("b"
												+ (this.stacks[stack][0] - 12)),
										stack % 2 * 192.0f + 28.0f, stack / 2 * 84.0f
												+ 224.0f - this.stacks[stack][3]
												* 2);
								spriteRenderer.drawScaledPixels(
										view.getImage("b86"), stack % 2 * 192.0f
												+ 28.0f + 106.0f,
										stack / 2 * 84.0f
												+ 224.0f + 46.0f, 0.5f, 0.5f);
								spriteRenderer.drawScaledFrame(
										view.getImage("b88"), stack % 2 * 192.0f
												+ 28.0f + countOffsetX,
										stack / 2 * 84.0f
												+ 224.0f + 46.0f, 0.5f, 0.5f,
										this.stacks[stack][1] % 8,
										this.stacks[stack][1] / 8);
							} else if (this.stacks[stack][3] < 10) {
								spriteRenderer.drawAt(
										view.getImage("b"
												+ (this.stacks[stack][0] - 12)),
										stack % 2 * 192.0f + 28.0f, stack / 2 * 84.0f
												+ 224.0f - (10 - this.stacks[stack][3])
												* 2);
								spriteRenderer
										.drawScaledPixels(
												view.getImage("b86"),
												stack % 2 * 192.0f
														+ 28.0f + 106.0f,
												stack
														/ 2 * 84.0f
														+ 224.0f + 46.0f
														- (this.stacks[stack][3]
																- 5)
														* 2, 0.5f, 0.5f);
								spriteRenderer.drawScaledFrame(
										view.getImage("b88"), stack % 2 * 192.0f
												+ 28.0f + countOffsetX,
										stack / 2 * 84.0f
												+ 224.0f + 46.0f, 0.5f, 0.5f,
										this.stacks[stack][1] % 8,
										this.stacks[stack][1] / 8);
							} else if (this.stacks[stack][3] < 15) {
								spriteRenderer.drawAt(
										view.getImage("b"
												+ (this.stacks[stack][0] - 12)),
										stack % 2 * 192.0f + 28.0f, stack / 2 * 84.0f
												+ 224.0f);
								spriteRenderer
										.drawScaledPixels(
												view.getImage("b86"),
												stack % 2 * 192.0f
														+ 28.0f + 106.0f,
												stack
														/ 2 * 84.0f
														+ 224.0f + 46.0f
														- (15 - this.stacks[stack][3])
														* 2, 0.5f, 0.5f);
								spriteRenderer
										.drawScaledFrame(
												view.getImage("b88"),
												stack % 2 * 192.0f
														+ 28.0f + countOffsetX,
												stack
														/ 2 * 84.0f
														+ 224.0f + 46.0f
														- (this.stacks[stack][3] - 10)
														* 2,
												0.5f,
												0.5f,
												this.stacks[stack][1] % 8,
												this.stacks[stack][1]
														/ 8);
							} else {
								spriteRenderer.drawAt(
										view.getImage("b"
												+ (this.stacks[stack][0] - 12)),
										stack % 2 * 192.0f + 28.0f, stack / 2 * 84.0f
												+ 224.0f);
								spriteRenderer
										.drawScaledPixels(
												view.getImage("b86"),
												stack % 2 * 192.0f
														+ 28.0f + 106.0f,
												stack / 2 * 84.0f
														+ 224.0f + 46.0f,
												0.5f, 0.5f);
								// The count's last half shows count minus pending, the value
								// update stores when the tick passes 20.
								spriteRenderer
										.drawScaledFrame(
												view.getImage("b88"),
												stack % 2 * 192.0f
														+ 28.0f + countOffsetX,
												stack
														/ 2 * 84.0f
														+ 224.0f + 46.0f
														- (20 - this.stacks[stack][3])
														* 2,
												0.5f,
												0.5f,
												(this.stacks[stack][1] - this.stacks[stack][2])
														% 8,
												(this.stacks[stack][1] - this.stacks[stack][2])
														/ 8);
							}
						} else {
							spriteRenderer.drawAt(
									view.getImage("b"
											+ (this.stacks[stack][0] - 12)),
									stack % 2 * 192.0f + 28.0f, stack / 2 * 84.0f
											+ 224.0f);
							spriteRenderer.drawScaledPixels(
									view.getImage("b86"), stack % 2 * 192.0f
											+ 28.0f + 106.0f, stack / 2 * 84.0f
											+ 224.0f + 46.0f, 0.5f, 0.5f);
							spriteRenderer.drawScaledFrame(view.getImage("b88"),
									stack % 2 * 192.0f + 28.0f + countOffsetX,
									stack / 2 * 84.0f + 224.0f
											+ 46.0f, 0.5f, 0.5f,
									this.stacks[stack][1] % 8,
									this.stacks[stack][1] / 8);
						}
					}
				}
			}
			if (this.phase == 0 && this.currentScreen != 6
					&& this.currentScreen != 17 && this.currentScreen != 16) {
				// Mascot effects: a64/a65 above 80% gauge, a66 at or below 40%, adding a67 below
				// 20%.
				final int slowFrame = this.animTick / 10 % 5;
				final int fastFrame = this.animTick / 3 % 5;
				final int midFrame = this.animTick / 5 % 5;
				if (gaugePercent >= 80.0f) {
					if (this.variant == 1 || this.variant == 3) {
						if (slowFrame < 3) {
							spriteRenderer.drawAtPixelsFrame(
									view.getImage("a65"), 440.0f, 112.0f, slowFrame,
									0);
						}
					} else if (slowFrame < 4) {
						spriteRenderer.drawAtPixelsFrame(
								view.getImage("a64"), 468.0f, 102.0f, slowFrame, 0);
					}
				}
				if (gaugePercent <= 40.0f) {
					if (gaugePercent >= 20.0f) {
						spriteRenderer.drawAtPixelsFrame(
								view.getImage("a66"), 310.0f, 144.0f, midFrame, 0);
					} else {
						if (fastFrame < 3) {
							spriteRenderer.drawAtPixelsFrame(
									view.getImage("a66"), 310.0f, 144.0f, fastFrame,
									0);
						}
						spriteRenderer.drawAtPixelsFrame(
								view.getImage("a67"), 464.0f, 132.0f, midFrame, 0);
					}
				}
			}
			// Miss banner (shakeMode 0) bobs b75 and b(71 + variant). A new stack (shakeMode 1)
			// plays four b82 rows over the first 16 of 40 ticks, then holds row 3.
			if (this.phase == 0 && this.flashTimer > 0) {
				if (this.shakeMode == 0) {
					spriteRenderer.drawAt(view.getImage("b75"),
							156.0f, 142 - this.tick / 4 % 3 * 4);
					spriteRenderer.drawAt(
							view.getImage("b" + (71 + this.variant)),
							212.0f, 210 - this.tick / 4 % 3 * 4);
				} else if (this.flashTimer > 24) {
					spriteRenderer.drawFrame(view.getImage("b82"), 0,
							(40 - this.flashTimer) / 4 % 4);
				} else {
					spriteRenderer.drawAtPixelsFrame(view.getImage("b82"),
							0.0f, 128 - this.flashTimer / 4 % 3 * 4, 0, 3);
				}
			}
			spriteRenderer.draw(view.getImage("b1-5"));
			// Per slot, the same row overlays as the bonus screen, then one of four drawings:
			// active pick, finishing piece, idle, or intro bowl.
			for (int slot = 0; slot < 12; ++slot) {
				if (slot == 4) {
					spriteRenderer.draw(view.getImage("b1-6"));
				}
				if (slot == 8) {
					spriteRenderer.draw(view.getImage("b1-7"));
				}
				// Intros and stage end show empty bowls and the cursor only.
				if (this.currentScreen != 6 && this.currentScreen != 17
						&& this.currentScreen != 16) {
					if (this.animState > 0 && slot == this.selectedSlot) {
						if (this.animState <= 2) {
							if (this.scrollY >= 56.0f) {
								spriteRenderer.drawAtFrame(
										view.getImage("b16"),
										StackScreen.centerX[this.selectedSlot],
										StackScreen.centerY[this.selectedSlot]
												+ this.scrollY, 1, 0);
							} else {
								spriteRenderer.drawAtFrame(
										view.getImage("b16"),
										StackScreen.centerX[this.selectedSlot],
										StackScreen.centerY[this.selectedSlot]
												+ this.scrollY, 0, 0);
							}
						} else {
							spriteRenderer.drawAtFrame(view.getImage("b16"),
									StackScreen.centerX[this.selectedSlot],
									StackScreen.centerY[this.selectedSlot]
											+ this.scrollY, 1, 0);
						}
						// Before the lid lowers, the lifted piece shows frame 1.
						if (this.animState < 3) {
							spriteRenderer.drawAtFrame(
									view.getImage("b" + this.currentPieces[slot]),
									this.pieceX[slot], this.pieceY[slot], 1, 0);
						}
						// Single pick lowering: the piece rides with the lid. a39 frames step with
						// scrollY / 16 once scrollY is above 16.
						if (this.animState == 3) {
							spriteRenderer
									.drawAt(view.getImage("b95"),
											this.pieceX[slot] + 96.0f,
											this.pieceY[slot]
													+ 114.0f
													- this.tick / 8
													% 4);
							spriteRenderer.drawAtFrame(
									view.getImage("b"
											+ this.currentPieces[slot]),
									StackScreen.centerX[slot] + -56.0f,
									StackScreen.centerY[slot] + this.scrollY
											+ 62.0f, 0, 0);
							if (this.scrollY > 16.0f) {
								spriteRenderer
										.drawAtFrameAlpha(view.getImage("a39-2"),
												116.0f
														+ (StackScreen.centerX[slot]
																+ -56.0f),
												12.0f
														+ (StackScreen.centerY[slot]
																+ this.scrollY + 62.0f),
												((int) this.scrollY / 16 + 3)
														% 4, 0, 218);
								spriteRenderer
										.drawAtFrameAlpha(view.getImage("a39"),
												StackScreen.centerX[slot]
														+ -56.0f - 44.0f,
												32.0f
														+ (StackScreen.centerY[slot]
																+ this.scrollY + 62.0f + 12.0f),
												(4 - (int) this.scrollY / 16)
														% 4, 0, 218);
							}
						}
						// Pair pick lowering: the current piece moves from its single spot to sit
						// on top of the next piece. Kind 0 over kind 0: (106 + 44 - 256)/2 = -53
						// (integer), so pairX = -66 + 53 - 4 = -17 and pairY = -106 + 94 - 16 =
						// -28.
						if (this.animState == 4) {
							final float pairX = -66.0f
									- (StackScreen.pieceOffsets[1][this.currentPieces[slot] - StackScreen.pieceIds[0]]
											+ StackScreen.pieceOffsets[0][this.nextPieces[slot] - StackScreen.pieceIds[0]]
											- 256)
									/ 2 - 4.0f;
							final float pairY = StackScreen.pieceOffsets[1][this.currentPieces[slot] - StackScreen.pieceIds[0]]
									+ StackScreen.pieceOffsets[0][this.nextPieces[slot] - StackScreen.pieceIds[0]]
									- 256 + 94.0f - 16.0f;
							// Slide in sixteenths: at scrollY 64 the piece is one step along, at
							// 56 nine steps. From 48 down it is drawn at the pair spot.
							final float stepX = (pairX - -56.0f) / 16.0f;
							final float stepY = (pairY - 62.0f) / 16.0f;
							if (this.scrollY > 48.0f) {
								spriteRenderer.drawAtFrame(view.getImage("b"
										+ this.currentPieces[slot]),
										StackScreen.centerX[slot]
												+ -56.0f
												+ (65.0f - this.scrollY)
												* stepX,
										StackScreen.centerY[slot]
												+ this.scrollY + 62.0f
												+ (65.0f - this.scrollY)
												* stepY, 0, 0);
								spriteRenderer
										.drawAtFrameAlpha(view.getImage("a39-2"),
												116.0f
														+ (StackScreen.centerX[slot]
																+ -56.0f + (65.0f - this.scrollY)
																* stepX),
												12.0f
														+ (StackScreen.centerY[slot]
																+ this.scrollY + 62.0f + (65.0f - this.scrollY)
																* stepY),
												((int) this.scrollY / 16 + 3)
														% 4, 0, 218);
								spriteRenderer
										.drawAtFrameAlpha(
												view.getImage("a39"),
												StackScreen.centerX[slot]
														+ -56.0f
														+ (65.0f - this.scrollY)
														* stepX - 44.0f,
												32.0f
														+ (StackScreen.centerY[slot]
																+ this.scrollY + 62.0f + (65.0f - this.scrollY)
																* stepY),
												(4 - (int) this.scrollY / 16)
														% 4, 0, 218);
							} else {
								spriteRenderer.drawAt(
										view.getImage("b95"),
										this.pieceX[slot]
												+ 96.0f,
										this.pieceY[slot] + 114.0f - this.tick
												/ 8 % 4);
								spriteRenderer.drawAtFrame(
										view.getImage("b"
												+ this.currentPieces[slot]),
										StackScreen.centerX[slot] + pairX,
										StackScreen.centerY[slot] + this.scrollY
												+ pairY, 0, 0);
								spriteRenderer
										.drawAtFrame(
												view.getImage("b"
														+ this.nextPieces[slot]),
												StackScreen.centerX[slot]
														+ -66.0f,
												StackScreen.centerY[slot]
														+ this.scrollY + 94.0f, 0, 0);
								if (this.scrollY > 16.0f) {
									spriteRenderer.drawAtFrameAlpha(
											view.getImage("a39-2"),
											116.0f
													+ (StackScreen.centerX[slot]
															+ pairX),
											12.0f
													+ (StackScreen.centerY[slot]
															+ this.scrollY + pairY),
											((int) this.scrollY / 16 + 3) % 4,
											0, 218);
									spriteRenderer
											.drawAtFrameAlpha(
													view.getImage("a39"),
													StackScreen.centerX[slot]
															+ pairX - 44.0f,
													32.0f
															+ (StackScreen.centerY[slot]
																	+ this.scrollY + pairY),
													(4 - (int) this.scrollY / 16)
															% 4, 0, 218);
								}
								if (this.scrollY <= 32.0f) {
									spriteRenderer
											.drawAtFrameAlpha(
													view.getImage("a39-2"),
													116.0f
															+ (StackScreen.centerX[slot]
																	+ -66.0f),
													12.0f
															+ (StackScreen.centerY[slot]
																	+ this.scrollY + 94.0f),
													((int) this.scrollY / 16 + 1)
															% 4, 0, 218);
									spriteRenderer
											.drawAtFrameAlpha(
													view.getImage("a39"),
													StackScreen.centerX[slot]
															+ -66.0f - 44.0f,
													32.0f
															+ (StackScreen.centerY[slot]
																	+ this.scrollY + 94.0f),
													(2 - (int) this.scrollY / 16)
															% 4, 0, 218);
								}
							}
						}
						if (this.animState <= 2) {
							if (this.scrollY >= 56.0f) {
								spriteRenderer.drawAtFrame(view.getImage("b15"),
										StackScreen.centerX[this.selectedSlot],
										StackScreen.centerY[this.selectedSlot]
												+ this.scrollY, 1, 0);
							} else {
								spriteRenderer.drawAtFrame(view.getImage("b15"),
										StackScreen.centerX[this.selectedSlot],
										StackScreen.centerY[this.selectedSlot]
												+ this.scrollY, 0, 0);
							}
						} else {
							spriteRenderer.drawAtFrame(view.getImage("b15"),
									StackScreen.centerX[this.selectedSlot],
									StackScreen.centerY[this.selectedSlot]
											+ this.scrollY, 1, 0);
						}
					} else if (this.pieceState[slot] > 1) {
						if (this.selectedSlot == slot) {
							spriteRenderer.drawAtFrame(view.getImage("b16"),
									StackScreen.centerX[this.selectedSlot],
									StackScreen.centerY[this.selectedSlot]
											+ this.scrollY, 1, 0);
						}
						final float pairX = -66.0f
								- (StackScreen.pieceOffsets[1][this.currentPieces[slot] - StackScreen.pieceIds[0]]
										+ StackScreen.pieceOffsets[0][this.nextPieces[slot] - StackScreen.pieceIds[0]]
										- 256)
								/ 2 - 4.0f;
						final float pairY = StackScreen.pieceOffsets[1][this.currentPieces[slot] - StackScreen.pieceIds[0]]
								+ StackScreen.pieceOffsets[0][this.nextPieces[slot] - StackScreen.pieceIds[0]]
								- 256 + 94.0f - 16.0f;
						spriteRenderer.drawAt(view.getImage("b95"),
								this.pieceX[slot] + 96.0f, this.pieceY[slot]
										+ 114.0f - this.tick / 8 % 4);
						// Single match rise: y = 62 - (5 + s)(6 + s), alpha 256 - 25s. s 2 gives
						// -56 and 206; s 9 gives -210 and 31.
						if (this.pieceState[slot] < 10) {
							spriteRenderer.drawAtFrameAlpha(
									view.getImage("b" + this.currentPieces[slot]),
									StackScreen.centerX[slot] + -56.0f,
									StackScreen.centerY[slot] - (5 + this.pieceState[slot]) * (6 + this.pieceState[slot])
											+ 62.0f, 0, 0, 256 - this.pieceState[slot]
											* 25);
						}
						// Pair rise: current from state 50, next from 55, each on a quadratic
						// offset, until state 65 resets the slot.
						if (this.pieceState[slot] >= 50
								&& this.pieceState[slot] < 65) {
							spriteRenderer.drawAtFrameAlpha(
									view.getImage("b" + this.currentPieces[slot]),
									StackScreen.centerX[slot] + pairX,
									StackScreen.centerY[slot] - (this.pieceState[slot]
											- 40) * (this.pieceState[slot] - 40 + 1) + pairY,
									0, 0, 256 - (this.pieceState[slot]
											- 60) * 25);
							if (this.pieceState[slot] >= 55) {
								spriteRenderer.drawAtFrameAlpha(
										view.getImage("b" + this.nextPieces[slot]),
										StackScreen.centerX[slot] + -66.0f,
										StackScreen.centerY[slot] - (this.pieceState[slot]
												- 45) * (this.pieceState[slot] - 45 + 1)
												+ 94.0f, 0, 0, 256 - (this.pieceState[slot] - 70) * 25);
							}
						}
						// Miss blink: drawn 6 of every 10 ticks until update resets at 140
						// (single) or 240 (pair).
						if (this.pieceState[slot] >= 100
								&& this.pieceState[slot] < 200
								&& this.pieceState[slot] % 10 < 6) {
							spriteRenderer.drawAtFrame(
									view.getImage("b" + this.currentPieces[slot]),
									StackScreen.centerX[slot] + -56.0f,
									StackScreen.centerY[slot] + 62.0f, 0, 0);
						}
						if (this.pieceState[slot] >= 200
								&& this.pieceState[slot] % 10 < 6) {
							spriteRenderer.drawAtFrame(
									view.getImage("b" + this.currentPieces[slot]),
									StackScreen.centerX[slot] + pairX,
									StackScreen.centerY[slot] + pairY, 0, 0);
							spriteRenderer.drawAtFrame(
									view.getImage("b" + this.nextPieces[slot]),
									StackScreen.centerX[slot] + -66.0f,
									StackScreen.centerY[slot] + 94.0f, 0, 0);
						}
					} else {
						// While a press is held the lid bobs 0, 4 or 8 pixels with tick.
						if (this.selectedSlot == slot) {
							if (this.selectedIndex >= 0) {
								spriteRenderer.drawAtFrame(view.getImage("b16"),
										StackScreen.centerX[this.selectedSlot],
										StackScreen.centerY[this.selectedSlot]
												- this.tick / 2 % 3 * 4, 0, 0);
							} else {
								spriteRenderer.drawAtFrame(view.getImage("b16"),
										StackScreen.centerX[this.selectedSlot],
										StackScreen.centerY[this.selectedSlot],
										0, 0);
							}
						}
						// Idle piece by swap timer: normal above 36, frame 2 above 28, frame 3
						// above 20. For the last 20 ticks before the swap only the bowl shows.
						if (this.phase == 0) {
							if (this.pieceTimer[slot] > 36) {
								if (this.tick % 20 + RandomUtil.randomInt(19)
										< 3) {
									spriteRenderer.drawAtFrame(
											view.getImage("b"
													+ this.currentPieces[slot]),
											this.pieceX[slot],
											2 * (this.tick / 6 % 3)
													+ this.pieceY[slot],
											this.animFrame[slot], 0);
								} else {
									spriteRenderer.drawAtFrame(
											view.getImage("b"
													+ this.currentPieces[slot]),
											this.pieceX[slot], this.pieceY[slot],
											this.animFrame[slot], 0);
								}
							} else if (this.pieceTimer[slot] > 28) {
								spriteRenderer.drawAtFrame(
										view.getImage("b"
												+ this.currentPieces[slot]),
										this.pieceX[slot], this.pieceY[slot], 2,
										0);
							} else if (this.pieceTimer[slot] > 20) {
								spriteRenderer.drawAtFrame(
										view.getImage("b"
												+ this.currentPieces[slot]),
										this.pieceX[slot], this.pieceY[slot], 3,
										0);
							} else {
								spriteRenderer.drawAt(view.getImage("b95"),
										this.pieceX[slot] + 96.0f,
										this.pieceY[slot] + 114.0f - this.tick
												/ 8 % 4);
							}
						} else {
							spriteRenderer.drawAt(view.getImage("b95"),
									this.pieceX[slot] + 96.0f,
									this.pieceY[slot] + 114.0f - this.tick / 8
											% 4);
						}
					}
				} else {
					spriteRenderer.drawAt(view.getImage("b95"),
							this.pieceX[slot] + 96.0f,
							this.pieceY[slot] + 114.0f - this.tick / 8 % 4);
					if (slot == this.selectedSlot) {
						spriteRenderer.drawAtFrame(view.getImage("b16"),
								StackScreen.centerX[this.selectedSlot],
								StackScreen.centerY[this.selectedSlot], 0, 0);
					}
				}
			}
			spriteRenderer.draw(view.getImage("b1-8"));
			spriteRenderer.draw(view.getImage("b1-1"));
			final String scoreText = Integer.toString(this.score);
			float digitX = 191.0f;
			for (int digitIndex = scoreText.length() - 1; digitIndex >= 0; --digitIndex) {
				spriteRenderer.drawAtPixelsFrame(view.getImage("b9"), digitX,
						893.0f,
						Integer.parseInt(scoreText.substring(digitIndex, digitIndex + 1)) % 4,
						Integer.parseInt(scoreText.substring(digitIndex, digitIndex + 1)) / 4);
				digitX -= 24.0f;
			}
			// Cursor front: bobs with a press held, still when idle, raised with scrollY while the
			// slot is finishing.
			if (this.animState <= 0) {
				if (this.pieceState[this.selectedSlot] == 0) {
					if (this.selectedIndex >= 0) {
						spriteRenderer.drawAtFrame(view.getImage("b15"),
								StackScreen.centerX[this.selectedSlot],
								StackScreen.centerY[this.selectedSlot]
										- this.tick / 2 % 3 * 4, 0, 0);
					} else {
						spriteRenderer.drawAtFrame(view.getImage("b15"),
								StackScreen.centerX[this.selectedSlot],
								StackScreen.centerY[this.selectedSlot], 0, 0);
					}
				} else {
					spriteRenderer.drawAtFrame(view.getImage("b15"),
							StackScreen.centerX[this.selectedSlot],
							StackScreen.centerY[this.selectedSlot]
									+ this.scrollY, 1, 0);
				}
			}
			// b80 shows while the selected slot plays a pair match.
			if (this.currentScreen == 7 && this.pieceState[this.selectedSlot] >= 50
					&& this.pieceState[this.selectedSlot] < 100) {
				spriteRenderer.drawAtFrame(view.getImage("b80"), 155.0f,
						952 - this.tick / 2 % 3 * 4, 0, this.animTick / 6 % 4);
			}
			if (this.bonusReady) {
				for (int star = 0; star < 5; ++star) {
					if (this.tick / 6 % 3 != 0) {
						spriteRenderer.drawAtPixelsFrame(view.getImage("b81"),
								star * 48 + 280, 872.0f, 0, 0);
					}
				}
			} else {
				// Filled stars for cleared, at most five; the rest are empty.
				for (int star = 0; star < this.cleared && star != 5; ++star) {
					spriteRenderer.drawAtPixelsFrame(view.getImage("b81"),
							star * 48 + 280, 872.0f, 0, 0);
				}
				for (int star = this.cleared; star < 5; ++star) {
					spriteRenderer.drawAtPixelsFrame(view.getImage("b81"),
							star * 48 + 280, 872.0f, 1, 0);
				}
			}
			// Time-up: curtains close over 20 ticks and h6 fades in from tick 31 with alpha (tick
			// - 30)*24.
			if (this.currentScreen == 8) {
				if (this.tick < 20) {
					spriteRenderer.drawAtPixels(view.getImage("b90"),
							270.0f + (20 - this.tick) * 13.5f, 0.0f);
					spriteRenderer.drawAtPixels(view.getImage("b90"),
							-(20 - this.tick) * 13.5f, 0.0f);
					if (this.tick >= 10) {
						spriteRenderer.drawAtPixels(view.getImage("b90-3"),
								0.0f, -(20 - (this.tick - 10) * 2) * 12);
					}
				} else {
					spriteRenderer.drawAtPixels(view.getImage("b90"),
							270.0f, 0.0f);
					spriteRenderer.drawAtPixels(view.getImage("b90"), 0.0f,
							0.0f);
					spriteRenderer.drawAtPixels(view.getImage("b90-3"),
							0.0f, 0.0f);
				}
				if (this.tick > 30) {
					spriteRenderer.drawAtPixelsAlpha(view.getImage("h6"), 48.0f, 200.0f,
							(this.tick - 30) * 24);
					spriteRenderer
							.drawAtPixelsAlpha(view.getImage("h6-2"), 107.0f, 310.0f,
									(this.tick - 30) * 24);
				}
			}
		}
		// Results: closed curtains, the piece total after tick 20, then the score and both buttons
		// after tick 40.
		if (this.currentScreen == 10) {
			spriteRenderer.drawAtPixels(view.getImage("b90"), 270.0f, 0.0f);
			spriteRenderer.drawAtPixels(view.getImage("b90"), 0.0f, 0.0f);
			spriteRenderer.drawAtPixels(view.getImage("b90-3"), 0.0f, 0.0f);
			spriteRenderer.drawAtPixels(view.getImage("h6"), 48.0f, 200.0f);
			spriteRenderer.drawAtPixels(view.getImage("h6-2"), 107.0f, 310.0f);
			spriteRenderer.drawAtPixelsFrame(view.getImage("b6"), 22.0f, 232.0f, 0,
					this.tick / 6 % 4);
			if (this.tick > 20) {
				final String countText = Integer.toString(totalCount);
				// Label at (len - 1)*48/2 + 270, with digits leftward from 48 before it. Total 25
				// puts the label at 294, 5 at 246 and 2 at 198.
				final float labelX = (countText.length() - 1) * 48 / 2 + 270;
				spriteRenderer.drawAtPixelsFrame(view.getImage("b8"), labelX, 468.0f, 2, 0);
				float digitX = labelX - 48.0f;
				for (int digitIndex = countText.length() - 1; digitIndex >= 0; --digitIndex) {
					spriteRenderer.drawAtPixelsFrame(view.getImage("a76"), digitX,
							420.0f,
							Integer.parseInt(countText.substring(digitIndex, digitIndex + 1)) % 8,
							Integer.parseInt(countText.substring(digitIndex, digitIndex + 1)) / 8);
					digitX -= 48.0f;
				}
			}
			if (this.tick > 40) {
				final String scoreText = Integer.toString(this.score);
				final float labelX = (scoreText.length() - 1) * 48 / 2 + 270;
				spriteRenderer.drawAtPixelsFrame(view.getImage("b8"), labelX, 584.0f, 0, 0);
				float digitX = labelX - 48.0f;
				for (int digitIndex = scoreText.length() - 1; digitIndex >= 0; --digitIndex) {
					spriteRenderer.drawAtPixelsFrame(view.getImage("a76"), digitX,
							536.0f,
							Integer.parseInt(scoreText.substring(digitIndex, digitIndex + 1)) % 8,
							Integer.parseInt(scoreText.substring(digitIndex, digitIndex + 1)) / 8);
					digitX -= 48.0f;
				}
				// Hit boxes for these rows are 150..198 by 660..708 and 732..780 in processEvent.
				spriteRenderer.drawAtPixels(view.getImage("run"), 150.0f, 660.0f);
				spriteRenderer.drawAtPixels(view.getImage("return2"), 150.0f, 734.0f);
				textView.setColor(ThemeColors.TEXT);
				textView.setFontSize(24.0f);
				textView.drawTextAt("ゲームリトライ", 210.0f, 668.0f);
				textView.drawTextAt("タイトルへ戻る", 210.0f, 742.0f);
			}
		}
		this.drawStopButton(spriteRenderer, view);
		// Intro 6: b4 fades in over ticks 13..24 with alpha (tick - 13)*20 + 35, rising 35..255,
		// then bobs in place.
		if (this.currentScreen == 6) {
			if (this.tick > 12) {
				if (this.tick < 25) {
					spriteRenderer.drawAtFrameAlpha(view.getImage("b4"), 38.0f, 360.0f, 0,
							(this.tick - 13) / 4 % 4, (this.tick - 13) * 20 + 35);
				} else {
					spriteRenderer.drawAtFrame(view.getImage("b4"), 38.0f,
							360 - this.tick / 6 % 3 * 8, 0, 3);
				}
			}
			if (this.tick < 20) {
				spriteRenderer.drawAtPixels(view.getImage("b90"),
						270.0f + this.tick * 13.5f, 0.0f);
				spriteRenderer.drawAtPixels(view.getImage("b90"),
						-this.tick * 13.5f, 0.0f);
				if (this.tick >= 10) {
					spriteRenderer.drawAtPixels(view.getImage("b90-3"),
							0.0f, -(this.tick - 10) * 2 * 12);
				} else {
					spriteRenderer.drawAtPixels(view.getImage("b90-3"),
							0.0f, 0.0f);
				}
			}
		}
		if (this.currentScreen == 17) {
			final String stageText = Integer.toString(this.stage + 1);
			// Stage number centred on 544: "3" gives (544 - 64)/2 = 240 and its digit at 536.
			final float labelX = (544 - stageText.length() * 64) / 2;
			spriteRenderer.drawAt(view.getImage("b10-2"), labelX, 593.0f);
			float digitX = labelX + 296.0f;
			for (int digitIndex = 0; digitIndex < stageText.length(); ++digitIndex) {
				spriteRenderer.drawAtFrame(view.getImage("b11-2"),
						digitX, 579.0f,
						Integer.parseInt(stageText.substring(digitIndex, digitIndex + 1)) % 8,
						Integer.parseInt(stageText.substring(digitIndex, digitIndex + 1)) / 8);
				digitX += 64.0f;
			}
			if (this.tick < 20) {
				spriteRenderer.drawAtPixels(view.getImage("b90"),
						270.0f + this.tick * 13.5f, 0.0f);
				spriteRenderer.drawAtPixels(view.getImage("b90"),
						-this.tick * 13.5f, 0.0f);
				if (this.tick >= 10) {
					spriteRenderer.drawAtPixels(view.getImage("b90-3"),
							0.0f, -(this.tick - 10) * 2 * 12);
				} else {
					spriteRenderer.drawAtPixels(view.getImage("b90-3"),
							0.0f, 0.0f);
				}
			}
		}
		// Stage end closes the curtains over 20 ticks before update chooses 17 or 9.
		if (this.currentScreen == 16) {
			if (this.tick < 20) {
				spriteRenderer.drawAtPixels(view.getImage("b90"),
						270.0f + (20 - this.tick) * 13.5f, 0.0f);
				spriteRenderer.drawAtPixels(view.getImage("b90"),
						-(20 - this.tick) * 13.5f, 0.0f);
				if (this.tick >= 10) {
					spriteRenderer.drawAtPixels(view.getImage("b90-3"),
							0.0f, -(20 - (this.tick - 10) * 2) * 12);
				}
			} else {
				spriteRenderer.drawAtPixels(view.getImage("b90"),
						270.0f, 0.0f);
				spriteRenderer.drawAtPixels(view.getImage("b90"), 0.0f,
						0.0f);
				spriteRenderer.drawAtPixels(view.getImage("b90-3"),
						0.0f, 0.0f);
			}
		}
	}

	/**
	 * One pile step for the slot's kind: 256 minus both pieceOffsets rows minus 16 plus the
	 * per-kind adjustment, in screen units. Kind 4 gives 256 - 40 - 92 - 16 - 30 = 78.
	 */
	private float pieceHeight(final int slot) {
		float lowerOffset = StackScreen.pieceOffsets[0][this.currentPieces[slot]
				- StackScreen.pieceIds[0]];
		final float upperOffset = StackScreen.pieceOffsets[1][this.currentPieces[slot]
				- StackScreen.pieceIds[0]];
		float adjust = 0.0f;
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 0) {
			adjust = 10.0f;
		}
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 4) {
			adjust = -30.0f;
		}
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 5) {
			adjust = 10.0f;
		}
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 6) {
			adjust = -10.0f;
		}
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 9) {
			adjust = 10.0f;
		}
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 10) {
			adjust = -30.0f;
		}
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 8) {
			adjust = -30.0f;
		}
		if (this.currentPieces[slot] - StackScreen.pieceIds[0] == 11) {
			adjust = 0.0f;
		}
		return (256.0f - lowerOffset - upperOffset - 16.0f + adjust) / ScreenInfo.getScaleY();
	}

	private void buildBoard() {
		// Per-level piece count base and extra roll, with level clamped to 9.
		final int[] baseCounts = { 3, 3, 4, 4, 5, 5, 8, 6, 6, 6 };
		final int[] extraCounts = new int[10];
		extraCounts[0] = 1;
		extraCounts[1] = 1;
		extraCounts[2] = 1;
		extraCounts[3] = 2;
		extraCounts[4] = 1;
		extraCounts[5] = 1;
		extraCounts[7] = 1;
		extraCounts[8] = 2;
		extraCounts[9] = 2;
		// Gauge time tables indexed by variant.
		final int[] baseTimes = { 896, 768, 832, 960 };
		final int[] timeSteps = { 30, 20, 35, 40 };
		this.pieceBag = null;
		// Fresh bag with one row per rollable kind, all counts 0.
		final int[][] pieceBag = new int[this.pieceTypes][2];
		this.pieceBag = pieceBag;
		for (int i = 0; i < this.pieceBag.length; ++i) {
			pieceBag[i][0] = StackScreen.pieceIds[i];
			pieceBag[i][1] = 0;
		}
		// All four stacks are emptied before the bag is moved in.
		for (int j = 0; j < this.stacks.length; ++j) {
			this.stacks[j][0] = 0;
			this.stacks[j][1] = 0;
			this.stacks[j][2] = 0;
			this.stacks[j][3] = 0;
		}
		int level;
		if (this.stage > 9) {
			level = 9;
		} else {
			level = this.stage;
		}
		// Total is made even. Level 0 is 3 plus a roll of 0 or 1, so 3 rounds up to 4 and 4 stays
		// 4.
		final int rolled = baseCounts[level] + RandomUtil.randomInt(extraCounts[level]);
		int pieceTotal;
		if (rolled % 2 != 0) {
			pieceTotal = rolled + 1;
		} else {
			pieceTotal = rolled;
		}
		// Random kinds are added until maxStacks distinct kinds are present; kinds counts each
		// kind's first copy.
		int kinds = 0;
		int k = 0;
		while (k < pieceTotal) {
			if (kinds < this.maxStacks) {
				final int pieceId = StackScreen.pieceIds[RandomUtil.randomInt(this.pieceTypes - 1)];
				int l = 0;
				while (l < this.pieceBag.length) {
					if (this.pieceBag[l][0] == pieceId) {
						if (this.pieceBag[l][1] == 0) {
							++kinds;
						}
						++this.pieceBag[l][1];
						break;
					}
					++l;
				}
				++k;
			} else {
				// Once the kind cap is hit, each extra copy goes to a kind already in the bag. An
				// empty pick searches forward, then backward, for the nearest present kind.
				int start = RandomUtil.randomInt(this.pieceBag.length - 1);
				if (this.pieceBag[start][1] <= 0) {
					// fall back to the nearest kind already in the bag
					boolean added = false;
					for (int next = start; next < this.pieceBag.length && !added; ++next) {
						if (this.pieceBag[next][1] > 0) {
							++this.pieceBag[next][1];
							added = true;
						}
					}
					if (!added) {
						for (; start >= 0 && !added; --start) {
							if (this.pieceBag[start][1] > 0) {
								++this.pieceBag[start][1];
								added = true;
							}
						}
					}
					++k;
				} else {
					++this.pieceBag[start][1];
					++k;
				}
			}
		}
		// Every slot first gets two random pieces, so slots not written below still hold kinds.
		for (int slot = 0; slot < this.currentPieces.length; ++slot) {
			this.placePiece(slot, true);
			this.placePiece(slot, false);
		}
		int front = 0;
		int back = 0;
		// Each bag copy is written into a slot, chosen by coin flip from the front (slot 0 upward)
		// or the back (slot 11 downward). The first four from the front go to currentPieces, later
		// ones to nextPieces, and the back does the reverse.
		for (int kind = 0; kind < this.pieceBag.length; ++kind) {
			for (int copy = 0; copy < this.pieceBag[kind][1]; ++copy) {
				if (RandomUtil.randomInt(1) == 1) {
					if (front < 4) {
						this.currentPieces[front] = this.pieceBag[kind][0];
					} else {
						this.nextPieces[front] = this.pieceBag[kind][0];
					}
					this.animFrame[front] = RandomUtil.randomInt(1, 3);
					this.blinking[front] = false;
					this.pieceState[front] = 0;
					this.pieceTimer[front] = RandomUtil.randomInt(199) + 80;
					++front;
				} else {
					if (back < 4) {
						this.nextPieces[this.nextPieces.length - back - 1] = this.pieceBag[kind][0];
					} else {
						this.currentPieces[this.currentPieces.length - back - 1] = this.pieceBag[kind][0];
					}
					this.animFrame[back] = RandomUtil.randomInt(1, 3);
					this.blinking[back] = false;
					this.pieceState[back] = 0;
					this.pieceTimer[back] = RandomUtil.randomInt(199) + 80;
					++back;
				}
			}
		}
		// Moves bag kinds into the stacks. The flash it starts is then cancelled, so a new board
		// shows no banner.
		this.moveBagToStacks();
		++this.placed;
		this.flashTimer = 0;
		this.shakeMode = 0;
		// Rerolls until the variant differs from the previous board's.
		final int previousVariant = this.variant;
		while (this.variant == previousVariant) {
			this.variant = RandomUtil.randomInt(3);
		}
		// Variant 0 at stage 2 gives 896 - 30*2 = 836. Past stage 9 each stage takes 5 more:
		// variant 1 at stage 12 gives 768 - 180 - 15 = 573.
		if (this.stage < 10) {
			this.timeLimit = baseTimes[this.variant] - timeSteps[this.variant] * this.stage;
		} else {
			this.timeLimit = baseTimes[this.variant] - timeSteps[this.variant] * 9 - (this.stage - 9) * 5;
		}
		this.gauge = this.timeLimit;
	}

	/**
	 * Each bag kind with copies takes the first stack whose count is 0, moving all its copies and
	 * starting the new-stack flash. It returns false only when nothing moved and every stack has
	 * zero count and zero pending; update reads that as the board being cleared.
	 */
	private boolean moveBagToStacks() {
		boolean piecesLeft = true;
		boolean moved = false;
		for (int i = 0; i < this.pieceBag.length; ++i) {
			if (this.pieceBag[i][1] > 0) {
				for (int j = 0; j < this.stacks.length; ++j) {
					if (this.stacks[j][1] == 0) {
						this.stacks[j][0] = this.pieceBag[i][0];
						this.stacks[j][1] = this.pieceBag[i][1];
						this.stacks[j][2] = 0;
						this.stacks[j][3] = 0;
						this.pieceBag[i][0] = 0;
						this.pieceBag[i][1] = 0;
						this.flashTimer = 40;
						this.shakeMode = 1;
						moved = true;
						break;
					}
				}
			}
		}
		// Without a move, any stack still holding or removing pieces keeps the board alive.
		if (!moved) {
			for (int k = 0; k < this.stacks.length; ++k) {
				if (this.stacks[k][1] > 0 || this.stacks[k][2] > 0) {
					piecesLeft = true;
					break;
				}
				piecesLeft = false;
			}
		}
		return piecesLeft;
	}

	/**
	 * Sets per-stage goal, kind count and kind cap, then builds the board and resets selection and
	 * slot positions. Past stage 9 the goal is 5 plus a small roll and the stage-9 tables are
	 * used.
	 */
	private void startLevel() {
		final int[] goals = { 2, 2, 3, 3, 4, 4, 5, 5, 6, 6 };
		final int[] typeCounts = { 4, 5, 6, 7, 8, 9, 10, 11, 11, 12 };
		final int[] stackCounts = { 2, 3, 4, 5, 6, 7, 7, 7, 8, 8 };
		this.selectedSlot = 0;
		this.scrollY = 0.0f;
		if (this.stage < 10) {
			this.goal = goals[this.stage];
			this.pieceTypes = typeCounts[this.stage];
			this.maxStacks = stackCounts[this.stage];
		} else {
			this.goal = RandomUtil.randomInt(2) + 5;
			this.pieceTypes = typeCounts[9];
			this.maxStacks = stackCounts[9];
		}
		this.bonusReady = false;
		this.animState = 0;
		this.cancelled = false;
		// Tables must be set before this call. placed and flash are reset after it because
		// buildBoard changes them.
		this.buildBoard();
		this.phase = 0;
		this.placed = 0;
		this.flashTimer = 0;
		this.shakeMode = 0;
		this.selectedIndex = -1;
		for (int i = 0; i < this.pieceX.length; ++i) {
			this.pieceX[i] = StackScreen.baseX[i];
			this.pieceY[i] = StackScreen.baseY[i];
		}
		this.locked = false;
	}

	/**
	 * Per frame, unless paused: bonus logic, play-family logic, results and stage-end timers, then
	 * tick, transition and drawing. Pausing skips all state changes but still draws.
	 */
	@Override
	public int update(final SpriteRenderer spriteRenderer, final TextOverlayView textView, final GLView view,
			final boolean paused) {
		if (paused) {
			this.stopAudio();
		} else {
			if (this.currentScreen != 8 && this.currentScreen != 10) {
				this.playBgm("bgm2");
			}
			if (this.currentScreen == 9) {
				// The selected slot's idle animation freezes while its pick runs.
				for (int i = 0; i < 12; ++i) {
					if (this.animState <= 0 || i != this.selectedSlot) {
						this.advancePieceAnim(i);
					}
				}
				if (this.animState <= 0) {
					this.scrollY = 0.0f;
				}
				if (this.animState > 0) {
					// From state 2 the pile drops. Pop-up timers tick down, and scrollY follows
					// the bounce pattern.
					if (this.animState >= 2) {
						if (this.effectTimers != null) {
							for (int j = 0; j < this.effectTimers.length; ++j) {
								if (this.effectTimers[j] > 0) {
									--this.effectTimers[j];
								}
							}
						}
						if (this.animState < 19) {
							++this.animState;
							// First piece over states 3..18: down 10 steps, up 2, rest 2, down 2,
							// each step pieceHeight/12.
							if (this.animState < 13) {
								this.scrollY -= this.pieceHeight(this.selectedSlot)
										/ 12.0f;
							} else if (this.animState < 15) {
								this.scrollY += this.pieceHeight(this.selectedSlot)
										/ 12.0f;
							} else if (this.animState > 16) {
								this.scrollY -= this.pieceHeight(this.selectedSlot)
										/ 12.0f;
							}
							// State 3 scores the first piece, unlike the play screen, without the
							// cap.
							if (this.animState == 3) {
								this.score += StackScreen.pieceScores[this.currentPieces[this.selectedSlot]
										- StackScreen.pieceIds[0]];
								this.playSe("se3");
							}
							// State 11 starts the pop-up for piece remaining - 1, and state 18
							// counts it dropped.
							if (this.animState == 11) {
								this.effectTimers[this.remaining - 1] = 32;
							}
							if (this.animState == 18) {
								--this.remaining;
							}
						} else if (this.pileHeight(this.selectedSlot,
								this.rowCount)
								+ StackScreen.centerY[this.selectedSlot] + 256.0f
								+ this.scrollY > 0.0f) {
							if (this.remaining > 0) {
								// Each 18-tick cycle moves scrollY down 13 steps, up 2, then down
								// 1: net exactly one pieceHeight.
								if ((this.animState - 19) % 18 < 13) {
									this.scrollY -= this.pieceHeight(this.selectedSlot)
											/ 12.0f;
								} else if ((this.animState - 19) % 18 < 15) {
									this.scrollY += this.pieceHeight(this.selectedSlot)
											/ 12.0f;
								} else if ((this.animState - 19) % 18 > 16) {
									this.scrollY -= this.pieceHeight(this.selectedSlot)
											/ 12.0f;
								}
								// Cycle tick 17 drops the count. Reaching 0 plays se2, and cycle
								// tick 7 scores the piece with a pop-up.
								if ((this.animState - 19) % 18 == 17) {
									--this.remaining;
									if (this.remaining == 0) {
										this.playSe("se2");
									}
								}
								if ((this.animState - 19) % 18 == 7) {
									this.effectTimers[this.remaining - 1] = 32;
									this.score += StackScreen.pieceScores[this.currentPieces[this.selectedSlot]
											- StackScreen.pieceIds[0]];
									this.playSe("se3");
								}
							} else {
								// With every piece dropped, the view scrolls 12 per tick until the
								// pile is gone.
								this.scrollY -= 12.0f;
							}
							++this.animState;
							// Keeps phase 0 while scrolling, so an early touch cannot end the
							// bonus.
							this.holdTicks = 0;
							this.phase = 0;
						} else {
							// Counts from 1 once the pile is gone. Past 2399 it drops back to
							// 1200, staying above every summary threshold.
							if (this.holdTicks == 0) {
								this.holdTicks = 1;
							} else if (++this.holdTicks > 2399) {
								this.holdTicks = 1200;
							}
							// A flag-2 event after the summary sets phase. The next stage then
							// starts with intro 6.
							if (this.phase > 0) {
								this.nextScreen = 6;
								++this.stage;
								SoundManager.getInstance().stopBgm();
							}
						}
					}
					// The lid opens 8 per tick to 64. Then the pile size is rolled, fewer pieces
					// for kinds worth 130 or more, and added to the kind's tally with a cap of
					// 9999.
					if (this.animState < 3) {
						if (this.scrollY < 64.0f) {
							this.scrollY += 8.0f;
						} else {
							this.scrollY = 64.0f;
							this.animState = 2;
							if (StackScreen.pieceScores[this.currentPieces[this.selectedSlot]
									- StackScreen.pieceIds[0]] < 130) {
								this.rowCount = RandomUtil.randomInt(5, 30);
							} else {
								this.rowCount = RandomUtil.randomInt(3, 20);
							}
							this.effectTimers = new int[this.rowCount];
							this.remaining = this.rowCount;
							if (this.pieceCounts[this.currentPieces[this.selectedSlot]
									- StackScreen.pieceIds[0]]
									+ this.rowCount < 9999) {
								this.pieceCounts[this.currentPieces[this.selectedSlot]
										- StackScreen.pieceIds[0]] += this.rowCount;
							} else {
								this.pieceCounts[this.currentPieces[this.selectedSlot]
										- StackScreen.pieceIds[0]] = 9999;
							}
						}
					}
				}
			}
			if (this.currentScreen == 6 || this.currentScreen == 17 || this.currentScreen == 7 || this.currentScreen == 16 || this.currentScreen == 8) {
				// A pending removal applies once the bounce tick passes 20. A match sets it to 1,
				// so the count drops about 20 ticks later.
				for (int k = 0; k < this.stacks.length; ++k) {
					if (this.stacks[k][0] > 0 && this.stacks[k][1] > 0
							&& this.stacks[k][2] > 0) {
						if (this.stacks[k][3] > 20) {
							this.stacks[k][3] = 0;
							this.stacks[k][1] -= this.stacks[k][2];
							this.stacks[k][2] = 0;
						}
						++this.stacks[k][3];
					}
				}
				// A stack is playable if it holds pieces and is either idle or keeps at least one
				// piece after its pending removal.
				boolean playable = false;
				for (int l = 0; l < this.stacks.length; ++l) {
					if (this.stacks[l][0] > 0 && this.stacks[l][1] > 0) {
						if (this.stacks[l][2] > 0) {
							if (this.stacks[l][1] > 1) {
								playable = true;
							}
						} else {
							playable = true;
						}
					}
				}
				if (!playable) {
					this.locked = true;
				}
				// A nonzero phase runs only on the play screen; on any other screen it is cleared
				// at once, with locked.
				if (this.phase == 0) {
					if (this.flashTimer > 0) {
						--this.flashTimer;
					}
				} else {
					if (this.phase < 64 && this.currentScreen == 7) {
						++this.phase;
					} else {
						this.phase = 0;
						this.locked = false;
					}
					// The mid-level rebuild at 11 falls inside the span where b1-4 is fully
					// opaque.
					if (this.phase == 11 && this.currentScreen == 7) {
						this.buildBoard();
					}
				}
				// Slot timers and finishing animations, skipping the slot whose pick is running.
				for (int slot = 0; slot < 12; ++slot) {
					if (this.animState <= 0 || slot != this.selectedSlot) {
						if (this.currentScreen != 8) {
							this.advancePieceAnim(slot);
						}
						// Finishing states advance only on the play screen. 10 ends a single match
						// with a new current piece, 65 ends a pair with two new pieces, and 140 or
						// 240 ends a miss and lets picks resume.
						if (this.pieceState[slot] > 1) {
							if (this.currentScreen == 7) {
								++this.pieceState[slot];
							}
							if (this.pieceState[slot] == 10) {
								this.placePiece(slot, true);
								this.pieceState[slot] = 0;
							}
							if (this.pieceState[slot] == 65) {
								this.placePiece(slot, true);
								this.placePiece(slot, false);
								this.pieceState[slot] = 0;
							}
							if (this.pieceState[slot] == 140) {
								this.pieceState[slot] = 0;
								this.animState = 0;
							}
							if (this.pieceState[slot] == 240) {
								this.pieceState[slot] = 0;
								this.animState = 0;
							}
						} else {
							// Swap timers run only while phase is 0 on the intro and play screens.
							if (this.phase == 0
									&& (this.currentScreen == 7
											|| this.currentScreen == 6 || this.currentScreen == 17)) {
								--this.pieceTimer[slot];
							}
							// An idle slot whose timer passed 0 swaps its two pieces and rearms.
							if (this.pieceTimer[slot] < 0 && this.pieceState[slot] == 0 && this.phase == 0) {
								this.swapTemp = this.currentPieces[slot];
								this.currentPieces[slot] = this.nextPieces[slot];
								this.nextPieces[slot] = this.swapTemp;
								this.pieceTimer[slot] = RandomUtil.randomInt(199) + 80;
							}
						}
					}
				}
				if (this.animState <= 0) {
					this.scrollY = 0.0f;
				}
				// Intros play their sound on tick 0 and hand over to play at tick 80.
				if (this.currentScreen == 6 || this.currentScreen == 17) {
					if (this.tick == 0) {
						this.playSe("se_open2");
					}
					if (this.tick >= 80) {
						this.nextScreen = 7;
					}
				}
				// Play-screen pick: raise the lid, lower it 8 per tick back to 0, then judge once
				// scrollY reaches 0.
				if (this.animState > 0 && this.currentScreen == 7) {
					if (this.animState >= 3) {
						if (this.scrollY > 0.0f) {
							if (this.animState == 3) {
								this.scrollY -= 8.0f;
							}
							if (this.animState == 4) {
								this.scrollY -= 8.0f;
							}
							if (this.scrollY < 0.0f) {
								this.scrollY = 0.0f;
							}
						} else {
							boolean matched = false;
							if (this.animState == 3) {
								// Ids below 67 must match a non-empty stack. Every such stack gets
								// one pending removal and a bounce.
								if (this.currentPieces[this.selectedSlot] < 67) {
									for (int stack = 0; stack < this.stacks.length; ++stack) {
										if (this.currentPieces[this.selectedSlot] == this.stacks[stack][0]
												&& this.stacks[stack][1] > 0) {
											if (this.pieceCounts[this.currentPieces[this.selectedSlot]
													- StackScreen.pieceIds[0]] < 9999) {
												++this.pieceCounts[this.currentPieces[this.selectedSlot]
														- StackScreen.pieceIds[0]];
											}
											this.stacks[stack][2] = 1;
											this.stacks[stack][3] = 1;
											matched = true;
										}
									}
									// Hit: +1 piece, points up to the cap, +50 gauge, single-match
									// animation. Miss: miss blink and banner, and one star lost.
									if (matched) {
										this.playSe("se3");
										this.pieceState[this.selectedSlot] = 2;
										this.animState = 0;
										++this.totalCount;
										if (this.score + StackScreen.pieceScores[this.currentPieces[this.selectedSlot]
												- StackScreen.pieceIds[0]] < 99999999) {
											this.score += StackScreen.pieceScores[this.currentPieces[this.selectedSlot]
													- StackScreen.pieceIds[0]];
										} else {
											this.score = 99999999;
										}
										this.gauge += 50.0f;
										if (this.gauge > 960.0f) {
											this.gauge = 960.0f;
										}
									} else {
										this.playSe("se6");
										this.pieceState[this.selectedSlot] = 100;
										this.animState = -1;
										this.shakeMode = 0;
										this.flashTimer = 40;
										if (this.cleared > 0) {
											--this.cleared;
										}
									}
								} else {
									if (this.score + StackScreen.pieceScores[this.currentPieces[this.selectedSlot]
											- StackScreen.pieceIds[0]] < 99999999) {
										this.score += StackScreen.pieceScores[this.currentPieces[this.selectedSlot]
												- StackScreen.pieceIds[0]];
									} else {
										this.score = 99999999;
									}
									this.pieceState[this.selectedSlot] = 2;
									this.animState = 0;
									if (this.pieceCounts[this.currentPieces[this.selectedSlot]
											- StackScreen.pieceIds[0]] < 9999) {
										++this.pieceCounts[this.currentPieces[this.selectedSlot]
												- StackScreen.pieceIds[0]];
									}
									this.gauge += 50.0f;
									if (this.gauge > 960.0f) {
										this.gauge = 960.0f;
									}
									this.cancelled = false;
									matched = false;
								}
							}
							// Pair judging. The current kind must be in a stack; if that stack
							// holds one piece it is remembered so the next piece cannot also use
							// it. Two 30s with a stack of 2 30s: the next piece sets pending 1,
							// the third pass raises it to 2, and both are removed.
							if (this.animState == 4) {
								int singleStack = -1;
								for (int stack = 0; stack < this.stacks.length; ++stack) {
									if (this.currentPieces[this.selectedSlot] == this.stacks[stack][0]
											&& this.stacks[stack][1] > 0) {
										if (this.stacks[stack][1] == 1) {
											singleStack = stack;
											matched = true;
										} else {
											matched = true;
										}
									}
									if (this.currentPieces[this.selectedSlot] >= 67) {
										matched = true;
									}
								}
								// Second pass: the next piece must match a non-empty stack other
								// than singleStack.
								if (matched) {
									matched = false;
									for (int stack = 0; stack < this.stacks.length; ++stack) {
										if (this.nextPieces[this.selectedSlot] == this.stacks[stack][0]
												&& this.stacks[stack][1] > 0 && stack != singleStack) {
											if (this.pieceCounts[this.nextPieces[this.selectedSlot]
													- StackScreen.pieceIds[0]] < 9999) {
												++this.pieceCounts[this.nextPieces[this.selectedSlot]
														- StackScreen.pieceIds[0]];
											}
											this.stacks[stack][2] = 1;
											this.stacks[stack][3] = 1;
											matched = true;
										}
										if (this.nextPieces[this.selectedSlot] >= 67) {
											if (this.pieceCounts[this.nextPieces[this.selectedSlot]
													- StackScreen.pieceIds[0]] < 9999) {
												++this.pieceCounts[this.nextPieces[this.selectedSlot]
														- StackScreen.pieceIds[0]];
											}
											this.cancelled = false;
											matched = true;
										}
									}
								}
								// Third pass adds the current piece's removal to its stack.
								if (matched) {
									for (int stack = 0; stack < this.stacks.length; ++stack) {
										if (this.currentPieces[this.selectedSlot] == this.stacks[stack][0]
												&& this.stacks[stack][1] > 0) {
											if (this.pieceCounts[this.currentPieces[this.selectedSlot]
													- StackScreen.pieceIds[0]] < 9999) {
												++this.pieceCounts[this.currentPieces[this.selectedSlot]
														- StackScreen.pieceIds[0]];
											}
											if (this.currentPieces[this.selectedSlot] < 67) {
												++this.stacks[stack][2];
												this.stacks[stack][3] = 1;
											}
										}
									}
									this.playSe("se3");
									this.pieceState[this.selectedSlot] = 50;
									this.animState = 0;
									++this.cleared;
									++this.comboCount;
									this.totalCount += 2;
									// The fifth pair match with no misses in between arms the
									// bonus.
									if (this.cleared == 5) {
										this.bonusReady = true;
									}
									// Both pieces' points, scaled in tenths: kinds worth 100 and
									// 110 at stage 3 give 210 * 30 / 10 = 630.
									int comboPoints;
									if (this.stage < 10) {
										comboPoints = (StackScreen.pieceScores[this.currentPieces[this.selectedSlot]
												- StackScreen.pieceIds[0]] + StackScreen.pieceScores[this.nextPieces[this.selectedSlot]
												- StackScreen.pieceIds[0]])
												* StackScreen.levelMultipliers[this.stage] / 10;
									} else {
										comboPoints = (StackScreen.pieceScores[this.currentPieces[this.selectedSlot]
												- StackScreen.pieceIds[0]] + StackScreen.pieceScores[this.nextPieces[this.selectedSlot]
												- StackScreen.pieceIds[0]])
												* StackScreen.levelMultipliers[9] / 10;
									}
									if (this.score + comboPoints < 99999999) {
										this.score += comboPoints;
									} else {
										this.score = 99999999;
									}
									this.gauge += 200.0f;
									if (this.gauge > 960.0f) {
										this.gauge = 960.0f;
									}
								} else {
									// Pair miss: same penalty as a single miss, with the pair
									// blink.
									this.playSe("se6");
									this.pieceState[this.selectedSlot] = 200;
									this.animState = -1;
									this.shakeMode = 0;
									this.flashTimer = 40;
									if (this.cleared > 0) {
										--this.cleared;
									}
								}
							}
						}
					} else if (this.scrollY < 64.0f) {
						this.scrollY += 8.0f;
					} else {
						if (this.animState == 1) {
							this.animState = 3;
						}
						if (this.animState == 2) {
							if (this.scrollY < 64.0f) {
								this.scrollY += 8.0f;
							} else {
								this.animState = 4;
							}
						}
					}
				}
				if (this.currentScreen != 16 && this.currentScreen != 8) {
					if (this.currentScreen == 7 && this.phase == 0) {
						// The gauge holds whole numbers, so the exact comparison is reached.
						--this.gauge;
						if (this.gauge == 0.0f) {
							this.nextScreen = 8;
							this.tick = 0;
							// Inserts the score above the first lower entry and shifts the rest
							// down, dropping the fifth. 400 into [900, 500, 300, 0, 0] gives [900,
							// 500, 400, 300, 0]. A tie does not move above an equal entry.
							for (int rank = 0; rank < 5; ++rank) {
								if (StackScreen.highScores[rank] < this.score) {
									for (int shift = 3; shift >= rank; --shift) {
										StackScreen.highScores[shift + 1] = StackScreen.highScores[shift];
										StackScreen.highScoreCounts[shift + 1] = StackScreen.highScoreCounts[shift];
									}
									StackScreen.highScores[rank] = this.score;
									StackScreen.highScoreCounts[rank] = this.totalCount;
									break;
								}
							}
							if (this.comboCount > this.bestCombo) {
								this.bestCombo = this.comboCount;
								this.manager.putInt("mc2", this.bestCombo);
							}
							// Writes all five ranks, then saves, so the constructor's next load
							// sees them.
							for (int rank = 0; rank < StackScreen.highScores.length; ++rank) {
								this.manager.putInt("b" + (rank + 6), StackScreen.highScores[rank]);
								this.manager.putInt("c" + (rank + 6), StackScreen.highScoreCounts[rank]);
							}
							this.manager.save();
						}
					}
					// Board cleared: with the goal met, phase 10 ends the stage. Otherwise phase
					// starts a rebuild, zeroing swap timers so every slot swaps once the run ends.
					if (!this.moveBagToStacks()) {
						if (this.placed == this.goal) {
							if (this.phase == 0) {
								this.phase = 1;
							}
							if (this.phase == 10) {
								this.nextScreen = 16;
								this.tick = 0;
								this.phase = 0;
							}
						} else {
							if (this.phase == 0) {
								for (int slot = 0; slot < 12; ++slot) {
									this.pieceTimer[slot] = 0;
								}
							}
							if (this.phase == 0) {
								this.phase = 1;
								this.playSe("se_up");
							}
						}
					}
				}
				// Time-up lasts 40 ticks before results.
				if (this.currentScreen == 8 && this.tick > 40) {
					this.nextScreen = 10;
				}
			}
			if (this.currentScreen == 10) {
				// frameIndex steps 0..19 from tick 21 of results.
				if (this.titleReady > 0 && this.tick > 20) {
					if (this.frameIndex == 19) {
						this.frameIndex = 0;
					} else {
						++this.frameIndex;
					}
				}
				this.titleReady = 1;
			}
			// Stage end decides at tick 20: the bonus keeps the stage, the next intro advances it.
			if (this.currentScreen == 16 && this.tick == 20) {
				if (!this.bonusReady) {
					this.nextScreen = 17;
					++this.stage;
				} else {
					this.nextScreen = 9;
				}
			}
			++this.tick;
			// Tick wraps back to 1199, above every timing threshold read here.
			if (this.tick > 11999) {
				this.tick = 1199;
			}
			// A queued transition runs before drawing, so the new state's first frame has tick 0.
			if (this.nextScreen > -1) {
				this.applyTransition();
			}
			this.advanceTick();
		}
		this.drawScene(spriteRenderer, textView, view, paused);
		return this.nextState;
	}

	/**
	 * Touch handling. The stop button comes first; on the play and bonus screens a press chooses a
	 * slot and a pair or single pick starts from it; results buttons need press and release on the
	 * same button.
	 */
	@Override
	public void processEvent(final InputEvent event, final GLView view) {
		final float touchX = event.getX();
		final float touchY = event.getY();
		Log2.logVerbose("[processEvent] X : " + touchX);
		Log2.logVerbose("[processEvent] Y : " + touchY);
		// A flag-1 event on the stop button is consumed by the base class's handler.
		if (this.hasActionFlag(event, 1) && this.onStopPressed(view, touchX, touchY)) {
			return;
		}
		if (this.hasActionFlag(event, 2) && this.onStopTouched(view, touchX, touchY)) {
			this.selectedIndex = -1;
			return;
		}
		// A flag-16 event still over the pressed slot starts a pair pick. selectedIndex -2 blocks
		// the release from also starting a single pick.
		if (this.currentScreen == 7 && this.hasActionFlag(event, 16) && this.animState == 0
				&& this.phase == 0 && this.pieceState[this.selectedSlot] == 0
				&& this.selectedIndex >= 0) {
			final float left = this.pieceX[this.selectedIndex] + 80.0f / ScreenInfo.getScaleX();
			final float top = this.pieceY[this.selectedIndex] + 80.0f / ScreenInfo.getScaleY();
			final float width = 96.0f / ScreenInfo.getScaleX();
			final float height = 96.0f / ScreenInfo.getScaleY();
			if (touchX > left && touchX < left + width && touchY > top && touchY < top + height) {
				this.animState = 2;
				this.pieceState[this.selectedSlot] = 1;
				this.selectedIndex = -2;
				return;
			}
		}
		// A flag-1 event picks the slot under the touch. On the bonus screen only after tick 54;
		// on the play screen only while not locked.
		if (this.hasActionFlag(event, 1)
				&& (this.currentScreen == 7 || this.currentScreen == 9)
				&& this.animState == 0 && this.phase == 0
				&& this.pieceState[this.selectedSlot] == 0) {
			for (int i = 0; i < this.pieceX.length; ++i) {
				// Hit box starts 80 units into the sprite and is 96 wide, both divided by the
				// screen scale. At scale 1, slot 0 is x 26..122, y 500..596.
				final float left = this.pieceX[i] + 80.0f / ScreenInfo.getScaleX();
				final float top = this.pieceY[i] + 80.0f / ScreenInfo.getScaleY();
				final float width = 96.0f / ScreenInfo.getScaleX();
				final float height = 96.0f / ScreenInfo.getScaleY();
				if (touchX > left && touchX < left + width && touchY > top && touchY < top
						+ height) {
					if (this.currentScreen == 9 && this.tick > 54) {
						this.selectedSlot = i;
						this.selectedIndex = 1;
					}
					if (this.currentScreen == 7 && !this.locked) {
						this.selectedSlot = i;
						this.selectedIndex = i;
					}
					break;
				}
			}
		}
		// On a flag-2 event, the play screen starts a single pick only if the touch is released
		// over the same slot; the bonus accepts release over any slot.
		if (this.hasActionFlag(event, 2)) {
			if (this.currentScreen == 7 || this.currentScreen == 9) {
				if (this.animState == 0 && this.selectedIndex > -1) {
					for (int j = 0; j < this.pieceX.length; ++j) {
						final float left = this.pieceX[j] + 80.0f / ScreenInfo.getScaleX();
						final float top = this.pieceY[j] + 80.0f / ScreenInfo.getScaleY();
						final float width = 96.0f / ScreenInfo.getScaleX();
						final float height = 96.0f / ScreenInfo.getScaleY();
						if (touchX > left && touchX < left + width && touchY > top
								&& touchY < top + height) {
							if (this.phase == 0 && this.pieceState[this.selectedSlot] == 0) {
								if (this.currentScreen == 7 && !this.locked
										&& this.selectedSlot == j) {
									this.animState = 1;
									this.pieceState[this.selectedSlot] = 1;
								}
								if (this.currentScreen == 9 && this.tick > 54) {
									this.animState = 1;
									this.pieceState[this.selectedSlot] = 1;
								}
							}
							break;
						}
					}
				} else if (this.currentScreen == 9 && this.holdTicks > 20) {
					this.phase = 1;
				}
			}
			// Every flag-2 event ends the held press.
			this.selectedIndex = -1;
		}
		if (this.currentScreen == 10) {
			// Results buttons compare in virtual units, so touch coordinates are multiplied by the
			// scale here.
			final float virtualX = event.getX() * ScreenInfo.getScaleX();
			final float virtualY = event.getY() * ScreenInfo.getScaleY();
			if (this.hasActionFlag(event, 1) && this.tick > 20) {
				if (virtualX > 150.0f && virtualX < 198.0f && virtualY > 660.0f && virtualY < 708.0f) {
					this.buttonPressed = 1;
				}
				if (virtualX > 150.0f && virtualX < 198.0f && virtualY > 732.0f && virtualY < 780.0f) {
					this.buttonPressed = 2;
				}
			}
			if (this.hasActionFlag(event, 2)) {
				if (this.tick > 20) {
					if (virtualX > 150.0f && virtualX < 198.0f && virtualY > 660.0f && virtualY < 708.0f && this.buttonPressed == 1) {
						// Retry from results: applyTransition sees currentScreen 10 and resets the
						// run totals.
						this.nextScreen = 6;
					}
					// Title button: stops audio and makes update return 1 from now on.
					if (virtualX > 150.0f && virtualX < 198.0f && virtualY > 732.0f && virtualY < 780.0f && this.buttonPressed == 2) {
						this.stopAudio();
						this.nextState = 1;
					}
				}
				this.buttonPressed = 0;
			}
		}
	}

	/**
	 * Flag-2 handling for the stop button. It acts only if stopPressed was set by an earlier
	 * press, and clears stopPressed either way. A hit sets status 104 and stops audio.
	 */
	@Override
	protected boolean onStopTouched(final GLView view, final float touchX, final float touchY) {
		boolean handled = false;
		final float x = view.getImage("stop").getX();
		final float y = view.getImage("stop").getY();
		// Same multiply-by-scale mapping as the results buttons; the 64-unit box is measured from
		// the stop image's position.
		final float scaledX = ScreenInfo.getScaleX() * touchX;
		final float scaledY = ScreenInfo.getScaleY() * touchY;
		if (scaledX > x && scaledX < x + 64.0f && scaledY > y && scaledY < y + 64.0f && this.stopPressed) {
			this.stopPressed = false;
			this.setStatus(104);
			this.stopAudio();
			handled = true;
		} else {
			this.stopPressed = false;
		}
		return handled;
	}
}
