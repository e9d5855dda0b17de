/*
 * Plays one pot-game round end to end through reflection on the running scene object, then retries
 * and returns to the title. startPotGame writes a save and enters the mode. slot picks an idle
 * on-screen slot by whether a stack asks for its piece, and slotPoint and tapSlot turn a slot into
 * a touch point. The target frame rate is raised only around long waits and put back afterwards,
 * also by the After hook.
 */
package com.d3.oden;

import static com.d3.oden.TestGame.get;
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

/** Job 6 from MainActivity: title -> pot game, picks, time-up, results, save, retry, title. */
@RunWith(RobolectricTestRunner.class)
public class PotGameTest {
    @After
    public void normalPace() {
        GameConfig.setTargetFps(40);
    }

    @Test
    public void potGameRoundToResultsRetryAndTitle() throws Exception {
        StubSurface s = startPotGame();
        Object game = get(s.listener(), "scene");
        assertTrue("stage intro shows", s.until(() -> s.drawn().contains("b4"), 60));
        GameConfig.setTargetFps(500);
        // Screen 7 is play; the wait runs at a 500 target rate, and the picks go back to 40.
        assertTrue("play starts", s.until(() -> (byte) get(game, "currentScreen") == 7, 200));
        GameConfig.setTargetFps(40);

        // Press and release on a slot whose piece one of the stacks asks for.
        int[] pick = {-1};
        // A one-element array lets the lambda hand back the slot it found; until keeps retrying
        // while no slot fits.
        assertTrue(s.until(() -> (pick[0] = slot(game, true)) >= 0, 100));
        tapSlot(s, game, pick[0]);
        // Checked right after the tap with no extra frame: pieceState 1 means lifted.
        assertEquals("piece lifted", 1, ((int[]) get(game, "pieceState"))[pick[0]]);
        assertTrue("steam drawn as it drops", s.until(() -> s.drawn().contains("a39"), 20));
        assertTrue("scored", s.until(() -> (int) get(game, "score") > 0, 20));

        // A long press on a slot whose piece no stack asks for picks a pair, which fails.
        assertTrue(s.until(() -> (pick[0] = slot(game, false)) >= 0 && ((int[]) get(game, "pieceState"))[(int) get(game, "selectedSlot")] == 0, 100));
        float[] at = slotPoint(game, pick[0]);
        s.touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
        assertTrue("pair picked", s.until(() -> (int) get(game, "animState") == 2, 40));
        s.touch(MotionEvent.ACTION_UP, at[0], at[1]);
        int slot = pick[0];
        // A state of 200 or more together with the b75 overlay marks the failed pair.
        assertTrue("pair miss shown", s.until(() -> ((int[]) get(game, "pieceState"))[slot] >= 200 && s.drawn().contains("b75"), 40));

        // Nothing more is picked: the gauge runs out, time-up, then the results.
        GameConfig.setTargetFps(500);
        // Screen 10 is the results; tick above 41 waits past its opening frames before checking
        // what it drew.
        assertTrue("results", s.until(() -> (byte) get(game, "currentScreen") == 10 && (int) get(game, "tick") > 41, 1300));
        assertTrue(s.drawn().contains("h6") && s.drawn().contains("run") && s.drawn().contains("return2"));
        int score = (int) get(game, "score");
        KvStore saved = new KvStore();
        saved.load();
        assertEquals("score saved", score, saved.getInt("b6"));
        // One round has been played, so only the first rank, b6 and c6, holds it and b7 stays 0.
        assertEquals("count saved", 1, saved.getInt("c6"));
        assertEquals(0, saved.getInt("b7"));

        // Retry: a new round from its intro with the totals reset; it runs out to the results too.
        s.tap(174, 684);
        // Retry switches to screen 6 at once, with the score back to 0.
        assertEquals(6, (byte) get(game, "currentScreen"));
        assertEquals(0, (int) get(game, "score"));
        assertTrue("new intro", s.until(() -> s.drawn().contains("b4"), 20));
        assertTrue(s.until(() -> (byte) get(game, "currentScreen") == 10 && (int) get(game, "tick") > 41, 1300));

        // Back to title.
        s.tap(174, 756);
        assertTrue("title", s.until(() -> TestGame.scene(s) == 1, 2000));
    }

    /**
     * Writes the save (mode 2 played before, sound off, then the given entries), launches, and
     * starts the pot game from its title card and START.
     */
    static StubSurface startPotGame(Object... entries) {
        // copyOf pads the four defaults with nulls to 4 + entries.length and arraycopy fills the
        // gap, so two entries give a six-element key and value list.
        Object[] save = Arrays.copyOf(new Object[] {"f2", true, "sound", true}, 4 + entries.length);
        System.arraycopy(entries, 0, save, 4, entries.length);
        TestGame.writeSave(save);
        StubSurface s = TestGame.startMode(383, 3);
        GameConfig.setTargetFps(40);
        return s;
    }

    /** A slot on screen, idle, not about to swap, whose piece a stack asks for (or not). */
    static int slot(Object game, boolean wanted) {
        int[] pieces = (int[]) get(game, "currentPieces");
        int[][] stacks = (int[][]) get(game, "stacks");
        // Only these nine slots are tried, so 3, 7 and 11 are never returned.
        for (int i : new int[] {0, 1, 2, 4, 5, 6, 8, 9, 10}) {
            boolean asked = false;
            // A stack asks for a piece when its first element is that kind and its count, the
            // second element, is above 0.
            for (int[] st : stacks) asked |= st[0] == pieces[i] && st[1] > 0;
            // A timer above 40 and state 0 are the conditions checked; the first slot in list
            // order that meets them wins.
            if (asked == wanted && ((int[]) get(game, "pieceTimer"))[i] > 40 && ((int[]) get(game, "pieceState"))[i] == 0) return i;
        }
        return -1;
    }

    /** The middle of the slot's hit box (pieceX + 80 .. + 176, pieceY + 80 .. + 176). */
    static float[] slotPoint(Object game, int slot) {
        // 128 is the middle of the 80 to 176 box: (80 + 176) / 2.
        return new float[] {((float[]) get(game, "pieceX"))[slot] + 128, ((float[]) get(game, "pieceY"))[slot] + 128};
    }

    static void tapSlot(StubSurface s, Object game, int slot) {
        float[] at = slotPoint(game, slot);
        s.tap(at[0], at[1]);
    }
}
