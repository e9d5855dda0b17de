/*
 * Runs a paged tutorial for one game mode: fourteen pages of scrolling text, each with a staged
 * scene of a twelve-slot grid and page-specific pointers and animations. The constructor loads
 * page 0 and copies the slot positions. Each update call ticks the page's frame counter, then
 * draws; processEvent turns swipes and the arrow, return, start and sound controls into page
 * changes or status changes. Three fields are shared by all of these and read again on every
 * frame: page, frame and touchState. Page changes must go through the page-turning methods so that
 * the text restarts and, for some pages, frame is reset.
 */
package com.d3.oden.game;

import com.d3.oden.text.TextScroller;
import com.allelia.lib.color.ThemeColors;
import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.gl.InputEvent;
import com.allelia.lib.gl.GLView;
import com.allelia.lib.render.SpriteRenderer;
import com.allelia.lib.render.TextOverlayView;
import com.allelia.lib.sound.SoundManager;

public class TutorialScreen2 extends BaseScreen {
    /**
     * Top-left draw positions of the twelve slots, in three rows of four at y 420, 582 and 744;
     * index i in every per-slot array means the same slot.
     */
    private static final float[] baseYs;
    private static final float[] baseXs;
    /**
     * Centre of each slot, derived as base + 114 in x and base - 84 in y; for example, slot 6 has
     * base (298, 582), which gives centre (412, 498).
     */
    private static final float[] centerXs;
    private static final float[] centerYs;
    /**
     * One array of text lines per page, indexed by page; its 14 entries make pages 0 to 13, so
     * lastPage is 13.
     */
    private static final String[][] messages;
    private static final int lastPage;
    /**
     * Current page, kept within 0..lastPage by the callers of the page-turning methods; it selects
     * the text and most drawing branches.
     */
    private int page;
    /**
     * Gesture state: 0 idle, 1 back arrow armed, 2 forward arrow armed, 3 or 4 swipe already
     * consumed, 5 return button armed. Only the release branch of processEvent and the start and
     * sound release paths set it back to 0.
     */
    private int touchState;
    /**
     * Per-page animation counter; update ticks it with a different range per page, and the
     * page-turning methods reset it for pages 3, 11 and 12.
     */
    private int frame;
    /**
     * Per-slot draw positions, filled from baseXs/baseYs in the constructor and only read
     * afterwards.
     */
    private float[] itemXs;
    private float[] itemYs;
    /**
     * Four layouts of twelve image ids, one per slot. Row 0 is the default scene, row 1 is used on
     * pages 2 and 5 to 7, row 2 on page 4 and in part of page 3, and row 3 in the other part of
     * page 3. The image is named "b" + id.
     */
    private final int[][] itemIds;
    private TextScroller textBox;

    static {
        baseXs = new float[]{-54.0F, 124.0F, 302.0F, 480.0F, -62.0F, 118.0F, 298.0F, 478.0F, -86.0F, 108.0F, 302.0F, 496.0F};
        baseYs = new float[]{420.0F, 420.0F, 420.0F, 420.0F, 582.0F, 582.0F, 582.0F, 582.0F, 744.0F, 744.0F, 744.0F, 744.0F};
        centerXs = new float[]{TutorialScreen2.baseXs[0] + 114.0F, TutorialScreen2.baseXs[1] + 114.0F, TutorialScreen2.baseXs[2] + 114.0F, TutorialScreen2.baseXs[3] + 114.0F, TutorialScreen2.baseXs[4] + 114.0F, TutorialScreen2.baseXs[5] + 114.0F, TutorialScreen2.baseXs[6] + 114.0F, TutorialScreen2.baseXs[7] + 114.0F, TutorialScreen2.baseXs[8] + 114.0F, TutorialScreen2.baseXs[9] + 114.0F, TutorialScreen2.baseXs[10] + 114.0F, TutorialScreen2.baseXs[11] + 114.0F};
        centerYs = new float[]{TutorialScreen2.baseYs[0] - 84.0F, TutorialScreen2.baseYs[1] - 84.0F, TutorialScreen2.baseYs[2] - 84.0F, TutorialScreen2.baseYs[3] - 84.0F, TutorialScreen2.baseYs[4] - 84.0F, TutorialScreen2.baseYs[5] - 84.0F, TutorialScreen2.baseYs[6] - 84.0F, TutorialScreen2.baseYs[7] - 84.0F, TutorialScreen2.baseYs[8] - 84.0F, TutorialScreen2.baseYs[9] - 84.0F, TutorialScreen2.baseYs[10] - 84.0F, TutorialScreen2.baseYs[11] - 84.0F};
        messages = new String[][]{{"コンビニモードの操作説明よ。", "下の矢印を押すか画面をスライドすると", "説明が進むわよ。"}, {"「すたーと」を押すと、説明を終了して", "いつでもゲームを始めることが出来るわ。"}, {"このモードはお客さんの注文したおでん", "を素早くトングで揃えるモードよ。"}, {"鍋の中ではひとつの仕切りの中に２種類", "のおでんが浮き沈みしているから、お客", "さんの注文の品を見つけてタッチして。"}, {"注文の順番は関係無いから注文の品なら", "どれでも大丈夫。", "具が見えていない時はつかめないわよ。"}, {"普通にタッチすると具は一つしかつかめ", "ないけど、画面を長押しすると２種類の", "具を一度につかむことが出来るわ。"}, {"但し、この場合は両方とも注文の品じゃ", "ないと正解にならないわ。", "一つだけ合っていても不正解よ。"}, {"２個の具がどちらも正解なら「コンボ」", "になるわ。", "一気に注文が揃ってハッピーね。"}, {"ミスするとコンボ数はひとつ減るわよ。", "「コンボ」を５回分貯めるるとボーナス", "タイムへ突入よ。"}, {"「鍋釣りチャンス」よ。", "鍋の中の具を勘を働かせてひとつ選んで", "みて。何個釣れるかは運次第よ。"}, {"コンボを成功するには鍋の具を早めに", "把握しないといけないわね。", "視野を広くすることが大事かしら。"}, {"注文が中々揃わないとお客さんのご機", "嫌は悪くなっちゃうわ。", "これがお客さんの「ご機嫌ゲージ」よ。"}, {"ゲージが無くなるとゲームオーバーだ", "から注意しなきゃね。", "コンボにこだわり過ぎちゃダメよ。"}, {"コンビニモードの説明は以上よ。", "「すたーと」を押してゲーム開始よ。", "がんばってね。"}};
        lastPage = messages.length - 1;
    }

