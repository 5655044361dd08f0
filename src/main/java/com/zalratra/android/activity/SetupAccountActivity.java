/*
 * Routes a user through account setup, re-login, OTP verification or a terms, password or
 * completion step by swapping fragments into one layout container. onCreate reads intent flags and
 * either fetches the login agreement for the user (fromEclaims) or picks a fragment straight from
 * the stored account. The public static currentUser and the isRelogin and isRequiredOtp flags are
 * set here, and other screens can read them. Back-stack changes drive the up arrow, and the skip
 * menu item broadcasts reload notices before finishing. An analytics session is opened in onStart
 * and closed in onStop.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.InternetChecker;

import app.ecard.AccountDisabledFragment;
import app.ecard.AccountSetupFragment;
import app.ecard.CompleteFragment;
import app.ecard.ErrorDialogFragment;
import app.ecard.SetPasswordFragment2;
import app.ecard.TermsOfUseFragment;
import app.ecard.VerifyOtpFragment;
import app.ecard.WelcomeBackFragment;
import app.ecard.WelcomeBackFragment2;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself as the back-stack listener, so every push or pop of a fragment recomputes
 * whether the action bar shows the up arrow.
 */
public class SetupAccountActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * True only when the intent extras carry the boolean "Setup from eClaims"; it selects the
     * fetch-and-route path and changes how back and up behave.
     */
    private boolean fromEclaims;
    /**
     * Starts each onCreate as a fresh UserAccount and becomes the stored instance only on the
     * fromEclaims, relogin, OTP and remembered-email paths. The AccountSetupFragment and
     * WelcomeBackFragment paths keep the empty object.
     */
    public static UserAccount currentUser;
    /**
     * Static, so the values outlive this activity; onCreate overwrites both from the intent,
     * defaulting to false.
     */
    public static boolean isRelogin;
    public static boolean isRequiredOtp;
    private UserAccount savedUser;
    /**
     * statusCode (default 0) and errorMessage come from the intent and are forwarded unchanged to
     * the relogin and OTP fragments' arguments.
     */
    private int statusCode;
    private String errorMessage;
    /**
     * Shows the up arrow only when at least one transaction is on the back stack and the
     * completion screen is not showing. The initial routes in onCreate use replace without
     * addToBackStack, so the arrow stays hidden until fetchAccountAndRoute pushes a fragment.
     */
    public void shouldDisplayHomeUp() {
        //hide back navigation for first screen only
        boolean canGoBack = getSupportFragmentManager().getBackStackEntryCount() > 0 && getSupportFragmentManager().findFragmentByTag("CompleteFragment") == null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(canGoBack);
    }

    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    @Override
    public void onBackPressed() {
        // With fromEclaims, default back (pop or close) applies only while a fragment tagged
        // "FirstTimeSetupFragment" exists; otherwise the activity closes. Elsewhere the completion
        // screen closes the activity instead of popping back into setup.
        if (fromEclaims) {
            if (getSupportFragmentManager().findFragmentByTag("FirstTimeSetupFragment") != null) {
                super.onBackPressed();
            } else {
                this.finish();
            }
        } else {
            if (getSupportFragmentManager().findFragmentByTag("CompleteFragment") == null) {
                super.onBackPressed();
            } else {
                this.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_account);
        setTitle("");
        currentUser = new UserAccount();
        //get current user instance
        savedUser = UserAccount.getInstance();

        // The listener is added before the first check, so the up arrow state is correct from the
        // start and stays in step with later transactions.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        shouldDisplayHomeUp();

        fromEclaims = false;
        isRelogin = false;
        isRequiredOtp = false;

        // getExtras() is null when the intent has no extras, so fromEclaims stays false then.
        if (getIntent().getExtras() != null) {
            fromEclaims = getIntent().getExtras().getBoolean("Setup from eClaims");
        }

        isRelogin = getIntent().getBooleanExtra("isRelogin", false);
        isRequiredOtp = getIntent().getBooleanExtra("isRequiredOTP", false);
        statusCode = getIntent().getIntExtra("statusCode", 0);
        errorMessage = getIntent().getStringExtra("errorMessage");

        // This path returns before the internet check below, so no connectivity alert is ever
        // shown when arriving with fromEclaims.
        if (fromEclaims) {
            currentUser = savedUser;
            fetchAccountAndRoute();
            return;
        } else {
            // Branch order sets priority: relogin beats OTP, which beats the remembered-email
            // welcome. Each of the first two gets a tagged fragment and returns early, skipping
            // the internet check.
            if (savedUser.program.newFlow && isRelogin) {
                // This flow is relogin screen
                currentUser = savedUser;
                Fragment fragment;
                fragment = new SetPasswordFragment2();
                Bundle bundle = new Bundle();
                bundle.putInt("statusCode", statusCode);
                bundle.putString("errorMessage", errorMessage);
                fragment.setArguments(bundle);

                FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                fragmentManager.replace(R.id.fragmentLayout, fragment, "SetPasswordFragment");
                fragmentManager.commit();
                return;
            } else if (savedUser.program.newFlow && isRequiredOtp) {
                currentUser = savedUser;
                Fragment fragment;
                fragment = new VerifyOtpFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("statusCode", statusCode);
                bundle.putString("errorMessage", errorMessage);
                bundle.putBoolean("isFirstTime", false);
                bundle.putBoolean("isRequiredOTP", true);
                fragment.setArguments(bundle);

                FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                fragmentManager.replace(R.id.fragmentLayout, fragment, "VerifyOTPFragment");
                fragmentManager.commit();
                return;
            } else if (savedUser.program.newFlow && !savedUser.loggedIn && !savedUser.email.isEmpty()
                    && savedUser.rememberMe) {
                currentUser = savedUser;
                Fragment welcomeBackFragment2 = new WelcomeBackFragment2();
                FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                fragmentManager.replace(R.id.fragmentLayout, welcomeBackFragment2);
                fragmentManager.commit();
            } else if (savedUser.program.newFlow || savedUser.loggedIn || savedUser.nric.isEmpty()
                    || savedUser.cl2Account) {
                Fragment accountSetupFragment = new AccountSetupFragment();
                FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                fragmentManager.replace(R.id.fragmentLayout, accountSetupFragment);
                fragmentManager.commit();
            } else {
                Fragment welcomeBackFragment = new WelcomeBackFragment();
                FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                fragmentManager.replace(R.id.fragmentLayout, welcomeBackFragment);
                fragmentManager.commit();
            }



        }

        // Any exception from building the checker is swallowed, and the alert appears only if the
        // callback later reports no connection. The dialog only dismisses itself and does not
        // retry.
        try {
            InternetChecker internetChecker = new InternetChecker(new InternetChecker.InternetCallback() {
                @Override
                public void onInternetChecked(Boolean available) {
                    Log.d("SetupAccountActivity", "internet available? " + available);
                    if (!available) {
                        AlertDialog alertDialog = new AlertDialog.Builder(SetupAccountActivity.this)
                                .setTitle("No Internet Connection")
                                .setMessage("Please check your internet connection and try again. Thank you.")
                                .setCancelable(false)
                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).create();
                        alertDialog.show();
                    }
                }
            });
        } catch (Exception ex) {
            // do nothing, failed silently
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_setup_account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Picks the warning text by priority: message3 when OTP is required, else message2 when a
        // first-time, set-password or disabled fragment is present, else message1.
        if (id == R.id.action_skip) {
            String warningMsg = getResources().getString(R.string.skip_setup_warning_message1);

            if (getSupportFragmentManager().findFragmentByTag("FirstTimeSetupFragment") != null || getSupportFragmentManager().findFragmentByTag("SetPasswordFragment") != null || getSupportFragmentManager().findFragmentByTag("AccountDisabledFragment") != null) {
                warningMsg = getResources().getString(R.string.skip_setup_warning_message2);
            }
            if (isRequiredOtp) {
                warningMsg = getResources().getString(R.string.skip_setup_warning_message3);
            }

            AlertDialog alertDialog = new AlertDialog.Builder(SetupAccountActivity.this)
                    .setMessage(warningMsg)
                    .setTitle("Are you sure you want to skip this setup?")
                    .setCancelable(false)
                    .setPositiveButton("Yes, skip this", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Sends three local broadcasts so listeners for clinic reloads, eclaim
                            // reloads and channel subscription can refresh before this screen
                            // closes.
                            FlurryAgent.logEvent("SetupAccountActivity_SkipConfirmAction");
                            Intent intent = new Intent("reloadClinicFragment");
                            LocalBroadcastManager.getInstance(SetupAccountActivity.this)
                                    .sendBroadcast(intent);//notify clinic fragment
                            intent = new Intent("reloadEclaimsFragment");
                            LocalBroadcastManager.getInstance(SetupAccountActivity.this)
                                    .sendBroadcast(intent);//notify eclaim fragment

                            intent = new Intent("NOTIFICATION_SUBCRIBE_TO_CHANNEL");
                            LocalBroadcastManager.getInstance(SetupAccountActivity.this)
                                    .sendBroadcast(intent);

                            // Re-reads the shared instance, shadowing the static field, and wipes
                            // stored credentials only for a logged-out new-flow user.
                            UserAccount currentUser = UserAccount.getInstance();
                            if (!currentUser.loggedIn && currentUser.program.newFlow) {
                                UserAccount.clearStored();
                            }
                            SetupAccountActivity.this.finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            FlurryAgent.logEvent("SetupAccountActivity_SkipCancelAction");
                            dialog.cancel();
                        }
                    }).create();
            alertDialog.show();

            return true;
        }
        else if (id == android.R.id.home) {
            // Mirrors onBackPressed for the up arrow. Without fromEclaims it always pops;
            // popBackStack on an empty stack does nothing.
            if (fromEclaims) {
                if (getSupportFragmentManager().findFragmentByTag("FirstTimeSetupFragment") != null) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    this.finish();
                }
            } else {
                getSupportFragmentManager().popBackStack();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the user's NRIC and program id to fetchLoginAgreementLocal, then routes on the
     * refreshed fields of currentUser in the callback. It assumes currentUser was just set to the
     * stored instance by onCreate.
     */
    private void fetchAccountAndRoute() {

        // The dialog cannot be cancelled, so it blocks input from the callback's onStart until
        // onResult dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading..");

        Map<String, String> params = new HashMap<>();
        params.put("nric", currentUser.nric);
        params.put("programId", String.valueOf(currentUser.program.programId));

        currentUser.fetchLoginAgreementLocal(params, new ResultCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onResult(Object result, ErrorInfo errorInfo) {
                progressDialog.dismiss();

                // On error, shows the server's "Message" entry in an error dialog and routes
                // nowhere, leaving the user on the current screen.
                if (errorInfo != null) {
                    ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(errorInfo.messages.get("Message"));
                    if (errorDialogFragment != null)
                        errorDialogFragment.show(getSupportFragmentManager(), "SetupAccountActivity");
                } else {
                    // Disabled login is checked before eclaim access, so a disabled account never
                    // reaches the terms or password steps.
                    if (currentUser.loginEnabled.equals("N")) {
                        // notify user that his/her account is disabled


                        Bundle intentData = new Bundle();
                        intentData.putBoolean("showAvivaNTUDisabledMessage", false);

                        // users of the program's listed companies are sent to the contact details screen
                        UserAccount currentUser = UserAccount.getInstance();
                        // For program id 6, a user whose company code matches a listed company
                        // opens the contact details screen instead. Dependants match through their
                        // benefit's company code, and non-dependants through their own.
                        if (currentUser.program != null && currentUser.program.programId == 6) {
                            for (Company company : CompanyCollection.getInstance().getProgramCompanies()) {
                                if ((!currentUser.dependant && company.getCompanyCode().equals(currentUser.companyCode))
                                    ||
                                    (currentUser.dependant && currentUser.benefit != null && company.getCompanyCode().equals(currentUser.benefit.getCompanyCode()))) {

                                    Intent intent = new Intent(SetupAccountActivity.this, ContactUsAvivaNTUDetailsActivity.class);

                                    SetupAccountActivity.this.startActivity(intent);
                                    // Returning here skips the disabled fragment entirely, so the
                                    // matched user sees only the contact details activity.
                                    return;
                                }
                            }
                        }

                        // Gets the "AccountDisabledFragment" tag, which the skip menu checks to
                        // pick the second warning text.
                        Fragment accountDisabledFragment = new AccountDisabledFragment();
                        accountDisabledFragment.setArguments(intentData);

                        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                        fragmentManager.replace(R.id.fragmentLayout, accountDisabledFragment, "AccountDisabledFragment");
                        fragmentManager.addToBackStack(null);
                        // These transactions commit from an asynchronous callback that may arrive
                        // after the activity saved its state. A plain commit would throw then, so
                        // the transaction is allowed to be lost instead.
                        fragmentManager.commitAllowingStateLoss();
                    } else if (currentUser.program.androidEclaim == 1 && currentUser.allowLogin.equals("Y")) {

                        // A null loginAgreementDate means the user has not agreed yet, so the
                        // terms screen comes first; otherwise the user goes straight to setting a
                        // password.
                        if (currentUser.loginAgreementDate == null) {
                            // must agree / ask for TOU

                            String termsUrl = "https://www.provider.example/managedcare/clinic-locator-app/submit-eclaim-feature";

                            TermsOfUseFragment termsOfUseFragment = TermsOfUseFragment.newInstance(termsUrl);

                            FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                            fragmentManager.replace(R.id.fragmentLayout, termsOfUseFragment, "LoginAgreementFragment");
                            fragmentManager.addToBackStack(null);
                            fragmentManager.commitAllowingStateLoss();
                        } else {
                            SetPasswordFragment2 setPasswordFragment = new SetPasswordFragment2();

                            FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                            fragmentManager.replace(R.id.fragmentLayout, setPasswordFragment, "SetPasswordFragment");
                            fragmentManager.addToBackStack(null);
                            fragmentManager.commitAllowingStateLoss();
                        }
                    } else {
                        // Any user not disabled and without both androidEclaim 1 and allowLogin
                        // "Y" lands here. Its tag suppresses the up arrow and makes back close the
                        // activity.
                        CompleteFragment completeFragment = new CompleteFragment();

                        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
                        fragmentManager.replace(R.id.fragmentLayout, completeFragment, "CompleteFragment");
                        fragmentManager.addToBackStack(null);
                        fragmentManager.commitAllowingStateLoss();
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        // Opens the analytics session that onStop ends, so each visible period is logged as one
        // session.
        super.onStart();
        FlurryAgent.onStartSession(this);
        // log an event
        FlurryAgent.logEvent("SetupAccountActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // stop the flurry session
        FlurryAgent.onEndSession(this);
    }
}
