/*
 * Runs on the GL thread after a failed or cancelled load. It releases each cached texture's GL
 * resources through the stored GL10, empties the shared cache and clears the view's list of image
 * names.
 */
package com.allelia.lib.gl;

import java.util.Collection;

import javax.microedition.khronos.opengles.GL10;

import com.allelia.lib.render.SpriteTexture;

class CacheClearTask implements Runnable {
    final ImageFutureTask task;
    private final GL10 gl;
    CacheClearTask(ImageFutureTask task, GL10 gl10) {
		this.task = task;
		this.gl = gl10;
	}
    @Override
    public void run() {
        if (!task.view.imageCache.isEmpty()) {
            for (SpriteTexture tex : (Collection<SpriteTexture>) task.view.imageCache.values()) {
                if (tex != null) {
                    tex.release(this.gl);
                }
            }
            task.view.imageCache.clear();
        }
        task.view.images = null;
    }
}
