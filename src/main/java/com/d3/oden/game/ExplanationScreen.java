/*
 * Shows stored results on two panels that the player slides between with a horizontal swipe, along
 * with a scrolling background, a hint text box and sound and return buttons. processEvent turns a
 * swipe into a slideOffset of plus or minus 540 pixels. Each update moves it 54 pixels toward
 * zero, so a slide lasts ten frames, and at zero advanceText swaps both the panel and the hint
 * text. drawScreen reads scores and stage values under keys b1 to b10 and c1 to c10, and combos
 * under mc1 and mc2, from the KvStore. The return button replaces the base stop button with a
 * fixed 46 by 46 box at (32, 678).
 */
package com.d3.oden.game;

import com.d3.oden.text.TextScroller;
import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.gl.InputEvent;
import com.allelia.lib.gl.GLView;
import com.allelia.lib.util.Log2;
import com.allelia.lib.render.SpriteRenderer;
import com.allelia.lib.render.TextOverlayView;
import com.allelia.lib.file.KvStore;
import com.allelia.lib.color.ThemeColors;

/**
 * 2つの表示をタッチかフリックで切り替えて成績を表示する画面.
 */
public class ExplanationScreen extends BaseScreen {
    /**
     * Two hint texts; advanceText cycles through them in step with panelIndex because both have
     * two states.
     */
    private static final String[][] explanationTexts = {
            { "画面をタッチかフリックすると",
                    "表示が切り替わるよ。"
            },
            { "どっちの方が成績いいかしら？",
                    "好成績を目指して頑張ってね。"
            }
    };

    // 解説の現在位置
    private int panelIndex = 0;

    /**
     * 0 when idle; a swipe sets it to 3 (leftward) or 4 (rightward) and blocks further swipes
     * until a release resets it to 0.
     */
    private int swipeState = 0;
    /**
     * Background scroll offset in pixels, 0 to 511.
     */
    private int bgOffset = 0;
    private int textIndex = 0;
    private KvStore store = null;
    /**
     * Pixels of the current slide still to run; the sign gives the direction and 0 means no slide.
     */
    private float slideOffset = 0.0f;
    private TextScroller textBox = new TextScroller();

    public ExplanationScreen(KvStore manager) {
        textBox.start(explanationTexts[0]);
        textBox.setLineSpacing(40);
        // update returns this value, and nothing in this class changes it.
        nextState = 4;
        store = manager;
        bgOffset = 0;

    }

    private void advanceText() {
        // Toggles the panel and steps textIndex modulo the text count, so with two texts both
        // change together on each call.
        panelIndex = panelIndex == 0 ? 1 : 0;
        textIndex ++;
        if (textIndex >= explanationTexts.length) {
            textIndex = 0;
        }
        textBox.start(explanationTexts[textIndex]);
    }

    @Override
    public int update(SpriteRenderer spriteRenderer, TextOverlayView textOverlayView,
            GLView view, boolean animationPaused) {
        // Music and text scrolling only run while not paused; while paused, all sound is stopped
        // each frame.
        if (!animationPaused) {
            playBgm("bgm3");
            textBox.advance();
        } else {
            stopAudio();
        }

        // Example: a leftward swipe sets 540, so later frames see 486, 432, down to 54, then 0,
        // where the offset is clamped and the panel switches; the block below then sees 0 and does
        // nothing.
        if (slideOffset > 0) {
            slideOffset -= 54;
            if (slideOffset <= 0) {
                slideOffset = 0;
                advanceText();
            }
        }

        // Mirror of the block above for rightward swipes, which start at -540.
        if (slideOffset < 0) {
            slideOffset += 54;
            if (slideOffset >= 0) {
                slideOffset = 0;
                advanceText();
            }
        }

        drawScreen(spriteRenderer, textOverlayView, view, animationPaused);

        // Wrapping at 512 matches the 512 pixel tile spacing, so the tiled background scrolls
        // diagonally without a jump.
        bgOffset += 1;
        if (bgOffset > 511) {
            bgOffset = 0;
        }
        advanceTick();
        return nextState;
    }

    @Override
    public void processEvent(InputEvent event, GLView view) {
        float x;
        float y;
        x = event.getX();
        y = event.getY();
        Log2.logVerbose("[processEvent] X : " + x);
        Log2.logVerbose("[processEvent] Y : " + y);
        Log2.logVerbose("[processEvent] getStartX : " + event.getStartX());

        // 横方向のスワイプで表示を切り替える
        if (hasActionFlag(event, 512) || hasActionFlag(event, 256)) {
            // Start x minus current x over 30 density units is a leftward swipe; the early return
            // keeps this event from also being handled as a button press or release.
            if (event.getStartX() - x > ScreenInfo
                    .getDensity() * 30 && swipeState == 0) {
                slideOffset = 540;
                swipeState = 3;
                return;
            }

            if (x - event.getStartX() > ScreenInfo
                    .getDensity() * 30 && swipeState == 0) {
                slideOffset = -540;
                swipeState = 4;
                return;
            }
        }

        // 押下でボタンに触れなかった場合は離した時の処理も行う
        boolean handled = hasActionFlag(event, 1)
                && (onSoundPressed(view, x, y) || onStopPressed(view, x, y));
        // A press that hits the sound or return button ends here; otherwise a release (flag 2)
        // tries sound, then return, and every branch clears swipeState so the next swipe can
        // start.
        if (!handled && hasActionFlag(event, 2)) {
            if(onSoundTouched(view, x, y)) {
                swipeState = 0;
            } else if(onStopTouched(view, x, y)) {
                swipeState = 0;
            } else {
                swipeState = 0;
            }
        }
    }

