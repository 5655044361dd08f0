/*
 * Shows a member's e-card in a WebView by filling an HTML asset template with benefit data that
 * UserAccount fetches. A load runs loadAccount, then the program and eligibility checks, then
 * getBenefit, and on a first call also loadRecords, ending in renderEcard. Either reply can be
 * replaced by the migration overlay from showMigrationMessage, and showError swaps the card for an
 * error text whose message is also kept for the email enquiry. Record picking, the family list and
 * QR scanning report back through onActivityResult with codes 100, 200, 300 or the scanner's code.
 * Page scripts call back through inapp: URLs caught by EcardWebViewClient, and cardFaceFront
 * carries the shown face from one render to the next.
 */
package app.ecard;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.CaptureActivityPortrait;
import com.zalratra.android.activity.ContactUsAvivaNTUDetailsActivity;
import com.zalratra.android.activity.ContactUsDetailsActivity;
import com.zalratra.android.activity.ECardDependantActivity;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.FamilyListActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.MultipleRecordsActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.application.MHCClinicLocatorApplication;
import com.zalratra.android.model.BooleanCallback;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompaniesCollection;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.InsuranceProgram;
import com.zalratra.android.model.MemberInfo;
import com.zalratra.android.model.MigrationCompany;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DeviceUtils;
import com.zalratra.android.utility.EnquiryEmailHelper;
import com.zalratra.android.view.FilterView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are bound in onCreateView and onViewCreated, and the first load starts in onResume, so
 * every loader and callback below assumes those view fields are already set.
 */
public class EcardMainFragment extends Fragment implements FilterView.OnFilterClickListener, View.OnClickListener {

    /**
     * The view handed to onViewCreated; loadEcard looks up the instruction hand image through it.
     */
    private View rootView;

    /**
     * The inflated root layout; showMigrationMessage adds the migration overlay to it and removes
     * it again.
     */
    private FrameLayout rootLayout;
    /**
     * Record selector bar. updateRecordsView shows it only in portrait and only when the account
     * has more than one record list entry, and a switch to landscape hides it.
     */
    private LinearLayout multipleRecordsLayout;
    private FilterView filterView;

    /**
     * First-launch instruction overlay, shown by loadEcard until a tap dismisses it.
     */
    private FrameLayout instructionsView;
    private WebView webView;
    private FrameLayout loadingView;

    /**
     * Error text and its buttons, both switched on and off only through showError, except where a
     * caller hides the buttons right after it.
     */
    private TextView errorText;
    private LinearLayout errorButtons;

    /**
     * NRIC read from the fragment arguments; when it is non-empty, benefit requests carry it as
     * the "nric" parameter.
     */
    private String selectedNric;
    private UserAccount account;

    /**
     * Last message shown by showError, or "" after a clear; the email button passes it on as the
     * enquiry text.
     */
    private String enquiry;
    /**
     * Boxed flag set to false in onViewCreated, before onClick can unbox it when the instructions
     * are tapped.
     */
    private Boolean instructionsDismissed;
    /**
     * True when the template is filled with its front face first. A swipe reported by the page
     * toggles it, so the next render keeps the face the user left showing.
     */
    private Boolean cardFaceFront;

    /**
     * Migration overlay inflated without a parent in onCreateView, so it can be added to
     * rootLayout and removed again as often as needed.
     */
    private LinearLayout migrationMessageView;
    private TextView migrationText;
    private Button downloadAppButton;

    /**
     * When false, the next onResume skips its reload and sets the flag back to true;
     * onActivityResult clears it after a record pick has already reloaded.
     */
    private boolean refreshOnResume;

    private Button qrScannerButton;

    /**
     * Set in onCreate, so it refers to the most recently created instance and is null before any
     * is created.
     */
    private static EcardMainFragment instance;


    /**
     * Sends the scanned QR contents to account.addOpenVisit and reports the outcome in a dialog. A
     * 404 gets a fixed "invalid code" text, other errors show the server's "Message" entry, and
     * success shows a dialog that cannot be cancelled by tapping outside it.
     */
    private void showScanResult(String mobileQrCode)
    {
        account.addOpenVisit(mobileQrCode, new ResultCallback() {
            @Override
            public void onStart() {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                // The reply can arrive after the fragment has left its activity, where
                // getActivity() would no longer give a usable dialog context.
                if (!isAdded()) return;
                loadingView.setVisibility(View.GONE);
                Log.d("ECardFragment", "[callApiOpenNewVisit][onComplete][error]"+(error != null));

                if (error != null) {
                    Log.d("ECardFragment", "[callApiOpenNewVisit][onComplete][error.code]" + error.code);
                    String errorMsg = error.messages.get("Message");
                    Log.d("ECardFragment", "[callApiOpenNewVisit][onComplete][errorMsg]" + errorMsg);

                    if (error.code == 404) {

                        new AlertDialog.Builder(getActivity())
                                .setIcon(R.drawable.ic_alert_red)
                                .setTitle("Failed Scan Barcode")
                                .setMessage("Invalid QR Code. Please try again.")
                                .setPositiveButton("Okay", (dialog, id) -> dialog.cancel())
                                .create()
                                .show();
                    }
                    else{
                        errorMsg = error.messages.get("Message");
                        new AlertDialog.Builder(getActivity())
                                .setIcon(R.drawable.ic_alert_red)
                                .setTitle("Failed Scan Barcode")
                                .setMessage(errorMsg)
                                .setPositiveButton("Okay", (dialog, id) -> dialog.cancel())
                                .create()
                                .show();

                    }

                    // Stops here so the success dialog is never shown after an error dialog.
                    return;
                }
                new AlertDialog.Builder(getActivity())
                        .setIcon(R.drawable.ic_success)
                        .setCancelable(false)
                        .setTitle("Success")
                        .setMessage("Your identification is verified")
                        .setPositiveButton("Okay", (dialog, id) -> dialog.cancel())
                        .create()
                        .show();

            }
        });
    }


