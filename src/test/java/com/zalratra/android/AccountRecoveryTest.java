/*
 * Robolectric tests that walk a member back into the app after the session ends: a logout with
 * rememberMe set, a password login the backend answers with an email OTP, a skipped required-OTP
 * prompt, and an access token the backend no longer knows. Each test signs a member in, builds
 * MainActivity and drives the screens it starts, calling settle after each action before
 * asserting. startSetup finds the SetupAccountActivity intent among the activities MainActivity
 * started, and screen reads the fragment showing as the current setup step.
 */
package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.UserAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ecard.SetPasswordFragment2;
import app.ecard.VerifyOtpFragment;
import app.ecard.WelcomeBackFragment2;

/** Coming back to a signed-in account: welcome back after a logout, re-login after a 401. */
public class AccountRecoveryTest extends BackendTestBase {

    /**
     * Member ID shared by every test here; the password and email asserted below belong to this
     * backend member.
     */
    private static final String PRIYA = "S7654321A";

    @Test
    public void rememberedMemberIsWelcomedBackAfterLogout() throws Exception {
        UserAccount user = signIn(PRIYA);
        // The flag is set before saveAndReset so that the saved account carries it into the next
        // MainActivity.
        user.rememberMe = true;
        user.saveAndReset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(4).select();
        settle();
        ListView settings = main.findViewById(R.id.listView_settings);
        // Clicks the settings entry at position 9 and confirms the dialog it opens; the account
        // must then be logged out.
        settings.performItemClick(settings.getAdapter().getView(9, null, settings), 9, 9);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(UserAccount.getInstance().loggedIn);

        // A second MainActivity stands for the next start; with a remembered but logged-out
        // account, setup must open on the welcome back screen.
        SetupAccountActivity setup = startSetup(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(screen(setup) instanceof WelcomeBackFragment2);
        ((EditText) setup.findViewById(R.id.passwordEditText)).setText("Welcome#123");
        setup.findViewById(R.id.btVerify).performClick();
        settle();
        // Setup finishing on its own shows the password was accepted without further steps.
        assertTrue(setup.isFinishing());
        assertTrue(UserAccount.getInstance().loggedIn);
        assertEquals("priya.nair@mail.example", UserAccount.getInstance().email);
    }

    @Test
    public void rememberedMemberWithAnEmailOtpIsWelcomedBackAndStaysLoggedIn() throws Exception {
        UserAccount user = signIn(PRIYA);
        user.rememberMe = true;
        user.logout();
        // Set after the logout, so only the next password login meets the OTP step.
        backend.member(PRIYA).put("restrictOtp", true);
        SetupAccountActivity setup = startSetup(Robolectric.buildActivity(MainActivity.class).setup().get());
        ((EditText) setup.findViewById(R.id.passwordEditText)).setText("Welcome#123");
        setup.findViewById(R.id.btVerify).performClick();
        settle();
        assertTrue(screen(setup) instanceof VerifyOtpFragment);
        // The OTP screen's message must name email as where the code went.
        assertTrue(((TextView) setup.findViewById(R.id.textViewMessage)).getText().toString().contains("email"));
        // Reuses the helper that spreads the code over the four OTP boxes.
        AccountSetupTest.typeOtp(setup, lastOtp());
        setup.findViewById(R.id.btNext).performClick();
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(setup.isFinishing());
        assertTrue(UserAccount.getInstance().loggedIn);
        // the push channel is the member's at once, with no restart
        waitFor(() -> String.valueOf(backend.data.opt("installations")).contains("chS7654321A_2"));
        assertTrue(String.valueOf(backend.data.opt("installations")).contains("[\"chS7654321A_2\"]"));

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // No screen is started on the next launch, so the login outlived the activity.
        assertEquals(null, nextStartedScreen(next));
    }

    @Test
    public void requiredEmailOtpWarnsOfTheEmailOnSkip() throws Exception {
        signIn(PRIYA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // Sends the app's own OTP prompt broadcast marked as required; MainActivity must answer it
        // by opening setup.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("NOTIFICATION_PROMPT_OTP").putExtra("isRequiredOTP", true));
        settle();
        SetupAccountActivity setup = startSetup(main);
        shadowOf(setup).clickMenuItem(R.id.action_skip);
        // The skip must warn, and the warning must mention email.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("email"));
    }

    @Test
    public void expiredSessionOpensTheReloginScreen() throws Exception {
        signIn(PRIYA);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // Clearing the backend's tokens makes the app's access token unknown; the pause and resume
        // that follow must bring this to light and open setup in relogin mode.
        backend.tokens.clear();
        main.pause().resume();
        settle();

        SetupAccountActivity setup = startSetup(main.get());
        assertTrue(setup.getIntent().getBooleanExtra("isRelogin", false));
        assertTrue(screen(setup) instanceof SetPasswordFragment2);
        ((EditText) setup.findViewById(R.id.etPassword)).setText("Welcome#123");
        setup.findViewById(R.id.btNext).performClick();
        settle();
        assertTrue(setup.isFinishing());
        // The access token held after relogin must be one the backend issued after the clear.
        assertTrue(backend.tokens.containsKey(UserAccount.getInstance().accessToken));
    }

    /** The setup screen MainActivity opened (permission requests skipped). */
    private static SetupAccountActivity startSetup(Activity main) throws Exception {
        Intent intent;
        // Started intents with no component are passed over; if no explicit intent is found,
        // intent is null and the assertion below fails with a NullPointerException.
        while ((intent = shadowOf(main).getNextStartedActivity()) != null && intent.getComponent() == null) {
        }
        assertEquals(SetupAccountActivity.class.getName(), intent.getComponent().getClassName());
        SetupAccountActivity setup = Robolectric.buildActivity(SetupAccountActivity.class, intent).setup().get();
        settle();
        return setup;
    }

    /**
     * The fragment in fragmentLayout is the setup step now shown.
     */
    private static Fragment screen(SetupAccountActivity setup) {
        return setup.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout);
    }
}
