/*
 * Owns the current scene, always a MainLayout built on the given container. It registers itself as
 * that scene's listener and relays the activity's lifecycle calls and dialog outcomes to it. Scene
 * change requests become Handler messages whose what field is the requested code, so setHandler
 * must be called before any request can reach the activity.
 */
package com.d3.oden.main;

import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.d3.oden.view.BaseLayout;
import com.d3.oden.view.MainLayout;
import com.d3.oden.view.SceneListener;
import com.allelia.lib.util.Log2;

public class LayoutManager implements SceneListener {
    private BaseLayout scene;
    private ViewGroup container;
    private Handler handler;

    public LayoutManager(final ViewGroup container, final Context context) {
        Log2.logVerbose("[LayoutManager#INIT] ");
        this.container = container;
        this.scene = createScene(0);
    }

    public BaseLayout createScene(final int sceneType) {
        BaseLayout newScene = new MainLayout(this.container);
        newScene.setListener(this);
        return newScene;
    }

    @Override
    public void onSceneChange(final int nextType) {
        Log2.logVerbose("[LayoutManager#StateChanged] code ==> " + nextType);
        // Requests made before setHandler, including any made during construction, are dropped
        // silently.
        if (this.handler == null) return;
        this.handler.sendMessage(this.handler.obtainMessage(nextType));
    }

    public void resume() {
        if (scene != null) {
            scene.onResume();
        }
    }

    public void pause() {
        if (scene != null) {
            scene.onPause();
        }
    }

    public void destroy() {
        if (scene != null) {
            scene.onDestroy();
        }
    }

    public void dismissDialog(final int nextState) {
        Log2.logVerbose("[LayoutManager:::dismissDialog] NextScene " + nextState);
        if (scene != null) {
            scene.dismissDialog(nextState);
        }
    }

    /**
     * Closing a dialog hands control back to the scene through onEnter.
     */
    public void closeDialog() {
        if (scene != null) {
            scene.onEnter();
        }
    }

    public void setHandler(final Handler handler) {
        this.handler = handler;
    }
}
