/*
 * Verifies a returning user by date of birth before finishing account setup. The date field opens
 * a Holo-styled date picker on click or focus and fills in the chosen date as dd/MM/yyyy. Verify
 * compares that text with the stored birthDate in the same format, then marks the account logged
 * in, saves it, broadcasts the change and closes the activity. A failed match records an enquiry
 * text that the email-help link passes on. The fragment is its own click and focus listener and
 * routes events by view id.
 */
package app.ecard;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.ContactUsAvivaNTUDetailsActivity;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.InsuranceProgram;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DatePickerDialogFix;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.EnquiryEmailHelper;

import java.util.Calendar;

public class WelcomeBackFragment extends androidx.fragment.app.Fragment implements View.OnFocusChangeListener, View.OnClickListener {
    /**
     * Holds the last picked date, so the picker reopens on it. It starts at the current date and
     * time.
     */
    private Calendar calendar = Calendar.getInstance();
    private UserAccount account;
    private EditText dateOfBirthField;
    private Button verifyButton;
    private Button setupAgainButton;
    private TextView emailHelpView;
    /**
     * Text handed to the help email. It is empty until a date mismatch writes a message prefixed
     * with the screen title.
     */
    private String enquiry;

    private boolean validateDateOfBirth() {
        // One builder serves both failure alerts. Each alert sets its own message before create.
        AlertDialog.Builder builderDOB = new AlertDialog.Builder(getActivity());
        builderDOB.setTitle("Oops.. Unable to proceed")
                .setIcon(R.drawable.ic_alert_red)
                .setCancelable(false)
                .setPositiveButton("Okay", null);

        // An empty field stops here with its own message, before any date comparison.
        if (dateOfBirthField.getText().toString().trim().equals("")) {
            AlertDialog alertDOB = builderDOB.setMessage("Please select your date of birth.").create();

            alertDOB.show();

            return false;
        }

        // Compares the two dates as formatted strings, so 05/03/1990 matches only a birthDate that
        // also formats to 05/03/1990. It checks the singleton from UserAccount.getInstance(), not
        // the account field.
        if (!dateOfBirthField.getText().toString().equals(DateUtils.formatDate(UserAccount.getInstance().birthDate, "dd/MM/yyyy"))) {
            AlertDialog alertDOB = builderDOB.setMessage("The selected date of birth does not match with our records.").create();

            alertDOB.show();

            // Set only on a mismatch, using the title set in onCreateView. For example: "Welcome
            // back! : The selected date of birth does not match with our records."
            enquiry = getActivity().getTitle()+" : The selected date of birth does not match with our records.";

            return false;
        }

        return true;
    }

    private void broadcastAccountChange() {
        // broadcast to notify change in account information
        Intent intentReload = new Intent("accountChange");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentReload);

