/*
 * Tests the eClaims tab against the backend's seeded data. Each test signs in, opens MainActivity
 * on view pager page 3 and clicks the shown segment button with a label. It then finds the child
 * fragment by tag in the activity's fragment manager and checks its list. The visit numbers, line
 * items and balance figures expected here come from that data.
 */
package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ecard.EclaimVisitFragment;

import com.zalratra.android.activity.EclaimVisitDetailActivity;
import com.zalratra.android.activity.MainActivity;
import com.zalratra.android.model.BenefitBalance;
import com.zalratra.android.model.EClaim;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The eClaims tab's "Visit Records" (with a visit's detail) and "View Benefit" (with a balance). */
public class VisitBenefitTest extends BackendTestBase {

    /** Alex's eClaims tab, then its segment with this label. */
    private MainActivity openSegment(String label) throws Exception {
        signIn("S1234567A");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // viewPager is a static field of MainActivity. Index 3 is the eClaims/Visits/Benefits tab,
        // and false jumps there without animation.
        MainActivity.viewPager.setCurrentItem(3, false);
        settle();
        // the shown segment button with this label
        find(child(activity, "EClaimFragment").getView(), RadioButton.class,
                b -> b.isShown() && b.getText().toString().equals(label)).performClick();
        // Runs the work the click posted to the main looper before settling.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        return activity;
    }

    /** The eClaims tab's child screen (the holder places it in the activity's fragment manager). */
    private static Fragment child(MainActivity activity, String tag) {
        // Returns null when no fragment with this tag was added, and the callers then fail on
        // getView().
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Joins the visit numbers of EClaim items in list order with single spaces and skips items of
     * any other type. trim drops the trailing space, so a list with no EClaim gives "".
     */
    private static String visitNos(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof EClaim) s.append(((EClaim) item).visitNumber).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void visitRecordsShowThisYearNewestFirstAndThePreviousYear() throws Exception {
        View visits = child(openSegment("Visit Records"), "EclaimVisitFragment").getView();
        ListView list = visits.findViewById(R.id.listView_eclaim_visit_list);
        // For the year selected on opening, exactly these two visits are expected, in this order.
        assertEquals("TV100231 PV200101", visitNos(list));
        assertSegmentsInOneRowAboveTheList(visits, R.id.listView_eclaim_visit_list);

        ((Spinner) visits.findViewById(R.id.visit_header_spinner_year)).setSelection(1);
        // The same ListView object is read again after the spinner moves to position 1, so the new
        // year's visits must replace the old ones in this list.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertEquals("PV199877 TV100107", visitNos(list));
    }

    @Test
    public void aVisitMadeByQrScanShowsAfterARefresh() throws Exception {
        MainActivity activity = openSegment("Visit Records");
        // The cast throws ClassCastException if the fragment under this tag is not an
        // EclaimVisitFragment.
        EclaimVisitFragment visits = (EclaimVisitFragment) child(activity, "EclaimVisitFragment");
        // the call the e-card's scanner makes with the scanned clinic code
        UserAccount.getInstance().addOpenVisit("S0001", new ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
            }
        });
        // The callback does nothing, so the result of addOpenVisit is checked only through the
        // refreshed list.
        settle();
        visits.onRefresh();
        settle();
        // Either order of TV100231 and the new OV visit is accepted, since both fall on the same
        // day. PV200101 must stay last, and the OV number may be any digits.
        String shown = visitNos((ListView) visits.getView().findViewById(R.id.listView_eclaim_visit_list));
        // made today, like TV100231
        assertTrue(shown, shown.matches("(TV100231 OV\\d+|OV\\d+ TV100231) PV200101"));
    }

    @Test
    public void aVisitOpensItsDetailWithItsLineItems() throws Exception {
        MainActivity activity = openSegment("Visit Records");
        ListView list = child(activity, "EclaimVisitFragment").getView().findViewById(R.id.listView_eclaim_visit_list);
        // performItemClick with a null view still calls the list's item click listener for that
        // position.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof EClaim && ((EClaim) item).visitNumber.equals("PV200101")) list.performItemClick(null, i, i);
        }
        // Robolectric records the started intent but does not launch it, so the detail activity is
        // built from that intent here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        EclaimVisitDetailActivity detail = Robolectric.buildActivity(EclaimVisitDetailActivity.class, intent).setup().get();
        settle();
        assertEquals("Visit No: PV200101", ((TextView) detail.findViewById(R.id.textView_visit_no)).getText().toString());
        ListView items = detail.findViewById(R.id.listView_visit_items);
        assertEquals(2, items.getAdapter().getCount());
        View row = items.getAdapter().getView(0, null, items);
        assertEquals("Paracetamol 500mg", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Row 0 uses the two-line android.R.id.text1 and text2 ids: the item name above, the
        // quantity and amount below.
        assertEquals("10 tab  2.50 SGD", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void viewBenefitListsBenefitsAndOneOpensItsBalance() throws Exception {
        View benefits = child(openSegment("View Benefit"), "BenefitBalanceFragment").getView();
        ListView list = benefits.findViewById(R.id.listView_benefit_list);
        assertSegmentsInOneRowAboveTheList(benefits, R.id.listView_benefit_list);
        // dental stays -1 if no Dental benefit is listed, and getView(-1) then fails. If several
        // items match, the last one wins.
        int dental = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof BenefitBalance && ((BenefitBalance) list.getItemAtPosition(i)).getName().equals("Dental")) dental = i;
        }
        View row = list.getAdapter().getView(dental, null, list);
        assertEquals("Coverage: DEN", ((TextView) row.findViewById(R.id.textView_benefit_coverage)).getText().toString());
        // The period must be the whole current calendar year in dd/MM/yyyy form, so the expected
        // text is built from the year today.
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
        assertEquals("01/01/" + year + " - 31/12/" + year, ((TextView) row.findViewById(R.id.textView_benefit_date)).getText().toString());

        list.performItemClick(row, dental, dental);
        settle();
        // Clicking the Dental row must open an alert. getLatestAlertDialog returns the most
        // recently shown one.
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("Per year = 300"));
        assertTrue(message, message.contains("Yearly Limit = 300"));
        // The balance, with two decimals, must be the last text in the message.
        assertTrue(message, message.endsWith("Balance = 180.00"));
    }
}
