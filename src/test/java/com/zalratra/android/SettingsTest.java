/*
 * Robolectric tests of the Settings tab and the screens it opens: change password, contact and
 * email, clearing the cache, logging out, and Contact Us. openSettings() signs a member in,
 * launches MainActivity, selects tab 4 and returns the settings list, and the controller field
 * keeps that launch so a test can pause and resume it. Rows are read by joining all their TextView
 * texts and clicked by position, and each started screen is built from the intent the previous
 * screen queued. Dialogs are read and confirmed through Robolectric's latest-dialog shadow, which
 * covers both the platform and the androidx AlertDialog.
 */
package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.zalratra.android.activity.ChangeContactActivity;
import com.zalratra.android.activity.ChangeEmailActivity;
import com.zalratra.android.activity.ChangePasswordActivity;
import com.zalratra.android.activity.ContactUsDetailsActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.VerifyOtpActivity;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.MHCEncrypter;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings, change password, contact and email, clear cache, logout, contact us. */
public class SettingsTest extends BackendTestBase {

    /**
     * The member most tests sign in as. The Settings rows show this value masked.
     */
    private static final String PRIYA = "S7654321A";

    /**
     * Set by openSettings(). Tests that pause and resume use it so the same MainActivity refreshes
     * its rows.
     */
    private ActivityController<MainActivity> controller;

    /** The member signed in (the login answer's allowLogin "Y"), the tabs on the Settings tab. */
    private ListView openSettings(MainActivity[] activity, String nric) throws Exception {
        // allowLogin is saved before launch, so MainActivity starts the way it does for a member
        // the login answer allowed in.
        UserAccount user = signIn(nric);
        user.allowLogin = "Y";
        user.save();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity[0] = controller.get();
        settle();
        TabLayout tabs = activity[0].findViewById(R.id.sliding_tabs);
        // Tab 4 holds Settings. Idling the main looper lets the tab switch finish before the list
        // is looked up.
        tabs.getTabAt(4).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity[0].findViewById(R.id.listView_settings);
    }

    private static String rowText(ListView list, int position) {
        StringBuilder text = new StringBuilder();
        collect(list.getAdapter().getView(position, null, list), text);
        return text.toString();
    }

