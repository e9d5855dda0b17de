package com.allelia.lib.util;

import android.util.Log;

import com.allelia.lib.core.GameConfig;

public class Log2 {
	public static void logError(String message) {
		// Log calls happen only when GameConfig.isDebugMode(), but callers still build the message
		// string either way.
		if (GameConfig.isDebugMode()) {
			Log.e(GameConfig.getAppName(), message);
		}
	}

	public static void logDebug(String message) {
		if (GameConfig.isDebugMode()) {
			Log.d(GameConfig.getAppName(), message);
		}
	}

	public static void logVerbose(String message) {
		if (GameConfig.isDebugMode()) {
			Log.v(GameConfig.getAppName(), message);
		}
	}
}
