package app.ecard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import c.n.a.a;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.ClinicCollection;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.RequestManager;

/**
 * Final setup screen; creating its view completes setup as a side effect.
 */
public class CompleteFragment extends c.j.a.d_2 {
    private void broadcastReloadActions() {
        // broadcast to reload eclaims and clinic information
        Intent intentReload = new Intent("reloadEclaimsFragment");
        a.b(i()).d(intentReload);

        Intent intentReloadHome = new Intent("reloadClinicFragment");
        a.b(i()).d(intentReloadHome);

        // broadcast to subscribe to the notification channel
        Intent intentBroadcast = new Intent("NOTIFICATION_SUBCRIBE_TO_CHANNEL");
        a.b(i()).d(intentBroadcast);
    }

    @Override
    public void A0() {
        super.A0();

        FlurryAgent.onStartSession(i());
        FlurryAgent.logEvent("CompleteFragment");
    }

    @Override
    public void B0() {
        super.B0();

        FlurryAgent.onEndSession(i());
    }

    @Override
    public void e0(Bundle savedInstanceState) {
        super.e0(savedInstanceState);
    }

    @Override
    public void h0(Menu menu, MenuInflater menuInflater) {
        super.h0(menu, menuInflater);

        // Clears earlier items so only this screen's menu shows.
        menu.clear();

        menuInflater.inflate(R.menu.menu_complete, menu);
    }

    @Override
    public View i0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_complete, container, false);

        i().setTitle("Complete");

        h1(true);

        // set final account state
        UserAccount account = SetupAccountActivity.currentUser;
        // Both flags are set before saveAndReset so they are part of what gets saved.
        account.loggedIn = true;

        // newFlow is only ever set to true here, never back to false.
        if (account.program.newFlow) {
            account.newFlow = true;
        }

        account.saveAndReset();

        // clear clinic list cache
        ClinicCollection.getInstance().clearCache();

        // clear all bitmap cache
        RequestManager.clearBitmapCache();

        // Broadcast last, so listeners reload after the account is saved and the caches are
        // cleared.
        broadcastReloadActions();

        return view;
    }

    @Override
    public boolean s0(MenuItem item) {
        // Only the done action closes setup; every item still goes on to the superclass.
        if (item.getItemId() == R.id.action_done) {
            FlurryAgent.logEvent("CompleteFragment_DoneAction");

            // close setup account
            i().finish();
        }

        return super.s0(item);
    }
}
