/*
 * Fragment where a user in the account setup flow enters a password, which is encrypted with
 * MHCEncrypter and sent through one of three UserAccount requests, chosen by program.newFlow and
 * SetupAccountActivity.isRelogin: a re-login, setting the password on an existing account, or
 * fetching the login agreement. Every request shows a shared progress dialog when it starts. If
 * the fragment is still added when the result arrives, it either shows an error dialog and records
 * the error in enquiryText, or replaces R.id.fragmentLayout with the next screen or finishes the
 * activity. onCreateView reads SetupAccountActivity.currentUser into account and lays out the
 * screen from it, and the click, menu and submit paths then read that field. Logout resets the
 * UserAccount singleton, clears cached clinics, sends local broadcasts and removes the Parse push
 * channels.
 */
package app.ecard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.ContactUsAvivaNTUDetailsActivity;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.ForgotPasswordActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.ClinicCollection;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.EnquiryEmailHelper;
import com.zalratra.android.utility.MHCEncrypter;
import com.zalratra.android.utility.RequestManager;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class SetPasswordFragment2 extends androidx.fragment.app.Fragment implements View.OnClickListener {
    /**
     * Set from SetupAccountActivity.currentUser in onCreateView. The submit, menu and reset paths
     * dereference account.program, so both must be non-null by then.
     */
    private UserAccount account;
    private EditText passwordEditText;
    private Button nextButton, logoutButton;
    /**
     * Text handed to the email help paths. It is reset to empty in onCreateView and set to the
     * incoming error message on the re-login screen. Each failed server call overwrites it with
     * "activity title : message".
     */
    private String enquiryText;
    /**
     * Created lazily by showProgress and reused by every request. It stays null until the first
     * request starts.
     */
    private ProgressDialog progressDialog;

    private ImageView flowImageView;
    private TextView instructionText1, instructionText2, resetPasswordTextView, emailHelpTextView;

    /**
     * Read from the fragment arguments in onCreateView. A statusCode of 403 turns the re-login
     * layout into a disabled-account view.
     */
    private int statusCode;
    private String errorMessage;

    /**
     * Called only after a successful re-login that needs no OTP, just before the activity
     * finishes. It sends three local broadcasts so receivers in this process reload eclaims and
     * clinic data and subscribe to push channels.
     */
    private void sendReloadBroadcasts() {
        Intent eclaimsFragmentIntent = new Intent("reloadEclaimsFragment");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(eclaimsFragmentIntent);
        Intent clinicFragmentIntent = new Intent("reloadClinicFragment");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(clinicFragmentIntent);

        Intent pushNotificationIntent = new Intent("NOTIFICATION_SUBCRIBE_TO_CHANNEL");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(pushNotificationIntent);
    }

    /**
     * Used by logout. It clears only the clinic cache, whereas completeOldFlowLogin also clears
     * the RequestManager bitmap cache.
     */
    private void clearSessionData(){
        ClinicCollection.getInstance();
        ClinicCollection.clearCache();
    }

    private void dismissProgress() {
        // The null check covers onDestroy or a callback running before any request ever created
        // the dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    // old flow: mark the setup user as logged in and clear cached data
    private void completeOldFlowLogin() {
        // This is the same SetupAccountActivity.currentUser that onCreateView assigns to account. Its
        // password field is emptied before saveAndReset.
        UserAccount currentUser = SetupAccountActivity.currentUser;
        currentUser.loggedIn = true;
        currentUser.password = "";
        currentUser.saveAndReset();
        // Both the clinic cache and the bitmap cache are emptied after the user is saved as logged
        // in.
        ClinicCollection.getInstance();
        ClinicCollection.clearCache();
        RequestManager.clearBitmapCache();
    }

    /**
     * Started only from the Yes button of the reset confirmation in the setup (non re-login) mode.
     * showProgress runs when the request starts, and handleResetResult handles the outcome.
     */
    private void requestPasswordReset() {
        account.resetPassword(new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(Object result, ErrorInfo errorInfo) {
                handleResetResult(result, errorInfo);
            }
        });
    }

    /**
     * When isAdded() is false the handler returns without dismissing progress; onDestroy dismisses it later.
     */
    private void handleResetResult(Object result, ErrorInfo errorInfo) {
        if (!isAdded()) {
            return;
        }
        // The server's "Message" entry is shown and also kept for the email help action. For
        // example, with the activity title "Set Password" and the message "Invalid email",
        // enquiryText becomes "Set Password : Invalid email".
        if (errorInfo != null) {
            // error
            String errorMessage = errorInfo.messages.get("Message");
            ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance(errorMessage);
            // newInstance can return null, so show is called only on a real fragment.
            if (newFragment != null) {
                newFragment.show(getActivity().getSupportFragmentManager(), "SetPasswordFragment");
            }
            enquiryText = getActivity().getTitle() + " : " + errorMessage;
            dismissProgress();
        } else {
            // On success the result is appended to the message text. A null result leaves the
            // message ending in "email ".
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_success)
                    .setCancelable(false)
                    .setTitle("Reset Password Successful")
                    .setMessage("A new password has been sent to your email " + (result == null ? "" : result))
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
            dismissProgress();
        }
    }

    private void showProgress() {
        // The dialog is built once with outside touches disabled. A second request while one is
        // running just calls show again on the same dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading..");
        }
        progressDialog.show();
    }

    /**
     * Rejects only a password that is empty after trimming. For example, "   " fails and " a "
     * passes. submitPassword encrypts the untrimmed text, so surrounding spaces stay part of the
     * password.
     */
    private boolean validatePassword(){
        // The alert builder is prepared up front but is shown only when validation fails.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Oops.. Unable to proceed")
                .setIcon(R.drawable.ic_alert_red)
                .setCancelable(false)
                .setPositiveButton("Okay", null);

        String password = passwordEditText.getText().toString().trim();
        if (password.isEmpty()) {
            builder.setMessage("Please enter your password.")
                    .create()
                    .show();
            return false;
        }

        return true;
    }

    private void submitPassword(){
        // The encrypted value is stored on the account, and every branch below sends this stored
        // value.
        account.password = MHCEncrypter.encrypt(passwordEditText.getText().toString());
        // Three paths: newFlow with isRelogin calls login, newFlow alone calls setPasswordExisted,
        // and any other case calls fetchLoginAgreement.
        if(account.program.newFlow) {
            JSONObject params = new JSONObject();

            if(SetupAccountActivity.isRelogin) {
                // A JSONException is only printed. The login request still goes out with whichever
                // keys were added before the failure.
                try {
                    params.put("email", account.email);
                    params.put("programId", account.program.programId);
                    params.put("isDependant", account.dependant);
                    params.put("password", account.password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                account.login(params, new ResultCallback() {
                    @Override
                    public void onStart() {
                        showProgress();
                    }

                    @Override
                    public void onResult(Object result, ErrorInfo errorInfo) {
                        // If the fragment is detached, the result is ignored and the progress
                        // dialog is left for onDestroy to dismiss. Otherwise the progress dialog
                        // is dismissed before any other branch runs.
                        if (isAdded()) {
                            dismissProgress();
                            if (errorInfo != null) {
                                // error
                                String errorMessage = errorInfo.messages.get("Message");
                                ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance(errorMessage);
                                if (newFragment != null) {
                                    newFragment.show(getActivity().getSupportFragmentManager(), "SetPasswordFragment");
                                }
                                enquiryText = getActivity().getTitle() + " : " + errorMessage;
                            } else {
                                // A successful login has three outcomes: loginEnabled "N" opens
                                // AccountDisabledFragment; restrictOtp false marks the user logged
                                // in and finishes; restrictOtp true opens VerifyOtpFragment.
                                if(account.loginEnabled.equals("N")) {
                                    AccountDisabledFragment fragment = new AccountDisabledFragment();

                                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.fragmentLayout, fragment, "AccountDisabledFragment");
                                    transaction.addToBackStack(null); //Check to allow user to access earlier back stack
                                    // commitAllowingStateLoss lets the swap run even if the
                                    // callback arrives after the activity saved its state. The
                                    // swap can then be lost if the activity is recreated.
                                    transaction.commitAllowingStateLoss();
                                } else if (!account.restrictOtp) {
                                    // This branch saves the UserAccount singleton rather than the
                                    // account field, then broadcasts reloads and closes the setup
                                    // activity.
                                    UserAccount currentUser = UserAccount.getInstance();
                                    currentUser.loggedIn = true;
                                    currentUser.saveAndReset();// logged in
                                    sendReloadBroadcasts();
                                    getActivity().finish();
                                } else {
                                    VerifyOtpFragment fragment = new VerifyOtpFragment();

                                    Bundle args = new Bundle();
                                    // The OTP screen receives isFirstTime false on this re-login
                                    // path.
                                    args.putBoolean("isFirstTime", false);
                                    fragment.setArguments(args);

                                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.fragmentLayout, fragment, "VerifyOTPFragment");
                                    transaction.addToBackStack(null); //Check to allow user to access earlier back stack
                                    transaction.commitAllowingStateLoss();
                                }
                            }
                        }
                    }
                });
            }

            else {
                try {
                    // Only the encrypted password goes into the body of setPasswordExisted.
                    params.put("password", account.password);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // On success it always moves to CompleteFragment. On error it stays on this screen
                // with the error dialog.
                account.setPasswordExisted(params, new ResultCallback() {
                    @Override
                    public void onStart() {
                        showProgress();
                    }

                    @Override
                    public void onResult(Object result, ErrorInfo errorInfo) {
                        if (isAdded()) {
                            dismissProgress();
                            if (errorInfo != null) {
                                // error
                                String errorMessage = errorInfo.messages.get("Message");
                                ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance(errorMessage);
                                if (newFragment != null) {
                                    newFragment.show(getActivity().getSupportFragmentManager(), "SetPasswordFragment");
                                }
                                enquiryText = getActivity().getTitle() + " : " + errorMessage;
                            } else {
                                CompleteFragment fragment = new CompleteFragment();

                                androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.fragmentLayout, fragment, "CompleteFragment");
                                transaction.addToBackStack(null); //Check to allow user to access earlier back stack
                                transaction.commitAllowingStateLoss();
                            }
                        }
                    }
                });
            }
        }
        else {
            // The agreement is fetched with null params. Unlike the newFlow callbacks, progress is
            // dismissed separately inside each branch.
            account.fetchLoginAgreement(null, new ResultCallback() {
                @Override
                public void onStart() {
                    showProgress();
                }

                @Override
                public void onResult(Object result, ErrorInfo errorInfo) {
                    // If the fragment is detached, the callback returns before dismissing
                    // progress, as handleResetResult does.
                    if (!isAdded()) {
                        return;
                    }
                    if (errorInfo != null) {
                        // error
                        String errorMessage = errorInfo.messages.get("Message");
                        ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance(errorMessage);
                        if (newFragment != null) {
                            newFragment.show(getActivity().getSupportFragmentManager(), "SetPasswordFragment");
                        }
                        enquiryText = getActivity().getTitle() + " : " + errorMessage;
                        dismissProgress();
                    } else {
                        // The user is marked logged in and caches are cleared before the next
                        // screen is chosen, so this happens even when the terms screen follows.
                        completeOldFlowLogin();
                        // Terms are shown only when allowLogin is "Y" and no agreement date is
                        // recorded. For example, allowLogin "Y" with a stored date goes straight
                        // to CompleteFragment.
                        if (account.allowLogin.equals("Y") && account.loginAgreementDate == null) {
                            // show agreement screen
                            TermsOfUseFragment andFragment = TermsOfUseFragment.newInstance("https://www.provider.example/managedcare/clinic-locator-app/submit-eclaim-feature");
                            androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                            // This replace passes no tag, unlike the other screens, so the terms
                            // fragment cannot be found by tag.
                            transaction.replace(R.id.fragmentLayout, andFragment);
                            transaction.addToBackStack(null); //Check to allow user to access earlier back stack
                            transaction.commitAllowingStateLoss();

                            dismissProgress();
                        } else {
                            CompleteFragment fragment = new CompleteFragment();

                            androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragmentLayout, fragment, "CompleteFragment");
                            transaction.addToBackStack(null); //Check to allow user to access earlier back stack
                            transaction.commitAllowingStateLoss();
                            dismissProgress();
                        }
                    }
                }
            });
        }
    }

    /**
     * Each Flurry session started here is ended in onStop. The screen event is logged on every onStart.
     */
    @Override
    public void onStart() {
        super.onStart();

        // flurry start session
        FlurryAgent.onStartSession(getActivity());
        // log event for fragment that user is currently in
        FlurryAgent.logEvent("SetPasswordFragment");
    }

    @Override
    public void onStop() {
        // Ends the Flurry session started in onStart, so the start and end calls stay paired per
        // visible period.
        super.onStop();

        // flurry end session
        FlurryAgent.onEndSession(getActivity());
    }

    /**
     * The logout action calls this before finishing the activity. It broadcasts an accountChange
     * intent with action "logout" and two reload intents, then removes the channels key from the
     * Parse installation.
     */
    public void unsubscribeFromChannels(){
        Intent eclaimsFragmentIntent = new Intent("accountChange");
        eclaimsFragmentIntent.putExtra("action", "logout");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(eclaimsFragmentIntent);

        Intent pushNotificationIntent = new Intent("reloadEclaimsFragment");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(pushNotificationIntent);

        Intent clinicFragmentIntent = new Intent("reloadClinicFragment");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(clinicFragmentIntent);

        ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
        parseInstallation.remove("channels");
        // The save runs in the background, and its outcome is only logged. A failure is also
        // reported to Flurry, and the logout continues either way.
        parseInstallation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // if successful
                    Log.d("SetPasswordFragment", "Unsubscribe to channel successfully");
                } else {
                    // if fail, check the error
                    Log.e("SetPasswordFragment", "Failed to unsubscribe", e);
                    FlurryAgent.onError("SetPasswordFragment_ParseUnsubscribeChannelsResponseError", e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // In new-flow re-login mode, every item already in the menu is cleared, so the screen
        // shows no options.
        if (account.program.newFlow && SetupAccountActivity.isRelogin) {
            menu.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_password, container, false);

        // Re-login mode with a 403 status replaces this title later in this method.
        getActivity().setTitle("Set Password");
        enquiryText = "";

        // The fragment keeps the setup activity's static user rather than a copy from its
        // arguments.
        account = SetupAccountActivity.currentUser;

        statusCode = 0;
        errorMessage = null;
        // With no arguments, statusCode stays 0 and errorMessage stays null, so the re-login
        // layout shows the default invalid-password text.
        Bundle arguments = getArguments();
        if(arguments != null) {
            statusCode = arguments.getInt("statusCode", 0);
            errorMessage = arguments.getString("errorMessage", null);
        }

        flowImageView = view.findViewById(R.id.flowImageView);
        instructionText1 = view.findViewById(R.id.instructionTextView1);
        instructionText2 = view.findViewById(R.id.instructionTextView2);
        passwordEditText = view.findViewById(R.id.etPassword);
        nextButton = view.findViewById(R.id.btNext);
        logoutButton = view.findViewById(R.id.btLogout);
        resetPasswordTextView = view.findViewById(R.id.tvResetPassword);
        emailHelpTextView = view.findViewById(R.id.tvEmailHelp);

        nextButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        resetPasswordTextView.setOnClickListener(this);
        emailHelpTextView.setOnClickListener(this);

        // The re-login layout hides the flow image, labels the button Submit and shows Logout. The
        // setup layout does the reverse.
        if (account.program.newFlow && SetupAccountActivity.isRelogin) {
            flowImageView.setVisibility(View.GONE);
            nextButton.setText("Submit");
            logoutButton.setVisibility(View.VISIBLE);

            resetPasswordTextView.setText(R.string.forgot_password);

            // A server error passed in becomes both the instruction text and the starting
            // enquiryText for email help.
            if(errorMessage != null) {
                instructionText1.setText(errorMessage);
                enquiryText = errorMessage;
            }

            // For example, statusCode 403 with errorMessage "Blocked" shows "Blocked" and hides
            // the password field, the button, the reset link and the second instruction. Only
            // Logout and email help remain.
            if(statusCode == 403) {
                passwordEditText.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                resetPasswordTextView.setVisibility(View.GONE);
                instructionText2.setVisibility(View.GONE);
                getActivity().setTitle("Account Disabled");
            } else if(errorMessage == null) {
                instructionText1.setText(R.string.password_not_valid_message2);
            }
        } else {
            flowImageView.setVisibility(View.VISIBLE);
            nextButton.setText("Next");
            logoutButton.setVisibility(View.GONE);
        }

        // A dependant never sees the second instruction line.
        if (account.dependant) {
            instructionText2.setVisibility(View.GONE);
        }

        if(account.program!=null){
            // For programId 6, the second instruction is hidden when the company code matches one
            // in the CompanyCollection list. A dependant is matched on its benefit's company code,
            // and others on their own companyCode. The loop keeps going after a match, which is
            // harmless.
            if(account.program.programId == 6){
                CompanyCollection companyCollection = CompanyCollection.getInstance();
                Iterator<Company> it = companyCollection.getAvivaCompanies().iterator();
                while(it.hasNext()){
                    Company company = it.next();
                    if((!account.dependant && company.getCompanyCode().equals(account.companyCode)) ||
                            (account.dependant && account.benefit!=null && company.getCompanyCode().equals(account.benefit.getCompanyCode()))){
                        instructionText2.setVisibility(View.GONE);
                    }
                }
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses any progress dialog still showing, including one left by a callback that
        // returned early because the fragment was detached.
        dismissProgress();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btNext:
                FlurryAgent.logEvent("SetPasswordFragment_NextAction");
                // The keyboard is hidden before validation so the alert or the next screen is not
                // covered.
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if(validatePassword()){
                    submitPassword();
                }
                break;
            case R.id.btLogout:
                // Logout resets and saves the singleton user, clears the clinic cache, sends the
                // broadcasts and clears the Parse channels, then closes the activity.
                UserAccount.getInstance().resetAndSave();
                clearSessionData();

                unsubscribeFromChannels();
                getActivity().finish();
                break;
            case R.id.tvResetPassword:
                // Re-login mode hands the account to ForgotPasswordActivity. Setup mode instead
                // asks for confirmation and resets the password from here.
                if (account.program.newFlow && SetupAccountActivity.isRelogin) {
                    Intent forgotPasswordIntent = new Intent(getActivity(), ForgotPasswordActivity.class);
                    forgotPasswordIntent.putExtra("account", account);
                    startActivity(forgotPasswordIntent);
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Reset Password")
                            .setMessage("Are you sure you want to reset your password?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FlurryAgent.logEvent("SetPasswordFragment_ResetPasswordYesAction");
                                    requestPasswordReset();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FlurryAgent.logEvent("SetPasswordFragment_ResetPasswordNoAction");
                                    dialog.cancel();
                                }
                            })
                            .create()
                            .show();
                }
                break;
            case R.id.tvEmailHelp:
                // This local variable hides the account field. The company check below reads the
                // UserAccount singleton, while the email path after it uses this.account.
                UserAccount account = UserAccount.getInstance();
                if (account.program != null) {
                    if (account.program.programId == 6) {
                        CompanyCollection companyCollection = CompanyCollection.getInstance();
                        Iterator<Company> it = companyCollection.getAvivaCompanies().iterator();
                        while (it.hasNext()) {
                            Company company = it.next();
                            if ((!account.dependant && company.getCompanyCode().equals(account.companyCode)) ||
                                    (account.dependant && account.benefit != null && company.getCompanyCode().equals(account.benefit.getCompanyCode()))) {
                                // A company match opens the contact details screen and returns,
                                // skipping the Flurry event and the email paths.
                                startActivity(new Intent(this.getActivity(), ContactUsAvivaNTUDetailsActivity.class));
                                return;
                            }
                        }
                    }
                }


                // A complete profile goes straight to an email chooser built by EnquiryEmailHelper
                // with the current enquiryText. An incomplete one opens EmailFormActivity to
                // collect details.
                if (this.account.isProfileComplete()) {
                    FlurryAgent.logEvent("SetPasswordFragment_EmailHelpRequestAction");
                    try {
                        Intent sendEmailIntent = EnquiryEmailHelper.createAccountSetupIntent(this.account, enquiryText);
                        startActivity(Intent.createChooser(sendEmailIntent, "Email with:"));
                    } catch (ActivityNotFoundException e) {
                        ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                        if (newFragment != null) {
                            newFragment.show(getActivity().getSupportFragmentManager(), "SetPasswordFragment");
                        }
                    }
                    return;
                }
                FlurryAgent.logEvent("SetPasswordFragment_EmailHelpRequestFormAction");
                // The form receives both the account and enquiryText, so any recorded server error
                // travels with the enquiry.
                Intent emailFormIntent = new Intent(getActivity(), EmailFormActivity.class);
                emailFormIntent.putExtra("account", this.account);
                emailFormIntent.putExtra("enquiry", enquiryText);
                startActivity(emailFormIntent);
                break;
        }
    }
}
