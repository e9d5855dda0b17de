package com.allelia.lib.gl;

/**
 * RGBA colour with a bit-flag set and a timestamp.
 */
public class ColorState {
    private long timestamp;
    private int flags;
    private float[] rgba;
    public ColorState(){
        timestamp = 0;
        flags = 0;
        rgba = new float[4];
    }
    /**
     * Zeroes alpha as well, so a reset colour is fully transparent.
     */
    public void reset() {
        this.timestamp = 0;
        this.flags = 0;
        this.rgba[0] = 0.0f;
        this.rgba[1] = 0.0f;
        this.rgba[2] = 0.0f;
        this.rgba[3] = 0.0f;
    }
    public void setBlue(float blue) {
        this.rgba[2] = blue;
    }
    public void setRgba(float red, float green, float blue, float alpha) {
        this.rgba[0] = red;
        this.rgba[1] = green;
        this.rgba[2] = blue;
        this.rgba[3] = alpha;
    }
    public void addFlags(int flags) {
        this.flags |= flags;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    /**
     * Deep copy: the new instance gets its own rgba array, so changes to one never affect the
     * other.
     */
    public ColorState copy() {
        ColorState colorState = new ColorState();
        colorState.timestamp = this.timestamp;
        colorState.flags = this.flags;
        colorState.rgba[0] = this.rgba[0];
        colorState.rgba[1] = this.rgba[1];
        colorState.rgba[2] = this.rgba[2];
        colorState.rgba[3] = this.rgba[3];
        return colorState;
    }
    public void setAlpha(float alpha) {
        this.rgba[3] = alpha;
    }
    /**
     * For a single-bit flag, clears it, and does nothing when it is not set.
     */
    public void removeFlags(int flag) {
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
    public float getRed() {
        return this.rgba[0];
    }
    public float getGreen() {
        return this.rgba[1];
    }
    public float getBlue() {
        return this.rgba[2];
    }
    public float getAlpha() {
        return this.rgba[3];
    }
    /**
     * As a touch, red and green hold the start point and blue and alpha the current one.
     */
    public float getX() {
        return this.rgba[2];
    }
    public float getY() {
        return this.rgba[3];
    }
    public float getStartX() {
        return this.rgba[0];
    }
    public float getStartY() {
        return this.rgba[1];
    }
}
