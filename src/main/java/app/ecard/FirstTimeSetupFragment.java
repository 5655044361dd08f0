/*
 * Has the user choose a password and an email, checks them, and sends them through
 * addLoginAgreement, showing CompleteFragment on success. Building the view also marks the shared
 * current user as logged in with an empty password, saves it, and clears the clinic cache. The
 * email-help link opens a contact screen for matching program accounts, a mail chooser when the
 * profile is complete, or an email form otherwise. Analytics sessions open in onStart and close in
 * onStop, and events are logged for Next and for each help path.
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

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.ContactUsAvivaNTUDetailsActivity;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.ClinicCollection;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.MHCEncrypter;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.EmailValidator;
import com.zalratra.android.utility.EnquiryEmailHelper;

import java.util.HashMap;
import java.util.List;

public class FirstTimeSetupFragment extends androidx.fragment.app.Fragment implements View.OnClickListener
{
	private EditText etPassword;
	private EditText etReenterPassword;
	private EditText etEmail;
	private Button btNext;
	private ProgressDialog progressDialog;
	/**
	 * Reset to empty each time the view is built, and set to "title : message" after a failed
	 * submit so the help paths can pass it on.
	 */
	private String enquiry;
	private TextView tvEmailHelp;
	/**
	 * Assigned in onCreateView rather than onCreate, so it stays null until the view has been
	 * built.
	 */
	private UserAccount account;

	/**
	 * The session opened here is closed in onStop. Each start also logs a screen event.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(getActivity());
		FlurryAgent.logEvent("FirstTimeSetupFragment");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}

	public FirstTimeSetupFragment()
	{
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_first_time_setup, container,
				false);
		getActivity().setTitle("First Time Setup");

		enquiry = "";
		account = SetupAccountActivity.currentUser;

		etPassword = (EditText)rootView.findViewById(R.id.etPassword);
		etReenterPassword = (EditText)rootView.findViewById(R.id.etReenterPassword);
		etEmail = (EditText)rootView.findViewById(R.id.etEmail);
		btNext = (Button)rootView.findViewById(R.id.btNext);
		tvEmailHelp = (TextView)rootView.findViewById(R.id.tvEmailHelp);

		btNext.setOnClickListener(this);
		tvEmailHelp.setOnClickListener(this);

       // This local shadows the field: the email prefill reads UserAccount.getInstance() and
       // applies only when cl2Account is set.
       UserAccount account = UserAccount.getInstance();
       if(account.cl2Account)
       {
           etEmail.setText(account.email);
       }

       // Runs every time the view is created: the shared user is marked logged in, its password is
       // blanked, and saveAndReset is called.
       UserAccount currentUser = SetupAccountActivity.currentUser;
       currentUser.loggedIn = true;
       currentUser.password = "";
       currentUser.saveAndReset();

       // getInstance is called and its result discarded before the static clearCache runs.
       ClinicCollection.getInstance();
       ClinicCollection.clearCache();

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Dismisses any progress dialog still open when onDestroy runs.
		hideProgress();
	}

	@Override
	public void onClick(View v)
	{
		// Handle all click events here instead of in listener
		switch(v.getId())
		{
			case R.id.btNext:
				FlurryAgent.logEvent("FirstTimeSetupFragment_NextAction");
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				if(validateInput())
				{
					submitPassword();
				}
				break;

			case R.id.tvEmailHelp:
            	// Here the program check reads UserAccount.getInstance(), while the email paths
            	// below use this.account.
            	UserAccount account = UserAccount.getInstance();
            	
                // Program id 6 accounts go to the contact-details screen and stop when a listed
                // company's code matches. That code is the account's own for a main member, or the
                // benefit's for a dependant with a non-null benefit.
                if(account.program != null && account.program.programId == 6) {
                	List<Company> avivaCompanies = CompanyCollection.getInstance().getAvivaCompanies();
                	
                	for(Company company : avivaCompanies) {
                		if((account.dependant == false && company.getCompanyCode().equals(account.companyCode)) ||
                				(account.dependant == true && account.benefit != null && company.getCompanyCode().equals(account.benefit.getCompanyCode()))) {
                			Intent intent = new Intent(getActivity(), ContactUsAvivaNTUDetailsActivity.class);
                			startActivity(intent);
                			return;
                		}
                	}
                }
                
				// No form values are copied into the account before this check, so it sees the
				// account as it already stands.
				if(this.account.isProfileComplete())
				{
					FlurryAgent.logEvent("FirstTimeSetupFragment_EmailHelpRequestAction");
					Intent intent;
					try
					{
						intent = Intent.createChooser(
								EnquiryEmailHelper.createAccountSetupIntent(this.account,
										enquiry), "Email with:");
						startActivity(intent);
					}
					catch(ActivityNotFoundException ex)
					{
						ErrorDialogFragment errorFrag = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
						if(errorFrag != null)
						{
							errorFrag.show(getActivity().getSupportFragmentManager(), "FirstTimeSetupFragment");
						}
					}
				}
				else
				{
					FlurryAgent.logEvent("FirstTimeSetupFragment_EmailHelpRequestFormAction");
					Intent intent = new Intent(getActivity(), EmailFormActivity.class);

					intent.putExtra("account", this.account);
					intent.putExtra("enquiry", enquiry);

					startActivity(intent);
				}
		}
	}

	/**
	 * Stops at the first failing check, showing its alert and returning false. The emptiness and
	 * strength checks use trimmed text but the match uses untrimmed text, so "Abcdefg1 " typed
	 * twice passes all three.
	 */
	private boolean validateInput()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("Oops.. Unable to proceed")
				.setIcon(R.drawable.ic_alert_red)
				.setCancelable(false)
				.setPositiveButton("Okay", null);

		if(etPassword.getText()
				.toString()
				.trim()
				.equals(""))
		{
			AlertDialog alert = builder.setMessage("Please enter New Password.")
					.create();
			alert.show();
			return false;
		}
		else if(etReenterPassword.getText()
				.toString()
				.trim()
				.equals(""))
		{
			AlertDialog alert = builder.setMessage("Please Re-enter New Password.")
					.create();
			alert.show();
			return false;
		}
		else if(!etPassword.getText()
				.toString()
				.equals(etReenterPassword.getText()
						.toString()))
		{
			AlertDialog alert = builder.setMessage("Your passwords do not match. Please enter them again.")
					.create();
			alert.show();
			return false;
		}
		else if(!isStrongPassword(etPassword.getText()
				.toString()
				.trim()))
		{
			AlertDialog alert = builder.setMessage("Please ensure your password contains at least 8 characters, 1 upper-case letter and 1 digit.")
					.create();
			alert.show();
			return false;
		}
		else if(etEmail.getText()
				.toString()
				.trim()
				.equals(""))
		{
			AlertDialog alert = builder.setMessage("Please enter Email.")
					.create();
			alert.show();
			return false;
		}
		else if(!EmailValidator.isValid(etEmail.getText()
				.toString()
				.trim()))
		{
			AlertDialog alert = builder.setMessage("Your Email is invalid. Please enter again.")
					.create();
			alert.show();
			return false;
		}

		return true;
	}

	/**
	 * Sends the trimmed email as "e" and the untrimmed password as "p", as the form was validated
	 * above.
	 */
	private void submitPassword()
	{
		final HashMap<String, String> formData = new HashMap<String, String>();

		formData.clear();
		formData.put("e", etEmail.getText()
				.toString()
				.trim());
		formData.put("p", etPassword.getText()
				.toString());
		
		account.password = MHCEncrypter.encrypt(DateUtils.formatDate(account.birthDate,"dd/MM/yyyy"));
		account.addLoginAgreement(formData, new ResultCallback()
		{
			@Override
			public void onStart()
			{
				showProgress();
			}

			@Override
			public void onResult(Object object, ErrorInfo errorInfo)
			{
				// A detached fragment has no activity to show results on, so only the progress
				// dialog is dismissed.
				if(getActivity() == null)
				{
					hideProgress();
					return;
				}
				// Both branches dismiss the progress dialog after showing the error or starting
				// the move to CompleteFragment.
				if(errorInfo != null)
				{
					String errMsg = errorInfo.messages.get("Message");
					ErrorDialogFragment errorFrag = ErrorDialogFragment.newInstance(errMsg);
					if(errorFrag != null)
					{
						errorFrag.show(getActivity().getSupportFragmentManager(), "FirstTimeSetupFragment");
					}
					enquiry = getActivity().getTitle() + " : " + errMsg;

					hideProgress();
				}
				else
				{
					CompleteFragment frag = new CompleteFragment();
					androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.fragmentLayout, frag, "CompleteFragment");
					transaction.addToBackStack(null);
					transaction.commitAllowingStateLoss();

					hideProgress();
				}
			}
		});
	}

	private void showProgress()
	{
		if(progressDialog == null)
		{
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Loading..");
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
	 * hasUpperCase is true when lowercasing changes the string, so any character that has a
	 * lowercase form counts. For example, "Abcdefg1" is true: 8 long, "A" lowers, and a digit is
	 * found. "abcdefg1" fails the case check and "Abcdefgh" fails the digit check.
	 */
	private Boolean isStrongPassword(String pass)
	{
		Boolean hasUpperCase = !pass.equals(pass.toLowerCase());
		Boolean is8charactersLong = pass.length() >= 8;
		Boolean hasDigit = false;

		// Check digit
		for(int i = 0; i < pass.length(); i++)
		{
			if(Character.isDigit(pass.charAt(i)))
			{
				hasDigit = true;
				break;
			}
		}
		return is8charactersLong && hasUpperCase && hasDigit;
	}
}
