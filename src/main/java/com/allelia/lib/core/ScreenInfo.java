/*
 * Keeps one shared record of the screen. It holds the physical display size, the design resolution
 * the game is laid out in, the scale and margins that map design pixels onto the display, the
 * application context and a pair of touch correction factors. init reads the display size and
 * context from an Activity, and setResolutionSize then derives scale and margins from that size,
 * so init must come first or the 480 by 800 default is used. Static getters all read the lazily
 * created instance, and getContext throws ContextException until init has run.
 */
package com.allelia.lib.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import com.allelia.lib.util.Log2;

import java.lang.reflect.Method;
import java.util.Objects;

public class ScreenInfo {

    private static ScreenInfo instance = null;

    private float displayWidth;
    private float displayHeight;
    private float designWidth;
    private float designHeight;
    private float scaleX;
    private float scaleY;
    private float marginX;
    private float marginY;
    private float diffX;
    private float diffY;
    private int policy;
    private Context context;

    /**
     * These defaults make design and display both 480 by 800, giving scale 1, no margin and touch
     * factors of 1, until init and setResolutionSize replace them.
     */
    private ScreenInfo() {
        this.designWidth = 480.0f;
        this.designHeight = 800.0f;
        this.displayWidth = 480.0f;
        this.displayHeight = 800.0f;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.marginX = 0.0f;
        this.marginY = 0.0f;
        this.context = null;
        this.policy = 0;
        this.diffX = 1f;
        this.diffY = 1f;
    }

    /**
     * Builds the instance on first use, checking again under the class lock so two first callers
     * do not each create one.
     */
    public static ScreenInfo getInstance() {
        if (instance == null) {
            synchronized (ScreenInfo.class) {
                if (instance == null) {
                    instance = new ScreenInfo();
                }
            }
        }
        return instance;
    }

    public static void setTouchDifference(final float diffX, final float diffY) {
        getInstance().diffX = diffX;
        getInstance().diffY = diffY;
        Log2.logVerbose("[GLRenderer#onTouch] Difference X ==> " + getInstance().diffX);
        Log2.logVerbose("[GLRenderer#onTouch] Difference Y ==> " + getInstance().diffY);
    }

    /**
     * Fails with ContextException until init has stored the application context; after that it
     * returns that context.
     */
    public static Context getContext() throws ContextException {
        if (getInstance().context == null) {
            throw new ContextException(Objects.requireNonNull(instance), "インスタンスがinit()で初期化されていません。");
        }
        return getInstance().context;
    }

    public static float getScaleX() {
        return getInstance().scaleX;
    }

    public static float getScaleY() {
        return getInstance().scaleY;
    }

    public static float getMarginX() {
        return getInstance().marginX;
    }

    public static float getMarginY() {
        return getInstance().marginY;
    }

    public static float getDesignWidth() {
        return getInstance().designWidth;
    }

    public static float getDesignHeight() {
        return getInstance().designHeight;
    }

    /**
     * Touches are divided by the scale twice (GLRenderer.onTouch divides by this too), because
     * the screens multiply them by the scale once before comparing them with design positions.
     */
    public static float getDensityX() {
        return getInstance().scaleX;
    }

    public static float getDensityY() {
        return getInstance().scaleY;
    }

    /**
     * The display's density, 1 before init.
     */
    public static float getDensity() {
        final Context context = getInstance().context;
        return context == null ? 1.0f : context.getResources().getDisplayMetrics().density;
    }

    /**
     * SpriteRenderer's positions are in design pixels, so one unit is one pixel.
     */
    public static float getUnitWidth() {
        return 1.0f;
    }

    public static float getUnitHeight() {
        return 1.0f;
    }

    public static float getTouchDiffX() {
        return getInstance().diffX;
    }

    public static float getTouchDiffY() {
        return getInstance().diffY;
    }

