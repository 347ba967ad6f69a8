/*
 * Uploads the device's push token to the server's device registration endpoint, signing in with
 * the web session cookie. Both refresh and onNewToken store the token through remember, which
 * fills the in-memory field and the private prefs. They then start uploadWithRetry, which runs
 * tryUpload on a background thread and reposts itself on the main looper after each failure. The
 * static fields are shared by every caller: inFlight allows one upload thread at a time, and
 * lastOkAt turns any upload within 20 seconds of a success into an immediate success. cached lets
 * other classes read the token without a network round trip.
 */
package com.milanix.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Registers this phone's FCM token with the server, retrying while no session
 * cookie is available yet.
 */
public final class FcmRegistrar {
    private static final String REGISTER_URL = "https://portal.example/api/v1/push/devices";
    private static final String COOKIE_URL = "https://portal.example";
    /**
     * Retries are scheduled on the main looper, so each delayed attempt starts its own upload
     * thread from there.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // Memory cache of the last known token; prefs are the fallback.
    private static volatile String lastToken = "";
    // Time of the last successful upload; uploads within 20 seconds of it are skipped.
    private static volatile long lastOkAt = 0L;
    /**
     * Set before the upload thread starts and cleared once it finishes; a call that arrives in
     * between is dropped, not queued.
     */
    private static volatile boolean inFlight = false;

    private FcmRegistrar() {}

    // Fetches the current token and registers it. Safe to call repeatedly.
    public static void refresh(Context context) {
        if (context != null) AlertMessagingService.ensureChannels(context.getApplicationContext());
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) return;
            String token = task.getResult();
            // Any value shorter than 20 characters counts as no token throughout this class.
            if (token == null || token.length() < 20) return;
            remember(token);
            uploadWithRetry(0);
        });
    }

    // Called when the FCM token is rotated.
    public static void onNewToken(String token) {
        if (token == null || token.length() < 20) return;
        remember(token);
        uploadWithRetry(0);
    }

    static void remember(String token) {
        if (token == null || token.length() < 20) return;
        lastToken = token;
        Context context = MilaNixApp.appContext();
        if (context != null) {
            context.getSharedPreferences("milanix_session", Context.MODE_PRIVATE)
                    .edit().putString("fcm_token", token).apply();
        }
    }

    // Best-known token: memory first, then prefs.
    static String cached() {
        // An empty or short memory value falls through to prefs. The prefs value is returned as it
        // is, so callers still check its length.
        if (lastToken.length() >= 20) return lastToken;
        Context context = MilaNixApp.appContext();
        if (context == null) return "";
        String saved = context.getSharedPreferences("milanix_session", Context.MODE_PRIVATE)
                .getString("fcm_token", "");
        return saved == null ? "" : saved;
    }

    private static void uploadWithRetry(int attempt) {
        if (inFlight) return;
        inFlight = true;
        new Thread(() -> {
            boolean ok = tryUpload(lastToken);
            inFlight = false;
            // Attempts are numbered 0 to 8, so at most nine uploads run, with 2.5 s between them.
            // That is about 20 s of waiting when every try fails.
            if (ok || attempt >= 8) return;
            MAIN.postDelayed(() -> uploadWithRetry(attempt + 1), 2500);
        }, "milanix-fcm-register").start();
    }

    private static boolean tryUpload(String token) {
        if (token == null || token.length() < 20) return false;
        long now = System.currentTimeMillis();
        // Reports success without sending a request, so refresh and onNewToken firing close
        // together post only once. Within this window a different token is not sent either.
        if (now - lastOkAt < 20_000) return true;
        try {
            Context context = MilaNixApp.appContext();
            // Cookies are captured first; if the cookie manager still has none for the site, the
            // stored copy is read next.
            if (context != null) SessionCookies.capture(context);
            String cookie = CookieManager.getInstance().getCookie(COOKIE_URL);
            if (cookie == null || cookie.isEmpty()) {
                cookie = SessionCookies.read(context);
            }
            if (cookie == null || cookie.isEmpty()) {
                return false; // no session yet — the retry picks it up later
            }
            JSONObject body = new JSONObject();
            body.put("token", token);
            body.put("platform", "android");
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection conn = (HttpURLConnection) new URL(REGISTER_URL).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Cookie", cookie);
            try (OutputStream os = conn.getOutputStream()) { os.write(payload); }
            int code = conn.getResponseCode();
            conn.disconnect();
            // Only a 2xx response stamps lastOkAt; any other code, or an exception, returns false
            // so the caller schedules another attempt.
            if (code >= 200 && code < 300) {
                lastOkAt = System.currentTimeMillis();
                return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }
}
