/*
 * Shared base for game screens: subclasses draw a frame in update and pass input to processEvent,
 * using the helpers here for the sound, stop and start buttons. Each button takes two calls: the
 * onXPressed call sets a press flag when the scaled point lands in the button's box. The matching
 * onXTouched call acts only if that flag is still set and the release is also inside, and it
 * clears the flag either way. The status field decides whether sound effects and music may play,
 * and animTick is a frame counter for animations.
 */
package com.d3.oden.game;

import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.gl.InputEvent;
import com.allelia.lib.gl.GLView;
import com.allelia.lib.render.SpriteRenderer;
import com.allelia.lib.render.TextOverlayView;
import com.allelia.lib.sound.SoundManager;
import com.allelia.lib.file.KvStore;

public abstract class BaseScreen {
    /**
     * Returned by ExplanationScreen.update each frame; the base class never reads it.
     */
    protected int nextState = 0;

    /**
     * 100 lets playSe and playBgm play; onStopTouched sets 101, which mutes both until setStatus
     * restores 100.
     */
    protected int status = 100;

    /**
     * Frame counter advanced by advanceTick and kept in the range 0 to 1199.
     */
    protected int animTick = 0;
    /**
     * Set by onSoundPressed and cleared by onSoundTouched; drawSoundButton draws the button
     * without alpha while it is true.
     */
    protected boolean soundPressed = false;

    protected KvStore manager;

    protected boolean reserved = false;

    /**
     * Set by onStopPressed and cleared by every onStopTouched call, hit or miss.
     */
    protected boolean stopPressed = false;

    /**
     * Set by onStartPressed and cleared by every onStartTouched call.
     */
    protected boolean startPressed = false;

    public abstract int update(SpriteRenderer spriteRenderer, TextOverlayView textOverlayView,
            GLView glView, boolean animationPaused);

    public void setStatus(int status) {
        this.status = status;
    }

    protected void drawSoundButton(SpriteRenderer batch, GLView view) {
        // Picks the "off" or "on" image by mute state; an unpressed button is drawn with alpha
        // 192, so it changes look while held.
        if (SoundManager.getInstance().isMuted()) {
            if (soundPressed) {
                batch.draw(view.getImage("off"));
            } else {
                batch.drawAlpha(view.getImage("off"), 192);
            }
        } else {
            if (soundPressed) {
                batch.draw(view.getImage("on"));
            } else {
                batch.drawAlpha(view.getImage("on"), 192);
            }
        }
    }

    public abstract void processEvent(InputEvent event, GLView view);

    protected void playBgm(String soundid) {
        if (getStatus() == 100) {
            SoundManager.getInstance().playBgm(soundid);
        }
    }

    protected void setMuted(boolean muted) {
        SoundManager.getInstance().setMuted(muted);
    }

    protected boolean onStopTouched(GLView view, float x, float y) {
        boolean result = false;
        float imgX = view.getImage("stop").getX();
        float imgY = view.getImage("stop").getY();
        // Touch coordinates are multiplied by the screen scale to reach image space; e.g. with
        // scale 1.5 a touch at x 100 becomes 150, which hits a stop image at x 120 because 120 <
        // 150 < 184. The box edges themselves do not count.
        float gX = ScreenInfo.getScaleX() * x;
        float gY = ScreenInfo.getScaleY() * y;
        // Requires stopPressed, so a release only counts when the press also began on the button;
        // it then sets status 101 and stops all sound.
        if ((gX > imgX && gX < imgX + 64) &&
                (gY > imgY && gY < imgY + 64) && stopPressed) {
            stopPressed = false;
            setStatus(101);
            stopAudio();
            result = true;
        } else {
            // Clearing the flag on a miss cancels a press that was dragged off the button.
            stopPressed = false;
        }
        return result;
    }

    /**
     * True when any bit of mask is set in the flags.
     */
    protected boolean hasActionFlag(InputEvent event, int mask) {
        return (event.getFlags() & mask) > 0;
    }

    public void stopAudio() {
        SoundManager.getInstance().stopAll();
    }

