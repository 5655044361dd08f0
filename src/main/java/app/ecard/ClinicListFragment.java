/*
 * Lists the signed-in user's clinics with search, and reloads them on resume, on swipe, on each
 * location update and on a local broadcast. Loading runs in two stages: reloadClinics fetches the
 * account benefit and settles the policy selector, then loadClinics fetches clinics; an error
 * whose message is "300" switches to loadAccountClinics and loadPolicyClinics, which fetch by the
 * selected record. A result fills the shared clinics list behind the adapter, unless it instead
 * shows a migration banner or an overlay with the error text that reloads when tapped. Filter bars
 * open other screens by the position codes 100, 200, 400 and 500, and the search action view
 * narrows the list; a query saved in onStop is replayed when search is next expanded. The static
 * flags dataLoaded and phpcDialogAllowed carry state across instances and into showPhpcPrompt.
 */
package app.ecard;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.ClinicListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.AreaCodeFilterActivity;
import com.zalratra.android.activity.ClinicDetailActivity;
import com.zalratra.android.activity.ClinicLocatorMultiplePolicyActivity;
import com.zalratra.android.activity.ClinicMapsActivity;
import com.zalratra.android.activity.ClinicTypeActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.MultipleRecordsActivity;
import com.zalratra.android.model.AppLaunchManager;
import com.zalratra.android.model.AreaCodeManager;
import com.zalratra.android.model.BooleanCallback;
import com.zalratra.android.model.Clinic;
import com.zalratra.android.model.ClinicCollection;
import com.zalratra.android.model.ClinicTypeSettings;
import com.zalratra.android.model.CompaniesCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.InsuranceProgram;
import com.zalratra.android.model.LocationManager;
import com.zalratra.android.model.MigrationCompany;
import com.zalratra.android.model.RatingCollection;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.view.FilterView;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own listener for swipe refresh, row taps, location updates, filter bars,
 * view clicks and search text, and wires itself in onViewCreated, onCreateOptionsMenu and
 * onResume.
 */
public class ClinicListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, LocationManager.LocationCallback, FilterView.OnFilterClickListener, OnClickListener, SearchView.OnQueryTextListener {

    /**
     * The adapter is built on this list in onViewCreated. Every path changes it in place with
     * clear then addAll, and then calls notifyDataSetChanged and updateClinicCount.
     */
    private List<Clinic> clinics = new ArrayList<>();
    private ClinicListAdapter clinicAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView clinicListView;

    /**
     * Each bar is tagged with a position code in onViewCreated (type 100, area 200, records 400,
     * policy 500), and onFilterClick dispatches on that code.
     */
    private FilterView typeFilterView, areaFilterView, multipleRecordsFilterView, multiplePolicyFilterView;
    private TextView clinicCountText;
    private RelativeLayout warningLayout, pdfLayout;
    private ImageView warningCloseImage;
    private TextView warningText;
    private RelativeLayout accountNotSetupLayout;
    private LinearLayout migrationMessageLayout;
    private TextView accountNotSetupText;
    private TextView migrationMessageText;
    private Button downloadAppButton;
    private RelativeLayout contentLayout;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    /**
     * Current filter text. loadClinics reapplies it only when it is longer than one character, and
     * collapsing the search item resets it to empty.
     */
    private String searchQuery = "";
    /**
     * Saved from searchQuery in onStop. onQueryTextChange clears it after it has been replayed
     * once.
     */
    private String resumeSearchQuery = "";
    /**
     * Set when the search item expands while a saved query exists. onQueryTextChange reads it and
     * resets it.
     */
    private Boolean resumeSearch = false;
    private ProgressDialog loadingDialog;
    private UserAccount account;
    private LinearLayout multipleRecordLayout, multiplePolicyLayout;
    /**
     * Static gate read by showPhpcPrompt. onCreate sets it true, and onResume sets it true only
     * for a logged-in user. It goes false while logged out or while a migration banner is shown,
     * and true again when the banner is taken down. It stays null until the first onCreate.
     */
    private static Boolean phpcDialogAllowed;

    /**
     * False from onCreate until a clinic fetch succeeds. onResume then passes it as the refresh flag and as
     * RatingCollection's cache setting.
     */
    public static Boolean dataLoaded;


    /**
     * Takes no arguments, so the fragment carries no arguments bundle.
     */
    public static ClinicListFragment newInstance() {
        return new ClinicListFragment();
    }

