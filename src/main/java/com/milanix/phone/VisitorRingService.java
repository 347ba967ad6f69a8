package com.milanix.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import java.util.Map;

/**
 * Rings and vibrates for an incoming visitor until it is stopped or times out,
 * showing a call-style notification that opens the visitor card.
 */
public class VisitorRingService extends Service {

    public static final int NOTICE_ID = 7031;

    static final String CHANNEL = "visitor_ring_v4";

    // Stop ringing on its own after ten minutes.
    private static final long MAX_MS = 10 * 60 * 1000L;

    // { startDelay, on, off, on, off, on, pause }  — repeated while ringing.
    private static final long[] VIBRATE = {0, 500, 160, 500, 160, 500, 900};

    private static volatile MediaPlayer player;
    private static volatile VisitorRingService active;

    // The playback stream's volume before it was raised, restored when the
    // ring stops. -1 = not touched.
    private static volatile int savedVolume = -1;

    // Which stream the ring is played on.
    private static volatile int playbackStream = AudioManager.STREAM_RING;

    /**
     * Bound to the main looper so halt can remove callbacks from any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioManager audio;

    // Extras handed straight back to IncomingVisitorActivity.
    private Intent extras = new Intent();

    private String title = "Visitor at the gate";
    private String body = "A guest is waiting";

    /**
     * stopSelf leads to onDestroy, which does the actual silencing.
     */
    private final Runnable autoStop = () -> stopSelf();

    /** Start with explicit title/body/path strings. */
    public static void start(Context ctx, String title, String body, String path) {
        Intent i = new Intent(ctx, VisitorRingService.class);
        i.putExtra("title", title);
        i.putExtra("body", body);
        i.putExtra("path", path);
        boot(ctx, i);
    }

    /**
     * Start from a data map. Every non-null entry is copied onto the intent so
     * the card has what it needs.
     */
    public static void start(Context ctx, Map<String, String> data) {
        Intent i = new Intent(ctx, VisitorRingService.class);
        if (data != null) {
            for (Map.Entry<String, String> e : data.entrySet()) {
                // Null values are skipped. Every key with a value reaches the card through
                // cardIntent.
                if (e.getValue() != null) i.putExtra(e.getKey(), e.getValue());
            }
        }
        boot(ctx, i);
    }

