package app.ecard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import c.j.a.d_2;
import c.j.a.o;
import c.n.a.a;

import com.zalratra.android.R;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.EnquiryEmailHelper;
import com.zalratra.android.utility.MHCEncrypter;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeBackFragment2 extends d_2 implements View.OnClickListener {

    private EditText mPasswordField;
    private Button mVerifyButton;
    private Button mSetupAgainButton;
    private TextView mEmailHelp;
    private String enquiryText;
    private UserAccount account;
    /**
     * Sent only after a login that needs no OTP, so the claims, clinic and notification parts
     * reload for the logged-in user.
     */
    private void sendRefreshBroadcasts() {

        Intent i = new Intent("reloadEclaimsFragment");
        a.b(i()).d(i);

        Intent j = new Intent("reloadClinicFragment");
        a.b(i()).d(j);

        Intent k = new Intent("NOTIFICATION_SUBCRIBE_TO_CHANNEL");
        a.b(i()).d(k);
    }

    private ProgressDialog progressDialog;


    /**
     * Does nothing when showProgress was never called.
     */
    private void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private void showProgress() {
        // The dialog is built once and reused. Later calls only show it again, keeping the same
        // message and the no-cancel-on-outside-touch setting.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(i());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading..");
        }
        progressDialog.show();
    }

    private boolean validatePassword() {
        // The alert is built on every call but shown only when validation fails.
        AlertDialog.Builder adb = new AlertDialog.Builder(i());
        adb.setTitle("Oops.. Unable to proceed").setIcon(R.drawable.ic_alert_red)
                .setCancelable(false).setPositiveButton("Okay", null);

        // Only an empty field is rejected here. A password made of spaces passes this check.
        if (mPasswordField.getText().toString().length() == 0) {
            adb.setMessage("Please enter your password.").create().show();
            return false;
        }

        return true;
    }


    @Override
    public void A0() {
        super.A0();
    }

    @Override
    public void B0() {
        super.B0();
    }

    @Override
    public void e0(Bundle savedInstanceState) {
        super.e0(savedInstanceState);
    }


    @Override
    public View i0(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome_back_newflow, container, false);
        i().setTitle("Welcome back!");
        // The account is read again from SetupAccountActivity.currentUser each time the view is
        // created.
        account = SetupAccountActivity.currentUser;

        mPasswordField = (EditText) v.findViewById(R.id.passwordEditText);
        mVerifyButton = (Button) v.findViewById(R.id.btVerify);
        mSetupAgainButton = (Button) v.findViewById(R.id.btSetupAccountAgain);
        mEmailHelp = (TextView) v.findViewById(R.id.tvEmailHelp);

        mVerifyButton.setOnClickListener(this);
        mSetupAgainButton.setOnClickListener(this);
        mEmailHelp.setOnClickListener(this);

        // Each new view starts with no recorded error for the help email.
        enquiryText = "";

        return v;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btVerify:

                // The keyboard is hidden whether or not the password then passes validation.
                InputMethodManager inputManager =
                        (InputMethodManager) i().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow
                        (v.getWindowToken(), 0);

                if (validatePassword()) {
                    // The account keeps only the encrypted password, and that encrypted value is
                    // what goes into the login JSON below.
                    account.password = MHCEncrypter.encrypt(mPasswordField.getText().toString());


                    JSONObject json = new JSONObject();
                    try {
                        json.put("email", account.email);
                        json.put("programId", account.program.id);
                        json.put("isDependant", account.dependant);
                        json.put("password", account.password);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    account.login(json, new ResultCallback() {

                        @Override
                        public void onStart() {
                            showProgress();
                        }

                        @Override
                        public void onResult(Object result, ErrorInfo errorInfo) {
                            // All UI work in this callback, including dismissing the progress
                            // dialog, is skipped when O() returns false.
                            if (O()) {
                                dismissProgress();
                                if (errorInfo != null) {

                                    String errMesg = errorInfo.messages.get("Message");

                                    final ErrorDialogFragment error = ErrorDialogFragment.newInstance(errMesg);
                                    // No error dialog is shown when newInstance returns null.
                                    if (error != null) {
                                        error.C1(i().y(), "WelcomeBackNewFlowFragment");
                                    }

                                    // This keeps the last login error, such as "Welcome back! :
                                    // <server message>", so a later help email carries it. It
                                    // stays "" until a login fails.
                                    enquiryText = i().getTitle() + " : " + errMesg;
                                    return;
                                }

                                // The disabled check runs before the OTP check, so a disabled
                                // account goes to the disabled screen even when restrictOtp is
                                // also set.
                                if (account.loginEnabled.equals("N")) {
                                    AccountDisabledFragment frag = new AccountDisabledFragment();
                                    o transaction = i().y().b();
                                    transaction.m(R.id.fragmentLayout, frag, "AccountDisabledFragment");
                                    transaction.e(null);
                                    transaction.h();
                                } else if (account.restrictOtp) {

                                    d_2 verifyOTPfrag = new VerifyOtpFragment();
                                    Bundle args = new Bundle();
                                    args.putBoolean("isFirstTime", false);
                                    args.putBoolean("isWelcomeBack", true);
                                    verifyOTPfrag.g1(args);

                                    o transaction = i().y().b();
                                    transaction.m(R.id.fragmentLayout, verifyOTPfrag, "VerifyOTPFragment");
                                    transaction.e(null);
                                    transaction.h();
                                } else {
                                    // This local variable hides the field. The logged-in flag and
                                    // save apply to the UserAccount.getInstance() object, not to
                                    // the field read above.
                                    UserAccount account = UserAccount.getInstance();
                                    account.loggedIn = true;
                                    account.saveAndReset();
                                    // The refresh broadcasts go out before finish(), while i() is
                                    // still used to send them.
                                    sendRefreshBroadcasts();
                                    i().finish();
                                }
                            }
                        }

                    });
                }

                break;

            case R.id.btSetupAccountAgain:
                AccountSetupFragment reverify = new AccountSetupFragment();
                o transaction = i().y().b();
                transaction.l(R.id.fragmentLayout, reverify);
                transaction.e(null);
                transaction.g();
                break;

            case R.id.tvEmailHelp:

                // For a complete profile, a mail chooser opens. Otherwise EmailFormActivity
                // receives the account and the recorded enquiry text.
                if (account.isProfileComplete()) {
                    try {
                        Intent intent = EnquiryEmailHelper.createAccountSetupIntentNoContactNo(account, enquiryText);
                        Intent appChooser = Intent.createChooser(intent, "Email with:");
                        q1(appChooser);
                    } catch (ActivityNotFoundException e) {
                        final ErrorDialogFragment error = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                        if (error != null) {
                            error.C1(i().y(), "WelcomeBackNewFlowFragment");
                        }
                    }

                } else {
                    Intent intent = new Intent(i(), EmailFormActivity.class);
                    intent.putExtra("account", account);
                    intent.putExtra("enquiry", enquiryText);
                    q1(intent);
                }


            default:
                break;
        }
    }
}
