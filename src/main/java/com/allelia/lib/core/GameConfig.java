/*
 * Holds process-wide game settings as static fields with fixed defaults, read through static
 * getters. Only the target frame rate and splash delay can be changed at run time, and
 * MainActivity does so in onCreate with 40 and 1000. Every other value stays at the default shown
 * here.
 */
package com.allelia.lib.core;

import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("WeakerAccess")
public class GameConfig {

    private static boolean debugMode = false;
    private static String appName = "MyApplication";
    private static int targetFps = 60;
    private static int retryCount = 1;
    private static int maxFps = 60;
    private static long splashDelay = 1500;
    private static long fadeDuration = 1000;
    private static float touchSlop = 10.0f;
    /**
     * GLRenderer paces itself every this many frames, a press held this long is a long press, and
     * a move released within flickTime of its press is a flick (all in ms but the count).
     */
    private static int frameCheckCount = 1;
    private static long longPressTime = 500;
    private static long flickTime = 300;
    /**
     * OpenGL ES texture filter constants for shrinking (min) and enlarging (mag) textures; both
     * default to linear filtering.
     */
    private static int minFilter = GL10.GL_LINEAR;
    private static int magFilter = GL10.GL_LINEAR;

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static String getAppName() {
        return appName;
    }

    public static int getTargetFps() {
        return targetFps;
    }

    /**
     * Stores the value as given, with no range check, so a zero or negative rate is accepted.
     */
    public static void setTargetFps(final int fps) {
        GameConfig.targetFps = fps;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static int getMaxFps() {
        return maxFps;
    }

    public static long getSplashDelay() {
        return splashDelay;
    }

    /**
     * Stores the delay unchecked, and later calls to getSplashDelay see the new value.
     */
    public static void setSplashDelay(final long splashDelay) {
        GameConfig.splashDelay = splashDelay;
    }

    public static long getFadeDuration() {
        return fadeDuration;
    }

    public static float getTouchSlop() {
        return touchSlop;
    }

    public static int getFrameCheckCount() {
        return frameCheckCount;
    }

    public static long getLongPressTime() {
        return longPressTime;
    }

    public static long getFlickTime() {
        return flickTime;
    }

    public static int getMinFilter() {
        return minFilter;
    }

    public static int getMagFilter() {
        return magFilter;
    }
}
