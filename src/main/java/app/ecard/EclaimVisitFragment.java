/*
 * Shows a claimant's visit history for the current or previous year, with spinners that choose a
 * record, a claimant and a year. It reads from the UserAccount singleton. reload fills the record
 * spinner when the account has multiple records; otherwise loadClaimants fills the claimant list
 * from the family map and reloadSelectedRecords fetches visits through
 * EclaimCollection.fetchVisitHistory, sorting them newest first. A local "eclaimGetFamily"
 * broadcast carries an "action" extra that drives the refresh indicator, error display and reload.
 * The list footer shows either an error message or a migration notice, which hides visits for
 * programs whose e-claims are disabled. Spinner selections are saved in onSaveInstanceState and
 * restored in onViewCreated.
 */
package app.ecard;

import android.app.Activity;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.EclaimVisitDetailActivity;
import com.zalratra.android.model.CompaniesCollection;
import com.zalratra.android.model.EClaim;
import com.zalratra.android.model.EclaimCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.FamilyMember;
import com.zalratra.android.model.InsuranceProgram;
import com.zalratra.android.model.MigrationCompany;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.StringPairResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.ValueComparator;

import app.adapter.CompanySpinnerAdapter;
import app.adapter.PersonSpinnerAdapter;
import app.adapter.VisitListAdapter;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment is its own listener for the segmented group, swipe refresh and list clicks. It also
 * listens to both the record and the claimant spinner, and onItemSelected tells the two apart by
 * view id.
 */
