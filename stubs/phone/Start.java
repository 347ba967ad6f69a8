// The start command (see README): the phone that Robolectric runs sends the launcher intent to the
// app and prints what the app shows. Run as `mvn -q test -Dtest=Start`.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Boots the phone first, finds the launcher activity by its class name, runs it through setup(),
 * then reports the bridge's loaded URL, VisitorRing plugin and notification channels.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Phone.boot();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        BridgeActivity activity = (BridgeActivity) Robolectric.buildActivity(main, launcher).setup().get();

        System.out.println("Launcher intent opened " + main.getName());
        System.out.println("The panel loads " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("Capacitor plugin VisitorRing registered: " + (activity.getBridge().getPlugin("VisitorRing") != null));
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Notification channel " + channel.getId() + ": " + channel.getName());
        }
    }
}
