/*
 * Turns scene codes posted by LayoutManager into changes to MainActivity's panels. Most codes are
 * also stored in pendingState, so the activity's click handler knows what a confirmation means.
 * The activity is held weakly, so queued messages do not keep a finished activity alive. Messages
 * that arrive after it has been collected are logged and dropped.
 */
package com.d3.oden.main;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.d3.oden.R;
import com.allelia.lib.sound.SoundManager;
import com.allelia.lib.util.Log2;

import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess")
class MainHandler extends Handler {
    private final WeakReference activityRef;

    /**
     * The no-argument Handler constructor binds to the creating thread's looper. MainActivity
     * creates this handler in onCreate, so messages run on the main thread.
     */
    public MainHandler(MainActivity activity) {
        this.activityRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        final MainActivity activity = (MainActivity) this.activityRef.get();
        if (activity == null) {
            Log2.logVerbose("[handleMessage] activity== null ");
            return;
        }
        Log2.logVerbose("handleMessage() => " + msg.what);
        switch (msg.what) {
            case 10:
                activity.dialogText.setText(R.string.gotoTop);
                activity.dialogView.setVisibility(View.VISIBLE);
                activity.dialogView.startAnimation(activity.fadeIn);
                activity.pendingState = 10;
                break;
            case 16:
                activity.dialogText.setText(R.string.gotoGame);
                activity.dialogView.setVisibility(View.VISIBLE);
                activity.dialogView.startAnimation(activity.fadeIn);
                activity.pendingState = 16;
                break;
            // Code 15 shows the last opened panel again with the short fade: the menu if
            // pendingState is 18, otherwise the dialog. It does not change pendingState.
            case 15:
                if (activity.pendingState == 18) {
                    activity.gameView.setVisibility(View.VISIBLE);
                    activity.gameView.startAnimation(activity.fastFadeIn);
                } else {
                    activity.dialogView.setVisibility(View.VISIBLE);
                    activity.dialogView.startAnimation(activity.fastFadeIn);
                }
                break;
            // Code 14 hides that same panel and lets the scene resume through closeDialog.
            case 14:
                if (activity.pendingState == 18) {
                    activity.gameView.setVisibility(View.GONE);
                    activity.gameView.startAnimation(activity.fadeOut);
                    activity.layoutManager.closeDialog();
                } else {
                    activity.dialogView.setVisibility(View.GONE);
                    activity.dialogView.startAnimation(activity.fadeOut);
                    activity.layoutManager.closeDialog();
                }
                break;
            case 18: {
                // The sound icon is refreshed from the current mute state each time the menu
                // opens, so it matches changes made elsewhere.
                if (SoundManager.getInstance().isMuted()) {
                    activity.soundButton.setBackgroundResource(R.drawable.off);
                } else {
                    activity.soundButton.setBackgroundResource(R.drawable.on);
                }
                activity.gameView.setVisibility(View.VISIBLE);
                activity.gameView.startAnimation(activity.fadeIn);
                activity.pendingState = 18;
                break;
            }
            case 17:
                activity.dialogText.setText(R.string.gotoGame);
                activity.dialogView.setVisibility(View.VISIBLE);
                activity.dialogView.startAnimation(activity.fadeIn);
                activity.pendingState = 17;
                break;
            // Exit prompt; confirming it makes MainActivity finish.
            case 99:
                activity.dialogText.setText(R.string.askEnd);
                activity.dialogView.setVisibility(View.VISIBLE);
                activity.pendingState = 99;
                activity.dialogView.startAnimation(activity.fadeIn);
                break;
            default:
        }
    }
}
