package com.zalratra.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import backend.BackendServer;

import com.zalratra.android.utility.RequestManager;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the backend stand-in on its own port and points the app's setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {

    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(0, new File("stubs/backend-data.json"));
        System.setProperty(RequestManager.BACKEND_URL_PROPERTY, backend.baseUrl());
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.zalratra.android.lifecycle-process");
    }

    @After
    public void stopBackend() {
        System.clearProperty(RequestManager.BACKEND_URL_PROPERTY);
        backend.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The class name of the next app screen the activity started (permission requests skipped). */
    protected static String nextStartedScreen(android.app.Activity activity) {
        for (android.content.Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null) return intent.getComponent().getClassName();
        }
        return null;
    }

    /** Runs the main looper until the condition holds (Volley answers on it), at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
