/*
 * Drives the clinic locator tab of MainActivity against the backend server. Each test grants
 * location, fixes the last known GPS point, signs a member in and opens the tab. It then works the
 * list, its search, type, area and record filters, the map, the detail screen, ratings, the
 * specialist PDF or the PHPC prompt. Screens the tab starts are built by hand from the Intent it
 * recorded. Returns come back either through receiveResult or through comeBack, which pauses and
 * resumes the kept controller so the tab's resume code runs again. Several tests edit the
 * backend's JSON data before the tab opens, so the app reads the change.
 */
package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ecard.ClinicListFragment;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.zalratra.android.activity.AreaCodeFilterActivity;
import com.zalratra.android.activity.ClinicDetailActivity;
import com.zalratra.android.activity.ClinicMapsActivity;
import com.zalratra.android.activity.ClinicRatingActivity;
import com.zalratra.android.activity.ClinicTypeActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.MultipleRecordsActivity;
import com.zalratra.android.model.AreaCode;
import com.zalratra.android.model.Clinic;
import com.zalratra.android.model.ClinicTypeSettings;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

public class ClinicLocatorTest extends BackendTestBase {

    /**
     * Controller of the MainActivity built by openClinics. comeBack needs it to pause and resume,
     * so openClinics must run first in each test that uses it.
     */
    private ActivityController<MainActivity> main;

    /** Signed in, location granted and set at the Example Dental Centre, on the clinics tab. */
    private MainActivity openClinics(String nric) throws Exception {
        // Both location permissions and a last known GPS point are set before the activity is
        // built. The distances the list tests expect depend on this point.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(1.3001);
        here.setLongitude(103.8482);
        here.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
        signIn(nric);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Page 1 of the static pager is the clinics tab. settle then lets the tab's requests be
        // answered before the activity is returned.
        MainActivity.viewPager.setCurrentItem(1, false);
        settle();
        return main.get();
    }

    /** Back on the clinics tab from a screen it opened. */
    private void comeBack() throws Exception {
        // Pause then resume runs the activity's resume path, as on returning from a started
        // screen, and settle waits for the requests that follow.
        main.pause().resume();
        settle();
    }