    public TutorialScreen2() {
        this.page = 0;
        this.touchState = 0;
        this.frame = 0;
        this.itemXs = new float[12];
        this.itemYs = new float[12];
        // The id 95 is drawn as a single unframed image at a fixed offset. Every other id uses
        // frame id % 3 + 1; for example, id 31 gives frame 2.
        this.itemIds = new int[][]{{30, 29, 31, 32, 31, 33, 30, 36, 33, 36, 39, 29}, {30, 29, 31, 32, 31, 33, 95, 36, 33, 36, 39, 29}, {30, 29, 95, 32, 95, 33, 95, 36, 33, 36, 39, 29}, {30, 29, 38, 32, 35, 33, 31, 36, 33, 36, 39, 29}};

        // This value is what update returns on every call; nothing shown here changes it.
        this.nextState = 6;
        this.frame = 0;
        this.textBox = new TextScroller();
        this.textBox.setLineSpacing(26.0F);
        // Page 0 text starts at once, so the first frame already has text scrolling.
        this.textBox.start(messages[0]);

        // Positions are copied per instance, so the static base arrays stay untouched by this
        // screen.
        for (int i = 0; i < this.itemXs.length; ++i) {
            this.itemXs[i] = baseXs[i];
            this.itemYs[i] = baseYs[i];
        }

    }

    /**
     * Has no upper bound check; processEvent wraps to page 0 through gotoPage when page is
     * lastPage, and only otherwise calls this.
     */
    private void advancePage() {
        this.playButtonSe();
        ++this.page;
        // Page 3 restarts at 0 so its 200-frame cycle of item layouts begins at the first phase.
        if (this.page == 3) {
            this.frame = 0;
        }

        // Update counts down on page 11, so the frame starts at 320, the top of that count.
        if (this.page == 11) {
            this.frame = 320;
        }

        // Page 12 plays an intro that draw keys to frame values 0 to 80, so it must start from 0
        // to play in full.
        if (this.page == 12) {
            this.frame = 0;
        }

        this.textBox.start(messages[this.page]);

    }

    /**
     * Changes only page and text; frame is left as it was. It is used to wrap from the last page
     * back to page 0.
     */
    private void gotoPage(int page) {
        this.playButtonSe();
        this.page = page;
        this.textBox.start(messages[this.page]);

    }

    /**
     * Callers check page != 0 first; stepping back from 0 would index messages with -1.
     */
    private void previousPage() {
        this.playButtonSe();
        --this.page;
        if (this.page == 3) {
            this.frame = 0;
        }

        if (this.page == 12) {
            this.frame = 0;
        }

        this.textBox.start(messages[this.page]);

    }

