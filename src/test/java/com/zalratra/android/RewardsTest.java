/*
 * Robolectric test of the rewards flow from the category list to the reward list, the detail page
 * and the redemption screen. Each screen is opened by replaying the intent the previous one
 * started, via nextIntent(), into Robolectric.buildActivity, because Robolectric records started
 * activities instead of launching them. Redeeming asks which company record to use and adds an
 * entry to the backend's rewardRedemptions array. A second redemption under the same record is
 * refused.
 */
package com.zalratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalratra.android.activity.RewardDetailActivity;
import com.zalratra.android.activity.RewardListActivity;
import com.zalratra.android.activity.RewardRedeemActivity;
import com.zalratra.android.activity.RewardsActivity;
import com.zalratra.android.model.BooleanCallback;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.UserAccount;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class RewardsTest extends BackendTestBase {

    @Test
    public void browseARewardAndRedeemItUnderAChosenCompany() throws Exception {
        UserAccount user = signIn("S1234567A");
        // Alex has two company records; the app learns them from the benefit call (e-card, clinics).
        AtomicBoolean records = new AtomicBoolean();
        // getBenefit reports multiple as true once the member is known to have more than one
        // company record. The redeem dialog later lists those records, so the test waits for this
        // before opening Rewards.
        user.getBenefit(null, new BooleanCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object data, boolean multiple, ErrorInfo error) {
                records.set(multiple);
            }
        });
        waitFor(records::get);

        RewardsActivity categories = Robolectric.buildActivity(RewardsActivity.class).setup().get();
        settle();
        ListView list = categories.findViewById(R.id.listView);
        // Row 0 is a header, so categories start at position 1. Position 1 is Health & Fitness, as
        // the next screen's title shows, and position 2 is Dining.
        assertEquals(1 + 2, list.getCount()); // header + two categories
        assertEquals("Dining", rowText(list, 2));
        click(list, 1);

        RewardListActivity rewards = Robolectric.buildActivity(RewardListActivity.class, nextIntent(categories)).setup().get();
        settle();
        assertEquals("Health & Fitness", rewards.getTitle().toString());
        list = rewards.findViewById(R.id.listView);
        // The category holds three rewards. Row 0's title and validity line come from the first of
        // them.
        assertEquals(3, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("20% off a gym day pass", ((TextView) row.findViewById(R.id.textView_reward_title)).getText().toString());
        assertEquals("Valid till 31 Dec 2027", ((TextView) row.findViewById(R.id.textView_reward_dates)).getText().toString());

        // a web-only reward (pk 0) just shows its page
        click(list, 2);
        RewardDetailActivity tips = Robolectric.buildActivity(RewardDetailActivity.class, nextIntent(rewards)).setup().get();
        settle();
        assertEquals("https://rewards.example/tips.html", shadowOf((WebView) tips.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.GONE, tips.findViewById(R.id.redeemButton).getVisibility());

        click(list, 0);
        RewardDetailActivity detail = Robolectric.buildActivity(RewardDetailActivity.class, nextIntent(rewards)).setup().get();
        settle();
        // A redeemable reward's page is built from a template and loaded as data. The %% check
        // confirms that no marker was left unreplaced.
        String page = shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("One redemption per member. Show the redeemed page at the counter."));
        assertTrue(page, page.contains("31 Dec 2027") && page.contains("hello@fitness.example") && !page.contains("%%"));

        detail.findViewById(R.id.redeemButton).performClick();
        AlertDialog companies = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 in the company list is the member's second record, and choosing it stores
        // memberRecordId R2 with the redemption.
        assertEquals("Bluefin Foods Pte Ltd", companies.getListView().getAdapter().getItem(1).toString());
        shadowOf(companies).clickOnItem(1);
        settle();

        JSONObject stored = backend.data.getJSONArray("rewardRedemptions").getJSONObject(0);
        assertEquals("R2", stored.getString("memberRecordId"));
        // The redeemed screen shows the reference and date the backend stored, plus a geo: link
        // for the location.
        RewardRedeemActivity redeemed = Robolectric.buildActivity(RewardRedeemActivity.class, nextIntent(detail)).setup().get();
        page = shadowOf((WebView) redeemed.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Reference: " + stored.getString("redeemedReference")));
        assertTrue(page, page.contains("Redeemed on: " + stored.getString("redeemedDate")));
        assertTrue(page, page.contains("geo:1.28,103.851"));

        // a second redemption under the same company is refused
        detail.findViewById(R.id.redeemButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        Fragment error = detail.getSupportFragmentManager().findFragmentByTag("RewardDetailActivity");
        assertEquals("This reward has already been redeemed.", error.getArguments().getString("message"));
        assertEquals(1, backend.data.getJSONArray("rewardRedemptions").length());
    }

    private static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.listView_settings_text)).getText().toString();
    }

    /**
     * Builds the row view first because performItemClick takes one. The id passed is the adapter's
     * id for that position.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /**
     * Fails with the intent's text if nothing was started or the intent has no component, and
     * otherwise returns it for buildActivity.
     */
    private static Intent nextIntent(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null && intent.getComponent() != null);
        return intent;
    }
}
