/*
 * Collects a dependant's NRIC, employee NRIC, date of birth and contact number, checks them with
 * the server and sends the user on to the next setup screen. Pressing Next validates the fields,
 * then verifyContactNo calls verifyDependant. Several matching records go to
 * MultipleRecordsActivity, whose reply comes back through onActivityResult into verifyWithRecord.
 * A single match compares the stored contact with the entered one before
 * submitDependantVerification asks for an OTP. Server replies then swap in VerifyOtpFragment,
 * CompleteFragment or RegisterNewAccountFragment, or show an error dialog, while the account
 * object, the countryCodes list, the spinner position and the progress dialog are shared across
 * these steps.
 */
package app.ecard;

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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.ContactUsAvivaNTUDetailsActivity;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.MultipleRecordsActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.BooleanCallback;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.CountCallback;
import com.zalratra.android.model.CountryCode;
import com.zalratra.android.model.CountryCodeCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DatePickerDialogFix;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.EnquiryEmailHelper;
import app.adapter.LabelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own focus and click listener, so onFocusChange and onClick switch on view ids to
 * tell the date field, the Next button and the email help link apart.
 */
public class DepVerifyAccountFragment extends Fragment implements View.OnFocusChangeListener, View.OnClickListener{
    private EditText nricInput;
    private EditText contactNoInput;
    private EditText dobInput;
    private EditText employeeNricInput;
    private Button nextButton;
    private TextView emailHelpView;
    /**
     * Taken from SetupAccountActivity.currentUser in onCreate; the verification steps write the
     * entered values into it and read program, contact and recordId back from it.
     */
    private  UserAccount account;

    /**
     * Holds the chosen date of birth; it seeds the date picker, starts at the current date, and is
     * moved by onDateSet or by a prefilled birth date.
     */
    private Calendar calendar;
    /**
     * Created lazily by showProgress and then reused, so hideProgress must handle it still being
     * null.
     */
    private ProgressDialog progressDialog;

    /**
     * Text handed to the email help flow; it starts empty and is overwritten with "<title> :
     * <message>" after each error dialog, so help requests carry the latest failure.
     */
    private String enquiry;

    // spinner countries spinner
    private Spinner contactCodeSpinner;
    private LabelAdapter contactCodeAdapter;
    /**
     * Backs the contact code spinner; spinner positions index straight into this list, so it has
     * to be the same list the current adapter was built from.
     */
    public ArrayList<CountryCode> countryCodes = new ArrayList<>();
    /**
     * Compared by exact name in selectDefaultCountry to preselect a spinner entry.
     */
    private String defaultCountry = "Singapore";
    /**
     * Record picked in MultipleRecordsActivity; sent as record_id by verifyWithRecord, passed back
     * to that activity as the current choice, and given to RegisterNewAccountFragment on a 406
     * error. It stays null until a record is picked.
     */
    private String selectedRecordId;

