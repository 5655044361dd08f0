/*
 * Lets a user recover a user ID by entering a date of birth, a contact number and a country
 * calling code, or send a help email instead. The country list comes from the cached
 * CountryCodeCollection. It is fetched through account.getCountries when it is empty at startup,
 * when the spinner is touched, or when submit finds it empty. On submit, validateInput checks the
 * fields, a JSON body is built from them, the selected country and the account, and
 * account.retrieveUsername either reports the ID in a dialog that closes the activity or returns
 * an error whose text is kept in enquiry. The help link copies the selected calling code and
 * contact into the account, then opens a mail chooser or EmailFormActivity, carrying enquiry
 * along.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalratra.android.R;
import com.zalratra.android.model.CountryCode;
import com.zalratra.android.model.CountryCodeCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DatePickerDialogFix;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.EnquiryEmailHelper;

import app.adapter.LabelAdapter;
import app.ecard.ErrorDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RetrieveUserIDActivity extends AppCompatActivity implements
        View.OnClickListener,
        View.OnFocusChangeListener {

    /**
     * Holds the date last picked, so the picker reopens at that date; it starts at the current
     * date.
     */
    private Calendar calendar;
    /**
     * Read from the "account" extra in onCreate; onClick reads and writes its fields, so it must
     * be present.
     */
    private UserAccount account;
    private EditText contactNoField;
    private EditText dobField;
    private Spinner countrySpinner;
    /**
     * Replaced as a whole when a country fetch succeeds; an adapter built earlier keeps wrapping
     * the list object it was given.
     */
    public ArrayList<CountryCode> countries = new ArrayList<>();
    private LabelAdapter countryAdapter;
    private Button submitButton;
    private TextView emailHelpView;
    /**
     * Matched case-insensitively against country names by selectDefaultCountry.
     */
    private String defaultCountry = "Singapore";
    /**
     * Starts empty; after a failed request it holds the title and the error text, for example
     * "Forgot User ID : Server error", and is sent with the help email.
     */
    private String enquiry;
    /**
     * Created lazily by showProgress and reused for every later request.
     */
    private ProgressDialog progressDialog;

	/*
	 *Check if the inputs are valid.
	 */

    private boolean validateInput() {
        // One builder is reused for whichever message applies; each check returns at the first
        // failure, so only one alert is shown.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Oops.. Unable to proceed")
                .setIcon(R.drawable.ic_alert_red)
                .setCancelable(false)
                .setPositiveButton("Okay", null);

        String dob = dobField.getText().toString().trim();
        if (dob.equals("")) {
            dialog.setMessage("Please enter Date of Birth.").create().show();
            return false;
        }

        String number = contactNoField.getText().toString().trim();

        if (number.equals("")) {
            dialog.setMessage("Please enter Contact No.").create().show();
            return false;
        }

        // The length check counts the trimmed text, so "1234 567" with a space has 8 characters
        // and passes, while "1234567" fails.
        if (contactNoField.getText().toString().trim().length() < 8) {
            dialog.setMessage("Please enter a valid Contact No.").create().show();
            return false;
        }

        // An empty country list starts a fetch and blocks this submit; the user must press submit
        // again once the countries arrive.
        if(countries.size() ==0) {
            loadCountries();
            return false;
        }

        return true;
    }


    /**
     * Builds the dialog only once and reuses it; dismissProgress allows for the dialog never
     * having been built.
     */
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

    private void loadCountries() {
        // onStart is empty, so no progress is shown while countries are fetched.
        account.getCountries(new ResultCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                String errorMessage = "";

                if (error != null) { //With error
                    errorMessage = error.messages.get("Message");
                    ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(errorMessage);
                    if (errorDialog != null) {
                        errorDialog.show(getSupportFragmentManager(), "RetrieveUserIDActivity");
                    }

                    //Add to enquiry email
                    enquiry = getTitle() + " : " + errorMessage;

                } else {
                    // we have this full list in our collection which we cached earlier
                    countries = (ArrayList<CountryCode>) CountryCodeCollection.getInstance().getCountryCodes();
                    // The list is read back from the shared collection rather than from result, so
                    // getCountries must fill CountryCodeCollection before it reports success. A
                    // new adapter over the new list is set only when onCreate has already created
                    // one.
                    if(countryAdapter!=null) {
                        countryAdapter = new LabelAdapter(RetrieveUserIDActivity.this, android.R.layout.simple_dropdown_item_1line, countries);
                        countrySpinner.setAdapter(countryAdapter);
                    }
                    //Reset to default country after load
                    selectDefaultCountry();
                }
            }
        });

    }

    private void selectDefaultCountry() {
        // Stops at the first match; if no name matches, the spinner's selection is left as it was.
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getName().equalsIgnoreCase(defaultCountry)) {
                countrySpinner.setSelection(i);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_user_id);
        setTitle("Forgot User ID");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        calendar = Calendar.getInstance();
        // The account arrives as a serializable extra and is cast to UserAccount.
        account = (UserAccount) getIntent().getSerializableExtra("account");
        enquiry = "";

        contactNoField = findViewById(R.id.etContactNo);
        dobField = findViewById(R.id.etDateOfBirth);
        countrySpinner = findViewById(R.id.contactCode_spinner);
        submitButton = findViewById(R.id.btSubmit);
        emailHelpView = findViewById(R.id.tvEmailHelp);

        dobField.setOnFocusChangeListener(this);
        dobField.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        emailHelpView.setOnClickListener(this);

        // A fetch starts only when the shared collection is empty; until its callback runs,
        // countries stays the initial empty list.
        if (CountryCodeCollection.getInstance().getCountryCodes().size() == 0) {
            loadCountries();
        } else {
            // we have this full list in our collection which we cached earlier
            countries = (ArrayList<CountryCode>) CountryCodeCollection.getInstance().getCountryCodes();
        }

        // The adapter wraps whichever list object countries holds at this point.
        countryAdapter = new LabelAdapter(this, android.R.layout.simple_dropdown_item_1line, countries);
        countrySpinner.setAdapter(countryAdapter);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("RetrieveUserIDActivity", "onItemSelected: " + parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        countrySpinner.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false lets the spinner handle the touch as usual after any fetch has
                // started.
                if (countries.size() == 0) {
                    loadCountries();
                }
                return false;
            }

        });

        // With an empty list this selects nothing; loadCountries selects the default again after a
        // successful fetch.
        selectDefaultCountry(); //Reset to default country after layout is loaded
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            //upon pressing date of birth, the Date Picker is shown
            case R.id.etDateOfBirth:
                showDatePicker(view);
                break;
            case R.id.tvEmailHelp:
                // The range check covers no selection (-1) and an index outside the current list;
                // in those cases the account keeps its previous calling code.
                int countryPosition = countrySpinner.getSelectedItemPosition();
                if (countryPosition >= 0 && countryPosition < countries.size()) {
                    account.countryCode = countries.get(countryPosition).getCallingCodes();
                }
                account.contact = contactNoField.getText().toString();


                // check if we have all information we required for sending email.
                if (account.isProfileComplete()) {
                    try {
                        Intent emailIntent = Intent.createChooser(EnquiryEmailHelper.createAccountSetupIntentNoContactNo(account, enquiry), "Email with:");
                        startActivity(emailIntent);
                    } catch (ActivityNotFoundException anfe) {
                        ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                        if (errorDialog != null) {
                            errorDialog.show(getSupportFragmentManager(), "RetrieveUserIDActivity");
                        }
                    }
                } else {
                    Intent emailIntent = new Intent(this, EmailFormActivity.class);
                    emailIntent.putExtra("account", account);
                    emailIntent.putExtra("enquiry", enquiry);

                    startActivity(emailIntent);
                }
                break;
            case R.id.btSubmit:
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before any alert or progress dialog appears.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                //Do the following upon pressing the button.
                if(validateInput() ){
                    JSONObject bodyData = new JSONObject();

                    // A JSONException is only printed, and the request is still sent with whatever
                    // fields were put before it. The date of birth is sent as the field text, in
                    // dd/MM/yyyy form when the picker set it.
                    try {
                        bodyData.put("dob", dobField.getText().toString());
                        bodyData.put("contactNo", contactNoField.getText().toString().trim());
                        // validateInput has already made sure the country list is not empty.
                        bodyData.put("countryCode", countries.get(countrySpinner.getSelectedItemPosition()).getCallingCodes());
                        bodyData.put("programId", account.program.id);
                        bodyData.put("isDependant", account.dependant);

                    } catch ( JSONException e ) {
                        e.printStackTrace();
                    }


                    account.retrieveUsername(bodyData, new ResultCallback() {

                        @Override
                        public void onStart() {
                            showProgress();
                        }

                        @Override
                        public void onResult(Object result, ErrorInfo error) {
                            // Results that arrive after the activity has begun finishing are
                            // ignored, so no dialog opens on a closing window.
                            if(!isFinishing()) {
                                dismissProgress();
                                String errorMessage = "";

                                if (error != null) {
                                    errorMessage = error.messages.get("Message");
                                    ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(errorMessage);
                                    if (errorDialog != null) {
                                        errorDialog.show(getSupportFragmentManager(), "RetrieveUserIDActivity");
                                    }

                                    //Add to enquiry email
                                    enquiry = getTitle() + " : " + errorMessage;

                                } else {
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(RetrieveUserIDActivity.this);
                                    dialog.setIcon(R.drawable.ic_success)
                                            .setCancelable(false)
                                            .setTitle("")
                                            .setMessage("Your User ID is " + result)
                                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The activity closes only after the user
                                                    // acknowledges the recovered ID.
                                                    finish();
                                                }
                                            })
                                            .show();
                                }
                            }
                        }
                    });

                }
                break;
        }
    }

    /**
     * Hides the keyboard and shows a date picker for the date of birth,
     * starting from 1 January 1900.
     */
    private void showDatePicker(View currentDateView) {

        // The keyboard is hidden so that the picker dialog does not open over it.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(currentDateView.getWindowToken(), 0);

        ContextThemeWrapper cw = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog);
        DatePickerDialog datePickerDialog = new DatePickerDialogFix(cw,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // monthOfYear is zero-based, as Calendar expects, so March arrives as 2;
                        // the picked date is stored so the next picker opens at it.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        dobField.setText(DateUtils.formatDate(calendar.getTime(), "dd/MM/yyyy"));
                    }

                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // The lower bound is applied only from API 11 on; on older versions the picker has no
        // minimum date.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Calendar oldCalendar = Calendar.getInstance();
            oldCalendar.set(1900, 0, 1, 0, 0, 0);

            datePickerDialog.getDatePicker().setMinDate(oldCalendar.getTimeInMillis());
        }

        datePickerDialog.show();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.etDateOfBirth:
                //when the etDateOfBirth is being focused on to type, display a DatePicker
                if (hasFocus) {
                    showDatePicker(view);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
