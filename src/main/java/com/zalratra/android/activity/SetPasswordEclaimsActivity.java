/*
 * Collects a password for the e-claims path and signs in with it, with the submit logic split into
 * validatePassword, submitPassword and handleResetResult. submitPassword encrypts the password
 * into the UserAccount instance and calls login when newFlow is set, or fetchLoginAgreement
 * otherwise. handleResetResult then does one of three things. It reports an error, or stops at a
 * warning when loginEnabled is "N", or broadcasts "setPasswordCompleted", saves the account and
 * finishes. resetPassword runs the old-flow reset after confirmation and shares the one
 * progressDialog field, which onDestroy dismisses.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ecard.ErrorDialogFragment;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.InsuranceProgram;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.EnquiryEmailHelper;
import com.zalratra.android.utility.MHCEncrypter;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class SetPasswordEclaimsActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView resetPasswordTextView, emailHelpTextView;
    private EditText passwordEditText;
    private Button submitButton;
    /**
     * The UserAccount.getInstance() object. submitPassword writes its password, and
     * handleResetResult reads its loginEnabled flag.
     */
    private UserAccount account;
    private ProgressDialog progressDialog;
    /**
     * Holds the title plus the last error, or the disabled-account warning. It starts empty and is
     * sent with email-help requests.
     */
    private String enquiry;

    /**
     * The null check covers calls, such as from onDestroy, made before any request has created the
     * dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    // reset password by NRIC
    private void resetPassword() {
        // Called only from the old-flow confirmation dialog. Unlike submitPassword's calls, its
        // result is handled here rather than in handleResetResult.
        account.resetPasswordByNric(new ResultCallback() {

            @Override
            public void onStart() {
                // show progress
                showProgress();
            }

            @Override
            public void onResult(final Object result, ErrorInfo errorInfo) {
                // On failure the "Message" entry is shown and stored in enquiry as title plus " :
                // " plus body.
                if (errorInfo != null) {
                    String body = errorInfo.messages.get("Message");

                    // show error dialog
                    ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance(body);

                    if (dialogFragment != null) {
                        dialogFragment.show(getSupportFragmentManager(), "SetPasswordFragment");
                    }

                    // enquiry
                    enquiry = getTitle() + " : " + body;

                    dismissProgress();
                } else {

                    // show success dialog
                    new AlertDialog.Builder(SetPasswordEclaimsActivity.this)
                            .setIcon(R.drawable.ic_success)
                            .setCancelable(false)
                            .setTitle("Reset Password Successful")
                            .setMessage("A new password has been sent to your email " + (result == null ? "" : result))
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();

                    // Dismissed after the success dialog is shown. Both branches dismiss the
                    // progress, so neither leaves it on screen.
                    dismissProgress();
                }
            }

        });
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading..");
        }
        progressDialog.show();
    }

    /**
     * Handles the result of login or fetchLoginAgreement started by submitPassword. An error shows
     * its "Message" and records it in enquiry. A success for an account whose loginEnabled is "N"
     * shows the disabled warning and keeps the screen open, with no save and no broadcast. Any
     * other success broadcasts "setPasswordCompleted", saves the account, dismisses the progress
     * and finishes.
     */
    private void handleResetResult(Object result, ErrorInfo errorInfo) {
        if (errorInfo != null) {

            // show error dialog
            String body = errorInfo.messages.get("Message");
            ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance(body);

            if (dialogFragment != null) {
                dialogFragment.show(getSupportFragmentManager(), "SetPasswordFragment");
            }

            // enquiry
            enquiry = getTitle() + " : " + body;
            dismissProgress();
        } else {

            // login disabled for this account
            if (account.loginEnabled.equals("N")) {

                // show message
                new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.account_disabled_warning_message))
                        .setIcon(R.drawable.ic_alert_red)
                        .setCancelable(false)
                        .setNegativeButton("Okay", null)
                        .create()
                        .show();

                // The warning text replaces enquiry, so a following email-help request reports why
                // sign-in stopped.
                enquiry = getResources().getString(R.string.account_disabled_warning_message);
                dismissProgress();
                return;
            }

            // update
            Intent intent = new Intent("setPasswordCompleted");
            // sendBroadcast queues delivery on the main thread, so receivers run after this method
            // returns, by which time save() has run.
            LocalBroadcastManager.getInstance(SetPasswordEclaimsActivity.this).sendBroadcast(intent);

            // save user account
            UserAccount.getInstance().save();

            // dismiss
            dismissProgress();

            // finish activity
            finish();
        }
    }

    private boolean validatePassword() {
        boolean validatePassword = true;

        // alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Oops.. Unable to proceed")
                .setIcon(R.drawable.ic_alert_red)
                .setCancelable(false)
                .setPositiveButton("Okay", null);

        // Password cannot be blank
        if (passwordEditText.getText().toString().trim().isEmpty()) {
            // Only the trimmed text must be non-empty. For example "   " is rejected, while " abc
            // " passes and is encrypted with its spaces.
            validatePassword = false;
            alertDialogBuilder.setMessage("Please enter your password.").create().show();
        }

        return validatePassword;
    }

    private void submitPassword() {
        // Encrypt password
        account.password = MHCEncrypter.encrypt(passwordEditText.getText().toString());

        if (account.program.newFlow) {

            // new flow: log in with email and password
            JSONObject params = new JSONObject();
            // If a put fails, the exception is only printed and login still runs with the keys set
            // so far.
            try {
                params.put("email", this.account.email);
                params.put("programId", account.program.programId);
                params.put("isDependant", account.dependant);
                params.put("password", account.password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.account.login(params, new ResultCallback() {

                @Override
                public void onStart() {
                    showProgress();
                }

                @Override
                public void onResult(Object result, ErrorInfo errorInfo) {
                    handleResetResult(result, errorInfo);
                }
            });
        } else {
            // old flow

            // check login agreement
            account.fetchLoginAgreement(null, new ResultCallback() {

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
    }

    @Override
    public void onClick(View v) {
        // The email-help case comes last and has no break, so its early returns simply leave the
        // method.
        switch (v.getId()) {
            case R.id.submitButton:
                // Analytics
                FlurryAgent.logEvent("SetPasswordFragment_NextAction");

                // Close keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Validate
                if (validatePassword()) {
                    submitPassword();
                }
                break;
            case R.id.resetPasswordTextView:
                // In the new flow the link opens ForgotPasswordActivity with the account as an
                // extra. In the old flow it asks for confirmation before calling resetPassword.
                if (account.program.newFlow) {
                    // navigate to forget password activity
                    Intent intent = new Intent(this, ForgotPasswordActivity.class);
                    intent.putExtra("account", account);
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Reset Password")
                            .setMessage("Are you sure you want to reset your password?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Analytics
                                    FlurryAgent.logEvent("SetPasswordFragment_ResetPasswordYesAction");

                                    // reset password
                                    resetPassword();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Analytics
                                    FlurryAgent.logEvent("SetPasswordFragment_ResetPasswordNoAction");
                                    dialog.cancel();
                                }
                            })
                            .create()
                            .show();
                }

                break;
            case R.id.emailHelpTextView:
                // check the program id and account company code
                UserAccount user = UserAccount.getInstance();
                InsuranceProgram program = user.program;
                // Only program id 6 is compared against the company list. A null program or any
                // other id goes straight to the email options below.
                if(program != null && program.programId == 6) {
                    // check company code non dependant user || check company code for dependant user
                    for (Company company : CompanyCollection.getInstance().getAvivaCompanies()) {
                        // A non-dependant matches on its own companyCode, and a dependant on its
                        // benefit's company code when the benefit is not null. The first match
                        // opens ContactUsAvivaNTUDetailsActivity and returns without any email
                        // action.
                        if (!user.dependant && company.getCompanyCode().equals(user.companyCode)) {
                            Intent aviva_ntu_details = new Intent(this, ContactUsAvivaNTUDetailsActivity.class);
                            startActivity(aviva_ntu_details);
                            return;
                        }

                        if (user.dependant && user.benefit != null && company.getCompanyCode().equals(user.benefit.getCompanyCode())) {
                            Intent aviva_ntu_details = new Intent(this, ContactUsAvivaNTUDetailsActivity.class);
                            startActivity(aviva_ntu_details);
                            return;
                        }
                    }
                }

                // With a complete profile the enquiry is emailed directly through a chooser.
                // Otherwise EmailFormActivity receives the account and enquiry to collect the
                // details first.
                if (this.account.isProfileComplete()) {
                    // Analytics
                    FlurryAgent.logEvent("SetPasswordFragment_EmailHelpRequestAction");

                    // send email via mail intent app (default email client)
                    try {
                        Intent emailIntent = EnquiryEmailHelper.createAccountSetupIntent(this.account, enquiry);
                        startActivity(Intent.createChooser(emailIntent, "Email with:"));
                    } catch (ActivityNotFoundException e) {

                        // show error dialog
                        ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");

                        // Shown when startActivity finds no app able to handle the email intent.
                        if (dialogFragment != null) {
                            dialogFragment.show(getSupportFragmentManager(), "SetPasswordFragment");
                        }
                    }
                } else {
                    // Analytics
                    FlurryAgent.logEvent("SetPasswordFragment_EmailHelpRequestFormAction");
                    // Go to email form
                    Intent intent = new Intent(this, EmailFormActivity.class);
                    intent.putExtra("account", account);
                    intent.putExtra("enquiry", enquiry);
                    startActivity(intent);
                }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password_eclaims);
        setTitle("Set Password");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get instance
        enquiry = "";
        account = UserAccount.getInstance();

        // init component
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        submitButton = (Button) findViewById(R.id.submitButton);
        resetPasswordTextView = (TextView) findViewById(R.id.resetPasswordTextView);
        emailHelpTextView = (TextView) findViewById(R.id.emailHelpTextView);

        // add listener
        submitButton.setOnClickListener(this);
        resetPasswordTextView.setOnClickListener(this);
        emailHelpTextView.setOnClickListener(this);

        // The new flow relabels the reset link to match the ForgotPasswordActivity path its click
        // takes.
        if(account.program.newFlow) {
            resetPasswordTextView.setText(R.string.forgot_password);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog still showing from a pending request so it does not outlive
        // the window.
        dismissProgress();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Up closes the screen and returns true as handled. Other items go to the superclass.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("SetPasswordFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
