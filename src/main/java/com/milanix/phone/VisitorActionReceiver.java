/*
 * Handles the approve and deny broadcasts by stopping the visitor ring and sending the decision
 * from a worker thread, and keeps the broadcast alive with goAsync until the request ends.
 */
package com.milanix.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Approve / Deny broadcasts; posts the decision in the background without opening the app. */
public class VisitorActionReceiver extends BroadcastReceiver {
    public static final String APPROVE = "com.milanix.phone.APPROVE_VISITOR";
    public static final String DENY = "com.milanix.phone.DENY_VISITOR";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        // Any action other than APPROVE is sent as a deny.
        String decision = APPROVE.equals(intent.getAction()) ? "approve" : "deny";
        String visitId = intent.getStringExtra("visitId");
        VisitorRingService.halt(context);
        // The ring is already stopped when a broadcast has no visit id.
        if (visitId == null || visitId.isEmpty()) return;

        final PendingResult pending = goAsync();
        final Context app = context.getApplicationContext();
        new Thread(
                        () -> {
                            IncomingVisitorCard.postDecision(app, visitId, decision);
                            // Releases the broadcast once postDecision returns, whatever its
                            // result.
                            pending.finish();
                        },
                        "milanix-visit-action")
                .start();
    }
}