    @Override
    public int update(SpriteRenderer sr, TextOverlayView to, GLView v, boolean isPaused) {
        // While paused, audio is stopped and no counter ticks. Draw still runs, with
        // isPaused passed on, which hides the text.
        if (!isPaused) {
            this.playBgm("bgm4");
            this.textBox.advance();
            // Page 11 counts 320 down to 0, then restarts at 320, which drives the gauge shrink
            // and the b58..b61 overlay sequence in draw.
            if (this.page == 11) {
                --this.frame;
                if (this.frame < 0) {
                    this.frame = 320;
                }
            } else if (this.page != 12 && this.page != 13) {
                ++this.frame;
                if (this.frame > 1199) {
                    this.frame = 0;
                }
            } else {
                ++this.frame;
                if (this.frame > 999) {
                    this.frame = 100;
                }
            }

            this.advanceTick();
        } else {
            this.stopAudio();
        }

        this.draw(sr, to, v, isPaused);
        return this.nextState;
    }

    @Override
    protected void drawSoundButton(SpriteRenderer sr, GLView v) {
        // The icon follows the mute state; it is drawn fully opaque while pressed and at alpha 192
        // otherwise, at the same 2, 50 origin as the 64-pixel hit box in onSoundPressed.
        if (SoundManager.getInstance().isMuted()) {
            if (this.soundPressed) {
                sr.drawAt(v.getImage("off"), 2.0F, 50.0F);
            } else {
                sr.drawAtAlpha(v.getImage("off"), 2.0F, 50.0F, 192);
            }
        } else if (this.soundPressed) {
            sr.drawAt(v.getImage("on"), 2.0F, 50.0F);
        } else {
            sr.drawAtAlpha(v.getImage("on"), 2.0F, 50.0F, 192);
        }

    }

    @Override
    public void processEvent(InputEvent event, GLView v) {
        // Raw coordinates are used for swipes; the button tests below scale their own copies.
        float touchedX = event.getX();
        float touchedY = event.getY();

        // horizontal swipe of more than 30 pixels turns the page
        if (this.hasActionFlag(event, 512) || this.hasActionFlag(event, 256)) {
            // A move of more than 30 raw pixels toward smaller x goes back a page, and one toward
            // larger x goes forward, wrapping from lastPage to 0. Both tests require touchState 0,
            // and each sets it to 3 or 4, so one gesture turns at most one page until a release
            // resets it.
            if (event.getStartX() - touchedX > 30.0F && this.touchState == 0) {
                if (this.page != 0) {
                    this.previousPage();
                }

                this.touchState = 3;
            }

            if (touchedX - event.getStartX() > 30.0F && this.touchState == 0) {
                if (this.page == lastPage) {
                    this.gotoPage(0);
                } else {
                    this.advancePage();
                }

                this.touchState = 4;
            }
        }

        if (this.hasActionFlag(event, 1)) {
            // A press on the sound or start control is claimed there and ends handling, so it
            // can't also arm an arrow or the return button.
            if (this.onSoundPressed(v, touchedX, touchedY) || this.onStartPressed(v, touchedX, touchedY)) {
                return;
            }

            touchedX = event.getX();
            touchedX *= ScreenInfo.getScaleX();
            touchedY = event.getY();
            touchedY *= ScreenInfo.getScaleY();
            // The return box is tested on scaled touch coordinates, as the arrow boxes below are.
            // It matches the 264, 898 draw position.
            if (touchedX > 264.0F && touchedX < 346.0F && touchedY > 898.0F && touchedY < 980.0F) {
                this.touchState = 5;
            }

            // Each arrow hit box is 92 by 42 from the position of its image; the back arrow is
            // armed only when page != 0, which matches draw hiding it on page 0.
            if (touchedX > v.getImage("h10").getX() && touchedX < v.getImage("h10").getX() + 92.0F && touchedY > v.getImage("h10").getY() && touchedY < v.getImage("h10").getY() + 42.0F) {
                if (this.page != 0) {
                    this.touchState = 1;
                }
            } else if (touchedX > v.getImage("h8").getX() && touchedX < v.getImage("h8").getX() + 92.0F && touchedY > v.getImage("h8").getY() && touchedY < v.getImage("h8").getY() + 42.0F) {
                this.touchState = 2;
            }
        }

        // On release, a control fires only if this same gesture armed it, so a press on one button
        // and a release on another does nothing.
        if (this.hasActionFlag(event, 2)) {
            // Raw coordinates are passed because these methods scale them themselves.
            // onStartTouched also clears startPressed on a miss, so every release ends any start
            // press.
            if (this.onSoundTouched(v, touchedX, touchedY)) {
                this.touchState = 0;
            } else if (this.onStartTouched(v, touchedX, touchedY)) {
                this.playButtonSe();
                this.touchState = 0;
            } else {
                float scaledX = event.getX() * ScreenInfo.getScaleX();
                float scaledY = event.getY() * ScreenInfo.getScaleY();
                // Return fires only after a press armed state 5; it sets status 101 and stops
                // audio.
                if (scaledX > 264.0F && scaledX < 346.0F && scaledY > 898.0F && scaledY < 980.0F && this.touchState == 5) {
                    this.playButtonSe();
                    this.setStatus(101);
                    this.stopAudio();
                }

                if (scaledX > v.getImage("h10").getX() && scaledX < v.getImage("h10").getX() + 92.0F && scaledY > v.getImage("h10").getY() && scaledY < v.getImage("h10").getY() + 42.0F) {
                    if (this.page != 0 && this.touchState == 1) {
                        this.previousPage();
                    }
                } else if (scaledX > v.getImage("h8").getX() && scaledX < v.getImage("h8").getX() + 92.0F && scaledY > v.getImage("h8").getY() && scaledY < v.getImage("h8").getY() + 42.0F && this.touchState == 2) {
                    if (this.page == lastPage) {
                        this.gotoPage(0);
                    } else {
                        this.advancePage();
                    }
                }

                // Reached on any release not taken by sound or start, so it also clears a swipe
                // lock of 3 or 4 and lets the next gesture turn a page.
                this.touchState = 0;
            }
        }

    }

