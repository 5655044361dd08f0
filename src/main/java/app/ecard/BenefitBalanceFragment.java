/*
 * Shows a user's benefit balances for a chosen record, claimant and year in a list, with
 * pull-to-refresh and a detail dialog when an item is tapped. Loading runs as a chain.
 * loadCompanies fetches the family, and showCompanies then either fills the company spinner, whose
 * selection fetches that record's family, or goes straight to showClaimants. showClaimants fills
 * the claimant spinner and calls loadBalances, which calls loadRecords. The list footer serves as
 * a message area, and showMigrationBanner can put a notice there instead of the results. State is
 * shared through the UserAccount singleton and the lists behind the three adapters; selections are
 * saved on teardown and restored before loading starts.
 */
package app.ecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.BenefitBalance;
import com.zalratra.android.model.BenefitBalanceCollection;
import com.zalratra.android.model.BooleanCallback;
import com.zalratra.android.model.CompaniesCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.FamilyMember;
import com.zalratra.android.model.MigrationCompany;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.StringPairCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.ValueComparator;

import app.adapter.BenefitListAdapter;
import app.adapter.CompanySpinnerAdapter;
import app.adapter.PersonSpinnerAdapter;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own listener for the segmented control, swipe refresh, the company and claimant
 * spinners, and list item taps. The year spinner uses a separate anonymous listener declared in
 * onViewCreated.
 */
