/*
 * Drives the e-claim submit flow against the test backend and checks what the backend stored.
 * openForm signs a member in, switches MainActivity to the claims tab and builds the add screen
 * from the intent its menu records. fillForm then completes the form through the benefit and
 * diagnosis picker screens. Each test attaches a receipt, presses Next and Submit, and checks the
 * resulting alert and the stored JSON, or checks the refusal messages in the order the form raises
 * them. The tab controller is kept in a field so the first test can pause and resume the same
 * activity and read its list again.
 */
package com.zalratra.android;

import static com.zalratra.android.EclaimTest.assertReadable;
import static com.zalratra.android.EclaimTest.attachReceipt;
import static com.zalratra.android.EclaimTest.latestAlertMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zalratra.android.activity.AddEclaimActivity;
import com.zalratra.android.activity.DiagnosisActivity;
import com.zalratra.android.activity.EclaimBenefitActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.model.CodeName;
import com.zalratra.android.model.EClaim;
import com.zalratra.android.model.ProgramItem;

import java.util.Base64;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Submitting an e-claim: the tab's "+", the form with its pickers and receipt, verify and submit. */
public class EclaimSubmitTest extends BackendTestBase {

    /**
     * Set by openForm and used only by the first test, which pauses and resumes this same
     * MainActivity so the claims list is fetched again after the submit; it stays null until
     * openForm runs.
     */
    private ActivityController<MainActivity> tab;

    /** The claims the eClaims tab lists. */
    private static String transactionNos(MainActivity activity) {
        // Throws a NullPointerException if the fragment tagged EClaimFragment or its view does not
        // exist yet, which is why callers settle before reading the list.
        ListView list = activity.getSupportFragmentManager().findFragmentByTag("EClaimFragment").getView().findViewById(R.id.listView_eclaim_list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Rows that are not EClaim objects are skipped, so the result is only transaction
            // numbers joined by single spaces, such as "10006 10003"; an empty list gives an empty
            // string.
            if (item instanceof EClaim) s.append(((EClaim) item).transactionNo).append(' ');
        }
        return s.toString().trim();
    }

