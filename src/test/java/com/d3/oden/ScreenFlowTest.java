/*
 * Plays the title screens through a real MainActivity built by Robolectric and a StubSurface that
 * runs frames and records the names of drawn images. title builds a fresh activity and waits for
 * scene 1, so each test starts from whatever save file it wrote or deleted first. Taps use screen
 * coordinates of the images. Results are checked through the drawn names, the dialog views,
 * SoundManager's player and the bytes of KvRecord.dat read back by readSave.
 */
package com.d3.oden;

import static com.d3.oden.TestGame.get;
import static com.d3.oden.TestGame.save;
import static com.d3.oden.TestGame.writeSave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.TextView;

import com.allelia.lib.gl.StubSurface;
import com.allelia.lib.render.SpriteTexture;
import com.allelia.lib.sound.SoundManager;
import com.d3.oden.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Title, records, back key, sound and pause/resume, played through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreenFlowTest {
    /**
     * Set by title; each call replaces it with a new activity and surface.
     */
    private ActivityController<MainActivity> controller;
    private StubSurface s;

    @Test
    public void modeStartGoesToTutorialFirstThenToGame() throws Exception {
        // With no save, f1 is absent, so the first START goes to tutorial 1.
        save().delete();
        title();
        tapCard();
        s.tap(57, 703); // the return arrow shrinks the mode view back to the title
        s.frames(6);
        assertTrue(s.drawn().contains("t5-1"));
        tapCard();
        s.tap(268, 852); // START
        assertTrue("first start: tutorial 1", s.until(() -> TestGame.scene(s) == 5, 400));
        // Starting the tutorial records f1 as true in the save.
        assertEquals(true, readSave().get("f1"));

        title(); // the next start reads f1 from the save
        tapCard();
        s.tap(268, 852);
        assertTrue("later start: the skewer game", s.until(() -> TestGame.scene(s) == 2, 400));
    }

    @Test
    public void recordsShowSavedScoresSlideAndReturn() throws Exception {
        int[] b = {9876, 5432, 1098, 765, 43, 2109, 876, 54, 3, 0};
        int[] c = {10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
        int[] mc = {123, 45};
        // Flat key and value list: entry 4i is b(i+1), then its score, then c(i+1) and its count;
        // entries 40 to 43 add mc1 and mc2, 44 items in all.
        Object[] kv = new Object[44];
        for (int i = 0; i < 10; i++) {
            kv[4 * i] = "b" + (i + 1);
            kv[4 * i + 1] = b[i];
            kv[4 * i + 2] = "c" + (i + 1);
            kv[4 * i + 3] = c[i];
        }
        kv[40] = "mc1";
        kv[41] = mc[0];
        kv[42] = "mc2";
        kv[43] = mc[1];
        writeSave(kv);
        title();
        s.tap(300, 905); // t7
        assertTrue(s.until(() -> TestGame.scene(s) == 4, 400));
        s.frame();

        // Each panel: for rows 1..5 the score's digits, then the order count's, right to left;
        // then the best combo left to right.
        StringBuilder want = new StringBuilder();
        for (int p = 0; p < 2; p++) {
            for (int i = 0; i < 5; i++) {
                // Digits go right to left, so row one's 9876 and 10 read 6789 then 01, while the
                // best combo 123 stays 123.
                want.append(new StringBuilder("" + b[5 * p + i]).reverse()).append(new StringBuilder("" + c[5 * p + i]).reverse());
            }
            want.append(mc[p]);
        }
        assertEquals(want.toString(), digits());
        // s5 is the first panel's image; after the swipe s6 replaces it.
        assertTrue(s.drawn().contains("s5"));

        s.touch(MotionEvent.ACTION_DOWN, 400, 400);
        s.frame();
        // A 200 px drag to the left across separate frames, then 12 frames for the slide to
        // settle.
        s.touch(MotionEvent.ACTION_MOVE, 200, 400);
        s.frame();
        s.touch(MotionEvent.ACTION_UP, 200, 400);
        s.frames(12);
        assertTrue("slid to the pot game's panel", s.drawn().contains("s6") && !s.drawn().contains("s5"));

        s.tap(55, 701); // return
        s.frame();
        // Return asks gotoTop; button1 confirms and goes back to scene 1.
        assertDialog(R.string.gotoTop);
        controller.get().findViewById(R.id.dialog_button1).performClick();
        assertTrue(s.until(() -> TestGame.scene(s) == 1, 400));
    }

    @Test
    public void backKeyStepsBackAsksAndQuits() throws Exception {
        save().delete();
        title();
        MainActivity a = controller.get();
        tapCard();
        // Back in the mode view shrinks it to the title without a dialog.
        back();
        s.frames(6);
        assertTrue("mode view shrank back", s.drawn().contains("t5-1"));
        s.tap(111, 905); // t6: the tutorial picker
        s.frames(10);
        assertFalse(s.drawn().contains("t5-1"));
        back();
        s.frames(8);
        assertTrue("picker faded out", s.drawn().contains("t5-1"));
        // Closing the picker with back shows no dialog.
        assertFalse(a.findViewById(R.id.dialog_text).isShown());

        back();
        // On the title itself, back asks askEnd; button2 closes the dialog and the title keeps
        // taking taps.
        assertDialog(R.string.askEnd);
        a.findViewById(R.id.dialog_button2).performClick();
        assertFalse(a.findViewById(R.id.dialog_text).isShown());
        s.tap(300, 905); // the title goes on: t7 opens the records
        assertTrue(s.until(() -> TestGame.scene(s) == 4, 400));

        back();
        assertDialog(R.string.gotoTop);
        back();
        // A second back while the dialog is up only hides it.
        assertFalse("back hides the dialog", a.findViewById(R.id.dialog_text).isShown());
        back();
        assertDialog(R.string.gotoTop);
        a.findViewById(R.id.dialog_button1).performClick();
        assertTrue(s.until(() -> TestGame.scene(s) == 1, 400));

        back();
        assertDialog(R.string.askEnd);
        assertFalse(a.isFinishing());
        // Only confirming askEnd finishes the activity.
        a.findViewById(R.id.dialog_button1).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void soundButtonMutesUnmutesAndSaves() throws Exception {
        // MediaPlayer accepts every asset, with default media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        SoundManager.getInstance().release(); // a fresh BgmPlayer with a MediaPlayer of this test
        // Starts unmuted, so the title plays bgm0 and shows the on image.
        SoundManager.getInstance().setMuted(false);
        save().delete();
        title();
        s.frame();
        assertTrue(s.drawn().contains("on"));
        assertEquals("bgm0", bgm());

        s.tap(498, 42); // the on/off button
        s.frame();
        assertTrue(SoundManager.getInstance().isMuted());
        assertTrue(s.drawn().contains("off") && !s.drawn().contains("on"));
        assertEquals(null, bgm());

        s.tap(300, 905); // t7: the scene change writes the save
        assertTrue(s.until(() -> TestGame.scene(s) == 4, 400));
        // The sound entry is true while muted; the scene change to the records wrote it.
        assertEquals(true, readSave().get("sound"));

        s.tap(498, 42);
        s.frame();
        assertFalse(SoundManager.getInstance().isMuted());
        assertTrue(s.drawn().contains("on"));
        // Unmuting on the records screen starts bgm3.
        assertEquals("bgm3", bgm());
        controller.pause(); // pausing writes it too
        assertEquals(false, readSave().get("sound"));
    }

    @Test
    public void pauseSavesHidesDialogAndResumeRestoresIt() throws Exception {
        save().delete();
        title();
        back();
        assertDialog(R.string.askEnd);

        controller.pause();
        // The save was deleted first, so its existence after pause shows that pause wrote it.
        assertTrue("pause wrote the save", save().exists());
        assertFalse(controller.get().findViewById(R.id.dialog_text).isShown());

        controller.resume();
        s.resume();
        s.frame(); // the first frame back only starts reloading
        assertFalse(s.drawn().contains("t5-1"));
        assertTrue("title images reloaded", s.until(() -> s.drawn().contains("t5-1"), 400));
        s.frame();
        assertEquals(1, TestGame.scene(s));
        // The askEnd dialog that pause hid is shown again after resume.
        assertDialog(R.string.askEnd);
    }

    // --- helpers ---

    private void title() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        s = StubSurface.of(controller.get());
        assertTrue("title reached", s.until(() -> TestGame.scene(s) == 1, 400));
        // Two more frames after scene 1 before a test starts tapping.
        s.frames(2);
    }

    /** Taps the first mode card (t5-1's box) and waits out the zoom into the mode view. */
    private void tapCard() {
        SpriteTexture t = s.view.getImage("t5-1");
        // 160 across and 100 down from t5-1's origin taps inside the card.
        s.tap(t.getX() + 160, t.getY() + 100);
        s.frames(10);
    }

    /** Sends the back key and runs the frame that takes it. */
    private void back() {
        s.back();
        s.frame();
    }

    private void assertDialog(int text) {
        TextView view = controller.get().findViewById(R.id.dialog_text);
        assertTrue("dialog shown", view.isShown());
        assertEquals(controller.get().getString(text), view.getText().toString());
    }

    /** The digit frames (column + 8 * row of a76-2) the last frame drew, in draw order. */
    private String digits() {
        List<String> names = s.drawn();
        List<float[]> shifts = s.stubGL.texShifts;
        SpriteTexture t = s.view.getImage("a76-2");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if ("a76-2".equals(names.get(i))) {
                // The texture shift of each a76-2 draw, divided by the frame size, gives its
                // column and row; a shift of one frame across and one down gives 1 + 8 * 1 = 9.
                // texShifts must line up with drawn() index for index.
                out.append(Math.round(shifts.get(i)[0] / t.getTexMaxU()) + 8 * Math.round(shifts.get(i)[1] / t.getTexMaxV()));
            }
        }
        return out.toString();
    }

    /** The BGM track BgmPlayer's MediaPlayer is playing, or null. */
    private static String bgm() throws Exception {
        Object player = get(SoundManager.getInstance(), "bgmPlayer");
        // A paused or stopped player counts as none and gives null.
        return ((android.media.MediaPlayer) get(player, "mediaPlayer")).isPlaying() ? get(player, "currentName") : null;
    }

    /** KvRecord.dat's int and boolean entries. */
    private static Map<String, Object> readSave() throws Exception {
        // Little-endian, in the same layout KvStoreTest builds: type, key length, key, value
        // length, value.
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(save().toPath())).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, Object> out = new HashMap<>();
        while (in.hasRemaining()) {
            int type = in.getInt();
            byte[] key = new byte[in.getInt()];
            in.get(key);
            byte[] value = new byte[in.getInt()];
            in.get(value);
            // Type 7 is a boolean from the first value byte, type 1 a little-endian int, and any
            // other type maps to null.
            out.put(new String(key, StandardCharsets.UTF_8), type == 7 ? (Object) (value[0] != 0)
                    : type == 1 ? (Object) ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt() : null);
        }
        return out;
    }
}
