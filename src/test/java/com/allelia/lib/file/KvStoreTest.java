/*
 * Robolectric tests of KvStore's round trip through the local file KvRecord.dat. A helper builds
 * that file by hand in the record layout the store reads. The tests load it into a store, change
 * values, save, and compare the rewritten bytes entry by entry. A missing file falls back to the
 * defaultRecord.dat asset, and an unrecognised type makes load fail with nothing kept.
 */
package com.allelia.lib.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KvStoreTest {

    @Before
    public void setUp() {
        ScreenInfo.getInstance().init(Robolectric.buildActivity(Activity.class).create().get());
    }

    /**
     * Writes one record: type, key length, UTF-8 key, value length, value, each int through
     * Bytes.intToBytes; a key "b1" with a four-byte value takes 4 + 4 + 2 + 4 + 4 = 18 bytes.
     */
    private static void entry(ByteArrayOutputStream out, int type, String key, byte[] value) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        out.writeBytes(Bytes.intToBytes(type));
        out.writeBytes(Bytes.intToBytes(k.length));
        out.writeBytes(k);
        out.writeBytes(Bytes.intToBytes(value.length));
        out.writeBytes(value);
    }

    /** Splits a save into its entries, sorted, since the store writes them in map order. */
    private static List<String> entries(byte[] data) {
        List<String> list = new ArrayList<>();
        for (int offset = 0; offset < data.length; ) {
            int keyLength = Bytes.readInt(data, offset + 4);
            // The type and key length take 8 bytes before the key and the value length 4 after it,
            // so for "b1" with a 4-byte value the record ends 12 + 2 + 4 = 18 bytes on.
            int end = offset + 12 + keyLength + Bytes.readInt(data, offset + 8 + keyLength);
            StringBuilder hex = new StringBuilder();
            for (int i = offset; i < end; i++) {
                hex.append(String.format("%02x", data[i]));
            }
            list.add(hex.toString());
            offset = end;
        }
        Collections.sort(list);
        return list;
    }

    @Test
    public void everyTypeLoadsFromTheLocalFileAndSavesBack() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entry(out, 1, "b1", Bytes.intToBytes(1234));
        entry(out, 2, "byte", new byte[] {-7});
        entry(out, 3, "short", Bytes.shortToBytes((short) -300));
        entry(out, 4, "long", Bytes.longToBytes(1L << 40));
        entry(out, 5, "float", Bytes.floatToBytes(2.5f));
        entry(out, 6, "name", "おでん".getBytes(StandardCharsets.UTF_8));
        entry(out, 7, "sound", new byte[] {1});
        byte[] saved = out.toByteArray();
        // Status 1 is what every success check in these tests expects.
        assertEquals(1, FileManager.writeLocalFile("KvRecord.dat", saved).status);

        KvStore store = new KvStore();
        assertEquals(1, store.load().status);
        assertEquals(1234, store.getInt("b1"));
        assertTrue(store.getBoolean("sound"));

        // Only these two of the seven entries change, so the save must rewrite them and leave the
        // rest alone.
        store.putInt("b1", 99);
        store.putBoolean("sound", false);
        store.save();
        KvStore reloaded = new KvStore();
        FileResource again = reloaded.load();
        assertEquals(99, reloaded.getInt("b1"));
        assertFalse(reloaded.getBoolean("sound"));
        // The other five entries come back byte for byte.
        List<String> after = entries(again.data);
        assertEquals(7, after.size());
        after.retainAll(entries(saved));
        // Both changed records no longer match an original one, so keeping only the matches drops
        // the list from seven to five.
        assertEquals(5, after.size());
    }

    @Test
    public void withoutALocalFileTheDefaultAssetLoads() {
        FileResource asset = FileManager.readAsset("defaultRecord.dat");
        assertEquals(1, asset.status);

        KvStore store = new KvStore();
        FileResource loaded = store.load();
        assertEquals(1, loaded.status);
        assertArrayEquals(asset.data, loaded.data);
        assertFalse(store.getBoolean("sound"));
        // Saving writes the defaults out as the local file.
        store.save();
        assertTrue(FileManager.localFileExists("KvRecord.dat"));
        // The sorted entry lists are equal, so every default record is written back unchanged,
        // whatever order the store writes them in.
        assertEquals(entries(asset.data), entries(FileManager.readLocalFile("KvRecord.dat").data));
    }

    @Test
    public void anUnknownTypeIsRejectedAndNothingIsKept() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entry(out, 1, "b1", Bytes.intToBytes(5));
        entry(out, 9, "odd", new byte[] {0});
        FileManager.writeLocalFile("KvRecord.dat", out.toByteArray());

        KvStore store = new KvStore();
        // Load fails with status -4 on type 9, and the valid b1 record before it is not kept
        // either, so getInt falls back to 0.
        assertEquals(-4, store.load().status);
        assertEquals(0, store.getInt("b1"));
    }
}
