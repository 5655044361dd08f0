/*
 * Lets the user enter a password for the current UserAccount and sign in, and offers two help
 * actions. Submit encrypts the typed password into account.password. It then calls account.login
 * with a JSON body when the program's newFlow is set, or fetchLoginAgreement otherwise. Both
 * results go to handleSetPasswordResult, which on success saves the account, broadcasts
 * "refreshEclaimDetails" and closes the screen. The reset link opens ForgotPasswordActivity in the
 * new flow, or calls resetPasswordByNric after a confirmation in the old one. Error text is kept
 * in enquiry, and the email-help action sends it along.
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

public class SetPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The UserAccount.getInstance() object. Submit overwrites its password field before either
     * sign-in call reads it.
     */
    private UserAccount account;
    private TextView instructionTextView1, instructionTextView2, resetPasswordTextView, emailHelpTextView;
    private EditText passwordEditText;
    private Button submitButton;
    private ProgressDialog progressDialog;
    /**
     * enquiry holds the screen title plus the last error text and starts empty. errorMessage comes
     * from the launching intent.
     */
    private String enquiry, errorMessage;

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {

        // The email-help case comes last and has no break, so its early returns simply leave the
        // method.
        switch (v.getId()) {

            case R.id.submitButton:
                // Analytics
                FlurryAgent.logEvent("SetPasswordActivity_NextAction");

                // Close keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Validate
                if (validatePassword()) {

                    // Encrypt password
                    account.password = MHCEncrypter.encrypt(passwordEditText.getText().toString());
                    // newFlow decides which server call follows. Both calls share
                    // handleSetPasswordResult, so the success and error handling is the same.
                    if (account.program.newFlow) {

                        // new flow: log in with email and password
                        JSONObject params = new JSONObject();
                        // If a put fails, the exception is only printed and login still runs with
                        // the keys set so far.
                        try {
                            params.put("email", this.account.email);
                            params.put("programId", account.program.programId);
                            params.put("isDependant", account.dependant);
                            params.put("password", account.password);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // create the login instance
                        this.account.login(params, new ResultCallback() {

                            @Override
                            public void onStart() {
                                // show progress
                                showProgress();
                            }

                            @Override
                            public void onResult(Object result, ErrorInfo errorInfo) {
                                handleSetPasswordResult(result, errorInfo);
                            }
                        });

                    } else {
                        // old flow

                        // check login agreement
                        account.fetchLoginAgreement(null, new ResultCallback() {

                            @Override
                            public void onStart() {
                                // show progress
                                showProgress();
                            }

                            @Override
                            public void onResult(Object result, ErrorInfo errorInfo) {
                                handleSetPasswordResult(result, errorInfo);
                            }
                        });
                    }
                }

                break;

            case R.id.resetPasswordTextView:
                // reset password
                final Context context = this;

                if (account.program.newFlow) {
                    // navigate to forget password activity
                    Intent intent = new Intent(context, ForgotPasswordActivity.class);
                    // The new flow hands the account to ForgotPasswordActivity as the "account"
                    // extra and skips the confirmation dialog.
                    intent.putExtra("account", account);
                    context.startActivity(intent);
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                            .setTitle("Reset Password")
                            .setMessage("Are you sure you want to reset your password?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Analytics
                                    FlurryAgent.logEvent("SetPasswordActivity_ResetPasswordYesAction");

                                    // A fresh local dialog, separate from the progressDialog
                                    // field, covers only this reset call. It is shown in onStart
                                    // and dismissed first thing in onResult, before either branch.
                                    final ProgressDialog progressDialog = new ProgressDialog(context);
                                    progressDialog.setCancelable(false);
                                    progressDialog.setMessage("Loading..");

                                    // reset password
                                    account.resetPasswordByNric(new ResultCallback() {

                                        @Override
                                        public void onStart() {
                                            // show progress dialog
                                            progressDialog.show();
                                        }

                                        @Override
                                        public void onResult(final Object result, ErrorInfo errorInfo) {
                                            // dismiss progress dialog
                                            progressDialog.dismiss();


                                            // On failure the "Message" entry is shown. It is also
                                            // stored as title plus " : " plus body, so a later
                                            // email-help request carries it.
                                            if (errorInfo != null) {
                                                String body = errorInfo.messages.get("Message");

                                                // show error dialog
                                                ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance(body);

                                                if (dialogFragment != null) {
                                                    dialogFragment.show(getSupportFragmentManager(), "SetPasswordActivity");
                                                }

                                                // enquiry
                                                enquiry = getTitle() + " : " + body;
                                            } else {
                                                // show success dialog
                                                new AlertDialog.Builder(context)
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
                                            }
                                        }

                                    });
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Analytics
                                    FlurryAgent.logEvent("SetPasswordActivity_ResetPasswordNoAction");
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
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
                        // A non-dependant matches on its own companyCode, and a dependant matches
                        // on its benefit's company code. The first match opens
                        // ContactUsAvivaNTUDetailsActivity and ends the handler, skipping the
                        // email options.
                        if (!user.dependant && company.getCompanyCode().equals(user.companyCode)) {
                            Intent aviva_ntu_details = new Intent(this, ContactUsAvivaNTUDetailsActivity.class);
                            startActivity(aviva_ntu_details);
                            return;
                        }

                        // The benefit is null-checked first, so a dependant without one never
                        // matches and falls through to the email options.
                        if (user.dependant && user.benefit != null && company.getCompanyCode().equals(user.benefit.getCompanyCode())) {
                            Intent aviva_ntu_details = new Intent(this, ContactUsAvivaNTUDetailsActivity.class);
                            startActivity(aviva_ntu_details);
                            return;
                        }
                    }
                }

                // With a complete profile the enquiry is emailed directly through a chooser.
                // Otherwise EmailFormActivity collects the details first, receiving the account
                // and the enquiry.
                if (account.isProfileComplete()) {
                    // Analytics
                    FlurryAgent.logEvent("SetPasswordActivity_EmailHelpRequestAction");

                    // send email via mail intent app (default email client)
                    try {
                        Intent emailIntent = EnquiryEmailHelper.createAccountSetupIntent(account, enquiry);
                        startActivity(Intent.createChooser(emailIntent, "Email with:"));
                    } catch (ActivityNotFoundException e) {

                        // show error dialog
                        ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");

                        // Reached when startActivity finds no app for the email intent, so the
                        // user gets an error dialog instead of a crash.
                        if (dialogFragment != null) {
                            dialogFragment.show(getSupportFragmentManager(), "SetPasswordActivity");
                        }
                    }
                } else {
                    // Analytics
                    FlurryAgent.logEvent("SetPasswordActivity_EmailHelpRequestFormAction");

                    // Go to email form
                    Intent intent = new Intent(this, EmailFormActivity.class);
                    intent.putExtra("account", account);
                    intent.putExtra("enquiry", enquiry);
                    startActivity(intent);
                }

        }

    }

    //handle set password API result
    private void handleSetPasswordResult(Object result, ErrorInfo errorInfo) {

        // Upon api call completed, check if activity is destroyed
        if(!isFinishing()) {
            // dismiss progress
            dismissProgress();

            // Runs only while the activity is not finishing; a result arriving after that is
            // ignored entirely, including the progress dismissal. On error the "Message" entry is
            // shown and also kept in enquiry as title plus " : " plus body.
            if (errorInfo != null) {
                // show error dialog
                String body = errorInfo.messages.get("Message");
                ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance(body);

                if (dialogFragment != null) {
                    dialogFragment.show(getSupportFragmentManager(), "SetPasswordActivity");
                }

                // enquiry
                enquiry = getTitle() + " : " + body;
            } else {

                // set password success, close this screen
                finish();

                // save user account
                UserAccount.getInstance().save();

                // notify
                Intent intent = new Intent("refreshEclaimDetails");
                // finish() only marks the activity to close, so this still runs after it.
                // LocalBroadcastManager.sendBroadcast queues delivery on the main thread, so any
                // receiver of "refreshEclaimDetails" runs after save() has completed.
                LocalBroadcastManager.getInstance(SetPasswordActivity.this).sendBroadcast(intent);
            }
        }

    }

    private boolean validatePassword() {
        // The dialog is built on every call but shown only when the check fails. For example "   "
        // trims to empty and is rejected, while " abc " passes.
        boolean validatePassword = true;

        // Init alert dialog builder
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Oops.. Unable to proceed")
                .setIcon(R.drawable.ic_alert_red)
                .setCancelable(false)
                .setPositiveButton("Okay", null);

        // Password cannot be blank
        if (passwordEditText.getText().toString().trim().isEmpty()) {
            validatePassword = false;
            // show() does not block, so false is returned at once while the alert is still on
            // screen, and onClick does nothing further.
            alertDialogBuilder.setMessage("Please enter your password.").create().show();
        }

        return validatePassword;
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading..");
        }
        // Created on first use and shown again on later submits, so one dialog serves both sign-in
        // paths.
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        setTitle("Set Password");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Get errorMessage;
        errorMessage = getIntent().getStringExtra("errorMessage");

        // Set up
        enquiry = "";
        account = UserAccount.getInstance();

        instructionTextView1 = (TextView) findViewById(R.id.instructionTextView1);
        instructionTextView2 = (TextView) findViewById(R.id.instructionTextView2);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        submitButton = (Button) findViewById(R.id.submitButton);
        resetPasswordTextView = (TextView) findViewById(R.id.resetPasswordTextView);
        emailHelpTextView = (TextView) findViewById(R.id.emailHelpTextView);

        submitButton.setOnClickListener(this);
        resetPasswordTextView.setOnClickListener(this);
        emailHelpTextView.setOnClickListener(this);

        // show the forgot password label for the new flow
        if (account.program.newFlow) {
            // In the new flow the reset link is relabelled, and its click opens
            // ForgotPasswordActivity instead of the confirmation dialog.
            resetPasswordTextView.setText(R.string.forgot_password);
        }

        if (errorMessage != null) {
            instructionTextView1.setText(errorMessage);
        }

        if (account.dependant) {
            // Dependants do not see the second instruction line.
            instructionTextView2.setVisibility(View.GONE);
        }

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
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each visible period is one analytics session.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("SetPasswordActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
