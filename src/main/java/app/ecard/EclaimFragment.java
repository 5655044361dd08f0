/*
 * Shows a member's e-claim records for a chosen company record, claimant and date range, and
 * reports errors or migration notices in list footers. onViewCreated wires the list, both
 * spinners, the date pickers and the segmented tabs, then reloadData fills the company spinner or,
 * with no company records, the claimant list from the UserAccount singleton. A company selection
 * fetches that record's family and then calls loadClaimants; a claimant selection, a date change,
 * a successful "eclaimGetFamily" broadcast or onResume calls reloadRecords, which calls
 * fetchRecords. State is shared with EclaimHolderFragment through its static fields familyLoaded,
 * errorMessage, passwordEntered and selectedFragmentNo.
 */
package app.ecard;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.CompanySpinnerAdapter;
import app.adapter.EclaimListAdapter;
import app.adapter.PersonSpinnerAdapter;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.EclaimDetailActivity;
import com.zalratra.android.model.CompaniesCollection;
import com.zalratra.android.model.EClaim;
import com.zalratra.android.model.EclaimCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.FamilyMember;
import com.zalratra.android.model.MigrationCompany;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.ValueComparator;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for swipe refresh, list clicks, tab changes and both spinners;
 * onItemSelected tells the two spinners apart by view id.
 */
