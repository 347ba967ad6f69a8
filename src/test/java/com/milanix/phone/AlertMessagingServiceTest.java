/*
 * Drives AlertMessagingService as the push library would, then checks what visitor and duty
 * messages start, what a rotated token reaches, and which channels exist. deliver builds a message
 * from key and value pairs and hands it to a freshly set-up service. The started service is then
 * built from the recorded start intent, so its notification, volume change and stop can be
 * inspected.
 */
package com.milanix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AlertMessagingServiceTest extends AppTest {

    /**
     * Takes keys and values in alternating order and needs an even count; each pair becomes one
     * data entry of the message.
     */
    private void deliver(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("000000000000@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        Robolectric.setupService(AlertMessagingService.class).onMessageReceived(message.build());
    }

    @Test
    public void visitorMessageRingsUntilHalted() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Sets a known ring volume of 3, so the test can later tell that halting puts it back.
        audio.setStreamVolume(AudioManager.STREAM_RING, 3, 0);

        deliver("visitId", "v-ring", "title", "Visitor at gate 2", "body", "Asha is waiting",
                "visitorName", "Asha", "flatCode", "B-402");
        // The push service only records a start; the ring service is then built and started by
        // hand from that same intent, so its extras arrive exactly as start packed them.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VisitorRingService.class.getName(), started.getComponent().getClassName());
        VisitorRingService ring = Robolectric.buildService(VisitorRingService.class, started).create().startCommand(0, 1).get();

        Notification notice = shadowOf(ring).getLastForegroundNotification();
        // The notice posts to a channel that ensureChannels makes silent, so the service's own
        // sound is the only one.
        assertEquals(VisitorRingService.CHANNEL, notice.getChannelId());
        // A call-style notice shows the visitor as the caller.
        assertEquals("Asha", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Asha is waiting", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AudioManager.STREAM_RING, 7, audio.getStreamVolume(AudioManager.STREAM_RING));
        // CallStyle shows Deny and Approve as its Decline and Answer; each opens the card with the
        // visit and the decision.
        Set<String> decisions = new HashSet<>();
        // Each action's pending intent is unwrapped to the card intent it would launch, so its
        // component and extras can be compared directly.
        for (Notification.Action action : notice.actions) {
            Intent card = shadowOf(action.actionIntent).getSavedIntent();
            assertEquals(IncomingVisitorActivity.class.getName(), card.getComponent().getClassName());
            assertEquals("v-ring", card.getStringExtra("visitId"));
            assertEquals("B-402", card.getStringExtra("flatCode"));
            decisions.add(card.getStringExtra("decision"));
        }
        // A set makes the check independent of the order the two actions come in.
        assertEquals(Set.of("deny", "approve"), decisions);

        // Unanswered, it stops by itself after ten minutes; halt silences it at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        // idleFor moves the main looper's clock ahead ten minutes and runs the timeout the service
        // scheduled, which stops it with no halt call.
        assertTrue(shadowOf(ring).isStoppedBySelf());
        VisitorRingService.halt(app);
        // halt puts back the ring volume that was set before the ring, here 3, and asks the system
        // to stop the service.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(VisitorRingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void dutyMessageStartsTheAlarmAndOtherMessagesNothing() {
        // Neither visitId nor runId is present, so onMessageReceived starts nothing.
        deliver("title", "Hello", "body", "No visit, no run");
        assertNull(shadowOf(app).getNextStartedService());
        // A runId alone is enough to start the duty alarm; the other entries ride along as extras.
        deliver("runId", "r-1", "title", "Water tank");
        assertEquals(DutyAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void newTokenReachesTheRegistrar() {
        String token = "token-rotated-0123456789abcdef";
        // The token is long enough to be kept, so cached returns it straight after the call, with
        // no wait for any network step.
        Robolectric.setupService(AlertMessagingService.class).onNewToken(token);
        assertEquals(token, FcmRegistrar.cached());
    }

    @Test
    public void channelsAreMadeOnce() {
        // Calling twice checks that making the channels again adds none: two remain, one per alert
        // service.
        AlertMessagingService.ensureChannels(app);
        AlertMessagingService.ensureChannels(app);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(2, nm.getNotificationChannels().size());
        // The ring channel carries no sound, as alertChannel sets it.
        assertTrue(nm.getNotificationChannel(VisitorRingService.CHANNEL).getSound() == null);
    }
}
