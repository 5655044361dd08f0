/*
 * Shows a dependant's insurance e-card in a WebView by filling an HTML template from the app
 * assets with data from the shared UserAccount. onResume calls loadEcard, which asks UserAccount
 * for the dependant's records through one of two request paths chosen by program.newFlow.
 * handleRecordsResponse then settles on a record id and calls refreshEcard, which fetches the
 * benefit for that record, and handleEcardResponse hands the result to renderEcard. The fragment
 * reads and writes the UserAccount singleton (recordId, selectedRecord, benefit) and keeps its own
 * card face and chosen record id. onViewCreated runs first and looks up the views every later step
 * uses; buttons open the record picker, contact, email and setup screens, or flip the card through
 * page JavaScript.
 */
package app.ecard;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.ContactUsAvivaNTUDetailsActivity;
import com.zalratra.android.activity.ContactUsDetailsActivity;
import com.zalratra.android.activity.EmailFormActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.MultipleRecordsActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.application.MHCClinicLocatorApplication;
import com.zalratra.android.model.BooleanCallback;
import com.zalratra.android.model.Company;
import com.zalratra.android.model.CompanyCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.InsuranceProgram;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DeviceUtils;
import com.zalratra.android.utility.EnquiryEmailHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Ecard fragment of dependant
 */

public class DependantEcardFragment extends androidx.fragment.app.Fragment implements View.OnClickListener{

    /**
     * Which face renderEcard writes into the template's front slot; the page's
     * updateCardFaceAction link toggles it, so a re-render keeps the face the user last swiped to.
     */
    private Boolean cardFaceFront;
    /**
     * Empty string until a record is chosen; handleRecordsResponse fills in the first record's id
     * only while this is still empty, so a choice made in the picker survives a reload.
     */
    private String selectedRecordId;

    private View rootView;
    private WebView webView;
    private FrameLayout loadingView;
    /**
     * May be absent from the layout, so each use checks it for null first.
     */
    private FrameLayout instructionsView;
    private ImageButton multiAccountButton;

    /**
     * Set once the instructions overlay is tapped; onClick ignores any later tap on the overlay.
     */
    private Boolean instructionsDismissed;

    /**
     * The UserAccount singleton, read again in onViewCreated and loadEcard; the request callbacks
     * and renderEcard work on it.
     */
    private UserAccount ua;

    /**
     * Last error text shown, or empty; the email action passes it on as the enquiry text.
     */
    private String errorMessage;

    /**
     * Takes no arguments; all per-view state is set in onViewCreated.
     */
    public static DependantEcardFragment newInstance() {
        DependantEcardFragment fragment = new DependantEcardFragment();
        return fragment;
    }

    public DependantEcardFragment() {
        // Required empty public constructor
    }

