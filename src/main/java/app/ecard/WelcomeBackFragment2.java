/*
 * Runs the password screen for a returning user. The layout has a password field, a verify button,
 * a button to set up the account again and an email-help link, and onClick handles all of them.
 * Verify checks that the field is not empty, builds a JSON login request from the shared account
 * and passes it to account.login with a callback. That callback shows and hides a progress dialog
 * that is created on first use. It then shows an error, moves to a disabled-account or OTP
 * fragment, or marks the user logged in, sends refresh broadcasts and finishes the activity. The
 * last login error is kept in enquiryText so the email-help path can include it.
 */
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

public class WelcomeBackFragment2 extends Fragment implements View.OnClickListener {

    private EditText mPasswordField;
    private Button mVerifyButton;
    private Button mSetupAgainButton;
    private TextView mEmailHelp;
    /**
     * Empty after each view creation. After a failed login it holds the activity title, " : " and
     * the server message, and both email-help routes receive it.
     */
    private String enquiryText;
    /**
     * Taken from the static SetupAccountActivity.currentUser when the view is built, before any
     * click can arrive, so this screen shares that object rather than owning a copy.
     */
    private UserAccount account;
    /**
     * Each intent carries only an action string and no extras. The strings must match the
     * receivers' filters exactly, spelling included, and LocalBroadcastManager delivers them only
     * within this app's process.
     */
    private void sendRefreshBroadcasts() {

        Intent i = new Intent("reloadEclaimsFragment");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);

        Intent j = new Intent("reloadClinicFragment");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(j);