    /**
     * The first ClinicListFragment among the activity's top-level fragments, or null. Callers call
     * getView on the result without a check, so a missing fragment fails with a
     * NullPointerException.
     */
    private static ClinicListFragment fragment(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ClinicListFragment) return (ClinicListFragment) f;
        }
        return null;
    }

    /** "code distance" per row of the clinic list. */
    private static String rows(MainActivity activity) {
        // Each row view is built afresh from the adapter with no view to recycle. The text read is
        // therefore what the adapter shows for that clinic, whether or not the row is laid out on
        // screen.
        ListView list = fragment(activity).getView().findViewById(R.id.listView_clinic_list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Clinic c = (Clinic) list.getItemAtPosition(i);
            TextView distance = list.getAdapter().getView(i, null, list).findViewById(R.id.textView_clinic_distance);
            s.append(c.getMasterCode()).append(' ').append(distance.getText()).append('\n');
        }
        return s.toString();
    }

    private static MenuItem menuItem(MainActivity activity, int id) {
        // findItem returns null for an id that is not in the toolbar's menu.
        Toolbar toolbar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        return toolbar.getMenu().findItem(id);
    }

    /** All the texts shown under a view, one per line. */
    private static String texts(View view) {
        // A TextView ends the recursion with its text and a newline, so an empty one still yields
        // a bare line. A view that is neither a TextView nor a group adds nothing.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    private static String listTexts(ListView list) {
        StringBuilder s = new StringBuilder();
        // Every item the adapter holds is built and read, not only those laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) s.append(texts(list.getAdapter().getView(i, null, list)));
        return s.toString();
    }

    private ClinicDetailActivity openDetail(String masterCode) throws Exception {
        // The detail screen takes the clinic's master code as the "mastercode" extra. settle lets
        // its requests finish before the caller reads the list.
        ClinicDetailActivity detail = Robolectric.buildActivity(ClinicDetailActivity.class,
                new Intent().putExtra("mastercode", masterCode)).setup().get();
        settle();
        return detail;
    }

    @Test
    public void listShowsClinicsNearestFirstWithDistance() throws Exception {
        MainActivity activity = openClinics("S7654321A");
        // The expected order is by distance from the fixed point: S0101 at 0.0 km, then S0102 at
        // 12.3 km, each shown with one decimal.
        assertEquals("S0101 0.0 km\nS0102 12.3 km\n", rows(activity));
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        MainActivity activity = openClinics("S7654321A");
        MenuItem search = menuItem(activity, R.id.action_search_list);
        // The item is expanded first, as on a tap. The query is then set with submit false, so
        // only the text-change filtering runs.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("smile", false);
        assertEquals("S0102 12.3 km\n", rows(activity));
        // every word is in both the name and the doctor of S0102: it is listed once
        ((SearchView) search.getActionView()).setQuery("example e", false);
        assertEquals("S0101 0.0 km\nS0102 12.3 km\n", rows(activity));
    }

    @Test
    public void typeFilterShowsTheChosenType() throws Exception {
        MainActivity activity = openClinics("S7654321A");
        fragment(activity).getView().findViewById(R.id.filter_view_type).performClick();
        // The next started Intent is used as it stands to build the type screen, in place of the
        // system starting it.
        ClinicTypeActivity types = Robolectric.buildActivity(ClinicTypeActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = types.findViewById(R.id.listView_clinic_type);
        // Each row yields its label and a blank line, so two types are offered, Dental then GP.
        assertEquals("Dental\n\nGP\n\n", listTexts(list));
        // Picking position 1, GP, finishes the screen. The list shows the two GP clinics only
        // after comeBack resumes the tab.
        list.performItemClick(null, 1, 1);
        assertTrue(types.isFinishing());
        comeBack();
        assertEquals("S0001 0.5 km\nS0002 0.9 km\n", rows(activity));
    }

    @Test
    public void areaFilterShowsTheChosenAreas() throws Exception {
        MainActivity activity = openClinics("S7654321A");
        fragment(activity).getView().findViewById(R.id.filter_view_areacode).performClick();
        AreaCodeFilterActivity areas = Robolectric.buildActivity(AreaCodeFilterActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Clears every area first, so the clicks below leave only the EAST areas selected.
        areas.deSelectAllAction(null);
        ListView list = areas.findViewById(R.id.listview_areacode_filter);
        for (int i = 0; i < list.getCount(); i++) {
            // Every row whose area is EAST is clicked, found by area rather than by position.
            if (((AreaCode) list.getItemAtPosition(i)).getArea().equals("EAST")) list.performItemClick(null, i, i);
        }
        // Saving from the menu finishes the screen. The list narrows to the one EAST clinic after
        // comeBack.
        shadowOf(areas).clickMenuItem(R.id.action_save);
        assertTrue(areas.isFinishing());
        comeBack();
        assertEquals("S0102 12.3 km\n", rows(activity));
    }

    @Test
    public void memberWithTwoRecordsPicksOne() throws Exception {
        // This member has two company records, which is why the record filter row is visible.
        MainActivity activity = openClinics("S1234567A");
        View company = fragment(activity).getView().findViewById(R.id.filter_multipleRecords);
        assertEquals(View.VISIBLE, fragment(activity).getView().findViewById(R.id.linearLayoutMultipleRecord).getVisibility());
        company.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        MultipleRecordsActivity records = Robolectric.buildActivity(MultipleRecordsActivity.class, pick).setup().get();
        ListView list = records.findViewById(R.id.listView_ecard_multiple_records);
        assertTrue(listTexts(list).endsWith("Acme Logistics Pte Ltd\n\nBluefin Foods Pte Ltd\n\n"));
        // Row 2 is taken as the second company record. The check above fixes only how the list
        // ends, not what comes before it.
        list.performItemClick(null, 2, 2);
        // The picker's result code and Intent are handed back to MainActivity by hand, as the
        // system would do when the picker finishes.
        shadowOf(activity).receiveResult(pick, shadowOf(records).getResultCode(), shadowOf(records).getResultIntent());
        comeBack();
        // The filter's own texts show the chosen company, while the clinic rows are the same as
        // for the first record.
        assertEquals("Company\nBluefin Foods Pte Ltd\nS0101 0.0 km\nS0102 12.3 km\n", texts(company) + rows(activity));
    }

    @Test
    public void mapHasOneMarkerPerClinicAndItsInfoWindowOpensTheDetail() throws Exception {
        MainActivity activity = openClinics("S7654321A");
        // Toggling to the map starts ClinicMapsActivity, which is built from that Intent. settle
        // runs before and after getMapAsync so that the map and its markers exist when read.
        shadowOf(activity).clickMenuItem(R.id.action_toggle_list_map);
        ClinicMapsActivity maps = Robolectric.buildActivity(ClinicMapsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        settle();
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map_clinic)).getMapAsync(m -> map[0] = m);
        settle();
        List<String> titles = new ArrayList<>();
        for (Marker marker : map[0].getMarkers()) titles.add(marker.getTitle());
        // One marker per clinic, in the order the test relies on next: index 1 belongs to S0102.
        assertEquals("[Example Dental Centre, Example Smile Dental (Tampines)]", titles.toString());
        // Clicking the second marker's info window starts the detail screen with S0102 as its
        // "mastercode" extra.
        map[0].clickInfoWindow(map[0].getMarkers().get(1));
        assertEquals("S0102", shadowOf(maps).getNextStartedActivity().getStringExtra("mastercode"));
    }

    @Test
    public void detailShowsAddressHoursAndRatingsAndCallsTheFormattedNumber() throws Exception {
        openClinics("S7654321A");
        ClinicDetailActivity detail = openDetail("S0001");
        String shown = listTexts(detail.findViewById(R.id.listView_clinic_detail));
        // The shown text is passed as the assertion message, so a failure prints everything the
        // list held.
        assertTrue(shown, shown.contains("10 Example Road #01-02, Singapore 189700\nMon-Fri 8.30am-9.00pm; Sat 8.30am-1.00pm; Sun & PH closed\n"));
        assertTrue(shown, shown.contains("4.5\n2 Ratings\n"));
        assertTrue(shown, shown.contains("Short wait and a friendly doctor."));

        // The Call control is found by its text anywhere in the window. Its tap opens a
        // confirmation dialog instead of dialling at once.
        find(detail.getWindow().getDecorView(), TextView.class, v -> "Call".contentEquals(v.getText())).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the number with the country code in brackets and spaces. The dial
        // Intent below carries it as a tel URI with a plus and no spaces.
        assertEquals("(65) 6123 4501", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the button's click handler run before the started Intent is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+6561234501", dial.getDataString());
    }

    @Test
    public void newRatingShowsInTheClinicsRatings() throws Exception {
        openClinics("S7654321A");
        ClinicDetailActivity detail = openDetail("S0002");
        // After the refresh the summary reads 4.0 from 1 Rating, so the rating given here is the
        // only one this clinic has.
        shadowOf(detail).clickMenuItem(R.id.action_rate);
        ClinicRatingActivity rate = Robolectric.buildActivity(ClinicRatingActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        ((TextView) rate.findViewById(R.id.etComments)).setText("Seen within ten minutes.");
        rate.findViewById(R.id.btSubmit).performClick();
        // settle waits for the submit request. The positive button of the dialog that follows then
        // finishes the rating screen.
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(rate.isFinishing());
        // onRefresh is called directly so the detail screen loads its data again from the backend.
        detail.onRefresh();
        settle();
        String shown = listTexts(detail.findViewById(R.id.listView_clinic_detail));
        assertTrue(shown, shown.contains("4.0\n1 Rating\n"));
        assertTrue(shown, shown.contains("Seen within ten minutes."));
    }

    @Test
    public void specialistsOfProgrammeFourteenShowTheHospitalListPdf() throws Exception {
        // The member moves to programme 14. The backend's clinic list is edited so that clinic 0
        // also serves it and clinic 2 becomes its Specialists clinic.
        backend.member("S2345678H").put("programId", 14);
        // a GP clinic and a specialist one for the programme
        JSONArray clinics = backend.data.getJSONArray("clinics");
        clinics.getJSONObject(0).getJSONArray("programIds").put(14);
        clinics.getJSONObject(2).put("type", "Specialists").put("programIds", new JSONArray().put(14));
        // The Specialists type is stored as the selection before the tab opens, so the tab opens
        // on the type that brings up the PDF.
        ClinicTypeSettings.getInstance().setSelection("Specialists", false);
        // The download needs write access to external storage, and the public folders are pointed
        // at the external storage root so the request's destination is a path that exists.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // as on a device, the public folders are in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainActivity activity = openClinics("S2345678H");
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Waits for the app's DownloadManager request. The shadow only records it, so the test
        // fetches the URI itself, writes the file and sends the completion broadcast.
        waitFor(() -> shadowOf(downloads).getRequestCount() > 0);
        // the host's part: the file where the request says, then the broadcast
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1));
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        PDFView pdf = activity.findViewById(R.id.pdfView);
        // Polled until the viewer reports its pages, because the page count is not there at once.
        // The served file has exactly one page.
        waitFor(() -> pdf.getPageCount() > 0);
        assertEquals(1, pdf.getPageCount());

        // the PDF lies below the filters, which a finger can still reach to switch back to GP
        View view = fragment(activity).getView();
        // The PDF's top in the window lies at or below the bottom of the area filter.
        assertTrue(top(pdf) >= top(view.findViewById(R.id.filter_view_areacode)) + view.findViewById(R.id.filter_view_areacode).getHeight());
        // A real touch is sent through the decor view rather than performClick, so the filter is
        // reached only if nothing drawn over it takes the touch.
        tap(activity, view.findViewById(R.id.filter_view_type));
        ClinicTypeActivity types = Robolectric.buildActivity(ClinicTypeActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView list = types.findViewById(R.id.listView_clinic_type);
        for (int i = 0; i < list.getCount(); i++) {
            // The GP row is found by its first text rather than by a fixed position.
            if (texts(list.getAdapter().getView(i, null, list)).startsWith("GP")) list.performItemClick(null, i, i);
        }
        comeBack();
        // GP: the empty container lets the clinic list show through
        ViewGroup container = view.findViewById(R.id.clinicLocatorWebPDFRelativeLayout);
        // An empty container with no background, and S0001 as the first row, show that the GP list
        // is back in view.
        assertTrue(container.getChildCount() == 0 && container.getBackground() == null);
        assertTrue(rows(activity), rows(activity).startsWith("S0001"));
    }

    /**
     * The y coordinate of the view's top-left corner in its window.
     */
    private static int top(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }

    /** A finger's tap on the view's centre, through the window. */
    private static void tap(MainActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The centre point in window coordinates, which is what dispatchTouchEvent on the decor
        // view expects.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP share the same down time and are 50 ms apart, which makes a tap. The looper
        // is then idled so the click posted by the touch runs.
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void phpcPromptShowsWhenTheLaunchOptionsAskForIt() throws Exception {
        // The option is set before openClinics, so the launch check that signIn runs already reads
        // it.
        backend.data.getJSONObject("options").put("showPHPC_cl3", "true");
        MainActivity activity = openClinics("S7654321A");
        // Leaving and re-entering the clinics tab, then two seconds of looper time, give the
        // prompt time to appear, including anything posted with a delay.
        MainActivity.viewPager.setCurrentItem(0, false);
        MainActivity.viewPager.setCurrentItem(1, false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        android.app.AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Searching for a PHPC?", shadowOf(prompt).getTitle().toString());
        // The negative button starts a view of an external site, whose address the last check
        // compares.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://www.flugowhere.gov.sg/", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
