/*
 * Runs the login step of the account verification flow: it validates the email and password
 * fields, sends the credentials through UserAccount.login and then moves to a disabled, completion
 * or one-time-password screen in the shared fragment container. It works on
 * SetupAccountActivity.currentUser, bound in onCreateView, while the remembered email comes from
 * the UserAccount singleton. Principal accounts fetch their family before navigating so that
 * syncAccountProfile can copy the matching member's record id, while dependants and failed logins
 * skip that fetch. For principals, a migration notice from showNoticeIfAny stops navigation. A
 * login error is kept in enquiryMessage so the help email carries it, and the progress dialog is
 * dismissed when the view is destroyed.
 */
package app.ecard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zalratra.android.R;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.ForgotPasswordActivity;
import com.zalratra.android.activity.RetrieveUserIDActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.BooleanCallback;
import com.zalratra.android.model.CompaniesCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.FamilyMember;
import com.zalratra.android.model.MigrationCompany;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.EmailValidator;
import com.zalratra.android.utility.EnquiryEmailHelper;
import com.zalratra.android.utility.MHCEncrypter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyAccountFragment2 extends Fragment implements
        View.OnClickListener {

    /**
     * Bound in onCreateView to SetupAccountActivity.currentUser; the login, forgot-password, user
     * id and help paths all update or send this object.
     */
    private UserAccount account;

    /**
     * Empty for each new view, then set to the activity title and server message after a failed
     * login, and sent as the body of the help email or form.
     */
    private String enquiryMessage;
    private EditText emailField;
    private EditText passwordField;
    private CheckBox rememberMeCheckBox;
    private Button loginButton;
    private Button registerButton;
    private TextView forgotPasswordText;
    private TextView forgotUserIdText;
    private TextView emailHelpText;
    /**
     * Built lazily by showProgress and reused; onDestroyView clears it, so a recreated view builds
     * a new dialog from getActivity().
     */
    private ProgressDialog progressDialog;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed before the reference is dropped, so it does not stay on screen
        // after the view is gone.
        hideProgress();
        this.progressDialog = null;
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_verify_account_newflow,
                container, false);
        getActivity().setTitle("Verify Account");

        // Reset here so an error from an earlier view does not end up in a new help email.
        enquiryMessage = "";

        account = SetupAccountActivity.currentUser;

        this.emailField = (EditText) view.findViewById(R.id.etEmail);
        this.passwordField = (EditText) view.findViewById(R.id.etPassword);
        this.rememberMeCheckBox = (CheckBox) view
                .findViewById(R.id.rememberMeCheckBox);
        this.loginButton = (Button) view.findViewById(R.id.btLogin);
        this.registerButton = (Button) view.findViewById(R.id.btRegister);
        this.forgotPasswordText = (TextView) view
                .findViewById(R.id.tvForgotPassword);
        this.forgotUserIdText = (TextView) view
                .findViewById(R.id.tvForgotUserID);
        this.emailHelpText = (TextView) view.findViewById(R.id.tvEmailHelp);

        this.loginButton.setOnClickListener(this);
        this.registerButton.setOnClickListener(this);
        this.forgotPasswordText.setOnClickListener(this);
        this.forgotUserIdText.setOnClickListener(this);
        this.emailHelpText.setOnClickListener(this);

        // The remembered email comes from the UserAccount singleton, not from currentUser, and
        // fills the field only when rememberMe is set and the email is non-empty.
        UserAccount account = UserAccount.getInstance();
        if (account.rememberMe) {
            if (account.email != null && !account.email.equals("")) {
                this.emailField.setText(account.email);
                this.rememberMeCheckBox.setChecked(true);
            }
        }

        return view;
    }

    private void showProgress() {

        // The first call builds the dialog with its message and with outside touches ignored;
        // later calls only show the same instance again.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(getActivity());
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setMessage("Retrieving data..");
        }

        this.progressDialog.show();

    }

    private void hideProgress() {
        // The null check covers the case where progress was never shown on this view.
        if (this.progressDialog != null)
            this.progressDialog.dismiss();
    }

    @Override
    public void onClick(View v) {

        Intent intent;
        switch (v.getId()) {
            case R.id.btLogin:

                //DISMISS THE SOFT KEYBOARD
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(
                                getActivity().INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // validateInputs shows its own alert when a check fails, so this branch only has
                // to stop.
                final boolean valid = validateInputs();

                if (!valid)
                    return;

                final UserAccount account = this.account;

                // The fields are written onto the shared account before the request. The email is
                // trimmed, but the password is encrypted exactly as typed, so spaces around it
                // count.
                account.email = this.emailField.getText().toString().trim();
                account.password = MHCEncrypter.encrypt(this.passwordField.getText()
                        .toString());
                account.rememberMe = this.rememberMeCheckBox.isChecked();

                // The request carries the email, the program id, the dependant flag and the
                // encrypted password; account.program must be set at this point.
                JSONObject params = new JSONObject();

                try {

                    params.put("email", account.email);
                    params.put("programId", account.program.programId);
                    params.put("isDependant", account.dependant);
                    params.put("password", account.password);

                } catch (JSONException e) {
                    // A JSONException is only printed, so login still runs with whatever keys were
                    // added before it.
                    e.printStackTrace();
                }

                // Dependants go straight to navigation, and failed logins to their error. Principals
                // first fetch the family, so the record id can be synced before navigation.
                account.login(params, new ResultCallback() {

                    @Override
                    public void onStart() {
                        // Progress shown here is hidden in both result branches, once the fragment
                        // is confirmed to be added.
                        showProgress();
                    }

                    @Override
                    public void onResult(Object result, ErrorInfo error) {

                        if (account.dependant || error != null) {

                            // isAdded guards all UI work, since the result can arrive after the
                            // fragment has left its activity; in that case no dialog is shown and
                            // no navigation happens.
                            if (isAdded()) {
                                hideProgress();

                                // For principal accounts, a migration notice takes priority over
                                // both the error dialog and navigation.
                                if (showNoticeIfAny())
                                    return;

                                if (error != null) {

                                    // The server text is read from the Message key of the error's
                                    // messages map and used for both the dialog and
                                    // enquiryMessage.
                                    String errorMessage = error.messages
                                            .get("Message");

                                    ErrorDialogFragment errorDialog;

                                    errorDialog = ErrorDialogFragment
                                            .newInstance(errorMessage);
                                    if (errorDialog != null)
                                        errorDialog
                                                .show(
                                                        getActivity()
                                                                .getSupportFragmentManager(),
                                                        "VerifyAccountNewFlowFragment");

                                    // Kept for the help email. With the title "Verify Account" set
                                    // in onCreateView, a server message "Invalid password" gives "Verify
                                    // Account : Invalid password".
                                    enquiryMessage = getActivity()
                                            .getTitle()
                                            + " : "
                                            + errorMessage;
                                    return;

                                }

                                // A loginEnabled value of N sends the user to
                                // AccountDisabledFragment; this check runs only after an
                                // error-free login.
                                if (account.loginEnabled.equals("N")) {

                                    AccountDisabledFragment accountDisabledFragment = new AccountDisabledFragment();
                                    FragmentTransaction fTransaction = getActivity()
                                            .getSupportFragmentManager().beginTransaction();
                                    fTransaction.replace(
                                            R.id.fragmentLayout,
                                            accountDisabledFragment,
                                            "AccountDisabledFragment");
                                    fTransaction.addToBackStack(null);
                                    // commitAllowingStateLoss lets the switch go through even if
                                    // the activity has already saved its state, which a late
                                    // network result can meet; the change may then be lost if the
                                    // activity is restored.
                                    fTransaction.commitAllowingStateLoss();

                                    return;

                                }

                                Fragment fragment;
                                FragmentTransaction fTransaction = getActivity()
                                        .getSupportFragmentManager().beginTransaction();

                                // restrictOtp picks the next screen: false goes to
                                // CompleteFragment, true goes to VerifyOtpFragment with
                                // isFirstTime set to false.
                                if (!account.restrictOtp) {

                                    fragment = new CompleteFragment();
                                    fTransaction.replace(R.id.fragmentLayout,
                                            fragment, "CompleteFragment");

                                } else {

                                    fragment = new VerifyOtpFragment();
                                    Bundle args = new Bundle();
                                    args.putBoolean("isFirstTime", false);
                                    fragment.setArguments(args);
                                    fTransaction.replace(R.id.fragmentLayout,
                                            fragment, "VerifyOTPFragment");

                                }

                                fTransaction.addToBackStack(null);
                                fTransaction.commitAllowingStateLoss();

                            }

                            return;

                        }

                        // Only error-free principal logins reach this point; the progress dialog
                        // is still showing, which is why the family callback's onStart does
                        // nothing.
                        account.getFamily(null, new BooleanCallback() {

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onResult(Object result, boolean success,
                                                 ErrorInfo error) {

                                // syncAccountProfile runs before the isAdded check, so the record
                                // id is synced and saved even when the fragment has been detached.
                                syncAccountProfile();

                                if (isAdded()) {
                                    hideProgress();

                                    if (showNoticeIfAny())
                                        return;

                                    // An error from the family fetch is handled like a login
                                    // error: it replaces enquiryMessage and stops navigation.
                                    if (error != null) {

                                        String errorMessage = error.messages
                                                .get("Message");

                                        ErrorDialogFragment errorDialog;

                                        errorDialog = ErrorDialogFragment
                                                .newInstance(errorMessage);
                                        if (errorDialog != null)
                                            errorDialog
                                                    .show(
                                                            getActivity()
                                                                    .getSupportFragmentManager(),
                                                            "VerifyAccountNewFlowFragment");

                                        enquiryMessage = getActivity()
                                                .getTitle()
                                                + " : "
                                                + errorMessage;
                                        return;

                                    }

                                    // From here the steps match the dependant branch above: the
                                    // disabled check, then CompleteFragment or VerifyOtpFragment
                                    // depending on restrictOtp.
                                    if (account.loginEnabled.equals("N")) {

                                        AccountDisabledFragment accountDisabledFragment = new AccountDisabledFragment();
                                        FragmentTransaction fTransaction = getActivity()
                                                .getSupportFragmentManager().beginTransaction();
                                        fTransaction.replace(
                                                R.id.fragmentLayout,
                                                accountDisabledFragment,
                                                "AccountDisabledFragment");
                                        fTransaction.addToBackStack(null);
                                        fTransaction.commitAllowingStateLoss();

                                        return;

                                    }

                                    Fragment fragment;
                                    FragmentTransaction fTransaction = getActivity()
                                            .getSupportFragmentManager().beginTransaction();

                                    if (!account.restrictOtp) {

                                        fragment = new CompleteFragment();
                                        fTransaction.replace(R.id.fragmentLayout,
                                                fragment, "CompleteFragment");

                                    } else {

                                        fragment = new VerifyOtpFragment();
                                        Bundle args = new Bundle();
                                        args.putBoolean("isFirstTime", false);
                                        fragment.setArguments(args);
                                        fTransaction.replace(R.id.fragmentLayout,
                                                fragment, "VerifyOTPFragment");

                                    }

                                    fTransaction.addToBackStack(null);
                                    fTransaction.commitAllowingStateLoss();

                                }

                            }

                        });

                    }

                });

                break;
            case R.id.btRegister :


                // Register swaps in FirstTimeEmailSetupFragment on the back stack, so Back returns
                // to this login screen; it uses a plain commit, unlike the callback paths.
                FirstTimeEmailSetupFragment fragment = new FirstTimeEmailSetupFragment();
                FragmentTransaction fTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                fTransaction.replace(R.id.fragmentLayout, fragment);
                fTransaction.addToBackStack(null);
                fTransaction.commit();

                break;

            case R.id.tvForgotPassword :

                // Unlike the help path, the typed email is not copied onto the account before it
                // is passed as an extra.
                intent = new Intent(getActivity(), ForgotPasswordActivity.class);
                intent.putExtra("account", this.account);
                startActivity(intent);

                break;

            case R.id.tvForgotUserID :

                intent = new Intent(getActivity(), RetrieveUserIDActivity.class);
                intent.putExtra("account", this.account);
                startActivity(intent);

                break;

            case R.id.tvEmailHelp : {

                {


                    // The typed email, untrimmed, is copied onto the account first, so hasEmail
                    // reflects the field as it is now rather than the last login attempt.
                    this.account.email = this.emailField.getText().toString();

                    if (this.account.hasEmail()) {
                        try {

                            // This variant builds the email without a contact number; its body is
                            // enquiryMessage, which stays empty unless a login failed on this
                            // view.
                            Intent emailIntent = EnquiryEmailHelper.createAccountSetupIntentNoContactNo(
                                    this.account, this.enquiryMessage);
                            intent = Intent.createChooser(emailIntent,
                                    "Email with:");

                            startActivity(intent);

                        } catch (ActivityNotFoundException anfe) {

                            ErrorDialogFragment errorDialog = ErrorDialogFragment
                                    .newInstance("Mail application is not found. Please install and try again.");
                            if (errorDialog != null)
                                errorDialog.show(getActivity().getSupportFragmentManager(),
                                        "VerifyAccountNewFlowFragment");

                        }

                    } else {

                        intent = new Intent(getActivity(),
                                EmailFormActivity.class);
                        intent.putExtra("account", this.account);
                        intent.putExtra("enquiry", this.enquiryMessage);
                        startActivity(intent);

                    }
                }

                break;

            }

        }

    }

    /**
     * Walks the account's family map and copies the record id of the first member whose NRIC
     * matches the account's, ignoring case, then saves. With no match, the record id stays as it
     * was and nothing is saved. account.family and each member's NRIC are read without null
     * checks.
     */
    private void syncAccountProfile() {

        //UPDATE CURRENTLY ACCOUNT PROFILE WITH FAMILY INFORMATION
        for (Map.Entry<String, FamilyMember> entry : this.account.family
                .entrySet()) {

            FamilyMember familyMember = entry.getValue();

            if (familyMember.getNric().equalsIgnoreCase(this.account.nric)) {
                this.account.recordId = familyMember.getMemberRecordId();
                // The loop stops at the first match, so if NRICs repeat, the record id comes from
                // whichever entry the map yields first.
                this.account.saveAndReset();
                break;
            }

        }

    }

    /**
     * Runs the checks in order: empty email, email format, then empty password. The first failure
     * shows a single alert and returns false, so one tap gives at most one message.
     */
    private boolean validateInputs() {
        // A single builder serves all checks, and each failure sets its message before create and
        // show; Okay has no listener and only closes the dialog.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle("Oops.. Unable to proceed").setIcon(R.drawable.ic_alert_red)
                .setCancelable(false).setPositiveButton("Okay", null);

        if (this.emailField.getText().toString().trim().equals("")) {
            alert.setMessage("Please enter Email.").create().show();
            return false;
        }

        // The format check lower-cases and trims the value, so typed capitals or surrounding
        // spaces do not fail it; a value that is not an email gets the register-with-email
        // message.
        if(!EmailValidator.isValid(this.emailField.getText().toString().toLowerCase().trim())){

            alert.setMessage("Due to PDPC regulation which will become effective " +
                    "on 1st September 2019, you are required to change your username " +
                    "from NRIC to email address. To proceed with the change, please tap " +
                    "on the \"REGISTER\" button at the Login Screen.")
                    .create().show();
            return false;
        }

        // The password is not trimmed here, so a password made only of spaces passes this check.
        if (this.passwordField.getText().toString().equals("")) {
            alert.setMessage("Please enter Password.").create().show();
            return false;
        }
        return true;
    }

    /**
     * Returns true when the account is a principal whose program id and company code, ignoring
     * case, match a migration company with login disabled; that company's notice is then shown and
     * the caller stops. Matching companies without the disabled flag are skipped and the search
     * goes on. Dependants never get a notice, and account.program must be set.
     */
    private Boolean showNoticeIfAny() {

        final CompaniesCollection companyCollection = CompaniesCollection.getInstance();
        Boolean proceed = false;

        for (final MigrationCompany migrationCompany :
                companyCollection.getCompanies()){

            if (!this.account.dependant &&
                    (this.account.program.programId == migrationCompany.getProgramId()) &&
                    (migrationCompany.getCompanyCode().equalsIgnoreCase(this.account.companyCode))){

                if (!migrationCompany.isDisabledLogin()){
                    continue;
                }

                proceed = true;

                // A company that offers a download gets a second button that opens its store link
                // through ACTION_VIEW; the others get a single Okay button.
                if (migrationCompany.isDisabledLoginDownload()){
                    new AlertDialog.Builder(this.getActivity())
                            .setCancelable(false)
                            .setTitle("Notice")
                            .setMessage(migrationCompany.getDisabledLoginMsg())
                            .setNegativeButton("Okay",
                                    new DialogInterface.OnClickListener(){

                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.cancel();
                                        }

                                    })
                            .setPositiveButton("Download",
                                    new DialogInterface.OnClickListener(){

                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                            String appPlayStoreURL = migrationCompany.getPlaystore();
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(appPlayStoreURL));
                                            startActivity(intent);
                                            dialogInterface.cancel();
                                        }

                                    }).show();
                }
                else {
                    new AlertDialog.Builder(this.getActivity())
                            .setCancelable(false)
                            .setTitle("Notice")
                            .setMessage(migrationCompany.getDisabledLoginMsg())
                            .setPositiveButton("Okay",
                                    new DialogInterface.OnClickListener(){

                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }

                                    }).show();
                }

                // Only the first disabled match shows a notice, so the user sees at most one
                // dialog.
                break;

            }

        }

        return proceed;
    }

}
