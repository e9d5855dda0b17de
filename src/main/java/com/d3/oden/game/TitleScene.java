/*
 * Runs the title screen as a frame-driven state machine with three views: the plain title, a
 * per-mode detail view (inModeView) and a help sub-menu (inSubMenu). Each update advances
 * whichever transition timer is active, then draws through drawTitle, and returns nextState so the
 * caller sees which state a touch picked. processEvent records a hotspot code on press and acts
 * only when the release lands in the same region with the same code; it ignores touches while
 * fadeAlpha, fadeOut, enterTimer or exitTimer is running. getResult closes an open view with the
 * same animations that the on-screen return buttons start.
 */
package com.d3.oden.game;

import com.d3.oden.text.TextScroller;
import com.allelia.lib.color.ThemeColors;
import com.allelia.lib.render.SpriteRenderer;
import com.allelia.lib.render.TextOverlayView;
import com.allelia.lib.gl.GLView;
import com.allelia.lib.gl.InputEvent;
import com.allelia.lib.util.Log2;
import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.file.KvStore;

public class TitleScene extends BaseScreen {

    /**
     * Started in the scroller once the sub-menu fade-in passes 255, with line spacing set to 26.
     */
    private static final String[] introLines = {"ゲームの遊び方を表示しますわ。",
            "見たいモードの店員さんをタッチ",
            "してね。"};

    /**
     * Indexed by mode, so row 0 goes with mode 0 and row 1 with mode 1; a row starts scrolling on
     * the first update after a detail view opens.
     */
    private static final String[][] introPages = {
{"居酒屋さんで、注文通りにおでんを",
"串に刺していくモードだよ。"},
{"コンビニで、注文されたおでんを",
"鍋から探すモードだよ。" }
            };

    /**
     * Cycles 0 to 3; the drawing code makes the left character (t2, t5-1) hop on frame 0 and the
     * right one (t3, t5-2) on frame 2, so the two take turns.
     */
    private int animFrame=0;

    /**
     * Counts down to 0, then animFrame advances and it reloads 24, so each frame lasts 25 unpaused
     * updates; the starting value 12 makes the first change come after 13. Its value also sets the
     * hop height while drawing.
     */
    private int frameTimer = 12;
    /**
     * Logo t4 is drawn at y = -scrollCount*20, so it slides from -240 to 0 over 12 updates spent
     * on the plain title.
     */
    private int scrollCount = 12;

    private boolean inModeView = false;

    /**
     * 0 means nothing pressed; otherwise a control number plus one: 1-4 the title buttons, 9 and
     * 10 the title characters, 5 and 13 the detail view's return and start buttons, 11 and 12 its
     * character, 6-8 the sub-menu's return button and two characters. drawTitle reads it to show
     * pressed images.
     */
    private int hotspot =0;
    private final float pulseStep = 0.05f;
    /**
     * Drawn only while enterTimer or exitTimer is nonzero; the static detail layout ignores it.
     */
    private float scale=1.0f;
    private int mode = 0;   // 0: izakaya skewer mode, 1: convenience store pot mode
    /**
     * Set to 8 when a detail view opens; update lowers it by one per unpaused update.
     */
    private int enterTimer = 0;
    private int exitTimer = 0;

    private boolean inSubMenu = false;

    /**
     * Nonzero means the sub-menu fade-in is running and is also the alpha used to draw it;
     * processEvent starts it at 1 so it differs from the idle value 0.
     */
    private int fadeAlpha = 0;
    /**
     * Set to 255 when the sub-menu closes; update lowers it and copies it into fadeAlpha so the
     * sub-menu layer fades back out over the title.
     */
    private int fadeOut = 0;

    /**
     * Wraps at 512, the tile size used by the background loops, so the diagonal scroll repeats
     * without a jump.
     */
    private int bgOffset = 0;
    private KvStore store;
    private TextScroller scroller;

    public TitleScene(KvStore store){
        // update returns nextState on every call, so 1 is reported until a touch stores another
        // value.
        nextState = 1;
        this.store = store;
        mode = 0;
        inSubMenu = false;
        fadeAlpha = 0;
        fadeOut = 0;
        scroller = new TextScroller();
        scroller.setLineSpacing(32f);
    }