    public static synchronized EcardMainFragment getInstance() {
        return instance;
    }

    /**
     * Member data is HTML-escaped before it goes into the template, so it renders as text rather
     * than markup. Null becomes an empty string. The benefit text is HTML already and goes in as it is.
     */
    private static String htmlText(String value) {
        return value != null ? TextUtils.htmlEncode(value) : "";
    }

    /**
     * No arguments are set, so loadAccount takes its second branch and works on the shared
     * UserAccount itself.
     */
    public static EcardMainFragment newInstance(){
        EcardMainFragment fragment = new EcardMainFragment();
        return fragment;
    }

    /**
     * Called again at the start of every loadEcard. With fragment arguments, it stores the
     * selected NRIC and works on the object returned by copy(), so changes made while loading go
     * to that object. Without arguments, it uses the shared UserAccount instance directly.
     */
    private void loadAccount()
    {
        Bundle args = getArguments();
        if(args != null) {
            selectedNric = args.getString("selectedNRIC");
            account = UserAccount.getInstance().copy();
            Log.d("ECardFragment", "mMyAccountUser: " + account);
        }
        else {
            account = UserAccount.getInstance();
            Log.d("ECardFragment", "MyAccount2.shareMyAccount(): " + account);
        }
    }
    private void shareAccount()
    {
        UserAccount.getInstance();
    }

    /**
     * forSupportFragment sends the scan result to this fragment's onActivityResult, where the
     * default branch picks it up. Only QR codes are looked for, camera 0 is used, and the scan
     * screen is the portrait capture activity.
     */
    private void startQrScanner() {
        IntentIntegrator scanIntegrator = IntentIntegrator.forSupportFragment(this);
        scanIntegrator.setDesiredBarcodeFormats("QR_CODE");
        scanIntegrator.setCameraId(0);
        scanIntegrator.setOrientationLocked(false);
        scanIntegrator.setPrompt("Scan QR Code");
        scanIntegrator.setBeepEnabled(true);
        scanIntegrator.setBarcodeImageEnabled(true);
        scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
        scanIntegrator.initiateScan();
    }

    /**
     * Returns true and shows the overlay when the account's program has a migration company with
     * the e-card disabled whose code matches. For a non-dependant the match is against
     * account.companyCode, ignoring case. For a dependant it is against the benefit's policy
     * number, with case counted. Callers stop on true, so the card is not rendered beneath the
     * overlay.
     */
    private Boolean showMigrationMessage() {
        if (account == null) {
            return false;
        }

        try {
            // Removes any overlay left by an earlier call first, so the view is never added twice;
            // an added view with a parent would throw on a second addView.
            if (rootLayout.getChildCount() > 0) {
                rootLayout.removeView(migrationMessageView);
            }
        }
        catch (Exception e) {

        }

        CompaniesCollection companiesCollection = CompaniesCollection.getInstance();
        // The first matching company wins and ends the search; with no match the result is false
        // and the overlay stays removed.
        for (MigrationCompany company : companiesCollection.getCompanies()) {
            if (account.program != null
                    && account.program.programId == company.getProgramId()) {

                if (company.isDisabledEcard()) {
                    if((!account.dependant && company.getCompanyCode().equalsIgnoreCase(account.companyCode))
                            || (account.dependant && account.benefit != null && company.getCompanyCode().equals(account.benefit.getPolicyNumber()))) {
                        Log.d("ECardFragment", company.toString());
                        try {
                            // -1 and -1 are MATCH_PARENT for width and height, so the overlay
                            // covers the whole card area. Bringing the record selector to the
                            // front keeps it usable above the overlay.
                            rootLayout.addView(migrationMessageView, -1, -1);
                            multipleRecordsLayout.bringToFront();
                            migrationText = rootLayout.findViewById(R.id.textView_migration_msg);
                            downloadAppButton = rootLayout.findViewById(R.id.button_download_app);

                            migrationText.setText(company.getDisabledEcardMsg());
                            // The download button appears only when the company enables it, and
                            // opens the company's store link through ACTION_VIEW.
                            if (company.isDisabledEcardDownload()) {
                                downloadAppButton.setVisibility(View.VISIBLE);
                                downloadAppButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        String url = company.getPlaystore();
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(url));
                                        startActivity(i);
                                    }
                                });
                            } else {
                                downloadAppButton.setVisibility(View.GONE);
                            }
                        }
                        catch (Exception e) {

                        }

                        // Returns true even if building the overlay threw, since the account still
                        // counts as migrated.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only acts in portrait; in landscape the bar keeps whatever visibility onConfigurationChanged
     * gave it. With records present, the filter shows the "companyName" entry of
     * account.selectedRecord as its description.
     */
    private void updateRecordsView() {
        if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d("ECardFragment", "account.multipleRecords.size(): " + account.multipleRecords.size());
            if(account.multipleRecords.size() == 0) {
                multipleRecordsLayout.setVisibility(View.GONE);
            } else {
                multipleRecordsLayout.setVisibility(View.VISIBLE);
                multipleRecordsLayout.invalidate();
                filterView.setTitleAndDescription("Company", account.selectedRecord.get("companyName"));
            }
        }
    }



