package app.ecard;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

import app.adapter.LabelAdapter;

import com.zalratra.android.R;
import com.zalratra.android.activity.ContactUsAvivaNTUDetailsActivity;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.BooleanCallback;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.CountryCode;
import com.zalratra.android.model.CountryCodeCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DatePickerDialogFix;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.EnquiryEmailHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects a user's NRIC, birth date, contact number and email for first-time registration, then
 * moves on to the account-disabled, terms or OTP screen depending on the server's answer.
 */
public class FirstTimeEmailSetupFragment extends androidx.fragment.app.Fragment implements View.OnClickListener, View.OnFocusChangeListener
{

    private EditText etNRIC;
    private EditText etContactNo;
    private EditText etDateOfBirth;
    private EditText etEmail;
    private EditText etReenterEmail;
    private Button btNext;
    private TextView tvEmailHelp;
    private Spinner countrySpinner;
    private String enquiry;
    private UserAccount account;
    private ProgressDialog progressDialog;
    public ArrayList<CountryCode> countries = new ArrayList<CountryCode>();
    private LabelAdapter countryAdapter;

    @Override
    public void onStart()
    {
        super.onStart();

    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
    /**
     * Matched case-insensitively against country names by selectDefaultCountry.
     */
    private String defaultCountry = "Singapore";

    public FirstTimeEmailSetupFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        enquiry = "";
        account = SetupAccountActivity.currentUser;
        // Reuses the shared country list when it is already filled; otherwise it is fetched, and
        // the spinner is refilled when the fetch returns.
        if(CountryCodeCollection.getInstance().getCountryCodes().size() == 0)
        {
            loadCountries();
        }
        else
        {
            countries = (ArrayList)CountryCodeCollection.getInstance().getCountryCodes();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_first_time_email_setup, container, false);

        getActivity().setTitle("User ID Setup");

        etNRIC = (EditText)rootView.findViewById(R.id.etNRIC);
        etContactNo = (EditText)rootView.findViewById(R.id.etContactNo);
        etDateOfBirth = (EditText)rootView.findViewById(R.id.etDateOfBirth);
        etEmail = (EditText)rootView.findViewById(R.id.etEmail);
        etReenterEmail = (EditText)rootView.findViewById(R.id.etReenterEmail);
        btNext = (Button)rootView.findViewById(R.id.btNext);
        tvEmailHelp = (TextView)rootView.findViewById(R.id.tvEmailHelp);
        countrySpinner = (Spinner)rootView.findViewById(R.id.contactCode_spinner);
        countryAdapter = new LabelAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, countries);

        countrySpinner.setAdapter(countryAdapter);

