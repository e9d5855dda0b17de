/*
 * Holds one input event as mutable state: a flag word built up by OR, a timestamp, and a
 * four-float array of start and current coordinates. Setters fill it in place, reset zeroes every
 * field so the same object can be reused, and copy takes an independent snapshot.
 */
package com.allelia.lib.gl;

/**
 * A touch or key event: a bit-flag set, a timestamp, the start point and the current point.
 */
public class InputEvent {
    private long timestamp;
    private int flags;
    /**
     * Always four entries: indices 0 and 1 are the start point, 2 and 3 the current point; setX
     * and setY touch only the current point.
     */
    private float[] points;
    public InputEvent(){
        timestamp = 0;
        flags = 0;
        points = new float[4];
    }
    /**
     * Zeroes both points as well.
     */
    public void reset() {
        this.timestamp = 0;
        this.flags = 0;
        this.points[0] = 0.0f;
        this.points[1] = 0.0f;
        this.points[2] = 0.0f;
        this.points[3] = 0.0f;
    }
    public void setX(float x) {
        this.points[2] = x;
    }
    public void setPoints(float startX, float startY, float x, float y) {
        this.points[0] = startX;
        this.points[1] = startY;
        this.points[2] = x;
        this.points[3] = y;
    }
    public void addFlags(int flags) {
        // Adds bits to those already set, so earlier flags stay and reset is the only way to clear
        // them all at once.
        this.flags |= flags;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    /**
     * Deep copy: the new instance gets its own points array, so changes to one never affect the
     * other.
     */
    public InputEvent copy() {
        InputEvent event = new InputEvent();
        event.timestamp = this.timestamp;
        event.flags = this.flags;
        event.points[0] = this.points[0];
        event.points[1] = this.points[1];
        event.points[2] = this.points[2];
        event.points[3] = this.points[3];
        return event;
    }
    public void setY(float y) {
        this.points[3] = y;
    }
    /**
     * For a single-bit flag, clears it, and does nothing when it is not set.
     */
    public void removeFlags(int flag) {
        // The test keeps the XOR from turning on a bit that was clear; with flags 3 and flag 2 the
        // result is 1.
        if ((this.flags & flag) != 0) {
            this.flags ^= flag;
        }
    }
    public long getTimestamp() {
        return this.timestamp;
    }
    public int getFlags() {
        return this.flags;
    }
    /**
     * points holds the start point, then the current one.
     */
    public float getX() {
        return this.points[2];
    }
    public float getY() {
        return this.points[3];
    }
    public float getStartX() {
        return this.points[0];
    }
    public float getStartY() {
        return this.points[1];
    }
}
