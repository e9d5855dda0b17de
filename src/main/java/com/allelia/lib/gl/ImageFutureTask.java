/*
 * Wraps the asset read and, once it finishes, records the outcome on the view. It hands the
 * follow-up work to the GL thread, because creating and releasing textures needs the GL context
 * held there.
 */
package com.allelia.lib.gl;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.microedition.khronos.opengles.GL10;

import com.allelia.lib.file.FileResource;
import com.allelia.lib.util.Log2;

class ImageFutureTask extends FutureTask {
    final GLView view;
    private final GL10 gl;
    ImageFutureTask(GLView view, Callable callable, GL10 gl10) {
        super(callable);
        this.view = view;
        this.gl = gl10;
    }
    @Override
    protected void done() {
        Log2.logVerbose("[IOFutureTask] タスク完了 " + Thread.currentThread().getName());
        view.loadStatus = -1;
        try {
            view.loadResult = (FileResource) get(2, TimeUnit.SECONDS);
            view.loadStatus = 2;
        } catch (CancellationException e) {
            Log2.logVerbose("[テスト:::IOFutureTask] Thread CancellationException " + Thread.currentThread().getName());
        } catch (InterruptedException e) {
            Log2.logVerbose("[テスト:::IOFutureTask] Thread Interrupted " + Thread.currentThread().getName());
        } catch (ExecutionException e) {
            Log2.logVerbose("[テスト:::IOFutureTask] Thread ExecutionException " + Thread.currentThread().getName());
        } catch (TimeoutException e) {
            Log2.logVerbose("[テスト:::IOFutureTask] Thread TimeoutException " + Thread.currentThread().getName());
        }
        if (view.loadStatus == -1) {
            view.queueEvent(new CacheClearTask(this, gl));
        } else {
            Log2.logVerbose(":::::: 読み込み成功。 ::::::");
            view.queueEvent(new ImageNamesTask(this, gl));
        }
        Log2.logVerbose(":::::: 非同期処理終了。 ::::::");
    }
}
