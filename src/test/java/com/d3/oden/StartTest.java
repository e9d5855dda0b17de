package com.d3.oden;

import static org.junit.Assert.assertTrue;

import com.allelia.lib.gl.StubSurface;
import com.allelia.lib.sound.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** From MainActivity: the splash logo, then the title, with the saved sound setting applied. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashThenTitleStartsMutedFromSave() throws Exception {
        // One KvStore entry: type 7 (boolean), key "sound", size 1, value true (muted).
        byte[] key = "sound".getBytes(StandardCharsets.UTF_8);
        ByteBuffer entry = ByteBuffer.allocate(13 + key.length).order(ByteOrder.LITTLE_ENDIAN);
        entry.putInt(7).putInt(key.length).put(key).putInt(1).put((byte) 1);
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "KvRecord.dat"))) {
            out.write(entry.array());
        }
        SoundManager.getInstance().setMuted(false);

        StubSurface surface = TestGame.launch();
        assertTrue("splash logo drawn", surface.until(() -> surface.drawn().contains("d3plogo"), 200));
        assertTrue("title reached", surface.until(() -> TestGame.scene(surface) == 1, 400));
        surface.frame();
        assertTrue(surface.drawn().toString(), surface.drawn().contains("t5-1"));
        assertTrue("muted from the save", SoundManager.getInstance().isMuted());
        assertTrue("title shows the sound-off button", surface.drawn().contains("off"));
    }
}
