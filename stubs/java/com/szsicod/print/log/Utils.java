package com.szsicod.print.log;

import android.content.Context;

/**
 * Small replacement for the printer vendor's utilities (stubs/): keeps the application context.
 */
public class Utils {
    private static Context context;

    public static void init(Context context) {
        Utils.context = context.getApplicationContext();
    }
}
