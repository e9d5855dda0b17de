/*
 * Goes from the title into tutorial 1 through the sub-menu and checks how resources are handed
 * over. The catch image shows during the change, howto1.dat images load, and main.dat images are
 * dropped. Every name in MainLayout's private resourceNames, read by reflection from the listener,
 * stays loaded.
 */
package com.d3.oden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allelia.lib.gl.GLView;
import com.allelia.lib.gl.StubSurface;
import com.allelia.lib.render.SpriteTexture;
import com.d3.oden.view.MainLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Title -> tutorial 1 (scene 5) through the sub-menu: catch image, howto1.dat, kept resources. */
@RunWith(RobolectricTestRunner.class)
public class SceneChangeTest {
    @Test
    public void titleToTutorialKeepsResourceImages() throws Exception {
        StubSurface surface = TestGame.launch();
        GLView view = surface.view;
        assertTrue(surface.until(() -> TestGame.scene(surface) == 1, 400));
        surface.frames(2);

        // The "t6" button opens the sub-menu; its left card then starts tutorial 1.
        SpriteTexture t6 = view.getImage("t6");
        // 26 + 65 across and 25 down from t6's origin lands inside the button.
        surface.tap(t6.getX() + 26 + 65, t6.getY() + 25);
        surface.frames(10);
        surface.tap(160, 450);

        assertTrue("catch image drawn", surface.until(() -> surface.drawn().contains("catch1-1"), 30));
        assertTrue("tutorial reached", surface.until(() -> TestGame.scene(surface) == 5, 400));
        // getLoadAssetsStatus must read 1 once scene 5 is up.
        assertEquals(1, view.getLoadAssetsStatus());
        assertNotNull("howto1.dat loaded", view.getImage("h10"));
        assertNull("main.dat image discarded", view.getImage("t5-1"));
        Field f = MainLayout.class.getDeclaredField("resourceNames");
        f.setAccessible(true);
        // The listener is the MainLayout instance, so the field is read from it.
        for (String name : (String[]) f.get(surface.listener())) {
            assertNotNull(name + " kept", view.getImage(name));
        }
    }
}
