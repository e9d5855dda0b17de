/*
 * Checks scoring rules by setting the live game's fields between frames. ringKinds fixes the kind
 * of every ring piece, SkewerGameTest's drag then skewers, and bounded until loops wait on the
 * game's state and counters. Each test starts from toGame, so save and scene are fresh. Outcomes
 * are read either from fields or from the image names the last frame drew.
 */
package com.d3.oden;

import static com.d3.oden.SkewerGameTest.drag;
import static com.d3.oden.SkewerGameTest.game;
import static com.d3.oden.SkewerGameTest.slots;
import static com.d3.oden.SkewerGameTest.toGame;
import static com.d3.oden.TestGame.get;
import static com.d3.oden.TestGame.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allelia.lib.file.KvStore;
import com.allelia.lib.gl.StubSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The skewer game's rules, in the running game with its rings' pieces set through its fields. */
@RunWith(RobolectricTestRunner.class)
public class SkewerRulesTest {
    @Test
    public void missDropsPieceAndComboThenFullOrderScoresCountsComboAndStartsBonus() {
        StubSurface s = toGame();
        Object g = game(s);
        // targetKind lists the order's wanted kinds outer first, in the same order as ringKinds'
        // arguments.
        int[] target = get(g, "targetKind");
        set(g, "combo", 3);
        // Only the outer kind is altered: 16 becomes 17 and anything else becomes 16, so it never
        // equals target[0].
        ringKinds(g, target[0] == 16 ? 17 : 16, target[1], target[2]);
        drag(s, 60);
        assertTrue("wrong piece shaken off", s.until(() -> s.drawn().contains("a15"), 40));
        // One frame after state returns to 0 draws the skewer without the dropped piece.
        assertTrue(s.until(() -> (int) get(g, "state") == 0, 60));
        s.frame();
        assertEquals("the missed piece dropped", 0, slots(s.drawn()));
        // The miss clears the combo of 3 and scores no order.
        assertEquals(0, (int) get(g, "combo"));
        assertEquals(0, (int) get(g, "count"));

        set(g, "combo", 4);
        // A combo of 4 here means this order makes 5, where the bonus is shown.
        ringKinds(g, target[0], target[1], target[2]);
        // An upward drag with every kind matching ends with three pieces on the skewer and reaches
        // state 4.
        drag(s, -60);
        assertTrue(s.until(() -> (int) get(g, "state") == 4, 60));
        // timeLeft and kindRoll are read once state 4 is reached, and the score below is checked
        // against those values.
        float time = get(g, "timeLeft");
        int kindRoll = get(g, "kindRoll");
        assertTrue(s.until(() -> s.drawn().contains("a70"), 30));
        assertEquals("three pieces on the skewer", 3, slots(s.drawn()));
        assertTrue(s.until(() -> (int) get(g, "state") == 0, 80));
        assertEquals(1, (int) get(g, "count"));
        // With timeLeft 32 and kindRoll 1: 32 * 3 * 100 / 960 = 10, plus 150 gives 160, plus 300
        // minus 100 gives 360.
        assertEquals((int) (time * 3 * 100F / 960F + 150F) + 300 - 100 * kindRoll, (int) get(g, "totalScore"));
        assertEquals(5, (int) get(g, "combo"));
        s.frame();
        assertTrue("bonus time at combo 5", s.drawn().contains("a1-7") && s.drawn().contains("a69"));
    }

    @Test
    public void wildcardPiecesPayTheBonusAndAGrabTakesOneMiddlePiece() {
        StubSurface s = toGame();
        Object g = game(s);
        // Kind 25 on the outer ring and 16 elsewhere: each downward drag takes one kind-25 piece.
        for (int i = 0; i < 3; i++) {
            ringKinds(g, 25, 16, 16);
            drag(s, 60);
            // The first two drags return to state 0 and the third reaches state 4.
            int want = i < 2 ? 0 : 4;
            assertTrue(s.until(() -> (int) get(g, "state") == want, 60));
        }
        // Three single wildcards make a bonus of 5.
        assertEquals("three single wildcards", 5, (int) get(g, "bonus"));
        assertTrue(s.until(() -> (int) get(g, "state") == 0, 80));

        // The middle ring stands still with two pieces, 70 degrees apart, in its 0-75 window.
        ((float[]) get(g, "speedSteps"))[1] = 0f;
        // Indexes 2 to 4 are the middle ring's pieces in ringKinds' layout; 2 and 72 lie in the
        // 0-75 window and 142 does not, so two pieces are in reach.
        System.arraycopy(new float[] {2f, 72f, 142f}, 0, get(g, "tileAngles"), 2, 3);
        ringKinds(g, 25, 25, 25);
        drag(s, -60);
        assertTrue(s.until(() -> (int) get(g, "state") == 4, 60));
        // The bonus, 5 before this drag, now totals 10.
        assertEquals("three wildcards at once", 10, (int) get(g, "bonus"));
        int[] kind = get(g, "tileKind");
        // Exactly one of slots 2 to 4 is 0 afterwards, whichever of the two reachable pieces was
        // taken.
        assertEquals("one middle piece taken", 1, (kind[2] == 0 ? 1 : 0) + (kind[3] == 0 ? 1 : 0) + (kind[4] == 0 ? 1 : 0));
    }

    @Test
    public void timeUpInsertsScoreBelowAnEqualOneAndSavesBestCombo() {
        StubSurface s = toGame();
        Object g = game(s);
        // get returns the game's own arrays, so arraycopy fills its tables in place.
        System.arraycopy(new int[] {500, 400, 300, 200, 100}, 0, get(g, "bestScores"), 0, 5);
        System.arraycopy(new int[] {5, 4, 3, 2, 1}, 0, get(g, "bestStages"), 0, 5);
        set(g, "totalScore", 300);
        set(g, "count", 7);
        set(g, "goal", 9);
        set(g, "combo", 3);
        set(g, "maxCombo", 2);
        set(g, "timeLeft", 0.5f);
        // With 0.5 left, one frame ends the game and writes the tables.
        s.frame();
        // The listener's own store is read, so this checks what was put into it rather than a
        // reload from the file.
        KvStore store = get(s.listener(), "store");
        int[] b = new int[5];
        int[] c = new int[5];
        for (int i = 0; i < 5; i++) {
            b[i] = store.getInt("b" + (i + 1));
            c[i] = store.getInt("c" + (i + 1));
        }
        // 300 ties the third entry and goes in below it, giving 500, 400, 300, 300, 200 with 100
        // pushed off; the order count 7 goes in at the same place in c.
        assertArrayEquals(new int[] {500, 400, 300, 300, 200}, b);
        assertArrayEquals(new int[] {5, 4, 3, 7, 2}, c);
        // mc1 takes the current combo 3 over the stored maxCombo 2.
        assertEquals(3, store.getInt("mc1"));
    }

    /** Gives every piece on the outer, middle and inner ring these kinds. */
    private static void ringKinds(Object g, int outer, int middle, int inner) {
        int[] kind = get(g, "tileKind");
        // Indexes 0 and 1 are inner, 2 to 4 middle and the rest outer, whatever the array's
        // length.
        for (int i = 0; i < kind.length; i++) kind[i] = i < 2 ? inner : i < 5 ? middle : outer;
    }
}
