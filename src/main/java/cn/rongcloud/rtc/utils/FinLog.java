/*
 * Thin wrappers over android.util.Log at five levels that pass the tag through unchanged.
 */
package cn.rongcloud.rtc.utils;

import android.util.Log;

/**
 * The library's log, written to android.util.Log. A null message (e.g. an exception without
 * one) is logged as "null".
 */
public class FinLog {

    public static void v(String tag, String msg) {
        // There is no level filtering here: every call reaches Log, and each level maps to the Log
        // method of the same letter.
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
