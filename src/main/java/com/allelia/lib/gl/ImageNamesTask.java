/*
 * Runs on the GL thread to turn the loaded container into textures and publish their names on the
 * view.
 */
package com.allelia.lib.gl;

import javax.microedition.khronos.opengles.GL10;

class ImageNamesTask implements Runnable{
    final ImageFutureTask task;
    private final GL10 gl;
    ImageNamesTask(ImageFutureTask task, GL10 gl10){
		this.task = task;
		this.gl = gl10;
	}
    @Override
    public void run() {
        task.view.images = task.view.convertImageContainer(this.gl, task.view.loadResult);
    }
}
