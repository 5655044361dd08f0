/*
 * Runs the one-time-code step of account setup and relogin. It reads its flow flags from the
 * fragment arguments and the shared SetupAccountActivity.currentUser. It then has a code sent by
 * SMS (old flow) or by email (new flow), joins four input boxes into the code and sends it to one
 * of four verification calls on the account. Each send and verify call shows a shared progress
 * dialog when it starts. When it completes while the fragment is still added, it either shows an
 * error dialog or moves on, by replacing the fragment in R.id.fragmentLayout or by finishing the
 * activity. A java.util.Timer, ticking once a second on the UI thread, counts down the resend
 * wait. It restarts after each successful send, is stopped in onPause and resumes in onResume from
 * the count that was left.
 */
package app.ecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.google.android.material.snackbar.Snackbar;
import com.zalratra.android.R;
import com.zalratra.android.activity.ContactUsAvivaNTUDetailsActivity;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.CachedRequestListener;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.RequestListener;
import com.zalratra.android.model.StatusRequestListener;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.EnquiryEmailHelper;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOtpFragment extends androidx.fragment.app.Fragment implements View.OnClickListener {
    /**
     * Start value of the resend countdown, counted in one-second ticks. The first tick runs at
     * once, so the visible count drops to 119 as soon as a countdown starts.
     */
    private static final int OTP_RESEND_SECONDS = 120;
    private ScrollView scrollView;
    private ImageView flowImageView;
    /**
     * The four boxes are read in order 1 to 4 and joined into the code. Their TextWatchers move
     * focus forward when a box gets text and backward when it is emptied.
     */
    private EditText etOtp1, etOtp2, etOtp3, etOtp4;
    private Button btNext;
    private TextView textViewMessage, tvResendOtp, tvEmailHelp, tvSmsTimer;

    /**
     * Set in onCreateView to SetupAccountActivity.currentUser, so everything this fragment writes
     * into it on success is seen by anything else that reads that static.
     */
    private UserAccount account;
    private ProgressDialog progressDialog;
    private String newContactNo;
    /**
     * Decides, after an SMS code is verified, between the terms page and the password page.
     * Routing between flows uses isFirstTime instead.
     */
    private boolean isFirstTimeSetup;
    /**
     * Chooses which send, resend and verify calls are used: in the new flow it picks setup or
     * welcome-back verification, and in the old flow registration or plain SMS verification.
     */
    private boolean isFirstTime;
    private String countryCode;
    /**
     * isRequiredOtp makes a welcome-back verification finish the activity instead of showing
     * CompleteFragment. isWelcomeBack hides the flow image, labels the button "Verify" and ends
     * with a welcome dialog.
     */
    private boolean isRequiredOtp, isWelcomeBack;
    /**
     * errorMessage is shown above the new-flow instructions, separated by a blank line. enquiry is
     * handed to the email helper or the email form.
     */
    private String errorMessage, enquiry;
    /**
     * isEclaimDisabled sends a verified SMS code straight to CompleteFragment. isPaused marks that
     * this fragment's view was destroyed at least once since onCreate.
     */
    private boolean isEclaimDisabled, isPaused;
    private int statusCode;
    /**
     * Seconds left before resend is offered again. It survives onPause, so onResume can continue
     * from it, and it reaches 0 only when a countdown ends.
     */
    private int countdownSeconds;
    /**
     * Null whenever no countdown is scheduled. onPause and the final tick both set it to null, and
     * onResume relies on that.
     */
    private Timer countdownTimer;

    @Override
    public void onStart() {
        super.onStart();

        // Ties the analytics session to the fragment's visible lifetime. It is ended in onStop.
        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("VerifyOtpFragment");
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // isPaused is set in onDestroyView and cleared only in onCreate. While it is true, this returns after
        // getFragmentManager().popBackStack() and no SMS is sent.
        if (isPaused) {
            getFragmentManager().popBackStack();
            return;
        }
        // Only old-flow, non-first-time users get an automatic SMS here. New flow sends its email
        // from onCreateView, and old-flow first-time users can only send from the resend link.
        if (!account.program.newFlow && !isFirstTime) {
            // The false flag makes the send silent on success: the boxes are not cleared and no
            // snackbar is shown, but the countdown still restarts.
            sendOtpSms(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        isPaused = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // On a new-flow relogin the options menu is emptied after the superclass has filled it.
        if (account.program.newFlow && SetupAccountActivity.isRelogin) {
            menu.clear();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_verify_otp, container, false);

        getActivity().setTitle("Verification");

        // This must run before anything touches account. onViewCreated, onClick and
        // startResendCountdown (called a few lines below) all read it.
        account = SetupAccountActivity.currentUser;
        Bundle args = getArguments();
        // With no arguments every flag is false and the two strings are empty. With arguments but
        // a missing key, Bundle.getString returns null, which is why later code checks both null
        // and empty.
        isFirstTime = args != null && args.getBoolean("isFirstTime");
        newContactNo = args != null ? args.getString("newContactNo") : "";
        countryCode = args != null ? args.getString("countryCode") : "";
        isFirstTimeSetup = args != null && args.getBoolean("isFirstTimeSetup");
        isEclaimDisabled = args != null && args.getBoolean("isEclaimDisabled");
        isWelcomeBack = args != null && args.getBoolean("isWelcomeBack");
        // Without arguments these three keep their field defaults: 0, null and false.
        if (args != null) {
            statusCode = args.getInt("statusCode", 0);
            errorMessage = args.getString("errorMessage", null);
            isRequiredOtp = args.getBoolean("isRequiredOTP");
        }
        enquiry = "";

        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        flowImageView = (ImageView) view.findViewById(R.id.flowImageView);

        etOtp1 = (EditText) view.findViewById(R.id.etOTP1);
        etOtp2 = (EditText) view.findViewById(R.id.etOTP2);
        etOtp3 = (EditText) view.findViewById(R.id.etOTP3);
        etOtp4 = (EditText) view.findViewById(R.id.etOTP4);
        btNext = (Button) view.findViewById(R.id.btNext);
        textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);
        tvResendOtp = (TextView) view.findViewById(R.id.tvResendOtp);
        tvSmsTimer = (TextView) view.findViewById(R.id.tvSMSTimer);
        tvEmailHelp = (TextView) view.findViewById(R.id.tvEmailHelp);

        // A countdown starts before any code has gone out. A successful send restarts it from 120,
        // in the new flow through sendOtpEmail and in the old flow through the SMS calls.
        startResendCountdown();

        btNext.setOnClickListener(this);
        tvResendOtp.setOnClickListener(this);
        tvEmailHelp.setOnClickListener(this);

        // The focus chain runs like this: typing in box 1 moves to box 2, and so on up to box 4.
        // Emptying box 2, 3 or 4 moves back one box. Emptying box 1 has nowhere to go back to, so
        // it just drops focus.
        etOtp1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etOtp1.length() == 0) {
                    etOtp1.clearFocus();
                } else {
                    etOtp2.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etOtp2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etOtp2.length() == 0) {
                    etOtp1.requestFocus();
                } else {
                    etOtp3.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etOtp3.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etOtp3.length() == 0) {
                    etOtp2.requestFocus();
                } else {
                    etOtp4.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etOtp4.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (etOtp4.length() == 0) {
                    etOtp3.requestFocus();
                } else {
                    // The last box keeps focus. The keyboard is hidden using the window token of
                    // the inflated view, which this anonymous class captures.
                    etOtp4.requestFocus();
                    //Hide keyboard once the last digit is entered
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // New flow: the message explains that the code goes by email, and the resend link gets its
        // new-flow text before the countdown below greys it out.
        if (account.program.newFlow) {
            if (errorMessage != null) {
                textViewMessage.setText(errorMessage + "\n\n" + getString(R.string.verify_otp_instruction_newflow));
            } else {
                textViewMessage.setText(R.string.verify_otp_instruction_newflow);
            }
            tvResendOtp.setText(R.string.newflow_resend_otp_text);

            // The email is sent on every onCreateView call in the new flow. Its success handler restarts the
            // countdown begun above.
            sendOtpEmail();
        } else {
            String message = "A SMS with a 4-digit code will be sent to the registered mobile number for verification";
            // When a new number was passed, it is shown as countryCode and newContactNo joined
            // with no separator.
            if (newContactNo != null && !newContactNo.isEmpty()) {
                message = "A SMS with a 4-digit code will be sent to the registered mobile number (" + countryCode + newContactNo + ") for verification";
            }
            textViewMessage.setText(message);
        }

        // Welcome-back is tested before relogin, so when both hold, the button reads "Verify".
        if (account.program.newFlow && isWelcomeBack) {
            flowImageView.setVisibility(View.GONE);
            btNext.setText("Verify");
        } else if (account.program.newFlow && SetupAccountActivity.isRelogin) {
            flowImageView.setVisibility(View.GONE);
            btNext.setText("Submit");
        } else {
            flowImageView.setVisibility(View.VISIBLE);
            btNext.setText("Next");
        }

        // Only the new flow refreshes the profile from here. It runs right after the email request
        // above, and nothing orders the two replies.
        if (account.program.newFlow) {
            loadAccountData();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This covers callbacks that return early once the fragment is no longer added, which
        // leave the dialog showing.
        dismissProgressDialog();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A replace with addToBackStack destroys only this view, not the fragment. So onCreate
        // does not run again, and the flag stays set when Back brings this entry back.
        isPaused = true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btNext:
                FlurryAgent.logEvent("VerifyOtpFragment_VerifyOtpAction");

                // Only the case where all four boxes are empty is blocked. A partly filled code is
                // joined and sent as it is.
                if (etOtp1.getText().toString().isEmpty() && etOtp2.getText().toString().isEmpty()
                        && etOtp3.getText().toString().isEmpty() && etOtp4.getText().toString().isEmpty()) {
                    new AlertDialog.Builder(getActivity()).setTitle("Oops.. Unable to proceed")
                            .setMessage("Please key in 4-digit code.")
                            .setIcon(R.drawable.ic_alert_red)
                            .setCancelable(false)
                            .setPositiveButton("Okay", null)
                            .create().show();
                } else if (account.program.newFlow) {
                    // In the new flow the joined code is sent as a string, and isFirstTime selects
                    // setup verification over welcome-back verification.
                    String otp = etOtp1.getText().toString() +
                            etOtp2.getText().toString() +
                            etOtp3.getText().toString() +
                            etOtp4.getText().toString();

                    if (isFirstTime) {
                        verifyOtpForSetup(otp);
                    } else {
                        verifyOtpForWelcomeBack(otp);
                    }
                } else if (!isFirstTime) {
                    // Old flow: not-first-time goes to verifySmsOtp, and first-time goes to
                    // verifyRegistrationSmsOtp. Both parse the joined digits into an int.
                    verifyOtpForDependant(
                            etOtp1.getText().toString() +
                                    etOtp2.getText().toString() +
                                    etOtp3.getText().toString() +
                                    etOtp4.getText().toString());
                } else {
                    verifyOtpForEmployee(
                            etOtp1.getText().toString() +
                                    etOtp2.getText().toString() +
                                    etOtp3.getText().toString() +
                                    etOtp4.getText().toString());
                }
                break;
            case R.id.tvResendOtp:
                FlurryAgent.logEvent("VerifyOtpFragment_ResendOtpAction");

                // Resend follows the same split as verification: email in the new flow, SMS for
                // old-flow repeat users, and a full registration request for old-flow first-time
                // users.
                if (account.program.newFlow) {
                    sendOtpEmail();
                } else if (!isFirstTime) {
                    sendOtpSms(true);
                } else {
                    requestOtpForRegistration();
                }
                break;
            case R.id.tvEmailHelp:
                // The company check reads UserAccount.getInstance(), while the email path below
                // uses the account field taken from SetupAccountActivity.currentUser.
                UserAccount myAccount = UserAccount.getInstance();

                // Members of the listed Aviva companies get their own contact page
                if (myAccount.program != null && myAccount.program.programId == 6) {
                    Collection<Company> companyList = CompanyCollection.getInstance().getAvivaCompanies();
                    for (Company company : companyList) {
                        // A non-dependant is matched on their own company code, and a dependant on
                        // their principal's. A dependant with no principal never matches. A match
                        // opens the contact page and skips the email path through the return.
                        if ((!myAccount.dependant && company.getCompanyCode().equals(myAccount.companyCode)) ||
                                (myAccount.dependant && myAccount.principal != null && company.getCompanyCode().equals(myAccount.principal.getCompanyCode()))) {
                            startActivity(new Intent(getActivity(), ContactUsAvivaNTUDetailsActivity.class));

                            return;
                        }
                    }
                }

                // When a new number was passed in, this writes it into the shared account, the
                // same object as SetupAccountActivity.currentUser, before any email is sent, even
                // if the user never sends one.
                if (newContactNo != null && !newContactNo.isEmpty()) {
                    account.countryCode = countryCode;
                    account.contact = newContactNo;
                }

                // With an email on file, the system chooser opens a prepared mail intent. Without
                // one, the account and enquiry are passed as extras to an in-app email form.
                if (account.hasEmail()) {
                    FlurryAgent.logEvent("VerifyOtpFragment_EmailHelpRequestAction");
                    try {
                        startActivity(Intent.createChooser(EnquiryEmailHelper.createAccountSetupIntent(account, enquiry), "Email with:"));
                    } catch (ActivityNotFoundException e) {
                        ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                        if (errorDialogFragment != null) {
                            errorDialogFragment.show(getActivity().getSupportFragmentManager(), "VerifyOtpFragment");
                        }
                    }
                } else {
                    FlurryAgent.logEvent("VerifyOtpFragment_EmailHelpRequestFormAction");
                    Intent intent = new Intent(getActivity(), EmailFormActivity.class);
                    intent.putExtra("account", account);
                    intent.putExtra("enquiry", enquiry);
                    startActivity(intent);
                }
                break;
        }
    }

    private void showProgressDialog() {
        // Created once and then reused by every call that shows it. A touch outside does not close
        // it, so it stays up until a callback or onDestroy dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Retrieving data..");
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        // Does nothing if the dialog was never created.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void sendAccountChangeBroadcast() {
        // Local broadcast, delivered only to receivers registered in this app's process.
        final android.content.Intent intent = new Intent("accountChange");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Each setText fires the box's watcher. Clearing box 1 drops focus, clearing box 2 focuses box
     * 1, clearing box 3 focuses box 2 and clearing box 4 focuses box 3. The final requestFocus
     * then puts focus back on box 1.
     */
    private void clearOtpFields() {
        etOtp1.setText("");
        etOtp2.setText("");
        etOtp3.setText("");
        etOtp4.setText("");

        etOtp1.requestFocus();
    }

    /*Verify SMS OTP on first-time setup*/
    private void verifyOtpForEmployee(String otp) {
        // The code is parsed to an int, so leading zeros go: boxes 0,0,4,2 are sent as 42. A
        // dependant also sends its record id, or an empty string when that id is null.
        JSONObject dataJSON = new JSONObject();
        try {
            dataJSON.put("otp", (Integer.parseInt(otp)));
            if (account.dependant) {
                dataJSON.put("dependantID", account.recordId != null ? account.recordId : "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(e.getMessage());
            if (errorDialogFragment != null) {
                errorDialogFragment.show(getActivity().getSupportFragmentManager(), "VerifyOtpFragment");
            }
            return;
        }

        // Registration-time SMS verification. The progress dialog goes up when the request starts.
        account.verifyRegistrationSmsOtp(dataJSON, new RequestListener() {
            @Override
            public void onRequestStart() {
                showProgressDialog();
            }

            @Override
            public void onRequestComplete(Object result, ErrorInfo errorInfo) {
                // When isAdded() is false the callback returns before touching any view, and the
                // progress dialog is not dismissed here.
                if (!VerifyOtpFragment.this.isAdded()) return;

                if (errorInfo != null) {
                    // The server text under the "Message" key is shown. Dismissing the dialog
                    // empties the boxes and refocuses box 1, ready for a new try.
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstanceWithListener(errorInfo.messages.get("Message"), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            clearOtpFields();
                        }
                    });
                    if (errorDialogFragment != null) {
                        errorDialogFragment.show(VerifyOtpFragment.this.getActivity().getSupportFragmentManager(), "VerifyOtpFragment");
                    }
                    dismissProgressDialog();
                    return;
                }

                // On success the contact is marked verified, and the number and country code from
                // the arguments are copied into the shared account as they stand.
                account.contactVerified = true;
                account.contact = newContactNo;
                account.countryCode = countryCode;
                // Non-dependants with e-claim enabled go on to terms of use (first-time setup) or
                // to setting a password. Dependants and e-claim-disabled users go straight to the
                // completion page.
                if (!account.dependant && !isEclaimDisabled) {
                    if (isFirstTimeSetup) {
                        TermsOfUseFragment termsOfUseFragment = TermsOfUseFragment.newInstance("https://www.provider.example/managedcare/clinic-locator-app/submit-eclaim-feature");
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragmentLayout, termsOfUseFragment, "AccountDisabledFragment");
                        fragmentTransaction.addToBackStack(null);
                        // commitAllowingStateLoss lets the replace go through even if the activity
                        // saved its state while the request was pending. Because the entry goes
                        // onto the back stack, Back recreates this view, and onViewCreated then
                        // pops it again.
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        SetPasswordFragment2 setPasswordFragment = new SetPasswordFragment2();
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragmentLayout, setPasswordFragment, "SetPasswordFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                } else {
                    CompleteFragment completeFragment = new CompleteFragment();
                    FragmentTransaction completeFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    completeFragmentTransaction.replace(R.id.fragmentLayout, completeFragment, CompleteFragment.class.getSimpleName());
                    completeFragmentTransaction.addToBackStack(null);
                    completeFragmentTransaction.commitAllowingStateLoss();
                }

                // Dismissed only after the transaction has been set up. The error path above
                // dismisses on its own before returning.
                dismissProgressDialog();
            }
        });
    }

    /*Verify SMS OTP outside first-time setup*/
    private void verifyOtpForDependant(String otp) {
        // Builds the same payload as the registration path, int code plus dependant id, but sends
        // it to verifySmsOtp. Success is handled the same way.
        JSONObject dataJSON = new JSONObject();
        try {
            dataJSON.put("otp", (Integer.parseInt(otp)));
            if (account.dependant) {
                dataJSON.put("dependantID", account.recordId != null ? account.recordId : "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(e.getMessage());
            if (errorDialogFragment != null) {
                errorDialogFragment.show(getActivity().getSupportFragmentManager(), "VerifyOtpFragment");
            }
            return;
        }

        account.verifySmsOtp(dataJSON, new RequestListener() {
            @Override
            public void onRequestStart() {
                showProgressDialog();
            }

            @Override
            public void onRequestComplete(Object result, ErrorInfo errorInfo) {
                if (!VerifyOtpFragment.this.isAdded()) return;

                if (errorInfo != null) {
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstanceWithListener(errorInfo.messages.get("Message"), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            clearOtpFields();
                        }
                    });
                    if (errorDialogFragment != null) {
                        errorDialogFragment.show(VerifyOtpFragment.this.getActivity().getSupportFragmentManager(), "VerifyOtpFragment");
                    }
                    dismissProgressDialog();
                    return;
                }

                account.contactVerified = true;
                account.contact = newContactNo;
                account.countryCode = countryCode;
                if (!account.dependant && !isEclaimDisabled) {
                    if (isFirstTimeSetup) {
                        TermsOfUseFragment termsOfUseFragment = TermsOfUseFragment.newInstance("https://www.provider.example/managedcare/clinic-locator-app/submit-eclaim-feature");
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragmentLayout, termsOfUseFragment, "AccountDisabledFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        SetPasswordFragment2 setPasswordFragment = new SetPasswordFragment2();
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.fragmentLayout, setPasswordFragment, "SetPasswordFragment");
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                } else {
                    CompleteFragment completeFragment = new CompleteFragment();
                    FragmentTransaction completeFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    completeFragmentTransaction.replace(R.id.fragmentLayout, completeFragment, CompleteFragment.class.getSimpleName());
                    completeFragmentTransaction.addToBackStack(null);
                    completeFragmentTransaction.commitAllowingStateLoss();
                }

                dismissProgressDialog();
            }
        });
    }


    private void verifyOtpForWelcomeBack(String otp) {
        JSONObject dataJSON = new JSONObject();
        try {
            // Kept as the joined string, so leading zeros survive. This differs from the two SMS
            // paths, which parse to an int.
            dataJSON.put("otp", otp);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(e.getMessage());
            if (errorDialogFragment != null) {
                errorDialogFragment.show(getActivity().getSupportFragmentManager(), "VerifyOtpFragment");
            }
            return;
        }

        account.verifyEmailOtp(dataJSON, new RequestListener() {
            @Override
            public void onRequestStart() {
                showProgressDialog();
            }

            @Override
            public void onRequestComplete(Object result, ErrorInfo errorInfo) {
                if (!VerifyOtpFragment.this.isAdded()) return;

                // Here the dialog is dismissed before branching, so it is already gone when an
                // error or success dialog appears.
                dismissProgressDialog();

                if (errorInfo != null) {
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstanceWithListener(errorInfo.messages.get("Message"), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            clearOtpFields();
                        }
                    });
                    if (errorDialogFragment != null) {
                        errorDialogFragment.show(VerifyOtpFragment.this.getActivity().getSupportFragmentManager(), "VerifyOtpFragment");
                    }
                    return;
                }

                // The welcome dialog cannot be cancelled, so tapping Okay is the only way to reach
                // the save, the two broadcasts and the finish.
                if (isWelcomeBack) {
                    new AlertDialog.Builder(getActivity())
                            .setIcon(R.drawable.ic_success)
                            .setCancelable(false)
                            .setTitle("Welcome")
                            .setMessage("Setup is complete. You may start using the App.")
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The logged-in and new-flow flags are set before saveAndReset
                                    // is called, so that call runs on the updated account.
                                    account.loggedIn = true;
                                    account.newFlow = true;
                                    account.saveAndReset();
                                    sendAccountChangeBroadcast();
                                    // The push channel follows the account, now logged in.
                                    Intent intent = new Intent("NOTIFICATION_SUBCRIBE_TO_CHANNEL");
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                    getActivity().finish();
                                }
                            }).show();
                } else if (SetupAccountActivity.isRelogin) {
                    account.saveAndReset();
                    getActivity().finish();
                } else {
                    // When the caller marked the code as required, the activity simply finishes.
                    // Otherwise the completion page replaces this one on the back stack.
                    if (isRequiredOtp) {
                        getActivity().finish();
                    } else {
                        CompleteFragment completeFragment = new CompleteFragment();
                        FragmentTransaction completeFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        completeFragmentTransaction.replace(R.id.fragmentLayout, completeFragment, CompleteFragment.class.getSimpleName());
                        completeFragmentTransaction.addToBackStack(null);
                        completeFragmentTransaction.commitAllowingStateLoss();
                    }
                }
            }
        });
    }

    /*Verify OTP for Set Up*/
    private void verifyOtpForSetup(String otp) {
        JSONObject dataJSON = new JSONObject();
        try {
            dataJSON.put("otp", otp);
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(e.getMessage());
            if (errorDialogFragment != null) {
                errorDialogFragment.show(getActivity().getSupportFragmentManager(), "VerifyOtpFragment");
            }
            return;
        }

        account.verifySetupOtp(dataJSON, new RequestListener() {
            @Override
            public void onRequestStart() {
                showProgressDialog();
            }

            @Override
            public void onRequestComplete(Object result, ErrorInfo errorInfo) {
                if (!VerifyOtpFragment.this.isAdded()) return;

                dismissProgressDialog();

                if (errorInfo != null) {
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstanceWithListener(errorInfo.messages.get("Message"), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            clearOtpFields();
                        }
                    });
                    if (errorDialogFragment != null) {
                        errorDialogFragment.show(VerifyOtpFragment.this.getActivity().getSupportFragmentManager(), "VerifyOtpFragment");
                    }
                    return;
                }

                // A null loginId leads to the first-time password setup page. Otherwise the
                // set-password page is shown.
                if (account.loginId == null) {
                    PasswordSetupFragment setupFragment = new PasswordSetupFragment();
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragmentLayout, setupFragment, "FirstTimeSetupFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                } else {
                    SetPasswordFragment2 setPasswordFragment = new SetPasswordFragment2();
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.fragmentLayout, setPasswordFragment, "SetPasswordFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        });
    }

    private void loadAccountData() {
        // The result and errorInfo are ignored. saveAndReset runs on currentUser whether loading
        // succeeded or not, with no isAdded() check.
        account.loadProfile(null, new CachedRequestListener() {
            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestComplete(Object result, boolean isCacheData, ErrorInfo errorInfo) {
                SetupAccountActivity.currentUser.saveAndReset();
            }
        });
    }

    private void sendOtpEmail() {
        // The request carries no payload. On success the boxes are emptied, the countdown restarts
        // from 120 and a snackbar anchored to the scroll view confirms the send. On error the
        // boxes and the running countdown are left alone.
        account.sendEmailOtp(null, new RequestListener() {
            @Override
            public void onRequestStart() {
                showProgressDialog();
            }

            @Override
            public void onRequestComplete(Object result, ErrorInfo errorInfo) {
                if (!VerifyOtpFragment.this.isAdded()) return;

                dismissProgressDialog();

                if (errorInfo != null) {
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(errorInfo.messages.get("Message"));
                    if (errorDialogFragment != null) {
                        errorDialogFragment.show(VerifyOtpFragment.this.getActivity().getSupportFragmentManager(), "VerifyOtpFragment");
                    }
                    return;
                }

                clearOtpFields();
                startResendCountdown();
                Snackbar.make(scrollView, "An OTP code has been sent to your email address.", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /*Send OTP SMS for request From Employee and Dependant*/
    private void sendOtpSms(final Boolean resend) {
        JSONObject dataJSON = new JSONObject();
        try {
            // nric and countryCode are sent for everyone, with an empty string when missing. A
            // dependant sends the new number as contactNo and the account's current contact as
            // dependantOldContact. An employee sends only the account's contact.
            dataJSON.put("nric", account.nric != null ? account.nric : "");
            dataJSON.put("countryCode", countryCode != null ? countryCode : "");

            if (account.dependant) {
                dataJSON.put("contactNo", newContactNo != null ? newContactNo : "");
                dataJSON.put("dependantOldContact", account.contact != null ? account.contact : "");
            } else {
                dataJSON.put("contactNo", account.contact != null ? account.contact : "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(e.getMessage());
            if (errorDialogFragment != null) {
                errorDialogFragment.show(getActivity().getSupportFragmentManager(), "VerifyOtpFragment");
            }
            return;
        }

        // The statusCode parameter shadows the field of the same name and is not read here.
        account.sendSmsOtp(dataJSON, new StatusRequestListener() {
            @Override
            public void onRequestStart() {
                showProgressDialog();
            }

            @Override
            public void onRequestComplete(Object result, int statusCode, ErrorInfo errorInfo) {
                if (!VerifyOtpFragment.this.isAdded()) return;
                if (errorInfo != null) {
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(errorInfo.messages.get("Message"));
                    if (errorDialogFragment != null) {
                        errorDialogFragment.show(VerifyOtpFragment.this.getActivity().getSupportFragmentManager(), "VerifyOtpFragment");
                    }
                    dismissProgressDialog();
                    return;
                }

                dismissProgressDialog();

                // Boxes are cleared and the snackbar shown only for a user-triggered resend, not
                // for the automatic send from onViewCreated.
                if (resend) {
                    clearOtpFields();
                    Snackbar.make(scrollView, "An OTP code has been sent to your mobile phone.", Snackbar.LENGTH_LONG).show();
                }

                // Reached after every successful send, the automatic one included, so the wait
                // always restarts from 120.
                startResendCountdown();
            }
        });
    }

    private void requestOtpForRegistration() {
        JSONObject dataJSON = new JSONObject();
        try {
            dataJSON.put("name", account.name != null ? account.name : "");
            dataJSON.put("nric", account.nric != null ? account.nric : "");
            dataJSON.put("contactNo", account.contact != null ? account.contact : "");
            dataJSON.put("countryCode", countryCode != null ? countryCode : "");
            // The birth date is formatted as yyyy-MM-dd, and an empty string is sent when there is
            // none.
            dataJSON.put("birthdate", account.birthDate != null ? DateUtils.formatDate(account.birthDate, "yyyy-MM-dd") : "");
            dataJSON.put("programID", account.program.programId);
            // type is 2 for a dependant and 1 otherwise, matching the Dependant and Employee
            // branches below.
            dataJSON.put("type", account.dependant ? 2 : 1);

            if (account.dependant) {//Dependant
                dataJSON.put("dependantID", account.recordId != null ? account.recordId : "");
                dataJSON.put("employeeNRIC", account.employeeNric != null ? account.employeeNric : "");
                // For a dependant, the account's contact is sent both as contactNo and as
                // dependantOldContact.
                dataJSON.put("dependantOldContact", account.contact != null ? account.contact : "");
            } else {//Employee
                dataJSON.put("recordID", account.recordId != null ? account.recordId : "");
            }
        } catch (JSONException e) {
            ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(e.getMessage());
            if (errorDialogFragment != null) {
                errorDialogFragment.show(getActivity().getSupportFragmentManager(), "VerifyOtpFragment");
            }
            return;
        }

        account.requestRegistrationOtp(dataJSON, new StatusRequestListener() {
            @Override
            public void onRequestStart() {
                showProgressDialog();
            }

            @Override
            public void onRequestComplete(Object result, int statusCode, ErrorInfo errorInfo) {
                if (!VerifyOtpFragment.this.isAdded()) return;

                if (errorInfo != null) {
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(errorInfo.messages.get("Message"));
                    if (errorDialogFragment != null) {
                        errorDialogFragment.show(VerifyOtpFragment.this.getActivity().getSupportFragmentManager(), "VerifyOtpFragment");
                    }
                    dismissProgressDialog();
                    return;
                }

                dismissProgressDialog();
                // As with the silent SMS send, the boxes are cleared only after a successful
                // reply. An error leaves the current entry in place.
                clearOtpFields();
                startResendCountdown();
                Snackbar.make(scrollView, "An OTP code has been sent to your mobile phone.", Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void startResendCountdown() {
        // The text is set at once so the label is never blank. The first tick, scheduled with no
        // delay, replaces it with "(119)".
        tvSmsTimer.setText("(120)");

        // Only the new flow greys out and disables the resend link during the wait. In the old
        // flow the link stays clickable.
        if (account.program.newFlow) {
            tvResendOtp.setText(R.string.newflow_resend_otp_text_without_underline);
            tvResendOtp.setTextColor(getResources().getColor(R.color.darkGrey));
            tvResendOtp.setEnabled(false);
        }

        tvSmsTimer.setVisibility(View.VISIBLE);

        countdownSeconds = OTP_RESEND_SECONDS;

        // Any running timer is cancelled first, so only one task ticks at a time. Two would take
        // two seconds off per second.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        countdownTimer = null;
        countdownTimer = new Timer();
        // Ticks every 1000 ms starting now. From 120, the first tick shows 119, and the 120th
        // tick, about 119 seconds later, reaches 0 and ends the countdown.
        countdownTimer.scheduleAtFixedRate(createCountdownTask(), 0, 1000);
    }

    /**
     * A new task is built for every schedule, because a TimerTask that has already been scheduled
     * cannot be scheduled again.
     */
    private TimerTask createCountdownTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // The task runs off the UI thread, so it hands the tick to the UI thread. It skips
                // the tick when getActivity() is null, meaning it has no activity to post to.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tickCountdown();
                        }
                    });
                }
            }
        };
    }

    private void tickCountdown() {

        // The count is decremented before the test, so the tick that takes it from 1 to 0 is the
        // one that ends the countdown.
        countdownSeconds--;

        if (countdownSeconds > 0) {
            tvSmsTimer.setText("(" + countdownSeconds + ")");
        } else {
            // New flow: the link gets back its normal text and colour and becomes clickable again.
            if (account.program.newFlow) {
                tvResendOtp.setText(R.string.newflow_resend_otp_text);
                tvResendOtp.setTextColor(getResources().getColor(R.color.darkerGrey));
                tvResendOtp.setEnabled(true);
            }

            tvSmsTimer.setVisibility(View.GONE);

            // The timer is cancelled and purged, then set to null. With countdownSeconds at 0,
            // onResume will not restart it.
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer.purge();
            }

            countdownTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Continues a countdown that was stopped in onPause from the remaining value.
        if (countdownTimer == null && countdownSeconds > 0) {
            countdownTimer = new Timer();
            countdownTimer.scheduleAtFixedRate(createCountdownTask(), 1000, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the timer is stopped. countdownSeconds keeps its value so onResume can carry on
        // from there.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        countdownTimer = null;
    }
}
