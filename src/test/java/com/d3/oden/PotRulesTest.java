/*
 * Checks the pot game's scoring rules on a live round by writing its fields through reflection.
 * play starts a round and waits for screen 7. deal then fixes the stacks, the pieces in chosen
 * slots and the gauge, empties the bag and stops swaps, so each tap or long press has a known
 * outcome. timeUp forces the end of a round and returns the save as written, which table reads
 * back as the five ranks.
 */
package com.d3.oden;

import static com.d3.oden.TestGame.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.allelia.lib.core.GameConfig;
import com.allelia.lib.file.KvStore;
import com.allelia.lib.gl.StubSurface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The pot game's rules on a running game: which picks score, the pair combo, the top-5 table. */
@RunWith(RobolectricTestRunner.class)
public class PotRulesTest {
    // Kinds 29 (100 points), 30 (100) and 31 (110).
    private StubSurface s;
    /**
     * The running scene object, read by play from the listener's scene field.
     */
    private Object game;

    @After
    public void normalPace() {
        GameConfig.setTargetFps(40);
    }

    @Test
    public void picksScoreOnlyWhatTheStacksAsk() throws Exception {
        play();
        // Stack 0 asks for four of kind 29 and stack 1 for one of kind 31; slot 1 holds 29 then
        // 30, slot 2 30 then 30, slot 5 29 then 31, and slot 6 29 then 29.
        deal(new int[][] {{29, 4, 0, 0}, {31, 1, 0, 0}}, 1, 29, 30, 2, 30, 30, 5, 29, 31, 6, 29, 29);
        set("cleared", 2);

        // A single piece a stack asks for: its points, one taken from the stack, more time.
        PotGameTest.tapSlot(s, game, 1);
        // State 2 marks the scoring pick, and kind 29 adds 100.
        assertTrue(s.until(() -> state(1) == 2, 40));
        assertEquals(100, (int) get(game, "score"));
        assertEquals(1, (int) get(game, "totalCount"));
        assertTrue("time added", (float) get(game, "gauge") > 950);
        assertTrue(s.until(() -> stack(0)[1] == 3, 40));

        // One no stack asks for: no points, a clear taken back, and input held while it blinks.
        assertTrue(s.until(() -> state(1) == 0, 20));
        PotGameTest.tapSlot(s, game, 2);
        // State 100 marks a miss on a single piece.
        assertTrue(s.until(() -> state(2) == 100, 40));
        assertTrue("miss overlay", s.until(() -> s.drawn().contains("b75"), 3));
        PotGameTest.tapSlot(s, game, 1);
        // Checked with no frame in between: the tap during the blink leaves slot 1 idle.
        assertEquals("refused while blinking", 0, state(1));
        assertEquals(100, (int) get(game, "score"));
        assertEquals(1, (int) get(game, "cleared"));
        // The miss leaves both stack counts where they were.
        assertArrayEquals(new int[] {3, 1}, new int[] {stack(0)[1], stack(1)[1]});

        // A long press on a pair both stacks ask for: the combo, both stacks down by one.
        assertTrue(s.until(() -> state(2) == 0, 60));
        longPress(5);
        assertTrue(s.until(() -> state(5) == 50, 40));
        // Slot 5 pairs its current 29 with its next 31: (100 + 110) * 2 = 420, added to the
        // earlier 100.
        assertEquals("(100 + 110) * 2.0 at stage 1", 100 + 420, (int) get(game, "score"));
        assertEquals(2, (int) get(game, "cleared"));
        assertEquals(1, (int) get(game, "comboCount"));
        assertEquals(3, (int) get(game, "totalCount"));
        // Each stack gives up one piece: stack 0 goes from 3 to 2 and stack 1 from 1 to 0.
        assertTrue(s.until(() -> stack(0)[1] == 2 && stack(1)[1] == 0 && state(5) == 0, 40));

        // Two of one kind on a stack holding one fail as a pair.
        deal(new int[][] {{29, 1, 0, 0}, {31, 1, 0, 0}});
        longPress(6);
        // State 200 is the failed pair; the score, the combo count and the stack stay unchanged.
        assertTrue(s.until(() -> state(6) == 200, 40));
        assertEquals(520, (int) get(game, "score"));
        assertEquals(1, (int) get(game, "comboCount"));
        assertEquals(1, stack(0)[1]);
    }

