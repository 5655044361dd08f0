/*
 * Drives the e-card tab, page 2 of MainActivity's pager, for signed-in members. It covers the card
 * of the chosen record, switching the company record, a dependant's card opened from the member's,
 * a dependant member's own card, QR visit registration and a programme without an e-card. Card
 * content is read from the last HTML the fragment loaded into its WebView. Pickers are answered by
 * building the started screen, clicking a row and handing its result back. Fragments are found by
 * a depth-first search that also looks through child fragment managers, because a card fragment
 * may sit inside another fragment.
 */
package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ecard.DependantEcardFragment;
import app.ecard.EcardMainFragment;

import com.zalratra.android.activity.CaptureActivityPortrait;
import com.zalratra.android.activity.ECardDependantActivity;
import com.zalratra.android.activity.FamilyListActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.activity.MultipleRecordsActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class EcardTest extends BackendTestBase {

    /** The e-card tab of a signed-in member, its card loaded. */
    private MainActivity openTab(String nric) throws Exception {
        // signIn stores the account first, and the activity built after it reads that account.
        signIn(nric);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.viewPager.setCurrentItem(2, false);
        settle();
        return activity;
    }

    /**
     * Searches depth first, a fragment before its children. getChildFragmentManager throws on a
     * fragment that is not attached, hence the isAdded check.
     */
    private static <T extends Fragment> T find(java.util.List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return type.cast(f);
            T child = f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    /** The HTML the fragment last put into its card's web view. */
    private static String card(Fragment fragment) {
        WebView web = fragment.getView().findViewById(R.id.ecard_webview);
        // Only the last loadDataWithBaseURL call counts, so after a switch only the newest card is
        // seen.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    /** The message of the latest dialog. */
    private static String dialogMessage() {
        // The dialog's whole view tree is read as text, so a check matches anything shown in it,
        // title or message.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Picks a row of the screen the fragment started for a result and hands the result back. */
    private static <A extends Activity> A answer(Activity host, Class<A> screen, int row) {
        // Consumes the next started Intent. A screen started earlier and never read would be
        // answered here instead of the intended one.
        Intent started = shadowOf(host).getNextStartedActivity();
        A picker = Robolectric.buildActivity(screen, started).setup().get();
        // The family picker and the company picker use different list ids, and any screen other
        // than FamilyListActivity is read as a company picker.
        ListView list = picker.findViewById(screen == FamilyListActivity.class ? R.id.listView_family_list : R.id.listView_ecard_multiple_records);
        list.performItemClick(null, row, row);
        // The picker's result code and Intent go back to the host, as the system would deliver
        // them when the picker finishes.
        shadowOf(host).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    @Test
    public void tabShowsTheCardOfTheSelectedRecord() throws Exception {
        MainActivity activity = openTab("S1234567A");
        EcardMainFragment ecard = find(activity, EcardMainFragment.class);
        assertEquals("Company\nAcme Logistics Pte Ltd\n", texts(ecard.getView().findViewById(R.id.filter_multipleRecords2)));
        String html = card(ecard);
        // The ID on the card is masked down to its last five characters, so ****4567A for
        // S1234567A.
        assertTrue(html, html.contains("Name: Alex Tan</div>\n        <div>ID: ****4567A</div>\n        <div>Company: Acme Logistics Pte Ltd</div>"));
        // The benefits appear as one line per type, joined by br tags inside a single div.
        assertTrue(html, html.contains("<div>GP - Panel - Covered, $5 co-payment<br>Specialist - Panel(Private) - Covered with referral<br></div>"));
    }

    @Test
    public void switchingRecordShowsThatRecordsCard() throws Exception {
        MainActivity activity = openTab("S1234567A");
        EcardMainFragment ecard = find(activity, EcardMainFragment.class);
        ecard.getView().findViewById(R.id.filter_multipleRecords2).performClick();
        // Row 2 picks the second company record, and settle waits for that record's card to load.
        answer(activity, MultipleRecordsActivity.class, 2);
        settle();
        assertEquals("Company\nBluefin Foods Pte Ltd\n", texts(ecard.getView().findViewById(R.id.filter_multipleRecords2)));
        assertTrue(card(ecard).contains("Company: Bluefin Foods Pte Ltd"));
    }

    @Test
    public void dependantsButtonListsTheDependantAndOpensTheirCard() throws Exception {
        MainActivity activity = openTab("S1234567A");
        EcardMainFragment ecard = find(activity, EcardMainFragment.class);
        WebView web = ecard.getView().findViewById(R.id.ecard_webview);
        // The button inside the card's HTML is pressed by handing its inapp URL to the WebView's
        // client, as a tap on that link would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "inapp://dependantButtonAction");
        settle();
        // Row 1 of the family list is the dependant. Picking it starts the dependant's card
        // screen, which is built next from that Intent.
        FamilyListActivity family = answer(activity, FamilyListActivity.class, 1);
        assertTrue(texts(family.findViewById(R.id.listView_family_list)).contains("Jamie Tan"));
        ECardDependantActivity dependant = Robolectric.buildActivity(ECardDependantActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        settle();
        EcardMainFragment dependantCard = find(dependant, EcardMainFragment.class);
        assertTrue(card(dependantCard), card(dependantCard).contains("Name: Jamie Tan"));
        String[] companies = {"Acme Logistics Pte Ltd", "Bluefin Foods Pte Ltd"};
        // Counting down picks the second record before the first, so the card must change in both
        // directions and cannot pass by keeping the last pick.
        for (int row = 2; row >= 1; row--) {
            dependantCard.getView().findViewById(R.id.filter_multipleRecords2).performClick();
            answer(dependant, MultipleRecordsActivity.class, row);
            settle();
            // Rows 1 and 2 map to companies[0] and companies[1].
            String company = companies[row - 1];
            String html = card(dependantCard);
            assertTrue(html, html.contains("Name: Jamie Tan") && html.contains("Company: " + company));
            assertEquals("Company\n" + company + "\n", texts(dependantCard.getView().findViewById(R.id.filter_multipleRecords2)));
        }
    }

    @Test
    public void dependantUserSeesTheirOwnCard() throws Exception {
        MainActivity activity = openTab("T0512345B");
        // A dependant member gets a DependantEcardFragment rather than an EcardMainFragment.
        String html = card(find(activity, DependantEcardFragment.class));
        assertTrue(html, html.contains("Jamie Tan"));
    }

    @Test
    public void newFlowDependantUserPicksACompany() throws Exception {
        // signIn copies the programme's newFlow onto the account, so moving this dependant to
        // programme 2 sets up the new-flow case with its company picker.
        backend.member("T0512345B").put("programId", 2);
        backend.member("T0512345B").remove("family"); // sign-in then answers record R1
        MainActivity activity = openTab("T0512345B");
        DependantEcardFragment ecard = find(activity, DependantEcardFragment.class);
        assertTrue(card(ecard), card(ecard).contains("Acme Logistics Pte Ltd"));
        ecard.getView().findViewById(R.id.ecard_button_multiaccount).performClick();
        answer(activity, MultipleRecordsActivity.class, 2);
        settle();
        assertTrue(card(ecard), card(ecard).contains("Jamie Tan") && card(ecard).contains("Bluefin Foods Pte Ltd"));
        // the Home tab refreshes the account a second after it shows; each pick still wins after that
        MainActivity.viewPager.setCurrentItem(0, false);
        // Two seconds of looper time let the Home tab's delayed refresh run, and settle waits for
        // its request before the picks are tried again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        MainActivity.viewPager.setCurrentItem(2, false);
        settle();
        // Looked up again, because returning to the tab may have given a new fragment instance.
        ecard = find(activity, DependantEcardFragment.class);
        String[] companies = {"Acme Logistics Pte Ltd", "Bluefin Foods Pte Ltd"};
        for (int row = 1; row <= 2; row++) {
            ecard.getView().findViewById(R.id.ecard_button_multiaccount).performClick();
            answer(activity, MultipleRecordsActivity.class, row);
            settle();
            assertTrue(card(ecard), card(ecard).contains("Jamie Tan") && card(ecard).contains(companies[row - 1]));
        }
    }

    @Test
    public void eclaimsTileAfterTheEcardOpensTheClaimList() throws Exception {
        signIn("S1234567A");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gridView_home);
        // Home grid positions 1 and 2 are tapped in turn, with a return to page 0 in between. The
        // second tap must still open the claim list after the first one has run.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        settle();
        MainActivity.viewPager.setCurrentItem(0);
        settle();
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        settle();
        // A non-empty claim list shows that the second tile led to the claims screen.
        assertTrue(EclaimTest.claimList(activity).getCount() > 0);
    }

    @Test
    public void scannedClinicQrRegistersAVisitAndAnUnknownOneIsRefused() throws Exception {
        MainActivity activity = openTab("S1234567A");
        EcardMainFragment ecard = find(activity, EcardMainFragment.class);
        // Visit count before scanning, so the check below can see exactly how many visits the two
        // scans add.
        int visits = backend.data.getJSONArray("visits").length();
        for (String qr : new String[]{"S0001", "X9999"}) {
            ecard.getView().findViewById(R.id.btn_qr_scanner).performClick();
            Intent scan = shadowOf(activity).getNextStartedActivity();
            assertEquals(CaptureActivityPortrait.class.getName(), scan.getComponent().getClassName());
            // The scan comes back as the capture screen's result, with the code in the SCAN_RESULT
            // extra.
            shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", qr));
            settle();
            assertTrue(dialogMessage(), dialogMessage().contains(qr.equals("S0001")
                    ? "Your identification is verified" : "Invalid QR Code. Please try again."));
        }
        JSONArray stored = backend.data.getJSONArray("visits");
        // Two scans add one visit, so the unknown code stores nothing. The new entry sits at the
        // old length, which is the end of the array.
        assertEquals(visits + 1, stored.length());
        assertEquals("Example Family Clinic (Bras Basah)", stored.getJSONObject(visits).getString("providerName"));
    }

    @Test
    public void programmeWithoutEcardSaysSo() throws Exception {
        JSONArray programs = backend.data.getJSONArray("programs");
        for (int i = 0; i < programs.length(); i++) {
            // The e-card flag is turned off on programme 2 before signIn loads the programmes, and
            // the member opened next is expected to see the not-supported text.
            if (programs.getJSONObject(i).getInt("id") == 2) programs.getJSONObject(i).put("androidEcard", 0);
        }
        MainActivity activity = openTab("S7654321A");
        TextView error = find(activity, EcardMainFragment.class).getView().findViewById(R.id.ecard_text_error);
        assertEquals(activity.getString(R.string.ecard_not_supported), error.getText().toString());
    }
}