    @Override
    protected boolean onStopTouched(GLView view, float x, float y) {
        boolean result = false;
        float gX = ScreenInfo.getScaleX() * x;
        float gY = ScreenInfo.getScaleY() * y;
        // Fixed box at the spot where drawStopButton draws the return image, not at the "stop"
        // image position; a hit sets status 101 and stops all audio as the base version does.
        if ((gX > 32 && gX < 32+46) &&
                (gY > 678 && gY < 678+46) && stopPressed) {
            stopPressed = false;
            setStatus(101);
            stopAudio();
            result = true;
        } else {
            stopPressed = false;
        }
        return result;
    }

    public void drawScreen(SpriteRenderer batch, TextOverlayView font,
            GLView view, boolean animationPaused) {

        // Draws a 3 by 4 grid of 512 pixel tiles, shifted up and left by bgOffset.
        for (int x = 0; x < 3; x ++) {
            for (int y = 0; y < 4; y ++) {
                batch.drawAtPixels(
                        view.getImage("h1"),
                        (x * 512) - bgOffset,
                        (y * 512) - bgOffset);
            }
        }

        font.setFontSize(26.0f);
        font.setPaintColor(0, 0, 0);

        float tX1;
        float tX2;

        // tX1 and tX2 are the x shifts of panels one and two; at rest the current panel sits at 0
        // and the other at 540. E.g. panelIndex 0 with slideOffset 486 gives tX1 -54 and tX2 486,
        // so panel one leaves to the left while panel two enters from the right; when the slide
        // ends panelIndex becomes 1 and the shifts become 540 and 0.
        if (slideOffset > 0) {
            if (panelIndex == 0) {
                tX1 = slideOffset - 540;
                tX2 = slideOffset;
            } else {
                tX1 = slideOffset;
                tX2 = slideOffset - 540;
            }
        } else if (slideOffset < 0) {
            if (panelIndex == 0) {
                tX1 = 540 + slideOffset;
                tX2 = slideOffset;
            } else {
                tX1 = slideOffset;
                tX2 = 540 + slideOffset;
            }
        } else {
            if (panelIndex == 0) {
                tX1 = 0;
                tX2 = 540;
            } else {
                tX1 = 540;
                tX2 = 0;
            }
        }

        batch.drawAtPixels(view.getImage("h6"), 48 + tX1, 90);
        batch.drawAtPixels(view.getImage("h6-2"), 107 + tX1, 200);

        batch.drawAtPixels(view.getImage("h6"), 48 + tX2, 90);
        batch.drawAtPixels(view.getImage("h6-2"), 107 + tX2, 200);

        // The frame alternates between 0 and 1 every 12 ticks.
        batch.drawFrame(view.getImage("s3"), (animTick / 12) % 2, 0);

        if (panelIndex == 0) {
            batch.draw(view.getImage("s5"));
        } else {
            batch.draw(view.getImage("s6"));
        }

        int baseY1 = 240;
        // Five rows 64 pixels apart from y 240, each showing a score from keys b1 to b5 and a
        // stage value from c1 to c5 for panel one.
        for (int i = 0; i < 5; ++i) {
            float baseX1 = 338 - 38;
            baseX1 += tX1;
            batch.drawAtPixelsFrame(view.getImage("b8-2"), baseX1, baseY1, 0, 0);
            String scoreText = Integer.toString(store.getInt("b" + (i + 1)));
            baseX1 -= 28;
            // Digits are drawn right to left from the last one, 28 pixels apart, ending next to
            // the icon; each digit picks its frame as column digit % 8 and row digit / 8, e.g. 9
            // is column 1, row 1.
            for (int j = scoreText.length()-1; j >= 0; --j) {
                batch.drawAtPixelsFrame(
                        view.getImage("a76-2"), baseX1, baseY1 - 20,
                        Integer.parseInt(scoreText.substring(j, j+1)) % 8,
                        Integer.parseInt(scoreText.substring(j, j+1)) / 8);
                baseX1 -= 28;
            }
            String stageText = Integer.toString(store.getInt("c" + (i + 1)));
            baseX1 = 472 - 38;
            baseX1 += tX1;
            batch.drawAtPixelsFrame(view.getImage("b8-2"), baseX1, baseY1, 1, 0);
            baseX1 -= 28;
            for (int j = stageText.length()-1; j >= 0; --j) {
                batch.drawAtPixelsFrame(
                        view.getImage("a76-2"), baseX1, baseY1 - 20,
                        Integer.parseInt(stageText.substring(j, j+1)) % 8,
                        Integer.parseInt(stageText.substring(j, j+1)) / 8);
                baseX1 -= 28;
            }
            baseY1 += 64;
        }

        baseY1 = 240 + 360;
        String comboText = Integer.toString(store.getInt("mc1"));
        // Centers label s7 (152 px), the digits (28 px each) and s8 (32 px) in 540 pixels; e.g. a
        // combo of 12 gives (540 - 240) / 2 = 150.
        float baseX2 = (540 - (152 + comboText.length() * 28 + 32)) / 2;
        baseX2 += tX1;
        batch.drawAtPixels(view.getImage("s7"), baseX2, baseY1);
        baseX2 += 152;
        // Unlike the rows above, combo digits go left to right, starting after the label.
        for (int j = 0; j < comboText.length(); ++j) {
            batch.drawAtPixelsFrame(
                    view.getImage("a76-2"), baseX2, baseY1 - 20,
                    Integer.parseInt(comboText.substring(j, j+1)) % 8,
                    Integer.parseInt(comboText.substring(j, j+1)) / 8);
            baseX2 += 28;
        }
        batch.drawAtPixels(view.getImage("s8"), baseX2, baseY1);

        baseY1 = 240;
        // Same layout for panel two, using keys b6 to b10 and c6 to c10 and shifted by tX2.
        for (int i = 0; i < 5; ++i) {
            float baseX1 = 338 - 38;
            baseX1 += tX2;
            batch.drawAtPixelsFrame(view.getImage("b8-2"), baseX1, baseY1, 0, 0);
            String scoreText = Integer.toString(store.getInt("b" + (i + 6)));
            baseX1 -= 28;
            for (int j = scoreText.length()-1; j >= 0; --j) {
                batch.drawAtPixelsFrame(
                        view.getImage("a76-2"), baseX1, baseY1 - 20,
                        Integer.parseInt(scoreText.substring(j, j+1)) % 8,
                        Integer.parseInt(scoreText.substring(j, j+1)) / 8);
                baseX1 -= 28;
            }
            String stageText = Integer.toString(store.getInt("c" + (i + 6)));
            baseX1 = 472 - 38;
            baseX1 += tX2;
            batch.drawAtPixelsFrame(view.getImage("b8-2"), baseX1, baseY1, 1, 0);
            baseX1 -= 28;
            for (int j = stageText.length()-1; j >= 0; --j) {
                batch.drawAtPixelsFrame(
                        view.getImage("a76-2"), baseX1, baseY1 - 20,
                        Integer.parseInt(stageText.substring(j, j+1)) % 8,
                        Integer.parseInt(stageText.substring(j, j+1)) / 8);
                baseX1 -= 28;
            }
            baseY1 += 64;
        }

        baseY1 = 240 + 360;
        // Panel two's combo comes from mc2.
        comboText = Integer.toString(store.getInt("mc2"));
        baseX2 = (540 - (152 + comboText.length() * 28 + 32)) / 2;
        baseX2 += tX2;
        batch.drawAtPixels(view.getImage("s7"), baseX2, baseY1);
        baseX2 += 152;
        for (int j = 0; j < comboText.length(); ++j) {
            batch.drawAtPixelsFrame(
                    view.getImage("a76-2"), baseX2, baseY1 - 20,
                    Integer.parseInt(comboText.substring(j, j+1)) % 8,
                    Integer.parseInt(comboText.substring(j, j+1)) / 8);
            baseX2 += 28;
        }
        batch.drawAtPixels(view.getImage("s8"), baseX2, baseY1);

        batch.drawAtPixels(view.getImage("h5-2"), -118, 696);

        // The hint text is hidden while paused.
        if (!animationPaused) {
            font.setFontSize(18.0f);
            font.setColor(ThemeColors.BOX_TEXT);
            textBox.draw(font, 92, 720);
        }
        // The two s9 images move 0, 4 or 8 pixels in opposite directions, changing every 6 ticks.
        batch.drawAt(view.getImage("s9-1"),
                708 - ((animTick / 6) % 3) * 4, 500);
        batch.drawAt(view.getImage("s9-2"),
                ((animTick / 6) % 3) * 4 + 12, 500);

        drawSoundButton(batch, view);
        drawStopButton(batch, view);
    }

    @Override
    protected void drawStopButton(SpriteRenderer batch, GLView view) {
        // Drawn the same whether pressed or not, unlike the base version.
        batch.drawAtPixels(view.getImage("return"), 32, 678);
    }

    @Override
    protected boolean onStopPressed(GLView view, float x, float y) {
        boolean result = true;
        float gX = ScreenInfo.getScaleX() * x;
        float gY = ScreenInfo.getScaleY() * y;
        // Same box as onStopTouched; this only records the press.
        if ((gX > 32 && gX < 32+46) &&
                (gY > 678 && gY < 678+46)) {
            stopPressed = true;
        } else {
            result = false;
        }
        return result;
    }
}
