package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.zalratra.android.activity.ForgotPasswordActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.MultipleRecordsActivity;
import com.zalratra.android.activity.RetrieveUserIDActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.UserAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ecard.CompleteFragment;
import app.ecard.SetPasswordFragment;

/** Account setup from a first start: MainActivity → SetupAccountActivity and its screens. */
public class AccountSetupTest extends BackendTestBase {

    @Test
    public void newFlowLoginShowsTheAccount() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SetupAccountActivity setup = startSetup(main.get());
        chooseProgram(setup, 2, R.id.membership_type_employee);

        type(setup, R.id.etEmail, "priya.nair@mail.example");
        type(setup, R.id.etPassword, "Wrong#000");
        click(setup, R.id.btLogin);
        assertEquals("Invalid email or password.", dialogMessage(setup));

        type(setup, R.id.etPassword, "Welcome#123");
        click(setup, R.id.btLogin);
        assertTrue(screen(setup) instanceof CompleteFragment);
        shadowOf(setup).clickMenuItem(R.id.action_done);
        assertTrue(setup.isFinishing());

        main.pause().resume();
        settle();
        ((TabLayout) main.get().findViewById(R.id.sliding_tabs)).getTabAt(4).select();
        settle();
        assertTrue(text(main.get().findViewById(R.id.viewpager)).contains("priya.nair@mail.example"));
        assertTrue(UserAccount.getInstance().loggedIn);
    }

    @Test
    public void registerWithEmailOtpAndPassword() throws Exception {
        SetupAccountActivity setup = startSetup(Robolectric.buildActivity(MainActivity.class).setup().get());
        chooseProgram(setup, 2, R.id.membership_type_employee);
        click(setup, R.id.btRegister);

        type(setup, R.id.etNRIC, "S4567890C");
        type(setup, R.id.etDateOfBirth, "05/06/1992");
        type(setup, R.id.etContactNo, "90001111");
        // a registration the server refuses leaves the stored account as it was
        type(setup, R.id.etEmail, "priya.nair@mail.example");
        type(setup, R.id.etReenterEmail, "priya.nair@mail.example");
        click(setup, R.id.btNext);
        assertEquals("This email is already registered.", dialogMessage(setup));
        assertNotEquals("S4567890C", UserAccount.getInstance().nric);

        type(setup, R.id.etEmail, "sam.lim@mail.example");
        type(setup, R.id.etReenterEmail, "sam.lim@mail.example");
        click(setup, R.id.btNext);
        shadowOf(setup).clickMenuItem(R.id.action_agree);
        settle();

        String otp = lastOtp();
        typeOtp(setup, otp.equals("1111") ? "2222" : "1111");
        click(setup, R.id.btNext);
        assertEquals("Invalid OTP, please try again.", dialogMessage(setup));
        typeOtp(setup, otp);
        click(setup, R.id.btNext);

        type(setup, R.id.etPassword, "Secret#2025");
        type(setup, R.id.etReenterPassword, "Secret#2025");
        click(setup, R.id.btNext);
        assertTrue(screen(setup) instanceof CompleteFragment);
        assertEquals("Secret#2025", backend.member("S4567890C").getString("password"));
        assertTrue(UserAccount.getInstance().loggedIn);
        assertEquals("sam.lim@mail.example", UserAccount.getInstance().email);
    }

    @Test
    public void verifyEmployeeBySmsOtpThenTermsAndPassword() throws Exception {
        SetupAccountActivity setup = startSetup(Robolectric.buildActivity(MainActivity.class).setup().get());
        chooseProgram(setup, 1, R.id.membership_type_employee);

        type(setup, R.id.etNRIC, "S5678901E");
        type(setup, R.id.etContactNo, "92223333");
        type(setup, R.id.etDateOfBirth, "14/02/1988");
        click(setup, R.id.btNext);
        typeOtp(setup, lastOtp());
        click(setup, R.id.btNext);
        shadowOf(setup).clickMenuItem(R.id.action_agree);
        settle();

        type(setup, R.id.etEmail, "robin.koh@mail.example");
        type(setup, R.id.etPassword, "Claims#2025");
        type(setup, R.id.etReenterPassword, "Claims#2025");
        click(setup, R.id.btNext);
        assertTrue(screen(setup) instanceof CompleteFragment);
        org.json.JSONObject member = backend.member("S5678901E");
        assertTrue(member.getBoolean("contactVerified"));
        assertEquals("Claims#2025", member.getString("eclaimPassword"));
        assertEquals("robin.koh@mail.example", member.getString("email"));
        assertTrue(UserAccount.getInstance().loggedIn);

        // the next start opens no setup; the eClaims tab asks for the eClaims password itself
        shadowOf(setup).clickMenuItem(R.id.action_done);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.viewPager.setCurrentItem(3, false);
        settle();
        assertEquals(null, nextStartedScreen(main));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("EclaimSetPasswordFragment") instanceof SetPasswordFragment);
    }

    @Test
    public void verifyDependantPicksOneOfSeveralRecords() throws Exception {
        SetupAccountActivity setup = startSetup(Robolectric.buildActivity(MainActivity.class).setup().get());
        chooseProgram(setup, 1, R.id.membership_type_dependent);

        type(setup, R.id.etNRIC, "T0512345B");
        type(setup, R.id.etEmployeeNRIC, "S1234567A");
        type(setup, R.id.etContactNo, "91234567");
        type(setup, R.id.etDateOfBirth, "03/09/2010");
        click(setup, R.id.btNext);

        Intent pick = nextScreen(setup);
        assertEquals(MultipleRecordsActivity.class.getName(), pick.getComponent().getClassName());
        MultipleRecordsActivity records = Robolectric.buildActivity(MultipleRecordsActivity.class, pick).setup().get();
        ListView list = records.findViewById(R.id.listView_ecard_multiple_records);
        assertTrue(text(list).contains("Bluefin Foods Pte Ltd"));
        list.performItemClick(null, 2, 0);
        assertTrue(records.isFinishing());
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, shadowOf(records).getResultIntent());
        settle();

        assertTrue(screen(setup) instanceof CompleteFragment);
        UserAccount account = UserAccount.getInstance();
        assertTrue(account.loggedIn);
        assertTrue(account.dependant);
        assertEquals("R2", account.selectedRecord.get("memberRecordId"));
    }

    @Test
    public void forgotPasswordSendsTheResetMessage() throws Exception {
        SetupAccountActivity setup = startSetup(Robolectric.buildActivity(MainActivity.class).setup().get());
        chooseProgram(setup, 2, R.id.membership_type_employee);
        click(setup, R.id.tvForgotPassword);

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, nextScreen(setup)).setup().get();
        ((EditText) forgot.findViewById(R.id.etEmail)).setText("priya.nair@mail.example");
        forgot.findViewById(R.id.btSubmit).performClick();
        settle();
        assertEquals("An instruction to reset your password has been sent to your email.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(backend.log.contains("Password reset instructions sent to priya.nair@mail.example"));
    }

    @Test
    public void forgotUserIdShowsIt() throws Exception {
        SetupAccountActivity setup = startSetup(Robolectric.buildActivity(MainActivity.class).setup().get());
        chooseProgram(setup, 2, R.id.membership_type_employee);
        click(setup, R.id.tvForgotUserID);

        RetrieveUserIDActivity retrieve = Robolectric.buildActivity(RetrieveUserIDActivity.class, nextScreen(setup)).setup().get();
        settle();
        ((EditText) retrieve.findViewById(R.id.etContactNo)).setText("98765432");
        ((EditText) retrieve.findViewById(R.id.etDateOfBirth)).setText("23/11/1990");
        retrieve.findViewById(R.id.btSubmit).performClick();
        settle();
        assertEquals("Your User ID is priya.nair@mail.example",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // ---- helpers: the screens as the user goes through them

    /** The setup screen MainActivity opens for a new user. */
    private SetupAccountActivity startSetup(MainActivity main) throws Exception {
        Intent intent = nextScreen(main);
        assertEquals(SetupAccountActivity.class.getName(), intent.getComponent().getClassName());
        SetupAccountActivity setup = Robolectric.buildActivity(SetupAccountActivity.class, intent).setup().get();
        settle();
        return setup;
    }

    /** Terms ticked, "Setup now", the programme, "Next" and the membership type. */
    private void chooseProgram(SetupAccountActivity setup, int programId, int membershipType) throws Exception {
        ((CheckBox) setup.findViewById(R.id.agreementCheckBox)).setChecked(true);
        click(setup, R.id.btSetupNow);
        Spinner spinner = setup.findViewById(R.id.program_spinner);
        waitFor(() -> spinner.getCount() > 1);
        int placeholders = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            int id = ((com.zalratra.android.model.InsuranceProgram) spinner.getItemAtPosition(i)).programId;
            if (id == 0) placeholders++;
            if (id == programId) spinner.setSelection(i);
        }
        assertEquals(1, placeholders);
        settle();
        click(setup, R.id.btNext);
        click(setup, membershipType);
    }

    /** The next screen the activity started (permission requests skipped). */
    private static Intent nextScreen(Activity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null && intent.getComponent() == null) {
        }
        return intent;
    }

    static void typeOtp(SetupAccountActivity setup, String otp) {
        int[] boxes = {R.id.etOTP1, R.id.etOTP2, R.id.etOTP3, R.id.etOTP4};
        for (int i = 0; i < 4; i++) type(setup, boxes[i], otp.substring(i, i + 1));
    }

    private static Fragment screen(SetupAccountActivity setup) {
        return setup.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }

    private static void type(SetupAccountActivity setup, int id, String text) {
        ((EditText) screen(setup).getView().findViewById(id)).setText(text);
    }

    private static void click(SetupAccountActivity setup, int id) throws Exception {
        View view = screen(setup).getView().findViewById(id);
        view.performClick();
        settle();
    }

    /** The message of the error dialog shown, which is then closed. */
    private static String dialogMessage(SetupAccountActivity setup) {
        for (Fragment fragment : setup.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                String message = text(((DialogFragment) fragment).getDialog().findViewById(android.R.id.message)).trim();
                ((DialogFragment) fragment).dismissAllowingStateLoss();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return message;
            }
        }
        return null;
    }

    /** All the text the view shows. */
    private static String text(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