    /**
     * Draws back to front: the background and page 11 overlay, the frame layers, the slot grid
     * with the slot 6 highlight around it, page-specific extras, then the text box, the arrows,
     * the start and sound buttons and the return button on top.
     */
    public void draw(SpriteRenderer sr, TextOverlayView to, GLView v, boolean isPaused) {
        boolean groupSelect = false;
        int blockSlot = 0;
        float blockAdjustY = 0.0F;
        sr.draw(v.getImage("b57"));
        // On page 11 the frame falls from 320; the bands of 64 show nothing above 255, then b58
        // (193..255), b59, b60 and b61 (1..64). For example, frame 200 shows b58, and frame 0
        // shows none.
        if (this.page == 11 && this.frame < 256) {
            if (this.frame > 192) {
                sr.draw(v.getImage("b58"));
            } else if (this.frame > 128) {
                sr.draw(v.getImage("b59"));
            } else if (this.frame > 64) {
                sr.draw(v.getImage("b60"));
            } else if (this.frame > 0) {
                sr.draw(v.getImage("b61"));
            }
        }

        sr.draw(v.getImage("a78-2"));
        sr.draw(v.getImage("a77"));
        sr.draw(v.getImage("h20"));
        sr.draw(v.getImage("b1-5"));
        // Sets up the slot highlight: groupSelect picks frame 1 of b16/b15, and blockAdjustY lifts
        // it. Page 13 matches no case and keeps the defaults false, 6 and 0.
        switch (this.page) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 8:
            case 11:
            case 12:
                groupSelect = false;
                blockSlot = 6;
                blockAdjustY = 0.0F;
                break;
            case 2:
            case 5:
            case 6:
            case 7:
                groupSelect = true;
                blockSlot = 6;
                blockAdjustY = -64.0F;
                break;
            case 9:
            case 10:
                groupSelect = true;
                blockSlot = 6;
                blockAdjustY = -336.0F;
        }

