/*
 * Shows a member's benefit balances for a chosen record, claimant and year, with swipe-to-refresh.
 * Loading runs as a chain. loadClaimants fetches the family through UserAccount. reloadCompanies
 * then either fills the company spinner, whose selection fetches that record's family, or goes
 * straight to updateClaimants. updateClaimants fills the claimant spinner and calls
 * loadSelectedBalance, which fetches balances through BenefitBalanceCollection. The loaded flag
 * holds back balance fetches until the family load succeeds. pendingCompany and pendingClaimant
 * carry selections restored from saved state until the lists they refer to have been refilled.
 * Tapping a balance row fetches its detail and shows it in an HTML dialog.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.BenefitBalance;
import com.zalratra.android.model.BenefitBalanceCollection;
import com.zalratra.android.model.BooleanCallback;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.FamilyMember;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.StringPairCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.ValueComparator;

import app.adapter.BenefitListAdapter;
import app.adapter.CompanySpinnerAdapter;
import app.adapter.PersonSpinnerAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BenefitBalanceActivity extends AppCompatActivity
		implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener {

	private BenefitListAdapter benefitAdapter;
	private List<BenefitBalance> balances = new ArrayList<BenefitBalance>();
	private ListView benefitList;
	/**
	 * One-shot flag that is set in onCreate and cleared by the year spinner's first selection
	 * callback.
	 */
	private boolean skipYearChange;
	private UserAccount memberSession;
	/**
	 * Despite its name, this is the year spinner: position 0 maps to the key "currentYear" and any
	 * other position to "previousYear".
	 */
	private Spinner companySpinner;
	private LinearLayout companyLayout;
	/**
	 * Record spinner, which is visible only when the account has more than one record.
	 */
	private Spinner companySpinner2;
	private Spinner claimantSpinner;
	private List<FamilyMember> claimants = new ArrayList<FamilyMember>();
	private PersonSpinnerAdapter claimantAdapter;
	private CompanySpinnerAdapter companyAdapter;
	/**
	 * Backing list of companyAdapter; it is refilled in place so the adapter sees the change after
	 * notifyDataSetChanged.
	 */
	private List<Map<String, String>> companies = new ArrayList<Map<String, String>>();
	private String yearKey = null;
	/**
	 * Selections restored from saved state. Each is applied once, when its list has been refilled,
	 * and then cleared.
	 */
	private Map<String, String> pendingCompany;
	private FamilyMember pendingClaimant;
	private ProgressBar progressBar;
	/**
	 * Set to false while the family load runs and to true once it succeeds; loadSelectedBalance
	 * does nothing until it is true.
	 */
	private Boolean loaded;
	/**
	 * Footer holding footerText, used for error and empty messages; it is re-added only when the
	 * list has no footer.
	 */
	private ViewGroup footerView;
	private SwipeRefreshLayout swipeRefresh;
	private TextView yearText;
	private TextView footerText;

	private void clearAdapters() {
		this.companyAdapter.clear();
		this.claimantAdapter.clear();
		this.benefitAdapter.clear();
	}

	/**
	 * Fetches the balances for one record and year key; the callback hands recordId and year back
	 * for the header text.
	 */
	private void loadRecordDetails(final UserAccount memberSession,
			final String recordId, final String year) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("recordId", recordId);
		params.put("year", year);
		BenefitBalanceCollection.fetchBenefitBalance(memberSession, params,
				new StringPairCallback() {

					@Override
					public void onStart() {
						// Posting queues the call on the view's message queue, so the refresh
						// indicator is switched on even when onStart runs before the layout has
						// been drawn.
						BenefitBalanceActivity.this.swipeRefresh
								.post(new Runnable() {
									@Override
									public void run() {
										BenefitBalanceActivity.this.swipeRefresh
												.setRefreshing(true);
									}
								});
					}

					@SuppressWarnings("unchecked")
					@Override
					public void onResult(Object result, String recordId,
							String year, ErrorInfo error) {
						BenefitBalanceActivity.this.swipeRefresh
								.setRefreshing(false);
						if (error != null) {
							String message = error.messages
									.get("Message");
							// Checking the footer count keeps the footer from being added twice
							// after repeated errors.
							if (BenefitBalanceActivity.this.benefitList
									.getFooterViewsCount() == 0) {
								BenefitBalanceActivity.this.benefitList
										.addFooterView(
												BenefitBalanceActivity.this.footerView,
												null, false);
							}
							// A "404" message is replaced with readable text; any other message is
							// shown as it is.
							if ("404".equals(message)) {
								BenefitBalanceActivity.this.footerText
										.setText("Record not found.");
							} else {
								BenefitBalanceActivity.this.footerText
										.setText(message);
							}
							// Clears the rows so balances from a previous record do not stay
							// beside the error text.
							BenefitBalanceActivity.this.balances.clear();
							BenefitBalanceActivity.this.benefitAdapter
									.notifyDataSetChanged();
						} else {
							BenefitBalanceActivity.this.footerText.setText("");
							if (BenefitBalanceActivity.this.benefitList
									.isShown()) {
								BenefitBalanceActivity.this.benefitList
										.removeFooterView(BenefitBalanceActivity.this.footerView);
							}
							// The header shows the raw key, for example recordId "A1" with year
							// "previousYear" gives "A1 - previousYear".
							BenefitBalanceActivity.this.yearText
									.setText(recordId + " - " + year);
							BenefitBalanceActivity.this.balances.clear();
							// The result is cast to a list of BenefitBalance; the list is refilled
							// in place because the adapter holds a reference to it.
							BenefitBalanceActivity.this.balances
									.addAll((List<BenefitBalance>) result);
							BenefitBalanceActivity.this.benefitAdapter
									.notifyDataSetChanged();
						}
					}
				});
	}

	/**
	 * Starts the load chain by fetching the session's family; every refresh and every creation
	 * goes through here.
	 */
	private void loadClaimants() {
		BooleanCallback bc = new BooleanCallback() {

			@Override
			public void onStart() {
				// Resetting loaded stops the spinner callbacks from fetching balances while the
				// family reloads.
				BenefitBalanceActivity.this.loaded = false;
				BenefitBalanceActivity.this.swipeRefresh.post(new Runnable() {
					@Override
					public void run() {
						BenefitBalanceActivity.this.swipeRefresh
								.setRefreshing(true);
					}
				});
				BenefitBalanceActivity.this.progressBar
						.setVisibility(View.VISIBLE);
			}

			@Override
			public void onResult(Object result, boolean isLoggedIn,
					ErrorInfo error) {
				if (error != null) {
					String message = error.messages.get("Message");
					// Falls back to a generic message when the error has no "Message" entry.
					if (message == null) {
						message = "Unable to process your request. Please try again later.";
					}
					BenefitBalanceActivity.this.swipeRefresh
							.setRefreshing(false);
					// Passing true disables both the record spinner and the claimant spinner until
					// a later load succeeds.
					BenefitBalanceActivity.this.showError(message, true);
				} else {
					BenefitBalanceActivity.this.loaded = true;
					BenefitBalanceActivity.this.swipeRefresh
							.setRefreshing(false);
					// On success the chain continues into reloadCompanies, and both spinners are
					// enabled again.
					BenefitBalanceActivity.this.reloadCompanies();
					BenefitBalanceActivity.this.companySpinner2
							.setEnabled(true);
					BenefitBalanceActivity.this.claimantSpinner.setEnabled(true);
				}
			}
		};

		this.memberSession.getFamily(null, bc);
	}

	/**
	 * Rebuilds the claimant list from the session's family map, restores a pending claimant if one
	 * exists, then loads that claimant's balance.
	 */
	private void updateClaimants() {
		this.memberSession = UserAccount.getInstance();
		this.claimants.clear();
		Map<String, FamilyMember> familyMap = this.memberSession.family;
		this.claimants.addAll(familyMap.values());
		// Map values have no fixed order, so the list is sorted with ValueComparator to keep the
		// spinner order stable.
		Collections.sort(this.claimants, new ValueComparator());
		this.claimantAdapter.notifyDataSetChanged();
		// The pending claimant is matched by member record id, not by object identity; if no
		// claimant matches, it stays pending.
		if (this.pendingClaimant != null) {
			for (int i = 0; i < this.claimants.size(); i++) {
				if (this.pendingClaimant
						.getMemberRecordId().equals(
								this.claimants.get(i)
										.getMemberRecordId())) {
					this.claimantSpinner.setSelection(i);
					this.pendingClaimant = null;
					break;
				}
			}
		}
		// Runs even when no claimant was restored, so the claimant the spinner currently selects
		// gets its balance loaded.
		this.loadSelectedBalance();
	}

	/**
	 * With multiple records, this branch only fills the record spinner and does not call
	 * updateClaimants; the claimants then load through onItemSelected for that spinner.
	 */
	private void reloadCompanies() {
		Log.d("AppCompatActivity", "reload");
		this.memberSession = UserAccount.getInstance();
		if (this.memberSession.multipleRecords.size() > 0) {
			this.companyLayout.setVisibility(View.VISIBLE);
			this.companies.clear();
			this.companies.addAll(this.memberSession.multipleRecords);
			this.companyAdapter.notifyDataSetChanged();
			if (this.pendingCompany != null) {
				// indexOf relies on Map equality, so a restored map with the same entries finds
				// its position.
				this.companySpinner2
						.setSelection(this.companies
								.indexOf(this.pendingCompany));
				this.pendingCompany = null;
			}
		} else {
			// With a single record the record row is hidden and the chain goes straight to the
			// claimant list.
			this.companyLayout.setVisibility(View.GONE);
			this.updateClaimants();
		}
	}

	/**
	 * Does nothing until the family load has succeeded or while no claimant is selected; otherwise
	 * it maps the year spinner position to a key and fetches balances.
	 */
	private void loadSelectedBalance() {
		if (this.loaded) {
			this.progressBar.setVisibility(View.GONE);
			FamilyMember selectedClaimant = (FamilyMember) this.claimantSpinner
					.getSelectedItem();
			if (selectedClaimant != null) {
				if (this.companySpinner.getSelectedItemPosition() == 0) {
					this.yearKey = "currentYear";
				} else {
					this.yearKey = "previousYear";
				}
				this.loadRecordDetails(this.memberSession,
						selectedClaimant.getMemberRecordId(), this.yearKey);
			}
		}
	}

	/**
	 * A null message leaves the screen unchanged. disableSelectors controls only the record
	 * spinner; the claimant spinner is always disabled here.
	 */
	private void showError(String errorMessage, boolean disableSelectors) {
		if (errorMessage != null) {
			this.progressBar.setVisibility(View.GONE);
			if (this.benefitList.getFooterViewsCount() == 0) {
				this.benefitList.addFooterView(this.footerView, null, false);
			}
			this.footerText.setText(errorMessage);
			this.balances.clear();
			this.benefitAdapter.notifyDataSetChanged();
			if (disableSelectors) {
				this.companySpinner2.setEnabled(false);
			}
			this.claimantSpinner.setEnabled(false);
		}
	}

	@Override
	public void onRefresh() {
		Log.d("AppCompatActivity", "onRefresh");
		FlurryAgent.logEvent("AppCompatActivity_SwipeRefreshAction");
		this.clearAdapters();
		this.loadClaimants();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_benefit_balance);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The year spinner reports its initial selection once; that first call is ignored.
		this.skipYearChange = true;
		this.memberSession = UserAccount.getInstance();
		this.benefitList = (ListView) this
				.findViewById(R.id.listView_benefit_list);
		LayoutInflater inflater = this.getLayoutInflater();
		this.progressBar = (ProgressBar) this.findViewById(R.id.progressBar);
		// Inflating with the list as parent but not attaching gives the footer list layout params;
		// it is then added as a footer that cannot be selected.
		this.footerView = (ViewGroup) inflater.inflate(
				R.layout.layout_eclaim_list_footer, this.benefitList, false);
		// The footer is added before setAdapter, which older ListView versions require.
		this.benefitList.addFooterView(this.footerView, null, false);
		this.footerText = (TextView) this
				.findViewById(R.id.eclaim_footer_textView);
		this.yearText = (TextView) this
				.findViewById(R.id.visit_header_textView_year);
		String[] years = new String[] { "Current Year", "Previous Year" };
		this.companySpinner = (Spinner) this
				.findViewById(R.id.visit_header_spinner_year);
		// Only the two year labels are shown; the keys sent to the server are derived from the
		// position in loadSelectedBalance.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, years);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.companySpinner.setAdapter(adapter);
		this.companySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				FlurryAgent.logEvent("AppCompatActivity_ChangeYearAction");
				if (BenefitBalanceActivity.this.skipYearChange) {
					BenefitBalanceActivity.this.skipYearChange = false;
				} else {
					BenefitBalanceActivity.this.loadSelectedBalance();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		this.companyLayout = (LinearLayout) this
				.findViewById(R.id.visit_header_company);
		this.companyLayout.setVisibility(View.GONE);

		this.companySpinner2 = (Spinner) this
				.findViewById(R.id.visit_header_multiple_records_spinner);
		// Each spinner and list adapter wraps one of the activity's lists, which later loads
		// refill in place.
		this.companyAdapter = new CompanySpinnerAdapter(this,
				R.layout.layout_multiple_records_spinner, this.companies);
		this.companySpinner2.setAdapter(this.companyAdapter);
		this.companySpinner2.setOnItemSelectedListener(this);

		this.claimantSpinner = (Spinner) this
				.findViewById(R.id.visit_header_spinner);
		this.claimantAdapter = new PersonSpinnerAdapter(this,
				R.layout.layout_claimant_spinner, this.claimants);
		this.claimantSpinner.setAdapter(this.claimantAdapter);
		this.claimantSpinner.setOnItemSelectedListener(this);

		this.benefitAdapter = new BenefitListAdapter(this,
				R.layout.layout_benefit_balance_row, this.balances);
		this.benefitList.setAdapter(this.benefitAdapter);
		this.benefitList.setOnItemClickListener(this);

		this.swipeRefresh = (SwipeRefreshLayout) this
				.findViewById(R.id.benefit_swipe_refresh_layout);
		this.swipeRefresh.setOnRefreshListener(this);

		// The year position is applied at once, while skipYearChange is still set, so its callback
		// does not start a fetch. The company and claimant selections wait as pending values until
		// their lists load.
		if (savedInstanceState != null) {
			this.pendingCompany = (Map<String, String>) savedInstanceState
					.getSerializable("company");
			this.pendingClaimant = (FamilyMember) savedInstanceState
					.getSerializable("claimant");
			this.companySpinner.setSelection(savedInstanceState.getInt("year"));
		}
		// Every creation, including recreation, starts the family load again.
		this.loadClaimants();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("AppCompatActivity", "onDestroy");
	}

	/**
	 * Fetches the detail of the tapped balance using the same record id and year key as the list
	 * load.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FlurryAgent.logEvent("AppCompatActivity_SelectRecordAction");
		FamilyMember selectedClaimant = (FamilyMember) this.claimantSpinner
				.getSelectedItem();
		if (selectedClaimant != null) {
			if (this.companySpinner.getSelectedItemPosition() == 0) {
				this.yearKey = "currentYear";
			} else {
				this.yearKey = "previousYear";
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("recordId", selectedClaimant.getMemberRecordId());
			params.put("year", this.yearKey);
			// getItemAtPosition on the parent accounts for header rows, so the position needs no
			// adjustment here.
			final BenefitBalance balance = (BenefitBalance) parent
					.getItemAtPosition(position);
			balance.fetchBalanceDetail(this.memberSession, params,
					new ResultCallback() {

						@Override
						public void onStart() {
							BenefitBalanceActivity.this.swipeRefresh
									.post(new Runnable() {
										@Override
										public void run() {
											BenefitBalanceActivity.this.swipeRefresh
													.setRefreshing(true);
										}
									});
						}

						@Override
						public void onResult(Object result, ErrorInfo error) {
							BenefitBalanceActivity.this.swipeRefresh
									.setRefreshing(false);
							if (error != null) {
								String message = error.messages
										.get("Message");
								new AlertDialog.Builder(BenefitBalanceActivity.this)
										.setIcon(R.drawable.ic_alert_red)
										.setCancelable(true)
										.setTitle("Error")
										.setMessage(message)
										.setNegativeButton(
												"Okay",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												}).show();
							} else {
								// Builds the dialog's HTML from the tapped balance object, not
								// from result. For example, a group "Dental" holding
								// {"Scaling","200"} adds "<b>Dental</b><br />Scaling = 200<br
								// /><br />".
								String msg = "";
								for (Map.Entry<String, List<String[]>> entry : balance
										.getCombinedLimits().entrySet()) {
									msg += "<b>" + entry.getKey() + "</b><br />";
									for (String[] i : entry.getValue()) {
										msg += i[0] + " = " + i[1] + "<br />";
									}
									msg += "<br />";
								}
								// The yearly limit array holds a label at index 0 and an amount at
								// index 1.
								if (balance.getYearlyLimit() != null) {
									msg += "<b>"
											+ balance.getYearlyLimit()[0]
											+ "</b><br />Yearly Limit = "
											+ balance.getYearlyLimit()[1]
											+ "<br /><br />";
								}
								// The balance's own name is used as the heading only when there
								// are no combined limits and no yearly limit.
								if (balance.getCombinedLimits().isEmpty()
										&& balance.getYearlyLimit() == null) {
									msg += "<b>" + balance.getName()
											+ "</b><br /><br />";
								}
								msg += "<b>Balance = " + balance.getBalance()
										+ "</b>";
								Log.d("AppCompatActivity", msg);
								// The dialog cannot be dismissed by touching outside it;
								// Html.fromHtml turns the bold tags and breaks into styled text.
								new AlertDialog.Builder(BenefitBalanceActivity.this)
										.setCancelable(false)
										.setTitle("Benefit Scheme Details")
										.setMessage(Html.fromHtml(msg))
										.setNegativeButton(
												"Okay",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int id) {
														dialog.cancel();
													}
												}).show();
							}
						}
					});
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// One listener serves both the record spinner and the claimant spinner; they are told
		// apart by view id.
		switch (parent.getId()) {
		case R.id.visit_header_multiple_records_spinner:
			FlurryAgent.logEvent("AppCompatActivity_ChangeCompanyAction");
			// The claimant and balance rows of the previous record are cleared before the new
			// record's family loads.
			this.claimantAdapter.clear();
			this.benefitAdapter.clear();
			@SuppressWarnings("unchecked")
			Map<String, String> selectedCompany = (Map<String, String>) parent
					.getItemAtPosition(position);
			// The session's record id must be set before the family fetch so that the fetch
			// targets the chosen record.
			this.memberSession.recordId = selectedCompany.get("memberRecordId");
			this.memberSession
					.getFamilyWithRecordId(null, new ResultCallback() {

						@Override
						public void onStart() {
							BenefitBalanceActivity.this.progressBar
									.setVisibility(View.VISIBLE);
						}

						@Override
						public void onResult(Object result, ErrorInfo error) {
							BenefitBalanceActivity.this.progressBar
									.setVisibility(View.GONE);
							if (error != null) {
								String message = error.messages
										.get("Message");
								if (message == null) {
									message = "Unable to process your request. Please try again later.";
								}
								// Passing false keeps the record spinner enabled, so the user can
								// pick another record after a failure.
								BenefitBalanceActivity.this.showError(
										message, false);
							} else {
								// On success the claimants are rebuilt, which in turn loads the
								// selected claimant's balance.
								BenefitBalanceActivity.this.updateClaimants();
								BenefitBalanceActivity.this.claimantSpinner
										.setEnabled(true);
							}
						}
					});
			break;
		case R.id.visit_header_spinner:
			FlurryAgent.logEvent("AppCompatActivity_ChangeClaimantAction");
			// A change of claimant reloads balances for the current year key.
			this.loadSelectedBalance();
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.memberSession = UserAccount.getInstance();
		// Reloads balances only for a logged-in, non-dependant session whose allowLogin is "Y";
		// loadSelectedBalance still waits for loaded.
		if (this.memberSession.loggedIn && !this.memberSession.dependant) {
			if (this.memberSession.allowLogin.equals("Y")) {
				this.loadSelectedBalance();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("AppCompatActivity", "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Saves the selected record map, the claimant and the year position so that onCreate can
		// restore them after recreation.
		outState.putSerializable("company",
				(Serializable) this.companySpinner2.getSelectedItem());
		outState.putSerializable("claimant",
				(FamilyMember) this.claimantSpinner.getSelectedItem());
		outState.putInt("year", this.companySpinner.getSelectedItemPosition());
	}

	@Override
	public void onStart() {
		super.onStart();
		// Opens the Flurry session while the screen is visible; onStop closes it.
		FlurryAgent.onStartSession(this);
		FlurryAgent.logEvent("AppCompatActivity");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
