/*
 * Hosts the eclaim screen and decides from the shared UserAccount singleton whether to show an
 * instruction message or swap one of three child screens into the fragment_eclaim_holder
 * container. onResume refreshes the account by posting or fetching the login agreement, and the
 * result goes through handleLoginResult, which saves the account, rebuilds the options menu and
 * calls updateView. Local broadcasts registered in onAttach drive the password flow (verifyAccount
 * picks a disabled-account or set-password screen), full reloads by detach and attach, and redraws
 * on account changes. fetchEclaimFamily reports its progress as "eclaimGetFamily" broadcasts and
 * records the outcome in the static fields familyLoaded and errorMessage.
 */
package app.ecard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.AddEclaimActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.BooleanCallback;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EclaimHolderFragment extends Fragment {

    /**
     * Static, so it is shared by every instance. onViewCreated resets it to 0 and then restores it from saved
     * state, and onSaveInstanceState saves it. A value of 0 selects EclaimFragment, 1 selects EclaimVisitFragment,
     * and any other value (such as 2) selects BenefitBalanceFragment.
     */
    public static int selectedFragmentNo = 0;
    /**
     * Cleared in fetchEclaimFamily's onStart and set to true only when that fetch succeeds, so it
     * stays false after an error.
     */
    public static boolean familyLoaded;
    /**
     * Holds the server's "Message" text, or a fixed fallback, after a failed family fetch, and is
     * reset to null on success.
     */
    public static String errorMessage;
    /**
     * Gates the add action in onOptionsItemSelected: while false, tapping add shows an alert
     * instead of opening AddEclaimActivity. Set to true in onViewCreated and whenever
     * "setPasswordCompleted" arrives.
     */
    public static boolean passwordEntered;
    /**
     * Refreshed from UserAccount.getInstance() at the start of each updateView.
     * accountChangeReceiver, verifyAccount and onCreateOptionsMenu read it, so they depend on
     * updateView having run first, which onViewCreated ensures.
     */
    UserAccount myAccount;
    /**
     * Shows whichever instruction string updateView picks when the account cannot use eclaims.
     */
    private TextView messageTextView;
    /**
     * Tapping it opens SetupAccountActivity. It is made visible only in the case where the account
     * has no password yet.
     */
    private TextView setupTextView;
    /**
     * Set to true in onResume and to false in onPause. verifyAccount does nothing while this is false.
     */
    private Boolean resumed = false;

    public EclaimHolderFragment() {
        // Required empty public constructor
    }

    /**
     * Shared result path for both login-agreement calls in onResume. On any error it returns
     * without saving or redrawing, so the current view stays as it was.
     */
    private void handleLoginResult(Object response, ErrorInfo errorInfo) {
        if (errorInfo != null) {
            return;
        }

        UserAccount.getInstance().save();

        // The callback can arrive after the fragment has left its activity. The guard stops
        // getActivity() and the view from being used then, while the account is still saved.
        if (isAdded()) {
            // Rebuilding the menu makes onCreateOptionsMenu re-check the refreshed account before
            // updateView redraws the content.
            getActivity().supportInvalidateOptionsMenu();
            updateView();
        }
    }

    public static EclaimHolderFragment newInstance() {
        return new EclaimHolderFragment();
    }

    /**
     * Starts an asynchronous family load on the account singleton and announces each stage as a
     * local broadcast with action "eclaimGetFamily". The "action" extra is "beforeSend" at start,
     * then either "onError" or "onSuccess". It is static, so it needs only a Context and no
     * fragment instance.
     */
    public static void fetchEclaimFamily(final Context context) {
        UserAccount.getInstance().getFamily(null, new BooleanCallback() {
            @Override
            public void onStart() {
                familyLoaded = false;
                // Notify family loading started
                Intent intent = new Intent("eclaimGetFamily");
                intent.putExtra("action", "beforeSend");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }


            @Override
            public void onResult(Object response, boolean success, ErrorInfo errorInfo) {
                if (errorInfo != null) {
                    String message = errorInfo.messages.get("Message");
                    // Example: an error whose messages map has no "Message" entry sets
                    // errorMessage to the fixed fallback text, and familyLoaded keeps the false
                    // value set in onStart.
                    errorMessage = message != null ? message : "Unable to process your request. Please try again later.";

                    // Notify family loading finished with error
                    Intent intent = new Intent("eclaimGetFamily");
                    intent.putExtra("action", "onError");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    familyLoaded = true;
                    errorMessage = null;

                    // Notify family loading finished successfully
                    Intent intent = new Intent("eclaimGetFamily");
                    intent.putExtra("action", "onSuccess");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }

        });
    }

    /**
     * Detaching and reattaching in one transaction destroys and rebuilds this fragment's view, so
     * onViewCreated runs again and with it updateView. commitAllowingStateLoss lets this run even
     * after state has been saved, instead of throwing.
     */
    private void refreshFragment() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.detach(this);
        fragmentTransaction.attach(this);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Answers "setPasswordFragment". verifyAccount ignores it unless the fragment is between
     * onResume and onPause.
     */
    private BroadcastReceiver setPasswordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            verifyAccount();
        }
    };

    private BroadcastReceiver setPasswordCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws first, then marks the password as entered so that a later tap on add opens
            // AddEclaimActivity.
            updateView();
            passwordEntered = true;
        }
    };

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Answers "reloadEclaimsFragment" by rebuilding the whole fragment.
            refreshFragment();
        }
    };

    private BroadcastReceiver accountChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws on "accountChange" only when the program requires a login agreement. It
            // reads myAccount, which updateView sets.
            if (myAccount.program.loginAgreementRequired)
                updateView();
        }
    };

    /**
     * Puts the message in the text view and removes any of the three child screens that updateView
     * may have added, looked up by the same tags. Each removal is its own commit, and a tag that
     * is not found is skipped. The "EClaimFragment" tag must match its spelling in updateView
     * exactly.
     */
    private void showInstructions(String instructions) {
        messageTextView.setText(instructions);

        EclaimFragment fragment = (EclaimFragment) getFragmentManager().findFragmentByTag("EClaimFragment");
        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

        EclaimVisitFragment eclaimVisitFragment = (EclaimVisitFragment) getFragmentManager().findFragmentByTag("EclaimVisitFragment");
        if (eclaimVisitFragment != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(eclaimVisitFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

        BenefitBalanceFragment benefitBalanceFragment = (BenefitBalanceFragment) getFragmentManager().findFragmentByTag("BenefitBalanceFragment");
        if (benefitBalanceFragment != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(benefitBalanceFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Tests the account conditions in a fixed order and stops at the first that fails, so a user
     * who is both logged out and a dependant sees only the not-set-up message. Only when every
     * check passes does it start the family fetch and replace the container with the child chosen
     * by selectedFragmentNo. Example: logged in, not a dependant, eclaimAvailability 1, allowLogin
     * "Y", a non-empty password and selectedFragmentNo 2 gives BenefitBalanceFragment.
     */
    private void updateView() {

        myAccount = UserAccount.getInstance();
        setupTextView.setVisibility(View.GONE);
        if (!myAccount.loggedIn) {
            Log.d("EclaimHolderFragment", "!mMyAccount.isLoggedIn");
            showInstructions(getResources().getString(R.string.eclaim_account_not_setup_instructions));
        } else if (myAccount.dependant) {
            showInstructions(getResources().getString(R.string.dependant_eclaim_not_supported_instructions));
        } else if (myAccount.program.eclaimAvailability != 1) {
            showInstructions(getResources().getString(R.string.eclaim_program_availability_instructions));
        } else if (!myAccount.allowLogin.equals("Y")) {
            showInstructions(getResources().getString(R.string.eclaim_no_access_instructions));
        } else if (myAccount.password.equals("")) {
            showInstructions(getResources().getString(R.string.eclaim_setup_eclaims_message));
            setupTextView.setVisibility(View.VISIBLE);
        } else {

            setupTextView.setVisibility(View.GONE);
            fetchEclaimFamily(getActivity());

            if (selectedFragmentNo == 0) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_eclaim_holder, new EclaimFragment(), "EClaimFragment");
                fragmentTransaction.commitAllowingStateLoss();
            } else if (selectedFragmentNo == 1) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_eclaim_holder, new EclaimVisitFragment(), "EclaimVisitFragment");
                fragmentTransaction.commitAllowingStateLoss();
            } else {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_eclaim_holder, new BenefitBalanceFragment(), "BenefitBalanceFragment");
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Loads the login agreement for the account's nric and programId behind a non-cancellable
     * progress dialog, which the callback's onStart shows and onResult dismisses. On error it
     * shows an ErrorDialogFragment with the server's "Message". On success, loginEnabled "N" swaps
     * in the account-disabled screen, and any other value swaps in the set-password screen.
     */
    private void verifyAccount() {
        if (resumed) {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading..");

            Map<String, String> params = new HashMap<>();
            params.put("nric", myAccount.nric);
            // The parameter map holds only strings, so the numeric program id is converted first.
            params.put("programId", String.valueOf(myAccount.program.id));

            myAccount.fetchLoginAgreementLocal(params, new ResultCallback() {

                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onResult(Object response, ErrorInfo errorInfo) {
                    progressDialog.dismiss();
                    if (errorInfo != null) {

                        String message = errorInfo.messages.get("Message");
                        ErrorDialogFragment edf = ErrorDialogFragment.newInstance(message);
                        // The result can arrive after the fragment has left its activity, so each
                        // screen change below is also guarded by isAdded.
                        if (edf != null && isAdded()) {
                            edf.show(getActivity().getSupportFragmentManager(), "EclaimHolderFragment");
                        }
                    } else {
                        if (myAccount.loginEnabled.equals("N")) {
                            if (isAdded()) {
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.fragment_eclaim_holder, new AccountDisabledEclaimFragment(), "AccountDisabledEclaimFragment");
                                fragmentTransaction.commitAllowingStateLoss();
                            }
                        } else {
                            if (isAdded()) {
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                fragmentTransaction.replace(R.id.fragment_eclaim_holder, new SetPasswordFragment(), "EclaimSetPasswordFragment");
                                fragmentTransaction.commitAllowingStateLoss();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens an analytics session on every start. onStop closes it, and an event named after
        // this fragment is logged each time.
        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("EclaimHolderFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("EclaimHolderFragment", "onViewCreated");

        // Init variable
        selectedFragmentNo = 0;
        // Starts true with every new view, so the add action is allowed until something sets it to
        // false.
        passwordEntered = true;

        // The reset above means a new view starts on the first child screen. A saved bundle then
        // overrides it with the value that onSaveInstanceState stored.
        if (savedInstanceState != null) {
            selectedFragmentNo = savedInstanceState.getInt("selectedFragmentNo");
        }

        //assign views
        messageTextView = (TextView) view.findViewById(R.id.eclaim_holder_textView);
        setupTextView = (TextView) view.findViewById(R.id.tap_setup_textView);

        setupTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SetupAccountActivity.class);
                // Extra flag passed to SetupAccountActivity so it knows it was opened from the
                // eclaim screen.
                intent.putExtra("Setup from eClaims", true);
                startActivity(intent);
            }
        });

        // Called last because updateView uses both text views assigned above.
        updateView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("EclaimHolderFragment", "onAttach");

        // All four receivers registered here are unregistered in onDetach. Adding a receiver in one
        // place means adding it in the other as well.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(setPasswordReceiver, new IntentFilter("setPasswordFragment"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(setPasswordCompletedReceiver, new IntentFilter("setPasswordCompleted"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadReceiver, new IntentFilter("reloadEclaimsFragment"));

        IntentFilter intentFilter = new IntentFilter("accountChange");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(accountChangeReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu would not be invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clears any items already in the menu before deciding. menu_eclaim is inflated only when
        // all of updateView's checks pass and allowEclaimSubmit is also "Y", so a user who can
        // view eclaims but cannot submit them gets no add button.
        menu.clear();
        if (myAccount.loggedIn && !myAccount.dependant && myAccount.program.eclaimAvailability == 1 && myAccount.allowLogin.equals("Y")
                && myAccount.allowEclaimSubmit.equals("Y") && !myAccount.password.equals("")) {
            menuInflater.inflate(R.menu.menu_eclaim, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Log.d("EclaimHolderFragment", "onCreateView");
        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_eclaim_holder, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("EclaimHolderFragment", "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(setPasswordReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(setPasswordCompletedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(accountChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Any tap on add logs an event. It then either opens the add screen or alerts, and returns
        // true to consume the tap. Other items fall through to super.
        if (id == R.id.action_add) {
            FlurryAgent.logEvent("EclaimHolderFragment_AddAction");
            if (passwordEntered) {
                Intent intent = new Intent(getActivity(), AddEclaimActivity.class);
                startActivity(intent);
            } else {
                new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_alert_red)
                        .setCancelable(false)
                        .setMessage("Unable to add Eclaim. Please enter your password first.")
                        .setPositiveButton("Okay", null)
                        .show();
            }
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes verifyAccount ignore password broadcasts while the fragment is not in the
        // foreground.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("EclaimHolderFragment", "onResume");

        resumed = true;

        // Three paths. If the agreement is required, it posts email, programId, isDependant and
        // password, then goes through handleLoginResult. If the account is unusable or has no
        // password, it redraws at once with no network call. Otherwise it fetches the agreement.
        // allowLogin is not tested here, so such an account reaches updateView through
        // handleLoginResult.
        if (UserAccount.getInstance().program.loginAgreementRequired) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("email", UserAccount.getInstance().email);
                jsonObject.put("programId", UserAccount.getInstance().program.id);
                jsonObject.put("isDependant", UserAccount.getInstance().dependant);
                jsonObject.put("password", UserAccount.getInstance().password);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            UserAccount.getInstance().postLoginAgreement(jsonObject, new ResultCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Object response, ErrorInfo errorInfo) {
                    handleLoginResult(response, errorInfo);
                }
            });
        } else if (!UserAccount.getInstance().loggedIn || UserAccount.getInstance().dependant
                || UserAccount.getInstance().program.eclaimAvailability != 1
                || UserAccount.getInstance().password.equals("")) {
            updateView();
        } else {
            // No parameters are passed here, unlike verifyAccount, which uses
            // fetchLoginAgreementLocal with nric and programId.
            UserAccount.getInstance().fetchLoginAgreement(null, new ResultCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(Object response, ErrorInfo errorInfo) {
                    handleLoginResult(response, errorInfo);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onViewCreated reads when restoring.
        outState.putInt("selectedFragmentNo", selectedFragmentNo);
    }
}
