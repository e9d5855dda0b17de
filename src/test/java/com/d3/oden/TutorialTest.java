/*
 * Walks both tutorials end to end, with taps either at fixed design positions or at the drawn
 * positions of images looked up by name, each scaled by SCALE. assertPage reads the arrow images
 * of the last frame to tell page 0, a middle page and the last page apart, and arrowsWrap and the
 * swipe checks rely on it. Confirmation dialogs are Android views, checked and clicked through
 * confirm. Scene numbers are polled through TestGame.scene: 1 for the title, 5 and 6 for the
 * tutorials, 2 and 3 for the games.
 */
package com.d3.oden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.TextView;

import com.allelia.lib.gl.StubSurface;
import com.allelia.lib.render.SpriteTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Tutorials 1 and 2: arrows with the wrap, swipes, start and return through their dialogs. They run
 * on a 720x1280 display, so every tap is at its design position (540x960) times 4/3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TutorialTest {
    /**
     * For example, START at design 268, 852 is tapped at about 357.3, 1136 on screen.
     */
    private static final float SCALE = 720f / 540f;

    @Test
    public void tutorial1PagesReturnsThenStartsSkewerGame() {
        StubSurface s = title();
        // The left picker card opens tutorial 1, scene 5.
        pick(s, 160, 5);
        arrowsWrap(s);
        // From page 0, a rightward swipe from 200 to 300 turns one page forward.
        swipe(s, 200, 300);
        assertPage(s, "h10", "h8");
        assertFalse("one gesture turns one page: pages 2 and 3 draw a39", s.drawn().contains("a39"));

        returnToTitle(s);
        pick(s, 160, 5);
        // This time START brings up a dialog, and its confirm goes to the game.
        tap(s, 268, 852);
        confirm(s, R.string.gotoGame);
        assertTrue("skewer game reached", s.until(() -> TestGame.scene(s) == 2, 400));
    }

    @Test
    public void tutorial2FromFirstStartPagesReturnsThenStartsPotGame() {
        StubSurface s = title();
        // First start of the pot mode: its card opens the mode view, START then goes to tutorial 2.
        SpriteTexture card = s.view.getImage("t5-2");
        // The card is found from where t5-2 is drawn, so the tap follows the layout.
        tap(s, card.getX() + 52 + 110, card.getY() + 32 + 70);
        s.frames(10);
        tap(s, 268, 852);
        assertTrue("tutorial 2 reached", s.until(() -> TestGame.scene(s) == 6, 400));
        s.frame();
        arrowsWrap(s);
        // From page 1, a leftward swipe from 300 to 200 turns back to page 0.
        tap(s, "h8");
        swipe(s, 300, 200);
        assertPage(s, null, "h8");

        returnToTitle(s);
        // The right picker card opens tutorial 2 again, this time from the how-to picker.
        pick(s, 380, 6);
        tap(s, 268, 852);
        confirm(s, R.string.gotoGame);
        assertTrue("pot game reached", s.until(() -> TestGame.scene(s) == 3, 400));
    }

    private static StubSurface title() {
        StubSurface s = TestGame.launch();
        assertTrue(s.until(() -> TestGame.scene(s) == 1, 400));
        s.frames(2);
        return s;
    }

    /** The how-to picker's card at x (left 160, right 380) opens tutorial scene. */
    private static void pick(StubSurface s, float x, int scene) {
        SpriteTexture t6 = s.view.getImage("t6");
        // The picker opens from the t6 image's position, and 10 frames let it appear before the
        // card tap at y 450.
        tap(s, t6.getX() + 26 + 65, t6.getY() + 25);
        s.frames(10);
        tap(s, x, 450);
        assertTrue(s.until(() -> TestGame.scene(s) == scene, 400));
        // One frame makes drawn() hold the tutorial's first page.
        s.frame();
    }

    /** From page 0: forward and back again, then forward through all 14 pages and round to page 0. */
    private static void arrowsWrap(StubSurface s) {
        assertPage(s, null, "h8");
        tap(s, "h8");
        assertPage(s, "h10", "h8");
        tap(s, "h10");
        assertPage(s, null, "h8");
        // From page 0, 13 forward taps reach page 13, the last of 14, where h12 replaces h8; one
        // more wraps round to page 0.
        for (int i = 0; i < 13; i++) tap(s, "h8");
        assertPage(s, "h10", "h12");
        tap(s, "h8");
        assertPage(s, null, "h8");
    }

    private static void tap(StubSurface s, String arrow) {
        SpriteTexture a = s.view.getImage(arrow);
        // The image's position goes through the design-to-screen scaling of tap, so it is taken in
        // design units.
        tap(s, a.getX() + 46, a.getY() + 21);
    }

    /** A tap at a design position. */
    private static void tap(StubSurface s, float x, float y) {
        s.tap(x * SCALE, y * SCALE);
    }

    /** The return button, drawn at 264, 898, and its dialog's confirm. */
    private static void returnToTitle(StubSurface s) {
        // 305, 939 lies 41 px right of and below the button's drawn corner at 264, 898.
        tap(s, 305, 939);
        confirm(s, R.string.gotoTop);
        assertTrue("title reached", s.until(() -> TestGame.scene(s) == 1, 400));
        s.frames(2);
    }

    /** A press, two moves past 30 px (one gesture) and a quick release. */
    private static void swipe(StubSurface s, float from, float to) {
        s.touch(MotionEvent.ACTION_DOWN, from * SCALE, 400 * SCALE);
        s.frame();
        // From 200 to 300 the moves go to 250 and then 300, 50 design px each, about 67 screen px.
        s.touch(MotionEvent.ACTION_MOVE, (from + to) / 2 * SCALE, 400 * SCALE);
        s.frame();
        s.touch(MotionEvent.ACTION_MOVE, to * SCALE, 400 * SCALE);
        s.frame();
        s.touch(MotionEvent.ACTION_UP, to * SCALE, 400 * SCALE);
        s.frame();
    }

    /** The back arrow (h10, none on page 0) and the forward arrow (h8, h12 on the last page). */
    private static void assertPage(StubSurface s, String back, String forward) {
        List<String> d = s.drawn();
        assertEquals(d.toString(), back != null, d.contains("h10"));
        // With forward h8 the frame must lack h12, and with h12 it must lack h8; the whole frame
        // list is the failure message.
        assertTrue(d.toString(), d.contains(forward) && !d.contains(forward.equals("h8") ? "h12" : "h8"));
    }

    private static void confirm(StubSurface s, int text) {
        TextView t = s.view.getRootView().findViewById(R.id.dialog_text);
        assertTrue("dialog shown", t.isShown());
        assertEquals(s.view.getResources().getString(text), t.getText().toString());
        // button1 confirms, and the dialog must be hidden straight after the click, with no frame
        // in between.
        s.view.getRootView().findViewById(R.id.dialog_button1).performClick();
        assertFalse("dialog hidden", t.isShown());
    }
}
