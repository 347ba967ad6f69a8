/*
 * Fills the shared alarm layout from intent extras and carries out Done or Snooze for a duty run.
 * bind writes the texts and wires both buttons to act. act silences the alarm through
 * DutyAlarmService, locks the buttons and hands the request to a worker thread running postAction.
 * The worker then returns to the main looper to either close the card through the callback or
 * restore the buttons for another try, unless the card now shows another run. postAction tries
 * the cookie endpoint first and then the token endpoint. The static busy flag and boundRunId are
 * shared by every card, so only one action runs at a time.
 */
package com.milanix.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/** Shared card logic for duty job alarms: binds the views and posts Done/Snooze. */
final class IncomingDutyCard {
    /**
     * Shared by all cards; set when an action starts, and cleared when it completes for the bound
     * run or when a different run is bound.
     */
    private static boolean busy = false;
    private static String boundRunId = "";

    private IncomingDutyCard() {}

    static void bind(View root, Intent extras, Runnable afterDecide) {
        String runId = extra(extras, "runId");
        // Binding a new run clears busy, so a card for a fresh alarm is not locked by an action
        // still pending for an earlier run.
        if (!runId.equals(boundRunId)) { busy = false; boundRunId = runId; }

        String ruleTitle = extra(extras, "title");
        String society = extra(extras, "societyName");
        String timeLocal = extra(extras, "timeLocal");
        String body = extra(extras, "body");
        String kind = extra(extras, "assigneeKind");

        // These defaults keep ruleTitle non-empty, which the one-letter avatar below needs, since
        // substring(0, 1) of an empty string would throw.
        if (ruleTitle.isEmpty()) ruleTitle = "Daily job";
        if (society.isEmpty()) society = "CHS Desk";
        if (body.isEmpty()) body = "This job is due now.";
        if (kind.isEmpty()) kind = "staff";

        ((TextView) root.findViewById(R.id.flatCode)).setText(timeLocal.isEmpty() ? "JOB" : timeLocal);
        ((TextView) root.findViewById(R.id.societyName)).setText(society);
        ((TextView) root.findViewById(R.id.visitorName)).setText(ruleTitle);
        ((TextView) root.findViewById(R.id.avatar)).setText(ruleTitle.substring(0, 1).toUpperCase());
        ((TextView) root.findViewById(R.id.kind)).setText(kind);
        ((TextView) root.findViewById(R.id.purpose)).setText(body);
        ((TextView) root.findViewById(R.id.waitingCopy)).setText(
            "Tap Done when the job is finished. Snooze waits 10 minutes, then rings again."
        );

        Button snooze = root.findViewById(R.id.deny);
        Button done = root.findViewById(R.id.approve);
        snooze.setText("Snooze");
        done.setText("Done");
        // A newly bound run gets its buttons back from an earlier run's pending action.
        if (!busy) { snooze.setEnabled(true); done.setEnabled(true); }
        // The run id is read again from the same extras at click time; both buttons share one act
        // path and one afterDecide callback.
        snooze.setOnClickListener(v -> act(root.getContext(), extra(extras, "runId"), "snooze", snooze, done, afterDecide));
        done.setOnClickListener(v -> act(root.getContext(), extra(extras, "runId"), "done", snooze, done, afterDecide));
    }

