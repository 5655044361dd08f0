/*
 * Shows the disabled-account screen in the account setup flow and, for accounts not on the new
 * flow, clears the saved login and cached data as soon as the view is created. The reset works on
 * SetupAccountActivity.currentUser, while the help tap uses the UserAccount singleton bound in
 * onCreateView, so both must be set before this fragment is shown. An optional argument swaps in a
 * different disabled message, which then also becomes the body of the help email. The help tap
 * picks one of three routes: the company contact page for matching program 6 accounts, a prefilled
 * email, or the email form.
 */
package app.ecard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.ContactUsAvivaNTUDetailsActivity;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.model.ClinicCollection;
import com.zalratra.android.utility.EnquiryEmailHelper;
import com.zalratra.android.utility.RequestManager;

public class AccountDisabledFragment extends Fragment implements
        View.OnClickListener {

    private UserAccount account;
    private String disabledMessage;

    private TextView emailHelpText;
    private TextView disabledMessageText;

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("SetPasswordFragment");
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account_disabled,
                container, false);
        // The title is set on the host activity rather than on this fragment's view.
        getActivity().setTitle("Need Help?");

        disabledMessage = getResources().getString(
                R.string.account_disabled_warning_message);
        account = UserAccount.getInstance();
        emailHelpText = (TextView) view.findViewById(R.id.emailHelpTextView);
        disabledMessageText = (TextView) view.findViewById(R.id.textView8);

        emailHelpText.setOnClickListener(this);

        final UserAccount currentAccount = SetupAccountActivity.currentUser;

        // Only accounts outside the new flow are reset, and new-flow accounts keep their stored
        // state; currentUser and its program are read without a null check, so both must be set
        // before this view is created.
        if (!currentAccount.program.newFlow) {

            //CLEAR USER ACCOUNT
            currentAccount.loggedIn = true;
            // The password is blanked before saveAndReset, so the stored account keeps the
            // logged-in flag but an empty password.
            currentAccount.password = "";
            currentAccount.saveAndReset();

            //CLEAR COLLECTION CACHE
            ClinicCollection.getInstance();
            ClinicCollection.clearCache();
            RequestManager.clearBitmapCache();

        }
        try {
            // The flag defaults to false, so a missing argument bundle or a missing key keeps the
            // standard warning text. When it is true, both the on-screen text and disabledMessage
            // change, so the help email and the email form carry the same text the user sees.
            if (getArguments() != null && Boolean.valueOf(getArguments().getBoolean("showAvivaNTUDisabledMessage", false))) {
                disabledMessageText.setText("Your account is disabled. Please call us at (65) 5555 0100 or tap on the \"Need help?\" below.");
                disabledMessage = "Your account is disabled. Please call us at (65) 5555 0100 or tap on the \"Need help?\" below.";
            }
        } catch (Exception ex) {
            // Any exception while reading the arguments is only printed, leaving the standard
            // message in place.
            ex.printStackTrace();
        }

        return view;
    }

    @Override
    public void onClick(View v) {

        Intent intent;
        switch (v.getId()) {


            case R.id.emailHelpTextView :

                // The company check below reads this fresh singleton, while the email branches go
                // through this to the field bound in onCreateView.
                UserAccount account = UserAccount.getInstance();

                // Companies of program 6 have their own contact page
                if (account.program != null
                        && account.program.programId == 6) {
                    for (Company company : CompanyCollection.getInstance()
                            .getAvivaCompanies()) {
                        // A dependant is matched through its principal's company code, and a
                        // dependant without a principal is never matched.
                        if ((!account.dependant && company.getCompanyCode().equals(
                                account.companyCode))
                                || (account.dependant && account.principal != null && company
                                .getCompanyCode().equals(
                                        account.principal.getCompanyCode()))) {
                            intent = new Intent(getActivity(),
                                    ContactUsAvivaNTUDetailsActivity.class);
                            startActivity(intent);
                            return;
                        }
                    }

                }

                // hasEmail picks between a prefilled email sent through a chooser and
                // EmailFormActivity, which receives the account and the disabled message as
                // extras.
                if (this.account.hasEmail()) {

                    FlurryAgent.logEvent("SetPasswordFragment_EmailHelpRequestAction");

                    try {

                        Intent emailIntent = EnquiryEmailHelper.createAccountSetupIntent(
                                this.account, this.disabledMessage);
                        intent = Intent.createChooser(emailIntent,
                                "Email with:");

                        startActivity(intent);

                    } catch (ActivityNotFoundException anfe) {

                        ErrorDialogFragment errorDialog = ErrorDialogFragment
                                .newInstance("Mail application is not found. Please install and try again.");
                        // The error dialog is shown only when newInstance returns one.
                        if (errorDialog != null)
                            errorDialog.show(getActivity().getSupportFragmentManager(),
                                    "SetPasswordFragment");

                    }

                } else {

                    FlurryAgent.logEvent("SetPasswordFragment_EmailHelpRequestFormAction");

                    intent = new Intent(getActivity(),
                            EmailFormActivity.class);
                    intent.putExtra("account", this.account);
                    intent.putExtra("enquiry", this.disabledMessage);
                    startActivity(intent);

                }

                break;

        }

    }

}
