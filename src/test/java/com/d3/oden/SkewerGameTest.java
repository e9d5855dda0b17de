package com.d3.oden;

import static com.d3.oden.TestGame.get;
import static com.d3.oden.TestGame.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;

import com.allelia.lib.file.KvStore;
import com.allelia.lib.gl.StubSurface;
import com.allelia.lib.sound.SoundManager;
import com.d3.oden.view.MainLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** Skewer game (scene 2) from the title: a skewer, time up, result, save, retry, return; the game menu. */
@RunWith(RobolectricTestRunner.class)
public class SkewerGameTest {
    @Test
    public void skewerThenTimeUpSavesBestRetriesAndReturnsToTitle() {
        StubSurface s = toGame();
        Object g = game(s);
        assertEquals("no piece on the skewer yet", 0, slots(s.drawn()));
        // Ten frames after the downward drag let its piece settle before the count is taken.
        drag(s, 60);
        s.frames(10);
        assertEquals("a drag down skewers one piece", 1, slots(s.drawn()));
        assertTrue("flash on the new piece", s.drawn().contains("a39-2"));

        // Single pieces until one order is scored, then the timer runs out.
        for (int i = 0; i < 40 && (int) get(g, "count") == 0; i++) {
            drag(s, 60);
            s.frames(30);
        }
        // The loop ends after 40 drags or as soon as count turns positive, so this fails only if
        // no order scored in 40 tries.
        assertTrue("an order scored", (int) get(g, "count") > 0);
        // No more drags follow: the up to 2000 frames let the timer run out by itself and bring up
        // the result screen.
        assertTrue("result shown", s.until(() -> s.drawn().contains("run"), 2000));
        assertTrue(s.drawn().contains("return2"));
        // Score and order count are captured here, before the retry resets them, for the save
        // check at the end.
        int score = get(g, "totalScore");
        int orders = get(g, "count");

        // On the result screen a tap at 174, 684 starts a new game, as the three asserts below
        // show.
        s.tap(174, 684);
        assertFalse("result gone", s.drawn().contains("run"));
        assertEquals("score and order count back to one digit each", 2, Collections.frequency(s.drawn(), "a9"));
        assertTrue("new game's order panel", s.until(() -> s.drawn().contains("a1-4"), 200));

        set(g, "timeLeft", 1f); // the countdown itself ran above; end this game at once
        // With one unit of time left, the result's return2 must appear within 100 frames.
        assertTrue(s.until(() -> s.drawn().contains("return2"), 100));
        // The tap at 174, 756 goes back to the title, which the next assert waits for.
        s.tap(174, 756);
        assertTrue("title reached", s.until(() -> TestGame.scene(s) == 1, 400));
        // A new KvStore is loaded so the check goes through load instead of the game's own store
        // instance.
        KvStore saved = new KvStore();
        saved.load();
        assertEquals(score, saved.getInt("b1"));
        assertEquals(orders, saved.getInt("c1"));
        // b2 stays 0 because the second game was ended before any drag.
        assertEquals(0, saved.getInt("b2"));
    }

    @Test
    public void stopOpensGameMenuWithSoundResumeAndReturnToTitle() {
        StubSurface s = toGame();
        Object g = game(s);
        MainLayout layout = (MainLayout) s.listener();
        View root = s.view.getRootView();
        // The menu is taken as the parent of its return_title button, so one visibility covers the
        // whole menu.
        View menu = (View) root.findViewById(R.id.return_title).getParent();
        View sound = root.findViewById(R.id.sound);
        assertTrue("stop button drawn", s.drawn().contains("stop"));

        // The stop button sits at 42, 42; since the save wrote sound false, the menu opens with
        // the on drawable.
        s.tap(42, 42);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(R.drawable.on, shadowOf(sound.getBackground()).getCreatedFromResId());
        // An exact float match over three frames shows that no time passed while the menu was up.
        float t = get(g, "timeLeft");
        s.frames(3);
        assertEquals("game paused under the menu", t, (float) get(g, "timeLeft"), 0f);

        // One click mutes the shared SoundManager and swaps the button to the off drawable.
        sound.performClick();
        assertTrue(SoundManager.getInstance().isMuted());
        assertEquals(R.drawable.off, shadowOf(sound.getBackground()).getCreatedFromResId());

        // game_return hides the menu and clears the dialog flag, after which three frames must
        // lower timeLeft.
        root.findViewById(R.id.game_return).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        assertFalse(layout.isDialogShowing());
        s.frames(3);
        assertTrue("play goes on", (float) get(g, "timeLeft") < t);

        s.tap(42, 42);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // return_title hides the menu at once, while the switch to the title takes frames.
        root.findViewById(R.id.return_title).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue("title reached", s.until(() -> TestGame.scene(s) == 1, 400));
        // SoundManager is one shared instance, so the mute is undone for the tests that follow.
        SoundManager.getInstance().setMuted(false);
    }

    /** Launches with a save where the skewer mode was started before (f1) and sound is on, then opens the game. */
    static StubSurface toGame() {
        // With f1 set, START leads straight to scene 2, which startMode checks; writeSave replaces
        // the whole file.
        TestGame.writeSave("f1", true, "sound", false);
        // 157 is the skewer card's x on the title.
        StubSurface s = TestGame.startMode(157, 2);
        assertTrue("order panel up", s.until(() -> s.drawn().contains("a1-4"), 200));
        return s;
    }

    /** A vertical drag in the middle of the rings: dy > 0 down, dy < 0 up. */
    static void drag(StubSurface s, float dy) {
        s.touch(MotionEvent.ACTION_DOWN, 270, 500);
        // A frame after each event makes the game take the down, move and up in separate frames.
        s.frame();
        s.touch(MotionEvent.ACTION_MOVE, 270, 500 + dy);
        s.frame();
        s.touch(MotionEvent.ACTION_UP, 270, 500 + dy);
        s.frame();
    }

    /** Pieces on the skewer: the tile images drawn right after the skewer "a36-2". */
    static int slots(List<String> drawn) {
        int n = 0;
        // a16 to a23 and a25 count, so a24 or any other image ends the run; without a36-2, indexOf
        // gives -1 and counting starts at the frame's first image.
        for (int i = drawn.indexOf("a36-2") + 1; i < drawn.size() && drawn.get(i).matches("a(1[6-9]|2[0-35])"); i++) n++;
        return n;
    }

    static Object game(StubSurface s) {
        // The listener's scene field holds the running game object whose private fields the tests
        // use.
        return get(s.listener(), "scene");
    }
}