public class EclaimVisitFragment extends Fragment implements RadioGroup.OnCheckedChangeListener,
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Backing list of visitRowAdapter. It is cleared and refilled in place, followed by
	 * notifyDataSetChanged, so the adapter always holds the same list.
	 */
	private List<EClaim> records = new ArrayList<EClaim>();
	private List<FamilyMember> claimants = new ArrayList<FamilyMember>();
	private List<Map<String, String>> companies = new ArrayList<Map<String, String>>();
	private VisitListAdapter visitRowAdapter;
	private PersonSpinnerAdapter claimantAdapter;
	private CompanySpinnerAdapter recordAdapter;			// Multiple records
	private SegmentedGroup graphOptions;
	private SwipeRefreshLayout swipeRefresh;
	private Spinner yearSpinner;
	private TextView yearTextView;
	private TextView footerText;
	private UserAccount company;
	private ListView visitList;
	private ViewGroup footerView;
	private Spinner recordSpinner;		// Spinner inside multiple records header
	private Spinner claimantSpinner;
	private LinearLayout companyHeader;
	private LinearLayout migrationView;
	private TextView migrationMessage;
	private Button downloadButton;
	private ProgressBar progressBar;
	/**
	 * "currentYear" when the year spinner is at position 0, "previousYear" otherwise.
	 */
	private String yearKey = null;
	private Map<String, String> savedCompany;
	/**
	 * Claimant restored from saved state. loadClaimants matches it by memberRecordId and clears it
	 * once found; if there is no match, it is kept for a later load.
	 */
	private FamilyMember pendingClaimant;
	/**
	 * Swallows the first selection event the year spinner delivers after setup, so that event does
	 * not start a second fetch.
	 */
	private boolean ignoreYearSelection;

	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("EclaimVisitFragment", "Eclaim get family");
			final String action = intent.getStringExtra("action");
			// "beforeSend" shows loading, "onError" shows the stored holder error, and "onSuccess"
			// reloads and re-enables the spinners that showError disabled.
			if (action.equals("beforeSend")) {
				// Posted to the view's queue so the refresh indicator is set after any pending
				// layout, not before the view is ready.
				swipeRefresh.post(new Runnable() {
					@Override
					public void run() {
						swipeRefresh.setRefreshing(true);
					}
				});
				progressBar.setVisibility(View.VISIBLE);
			} else if (action.equals("onError")) {
				swipeRefresh.setRefreshing(false);
				showError(EclaimHolderFragment.errorMessage, true);
			} else if (action.equals("onSuccess")) {
				swipeRefresh.setRefreshing(false);
				reload();
				recordSpinner.setEnabled(true);
				claimantSpinner.setEnabled(true);
			}
		}
	};

	/**
	 * Used before a swipe refresh refetches the family, so stale records, claimants and visits are
	 * not shown while loading.
	 */
	private void clearAdapters() {
		recordAdapter.clear();
		claimantAdapter.clear();
		visitRowAdapter.clear();
	}
	
	/**
	 * Does nothing until the family is loaded and a claimant is selected. Year position 0 maps to
	 * "currentYear" and any other position to "previousYear"; for example, "Previous Year" at
	 * position 1 fetches with "previousYear".
	 */
	private void reloadSelectedRecords() {
		if (EclaimHolderFragment.familyLoaded) {
			progressBar.setVisibility(View.GONE);
			FamilyMember selectedClaimant = (FamilyMember) claimantSpinner.getSelectedItem();
			if (selectedClaimant != null) {
				if (yearSpinner.getSelectedItemPosition() == 0) {
					yearKey = "currentYear";
				} else {
					yearKey = "previousYear";
				}
				fetchVisitRecords(company, selectedClaimant.getMemberRecordId(), yearKey);
			}
		}
	}
	
	/**
	 * Sends {recordId, year} and handles the result on the callback. Both the error path and the
	 * success path check for the migration notice first and stop if it is shown, leaving the
	 * footer to the notice.
	 */
	private void fetchVisitRecords(UserAccount company, final String memberRecordId, String year) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("recordId", memberRecordId);
		parameters.put("year", year);
		EclaimCollection.fetchVisitHistory(company, parameters, new StringPairResultCallback() {
			@Override
			public void onStart() {
				swipeRefresh.post(new Runnable() {
					@Override
					public void run() {
						swipeRefresh.setRefreshing(true);
					}
				});
			}

			@Override
			public void onResult(Object result, String startDate, String endDate, ErrorInfo e) {
				swipeRefresh.setRefreshing(false);
				// The period label appears only when both dates arrive, as "start - end";
				// otherwise it is blanked.
				if (startDate != null && endDate != null) {
					yearTextView.setText(startDate + " - " + endDate);
				} else {
					yearTextView.setText("");
				}
				if (e != null) {
					if (showMigrationNotice()) {
						return;
					}
					String errorMessage = e.messages.get("Message");
					// The footer is added only when no footer is attached, so it is never added
					// twice.
					if (visitList.getFooterViewsCount() == 0) {
						visitList.addFooterView(footerView, null, false);
					}
					// A "404" message is replaced by readable text; any other message is shown as
					// it arrives.
					if (errorMessage.equals("404")) {
						footerText.setText("Record not found.");
					} else {
						footerText.setText(errorMessage);
					}
					records.clear();
					visitRowAdapter.notifyDataSetChanged();
				} else {
					if (showMigrationNotice()) {
						return;
					}
					footerText.setText("");
					// The footer is removed only while the list is shown; an empty footer text
					// stays otherwise.
					if (visitList.isShown()) {
						visitList.removeFooterView(footerView);
					}
					records.clear();
					// The result is a LinkedHashMap keyed by Integer; only its values are kept and
					// then re-sorted.
					LinkedHashMap<Integer, EClaim> fetchedRecords = (LinkedHashMap<Integer, EClaim>) result;
					records.addAll(fetchedRecords.values());
					Collections.sort(records, new Comparator<EClaim>() {
						@Override
						public int compare(EClaim lhs, EClaim rhs) {
                            // rhs is compared to lhs, which reverses the natural order, so the
                            // latest visit date ends up at the top.
                            return rhs.getVisitDate().compareTo(lhs.getVisitDate());
						}
					});
					visitRowAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	/**
	 * Rebuilds the claimant list from the account's family map, sorted by ValueComparator. It then
	 * reselects the restored claimant if that claimant is still present and fetches visits for
	 * whoever is now selected.
	 */
	private void loadClaimants() {
		company = UserAccount.getInstance();
		claimants.clear();
		Map<String, FamilyMember> family = company.family;
		claimants.addAll(family.values());
		Collections.sort(claimants, new ValueComparator());
		claimantAdapter.notifyDataSetChanged();
		
		if (pendingClaimant != null) {
			for (int i = 0; i < claimants.size(); i++) {
				if (pendingClaimant.getMemberRecordId().equals(claimants.get(i).getMemberRecordId())) {
					claimantSpinner.setSelection(i);
					pendingClaimant = null;
					break;
				}
			}
		}
		reloadSelectedRecords();
	}
	
	/**
	 * A null message does nothing. With emptyClaimants false, the record spinner stays enabled so
	 * the user can pick another record; the claimant spinner is disabled either way until a
	 * successful load re-enables it.
	 */
	private void showError(String errorMessage, boolean emptyClaimants) {
		if (errorMessage != null) {
			progressBar.setVisibility(View.GONE);
			if (visitList.getFooterViewsCount() == 0) {
				visitList.addFooterView(footerView, null, false);
			}
			footerText.setText(errorMessage);
			records.clear();
			visitRowAdapter.notifyDataSetChanged();
			if (emptyClaimants) {
				recordSpinner.setEnabled(false);
			}
			claimantSpinner.setEnabled(false);
		}
	}
	
	/**
	 * Returns true and shows the notice as the footer when a company in the migration list has the
	 * account's program id and has e-claims disabled. Its code must match the account's
	 * companyCode (ignoring case) for a non-dependant, or the benefit's company code exactly for a
	 * dependant. Returns false when there is no account.
	 */
	private boolean showMigrationNotice() {
		if (company == null) {
			return false;
		}
		
		// Any attached footer, error or notice, is detached first so the two never stack. A false
		// return therefore leaves the list without footers.
		if (visitList.getFooterViewsCount() != 0) {
			try { 
				visitList.removeFooterView(footerView);
			} catch (Exception e) {
			}
			try {
				visitList.removeFooterView(migrationView);
			} catch (Exception e) {
			}
		}
		
		List<MigrationCompany> companies = CompaniesCollection.getInstance().getCompanies();
		for (final MigrationCompany migrationCompany : companies) {
			InsuranceProgram program = company.program;
			if (program != null && program.programId == migrationCompany.getProgramId() &&
					migrationCompany.isDisabledEclaim()) {
				if ((!company.dependant &&
										migrationCompany.getCompanyCode().equalsIgnoreCase(company.companyCode)) ||
										(company.dependant && company.benefit != null &&
										migrationCompany.getCompanyCode().equals(company.benefit.getCompanyCode()))) {
					Log.d("EclaimVisitFragment", migrationCompany.toString());
					try {
						// The single inflated migrationView is reused; its message and button are
						// refilled each time a notice is shown.
						visitList.addFooterView(migrationView, null, false);
						migrationMessage = (TextView) migrationView.findViewById(R.id.textView_migration_msg);
						downloadButton = (Button) migrationView.findViewById(R.id.button_download_app);
						migrationMessage.setText(migrationCompany.getDisabledEclaimMsg());
						// The download button appears only when the company allows it, and it
						// opens getPlaystore() as an ACTION_VIEW URI.
						if (migrationCompany.isDisabledEclaimDownload()) {
							downloadButton.setVisibility(View.VISIBLE);
							downloadButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String uri = migrationCompany.getPlaystore();
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
									startActivity(intent);
								}
							});
						} else {
							downloadButton.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Returns true even if building the notice threw, so callers still skip the
					// visit list.
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start and stop of the fragment opens and closes an analytics session.
		FlurryAgent.onStartSession(getActivity());
		FlurryAgent.logEvent("EclaimVisitFragment");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d("EclaimVisitFragment", "onViewCreated");
		// Set before the year spinner gets its listener, so the spinner's initial callback is the
		// one ignored.
		ignoreYearSelection = true;
		// Inflated without a parent; it is attached to the list only by showMigrationNotice.
		migrationView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_migration_message, null);
		company = UserAccount.getInstance();
		visitList = (ListView) view.findViewById(R.id.listView_eclaim_visit_list);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.layout_eclaim_visit_header, visitList, false);
		// The header and footer are added before setAdapter, as ListView requires on older
		// platform versions.
		visitList.addHeaderView(headerView, null, false);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		footerView = (ViewGroup) inflater.inflate(R.layout.layout_eclaim_list_footer, visitList, false);
		visitList.addFooterView(footerView, null, false);
		footerText = (TextView) view.findViewById(R.id.eclaim_footer_textView);

		yearTextView = (TextView) view.findViewById(R.id.visit_header_textView_year);
		final String[] years = new String[] {"Current Year", "Previous Year"};
		yearSpinner = (Spinner) view.findViewById(R.id.visit_header_spinner_year);
		ArrayAdapter<CharSequence> yearAdapter = new ArrayAdapter<CharSequence>(getActivity(),
		        android.R.layout.simple_spinner_item, years);
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearSpinner.setAdapter(yearAdapter);
		yearSpinner.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						FlurryAgent.logEvent("EclaimVisitFragment_ChangeYearAction");
						if (ignoreYearSelection) {
							ignoreYearSelection = false;
						} else {
							reloadSelectedRecords();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Company header, shown only when the user has multiple records
		companyHeader = (LinearLayout) view.findViewById(R.id.visit_header_company);
		companyHeader.setVisibility(View.GONE);
		recordSpinner = (Spinner) view.findViewById(R.id.visit_header_multiple_records_spinner);
		recordAdapter = new CompanySpinnerAdapter(getActivity(),
				R.layout.layout_multiple_records_spinner, companies);
		recordSpinner.setAdapter(recordAdapter);
		recordSpinner.setOnItemSelectedListener(this);

		claimantSpinner = (Spinner) view.findViewById(R.id.visit_header_spinner);
		claimantAdapter = new PersonSpinnerAdapter(getActivity(),
		        R.layout.layout_claimant_spinner, claimants);
		claimantSpinner.setAdapter(claimantAdapter);
		claimantSpinner.setOnItemSelectedListener(this);
		
		visitRowAdapter = new VisitListAdapter(getActivity(), R.layout.layout_eclaim_visit_row, records);
		visitList.setAdapter(visitRowAdapter);
		visitList.setOnItemClickListener(this);
		
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.eclaim_visit_swipe_refresh_layout);
		swipeRefresh.setOnRefreshListener(this);
		
		// Logged-in, non-dependant users with login allowed, a non-empty password and benefit
		// balance viewing get the segmented group that has the benefit option; all others get the
		// plain group. Both groups route to onCheckedChanged.
		if (company.loggedIn && company.allowLogin.equals("Y") && !company.dependant &&
				!company.password.equals("") && company.allowViewBenefitBalance.equals("Y")) {
			graphOptions = (SegmentedGroup) view.findViewById(R.id.visit_graph_options);
			graphOptions.setVisibility(View.GONE);
			graphOptions = (SegmentedGroup) view.findViewById(R.id.visit_graph_options_benefit);
			graphOptions.setVisibility(View.VISIBLE);
			graphOptions.setTintColor(getResources().getColor(
			        R.color.blue), getResources().getColor(
					R.color.white));
			graphOptions.setOnCheckedChangeListener(this);
		} else {
			graphOptions = (SegmentedGroup) view.findViewById(R.id.visit_graph_options_benefit);
			graphOptions.setVisibility(View.GONE);
			graphOptions = (SegmentedGroup) view.findViewById(R.id.visit_graph_options);
			graphOptions.setVisibility(View.VISIBLE);
			graphOptions.setTintColor(getResources().getColor(
			        R.color.blue), getResources().getColor(
					R.color.white));
			graphOptions.setOnCheckedChangeListener(this);
		}
		
		// The year is restored directly here. The claimant is only parked in pendingClaimant,
		// because the claimant list is filled later.
		if (savedInstanceState != null) {
			savedCompany = (Map<String, String>) savedInstanceState.getSerializable("company");
			pendingClaimant = (FamilyMember) savedInstanceState.getSerializable("claimant");
			yearSpinner.setSelection(savedInstanceState.getInt("year"));
		} 
		
		// Showing the holder's stored error after reload makes an earlier family-load failure
		// visible again on a recreated view.
		reload();
		showError(EclaimHolderFragment.errorMessage, true);
	}
	
	/**
	 * With multiple records, the record spinner is filled and set to the account's selectedRecord;
	 * claimants are then loaded by the record spinner's selection callback. Without multiple
	 * records, the header is hidden and claimants are loaded directly.
	 */
	public void reload() {
		Log.d("EclaimVisitFragment", "reload");
		company = UserAccount.getInstance();
		if (company.multipleRecords.size() > 0) {
			companyHeader.setVisibility(View.VISIBLE);
			companies.clear();
			companies.addAll(company.multipleRecords);
			recordAdapter.notifyDataSetChanged();
			recordSpinner.setSelection(companies.indexOf(company.selectedRecord));
		} else {
			companyHeader.setVisibility(View.GONE);
			loadClaimants();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.d("EclaimVisitFragment", "onAttach");
		// Registered here and unregistered in onDetach, so broadcasts are received only while attached.
		IntentFilter filter = new IntentFilter("eclaimGetFamily");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_eclaim_visit,
				container, false);
		return rootView;
	}

	@Override
	public void onRefresh() {
        Log.d("EclaimVisitFragment", "onRefresh");
        FlurryAgent.logEvent("EclaimVisitFragment_SwipeRefreshAction");
        clearAdapters();
        EclaimHolderFragment.fetchEclaimFamily(getActivity());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("EclaimVisitFragment", "onDestroy");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("EclaimVisitFragment", "onDetach");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
	}

	/**
	 * Chooses by the checked button's label. "Claim Records" swaps in EclaimFragment with holder
	 * index 0, and "View Benefit" swaps in BenefitBalanceFragment with index 2; any other label
	 * does nothing.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		RadioButton button = (RadioButton) group.findViewById(checkedId);
		String graphName = button.getText().toString();
		Log.d("EclaimVisitFragment", graphName);
		if (graphName.equals("Claim Records")) {
			FlurryAgent.logEvent("EclaimVisitFragment_ClaimRecordsAction");
			EclaimHolderFragment.selectedFragmentNo = 0;
			FragmentTransaction m = this.getFragmentManager().beginTransaction();
			m.replace(R.id.fragment_eclaim_holder, new EclaimFragment(), "EClaimFragment");
			m.commit();
		} else if (graphName.equals("View Benefit")) {
			FlurryAgent.logEvent("EclaimVisitFragment_ViewBenefitAction");
			EclaimHolderFragment.selectedFragmentNo = 2;
			FragmentTransaction m = this.getFragmentManager().beginTransaction();
			m.replace(R.id.fragment_eclaim_holder, new BenefitBalanceFragment(), "BenefitBalanceFragment");
			m.commit();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		FlurryAgent.logEvent("EclaimVisitFragment_SelectRecordAction");
		final EClaim eClaim = (EClaim) parent.getItemAtPosition(position);
		eClaim.name = ((FamilyMember) claimantSpinner.getSelectedItem()).getName();
		eClaim.nric = ((FamilyMember) claimantSpinner.getSelectedItem()).getNric();
		eClaim.memberRecordId = ((FamilyMember) claimantSpinner.getSelectedItem()).getMemberRecordId();
		Intent intent = new Intent(getActivity(), EclaimVisitDetailActivity.class);
		intent.putExtra("EclaimVisitDetail", eClaim);
		getActivity().startActivity(intent);
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		// A record change sets the account's selectedRecord, refreshes the e-card screen, and
		// empties the claimant and visit lists. It then fetches that record's family; on success
		// the claimants are reloaded, and on failure the error is shown (or a default text if it
		// has no message).
		case R.id.visit_header_multiple_records_spinner:
			FlurryAgent.logEvent("EclaimVisitFragment_ChangeCompanyAction");
			claimantAdapter.clear();
			visitRowAdapter.clear();
			final Map<String, String> selectedRecord = (Map<String, String>) parent.getItemAtPosition(position);
			company.selectedRecord = selectedRecord;
			try {
				EcardMainFragment.getInstance().reloadEcard();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			company.getFamilyWithRecordId(null, new ResultCallback() {
				@Override
				public void onStart() {
					progressBar.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onResult(Object result, ErrorInfo e) {
					progressBar.setVisibility(View.GONE);
					if (e != null) {
						String errorMessage = e.messages.get("Message");
						if (errorMessage == null) {
							errorMessage = "Unable to process your request. Please try again later.";
						}
						showError(errorMessage, false);
					} else {
						loadClaimants();
						claimantSpinner.setEnabled(true);
					}
				}
			});
			break;
		// A claimant change refetches visits for the current year choice.
		case R.id.visit_header_spinner:
			FlurryAgent.logEvent("EclaimVisitFragment_ChangeClaimantAction");
			reloadSelectedRecords();
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void onResume() {
		super.onResume();
		company = UserAccount.getInstance();
		// Visits are refetched on resume only for logged-in non-dependants whose program has
		// androidEclaim equal to 1 and whose login is allowed.
		if (company.loggedIn && !company.dependant && company.program.androidEclaim == 1 &&
				company.allowLogin.equals("Y")) {
			reloadSelectedRecords();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("EclaimVisitFragment", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// The selected record, the selected claimant and the year position are read back in
		// onViewCreated.
		outState.putSerializable("company", (Serializable) recordSpinner.getSelectedItem());
		outState.putSerializable("claimant", (FamilyMember) claimantSpinner.getSelectedItem());
		outState.putInt("year", yearSpinner.getSelectedItemPosition());
	}
}
