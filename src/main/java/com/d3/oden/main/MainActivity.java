/*
 * Game activity that sets frame timing and screen scaling, then hosts a LayoutManager and two
 * hidden overlay panels. One panel is a yes/no confirm dialog and the other an in-game menu with
 * return-to-title, sound and resume buttons. MainHandler shows a panel when the scene sends a code
 * and records that code in pendingState. onClick then acts on the button pressed, passing
 * confirmations back through LayoutManager.dismissDialog or finishing the activity for code 99.
 * Panels and these fields are package-visible because MainHandler writes to them directly.
 */
package com.d3.oden.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.d3.oden.R;
import com.allelia.lib.view.ViewMap;
import com.allelia.lib.core.ContextException;
import com.allelia.lib.core.GameConfig;
import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.sound.SoundManager;

import java.io.File;

@SuppressWarnings("WeakerAccess")
public class MainActivity extends Activity implements View.OnClickListener {

    LayoutManager layoutManager;
    private MainHandler handler;
    LinearLayout dialogView;
    LinearLayout gameView;
    private ViewMap dialogButtons;
    private ViewMap gameButtons;
    TextView dialogText;
    /**
     * Code of the message that last opened a panel; 18 means the game menu, and the other codes
     * mean the confirm dialog.
     */
    int pendingState;
    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1f);
    AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
    AlphaAnimation fastFadeIn = new AlphaAnimation(0.0f, 1f);
    Button soundButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameConfig.setTargetFps(40);
        GameConfig.setSplashDelay(1000);
        // ScreenInfo.init must come before setContentView because it requests a window feature,
        // and before setResolutionSize because it supplies the display size.
        ScreenInfo.getInstance().init(this);

        ScreenInfo.setTouchDifference(0.675f, 0.75f);
        // Design resolution 540 by 960, stretched with policy 3 so each axis fills the display on
        // its own.
        ScreenInfo.getInstance().setResolutionSize(540, 960, 3);

        setContentView(R.layout.activity_main);
        LinearLayout mainLayout = findViewById(R.id.activity_view);
        layoutManager = new LayoutManager(mainLayout, getApplicationContext());
        handler = new MainHandler(this);
        Context context = null;
        try {
            // init has just stored the context, so this returns the application context.
            context = ScreenInfo.getContext();
        } catch (ContextException e) {
            // 未初期化のときは context が null のまま
        }
        // scratchpad 内のファイル "0" を削除
        File scratchpadDir = context.getDir("scratchpad", Context.MODE_PRIVATE);
        // getDir creates the private scratchpad directory if needed. Deleting file 0 when it is
        // absent just returns false, and that result is ignored.
        File captureFile = new File(scratchpadDir, "0");
        captureFile.delete();

        // Set only after LayoutManager is built, so scene change requests made during its
        // construction are not delivered.
        layoutManager.setHandler(handler);

        FrameLayout rootView = findViewById(R.id.root_view);

        dialogView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.mydialog, null);
        final int[] dialogButtonIds = {R.id.dialog_button1, R.id.dialog_button2};
        dialogButtons = new ViewMap(dialogButtonIds, dialogView);
        dialogButtons.setClickListener(this);
        dialogText = dialogView.findViewById(R.id.dialog_text);
        dialogText.setText(R.string.askEnd);
        rootView.addView(dialogView);

        gameView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.gamedialog, null);
        final int[] gameButtonIds = {R.id.return_title, R.id.sound, R.id.game_return};
        gameButtons = new ViewMap(gameButtonIds, gameView);
        gameButtons.setClickListener(this);
        soundButton = (Button) gameButtons.findView(R.id.sound);
        rootView.addView(gameView);

        // Both panels start hidden, and in the shown code only MainHandler makes them visible.
        dialogView.setVisibility(View.GONE);
        gameView.setVisibility(View.GONE);

        fadeIn.setDuration(200L);
        fadeOut.setDuration(200L);
        fastFadeIn.setDuration(100L);

    }

    @Override
    public void onDestroy() {
        SoundManager.getInstance().release();
        layoutManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (layoutManager != null) {
            layoutManager.pause();
        }
        // On pause the panels are hidden without animation, but pendingState is kept.
        if (dialogView.getVisibility() == View.VISIBLE) {
            dialogView.setVisibility(View.GONE);
        }
        if (gameView.getVisibility() == View.VISIBLE) {
            gameView.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (layoutManager != null) {
            layoutManager.resume();
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        // The second dialog button dismisses the dialog and lets the scene resume through
        // closeDialog, without consulting pendingState.
        if (id == R.id.dialog_button2) {
            dialogView.setVisibility(View.GONE);
            layoutManager.closeDialog();
            dialogView.startAnimation(fadeOut);

        } else if (id == R.id.dialog_button1) {
            // The first dialog button confirms. Codes 10, 16 and 17 go back to the scene through
            // dismissDialog, 99 ends the activity, and any other state does nothing.
            switch (pendingState) {
                case 10:
                    layoutManager.dismissDialog(10);
                    dialogView.setVisibility(View.GONE);
                    break;
                case 99:
                    finish();
                    break;
                case 16:
                    layoutManager.dismissDialog(16);
                    dialogView.setVisibility(View.GONE);
                    break;
                case 17:
                    layoutManager.dismissDialog(17);
                    dialogView.setVisibility(View.GONE);
                    break;
                default:
            }

        } else if (id == R.id.return_title) {
            // Return to title sends code 18 to the scene and hides the menu.
            layoutManager.dismissDialog(18);
            gameView.setVisibility(View.GONE);

        } else if (id == R.id.sound) {
            // Flips the mute state, then reads it back to pick the matching on or off image.
            SoundManager.getInstance().setMuted(!SoundManager.getInstance().isMuted());
            if (SoundManager.getInstance().isMuted()) {
                soundButton.setBackgroundResource(R.drawable.off);
            } else {
                soundButton.setBackgroundResource(R.drawable.on);
            }

        } else if (id == R.id.game_return) {
            gameView.setVisibility(View.GONE);
            layoutManager.closeDialog();
            gameView.startAnimation(fadeOut);

        }
    }
}