    @Override
    public int update(SpriteRenderer renderer, TextOverlayView textOverlay, GLView spr, boolean paused) {
        // While paused, audio stops and all timers freeze, but the scene is still drawn,
        // without scroller text.
        if(paused) {
            stopAudio();
        } else {
            playBgm("bgm0");
            if (inModeView) {
                if (enterTimer > 0) {
                    if (enterTimer == 8) {
                        // Runs on the first update after the tap, while enterTimer is still 8, so
                        // the text starts together with the grow-in animation.
                        scroller.start(introPages[mode]);
                    }
                    // From 8 down to 3 this gives 0.85, 0.9, 0.95, 1.0, 1.05 and 1.1; the next
                    // line pulls 2 back to 1.05 to settle, and the 1.2 computed at 1 is never
                    // drawn because enterTimer is already 0 when drawTitle runs.
                    scale = 1.0f - (enterTimer - 5) * pulseStep;
                    if (enterTimer == 2) scale = 1.05f;
                    enterTimer--;
                } else if (exitTimer != 0) {
                    // 4 gives 0.95, 3 gives 0.9 and 2 gives 0.85. The 0.8 computed at 1 is never
                    // drawn, because inModeView clears on the same update.
                    scale = 0.8f + (exitTimer - 1) * pulseStep;
                    exitTimer--;
                    if (exitTimer == 0) {
                        inModeView = false;
                    }
                } else {
                    // Text advances only once both animations have finished.
                    scroller.advance();
                }
            } else if (inSubMenu) {
                scroller.advance();
            } else {
                if(fadeAlpha != 0) {
                    // 255/7 is the integer 36: starting from 1, alpha goes 37, 73, ... 253 and
                    // reaches 289 on the eighth update, which switches to the sub-menu.
                    fadeAlpha += 255/7;
                    if(fadeAlpha > 255) {
                        // Every path into the detail view sets the spacing back to 32.
                        scroller.setLineSpacing(26f);
                        inSubMenu = true;
                        // Reset to 0 so the fade-in check stays idle after the switch.
                        fadeAlpha = 0;
                        scroller.start(introLines);
                    }
                }
                if(fadeOut != 0) {

                    // 255 steps to 207, 159, 111, 63, 15 and clamps to 0 on the sixth update. The
                    // block above has already added 36 to fadeAlpha, but the assignment below
                    // overwrites it, and the largest pre-add value, 207, only reaches 243, so the
                    // sub-menu is not reopened.
                    fadeOut -= 48;
                    if (fadeOut < 0) {
                        fadeOut = 0;
                    }
                    fadeAlpha = fadeOut;
                }
                if(scrollCount > 0 ) {
                    scrollCount--;
                }
            }
            if(frameTimer > 0) {
                frameTimer -= 1;
            } else{
                animFrame +=1;
                if (animFrame > 3) {
                    animFrame = 0;
                }
                frameTimer = 0 + 24;
            }
            bgOffset += 1;
            if (bgOffset > 511) {
                bgOffset = 0;
            }
            advanceTick();
        }
        drawTitle(renderer, textOverlay, spr, paused);
        return nextState;
    }