    /**
     * Every FlurryAgent session started here is closed in onStop with the same activity.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("ECardFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("ECardFragment", "onViewCreated");
        // Resets the dismissal flag for each new view. refreshOnResume starts true so the first
        // onResume loads the card.
        instructionsDismissed = false;
        refreshOnResume = true;

        multipleRecordsLayout = view.findViewById(R.id.linearLayoutMultipleRecord2);
        filterView = view.findViewById(R.id.filter_multipleRecords2);
        if(filterView != null) {
            filterView.setListener(this);
            // 600 is the position that onFilterClick checks before it opens the record picker.
            filterView.setPosition(600);
        }

        ImageButton btnSetup = view.findViewById(R.id.ecard_button_setup);
        btnSetup.setOnClickListener(this);

        ImageButton btnEmail = view.findViewById(R.id.ecard_button_email);
        btnEmail.setOnClickListener(this);

        loadAccount();

        ImageButton btnRefresh = view.findViewById(R.id.ecard_button_refresh);
        btnRefresh.setOnClickListener(this);

        ImageButton btnFlip = view.findViewById(R.id.ecard_button_flip);
        btnFlip.setOnClickListener(this);

        ImageButton btnPhone = view.findViewById(R.id.ecard_button_phone);
        // The phone and QR buttons are looked up with a null check, so a layout without them still
        // works; the setup, email, refresh and flip buttons are used without one.
        if(btnPhone != null) btnPhone.setOnClickListener(this);

        qrScannerButton = view.findViewById(R.id.btn_qr_scanner);
        if (qrScannerButton != null) qrScannerButton.setOnClickListener(this);



        instructionsView = view.findViewById(R.id.ecard_instructions_view);
        cardFaceFront = true;
        webView = view.findViewById(R.id.ecard_webview);
        // JavaScript stays on because the flip button and the page's swipe and dependant actions
        // are driven by scripts in the template.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new EcardWebViewClient());
        // Posted so it runs after layout, when the WebView's width and height are known. The card
        // keeps an 8:5 ratio: in portrait an 800 px width gives 800 x 500, and in landscape a 500
        // px height gives 800 x 500.
        webView.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams lp;
                Context ctx = MHCClinicLocatorApplication.appContext;
                if(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    lp = new RelativeLayout.LayoutParams(webView.getWidth(), webView.getWidth() * 5 / 8);
                } else {
                    lp = new RelativeLayout.LayoutParams(webView.getHeight() * 8 / 5, webView.getHeight());
                }
                lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                webView.setBackgroundColor(Color.TRANSPARENT);
                webView.setLayoutParams(lp);
            }
        });

        // rootView and the error views are assigned after the WebView setup; nothing before this
        // point in the method uses them.
        loadingView = view.findViewById(R.id.ecard_loading_view);

        rootView = view;
        errorText = rootView.findViewById(R.id.ecard_text_error);
        errorButtons = rootView.findViewById(R.id.ecard_buttons_error);

        int orientation = getResources().getConfiguration().orientation;

    }

    /**
     * Full reload of the card. It re-reads the account, shows the first-launch instructions if
     * needed, and stops with an error when the program has no Android e-card or the account is not
     * allowed one. Otherwise it fetches the benefit, a dependant's when selectedNric is set, and
     * either renders it or goes on to loadRecords.
     */
    public void loadEcard() {
        loadAccount();

        // Show instruction for firsttime
        if(!MainActivity.hasLaunched && instructionsView != null) {
            instructionsView.setVisibility(View.VISIBLE);
            instructionsView.setOnClickListener(this);

            ImageView hand = rootView.findViewById(R.id.ecard_instructions_hand);
            Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.leftright);
            // The hand animation is skipped in test mode, but the instructions themselves are
            // still shown.
            if(!DeviceUtils.isTestMode())
                hand.startAnimation(a);
        }

        // androidEcard must be exactly 1 and allowEcard exactly "Y"; any other value stops the
        // load with an error before any request is sent.
        if(account.program.androidEcard != 1) {
            showError(getString(R.string.ecard_not_supported));
            return;
        } else {
            if(!account.allowEcard.equals("Y")) {
                String errorMsg;
                if(account.program.programId == 6) {
                    errorMsg = "We are sorry. We cannot process your request. Please contact Fabrikam at 5550 0100 for assistance.";
                } else {
                    errorMsg = "Sorry, this module is not applicable to you.";
                }
                showError(errorMsg);
                // Hidden after showError, which always shows the buttons, so this message appears
                // without the retry and email actions.
                errorButtons.setVisibility(View.INVISIBLE);
                return;
            } else {
                // Clears any earlier error and makes the WebView visible again before the request
                // starts.
                showError(null);
            }
        }

