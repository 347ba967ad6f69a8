/*
 * Launches MainActivity from the launcher intent and checks the panel WebView and its hooks: the
 * page loaded, the native plugin and JavaScript interface, both alert channels, recovery from
 * error pages and a lost renderer, the notification permission prompt, and the page's calls that
 * stop alerts and clear the session. launch runs the full create, start and resume steps; idleFor
 * moves the main looper's clock so posted and delayed work runs.
 */
package com.milanix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends AppTest {
    /**
     * The panel address the activity loads at start and again after each recovery.
     */
    private static final String APP_URL = "https://gatehouse.example/m";

    private ActivityController<MainActivity> launch() {
        // Confirms the manifest makes MainActivity the launcher entry before building it from that
        // same intent.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void launcherOpensThePanel() {
        MainActivity activity = launch().get();
        WebView panel = activity.getBridge().getWebView();
        assertEquals(APP_URL, shadowOf(panel).getLastLoadedUrl());
        // VisitorRing is the plugin the page calls; MilaNixNative is the plain JavaScript
        // interface.
        assertNotNull(activity.getBridge().getPlugin("VisitorRing"));
        assertNotNull(shadowOf(panel).getJavascriptInterface("MilaNixNative"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Both channels exist after launch without any push having arrived.
        assertNotNull(nm.getNotificationChannel(VisitorRingService.CHANNEL));
        assertNotNull(nm.getNotificationChannel(DutyAlarmService.CHANNEL));
    }

    @Test
    public void deadPanelIsReloadedAtMostOncePerSecondAndAHalf() throws InterruptedException {
        ActivityController<MainActivity> controller = launch();
        WebView panel = controller.get().getBridge().getWebView();
        // Lets start-up loads and delayed checks settle, so later URLs come only from the steps
        // below.
        idleFor(5000);

        // A live page of the panel is left alone by the checks on resume.
        panel.loadUrl(APP_URL + "/visits");
        // Pausing and resuming runs the resume-time check on the current page.
        controller.pause().resume();
        idleFor(5000);
        assertEquals(APP_URL + "/visits", shadowOf(panel).getLastLoadedUrl());

        // An error page is replaced by the panel on resume.
        panel.loadUrl("chrome-error://chromewebdata/");
        controller.pause().resume();
        // 100 ms of looper time is enough for the resume check to load the panel again.
        idleFor(100);
        assertEquals(APP_URL, shadowOf(panel).getLastLoadedUrl());

        // Failing again within 1.5 s (the app's clock is the real one) is not reloaded; the check
        // after a later error is.
        panel.loadUrl("chrome-error://chromewebdata/");
        // This error follows the reload above within the 1.5 s window, so 1300 ms later the error
        // page is still the last load.
        receivedError(panel);
        idleFor(1300);
        assertEquals("chrome-error://chromewebdata/", shadowOf(panel).getLastLoadedUrl());
        // The window is measured on the real clock, so the test sleeps for real; advancing the
        // looper alone would not get past it.
        Thread.sleep(1500);
        receivedError(panel);
        idleFor(1300);
        // This error falls outside the window, so the panel is loaded again.
        assertEquals(APP_URL, shadowOf(panel).getLastLoadedUrl());
    }

    /**
     * Calls the activity's WebViewClient directly with a host-lookup failure for a main-frame
     * request of the panel.
     */
    private static void receivedError(WebView panel) {
        shadowOf(panel).getWebViewClient().onReceivedError(panel, new MainFrameRequest(), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
    }

    @Test
    public void goneRendererRecreatesTheActivity() {
        ActivityController<MainActivity> controller = launch();
        MainActivity first = controller.get();
        WebView panel = first.getBridge().getWebView();
        // Reports that the renderer crashed; returning true tells the WebView the app handled it,
        // so the process is not killed.
        boolean handled = shadowOf(panel).getWebViewClient().onRenderProcessGone(panel, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        assertTrue(handled);
        // The recreation is posted to the main looper, so it happens only once that looper runs.
        idleFor(0);
        // The controller now holds a new MainActivity instance.
        assertNotSame(first, controller.get());
    }

    @Test
    public void notificationPermissionIsAskedForUnlessGranted() {
        // With the permission not granted, the first launch asks for POST_NOTIFICATIONS within a
        // second.
        ShadowActivity asked = shadowOf(launch().get());
        idleFor(1000);
        ShadowActivity.PermissionsRequest request = asked.getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // Once granted, a second launch makes no request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowActivity granted = shadowOf(launch().get());
        idleFor(1000);
        assertNull(granted.getLastRequestedPermission());
    }

    @Test
    public void pageSignalsReachTheApp() throws Exception {
        MainActivity activity = launch().get();
        WebView panel = activity.getBridge().getWebView();
        // The interface object is fetched from the WebView and called as the page's JavaScript
        // would.
        MainActivity.VisitorJs page = (MainActivity.VisitorJs) shadowOf(panel).getJavascriptInterface("MilaNixNative");

        page.stopVisitorRing();
        assertStopped(VisitorRingService.class);

        signIn("page-session");
        SessionCookies.capture(app);
        // clearSession both empties the hs_access cookie in the WebView's jar and erases the copy
        // SessionCookies saved in its preferences.
        page.clearSession();
        assertEquals("hs_access=", android.webkit.CookieManager.getInstance().getCookie("https://gatehouse.example"));
        assertTrue(app.getSharedPreferences("milanix_session", 0).getAll().isEmpty());

        // The Capacitor plugin, called as the page's VisitorRing.stop() and stopDuty() call it.
        Object bridge = shadowOf(panel).getJavascriptInterface("androidBridge");
        // Each plugin method gets its own callback id, so the wait below matches the reply to that
        // call alone.
        String[][] calls = {{"stop", "41"}, {"stopDuty", "42"}};
        for (String[] call : calls) {
            // Only an Object is in hand, so postMessage is looked up and called by reflection with
            // the bridge's JSON message.
            bridge.getClass().getMethod("postMessage", String.class).invoke(bridge,
                    "{\"callbackId\":\"" + call[1] + "\",\"pluginId\":\"VisitorRing\",\"methodName\":\"" + call[0] + "\",\"options\":{}}");
            // The bridge replies by evaluating JavaScript in the WebView; waitFor idles the main
            // looper until that reply names this call's id.
            waitFor(() -> String.valueOf(shadowOf(panel).getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + call[1] + "\""));
            assertTrue(shadowOf(panel).getLastEvaluatedJavascript().contains("\"success\":true"));
            // stop ends the visitor ring and stopDuty ends the duty alarm.
            assertStopped(call[0].equals("stop") ? VisitorRingService.class : DutyAlarmService.class);
        }
    }

    private void assertStopped(Class<?> service) {
        assertEquals(service.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * A fixed main-frame GET for the panel with no headers, so the error is reported as the page's
     * own failure.
     */
    private static class MainFrameRequest implements WebResourceRequest {
        @Override public Uri getUrl() { return Uri.parse(APP_URL); }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    }
}