        for (int i = 0; i < 12; ++i) {
            // Row overlays are drawn just before slots 4 and 8, so each later row of items lies
            // above the layer before it.
            if (i == 4) {
                sr.draw(v.getImage("b1-6"));
            }

            if (i == 8) {
                sr.draw(v.getImage("b1-7"));
            }

            // b16 is drawn under the slot 6 item and b15 after the loop, so the item sits between
            // them. Pages 9 and 10 skip both here and draw the pair later, over the whole grid.
            if (i == blockSlot && this.page != 9 && this.page != 10) {
                sr.drawAtFrame(v.getImage("b16"), centerXs[i], centerYs[i] + blockAdjustY, groupSelect ? 1 : 0, 0);
                if (this.page == 2) {
                    sr.drawAtFrame(v.getImage("b30"), centerXs[i] - 56.0F, centerYs[i] + blockAdjustY + 62.0F, 0, 0);
                    sr.drawAtFrame(v.getImage("a39-2"), centerXs[i] - 56.0F + 116.0F, centerYs[i] + blockAdjustY + 62.0F + 12.0F, 2, 0);
                    sr.drawAtFrame(v.getImage("a39"), centerXs[i] - 56.0F - 44.0F, centerYs[i] + blockAdjustY + 62.0F + 32.0F, 1, 0);
                }

                if (this.page == 5 || this.page == 6 || this.page == 7) {
                    sr.drawAtFrame(v.getImage("b30"), centerXs[i] - 66.0F + 64.0F, centerYs[i] + blockAdjustY - 18.0F, 0, 0);
                    sr.drawAtFrame(v.getImage("b29"), centerXs[i] - 66.0F, centerYs[i] + blockAdjustY + 94.0F, 0, 0);
                    sr.drawAtFrame(v.getImage("a39-2"), centerXs[i] - 66.0F + 116.0F, centerYs[i] + blockAdjustY + 94.0F + 12.0F, 2, 0);
                    sr.drawAtFrame(v.getImage("a39"), centerXs[i] - 66.0F - 44.0F, centerYs[i] + blockAdjustY + 94.0F + 32.0F, 1, 0);
                }
            }

            // Chooses which itemIds row fills the grid; page 13 matches no case, so no items are
            // drawn there.
            switch (this.page) {
                case 0:
                case 1:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    sr.drawAtFrame(v.getImage("b" + this.itemIds[0][i]), this.itemXs[i], this.itemYs[i], this.itemIds[0][i] % 3 + 1, 0);
                    break;
                case 2:
                case 5:
                case 6:
                case 7:
                    if (this.itemIds[1][i] == 95) {
                        sr.drawAt(v.getImage("b" + this.itemIds[1][i]), this.itemXs[i] + 96.0F, this.itemYs[i] + 114.0F);
                    } else {
                        sr.drawAtFrame(v.getImage("b" + this.itemIds[1][i]), this.itemXs[i], this.itemYs[i], this.itemIds[1][i] % 3 + 1, 0);
                    }
                    break;
                case 3:
                    // Page 3 steps phases every 40 frames over a 200-frame cycle: phase 0 uses row
                    // 3, phases 1 and 4 use row 2, and phases 2 and 3 use row 0. For example,
                    // frame 130 gives 130 / 40 = 3, which is row 0.
                    if (this.frame / 40 % 5 == 0) {
                        sr.drawAtFrame(v.getImage("b" + this.itemIds[3][i]), this.itemXs[i], this.itemYs[i], this.itemIds[3][i] % 3 + 1, 0);
                    } else if (this.frame / 40 % 5 != 2 && this.frame / 40 % 5 != 3) {
                        if (this.itemIds[2][i] == 95) {
                            sr.drawAt(v.getImage("b" + this.itemIds[2][i]), this.itemXs[i] + 96.0F, this.itemYs[i] + 114.0F);
                        } else {
                            sr.drawAtFrame(v.getImage("b" + this.itemIds[2][i]), this.itemXs[i], this.itemYs[i], this.itemIds[2][i] % 3 + 1, 0);
                        }
                    } else {
                        sr.drawAtFrame(v.getImage("b" + this.itemIds[0][i]), this.itemXs[i], this.itemYs[i], this.itemIds[0][i] % 3 + 1, 0);
                    }
                    break;
                case 4:
                    if (this.itemIds[2][i] == 95) {
                        sr.drawAt(v.getImage("b" + this.itemIds[2][i]), this.itemXs[i] + 96.0F, this.itemYs[i] + 114.0F);
                    } else {
                        sr.drawAtFrame(v.getImage("b" + this.itemIds[2][i]), this.itemXs[i], this.itemYs[i], this.itemIds[2][i] % 3 + 1, 0);
                    }
            }
        }

        if (this.page != 9 && this.page != 10) {
            sr.drawAtFrame(v.getImage("b15"), centerXs[blockSlot], centerYs[blockSlot] + blockAdjustY, groupSelect ? 1 : 0, 0);
        }