        Intent k = new Intent("NOTIFICATION_SUBCRIBE_TO_CHANNEL");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(k);
    }

    /**
     * Created by the first showProgress and reused for later logins. onDestroyView clears it so a
     * later view builds a fresh dialog for the current activity.
     */
    private ProgressDialog progressDialog;


    /**
     * Does nothing when no dialog has been created yet.
     */
    private void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * setCanceledOnTouchOutside(false) stops a tap outside the dialog from closing it while the
     * request is pending.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading..");
        }
        progressDialog.show();
    }

    /**
     * The alert builder is prepared on every call but shown only when the field is empty. For
     * example, an empty field shows "Please enter your password." and returns false, so onClick
     * stops before any request is built. Whitespace-only input has a length above zero and passes.
     */
    private boolean validatePassword() {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle("Oops.. Unable to proceed").setIcon(R.drawable.ic_alert_red)
                .setCancelable(false).setPositiveButton("Okay", null);

        if (mPasswordField.getText().toString().length() == 0) {
            adb.setMessage("Please enter your password.").create().show();
            return false;
        }

        return true;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Dismissing before nulling avoids leaving a window tied to the old view's activity. The next
     * showProgress then builds a new dialog.
     */
    @Override
    public void onDestroyView() {
        dismissProgress();
        progressDialog = null;
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome_back_newflow, container, false);
        getActivity().setTitle("Welcome back!");
        account = SetupAccountActivity.currentUser;

        mPasswordField = (EditText) v.findViewById(R.id.passwordEditText);
        mVerifyButton = (Button) v.findViewById(R.id.btVerify);
        mSetupAgainButton = (Button) v.findViewById(R.id.btSetupAccountAgain);
        mEmailHelp = (TextView) v.findViewById(R.id.tvEmailHelp);

        mVerifyButton.setOnClickListener(this);
        mSetupAgainButton.setOnClickListener(this);
        mEmailHelp.setOnClickListener(this);

        // Reset each time the view is rebuilt, so an error from an earlier view is not carried
        // into a new email.
        enquiryText = "";

        return v;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btVerify:

                InputMethodManager inputManager =
                        (InputMethodManager) getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow
                        (v.getWindowToken(), 0);

                if (validatePassword()) {
                    // The output of MHCEncrypter.encrypt on the typed text overwrites
                    // account.password. The shared account keeps that value even if the login then
                    // fails.
                    account.password = MHCEncrypter.encrypt(mPasswordField.getText().toString());


                    JSONObject json = new JSONObject();
                    // A JSONException here is only printed. Login still runs with whatever keys
                    // were put before it was thrown.
                    try {
                        json.put("email", account.email);
                        json.put("programId", account.program.id);
                        json.put("isDependant", account.dependant);
                        json.put("password", account.password);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The callback's onStart shows the progress dialog, and onResult handles every
                    // outcome. The order of checks in onResult decides which screen follows.
                    account.login(json, new ResultCallback() {

                        @Override
                        public void onStart() {
                            showProgress();
                        }

                        @Override
                        public void onResult(Object result, ErrorInfo errorInfo) {
                            // All UI work in this callback, including dismissing the progress
                            // dialog, is skipped when isAdded() returns false.
                            if (isAdded()) {
                                dismissProgress();
                                if (errorInfo != null) {

                                    // The shown text is the "Message" entry of errorInfo.messages,
                                    // and the same text feeds enquiryText below.
                                    String errMesg = errorInfo.messages.get("Message");

                                    final ErrorDialogFragment error = ErrorDialogFragment.newInstance(errMesg);
                                    if (error != null) {
                                        error.show(getActivity().getSupportFragmentManager(), "WelcomeBackNewFlowFragment");
                                    }

                                    // Example: with the title "Welcome back!" set in onCreateView
                                    // and a message "Wrong password", enquiryText becomes "Welcome
                                    // back! : Wrong password".
                                    enquiryText = getActivity().getTitle() + " : " + errMesg;
                                    return;
                                }

                                // The disabled check comes first, so an account with loginEnabled
                                // "N" goes to AccountDisabledFragment even when restrictOtp is
                                // also true.
                                if (account.loginEnabled.equals("N")) {
                                    AccountDisabledFragment frag = new AccountDisabledFragment();
                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.fragmentLayout, frag, "AccountDisabledFragment");
                                    transaction.addToBackStack(null);
                                    // commitAllowingStateLoss lets the swap go through even if the
                                    // activity has already saved its state, where commit would
                                    // throw. In that case the transaction may be lost when the
                                    // state is restored.
                                    transaction.commitAllowingStateLoss();
                                } else if (account.restrictOtp) {

                                    Fragment verifyOTPfrag = new VerifyOtpFragment();
                                    Bundle args = new Bundle();
                                    args.putBoolean("isFirstTime", false);
                                    args.putBoolean("isWelcomeBack", true);
                                    verifyOTPfrag.setArguments(args);

                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.fragmentLayout, verifyOTPfrag, "VerifyOTPFragment");
                                    transaction.addToBackStack(null);
                                    transaction.commitAllowingStateLoss();
                                } else {
                                    // This local hides the field and uses the instance from
                                    // UserAccount.getInstance(). loggedIn is set on that instance
                                    // before saveAndReset is called on it.
                                    UserAccount account = UserAccount.getInstance();
                                    account.loggedIn = true;
                                    account.saveAndReset();
                                    // The refresh broadcasts go out before finish(), while getActivity() is
                                    // still used to send them.
                                    sendRefreshBroadcasts();
                                    // Finishing the host activity ends the welcome-back flow and
                                    // returns to whatever started it.
                                    getActivity().finish();
                                }
                            }
                        }

                    });
                }

                break;

            case R.id.btSetupAccountAgain:
                // Replaces this screen with AccountSetupFragment and adds it to the back stack, so
                // back returns to the password screen. This runs directly from the click, so a
                // plain commit is used.
                AccountSetupFragment reverify = new AccountSetupFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentLayout, reverify);
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            case R.id.tvEmailHelp:

                // A complete profile gets a ready-made email intent offered through a chooser.
                // Otherwise EmailFormActivity collects the details and receives the account and
                // the current enquiryText as extras, which needs UserAccount to be Parcelable or
                // Serializable for putExtra.
                if (account.isProfileComplete()) {
                    try {
                        Intent intent = EnquiryEmailHelper.createAccountSetupIntentNoContactNo(account, enquiryText);
                        Intent appChooser = Intent.createChooser(intent, "Email with:");
                        startActivity(appChooser);
                    } catch (ActivityNotFoundException e) {
                        // If no activity can be started, the thrown ActivityNotFoundException
                        // becomes an error dialog asking the user to install a mail app.
                        final ErrorDialogFragment error = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                        if (error != null) {
                            error.show(getActivity().getSupportFragmentManager(), "WelcomeBackNewFlowFragment");
                        }
                    }

                } else {
                    Intent intent = new Intent(getActivity(), EmailFormActivity.class);
                    intent.putExtra("account", account);
                    intent.putExtra("enquiry", enquiryText);
                    startActivity(intent);
                }


            default:
                break;
        }
    }
}
