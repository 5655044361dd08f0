/*
 * Collects an ID number, a contact number with its calling code and a date of birth, then checks
 * them against the server to set up an account. Pressing Next runs validateInputs, then
 * submitVerification. When the server reports several records, MultipleRecordsActivity picks one
 * and onActivityResult continues through fetchSelectedRecord. Both paths meet in
 * checkEmployeeRecords, which matches the input against the account's family and hands over to
 * checkAccountStatus and then submitContactDetails, whose generateOtp result picks the next
 * screen. The shared account, the lazily built progress dialog and the enquiry text carry state
 * across these asynchronous callbacks, and each result handler returns early once the fragment is
 * detached.
 */
package app.ecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.ContactUsAvivaNTUDetailsActivity;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.MultipleRecordsActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.CountryCode;
import com.zalratra.android.model.CountryCodeCollection;
import com.zalratra.android.model.CompaniesCollection;
import com.zalratra.android.model.MigrationCompany;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.FamilyMember;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.BooleanCallback;
import com.zalratra.android.model.CountCallback;
import com.zalratra.android.model.ClinicTypeSettings;
import com.zalratra.android.model.AreaCodeSettings;
import com.zalratra.android.model.AreaCodeManager;
import com.zalratra.android.utility.MHCEncrypter;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.DatePickerDialogFix;
import com.zalratra.android.utility.EnquiryEmailHelper;
import app.adapter.LabelAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click and focus listener for its own views, so onClick and onFocusChange dispatch on
 * the view id.
 */
