/*
 * Shows clinics as markers on a Google map with filter rows, a search box and the user's location
 * layer. The clinics list comes from one of three sources: ClinicCollection's filtered cache, a
 * text search, or a server fetch. After each load, updateClinicCount and addMarkersToMap redraw
 * from that list, and markerClinics links each marker back to its clinic for info-window taps. The
 * map arrives asynchronously through onMapReady, so every map-touching method returns early while
 * googleMap is null. Location permission is requested in onCreate, its result is handled in
 * onRequestPermissionsResult, and onResume checks it again each time the screen returns.
 */
package com.zalratra.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalratra.android.R;
import com.zalratra.android.model.AreaCodeManager;
import com.zalratra.android.model.Clinic;
import com.zalratra.android.model.ClinicCollection;
import com.zalratra.android.model.ClinicTypeSettings;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.LocationConstants;
import com.zalratra.android.model.LocationManager;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.view.FilterView;

import app.ecard.ErrorDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity registers itself as the callback for map readiness, location updates, info-window
 * taps, filter rows, the warning close button and search text.
 */
public class  ClinicMapsActivity extends AppCompatActivity
        implements
        OnMapReadyCallback,
        LocationManager.LocationCallback,
        GoogleMap.OnInfoWindowClickListener,
        FilterView.OnFilterClickListener,
        View.OnClickListener,
        SearchView.OnQueryTextListener {
    /**
     * Set from UserAccount.getInstance() in onCreate; its multipleRecords and selectedRecord drive
     * the company filter row and the server reload in onResume.
     */
    private UserAccount account;
    /**
     * Stays null until onMapReady delivers the map.
     */
    private GoogleMap googleMap;
    /**
     * The clinics currently displayed; every source replaces it wholesale with clear() then
     * addAll(), and the markers are always rebuilt from it.
     */
    private List<Clinic> clinics = new ArrayList();
    private List<Marker> markers = new ArrayList();
    /**
     * Lets onInfoWindowClick find the clinic behind a tapped marker; it is cleared and refilled
     * together with markers.
     */
    protected HashMap<Marker, Clinic> markerClinics = new HashMap();

    /**
     * Banner shown while neither location permission is granted; the close image hides it.
     */
    private RelativeLayout warningLayout;
    private TextView warningText;
    private ImageView warningCloseImage;


    private TextView clinicCountText;
    /**
     * The three filter views are told apart in onFilterClick by the position codes 400, 100 and
     * 200 set in onCreate.
     */
    private FilterView multipleRecordsFilter;
    private LinearLayout multipleRecordLayout;
    private FilterView typeFilter;
    private FilterView areaFilter;
    //====================================
    // SearchView
    //====================================
    private MenuItem searchMenuItem;
    private SearchView searchView;
    /**
     * Last search text; reset to empty when the search item collapses.
     */
    private String currentQuery = "";
    /**
     * Copy of currentQuery taken in onStop and replayed in onResume.
     */
    private String savedQuery = "";

    /**
     * Static, so its value is shared across instances of this activity; onResume passes it as the
     * refresh flag of the server fetch.
     */
    public static Boolean dataLoaded;

    private ProgressDialog progressDialog;

    /**
     * Full redraw: markers, the lookup map and every map overlay are cleared first, so repeated
     * calls never stack duplicate markers; an empty list leaves the map blank.
     */
    private void addMarkersToMap() {
        Log.d("ClinicMapsActivity", "addMarkersToMap");

        if (googleMap == null) {
            return;
        }


        markers.clear();
        markerClinics.clear();
        googleMap.clear();

        if (clinics == null || clinics.size() == 0) {
            Log.d("ClinicMapsActivity", "NO clinics");
        } else {
            for (Clinic clinic : clinics) {
                Marker marker =
                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(clinic.getLatitude(), clinic.getLongitude()))
                                .title(clinic.getName()).snippet(clinic.getAddress())
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map))
                        );
                markers.add(marker);
                markerClinics.put(marker, clinic);
            }
        }
    }

    /**
     * Hides the warning, then turns on the blue-dot layer, which the Maps SDK allows only once
     * location permission is held.
     */
    private void enableLocationLayer() {
        warningLayout.setVisibility(View.GONE);

        if (googleMap != null) {
            // 0 is PackageManager.PERMISSION_GRANTED, so this is true only when both fine and
            // coarse are denied; either one alone is enough to continue.
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0 &&
                    ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                return;
            }

            googleMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Sets the gestures and controls, subscribes to LocationManager, and centres the camera at
     * zoom 11, on the last known location if one exists and otherwise on LocationConstants.
     */
    private void initMap() {
        Log.d("ClinicMapsActivity", "initMap");

        if (googleMap == null)
            return;

        Log.d("ClinicMapsActivity", "map != null");


        UiSettings settings = googleMap.getUiSettings();
        settings.setZoomControlsEnabled(true);
        settings.setCompassEnabled(true);
        settings.setMyLocationButtonEnabled(true);
        settings.setScrollGesturesEnabled(true);
        settings.setZoomGesturesEnabled(true);
        settings.setRotateGesturesEnabled(true);

        // Registers this activity for location callbacks before asking for the cached fix.
        LocationManager.getInstance().setListener(this);
        Location location = LocationManager.getInstance().getLastLocation();
        if (location != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 11));
        } else {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(LocationConstants.latitude, LocationConstants.longitude), 11));
        }

        // Without this, tapping a marker's info window would not open the detail screen.
        googleMap.setOnInfoWindowClickListener(this);
        if ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")) != 0 &&
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            return;
        }

        googleMap.setMyLocationEnabled(true);
    }

    /**
     * True when at least one of fine or coarse location is granted.
     */
    private boolean hasLocationPermission() {
        if ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) &&
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            return false;
        }
        return true;
    }

    /**
     * Fetches clinics with a null record id; the progress dialog is shown on start and dismissed
     * on every result, including errors.
     */
    private void loadClinicsFromServer(Boolean refresh){
        ClinicCollection.fetchClinicsByRecordId(null, refresh, new ResultCallback() {
            @Override
            public void onStart() {
                progressDialog.setMessage("Loading..");
                progressDialog.show();
            }

            @Override
            public void onResult(Object value, ErrorInfo error) {
                progressDialog.dismiss();
                if (error != null) {
                    Log.d("ClinicMapsActivity", "error");

                    // The dialog text is the "Message" entry of the error's message map.
                    ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(error.messages.get("Message"));
                    if (errorDialog != null) {
                        errorDialog.show(getSupportFragmentManager(), "ClinicMapsActivity");

                    }
                    // Drops the cached clinics after a failure so a later load does not reuse
                    // them.
                    ClinicCollection.getInstance().clearCache();
                } else {
                    clinics.clear();
                    // The result value is expected to be a List of Clinic objects.
                    clinics.addAll((List) value);
                    updateMultipleRecordsFilter();
                    // Relabels the filters, since a fresh load may come with changed type or area
                    // selections.
                    typeFilter.setTitleAndDescription("Type", ClinicTypeSettings.getInstance().getSelectedTypeOrEmpty());
                    areaFilter.setTitleAndDescription("Area", AreaCodeManager.getInstance().createSettings().getSelectionText());

                    updateClinicCount();
                    addMarkersToMap();
                    dataLoaded = true;
                }
            }
        });
    }

    /**
     * Asks only when neither permission is held; request code 300 is the one
     * onRequestPermissionsResult checks.
     */
    private void requestLocationPermission() {
        if ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) &&
                ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
            String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION"};
            ActivityCompat.requestPermissions(this, permissions, 300);
        }
    }

    /**
     * Hides the company row when the account has no multiple records; otherwise it shows the
     * selected record's companyName.
     */
    private void updateMultipleRecordsFilter() {
        if (account.multipleRecords.size() == 0) {
            multipleRecordLayout.setVisibility(View.GONE);
        } else {
            multipleRecordLayout.setVisibility(View.VISIBLE);
            multipleRecordsFilter.setTitleAndDescription("Company", account.selectedRecord.get("companyName"));
        }
    }

    private void showPermissionWarning() {
        warningLayout.setVisibility(View.VISIBLE);
        warningText.setText(R.string.permission_access_locations);
    }

    private void updateClinicCount() {
        // For example, 3 clinics gives "3 clinic(s) found".
        String clinicsFound = String.valueOf(clinics.size()) + " clinic(s) found";
        clinicCountText.setText(clinicsFound);
    }

    @Override
    public void onConnected(Bundle paramBundle) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * 400 opens the company picker with the serialized account, and its reply comes back as
     * request code 100; 100 opens type selection and 200 opens area selection; any other code is
     * ignored.
     */
    @Override
    public void onFilterClick(int filterPosition) {
        if (filterPosition == 400) {
            FlurryAgent.logEvent("ClinicMapsActivity_FilterMultipleRecordsAction");
            Intent intent = new Intent(this, MultipleRecordsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("account", account);
            intent.putExtras(bundle);
            startActivityForResult(intent, 100);
        } else if (filterPosition == 100) {
            FlurryAgent.logEvent("ClinicMapsActivity_FilterTypeAction");
            startActivity(new Intent(this, ClinicTypeActivity.class));
        } else if (filterPosition == 200) {
            FlurryAgent.logEvent("ClinicMapsActivity_FilterAreaAction");
            startActivity(new Intent(this, AreaCodeFilterActivity.class));
        }
    }

    /**
     * Replaces the displayed clinics with ClinicCollection.searchClinics(query) and records the
     * query so it can be saved in onStop.
     */
    public void filterClinics(String query) {
        clinics.clear();
        currentQuery = query;
        clinics.addAll(ClinicCollection.searchClinics(query));
        updateClinicCount();
        addMarkersToMap();
    }

    /**
     * Looks up the tapped marker's clinic and passes its master code under "mastercode" to the
     * detail screen.
     */
    @Override
    public void onInfoWindowClick(Marker paramMarker) {
        Clinic clinic = markerClinics.get(paramMarker);
        Intent intent = new Intent(this, ClinicDetailActivity.class);
        intent.putExtra("mastercode", clinic.getMasterCode());
        startActivity(intent);
    }

    @Override
    public void onMapReady(GoogleMap rGoogleMap) {
        Log.d("ClinicMapsActivity", "onMapReady");

        googleMap = rGoogleMap;
        // initMap must come first so the camera and listener are set before markers for clinics
        // already loaded in onResume are drawn.
        initMap();
        addMarkersToMap();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Filters on every keystroke; returning false leaves the SearchView's default handling in
     * place.
     */
    @Override
    public boolean onQueryTextChange(String paramString) {
        Log.d("ClinicMapsActivity", "Changed: " + paramString);
        filterClinics(paramString);
        return false;
    }

    /**
     * Handles only the company picker (code 100). The chosen record is stored on the account and
     * persisted with save(), and the following onResume reloads from the server when
     * multipleRecords is not empty.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentData) {
        super.onActivityResult(requestCode, resultCode,  intentData);

        if (requestCode == 100 && intentData != null) {
            @SuppressWarnings("unchecked")
            Map selectedRecord = (Map)intentData.getSerializableExtra("selectedRecordForMultiRecords");

            account.selectedRecord = selectedRecord;
            account.save();

            Log.d("ClinicMapsActivity", "onActivityResult:" + account.selectedRecord);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the warning's close image uses this listener.
        if (v.getId() == R.id.warningCloseImageView)
            warningLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_maps);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map_clinic)).getMapAsync(this);

        setTitle("Maps");


        account = UserAccount.getInstance();
        multipleRecordLayout = findViewById(R.id.linearLayoutMultipleRecord);
        // Reset on each creation, so the first onResume passes true as the refresh flag.
        dataLoaded = true;

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        multipleRecordsFilter = (FilterView)findViewById(R.id.filter_multipleRecords);
        multipleRecordsFilter.setListener(this);
        // Position codes here must match the cases in onFilterClick.
        multipleRecordsFilter.setPosition(400);

        typeFilter = (FilterView)findViewById(R.id.filter_view_type);
        typeFilter.setListener(this);
        typeFilter.setPosition(100);

        areaFilter = (FilterView)findViewById(R.id.filter_view_areacode);
        areaFilter.setListener(this);
        areaFilter.setPosition(200);

        clinicCountText = (TextView)findViewById(R.id.textView_number_of_clinics);
        clinicCountText.setVisibility(View.GONE);

        warningLayout = (RelativeLayout)findViewById(R.id.warningRelativeLayout);
        warningText = ((TextView)findViewById(R.id.warningTextView));
        warningCloseImage = ((ImageView)findViewById(R.id.warningCloseImageView));
        warningCloseImage.setOnClickListener(this);

        // Asked last, after the warning views exist, because the result handler may show or hide
        // them.
        requestLocationPermission();
    }

    /**
     * The search menu is built only for logged-in accounts; program id 14 inflates a different
     * menu resource, and both are read for the action_search_map item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menu.clear();

        if (account.loggedIn) {
            // Program 14 has its own search menu
            if (account.program.id == 14) {
                menuInflater.inflate(R.menu.menu_clinic_locator_aia_malaysia_map, menu);
            } else {
                menuInflater.inflate(R.menu.menu_clinic_locator_map, menu);
            }
            this.searchMenuItem = menu.findItem(R.id.action_search_map);
            this.searchView = (SearchView)MenuItemCompat.getActionView(this.searchMenuItem);
            this.searchView.setOnQueryTextListener(this);
            this.searchView.setQueryHint("Clinic, doctor, address, area");
            // Collapsing the search restores the unsearched, filter-only clinic list and redraws.
            MenuItemCompat.setOnActionExpandListener(this.searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    Log.d("ClinicMapsActivity", "Collapsed");
                    currentQuery = "";
                    clinics.clear();
                    clinics.addAll(ClinicCollection.getInstance().getFilteredClinics());
                    updateClinicCount();
                    addMarkersToMap();
                    return true;
                }

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    Log.d("ClinicMapsActivity", "Expanded");
                    return true;
                }
            });

            super.onCreateOptionsMenu(menu);
        }

        // Returning true displays the menu even when nothing was inflated.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the connect call in onResume, so location updates stop while the screen is
        // hidden.
        LocationManager.getInstance().disconnect();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 300) {
            // Only the first result, fine location in the requested array, decides whether the
            // location layer is enabled.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                enableLocationLayer();
                return;
            }
            Log.d("ClinicMapsActivity", "Permission Denied");
            showPermissionWarning();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ClinicMapsActivity", "onResume");


        // With permission, the client reconnects if needed and the layer is enabled; otherwise the
        // warning banner is shown.
        if (hasLocationPermission()) {
            if (!LocationManager.getInstance().isConnected())
                LocationManager.getInstance().connect();

            enableLocationLayer();
        } else {
            showPermissionWarning();
        }
        // Each resume reloads the filtered cache and redraws, so changes made in the type or area
        // screens take effect.
        clinics.clear();
        clinics.addAll(ClinicCollection.getInstance().getFilteredClinics());
        updateClinicCount();
        addMarkersToMap();
        if (savedQuery.length() > 0) {
            // Submitting with true routes through onQueryTextSubmit, which reapplies the search
            // saved in onStop.
            searchView.setQuery(savedQuery, true);
        }
        if(account.multipleRecords.size() > 0) {
            // The server reload runs only for accounts with multiple records.
            loadClinicsFromServer(dataLoaded);
        }
        updateMultipleRecordsFilter();
        typeFilter.setTitleAndDescription("Type", ClinicTypeSettings.getInstance().getSelectedTypeOrEmpty());
        areaFilter.setTitleAndDescription("Area", AreaCodeManager.getInstance().createSettings().getSelectionText());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opens the Flurry session and logs the screen name as an event; onStop ends the session.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent(ClinicMapsActivity.class.getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        // Keeps the active query so onResume can restore the search after the screen returns.
        savedQuery = currentQuery;
    }

    @Override
    public boolean onQueryTextSubmit(String paramString) {
        Log.d("ClinicMapsActivity", "Submitted: " + paramString);
        filterClinics(paramString);
        searchView.clearFocus();
        return true;
    }
}