    static void act(Context context, String runId, String action, Button snooze, Button done, Runnable afterDecide) {
        if (busy) return;
        busy = true;
        // The alarm is halted before the request is sent, so it stops ringing even if the post
        // later fails.
        DutyAlarmService.halt(context);
        snooze.setEnabled(false);
        done.setEnabled(false);
        if ("done".equals(action)) done.setText("Saving…");
        else snooze.setText("Snoozing…");
        if (runId == null || runId.isEmpty()) {
            // No run to act on; just close.
            busy = false;
            if (afterDecide != null) afterDecide.run();
            return;
        }
        new Thread(() -> {
            boolean ok = postAction(context, runId, action);
            new Handler(Looper.getMainLooper()).post(() -> {
                // A late answer for an earlier run leaves the card alone once it shows another run.
                if (!runId.equals(boundRunId)) return;
                // Cleared on the main thread before the UI update, so a retry tap is accepted as
                // soon as the buttons are re-enabled.
                busy = false;
                if (!ok) {
                    snooze.setEnabled(true);
                    done.setEnabled(true);
                    snooze.setText("Snooze");
                    done.setText("Done");
                    Toast.makeText(
                        context.getApplicationContext(),
                        "Could not reach the society. Try again.",
                        Toast.LENGTH_LONG
                    ).show();
                    return; // keep the card so they can retry
                }
                if (afterDecide != null) afterDecide.run();
            });
        }, "milanix-duty-act").start();
    }

    // Posts the action with the session cookie first, then falls back to the
    // FCM device-token endpoint. Up to three attempts.
    static boolean postAction(Context context, String runId, String action) {
        if (runId == null || runId.isEmpty()) return false;
        // Uses the application context so the worker does not hold the activity; it falls back to
        // the app-wide context when none is passed.
        Context appContext = context != null ? context.getApplicationContext() : MilaNixApp.appContext();
        if (appContext == null) return false;
        SessionCookies.prime(appContext);
        // Fetched once before the loop; when no token is cached this may block the worker for up
        // to 8 s.
        String fcmToken = fcmToken();
        // Each of the three rounds tries the cookie endpoint and then the token endpoint, and a
        // 2xx from either ends the loop. If both fail every time, the worker spends three 500 ms
        // pauses, the last one after the final round.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                String cookie = SessionCookies.read(appContext);
                if (cookie != null && !cookie.isEmpty()) {
                    JSONObject body = new JSONObject();
                    body.put("action", action);
                    int code = postUrl("https://portal.example/api/v1/duty-runs/" + runId + "/action", cookie, body.toString());
                    if (code >= 200 && code < 300) return true;
                }
                if (fcmToken.length() >= 20) {
                    JSONObject body = new JSONObject();
                    body.put("token", fcmToken);
                    body.put("action", action);
                    int code = postUrl("https://portal.example/api/v1/duty-runs/" + runId + "/device-action", null, body.toString());
                    if (code >= 200 && code < 300) return true;
                }
            } catch (Exception ignored) {
                // try again below
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt stops the retries at once and reports failure, leaving the
                // interrupt flag set for the caller.
                return false;
            }
        }
        return false;
    }

    private static String fcmToken() {
        // The cached value may come from prefs; only a value of 20 or more characters is used
        // without asking the messaging library.
        String cached = FcmRegistrar.cached();
        if (cached.length() >= 20) return cached;
        AtomicReference<String> holder = new AtomicReference<>("");
        CountDownLatch latch = new CountDownLatch(1);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null) {
                FcmRegistrar.remember(task.getResult());
                holder.set(task.getResult());
            }
            latch.countDown();
        });
        // Waits at most 8 s. On timeout or failure the empty holder value is returned, and
        // postAction then skips the token endpoint because its length is under 20.
        try { latch.await(8, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return holder.get();
    }

    private static int postUrl(String href, String cookie, String jsonBody) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(href).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Redirects are not followed, so a 3xx code reaches the caller, which treats anything
        // outside 200–299 as a failure.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
        byte[] body = jsonBody.getBytes(StandardCharsets.UTF_8);
        try {
            try (OutputStream os = conn.getOutputStream()) { os.write(body); }
            // Non-2xx codes are returned, not thrown; only connection or I/O errors raise
            // exceptions, and postAction catches them.
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    static String extra(Intent extras, String key) {
        if (extras == null) return "";
        String value = extras.getStringExtra(key);
        // A null intent and a missing extra both become "", and whitespace is trimmed, so callers
        // can use isEmpty and equals without null checks.
        return value == null ? "" : value.trim();
    }
}
