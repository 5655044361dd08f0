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

/**
 * Shows a terms page in a WebView. The agree menu item chooses the next setup step from the
 * address that was loaded.
 */
public class TermsOfUseFragment extends c.j.a.d_2 {
    private UserAccount setupAccount;
    private WebView webView;
    private String url;

    /**
     * The address travels in the arguments Bundle under "url". If that entry is missing, url is
     * null and the equals call in i0 throws.
     */
    public static TermsOfUseFragment newInstance(String url) {
        TermsOfUseFragment tfu = new TermsOfUseFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        tfu.g1(args);
        return tfu;
    }

    public TermsOfUseFragment() {
    }

    @Override
    public void e0(Bundle savedInstanceState) {
        super.e0(savedInstanceState);

    }


    @Override
    public View i0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_agreement, container, false);
        url = p().getString("url");
        // Matching is on the exact address string. Any other address gets the eClaims title, and
        // agreeing to it only returns true.
        if (url.equals("https://app.provider.example/v2/app/info/NordiaTOU.html")) {
            i().setTitle("Terms of Use (NORDIA)");
        } else {
            i().setTitle("Terms of Use (eClaims)");
        }
        h1(true);
        setupAccount = SetupAccountActivity.currentUser;
        webView = (WebView) view.findViewById(R.id.wvLoginAgreement);
        webView.getSettings().setJavaScriptEnabled(true);

        final ProgressDialog progressDialog = new ProgressDialog(i());
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("Loading..");

        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Exceptions from dismissing or showing the dialog are swallowed, so page loading
                // goes on regardless.
                try {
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
        webView.loadUrl(url);
        return view;
    }

    @Override
    public void A0() {

        super.A0();
        // This session start is paired with onEndSession in B0.
        FlurryAgent.onStartSession(i());
        FlurryAgent.logEvent("LoginAgreementFragment");
    }

    @Override
    public void B0() {

        super.B0();
        FlurryAgent.onEndSession(i());
    }


    @Override
    public void h0(Menu menu, MenuInflater inflater) {
        super.h0(menu, inflater);
        menu.clear();
        inflater.inflate(R.menu.menu_login_agreement, menu);
    }

    @Override
    public boolean s0(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_agree) {
            FlurryAgent.logEvent("LoginAgreementFragment_AgreeAction");
            if (url.equals("https://www.provider.example/managedcare/clinic-locator-app/submit-eclaim-feature")) {
                // setupAccount.program must be non-null here. newFlow sends the user to OTP
                // verification with isFirstTime true. Otherwise FirstTimeSetupFragment is next.
                if (setupAccount.program.newFlow) {
                    VerifyOtpFragment fragment = new VerifyOtpFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("isFirstTime", true);
                    fragment.g1(args);
                    c.j.a.o transaction = i().y().b();
                    transaction.m(R.id.fragmentLayout, fragment, "VerifyOTPFragment");
                    transaction.e(null);
                    transaction.h();
                } else {
                    c.j.a.d_2 fragment = new FirstTimeSetupFragment();
                    c.j.a.o transaction = i().y().b();
                    transaction.m(R.id.fragmentLayout, fragment, "FirstTimeSetupFragment");
                    transaction.e(null);
                    transaction.g();
                }
            } else if (url.equals("https://app.provider.example/v2/app/info/NordiaTOU.html")) {
                // The other known terms page leads to membership type selection.
                c.j.a.d_2 fragment = new MembershipTypeFragment();
                c.j.a.o transaction = i().y().b();
                transaction.l(R.id.fragmentLayout, fragment);
                transaction.e(null);
                transaction.g();
            }
            return true;
        }
        return super.s0(item);
    }
}