    /**
     * The record picker button shows only when the account holds at least one entry in
     * multipleRecords; INVISIBLE keeps the button's space in the layout.
     */
    private void updateMultiAccountButton(UserAccount ua) {
        multiAccountButton.setVisibility(View.INVISIBLE);

        if (ua.multipleRecords.size() > 0) {
            multiAccountButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each start and stop pair opens and closes an analytics session, and every start logs a
     * screen event.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("ECardDependantFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    /**
     * Entry point for a full load, called from onResume and from the refresh button. It shows the
     * first-launch overlay, stops with an error when program.androidEcard is not 1, and otherwise
     * requests the dependant's records; both request paths hand their result to
     * handleRecordsResponse.
     */
    public void loadEcard() {
        ua = UserAccount.getInstance();

        // The overlay keeps appearing on loads until onClick sets MainActivity.hasLaunched when
        // the user dismisses it.
        if (!MainActivity.hasLaunched && instructionsView != null) {
            instructionsView.setVisibility(View.VISIBLE);
            instructionsView.setOnClickListener(this);

            ImageView hand = (ImageView) rootView.findViewById(R.id.ecard_instructions_hand);
            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.leftright);

            // The hand animation is skipped in test mode, as the other animations in this class
            // are.
            if (!DeviceUtils.isTestMode()) {
                hand.startAnimation(shake);
            }
        }

        // A program with androidEcard other than 1 never reaches a network request; only the error
        // text and buttons are shown.
        InsuranceProgram ip = ua.program;
        if (ip.androidEcard != 1) {
            showError(getString(R.string.ecard_not_supported));
            return;
        }

        // newFlow programs fetch through getBenefit; the others log in with the dependant's NRIC,
        // the employee's NRIC and the program id.
        if (ip.newFlow) {
            ua.getBenefit(null, new BooleanCallback() {
                @Override
                public void onStart() {
                    // Start loading
                    loadingView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(Object obj, boolean isGetRecords, ErrorInfo errorInfo) {
                    handleRecordsResponse(obj, isGetRecords, errorInfo);
                }
            });
        }
        else {
            Map<String, String> params = new HashMap<String, String>();
            // Values are trimmed so that whitespace stored with the account is not sent in the
            // request.
            params.put("nric", ua.nric.trim());
            params.put("employee_nric", ua.employeeNric.trim());
            params.put("programid", String.valueOf(ua.program.programId));

            ua.loginDependant(params, new BooleanCallback() {
                @Override
                public void onStart() {
                    // Start loading
                    loadingView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(Object obj, boolean isGetRecords, ErrorInfo errorInfo) {
                    handleRecordsResponse(obj, isGetRecords, errorInfo);
                }
            });
        }
    }

    /**
     * Three outcomes. An error hides the spinner and shows the server's Message text; a records
     * list (isGetRecords) settles on a record and continues into refreshEcard, leaving the spinner
     * up for the second request; any other success hides the spinner and renders straight from ua.
     */
    private void handleRecordsResponse (Object obj, boolean isGetRecords, ErrorInfo errorInfo) {
        if (errorInfo != null) {
            loadingView.setVisibility(View.GONE);
            showError(errorInfo.messages.get("Message"));
        }
        else if (isGetRecords) {
            // Defaults to the first record's memberRecordId when nothing was picked; e.g. with
            // records [A, B] and an empty id, A is chosen, while an id picked earlier is kept.
            if (selectedRecordId.equals("")) {
                selectedRecordId = (String) ((ArrayList<Map>) obj).get(0).get("memberRecordId");
            }
            // The picked record is the account's selection, as the other pickers make it.
            for (Map record : (ArrayList<Map>) obj) {
                if (selectedRecordId.equals(record.get("memberRecordId"))) ua.selectedRecord = record;
            }
            // refreshEcard reads this id when it builds its request.
            ua.recordId = selectedRecordId;
            refreshEcard();
        }
        else {
            loadingView.setVisibility(View.GONE);
            renderEcard(ua);
        }
    }

    /**
     * Looks up the views, wires every button to onClick and resets the card state. It runs before
     * onResume, so loadEcard and showError can rely on rootView, webView and loadingView being
     * set.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("ECardDependantFragment", "onViewCreated");

        instructionsDismissed = false;

        multiAccountButton =(ImageButton) view.findViewById(R.id.ecard_button_multiaccount);
        multiAccountButton.setOnClickListener(this);

        ImageButton setupButton = (ImageButton) view.findViewById(R.id.ecard_button_setup);
        setupButton.setOnClickListener(this);

        ImageButton emailButton = (ImageButton) view.findViewById(R.id.ecard_button_email);
        emailButton.setOnClickListener(this);

        ua = UserAccount.getInstance();

        ImageButton refreshButton = (ImageButton) view.findViewById(R.id.ecard_button_refresh);
        refreshButton.setOnClickListener(this);

        ImageButton flipButton = (ImageButton) view.findViewById(R.id.ecard_button_flip);
        flipButton.setOnClickListener(this);

        ImageButton phoneButton = (ImageButton) view.findViewById(R.id.ecard_button_phone);
        // The phone button may be missing from the layout, so it is wired only when found.
        if (phoneButton != null) {
            phoneButton.setOnClickListener(this);
        }

        instructionsView = (FrameLayout) view.findViewById(R.id.ecard_instructions_view);

        // Each newly created view starts on the front face with no record chosen.
        cardFaceFront = true;
        selectedRecordId = "";

        webView = (WebView) view.findViewById(R.id.ecard_webview);
        // JavaScript is needed for the template's own script and for the flipCardRight and
        // stopRotation calls made later.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new DependantEcardWebViewClient());

        // Posted so it runs after layout, when getWidth and getHeight return the measured size
        // rather than 0.
        webView.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params;

                // Keeps an 8:5 card. Portrait fits the width, e.g. 800 px wide gives 800 x 500;
                // landscape fits the height, e.g. 500 px high gives 800 x 500. Integer division
                // rounds down, so 801 px wide still gives a height of 500.
                if (MHCClinicLocatorApplication.appContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    params = new RelativeLayout.LayoutParams(
                        webView.getWidth(),
                        webView.getWidth() * 5 / 8
                    );
                }
                else {
                    params = new RelativeLayout.LayoutParams(
                            webView.getHeight() * 8 / 5,
                            webView.getHeight()
                    );
                }
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                // Transparent, so the layout behind shows around the card.
                webView.setBackgroundColor(0x00000000);
                webView.setLayoutParams(params);
            }
        });

        loadingView = (FrameLayout) view.findViewById(R.id.ecard_loading_view);

        // Kept for showError and loadEcard, which look up views after creation.
        rootView = view;
    }

    /**
     * Fetches the benefit for ua.recordId and renders it. It clears any shown error first, so the
     * WebView becomes visible again. Reached from handleRecordsResponse and from the picker result
     * in onActivityResult.
     */
    public void refreshEcard() {
        showError(null);

        // Same branch rule as loadEcard: newFlow uses getBenefitWithRecordId, and the login
        // request otherwise carries an extra record_id.
        if (ua.program.newFlow) {
            ua.getBenefitWithRecordId(null, new ResultCallback() {
                @Override
                public void onStart() {
                    loadingView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(Object obj, ErrorInfo errorInfo) {
                    handleEcardResponse(obj, errorInfo);
                }
            });
        }
        else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("nric", ua.nric.trim());
            params.put("employee_nric", ua.employeeNric.trim());
            params.put("programid", String.valueOf(ua.program.programId));
            // ua.recordId is set by handleRecordsResponse or by onActivityResult before this is reached.
            params.put("record_id", ua.recordId);

            ua.loginDependantWithRecordId(params, new ResultCallback() {
                @Override
                public void onStart() {
                    loadingView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(Object obj, ErrorInfo errorInfo) {
                    handleEcardResponse(obj, errorInfo);
                }
            });
        }
    }

    /**
     * Hides the spinner on both outcomes, then shows the error's Message text or renders the card
     * from ua.
     */
    private void handleEcardResponse(Object obj, ErrorInfo errorInfo) {
        loadingView.setVisibility(View.GONE);

        if (errorInfo != null) {
            showError(errorInfo.messages.get("Message"));
        }
        else {
            renderEcard(ua);
        }
    }

    /**
     * Picks an asset template by API level, program id and plan. Below Honeycomb the -ginger
     * templates are used and only program 7 looks at the plan. On newer levels program 6 first
     * tests whether the benefit policy matches a code in the company list CompanyCollection
     * returns for that program, then checks the PREMIER and SUPREME plans. Programs not listed
     * fall back to Ecard.html or Ecard-ginger.html.
     */
    public String getEcardTemplateFilename(InsuranceProgram ip) {
        Log.d("ECardDependantFragment", "getEcardTemplateFilename");
        String name;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (ip.programId == 16) {
                name = "Ecard-CT-ginger.html";
            }
            else if (ip.programId == 4) {
                name = "Ecard-Income-ginger.html";
            }
            else if (ip.programId == 3) {
                name = "Ecard-PRU-ginger.html";
            }
            else if (ip.programId == 6) {
                name = "Ecard-AVIVA-ginger.html";
            }
            else if (ip.programId == 7) {
                // Null-checked before equals; the newer branch gets the same effect by calling
                // equals on the literal.
                if (ua.benefit.getPlan() != null && ua.benefit.getPlan().equals("PREMIER")) {
                    name = "Ecard-QBE-SIA-ginger.html";
                }
                else {
                    name = "Ecard-QBE-ginger.html";
                }
            }
            else {
                name = "Ecard-ginger.html";
            }
        }
        else {
            if (ip.programId == 16) {
                name = "Ecard-CT.html";
            }
            else if (ip.programId == 4) {
                name = "Ecard-Income.html";
            }
            else if (ip.programId == 3) {
                name = "Ecard-PRU.html";
            }
            else if (ip.programId == 6) {
                // A policy equal to a listed company code picks the NTU template even when the
                // plan is PREMIER, because this check runs first.
                boolean ntu = false;
                for (Company currentCompany : CompanyCollection.getInstance().getAvivaCompanies()) {
                    if (currentCompany.getCompanyCode().equals(ua.benefit.getPolicy())) {
                        ntu = true;
                        break;
                    }
                }
                if (ntu) {
                    name = "Ecard-AVIVA-NTU.html";
                }
                else if ("PREMIER".equals(ua.benefit.getPlan())) {
                    name = "Ecard-AVIVA-premier.html";
                }
                else if ("SUPREME".equals(ua.benefit.getPlan())) {
                    name = "Ecard-AVIVA-supreme.html";
                }
                else {
                    name = "Ecard.html";
                }
            }
            else if (ip.programId == 7) {
                if ("PREMIER".equals(ua.benefit.getPlan())) {
                    name = "Ecard-QBE-SIA.html";
                }
                else {
                    name = "Ecard-QBE.html";
                }
            }
            else {
                name = "Ecard.html";
            }
        }

        return name;
    }

    /**
     * Starts the record picker with a copy of ua.multipleRecords and the current id. The result
     * returns to onActivityResult under the same requestCode; onClick passes 100, the value
     * onActivityResult checks.
     */
    public void openMultipleRecords(int requestCode) {
        FlurryAgent.logEvent("ECardDependantFragment_MultipleRecordsAction");

        Intent records = new Intent(getActivity(), MultipleRecordsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("records", new ArrayList<Map>(ua.multipleRecords));
        bundle.putString("selectedRecordID",selectedRecordId);

        records.putExtras(bundle);
        startActivityForResult(records,requestCode);
    }

    /**
     * Null clears the error: it hides the text and retry buttons, shows the WebView and resets
     * errorMessage to empty. Any other text hides the instructions overlay, shows the message and
     * buttons, and hides the WebView while keeping its space.
     */
    public void showError(String msg) {
        TextView text = (TextView) rootView.findViewById(R.id.ecard_text_error);
        LinearLayout buttons = (LinearLayout) rootView.findViewById(R.id.ecard_buttons_error);

        if (msg != null) {
            if (instructionsView != null) {
                instructionsView.setVisibility(View.GONE);
            }

            errorMessage = msg;

            text.setVisibility(View.VISIBLE);
            text.setText(msg);
            buttons.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
        }
        else {
            errorMessage = "";

            text.setVisibility(View.INVISIBLE);
            buttons.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the template chosen by getEcardTemplateFilename, replaces its %%...%% placeholders
     * with values from ua.benefit, and loads the result into the WebView. It does nothing while
     * the fragment is not added. An IOException from the asset read is only logged, and the
     * WebView keeps whatever it last showed.
     */
    public void renderEcard(UserAccount ua) {
        updateMultiAccountButton(ua);

        try {
            // Request callbacks can arrive after the fragment has left its activity, when
            // getActivity would return null.
            if (isAdded()) {
                // Policies found in getUnmaskedIdCompanies show the member's full NRIC; every
                // other policy shows the masked one.
                Boolean showNric = true;
                for (Company currentCompany : CompanyCollection.getInstance().getUnmaskedIdCompanies()) {
                    if(ua.benefit == null) continue;
                    if (currentCompany.getCompanyCode().equals(ua.benefit.getPolicy())) {
                        showNric = false;
                        break;
                    }
                }

                String html;
                String filename = getEcardTemplateFilename(ua.program);
                InputStream is = getActivity().getAssets()
                        .open(filename);
                // available() sizes the buffer for the whole asset, which is read in one call and
                // decoded with the platform default charset.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                html = new String(buffer);

                // The two face markers always hold opposite values; e.g. after one swipe
                // cardFaceFront is false, so the front slot gets back and the back slot gets
                // front.
                html = html.replace("%%cardFaceFront%%", cardFaceFront ? "front" : "back");
                html = html.replace("%%cardFaceBack%%", cardFaceFront ? "back" : "front");

                int programId = ua.program.programId;

                // Programs other than 1, 14, 19 and 20 have the ecard-mhc-front class swapped for
                // ecard-mhc-white.
                html = html.replace("ecard-mhc-front", programId != 1 && programId != 14 && programId != 19 && programId != 20 ? "ecard-mhc-white" : "ecard-mhc-front");
                html = html.replace("%%Content-Policy%%", ua.benefit.getPolicy() != null ? ua.benefit.getPolicy() : "");
                html = html.replace("%%Content-Name%%", ua.benefit.getMemberName() != null ? ua.benefit.getMemberName() : "");
                // The presence check uses the masked value even when the unmasked one is what gets
                // shown.
                html = html.replace("%%Content-NRIC%%", ua.benefit.getMaskedNric() != null ? (showNric? ua.benefit.getMaskedNric() : ua.benefit.getMemberNric()) : "");
                html = html.replace("%%Content-Company%%", ua.benefit.getCompany() != null ? ua.benefit.getCompany() : "");
                html = html.replace("%%Content-Benefit%%", ua.benefit.getBenefitText() != null ? ua.benefit.getBenefitText() : "");
                html = html.replace("%%Content-Remarks%%", ua.benefit.getSpecialRemarks() != null ? ua.benefit.getSpecialRemarks() : "");
                html = html.replace("%%Content-Time%%", ua.benefit.getServerResponseTimeText() != null ? ua.benefit.getServerResponseTimeText() : "");
                // Applied on every render, since this fragment shows only dependant cards.
                html = html.replace("%%dependantHide%%", "dependantHide");

                // Member type 2 reveals the employee section and fills in the employee's name.
                if (ua.benefit.getMemberType() == 2) {
                    html = html.replace("employeeHide", "employeeShow");

                    html = html.replace("%%Content-Employee%%", ua.benefit.getEmployeeName() != null ? ua.benefit.getEmployeeName() : "");
                }

                // Program 6 policies in the company list get a repeated benefit row built from
                // getBenefitList.
                if (ua.program.programId == 6) {
                    boolean isNTU = false;

                    for (Company currentCompany : CompanyCollection.getInstance().getAvivaCompanies()) {
                        if (currentCompany.getCompanyCode().equals(ua.benefit.getPolicy())) {
                            isNTU = true;
                            break;
                        }
                    }

                    if (isNTU) {
                        // Copies the unfilled row between the two list markers; 28 is the length
                        // of %%Content-BenefitListStart%%, so the copy starts just after that
                        // marker.
                        String benefitListContent = html.substring(html.indexOf("%%Content-BenefitListStart%%") + 28, html.indexOf("%%Content-BenefitListEnd%%"));

                        if (ua.benefit.getBenefitList() != null) {
                            // replace swaps every occurrence, but only one row holds placeholders
                            // at a time, so each pass fills that row and then, except on the last
                            // item, adds a fresh copy before the end marker. E.g. three benefits:
                            // fill row 1, add copy, fill row 2, add copy, fill row 3; the markers
                            // are then removed.
                            for (int i = 0; i < ua.benefit.getBenefitList().length(); i++) {
                                html = html.replace("%%Content-BenefitName%%", ua.benefit.getBenefitList().optJSONObject(i).optString("name"));
                                html = html.replace("%%Content-BenefitDisplayText%%", ua.benefit.getBenefitList().optJSONObject(i).optString("displayText"));
                                if (i != ua.benefit.getBenefitList().length() - 1) {
                                    html = html.replace("%%Content-BenefitListEnd%%", benefitListContent + "%%Content-BenefitListEnd%%");
                                }
                            }
                        }

                        html = html.replace("%%Content-BenefitListStart%%", "");
                        html = html.replace("%%Content-BenefitListEnd%%", "");
                    }
                }

                // The base URL points at the asset folder, so relative references in the template
                // load other assets; test mode passes a different history URL.
                if (DeviceUtils.isTestMode()) {
                    webView.loadDataWithBaseURL("file:///android_asset/" + filename, html, "text/html", "UTF-8", "data:text/html;charset=utf-8;base64,");
                }
                else {
                    webView.loadDataWithBaseURL("file:///android_asset/" + filename, html, "text/html", "UTF-8", "");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the record picker result for request 100: takes the picked id and record when result
     * data is present, then stores the id on the account and reloads the card. Without result data
     * the previously chosen id is sent again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.d("ECardDependantFragment", "onActivityResult");

        if (requestCode == 100) {
            if (intent != null) {
                selectedRecordId = intent.getStringExtra("selectedRecordID");
                ua.selectedRecord = (Map<String, String>) intent.getSerializableExtra("selectedRecordForMultiRecords");
            }

            ua.recordId = selectedRecordId;
            refreshEcard();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A rebuilt view starts with no error text for the email action to send.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        errorMessage = "";
        return inflater.inflate(R.layout.fragment_ecard_dependant, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * One handler for every button and for the instructions overlay, dispatched by view id. The
     * email test is a separate if after the chain, but a view has one id, so each click runs one
     * branch at most.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ecard_button_multiaccount) {
            openMultipleRecords(100);
        }
        else if (view.getId() == R.id.ecard_button_refresh) {
            FlurryAgent.logEvent("ECardDependantFragment_RefreshAction");

            loadEcard();
        }
        else if (view.getId() == R.id.ecard_button_flip) {
            FlurryAgent.logEvent("ECardDependantFragment_FlipEcardAction");

            // Calls flipCardRight from the loaded page's script on its .card element.
            webView.loadUrl("javascript:flipCardRight($('.card'))");
        }
        else if (view.getId() == R.id.ecard_button_phone) {
            Log.d("ECardDependantFragment", "callAction");

            // For program 6, a company code that matches the account's companyCode (principal) or
            // the benefit policy (dependant) opens the NTU contact screen; every other case opens
            // the general contact screen.
            boolean aviva = false;
            UserAccount ua = UserAccount.getInstance();
            if (ua.program != null && ua.program.programId == 6) {
                for(Company currentCompany : CompanyCollection.getInstance().getAvivaCompanies()) {
                    if((!ua.dependant && currentCompany.getCompanyCode().equals(ua.companyCode)) || (ua.dependant && ua.benefit != null && currentCompany.getCompanyCode().equals(ua.benefit.getPolicy()))) {
                        aviva = true;
                        break;
                    }
                }
            }
            if(aviva) {
                Intent contactUsAvivaNTU = new Intent(getActivity(), ContactUsAvivaNTUDetailsActivity.class);
                startActivity(contactUsAvivaNTU);
            } else {
                Intent contactUs = new Intent(getActivity(), ContactUsDetailsActivity.class);
                contactUs.putExtra("company", "Example Clinic Group Inc\nExample Care Services Inc");
                startActivity(contactUs);
            }
        }
        else if (view.getId() == R.id.ecard_instructions_view && instructionsDismissed == false) {
            // Fades the overlay out and records the dismissal both here and in
            // MainActivity.hasLaunched, so later loadEcard calls skip the overlay.
            FlurryAgent.logEvent("ECardDependantFragment_DismissInstructionAction");

            Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
            if (!DeviceUtils.isTestMode()) {
                view.startAnimation(shake);
            }

            view.setVisibility(View.GONE);

            MainActivity.hasLaunched = instructionsDismissed = true;
        }
        else if (view.getId() == R.id.ecard_button_setup) {
            FlurryAgent.logEvent("ECardDependantFragment_SetupAccountAction");
            Log.d("ECardDependantFragment", "Setup Account");

            Intent intent = new Intent(getActivity(), SetupAccountActivity.class);
            startActivity(intent);
        }
        if (view.getId() == R.id.ecard_button_email) {
            FlurryAgent.logEvent("ECardDependantFragment_EmailAction");
            Log.d("ECardDependantFragment", "Email feedback");

            // Same company test as the phone action. Logged-in users with a complete profile get a
            // mail chooser prefilled with errorMessage; everyone else fills in EmailFormActivity,
            // which receives a new blank UserAccount when nobody is logged in.
            boolean aviva = false;
            UserAccount ua = UserAccount.getInstance();
            if (ua.program != null && ua.program.programId == 6) {
                for(Company currentCompany : CompanyCollection.getInstance().getAvivaCompanies()) {
                    if((!ua.dependant && currentCompany.getCompanyCode().equals(ua.companyCode)) || (ua.dependant && ua.benefit != null && currentCompany.getCompanyCode().equals(ua.benefit.getPolicy()))) {
                        aviva = true;
                        break;
                    }
                }
            }
            if(aviva) {
                Intent contactUsAvivaNTU = new Intent(getActivity(), ContactUsAvivaNTUDetailsActivity.class);
                startActivity(contactUsAvivaNTU);
            } else if(UserAccount.getInstance().loggedIn && UserAccount.getInstance().isProfileComplete()) {
                try {
                    startActivity(Intent.createChooser(EnquiryEmailHelper.createECardSetupIntent(UserAccount.getInstance(), errorMessage), "Email with:"));
                } catch (ActivityNotFoundException e) {
                    ErrorDialogFragment dialog = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                    if (dialog != null) {
                        dialog.show(getActivity().getSupportFragmentManager(), "ECardDependantFragment");
                    }
                }
            } else {
                Intent contactUs = new Intent(getActivity(), EmailFormActivity.class);
                contactUs.putExtra("account", !UserAccount.getInstance().loggedIn ? new UserAccount() : UserAccount.getInstance());
                contactUs.putExtra("enquiry", errorMessage);
                contactUs.putExtra("purpose", "Email Ecard Setup");
                startActivity(contactUs);
            }
        }
    }

    /**
     * Does nothing unless the shared account is a dependant; otherwise it updates the record
     * button and reloads the card on every resume, including the return from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d("ECardDependantFragment", "onResume");

        if (UserAccount.getInstance().dependant == false) {
            return;
        }

        updateMultiAccountButton(ua);
        loadEcard();
    }

    /**
     * Handles navigation requests from the page. Returning true cancels every load, so inapp links
     * act only as messages: updateCardFaceAction toggles cardFaceFront so the next render starts
     * on the face being shown, and in test mode stopRotationInTestMode calls the page's
     * stopRotation.
     */
    private class DependantEcardWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links with the "inapp" scheme carry actions from the ecard page
            Uri uri = Uri.parse(url);

            Log.d("ECardDependantFragment", "url: " + url);
            Log.d("ECardDependantFragment", "uri: " + uri);

            if (uri.getScheme().equals("inapp")) {
                if (uri.getHost().equals("updateCardFaceAction")) {
                    FlurryAgent.logEvent("ECardDependantFragment_SwipeEcardAction");
                    Log.d("ECardDependantFragment", "updateCardFaceAction: ");
                    cardFaceFront = !cardFaceFront;
                }

                if (DeviceUtils.isTestMode()) {
                    if (uri.getHost().equals("stopRotationInTestMode")) {
                        webView.loadUrl("javascript:stopRotation()");
                    }
                }
            }

            return true;
        }
    }
}
