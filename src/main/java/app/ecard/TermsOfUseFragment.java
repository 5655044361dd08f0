/*
 * Shows a terms page in a WebView for the address given to newInstance, with a progress dialog
 * while pages load. The address also sets the title and decides what the Agree menu action does.
 * One fixed address leads to OTP verification or first-time setup, depending on program.newFlow. A
 * second fixed address leads to MembershipTypeFragment, and any other address leads nowhere. The
 * shared currentUser is captured when the view is built and read only when Agree is chosen on the
 * first fixed address. Analytics sessions follow onStart and onStop.
 */
package app.ecard;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.UserAccount;

public class TermsOfUseFragment extends androidx.fragment.app.Fragment {
    private UserAccount setupAccount;
    private WebView webView;
    /**
     * url is read from the arguments in onCreateView and compared again when a menu item is
     * chosen, so the menu depends on the view having been built first.
     */
    private String url;
    /**
     * This field refers to the same dialog as the local progressDialog. The field lets
     * onDestroyView reach it, while the WebViewClient callbacks use the local copy.
     */
    private ProgressDialog loadingDialog;

    /**
     * The address travels in the arguments Bundle under "url". If that entry is missing, url is
     * null and the equals call in onCreateView throws.
     */
    public static TermsOfUseFragment newInstance(String url) {
        TermsOfUseFragment tfu = new TermsOfUseFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        tfu.setArguments(args);
        return tfu;
    }

    public TermsOfUseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_agreement, container, false);
        url = getArguments().getString("url");
        // Only this address gets the NORDIA title. Every other address, including the eClaim
        // feature page, gets the eClaims title.
        if (url.equals("https://app.provider.example/v2/app/info/NordiaTOU.html")) {
            getActivity().setTitle("Terms of Use (NORDIA)");
        } else {
            getActivity().setTitle("Terms of Use (eClaims)");
        }
        // Without this call onCreateOptionsMenu would not run, and the Agree action would not
        // appear.
        setHasOptionsMenu(true);
        setupAccount = SetupAccountActivity.currentUser;
        webView = (WebView) view.findViewById(R.id.wvLoginAgreement);
        webView.getSettings().setJavaScriptEnabled(true);

        // A new dialog is made each time the view is built. It is shown on every page start and
        // dismissed on every page finish, so a redirect shows and hides it more than once.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Loading..");
        loadingDialog = progressDialog;

        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // Any exception from dismiss is ignored, for example when the page finishes
                    // after the window is gone.
                    progressDialog.dismiss();
                } catch (Exception ex) {

                }
            }


            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                try {
                    progressDialog.show();
                } catch (Exception ex) {

                }

            }
        });
        // Loading starts here, and onPageStarted shows the dialog.
        webView.loadUrl(url);
        return view;
    }

    @Override
    public void onStart() {

        super.onStart();
        // This session start is paired with onEndSession in onStop.
        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("LoginAgreementFragment");
    }

    @Override
    public void onStop() {

        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onDestroyView() {
        // The dialog is dismissed only if it is showing. The field is then cleared so no dialog
        // from an old view is kept.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
        super.onDestroyView();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared first, so any items added before are removed and only the agreement
        // menu remains.
        menu.clear();
        inflater.inflate(R.menu.menu_login_agreement, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_agree) {
            FlurryAgent.logEvent("LoginAgreementFragment_AgreeAction");
            // Agreeing to the eClaim feature page reads program.newFlow on the shared account, so
            // program must be set. The new flow opens OTP verification with isFirstTime set to
            // true. The old flow opens first-time setup.
            if (url.equals("https://www.provider.example/managedcare/clinic-locator-app/submit-eclaim-feature")) {
                if (setupAccount.program.newFlow) {
                    VerifyOtpFragment fragment = new VerifyOtpFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("isFirstTime", true);
                    fragment.setArguments(args);
                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentLayout, fragment, "VerifyOTPFragment");
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();
                } else {
                    androidx.fragment.app.Fragment fragment = new FirstTimeSetupFragment();
                    androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragmentLayout, fragment, "FirstTimeSetupFragment");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            } else if (url.equals("https://app.provider.example/v2/app/info/NordiaTOU.html")) {
                // Agreeing to the NORDIA terms leads to the membership type choice.
                androidx.fragment.app.Fragment fragment = new MembershipTypeFragment();
                androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragmentLayout, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
            // Agree always reports the item as handled, even when url matches neither address and
            // nothing is opened.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
