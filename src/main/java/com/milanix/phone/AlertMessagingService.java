package com.milanix.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the servers' push messages: a visitor at the gate rings the phone, a duty run that is
 * due sounds its alarm. A rotated token is registered with the server.
 */
public class AlertMessagingService extends FirebaseMessagingService {

    /**
     * Makes the channels the ring and alarm services post to. Creating a channel that exists
     * already changes nothing, so this is called freely.
     */
    static void ensureChannels(Context ctx) {
        // Channels exist from API 26; below that the notifications carry their own settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(alertChannel(VisitorRingService.CHANNEL, "Visitors at the gate"));
        nm.createNotificationChannel(alertChannel(DutyAlarmService.CHANNEL, "Duty alarms"));
    }

    private static NotificationChannel alertChannel(String id, String name) {
        NotificationChannel channel =
                new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
        // The services play their own sound and vibration, so the channel stays silent.
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        return channel;
    }

    @Override
    public void onNewToken(@NonNull String token) {
        FcmRegistrar.onNewToken(token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (data.get("visitId") != null) {
            VisitorRingService.start(this, data);
        } else if (data.get("runId") != null) {
            DutyAlarmService.start(this, data);
        }
    }
}
