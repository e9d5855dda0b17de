/*
 * Hosts the OpenGL surface and owns a name-keyed cache of sprite textures. loadImageAssetsAsync
 * reads a packed asset file on a background thread through ImageLoadTask. ImageFutureTask then
 * stores the result in loadResult and queues either ImageNamesTask or CacheClearTask onto the GL
 * thread, where convertImageContainer decodes each image, uploads it as a texture and fills
 * imageCache and images. loadStatus reports progress: 0 while reading, 2 once the file is read, 1
 * after conversion, and -1 if reading failed or was cancelled. Pause and resume detach and
 * reattach the input listeners and queue renderer resets on the GL thread.
 */
package com.allelia.lib.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.microedition.khronos.opengles.GL10;

import com.allelia.lib.core.GameConfig;
import com.allelia.lib.file.FileManager;
import com.allelia.lib.file.FileResource;
import com.allelia.lib.render.SpriteTexture;
import com.allelia.lib.util.Bytes;
import com.allelia.lib.util.Log2;

public class GLView extends GLSurfaceView {
    GLRenderer renderer;
    /**
     * The constructor wraps this in a synchronized map, so single calls such as get, put and clear
     * are serialized across the loading, GL and caller threads.
     */
    Map imageCache = null;
    int touchMode = 0;
    /**
     * Written by ImageFutureTask.done on the worker thread and read on the GL thread by
     * ImageNamesTask.
     */
    FileResource loadResult = null;
    /**
     * Only getProgress reads this, as its divisor, so 0 makes progress read as complete.
     */
    private long totalImageSize = 0;
    /**
     * Names from the last successful conversion. It is null before any load, after a failed load
     * and after setImages.
     */
    String[] images = null;
    /**
     * Kept so that onPause can cancel a read that is still running.
     */
    private FutureTask loadTask = null;
    int loadStatus = 0;
    static {
        // Loads the library that provides texImage2D; if the library is missing, loading this
        // class fails.
        System.loadLibrary("texImage2d");
    }
    /**
     * createTexture binds the new texture just before this call and passes row-major ARGB ints
     * whose row stride equals the width.
     */
    private native void texImage2D(int[] pixels, int width, int height);
    public GLView(Context context, GLRendererListener listener) {
        super(context);
        // Makes GLSurfaceView check glGetError after every GL call and throw on any error.
        setDebugFlags(DEBUG_CHECK_GL_ERROR);
        // The renderer also serves as the touch and key listener, which is why onPause and
        // onResume detach and reattach it.
        renderer = new GLRenderer(this, listener);
        setRenderer(renderer);
        setOnTouchListener(renderer);
        setOnKeyListener(renderer);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Focus is needed for key events to reach the renderer's key listener.
        requestFocus();
        imageCache = Collections.synchronizedMap(new HashMap(16, 0.75f));
    }
    /**
     * Generates one texture name, binds it, and applies the GameConfig filters and edge clamping.
     * It then copies the bitmap into width*height ints (a 64x32 bitmap gives 2048) for the native
     * upload. The texture is still bound on return.
     */
    private int createTexture(GL10 gl, Bitmap bitmap) {
        int[] textureIDs = new int[1];
        gl.glGenTextures(1, textureIDs, 0);
        int textureID = textureIDs[0];
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureID);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GameConfig.getMinFilter());
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GameConfig.getMagFilter());
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        texImage2D(pixels, bitmap.getWidth(), bitmap.getHeight());
        return textureID;
    }
    /**
     * Parses fr.data in two passes. The data is a series of blocks; each holds a 4-byte image
     * count, then for every image a 4-byte name length, the UTF-8 name, a 4-byte size, the encoded
     * image and six 4-byte floats: x, y, width, height, xScale and yScale. The first pass only
     * sizes the result array, and the second builds and caches the textures. It returns null when
     * fr.status is not 1 or a name fails to decode.
     */
    String[] convertImageContainer(GL10 gl10, FileResource fr) {
        String[] imageNames = null;
        int count = 0;
        Log2.logVerbose("[convertImageContainer] result.code :: " + fr.status);
        if (fr.status == 1) {
            int csvCount = 0;
            int idx = 0;
            // First pass: count the images of every csv block until the end of the data
            do {
                int imageCount = Bytes.readInt(fr.data, idx);
                Log2.logVerbose("------------------ csvファイル " + (csvCount + 1) + "枚目 ---------");
                Log2.logVerbose("画像数 " + imageCount + "枚");
                Log2.logVerbose("データ長 " + fr.data.length + "byte");
                idx += 4;
                for (int i = 0; i < imageCount; i++) {
                    int nameLen = Bytes.readInt(fr.data, idx);
                    idx += 4;
                    idx += nameLen;
                    int size = Bytes.readInt(fr.data, idx);
                    Log2.logVerbose("画層 " + (i + 1) + "枚目 size ==> " + size);
                    idx += 4;
                    idx += size;
                    // Skips the six trailing floats. With nameLen 5 and size 100, one image
                    // advances idx by 4+5+4+100+24 = 137.
                    idx += 24;
                    Log2.logVerbose("画像 " + (i + 1) + "枚目終了 idx ==> " + idx);
                }
                Log2.logVerbose("csv " + (csvCount + 1) + "枚目終了 idx ==> " + idx);
                count += imageCount;
                // If bytes remain, another block follows. Otherwise the total is known, so the
                // second pass runs here inside the first loop, and the break after it ends both
                // loops.
                if (idx < fr.data.length) {
                    csvCount++;
                } else {
                    Log2.logVerbose(":::::: ファイルの終端に達しました。 ==> " + idx + " ::::::");
                    Log2.logVerbose(":::::: 読込開始 読込枚数 " + count + "枚 ::::::");
                    String[] keys = null;
                    int pos = 0;
                    // Names still cached from earlier loads come first in the result, and new
                    // names start at pos. For example, 3 cached and 5 new names give an array of 8
                    // with the new names at indexes 3 to 7.
                    if (imageCache != null && !imageCache.isEmpty()) {
                        keys = (String[]) this.imageCache.keySet().toArray(new String[0]);
                        pos = keys.length;
                        Log2.logVerbose("破棄されていない画像キャッシュがあります。 : " + keys.length + "画像");
                    }
                    imageNames = new String[(count + pos)];
                    if (keys != null) {
                        for (int i2 = 0; i2 < keys.length; i2++) {
                            imageNames[i2] = keys[i2];
                            Log2.logVerbose("[:: " + keys[i2] + " ::]");
                        }
                    }
                    // Second pass: decode every image, upload it as a texture and cache it
                    csvCount = 0;
                    idx = 0;
                    do {
                        imageCount = Bytes.readInt(fr.data, idx);
                        Log2.logVerbose("------------------ csvファイル " + (csvCount + 1) + "枚目 ---------");
                        Log2.logVerbose("画像数 " + imageCount + "枚");
                        idx += 4;
                        for (int i3 = 0; i3 < imageCount; i3++) {
                            int nameLen = Bytes.readInt(fr.data, idx);
                            idx += 4;
                            try {
                                // pos indexes the result array, so it advances only after a name
                                // and its texture are both stored.
                                imageNames[pos] = new String(fr.data, idx, nameLen, "UTF-8");
                                Log2.logVerbose("画像名 : " + imageNames[pos]);
                                idx += nameLen;
                                int size = Bytes.readInt(fr.data, idx);
                                Log2.logVerbose("画層 " + (i3 + 1) + "枚目 size ==> " + size);
                                idx += 4;
                                byte[] imageByte = new byte[size];
                                // Copies the encoded image out byte by byte, which leaves idx on
                                // the first of the six floats.
                                for (int j = 0; j < imageByte.length; j++) {
                                    imageByte[j] = fr.data[idx];
                                    idx++;
                                }
                                Bitmap orgBitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);

                                // The texture is built before the floats are read, because the
                                // floats follow the image bytes in the container.
                                final int textureId = createTexture(gl10, orgBitmap);
                                Log2.logVerbose("テクスチャID ==> " + textureId);
                                final float imageX = Bytes.readFloat(fr.data, idx);
                                idx += 4;
                                Log2.logVerbose("X座標 ==> " + imageX);
                                final float imageY = Bytes.readFloat(fr.data, idx);
                                idx += 4;
                                Log2.logVerbose("Y座標 ==> " + imageY);
                                float width = Bytes.readFloat(fr.data, idx);
                                idx += 4;
                                boolean isDefaultWidth = false;
                                Log2.logVerbose("画像幅 ==> " + width);
                                // A width of 0 means the bitmap's own width, later multiplied by
                                // xScale: a 64-pixel bitmap with xScale 0.5 gets width 32. An
                                // explicit width is never scaled.
                                if (width == 0.0f) {
                                    width = orgBitmap.getWidth();
                                    isDefaultWidth = true;
                                    Log2.logVerbose("デフォルト 画像幅 ==> " + width);
                                }
                                float height = Bytes.readFloat(fr.data, idx);
                                idx += 4;
                                boolean isDefaultHeight = false;
                                Log2.logVerbose("画像高さ ==> " + height);
                                if (height == 0.0f) {
                                    height = orgBitmap.getHeight();
                                    isDefaultHeight = true;
                                    Log2.logVerbose("デフォルト 画像高さ ==> " + height);
                                }
                                float xScale = Bytes.readFloat(fr.data, idx);
                                idx += 4;
                                // A scale of 0 is read as 1, so a default size is kept as it is.
                                if (xScale == 0.0f) {
                                    xScale = 1.0f;
                                }
                                if (isDefaultWidth) {
                                    width *= xScale;
                                }
                                Log2.logVerbose("カット横 ==> " + xScale);
                                float yScale = Bytes.readFloat(fr.data, idx);
                                idx += 4;
                                if (yScale == 0.0f) {
                                    yScale = 1.0f;
                                }
                                if (isDefaultHeight) {
                                    height *= yScale;
                                }
                                Log2.logVerbose("カット縦 ==> " + yScale);
                                final SpriteTexture texture = new SpriteTexture(gl10, textureId, imageX, imageY, width, height, xScale, yScale);
                                // A name that is already cached is overwritten in the map. The
                                // result array then lists it both among the old keys and again at
                                // pos.
                                this.imageCache.put(imageNames[pos], texture);
                                Log2.logVerbose("画像名 " + imageNames[pos] + "をキャッシュしました。");
                                pos++;
                                Log2.logVerbose(":::::: コンテナ生成完了 :::::: ");
                                Log2.logVerbose("画像 " + (i3 + 1) + "枚目終了 idx ==> " + idx);
                                // The pixels now live in the GL texture, so the bitmap's memory is
                                // freed at once.
                                orgBitmap.recycle();
                                // count is the number of images still to load; at 0 the second
                                // pass stops even if bytes remain.
                                count--;
                            } catch (UnsupportedEncodingException e) {
                                Log2.logVerbose("画像名変換に失敗しました。 ==> " + e);
                                // Returning here skips setting loadStatus to 1.
                                return null;
                            }
                        }
                        Log2.logVerbose("csv " + (csvCount + 1) + "枚目終了 idx ==> " + idx);
                        if (count == 0 || idx >= fr.data.length) {
                            Log2.logVerbose(":::::: ファイルの終端に達しました。:::::: ==> " + idx);
                            break;
                        } else {
                            csvCount++;
                        }
                    } while (idx < fr.data.length);
                    break;
                }
            } while (idx < fr.data.length);
        }
        // Reached both after a successful parse and when the status was not 1, marking conversion
        // as finished.
        this.loadStatus = 1;
        Log2.logVerbose("########### 画像キャッシュを表示します。###########");
        if (imageNames != null) {
            for (int j = 0; j < imageNames.length; j++) {
                Log2.logVerbose("No." + j + " :: " + imageNames[j]);
            }
        }
        Log2.logVerbose("#############################################");
        return imageNames;
    }
    /**
     * Returns null without logging when the cache is empty, and logs an error when the key is
     * absent.
     */
    public SpriteTexture getImage(String key) {
        SpriteTexture texObj = null;
        if (!this.imageCache.isEmpty()) {
            texObj = (SpriteTexture) this.imageCache.get(key);
            if (texObj == null) {
                Log2.logError("[Image Err] Null ::: " + key);
            }
        }
        return texObj;
    }
    /**
     * Resets loadStatus to 0 and runs the read on a new single-thread executor. shutdown lets that
     * one task finish and then ends the thread. gl10 is only passed on to the tasks later queued
     * on the GL thread.
     */
    public void loadImageAssetsAsync(GL10 gl10, String fileName) {
        this.loadStatus = 0;
        Log2.logVerbose("[aSyncLoadImageAssets] mTotalImageSize :: " + this.totalImageSize);
        this.loadTask = new ImageFutureTask(this, new ImageLoadTask(this, fileName), gl10);
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(this.loadTask);
        exec.shutdown();
    }
    /**
     * When textures are cached, asks the renderer to discard all but keepNames, both directly and
     * queued on the GL thread. images is cleared in every case, so getImages returns null until
     * the next load.
     */
    public void setImages(String[] keepNames) {
        if (!(this.imageCache.isEmpty() || this.renderer == null)) {
            this.renderer.discardImages(keepNames);
            queueEvent(new SetImagesTask(this, keepNames));
        }
        this.images = null;
    }
    public String[] getImages() {
        return this.images;
    }
    public int getLoadAssetsStatus() {
        return this.loadStatus;
    }
    /**
     * Divides FileManager's byte counter by totalImageSize, so 512 of 2048 bytes gives 0.25. With
     * no total set it reports 1.0, and nothing caps the value at 1.
     */
    public float getProgress() {
        float loaded = FileManager.getBytesRead();
        Log2.logVerbose("[getProgress] mTotalImageSize :: " + this.totalImageSize);
        Log2.logVerbose("[getProgress] loadedSize :: " + loaded);
        return this.totalImageSize == 0 ? 1.0f : loaded / this.totalImageSize;
    }
    public int getTouchMode() {
        return this.touchMode;
    }
    @Override
    public void onPause() {
        Log2.logVerbose("[GLView#onSuspend]");
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
        }
        if (this.renderer != null) {
            queueEvent(new PauseTask(this));
        }
        setOnTouchListener(null);
        setOnKeyListener(null);
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        Log2.logVerbose("GLView onResume!");
        if (this.renderer != null) {
            setOnTouchListener(this.renderer);
            setOnKeyListener(this.renderer);
            queueEvent(new ResumeTask(this));
        } else {
            Log2.logVerbose("GLView onResume mRenderer null !!!!!");
        }
    }
    /**
     * Must be called before getProgress is polled, otherwise progress always reads 1.0.
     */
    public void setTotalImageSize(long size) {
        this.totalImageSize = size;
    }
    public void setTouchMode(int mode) {
        this.touchMode = mode;
    }
}
