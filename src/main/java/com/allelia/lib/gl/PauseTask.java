/*
 * Resets the renderer on the GL thread when the view pauses.
 */
package com.allelia.lib.gl;

class PauseTask implements Runnable {
    final GLView view;
    PauseTask(GLView view) {
        this.view = view;
    }
    @Override
    public void run() {
        view.renderer.reset();
    }
}