    /**
     * Walks depth-first: a view's own text comes before its children's, and each text is followed
     * by '|', so a row reads like label|value|.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /**
     * The id passed is the position itself, not the adapter's id. settle() runs after the click,
     * so anything the click starts is done before the caller goes on.
     */
    private static void click(ListView list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** The message of the dialog showing last (app or androidx AlertDialog, or an error fragment's). */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /**
     * The short name AlertDialog refers to the androidx.appcompat one, so the first branch handles
     * it and the else casts to the platform class. Any other Dialog makes that cast fail.
     */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Asserts that the queued intent targets the expected class, then builds and sets up that
     * screen from it. A null intent fails with a NullPointerException.
     */
    private <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void settingsShowMaskedNricAndEmail() throws Exception {
        ListView list = openSettings(new MainActivity[1], PRIYA);
        // Row 3 shows the NRIC masked down to its last five characters, row 6 the email, and row 7
        // the number with its country code.
        assertTrue(rowText(list, 3), rowText(list, 3).contains("****4321A"));
        assertTrue(rowText(list, 6), rowText(list, 6).contains("priya.nair@mail.example"));
        assertTrue(rowText(list, 7), rowText(list, 7).contains("(65) 98765432"));
    }

    @Test
    public void changePasswordKeepsItsRulesAndTheNextLoginNeedsTheNewOne() throws Exception {
        MainActivity[] main = new MainActivity[1];
        ListView list = openSettings(main, PRIYA);
        // Row 8 opens Change Password.
        click(list, 8);
        ChangePasswordActivity screen = started(main[0], ChangePasswordActivity.class);
        EditText old = screen.findViewById(R.id.etOldPassword);
        EditText fresh = screen.findViewById(R.id.etNewPassword);
        EditText again = screen.findViewById(R.id.etReenterPassword);

        // A wrong current password is turned down by the backend, so settle() is needed before the
        // error dialog appears.
        old.setText("Wrong#123");
        fresh.setText("Better#456");
        again.setText("Better#456");
        screen.findViewById(R.id.btChangePassword).performClick();
        settle();
        assertEquals("The current password is incorrect.", dialogMessage());

        old.setText("Welcome#123");
        // Ab#123 has six characters, below the minimum of eight the message names. The dialog is
        // read without a settle() call.
        fresh.setText("Ab#123");
        again.setText("Ab#123");
        screen.findViewById(R.id.btChangePassword).performClick();
        assertEquals("Passwords is not strong (Min-8). Please re-enter.", dialogMessage());

        fresh.setText("Better#456");
        again.setText("Better#456");
        screen.findViewById(R.id.btChangePassword).performClick();
        settle();
        assertEquals("Your password has been successfully changed.", dialogMessage());
        confirm();

        // login() returns the ErrorInfo: the old password now gets code 401, and the new one gets
        // null, meaning no error.
        assertEquals(401, login("Welcome#123").code);
        assertNull(login("Better#456"));
        // the app holds the new one: the next change passes the eClaims check, the next start re-logs in
        click(list, 8);
        started(main[0], ChangePasswordActivity.class);
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(null, nextStartedScreen(next));
    }

    @Test
    public void oldFlowMemberChangesTheEclaimsPasswordTwiceThenOpensEclaims() throws Exception {
        MainActivity[] main = new MainActivity[1];
        ListView list = openSettings(main, "S1234567A");
        // Each pass changes from passwords[i-1] to passwords[i], so two changes run: Claims#2024
        // to Better#456, then Better#456 to Newest#789.
        String[] passwords = {"Claims#2024", "Better#456", "Newest#789"};
        for (int i = 1; i < passwords.length; i++) {
            click(list, 8);
            ChangePasswordActivity screen = started(main[0], ChangePasswordActivity.class);
            ((EditText) screen.findViewById(R.id.etOldPassword)).setText(passwords[i - 1]);
            ((EditText) screen.findViewById(R.id.etNewPassword)).setText(passwords[i]);
            ((EditText) screen.findViewById(R.id.etReenterPassword)).setText(passwords[i]);
            screen.findViewById(R.id.btChangePassword).performClick();
            settle();
            assertEquals("Your password has been successfully changed.", dialogMessage());
            confirm();
        }
        // the eClaims tab signs in on the newest one: the claims show, with no set-password screen
        MainActivity.viewPager.setCurrentItem(3, false);
        settle();
        assertEquals(null, EclaimTest.child(main[0], "EclaimSetPasswordFragment"));
        assertTrue(EclaimTest.claimList(main[0]).getCount() > 0);
    }

    /**
     * Logs in through a new UserAccount with the encrypted password and waits for the callback. It
     * returns the error, which is null on success.
     */
    private ErrorInfo login(String password) throws Exception {
        JSONObject params = new JSONObject().put("email", "priya.nair@mail.example").put("programId", 2)
                .put("isDependant", false).put("password", MHCEncrypter.encrypt(password));
        AtomicReference<ErrorInfo> answer = new AtomicReference<>();
        // done is kept apart from answer because a successful login sets answer to null, and null
        // alone cannot tell a finished call from a pending one.
        boolean[] done = new boolean[1];
        new UserAccount().login(params, new ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                answer.set(error);
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        return answer.get();
    }

    @Test
    public void changeContactWithTheTextedOtp() throws Exception {
        MainActivity[] main = new MainActivity[1];
        ListView list = openSettings(main, PRIYA);
        // Row 7 opens Change Contact. Submitting a new number makes the backend log the OTP text
        // and starts VerifyOtpActivity.
        click(list, 7);
        ChangeContactActivity change = started(main[0], ChangeContactActivity.class);
        settle();
        ((EditText) change.findViewById(R.id.etContactNo)).setText("91112222");
        change.findViewById(R.id.btSubmit).performClick();
        settle();

        VerifyOtpActivity verify = started(change, VerifyOtpActivity.class);
        // The last log line is the OTP message, and its last four characters are the code: a
        // message ending in 1234 gives 1234.
        String sent = backend.log.get(backend.log.size() - 1);
        assertTrue(sent, sent.startsWith("OTP for +65 91112222"));
        typeOtp(verify, sent.substring(sent.length() - 4));
        assertEquals("Update Contact Successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Resuming refreshes the rows, so row 7 now shows the new number.
        controller.pause().resume();
        assertTrue(rowText(list, 7), rowText(list, 7).contains("(65) 91112222"));
        assertEquals("91112222", backend.member(PRIYA).getString("contactNo"));
    }

    @Test
    public void homeVerifyContactWithTheTextedOtp() throws Exception {
        // The contact is marked unverified both in the saved account and on the backend, so Home
        // shows the verify prompt.
        signIn(PRIYA).contactVerified = false;
        UserAccount.getInstance().save();
        backend.member(PRIYA).put("contactVerified", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        main.findViewById(R.id.textViewVerify2FA).performClick();
        ChangeContactActivity change = started(main, ChangeContactActivity.class);
        settle();
        assertEquals("Verify Contact", change.getTitle().toString());
        // In verify mode no new number is typed, and submitting sends the OTP to the existing one.
        change.findViewById(R.id.btSubmit).performClick();
        settle();

        VerifyOtpActivity verify = started(change, VerifyOtpActivity.class);
        String sent = backend.log.get(backend.log.size() - 1);
        assertTrue(sent, sent.startsWith("OTP for +65 98765432"));
        typeOtp(verify, sent.substring(sent.length() - 4));
        assertEquals("Verify Contact Successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(UserAccount.getInstance().contactVerified);
        assertTrue(backend.member(PRIYA).getBoolean("contactVerified"));
    }

    /**
     * Types one digit per box in order, then presses Verify. settle() waits for the backend's
     * answer before the caller reads the dialog.
     */
    private static void typeOtp(VerifyOtpActivity verify, String otp) throws Exception {
        int[] boxes = {R.id.etOTP1, R.id.etOTP2, R.id.etOTP3, R.id.etOTP4};
        for (int i = 0; i < 4; i++) ((EditText) verify.findViewById(boxes[i])).setText(otp.substring(i, i + 1));
        verify.findViewById(R.id.btVerify).performClick();
        settle();
    }

    @Test
    public void changeEmail() throws Exception {
        MainActivity[] main = new MainActivity[1];
        ListView list = openSettings(main, PRIYA);
        click(list, 6);
        ChangeEmailActivity change = started(main[0], ChangeEmailActivity.class);
        ((EditText) change.findViewById(R.id.etNewEmail)).setText("priya@new.example");
        // The new email must end up both on the backend record and on the signed-in account.
        change.findViewById(R.id.btChangeEmail).performClick();
        settle();
        assertEquals("Your email has been successfully changed.", dialogMessage());
        assertEquals("priya@new.example", backend.member(PRIYA).getString("email"));
        assertEquals("priya@new.example", UserAccount.getInstance().email);
    }

    @Test
    public void clearCacheThenLogout() throws Exception {
        MainActivity[] main = new MainActivity[1];
        ListView list = openSettings(main, PRIYA);
        // Waits until sign-in has put the member's channel on the installation.
        waitFor(() -> channels() != null && channels().length() > 0);
        assertEquals("chS7654321A_2", channels().getString(0));

        // Row 16 clears the cache. The member stays signed in, since the not-set-up view is still
        // absent afterwards.
        click(list, 16);
        assertEquals("Cache is successfully cleared", ShadowToast.getTextOfLatestToast());

        assertNull(main[0].findViewById(R.id.textView_account_not_setup));
        // Row 9 asks for confirmation and then logs out. After that the installation loses its
        // channels, row 3 no longer shows the masked NRIC, and the not-set-up view appears.
        click(list, 9);
        confirm();
        settle();
        waitFor(() -> channels() == null);
        assertNull(channels());
        assertTrue(rowText(list, 3), !rowText(list, 3).contains("4321A"));
        assertNotNull(main[0].findViewById(R.id.textView_account_not_setup));
    }

    /** The channels of the installation the stand-in holds (null: none). */
    private JSONArray channels() {
        // Unlike the helper in PushChatTest, this one returns null when there is no installation
        // or no channel array, which the logout check relies on.
        JSONArray installations = backend.data.optJSONArray("installations");
        return installations == null || installations.length() == 0 ? null
                : installations.optJSONObject(installations.length() - 1).optJSONArray("channels");
    }

    @Test
    public void contactUsEmailsAndDials() throws Exception {
        // A short screen makes the list scroll, for the check at the end.
        RuntimeEnvironment.setQualifiers("w320dp-h300dp");
        signIn(PRIYA);
        Intent intent = new Intent().putExtra("company", "Harbourview Clinic Company");
        ContactUsDetailsActivity screen = Robolectric.buildActivity(ContactUsDetailsActivity.class, intent).setup().get();
        ListView list = screen.findViewById(R.id.listView);

        // Row 1 starts a chooser that wraps an email intent carrying the address and the subject.
        click(list, 1);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("health@care-group.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("General Enquiry", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Row 4 asks for confirmation before it starts the dial intent.
        click(list, 4);
        confirm();
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(+65)60000003", dial.getDataString());

        // on a small screen the rows scroll past the header and back
        for (int step : new int[] {100, 100, 100, -300}) list.scrollListBy(step);
        assertEquals(0, list.getFirstVisiblePosition());
    }
}