    /**
     * After a one-second delay, shows the phpc dialog, but only if AppLaunchManager reports it
     * should and phpcDialogAllowed is true. The Handler binds to the calling thread's looper, so
     * this must be called from a thread that has one, such as the main thread. The dialog cannot
     * be dismissed by back or by an outside tap: "SKIP" closes it and the other button opens a web
     * page in a browser. Any exception in the delayed task is swallowed, so the prompt just fails
     * to appear.
     */
    public static void showPhpcPrompt(final Activity activity) {
        Log.d("ClinicListFragment", "onFocus");
        try {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        Boolean showPhpc = AppLaunchManager.getInstance().getShowPhpc();
                        Log.d("ClinicListFragment", "showPHPC: " + showPhpc);
                        if (showPhpc && phpcDialogAllowed) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity)
                                    .setTitle("Searching for a PHPC?");
                            AppLaunchManager.getInstance();
                            builder
                                    .setMessage(AppLaunchManager.getPhpcMessage())
                                    .setCancelable(false)
                                    .setPositiveButton("SKIP", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton("PHPC Listing", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Opens a fixed public web page through ACTION_VIEW,
                                            // started from the activity that was passed in.
                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.flugowhere.gov.sg/"));
                                            activity.startActivity(browserIntent);
                                        }
                                    });
                            android.app.AlertDialog alert = builder.create();
                            alert.show();
                            return;
                        } else {
                            return;
                        }
                    } catch (Exception e) {

                    }
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a Flurry session and logs the screen event; onStop ends the session.
     */
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("ClinicListFragment");
        Log.d("ClinicListFragment", "onStart");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView has inflated contentLayout, and must finish before onResume,
        // which uses the filter bars, the warning and the pdf area set here.
        Log.d("ClinicListFragment", "onViewCreated");
        account = UserAccount.getInstance();
        //init listview
        clinicAdapter = new ClinicListAdapter(getActivity(), R.layout.layout_clinic_row, clinics);

        clinicListView = (ListView) view.findViewById(R.id.listView_clinic_list);
        clinicListView.setAdapter(clinicAdapter);
        clinicListView.setOnItemClickListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        multipleRecordLayout = (LinearLayout) view.findViewById(R.id.linearLayoutMultipleRecord);
        multiplePolicyLayout = (LinearLayout) view.findViewById(R.id.linearLayoutMultiplePolicy);


        multipleRecordsFilterView = (FilterView) view.findViewById(R.id.filter_multipleRecords);
        multipleRecordsFilterView.setListener(this);
        // The position is the code onFilterClick receives. 400 opens the record picker for a
        // result.
        multipleRecordsFilterView.setPosition(400);

        multiplePolicyFilterView = (FilterView) view.findViewById(R.id.filter_multiplePolicy);
        multiplePolicyFilterView.setListener(this);
        multiplePolicyFilterView.setPosition(500);

        //init filter
        typeFilterView = (FilterView) view.findViewById(R.id.filter_view_type);
        typeFilterView.setListener(this);
        typeFilterView.setPosition(100);

        areaFilterView = (FilterView) view.findViewById(R.id.filter_view_areacode);
        areaFilterView.setListener(this);
        areaFilterView.setPosition(200);

        clinicCountText = (TextView) view.findViewById(R.id.textView_number_of_clinics);
        // The count text is set here and kept current by updateClinicCount, but it is hidden at
        // once and this class never shows it again.
        updateClinicCount();
        clinicCountText.setVisibility(View.GONE);

        warningLayout = (RelativeLayout) view.findViewById(R.id.warningRelativeLayout);
        warningText = (TextView) view.findViewById(R.id.warningTextView);
        warningCloseImage = (ImageView) view.findViewById(R.id.warningCloseImageView);
        warningCloseImage.setOnClickListener(this);

        pdfLayout = (RelativeLayout) view.findViewById(R.id.clinicLocatorWebPDFRelativeLayout);

        // loading dialog
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage("Loading..");
        // Asks for location only when neither location permission is held. onResume later decides
        // between connecting and showing the warning.
        requestLocationPermission();

    }


    /**
     * The refresh flag goes to ClinicCollection.fetchClinics and then to
     * RatingCollection.setUseCache. Callers pass false on swipe and on an overlay tap, true on a
     * location update, and dataLoaded on resume. The clinic fetch starts only after the benefit
     * call returns, whatever its outcome.
     */
    public void reloadClinics(final Boolean refresh) {

        account.getBenefit(null, new BooleanCallback() {
            @Override
            public void onStart() {
                loadingDialog.show();
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onResult(Object result, boolean changed, ErrorInfo error) {
                swipeRefreshLayout.setRefreshing(false);

                // Runs before loadClinics so that the plan code this stores in ClinicCollection is
                // in place when the clinic fetch starts.
                updatePolicyFilter();

                loadClinics(refresh);


                if (error != null) {
                    Log.d("ClinicListFragment", "error");
                    String errorMsg = error.messages.get("Message");
                    Log.d("ClinicListFragment", "getActivity: "+getActivity());
                    loadClinics(refresh);
                    return;
                }

                // The record selector is refreshed here only when the benefit call reports a
                // change. loadClinics refreshes it again after a successful fetch.
                if (changed) {
                    updateRecordSelector();
                }

            }
        });
    }

    /**
     * Runs when the benefit call finishes. It ends in one of four states: the record-based reload
     * for error "300", a migration banner, the error overlay, or a filled list.
     */
    private void loadClinics(final boolean refresh) {



        ClinicCollection.fetchClinics(null, refresh, new ResultCallback() {
            @Override
            public void onStart() {
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                swipeRefreshLayout.setRefreshing(false);
                // Takes down an overlay left by an earlier failed load, so that a success or a new
                // error does not sit under a stale one.
                if (contentLayout.getChildCount() > 0) {
                    contentLayout.removeView(accountNotSetupLayout);
                }
                if (error != null) {
                    Log.d("ClinicListFragment", "error");
                    String errorMsg = error.messages.get("Message");
                    Log.d("ClinicListFragment", "getActivity: "+getActivity());
                    Log.d("ClinicListFragment", "[reload][onComplete][errorMsg]" + errorMsg);
                    // error "300": load the clinics of the selected record instead
                    if(errorMsg.equals("300")){
                        updateRecordSelector();
                        loadAccountClinics(refresh);
                        return;
                    }else {
                        loadingDialog.dismiss();
                        // A migration banner takes priority over the error overlay, and its method
                        // has already added the banner.
                        Boolean updateMigrationBanner = showMigrationBannerIfNeeded();
                        if(updateMigrationBanner) {
                            return;
                        }

                        try {
                            // The overlay covers the content at full size. Tapping it reaches
                            // onClick under the id R.id.layout_account_not_setup, which calls
                            // reloadClinics(false). The cache is cleared so that the tap fetches
                            // afresh.
                            contentLayout.addView(accountNotSetupLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                            accountNotSetupLayout.setOnClickListener(ClinicListFragment.this);
                            accountNotSetupText = (TextView) contentLayout.findViewById(R.id.textView_account_not_setup);
                            accountNotSetupText.setText(errorMsg + "\n(Tap to refresh)");
                            ClinicCollection.getInstance().
                                    clearCache();
                            return;

                        } catch (Exception e) {

                        }
                    }


                }

                loadingDialog.dismiss();
                // The logging call itself runs showMigrationBannerIfNeeded, which removes and may
                // re-add the banner, so the next line runs it a second time.
                Log.d("ClinicListFragment", "[reload][onComplete][updateMigrationBanner]" + showMigrationBannerIfNeeded());
                Boolean updateMigrationBanner = showMigrationBannerIfNeeded();
                if (!updateMigrationBanner) {
                    clinics.clear();
                    // Replays the active search on the new data. Example: a searchQuery of "ab"
                    // shows searchClinics("ab"), while "a" or "" shows the whole fetched result.
                    if (searchQuery.length() > 1) {
                        clinics.addAll(ClinicCollection.searchClinics(searchQuery));

                    } else {
                        clinics.addAll((List<Clinic>) result);
                    }

                    updateClinicCount();
                    // Forwards the refresh flag to the rating cache, so a forced reload (false)
                    // turns the cache off.
                    RatingCollection.getInstance().setUseCache(refresh);
                    clinicAdapter.notifyDataSetChanged();
                    updateRecordSelector();
                    typeFilterView.setTitleAndDescription("Type", ClinicTypeSettings.getInstance().getSelectedTypeOrEmpty());
                    areaFilterView.setTitleAndDescription("Area", AreaCodeManager.getInstance().createSettings().getSelectionText());
                    // From here on, onResume reloads with true and the search paths tell
                    // RatingCollection to use its cache.
                    dataLoaded = true;
                }
            }
        });
    }

    /**
     * Shows the policy bar when the benefit has policies. It picks the policy whose "plc" equals
     * ClinicCollection's plan code, or else the first policy, whose "plc" it stores as the new
     * plan code. Example: with policies [{plc "A", name "Basic"}, {plc "B", name "Plus"}], a plan
     * code of "B" gives "Plus", and a plan code of "C" gives "Basic" and changes the plan code to
     * "A". Any exception is swallowed, leaving the bar title as it was.
     */
    private void updatePolicyFilter() {
        try {
            String selectedPolicy = "";
            JSONArray policies = account.benefit.getPolicies();
            if (policies != null && policies.length() != 0) {
                multiplePolicyLayout.setVisibility(View.VISIBLE);
            } else {
                multiplePolicyLayout.setVisibility(View.GONE);

                // With no policies the plan code is cleared. With an empty array, getJSONObject(0)
                // below then throws and the catch leaves the title unchanged.
                ClinicCollection.getInstance()
                        .setPlanCode(null);
            }

            for (int i = 0; i < policies.length(); i++) {
                JSONObject json = policies.getJSONObject(i);
                String plc = json.optString("plc");
                if (plc.equals(ClinicCollection.getInstance().getPlanCode())) {
                    selectedPolicy = json.optString("name");
                    break;
                }
            }
            if (selectedPolicy.equals("")) {
                JSONObject json = policies.getJSONObject(0);
                selectedPolicy = json.optString("name");
                ClinicCollection.getInstance().setPlanCode(json.optString("plc"));

            }
            multiplePolicyFilterView.setTitleAndDescription("Policy", selectedPolicy);

        } catch (Exception e) {

        }
    }

    /**
     * Reads the account singleton afresh rather than the field. The bar is hidden when there are
     * no multiple records; otherwise it shows the selected record's "companyName".
     */
    private void updateRecordSelector() {
        UserAccount account = UserAccount.getInstance();
        if (account.multipleRecords.size() == 0) {
            multipleRecordLayout.setVisibility(View.GONE);
        } else {
            multipleRecordLayout.setVisibility(View.VISIBLE);
            multipleRecordLayout.invalidate();
            multipleRecordsFilterView.setTitleAndDescription("Company", account.selectedRecord.get("companyName"));

        }
    }

    /**
     * Unlike loadClinics, this applies no length threshold, so even an empty query goes to
     * searchClinics. It also stores the query for later replays.
     */
    public void filterClinics(String query) {
        clinics.clear();
        searchQuery = query;
        clinics.addAll(ClinicCollection.searchClinics(query));
        RatingCollection.getInstance().setUseCache(dataLoaded);
        clinicAdapter.notifyDataSetChanged();
        updateClinicCount();
    }

    /**
     * Example: three rows give "3 clinic(s) found".
     */
    private void updateClinicCount() {
        String text = String.valueOf(clinics.size()) + " clinic(s) found";
        clinicCountText.setText(text);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // No header views are added to this list, so position indexes clinics directly.
        Log.d("ClinicListFragment", "getMastercode " + clinics.get(position).getMasterCode());
        FlurryAgent.logEvent("ClinicListFragment_SelectClinicAction");
        Intent clinicDetailIntent = new Intent(getActivity(), ClinicDetailActivity.class);
        // The detail screen gets only the master code, under the key "mastercode".
        clinicDetailIntent.putExtra("mastercode", clinics.get(position).getMasterCode());
        getActivity().startActivity(clinicDetailIntent);
    }

    @Override
    public void onRefresh() {
        FlurryAgent.logEvent("ClinicListFragment_SwipeRefreshAction");
        // A swipe always forces a fresh fetch, whatever dataLoaded says.
        reloadClinics(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops location updates along with the view, because onLocationChanged would otherwise
        // reload into views that are gone.
        LocationManager.getInstance().disconnect();


        // The pdf fragment is detached only while the main activity is still alive, so no
        // transaction runs on a destroyed host.
        if (!MainActivity.isDestroyed) {
            removePdfFragment();
        }
    }

    /**
     * Only code 400 waits for a result, under request code 100, which onActivityResult handles. It
     * passes the account as a Serializable under "account". For programs 19 and 20, onResume
     * removes the type and area listeners, so codes 100 and 200 never arrive from those bars.
     */
    @Override
    public void onFilterClick(int position) {
        if (position == 400) {
            FlurryAgent.logEvent("ClinicListFragment_FilterMultipleRecordsAction");
            Intent intent = new Intent(getActivity(), MultipleRecordsActivity.class);

            Bundle args = new Bundle();
            args.putSerializable("account", account);
            intent.putExtras(args);

            startActivityForResult(intent, 100);
        } else if (position == 100) {
            FlurryAgent.logEvent("ClinicListFragment_FilterTypeAction");
            Intent intent = new Intent(getActivity(), ClinicTypeActivity.class);
            getActivity().startActivity(intent);
        } else if (position == 200) {
            FlurryAgent.logEvent("ClinicListFragment_FilterAreaAction");
            Intent intent = new Intent(getActivity(), AreaCodeFilterActivity.class);
            getActivity().startActivity(intent);
        } else if (position == 500) {
            FlurryAgent.logEvent("ClinicListFragment_FilterMultiplePoliciesAction");
            Intent intent = new Intent(getActivity(), ClinicLocatorMultiplePolicyActivity.class);
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        Log.d("ClinicListFragment", "onPause");
        super.onPause();
        // Location updates stop here, and onResume connects again when permission is held.
        LocationManager.getInstance().disconnect();
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(getActivity());
        Log.d("ClinicListFragment", "onStop");

        // The query is kept so that expanding the search item later can restore it, through the
        // expand listener and onQueryTextChange.
        resumeSearchQuery = searchQuery;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ClinicListFragment", "onCreate");
        // Without this flag, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        // Reset so that the first reload from onResume after creation passes false.
        dataLoaded = false;
        // Sets the static gate before the first onResume can narrow it.
        phpcDialogAllowed = true;
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // onResume calls supportInvalidateOptionsMenu on every resume, so the menu is cleared
        // first so that repeated builds do not stack items.
        menu.clear();
        if (account.loggedIn) {
            switch (account.program.programId) {
                // Programs 14, 19 and 20 share a separate menu resource, and every other program
                // uses the default one. Both must contain action_search_list.
                case 14:
                case 19:
                case 20:
                    inflater.inflate(R.menu.menu_clinic_locator_aia_malaysia, menu);
                    break;
                default:
                    inflater.inflate(R.menu.menu_clinic_locator, menu);
            }

            searchMenuItem = menu.findItem(R.id.action_search_list);


            Drawable drawable = searchMenuItem.getIcon();
            // For program 14 with the "Specialists" type, search is disabled and its icon greyed,
            // because the list area then shows the pdf instead.
            if (account.program.programId == 14) {
                if (ClinicTypeSettings.getInstance().getSelectedTypeOrEmpty().equals("Specialists")) {
                    searchMenuItem.setEnabled(false);
                    // mutate gives this item its own drawable state, so the grey tint does not
                    // spread to other users of the same icon resource.
                    drawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                } else {
                    searchMenuItem.setEnabled(true);
                    searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchMenuItem);
                    searchView.setQueryHint("Clinic, doctor, address, area");
                    searchView.setOnQueryTextListener(ClinicListFragment.this);
                    // Clearing through the close button empties the text without submitting it,
                    // then resets searchQuery and the list through filterClinics("").
                    ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
                    closeButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("ClinicListFragment", "clear search");
                            searchView.setQuery("", false);
                            filterClinics("");
                        }
                    });

                    androidx.core.view.MenuItemCompat.setOnActionExpandListener(searchMenuItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            Log.d("ClinicListFragment", "Collapsed");
                            searchQuery = "";
                            clinics.clear();
                            clinics.addAll(ClinicCollection.getInstance().getFilteredClinics());
                            RatingCollection.getInstance().setUseCache(dataLoaded);
                            clinicAdapter.notifyDataSetChanged();
                            updateClinicCount();
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            Log.d("ClinicListFragment", "Expanded");
                            Log.d("ClinicListFragment", "action_search");
                            FlurryAgent.logEvent("ClinicListFragment_SearchAction");
                            // This only marks the saved query for replay; the replay happens in
                            // onQueryTextChange on the next text change.
                            if (!resumeSearchQuery.equals("")) {
                                Log.d("ClinicListFragment", "resume search: " + resumeSearchQuery);
                                resumeSearch = true;
                            }
                            return true;
                        }
                    });
                }
            } else {
                searchMenuItem.setEnabled(true);
                searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchMenuItem);
                searchView.setQueryHint("Clinic, doctor, address, area");
                searchView.setOnQueryTextListener(ClinicListFragment.this);
                ImageView closeButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
                closeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("ClinicListFragment", "clear search");
                        searchView.setQuery("", false);
                        filterClinics("");
                    }
                });

                androidx.core.view.MenuItemCompat.setOnActionExpandListener(searchMenuItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        Log.d("ClinicListFragment", "Collapsed");
                        searchQuery = "";
                        clinics.clear();
                        clinics.addAll(ClinicCollection.getInstance().getFilteredClinics());
                        RatingCollection.getInstance().setUseCache(dataLoaded);
                        clinicAdapter.notifyDataSetChanged();
                        updateClinicCount();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        Log.d("ClinicListFragment", "Expanded");
                        Log.d("ClinicListFragment", "action_search");
                        FlurryAgent.logEvent("ClinicListFragment_SearchAction");
                        // Same as the other branch: this only marks the query, and onQueryTextChange does the
                        // replay.
                        if (!resumeSearchQuery.equals("")) {
                            Log.d("ClinicListFragment", "resume search: " + resumeSearchQuery);
                            resumeSearch = true;
                        }
                        return true;
                    }
                });
            }

            // Puts back the icon, which has been greyed in the Specialists case.
            searchMenuItem.setIcon(drawable);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentLayout is the root that both overlays are added to and removed from, and the add
        // and remove paths rely on it being a RelativeLayout.
        contentLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_clinic_locator, container, false);
        // Both overlays are inflated with no parent and stay detached until needed. Their size
        // comes from the MATCH_PARENT arguments to the later addView calls.
        accountNotSetupLayout = (RelativeLayout) inflater.inflate(R.layout.layout_account_not_setup, null);
        migrationMessageLayout = (LinearLayout) inflater.inflate(R.layout.layout_migration_message, null);
        return contentLayout;
    }

    private void requestLocationPermission() {

        // Permission is requested with code 300 only when neither fine nor coarse location is
        // held; onRequestPermissionsResult matches that code.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != 0
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != 0) {
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    300);

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 300) {  // location permission request
            // Only the first result, fine location, decides here, while onResume uses
            // hasLocationPermission, which accepts either.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                warningLayout.setVisibility(View.GONE);
            } else {
                Log.d("ClinicListFragment", "Permission Denied");
                showLocationWarning();
            }
        }
    }

    private boolean hasLocationPermission() {
        // A value of 0 is PERMISSION_GRANTED, so either the fine or the coarse grant is enough.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == 0 || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == 0;
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d("ClinicListFragment", "onResume");
        account = UserAccount.getInstance();

        typeFilterView.setArrowVisibility(View.VISIBLE);
        areaFilterView.setArrowVisibility(View.VISIBLE);
        typeFilterView.setListener(this);
        areaFilterView.setListener(this);
        // Program 14 hides the area bar but keeps its space. Programs 19 and 20 keep both bars
        // visible but without arrows or click listeners. Only 14 and the default case set area
        // visibility, so 19 and 20 keep whatever visibility was last set.
        switch (account.program.programId) {
            case 14:
                areaFilterView.setVisibility(View.INVISIBLE);
                break;
            case 19:
            case 20:

                typeFilterView.setArrowVisibility(View.GONE);
                areaFilterView.setArrowVisibility(View.GONE);
                typeFilterView.setListener(null);
                areaFilterView.setListener(null);
                break;
            default:
                areaFilterView.setVisibility(View.VISIBLE);
        }

        if (!account.loggedIn) {
            phpcDialogAllowed = false;
            // Removing before adding leaves exactly one copy of the overlay, on top of the
            // content. The overlay keeps whatever text it was last given, and nothing is fetched
            // while logged out.
            if (contentLayout.getChildCount() > 0) {
                contentLayout.removeView(accountNotSetupLayout);
                contentLayout.addView(accountNotSetupLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            return;
        }

        phpcDialogAllowed = true;

        if (hasLocationPermission()) {
            warningLayout.setVisibility(View.GONE);
            // This fragment receives the location callbacks. connect runs only when not already
            // connected, and onPause disconnects each time the fragment leaves the foreground.
            LocationManager.getInstance().setListener(this);
            if (!LocationManager.getInstance().isConnected()) {
                LocationManager.getInstance().connect();
            }
        } else {
            showLocationWarning();
        }

        // The list is emptied first, so stale rows and their count are not shown while the reload
        // runs.
        clinics.clear();
        updateClinicCount();
        RatingCollection.getInstance().setUseCache(dataLoaded);
        clinicAdapter.notifyDataSetChanged();


        // Passes false on the first resume after onCreate and true after a successful fetch, and
        // the same value goes on to RatingCollection's cache setting.
        reloadClinics(dataLoaded);

        // For program 14 the pdf area is shown, with the specialist pdf attached for the
        // "Specialists" type and detached otherwise. The menu rebuild below then disables search
        // to match.
        if (account.program.programId == 14) {
            pdfLayout.setVisibility(View.VISIBLE);
            if (ClinicTypeSettings.getInstance().getSelectedTypeOrEmpty().equals("Specialists")) {
                showSpecialistPdf();
            } else {
                removePdfFragment();

            }
        } else {
            pdfLayout.setVisibility(View.GONE);
        }

        getActivity().supportInvalidateOptionsMenu();
        updateRecordSelector();
        typeFilterView.setTitleAndDescription("Type", ClinicTypeSettings.getInstance().getSelectedTypeOrEmpty());
        areaFilterView.setTitleAndDescription("Area", AreaCodeManager.getInstance().createSettings().getSelectionText());

    }

    /**
     * Detaches rather than removes, so showSpecialistPdf can attach the same instance again
     * without reloading it.
     */
    private void removePdfFragment() {
        Fragment webPdfFragment = getFragmentManager().findFragmentById(R.id.clinicLocatorWebPDFRelativeLayout);

        if (webPdfFragment != null) {
            if (webPdfFragment.isAdded()) {
                FragmentTransaction transaction =
                        getFragmentManager().beginTransaction();
                transaction.detach(webPdfFragment);
                transaction.commit();
            }
        }
    }

    /**
     * Creates the pdf fragment when there is none, and attaches it again when it is detached. When
     * it is already attached, nothing is committed.
     */
    private void showSpecialistPdf() {
        Fragment webPdfFragment = getFragmentManager().findFragmentById(R.id.clinicLocatorWebPDFRelativeLayout);
        FragmentTransaction transaction =
                getFragmentManager().beginTransaction();
        if (webPdfFragment == null) {
            transaction.replace(R.id.clinicLocatorWebPDFRelativeLayout, WebPdfFragment.newInstance("https://app.clinic-portal.example/v2/specialist/hospital-list.pdf"));
            transaction.commit();
        } else if (webPdfFragment.isDetached()) {
            transaction.attach(webPdfFragment);
            transaction.commit();
        }
    }

    private void showLocationWarning() {
        // The warning stays up until the close icon is tapped, permission is granted, or a later
        // onResume finds permission held.
        warningLayout.setVisibility(View.VISIBLE);
        warningText.setText(R.string.permission_access_locations);

    }



    @Override
    public void onConnected(Bundle bundle) {
        Log.d("ClinicListFragment", "onConnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    public void onLocationChanged(Location location) {
        Log.d("ClinicListFragment", "onLocationChanged");
        reloadClinics(true);

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d("ClinicListFragment", "Submitted: " + query);
        filterClinics(query);
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        Log.d("ClinicListFragment", "Changed: " + newText);

        if (resumeSearchQuery.length() > 0 && resumeSearch) {
            searchView.setQuery(resumeSearchQuery, true);
            resumeSearch = false;
            resumeSearchQuery ="";
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            filterClinics(newText);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_account_not_setup:
                FlurryAgent.logEvent("ClinicListFragment_TapRefreshAction");
                reloadClinics(false);
                break;
            case R.id.warningCloseImageView:
                warningLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Second stage of the error-"300" path. It fetches the benefit for the selected record,
     * updates the policy bar only on success, and then always fetches clinics for that record.
     */
    public void loadAccountClinics(final Boolean refresh) {

        account.getBenefitWithRecordId(null, new ResultCallback() {
            @Override
            public void onStart() {
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                swipeRefreshLayout.setRefreshing(false);
                if (error != null) {
                    loadPolicyClinics(refresh);
                } else {
                    updatePolicyFilter();

                    loadPolicyClinics(refresh);

                }


            }
        });

    }

    /**
     * Like loadClinics, but it fetches by record id, ignores searchQuery and leaves the record
     * selector alone. The loading dialog is dismissed on every result.
     */
    private void loadPolicyClinics(final Boolean refresh) {

        ClinicCollection.fetchClinicsByRecordId(null, refresh, new ResultCallback() {
            @Override
            public void onStart() {
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                loadingDialog.dismiss();
                swipeRefreshLayout.setRefreshing(false);
                if (contentLayout.getChildCount() > 0) {
                    contentLayout.removeView(accountNotSetupLayout);
                }
                if (error != null) {
                    Log.d("ClinicListFragment", "error");
                    String errorMsg = error.messages.get("Message");
                    Log.d("ClinicListFragment", "getActivity: "+getActivity());

                    Boolean updateMigrationBanner = showMigrationBannerIfNeeded();
                    if(updateMigrationBanner) {
                        return;
                    }
                    try {
                        contentLayout.addView(accountNotSetupLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        // Keeps the company bar above the overlay, so the user can switch to
                        // another record while the error shows.
                        multipleRecordLayout.bringToFront();
                        accountNotSetupLayout.setOnClickListener(ClinicListFragment.this);
                        accountNotSetupText = (TextView) contentLayout.findViewById(R.id.textView_account_not_setup);
                        accountNotSetupText.setText(errorMsg + "\n(Tap to refresh)");
                        ClinicCollection.getInstance().
                                clearCache();
                        return;

                    } catch (Exception e) {

                    }
                }
                Boolean updateMigrationBanner = showMigrationBannerIfNeeded();
                if(!updateMigrationBanner) {
                    clinics.clear();
                    // The whole result is shown, and any active search text is not applied here.
                    clinics.addAll((List<Clinic>) result);

                    updateClinicCount();
                    RatingCollection.getInstance().setUseCache(refresh);
                    clinicAdapter.notifyDataSetChanged();
                    typeFilterView.setTitleAndDescription("Type", ClinicTypeSettings.getInstance().getSelectedTypeOrEmpty());
                    areaFilterView.setTitleAndDescription("Area", AreaCodeManager.getInstance().createSettings().getSelectionText());

                    // Marks data as loaded, just as a success in loadClinics does.
                    dataLoaded = true;
                }
            }
        });
    }

    private void refreshFragment() {
        // Detach then attach rebuilds the view, so onCreateView, onViewCreated and the resume path
        // run again and reload. commitAllowingStateLoss avoids the exception a plain commit throws
        // after the host state is saved.
        getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
    }


    /**
     * Refreshes this fragment on the local broadcast "reloadClinicFragment". It is registered in
     * onAttach and unregistered in onDetach; keep the pair together.
     */
    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFragment();

        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadReceiver, new IntentFilter("reloadClinicFragment"));

    }

    @Override
    public void onDetach() {
        super.onDetach();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (data == null) {
                return;
            }

            UserAccount account = UserAccount.getInstance();
            // Stores the picked record in the account singleton and saves it. No reload happens
            // here; the onResume that follows the return reloads with it.
            account.selectedRecord = (Map<String,String>) data.getSerializableExtra("selectedRecordForMultiRecords");
            account.save();
            Log.d("ClinicListFragment", "onActivityResult:" + account.selectedRecord);
        }

    }

    /**
     * Returns true when a banner is shown. Both load chains then skip filling the list. It first
     * takes down any earlier banner and reopens the phpc gate, then looks for a company on the
     * account's program that has clinics disabled and a matching company code. A non-dependant
     * account compares its own companyCode ignoring case, and a dependant compares the benefit's
     * company code exactly. Example: a non-dependant with "abc" matches a company coded "ABC". It
     * returns false for a null account or when nothing matches.
     */
    private Boolean showMigrationBannerIfNeeded() {


        if (account == null) {
            return false;
        }
        try {
            if (contentLayout.getChildCount() > 0) {
                phpcDialogAllowed = true;
                contentLayout.removeView(migrationMessageLayout);
            }
        }catch (Exception e){
        }
        for (MigrationCompany company : CompaniesCollection.getInstance().getCompanies()) {
            InsuranceProgram program = account.program;

            if (program == null) {
                // A null program matches no company, so every company is skipped.
                continue;
            }
            if (program.programId == company.getProgramId() && company.isDisabledClinic()) {
                if ((!account.dependant
                        && company.getCompanyCode()
                        .equalsIgnoreCase(account.companyCode)) || (account.dependant && account.benefit != null && company.getCompanyCode().equals(account.benefit.getCompanyCode()))) {
                    Log.d("ClinicListFragment", company.toString());

                    try {
                        // The phpc prompt is blocked while the banner is up, and the company bar
                        // stays reachable above it.
                        phpcDialogAllowed = false;
                        contentLayout.addView(migrationMessageLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                        multipleRecordLayout.bringToFront();

                        migrationMessageText = (TextView) contentLayout.findViewById(R.id.textView_migration_msg);
                        downloadAppButton = (Button) contentLayout.findViewById(R.id.button_download_app);

                        migrationMessageText.setText(company.getDisabledClinicMsg());

                        // The download button shows only when the company asks for it, and opens
                        // the company's store link through ACTION_VIEW.
                        if (company.isDisabledClinicDownload()) {
                            downloadAppButton.setVisibility(View.VISIBLE);
                            downloadAppButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String url = company.getPlaystore();
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    startActivity(i);
                                }
                            });


                        } else {
                            downloadAppButton.setVisibility(View.GONE);

                        }

                        // The cache is cleared so that the next load fetches again rather than
                        // reusing data for the disabled company.
                        ClinicCollection.getInstance().
                                clearCache();

                    } catch (Exception e) {

                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_toggle_list_map:
                FlurryAgent.logEvent("ClinicListFragment_MapAction");
                // Collapsing first runs the collapse listener, which clears searchQuery and
                // restores the unsearched list before the map screen opens.
                androidx.core.view.MenuItemCompat.collapseActionView(searchMenuItem);
                Intent intent = new Intent(getActivity(), ClinicMapsActivity.class);
                getActivity().startActivity(intent);

                return false;
        }
        // Items other than the list/map toggle fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