    /** Alex's eClaims tab, its "+" → the submit form, its claimants and options loaded. */
    private AddEclaimActivity openForm() throws Exception {
        signIn("S1234567A");
        tab = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = tab.get();
        // Index 3 of the shared static pager is the claims tab; switching without animation and
        // then settling lets the tab fetch its claims before the menu is used.
        MainActivity.viewPager.setCurrentItem(3, false);
        settle();
        shadowOf(main).clickMenuItem(R.id.action_add);
        // Clicking the menu item only records an intent, so the add screen is built here from that
        // intent and settled so its claimants and options are loaded.
        AddEclaimActivity add = Robolectric.buildActivity(AddEclaimActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return add;
    }

    /** Opens the list screen the form started, taps the row that matches and hands its answer back. */
    private static void pick(AddEclaimActivity add, Class<? extends Activity> screen, Predicate<Object> row) {
        // Takes the intent the form recorded when one of its fields was tapped, so pick must run
        // right after that tap and before anything else starts a screen.
        Intent started = shadowOf(add).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(screen, started).setup().get();
        // The always-true predicate takes the first ListView in the picker's window.
        ListView list = find(picker.getWindow().getDecorView(), ListView.class, v -> true);
        for (int i = 0; i < list.getCount(); i++) {
            // Every matching row is clicked, so the predicate should match exactly one row; each
            // click passes a view built by the adapter for that position.
            if (row.test(list.getItemAtPosition(i))) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        // Passes the picker's result code and intent back to the form, which is how the chosen
        // benefit or diagnosis reaches the form's fields.
        shadowOf(add).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Fills the form: GP, fever, receipt no., 107.00 with 7.00 GST. */
    private static View fillForm(AddEclaimActivity add) {
        View form = add.findViewById(R.id.fragment_container);
        form.findViewById(R.id.tvBenefit).performClick();
        // The instanceof guard skips rows in the benefit list that are not ProgramItem objects.
        // The diagnosis predicate casts directly, so every row there must be a CodeName.
        pick(add, EclaimBenefitActivity.class, o -> o instanceof ProgramItem && ((ProgramItem) o).id.equals("B01"));
        form.findViewById(R.id.tvDiagnosis).performClick();
        pick(add, DiagnosisActivity.class, o -> ((CodeName) o).code.equals("R50"));
        ((EditText) form.findViewById(R.id.etProviderName)).setText("Example Family Clinic");
        ((EditText) form.findViewById(R.id.etReceiptNo)).setText("INV-90001");
        ((EditText) form.findViewById(R.id.etAmount)).setText("107");
        // GST "yes" is tapped before the GST amount is typed. With an amount of 107 and GST of 7,
        // GST stays below the amount, so the GST check in the third test is not triggered here.
        form.findViewById(R.id.btn_gst_yes).performClick();
        ((EditText) form.findViewById(R.id.etGstAmount)).setText("7");
        return form;
    }

    @Test
    public void submitAClaimWithAReceiptAndItAppearsInTheHistory() throws Exception {
        AddEclaimActivity add = openForm();
        // Overwrites fillForm's provider name with one containing an accented letter, so the
        // stored "pn" shows the character arrived intact.
        View form = fillForm(add);
        ((EditText) form.findViewById(R.id.etProviderName)).setText("Klinik Café");
        // A receipt must be attached before Next; the third test shows that Next without one is
        // refused.
        attachReceipt(add, form.findViewById(R.id.btAttach));
        form.findViewById(R.id.btNext).performClick();
        // Runs queued main-thread work so the screen Next shows, with its submit button, is in
        // place before that button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        add.findViewById(R.id.btSubmit).performClick();
        settle();
        assertTrue(latestAlertMessage().startsWith("Your submission is successful."));

        JSONArray claims = backend.data.getJSONArray("eclaims");
        // The newest stored claim is taken to be the one just submitted, so claims already seeded
        // in the backend do not affect the checks.
        JSONObject claim = claims.getJSONObject(claims.length() - 1);
        assertEquals("Klinik Café", claim.getString("pn"));
        assertEquals("B01", claim.getString("bid"));
        assertEquals("R50", claim.getString("dc"));
        assertEquals(107.0, claim.getDouble("amt"), 0.001);
        assertEquals(7.0, claim.getDouble("gst"), 0.001);
        JSONObject receipt = claim.getJSONArray("attachments").getJSONObject(0);
        // The attachment must have type 200 and a .jpg original name, and its base64 data must
        // decode to bytes starting with these two values.
        assertEquals("200", receipt.getString("type"));
        assertTrue(receipt.getString("original_filename").endsWith(".jpg"));
        byte[] data = Base64.getDecoder().decode(receipt.getString("data"));
        assertEquals((byte) 0xFF, data[0]);
        assertEquals((byte) 0xD8, data[1]);

        tab.pause().resume();
        settle();
        // The new claim's tx must be the first entry in the list, followed by a space because
        // transactionNos separates entries with spaces.
        assertTrue(transactionNos(tab.get()).startsWith(claim.getString("tx") + " "));
    }

    @Test
    public void submitRefusedThenRetriedSendsTheReceiptOnce() throws Exception {
        AddEclaimActivity add = openForm();
        View form = fillForm(add);
        attachReceipt(add, form.findViewById(R.id.btAttach));
        form.findViewById(R.id.btNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Changing the member's stored eClaims password makes the backend refuse the first submit;
        // restoring the password before the second press lets the retry succeed.
        backend.member("S1234567A").put("eclaimPassword", "Changed#2024");
        add.findViewById(R.id.btSubmit).performClick();
        settle();
        backend.member("S1234567A").put("eclaimPassword", "Claims#2024");
        add.findViewById(R.id.btSubmit).performClick();
        settle();
        assertTrue(latestAlertMessage().startsWith("Your submission is successful."));

        JSONArray claims = backend.data.getJSONArray("eclaims");
        // Exactly one attachment on the stored claim shows the refused attempt left no receipt
        // behind that the retry then added again.
        assertEquals(1, claims.getJSONObject(claims.length() - 1).getJSONArray("attachments").length());
    }

    @Test
    public void formWithoutABenefitDiagnosisReceiptOrWithGstAboveTheAmountIsRefused() throws Exception {
        AddEclaimActivity add = openForm();
        View form = add.findViewById(R.id.fragment_container);
        // Next on an empty form stops at the benefit check; once a benefit is picked it stops at
        // the diagnosis check, which shows the order of the first two checks.
        form.findViewById(R.id.btNext).performClick();
        assertEquals("Please choose benefit.", latestAlertMessage());
        form.findViewById(R.id.tvBenefit).performClick();
        pick(add, EclaimBenefitActivity.class, o -> o instanceof ProgramItem && ((ProgramItem) o).id.equals("B01"));
        form.findViewById(R.id.btNext).performClick();
        assertEquals("Please choose diagnosis.", latestAlertMessage());
        assertReadable(form.findViewById(R.id.spCurrency));

        // fillForm picks the benefit again and fills everything except the receipt, so the next
        // refusal comes from the missing document.
        fillForm(add);
        form.findViewById(R.id.btNext).performClick();
        assertTrue(latestAlertMessage().startsWith("You have not uploaded any document."));

        ((EditText) form.findViewById(R.id.etGstAmount)).setText("120");
        form.findViewById(R.id.btNext).performClick();
        assertTrue(latestAlertMessage().startsWith("It seems you've entered a GST amount equal to or greater than the amount."));
    }
}
