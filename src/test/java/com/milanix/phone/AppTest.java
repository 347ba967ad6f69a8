package com.milanix.phone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.CookieManager;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import phone.SocietyServers;

/** Each test runs the app in a new process on the phone of stubs/, the servers' stand-in up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void bootPhone() throws Exception {
        // Robolectric keeps the app's classes from test to test; a new process starts FcmRegistrar's
        // static state over.
        reset(FcmRegistrar.class, "lastToken", "");
        reset(FcmRegistrar.class, "lastOkAt", 0L);
        reset(FcmRegistrar.class, "inFlight", false);
        // Nor has it the cookie handler that Capacitor's bridge sets for the whole JVM.
        CookieHandler.setDefault(null);
        Phone.boot();
        app = RuntimeEnvironment.getApplication();
    }

    private static void reset(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, as the phone does, until done holds; fails after 20 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long until = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < until);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the app's worker threads of that name to end. */
    static void join(String thread) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(thread)) t.join(20_000);
    }

    /** Registers a push token with the servers under a session, then signs out of the panel. */
    static void registerDevice(String token) throws InterruptedException {
        signIn("device-owner");
        FcmRegistrar.onNewToken(token);
        waitFor(() -> SocietyServers.devices.containsKey(token));
        SessionCookies.clear(MilaNixApp.appContext());
    }

    /** Signs in to the panel: the page's session cookie lands in the WebView's jar. */
    static void signIn(String session) {
        CookieManager.getInstance().setCookie("https://gatehouse.example", "hs_access=" + session);
    }
}
