/*
 * Passes each call on to android.util.Log with the same tag, message and throwable.
 */
package com.quanorio.android.utils;

import com.quanorio.android.BuildConfig;

/**
 * The app's log: hands on to android.util.Log; DEBUG (and VERBOSE) follow the build type.
 */
public class Log {

    /**
     * Both flags are compile-time copies of BuildConfig.DEBUG, so VERBOSE is never on without
     * DEBUG.
     */
    public static final boolean DEBUG = BuildConfig.DEBUG;
    public static final boolean VERBOSE = DEBUG;

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