    /**
     * Setting calendar here means a picker opened before any date is chosen starts at today.
     */
    public DepVerifyAccountFragment() {
        calendar = Calendar.getInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts a Flurry session that onStop ends, so the two calls must stay paired.
        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("DepVerifyAccountFragment");
    }
    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used by startActivityForResult in verifyContactNo. A null data
        // Intent, such as returning without a result, only closes the progress dialog that was
        // left showing by the verification request.
        if (requestCode == 100) {
            if (data != null) {
                selectedRecordId = data.getStringExtra("selectedRecordID");
                verifyWithRecord();
            } else {
                hideProgress();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enquiry = "";
        account = SetupAccountActivity.currentUser;
        if (CountryCodeCollection.getInstance().getCountryCodes().size() == 0) {
            loadCountryCodes();
        } else {
            // The cast requires the collection to hand back an ArrayList; any other List type
            // would throw ClassCastException here.
            countryCodes = (ArrayList<CountryCode>) CountryCodeCollection.getInstance().getCountryCodes();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dep_verify_account, container, false);
        getActivity().setTitle("Verify Account");

        nricInput = (EditText) rootView.findViewById(R.id.etNRIC);
        contactNoInput = (EditText) rootView.findViewById(R.id.etContactNo);
        dobInput = (EditText) rootView.findViewById(R.id.etDateOfBirth);
        employeeNricInput = (EditText) rootView.findViewById(R.id.etEmployeeNRIC);
        nextButton = (Button) rootView.findViewById(R.id.btNext);
        emailHelpView = (TextView) rootView.findViewById(R.id.tvEmailHelp);

        // Focus and click both open the picker: focus covers the tap that moves focus into the
        // field, click covers later taps while it already has focus.
        dobInput.setOnFocusChangeListener(this);
        dobInput.setOnClickListener(this);

        nextButton.setOnClickListener(this);
        emailHelpView.setOnClickListener(this);

        // set up country spinner
        contactCodeSpinner = (Spinner) rootView.findViewById(R.id.contactCode_spinner);

        contactCodeAdapter = new LabelAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, countryCodes);
        contactCodeSpinner.setAdapter(contactCodeAdapter);
        contactCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("DepVerifyAccountFragment", "onItemSelected: " + adapterView.getItemAtPosition(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Retries the country fetch when the user touches a spinner that is still empty; returning
        // false lets the spinner handle the touch as usual.
        contactCodeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (countryCodes.size() == 0) {
                    loadCountryCodes();
                }
                return false;
            }
        });
        // Runs against whatever list is present now; if countryCodes is still empty nothing is
        // selected here and loadCountryCodes selects the default once the list arrives.
        selectDefaultCountry();

