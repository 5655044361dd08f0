/*
 * Collects and confirms a new password for the shared account being set up, then stores it through
 * UserAccount.setPassword. The Next button validates the two fields, encrypts the password and
 * sends it. On success the screen moves to CompleteFragment. On failure an error dialog is shown
 * and the message is saved in errorMessage. The help link reuses errorMessage: it opens a contact
 * details screen for a matching program company, an email chooser for a complete profile, or an
 * email form otherwise. The fragment is the click listener for both views and branches on the view
 * id. The progress dialog is shown by the request callback and dismissed on result or in
 * onDestroyView.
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

import com.zalratra.android.R;
import com.zalratra.android.activity.ContactUsAvivaNTUDetailsActivity;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.EnquiryEmailHelper;
import com.zalratra.android.utility.MHCEncrypter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class PasswordSetupFragment extends androidx.fragment.app.Fragment implements View.OnClickListener {
    private Button nextButton;
    private EditText passwordField;
    private EditText reenterPasswordField;
    private UserAccount setupAccount;
    private TextView emailHelpTextView;
    /**
     * This dialog is created lazily by showProgress and reused. onDestroyView clears it, so the
     * next view builds a fresh dialog for the current activity.
     */
    private ProgressDialog progressDialog;
    /**
     * This holds the last setPassword failure as "title : message" and is passed as the enquiry
     * text on both email help paths. It is reset to empty whenever the view is built.
     */
    private String errorMessage;
    private TextView descriptionTextView;

    private void showProgress() {
        // The dialog is configured only when it is first created; later calls just show it again.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading..");
        }
        progressDialog.show();
    }

    /**
     * The checks run in a fixed order, and the first failure shows its message and returns false.
     * For example, "abc" typed in both fields passes both emptiness checks but fails the strength
     * check, so the match check is never reached. The Okay button has a null listener, so it only
     * dismisses the dialog.
     */
    private boolean validatePasswordInputs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Oops.. Unable to proceed").
                setIcon(R.drawable.ic_alert_red).
                setCancelable(false).
                setPositiveButton("Okay", null);
        if (passwordField.getText().toString().equals("")) {
            builder.setMessage("Please enter Password.").create().show();
            return false;
        } else if (reenterPasswordField.getText().toString().equals("")) {
            builder.setMessage("Please Re-enter Password.").create().show();
            return false;
        } else if (!isPasswordStrong(passwordField.getText().toString())) {
            builder.setMessage("Please ensure your password contains at least 8 characters, 1 upper-case letter and 1 digit.").create().show();
            return false;
        } else if (!passwordField.getText().toString().equals(reenterPasswordField.getText().toString())) {
            builder.setMessage("Your passwords do not match. Please enter them again.").create().show();
            return false;
        } else {
            return true;
        }
    }

    private void hideProgress() {
        // The null check covers onDestroyView running before any request ever showed the dialog.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * A capital letter is detected when the password differs from its lowercase form, so any
     * character that changes when lowercased counts. For example, "Password1" has length 9, "P"
     * changes when lowercased, and "1" is a digit, so it passes. "password1" has no letter that
     * changes, so it fails.
     */
    private Boolean isPasswordStrong(String password) {
        Boolean isUpperCase = !password.equals(password.toLowerCase());
        Boolean isAtleastEight = password.length() >= 8;
        Boolean hasDigit = false;

        // The loop stops at the first digit found.
        for (char c : password.toCharArray()) {
            if (Character.isDigit(c)) {
                hasDigit = true;
                break;
            }
        }
        if (!isAtleastEight || !isUpperCase || !hasDigit) {
            return false;
        } else {
            return true;
        }
    }


    public PasswordSetupFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_first_time_setup_newflow, container, false);
        getActivity().setTitle("Password Setup");
        errorMessage = "";
        // This is a reference to the shared current user, so the password written below is visible
        // to every screen that reads currentUser.
        setupAccount = SetupAccountActivity.currentUser;

        passwordField = (EditText) view.findViewById(R.id.etPassword);
        reenterPasswordField = (EditText) view.findViewById(R.id.etReenterPassword);
        descriptionTextView = (TextView) view.findViewById(R.id.firstTimeSetupDescriptionTextView);
        nextButton = (Button) view.findViewById(R.id.btNext);
        emailHelpTextView = (TextView) view.findViewById(R.id.tvEmailHelp);

        nextButton.setOnClickListener(this);
        emailHelpTextView.setOnClickListener(this);

        List<Company> programCompanies;

        // The description is hidden for every dependant, whatever the program.
        if (setupAccount.dependant) {
            descriptionTextView.setVisibility(View.GONE);
        }
        // For program id 6, the description is also hidden when a program company code matches. A
        // non-dependant is matched on their own companyCode, and a dependant on their benefit's
        // company code when a benefit exists. Because && binds tighter than ||, the condition
        // groups as (not dependant and code matches) or (dependant and benefit present and code
        // matches).
        if (setupAccount.program != null && setupAccount.program.programId == 6) {
            programCompanies = CompanyCollection.getInstance().getProgramCompanies();
            for (Company company : programCompanies) {
                if (!setupAccount.dependant && company.getCompanyCode().equals(setupAccount.companyCode) || setupAccount.dependant && (setupAccount.benefit != null && company.getCompanyCode().equals(setupAccount.benefit.getCompanyCode()))) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }

        }
        return view;
    }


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
        // The dialog is dismissed before the view goes away. The field is then cleared so a later
        // showProgress builds a new dialog.
        hideProgress();
        progressDialog = null;
        super.onDestroyView();
    }




    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvEmailHelp:
                // This check reads setupAccount, the same account both email paths below use.
                UserAccount user = setupAccount;
                // The same company match as in onCreateView applies here. The first match opens
                // the contact details activity and returns, skipping both email paths.
                if (user.program != null && user.program.programId == 6) {
                    List<Company> companies = CompanyCollection.getInstance().getProgramCompanies();
                    for (Company item : companies) {
                        if (!user.dependant && item.getCompanyCode().equals(user.companyCode) || user.dependant && (user.benefit != null && item.getCompanyCode().equals(user.benefit.getCompanyCode()))) {
                            Intent i2 = new Intent(getActivity(), ContactUsAvivaNTUDetailsActivity.class);
                            startActivity(i2);
                            return;
                        }

                    }
                }
                // A complete profile opens a chooser over the email intent built with the saved
                // errorMessage. If no app can handle it, ActivityNotFoundException leads to an
                // error dialog.
                if (setupAccount.isProfileComplete()) {
                    try {
                        startActivity(Intent.createChooser(EnquiryEmailHelper.createAccountSetupIntentNoContactNo(setupAccount, errorMessage), "Email with:"));
                    } catch (ActivityNotFoundException ex) {
                        ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                        // If newInstance returns null, no dialog is shown and the tap has no
                        // visible effect.
                        if (errorDialog == null) {
                            break;
                        }
                        errorDialog.show(getActivity().getSupportFragmentManager(), "FirstTimeSetupNewFlowFragment");
                        break;
                    }
                } else {
                    // An incomplete profile goes to a form screen instead, which receives the
                    // account and the last error text as extras.
                    Intent i = new Intent(getActivity(), EmailFormActivity.class);
                    i.putExtra("account", setupAccount);
                    i.putExtra("enquiry", errorMessage);
                    startActivity(i);
                    break;
                }
                break;
            case R.id.btNext:

                // The keyboard is closed using the tapped button's window token before any dialog
                // or navigation.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (validatePasswordInputs()) {
                    // The encrypted value is stored on the shared account before the request is
                    // sent and stays there even if the request fails. The same encrypted string is
                    // sent as "password".
                    setupAccount.password = MHCEncrypter.encrypt(passwordField.getText().toString());
                    JSONObject params = new JSONObject();
                    try {
                        params.put("password", setupAccount.password);
                    } catch (JSONException e) {
                        // A JSONException is only printed, and setPassword is still called with
                        // whatever params holds.
                        e.printStackTrace();
                    }
                    setupAccount.setPassword(params, new ResultCallback() {
                        @Override
                        public void onStart() {
                            showProgress();
                        }

                        @Override
                        public void onResult(Object result, ErrorInfo error) {
                            // Hiding the progress dialog and all result handling are skipped when
                            // isAdded() is false.
                            if (isAdded()) {
                                hideProgress();
                                if (error != null) {
                                    // The server text is shown and also saved as "<title> :
                                    // <message>". With the title set in onCreateView and a message
                                    // "Invalid", this becomes "Password Setup : Invalid".
                                    String message = error.messages.get("Message");
                                    ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(message);
                                    if (errorDialog != null) {
                                        errorDialog.show(getActivity().getSupportFragmentManager(), "FirstTimeSetupNewFlowFragment");
                                    }
                                    errorMessage = getActivity().getTitle() + " : " + message;
                                } else {
                                    // On success the flow moves on to CompleteFragment under the
                                    // tag "CompleteFragment". commitAllowingStateLoss lets the
                                    // commit go through even if the result arrives after the
                                    // activity has saved its state.
                                    final androidx.fragment.app.Fragment fragment = new CompleteFragment();
                                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.replace(R.id.fragmentLayout, fragment, "CompleteFragment");
                                    transaction.addToBackStack(null);
                                    transaction.commitAllowingStateLoss();
                                }
                            }

                        }
                    });

                }

        }
    }
}
