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
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.EnquiryEmailHelper;

/**
 * Help screen for a disabled account. Tapping the help text opens one path: a contact page for
 * matching program 6 companies, an email chooser when the account has an email, or an in-app email
 * form.
 */
public class AccountDisabledEclaimFragment extends d_2 implements
		View.OnClickListener {

	private UserAccount account;
	private String enquiryMessage;

	private TextView emailHelpText;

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

		View view = inflater.inflate(R.layout.fragment_account_disabled_eclaim,
				container, false);

		// Read once per view creation. Both email paths use this same text as the enquiry body.
		enquiryMessage = E().getString(
				R.string.account_disabled_warning_message);
		account = UserAccount.getInstance();
		emailHelpText = (TextView) view.findViewById(R.id.emailHelpTextView);
		emailHelpText.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.emailHelpTextView:

			// This local hides the field. The company check reads the singleton here, while the
			// email paths below use the field set in i0.
			UserAccount account = UserAccount.getInstance();

			// Companies of program 6 have their own contact page
			if (account.program != null
					&& account.program.programId == 6) {
				for (Company company : CompanyCollection.getInstance()
						.getAvivaCompanies()) {
					// A principal matches on its own company code. A dependant matches on its
					// principal's code and never matches when no principal is set.
					if ((!account.isDependant && company.getCompanyCode().equals(
							account.companyCode))
							|| (account.isDependant && account.principal != null && company
									.getCompanyCode().equals(
											account.principal.getCompanyCode()))) {
						Intent intent = new Intent(i(),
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

					Intent emailIntent = EnquiryEmailHelper.createAccountSetupIntent(
							this.account, this.enquiryMessage);
					Intent intent = Intent.createChooser(emailIntent,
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

				Intent intent = new Intent(i(),
						EmailFormActivity.class);
				intent.putExtra("account", this.account);
				intent.putExtra("enquiry", this.enquiryMessage);
				q1(intent);

			}

			break;

		}
	}

}
