/*
 * Static holder for one Context: getContext returns null until init runs, and init keeps the
 * application context rather than the one passed in.
 */
package com.mellador.common.utils;

import android.content.Context;

/**
 * Holds the application context for the SDK's utilities. The host app calls init once at start.
 */
public class AppContextProvider {
    private static Context context;

    public static void init(Context context) {
        AppContextProvider.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
