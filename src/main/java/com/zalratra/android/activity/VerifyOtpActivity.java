/*
 * Runs a four-box SMS code screen in one of two modes chosen by the isContactVerify extra: false
 * sends codes through generateOtp and checks them with verifyContact, true uses sendContactOtp and
 * verifyNewContact. onCreate reads the extras and the shared UserAccount, wires the views and
 * starts a 120-second resend countdown driven by a Timer whose ticks are posted back to the UI
 * thread. Each server call shows one reused progress dialog from its onStart callback and
 * dismisses it in onResult. A successful check writes the number onto the account, saves it and
 * ends with RESULT_OK, which the skip action also returns.
 */
package com.zalratra.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.material.snackbar.Snackbar;
import com.zalratra.android.R;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.CountCallback;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.EnquiryEmailHelper;

import app.ecard.ErrorDialogFragment;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOtpActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

    /**
     * Number and country code to verify, from the newContactNo and countryCode extras; a
     * successful check stores these two on the account.
     */
    private String contactNo;
    private String countryCode;
    /**
     * Mode flag from the isContactVerify extra, false when absent. It picks both the resend
     * request and the check call, and hides the options menu when true.
     */
    private Boolean isContactVerify;

    private ScrollView scrollView;
    private EditText otpInput1;
    private EditText otpInput2;
    private EditText otpInput3;
    private EditText otpInput4;
    private Button verifyButton;
    private TextView messageView;
    private TextView resendOtpView;
    private TextView emailHelpView;
    private TextView smsTimerView;

    /**
     * Shared instance from UserAccount.getInstance(); the request methods read its fields and the
     * success paths write the verified contact back to it.
     */
    private UserAccount account;
    /**
     * Created on first use by showProgress and then reused for every later request.
     */
    private ProgressDialog progressDialog;

    /**
     * Set to an empty string in onCreate and handed to the email helper or email form as the
     * enquiry text.
     */
    private String enquiry;
    /**
     * Seconds left before the countdown label hides; written only on the UI thread, by
     * startResendCountdown and tickCountdown.
     */
    private int countdown;
    /**
     * Current countdown timer, or null once it has run out or the activity is destroyed;
     * startResendCountdown always cancels the previous one before replacing it.
     */
    private Timer timer;

    /**
     * Puts focus back on the first box so a fresh code is typed from the start; called after a new
     * code is sent and when a failed contact check is dismissed.
     */
    private void clearOtpFields() {
        otpInput1.setText("");
        otpInput2.setText("");
        otpInput3.setText("");
        otpInput4.setText("");
        otpInput1.requestFocus();
    }

    /**
     * A new task is built for each schedule because a TimerTask cannot be scheduled twice. The
     * Timer runs it on its own thread, so the tick is posted to the UI thread, where the views may
     * be touched.
     */
    private TimerTask createCountdownTask() {
        return new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tickCountdown();
                    }
                });
            }
        };
    }

    /**
     * Does nothing when no request has created the dialog yet.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the generateOtp request body from the account and the extras, replacing each null
     * string with an empty one. A JSON error shows its message and returns before any request is
     * sent.
     */
    private void requestVerificationOtp() {
        // Prepare the parameters
        JSONObject params = new JSONObject();
        try {
            params.put("name", (account.name != null) ? account.name : "");
            params.put("nric", (account.nric != null) ? account.nric : "");
            params.put("contactNo", (contactNo != null) ? contactNo : "");
            params.put("countryCode", (countryCode != null) ? countryCode : "");
            // The birth date goes as text in yyyy-MM-dd form, for example 1990-03-07.
            params.put("birthdate", (account.birthDate != null) ? DateUtils.formatDate(account.birthDate, "yyyy-MM-dd") : "");
            params.put("programID", account.program.programId);
            params.put("type", (account.dependant) ? 2 : 1); // 2 for a dependant, otherwise 1
            if (account.dependant) {
                // Pass back the Dependant ID, Employee NRIC, Dependant Old Contact to get re-OTPed
                params.put("dependantID", (account.recordId != null) ? account.recordId : "");
                params.put("employeeNRIC", (account.employeeNric != null) ? account.employeeNric : "");
                params.put("dependantOldContact", (account.contact != null) ? account.contact : "");
            }
            else {
                // Pass back the account record ID to get re-OTPed
                params.put("recordID", (account.recordId != null) ? account.recordId : "");
            }
        } catch (JSONException e) {
            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(e.getMessage());
            if (dialog != null) {
                dialog.show(getSupportFragmentManager(), "VerifyOtpActivity");
            }
            return;
        }

        // onStart shows the progress dialog and onResult dismisses it on both paths. On success
        // the boxes are cleared, the resend countdown restarts at 120 and a snackbar confirms the
        // send.
        account.generateOtp(params, new CountCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(Object result, int count, ErrorInfo error) {
                if (error != null) {
                    // The dialog text is the Message entry of the error's messages map.
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(error.messages.get("Message"));
                    if (dialog != null) {
                        dialog.show(getSupportFragmentManager(), "VerifyOtpActivity");
                    }

                    dismissProgress();
                } else {
                    dismissProgress();
                    clearOtpFields();
                    startResendCountdown();

                    Snackbar.make(scrollView, "An OTP code has been sent to your mobile phone.", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Touching outside the dialog does not close it, so it stays up until onResult dismisses it.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Retrieving data..");
        }
        progressDialog.show();
    }

    /**
     * Confirmation for the Skip menu item. YES ends the screen with RESULT_OK, the same code a
     * successful check returns, so the caller cannot tell the two apart by result code alone; NO
     * closes the dialog and stays here.
     */
    private void confirmSkipVerification() {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle("Are you sure you want to skip this verification?")
                .setCancelable(false)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryAgent.logEvent("VerifyOtpActivity_SkipVerifyOTPAction");
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FlurryAgent.logEvent("VerifyOtpActivity_SkipVerifyOTPCancelAction");
                        dialog.cancel();
                    }
                })
                .create();

        alert.show();
    }

    /**
     * Resets the label and count to 120, cancels any running timer so two never tick at once, then
     * ticks every second with no initial delay. The first tick runs at once and shows (119); the
     * count reaches 0 on the 120th tick, about 119 seconds after the start.
     */
    private void startResendCountdown() {
        // Start the countdown of 120 seconds
        smsTimerView.setText("(120)");
        smsTimerView.setVisibility(View.VISIBLE);
        countdown = 120;

        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        timer = new Timer();
        timer.scheduleAtFixedRate(createCountdownTask(), 0, 1000);
    }

    /**
     * Final dialog after a successful check. It cannot be cancelled, and Okay ends the screen with
     * RESULT_OK.
     */
    private void showResultDialog(String action) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(action)
                .setCancelable(false)
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .create();
        alert.show();
    }

    /**
     * Request body for sendContactOtp: the new number and country code, plus the old contact and
     * record ID for a dependant. Apart from the call it uses, the flow after the request matches
     * requestVerificationOtp.
     */
    private void requestContactOtp() {
        // Prepare the parameters
        JSONObject params = new JSONObject();
        try {
            params.put("contactNo", contactNo != null ? contactNo : "");
            params.put("countryCode", countryCode != null ? countryCode : "");
            if (account.dependant) {
                params.put("dependantOldContact", account.contact != null ? account.contact : "");
                params.put("dependantID", account.recordId != null ? account.recordId : "");
            }
        }
        catch (JSONException e) {
            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(e.getMessage());
            if (dialog != null) {
                dialog.show(getSupportFragmentManager(), "VerifyOtpActivity");
            }
            return;
        }

        account.sendContactOtp(params, new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                if (error != null) {
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(error.messages.get("Message"));
                    if (dialog != null) {
                        dialog.show(getSupportFragmentManager(), "VerifyOtpActivity");
                    }

                    dismissProgress();
                } else {
                    dismissProgress();
                    clearOtpFields();
                    startResendCountdown();

                    Snackbar.make(scrollView, "An OTP code has been sent to your mobile phone.", Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Runs on the UI thread. With countdown at 2, it drops to 1 and shows (1); the next tick
     * reaches 0, hides the label, and cancels and purges the timer so no later tick runs.
     */
    private void tickCountdown() {
        countdown--;
        if (countdown > 0) {
            smsTimerView.setText("(" + countdown + ")");
        } else {
            smsTimerView.setVisibility(View.GONE);
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timer = null;
        }
    }

    /**
     * Checks a typed code in the isContactVerify mode. The four digits are sent as an integer, so
     * a code of 0123 goes as 123, and a dependant also sends its record ID. On success the new
     * number and country code replace the account's contact, it is marked verified and saved, and
     * the result dialog closes the screen.
     */
    private void verifyNewContact(String otpCode) {
        JSONObject params = new JSONObject();
        try {
            params.put("otp", Integer.parseInt(otpCode));
            if (account.dependant) {
                params.put("dependantID", (account.recordId != null) ? account.recordId : "");
            }

        } catch (JSONException e) {
            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(e.getMessage());
            if (dialog != null) {
                dialog.show(getSupportFragmentManager(), "VerifyOtpActivity");
            }

            return;
        }

        account.verifyNewContact(params, new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                if (error != null) {
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(error.messages.get("Message"));
                    if (dialog != null) {
                        dialog.show(getSupportFragmentManager(), "VerifyOtpActivity");
                    }

                    dismissProgress();
                } else {
                    dismissProgress();
                    // Store the verified contact on the account
                    account.contact = contactNo;
                    account.countryCode = countryCode;
                    account.contactVerified = true;
                    account.save();

                    showResultDialog("Update Contact Successfully.");
                }
            }
        });
    }

    /**
     * Checks the code in the default mode through verifyContact, with the same body as
     * verifyNewContact. On failure, the error dialog clears the boxes when it is dismissed, so the
     * user types the whole code again.
     */
    private void verifyContactOtp(String otpCode) {
        JSONObject params = new JSONObject();
        try {
            params.put("otp", Integer.parseInt(otpCode));
            if (account.dependant) {
                params.put("dependantID", (account.recordId != null) ? account.recordId : "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(e.getMessage());
            if (dialog != null) {
                dialog.show(getSupportFragmentManager(), "VerifyOtpActivity");
            }

            return;
        }

        account.verifyContact(params, new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                if (error != null) {
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstanceWithListener(error.messages.get("Message"), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            clearOtpFields();
                        }
                    });
                    if (dialog != null) {
                        dialog.show(getSupportFragmentManager(), "VerifyOtpActivity");
                    }

                    dismissProgress();
                } else {
                    dismissProgress();
                    // Store the verified contact on the account
                    account.contact = contactNo;
                    account.countryCode = countryCode;
                    account.contactVerified = true;
                    account.save();

                    showResultDialog("Verify Contact Successfully.");
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Dispatches the three views whose click listener is set in onCreate.
        switch (v.getId()) {
            case R.id.tvResendOtp:
                FlurryAgent.logEvent("VerifyOtpActivity_ResendOtpAction");
                // Resend picks its request by mode, matching the check that the btVerify case
                // uses.
                if (!isContactVerify) {
                    requestVerificationOtp();
                } else {
                    requestContactOtp();
                }
                break;

            case R.id.tvEmailHelp:
                // Accounts of the Aviva companies in program 6 are sent to their own contact page
                UserAccount userAccount = UserAccount.getInstance();
                // For program 6, each listed company is matched against the account's own company
                // code, or the benefit's company code for a dependant. The first match opens the
                // contact details screen and returns, skipping the email options.
                if (userAccount.program != null
                        && userAccount.program.programId == 6) {
                    for (Company company : CompanyCollection.getInstance().getAvivaCompanies()) {
                        if ((!userAccount.dependant && company.getCompanyCode().equals(userAccount.companyCode))
                                || (userAccount.dependant && userAccount.benefit != null && company.getCompanyCode().equals(userAccount.benefit.getCompanyCode()))) {
                            startActivity(new Intent(VerifyOtpActivity.this, ContactUsAvivaNTUDetailsActivity.class));
                            return;
                        }
                    }
                }
                // With a complete profile, a mail chooser is built from the account and the
                // enquiry text, and an error dialog appears if no app can take it. Otherwise the
                // user fills in EmailFormActivity, which receives the account and the enquiry.
                if (account.isProfileComplete()) {
                    FlurryAgent.logEvent("VerifyOtpActivity_EmailHelpRequestAction");
                    try {
                        Intent intent = Intent.createChooser(EnquiryEmailHelper.createAccountSetupIntent(account, enquiry), "Email with:");
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                        if (dialog != null) {
                            dialog.show(getSupportFragmentManager(), "VerifyOtpActivity");
                        }
                    }
                } else {
                    FlurryAgent.logEvent("VerifyOtpActivity_EmailHelpRequestFormAction");
                    Intent intent = new Intent(this, EmailFormActivity.class);
                    intent.putExtra("account", account);
                    intent.putExtra("enquiry", enquiry);
                    startActivity(intent);
                }
                break;

            case R.id.btVerify:
                FlurryAgent.logEvent("VerifyOtpActivity_VerifyOtpAction");
                // Any empty box shows the alert, and nothing is sent.
                if (otpInput1.getText().toString().isEmpty() || otpInput2.getText().toString().isEmpty() ||
                        otpInput3.getText().toString().isEmpty() || otpInput4.getText().toString().isEmpty()) {
                    AlertDialog alert = new AlertDialog.Builder(this)
                            .setTitle("Oops.. Unable to proceed")
                            .setMessage("Please key in 4-digit code.")
                            .setIcon(R.drawable.ic_alert_red)
                            .setCancelable(false)
                            .setPositiveButton("Okay", null)
                            .create();
                    alert.show();
                } else {

                    // Joins the boxes in order; for example 1, 2, 3 and 4 give 1234.
                    String otpCode = otpInput1.getText().toString() + otpInput2.getText().toString() + otpInput3.getText().toString() + otpInput4.getText().toString();

                    if (!isContactVerify) {
                        verifyContactOtp(otpCode);
                    } else {
                        verifyNewContact(otpCode);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Verification");

        Bundle extras = getIntent().getExtras();
        contactNo = (extras != null) ? extras.getString("newContactNo") : "";
        countryCode = (extras != null) ? extras.getString("countryCode") : "";
        // Missing extras give false, which selects the default mode.
        isContactVerify = extras != null && extras.getBoolean("isContactVerify");
        account = UserAccount.getInstance();
        enquiry = "";

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        otpInput1 = (EditText) findViewById(R.id.etOTP1);
        otpInput2 = (EditText) findViewById(R.id.etOTP2);
        otpInput3 = (EditText) findViewById(R.id.etOTP3);
        otpInput4 = (EditText) findViewById(R.id.etOTP4);
        verifyButton = (Button) findViewById(R.id.btVerify);
        messageView = (TextView) findViewById(R.id.textviewMessage);
        resendOtpView = (TextView) findViewById((R.id.tvResendOtp));
        emailHelpView = (TextView) findViewById(R.id.tvEmailHelp);
        smsTimerView = (TextView) findViewById(R.id.tvSMSTimer);


        // The prompt names the number only when one was passed; for example, country code 65 and
        // number 81234567 show (6581234567), joined with no separator.
        String message = contactNo.isEmpty() ? "A SMS with a 4-digit code will be sent to the registered mobile number for verification" : "A SMS with a 4-digit code will be sent to the registered mobile number (" + countryCode + contactNo + ") for verification";
        messageView.setText(message);

        verifyButton.setOnClickListener(this);
        resendOtpView.setOnClickListener(this);
        emailHelpView.setOnClickListener(this);

        startResendCountdown();

        // The four watchers move focus as digits are typed or deleted: a box that gains text
        // passes focus to the next one, and an emptied box passes it back. The first box just
        // drops focus when emptied.
        otpInput1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (otpInput1.length() == 0) otpInput1.clearFocus();
                else otpInput2.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        otpInput2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (otpInput2.length() == 0) otpInput1.requestFocus();
                else otpInput3.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        otpInput3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (otpInput3.length() == 0) otpInput2.requestFocus();
                else otpInput4.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        otpInput4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (otpInput4.length() == 0) otpInput3.requestFocus();
                else {
                    // The last box has no next box, so filling it keeps focus there and hides the
                    // soft keyboard.
                    otpInput4.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The inflated menu holds the skip action that onOptionsItemSelected handles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_verify_contact, menu);
        return true;
    }

    /**
     * Cancelling the timer stops further ticks from being posted once the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * Up closes the screen without setting a result, which leaves RESULT_CANCELED. Skip, by
     * contrast, asks first and returns RESULT_OK.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_skip:
                confirmSkipVerification();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the menu from showing, so Skip is offered only in the default
        // mode.
        return !isContactVerify;
    }

    /**
     * The analytics session is opened here and closed in onStop, so it covers the time the screen
     * is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("VerifyOtpActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
