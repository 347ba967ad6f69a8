/*
 * Shows an incoming visitor alert over the lock screen, wakes the display, and binds the shared
 * card through IncomingVisitorCard for every intent it gets. When the intent's "decision" extra is
 * "approve" or "deny", that decision goes to IncomingVisitorCard.decide without a tap. The
 * intentDecisionDone flag lets this automatic decision happen only once per activity, so later
 * intents only rebind the card.
 */
package com.milanix.phone;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Full-screen incoming visitor alert with approve and deny buttons.
 */
public class IncomingVisitorActivity extends AppCompatActivity {
    // Keeps a decision carried by the intent from being posted more than once.
    private boolean intentDecisionDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lock-screen window flags are applied before super.onCreate, so the first frame
        // already draws over the keyguard.
        showOverLock();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_visitor);
        // The guard survives recreation — a rotation must not replay the decision.
        intentDecisionDone = savedInstanceState != null
            && savedInstanceState.getBoolean("intentDecisionDone");
        handle(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("intentDecisionDone", intentDecisionDone);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes getIntent match the visitor now shown.
        setIntent(intent);
        handle(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showOverLock();
        KeyguardManager keyguard =
            (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (keyguard != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // requestDismissKeyguard exists from API 26; below that, the FLAG_DISMISS_KEYGUARD set
            // in showOverLock is what dismisses it.
            keyguard.requestDismissKeyguard(this, null);
        }
    }

    private void handle(Intent intent) {
        // The card is rebound for every intent, even one whose decision is skipped, so the texts
        // always match the latest visitor.
        IncomingVisitorCard.bind(getWindow().getDecorView(), intent, this::finish);
        String decision = IncomingVisitorCard.extra(intent, "decision");
        if (!"approve".equals(decision) && !"deny".equals(decision)) return;
        if (intentDecisionDone) return; // decision from the intent already posted
        intentDecisionDone = true;
        // deny and approve are the same ids the duty alarm uses for Snooze and Done.
        Button deny = findViewById(R.id.deny);
        Button approve = findViewById(R.id.approve);
        IncomingVisitorCard.decide(this, IncomingVisitorCard.extra(intent, "visitId"), decision, deny, approve, this::finish);
    }

    private void showOverLock() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and above use these activity methods; the window flags below are added on
            // every release as well.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );
    }
}