        // The prefill reads the UserAccount singleton, not the account field set in onCreate.
        UserAccount userAccount = UserAccount.getInstance();
        if(userAccount.cl2Account) {
            nricInput.setText(userAccount.nric);
            employeeNricInput.setText(userAccount.employeeNric);

            Date bdate = userAccount.birthDate;
            if(bdate!=null) {
                dobInput.setText(DateUtils.formatDate(bdate, "dd/MM/yyyy"));
                // Also moves calendar so the picker opens on the stored birth date rather than
                // today.
                calendar.setTime(bdate);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes any progress dialog still showing when onDestroy runs.
        hideProgress();
    }

    @Override
    public void onFocusChange(android.view.View v, boolean hasFocus) {
        // Only gaining focus opens the picker, so leaving the field does nothing.
        switch (v.getId()) {
            case R.id.etDateOfBirth:
                if (hasFocus) {
                    showDatePicker(v);
                }
                break;
        }
    }

    /**
     * on click listener
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btNext:
                FlurryAgent.logEvent("DepVerifyAccountFragment_NextAction");
                // The keyboard is hidden first so it does not cover the alert or progress dialog
                // that follows.
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                // verifyContactNo runs only on a true result; a false result has already shown its
                // own alert or started a country reload.
                if (validateInputs()) {
                    verifyContactNo();
                }
                break;
            case R.id.etDateOfBirth:
                showDatePicker(view);
                break;
            case R.id.tvEmailHelp:
                // For programId 6 the company list is searched first: a non-dependant account
                // matches on its own companyCode, a dependant on its benefit's company code, and
                // the first match opens the contact details activity and returns before the email
                // flow.
                UserAccount currentAccount = UserAccount.getInstance();

                // check if aviva (aviva leads to new page)
                if (currentAccount.program != null && currentAccount.program.programId == 6) {
                    // Check for Aviva company code
                    List<Company> companies = CompanyCollection.getInstance().getAvivaCompanies();

                    for (Company c : companies) {
                        if ((!currentAccount.dependant && c.getCompanyCode().equals(currentAccount.companyCode)) ||
                                (currentAccount.dependant && currentAccount.benefit != null && c.getCompanyCode().equals(currentAccount.benefit.getCompanyCode()))) {

                            Intent avivaIntent = new Intent(getActivity(), ContactUsAvivaNTUDetailsActivity.class);
                            startActivity(avivaIntent);
                            return;
                        }
                    }
                }

                // general email flows for other products
                account.nric = nricInput.getText().toString();
                // Copies the current field values into account so the email or form reflects what
                // was typed even if Next was never pressed; NRICs are copied as typed here, while
                // verifyContactNo trims them.
                account.employeeNric = employeeNricInput.getText().toString();
                account.contact = contactNoInput.getText().toString().trim();
                int countryPosition = contactCodeSpinner.getSelectedItemPosition();
                // The bounds check leaves account.countryCode as it was when nothing is selected
                // (position -1) or the list is still empty.
                if (countryPosition >= 0 && countryPosition < countryCodes.size()) {
                    account.countryCode = countryCodes.get(countryPosition).getCallingCodes();
                }

                // An account with an email address gets a prepared mail intent through a chooser;
                // without one, EmailFormActivity receives the account and the latest enquiry text
                // instead.
                if (account.hasEmail()) {
                    FlurryAgent.logEvent("DepVerifyAccountFragment_EmailHelpRequestAction");
                    try {
                        Intent intent = EnquiryEmailHelper.createAccountSetupIntent(account, enquiry);
                        startActivity(Intent.createChooser(intent, "Email with:"));
                    } catch (android.content.ActivityNotFoundException ex) {
                        // Thrown when no installed app can handle the mail intent; an error dialog
                        // is shown instead of the chooser.
                        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                        if (fragment != null) {
                            fragment.show(getActivity().getSupportFragmentManager(), "DepVerifyAccountFragment");
                        }
                    }
                } else {
                    FlurryAgent.logEvent("DepVerifyAccountFragment_EmailHelpRequestFormAction");
                    Intent intent = new Intent(getActivity(), EmailFormActivity.class);
                    intent.putExtra("account", account);
                    intent.putExtra("enquiry", enquiry);
                    startActivity(intent);
                }

                break;
        }
    }

    /**
     * Show native Android date picker
     */
    private void showDatePicker(View view) {
        FlurryAgent.logEvent("DepVerifyAccountFragment_DateOfBirthAction");

        InputMethodManager imm = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        Context contextThemeWrapper = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog);

        DatePickerDialog datePicker = new DatePickerDialogFix(contextThemeWrapper,
                new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        FlurryAgent.logEvent("DepVerifyAccountFragment_SetDateOfBirthAction");
                        // monthOfYear is zero-based like Calendar.MONTH: picking 5 March 1990
                        // arrives as (1990, 2, 5) and is shown as 05/03/1990.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        dobInput.setText(DateUtils.formatDate(calendar.getTime(), "dd/MM/yyyy"));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));


        // setMinDate exists only from API 11 (HONEYCOMB), so older devices get no lower bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Calendar minDateCalendar = Calendar.getInstance();
            // earliest selectable date: 1 Jan 1900
            minDateCalendar.set(1900, 0, 1, 0, 0, 0);
            datePicker.getDatePicker().setMinDate(minDateCalendar.getTimeInMillis());
        }

        datePicker.show();

    }

    /**
     * Validate user inputs
     *
     * @return true if all user inputs are valid
     */
    private boolean validateInputs() {
        // One builder serves every branch; each branch sets its own message just before showing
        // the alert.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity());

        // set dialog message
        alertDialogBuilder
                .setTitle("Oops.. Unable to proceed")
                .setIcon(R.drawable.ic_alert_red)
                .setCancelable(false)
                .setPositiveButton("Okay", null);

        if (nricInput.getText().toString().trim().equals("")) {
            alertDialogBuilder.setMessage("Please enter Dependant NRIC / FIN / Passport.").create().show();
            return false;
        } else if (contactNoInput.getText().toString().trim().equals("")) {
            alertDialogBuilder.setMessage("Please enter Contact No.").create().show();
            return false;
        } else if (dobInput.getText().toString().trim().equals("")) {
            alertDialogBuilder.setMessage("Please enter Dependant Date of Birth.").create().show();
            return false;
        } else if (employeeNricInput.getText().toString().trim().equals("")) {
            alertDialogBuilder.setMessage("Please enter Employee NRIC.").create().show();
            return false;
        }

        // check if country code is loaded
        if (countryCodes.size() == 0) {
            // Starts a fetch and refuses this attempt without an alert; the user has to press Next
            // again once the codes have loaded.
            loadCountryCodes();
            return false;
        }

        return true;
    }

