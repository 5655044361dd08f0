/*
 * Requests a password reset for the email address typed in, and offers a help link that prepares
 * an account setup email instead. Submitting validates the field, builds a JSON body from the
 * email and the passed-in account's program id and dependant flag, and calls account.resetPassword
 * with a callback that drives a progress dialog and then a success or error dialog. A failure
 * message is kept in enquiry so the help link can include it, either in an email started directly
 * or through EmailFormActivity.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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

import com.zalratra.android.R;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.EnquiryEmailHelper;

import app.ecard.ErrorDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    private UserAccount account;
    private Button submitButton;
    private EditText emailField;
    private TextView emailHelpView;
    /**
     * Starts empty; after a failed reset it holds "<title> : <error message>" and is passed into
     * the help email.
     */
    private String enquiry;
    private ProgressDialog progressDialog;

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The dialog is created on first use and reused afterwards; touching outside it does not
     * dismiss it.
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
     * Only checks that the trimmed email is non-empty; its format is not checked here.
     */
    private boolean validateEmail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Oops.. Unable to proceed").setIcon(R.drawable.ic_alert_red).setCancelable(false).setPositiveButton("Okay", null);
        if (!emailField.getText().toString().trim().equals("")) {
            return true;
        } else {
            builder.setMessage("Please enter Email.").create().show();
            return false;
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btSubmit:
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (validateEmail()) {
                    // A JSONException is only printed, so the request still goes out with
                    // whichever keys were put before it.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("email", emailField.getText().toString().trim());
                        jsonObject.put("programId", account.program.programId);
                        jsonObject.put("isDependant", account.dependant);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // onStart shows the progress dialog when the request begins, and onResult
                    // hides it.
                    account.resetPassword(jsonObject, new ResultCallback() {
                        public void onStart() {
                            showProgress();
                        }
                        
                        public void onResult(Object object, ErrorInfo errorInfo) {
                            // Results that arrive after the activity has started finishing are
                            // dropped, so no dialog is shown on a closing screen.
                            if (!ForgotPasswordActivity.this.isFinishing()) {
                            	hideProgress();
                                if (errorInfo != null) {
                                    // The text shown and stored comes from the Message entry of
                                    // the error's messages map.
                                    String errMsg = (String) errorInfo.messages.get("Message");
                                    ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance(errMsg);
                                    if (dialogFragment != null) {
                                    	dialogFragment.show(getSupportFragmentManager(), "ForgotPasswordActivity");
                                    }
                                    ForgotPasswordActivity.this.enquiry = "" + getTitle() + " : " + errMsg;		
                                    return;
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
                                // On success the activity closes only when the user taps Okay.
                                builder.setIcon(R.drawable.ic_success).setCancelable(false).setTitle("").setMessage("An instruction to reset your password has been sent to your email.").setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).show();
                            }
                        }
                    });
                    return;
                }
                return;
            case R.id.tvEmailHelp:
                // The untrimmed field text becomes account.email before the completeness check.
                account.email = emailField.getText().toString();
                // A complete profile starts the setup email straight away; otherwise
                // EmailFormActivity collects the rest, and since no purpose extra is passed it
                // defaults to first-time setup.
                if (account.isProfileComplete()) {
                    try {
                        startActivity(Intent.createChooser(EnquiryEmailHelper.createAccountSetupIntentNoContactNo(account, enquiry), "Email with:"));
                        return;
                    } catch (ActivityNotFoundException e2) {
                        ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                        if (dialogFragment != null) {
                        	dialogFragment.show(getSupportFragmentManager(), "ForgotPasswordActivity");
                        }
                        return;
                    }
                }
                Intent intent = new Intent(this, EmailFormActivity.class);
                intent.putExtra("account", account);
                intent.putExtra("enquiry", enquiry);
                startActivity(intent);
                return;
            default:
                return;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setTitle("Forgot Password");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        account = (UserAccount) getIntent().getSerializableExtra("account");
        enquiry = "";
        emailField = (EditText) findViewById(R.id.etEmail);
        submitButton = (Button) findViewById(R.id.btSubmit);
        emailHelpView = (TextView) findViewById(R.id.tvEmailHelp);
        submitButton.setOnClickListener(this);
        emailHelpView.setOnClickListener(this);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

	/**
	 * Both lifecycle overrides only call super; no Flurry session is opened on this screen.
	 */
	@Override
    public void onStart() {
        super.onStart();
    }
	
	@Override
    public void onStop() {
        super.onStop();
    }
}
