/*
 * Checked exception tied to a ScreenInfo, whose message gets a fixed prefix before the given text.
 */
package com.allelia.lib.core;

public class ContextException extends Exception {
    final ScreenInfo screenInfo;

    public ContextException(final ScreenInfo screenInfo, final String message) {
        super("NullVLCoreException :" + message);
        this.screenInfo = screenInfo;
    }
}