    static void boot(Context ctx, Intent i) {
        Context app = ctx.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            app.startForegroundService(i);
        } else {
            app.startService(i);
        }
    }

    public static void stop(Context ctx) {
        halt(ctx);
    }

    /**
     * Stop the ring immediately, then stop the service. Works even when no
     * service instance is alive.
     */
    public static void halt(Context ctx) {
        // With a live instance, vibration is cancelled and the volume restored too. Without one,
        // only the static player can be stopped.
        VisitorRingService svc = active;
        if (svc != null) {
            svc.handler.removeCallbacksAndMessages(null);
            svc.stopPlaybackNow();
        } else {
            stopPlaybackStatic();
        }
        ctx.getApplicationContext()
               .stopService(new Intent(ctx, VisitorRingService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        active = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start replaces the extras wholesale. Title and body keep their previous or default
        // values when the new intent lacks them or has them empty.
        if (intent != null) extras = new Intent(intent);
        if (intent != null) {
            String t = intent.getStringExtra("title");
            String b = intent.getStringExtra("body");
            if (t != null && !t.isEmpty()) title = t;
            if (b != null && !b.isEmpty()) body = b;
        }

        AlertMessagingService.ensureChannels(this);

        // startForeground runs before any audio work, since a service launched with
        // startForegroundService must promote itself promptly.
        Notification n = buildNotice();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTICE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTICE_ID, n);
        }

        raiseRinger();
        startSound();
        startVibrate();

        // Clear any pending timer first, so each new start restarts the ten-minute window instead
        // of stacking stops.
        handler.removeCallbacks(autoStop);
        handler.postDelayed(autoStop, MAX_MS);

        // After a process kill the service is not restarted, so it never rings again on a null
        // intent.
        return START_NOT_STICKY;
    }

    /** What the card/notification should open — the same full-screen card. */
    private Intent cardIntent() {
        Intent i = new Intent(this, IncomingVisitorActivity.class);
        i.setAction("com.milanix.phone.VISITOR_RING");
        // CLEAR_TOP / SINGLE_TOP bring an already open card to the front
        // instead of stacking another one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        if (extras != null && extras.getExtras() != null) i.putExtras(extras.getExtras());
        i.putExtra("visitor_ring", true);
        return i;
    }

    private PendingIntent actionIntent(String decision, int rc) {
        Intent i = cardIntent();
        i.putExtra("decision", decision);
        return PendingIntent.getActivity(this, rc, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotice() {
        // Distinct request codes (71, 72, 73) keep the three PendingIntents apart. They differ
        // only in extras, so with one shared code FLAG_UPDATE_CURRENT would collapse them into one
        // and every button would carry the last decision.
        PendingIntent open = PendingIntent.getActivity(this, 71, cardIntent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent deny = actionIntent("deny", 72);
        PendingIntent approve = actionIntent("approve", 73);

        // Without a visitor name, the caller shown by CallStyle falls back to the title.
        String visitor = IncomingVisitorCard.extra(extras, "visitorName");
        if (visitor.isEmpty()) visitor = title;

        Person caller = new Person.Builder()
                .setName(visitor)
                .setImportant(true)
                .build();

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentText(body)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(0xFF1A73E8)
                .setContentIntent(open)
                // Lock-screen path: launches the card over the keyguard.
                .setFullScreenIntent(open, true)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .addAction(0, "Deny", deny)
                .addAction(0, "Approve", approve);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // CallStyle: Deny / Approve become the decline / answer actions,
            // and the decision still round-trips to the card.
            b.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, deny, approve));
        } else {
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }
        return b.build();
    }

    private void raiseRinger() {
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        try {
            // Ring on the ringer stream in normal mode, otherwise on the alarm
            // stream.
            playbackStream = (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                    ? AudioManager.STREAM_RING
                    : AudioManager.STREAM_ALARM;

            // Only the first start captures the volume, so a repeated start command does not
            // overwrite the original with the already raised maximum; restoreRinger resets it to
            // -1 afterwards.
            if (savedVolume < 0) savedVolume = audio.getStreamVolume(playbackStream);
            int max = audio.getStreamMaxVolume(playbackStream);
            if (max > 0) {
                audio.setStreamVolume(playbackStream, max, 0);
            }
            // The null listener here is matched by abandonAudioFocus(null) in restoreRinger.
            audio.requestAudioFocus(null, playbackStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } catch (Exception ignored) {
        }
    }

    private void startSound() {
        // A repeated start would otherwise leave the previous looping player running alongside the
        // new one.
        stopPlaybackStatic();
        try {
            MediaPlayer mp = new MediaPlayer();
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(playbackStream == AudioManager.STREAM_ALARM
                                    ? AudioAttributes.USAGE_ALARM
                                    : AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(playbackStream)
                    .build();
            mp.setAudioAttributes(attrs);
            mp.setDataSource(this, Uri.parse(
                    "android.resource://" + getPackageName() + "/" + R.raw.visitor_ring));
            mp.setLooping(true);
            mp.setVolume(1f, 1f);
            mp.prepare();
            mp.start();
            player = mp;
        } catch (Exception e) {
            stopPlaybackStatic();
        }
    }

    private void startVibrate() {
        Vibrator v = vibrator();
        if (v == null || !v.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Index 0: repeat the effect until the service stops.
            v.vibrate(VibrationEffect.createWaveform(VIBRATE, 0));
        } else {
            // Repeat index 0 loops from the start delay, giving a 2720 ms cycle (0 + 500 + 160 +
            // 500 + 160 + 500 + 900).
            v.vibrate(VIBRATE, 0);
        }
    }

    private Vibrator vibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
            return vm == null ? null : vm.getDefaultVibrator();
        }
        return (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    private void stopPlaybackNow() {
        Vibrator v = vibrator();
        if (v != null) v.cancel();
        stopPlaybackStatic();
        restoreRinger();
    }

    /** Stop whichever player we own — safe to call with no service alive. */
    private static void stopPlaybackStatic() {
        MediaPlayer mp = player;
        // The field is cleared before stop and release so a later call finds null and returns.
        player = null;
        release(mp);
    }

    /** Stops and releases a player; shared with DutyAlarmService. */
    static void release(MediaPlayer mp) {
        if (mp == null) return;
        // Each step has its own try, so a failing stop still releases.
        try {
            mp.stop();
        } catch (Exception ignored) {
        }
        try {
            mp.release();
        } catch (Exception ignored) {
        }
    }

    private void restoreRinger() {
        if (audio == null) return;
        try {
            audio.abandonAudioFocus(null);
            if (savedVolume >= 0) {
                audio.setStreamVolume(playbackStream, savedVolume, 0);
            }
        } catch (Exception ignored) {
        }
        // Reset even when restoring throws, so the next start captures a fresh volume.
        savedVolume = -1;
    }

    @Override
    public void onDestroy() {
        // Pending auto-stop callbacks are dropped before cleanup so none fires on a dead instance.
        handler.removeCallbacksAndMessages(null);
        stopPlaybackNow();
        stopForeground(true);
        // Only clear the reference if no newer instance has replaced it.
        if (active == this) active = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