        // Dependants
        Map<String, String> params = null;
        // params stays null for the account holder's own card, and holds just the "nric" entry for
        // a dependant.
        if(selectedNric != null && selectedNric.length() > 0) {
            params = new HashMap<>();
            params.put("nric", selectedNric);
        }

        // Load!
        account.getBenefit(params, new BooleanCallback() {
            @Override
            public void onStart() {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(Object result, boolean firstCall, ErrorInfo error) {
                // An answer that arrives after the fragment has left its activity is dropped.
                if (!isAdded()) return;
                loadingView.setVisibility(View.GONE);

                // On error the migration check runs first, so a migrated company sees the overlay
                // instead of the server's error.
                if(error != null) {
                    if (showMigrationMessage()) {
                        return;
                    }

                    // Only a 409 carrying exactly this server message gets the fixed text without
                    // buttons; every other error shows the server's "Message" entry with the
                    // buttons.
                    if(error.code == 409 && error.messages.get("Message").equals("Benefit Scheme is not allowed.")) {
                        showError("Sorry, this module is not applicable to you.");
                        errorButtons.setVisibility(View.INVISIBLE);
                    } else {
                        String errorMsg = error.messages.get("Message");
                        showError(errorMsg);
                    }
                    return;
                }

                // The migration check also runs after a successful reply, so a migrated company's
                // card is never rendered.
                if (showMigrationMessage()) {
                    return;
                }

                if(result == null) {
                    String errorMsg = "Server error, please try again";
                    showError(errorMsg);
                    return;
                }

                // firstCall makes a second request, through loadRecords, that also carries the
                // record selection; otherwise the benefit already fetched is rendered at once.
                if(firstCall) {
                    updateRecordsView();
                    loadRecords();
                }
                else {
                    loadingView.setVisibility(View.GONE);
                    renderEcard(account);
                }

            }
        });
    }

    /**
     * Fetches the benefit again for the currently selected record and renders it. Error and
     * migration handling follow the same order as in loadEcard, and a migration overlay again
     * prevents rendering.
     */
    public void loadRecords() {
        showError(null);
        // A dependant's card stays the dependant's for the record picked.
        Map<String, String> params = new HashMap<>();
        // Unlike loadEcard, the request always gets a map, which is empty for the account holder's
        // own card.
        if(selectedNric != null && selectedNric.length() > 0) params.put("nric", selectedNric);
        account.getBenefitWithRecordId(params, new ResultCallback() {

            @Override
            public void onStart() {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                if (!isAdded()) return;
                loadingView.setVisibility(View.GONE);
                if(error != null) {
                    if (showMigrationMessage()) {
                        return;
                    }
                    String errorMsg = error.messages.get("Message");
                    showError(errorMsg);
                    return;
                }

                if (showMigrationMessage()) {
                    return;
                }

                renderEcard(account);
            }
        });
    }

