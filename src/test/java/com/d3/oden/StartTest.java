/*
 * Launches at the normal frame rate with only a sound setting saved and follows start-up through
 * the drawn image names and the scene field.
 */
package com.d3.oden;

import static org.junit.Assert.assertTrue;

import com.allelia.lib.gl.StubSurface;
import com.allelia.lib.sound.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From MainActivity: the splash logo, then the title, with the saved sound setting applied. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashThenTitleStartsMutedFromSave() throws Exception {
        TestGame.writeSave("sound", true);
        // The shared SoundManager is unmuted first, so a mute afterwards can only come from the
        // save.
        SoundManager.getInstance().setMuted(false);

        StubSurface surface = TestGame.launch();
        assertTrue("splash logo drawn", surface.until(() -> surface.drawn().contains("d3plogo"), 200));
        assertTrue("title reached", surface.until(() -> TestGame.scene(surface) == 1, 400));
        // One more frame after the switch makes drawn() hold a whole title frame.
        surface.frame();
        assertTrue(surface.drawn().toString(), surface.drawn().contains("t5-1"));
        assertTrue("muted from the save", SoundManager.getInstance().isMuted());
        assertTrue("title shows the sound-off button", surface.drawn().contains("off"));
    }
}
