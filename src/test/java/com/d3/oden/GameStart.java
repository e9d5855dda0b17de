/*
 * Launches the game and steps frames, printing each new scene number with its name from SCENES,
 * until scene 1, the title, shows or 400 frames have run.
 */
package com.d3.oden;

import com.allelia.lib.gl.StubSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game from MainActivity, with the GL stand-in giving its GLView a surface, and prints
 * each scene it passes through until the title is up. Run it with mvn -q test -Dtest=GameStart.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    private static final String[] SCENES = {"start", "title", "game1", "game2", "records", "howto1", "howto2"};

    @Test
    public void start() {
        StubSurface surface = TestGame.launch();
        int shown = -1;
        for (int i = 0; i < 400 && shown != 1; i++) {
            int scene = TestGame.scene(surface);
            if (scene != shown) {
                // Scene numbers index SCENES directly, so only 0 to 6 can be printed.
                System.out.println("scene " + scene + " (" + SCENES[scene] + ")");
                shown = scene;
            }
            surface.frame();
        }
        // drawn() lists the image names the final frame drew.
        System.out.println("last frame drew: " + surface.drawn());
    }
}