    @Override
    public void processEvent(InputEvent event, GLView spr) {
        float x = event.getX();
        float y = event.getY();
        Log2.logVerbose("[processEvent] X : " + x);
        Log2.logVerbose("[processEvent] Y : " + y);

        // touches are ignored while a transition is running
        if (fadeAlpha == 0 && fadeOut == 0 && enterTimer == 0 && exitTimer == 0) {
            // press: remember which control was hit
            if (hasActionFlag(event, 1)) {

                // A hit on the sound button consumes the press before any hotspot is set.
                if (onSoundPressed(spr, x, y)) {
                    return;
                }
                // Region tests use scaled coordinates, while the sound-button test above gets the
                // raw event values.
                x = event.getX() * ScreenInfo.getScaleX();
                y = event.getY() * ScreenInfo.getScaleY();
                // The character box only counts when it matches the mode on screen: the left box
                // for mode 0, the right box for mode 1.
                if (inModeView) {
                    if (x > 172 && x < 364 && y > 824 && y < 880) {
                        hotspot = 12 + 1;
                    }
                    if (x > 64 && x < 250 && y > 230 && y < 640 && mode == 0) {
                        hotspot = 10 + 1;
                    }
                    if (x > 290 && x < 476 && y > 230 && y < 640 && mode == 1) {
                        hotspot = 11 + 1;
                    }
                    if (x > 34 && x < 80 && y > 680 && y < 726) {
                        hotspot = 4 + 1;
                    }
                } else if(inSubMenu) {
                    if (x > 186 && x < 232 && y > 684 && y < 730) {
                        hotspot = 5 + 1;
                    } else if (x > 64 && x < 256 && y > 220 && y < 675) {
                        hotspot = 6 + 1;
                    } else if (x > 284 && x < 476 && y > 220 && y < 675) {
                        hotspot = 7 + 1;
                    }
                } else {
                    // Title buttons are tested against where their images currently sit, e.g. t5-1
                    // accepts x between its x+52 and x+272 and y between its y+32 and y+172. The
                    // fixed character boxes are tested after them, so they win wherever a box
                    // overlaps a button.
                    if (x > spr.getImage("t5-1").getX() + 52 && x < spr.getImage("t5-1").getX() + 52 + 220 && y > spr.getImage("t5-1").getY() + 32 && y < spr.getImage("t5-1").getY() + 32 + 140) {
                        hotspot = 0 + 1;
                    }
                    if (x > spr.getImage("t5-2").getX() + 52 && x < spr.getImage("t5-2").getX() + 52 + 220 && y > spr.getImage("t5-2").getY() + 32 && y < spr.getImage("t5-2").getY() + 32 + 140) {
                        hotspot = 1 + 1;
                    }
                    if (x > spr.getImage("t6").getX() + 26 && x < spr.getImage("t6").getX() + 26 + 130 && y > spr.getImage("t6").getY() && y < spr.getImage("t6").getY() + 50) {
                        hotspot = 2 + 1;
                    }
                    if (x > spr.getImage("t7").getX() + 26 && x < spr.getImage("t7").getX() + 26 + 130 && y > spr.getImage("t7").getY() && y < spr.getImage("t7").getY() + 50) {
                        hotspot = 3 + 1;
                    }

                    if (x > 64 && x < 250 && y > 230 && y < 640) {
                        hotspot = 8 + 1;
                    }
                    if (x > 290 && x < 476 && y > 230 && y < 640) {
                        hotspot = 9 + 1;
                    }
                }
            }
            // release: trigger the control that was pressed before
            if (hasActionFlag(event, 2)) {
                // Release repeats the region test and also requires the hotspot saved on press, so
                // moving off a control before release cancels it.
                if (onSoundTouched(spr, x, y)) {
                    return;
                }
                x = event.getX() * ScreenInfo.getScaleX();
                y = event.getY() * ScreenInfo.getScaleY();
                if (inModeView) {
                    // The first entry into a mode stores its flag and picks state 5 or 6; later
                    // entries pick 2 or 3.
                    if (x > 172 && x < 364 && y > 824 && y < 880 && hotspot == 12 + 1) {
                        if(mode == 0) {
                            if (!store.getBoolean("f1")) {
                                nextState = 5;
                                store.putBoolean("f1", true);
                            } else {
                                nextState = 2;
                            }
                        } else{
                            if (!store.getBoolean("f2")) {
                                nextState = 6;
                                store.putBoolean("f2", true);
                            } else {
                                nextState = 3;
                            }
                        }
                        playButtonSe();
                        // Returns before hotspot is cleared, so it stays 13 and the start button
                        // keeps its pressed image.
                        return;
                    }
                    // Tapping the character chooses the same state as start but does not return
                    // early, so hotspot is cleared below.
                    if (x > 64 && x < 250 && y > 230 && y < 640 && hotspot == 10 + 1) {
                        playButtonSe();
                        if(!store.getBoolean("f1")) {
                            nextState = 5;
                            store.putBoolean("f1", true);
                        } else{
                            nextState = 2;
                        }
                    }
                    if (x > 290 && x < 476 && y > 230 && y < 640 && hotspot == 11 + 1) {
                        playButtonSe();
                        if(!store.getBoolean("f2")) {
                            nextState = 6;
                            store.putBoolean("f2", true);
                        } else{
                            nextState = 3;
                        }
                    }
                    if (x > 34 && x < 80 && y > 680 && y < 726 && hotspot == 4 + 1) {
                        playButtonSe();
                        // Starts the exit animation; update clears inModeView when the timer
                        // reaches 0.
                        exitTimer = 4;
                    }
                } else if(inSubMenu) {
                    if (x > 186 && x < 232 && y > 684 && y < 730 && hotspot == 5 + 1) {
                        playButtonSe();
                        inSubMenu = false;
                        // The help layer fades out over the title instead of vanishing at once.
                        fadeOut = 255;
                    } else  if (x > 64 && x < 256 && y > 220 && y < 675 && hotspot == 6 + 1) {
                        playButtonSe();
                        // Choosing from the sub-menu always sets the flag and picks state 5 or 6,
                        // whatever the flag held before.
                        store.putBoolean("f1", true);
                        nextState = 5;
                    } else  if (x > 284 && x < 476 && y > 220 && y < 675 && hotspot == 7 + 1) {
                        playButtonSe();
                        store.putBoolean("f2", true);
                        nextState = 6;
                    }
                } else {
                    if (x > spr.getImage("t5-1").getX() + 52 && x < spr.getImage("t5-1").getX() + 52 + 220 && y > spr.getImage("t5-1").getY() + 32 && y < spr.getImage("t5-1").getY() + 32 + 140 && hotspot == 0 + 1) {
                        inModeView = true;
                        scroller.setLineSpacing(32f);
                        mode = 0;
                        // Drives the grow-in animation, and introPages[mode] starts on the next
                        // update.
                        enterTimer = 8;
                        playButtonSe();
                    }
                    if (x > spr.getImage("t5-2").getX() + 52 && x < spr.getImage("t5-2").getX() + 52 + 220 && y > spr.getImage("t5-2").getY() + 32 && y < spr.getImage("t5-2").getY() + 32 + 140 && hotspot == 1 + 1) {
                        inModeView = true;
                    scroller.setLineSpacing(32f);
                        mode = 1;
                        enterTimer = 8;
                        playButtonSe();
                    }
                    if (x > spr.getImage("t6").getX() + 26 && x < spr.getImage("t6").getX() + 26 + 130 && y > spr.getImage("t6").getY() && y < spr.getImage("t6").getY() + 50 && hotspot == 2 + 1) {
                        playButtonSe();
                        // 1 rather than 255: update treats any nonzero value as a running fade-in
                        // and raises it from there.
                        fadeAlpha = 1;
                    }
                    if (x > spr.getImage("t7").getX() + 26 && x < spr.getImage("t7").getX() + 26 + 130 && y > spr.getImage("t7").getY() && y < spr.getImage("t7").getY() + 50 && hotspot == 3 + 1) {
                        nextState = 4;
                        playButtonSe();
                    }

                    if (x > 64 && x < 250 && y > 230 && y < 640 && hotspot == 8 + 1) {
                        inModeView = true;
                        mode = 0;
                        enterTimer = 8;
                        scroller.setLineSpacing(32f);
                        playButtonSe();
                    }
                    if (x > 290 && x < 476 && y > 230 && y < 640 && hotspot == 9 + 1) {
                        inModeView = true;
                    scroller.setLineSpacing(32f);
                        mode = 1;
                        enterTimer = 8;
                        playButtonSe();
                    }
                }
                // Cleared after every release that gets this far, hit or miss.
                hotspot = 0;
            }
        }
    }

