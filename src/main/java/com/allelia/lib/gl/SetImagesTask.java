/*
 * Has the renderer discard the cached images not in keepNames, on the GL thread, as queued by
 * GLView.setImages.
 */
package com.allelia.lib.gl;

class SetImagesTask implements Runnable {
    final GLView view;
    private final String[] keepNames;
    SetImagesTask(GLView view, String[] keepNames) {
        this.view = view;
        this.keepNames = keepNames;
    }

    @Override
    public void run() {
        view.renderer.discardImages(this.keepNames);
    }
}
