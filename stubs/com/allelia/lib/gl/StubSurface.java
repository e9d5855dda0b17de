// Stands in for the EGL surface that GLSurfaceView's thread gets on a device: on the view's own
// GL thread (through queueEvent, in order with GLView's loader tasks) it calls the renderer's
// onSurfaceCreated and onSurfaceChanged, then onDrawFrame once for each frame asked for.
package com.allelia.lib.gl;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.allelia.lib.render.SpriteTexture;

import static org.robolectric.Shadows.shadowOf;

public class StubSurface {
    public final StubGL stubGL = new StubGL();
    public final GLView view;
    /** Every texture id seen in the image cache, with its image name. Only used on the GL thread. */
    private final Map<Integer, String> names = new HashMap<>();
    private volatile List<String> drawn = new ArrayList<>();
    private long lastKeyTime = 0;

    /** Gives the view a surface, as GLSurfaceView's thread does once the window has one. */
    public StubSurface(GLView view) {
        this.view = view;
        resume();
    }

    /** Powers the first GLView in the activity's view tree. */
    public static StubSurface of(Activity activity) {
        return new StubSurface(find(activity.getWindow().getDecorView()));
    }

    private static GLView find(View v) {
        if (v instanceof GLView) return (GLView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                GLView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Rebuilds the surface, as after GLView.onResume: onSurfaceCreated, then onSurfaceChanged. */
    public void resume() {
        DisplayMetrics d = view.getResources().getDisplayMetrics();
        runOnGLThread(() -> {
            // The EGLConfig passed is null, where GLSurfaceView hands the renderer the config it
            // chose.
            view.renderer.onSurfaceCreated(stubGL.gl, null);
            // The size comes from the display metrics, whereas GLSurfaceView reports the size of
            // the view's surface.
            view.renderer.onSurfaceChanged(stubGL.gl, d.widthPixels, d.heightPixels);
        });
    }

    /** Runs one frame on the GL thread and waits for it, then idles the main looper. */
    public List<String> frame() {
        runOnGLThread(() -> {
            synchronized (view.imageCache) {
                for (Object e : view.imageCache.entrySet()) {
                    Map.Entry entry = (Map.Entry) e;
                    names.put(((SpriteTexture) entry.getValue()).getTextureId(), (String) entry.getKey());
                }
            }
            stubGL.drawn.clear();
            // onDrawFrame runs only when a test asks for a frame, where GLSurfaceView by default
            // renders continuously.
            view.renderer.onDrawFrame(stubGL.gl);
            List<String> frameImages = new ArrayList<>();
            for (int id : stubGL.drawn) frameImages.add(names.get(id));
            drawn = frameImages;
        });
        shadowOf(Looper.getMainLooper()).idle();
        return drawn;
    }

    public List<String> frames(int count) {
        for (int i = 0; i < count; i++) frame();
        return drawn;
    }

    /** Runs frames until done holds, at most max of them; returns whether it held. */
    public boolean until(BooleanSupplier done, int max) {
        for (int i = 0; i < max && !done.getAsBoolean(); i++) frame();
        return done.getAsBoolean();
    }

    /** The renderer's listener (GLRenderer keeps it private). */
    public GLRendererListener listener() {
        try {
            java.lang.reflect.Field f = GLRenderer.class.getDeclaredField("listener");
            f.setAccessible(true);
            return (GLRendererListener) f.get(view.renderer);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Names of the images the last frame drew, in draw order. */
    public List<String> drawn() {
        return drawn;
    }

    /** Dispatches one touch in screen pixels (MotionEvent.ACTION_DOWN, _MOVE or _UP). */
    public void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A press and a release at one point, each followed by a frame that takes it. */
    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frame();
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    /**
     * Releases the back key, first waiting out GLRenderer's 500 ms between keys (with room for the
     * renderer stamping its time a little after this does).
     */
    public void back() {
        long wait = lastKeyTime + 600 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        lastKeyTime = System.currentTimeMillis();
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private void runOnGLThread(Runnable r) {
        FutureTask<Void> task = new FutureTask<>(r, null);
        view.queueEvent(task);
        try {
            task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
