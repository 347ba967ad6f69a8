package com.milanix.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import java.util.Map;

/**
 * Sounds and vibrates for a duty run that is due until it is halted, showing an alarm
 * notification that opens the Done/Snooze card (IncomingDutyActivity).
 */
public class DutyAlarmService extends Service {

    public static final int NOTICE_ID = 7032;

    static final String CHANNEL = "duty_alarm_v1";

    // { startDelay, on, off } — repeated until halted.
    private static final long[] VIBRATE = {0, 800, 600};

    private static volatile MediaPlayer player;
    private static volatile DutyAlarmService active;

    // The run's extras, handed on to IncomingDutyActivity.
    private Intent extras = new Intent();

    /** Start from the push data; every non-null entry reaches the card as an extra. */
    public static void start(Context ctx, Map<String, String> data) {
        Intent i = new Intent(ctx, DutyAlarmService.class);
        for (Map.Entry<String, String> e : data.entrySet()) {
            if (e.getValue() != null) i.putExtra(e.getKey(), e.getValue());
        }
        VisitorRingService.boot(ctx, i);
    }

    /** Stops sound, vibration and the service. Works even when no service instance is alive. */
    public static void halt(Context ctx) {
        DutyAlarmService svc = active;
        if (svc != null) {
            svc.silence();
        } else {
            stopPlayer();
        }
        ctx.getApplicationContext().stopService(new Intent(ctx, DutyAlarmService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) extras = new Intent(intent);
        AlertMessagingService.ensureChannels(this);
        Notification n = buildNotice();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTICE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTICE_ID, n);
        }
        startSound();
        startVibrate();
        return START_NOT_STICKY;
    }

    /** The card for this run; with a decision it acts at once, as if that button was tapped. */
    private PendingIntent cardIntent(String decision, int rc) {
        Intent i = new Intent(this, IncomingDutyActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (extras.getExtras() != null) i.putExtras(extras.getExtras());
        if (decision != null) i.putExtra("decision", decision);
        // Distinct request codes keep the three intents apart, as they differ only in extras.
        return PendingIntent.getActivity(this, rc, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotice() {
        String title = IncomingDutyCard.extra(extras, "title");
        String body = IncomingDutyCard.extra(extras, "body");
        PendingIntent open = cardIntent(null, 81);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title.isEmpty() ? "Daily job" : title)
                .setContentText(body.isEmpty() ? "This job is due now." : body)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(open)
                // Lock-screen path: launches the card over the keyguard.
                .setFullScreenIntent(open, true)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .addAction(0, "Snooze", cardIntent("snooze", 82))
                .addAction(0, "Done", cardIntent("done", 83))
                .build();
    }

    private void startSound() {
        stopPlayer();
        try {
            MediaPlayer mp = new MediaPlayer();
            // Held at once, so a failure below releases it too.
            player = mp;
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            mp.setDataSource(this, Uri.parse(
                    "android.resource://" + getPackageName() + "/" + R.raw.visitor_ring));
            mp.setLooping(true);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            stopPlayer();
        }
    }

    private void startVibrate() {
        Vibrator v = getSystemService(Vibrator.class);
        if (v == null || !v.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createWaveform(VIBRATE, 0));
        } else {
            v.vibrate(VIBRATE, 0);
        }
    }

    private void silence() {
        Vibrator v = getSystemService(Vibrator.class);
        if (v != null) v.cancel();
        stopPlayer();
    }

    private static void stopPlayer() {
        MediaPlayer mp = player;
        player = null;
        VisitorRingService.release(mp);
    }

    @Override
    public void onDestroy() {
        silence();
        stopForeground(true);
        if (active == this) active = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
