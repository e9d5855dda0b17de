/*
 * Reads one asset file into a FileResource on the executor's worker thread.
 */
package com.allelia.lib.gl;

import android.os.Process;

import java.util.concurrent.Callable;

import com.allelia.lib.file.FileManager;
import com.allelia.lib.file.FileResource;
import com.allelia.lib.util.Log2;

class ImageLoadTask implements Callable {
    final GLView view;
    private final String path;
    ImageLoadTask(GLView view, String path) {
        this.view = view;
        this.path = path;
    }
    public FileResource loadImage() {
        Log2.logVerbose("-------------------------- [タスク開始します。] --------------------------");
        // Lowers the worker thread's priority so the read competes less with the UI and GL
        // threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        return FileManager.readAsset(this.path);
    }
    @Override
    public Object call() {
        return loadImage();
    }
}
