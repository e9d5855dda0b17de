/*
 * Drives GLView with synthetic touch and key events and steps its renderer one frame at a time,
 * recording what the listener's drawWithEvent receives. Events are queued as they arrive and
 * handed out one per frame, with null once the queue is empty. The tests check the flag bits each
 * gesture produces, the scaled coordinates, flick and long-press timing, and the 500 ms key
 * debounce.
 */
package com.allelia.lib.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.allelia.lib.core.ScreenInfo;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLRendererTest {
    /**
     * Every argument drawWithEvent gets, null included, so the last element is what the latest
     * frame delivered.
     */
    private final List<InputEvent> delivered = new ArrayList<>();
    private GLView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ScreenInfo.getInstance().init(activity);
        // The display is 540x960, so this design is drawn at scale 2.
        ScreenInfo.getInstance().setResolutionSize(270, 480, 3);
        view = new GLView(activity, new GLRendererListener() {
            public void surfaceCreated(GL10 gl, EGLConfig config) { }
            public void surfaceChanged(GL10 gl, int width, int height) { }
            public void drawWithEvent(GL10 gl, InputEvent event) { delivered.add(event); }
            public void drawFrame(GL10 gl) { }
        });
    }

    private void touch(int action, float x, float y) {
        // A single-pointer event with zero down and event times and no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void key(int code) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private InputEvent frame() {
        // Calls onDrawFrame directly with a null GL, so exactly one queued event, or null, reaches
        // the listener.
        view.renderer.onDrawFrame(null);
        return delivered.get(delivered.size() - 1);
    }

    @Test
    public void touchesBecomeFlaggedEventsInGameCoordinates() {
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, 104, 200);   // under the move threshold: dropped
        touch(MotionEvent.ACTION_MOVE, 160, 240);
        touch(MotionEvent.ACTION_UP, 160, 240);

        InputEvent down = frame();
        assertEquals(1, down.getFlags());
        // Screens multiply by the scale once more to reach the design position (50, 100).
        assertEquals(50f, down.getX() * ScreenInfo.getScaleX(), 0.01f);
        assertEquals(100f, down.getY() * ScreenInfo.getScaleY(), 0.01f);
        InputEvent move = frame();
        assertEquals(256, move.getFlags());
        assertEquals(25f, move.getStartX(), 0.01f);
        // Stored coordinates are the touch divided by the scale twice: 100 / 2 / 2 = 25 for the
        // start and 160 / 2 / 2 = 40 for the current x.
        assertEquals(40f, move.getX(), 0.01f);
        // A quick move and release is a flick.
        assertEquals(256 | 512 | 2, frame().getFlags());
        assertNull(frame());
    }

    @Test
    public void aSlowReleaseIsNoFlickAndAHeldPressBecomesALongPress() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        assertEquals(1, frame().getFlags());
        Thread.sleep(550);
        // There is no input for 550 ms after the down, and the next frame still delivers flag 16
        // on its own.
        assertEquals(16, frame().getFlags());
        touch(MotionEvent.ACTION_MOVE, 160, 240);
        touch(MotionEvent.ACTION_UP, 160, 240);
        assertEquals(256, frame().getFlags());
        // The release comes over half a second after the press, so bit 512 is absent, unlike the
        // quick case.
        assertEquals(256 | 2, frame().getFlags());
        assertNull(frame());
    }

    @Test
    public void aCancelledPressStopsRepeatingAsALongPress() throws Exception {
        StubSurface surface = new StubSurface(view);   // the reset is queued to the GL thread
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        surface.frame();
        Thread.sleep(550);
        touch(MotionEvent.ACTION_CANCEL, 100, 200);
        surface.frame();
        // After the cancel the held press no longer produces flag 16, and the frame gets null.
        assertNull(delivered.get(delivered.size() - 1));
    }

    @Test
    public void keysAreDebouncedFor500ms() throws Exception {
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_MENU);   // within 500 ms: swallowed
        // Back gives 4096; the menu key sent right after it never reaches a frame.
        assertEquals(4096, frame().getFlags());
        assertNull(frame());
        Thread.sleep(510);
        key(KeyEvent.KEYCODE_MENU);
        // After 510 ms the menu key passes, as flag 8192.
        assertEquals(8192, frame().getFlags());
    }
}