        // Selection is only logged; the chosen country is read from the spinner position when Next
        // is pressed.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                Log.d("FirstTimeEmailSetupFragment", "onItemSelected: "+parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // A tap on an empty spinner starts a fresh country fetch. Returning false leaves the
        // spinner's own touch handling in place.
        countrySpinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(countries.size() == 0)
                {
                    loadCountries();
                    return false;
                }
                return false;
            }
        });

        // Has no effect while countries is empty, because the loop finds nothing to select.
        selectDefaultCountry();
        etDateOfBirth.setOnFocusChangeListener(this);
        etDateOfBirth.setOnClickListener(this);
        btNext.setOnClickListener(this);
        tvEmailHelp.setOnClickListener(this);

        UserAccount account = UserAccount.getInstance();
        // Only cl2Account users get NRIC, contact and birth date prefilled. The birth date also
        // seeds calendar, so the picker opens on it.
        if(account.cl2Account)
        {
            etNRIC.setText(account.nric);
            etContactNo.setText(account.contact);
            if(account.birthDate != null)
            {
                etDateOfBirth.setText(DateUtils.formatDate(account.birthDate,
                    "dd/MM/yyyy"));
                calendar.setTime(account.birthDate);
            }
        }


        return rootView;
    }

    /**
     * Fetches country codes. On failure the error text is kept in enquiry so a later help email
     * carries it.
     */
    private void loadCountries()
    {
        account.getCountries(new ResultCallback()
        {

            @Override
            public void onStart()
            {

            }

            @Override
            public void onResult(Object object, ErrorInfo errorInfo)
            {
                if(!isAdded())
                {
                    return;
                }
                if(errorInfo != null)
                {
                    String errMsg = errorInfo.messages.get("Message");
                    ErrorDialogFragment errorFrag = ErrorDialogFragment.newInstance(errMsg);
                    if(errorFrag != null)
                    {
                        errorFrag.show(getActivity().getSupportFragmentManager(), "FirstTimeEmailSetupFragment");
                    }
                    enquiry = getActivity().getTitle() + " : " + errMsg;
                }
                else
                {
                    countries = (ArrayList<CountryCode>)CountryCodeCollection.getInstance().getCountryCodes();
                    // The adapter is rebuilt only once onCreateView has created one. Before that, onCreateView builds
                    // it from the updated countries field.
                    if(countryAdapter != null)
                    {
                        countryAdapter = new LabelAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, countries);

                        countrySpinner.setAdapter(countryAdapter);
                    }
                    selectDefaultCountry();
                }
            }
        });
    }

    /**
     * Selects the first country whose name matches defaultCountry. If none matches, the spinner
     * keeps its current selection.
     */
    private void selectDefaultCountry()
    {
        for(int i = 0; i < countries.size(); i++)
        {
            if(countries.get(i).getName().equalsIgnoreCase(defaultCountry))
            {
                countrySpinner.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Handle all click events here instead of in listener
        switch(v.getId())
        {
            case R.id.etDateOfBirth:
                showDatePicker(v);
                break;
            case R.id.btNext:
                // Hides the keyboard before any validation dialog or screen change appears.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if(validateInput())
                {
                    account.nric = etNRIC.getText().toString()
                        .trim();
                    account.contact = etContactNo.getText()
                        .toString()
                        .trim();
                    // validateInput returns false while countries is empty, so this lookup only
                    // runs with a loaded list.
                    account.countryCode = countries.get(countrySpinner.getSelectedItemPosition()).getCallingCodes();
                    account.birthDate = DateUtils.parse(etDateOfBirth.getText()
                        .toString(), "dd/MM/yyyy");
                    account.email = etEmail.getText()
                        .toString()
                        .trim();
                    JSONObject parameters = new JSONObject();

                    try
                    {
                        parameters.put("nric", account.nric);
                        // The date is sent as the field text in dd/MM/yyyy, the same text parsed
                        // into account.birthDate above.
                        parameters.put("dob", etDateOfBirth.getText()
                            .toString());
                        parameters.put("email", account.email);
                        parameters.put("contactNo", account.contact);
                        parameters.put("countryCode", account.countryCode);
                        parameters.put("programId", account.program.programId);
                        parameters.put("isDependant", account.dependant);
                    }
                    catch(JSONException e)
                    {
                        e.printStackTrace();
                    }

                    account.register(parameters, new ResultCallback()
                    {

                        @Override
                        public void onStart()
                        {
                            showProgress();
                        }

                        @Override
                        public void onResult(Object object, ErrorInfo errorInfo)
                        {
                            // Runs for a successful registration only, and before the isAdded() check, so
                            // it happens even when the rest is skipped.
                            if(errorInfo == null)
                            {
                                submitAccount();
                            }

                            if(!isAdded())
                            {
                                return;
                            }
                            hideProgress();

                            if(errorInfo != null)
                            {
                                String errMsg = errorInfo.messages.get("Message");
                                ErrorDialogFragment errorFrag = ErrorDialogFragment.newInstance(errMsg);
                                if(errorFrag != null)
                                {
                                    errorFrag.show(getActivity().getSupportFragmentManager(), "FirstTimeEmailSetupFragment");
                                }
                                enquiry = getActivity().getTitle() + " : " + errMsg;
                            }
                            else
                            {
                                // The checks run in order: a disabled login wins over the terms
                                // screen, and the terms screen wins over OTP.
                                if(account.loginEnabled.equals("N"))
                                {
                                	AccountDisabledFragment frag = new AccountDisabledFragment();
                                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.fragmentLayout, frag, "AccountDisabledFragment");
                                    transaction.addToBackStack(null);
                                    transaction.commitAllowingStateLoss();
                                }
                                else if(account.program.androidEclaim == 1 && account.allowLogin.equals("Y") && account.loginAgreementDate == null)
                                {
                                    TermsOfUseFragment frag = TermsOfUseFragment.newInstance("https://www.provider.example/managedcare/clinic-locator-app/submit-eclaim-feature");
                                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.fragmentLayout, frag, "LoginAgreementFragment");
                                    transaction.addToBackStack(null);
                                    transaction.commitAllowingStateLoss();
                                }
                                else
                                {
                                    androidx.fragment.app.Fragment verifyOTPFragment = new VerifyOtpFragment();
                                    Bundle args = new Bundle();
                                    args.putBoolean("isFirstTime", true);
                                    verifyOTPFragment.setArguments(args);
                                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.fragmentLayout, verifyOTPFragment, "VerifyOTPFragment");
                                    transaction.addToBackStack(null);
                                    transaction.commitAllowingStateLoss();
                                }
                            }
                        }
                    });
                }
                break;
            case R.id.tvEmailHelp:
            	// The program check reads this.account, the same account the email path below uses.
            	UserAccount account = this.account;
            	
                if(account.program != null && account.program.programId == 6) {
                	List<Company> avivaCompanies = CompanyCollection.getInstance().getAvivaCompanies();
                	
                	for(Company company : avivaCompanies) {
                		// A non-dependant is matched by their own company code, a dependant by
                		// their benefit's company code. The first match opens the contact screen
                		// and ends the click.
                		if((account.dependant == false && company.getCompanyCode().equals(account.companyCode)) ||
                				(account.dependant == true && account.benefit != null && company.getCompanyCode().equals(account.benefit.getCompanyCode()))) {
                			Intent intent = new Intent(getActivity(), ContactUsAvivaNTUDetailsActivity.class);
                			startActivity(intent);
                			return;
                		}
                	}
                }
                
                // Untrimmed field text is copied in so isProfileComplete judges what is on screen
                // now.
                this.account.nric = etNRIC.getText()
                    .toString();
                this.account.contact = etContactNo.getText()
                    .toString();
                if(this.account.isProfileComplete())
                {
                    Intent intent;

                    try
                    {
                        intent = Intent.createChooser(
                            EnquiryEmailHelper.createAccountSetupIntentNoContactNo(this.account, enquiry),
                            "Email with:");
                        startActivity(intent);
                    }
                    catch(ActivityNotFoundException ex)
                    {
                        ErrorDialogFragment errorFrag = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                        if(errorFrag != null)
                        {
                            errorFrag.show(getActivity().getSupportFragmentManager(), "FirstTimeEmailSetupFragment");
                        }
                    }
                }
                else
                {
                    Intent intent = new Intent(getActivity(), EmailFormActivity.class);

                    intent.putExtra("account", this.account);
                    intent.putExtra("enquiry", enquiry);

                    startActivity(intent);
                }

        }
    }

    /**
     * Sets newFlow before getFamily, then saves and resets the shared currentUser whatever the
     * family result.
     */
    private void submitAccount()
    {
        account.newFlow = true;
        account.getFamily(null, new BooleanCallback()
        {
            @Override
            public void onStart()
            {

            }
            @Override
            public void onResult(Object object, boolean isSuccess, ErrorInfo errorInfo)
            {
                SetupAccountActivity.currentUser.saveAndReset();
            }
        });
    }

    /**
     * Only the first failing check shows a dialog, so the order of checks sets which message the
     * user sees. Returns true only when every check passes and countries is loaded.
     */
    private boolean validateInput()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Oops.. Unable to proceed")
            .setIcon(R.drawable.ic_alert_red)
            .setCancelable(false)
            .setPositiveButton("Okay", null);

        if(etNRIC.getText()
            .toString()
            .trim()
            .equals(""))
        {
            AlertDialog alert = builder.setMessage("Please enter NRIC / Passport.")
                .create();
            alert.show();
            return false;
        }
        else if(etDateOfBirth.getText()
            .toString()
            .trim()
            .equals(""))
        {
            AlertDialog alert = builder.setMessage("Please enter Date of Birth.")
                .create();
            alert.show();
            return false;
        }
        
        else if(etEmail.getText()
            .toString()
            .trim()
            .equals(""))
        {
            AlertDialog alert = builder.setMessage("Please enter Email Address.")
                .create();
            alert.show();
            return false;
        }
        else if(etReenterEmail.getText()
            .toString()
            .trim()
            .equals(""))
        {
            AlertDialog alert = builder.setMessage("Please Re-enter Email Address.")
                .create();
            alert.show();
            return false;
        }
    
        else if(!etEmail.getText().toString().equals(etReenterEmail.getText().toString()))
        {
        	AlertDialog alert = builder.setMessage("Your email addresses do not match. Please enter them again.")
                .create();
            alert.show();
            return false;
        }
    
        else if(etContactNo.getText()
            .toString()
            .trim()
            .equals(""))
        {
            AlertDialog alert = builder.setMessage("Please enter Contact No.")
                .create();
            alert.show();
            return false;
        }
        else if(!countries.isEmpty()
                          && "65".equals(countries.get(countrySpinner.getSelectedItemPosition()).getCallingCodes())
                          && etContactNo.getText().toString().trim().length() != 8)
        {
            AlertDialog alert = builder
                    .setMessage("Please enter a valid Contact No.")
                    .create();
            alert.show();
            return false;
        }
        else if(etContactNo.getText().toString().trim().length() < 8)
        {
            AlertDialog alert = builder
                    .setMessage("Please enter a valid Contact No.")
                    .create();
            alert.show();
            return false;
        }

        // With no countries loaded, a fetch starts and this attempt fails, so a later tap can go
        // through.
        if(countries.size() == 0)
        {
            loadCountries();
            return false;
        }

        return true;
    }

    /**
     * Creates the dialog once and reuses it on later calls.
     */
    private void showProgress()
    {
        if(progressDialog == null)
        {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Retrieving data..");
        }
        progressDialog.show();
    }

    private void hideProgress()
    {
        if(progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    /**
     * The initializer runs at construction, so calendar exists before onCreateView or the picker reads it.
     * It starts at today and then holds the last prefilled or picked date.
     */
    private Calendar calendar = Calendar.getInstance();

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        switch(v.getId())
        {
            // A first tap on the unfocused field gives it focus without a click, so focus opens
            // the picker. onClick handles taps while the field is already focused.
            case R.id.etDateOfBirth:
                if(hasFocus)
                {
                    showDatePicker(v);
                }
                break;
        }

    }

    private void showDatePicker(View v)
    {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        //Open Date of Date Picker
        ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(),
            android.R.style.Theme_Holo_Light_Dialog);
        DatePickerDialog datePicker = new DatePickerDialogFix(ctw,
            new DatePickerDialog.OnDateSetListener()
            {
                @Override
                public void onDateSet(DatePicker picker, int year, int month, int day)
                {
                    // month is zero-based on both sides and is stored unchanged.
                    calendar.set(year, month, day);
                    etDateOfBirth.setText(DateUtils.formatDate(
                        calendar.getTime(), "dd/MM/yyyy"));
                }

            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH));

        // getDatePicker and setMinDate need API level 11 or higher. Older versions get no lower
        // bound.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            Calendar min = Calendar.getInstance();
            // Month 0 is January, so the earliest selectable date is 1 January 1900.
            min.set(1900, 0, 1, 0, 0, 0);
            datePicker.getDatePicker().setMinDate(min.getTimeInMillis());
        }
        datePicker.show();
    }
}
