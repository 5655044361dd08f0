/*
 * Collects a name and email for a new account, registers it with the server, then requests a
 * one-time password and moves on to the verification screen. A tap on the next button runs
 * validateInputs, then submitForm, whose registerDependant callback calls submitNewAccount, whose
 * generateOtp callback replaces this fragment with VerifyOtpFragment. The progress dialog opens
 * when registration starts and stays up through the OTP request; it closes on either error, after
 * navigation, or in onDestroy. The shared account object, the contact number snapshot and the
 * enquiry text link these steps. The enquiry text feeds the email-help link, which opens a contact
 * page, an email chooser or an in-app form.
 */
package app.ecard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.ContactUsAvivaNTUDetailsActivity;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CountCallback;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.EmailValidator;
import com.zalratra.android.utility.EnquiryEmailHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterNewAccountFragment extends Fragment implements View.OnClickListener {
    private EditText nameInput;
    private EditText emailInput;
    private Button nextButton;
    private TextView emailHelpView;
    /**
     * Created on the first showProgress call and reused after that, so show and dismiss always act
     * on the same dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * The same object as SetupAccountActivity.currentUser, assigned in onCreateView, so the name
     * and email written by submitForm and onClick change that shared object.
     */
    private UserAccount account;
    /**
     * Copied from the account each time the view is created; both values go into the OTP request
     * and are passed on to VerifyOtpFragment.
     */
    private String contactNo;
    private String countryCode;
    /**
     * Reset to empty in onCreateView and set to "title : message" on a failure, so the help email
     * or form carries the last error seen on this screen.
     */
    private String enquiry;
    /**
     * Read from the fragment arguments; null or empty means submitForm sends no record_id field.
     */
    private String recordId;

    // Set once the fragment has been paused, so the back stack is popped when its view is created again
    private boolean popOnViewCreate;

    /**
     * Does nothing when no dialog was ever created, so onDestroy and the error paths can call it
     * without checking first.
     */
    private void hideProgress()
    {
        if(this.progressDialog != null)
            this.progressDialog.dismiss();
    }

    /**
     * Runs only from submitForm's success path, after registration succeeded and while the
     * progress dialog is showing. Null optional fields become empty strings, so every key is
     * always present in the request body.
     */
    private void submitNewAccount() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", this.account.name != null ? this.account.name : "");
            jsonObject.put("nric", this.account.nric != null ? this.account.nric : "");
            jsonObject.put("contactNo", this.contactNo != null ? this.contactNo : "");
            jsonObject.put("countryCode", this.countryCode != null ? this.countryCode : "");
            // The birth date uses the pattern yyyy-MM-dd here, while submitForm sends it with
            // dd/MM/yyyy.
            jsonObject.put("birthdate", this.account.birthDate != null ? DateUtils.formatDate(this.account.birthDate, "yyyy-MM-dd") : "");
            jsonObject.put("dependantID", this.account.recordId != null ? this.account.recordId : "");
            // The program is read without a null check, so account.program must be set before this
            // runs.
            jsonObject.put("programID", this.account.program.id);
            jsonObject.put("type", 2);
            jsonObject.put("employeeNRIC", this.account.employeeNric != null?this.account.employeeNric:"");
            jsonObject.put("dependantOldContact", this.account.contact != null?this.account.contact:"");
        } catch (JSONException e) {
            // If building the body fails, no OTP request is sent; the message is shown and kept in
            // enquiry for the help email.
            String message = e.getMessage();
            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(message);
            if(errorDialogFragment != null)
                errorDialogFragment.show(getActivity().getSupportFragmentManager(), "RegisterNewAccountFragment");

            enquiry = getActivity().getTitle() + " : " + message;
            return;
        }

        // The empty onStart is enough because the progress dialog was already opened by the
        // registration step.
        this.account.generateOtp(jsonObject, new CountCallback()
        {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object object, int count, ErrorInfo error)
            {
                // When isAdded() is false the result is dropped, and onDestroy is left to dismiss the dialog.
                if(!isAdded())
                    return;

                boolean gotError = error != null;

                if (gotError) {
                    // The server's text is read from the "Message" key of the error's message map.
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(error.messages.get("Message"));
                    if(errorDialogFragment != null)
                        errorDialogFragment.show(getActivity().getSupportFragmentManager(), "RegisterNewAccountFragment");

                    hideProgress();
                    return;
                }

                // The OTP screen gets the contact number and country code captured in onCreateView, not any
                // value edited later.
                Fragment verifyOTPFragment = new VerifyOtpFragment();
                Bundle arguments = new Bundle();
                arguments.putBoolean("isFirstTime", true);
                arguments.putString("newContactNo", contactNo);
                arguments.putString("countryCode", countryCode);
                verifyOTPFragment.setArguments(arguments);
                // The OTP screen replaces this one in the same container and is added to the back
                // stack, so back returns here. commitAllowingStateLoss lets the commit go ahead
                // even if the activity state was saved before this asynchronous result arrived.
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragmentLayout, verifyOTPFragment, "VerifyOTPFragment");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commitAllowingStateLoss();

                hideProgress();
            }
        });
    }

    /**
     * The record id is stored under "selectedRecordID", the key that onCreateView reads back when the view
     * is built.
     */
    public static RegisterNewAccountFragment newInstance(String recordId) {
        RegisterNewAccountFragment registerNewAccountFragment = new RegisterNewAccountFragment();
        Bundle args = new Bundle();
        args.putString("selectedRecordID", recordId);
        registerNewAccountFragment.setArguments(args);
        return registerNewAccountFragment;
    }

    /**
     * The dialog cannot be dismissed by touching outside it, which keeps the user on this screen
     * until the request chain ends.
     */
    private void showProgress()
    {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading..");
        }

        progressDialog.show();
    }

    /**
     * Trimmed input is written into the shared account before the form map is built, so the map
     * and any later help email see the same values.
     */
    private void submitForm() {
        this.account.name = this.nameInput.getText().toString().trim();
        this.account.email = this.emailInput.getText().toString().trim();

        HashMap<String,String> formData = new HashMap<>();
        formData.put("programid", ""+this.account.program.id);
        formData.put("nric", this.account.nric);
        formData.put("employee_nric", this.account.employeeNric);
        formData.put("name", this.account.name);
        formData.put("email", this.account.email);
        // Country code and number are joined with no separator; for example "65" and "91234567"
        // give "6591234567".
        formData.put("contact", this.account.countryCode + this.account.contact);
        formData.put("dob", DateUtils.formatDate(this.account.birthDate, "dd/MM/yyyy"));
        if(!(recordId == null || recordId.equals("")))
            formData.put("record_id", recordId);

        // The progress dialog shown in onStart is left open on success because submitNewAccount
        // continues the same chain and hides it when the OTP step ends.
        this.account.registerDependant(formData, new ResultCallback()
        {
            @Override
            public void onStart()
            {
                showProgress();
            }

            @Override
            public void onResult(Object object, ErrorInfo error)
            {
                // A result that arrives after the fragment is detached is ignored, so
                // getActivity() is never used when it might be null.
                if(!isAdded())
                    return;

                boolean gotError = error != null;
                if (gotError) {
                    String message = error.messages.get("Message");
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(message);
                    if(errorDialogFragment != null)
                        errorDialogFragment.show(getActivity().getSupportFragmentManager(), "RegisterNewAccountFragment");

                    enquiry = getActivity().getTitle() + " : " + message;
                    hideProgress();
                    return;
                }

                submitNewAccount();
            }
        });
    }

    /**
     * Checks run in order and only the first failing check shows its message. One builder is
     * reused for each message, and trimming makes whitespace-only input count as empty.
     */
    private boolean validateInputs() {
        AlertDialog.Builder msg = new AlertDialog.Builder(getActivity());
        msg.setTitle("Oops.. Unable to proceed")
                .setIcon(R.drawable.ic_alert_red)
                .setCancelable(false)
                .setPositiveButton("Okay", null);
        if (nameInput.getText().toString().trim().equals("")) {
            msg.setMessage("Please enter Name.").create().show();
            return false;
        }

        if (emailInput.getText().toString().trim().equals("")) {
            msg.setMessage("Please enter Email.").create().show();
            return false;
        }

        if (!EmailValidator.isValid(emailInput.getText().toString().trim())) {
            msg.setMessage("Your Email is invalid. Please enter again.").create().show();
            return false;
        }

        return true;
    }

    /**
     * Each visible period of the fragment is one analytics session, and the screen event is logged
     * again on every start.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("RegisterNewAccountFragment");
    }

    @Override
    public void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // A fresh instance never pops, because onCreate clears the flag and only onDestroyView sets it.
        if(this.popOnViewCreate)
            getFragmentManager().popBackStack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.popOnViewCreate = false;
    }

    /**
     * State is reloaded every time the view is built, so enquiry and the contact snapshot start
     * fresh after the view is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_register_new_account, container, false);
        getActivity().setTitle("Register New Account");
        this.enquiry = "";
        this.account = SetupAccountActivity.currentUser;
        this.contactNo = this.account.contact;
        this.countryCode = this.account.countryCode;
        // Needs the arguments set by newInstance; without them getArguments() returns null and
        // this line throws.
        this.recordId = getArguments().getString("selectedRecordID");

        this.nameInput = (EditText) v.findViewById(R.id.etName);
        this.emailInput = (EditText) v.findViewById(R.id.etEmail);
        this.nextButton = (Button) v.findViewById(R.id.btNext);
        this.emailHelpView = (TextView) v.findViewById(R.id.tvEmailHelp);
        this.nextButton.setOnClickListener(this);
        this.emailHelpView.setOnClickListener(this);
        // The fields are pre-filled from the UserAccount singleton, not from this.account, and
        // only when cl2Account is set.
        UserAccount currentUser = UserAccount.getInstance();
        if(currentUser.cl2Account) {
            nameInput.setText(currentUser.name);
            emailInput.setText(currentUser.email);
        }

        return v;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Closes any dialog still open, which covers results that the isAdded checks dropped.
        hideProgress();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Any later onViewCreated on this same instance will pop the back stack instead of showing
        // the form again.
        popOnViewCreate = true;
    }

    @Override
    public void onClick(View view) {
        // Handles the next button and the email-help link; clicks from any other view do nothing.
        switch (view.getId()) {
            case R.id.btNext:
                FlurryAgent.logEvent("RegisterNewAccountFragment_NextAction");
                ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (validateInputs()) {
                    submitForm();
                    return;
                }
                return;
            case R.id.tvEmailHelp:
                // The help link has three outcomes in order: the dedicated contact page, an email
                // chooser when the profile is complete, or the in-app email form.
                UserAccount currentUser = this.account;

                // Program 6 users of a listed company get the dedicated contact page instead
                if(currentUser.program != null && currentUser.program.id == 6)
                {
                    for (Company company : CompanyCollection.getInstance().getAvivaCompanies()) {
                        boolean doRedirect = false;
                        // A non-dependant is matched by their own company code, and a dependant by
                        // the company code of the selected benefit. A dependant with no benefit
                        // never matches and falls through to the email options.
                        if(!currentUser.dependant && company.getCompanyCode().equals(currentUser.companyCode)) {
                            doRedirect = true;
                        } else if(currentUser.dependant && currentUser.benefit != null) {
                            String selectedCompanyCode = currentUser.benefit.getCompanyCode();
                            if(company.getCompanyCode().equals(selectedCompanyCode)) {
                                doRedirect = true;
                            }
                        }

                        if(doRedirect) {
                            Intent intent = new Intent(getActivity(), ContactUsAvivaNTUDetailsActivity.class);
                            startActivity(intent);
                            return;
                        }
                    }
                }

                // The name is copied untrimmed so that isProfileComplete sees what is currently
                // typed; the email field is not copied here.
                this.account.name = this.nameInput.getText().toString();
                if (this.account.isProfileComplete()) {
                    FlurryAgent.logEvent("RegisterNewAccountFragment_EmailHelpRequestAction");
                    try {
                        // The chooser lets the user pick a mail app for an email built from the
                        // account and the last error text; if no app can handle it, the catch
                        // below shows a message.
                        startActivity(Intent.createChooser(EnquiryEmailHelper.createAccountSetupIntent(this.account, this.enquiry), "Email with:"));
                        return;
                    }
                    catch (ActivityNotFoundException e)
                    {
                        ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                        if(errorDialogFragment != null)
                            errorDialogFragment.show(getActivity().getSupportFragmentManager(), "RegisterNewAccountFragment");

                        return;
                    }
                }
                FlurryAgent.logEvent("RegisterNewAccountFragment_EmailHelpRequestFormAction");
                // The form receives the account and the enquiry text as extras, so UserAccount
                // must be a type that an Intent extra can carry.
                Intent emailForm = new Intent(getActivity(), EmailFormActivity.class);
                emailForm.putExtra("account", this.account);
                emailForm.putExtra("enquiry", this.enquiry);
                startActivity(emailForm);
                return;
            default:
                return;
        }
    }
}
