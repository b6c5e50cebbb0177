package com.rallerio.guilib.util;

import android.util.Log;

/**
 * Writes messages to the Android log under one tag, which the application sets once at start.
 */
public final class Debug {

    private static String debugTag = "Debug";

    private Debug() {
    }

    public static void setDebugTag(String tag) {
        debugTag = tag;
    }

    public static void verbose(String message) {
        Log.v(debugTag, message);
    }

    public static void warning(String message) {
        Log.w(debugTag, message);
    }

    public static void error(Throwable throwable) {
        Log.e(debugTag, String.valueOf(throwable.getMessage()), throwable);
    }
}
