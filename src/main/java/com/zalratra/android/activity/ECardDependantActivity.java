/*
 * Adds a fresh EcardMainFragment into the container view on every onCreate. It logs each lifecycle
 * step to Logcat and keeps a Flurry session open from onStart to onStop. The up arrow finishes the
 * activity.
 */
package com.zalratra.android.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;

import app.ecard.EcardMainFragment;

/**
 * Hosts EcardMainFragment and passes this activity's extras to it unchanged as its arguments.
 */
public class ECardDependantActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("ECardDependantActivity", "onCreate");

		setContentView(R.layout.activity_ecard_dependant);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		EcardMainFragment ecardFragment = new EcardMainFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		// replace removes any fragment already in the container, so after a recreation the
		// restored fragment is replaced by this new one.
		fragmentTransaction.replace(R.id.layout_ecard_dependant_fragment,
				ecardFragment);
		
		Bundle arguments = getIntent().getExtras();
		// Arguments are set before commit, while the fragment is not yet added; setting them after
		// it is added can throw.
		ecardFragment.setArguments(arguments);
		
		fragmentTransaction.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Log.d("ECardDependantActivity", "onDestroy");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d("ECardDependantActivity", "onResume");
	}

	@Override
	protected void onPause() {
		Log.d("ECardDependantActivity", "onPause");

		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
		FlurryAgent.logEvent("ECardDependantActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
