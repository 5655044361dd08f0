/*
 * Shows the health screening screen, whose one wired button opens HealthScreeningDetailActivity
 * with the clicked view's id as the "viewID" extra. A click first logs a Flurry event for its
 * clinic, then starts the detail screen. Each start and stop of the activity opens and closes a
 * Flurry session.
 */
package com.zalratra.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;

/**
 * Lists the health screening clinics. Each clinic is a button, and its view id is the "viewID"
 * HealthScreeningDetailActivity fills its details from.
 */
public class HealthScreeningActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_screening);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Health Screening");

        Button amaraButton = (Button) findViewById(R.id.button_amara);
        // Only this button gets the listener, so it is the only view that reaches onClick.
        amaraButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_amara:
                FlurryAgent.logEvent("HealthScreeningActivity_AmaraAction");
                break;
        }
        // Reached for every clicked view, including ids with no case above; those open the detail
        // screen without logging a clinic event.
        Intent intent = new Intent(this, HealthScreeningDetailActivity.class);
        intent.putExtra("viewID", view.getId());
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow just closes this screen, returning to whatever started it rather than
            // to a fixed parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("HealthScreeningActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the session opened in onStart, so the two calls must stay paired across the
        // lifecycle.
        FlurryAgent.onEndSession(this);
    }
}
