/*
 * Hosts the e-claim submission screen. On first creation it places a SubmitEclaimFragment in the
 * fragment container. The action-bar up button walks back through the fragment back stack before
 * it closes the activity. onStart and onStop open and close a Flurry session around the time the
 * screen is visible.
 */
package com.zalratra.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;

import app.ecard.SubmitEclaimFragment;

public class AddEclaimActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_eclaim);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // If the inflated layout has no fragment_container, no fragment is added and the screen
        // stays empty.
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) {
                // On recreation the fragment manager restores the fragment that was already added,
                // so adding another here would stack a duplicate.
                return;
            }
            SubmitEclaimFragment firstFragment = new SubmitEclaimFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up pops one pushed fragment when the back stack has any; only when the stack is
                // empty does it close the activity.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("AddEclaimActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
