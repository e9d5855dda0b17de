/*
 * Helpers shared by the tests. launch builds MainActivity through Robolectric and wraps its GLView
 * in a StubSurface. startMode walks from the title into a mode, and get and set reach private
 * fields by name. writeSave prepares the save file and must run before launch for the launched
 * game to see it.
 */
package com.d3.oden;

import static org.junit.Assert.assertTrue;

import com.allelia.lib.core.GameConfig;
import com.allelia.lib.gl.StubSurface;
import com.d3.oden.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Launches MainActivity as a phone would and powers its GLView with the GL stand-in. */
final class TestGame {
    private TestGame() {
    }

    static StubSurface launch() {
        // setup takes the activity through create, start and resume before its view tree is
        // searched for the GLView.
        return StubSurface.of(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /**
     * Launches at 500 fps (2 ms a frame instead of 25: the games count frames, not time), then
     * opens a mode from the title by its card at cardX and START, up to its game's scene.
     */
    static StubSurface startMode(float cardX, int gameScene) {
        StubSurface s = launch();
        GameConfig.setTargetFps(500);
        assertTrue(s.until(() -> scene(s) == 1, 800));
        // Two frames after the title appears come before the first tap.
        s.frames(2);
        // A card tap at y 435 opens the mode view; after 10 frames START is tapped at 268, 852.
        s.tap(cardX, 435);
        s.frames(10);
        s.tap(268, 852);
        assertTrue("game reached", s.until(() -> scene(s) == gameScene, 800));
        return s;
    }

    /** MainLayout's private currentScene. */
    static int scene(StubSurface surface) {
        return get(surface.listener(), "currentScene");
    }

    static File save() {
        // writeSave writes here; StartTest's mute check relies on the game loading this same file
        // at launch.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "KvRecord.dat");
    }

    /** Writes the save from key, value pairs: an Integer as type 1, a Boolean as type 7. */
    static void writeSave(Object... kv) {
        // FileOutputStream without append replaces the whole save on every call.
        try (FileOutputStream out = new FileOutputStream(save())) {
            for (int i = 0; i < kv.length; i += 2) {
                byte[] key = ((String) kv[i]).getBytes(StandardCharsets.UTF_8);
                boolean isInt = kv[i + 1] instanceof Integer;
                // For "f1", true: 4 (type) + 4 (key length) + 2 (key) + 4 (value length) + 1
                // (value) = 15 bytes, that is 12 + 2 + 1.
                ByteBuffer e = ByteBuffer.allocate(12 + key.length + (isInt ? 4 : 1)).order(ByteOrder.LITTLE_ENDIAN);
                e.putInt(isInt ? 1 : 7).putInt(key.length).put(key).putInt(isInt ? 4 : 1);
                // Any value that is not an Integer is cast to Boolean, so another type throws
                // ClassCastException.
                if (isInt) e.putInt((Integer) kv[i + 1]); else e.put((byte) ((Boolean) kv[i + 1] ? 1 : 0));
                out.write(e.array());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private field of o or of its superclasses. */
    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        try {
            // The cast is unchecked, so a wrong T fails only where the caller uses the result;
            // primitive fields come back boxed.
            return (T) field(o, name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            // Field.set unboxes, so set(g, "timeLeft", 1f) fits a float field.
            field(o, name).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object o, String name) throws NoSuchFieldException {
        // The walk starts at the runtime class, so a field declared lower hides one of the same
        // name higher up.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only after the walk passes Object and getSuperclass gives null.
        throw new NoSuchFieldException(name);
    }
}