public class VerifyAccountFragment extends androidx.fragment.app.Fragment
        implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Used as the log tag, as the prefix of Flurry event names and as the tag for error dialog
     * fragments.
     */
    private static final String TAG = "VerifyAccountFragment";
    /**
     * Request code passed to startActivityForResult for MultipleRecordsActivity and matched again
     * in onActivityResult.
     */
    private static final int REQUEST_MULTIPLE_RECORDS = 100;

    private EditText nricField;
    private EditText contactNoField;
    private EditText dobField;
    private Button nextButton;
    private TextView emailHelpView;
    /**
     * Taken from SetupAccountActivity.currentUser in onAttach. The verification steps write the
     * inputs into it and run server calls on it, so it must be set before any click is handled.
     */
    private UserAccount account;
    /**
     * Host activity captured in onAttach and used to rebuild the spinner adapter after country
     * codes load.
     */
    private Activity activity;
    /**
     * Last error shown, prefixed by the activity title, e.g. "Verify Account : Employee cannot be
     * found.". It is reset to empty in onCreate and passed to both e-mail help paths.
     */
    private String enquiry;
    /**
     * Backs the spinner. Spinner positions index straight into this list, so it must be the same
     * list object the adapter wraps.
     */
    public ArrayList<CountryCode> countryCodes = new ArrayList<>();
    private Spinner contactCodeSpinner;
    private LabelAdapter countryCodeAdapter;
    /**
     * Matched exactly against country names by selectDefaultCountry to preselect the spinner.
     */
    private String defaultCountry = "Singapore";
    /**
     * Read from the "isMaid" argument. It switches the ID hint, the instructions, the validation
     * message and the not-found message to Work Permit wording.
     */
    private boolean isMaid = false;
    /**
     * Holds the chosen date of birth and starts at the current date. The picker opens on it,
     * onDateSet writes into it, and onCreateView seeds it from a stored birth date.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Created lazily by showProgress and reused for every step. dismissProgress does nothing while
     * it is null.
     */
    private ProgressDialog progressDialog;
    private TextView instructionsView;

    @Override
    public void onStart() {
        super.onStart();
        String className = TAG;
        // A Flurry session is opened on each start and closed in onStop, and the screen is logged
        // under its TAG.
        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent(className);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the multiple-records picker's result is handled here.
        if (requestCode == REQUEST_MULTIPLE_RECORDS) {
            // Null data means the user left the picker without choosing. The progress dialog left
            // up by submitVerification is closed and the flow stops.
            if(data != null) {
                Map record = (Map) data.getSerializableExtra("selectedRecordForMultiRecords");
                // The chosen record map is stored on the account before its family is fetched,
                // which is how fetchSelectedRecord knows the record.
                account.selectedRecord = record;
                fetchSelectedRecord();
            }else{
                dismissProgress();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach");

        // Only an Activity context binds the account and the country list. Otherwise both fields
        // keep their defaults.
        if (context instanceof Activity){
            activity = (Activity) context;
            account = SetupAccountActivity.currentUser;
            // Country codes are fetched once into the shared collection. If the collection is
            // already filled, its list is reused without a network call.
            if(CountryCodeCollection.getInstance().getCountryCodes().size() == 0){
                loadCountryCodes();
            }else{
                countryCodes = (ArrayList<CountryCode>) CountryCodeCollection.getInstance().getCountryCodes();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment starts with no error context for the help e-mail.
        enquiry = "";
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_verify_account, container, false);
        getActivity().setTitle("Verify Account");

        // Arguments are optional; without them the NRIC wording is used.
        if (getArguments() != null) {
            isMaid = getArguments().getBoolean("isMaid", false);
        }

        nricField = (EditText) view.findViewById(R.id.etNRIC);
        contactNoField = (EditText) view.findViewById(R.id.etContactNo);
        dobField = (EditText) view.findViewById(R.id.etDateOfBirth);
        nextButton = (Button) view.findViewById(R.id.btNext);
        emailHelpView = (TextView) view.findViewById(R.id.tvEmailHelp);
        contactCodeSpinner = (Spinner) view.findViewById(R.id.contactCode_spinner);
        instructionsView = (TextView)view.findViewById(R.id.instructionsTextView);

        nricField.setHint(isMaid ? "Work Permit" : "NRIC / FIN / Passport");
        instructionsView.setText(isMaid ? R.string.verify_account_work_permit_description : R.string.verify_account_nric_description);

        // The adapter wraps countryCodes, which may still be empty if the load started in onAttach
        // has not returned. loadCountryCodes replaces the adapter when the data arrives.
        countryCodeAdapter = new LabelAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line,countryCodes);
        contactCodeSpinner.setAdapter(countryCodeAdapter);

        contactCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d(TAG, "onItemSelected: " + adapterView.getItemAtPosition(i));

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Touching the spinner retries the load while the list is empty. Returning false lets the
        // spinner still handle the touch and open.
        contactCodeSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (countryCodes.size() == 0) {
                    loadCountryCodes();
                }
                return false;
            }
        });
        // Does nothing while the list is empty; loadCountryCodes calls it again after loading.
        selectDefaultCountry();

        // The date field opens the picker both when it gains focus and when it is clicked. A
        // second tap on a field that already has focus fires only the click.
        dobField.setOnFocusChangeListener(this);
        dobField.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        emailHelpView.setOnClickListener(this);

        // When the account singleton has cl2Account set, the fields are prefilled from it. The
        // calendar is set too, so the picker opens on the stored date.
        UserAccount current = UserAccount.getInstance();
        if (current.cl2Account){
            nricField.setText(current.nric);
            contactNoField.setText(current.contact);
            Date birthDate = current.birthDate;
            if (birthDate != null) {
                String text = DateUtils.formatDate(birthDate, "dd/MM/yyyy");
                dobField.setText(text);
                calendar.setTime(birthDate);
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog does not outlive the fragment's window.
        dismissProgress();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.etDateOfBirth:
                showDatePicker(view);
                break;
            case R.id.btNext:
                FlurryAgent.logEvent(TAG + "_" + "NextAction");
                // The keyboard is hidden before any validation dialog or progress dialog appears.
                InputMethodManager imm1 = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm1.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // validateInputs shows its own dialog on failure, so nothing else is needed when
                // it returns false.
                if (validateInputs()){
                    submitVerification();
                }
                break;
            case R.id.tvEmailHelp:
                UserAccount ac = UserAccount.getInstance();

                // Members of these program 6 companies get a dedicated contact page instead of the e-mail form
                if (ac.program != null && ac.program.programId == 6) {
                    // Employees are matched by their own company code and dependants by their
                    // benefit's company code. The first match opens the contact page and returns,
                    // which skips the e-mail flow.
                    List<Company> companies = CompanyCollection.getInstance().getCompanies();
                    for (Company company : companies) {
                        if ((!ac.dependant && company.getCompanyCode().equals(ac.companyCode)) ||
                                (ac.dependant && ac.benefit != null && company.getCompanyCode().equals(ac.benefit.getCompanyCode()))) {
                            Intent i = new Intent(getActivity(), ContactUsAvivaNTUDetailsActivity.class);
                            startActivity(i);
                            return;
                        }
                    }
                }
                // The current field values are copied into the account so the help request carries
                // what the user typed, even if Next was never pressed. Unlike submitVerification,
                // nothing is trimmed here.
                account.nric = nricField.getText().toString();
                int codePosition = contactCodeSpinner.getSelectedItemPosition();
                // The bounds check covers an empty list or no selection (-1). In those cases the
                // account keeps its previous country code.
                if (codePosition >= 0 && codePosition < countryCodes.size()) {
                    account.countryCode = countryCodes.get(codePosition).getCallingCodes();
                }
                account.contact = contactNoField.getText().toString();
                // For a complete profile the e-mail intent is built directly with the enquiry
                // text. Otherwise EmailFormActivity receives the account and enquiry to collect
                // the rest.
                if (account.isProfileComplete()){
                    FlurryAgent.logEvent(TAG + "_" + "EmailHelpRequestAction");
                    try {
                        Intent i = EnquiryEmailHelper.createAccountSetupIntent(account, enquiry);
                        startActivity(Intent.createChooser(i, "Email with:"));
                    }catch (ActivityNotFoundException ex){
                        String text = "Mail application is not found. Please install and try again.";
                        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(text);
                        if (dialog != null){
                            dialog.show(getActivity().getSupportFragmentManager(), TAG);
                        }
                    }
                }else{
                    FlurryAgent.logEvent(TAG + "_" + "EmailHelpRequestFormAction");
                    Intent intent = new Intent(getActivity(), EmailFormActivity.class);
                    intent.putExtra("account", account);
                    intent.putExtra("enquiry", enquiry);
                    startActivity(intent);
                }
                break;

        }
    }

    /**
     * Looks for a migration company whose program id and company code (compared
     * case-insensitively) match the account and whose login is disabled. It shows that company's
     * notice and returns TRUE, so checkEmployeeRecords stops. Dependants never match, and FALSE
     * means no notice was shown.
     */
    private Boolean showUpdateNoticeIfNeeded() {

        for (final MigrationCompany c : CompaniesCollection.getInstance().getCompanies()) {
            if (!account.dependant && account.program.programId == c.getProgramId() && c.getCompanyCode().equalsIgnoreCase(account.companyCode) && c.isDisabledLogin()){
                // With the download flag set, the notice offers a Download button that opens the
                // company's store link through ACTION_VIEW. Without it, the notice can only be
                // acknowledged.
                if (c.isDisabledLoginDownload()) {
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle("Notice")
                            .setMessage(c.getDisabledLoginMsg())
                            .setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String mPlaystore = c.getPlaystore();
                                    Intent playStore = new Intent(Intent.ACTION_VIEW, Uri.parse(mPlaystore));
                                    startActivity(playStore);
                                    dialog.cancel();
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setCancelable(false)
                            .setTitle("Notice")
                            .setMessage(c.getDisabledLoginMsg())
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
                // Returns at the first matching company, so at most one notice is shown.
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Calls fetchLoginAgreementLocal with the NRIC and program id. On success it resets the
     * clinic-type and area-code filters, then picks the next screen from loginEnabled, the
     * program's androidEclaim value and allowLogin.
     */
    private void checkAccountStatus() {

        Map<String, String> options = new HashMap<>();
        options.put("nric", account.nric);
        options.put("programId", String.valueOf(account.program.programId));
        // onStart shows progress again, so the dialog stays up when this call follows
        // submitVerification.
        account.fetchLoginAgreementLocal(options, new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(Object result, ErrorInfo info) {
                // Skipped if the fragment was detached while waiting, because getActivity would
                // then be null.
                if (!isAdded()){return;}

                // On an error the message is shown and recorded as the enquiry, the progress
                // dialog is closed and the flow ends.
                if (info != null) {
                    String text = info.messages.get("Message");
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(text);
                    if (dialog != null){
                        dialog.show(getActivity().getSupportFragmentManager(), TAG);
                    }
                    enquiry = getActivity().getTitle() + " : " + text;
                    dismissProgress();
                }else{
                    // Filters are reset for the newly verified user: the clinic-type selection is
                    // cleared and every area code is selected and saved.
                    ClinicTypeSettings.getInstance().setSelection("", false);
                    AreaCodeSettings areaCodes = AreaCodeManager.getInstance().createSettings();
                    areaCodes.selectAll();
                    AreaCodeManager.getInstance().saveAreaCodes(areaCodes.getAreaCodes());

                    // "N" leads to AccountDisabledFragment. Its flag asks for the dedicated
                    // message for program 6 members whose company is listed, using the same
                    // matching as the help link.
                    if (account.loginEnabled.equals("N")) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("showAvivaNTUDisabledMessage", false);
                        UserAccount ac = UserAccount.getInstance();
                        if (ac.program != null && ac.program.programId == 6) {
                            List<Company> companies = CompanyCollection.getInstance().getCompanies();
                            for (Company company : companies) {
                                if ((!ac.dependant && company.getCompanyCode().equals(ac.companyCode)) ||
                                        (ac.dependant && ac.benefit != null && company.getCompanyCode().equals(ac.benefit.getCompanyCode()))) {
                                    bundle.putBoolean("showAvivaNTUDisabledMessage", true);
                                    break;
                                }
                            }
                        }

                        AccountDisabledFragment fragment = new AccountDisabledFragment();
                        fragment.setArguments(bundle);

                        androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragmentLayout, fragment, "AccountDisabledFragment");
                        transaction.addToBackStack(null);
                        // commitAllowingStateLoss lets the transaction run from an asynchronous
                        // callback even after the activity's state has been saved.
                        transaction.commitAllowingStateLoss();
                        dismissProgress();

                    } else if (account.program.androidEclaim == 1 && account.allowLogin.equals("Y")) {
                        if (account.loginAgreementDate == null) {
                            submitContactDetails(true, false);
                        } else  {
                            submitContactDetails(false, false);
                        }
                    } else {
                        // Any other combination marks e-claim as disabled for the following
                        // screens.
                        submitContactDetails(false, true);
                    }
                }

            }
        });

    }

    /**
     * Hides the dialog but keeps the instance so showProgress can reuse it.
     */
    private void dismissProgress() {
        if (progressDialog != null){
            progressDialog.dismiss();
        }
    }

    /**
     * Loads countries into CountryCodeCollection. On success it swaps in the collection's list and
     * reselects the default country.
     */
    private void loadCountryCodes(){
        account.getCountries(new ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object result, ErrorInfo info) {
                // Ignores results that arrive after the fragment has been detached.
                if (!isAdded()){return;}
                if (info != null){
                    String text = info.messages.get("Message");
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(text);
                    if (dialog != null){
                        dialog.show(getActivity().getSupportFragmentManager(), TAG);
                    }
                    // A load failure leaves the list as it was; the spinner touch listener or
                    // validateInputs retries later.
                    enquiry = getActivity().getTitle() + " : " + text;
                }else{
                    countryCodes = (ArrayList<CountryCode>) CountryCodeCollection.getInstance().getCountryCodes();
                    // A null adapter means the view has not been created yet, and onCreateView
                    // will build the adapter from the new list itself. Otherwise the adapter is
                    // rebuilt, because the old one wraps the previous list object.
                    if (countryCodeAdapter != null) {
                        countryCodeAdapter = new LabelAdapter(activity, android.R.layout.simple_dropdown_item_1line, countryCodes);
                        contactCodeSpinner.setAdapter(countryCodeAdapter);
                    }
                    selectDefaultCountry();
                }
            }
        });
    }

    /**
     * Copies the trimmed inputs into the account, then calls fetchLoginAgreement. The result
     * either shows an error, opens the record picker when several records exist, or goes straight
     * to checkEmployeeRecords.
     */
    private void submitVerification(){
        account.nric = nricField.getText().toString().trim();
        account.contact = contactNoField.getText().toString().trim();
        // The selected spinner position indexes countryCodes; validateInputs only lets the flow
        // reach here with a non-empty list.
        account.countryCode = countryCodes.get(contactCodeSpinner.getSelectedItemPosition()).getCallingCodes();
        // Parsed with the same dd/MM/yyyy pattern used to display it, so the text round-trips to
        // the same date.
        account.birthDate = DateUtils.parse(dobField.getText().toString(), "dd/MM/yyyy");

        account.fetchLoginAgreement(null, new BooleanCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(Object result, boolean hasRecords, ErrorInfo info) {
                if (!isAdded()){return;}
                if (info != null){
                    String errorMessage = info.messages.get("Message");
                    // For work permit users the generic not-found message is reworded:
                    // "NRIC/Passport is not found." becomes "Work Permit is not found.". Other
                    // messages pass through unchanged.
                    if(errorMessage.equals("NRIC/Passport is not found.") && isMaid) {
                        errorMessage = "Work Permit is not found.";
                    }

                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(errorMessage);
                    if (dialog != null){
                        dialog.show(getActivity().getSupportFragmentManager(), TAG);
                    }
                    enquiry = getActivity().getTitle() + " : " + errorMessage;
                    dismissProgress();
                }else{
                    if (hasRecords){
                        Intent intent = new Intent(getActivity(), MultipleRecordsActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("account", account);
                        intent.putExtras(bundle);
                        // The progress dialog stays up while the picker is open. onActivityResult
                        // either continues the flow or dismisses it.
                        startActivityForResult(intent, REQUEST_MULTIPLE_RECORDS);
                    }else{
                        checkEmployeeRecords();
                    }
                }
            }
        });



    }

    /**
     * Fetches the family for the record picked in MultipleRecordsActivity, then runs the same
     * member check as the single-record path.
     */
    private void fetchSelectedRecord() {
        account.getFamilyWithRecordId(null, new ResultCallback() {
            @Override
            public void onStart() {}

            @Override
            public void onResult(Object result, ErrorInfo info) {
                if (!isAdded()){return;}
                if (info != null){
                    String errorMessage = info.messages.get("Message");
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(errorMessage);
                    if (dialog != null){
                        dialog.show(getActivity().getSupportFragmentManager(), TAG);
                    }
                    enquiry = getActivity().getTitle() + " : " + errorMessage;
                    dismissProgress();
                }else{
                    // Progress stays up because checkEmployeeRecords either continues the chain or
                    // dismisses it.
                    checkEmployeeRecords();
                }
            }
        });
    }

    /**
     * Linear search by exact name; the first match is selected and the loop stops. With no match
     * the current selection is kept.
     */
    private void selectDefaultCountry() {
        for (int x = 0; x < countryCodes.size(); x++) {
            CountryCode cc = countryCodes.get(x);

            if (cc.getName().equals(defaultCountry)) {
                contactCodeSpinner.setSelection(x);
                break;
            }
        }
    }

    /**
     * Hides the keyboard and opens a Holo-themed picker on the date held in calendar, with 1
     * January 1900 as the earliest allowed date.
     */
    private void showDatePicker(View view) {
        FlurryAgent.logEvent(TAG + "_" + "DateOfBirthAction");
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                FlurryAgent.logEvent(TAG + "_" + "SetDateOfBirthAction");
                // The picker's month is zero-based like Calendar's, so it passes straight through.
                // Picking 5 March 1990 gives month 2 and the text "05/03/1990".
                calendar.set(year, month, day);
                dobField.setText(DateUtils.formatDate(calendar.getTime(), "dd/MM/yyyy"));
            }
        };

        // Date picker opened on the currently selected date
        DatePickerDialog dialog;
        int theme = android.R.style.Theme_Holo_Light_Dialog;
        ContextThemeWrapper newContext = new ContextThemeWrapper(getContext(), theme);


        // The dialog starts on the stored calendar date, so reopening it shows the last choice.
        dialog = new DatePickerDialogFix(newContext, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        // getDatePicker and setMinDate exist from API level 11. On older devices the picker has no
        // lower bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // This local calendar shadows the field, so the user's chosen date is not overwritten.
            Calendar calendar = Calendar.getInstance();
            // Month 0 is January, so the minimum is 1 January 1900 at 00:00:00.
            calendar.set(1900, 0, 1, 0, 0, 0);
            dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        }

        dialog.show();
    }

    private void showProgress() {
        // Built once and reused across all steps. Touches outside it do not close it while
        // requests run.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Retrieving data..");
        }

        progressDialog.show();
    }

    /**
     * Shows the migration notice first and stops if one appeared. Otherwise it scans the family
     * for a member whose NRIC matches the input, ignoring case, and then checks the date of birth.
     */
    private void checkEmployeeRecords(){
        if (showUpdateNoticeIfNeeded()) {
            dismissProgress();
            return;
        }

        boolean error = false;
        boolean memberFound = false;
        // The first member with a matching NRIC decides the outcome; later entries with the same
        // NRIC are never checked.
        for (Map.Entry<String, FamilyMember> entry : account.family.entrySet()) {
            FamilyMember member = (FamilyMember) entry.getValue();
            String nric = member.getNric();

            if (nric.equalsIgnoreCase(account.nric)){
                // Date equality is exact, so the stored date must hold the same instant as the
                // parsed input.
                if (member.getDateOfBirth().equals(account.birthDate)) {
                    memberFound = true;
                    // The matched member's record id, name and dependant flag replace the
                    // account's values before the status check.
                    account.recordId = member.getMemberRecordId();
                    // Member type 1 is treated as the main holder. Any other type marks the
                    // account as a dependant, which changes the company matching in the notice and
                    // help checks.
                    account.dependant = (member.getType() != 1);
                    account.name = member.getName();
                    // The password is the encrypted dd/MM/yyyy form of the birth date; e.g. the
                    // date 5 March 1990 is encrypted as the text "05/03/1990".
                    account.password = MHCEncrypter.encrypt(DateUtils.formatDate(account.birthDate, "dd/MM/yyyy"));

                    // Progress stays up because checkAccountStatus continues the chain.
                    checkAccountStatus();
                    break;
                }else{
                    // The NRIC matched but the date did not, so the scan stops with a
                    // date-of-birth error instead of "not found".
                    error = true;
                    break;
                }
            }
        }

        // The error flag picks the message. The progress dialog is closed because the chain ends
        // here.
        if (!memberFound){
            String message;
            if (error){
                message = "Your Date of Birth is incorrect, please ensure you have entered the right date.";
            }else{
                message = "Employee cannot be found.";
            }
            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(message);
            if (dialog != null){
                dialog.show(getActivity().getSupportFragmentManager(), TAG);
            }
            enquiry = getActivity().getTitle() + " : " + message;
            dismissProgress();
        }
    }

    /**
     * Builds the JSON payload with null text fields sent as "", calls generateOtp and routes on
     * the result. The two flags only travel forward to the next screen.
     */
    private void submitContactDetails(final boolean isFirstTimeSetup, final boolean isEclaimDisabled) {
        JSONObject json = new JSONObject();

        try {
            String name = account.name;
            if (name == null) {
                name = "";
            }
            json.put("name", name);

            String nric = account.nric;
            if (nric == null) {
                nric = "";
            }
            json.put("nric", nric);

            String contactNo = account.contact;
            if (contactNo == null) {
                contactNo = "";
            }
            json.put("contactNo", contactNo);

            String countryCode = account.countryCode;
            if (countryCode == null) {
                countryCode = "";
            }
            json.put("countryCode", countryCode);

            // The birth date is sent as yyyy-MM-dd, unlike the displayed dd/MM/yyyy; e.g.
            // 05/03/1990 is sent as "1990-03-05".
            String birthDate = (account.birthDate.toString() != null) ? DateUtils.formatDate(account.birthDate, "yyyy-MM-dd") : "";
            json.put("birthdate", birthDate);

            String recordId = account.recordId;
            if (recordId == null) {
                recordId = "";
            }
            json.put("recordID", recordId);

            json.put("programID", account.program.programId);
            json.put("type", 1);
        } catch (JSONException e) {
            String message = e.getMessage();
            ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(message);
            if (dialog != null) {
                dialog.show(getActivity().getSupportFragmentManager(), TAG);
            }
            enquiry = getActivity().getTitle() + " : " + message;
            dismissProgress();
            // The server is not called when the payload cannot be built.
            return;
        }

        account.generateOtp(json, new CountCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(Object result, int statusCode, ErrorInfo error) {
                if (!isAdded()) {
                    return;
                }
                // Progress is closed before any branch, so dialogs and new screens appear without
                // it.
                dismissProgress();
                if (error != null) {
                    // Contact number not on record: offer verification by one-time password
                    if (error.code == 409) {
                        // PROCEED pushes VerifyOtpFragment with isFirstTime false plus the entered
                        // contact, country code and flags. CANCEL leaves the user on this screen.
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setMessage("The Contact No you have input is not in your records, please proceed to perform Two-Factor Authentication.")
                                .setCancelable(false)
                                .setNegativeButton("CANCEL", null)
                                .setPositiveButton("PROCEED", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        androidx.fragment.app.Fragment fragment = new VerifyOtpFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("isFirstTime", false);
                                        bundle.putString("newContactNo", account.contact);
                                        bundle.putString("countryCode", account.countryCode);
                                        bundle.putBoolean("isFirstTimeSetup", isFirstTimeSetup);
                                        bundle.putBoolean("isEclaimDisabled", isEclaimDisabled);
                                        fragment.setArguments(bundle);

                                        androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                        transaction.replace(R.id.fragmentLayout, fragment, "VerifyOTPFragment");
                                        transaction.addToBackStack(null);
                                        transaction.commitAllowingStateLoss();
                                    }
                                }).create();
                        alertDialog.show();
                        return;
                    }
                    // Any other error is shown and recorded as the enquiry, and the user stays on
                    // this screen.
                    String message = error.messages.get("Message");
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(message);
                    if (dialog != null) {
                        dialog.show(getActivity().getSupportFragmentManager(), TAG);
                    }
                    enquiry = getActivity().getTitle() + " : " + message;

                } else {
                    // Status 200 pushes VerifyOtpFragment with isFirstTime true and the same
                    // contact details and flags as the PROCEED path.
                    if (statusCode == 200) {
                        androidx.fragment.app.Fragment fragment = new VerifyOtpFragment();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isFirstTime", true);
                        fragment.setArguments(bundle);

                        bundle.putString("newContactNo", account.contact);
                        bundle.putString("countryCode", account.countryCode);
                        bundle.putBoolean("isFirstTimeSetup", isFirstTimeSetup);
                        bundle.putBoolean("isEclaimDisabled", isEclaimDisabled);

                        androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragmentLayout, fragment, "VerifyOTPFragment");
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();

                    } else if (statusCode == 202) {
                        // Already verified
                        account.contactVerified = true;

                        // E-claim disabled leads to CompleteFragment, first-time setup to the
                        // terms page, and every other case to password setup. Status codes other
                        // than 200 and 202 change nothing on screen.
                        if (isEclaimDisabled) {
                            CompleteFragment fragment = new CompleteFragment();

                            androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragmentLayout, fragment, "CompleteFragment");
                            transaction.addToBackStack(null);
                            transaction.commitAllowingStateLoss();
                        } else if (isFirstTimeSetup) {
                            TermsOfUseFragment fragment = TermsOfUseFragment.newInstance("https://www.provider.example/managedcare/clinic-locator-app/submit-eclaim-feature");
                            androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragmentLayout, fragment, "AccountDisabledFragment");
                            transaction.addToBackStack(null);
                            transaction.commitAllowingStateLoss();

                        } else {
                            SetPasswordFragment2 fragment = new SetPasswordFragment2();

                            androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.replace(R.id.fragmentLayout, fragment, "SetPasswordFragment");
                            transaction.addToBackStack(null);
                            transaction.commitAllowingStateLoss();
                        }
                    }
                }
            }
        });
    }

    /**
     * Checks the ID, the contact number and the date of birth in that order and shows a dialog for
     * the first empty one. It returns true only when all three are filled and the country list is
     * non-empty.
     */
    private boolean validateInputs(){
        // One builder is shared by every check; only the message differs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Oops.. Unable to proceed")
                .setIcon(R.drawable.ic_alert_red)
                .setCancelable(false)
                .setPositiveButton("Okay", null);

        // Whitespace-only input counts as empty because the text is trimmed before the comparison.
        if (nricField.getText().toString().trim().equals("")){
            String message = "Please enter " + ((isMaid) ? "Work Permit" : "NRIC / FIN / Passport") + ".";
            builder.setMessage(message).create().show();
        }else if (contactNoField.getText().toString().trim().equals("")){
            builder.setMessage("Please enter Contact No.").create().show();
        }else if (dobField.getText().toString().trim().equals("")){
            builder.setMessage("Please enter Date of Birth.").create().show();
        }else if (countryCodes.size() == 0){
            // An empty country list starts a reload and returns false with no message, so the user
            // must press Next again after the list loads.
            loadCountryCodes();
        }else{
            return true;
        }

        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only the date field is registered for focus changes. Gaining focus opens the picker and
        // losing it is ignored.
        switch (view.getId()){
            case R.id.etDateOfBirth:
                if (hasFocus) {
                    showDatePicker(view);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
    }
}
