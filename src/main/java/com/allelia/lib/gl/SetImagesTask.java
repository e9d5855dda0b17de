package com.allelia.lib.gl;

/**
 * Queued with queueEvent, so the discard runs on the GL thread.
 */
class SetImagesTask implements Runnable {
    final GLView view;
    private final String[] images;
    SetImagesTask(GLView view, String[] images) {
        this.view = view;
        this.images = images;
    }

    @Override
    public void run() {
        view.renderer.discardImages(this.images);
    }
}