    protected void drawStopButton(SpriteRenderer batch, GLView view) {
        if (stopPressed) {
            batch.draw(view.getImage("stop"));
        } else {
            batch.drawAlpha(view.getImage("stop"), 192);
        }
    }

    protected void playSe(String soundId) {
        if (getStatus() == 100) {
            SoundManager.getInstance().playSe(soundId);
        }
    }

    protected boolean onStartTouched(GLView view, float x, float y) {
        boolean result = false;
        float imgX = view.getImage("start-1").getX();
        float imgY = view.getImage("start-1").getY();
        float gX = ScreenInfo.getScaleX() * x;
        float gY = ScreenInfo.getScaleY() * y;
        // The start box is 192 by 56, unlike the 64 by 64 boxes for stop and sound.
        if ((gX > imgX && gX < imgX + 192) &&
                (gY > imgY && gY < imgY + 56) && startPressed) {
            startPressed = false;
            result = true;
        } else {
            startPressed = false;
        }
        return result;
    }

    public int getResult() {
        return 0;
    }

    protected void drawStartButton(SpriteRenderer batch, GLView view) {
        // Start changes between two images, start-2 while held, instead of changing alpha.
        if (startPressed) {
            batch.draw(view.getImage("start-2"));
        } else {
            batch.draw(view.getImage("start-1"));
        }
    }

    protected boolean onSoundPressed(GLView view, float x, float y) {
        boolean result = true;
        // The hitbox is placed at the "off" image's position whichever image is showing.
        float imgX = view.getImage("off").getX();
        float imgY = view.getImage("off").getY();
        float gX = ScreenInfo.getScaleX() * x;
        float gY = ScreenInfo.getScaleY() * y;
        if ((gX > imgX && gX < imgX + 64) &&
                (gY > imgY && gY < imgY + 64)) {
            soundPressed = true;
        } else {
            result = false;
        }
        return result;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Release half of the sound button. Passing the inverse of the current mute state to
     * setMuted toggles mute.
     */
    protected boolean onSoundTouched(GLView view, float x, float y) {
        boolean result = true;
        float imgX = view.getImage("off").getX();
        float imgY = view.getImage("off").getY();
        float gX = ScreenInfo.getScaleX() * x;
        float gY = ScreenInfo.getScaleY() * y;
        if ((gX > imgX && gX < imgX + 64) &&
                (gY > imgY && gY < imgY + 64) && soundPressed) {
            setMuted(!SoundManager.getInstance().isMuted());
            soundPressed = false;
        } else {
            // A release outside, or one with no press before it, still clears the flag and reports
            // false.
            soundPressed = false;
            result = false;
        }
        return result;
    }

    protected void advanceTick() {
        animTick++;
        // Wraps after 1199, so the counter cycles through 1200 values and expressions such as
        // animTick / 12 stay in a fixed cycle.
        if (animTick > 1199) {
            animTick = 0;
        }
    }

    protected boolean onStopPressed(GLView view, float x, float y) {
        boolean result = true;
        float imgX = view.getImage("stop").getX();
        float imgY = view.getImage("stop").getY();
        float gX = ScreenInfo.getScaleX() * x;
        float gY = ScreenInfo.getScaleY() * y;
        if ((gX > imgX && gX < imgX + 64) &&
                (gY > imgY && gY < imgY + 64)) {
            // Only records the press; the action waits for onStopTouched.
            stopPressed = true;
        } else {
            result = false;
        }
        return result;
    }

    protected void playButtonSe() {
        // Goes through playSe, so it is silent once status is not 100.
        playSe("se_button");
    }

    protected boolean onStartPressed(GLView view, float x, float y) {
        boolean result = true;
        float imgX = view.getImage("start-1").getX();
        float imgY = view.getImage("start-1").getY();
        float gX = ScreenInfo.getScaleX() * x;
        float gY = ScreenInfo.getScaleY() * y;
        if ((gX > imgX && gX < imgX + 192) &&
                (gY > imgY && gY < imgY + 56)) {
            startPressed = true;
        } else {
            result = false;
        }
        return result;
    }
}