public class EclaimFragment extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    /**
     * Backs recordAdapter; it is cleared and refilled in place, so the adapter keeps the same list
     * instance and notifyDataSetChanged must follow each change.
     */
    private List<EClaim> records = new ArrayList<EClaim>();
    /**
     * Backs claimantAdapter; reloadRecords and the restore loop in loadClaimants treat position 0
     * as the "All Claimants" entry.
     */
    private List<FamilyMember> claimants = new ArrayList<FamilyMember>();
    /**
     * Copies of session.multipleRecords, each a string map for one company record, backing the
     * company spinner.
     */
    private List<Map<String, String>> companies = new ArrayList<Map<String, String>>();

    private ListView recordList;
    private CompanySpinnerAdapter multipleRecordsAdapter;
    private PersonSpinnerAdapter claimantAdapter;
    private EclaimListAdapter recordAdapter;

    private SegmentedGroup optionsGroup;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Footer holding footerText; it is added and removed as messages come and go, and callers
     * check getFooterViewsCount before adding it again.
     */
    ViewGroup footerView;

    /**
     * migrationView is inflated in onCreateView and only attached to the list by
     * showMigrationNotice.
     */
    private LinearLayout companyHeader, migrationView;
    private Spinner recordsSpinner, claimantSpinner;
    /**
     * Kept from onCreateView because onViewCreated inflates the list header and footer with it.
     */
    private LayoutInflater inflater;
    private TextView footerText, migrationText;
    private Button downloadButton;

    private TextView fromDateText, toDateText;
    private LinearLayout fromDateLayout, toDateLayout;

    /**
     * Scratch calendar used by getDefaultDate and both date pickers; each picker resets it from
     * its own text before use.
     */
    private Calendar calendar;
    private ProgressBar progressBar;

    /**
     * Claimant from saved state, held until loadClaimants finds the same member record id.
     */
    private FamilyMember selectedClaimant;
    UserAccount session;

    /**
     * One placeholder instance, relabelled and put back at index 0 by every loadClaimants call.
     */
    FamilyMember allClaimant;

    /**
     * Set by reloadRecords and passed to fetchRecords as the all-claimants flag.
     */
    Boolean allClaimantSelected = false;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("EClaimFragment", "onViewCreated");

        // getInstance holds the current time; the from-date default below subtracts a month from
        // this value.
        calendar = Calendar.getInstance();

        session = UserAccount.getInstance();

        allClaimant = new FamilyMember();

        recordList = (ListView) view.findViewById(R.id.listView_eclaim_list);
        // The header is passed isSelectable false, so taps on it are not delivered to onItemClick.
        ViewGroup header = (ViewGroup) inflater
                .inflate(R.layout.layout_eclaim_record_header, recordList, false);
        recordList.addHeaderView(header, null, false);


        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // The footer is added before any data loads so an early error message has a place to show.
        footerView = (ViewGroup) inflater.inflate(R.layout.layout_eclaim_list_footer, recordList, false);
        recordList.addFooterView(footerView, null, false);
        footerText = (TextView) view.findViewById(R.id.eclaim_footer_textView);

        companyHeader = (LinearLayout) view.findViewById(R.id.eclaim_header_company);
        // Hidden until reloadData finds more than one company record.
        companyHeader.setVisibility(View.GONE);

        recordsSpinner = (Spinner) view.findViewById(R.id.eclaim_header_multiple_records_spinner);
        multipleRecordsAdapter = new CompanySpinnerAdapter(getActivity(),
                R.layout.layout_multiple_records_spinner, companies);
        recordsSpinner.setAdapter(multipleRecordsAdapter);
        recordsSpinner.setOnItemSelectedListener(this);

        claimantSpinner = (Spinner) view.findViewById(R.id.eclaim_header_spinner);
        claimantAdapter = new PersonSpinnerAdapter(getActivity(), R.layout.layout_claimant_spinner, claimants);
        claimantSpinner.setAdapter(claimantAdapter);
        claimantSpinner.setOnItemSelectedListener(this);

        recordAdapter = new EclaimListAdapter(getActivity(), R.layout.layout_eclaim_record_row, records);
        recordList.setAdapter(recordAdapter);
        recordList.setOnItemClickListener(this);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.eclaim_swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        // Only the visible segmented group is stored in optionsGroup and given the listener: the
        // one with the benefit option when allowViewBenefitBalance is "Y", otherwise the plain
        // one.
        if (session.allowViewBenefitBalance.equals("Y")) {
            optionsGroup = (SegmentedGroup) view.findViewById(R.id.graph_options);
            optionsGroup.setVisibility(View.GONE);

            optionsGroup = (SegmentedGroup) view.findViewById(R.id.graph_options_benefit);
            optionsGroup.setVisibility(View.VISIBLE);

            optionsGroup.setTintColor(getResources().getColor(R.color.blue), getResources().getColor(R.color.white));

            optionsGroup.setOnCheckedChangeListener(this);
        } else {
            optionsGroup = (SegmentedGroup) view.findViewById(R.id.graph_options_benefit);
            optionsGroup.setVisibility(View.GONE);

            optionsGroup = (SegmentedGroup) view.findViewById(R.id.graph_options);
            optionsGroup.setVisibility(View.VISIBLE);

            optionsGroup.setTintColor(getResources().getColor(R.color.blue), getResources().getColor(R.color.white));

            optionsGroup.setOnCheckedChangeListener(this);
        }


        fromDateText = (TextView) view.findViewById(R.id.eclaim_textView_from_date);
        toDateText = (TextView) view.findViewById(R.id.eclaim_textView_to_date);


        // here set the default date
        fromDateText.setText(DateUtils.formatDate(getDefaultDate(1), "dd/MM/yyyy"));
        // The from call moves the shared calendar back one month from now and the to call resets
        // it to now, so a screen opened on the 15th shows the 15th of the previous month through
        // the 15th of this month.
        toDateText.setText(DateUtils.formatDate(getDefaultDate(2), "dd/MM/yyyy"));


        fromDateLayout = (LinearLayout) view.findViewById(R.id.eclaim_header_from_date);
        toDateLayout = (LinearLayout) view.findViewById(R.id.eclaim_header_to_date);

        // Each picker opens on the date in its text; DatePicker months are zero-based like
        // Calendar's, so year, month and day pass straight into calendar.set before the text is
        // rewritten and records reload.
        fromDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("EClaimFragment_FromDateAction");
                calendar.setTime(DateUtils.parse(fromDateText.getText().toString(), "dd/MM/yyyy"));
                new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                FlurryAgent.logEvent("EClaimFragment_SetFromDateAction");
                                calendar.set(year, month, day);
                                fromDateText.setText(DateUtils.formatDate(calendar.getTime(), "dd/MM/yyyy"));
                                reloadRecords();
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        toDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.logEvent("EClaimFragment_ToDateAction");
                calendar.setTime(DateUtils.parse(toDateText.getText().toString(), "dd/MM/yyyy"));
                new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                FlurryAgent.logEvent("EClaimFragment_SetToDateAction");
                                calendar.set(year, month, day);
                                toDateText.setText(DateUtils.formatDate(calendar.getTime(), "dd/MM/yyyy"));
                                reloadRecords();
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        // Saved dates overwrite the defaults before reloadData, so the first fetch reads the
        // restored range; the saved claimant is applied later by loadClaimants.
        if (savedInstanceState != null) {
            selectedClaimant = (FamilyMember) savedInstanceState.getSerializable("claimant");
            fromDateText.setText(savedInstanceState.getString("fromDate"));
            toDateText.setText(savedInstanceState.getString("toDate"));
        }

        reloadData();
        // With a null holder error this does nothing; otherwise the footer shows it, the records
        // are emptied and both spinners are disabled.
        showFooterMessage(EclaimHolderFragment.errorMessage, true);
    }

    /**
     * Created with the fragment and registered in onAttach, so broadcasts can arrive before
     * onViewCreated has set up the views.
     */
    private BroadcastReceiver syncReceiver = new Receiver();

    private class Receiver extends BroadcastReceiver {
        public Receiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("EClaimFragment", "Eclaim get family");
            String action = intent.getStringExtra("action");
            if (action.equals("beforeSend")) {
                // setRefreshing is posted to the view's queue so it takes effect even if the
                // layout has not been measured yet.
                refreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(true);
                    }
                });
                progressBar.setVisibility(View.VISIBLE);
            } else if (action.equals("onError")) {
                refreshLayout.setRefreshing(false);
                showFooterMessage(EclaimHolderFragment.errorMessage, true);
            } else if (action.equals("onSuccess")) {
                refreshLayout.setRefreshing(false);
                reloadData();

                reloadRecords();

                recordsSpinner.setEnabled(true);
                claimantSpinner.setEnabled(true);

            }
        }
    }


    /**
     * With company records, the spinner list is replaced and the session's selected record chosen
     * by map equality; the company spinner's selection handler then fetches the family and loads
     * claimants. Without them, claimants come straight from the session.
     */
    public void reloadData() {

        Log.d("EClaimFragment", "reload");

        session = UserAccount.getInstance();
        if (session.multipleRecords.size() > 0) {

            companyHeader.setVisibility(View.VISIBLE);
            companies.clear();
            companies.addAll(session.multipleRecords);
            multipleRecordsAdapter.notifyDataSetChanged();
            recordsSpinner.setSelection(companies.indexOf(session.selectedRecord));

        } else {
            companyHeader.setVisibility(View.GONE);
            loadClaimants();
        }
    }

    /**
     * Empties all three adapters before onRefresh asks the holder to fetch the family again.
     */
    private void clearLists() {
        multipleRecordsAdapter.clear();
        claimantAdapter.clear();
        recordAdapter.clear();
    }

    /**
     * Does nothing until the holder has loaded the family. If the claimant spinner is empty no
     * fetch runs. With spinner entries [All, A, B], position 0 sends A's record id with the flag
     * true and position 2 sends B's with false; with only the placeholder present, its own record
     * id is sent with false.
     */
    private void reloadRecords() {
        if (EclaimHolderFragment.familyLoaded) {
            progressBar.setVisibility(View.GONE);

            FamilyMember claimant = (FamilyMember) claimantSpinner.getSelectedItem();

            if (claimant != null) {
                // "All Claimants" is fetched with the first member's record id and the all flag
                if(claimantSpinner.getSelectedItemPosition() == 0 && claimantSpinner.getAdapter().getCount() > 1){
                    claimant = (FamilyMember) claimantSpinner.getItemAtPosition(1);
                    allClaimantSelected = true;
                }else{
                    allClaimantSelected = false;
                }
                fetchRecords(session,
                        DateUtils.parse(fromDateText.getText().toString(), "dd/MM/yyyy"),
                        DateUtils.parse(toDateText.getText().toString(), "dd/MM/yyyy"),
                        claimant.getMemberRecordId(),
                        allClaimantSelected);
            }
        }
    }

    /**
     * A value of 1 returns the shared calendar moved back one month from whatever it holds, and
     * any other value resets it to now. Calendar.add clamps the day, so the 31st of a month
     * becomes the last day of the month before when that month is shorter.
     */
    private Date getDefaultDate(int toFrom) {

        if(toFrom == 1){
            calendar.add(Calendar.MONTH, -1);
            return calendar.getTime();
        }else {
            calendar.setTime(new Date());
            return calendar.getTime();
        }
    }

    /**
     * Dates arrive parsed from the dd/MM/yyyy texts and are sent as yyyyMMdd strings with the
     * record id under the keys "recordId", "from" and "to".
     */
    private void fetchRecords(UserAccount session, Date from, Date to, String recordId, Boolean isAllClaimantSelected) {

        Map<String, String> dates = new HashMap<String, String>();
        dates.put("recordId", recordId);
        dates.put("from", DateUtils.formatDate(from, "yyyyMMdd"));
        dates.put("to", DateUtils.formatDate(to, "yyyyMMdd"));
        EclaimCollection.fetchEclaimRecords(session, dates, isAllClaimantSelected,
                new ResultCallback() {
                    @Override
                    public void onStart() {
                        refreshLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(true);
                            }
                        });
                    }

                    @Override
                    public void onResult(Object data, ErrorInfo errorInfo) {
                        // Refresh is stopped on every result, including paths that return early
                        // below.
                        refreshLayout.setRefreshing(false);

                        // The error path is ordered: a migration notice wins first, then a wrong
                        // password on a non-newFlow program sends the password screen broadcast,
                        // and only then is the message shown in the footer with the record list
                        // emptied.
                        if (errorInfo != null) {
                            if(showMigrationNotice())
                                return;

                            String message = errorInfo.messages.get("Message");

                            //redirect to send password method
                            if (!EclaimFragment.this.session.program.newFlow && message.equals("Password incorrect")){
                                EclaimHolderFragment.passwordEntered = false;
                                Intent intent = new Intent("setPasswordFragment");
                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                                return;
                            }

                            // showMigrationNotice removes both footers when it finds no match, so
                            // the footer has to be added back here before its text is set.
                            if (recordList.getFooterViewsCount() == 0) {
                                recordList.addFooterView(footerView, null, false);
                            }
                            // A "404" message is replaced by readable text; any other server
                            // message is shown as it is.
                            if (message.equals("404")) {
                                footerText.setText("Record not found.");
                            } else {
                                footerText.setText(message);
                            }

                            records.clear();
                            recordAdapter.notifyDataSetChanged();
                        } else {

                            // A migration notice also overrides successful data, so records from a
                            // company with disabled e-claims are never listed.
                            if(showMigrationNotice())
                                return;

                            EclaimHolderFragment.passwordEntered = true;

                            try {
                                footerText.setText("");
                            }catch (Exception e){

                            }

                            // The footer is removed only while the list is on screen; otherwise it
                            // stays, holding the empty text set above.
                            if (recordList.isShown()) {
                                recordList.removeFooterView(footerView);
                            }
                            records.clear();
                            // Results come as a map of records keyed by string; its order is
                            // discarded by the sort below.
                            Map<String, EClaim> recordMap = (LinkedHashMap<String, EClaim>) data;
                            records.addAll(recordMap.values());
                            // Sorts by transaction number parsed as an integer, newest first, so
                            // 12, 305 and 7 become 305, 12, 7 rather than string order; each
                            // transaction number must parse as an int.
                            Collections.sort(records, new Comparator<EClaim>() {
                                @Override
                                public int compare(EClaim lhs, EClaim rhs) {
                                    Integer left = Integer.valueOf(lhs.getTransactionNo());
                                    Integer right = Integer.valueOf(rhs.getTransactionNo());
                                    return right.compareTo(left);
                                }
                            });
                            recordAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Rebuilds the claimant list from session.family plus the placeholder, sorts it with
     * ValueComparator and then tries to reselect a saved claimant by member record id, starting at
     * index 1.
     */
    private void loadClaimants() {
        session = UserAccount.getInstance();
        claimants.clear();

        Map<String, FamilyMember> familyMap = session.family;

        // The placeholder's name, nric and type are reset on every load; its empty nric also means
        // a saved "All Claimants" selection skips the restore lookup below.
        allClaimant.setName("All Claimants");
        allClaimant.setNric("");
        allClaimant.setType(0);
        claimants.add(0, allClaimant);

        claimants.addAll(familyMap.values());

        Collections.sort(claimants, new ValueComparator());
        claimantAdapter.notifyDataSetChanged();
        // Restores the claimant saved in onSaveInstanceState once. On a match it is cleared; with no match it is
        // kept and tried again on the next load.
        if (selectedClaimant != null) {
            if (!selectedClaimant.getNric().equals("")) {
                int index = 1;
                while (index < claimants.size()) {
                    if (selectedClaimant.getMemberRecordId()
                            .equals(claimants.get(index).getMemberRecordId())) {
                        claimantSpinner.setSelection(index);
                        selectedClaimant = null;
                        break;
                    }
                    index++;
                }
            }
        }
    }

    /**
     * A null message does nothing. The claimant spinner is always disabled, and the company
     * spinner only when asked, so a failed company switch still lets the user pick another
     * company.
     */
    private void showFooterMessage(String message, boolean disableRecordSpinner) {
        if (message != null) {

            progressBar.setVisibility(View.GONE);

            if (recordList.getFooterViewsCount() == 0) {
                recordList.addFooterView(footerView, null, false);
            }

            footerText.setText(message);
            records.clear();
            recordAdapter.notifyDataSetChanged();
            if (disableRecordSpinner) {
                recordsSpinner.setEnabled(false);
            }
            claimantSpinner.setEnabled(false);
        }
    }

    /**
     * Returns true and shows the migration footer when the first company from CompaniesCollection
     * matching the session's program id has e-claims disabled and a matching company code. Both
     * footers are removed first, so a false return leaves the list with no footer.
     */
    private boolean showMigrationNotice(){

        if(session == null)
            return false;

        if (recordList.getFooterViewsCount() != 0) {
            try {
                recordList.removeFooterView(footerView);
            }catch (Exception e){

            }
            try{
                recordList.removeFooterView(migrationView);
            }catch (Exception e){

            }
        }

        for (final MigrationCompany company : CompaniesCollection.getInstance().getCompanies()) {
            if(session.program != null && session.program.programId == company.getProgramId()){
                // && binds tighter than ||, so a principal matches on companyCode ignoring case,
                // while a dependant needs a non-null benefit whose company code matches exactly.
                if (company.isDisabledEclaim()
                        && (!session.dependant
                        && company.getCompanyCode().equalsIgnoreCase(session.companyCode)
                        || session.dependant &&
                        session.benefit != null && company.getCompanyCode()
                        .equals(session.benefit.getCompanyCode()))) {
                    Log.d("EClaimFragment", company.toString());
                    try {
                        recordList.addFooterView(migrationView, null, false);
                        migrationText = (TextView) migrationView.findViewById(R.id.textView_migration_msg);
                        downloadButton = (Button) migrationView.findViewById(R.id.button_download_app);
                        migrationText.setText(company.getDisabledEclaimMsg());


                        // The download button opens the company's store link through ACTION_VIEW
                        // only when the company allows it; otherwise it is hidden.
                        if (company.isDisabledEclaimDownload()) {
                            downloadButton.setVisibility(View.VISIBLE);
                            downloadButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    String url = company.getPlaystore();
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(i);
                                }
                            });
                        } else {
                            downloadButton.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            }

        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("EClaimFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("EClaimFragment", "onAttach");

        IntentFilter filter = new IntentFilter("eclaimGetFamily");
        // Registered here and unregistered in onDetach. Keep the two paired so the receiver is neither
        // registered twice nor leaked.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflated with no parent so showMigrationNotice can attach it to the list as a footer.
        migrationView = (LinearLayout) inflater.inflate(R.layout.layout_migration_message,null);
        return inflater.inflate(R.layout.fragment_eclaim, container, false);
    }

    @Override
    public void onRefresh() {
        Log.d("EClaimFragment", "onRefresh");
        FlurryAgent.logEvent("EClaimFragment_SwipeRefreshAction");
        clearLists();
        EclaimHolderFragment.fetchEclaimFamily(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("EClaimFragment", "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("EClaimFragment", "onDetach");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        RadioButton radioButton = (RadioButton) radioGroup.findViewById(i);
        String selectedOption = radioButton.getText().toString();
        Log.d("EClaimFragment", selectedOption);

        if (selectedOption.equals("Visit Records")) {
            FlurryAgent.logEvent("EClaimFragment_VisitRecordsAction");
            EclaimHolderFragment.selectedFragmentNo = 1;
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            EclaimVisitFragment eclaimVisitFragment = new EclaimVisitFragment();
            transaction.replace(R.id.fragment_eclaim_holder, eclaimVisitFragment, "EclaimVisitFragment");
            transaction.commit();
        } else if (selectedOption.equals("View Benefit")) {
            FlurryAgent.logEvent("EClaimFragment_ViewBenefitAction");
            EclaimHolderFragment.selectedFragmentNo = 2;
            androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            BenefitBalanceFragment benefitFragment = new BenefitBalanceFragment();
            transaction.replace(R.id.fragment_eclaim_holder, benefitFragment, "BenefitBalanceFragment");
            transaction.commit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        FlurryAgent.logEvent("EClaimFragment_SelectRecordAction");
        EClaim record = (EClaim) adapterView.getItemAtPosition(position);
        Intent intent = new Intent(getActivity(), EclaimDetailActivity.class);
        intent.putExtra("EclaimDetail", record);
        getActivity().startActivity(intent);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        switch (adapterView.getId()) {
            case (R.id.eclaim_header_multiple_records_spinner):
                FlurryAgent.logEvent("EClaimFragment_ChangeCompanyAction");

                Log.d("EClaimFragment", "onItemSelected:multiple_records_spinner");
                claimantAdapter.clear();
                recordAdapter.clear();

                Map<String, String> company = (Map<String, String>) adapterView
                        .getItemAtPosition(position);
                session.selectedRecord = company;
                try{
                    EcardMainFragment.getInstance().reloadEcard();
                }catch (Exception e){
                    e.printStackTrace();
                }
                session.getFamilyWithRecordId(null, new ResultCallback() {
                    @Override
                    public void onStart() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResult(Object data, ErrorInfo errorInfo) {

                        progressBar.setVisibility(View.GONE);

                        if (errorInfo != null) {
                            String message = errorInfo.messages.get("Message");
                            if (message == null) {
                                message = "Unable to process your request. " +
                                        "Please try again later.";
                            }
                            showFooterMessage(message, false);
                        } else {
                            loadClaimants();
                            claimantSpinner.setEnabled(true);
                        }
                    }
                });
                break;
            case (R.id.eclaim_header_spinner):
                FlurryAgent.logEvent("EClaimFragment_ChangeClaimantAction");
                Log.d("EClaimFragment", "claimant item selected");

                reloadRecords();

                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onResume() {
        Log.d("EClaimFragment", "onResume");
        super.onResume();
        session = UserAccount.getInstance();
        if (session.loggedIn && !session.dependant && session.program.androidEclaim == 1
                && session.allowLogin.equals("Y")) {
            reloadRecords();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d("EClaimFragment", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The claimant and both date texts are restored in onViewCreated. The date strings keep the
        // dd/MM/yyyy form the pickers parse.
        outState.putSerializable("claimant", (FamilyMember) claimantSpinner.getSelectedItem());
        outState.putString("fromDate", fromDateText.getText().toString());
        outState.putString("toDate", toDateText.getText().toString());
    }
}