    /**
     * Draws one of three layouts chosen by the same flags that update uses, then the sound button
     * over all of them; the order of draw calls sets the layering.
     */
    public void drawTitle(final SpriteRenderer renderer, final TextOverlayView textOverlay, GLView spr, boolean paused) {

        if (inModeView) {

        renderer.draw(spr.getImage("t1-2"));
        renderer.draw(spr.getImage("t1-1"));
        renderer.draw(spr.getImage("t8-1"));


            // The static layout shows only when both timers are idle; otherwise just the scaled
            // character and the fading parts below are drawn.
            if (enterTimer <= 0 && exitTimer <= 0) {
                if(mode == 1) {
                    renderer.drawAt(spr.getImage("t13"), 6, 72);
                    if(hotspot == 11 + 1) {
                        // The pressed position equals the animation formula below at scale 1.05:
                        // 382+114*1.05 = 501.7 and 296*1.05 = 310.8.
                        renderer.drawScaled(spr.getImage("t3"), 240 + 261.7f, 226+32+310.8f + 20, 1.05f, 1.05f);
                    } else {
                        renderer.drawAtPixels(spr.getImage("t3"), 240, 32 + 20);
                    }
                    renderer.drawAt(spr.getImage("s6"), 6, 608);
                } else {
                    renderer.drawAt(spr.getImage("t12"), 394, 72);
                    if(hotspot == 10 + 1) {
                        renderer.drawScaled(spr.getImage("t2"), 268.7f, 226+32+90+210.3f, 1.05f, 1.05f);
                    } else {
                        renderer.drawAtPixels(spr.getImage("t2"), 4, 32);
                    }
                    renderer.drawAt(spr.getImage("s5"), 402, 608);
                }
                // animTick / 24 % 2 flips between frames 0 and 1 every 24 ticks.
                renderer.drawAtPixelsFrame(spr.getImage("h4"), 342, 626, animTick / 24 % 2, 0);
                renderer.drawAtPixels(spr.getImage("h5-3"), -116, 676);
                if (!paused) {
                    textOverlay.setFontSize(16);
                    textOverlay.setColor(ThemeColors.BOX_TEXT);
                    scroller.draw(textOverlay, 92, 720);
                }
                if (hotspot == 4 + 1) {
                    renderer.drawAtPixelsFrame(spr.getImage("return"), 34, 680, 1, 0);
                } else {
                    renderer.drawAtPixelsFrame(spr.getImage("return"), 34, 680, 0, 0);
                }
                if (hotspot == 12 + 1) {
                    renderer.drawAtPixels(spr.getImage("start-2"), 172, 824);
                } else {
                    renderer.drawAtPixels(spr.getImage("start-1"), 172, 824);
                }
            } else {
                if (mode == 1) {
                    // The offsets are multiplied by scale, e.g. 0.85 puts t3 at x 382+96.9 = 478.9
                    // and y offset 296*0.85 = 251.6, the same place the pressed images use at that
                    // size.
                    renderer.drawScaled(spr.getImage("t3"), 382+114 * scale, 226+32+296*scale + 20, scale, scale);
                } else {
                    renderer.drawScaled(spr.getImage("t2"), 86+174 * scale, 226+32+286*scale, scale, scale);
                }

                if (enterTimer > 0) {
                    // Alpha 255 - enterTimer*32 rises from 31 at timer 7 to 223 at timer 1; during
                    // exit enterTimer is 0, so only the shrinking character shows.
                    renderer.drawAtPixelsFrameAlpha(spr.getImage("h4"), 342, 626, animTick / 24 % 2, 0, 255 - enterTimer * 32);
                    renderer.drawAtPixelsAlpha(spr.getImage("h5-3"), -116, 676, 255 - enterTimer * 32);
                    if (mode == 1) {
                        renderer.drawAtAlpha(spr.getImage("t13"), 6, 72, 255 - enterTimer * 32);
                        renderer.drawAtAlpha(spr.getImage("s6"), 6, 608, 255 - enterTimer * 32);
                    } else {
                        renderer.drawAtAlpha(spr.getImage("t12"), 394, 72, 255 - enterTimer * 32);
                        renderer.drawAtAlpha(spr.getImage("s5"), 402, 608, 255 - enterTimer * 32);
                    }
                }
            }
        } else if (inSubMenu) {

            // 3 by 4 tiles of 512 pixels, shifted up and left by bgOffset, scroll diagonally
            // across the screen.
            for(int x = 0; x < 3; x++) {
                for(int y = 0; y < 4; y++) {
                    renderer.drawAtPixels(spr.getImage("h1"), x*512 - bgOffset, y*512-bgOffset);
                }
            }

            if (hotspot == 7 + 1) {
                // Pressed size 0.85 at the position the enter-animation formula gives for that
                // scale.
                renderer.drawScaled(spr.getImage("t3"), 478.9f, 226+32+251.6f + 20, 0.85f, 0.85f);
            } else {
                if (animFrame == 2) {
                    // frameTimer/4%6*2 lifts it 0 to 10 pixels: frameTimer 20 gives 5*2 = 10, and
                    // 24 gives 0. The base y here is 8 pixels above the resting one.
                    renderer.drawScaled(spr.getImage("t3"), 240 + 233.2f, 226+32+228.8f + 20 - frameTimer/4%6*2 , 0.8f, 0.8f);
                } else {
                    renderer.drawScaled(spr.getImage("t3"), 240 + 233.2f, 226+32+236.8f + 20, 0.8f, 0.8f);
                }
            }
            if (hotspot == 6 + 1) {
                // Also the formula at 0.85: x 86+174*0.85 = 233.9, y offset 286*0.85 = 243.1.
                renderer.drawScaled(spr.getImage("t2"), 48.9f + 185.0f, 226+32+61.1f + 182f, 0.85f, 0.85f);
            } else {
                if (animFrame == 0) {
                    renderer.drawScaled(spr.getImage("t2"), 225.2f, 226+32+228.8f - frameTimer/4%6*2, 0.8f, 0.8f);
                } else {
                    renderer.drawScaled(spr.getImage("t2"), 225.2f, 226+32+228.8f, 0.8f, 0.8f);
                }
            }
            renderer.drawAt(spr.getImage("m4"), 0, 240);
            renderer.drawAt(spr.getImage("m5"), 544, 480);

            renderer.draw(spr.getImage("t1-1"));
            renderer.draw(spr.getImage("h2"));
            // The bubble cycles h3, h3-2, h3-3 every 4 ticks while text is still scrolling and
            // rests on h3 once the scroller is finished.
            if (scroller.isFinished()) {
                renderer.draw(spr.getImage("h3"));
            } else {
                if (animTick / 4 % 3 == 0) {
                    renderer.draw(spr.getImage("h3"));
                }
                if (animTick / 4 % 3 == 1) {
                    renderer.draw(spr.getImage("h3-2"));
                }
                if (animTick / 4 % 3 == 2) {
                    renderer.draw(spr.getImage("h3-3"));
                }
            }
            renderer.draw(spr.getImage("h5"));
            if (!paused) {
                textOverlay.setFontSize(16);
                textOverlay.setColor(ThemeColors.BOX_TEXT);
                scroller.draw(textOverlay, 248, 726);
            }
            if (hotspot == 5 + 1) {
                renderer.drawAtPixelsFrame(spr.getImage("return"), 186, 684, 1, 0);
            } else {
                renderer.drawAtPixelsFrame(spr.getImage("return"), 186, 684, 0, 0);
            }

        } else {
            renderer.draw(spr.getImage("t1-2"));

            renderer.drawAtPixels(spr.getImage("t4"), 70, -scrollCount*20);
            // During both fade-in and fade-out the sub-menu background and parts are layered over
            // the title at fadeAlpha.
            if(fadeAlpha > 0) {
                for(int x = 0; x < 3; x++) {
                    for(int y = 0; y < 4; y++) {
                        renderer.drawAtPixelsAlpha(spr.getImage("h1"), x*512 - bgOffset, y*512-bgOffset, fadeAlpha);
                    }
                }
            }

            if(hotspot == 9 + 1) {
                renderer.drawScaled(spr.getImage("t3"), 478.9f, 226+32+251.6f+20, 0.85f, 0.85f);
            } else {
                if (animFrame == 2) {
                    renderer.drawScaled(spr.getImage("t3"), 240+233.2f, 226+32+228.8f+20-frameTimer/4%6*2 , 0.8f, 0.8f);
                } else {
                    renderer.drawScaled(spr.getImage("t3"), 240+233.2f, 226+32+236.8f+20, 0.8f, 0.8f);
                }
            }
            if(hotspot == 8 + 1) {
                renderer.drawScaled(spr.getImage("t2"), 48.9f+185.0f, 226+32+61.1f+182f, 0.85f, 0.85f);
            } else {
                if (animFrame == 0) {
                    renderer.drawScaled(spr.getImage("t2"), 225.2f, 226+32+228.8f-frameTimer/4%6*2, 0.8f, 0.8f);
                } else {
                    renderer.drawScaled(spr.getImage("t2"), 225.2f, 226+32+228.8f, 0.8f, 0.8f);
                }
            }
            renderer.draw(spr.getImage("t1-1"));
            renderer.draw(spr.getImage("t9"));
            renderer.draw(spr.getImage("cp"));

            if (hotspot == 0 + 1) {
                if (animFrame == 0) {
                    // frameTimer/4%3*4 bobs the button by 0, 4 or 8 pixels: frameTimer 20 gives
                    // 5%3*4 = 8. The last argument selects the pressed frame 1 or the normal frame
                    // 0.
                    renderer.drawAtPixelsFrame(spr.getImage("t5-1"), 0, 642-frameTimer/4%3*4, 0, 1);
                } else {
                    renderer.drawAtPixelsFrame(spr.getImage("t5-1"), 0, 642, 0, 1);
                }
            } else {
                if (animFrame == 0) {
                    renderer.drawAtPixelsFrame(spr.getImage("t5-1"), 0, 642-frameTimer/4%3*4, 0, 0);
                } else {
                    renderer.drawAtPixelsFrame(spr.getImage("t5-1"), 0, 642, 0, 0);
                }
            }
            if (hotspot == 1 + 1) {
                if (animFrame == 2) {
                    renderer.drawAtPixelsFrame(spr.getImage("t5-2"), 220, 642-frameTimer/4%3*4, 0, 1);
                } else {
                    renderer.drawAtPixelsFrame(spr.getImage("t5-2"), 220, 642, 0, 1);
                }
            } else {
                if (animFrame == 2) {
                    renderer.drawAtPixelsFrame(spr.getImage("t5-2"), 220, 642-frameTimer/4%3*4, 0, 0);
                } else {
                    renderer.drawAtPixelsFrame(spr.getImage("t5-2"), 220, 642, 0, 0);
                }
            }

            if (hotspot == 2 + 1) {
                renderer.drawFrame(spr.getImage("t6"), 0, 1);
            } else {
                renderer.drawFrame(spr.getImage("t6"), 0, 0);
            }
            if (hotspot == 3 + 1) {
                renderer.drawFrame(spr.getImage("t7"), 0, 1);
            } else {
                renderer.drawFrame(spr.getImage("t7"), 0, 0);
            }

            if(fadeAlpha > 0) {
                renderer.drawAlpha(spr.getImage("h2"), fadeAlpha);
                // h3 slides up as alpha rises: alpha 37 places it at 218*2+702 = 1138, and alpha
                // 253 at 706.
                renderer.drawAtPixelsAlpha(spr.getImage("h3"), 0, (255-fadeAlpha)*2+702, fadeAlpha);
                renderer.drawAtAlpha(spr.getImage("m4"), 0, 240, fadeAlpha);
                renderer.drawAtAlpha(spr.getImage("m5"), 544, 480, fadeAlpha);
            }

        }
        drawSoundButton(renderer, spr);
    }

    @Override
    public int getResult(){
        // A detail view starts its exit animation and the sub-menu starts its fade-out, both
        // returning 1; on the plain title nothing changes and 0 is returned.
        int ret = 1;
        Log2.logVerbose("タイトルのonBackKeyResponce :: " + inModeView);
        if(inModeView) {
            exitTimer = 4;
        } else if (inSubMenu){
            inSubMenu = false;
            fadeOut = 255;
        } else {
            ret = 0;
        }
        return ret;
    }


}
