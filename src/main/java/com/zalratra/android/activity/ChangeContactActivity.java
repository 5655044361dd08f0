/*
 * Takes a mobile number and calling code and asks the server to send an SMS code for it. The
 * verify flow goes through generateOtp and the change flow through sendContactOtp, both on the
 * shared UserAccount. Either one, once it succeeds, opens VerifyOtpActivity for a result, and this
 * screen closes only when that returns RESULT_OK. The calling-code list is the shared
 * CountryCodeCollection list. When it is empty, account.getCountries is called, and the fetch is
 * tried again on submit or when the spinner is touched. Spinner positions index the countries
 * field, so that list and the adapter must stay in step.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.CountCallback;
import com.zalratra.android.model.CountryCode;
import com.zalratra.android.model.CountryCodeCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DateUtils;

import app.adapter.LabelAdapter;
import app.ecard.ErrorDialogFragment;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry of a mobile number (calling code + number) before the SMS code step. The "title" extra
 * picks the flow: "Verify Contact" verifies the account's number (2FA) and "Change Contact"
 * confirms a new one. Either way the code is requested here and VerifyOtpActivity takes it.
 */
public class ChangeContactActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Links startOtpVerification to onActivityResult. Only a RESULT_OK returned for this code
     * closes the screen.
     */
    private static final int REQUEST_VERIFY_OTP = 100;

    /**
     * Shared UserAccount singleton. It supplies the prefilled number, the calling code to
     * preselect, and the fields sent in both code requests.
     */
    private UserAccount account;
    private EditText contactNoField;
    private Spinner countrySpinner;
    private Button submitButton;
    /**
     * Starts empty and is replaced by the shared CountryCodeCollection list once loaded. Spinner
     * positions index this list.
     */
    public ArrayList<CountryCode> countries = new ArrayList<>();
    private LabelAdapter countryAdapter;
    /**
     * Fallback for selectAccountCountry, compared against country names without regard to case.
     */
    private String defaultCountry = "Singapore";
    /**
     * Set once in onCreate. It is true only when the title extra is exactly "Verify Contact"; any
     * other title, or none, means the change flow.
     */
    private boolean isVerifyContact;
    /**
     * Created on first use by showProgress and reused for every later request.
     */
    private ProgressDialog progressDialog;

    /**
     * Checks run in order and stop at the first failure, each reported in its own non-cancelable
     * alert. Only the length of the trimmed text is tested: for example "1234567" (7 characters)
     * is not empty but fails the minimum of 8.
     */
    private boolean validateInput() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Oops.. Unable to proceed")
                .setIcon(R.drawable.ic_alert_red)
                .setCancelable(false)
                .setPositiveButton("Okay", null);

        String number = contactNoField.getText().toString().trim();
        if (number.equals("")) {
            dialog.setMessage("Please enter Contact No.").create().show();
            return false;
        }
        if (number.length() < 8) {
            dialog.setMessage("Please enter a valid Contact No.").create().show();
            return false;
        }
        // With no country list yet, this starts a fetch and rejects the submit without a dialog.
        if (countries.size() == 0) {
            loadCountries();
            return false;
        }
        return true;
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Retrieving data..");
        }
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the server's "Message" entry. If the factory returns null, nothing is shown.
     */
    private void showError(ErrorInfo error) {
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(error.messages.get("Message"));
        if (dialog != null) {
            dialog.show(getSupportFragmentManager(), "ChangeContactActivity");
        }
    }

    /**
     * The callback's result object is ignored; the list is read from CountryCodeCollection after
     * the fetch succeeds. A new adapter then replaces the spinner's adapter, and the selection is
     * redone because the old positions are gone. No progress dialog is shown while the fetch runs.
     */
    private void loadCountries() {
        account.getCountries(new ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                if (error != null) {
                    showError(error);
                } else {
                    // Takes the collection's own list, so spinner positions match that shared list
                    // from here on.
                    countries = (ArrayList<CountryCode>) CountryCodeCollection.getInstance().getCountryCodes();
                    countryAdapter = new LabelAdapter(ChangeContactActivity.this, android.R.layout.simple_dropdown_item_1line, countries);
                    countrySpinner.setAdapter(countryAdapter);
                    selectAccountCountry();
                }
            }
        });
    }

    /**
     * Selects the account's calling code, or the default country when the account has none or it
     * is not in the list.
     */
    private void selectAccountCountry() {
        // The first pass matches the account's calling code. Returning here keeps the
        // default-country pass from overriding a match.
        for (int i = 0; i < countries.size(); i++) {
            if (account.countryCode != null && countries.get(i).getCallingCodes().equals(account.countryCode)) {
                countrySpinner.setSelection(i);
                return;
            }
        }
        // When the list is empty, neither loop runs and the spinner's selection is left unchanged.
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getName().equalsIgnoreCase(defaultCountry)) {
                countrySpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Both request flows end here. "isContactVerify" carries the inverse of isVerifyContact: true
     * for the change flow and false when verifying.
     */
    private void startOtpVerification(String contactNo, String countryCode) {
        Intent intent = new Intent(this, VerifyOtpActivity.class);
        intent.putExtra("newContactNo", contactNo);
        intent.putExtra("countryCode", countryCode);
        intent.putExtra("isContactVerify", !isVerifyContact);
        startActivityForResult(intent, REQUEST_VERIFY_OTP);
    }

    /**
     * Verify flow: requests the account's verification code for the number entered, with the
     * same keys VerifyOtpActivity sends when the code is resent.
     */
    private void requestVerificationOtp(final String contactNo, final String countryCode) {
        // Null account fields are sent as empty strings, and the birth date is sent as yyyy-MM-dd.
        // If building the JSON fails, the exception message is shown and no request is sent.
        JSONObject params = new JSONObject();
        try {
            params.put("name", (account.name != null) ? account.name : "");
            params.put("nric", (account.nric != null) ? account.nric : "");
            params.put("contactNo", contactNo);
            params.put("countryCode", countryCode);
            params.put("birthdate", (account.birthDate != null) ? DateUtils.formatDate(account.birthDate, "yyyy-MM-dd") : "");
            params.put("programID", account.program.programId);
            params.put("type", (account.dependant) ? 2 : 1); // 2 for a dependant, otherwise 1
            if (account.dependant) {
                params.put("dependantID", (account.recordId != null) ? account.recordId : "");
                params.put("employeeNRIC", (account.employeeNric != null) ? account.employeeNric : "");
                params.put("dependantOldContact", (account.contact != null) ? account.contact : "");
            } else {
                params.put("recordID", (account.recordId != null) ? account.recordId : "");
            }
        } catch (JSONException e) {
            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(e.getMessage());
            if (dialog != null) {
                dialog.show(getSupportFragmentManager(), "ChangeContactActivity");
            }
            return;
        }

        // onStart shows the progress dialog. onResult dismisses it before either the error dialog
        // or the hand-off to VerifyOtpActivity. The data and count values are not used.
        account.generateOtp(params, new CountCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(Object data, int count, ErrorInfo error) {
                dismissProgress();
                if (error != null) {
                    showError(error);
                } else {
                    startOtpVerification(contactNo, countryCode);
                }
            }
        });
    }

    /**
     * Change flow: requests a code for the new number. Dependants also send their old contact and
     * record ID.
     */
    private void requestContactOtp(final String contactNo, final String countryCode) {
        // A non-dependant sends only the number and calling code.
        JSONObject params = new JSONObject();
        try {
            params.put("contactNo", contactNo);
            params.put("countryCode", countryCode);
            if (account.dependant) {
                params.put("dependantOldContact", account.contact != null ? account.contact : "");
                params.put("dependantID", account.recordId != null ? account.recordId : "");
            }
        } catch (JSONException e) {
            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(e.getMessage());
            if (dialog != null) {
                dialog.show(getSupportFragmentManager(), "ChangeContactActivity");
            }
            return;
        }

        // Uses the same progress and hand-off pattern as the verify flow, but through the
        // account's sendContactOtp call.
        account.sendContactOtp(params, new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                dismissProgress();
                if (error != null) {
                    showError(error);
                } else {
                    startOtpVerification(contactNo, countryCode);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btSubmit) {
            // The keyboard is hidden before validation, so it is hidden whether or not the input
            // passes.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (validateInput()) {
                String contactNo = contactNoField.getText().toString().trim();
                // validateInput has already made sure the list is not empty, so the selected
                // position indexes it. For example, position 2 sends
                // countries.get(2).getCallingCodes().
                String countryCode = countries.get(countrySpinner.getSelectedItemPosition()).getCallingCodes();
                if (isVerifyContact) {
                    FlurryAgent.logEvent("ChangeContactActivity_VerifyContactAction");
                    requestVerificationOtp(contactNo, countryCode);
                } else {
                    FlurryAgent.logEvent("ChangeContactActivity_ChangeContactAction");
                    requestContactOtp(contactNo, countryCode);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // VerifyOtpActivity returns RESULT_OK once the number is verified (or the check skipped).
        if (requestCode == REQUEST_VERIFY_OTP && resultCode == RESULT_OK) {
            // Closes the screen and returns to its caller. A cancel or any other result leaves
            // this screen open for another try.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_contact);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String title = getIntent().getStringExtra("title");
        // A missing title falls back to "Change Contact", which also selects the change flow.
        setTitle(title != null ? title : "Change Contact");
        isVerifyContact = "Verify Contact".equals(title);

        account = UserAccount.getInstance();

        contactNoField = (EditText) findViewById(R.id.etContactNo);
        countrySpinner = (Spinner) findViewById(R.id.contactCode_spinner);
        submitButton = (Button) findViewById(R.id.btSubmit);
        submitButton.setOnClickListener(this);

        // Verifying starts from the number on the account; a change starts empty.
        if (isVerifyContact && account.contact != null) {
            contactNoField.setText(account.contact);
        }

        // A filled shared collection is reused without a request. Otherwise countries stays empty
        // until the fetch's callback installs the loaded list.
        if (CountryCodeCollection.getInstance().getCountryCodes().size() == 0) {
            loadCountries();
        } else {
            countries = (ArrayList<CountryCode>) CountryCodeCollection.getInstance().getCountryCodes();
        }
        // While a fetch is pending, this adapter wraps the empty list; loadCountries replaces it
        // later.
        countryAdapter = new LabelAdapter(this, android.R.layout.simple_dropdown_item_1line, countries);
        countrySpinner.setAdapter(countryAdapter);

        countrySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping the spinner while the list is empty retries the fetch.
                if (countries.size() == 0) {
                    loadCountries();
                }
                // Returning false lets the spinner handle the touch as usual.
                return false;
            }
        });

        // Runs at once. If the list is still loading it selects nothing, and the fetch callback
        // repeats the selection.
        selectAccountCountry();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog that is still showing when the screen is destroyed.
        dismissProgress();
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
        // The Flurry session opened here is closed in onStop.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("ChangeContactActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
