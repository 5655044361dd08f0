/*
 * Shows the disabled-account screen and sends its single help link to one of three contact routes.
 * onCreateView inflates the layout, loads the warning text and binds the UserAccount singleton, so
 * it must run before onClick, which reads those fields. A tap first checks whether a program 6
 * account, or for a dependant its principal, belongs to a company in the CompanyCollection list,
 * and if so opens the contact-details activity. Otherwise it sends a prefilled email through a
 * chooser when the account has an email, or opens the email form when it does not. The analytics
 * session opens in onStart and closes in onStop.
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
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.EnquiryEmailHelper;

public class AccountDisabledEclaimFragment extends Fragment implements
		View.OnClickListener {

	private UserAccount account;
	private String enquiryMessage;

	private TextView emailHelpText;

	@Override
	public void onStart() {
		super.onStart();
		// The session opened here is paired with onEndSession in onStop, so each visible period of
		// the fragment counts as one session.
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

		View view = inflater.inflate(R.layout.fragment_account_disabled_eclaim,
				container, false);

		enquiryMessage = getResources().getString(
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
			// email paths below use the field set in onCreateView.
			UserAccount account = UserAccount.getInstance();

			// Companies of program 6 have their own contact page
			if (account.program != null
					&& account.program.programId == 6) {
				for (Company company : CompanyCollection.getInstance()
						.getAvivaCompanies()) {
					// A principal matches on its own company code and a dependant on its
					// principal's code; a dependant with no principal never matches and falls
					// through to the email routes.
					if ((!account.dependant && company.getCompanyCode().equals(
							account.companyCode))
							|| (account.dependant && account.principal != null && company
									.getCompanyCode().equals(
											account.principal.getCompanyCode()))) {
						Intent intent = new Intent(getActivity(),
								ContactUsAvivaNTUDetailsActivity.class);
						startActivity(intent);
						// Returning here skips the email routes, so one tap opens at most one
						// screen even when several companies in the list share the code.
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

					startActivity(intent);

				} catch (ActivityNotFoundException anfe) {

					ErrorDialogFragment errorDialog = ErrorDialogFragment
							.newInstance("Mail application is not found. Please install and try again.");
					if (errorDialog != null)
						errorDialog.show(getActivity().getSupportFragmentManager(),
								"SetPasswordFragment");

				}

			} else {

				FlurryAgent.logEvent("SetPasswordFragment_EmailHelpRequestFormAction");

				Intent intent = new Intent(getActivity(),
						EmailFormActivity.class);
				intent.putExtra("account", this.account);
				intent.putExtra("enquiry", this.enquiryMessage);
				startActivity(intent);

			}

			break;

		}
	}

}