    /**
     * Recomputes scale and margins from the stored display size and the given design size, then
     * records the design size and policy. Policy 0 keeps scale 1 with no margin and 1 fits the
     * width and centres vertically. Policy 2 fits the height and centres horizontally, 3 stretches
     * each axis separately, and 4 keeps scale 1 and centres. Policy 5 takes the smaller axis ratio
     * so the whole design fits, centring along the other axis.
     */
    public void setResolutionSize(final float width, final float height, final int policy) {
        Log2.logVerbose("---------------------------------------------------");
        Log2.logVerbose("[VLCore:::setResolutionSize] displayWidth ==> " + this.displayWidth);
        Log2.logVerbose("[VLCore:::setResolutionSize] displayHeight ==> " + this.displayHeight);
        Log2.logVerbose("[VLCore:::setResolutionSize] designWidth ==> " + width);
        Log2.logVerbose("[VLCore:::setResolutionSize] designHeight ==> " + height);
        switch (policy) {
            case 0: // 等倍
                this.scaleX = 1.0f;
                this.scaleY = 1.0f;
                this.marginX = 0.0f;
                this.marginY = 0.0f;
                break;
            case 1: // 幅に合わせる
                // Example: a 1080 by 2400 display with a 540 by 960 design gives scale 2, and
                // marginY is (2400 - 1920) / 2 = 240.
                this.scaleX = this.displayWidth / width;
                this.scaleY = this.scaleX;
                this.marginX = 0.0f;
                this.marginY = (this.displayHeight - this.scaleY * height) / 2.0f;
                break;
            case 2: // 高さに合わせる
                this.scaleX = this.displayHeight / height;
                this.scaleY = this.scaleX;
                this.marginX = (this.displayWidth - this.scaleX * width) / 2.0f;
                this.marginY = 0.0f;
                break;
            case 3: // 画面全体に引き伸ばす
                // MainActivity uses this policy with 540 by 960. On a 1080 by 1920 display both
                // scales become 2, while on 1080 by 2160 they become 2 and 2.25, which stretches
                // the aspect.
                this.scaleX = this.displayWidth / width;
                this.scaleY = this.displayHeight / height;
                this.marginX = 0.0f;
                this.marginY = 0.0f;
                break;
            case 4: // 等倍で中央に配置
                this.scaleX = 1.0f;
                this.scaleY = 1.0f;
                this.marginX = (this.displayWidth - width) / 2.0f;
                this.marginY = (this.displayHeight - height) / 2.0f;
                break;
            case 5: // 縦横比を保って全体を表示
                // Example: display 1200 by 1920, design 540 by 960. The ratios are about 2.22 and
                // 2, so scale is 2, marginX is (1200 - 1080) / 2 = 60 and marginY is 0.
                this.scaleX = ((this.displayWidth / width < this.displayHeight / height) ? (this.displayWidth / width) : (this.displayHeight / height));
                this.scaleY = this.scaleX;
                this.marginX = ((this.displayWidth / width < this.displayHeight / height) ? 0.0f : ((this.displayWidth - this.scaleX * width) / 2.0f));
                this.marginY = ((this.displayWidth / width < this.displayHeight / height) ? ((this.displayHeight - this.scaleY * height) / 2.0f) : 0.0f);
                break;
            // Any other policy leaves the previous scale and margins in place, though the new
            // design size and policy are still stored below.
            default:
        }
        Log2.logVerbose("----------------- Convert Scale -------------------");
        Log2.logVerbose("[VLCore:::setResolutionSize] POLICY ==> " + policy);
        Log2.logVerbose("[VLCore:::setResolutionSize] scaleX ==> " + this.scaleX);
        Log2.logVerbose("[VLCore:::setResolutionSize] scaleY ==> " + this.scaleY);
        Log2.logVerbose("[VLCore:::setResolutionSize] marginX ==> " + this.marginX);
        Log2.logVerbose("[VLCore:::setResolutionSize] marginY ==> " + this.marginY);
        Log2.logVerbose("---------------------------------------------------");
        this.designWidth = width;
        this.designHeight = height;
        this.policy = policy;
    }

    /**
     * Must run before the activity's setContentView, because requestWindowFeature only takes
     * effect before content is added; MainActivity calls it first in onCreate.
     */
    public void init(final Activity activity) {
        this.context = activity.getApplicationContext();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Display disp = activity.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        try {
            // Looks up Display.getSize by reflection. If the lookup or the call fails for any
            // reason, the older getWidth and getHeight fill the size instead.
            final Method method = Display.class.getMethod("getSize", Class.forName("android.graphics.Point"));
            method.invoke(disp, size);
        } catch (Exception ex) {
            size.x = disp.getWidth();
            size.y = disp.getHeight();
        }
        this.displayWidth = size.x;
        this.displayHeight = size.y;
    }
}
