/*
 * Hosts the web panel in the bridge's WebView and keeps it usable: it spots error pages and dead
 * renderers, reloads the panel URL, and attaches a JavaScript interface that lets the page stop
 * the ring and clear the session. onCreate sets up channels, listeners and push registration.
 * onResume raises the foreground flag, saves cookies, resumes the WebView and schedules dead-page
 * checks, and onPause undoes these. All delayed work runs on one main-thread Handler.
 */
package com.milanix.phone;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    private static final String APP_HOST = "gatehouse.example";
    private static final String APP_URL = "https://gatehouse.example/m";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wall-clock time of the last reload attempt; zero lets the first broken page reload at once.
     */
    private long lastRecoverAt = 0;

    /**
     * Links the permission answer in onRequestPermissionsResult to requestNotifyPermission.
     */
    private static final int NOTIFY_PERM = 2401;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge.
        registerPlugin(VisitorRingPlugin.class);
        super.onCreate(savedInstanceState);
        AlertMessagingService.ensureChannels(this);
        protectWebView();
        listenForDeadPages();
        handler.postDelayed(() -> requestNotifyPermission(), 700);
        // Register the device for server push, and once more a little later.
        handler.postDelayed(() -> FcmRegistrar.refresh(this), 1200);
        handler.postDelayed(() -> FcmRegistrar.refresh(this), 4000);

        // JS bridge so the page can stop the visitor ring and clear the session.
        attachNativeBridge();
        // The second call runs on a later main-loop pass; either call does nothing while the
        // WebView is null.
        handler.post(this::attachNativeBridge);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls see the newest launch extras instead of the first.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        MilaNixApp.inForeground = true;
        super.onResume();
        // Saves the live session cookie, or drops the saved copy when the jar holds no session.
        SessionCookies.capture(this);
        WebView wv = webView();
        if (wv != null) {
            wv.onResume();
            wv.resumeTimers();
        }
        // Pending checks are cleared first so repeated resumes do not stack them; four checks
        // follow at 0, 800, 2000 and 4500 ms.
        handler.removeCallbacks(watchDeadPage);
        handler.post(watchDeadPage);
        handler.postDelayed(watchDeadPage, 800);
        handler.postDelayed(watchDeadPage, 2000);
        handler.postDelayed(watchDeadPage, 4500);
        handler.postDelayed(() -> FcmRegistrar.refresh(this), 800);
        handler.postDelayed(() -> FcmRegistrar.refresh(this), 3500);
        attachNativeBridge();
    }

    @Override
    public void onPause() {
        MilaNixApp.inForeground = false;
        SessionCookies.capture(this);
        // Cancelled so no check reloads the page while the activity is paused.
        handler.removeCallbacks(watchDeadPage);
        WebView wv = webView();
        if (wv != null) wv.onPause();
        super.onPause();
    }

    private void protectWebView() {
        WebView wv = webView();
        if (wv != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The false flag keeps the important priority even while the app is not visible.
            wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        }
    }

    private void listenForDeadPages() {
        if (getBridge() == null) return;
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onReceivedError(WebView view) {
                handler.removeCallbacks(watchDeadPage);
                // Each error restarts the wait, so one check runs 1.2 s after the latest error.
                handler.postDelayed(watchDeadPage, 1200);
            }
            @Override
            public void onPageStarted(WebView view) {
                attachNativeBridge();
            }
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // The activity is rebuilt with a new WebView, and returning true keeps the system
                // from ending the app process.
                recreate();
                return true;
            }
        });
    }
    private void recover(WebView wv) {
        long now = System.currentTimeMillis();
        // Calls within 1.5 s of the last attempt are dropped; the time is stamped before the null
        // check, so a null WebView also uses up the window.
        if (now - lastRecoverAt < 1500) return;
        lastRecoverAt = now;
        if (wv == null) return;
        // Always loads the fixed panel URL, not the page that failed.
        wv.post(() -> wv.loadUrl(APP_URL));
    }
    private WebView webView() {
        return getBridge() != null ? getBridge().getWebView() : null;
    }
    private final Runnable watchDeadPage = () -> {
        WebView wv = webView();
        if (wv == null) return;
        if (isBroken(wv)) recover(wv);
    };

    /**
     * On the panel host, the local host or the offline page, only an error-page title counts as
     * broken; anywhere else, an empty, browser-error, blank or data URL also counts. Example:
     * about:blank returns true with any title, while the panel URL with any other title returns
     * false.
     */
    private boolean isBroken(WebView wv) {
        String url = wv.getUrl() == null ? "" : wv.getUrl().toLowerCase();
        String title = wv.getTitle() == null ? "" : wv.getTitle().toLowerCase();
        boolean onPanel = url.contains(APP_HOST) || url.startsWith("https://localhost/") || url.contains("offline.html");
        if (onPanel) {
            return title.contains("couldn't load")
                || title.contains("could not load")
                || title.contains("webpage not available")
                || title.contains("web page not available");
        }
        return url.isEmpty()
            || url.startsWith("chrome-error://")
            || url.startsWith("chromewebdata")
            || url.contains("chromewebdata")
            || url.startsWith("about:blank")
            || url.startsWith("data:")
            || title.contains("couldn't load")
            || title.contains("could not load")
            || title.contains("webpage not available");
    }

    private void requestNotifyPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            // Already allowed — register now.
            FcmRegistrar.refresh(this);
            return;
        }
        // The answer arrives in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY_PERM);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFY_PERM) {
            // Registration runs whether the permission was granted or denied.
            FcmRegistrar.refresh(this);
        }
    }

    /** Page → app signals (stop the visitor ring, clear the session). */
    private void attachNativeBridge() {
        WebView wv = webView();
        if (wv == null) return;
        // Page script calls this interface by the name "MilaNixNative".
        wv.addJavascriptInterface(new VisitorJs(), "MilaNixNative");
    }

    @SuppressWarnings("unused")
    public class VisitorJs {
        @JavascriptInterface
        public void stopVisitorRing() {
            VisitorRingService.halt(getApplicationContext());
        }

        @JavascriptInterface
        public void clearSession() {
            SessionCookies.clear(getApplicationContext());
        }
    }
}
