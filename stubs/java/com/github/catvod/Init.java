/*
 * Replacement for catvod's Init (not served): keeps the application context for the other
 * catvod replacements.
 */
package com.github.catvod;

import android.content.Context;

public class Init {

    private static Context context;

    public static void set(Context base) {
        context = base;
    }

    public static Context context() {
        return context;
    }
}
