/*
 * Holds the ecard area and fills it according to the shared UserAccount: a not-set-up message when
 * logged out, otherwise a DependantEcardFragment or an EcardMainFragment placed in
 * R.id.fragment_ecard_holder. showCurrentContent builds this once the view is created. Afterwards
 * a local accountChange broadcast only sets a flag, and the next onResume rebuilds the content and
 * clears the flag. The receiver is registered in onAttach and unregistered in onDetach.
 */
package app.ecard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalratra.android.R;
import com.zalratra.android.model.UserAccount;

/**
 * Container that shows either the account-not-setup view or the matching ecard fragment.
 */
public class EcardHolderFragment extends androidx.fragment.app.Fragment {

    /**
     * Set by the receiver. The content is rebuilt on the next onResume call, not inside onReceive.
     */
    private boolean accountChanged = false;
    /**
     * Root layout from onCreateView; the not-set-up view is added to it and removed from it.
     */
    private FrameLayout holderView;
    /**
     * Kept so the next showCurrentContent can remove it before deciding again; null until the
     * first logged-out display.
     */
    private RelativeLayout accountNotSetupView;

    public static EcardHolderFragment newInstance() {
        EcardHolderFragment fragment = new EcardHolderFragment();
        return fragment;
    }

    /**
     * Removes any earlier not-set-up view first, so repeated calls do not stack copies. When
     * logged out it also removes whichever card fragment is present, found by the tags used below,
     * then adds the message view filling the holder (-1 is MATCH_PARENT). When logged in, replace
     * swaps in the card type that matches the dependant flag.
     */
    private void showCurrentContent() {
        if (accountNotSetupView != null) {
            holderView.removeView(accountNotSetupView);
        }
        if (!UserAccount.getInstance().loggedIn) {
            androidx.fragment.app.Fragment oldCard = getFragmentManager().findFragmentByTag("eCardFragment");
            if (oldCard == null) {
                oldCard = getFragmentManager().findFragmentByTag("eCardDependantFragment");
            }
            if (oldCard != null) {
                getFragmentManager().beginTransaction().remove(oldCard).commit();
            }
            LayoutInflater inflater = getActivity().getLayoutInflater();
            accountNotSetupView = (RelativeLayout) inflater.inflate(R.layout.layout_account_not_setup, null);
            TextView t = (TextView) accountNotSetupView.findViewById(R.id.textView_account_not_setup);
            t.setText(R.string.ecard_account_not_setup);
            holderView.addView(accountNotSetupView, -1, -1);
        } else {
            if (UserAccount.getInstance().dependant) {
                androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_ecard_holder, DependantEcardFragment.newInstance(), "eCardDependantFragment");
                ft.commit();
            } else {
                androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_ecard_holder, EcardMainFragment.newInstance(), "eCardFragment");
                ft.commit();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showCurrentContent();
    }

    @Override
    public void onAttach(Context context) {
        Log.d("ECardHolderFragment", "onAttach");
        super.onAttach(context);

        // The filter matches only the "accountChange" action. The same receiver is passed again in
        // onDetach.
        IntentFilter filter = new IntentFilter("accountChange");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(accountChangeReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ECardHolderFragment", "onCreateView");
        holderView = (FrameLayout) inflater.inflate(R.layout.fragment_ecard_holder, container, false);
        return holderView;
    }

    @Override
    public void onDetach() {
        Log.d("ECardHolderFragment", "onDetach");
        super.onDetach();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(accountChangeReceiver);
    }

    @Override
    public void onResume() {
        Log.d("ECardHolderFragment", "onResume");
        super.onResume();
        // The flag is cleared only after the rebuild, so several broadcasts between two resumes
        // lead to a single rebuild.
        if (accountChanged) {
            showCurrentContent();
            accountChanged = false;
        }
    }

    /**
     * Only records that a change happened. A change arriving while this fragment is showing takes
     * effect on the next onResume call.
     */
    private BroadcastReceiver accountChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            Log.e("ECardHolderFragment", "Account change");
            accountChanged = true;
        }
    };

}