        float digitX;
        int j;
        sr.draw(v.getImage("b1-8"));
        sr.draw(v.getImage("b1-1"));
        // The h0 pointer bobs by animTick / 10 % 3 * 4, which is 0, 4 or 8 pixels.
        switch (this.page) {
            case 3:
                // Follows the same page 3 phase test as the grid, so the pointer moves to 522, 548
                // while row 0 is shown.
                if (this.frame / 40 % 5 != 2 && this.frame / 40 % 5 != 3) {
                    sr.drawAtFrame(v.getImage("h0"), this.animTick / 10 % 3 * 4 + 214, this.animTick / 10 % 3 * 4 + 280, 0, 0);
                } else {
                    sr.drawAtFrame(v.getImage("h0"), this.animTick / 10 % 3 * 4 + 522, 548.0F, 1, 0);
                }
                break;
            case 4:
                sr.drawAtFrame(v.getImage("h0"), this.animTick / 10 % 3 * 4 + 470, this.animTick / 10 % 3 * 4 + 722, 0, 0);
                break;
            case 5:
            case 6:
            case 7:
                if (this.page == 7) {
                    sr.drawAtFrame(v.getImage("b80"), 155.0F, 556.0F, 0, this.animTick / 6 % 4);
                }
                break;
            case 8:
                // The y value alternates between 4 and 0 as animTick / 6 changes parity.
                sr.drawAtPixelsFrame(v.getImage("b83"), 54.0F, 4 - this.animTick / 6 % 12 % 2 * 4, 0, this.animTick / 4 % 4);
                break;
            case 9:
            case 10:
                sr.drawAtPixelsFrame(v.getImage("b83"), 54.0F, 4 - this.animTick / 6 % 12 % 2 * 4, 0, this.animTick / 4 % 4);
                sr.drawAtFrame(v.getImage("b16"), centerXs[blockSlot], centerYs[blockSlot] + blockAdjustY, groupSelect ? 1 : 0, 0);

                // Four rows 72 pixels apart: j = 0 puts b30 at y 172 and j = 3 at 388, with b96
                // from 294 to 510.
                for (j = 0; j < 4; ++j) {
                    sr.drawAtPixelsFrame(v.getImage("b30"), 228.0F, 388 - (3 - j) * 72, 0, 0);
                    sr.drawAtPixelsFrame(v.getImage("b96"), 322.0F, 510 - (3 - j) * 72, 0, 0);
                }

                sr.drawAtFrame(v.getImage("b15"), centerXs[blockSlot], centerYs[blockSlot] + blockAdjustY, groupSelect ? 1 : 0, 0);
                sr.drawAtPixelsFrame(v.getImage("b30"), 204.0F, 436.0F, 1, 0);
                sr.drawAtPixelsFrame(v.getImage("a39"), 222.0F, 472.0F, 1, 0);
                sr.drawAtPixelsFrame(v.getImage("a39-2"), 314.0F, 490.0F, 2, 0);
                break;
            case 11:
                sr.draw(v.getImage("a78-2"));
                // The gauge slides from x 502 at frame 320 to 502 - 464 = 38 at frame 0. For
                // example, frame 160 gives 502 - 0.5 × 464 = 270. 38 is also the fixed x it has on
                // page 12.
                sr.drawAtPixels(v.getImage("a78-1"), 502.0F - (960.0F - this.frame * 3.0F) / 960.0F * 464.0F, 7.0F);
                sr.draw(v.getImage("a77"));
                sr.drawAtPixelsFrame(v.getImage("h0-2"), 166 - this.animTick / 10 % 3 * 4, 20 - this.animTick / 10 % 3 * 4, 0, 0);
                break;
            case 12:
                sr.drawAtPixels(v.getImage("a78-1"), 38.0F, 7.0F);
                sr.draw(v.getImage("a77"));
                sr.draw(v.getImage("b61"));
                sr.draw(v.getImage("h20"));
                if (this.frame < 20) {
                    // Over frames 0 to 19 the two b90 halves close in from 270 pixels apart, since
                    // (20 - frame) × 13.5 is 270 at frame 0; from frame 20 they rest at 270 and 0.
                    sr.drawAtPixels(v.getImage("b90"), 270.0F + (20 - this.frame) * 13.5F, 0.0F);
                    sr.drawAtPixels(v.getImage("b90"), -((20 - this.frame) * 13.5F), 0.0F);
                    if (this.frame >= 10) {
                        // b90-3 drops in over frames 10 to 19: its y offset runs from -240 at
                        // frame 10 to -24 at frame 19. The else branch pins it at 0 from frame 20.
                        sr.drawAtPixels(v.getImage("b90-3"), 0.0F, -(float) ((20 - (this.frame - 10) * 2) * 12));
                    }
                } else {
                    sr.drawAtPixels(v.getImage("b90"), 270.0F, 0.0F);
                    sr.drawAtPixels(v.getImage("b90"), 0.0F, 0.0F);
                    sr.drawAtPixels(v.getImage("b90-3"), 0.0F, 0.0F);
                }

                if (this.frame > 30) {
                    if (this.frame < 40) {
                        // Fades in over frames 31 to 39 with alpha (frame - 30) × 24, that is from
                        // 24 to 216, and is opaque from frame 40.
                        sr.drawAtPixelsAlpha(v.getImage("h6"), 48.0F, 200.0F, (this.frame - 30) * 24);
                        sr.drawAtPixelsAlpha(v.getImage("h6-2"), 107.0F, 310.0F, (this.frame - 30) * 24);
                    } else {
                        sr.drawAtPixels(v.getImage("h6"), 48.0F, 200.0F);
                        sr.drawAtPixels(v.getImage("h6-2"), 107.0F, 310.0F);
                    }
                }

                if (this.frame > 40) {
                    sr.drawAtPixelsFrame(v.getImage("b6"), 22.0F, 232.0F, 0, this.animTick / 6 % 4);
                }

                if (this.frame > 60) {
                    // The number is centred on x 270: for 38, (2 - 1) × 48 / 2 + 270 = 294. The b8
                    // label sits there, and the digits are then drawn right to left at 246 ('8')
                    // and 198 ('3').
                    digitX = (String.valueOf(38).length() - 1) * 48 / 2 + 270;
                    sr.drawAtPixelsFrame(v.getImage("b8"), digitX, 468.0F, 2, 0);
                    digitX -= 48.0F;

                    for (j = String.valueOf(38).length() - 1; j >= 0; --j) {
                        // Each digit d picks cell column d % 8 and row d / 8 of a76; for example,
                        // '8' is column 0, row 1.
                        sr.drawAtPixelsFrame(v.getImage("a76"), digitX, 420.0F, Integer.parseInt(String.valueOf(38).substring(j, j + 1)) % 8, Integer.parseInt(String.valueOf(38).substring(j, j + 1)) / 8);
                        digitX -= 48.0F;
                    }
                }

                if (this.frame > 80) {
                    // For 12872, (5 - 1) × 48 / 2 + 270 = 366 places b8, and the digits then run
                    // from 318 down to 126.
                    digitX = (String.valueOf(12872).length() - 1) * 48 / 2 + 270;
                    sr.drawAtPixelsFrame(v.getImage("b8"), digitX, 584.0F, 0, 0);
                    digitX -= 48.0F;

                    for (j = String.valueOf(12872).length() - 1; j >= 0; --j) {
                        sr.drawAtPixelsFrame(v.getImage("a76"), digitX, 536.0F, Integer.parseInt(String.valueOf(12872).substring(j, j + 1)) % 8, Integer.parseInt(String.valueOf(12872).substring(j, j + 1)) / 8);
                        digitX -= 48.0F;
                    }
                }
                break;
            // The last page shows the end state of the page 12 intro with no timing, since its
            // frame isn't read here.
            case 13:
                sr.drawAtPixels(v.getImage("b90"), 270.0F, 0.0F);
                sr.drawAtPixels(v.getImage("b90"), 0.0F, 0.0F);
                sr.drawAtPixels(v.getImage("b90-3"), 0.0F, 0.0F);
                sr.drawAtPixels(v.getImage("h6"), 48.0F, 200.0F);
                sr.drawAtPixels(v.getImage("h6-2"), 107.0F, 310.0F);
                sr.drawAtPixelsFrame(v.getImage("b6"), 22.0F, 232.0F, 0, this.animTick / 6 % 4);
                digitX = (String.valueOf(38).length() - 1) * 48 / 2 + 270;
                sr.drawAtPixelsFrame(v.getImage("b8"), digitX, 468.0F, 2, 0);
                digitX -= 48.0F;

                for (j = String.valueOf(38).length() - 1; j >= 0; --j) {
                    sr.drawAtPixelsFrame(v.getImage("a76"), digitX, 420.0F, Integer.parseInt(String.valueOf(38).substring(j, j + 1)) % 8, Integer.parseInt(String.valueOf(38).substring(j, j + 1)) / 8);
                    digitX -= 48.0F;
                }

                digitX = (String.valueOf(12872).length() - 1) * 48 / 2 + 270;
                sr.drawAtPixelsFrame(v.getImage("b8"), digitX, 584.0F, 0, 0);
                digitX -= 48.0F;

                for (j = String.valueOf(12872).length() - 1; j >= 0; --j) {
                    sr.drawAtPixelsFrame(v.getImage("a76"), digitX, 536.0F, Integer.parseInt(String.valueOf(12872).substring(j, j + 1)) % 8, Integer.parseInt(String.valueOf(12872).substring(j, j + 1)) / 8);
                    digitX -= 48.0F;
                }
        }

