/*
 * Asks the user for a password, encrypts it and stores it on the shared UserAccount. In the new
 * flow it then logs in with email, program and dependant details; otherwise it fetches the login
 * agreement. Both requests end in handleResponse, which shows server errors and stops disabled
 * accounts. On success it broadcasts "setPasswordCompleted" locally and saves the account. The
 * reset link either opens a separate screen (new flow) or confirms and calls resetPasswordByNric,
 * and the email-help link opens a contact screen or composes an enquiry carrying the last error
 * text.
 */
package app.ecard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.ContactUsAvivaNTUDetailsActivity;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.ForgotPasswordActivity;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.InsuranceProgram;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.EnquiryEmailHelper;
import com.zalratra.android.utility.MHCEncrypter;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPasswordFragment extends androidx.fragment.app.Fragment implements View.OnClickListener {

	/**
	 * Text of the most recent server error (prefixed with the activity title) or the
	 * disabled-account warning. It is sent with email-help requests and reset to empty each time
	 * the view is created.
	 */
	private String lastMessage;
	/**
	 * Shared singleton fetched in onCreateView; click handlers and request callbacks read and
	 * update it.
	 */
	private UserAccount account;
	
	/**
	 * Created on first use in showProgress and reused; dismissed when a result is handled and in
	 * onDestroy.
	 */
	private ProgressDialog progressDialog;
	
	private EditText passwordField;
	private Button submitButton;
	private TextView resetPasswordText, emailHelpText;
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Each analytics session opened here is closed in onStop, and the events logged in the
		// click handlers fall between the two.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_set_password_eclaims, container, false);
		
		lastMessage = "";
		
		account = UserAccount.getInstance();
		
		passwordField = (EditText) view.findViewById(R.id.passwordEditText);
		submitButton = (Button) view.findViewById(R.id.submitButton);
		resetPasswordText = (TextView) view.findViewById(R.id.resetPasswordTextView);
		emailHelpText = (TextView) view.findViewById(R.id.emailHelpTextView);
		
		submitButton.setOnClickListener(this);
		resetPasswordText.setOnClickListener(this);
		emailHelpText.setOnClickListener(this);
		
		// In the new flow the link reads as forgot password and opens its own screen instead of
		// the confirm-and-reset dialog.
		if (account.program.newFlow) {
			resetPasswordText.setText(R.string.forgot_password);
		}
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Dismisses a progress dialog still showing so it does not outlive the fragment, for
		// example when a result arrived after detaching.
		hideProgress();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.resetPasswordTextView:
				if (account.program.newFlow) {
					Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
					intent.putExtra("account", account);
					startActivity(intent);
				} else {
					new AlertDialog.Builder(getActivity())
						.setTitle("Reset Password")
						.setMessage("Are you sure you want to reset your password?")
						.setCancelable(false)
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								FlurryAgent.logEvent("SetPasswordFragment_ResetPasswordYesAction");
								resetPassword();
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								FlurryAgent.logEvent("SetPasswordFragment_ResetPasswordNoAction");
								dialog.cancel();
							}
						})
						.create().show();
				}
				
				break;
			case R.id.submitButton:
				FlurryAgent.logEvent("SetPasswordFragment_NextAction");
				
				// Dismiss keyboard
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// The token comes from the clicked button, which shares the window with the
				// password field, so the keyboard is hidden whichever view has focus.
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				
				if (validatePassword()) {
					submitPassword();
				}
				
				break;
			case R.id.emailHelpTextView:
				// This local shadows the field but reads the same singleton. The company check
				// below runs only when a program is set and its id is 6.
				UserAccount account = UserAccount.getInstance();
				InsuranceProgram program = account.program;
				if (program != null && program.programId == 6) {
					boolean matchFound = false;
					for (Company company : CompanyCollection.getInstance().getProgramCompanies()) {
						// Dependants are matched on their benefit's company code, and only when a
						// benefit is present; other accounts use their own company code. The first
						// match ends the search.
						if ((!account.dependant && company.getCompanyCode().equals(account.companyCode)) || (account.dependant && account.benefit != null && company.getCompanyCode().equals(account.benefit.getCompanyCode()))) {
							matchFound = true;
							break;
						}
					}

					Intent intent;
					if (matchFound) {
						intent = new Intent(getActivity(), ContactUsAvivaNTUDetailsActivity.class);
						startActivity(intent);
						// Returning skips the email-help path below entirely.
						return;
					}
				}
				
				// With a complete profile, the enquiry intent is built directly and handed to a
				// chooser. Otherwise a form screen receives the account and lastMessage as extras.
				if (this.account.isProfileComplete()) {
					FlurryAgent.logEvent("SetPasswordFragment_EmailHelpRequestAction");
					// Send "quick" email with enquiry and account details
					try {
						Intent intent = Intent.createChooser(EnquiryEmailHelper.createAccountSetupIntent(this.account, lastMessage), "Email with:");
						startActivity(intent);
					} catch (ActivityNotFoundException exception) {
						ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
						
						if (dialogFragment != null) {
							dialogFragment.show(getActivity().getSupportFragmentManager(), "SetPasswordFragment");
						}
					}
				} else {
					FlurryAgent.logEvent("SetPasswordFragment_EmailHelpRequestFormAction");
					Intent intent = new Intent(getActivity(), EmailFormActivity.class);
					intent.putExtra("account", this.account);
					intent.putExtra("enquiry", this.lastMessage);
					startActivity(intent);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Hide progress dialog
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Starts the password reset request process
	 */
	private void resetPassword() {
		// onStart shows the progress dialog before the request runs, and onResult is expected to
		// dismiss it.
		account.resetPasswordByNric(new ResultCallback() {
			
			@Override
			public void onStart() {
				showProgress();
			}
			
			@Override
			public void onResult(Object data, ErrorInfo errorInfo) {
				// Results are ignored unless isAdded() is true.
				if (isAdded()) {
					// On error, the server's "Message" entry is shown in a dialog and stored,
					// prefixed with the activity title, as lastMessage for later help emails.
					if (errorInfo != null) {
						String message = errorInfo.messages.get("Message");
						ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance(message);
						
						if (dialogFragment != null) {
							dialogFragment.show(getActivity().getSupportFragmentManager(), "SetPasswordFragment");
						}
						
						String flurryMessage = getActivity().getTitle() + " : " + message;
						
						lastMessage = flurryMessage;
						hideProgress();
						return;
					}
										
					// The success text appends the returned data as text, or nothing when it is
					// null.
					AlertDialog.Builder resetPasswordSuccessDialog = new AlertDialog.Builder(getActivity())
						.setIcon(R.drawable.ic_success)
						.setCancelable(false)
						.setTitle("Reset Password Successful")
						.setMessage("A new password has been sent to your email " + (data == null ? "" : data))
						.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
					
					resetPasswordSuccessDialog.show();
					hideProgress();
				}
			}
		});
	}
	
	/**
	 * Call the progress dialog
	 */
	private void showProgress() {
		// Built once and reused, so repeated submits show the same dialog instead of stacking new
		// ones.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Loading..");
		}
		
		progressDialog.show();
	}
	
	/**
	 * Validate the password entered in the password field
	 *
	 * @return true, if is password valid
	 */
	private boolean validatePassword() {
		// The builder is prepared up front but shown only when validation fails.
		AlertDialog.Builder validateDialog = new AlertDialog.Builder(getActivity())
									.setTitle("Oops.. Unable to proceed")
									.setIcon(R.drawable.ic_alert_red)
									.setCancelable(false)
									.setPositiveButton("Okay", null);
		
		boolean valid = true;
		String message = "";
		
		// Password
		if (passwordField.getText().toString().isEmpty()) {
			valid = false;
			message = "Please enter your password.";
		}
		
		if (valid) {
			return true;
		}
		
		validateDialog.setMessage(message).create().show();
		return false;
	}
	
	/**
	 * Submit user entered password and login
	 */
	private void submitPassword() {
		String rawPassword = passwordField.getText().toString();
		// Only the encrypted form is stored on the account and sent with the request.
		String password = MHCEncrypter.encrypt(rawPassword);
		
		account.password = password;
		
		if (account.program.newFlow) {
			JSONObject params = new JSONObject();

			// A JSONException from put is only printed, so the login call still goes ahead with
			// whichever keys were added before it.
			try {
				params.put("email", account.email);
				params.put("programId", account.program.programId);
				params.put("isDependant", account.dependant);
				params.put("password", account.password);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			account.login(params, new ResultCallback() {

				@Override
				public void onStart() {
					showProgress();
				}

				@Override
				public void onResult(Object data, ErrorInfo errorInfo) {
					handleResponse(data, errorInfo);
				}
			});
		} else {
			// The old flow passes null parameters and relies on the account state, including the
			// password just stored.
			account.fetchLoginAgreement(null, new ResultCallback() {

				@Override
				public void onStart() {
					showProgress();
				}

				@Override
				public void onResult(Object data, ErrorInfo errorInfo) {
					handleResponse(data, errorInfo);
				}

			});
		}
	}
	
	/**
	 * Deals with the server response
	 *
	 * @param data	response object
	 * @param errorInfo	error info
	 */
	private void handleResponse(Object data, ErrorInfo errorInfo) {
		// When the fragment is no longer attached, the result is dropped, including the progress
		// dismissal, which onDestroy then covers.
		if (isAdded()) {
			if (errorInfo != null) {
				String message = errorInfo.messages.get("Message");
				ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance(message);
				
				if (dialogFragment != null) {
					dialogFragment.show(getActivity().getSupportFragmentManager(), "SetPasswordFragment");
				}
				
				String flurryMessage = getActivity().getTitle() + " : " + message;
				
				lastMessage = flurryMessage;
				hideProgress();
				return;
			}
			
			// A loginEnabled value of "N" counts as disabled: the warning is shown and kept as
			// lastMessage, and no completion broadcast is sent. Any other value continues to
			// success.
			if (account.loginEnabled.equals("N")) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
					.setMessage(getResources().getString(R.string.account_disabled_warning_message))
					.setIcon(R.drawable.ic_alert_red)
					.setCancelable(false)
					.setNegativeButton("Okay", null);
	            
	            AlertDialog alertDialog = alertDialogBuilder.create();
	            alertDialog.show();
	            
	            lastMessage = getResources().getString(R.string.account_disabled_warning_message);
	            
	            hideProgress();
	            return;
			}
			
			// Receivers registered with the local broadcast manager for "setPasswordCompleted" are
			// notified first, and the shared account is saved afterwards.
			Intent intent = new Intent("setPasswordCompleted");
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			
			UserAccount.getInstance().save();
			
			hideProgress();
			return;
		}
	}
}
