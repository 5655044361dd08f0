package app.ecard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import c.j.a.d_2;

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

/**
 * Disabled-account screen. For programs not on the new flow, it also resets the stored account and
 * caches when the view is created.
 */
public class AccountDisabledFragment extends d_2 implements
        View.OnClickListener {

    private UserAccount account;
    private String disabledMessage;

    private TextView emailHelpText;
    private TextView disabledMessageText;

    @Override
    public void A0() {
        super.A0();
        FlurryAgent.onStartSession(i());
        FlurryAgent.logEvent("SetPasswordFragment");
    }

    @Override
    public void B0() {
        super.B0();
        FlurryAgent.onEndSession(i());
    }

    @Override
    public void e0(Bundle savedInstanceState) {
        super.e0(savedInstanceState);
    }

    @Override
    public View i0(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account_disabled,
                container, false);
        i().setTitle("Need Help?");

        disabledMessage = E().getString(
                R.string.account_disabled_warning_message);
        account = UserAccount.getInstance();
        emailHelpText = (TextView) view.findViewById(R.id.emailHelpTextView);
        disabledMessageText = (TextView) view.findViewById(R.id.textView8);

        emailHelpText.setOnClickListener(this);

        // Reads the account being set up; its program must be non-null. The help actions use the
        // saved singleton instead.
        final UserAccount currentAccount = SetupAccountActivity.currentUser;

        // Programs on the new flow keep their saved account and caches untouched.
        if (!currentAccount.program.newFlow) {

            //CLEAR USER ACCOUNT
            currentAccount.loggedIn = true;
            currentAccount.password = "";
            currentAccount.saveAndReset();

            //CLEAR COLLECTION CACHE
            ClinicCollection.getInstance();
            ClinicCollection.clearCache();
            RequestManager.clearBitmapCache();

        }
        try {
            // The flag replaces both the on-screen text and the email body with the same message.
            // With no arguments or no flag, the string resource stays.
            if (p() != null && Boolean.valueOf(p().getBoolean("showAvivaNTUDisabledMessage", false))) {
                disabledMessageText.setText("Your account is disabled. Please call us at (65) 5555 0100 or tap on the \"Need help?\" below.");
                disabledMessage = "Your account is disabled. Please call us at (65) 5555 0100 or tap on the \"Need help?\" below.";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    @Override
    public void onClick(View v) {

        Intent intent;
        switch (v.getId()) {


            case R.id.emailHelpTextView :

                UserAccount account = UserAccount.getInstance();

                // Companies of program 6 have their own contact page
                if (account.program != null
                        && account.program.programId == 6) {
                    // A principal matches on its own company code. A dependant matches on its
                    // principal's code and never matches without a principal.
                    for (Company company : CompanyCollection.getInstance()
                            .getAvivaCompanies()) {
                        if ((!account.isDependant && company.getCompanyCode().equals(
                                account.companyCode))
                                || (account.isDependant && account.principal != null && company
                                .getCompanyCode().equals(
                                        account.principal.getCompanyCode()))) {
                            intent = new Intent(i(),
                                    ContactUsAvivaNTUDetailsActivity.class);
                            q1(intent);
                            // Returning here stops the email paths from also opening.
                            return;
                        }
                    }

                }

                if (this.account.hasEmail()) {

                    FlurryAgent.logEvent("SetPasswordFragment_EmailHelpRequestAction");

                    try {

                        // The body is the disabled message shown on screen, either the resource or
                        // the override.
                        Intent emailIntent = EnquiryEmailHelper.createAccountSetupIntent(
                                this.account, this.disabledMessage);
                        intent = Intent.createChooser(emailIntent,
                                "Email with:");

                        q1(intent);

                    } catch (ActivityNotFoundException anfe) {

                        ErrorDialogFragment errorDialog = ErrorDialogFragment
                                .newInstance("Mail application is not found. Please install and try again.");
                        if (errorDialog != null)
                            errorDialog.C1(i().y(),
                                    "SetPasswordFragment");

                    }

                } else {

                    FlurryAgent.logEvent("SetPasswordFragment_EmailHelpRequestFormAction");

                    intent = new Intent(i(),
                            EmailFormActivity.class);
                    intent.putExtra("account", this.account);
                    intent.putExtra("enquiry", this.disabledMessage);
                    q1(intent);

                }

                break;

        }

    }

}
