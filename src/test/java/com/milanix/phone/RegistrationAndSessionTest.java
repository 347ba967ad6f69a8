/*
 * Checks push-token registration and the mirrored session cookie. A token sent before any sign-in
 * is retried on the main looper until a session appears, and the session cookie can be saved,
 * restored, read off the main thread and cleared.
 */
package com.milanix.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import phone.SocietyServers;

public class RegistrationAndSessionTest extends AppTest {
    private static final String PANEL = "https://gatehouse.example";

    @Test
    public void tokenIsRegisteredOnceTheSessionAppears() throws Exception {
        // A token this short is refused, so nothing is cached.
        FcmRegistrar.onNewToken("short-token");
        assertEquals("", FcmRegistrar.cached());

        String token = "token-push-0123456789abcdef";
        Robolectric.setupService(AlertMessagingService.class).onNewToken(token);
        // No session yet: the try fails and another is scheduled 2.5 s later.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Waits until the failed try has queued its retry with a delay on the main looper.
        waitFor(() -> main.getNextScheduledTaskTime().compareTo(Duration.ZERO) > 0);
        assertFalse(SocietyServers.devices.containsKey(token));

        signIn("s-push");
        // Moves the looper past the 2.5 s delay, so the retry runs with the new session.
        main.idleFor(Duration.ofMillis(2500));
        waitFor(() -> SocietyServers.devices.containsKey(token));
        // The servers store the device under the session that registered it.
        assertEquals("s-push", SocietyServers.devices.get(token));
    }

    @Test
    public void sessionIsMirroredRestoredReadAndCleared() throws Exception {
        CookieManager jar = CookieManager.getInstance();
        signIn("s-1");
        SessionCookies.capture(app);
        // With the WebView's jar emptied, restore puts the saved value back.
        jar.removeAllCookies(null);
        SessionCookies.restore(app);
        assertEquals("hs_access=s-1", jar.getCookie(PANEL));

        // A live session is never overwritten by the saved one.
        signIn("s-2");
        SessionCookies.restore(app);
        assertEquals("hs_access=s-2", jar.getCookie(PANEL));

        AtomicReference<String> header = new AtomicReference<>();
        // read runs on a worker thread while waitFor keeps the main looper turning, and returns
        // the value for the Cookie header.
        new Thread(() -> header.set(SessionCookies.read(app))).start();
        waitFor(() -> header.get() != null);
        assertEquals("hs_access=s-2", header.get());

        // clear leaves an empty hs_access cookie and removes the saved copy, so a later restore
        // has nothing to put back.
        SessionCookies.clear(app);
        assertEquals("hs_access=", jar.getCookie(PANEL));
        jar.removeAllCookies(null);
        SessionCookies.restore(app);
        assertNull(jar.getCookie(PANEL));
    }
}