    /**
     * Chooses the asset template for the program. Before HONEYCOMB a smaller set of templates is
     * used. From HONEYCOMB on, program 6 first checks whether the policy number is in the
     * CompanyCollection list for that program, then checks the scheme type. A program 6 account
     * whose scheme is neither "PREMIER" nor "SUPREME", such as "BASIC", falls through the program
     * 7 and 17 tests to the default template. Program 17 gets its own template only when the group
     * code is "FW".
     */
    public String getEcardTemplateFilename(InsuranceProgram insuranceProgram, MemberInfo benefit) {

        Log.d("ECardFragment", "getEcardTemplateFilename " + insuranceProgram.programId);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if(insuranceProgram.programId == 3) {
                return "Ecard-PRU-ginger.html";
            } else if(insuranceProgram.programId == 16) {
                return "Ecard-CT-ginger.html";
            } else if(insuranceProgram.programId == 4) {
                return "Ecard-Income-ginger.html";
            } else if(insuranceProgram.programId == 6) {
                return "Ecard-AVIVA-ginger.html";
            } else if(insuranceProgram.programId == 7) {
                // The scheme type is read from account.benefit, not from the benefit parameter;
                // renderEcard passes the same object, so the two agree there.
                Log.d("ECardFragment", account.benefit.getSchemeType());
                if(account.benefit.getSchemeType().equals("PREMIER")) {
                    return "Ecard-QBE-SIA-ginger.html";
                } else {
                    return "Ecard-QBE-ginger.html";
                }
            } else { // Default
                return "Ecard-ginger.html";
            }
        } else {
            if(insuranceProgram.programId == 16) {
                return "Ecard-CT.html";
            } else if(insuranceProgram.programId == 4) {
                return "Ecard-Income.html";
            } else if(insuranceProgram.programId == 3) {
                return "Ecard-PRU.html";
            } else if(insuranceProgram.programId == 6) {
                // Companies in this list use their own template
                CompanyCollection companyCollection = CompanyCollection.getInstance();
                List<Company> avivaCompanies = companyCollection.getAvivaCompanies();
                for(Company company :  avivaCompanies) {
                    if(company.getCompanyCode().equals(benefit.getPolicyNumber())) {
                        return "Ecard-AVIVA-NTU.html";
                    }
                }

                if(account.benefit.getSchemeType().equals("PREMIER")) {
                    return "Ecard-AVIVA-premier.html";
                } else if(account.benefit.getSchemeType().equals("SUPREME")) {
                    return "Ecard-AVIVA-supreme.html";
                }

            }
            if(insuranceProgram.programId == 7) {
                Log.d("ECardFragment", account.benefit.getSchemeType());
                if(account.benefit.getSchemeType().equals("PREMIER")) {
                    return "Ecard-QBE-SIA.html";
                } else {
                    return "Ecard-QBE.html";
                }
            } else if(insuranceProgram.programId == 17 && benefit.getGroupCode().equals("FW") ) {
                return "Ecard-FWD-maid.html";
            } else { // Default
                return "Ecard.html";
            }
        }

    }

    /**
     * Loads the family list before opening it. When firstCall is set it first makes the second
     * request through openFamilyList; otherwise it opens FamilyListActivity directly. Both ways
     * use request code 200, so the chosen dependant comes back to onActivityResult.
     */
    public void openDependants() {
        showError(null);
        account.getFamily(null, new BooleanCallback() {
            @Override
            public void onStart() {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(Object result, boolean firstCall, ErrorInfo error) {
                loadingView.setVisibility(View.GONE);
                if(error != null) {
                    String errorMsg = error.messages.get("Message");
                    showError(errorMsg);
                    return;
                }

                if(firstCall) {
                    // Returns without opening a screen when the activity is gone or finishing,
                    // since starting an activity from a detached fragment fails.
                    if(getActivity()==null || getActivity().isFinishing()) return;
                    openFamilyList();
                }
                else {
                    if(getActivity()==null || getActivity().isFinishing()) return;
                    Intent intent = new Intent(getActivity(), FamilyListActivity.class);
                    startActivityForResult(intent, 200);
                }
            }
        });
    }

    /**
     * Runs the record-aware family request and opens the family list only when it succeeds; an
     * error leaves the server's message on screen instead.
     */
    public void openFamilyList() {
        showError(null);
        account.getFamilyWithRecordId(null, new ResultCallback() {
            @Override
            public void onStart() {
                loadingView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                if (!isAdded()) return;
                loadingView.setVisibility(View.GONE);
                if(error != null) {
                    String errorMsg = error.messages.get("Message");
                    showError(errorMsg);
                    return;
                }
                Intent intent = new Intent(getActivity(), FamilyListActivity.class);
                startActivityForResult(intent, 200);
            }
        });
    }

    /**
     * Wraps loadEcard so that callers outside this fragment get a printed stack trace instead of
     * an exception.
     */
    public void reloadEcard() {
        try{
            loadEcard();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A non-null message replaces the card with the error text and its buttons and keeps the
     * message as the enquiry. null restores the card and clears the enquiry to "". INVISIBLE
     * rather than GONE keeps the WebView's laid-out size, so the 8:5 params set in onViewCreated
     * still apply when it returns.
     */
    public void showError(String errorMsg) {
        if(errorMsg != null) {
            // Hide instruction and webview
            if(instructionsView != null) instructionsView.setVisibility(View.GONE);

            enquiry = errorMsg;
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(errorMsg);
            errorButtons.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
        } else {
            enquiry = "";
            errorText.setVisibility(View.INVISIBLE);
            errorButtons.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the card HTML from the template and loads it into the WebView. String.replace swaps
     * every copy of a placeholder, so each %%...%% marker must be unique to the field it stands
     * for. A missing asset or bad JSON is caught and printed, and the WebView keeps whatever it
     * showed before.
     */
    public void renderEcard(UserAccount account) {
        Log.d("ECardFragment", "this : " + this.getActivity());
        try {
            // True means the masked NRIC is shown. A match in the unmasked-ID company list, by
            // policy number, switches it to false so that the full NRIC appears.
            Boolean F5_HIDE_EMPLOYEE = true;

            CompanyCollection companyCollection = CompanyCollection.getInstance();
            List<Company> unmaskedIdCompanies = companyCollection.getUnmaskedIdCompanies();
            for(Company company : unmaskedIdCompanies) {
                if(account.benefit != null && company.getCompanyCode().equals(account.benefit.getPolicyNumber())) {
                    F5_HIDE_EMPLOYEE = false;
                    break;
                }
            }

            String assetFile = getEcardTemplateFilename(account.program, account.benefit);
            // The template name is also used in the base URL below, so relative links in the
            // template resolve inside the assets folder.
            InputStream is = MHCClinicLocatorApplication.appContext.getAssets().open(assetFile);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // The bytes are decoded with the platform's default charset, while the WebView is told
            // the content is UTF-8.
            String htmlContent = new String(buffer);

            // Show front or back of e-card, depending on variable cardFaceFront
            htmlContent = htmlContent.replace("%%cardFaceFront%%", cardFaceFront?"front":"back");
            htmlContent = htmlContent.replace("%%cardFaceBack%%", cardFaceFront?"back":"front");

            // Card style by program
            if(account.program.programId == 1
                    || account.program.programId == 14
                    || account.program.programId == 19
                    || account.program.programId == 20) {	htmlContent = htmlContent.replace("ecard-mhc-front", "ecard-mhc-front"); }
            else if(account.program.programId == 18) {	htmlContent = htmlContent.replace("ecard-mhc-front", "ecard-mhc-sompo"); }
            else {	htmlContent = htmlContent.replace("ecard-mhc-front", "ecard-mhc-white"); }

            // Normal fields
            htmlContent = htmlContent.replace("%%Content-Policy%%", htmlText(account.benefit.getPolicyNumber()));
            htmlContent = htmlContent.replace("%%Content-Name%%", htmlText(account.benefit.getMemberName()));

            // An empty string when no masked NRIC exists, even if a full NRIC is present;
            // otherwise the masked or full value, chosen by F5_HIDE_EMPLOYEE.
            String Content_NRIC = account.benefit.getMaskedNric()!=null?F5_HIDE_EMPLOYEE?account.benefit.getMaskedNric():account.benefit.getMemberNric():"";
            htmlContent = htmlContent.replace("%%Content-NRIC%%", htmlText(Content_NRIC));

            htmlContent = htmlContent.replace("%%Content-Company%%", htmlText(account.benefit.getCompany()));
            htmlContent = htmlContent.replace("%%Content-Benefit%%", account.benefit.getBenefitText() != null ? account.benefit.getBenefitText() : "");
            htmlContent = htmlContent.replace("%%Content-Remarks%%", htmlText(account.benefit.getSpecialRemarks()));
            htmlContent = htmlContent.replace("%%Content-Time%%", htmlText(account.benefit.getServerResponseTimeText()));

            // Render employee info if it is a dependant e-card
            if(account.benefit.getMemberType() == 2) {
                htmlContent = htmlContent.replace("employeeHide", "employeeShow");
                htmlContent = htmlContent.replace("%%Content-Employee%%", htmlText(account.benefit.getEmployeeName()));
                htmlContent = htmlContent.replace("%%dependantHide%%", "dependantHide");
            }

            // For program 6 companies in the CompanyCollection list, the template holds one
            // benefit row between the start and end markers, and this block repeats that row once
            // per benefit.
            if(account.program.programId == 6) {
                CompanyCollection companyCollection1 = CompanyCollection.getInstance();
                List<Company> avivaCompanies = companyCollection1.getAvivaCompanies();
                for(Company company :  avivaCompanies) {
                    if(account.benefit != null && company.getCompanyCode().equals(account.benefit.getPolicyNumber())) {
                        // 28 is the length of the start marker, so begin points just past it and
                        // the row copied is everything up to the end marker.
                        int begin = htmlContent.indexOf("%%Content-BenefitListStart%%") + 28;
                        int end = htmlContent.indexOf("%%Content-BenefitListEnd%%");
                        String stringToBeRepeated = htmlContent.substring(begin, end);

                            // For each benefit, replace name and value
                        if(account.benefit.getBenefitArray()!= null) {
                            // Each pass fills the only unfilled row, then, except on the last
                            // pass, puts a fresh unfilled copy in front of the end marker. For 3
                            // benefits this gives rows 1, 2 and 3 with no copy left over. An empty
                            // or null array leaves the one row with its placeholders unfilled.
                            for(int i=0; i < account.benefit.getBenefitArray().length(); i++) {
                                htmlContent = htmlContent.replace("%%Content-BenefitName%%", htmlText(account.benefit.getBenefitArray().optJSONObject(i).optString("name")));
                                htmlContent = htmlContent.replace("%%Content-BenefitDisplayText%%", htmlText(account.benefit.getBenefitArray().optJSONObject(i).optString("displayText")));
                                if (i != account.benefit.getBenefitArray().length()-1) {
                                    htmlContent = htmlContent.replace("%%Content-BenefitListEnd%%", stringToBeRepeated +"%%Content-BenefitListEnd%%");
                                }
                            }
                        }
                        // Remove placeholder tags
                        htmlContent = htmlContent.replace("%%Content-BenefitListStart%%", "");
                        htmlContent = htmlContent.replace("%%Content-BenefitListEnd%%", "");
                        break;
                    }
                }
            }

            // Program 17 with group "FW" gets a valid-at date, shown by removing its hide class
            // only when the date exists, and a row per policy with escaped name and description.
            if(account.program.programId == 17 && account.benefit.getGroupCode().equals("FW") ) {
                if(account.benefit.getValidAt() != null) {
                    htmlContent = htmlContent.replace("%%Content-ValidAt%%", htmlText(account.benefit.getValidAt()));
                    htmlContent = htmlContent.replace("validAtHide", "");
                }

                JSONArray policyArray = account.benefit.getPolicyArray();
                StringBuilder html = new StringBuilder();
                for(int i=0; i < policyArray.length(); i++) {
                    // getJSONObject throws JSONException for a non-object entry, which aborts the
                    // whole render through the catch below.
                    JSONObject item = policyArray.getJSONObject(i);
                    html.append("<div class=\"fieldTitle fieldTitle_fwd_maid\" align=\"left\">" + htmlText(item.optString("name")) + "</div><div>:</div>"
                            + "<div class=\"fieldContent\" align=\"left\">" + htmlText(item.optString("description")) + "</div><div class=\"clearFloats\"></div>");
                }
                htmlContent = htmlContent.replace("%%Content-Policies%%", html.toString());
            }

            // The two branches differ only in the history URL passed as the last argument.
            if(DeviceUtils.isTestMode()) {
                webView.loadDataWithBaseURL("file:///android_asset/" + assetFile,
                        htmlContent,
                        "text/html",
                        "UTF-8",
                        "data:text/html;charset=utf-8;base64,");
            } else {
                webView.loadDataWithBaseURL("file:///android_asset/" + assetFile,
                        htmlContent,
                        "text/html",
                        "UTF-8",
                        "");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes results from the screens this fragment starts. 100 comes from the record picker, 200
     * from the family list, 300 from elsewhere, and any other code is treated as a possible QR
     * scan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ECardFragment", "onActivityResult");

        // Check which request we're responding to
        switch (requestCode) {
            // Multiple records
            case 100:
                // Without data, the earlier selection is kept and the records are still reloaded.
                if(data != null) {
                    Map<String, String> cText = (Map<String, String>) data.getSerializableExtra("selectedRecordForMultiRecords");
                    account.selectedRecord = cText;
                }
                updateRecordsView();
                loadRecords();
                // Stops the onResume that follows this result from reloading the card a second
                // time.
                refreshOnResume = false;
                loadRecords();
                break;

            // Dependants (e-card)
            case 200:
                if (data != null) {
                    // Opens the dependant's e-card screen with the chosen NRIC under
                    // "selectedNRIC", the same key loadAccount reads from fragment arguments.
                    String selectedNRIC = data.getStringExtra("selectedNRIC");
                    Bundle args = new Bundle();
                    args.putString("selectedNRIC", selectedNRIC);
                    Intent intent = new Intent(getActivity(), ECardDependantActivity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                }
                break;
            case 300:
                openFamilyList();
                break;
            // Codes 100, 200 and 300 belong to this fragment. Every other code goes to
            // IntentIntegrator.parseActivityResult, and a non-null result.getContents() is sent as the
            // QR code.
            default: {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                Log.d("ECardFragment", "[onActivityResult][result]" + result);

                if (result != null && result.getContents() != null) {
                    showScanResult(result.getContents());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes this fragment the one returned by getInstance.
        instance = this;
    }

    /**
     * 600 is the position set on filterView in onViewCreated; the picker receives the whole
     * account and returns its choice under request code 100.
     */
    @Override
    public void onFilterClick(int position) {
        if(position == 600) {
            Intent intent = new Intent(getActivity(), MultipleRecordsActivity.class);
            Bundle args = new Bundle();
            args.putSerializable("account", account);
            intent.putExtras(args);
            startActivityForResult(intent, 100);
        }
    }

    /**************************************************************************
     * WebViewClient
     *************************************************************************/
    private class EcardWebViewClient extends WebViewClient {
        /**
         * Returning true for every URL keeps the WebView on the card and keeps any link from
         * opening in it. Only inapp: URLs have effects: a card swipe toggles cardFaceFront, the
         * dependants button calls openDependants, and in test mode the rotation script is stopped.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //If you will not use this method url links are open in new browser not in webview
            Uri uri = Uri.parse(url);
            Log.d("ECardFragment", "url: " + url);
            Log.d("ECardFragment", "uri: " + uri);
            if(uri.getScheme().equals("inapp")) {
                if(uri.getHost().equals("updateCardFaceAction")) {
                    FlurryAgent.logEvent("ECardFragment_SwipeEcardAction");
                    Log.d("ECardFragment", "updateCardFaceAction: ");
                    // Only the flag changes here; the page has already flipped itself, and the
                    // flag makes the next render start on that face.
                    cardFaceFront = !cardFaceFront;
                }
                if(uri.getHost().equals("dependantButtonAction")) {
                    FlurryAgent.logEvent("ECardFragment_DependantsAction");
                    Log.d("ECardFragment", "dependantButtonAction: ");
                    openDependants();
                }
                // In test mode, stop the javascript animation
                if(DeviceUtils.isTestMode()) {
                    if(uri.getHost().equals("stopRotationInTestMode")) {
                        webView.loadUrl("javascript:stopRotation()");
                    }
                }
            }
            return true;
        }
    }

    /**
     * Clears the enquiry for the new view. The migration overlay is inflated here, once per view,
     * and attached only when showMigrationMessage finds a match.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        enquiry = "";
        rootLayout = (FrameLayout) inflater.inflate(R.layout.fragment_ecard, container, false);
        migrationMessageView = (LinearLayout) inflater.inflate(R.layout.layout_migration_message, null);
        return rootLayout;
    }

    /**************************************************************************
     * OnClickListener
     *************************************************************************/
    @Override
    public void onClick(View v) {
        // Refresh runs the full loadEcard, which also clears any earlier error before requesting
        // again.
        if(v.getId() == R.id.ecard_button_refresh) {
            FlurryAgent.logEvent("ECardFragment_RefreshAction");
            loadEcard();
        } else if(v.getId() == R.id.ecard_button_flip) {
            FlurryAgent.logEvent("ECardFragment_FlipEcardAction");
            // Flipping is done by the template's flipCardRight script, so cardFaceFront is not
            // changed here.
            webView.loadUrl("javascript:flipCardRight($('.card'))");
        } else if(v.getId() == R.id.ecard_button_phone) {
            Log.d("ECardFragment", "callAction");

            // Uses the shared UserAccount, not the account field, so on a dependant's screen the
            // company check follows the shared account's dependant flag. Accounts in program 6
            // whose company appears in the CompanyCollection list for that program go to the
            // dedicated contact screen; the rest go to the general one.
            UserAccount userAccount = UserAccount.getInstance();
            if (userAccount.program != null && userAccount.program.programId == 6) {
                CompanyCollection companyCollection = CompanyCollection.getInstance();
                List<Company> avivaCompanies = companyCollection.getAvivaCompanies();
                for(Company company :  avivaCompanies) {
                    if((!userAccount.dependant
                            && company.getCompanyCode().equals(userAccount.companyCode))
                            || (userAccount.dependant
                            && userAccount.benefit != null
                            && company.getCompanyCode().equals(userAccount.benefit.getPolicyNumber()))
                    ) {
                        Intent intent = new Intent(getActivity(), ContactUsAvivaNTUDetailsActivity.class);
                        startActivity(intent);
                        return;
                    }
                }
            }

            Intent intent = new Intent(getActivity(), ContactUsDetailsActivity.class);
            intent.putExtra("company", "Contoso Group\nContoso Services");
            startActivity(intent);
        } else if(v.getId()==R.id.ecard_instructions_view) {
            // The first tap fades the overlay out and sets both flags, so later loadEcard calls on
            // this view or new ones no longer show the instructions.
            if(!instructionsDismissed) {
                FlurryAgent.logEvent("ECardFragment_DismissInstructionAction");
                Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
                if(!DeviceUtils.isTestMode())
                    v.startAnimation(a);
                v.setVisibility(View.GONE);
                MainActivity.hasLaunched = instructionsDismissed = true;
            }
        } else if(v.getId() == R.id.ecard_button_setup) {
            FlurryAgent.logEvent("ECardFragment_SetupAccountAction");
            Log.d("ECardFragment", "Setup Account");
            Intent intent = new Intent(getActivity(), SetupAccountActivity.class);
            startActivity(intent);
        }

        // A separate if rather than another else-if, though no view id can match both chains.
        // Program 6 accounts in the CompanyCollection list get the contact screen instead of
        // email, using the same test as the phone button.
        if(v.getId() == R.id.ecard_button_email) {
            FlurryAgent.logEvent("ECardFragment_EmailAction");
            Log.d("ECardFragment", "Email feedback");
            // For the listed companies, open the contact page instead of sending an email
            UserAccount userAccount = UserAccount.getInstance();
            if (userAccount.program != null && userAccount.program.programId == 6) {
                CompanyCollection companyCollection = CompanyCollection.getInstance();
                List<Company> avivaCompanies = companyCollection.getAvivaCompanies();
                for(Company company :  avivaCompanies) {
                    if((!userAccount.dependant
                            && company.getCompanyCode().equals(userAccount.companyCode))
                            || (userAccount.dependant
                            && userAccount.benefit != null
                            && company.getCompanyCode().equals(userAccount.benefit.getPolicyNumber()))
                    ) {
                        Intent intent = new Intent(getActivity(), ContactUsAvivaNTUDetailsActivity.class);
                        startActivity(intent);
                        return;
                    }
                }
            }

            // A logged-in account with a complete profile gets an email chooser prefilled with the
            // last error as the enquiry; if no app can handle it, an error dialog is shown
            // instead.
            if(UserAccount.getInstance().loggedIn && UserAccount.getInstance().isProfileComplete()) {
                try{
                    Intent intent = EnquiryEmailHelper.createECardSetupIntent(UserAccount.getInstance(), enquiry);
                    Intent chooserIntent = Intent.createChooser(intent, "Email with:");
                    startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    ErrorDialogFragment edf = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                    if(edf != null) {
                        edf.show(getActivity().getSupportFragmentManager(), "ECardFragment");
                    }
                }
            } else {
                Intent intent = new Intent(getActivity(), EmailFormActivity.class);
                // The form receives a blank UserAccount when nobody is logged in, and the shared
                // account otherwise.
                intent.putExtra("account", !UserAccount.getInstance().loggedIn ? new UserAccount() : UserAccount.getInstance());
                intent.putExtra("enquiry", enquiry);
                intent.putExtra("purpose", "Email Ecard Setup");
                startActivity(intent);
            }
        }
        // The QR button starts the scanner; its result comes back through the default branch of
        // onActivityResult.
        if (v.getId() == R.id.btn_qr_scanner) {
            startQrScanner();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only hides the selector in landscape; returning to portrait leaves it hidden until
        // updateRecordsView runs on the next load.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            multipleRecordsLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("ECardFragment", "onResume");

        // Reloads on each resume unless a record pick has just reloaded. When the shared account
        // is marked as a dependant the reload is skipped, and the shareAccount call at the end is
        // skipped too.
        if(refreshOnResume) {
            if (UserAccount.getInstance().dependant) {
                return;
            }
            Log.d("ECardFragment", "mMyAccountUser: " + account);
            Log.d("ECardFragment", "mMyAccountUser.multipleRecords: " + account.multipleRecords);
            updateRecordsView();
            loadEcard();
        } else {
            refreshOnResume = true;
        }
        shareAccount();
    }
}
