package com.allelia.lib.util;

import android.util.Log;

import com.allelia.lib.core.GameConfig;

public class Log2 {
	public static void logError(String message) {
		// Log calls happen only when GameConfig.isDebug(), but callers still build the message
		// string either way.
		if (GameConfig.isDebug()) {
			Log.e(GameConfig.getTag(), message);
		}
	}

	public static void logDebug(String message) {
		if (GameConfig.isDebug()) {
			Log.d(GameConfig.getTag(), message);
		}
	}

	public static void logVerbose(String message) {
		if (GameConfig.isDebug()) {
			Log.v(GameConfig.getTag(), message);
		}
	}
}