public class BenefitBalanceFragment extends androidx.fragment.app.Fragment implements
        RadioGroup.OnCheckedChangeListener,
        SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener
{
    private Map<String, String> savedCompany;
    /**
     * Claimant restored from saved state. showClaimants selects the matching claimant and then
     * clears this field, so later reloads keep whatever the user picks afterwards.
     */
    private FamilyMember savedClaimant;

    private TextView yearLabel;
    private Spinner yearSpinner;
    private Spinner companySpinner;
    private Spinner claimantSpinner;

    private LinearLayout companyLayout;
    private CompanySpinnerAdapter companyAdapter;
    private PersonSpinnerAdapter claimantAdapter;
    private BenefitListAdapter benefitAdapter;

    private SegmentedGroup graphOptions;
    private String selectedYear = null;
    /**
     * Spinner position 0 maps to the request value "currentYear" and any other position maps to
     * "previousYear", both in loadBalances and in onItemClick.
     */
    private String[] yearOptions = {"Current Year", "Previous Year"};
    /**
     * Set in onViewCreated so that the first selection event from the year spinner is swallowed;
     * every later event reloads balances.
     */
    private boolean skipYearSelection;

    private UserAccount session;
    /**
     * Set to false while a family fetch is running and to true after one succeeds; loadBalances
     * does nothing unless it is true.
     */
    private Boolean sessionLoaded;
    private SwipeRefreshLayout swipeRefresh;

    private ListView benefitList;
    /**
     * Footer that holds the message text. It is added only when no footer is present, and removed
     * when results arrive or the migration banner takes over.
     */
    private ViewGroup footerView;
    private TextView footerText;
    private ProgressBar progressBar;

    /**
     * The three lists are passed to their adapters, so the code clears and refills them in place
     * and then notifies the adapter, rather than assigning new lists.
     */
    private List<Map<String, String>> companies = new ArrayList<Map<String, String>>();
    private List<FamilyMember> claimants = new ArrayList<FamilyMember>();
    private List<BenefitBalance> benefitRecords = new ArrayList<BenefitBalance>();

    //migration
    private LinearLayout migrationLayout;
    private TextView migrationText;
    private Button downloadButton;

    /**
     * Called before a refresh so that stale companies, claimants and balances are not shown while
     * loadCompanies runs again.
     */
    private void clearAdapters() {
        companyAdapter.clear();
        claimantAdapter.clear();
        benefitAdapter.clear();
    }

    /**
     * Sends recordId and year ("currentYear" or "previousYear") to fetchBalanceDetail's sibling
     * fetchBenefitBalance. The callback either fills benefitRecords or shows a message in the
     * footer, and it checks the migration banner first in both cases.
     */
    private void loadRecords(UserAccount session, String recordId, String year) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("recordId", recordId);
        params.put("year", year);
        BenefitBalanceCollection.fetchBenefitBalance(session, params, new StringPairCallback() {
            @Override
            public void onStart() {
                // Posted to the view's queue, so the refresh indicator is switched on from that
                // view's thread after any pending work.
                swipeRefresh.post(new Runnable(){
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                    }
                });
            }
            @Override
            public void onResult(Object result, String claimantName, String year, ErrorInfo error) {
                swipeRefresh.setRefreshing(false);
                if(error != null) {
                    // When the banner is shown, the list is left as it is and the error text is
                    // not displayed.
                    if(showMigrationBanner()) {
                        return;
                    }
                    String message = error.messages.get("Message");
                    // Adding the footer only when none is present avoids attaching a second copy
                    // of it.
                    if (benefitList.getFooterViewsCount() == 0) {
                        benefitList.addFooterView(footerView, null, false);
                    }
                    // A message of exactly "404" is replaced with readable text; any other
                    // message, including null, is shown as given.
                    if("404".equals(message)) {
                        footerText.setText("Record not found.");
                    } else {
                        footerText.setText(message);
                    }
                    benefitRecords.clear();
                    benefitAdapter.notifyDataSetChanged();
                } else {
                    if(showMigrationBanner()) {
                        return;
                    }
                    footerText.setText("");
                    if (benefitList.isShown()) {
                        benefitList.removeFooterView(footerView);
                    }
                    yearLabel.setText(claimantName + " - " + year);
                    benefitRecords.clear();
                    // Unchecked cast: the callback's result has to be an ArrayList of
                    // BenefitBalance, or a ClassCastException is thrown here.
                    benefitRecords.addAll((ArrayList<BenefitBalance>) result);
                    benefitAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Starts the whole load chain. onStart resets sessionLoaded, so claimant or year changes made
     * during the fetch do not trigger balance loads. An error disables both spinners. Success
     * re-enables them, because an earlier error may have disabled them.
     */
    private void loadCompanies() {
        session.getFamily(null, new BooleanCallback() {
            @Override
            public void onStart() {
                sessionLoaded = false;
                swipeRefresh.post(new Runnable(){
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                    }
                });
                progressBar.setVisibility(View.VISIBLE);
            }
            @Override
            public void onResult(Object result, boolean success, ErrorInfo error) {
                if(error != null) {
                    String message = error.messages.get("Message");
                    // Fallback text used when the error carries no "Message" entry.
                    if(message == null) {
                        message = "Unable to process your request. Please try again later.";
                    }
                    swipeRefresh.setRefreshing(false);
                    showError(message, true);
                } else {
                    sessionLoaded = true;
                    swipeRefresh.setRefreshing(false);
                    showCompanies();
                    companySpinner.setEnabled(true);
                    claimantSpinner.setEnabled(true);
                }
            }
        });
    }

    /**
     * Rebuilds the claimant list from the values of the session's family map, sorts them with
     * ValueComparator, restores any saved claimant, and then requests balances for the claimant
     * now selected.
     */
    private void showClaimants() {
        session = UserAccount.getInstance();

        claimants.clear();

        Map<String, FamilyMember> family = session.family;

        claimants.addAll(family.values());
        Collections.sort(claimants, new ValueComparator());
        claimantAdapter.notifyDataSetChanged();

        if(savedClaimant != null) {
            for(int i = 0; i < claimants.size(); i++) {
                FamilyMember f = claimants.get(i);
                // Claimants are matched by member record id, not by object identity.
                if(savedClaimant.getMemberRecordId().equals(f.getMemberRecordId())) {
                    claimantSpinner.setSelection(i);
                    savedClaimant = null;
                    break;
                }
            }
        }

        loadBalances();
    }

    /**
     * Uses the company spinner only when the session has multiple records. Selecting
     * session.selectedRecord makes the spinner's listener fetch that record's family, and that
     * fetch then calls showClaimants. With no multiple records, the layout is hidden and claimants
     * are shown directly.
     */
    private void showCompanies() {
        session = UserAccount.getInstance();
        if(session.multipleRecords.size() > 0) {
            companyLayout.setVisibility(View.VISIBLE);
            companies.clear();
            companies.addAll(session.multipleRecords);
            companyAdapter.notifyDataSetChanged();
            // indexOf compares the maps with equals, so a map with the same entries matches even
            // if it is a different instance.
            int companyIndex = companies.indexOf(session.selectedRecord);
            companySpinner.setSelection(companyIndex);
        }
        else {
            companyLayout.setVisibility(View.GONE);
            showClaimants();
        }
    }

    /**
     * Does nothing until the family has loaded and a claimant is selected. For example, with year
     * position 1 and a claimant whose record id is R, it requests recordId=R and
     * year=previousYear.
     */
    private void loadBalances() {
        if(sessionLoaded) {
            progressBar.setVisibility(View.GONE);
            FamilyMember claimant = (FamilyMember) claimantSpinner.getSelectedItem();
            if(claimant != null) {
                if(yearSpinner.getSelectedItemPosition() == 0) {
                    selectedYear = "currentYear";
                } else {
                    selectedYear = "previousYear";
                }
                loadRecords(session, claimant.getMemberRecordId(), selectedYear);
            }
        }
    }

    /**
     * A null message is ignored. The list is emptied and the message goes in the footer. The
     * company spinner is disabled only when asked, which happens on a family fetch failure; after
     * a failed record switch it stays usable so that another record can be picked. The claimant
     * spinner is always disabled.
     */
    private void showError(String error, boolean disableCompanySpinner) {
        if(error != null) {
            progressBar.setVisibility(View.GONE);
            if (benefitList.getFooterViewsCount() == 0) {
                benefitList.addFooterView(footerView, null, false);
            }
            footerText.setText(error);
            benefitRecords.clear();
            benefitAdapter.notifyDataSetChanged();
            if(disableCompanySpinner) {
                companySpinner.setEnabled(false);
            }
            claimantSpinner.setEnabled(false);
        }
    }

    /**
     * Returns true when a migration notice is placed in the list footer for the session's company,
     * and false otherwise, including when there is no session. A company matches when its program
     * id equals the session program's id and it has eclaims disabled. Non-dependants are then
     * matched on companyCode, ignoring case; dependants are matched on the benefit's company code,
     * with case counting. The first matching company wins.
     */
    private boolean showMigrationBanner() {
        if(session == null) {
            return false;
        }
        // Both footers are removed before a match is checked, so neither an old message nor an old
        // banner stays; exceptions from either removal are ignored.
        if (benefitList.getFooterViewsCount() != 0) {
            try {
                benefitList.removeFooterView(footerView);
            } catch (Exception e) {
            }
            try {
                benefitList.removeFooterView(migrationLayout);
            } catch (Exception e) {
            }
        }
        CompaniesCollection companies = CompaniesCollection.getInstance();
        List<MigrationCompany> list = companies.getCompanies();

        for(final MigrationCompany company : list) {
            if(session.program != null && session.program.programId == company.getProgramId()) {
                if(company.isDisabledEclaim()) {
                    if((!session.dependant && company.getCompanyCode().equalsIgnoreCase(session.companyCode)) || session.dependant && (session.benefit != null && company.getCompanyCode().equals(session.benefit.getCompanyCode()))) {
                        Log.d("BenefitBalanceFragment", company.toString());
                        try {
                            // The banner is added without being selectable, and its text and
                            // button are looked up inside migrationLayout each time it is shown.
                            benefitList.addFooterView(migrationLayout, null, false);

                            migrationText = (TextView)migrationLayout.findViewById(R.id.textView_migration_msg);
                            downloadButton = (Button)migrationLayout.findViewById(R.id.button_download_app);

                            migrationText.setText(company.getDisabledEclaimMsg());

                            // The download button appears only when the company flags it. A click
                            // opens the company's getPlaystore URL with an ACTION_VIEW intent.
                            if(company.isDisabledEclaimDownload()) {
                                downloadButton.setVisibility(View.VISIBLE);
                                downloadButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String url = company.getPlaystore();
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(url));
                                        startActivity(i);
                                    }
                                });
                            } else {
                                downloadButton.setVisibility(View.GONE);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // True is returned once a company matches, even if adding the banner
                        // threw.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session opened here is ended in onStop, so the two calls stay paired.
        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("BenefitBalanceFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    /**
     * Wires up the views in order: header and footer are added to the list before setAdapter, as
     * ListView requires on older platform versions. The adapters and listeners are set next, saved
     * selections are restored, and only then does loading begin.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set before the year adapter is attached, so the selection event that attaching produces
        // is the one skipped.
        skipYearSelection = true;
        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        //migration
        migrationLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.layout_migration_message, null);

        session = UserAccount.getInstance();

        benefitList = (ListView) view.findViewById(R.id.listView_benefit_list);

        // Inflated with the list as parent for layout parameters but not attached, because
        // addHeaderView does the attaching.
        final ViewGroup headerView = (ViewGroup)layoutInflater.inflate(R.layout.layout_eclaim_visit_header, benefitList, false);
        benefitList.addHeaderView(headerView, null, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        footerView = (ViewGroup) layoutInflater.inflate(R.layout.layout_eclaim_list_footer, benefitList, false);
        // The footer starts out attached; later results either remove it or reuse it for a
        // message.
        benefitList.addFooterView(footerView, null, false);
        footerText = (TextView) view.findViewById(R.id.eclaim_footer_textView);

        yearLabel = (TextView) view.findViewById(R.id.visit_header_textView_year);
        yearSpinner = (Spinner) view.findViewById(R.id.visit_header_spinner_year);
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, yearOptions);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                FlurryAgent.logEvent("BenefitBalanceFragment_ChangeYearAction");
                if(skipYearSelection) {
                    skipYearSelection = false;
                } else {
                    loadBalances();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        companyLayout = (LinearLayout) view.findViewById(R.id.visit_header_company);
        companyLayout.setVisibility(View.GONE);
        companySpinner = (Spinner) view.findViewById(R.id.visit_header_multiple_records_spinner);
        companyAdapter = new CompanySpinnerAdapter(getActivity(), R.layout.layout_multiple_records_spinner, companies);
        companySpinner.setAdapter(companyAdapter);
        companySpinner.setOnItemSelectedListener(this);

        claimantSpinner = (Spinner) view.findViewById(R.id.visit_header_spinner);
        claimantAdapter = new PersonSpinnerAdapter(getActivity(), R.layout.layout_claimant_spinner, claimants);
        claimantSpinner.setAdapter(claimantAdapter);
        claimantSpinner.setOnItemSelectedListener(this);

        benefitAdapter = new BenefitListAdapter(getActivity(), R.layout.layout_benefit_balance_row, benefitRecords);
        benefitList.setAdapter(benefitAdapter);
        benefitList.setOnItemClickListener(this);

        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.benefit_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        graphOptions = (SegmentedGroup) view.findViewById(R.id.benefit_graph_options);
        graphOptions.setTintColor(getResources().getColor(R.color.blue), getResources().getColor(R.color.white));
        graphOptions.setOnCheckedChangeListener(this);

        // Restore saved selections
        if(savedInstanceState != null) {
            savedCompany = (Map<String, String>) savedInstanceState.getSerializable("company");
            savedClaimant = (FamilyMember) savedInstanceState.getSerializable("claimant");
            yearSpinner.setSelection(savedInstanceState.getInt("year"));
        }

        // Starts the family fetch that drives the rest of the chain.
        loadCompanies();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_benefit_balance, container, false);
    }

    /**
     * Empties every adapter and reruns the full chain from the family fetch, not just the balance
     * request.
     */
    @Override
    public void onRefresh() {
        FlurryAgent.logEvent("BenefitBalanceFragment_SwipeRefreshAction");
        clearAdapters();
        loadCompanies();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Switches views by comparing the checked button's text exactly. "Claim Records" and "Visit
     * Records" each replace the holder container's fragment and record the choice in
     * EclaimHolderFragment.selectedFragmentNo; any other title does nothing.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        RadioButton radioButton = (RadioButton)group.findViewById(checkedId);
        String optionTitle = radioButton.getText().toString();
        if(optionTitle.equals("Claim Records")) {
            FlurryAgent.logEvent("BenefitBalanceFragment_ClaimRecordsAction");
            EclaimHolderFragment.selectedFragmentNo = 0;
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_eclaim_holder, new EclaimFragment(), "EClaimFragment");
            transaction.commit();
        } else if (optionTitle.equals("Visit Records")) {
            FlurryAgent.logEvent("BenefitBalanceFragment_VisitRecordsAction");
            EclaimHolderFragment.selectedFragmentNo = 1;
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_eclaim_holder, new EclaimVisitFragment(), "EclaimVisitFragment");
            transaction.commit();
        }
    }

    /**
     * Tapping a balance fetches its detail for the selected claimant and year, then shows limits
     * and balance in a dialog. getItemAtPosition is called on the list itself, so the header row
     * is taken into account when mapping position to item.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, final View view, int i, long l) {
        FlurryAgent.logEvent("BenefitBalanceFragment_SelectRecordAction");
        FamilyMember claimant = (FamilyMember) claimantSpinner.getSelectedItem();
        if(claimant != null) {
            if(yearSpinner.getSelectedItemPosition() == 0) {
                selectedYear = "currentYear";
            } else {
                selectedYear = "previousYear";
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("recordId", claimant.getMemberRecordId());
            params.put("year", selectedYear);
            final BenefitBalance balance = (BenefitBalance)adapterView.getItemAtPosition(i);
            balance.fetchBalanceDetail(session, params, new ResultCallback() {
                @Override
                public void onStart() {
                    swipeRefresh.post(new Runnable(){
                        @Override
                        public void run() {
                            swipeRefresh.setRefreshing(true);
                        }
                    });
                }
                @Override
                public void onResult(Object obj, ErrorInfo error) {
                    swipeRefresh.setRefreshing(false);
                    if(error != null) {
                        String message = error.messages.get("Message");
                        // The fragment may be detached by the time the fetch completes; building a
                        // dialog needs the activity as context.
                        if(getActivity() == null) {
                            return;
                        }
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                                .setIcon(R.drawable.ic_alert_red)
                                .setCancelable(true)
                                .setTitle("Error")
                                .setMessage(message)
                                .setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });
                        alert.show();
                    } else {
                        // The detail HTML is built from the tapped balance object, not from obj.
                        // For a combined-limit entry "A" with pair ["B","100"], this loop adds
                        // "<b>A</b><br />B = 100<br /><br />".
                        String balanceDetail = "";

                        Map<String, List<String[]>> map = balance.getCombinedLimits();
                        for(Map.Entry<String, List<String[]>> entry : map.entrySet()) {
                            String key = entry.getKey();
                            balanceDetail += "<b>" + key + "</b><br />";
                            List<String[]> val = entry.getValue();
                            for(String[] s : val) {
                                balanceDetail += s[0] + " = " + s[1] + "<br />";
                            }
                            balanceDetail += "<br />";
                        }

                        // getYearlyLimit is read as a heading at index 0 and an amount at index 1.
                        if(balance.getYearlyLimit() != null) {
                            String yearly[] = balance.getYearlyLimit();
                            balanceDetail += "<b>" + yearly[0] + "</b><br />Yearly Limit = " + yearly[1] + "<br /><br />";
                        }

                        // The item name is used as the heading only when there are neither
                        // combined limits nor a yearly limit, so the dialog always has a heading
                        // above the balance.
                        if(balance.getCombinedLimits().isEmpty() && balance.getYearlyLimit() == null) {
                            balanceDetail += "<b>" + balance.getName() + "</b><br /><br />";
                        }

                        balanceDetail += "<b>Balance = " + balance.getBalance() + "</b>";
                        // The dialog is skipped when getActivity() returns null by the time the fetch
                        // completes.
                        if(getActivity() != null) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                                    .setCancelable(false)
                                    .setTitle("Benefit Scheme Details")
                                    .setMessage(Html.fromHtml(balanceDetail))
                                    .setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int j) {
                                            dialogInterface.cancel();
                                        }
                                    });
                            alert.show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Both spinners share this listener and are told apart by view id. Changing the company clears
     * the claimant and balance lists, stores the new record in the session and reloads the e-card.
     * It then fetches that record's family before showing claimants.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        Map<String, String> company;
        switch(adapterView.getId()) {
            case R.id.visit_header_multiple_records_spinner:
                FlurryAgent.logEvent("BenefitBalanceFragment_ChangeCompanyAction");
                claimantAdapter.clear();
                benefitAdapter.clear();
                company = (Map<String, String>)adapterView.getItemAtPosition(i);
                session.selectedRecord = company;

                try {
                    // A failure while reloading the e-card is printed and ignored, so the family
                    // fetch still runs.
                    EcardMainFragment.getInstance().reloadEcard();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                session.getFamilyWithRecordId(null, new ResultCallback() {
                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onResult(Object result, ErrorInfo error) {
                        progressBar.setVisibility(View.GONE);
                        if(error != null) {
                            String message = error.messages.get("Message");
                            if(message == null) {
                                message = "Unable to process your request. Please try again later.";
                            }
                            // Passing false keeps the company spinner enabled, so the user can
                            // switch to another record after a failure.
                            showError(message, false);
                        } else {
                            showClaimants();
                            claimantSpinner.setEnabled(true);
                        }
                    }
                });

                break;
            case R.id.visit_header_spinner:
                FlurryAgent.logEvent("BenefitBalanceFragment_ChangeClaimantAction");
                // A claimant change reloads balances for the current year choice.
                loadBalances();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Refreshes the session reference and reloads balances only for a logged-in non-dependant
     * whose allowLogin is "Y"; loadBalances itself still waits for sessionLoaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        session = UserAccount.getInstance();
        if(session.loggedIn && !session.dependant && session.allowLogin.equals("Y")) {
            loadBalances();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read back in onViewCreated. The company map must be serializable for
        // this cast to succeed.
        savedInstanceState.putSerializable("company", (Serializable) companySpinner.getSelectedItem());
        savedInstanceState.putSerializable("claimant", (FamilyMember) claimantSpinner.getSelectedItem());
        // The year is saved as a spinner position, and onViewCreated restores it with
        // setSelection.
        savedInstanceState.putInt("year", yearSpinner.getSelectedItemPosition());
    }
}
