/*
 * Checks that the app's launch calls reach the backend server that BackendTestBase starts. It runs
 * the version check twice, first with the stored options and then after raising the minimum
 * Android version, and then fetches the maintenance window after editing its title. Each call
 * answers through a callback that puts the data or the error into an AtomicReference. The test
 * then polls that reference with waitFor, so it must be reset to null before a repeat call.
 */
package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalratra.android.model.AppLaunchManager;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.MaintenanceManager;
import com.zalratra.android.model.PlanCollection;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

/** The app's start-up calls reach the backend stand-in through the setting. */
public class BackendSettingTest extends BackendTestBase {

    /**
     * Stores the error when there is one, else the data, so null means no answer yet. An answer
     * whose data and error are both null leaves it null, and waitFor gives up after ten seconds
     * before the assertion fails.
     */
    private static ResultCallback into(AtomicReference<Object> result) {
        return new ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object data, ErrorInfo error) {
                result.set(error != null ? error : data);
            }
        };
    }

    @Test
    public void launchOptionsAndMaintenanceWindowComeFromTheStandIn() throws Exception {
        AtomicReference<Object> update = new AtomicReference<>();
        AppLaunchManager.checkLatestVersion(UserAccount.getInstance(), new HashMap<String, String>(), into(update));
        waitFor(() -> update.get() != null);
        // With the options as loaded, the check answers FALSE, and the programme list has been
        // filled along the way.
        assertEquals(Boolean.FALSE, update.get());
        assertFalse(PlanCollection.plans.isEmpty());

        // a minimum version above the app's 1.0.0 asks for an update
        backend.data.getJSONObject("options").put("androidversion_cl3", "1.2.0");
        // Cleared so that waitFor waits for the second answer instead of passing at once on the
        // first one.
        update.set(null);
        AppLaunchManager.checkLatestVersion(UserAccount.getInstance(), new HashMap<String, String>(), into(update));
        waitFor(() -> update.get() != null);
        assertEquals(Boolean.TRUE, update.get());

        JSONObject window = backend.data.getJSONObject("maintenance");
        window.put("title", "Planned upgrade");
        AtomicReference<Object> maintenance = new AtomicReference<>();
        MaintenanceManager.fetchMaintenance(new HashMap<String, String>(), into(maintenance));
        waitFor(() -> maintenance.get() != null);
        // On success the callback's data is a MaintenanceManager, while the window's fields are
        // read from its static members.
        assertTrue(maintenance.get() instanceof MaintenanceManager);
        assertEquals("Planned upgrade", MaintenanceManager.title);
        // The stored window's end lies in the past.
        assertTrue(MaintenanceManager.endDate.getTime() < System.currentTimeMillis());
    }
}