    @Test
    public void gameOverRanksTheScoreIntoTheTopFive() throws Exception {
        int[] scores = {500, 400, 300, 200, 100};
        // Key and value pairs: indices 0 to 9 hold b6 to b10 as 500 down to 100, 10 to 19 hold c6
        // to c10 as 50 down to 10, and 20 and 21 set mc2 to 3.
        Object[] save = new Object[22];
        for (int i = 0; i < 5; i++) {
            save[2 * i] = "b" + (i + 6);
            save[2 * i + 1] = scores[i];
            save[2 * i + 10] = "c" + (i + 6);
            save[2 * i + 11] = 10 * (5 - i);
        }
        save[20] = "mc2";
        save[21] = 3;
        play(save);

        // A tie stays below the older entry; the last rank drops out.
        KvStore saved = timeUp(400, 7, 4);
        // 400 lands after the saved 400 at rank three, pushing 300 and 200 down and dropping 100;
        // its count 7 takes the same place.
        assertArrayEquals(new int[] {500, 400, 400, 300, 200}, table(saved, "b"));
        assertArrayEquals(new int[] {50, 40, 7, 30, 20}, table(saved, "c"));
        // The combo of 4 beats the saved 3.
        assertEquals(4, saved.getInt("mc2"));

        // Retry: a score under every rank and a smaller combo change nothing.
        assertTrue(s.until(() -> (byte) get(game, "currentScreen") == 10 && (int) get(game, "tick") > 20, 200));
        s.tap(174, 684);
        assertTrue(s.until(() -> (byte) get(game, "currentScreen") == 7, 200));
        // 150 is under the lowest rank of 200, and combo 1 is under 4.
        saved = timeUp(150, 2, 1);
        assertArrayEquals(new int[] {500, 400, 400, 300, 200}, table(saved, "b"));
        assertEquals(4, saved.getInt("mc2"));
    }

    private void play(Object... save) throws Exception {
        s = PotGameTest.startPotGame(save);
        game = get(s.listener(), "scene");
        GameConfig.setTargetFps(500);
        assertTrue(s.until(() -> (byte) get(game, "currentScreen") == 7, 200));
    }

    /** Sets the stacks, then (slot, current, next) triples; no slot swaps and the bag is empty. */
    private void deal(int[][] stacks, int... slots) throws Exception {
        int[][] st = (int[][]) get(game, "stacks");
        // Stacks not given are replaced by zeroed arrays, and given ones are cloned so the game
        // never writes into the test's arrays.
        for (int i = 0; i < st.length; i++) st[i] = i < stacks.length ? stacks[i].clone() : new int[4];
        for (int[] kind : (int[][]) get(game, "pieceBag")) kind[1] = 0;
        for (int i = 0; i < slots.length; i += 3) {
            ((int[]) get(game, "currentPieces"))[slots[i]] = slots[i + 1];
            ((int[]) get(game, "nextPieces"))[slots[i]] = slots[i + 2];
        }
        // A timer of 100000 is what keeps every slot from swapping for the rest of the test.
        Arrays.fill((int[]) get(game, "pieceTimer"), 100000);
        set("gauge", 960f);
    }

    private void longPress(int slot) {
        float[] at = PotGameTest.slotPoint(game, slot);
        s.touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        assertTrue("pair picked", s.until(() -> (int) get(game, "animState") == 2, 2000));
        s.touch(MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** Ends the round with the gauge's last frame and returns the save as written to the file. */
    private KvStore timeUp(int score, int count, int combo) throws Exception {
        set("score", score);
        set("totalCount", count);
        set("comboCount", combo);
        set("gauge", 1f);
        // One frame with the gauge at 1 runs it out and reaches screen 8, time-up; the save loaded
        // next must already hold this round.
        s.frame();
        assertEquals(8, (byte) get(game, "currentScreen"));
        KvStore saved = new KvStore();
        saved.load();
        return saved;
    }

    private static int[] table(KvStore saved, String prefix) {
        int[] t = new int[5];
        // Ranks one to five live under the prefix with suffixes 6 to 10.
        for (int i = 0; i < 5; i++) t[i] = saved.getInt(prefix + (i + 6));
        return t;
    }

    private int state(int slot) {
        return ((int[]) get(game, "pieceState"))[slot];
    }

    private int[] stack(int i) {
        return ((int[][]) get(game, "stacks"))[i];
    }

    private void set(String name, Object value) {
        TestGame.set(game, name, value);
    }
}