    /**
     * Stores the trimmed NRICs and the parsed birth date on account, then sends nric,
     * employee_nric, programid and dob to verifyDependant. The dob is parsed from and formatted
     * back to dd/MM/yyyy, so the parameter matches the picker's format.
     */
    private void verifyContactNo() {

        account.nric=nricInput.getText().toString().trim();
        account.employeeNric=employeeNricInput.getText().toString().trim();
        account.birthDate = DateUtils.parse(dobInput.getText().toString(),"dd/MM/yyyy");

        HashMap<String, String> params = new HashMap<>();
        params.put("nric", account.nric);
        params.put("employee_nric", account.employeeNric);

        // Concatenating with "" turns the int programId into its decimal string for the parameter
        // map.
        params.put("programid", account.program.programId + "");
        params.put("dob", DateUtils.formatDate(account.birthDate, "dd/MM/yyyy"));

        account.verifyDependant(params, new BooleanCallback() {

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(Object object, boolean multiple, ErrorInfo error) {
                // Results that arrive while isAdded() is false are dropped before any view is touched.
                if(!isAdded()) return;
                // Errors go to showError, which treats code 406 as a switch to registration rather
                // than a dialog.
                if (error != null) {
                    showError(error.code, error.messages.get("Message"));
                    return;
                }
                // Several matches: the list is copied into a new ArrayList so it can go into the
                // Bundle as a Serializable, with the earlier choice passed along. The progress
                // dialog stays up until onActivityResult handles request code 100.
                if(multiple) {
                    Intent intent = new Intent(getActivity(), MultipleRecordsActivity.class);
                    ArrayList records=new ArrayList((ArrayList) object);
                    Bundle args=new Bundle();
                    args.putSerializable("records", records);
                    args.putString("selectedRecordID", selectedRecordId);

                    intent.putExtras(args);
                    startActivityForResult(intent, 100);
                    return;
                }else {
                    final String contactNo = contactNoInput.getText().toString().trim();
                    final String countryCode = countryCodes.get(contactCodeSpinner.getSelectedItemPosition()).getCallingCodes();
                    // The stored contact must equal calling code and number joined with no
                    // separator: calling code "65" with number "81234567" matches only a stored
                    // "6581234567". A match submits directly; a mismatch asks before going on.
                    if (account.contact.equals(countryCode + contactNo)) {
                        submitDependantVerification(contactNo, countryCode);
                    } else {

                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setMessage("The Contact No you have input is not in your records, please proceed to perform Two-Factor Authentication.")
                                .setCancelable(false)
                                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Cancel only closes the progress dialog left from
                                        // verification and keeps the form as entered.
                                        hideProgress();

                                    }
                                })
                                .setPositiveButton("PROCEED", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        DepVerifyAccountFragment.this.submitDependantVerification(contactNo, countryCode);
                                    }
                                }).create();

                        alertDialog.show();

                    }
                }

            }
        });
    }

    /**
     * Repeats the verifyDependant request with record_id added, reusing the NRICs and birth date
     * already stored on account instead of re-reading the fields. Its onStart leaves the dialog
     * shown by the first request as it is.
     */
    private void verifyWithRecord(){
        HashMap<String, String> params = new HashMap<>();
        params.put("nric", account.nric);
        params.put("employee_nric", account.employeeNric);

        params.put("programid", account.program.programId + "");
        params.put("dob", DateUtils.formatDate(account.birthDate, "dd/MM/yyyy"));
        params.put("record_id", selectedRecordId);


        account.verifyDependantWithRecordId(params, new ResultCallback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object object, ErrorInfo error) {
                if(!isAdded()) return;
                if (error != null) {
                    showError(error.code, error.messages.get("Message"));
                    return;
                }

                final String contactNo = contactNoInput.getText().toString().trim();
                final String countryCode = countryCodes.get(contactCodeSpinner.getSelectedItemPosition()).getCallingCodes();
                // Same contact comparison as the single-match branch of verifyContactNo; only the
                // dialog here also carries the alert icon.
                if (account.contact.equals(countryCode + contactNo)) {
                    submitDependantVerification(contactNo, countryCode);
                } else {

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setMessage("The Contact No you have input is not in your records, please proceed to perform Two-Factor Authentication.")
                            .setIcon(R.drawable.ic_alert_red)
                            .setCancelable(false)
                            .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    hideProgress();

                                }
                            })
                            .setPositiveButton("PROCEED", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DepVerifyAccountFragment.this.submitDependantVerification(contactNo, countryCode);
                                }
                            }).create();

                    alertDialog.show();

                }

            }
        });
    }

    /**
     * Builds the JSON body for generateOtp with type 2 and empty strings for absent text fields.
     * The birth date is reformatted to yyyy-MM-dd, so 05/03/1990 becomes 1990-03-05; the stored
     * contact goes in as dependantOldContact and the newly entered number as contactNo.
     */
    private void submitDependantVerification(String contactNo, String countryCode) {

        JSONObject json = new JSONObject();

        try {
            json.put("name", account.name != null ? account.name : "");
            json.put("nric", account.nric != null ? account.nric : "");
            json.put("contactNo", contactNo != null ? contactNo : "");
            json.put("countryCode", countryCode != null ? countryCode : "");
            json.put("birthdate", account.birthDate.toString() != null ? DateUtils.formatDate(account.birthDate, "yyyy-MM-dd")
                    : "");
            if (account != null && account.recordId != null) {
                json.put("dependantID", account.recordId);
            } else {
                json.put("dependantID", "");
            }
            json.put("programID", account.program.programId);

            json.put("type", 2);
            json.put("employeeNRIC", account.employeeNric != null ? account.employeeNric : "");
            json.put("dependantOldContact", account.contact != null ? account.contact : "");

        } catch (JSONException e) {

            // A JSONException shows its message, records it in enquiry for the help email, and
            // closes the progress dialog without calling the server.
            ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(e.getMessage());
            if (fragment != null) {
                fragment.show(getActivity().getSupportFragmentManager(), "DepVerifyAccountFragment");
            }
            enquiry = getActivity().getTitle() + " : " + e.getMessage();

            hideProgress();
            return;
        }

        account.generateOtp(json, new CountCallback() {
            @Override
            public void onStart() {
                // The dialog may already be showing from verification; show on the reused instance
                // keeps a single dialog.
                showProgress();
            }

            @Override
            public void onResult(Object object, int statusCode, ErrorInfo error) {
                if(!isAdded()) return;
                if (error != null) {
                    // Error code 409 still leads to OTP entry: VerifyOtpFragment opens with
                    // isFirstTime false, whereas status 200 below opens it with isFirstTime true.
                    if (error.code == 409) {
                        Fragment verifyOTPFragment = new VerifyOtpFragment();
                        Bundle args = new Bundle();
                        args.putBoolean("isFirstTime", false);
                        args.putString("newContactNo", contactNo);
                        args.putString("countryCode", countryCode);
                        verifyOTPFragment.setArguments(args);

                        FragmentTransaction fragmentTransaction =
                                getActivity().getSupportFragmentManager().beginTransaction();

                        fragmentTransaction.replace(R.id.fragmentLayout, verifyOTPFragment, "VerifyOTPFragment");
                        fragmentTransaction.addToBackStack(null);
                        // commitAllowingStateLoss lets the replace go through even after the
                        // activity has saved its state, at the cost of the change being lost if
                        // that state is restored.
                        fragmentTransaction.commitAllowingStateLoss();
                        hideProgress();

                        return;
                    }
                    // Any other error shows the server message, stores it in enquiry and keeps
                    // this form on screen.
                    String message = error.messages.get("Message");
                    ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(message);
                    if (fragment != null) {
                        fragment.show(getActivity().getSupportFragmentManager(), "DepVerifyAccountFragment");
                    }
                    enquiry = getActivity().getTitle() + " : " + message;
                    hideProgress();
                    return;
                }
                // Only 200 and 202 navigate; any other status without an error just closes the
                // progress dialog and leaves the form in place.
                if (statusCode == 200) {
                    Fragment verifyOTPFragment = new VerifyOtpFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("isFirstTime", true);
                    args.putString("newContactNo", contactNo);
                    args.putString("countryCode", countryCode);
                    verifyOTPFragment.setArguments(args);

                    FragmentTransaction fragmentTransaction =
                            getActivity().getSupportFragmentManager().beginTransaction();

                    fragmentTransaction.replace(R.id.fragmentLayout, verifyOTPFragment, "VerifyOTPFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();

                } else if (statusCode == 202) {
                    //store the new contact number
                    account.contactVerified = true;
                    // Status 202 skips OTP entry: account is marked contactVerified and takes the
                    // new number and calling code before CompleteFragment replaces this fragment.
                    account.contact = contactNo;
                    account.countryCode = countryCode;
                    CompleteFragment verifyComplete = new CompleteFragment();
                    FragmentTransaction fragmentTransaction =
                            getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragmentLayout, verifyComplete, "CompleteFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
                // Reached after either successful status or none, so the dialog is closed in every
                // non-error path.
                hideProgress();
            }
        });
    }

    /**
     * Builds the dialog once and reuses it; touching outside does not cancel it, but the back key
     * still can.
     */
    private void showProgress() {

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Retrieving data..");
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * For code 406 the entered contact number and calling code are stored on account and
     * RegisterNewAccountFragment replaces this fragment with selectedRecordId, which is null if no
     * record was picked. Any other code shows the message in an error dialog and saves it in
     * enquiry.
     */
    private void showError(int code, String message) {
        if (code == 406) {
            account.contact = contactNoInput.getText().toString().trim();
            account.countryCode = countryCodes.get(contactCodeSpinner.getSelectedItemPosition()).getCallingCodes();

            RegisterNewAccountFragment fragment = RegisterNewAccountFragment.newInstance(selectedRecordId);
            FragmentTransaction fragmentTransaction = getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.replace(R.id.fragmentLayout, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
            hideProgress();

        } else {
            ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(message);
            if (fragment != null) {
                fragment.show(getActivity().getSupportFragmentManager(), "DepVerifyAccountFragment");
            }
            enquiry = getActivity().getTitle() + " : " + message;
            hideProgress();
        }
    }

    /**
     * Asks account to fetch the countries; on success the list is read from CountryCodeCollection,
     * not from the callback's object. On error the message is shown and saved in enquiry, and
     * countryCodes is left as it was.
     */
    private void loadCountryCodes() {
        account.getCountries(new ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onResult(Object object, ErrorInfo error) {
                if (!isAdded()) return;
                if (error != null) {
                    String message = error.messages.get("Message");
                    ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(message);
                    if (fragment != null) {
                        fragment.show(getActivity().getSupportFragmentManager(), "DepVerifyAccountFragment");
                    }
                    enquiry = getActivity().getTitle() + " : " + message;
                    return;
                }
                countryCodes = (ArrayList<CountryCode>) CountryCodeCollection.getInstance().getCountryCodes();
                // The adapter is rebuilt only once the view exists. If the list arrives earlier,
                // onCreateView picks up the new countryCodes reference itself.
                if (contactCodeAdapter != null) {
                    contactCodeAdapter = new LabelAdapter(getActivity(),
                            android.R.layout.simple_dropdown_item_1line, countryCodes);
                    contactCodeSpinner.setAdapter(contactCodeAdapter);
                }
                selectDefaultCountry();
            }
        });
    }

    /**
     * Selects the first entry whose name equals defaultCountry exactly; if none matches, or the
     * list is empty, the spinner keeps its current selection.
     */
    private void selectDefaultCountry() {
        for (int i = 0; i < countryCodes.size(); i++) {
            if (countryCodes.get(i).getName().equals(defaultCountry)) {
                contactCodeSpinner.setSelection(i);
                break;
            }
        }
    }
}
