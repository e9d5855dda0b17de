package com.d3.oden;

import com.allelia.lib.gl.StubSurface;
import com.d3.oden.main.MainActivity;
import com.d3.oden.view.MainLayout;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** Launches MainActivity as a phone would and powers its GLView with the GL stand-in. */
final class TestGame {
    private TestGame() {
    }

    static StubSurface launch() {
        return StubSurface.of(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** MainLayout's private currentScene. */
    static int scene(StubSurface surface) {
        try {
            Field f = MainLayout.class.getDeclaredField("currentScene");
            f.setAccessible(true);
            return f.getInt(surface.listener());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
