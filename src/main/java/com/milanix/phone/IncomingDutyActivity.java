/*
 * Shows a scheduled-job alarm over the lock screen, wakes the display, and fills the shared card
 * through IncomingDutyCard for each intent it receives. An intent whose "decision" extra is "done"
 * or "snooze" is acted on at once, as if the matching button had been tapped. intentDecisionDone
 * is kept in the saved instance state and limits that automatic action to once for the life of the
 * activity, rotations included.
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
 * Full-screen scheduled-job alarm. Reuses the incoming-card layout with
 * "Done" and "Snooze" buttons.
 */
public class IncomingDutyActivity extends AppCompatActivity {
    private boolean intentDecisionDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lock-screen flags go on the window before super.onCreate and setContentView, so the
        // first frame already draws over the keyguard.
        showOverLock();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_visitor);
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
        // Replacing the stored intent keeps getIntent in step with the alarm now shown.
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
            // Asks the system to dismiss the keyguard on API 26 and above; older releases rely on
            // the dismiss flag that showOverLock adds.
            keyguard.requestDismissKeyguard(this, null);
        }
    }

    private void handle(Intent intent) {
        IncomingDutyCard.bind(getWindow().getDecorView(), intent, this::finish);
        String decision = IncomingDutyCard.extra(intent, "decision");
        if (!"done".equals(decision) && !"snooze".equals(decision)) return;
        if (intentDecisionDone) return; // rotate-resume must not post the action twice
        intentDecisionDone = true;
        // The button ids come from the visitor layout: deny serves as Snooze and approve as Done.
        Button snooze = findViewById(R.id.deny);
        Button done = findViewById(R.id.approve);
        IncomingDutyCard.act(this, IncomingDutyCard.extra(intent, "runId"), decision, snooze, done, this::finish);
    }

    private void showOverLock() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // On API 27 and above the activity methods are used; the window flags below are added
            // on every release.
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
