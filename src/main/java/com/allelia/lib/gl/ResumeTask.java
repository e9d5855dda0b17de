/*
 * Clears the renderer's touch state on the GL thread after the view resumes.
 */
package com.allelia.lib.gl;

class ResumeTask implements Runnable {
    final GLView view;
    ResumeTask(GLView view) {
        this.view = view;
    }
    @Override
    public void run() {
        view.renderer.resetTouchState();
    }
}
