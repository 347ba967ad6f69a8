// Stand-in for the phone's own parts that Robolectric does not bring: a locked screen, an installed
// WebView package, the start-up of the app's content providers (FirebaseInitProvider), a media player
// that plays any sound, and the society's servers reachable by name (SocietyServers).
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.pm.PackageInfo;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

public final class Phone {
    private Phone() {}

    /** Readies the phone for the app's process that Robolectric has just started. */
    public static void boot() throws Exception {
        // Locked, as when a visitor rings: the cards ask the keyguard to let them through.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A new process has no FirebaseApp yet; its provider makes one, as on a phone.
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.milanix.phone.firebaseinitprovider");
        // Any sound plays, for an hour: Robolectric's player spins on a looping short one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        SocietyServers.start();
    }
}