        // broadcast to subscribe to the notification channel
        Intent intentBroadcast = new Intent("NOTIFICATION_SUBCRIBE_TO_CHANNEL");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentBroadcast);
    }

    private void showDatePicker(View view) {
        FlurryAgent.logEvent("WelcomeBackFragment_DateOfBirthAction");

        // hide keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard first, because focusing the EditText would otherwise bring it up
        // over the picker.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // prepare context for date picker dialog
        Context dialogContext = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog);

        // prepare date picker dialog
        DatePickerDialog datePickerDialog = new DatePickerDialogFix(dialogContext, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                FlurryAgent.logEvent("WelcomeBackFragment_SetDateOfBirthAction");

                // monthOfYear is zero-based, as Calendar expects, so it is passed through
                // unchanged. The field keeps the pick, so the next opening starts from it.
                calendar.set(year, monthOfYear, dayOfMonth);

                // update date of birth
                dateOfBirthField.setText(DateUtils.formatDate(calendar.getTime(), "dd/MM/yyyy"));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // This local calendar shadows the field, so the stored pick is untouched. It sets the
            // earliest selectable date to 1 January 1900 at midnight.
            Calendar calendar = Calendar.getInstance();
            calendar.set(1900, Calendar.JANUARY, 01, 0, 0, 0);

            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        }

        // show date picker dialog
        datePickerDialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("WelcomeBackFragment");
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_back, container, false);

        getActivity().setTitle("Welcome back!");

        account = SetupAccountActivity.currentUser;

        dateOfBirthField = (EditText) view.findViewById(R.id.etDateOfBirth);
        verifyButton = (Button) view.findViewById(R.id.btVerify);
        setupAgainButton = (Button) view.findViewById(R.id.btSetupAccountAgain);
        emailHelpView = (TextView) view.findViewById(R.id.tvEmailHelp);

        // Both listeners open the picker. Focus covers the first tap into the field, and click
        // covers later taps while the field already has focus.
        dateOfBirthField.setOnFocusChangeListener(this);
        dateOfBirthField.setOnClickListener(this);

        verifyButton.setOnClickListener(this);
        setupAgainButton.setOnClickListener(this);
        emailHelpView.setOnClickListener(this);

        // Reset on every view creation, so an enquiry from an earlier view is not carried over.
        enquiry = "";

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.etDateOfBirth:
                showDatePicker(v);
                break;
            case R.id.btVerify:
                FlurryAgent.logEvent("WelcomeBackFragment_VerifyAction");

                // Nothing is saved until the user confirms the success dialog.
                if (validateDateOfBirth()) {
                    AlertDialog.Builder builderSuccess = new AlertDialog.Builder(getActivity());
                    AlertDialog alertSuccess = builderSuccess.setIcon(R.drawable.ic_success)
                            .setCancelable(false)
                            .setTitle("Welcome")
                            .setMessage("Setup is complete. You may start using the App.")
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FlurryAgent.logEvent("WelcomeBackFragment_VerifyOkayAction");

                                    // mark as logged in and save the account
                                    UserAccount.getInstance().loggedIn = true;
                                    UserAccount.getInstance().save();

                                    // broadcast to notify account changes
                                    broadcastAccountChange();

                                    // Finishing closes the whole hosting activity, not just this
                                    // fragment.
                                    getActivity().finish();
                                }
                            })
                            .show();
                }
                break;
            case R.id.btSetupAccountAgain:
                FlurryAgent.logEvent("WelcomeBackFragment_SetupAccountAction");

                AccountSetupFragment fragment = new AccountSetupFragment();

                // Replaces this screen with a fresh setup, and the back stack entry lets Back
                // return here.
                androidx.fragment.app.FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
                fm.replace(R.id.fragmentLayout, fragment);

                // add transaction to backstack
                fm.addToBackStack(null);

                fm.commit();
                break;
            case R.id.tvEmailHelp:
                Intent intent;

                // check company with insurance program 6
                UserAccount account = UserAccount.getInstance();
                // This local account is the singleton and shadows the field. The profile and
                // enquiry checks further down use this.account.
                InsuranceProgram program = account.program;

                if (program != null && program.programId == 6) {
                    for (Company company : CompanyCollection.getInstance().getProgramCompanies()) {
                        // Matches the account's own company code, or, for a dependant with a
                        // benefit, the benefit's company code. The first matching company opens
                        // the contact screen and ends the click handling.
                        if ((!account.dependant && company.getCompanyCode().equals(account.companyCode))
                                || (account.dependant && account.benefit != null && company.getCompanyCode().equals(account.benefit.getCompanyCode()))) {

                            // display contact details screen
                            intent = new Intent(getActivity(), ContactUsAvivaNTUDetailsActivity.class);
                            startActivity(intent);

                            return;
                        }
                    }
                }

                // A complete profile goes straight to an email chooser. Otherwise
                // EmailFormActivity receives the account and the enquiry text as extras.
                if (this.account.isProfileComplete()) { // profile is complete
                    FlurryAgent.logEvent("WelcomeBackFragment_EmailHelpRequestAction");

                    try {
                        Intent intent1 = EnquiryEmailHelper.createAccountSetupIntent(this.account, this.enquiry);

                        startActivity(Intent.createChooser(intent1, "Email with:"));
                    } catch (ActivityNotFoundException e) {
                        // Shown when no app can handle the email intent.
                        ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");

                        if(errorDialog != null) {
                            errorDialog.show(getActivity().getSupportFragmentManager(), "WelcomeBackFragment");
                        }
                    }
                } else { // profile is not complete
                    FlurryAgent.logEvent("WelcomeBackFragment_EmailHelpRequestFormAction");

                    intent = new Intent(getActivity(), EmailFormActivity.class);
                    intent.putExtra("account", this.account);
                    intent.putExtra("enquiry", this.enquiry);

                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.etDateOfBirth:
                // Only gaining focus opens the picker. Losing focus does nothing.
                if (hasFocus) {
                    showDatePicker(v);
                }
                break;
            default:
                break;
        }
    }
}
