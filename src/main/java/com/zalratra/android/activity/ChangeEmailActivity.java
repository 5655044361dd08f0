/*
 * The new address is trimmed and checked locally, then sent as {"email": ...} through the
 * account's changeEmail call. A progress dialog stays up from the callback's onStart until its
 * result. handleEmailResponse either shows the server's error and keeps the screen open, or writes
 * the address to the shared UserAccount, saves it and closes after a success alert.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.EmailValidator;

import app.ecard.ErrorDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for changing the signed-in user's email. The new address is checked locally, sent to
 * the server, and stored on the account once the server accepts it.
 */
public class ChangeEmailActivity extends AppCompatActivity {
    private TextView currentEmailText;
    private EditText newEmailField;
    private Button changeEmailButton;
    /**
     * Shared UserAccount singleton. Its email is shown as the current one and is replaced only
     * after the server accepts the change.
     */
    private UserAccount userSession;

    /**
     * Only the first failed check is reported, in a non-cancelable alert.
     */
    private boolean validateForm() {
        // "Okay" has no listener, so it only dismisses the alert.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Oops.. Unable to proceed").setIcon(R.drawable.ic_alert_red).setCancelable(false).setPositiveButton("Okay", null);
        String email = newEmailField.getText().toString().trim();
        if (email.equals("")) {
            builder.setMessage("Please enter Email.").create().show();
            return false;
        } else if (!EmailValidator.isValid(email)) {
            builder.setMessage("Your Email is invalid. Please enter again.").create().show();
            return false;
        }
        return true;
    }

    /**
     * Called after the progress dialog is dismissed. email is the same trimmed value that was
     * sent.
     */
    private void handleEmailResponse(String email, ErrorInfo error) {
        if (error != null) {
            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(error.messages.get("Message"));
            if (dialog != null)
                dialog.show(getSupportFragmentManager(), "ChangeEmailActivity");
        } else {
            // Store the new email on the account
            userSession.email = email;
            userSession.save();

            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_success)
                    .setCancelable(false)
                    .setTitle("Success")
                    .setMessage("Your email has been successfully changed.")
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        // The screen closes only from this button, because the dialog cannot be
                        // cancelled.
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    }).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Change Email");

        currentEmailText = (TextView) findViewById(R.id.tvCurrentEmail);
        newEmailField = (EditText) findViewById(R.id.etNewEmail);
        changeEmailButton = (Button) findViewById(R.id.btChangeEmail);
        userSession = UserAccount.getInstance();

        // Set once in onCreate; the screen closes after a successful change, so it is never
        // refreshed.
        currentEmailText.setText(userSession.email);

        changeEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged on every tap, including taps that fail validation.
                FlurryAgent.logEvent("ChangeEmailActivity_ChangeEmailAction");
                if (validateForm()) {
                    final String email = newEmailField.getText().toString().trim();
                    // A new non-cancelable dialog is made for each attempt, so the user cannot
                    // dismiss it while the request runs.
                    final ProgressDialog progressDialog = new ProgressDialog(ChangeEmailActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Loading..");

                    JSONObject requestData = new JSONObject();
                    try {
                        requestData.put("email", email);
                    } catch (JSONException e) {
                        // A JSONException is only printed, and the request is still sent.
                        e.printStackTrace();
                    }
                    userSession.changeEmail(requestData, new ResultCallback() {
                        @Override
                        public void onStart() {
                            progressDialog.show();
                        }

                        @Override
                        public void onResult(Object result, ErrorInfo error) {
                            progressDialog.dismiss();
                            handleEmailResponse(email, error);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("ChangeEmailActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