        sr.draw(v.getImage("h24"));
        // Once the text has finished, the h3 variant is fixed by page % 3; while the text is still
        // scrolling, it cycles through the three variants every 4 ticks of animTick.
        if (this.textBox.isFinished()) {
            if (this.page % 3 == 0) {
                sr.drawAt(v.getImage("h3"), 0.0F, 922.0F);
            }

            if (this.page % 3 == 1) {
                sr.drawAt(v.getImage("h3-2"), 0.0F, 922.0F);
            }

            if (this.page % 3 == 2) {
                sr.drawAt(v.getImage("h3-3"), 0.0F, 922.0F);
            }
        } else {
            if (this.animTick / 4 % 3 == 0) {
                sr.drawAt(v.getImage("h3"), 0.0F, 922.0F);
            }

            if (this.animTick / 4 % 3 == 1) {
                sr.drawAt(v.getImage("h3-2"), 0.0F, 922.0F);
            }

            if (this.animTick / 4 % 3 == 2) {
                sr.drawAt(v.getImage("h3-3"), 0.0F, 922.0F);
            }
        }

        sr.drawAt(v.getImage("h5"), 276.0F, 922.0F);
        // The arrow images show the pressed look only while that arrow is armed, in touchState 1
        // or 2.
        if (this.page != 0) {
            if (this.touchState == 1) {
                sr.draw(v.getImage("h11"));
            } else {
                sr.draw(v.getImage("h10"));
            }
        }

