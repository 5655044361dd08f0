/*
 * Final screen of account setup. Building its view marks the shared setup user as logged in, saves
 * it, empties the clinic and bitmap caches, and sends local broadcasts that ask other screens to
 * reload and start a notification channel subscription. These steps run in onCreateView, so they
 * repeat whenever the view is recreated. The options menu holds a Done action that finishes the
 * hosting activity.
 */
package app.ecard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.model.ClinicCollection;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.RequestManager;

public class CompleteFragment extends androidx.fragment.app.Fragment {
    /**
     * LocalBroadcastManager delivers only within this process, so only receivers registered for
     * these exact action strings react to them.
     */
    private void broadcastReloadActions() {
        // broadcast to reload eclaims and clinic information
        Intent intentReload = new Intent("reloadEclaimsFragment");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentReload);

        Intent intentReloadHome = new Intent("reloadClinicFragment");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentReloadHome);

        // broadcast to subscribe to the notification channel
        Intent intentBroadcast = new Intent("NOTIFICATION_SUBCRIBE_TO_CHANNEL");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intentBroadcast);
    }

    @Override
    public void onStart() {
        super.onStart();

        FlurryAgent.onStartSession(getActivity());
        FlurryAgent.logEvent("CompleteFragment");
    }

    @Override
    public void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);

        // Removes items added by the activity or by earlier fragments, so only the items from
        // menu_complete are shown.
        menu.clear();

        menuInflater.inflate(R.menu.menu_complete, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_complete, container, false);

        getActivity().setTitle("Complete");

        // Without this call the fragment's onCreateOptionsMenu is not invoked, and the Done action
        // never appears.
        setHasOptionsMenu(true);

        // set final account state
        UserAccount account = SetupAccountActivity.currentUser;
        account.loggedIn = true;

        // newFlow is only ever set to true here, copied from the chosen program. A false flag on
        // the program leaves whatever value the account already had.
        if (account.program.newFlow) {
            account.newFlow = true;
        }

        // Persists the logged-in state set above before the caches are cleared and the reload
        // broadcasts are sent.
        account.saveAndReset();

        // clear clinic list cache
        ClinicCollection.getInstance().clearCache();

        // clear all bitmap cache
        RequestManager.clearBitmapCache();

        broadcastReloadActions();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Logs the event and finishes the activity, then still falls through to the superclass,
        // whose result is returned instead of true.
        if (item.getItemId() == R.id.action_done) {
            FlurryAgent.logEvent("CompleteFragment_DoneAction");

            // close setup account
            getActivity().finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
