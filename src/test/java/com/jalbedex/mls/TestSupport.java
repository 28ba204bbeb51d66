package com.jalbedex.mls;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

final class TestSupport {

    /** Starts each test with a fresh MLSGlobals, since the process-wide holder outlives a test. */
    static void resetGlobals() throws ReflectiveOperationException {
        Field instance = MLSGlobals.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until work on other threads (Volley, the Bluetooth socket) is done. */
    static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    static final String HOME = "https://fleet.example/app";

    /** Uniscape as the app opens it, with savedUrl as the saved address unless it is null. */
    static ActivityController<Uniscape> launchUniscape(String savedUrl) {
        if (savedUrl != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("UniscapeSettings", 0).edit()
                    .putString("oneURL", savedUrl).commit();
        }
        return Robolectric.buildActivity(Uniscape.class).setup();
    }

    /** Uniscape as it opens with a saved address. */
    static Uniscape launchUniscape() {
        return launchUniscape(HOME).get();
    }

    /** Sends a broadcast from the app and lets its receivers run. */
    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    /** The MLSApp1_1 object that Uniscape gives the page. */
    static MLSJavascriptInterface page(Uniscape uniscape) {
        return (MLSJavascriptInterface) shadowOf(uniscape.webView).getJavascriptInterface("MLSApp1_1");
    }

    /** The last of the services started so far, which are all taken off the list. */
    static Intent lastStartedService() {
        Intent last = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }
}