        // On the last page the forward slot shows h12/h13, but the hit box still uses h8's
        // position, and a tap there wraps to page 0.
        if (this.page == lastPage) {
            if (this.touchState == 2) {
                sr.draw(v.getImage("h13"));
            } else {
                sr.draw(v.getImage("h12"));
            }
        } else if (this.touchState == 2) {
            sr.draw(v.getImage("h9"));
        } else {
            sr.draw(v.getImage("h8"));
        }

        // Text is skipped while paused, as update's comment notes; the sprites are still drawn.
        if (!isPaused) {
            to.setFontSize(16.0F);
            to.setColor(ThemeColors.TEXT);
            this.textBox.draw(to, 236.0F, 710.0F);
        }

        // Pointers drawn after the text box sit over it on pages 0 and 1, bobbing upward by 0, 4
        // or 8 pixels.
        switch (this.page) {
            case 0:
                sr.drawAtPixelsFrame(v.getImage("h0"), 362.0F, 656 - this.animTick / 10 % 3 * 4, 2, 0);
                break;
            case 1:
                sr.drawAtPixelsFrame(v.getImage("h0"), 270.0F, 656 - this.animTick / 10 % 3 * 4, 2, 0);
        }

        this.drawSoundButton(sr, v);
        this.drawStartButton(sr, v);
        // The return button shows frame 1 while armed in touchState 5, to match the hit box in
        // processEvent.
        if (this.touchState == 5) {
            sr.drawAtFrame(v.getImage("return"), 264.0F, 898.0F, 1, 0);
        } else {
            sr.drawAtFrame(v.getImage("return"), 264.0F, 898.0F, 0, 0);
        }


    }

    @Override
    protected boolean onStartTouched(GLView v, float touchX, float touchY) {
        boolean handled = false;
        // Holds, in order, left, right, top and bottom of a 260 by 78 box at start-1, then the
        // scaled touch x and y.
        float[] bounds = new float[]{v.getImage("start-1").getX(), v.getImage("start-1").getX() + 260.0F, v.getImage("start-1").getY(), v.getImage("start-1").getY() + 78.0F, touchX * ScreenInfo.getScaleX(), touchY * ScreenInfo.getScaleY()};
        // Fires only if startPressed was set by an earlier press; it sets status 103 and stops
        // audio. Hit or miss, startPressed ends false.
        if (bounds[4] > bounds[0] && bounds[4] < bounds[1] && bounds[5] > bounds[2] && bounds[5] < bounds[3] && this.startPressed) {
            this.playButtonSe();
            this.startPressed = false;
            this.setStatus(103);
            this.stopAudio();
            handled = true;
        } else {
            this.startPressed = false;
        }

        return handled;
    }

    @Override
    protected boolean onSoundPressed(GLView v, float touchX, float touchY) {
        boolean handled = true;
        // Same layout as in onStartTouched: a fixed 64 by 64 box at 2, 50, then the scaled touch
        // point.
        float[] bounds = new float[]{2.0F, 66.0F, 50.0F, 114.0F, touchX * ScreenInfo.getScaleX(), touchY * ScreenInfo.getScaleY()};
        if (bounds[4] > bounds[0] && bounds[4] < bounds[1] && bounds[5] > bounds[2] && bounds[5] < bounds[3]) {
            // Returning true here makes processEvent stop handling the press.
            this.soundPressed = true;
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    protected boolean onSoundTouched(GLView v, float touchX, float touchY) {
        boolean handled = true;
        float[] bounds = new float[]{2.0F, 66.0F, 50.0F, 114.0F, touchX * ScreenInfo.getScaleX(), touchY * ScreenInfo.getScaleY()};
        // Mute toggles only when the release lands in the box after a press there; soundPressed is
        // cleared on every call, so a press that slides off never toggles.
        if (bounds[4] > bounds[0] && bounds[4] < bounds[1] && bounds[5] > bounds[2] && bounds[5] < bounds[3] && this.soundPressed) {
            this.setMuted(!SoundManager.getInstance().isMuted());
            this.soundPressed = false;
        } else {
            this.soundPressed = false;
            handled = false;
        }

        return handled;
    }
}
