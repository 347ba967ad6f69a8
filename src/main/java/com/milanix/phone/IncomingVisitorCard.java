/*
 * Fills a visitor-approval card from an incoming Intent's string extras and turns its Approve and
 * Deny buttons into one decision sent to the server. bind fills the text views and wires both
 * buttons to decide. decide stops the ring, locks the buttons, runs postDecision on a worker
 * thread and posts the result back to the main looper. The static busy flag and boundVisitId are
 * shared by all calls: busy blocks a second tap while a decision is pending, and boundVisitId
 * tells a late result whether the card still shows the same visit.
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

final class IncomingVisitorCard {
    /**
     * Set by decide and cleared when a result for the bound visit arrives or a different visit is
     * bound; while true, taps are ignored and bind leaves the button labels as decide set them.
     */
    private static boolean busy = false;
    /**
     * Starts empty, so a first Intent with no visitId matches it and leaves busy as it is.
     */
    private static String boundVisitId = "";

    private IncomingVisitorCard() {}

    static void bind(View root, Intent intent, Runnable afterDecide) {
        String visitId = extra(intent, "visitId");
        // Only a change of visit resets busy; binding the same visit again keeps a pending
        // decision locked.
        if (!visitId.equals(boundVisitId)) {
            busy = false;
            boundVisitId = visitId;
        }

        // The fallbacks make the name non-empty, which the avatar's substring(0, 1) needs for its
        // first letter.
        String visitorName = extra(intent, "visitorName");
        if (visitorName.isEmpty()) visitorName = extra(intent, "title");
        if (visitorName.isEmpty()) visitorName = "Visitor";

        String societyName = extra(intent, "societyName");
        if (societyName.isEmpty()) societyName = "CHS Desk";

        String flatCode = extra(intent, "flatCode");
        String kind = extra(intent, "kind");
        // An empty kind becomes guest, which waitingCopy also uses for any kind it does not know.
        if (kind.isEmpty()) kind = "guest";

        String purpose = extra(intent, "purpose");
        if (purpose.isEmpty()) purpose = "Waiting for the flat to approve entry.";

        ((TextView) root.findViewById(R.id.flatCode)).setText(flatCode);
        ((TextView) root.findViewById(R.id.societyName)).setText(societyName);
        ((TextView) root.findViewById(R.id.visitorName)).setText(visitorName);
        ((TextView) root.findViewById(R.id.avatar)).setText(visitorName.substring(0, 1).toUpperCase());
        ((TextView) root.findViewById(R.id.kind)).setText(kind);
        ((TextView) root.findViewById(R.id.purpose)).setText(purpose);
        ((TextView) root.findViewById(R.id.waitingCopy)).setText(waitingCopy(kind) + " is waiting at the gate for approval");

        Button deny = root.findViewById(R.id.deny);
        Button approve = root.findViewById(R.id.approve);
        // While a decision is pending, the disabled buttons and their progress label are kept.
        if (!busy) {
            // A newly bound visit gets its buttons back from an earlier visit's pending decision.
            deny.setEnabled(true);
            approve.setEnabled(true);
            deny.setText("Deny");
            approve.setText("Approve");
        }

        // Listeners are replaced on every bind, so each tap uses the visitId from the latest
        // binding.
        deny.setOnClickListener(v -> decide(root.getContext(), visitId, "deny", deny, approve, afterDecide));
        approve.setOnClickListener(v -> decide(root.getContext(), visitId, "approve", deny, approve, afterDecide));
    }

    /**
     * Returns at once while a decision is pending; otherwise it silences the ring, disables both
     * buttons and relabels the tapped one before any network work.
     */
    static void decide(Context context, String visitId, String decision, Button deny, Button approve, Runnable afterDecide) {
        if (busy) return;
        busy = true;
        VisitorRingService.halt(context);

        deny.setEnabled(false);
        approve.setEnabled(false);
        if ("approve".equals(decision)) approve.setText("Allowing…");
        else deny.setText("Denying…");

        // With no visit to post, busy is released and afterDecide runs without a request, leaving
        // the buttons disabled.
        if (visitId == null || visitId.isEmpty()) {
            busy = false;
            if (afterDecide != null) afterDecide.run();
            return;
        }

        // Post the decision off the main thread, then update the buttons on it.
        new Thread(
                () -> {
                    // Can block for many seconds: up to three rounds with 15 s timeouts per
                    // request and a pause between rounds.
                    boolean ok = postDecision(context, visitId, decision);
                    new Handler(Looper.getMainLooper()).post(
                            () -> {
                                // A late answer for an earlier visit leaves the card alone once it
                                // shows another visitor, whose own decision may be in flight.
                                if (!visitId.equals(boundVisitId)) return;
                                // Cleared on the main thread before the UI update, so a tap after
                                // a failure is accepted as soon as the buttons are re-enabled.
                                busy = false;
                                // On failure both buttons return to their normal labels for a
                                // retry, and afterDecide is not run.
                                if (!ok) {
                                    deny.setEnabled(true);
                                    approve.setEnabled(true);
                                    deny.setText("Deny");
                                    approve.setText("Approve");
                                    Toast.makeText(
                                                    context.getApplicationContext(),
                                                    "Could not reach the society. Try Approve again.",
                                                    Toast.LENGTH_LONG)
                                            .show();
                                    return;
                                }
                                // Success, which includes a 400 answer, hands control back to the
                                // caller.
                                if (afterDecide != null) afterDecide.run();
                            });
                },
                "milanix-visit-decide")
                .start();
    }

    /** True when the server answered with a 2xx or a 400. */
    static boolean postDecision(String visitId, String decision) {
        // Uses the application context held by the app class, which the overload below also uses
        // when given null.
        return postDecision(MilaNixApp.appContext(), visitId, decision);
    }

    /**
     * Returns true on the first 2xx or 400 from either endpoint, and false with no visitId or
     * context, on interrupt, or after three failed rounds. Example: the cookie post gets 401 and
     * the token has 152 characters, so the device post runs, and a 200 there returns true in the
     * first round.
     */
    static boolean postDecision(Context context, String visitId, String decision) {
        if (visitId == null || visitId.isEmpty()) return false;
        Context app = context != null ? context.getApplicationContext() : MilaNixApp.appContext();
        if (app == null) return false;
        SessionCookies.prime(app);
        // Fetched once before the loop; a token under 20 characters, including the empty result of
        // a timeout, skips the device path in every round.
        String token = fcmToken();
        for (int attempt = 0; attempt < 3; attempt += 1) {
            try {
                // Read again each round, so a session restored between rounds is used.
                String cookie = SessionCookies.read(app);
                if (cookie != null && !cookie.isEmpty()) {
                    int cookieCode =
                            postUrl("https://gatehouse.example/api/v1/visits/" + visitId + "/" + decision, cookie, null);
                    if (cookieCode >= 200 && cookieCode < 300) return true;
                    if (cookieCode == 400) return true;
                }
                // Reached when there is no cookie or its request did not succeed; the body carries
                // the push token instead of a cookie.
                if (token.length() >= 20) {
                    JSONObject body = new JSONObject();
                    body.put("token", token);
                    body.put("decision", decision);
                    int deviceCode =
                            postUrl(
                                    "https://gatehouse.example/api/v1/visits/" + visitId + "/device-decision",
                                    null,
                                    body.toString());
                    if (deviceCode >= 200 && deviceCode < 300) return true;
                    if (deviceCode == 400) return true;
                }
            } catch (Exception ignored) {
            }
            try {
                // The pause also runs after the third round, before false is returned.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the cached push token when it has at least 20 characters; otherwise it asks Firebase
     * and waits up to 8 s, giving an empty string on failure or timeout.
     */
    private static String fcmToken() {
        String cached = FcmRegistrar.cached();
        if (cached.length() >= 20) return cached;
        AtomicReference<String> out = new AtomicReference<>("");
        CountDownLatch latch = new CountDownLatch(1);
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(
                        t -> {
                            if (t.isSuccessful() && t.getResult() != null) {
                                FcmRegistrar.remember(t.getResult());
                                out.set(t.getResult());
                            }
                            // Counted down whether or not the task succeeded, so the wait ends as
                            // soon as Firebase answers.
                            latch.countDown();
                        });
        try {
            latch.await(8, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return out.get();
    }

    /**
     * Sends one POST and returns the HTTP status; the connection is closed in every case, and I/O
     * errors go to the caller's catch.
     */
    private static int postUrl(String href, String cookie, String jsonBody) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(href).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // A 3xx is returned as it is and counts as neither success nor 400.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        if (cookie != null && !cookie.isEmpty()) {
            conn.setRequestProperty("Cookie", cookie);
        }
        // Without a body, an empty JSON object is sent.
        byte[] payload = (jsonBody != null ? jsonBody : new JSONObject().toString())
                .getBytes(StandardCharsets.UTF_8);
        try {
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }
            return conn.getResponseCode();
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A missing Intent or extra gives an empty string, never null, and values are trimmed, so
     * blank extras trigger the callers' defaults.
     */
    static String extra(Intent intent, String key) {
        if (intent == null) return "";
        String value = intent.getStringExtra(key);
        return value != null ? value.trim() : "";
    }

    /**
     * Maps a kind to the word shown before "is waiting at the gate"; delivery and courier share a
     * label, and any other value reads Guest.
     */
    static String waitingCopy(String kind) {
        if ("delivery".equals(kind) || "courier".equals(kind)) return "Delivery";
        if ("cab".equals(kind)) return "Cab";
        if ("domestic".equals(kind)) return "Daily help";
        if ("vendor".equals(kind)) return "Vendor";
        return "Guest";
    }
}
