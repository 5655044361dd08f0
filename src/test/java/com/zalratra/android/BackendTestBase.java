package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import backend.BackendServer;

import com.zalratra.android.model.AppLaunchManager;
import com.zalratra.android.model.AreaCodeManager;
import com.zalratra.android.model.ClinicPrefs;
import com.zalratra.android.model.ClinicTypeSettings;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.InsuranceProgram;
import com.zalratra.android.model.LocationManager;
import com.zalratra.android.model.MessageCollection;
import com.zalratra.android.model.PlanCollection;
import com.zalratra.android.model.RatingCollection;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.MHCEncrypter;
import com.zalratra.android.utility.RequestManager;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Starts the backend stand-in on its own port and points the app's setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {

    protected BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendServer.start(0, new File("stubs/backend-data.json"));
        System.setProperty(RequestManager.BACKEND_URL_PROPERTY, backend.baseUrl());
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.zalratra.android.lifecycle-process");
        // a new process: the app's singletons outlive a test inside Robolectric's sandbox
        for (Class<?> singleton : new Class<?>[] {ClinicPrefs.class, MessageCollection.class, LocationManager.class,
                ClinicTypeSettings.class, AreaCodeManager.class, RatingCollection.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        // FileProvider keeps its roots, which lie in each test's own folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        UserAccount.clearStored();
    }

    @After
    public void stopBackend() {
        System.clearProperty(RequestManager.BACKEND_URL_PROPERTY);
        backend.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Test setup for the jobs that need a signed-in member: the programmes from the app launch, a
     * session token from the stand-in and the account stored as the login screens store it.
     */
    protected UserAccount signIn(String nric) throws Exception {
        java.util.concurrent.atomic.AtomicBoolean loaded = new java.util.concurrent.atomic.AtomicBoolean();
        AppLaunchManager.checkLatestVersion(UserAccount.getInstance(), new java.util.HashMap<String, String>(), new ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                loaded.set(true);
            }
        });
        waitFor(loaded::get);
        JSONObject member = backend.member(nric);
        UserAccount user = UserAccount.getInstance();
        for (InsuranceProgram plan : PlanCollection.plans) {
            if (plan.id == member.getInt("programId")) user.program = plan;
        }
        user.nric = nric;
        user.name = member.optString("name");
        user.email = member.optString("email");
        user.contact = member.optString("contactNo");
        user.countryCode = member.optString("countryCode");
        user.companyCode = member.optString("companyCode");
        user.company = member.optString("companyName");
        user.dependant = member.optBoolean("isDependant");
        user.employeeNric = member.optString("employeeNric");
        user.allowChat = member.optString("allowChat", "N");
        user.newFlow = user.program.newFlow;
        user.contactVerified = true;
        String password = member.isNull("eclaimPassword") ? member.optString("password") : member.getString("eclaimPassword");
        user.password = MHCEncrypter.encrypt(password);
        user.accessToken = backend.issueToken(member);
        user.loggedIn = true;
        user.firstTime = false;
        user.saveAndReset();
        return UserAccount.getInstance();
    }

    /** The code of the last OTP the stand-in sent, as printed in its log. */
    protected String lastOtp() {
        String otp = null;
        for (String line : backend.log) {
            if (line.startsWith("OTP for ")) otp = line.substring(line.lastIndexOf(": ") + 2);
        }
        return otp;
    }

    /** The class name of the next app screen the activity started (permission requests skipped). */
    protected static String nextStartedScreen(android.app.Activity activity) {
        for (android.content.Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null) return intent.getComponent().getClassName();
        }
        return null;
    }

    /** Runs the main looper until the app's requests have all been answered, and those they led to. */
    protected static void settle() throws InterruptedException {
        for (int round = 0; round < 5; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            waitFor(() -> RequestManager.pendingRequests <= 0);
            if (RequestManager.pendingRequests <= 0) return;
        }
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

    /** The screen's shown segments stand in one row, each with room, and its list below has more room than they take. */
    protected static void assertSegmentsInOneRowAboveTheList(View screen, int listId) {
        RadioGroup segments = find(screen, RadioGroup.class, View::isShown);
        for (int i = 0; i < segments.getChildCount(); i++) {
            View button = segments.getChildAt(i);
            assertTrue(button.getWidth() > 0);
            assertEquals(segments.getChildAt(0).getTop(), button.getTop());
        }
        assertTrue(screen.findViewById(listId).getHeight() > segments.getHeight());
    }

    /** The first view of the tree, depth first, of this type that passes the test; null when none does. */
    protected static <T extends View> T find(View view, Class<T> type, Predicate<T> test) {
        if (type.isInstance(view) && test.test(type.cast(view))) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return null;
    }
}
