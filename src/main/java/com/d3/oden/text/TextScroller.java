/*
 * Reveals a list of lines one character at a time. Each call to advance counts frames, and every
 * second call shows one more character, moving to the next line once the current one is complete.
 * draw prints finished lines in full and only the revealed prefix of the current line, stacked
 * lineSpacing apart. Nothing happens until start supplies lines.
 */
package com.d3.oden.text;

import com.allelia.lib.render.TextOverlayView;
import com.allelia.lib.util.Log2;

public class TextScroller {
    private String[] lines;
    private final int frameDelay;
    private int frameCounter;
    private int lineIndex;
    private int charIndex;
    private float lineSpacing;
    private boolean finished;

    public TextScroller() {
        this.frameDelay = 2;
        this.frameCounter = 0;
        this.lineIndex = 0;
        this.charIndex = 0;
        this.lineSpacing = 24f;
        this.finished = false;
        this.lines = null;
    }

    public void setLineSpacing(final float spacing) {
        this.lineSpacing = spacing;
    }

    public void draw(final TextOverlayView overlay, final float x, final float y) {
        if (lines == null) return;

        for (int i = 0; i <= lineIndex; i++) {
            if (this.finished) {
                overlay.drawTextAt(lines[i], x, y + (i * lineSpacing));
            } else if (i < lineIndex) {
                overlay.drawTextAt(lines[i], x, y + (i * lineSpacing));
            } else {
                final String visible = lines[i].substring(0, charIndex);
                overlay.drawTextAt(visible, x, y + (i * lineSpacing));
            }
        }
    }

    public void start(final String[] messageLines) {
        this.lines = messageLines;
        this.lineIndex = 0;
        this.charIndex = 0;
        // Starting the counter at frameDelay means the first character appears on the second
        // advance.
        this.frameCounter = this.frameDelay;
        this.finished = false;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public void advance() {
        if (this.lines == null || this.finished) return;

        --this.frameCounter;
        if (this.frameCounter > 0) return;

        this.frameCounter = this.frameDelay;
        ++this.charIndex;

        // charIndex first reaches the line length, which shows the whole line, and only moves on
        // once it passes it. For the line "ab", advances 2 and 4 show "a" and "ab", and advance 6
        // starts the next line.
        if (this.charIndex > lines[lineIndex].length()) {
            Log2.logVerbose("mMessageLeg > " + lines[lineIndex].length());
            if (lineIndex < lines.length - 1) {
                ++this.lineIndex;
                this.charIndex = 0;
            } else {
                // On the last line charIndex is reset, but draw ignores it once finished is set
                // and prints every line in full.
                this.charIndex = 0;
                this.finished = true;
            }
        }
    }
}
