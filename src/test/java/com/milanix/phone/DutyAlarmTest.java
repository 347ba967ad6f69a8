/*
 * Walks a duty run from push to answer: the alarm service's notice, sound and vibration, the card
 * that the notice's Done action opens, and the post that card makes to the servers. Two more cases
 * check that Snooze posts with only the device's registered token, and that a late reply for an
 * earlier run leaves the card open on the run that replaced it.
 */
package com.milanix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import phone.SocietyServers;

public class DutyAlarmTest extends AppTest {

    /**
     * Reads the shown text of a TextView by id; the duty card fills the visitor card's views.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dutyPushRingsAndTheNotificationsDoneActsOnce() throws Exception {
        signIn("s-duty");
        // Only the runId marks this as a duty message; title, body, society, time and assignee
        // reach the alarm as extras.
        Robolectric.setupService(AlertMessagingService.class).onMessageReceived(new RemoteMessage.Builder("000000000000@fcm.googleapis.com")
                .addData("runId", "r-done").addData("title", "Water tank check").addData("body", "Check the level")
                .addData("societyName", "Lotus CHS").addData("timeLocal", "07:30").addData("assigneeKind", "guard").build());
        Intent started = shadowOf(app).getNextStartedService();
        // Built from the recorded start intent, so the alarm sees the push data exactly as start
        // packed it.
        DutyAlarmService alarm = Robolectric.buildService(DutyAlarmService.class, started).create().startCommand(0, 1).get();
        Notification notice = shadowOf(alarm).getLastForegroundNotification();
        assertEquals(DutyAlarmService.CHANNEL, notice.getChannelId());
        assertEquals("Water tank check", notice.extras.getString(Notification.EXTRA_TITLE));
        // The actions keep the order they were added in: Snooze first, then Done.
        assertEquals("Snooze", notice.actions[0].title.toString());
        assertEquals("snooze", shadowOf(notice.actions[0].actionIntent).getSavedIntent().getStringExtra("decision"));
        assertEquals("Done", notice.actions[1].title.toString());
        // The player is a private static field, read by reflection so the very same object can be
        // checked after the halt.
        Field held = DutyAlarmService.class.getDeclaredField("player");
        held.setAccessible(true);
        MediaPlayer sound = (MediaPlayer) held.get(null);
        assertTrue(sound.isPlaying());
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());

        Intent done = shadowOf(notice.actions[1].actionIntent).getSavedIntent();
        // Opening the card with Done's intent carries the decision extra, so the card acts on
        // create with no tap.
        ActivityController<IncomingDutyActivity> controller = Robolectric.buildActivity(IncomingDutyActivity.class, done).setup();
        Activity card = controller.get();
        // The duty card reuses the visitor layout: the title goes in the name view, the run's
        // local time in the flat view, the body in the purpose view, and the deny button is
        // labelled Snooze.
        assertEquals("Water tank check", text(card, R.id.visitorName));
        assertEquals("Lotus CHS", text(card, R.id.societyName));
        assertEquals("07:30", text(card, R.id.flatCode));
        assertEquals("Check the level", text(card, R.id.purpose));
        assertEquals("Snooze", text(card, R.id.deny));
        // Done halts the alarm at once, then posts and closes the card.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(DutyAlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        waitFor(card::isFinishing);
        // The list holds each decision the servers got for the run; a single entry shows Done was
        // posted exactly once.
        assertEquals(List.of("done"), SocietyServers.dutyRuns.get("r-done"));

        // Recreating the activity, as a rotation does, must not replay the decision: Done comes
        // back enabled and unpressed.
        Button again = controller.recreate().get().findViewById(R.id.approve);
        assertTrue(again.isEnabled());
        assertEquals("Done", again.getText().toString());
    }

    @Test
    public void snoozeTapPostsByDeviceWithoutSession() throws Exception {
        // Registers a token and then signs out, so only the device token can authorise the post.
        registerDevice("token-duty-0123456789abcdef");
        Intent intent = new Intent(app, IncomingDutyActivity.class).putExtra("runId", "r-snooze");
        Activity card = Robolectric.buildActivity(IncomingDutyActivity.class, intent).setup().get();
        // The deny button is Snooze on the duty card.
        card.findViewById(R.id.deny).performClick();
        waitFor(card::isFinishing);
        assertEquals(List.of("snooze"), SocietyServers.dutyRuns.get("r-snooze"));
    }

    @Test
    public void lateAnswerForAnEarlierRunLeavesTheNextRunsCard() throws Exception {
        signIn("s-late-duty");
        Intent first = new Intent(app, IncomingDutyActivity.class).putExtra("runId", "r-first");
        ActivityController<IncomingDutyActivity> controller = Robolectric.buildActivity(IncomingDutyActivity.class, first).setup();
        Activity card = controller.get();
        card.findViewById(R.id.approve).performClick();
        // The next run's alarm brings the same activity back through a new intent while the first
        // Done is still posting.
        controller.newIntent(new Intent(app, IncomingDutyActivity.class).putExtra("runId", "r-next"));
        waitFor(() -> SocietyServers.dutyRuns.containsKey("r-first"));
        // Waits for the card's worker thread to end and then runs what it posted to the main
        // looper, so the first run's reply has fully landed.
        join("milanix-duty-act");
        shadowOf(Looper.getMainLooper()).idle();
        // That reply belongs to r-first, so the card, now showing r-next, stays open.
        assertFalse(card.isFinishing());
        card.findViewById(R.id.approve).performClick();
        waitFor(card::isFinishing);
        // Only Done is in r-next's list, so the second tap posted for the new run.
        assertEquals(List.of("done"), SocietyServers.dutyRuns.get("r-next"));
    }
}
