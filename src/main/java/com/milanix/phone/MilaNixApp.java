package com.milanix.phone;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context for code that runs without one (push registration, the
 * session cookie, the cards' workers).
 */
public class MilaNixApp extends Application {
    // True while MainActivity is resumed.
    static volatile boolean inForeground = false;

    private static volatile Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /** The application context, or null before the application has started. */
    static Context appContext() {
        return context;
    }
}
