package com.milanix.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Mirrors the WebView session cookie (`hs_access`) to prefs and re-injects it
 * when the WebView jar has lost it, so native calls can use the same sign-in.
 */
final class SessionCookies {
    private static final String PREF = "milanix_session";
    private static final String KEY = "cookie";
    /**
     * A cookie string counts as a usable session only if it contains "hs_access=".
     */
    private static final String SESSION = "hs_access";
    private static final String URL = "https://gatehouse.example";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private SessionCookies() {}

    /**
     * Warms up WebView and its CookieManager on the main thread, then restores
     * the saved session.
     */
    static void prime(Context ctx) {
        if (ctx == null) return;
        final Context app = ctx.getApplicationContext();
        Runnable work =
                () -> {
                    try {
                        // Creating a WebView must happen on the main thread. A failure here is
                        // ignored so restore still runs.
                        WebView warm = new WebView(app);
                        CookieManager cm = CookieManager.getInstance();
                        cm.setAcceptCookie(true);
                        cm.setAcceptThirdPartyCookies(warm, true);
                        warm.destroy();
                    } catch (Exception ignored) {
                    }
                    restore(app);
                };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            // Off the main thread this returns before the restore has run.
            MAIN.post(work);
        }
    }

    /**
     * Re-inject a missing WebView session from prefs. Does nothing while the
     * live jar already holds the session cookie.
     */
    static void restore(Context ctx) {
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            String live = cm.getCookie(URL);
            // A live session is never overwritten from prefs.
            if (live != null && live.contains(SESSION + "=")) return;
            String jar = prefs(ctx).getString(KEY, "");
            if (jar == null || jar.isEmpty() || !jar.contains(SESSION + "=")) {
                // Nothing usable saved — drop it.
                prefs(ctx).edit().remove(KEY).apply();
                return;
            }
            // The saved value is a Cookie header. Example: "hs_access=x; lang=en" becomes two
            // setCookie calls, "hs_access=x" and "lang=en".
            for (String raw : jar.split(";")) {
                String piece = raw.trim();
                if (piece.isEmpty()) continue;
                cm.setCookie(URL, piece);
            }
            cm.flush();
        } catch (Exception ignored) {
        }
    }

    /** Mirror the live WebView session so native calls can authenticate with it. */
    static void capture(Context ctx) {
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            String live = cm.getCookie(URL);
            // A live jar without the session also clears the saved copy.
            if (live == null || live.isEmpty() || !live.contains(SESSION + "=")) {
                prefs(ctx).edit().remove(KEY).apply();
                return;
            }
            prefs(ctx).edit().putString(KEY, live).apply();
            cm.flush();
        } catch (Exception ignored) {
        }
    }

    /** Drop the saved session AND the WebView cookie (sign out of CHS desk). */
    static void clear(Context ctx) {
        try {
            prefs(ctx).edit().remove(KEY).apply();
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // Expire the session cookie, with and without Secure.
            cm.setCookie(URL, SESSION + "=; Max-Age=0; Path=/");
            cm.setCookie(URL, SESSION + "=; Max-Age=0; Path=/; Secure");
            cm.flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * Cookie header for native API calls. Restores from prefs, then reads the live
     * jar (falling back to prefs) on the main thread; from a worker it waits up to 2 s.
     */
    static String read(Context ctx) {
        // Returns "" with no application context, or if the main thread does not answer within 2
        // s.
        Context app = ctx != null ? ctx.getApplicationContext() : MilaNixApp.appContext();
        if (app == null) return "";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            restore(app);
            return current(app);
        }
        AtomicReference<String> out = new AtomicReference<>("");
        CountDownLatch latch = new CountDownLatch(1);
        MAIN.post(
                () -> {
                    try {
                        restore(app);
                        out.set(current(app));
                    } finally {
                        latch.countDown();
                    }
                });
        try {
            latch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return out.get();
    }

    private static String current(Context ctx) {
        try {
            CookieManager cm = CookieManager.getInstance();
            String live = cm.getCookie(URL);
            if (live == null || live.isEmpty()) live = cm.getCookie(URL + "/m");
            if (live != null && !live.isEmpty()) {
                // Saves any live cookie string found, even one without the session cookie.
                prefs(ctx).edit().putString(KEY, live).apply();
                return live;
            }
        } catch (Exception ignored) {
        }
        // Reached when no live cookies are found or CookieManager throws.
        String jar = prefs(ctx).getString(KEY, "");
        return jar != null ? jar : "";
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
