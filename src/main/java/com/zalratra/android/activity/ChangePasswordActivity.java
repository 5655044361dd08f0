/*
 * Lets a signed-in user change their password: the form is checked locally, then sent through the
 * shared UserAccount session in one of two request shapes, and the outcome is shown in a dialog.
 * onCreate wires the button, whose click runs validateForm. That check stops at the first failing
 * rule, shows an alert, and lets the request be built only when every rule passes. When the
 * session's program asks for encrypted passwords, both values are encrypted and sent as JSON under
 * oldPassword and newPassword; otherwise the plain values go in a map under password and p. Both
 * paths show a progress dialog from onStart and hand the outcome to handlePasswordResponse.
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

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.MHCEncrypter;

import app.ecard.ErrorDialogFragment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText reenterPasswordField;
    private Button changePasswordButton;
    /**
     * Shared session singleton, fetched in onCreate; it supplies the program flags and performs
     * the change request.
     */
    private UserAccount userSession;

    /**
     * Callback target for both request paths. A non-null error shows its "Message" entry in an
     * error fragment and leaves the screen open so the user can retry. Otherwise a non-cancelable
     * success dialog appears whose only button closes the activity. The result object itself is
     * not read.
     */
    private void handlePasswordResponse(Object result, ErrorInfo error) {

        if (error != null) {
            ErrorDialogFragment editNameDialog = ErrorDialogFragment
                    .newInstance(error.messages.get("Message"));
            if (editNameDialog != null)
                editNameDialog
                        .show(getSupportFragmentManager(),
                                "ChangePasswordActivity");
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_success)
                    .setCancelable(false)
                    .setTitle("Success")
                    .setMessage(
                            "Your password has been successfully changed.")
                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Returns true only when all three tests pass. Upper case is found by comparing the password
     * with its lower-cased form: "Abcdefg1" differs from "abcdefg1", so it counts, but "abcdefg1"
     * does not. Length must be at least 8, and the loop stops at the first digit found. An empty
     * string fails every test.
     */
    private Boolean isStrongPassword(String password) {
        boolean hasUpperCase = !password.equals(password.toLowerCase());
        Boolean hasMinimumLength = password.length() >= 8;
        Boolean hasDigit = false;
        for (int i = 0; i < password.length(); i++) {
            if (Character.isDigit(password.charAt(i))) {
                hasDigit = true;
                break;
            }
        }
        if (hasMinimumLength && hasUpperCase && hasDigit) {
            return true;
        }
        return false;
    }

    private Boolean validateForm() {
        // One builder is shared by every branch; a failing branch only sets its message, so the
        // title, icon and Okay button stay the same.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Oops.. Unable to proceed").setIcon(R.drawable.ic_alert_red).setCancelable(false).setPositiveButton("Okay", null);
        // Checks run in this order and only the first failure is reported: empty fields, new
        // password length, new equal to old, then new not matching the re-entered value.
        if (this.oldPasswordField.getText().toString().length() == 0) {
            builder.setMessage("Please enter old password.").create().show();
            return false;
        } else if (this.newPasswordField.getText().toString().length() == 0) {
            builder.setMessage("Please enter new password.").create().show();
            return false;
        } else if (this.reenterPasswordField.getText().toString().length() == 0) {
            builder.setMessage("Please re-enter new password.").create().show();
            return false;
        } else if (this.newPasswordField.getText().toString().length() < 8) {
            builder.setMessage("Passwords is not strong (Min-8). Please re-enter.").create().show();
            return false;
        } else if (this.newPasswordField.getText().toString().equals(this.oldPasswordField.getText().toString())) {
            builder.setMessage("New password is the same with old password. Please re-enter new password.").create().show();
            return false;
        } else if (!this.newPasswordField.getText().toString().equals(this.reenterPasswordField.getText().toString())) {
            builder.setMessage("Passwords do not match. Please re-enter passwords.").create().show();
            return false;
        }
        //verify strong password or not
        else if (!isStrongPassword(newPasswordField.getText().toString().trim())) {
            builder.setMessage("Please ensure your password contains at least 8 characters, 1 upper-case letter and 1 digit.").create().show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.oldPasswordField = (EditText) findViewById(R.id.etOldPassword);
        this.newPasswordField = (EditText) findViewById(R.id.etNewPassword);
        this.reenterPasswordField = (EditText) findViewById(R.id.etReenterPassword);
        this.changePasswordButton = (Button) findViewById(R.id.btChangePassword);
        this.userSession = UserAccount.getInstance();

        this.changePasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("ChangePasswordActivity_ChangePasswordAction");
                if (validateForm()) {

                    // The dialog is shown when the session calls onStart and dismissed in onResult
                    // before the response is handled, so it covers the whole request. Because it
                    // is not cancelable, the user can't dismiss it in between.
                    final ProgressDialog progressDialog = new ProgressDialog(ChangePasswordActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Loading..");
                    // The program flag picks the request format: encrypted values in a JSON body,
                    // or plain values in a string map.
                    if (userSession.program.encryptPasswords) {
                        String oldpwd = MHCEncrypter.encrypt(oldPasswordField
                                .getText().toString());
                        String newpwd = MHCEncrypter.encrypt(newPasswordField
                                .getText().toString());

                        JSONObject requestData = new JSONObject();

                        // A failed put is only logged, and the request is still sent with whatever
                        // keys were added.
                        try {
                            requestData.put("oldPassword", oldpwd);
                            requestData.put("newPassword", newpwd);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        userSession.changePassword(requestData, new ResultCallback() {
                            @Override
                            public void onStart() {
                                progressDialog.show();
                            }
                            @Override
                            public void onResult(Object result, ErrorInfo error) {
                                progressDialog.dismiss();
                                handlePasswordResponse(result, error);
                            }
                        });
                    } else {

                        // In this format the old password goes under "password" and the new one
                        // under "p", both unencrypted.
                        HashMap<String, String> requestData = new HashMap<String, String>();
                        requestData.put("password", oldPasswordField.getText().toString());
                        requestData.put("p", newPasswordField.getText().toString());

                        userSession.changeOldPassword(requestData, new ResultCallback() {
                            @Override
                            public void onStart() {
                                progressDialog.show();
                            }
                            @Override
                            public void onResult(Object result, ErrorInfo error) {
                                progressDialog.dismiss();
                                handlePasswordResponse(result, error);
                            }
                        });
                    }
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow, enabled in onCreate, just closes this screen.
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
        // Each start opens an analytics session and logs a screen view; onStop ends the session,
        // so starts and stops stay paired.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("ChangePasswordActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
