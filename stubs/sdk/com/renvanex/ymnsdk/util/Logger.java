/*
 * Stand-in for the host SDK's logging: the game SDK that loads this plug-in can't be had here.
 */
package com.renvanex.ymnsdk.util;

import android.util.Log;

public class Logger {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
