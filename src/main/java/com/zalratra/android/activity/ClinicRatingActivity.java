/*
 * The clinic's name comes from ClinicCollection by mastercode. A tap on submit checks for at least
 * one star, then submitRating posts a form through RequestManager's Volley queue with the
 * account's AccessToken header. The success listener shows an alert whose button sets RESULT_OK
 * and finishes. The error listener shows a message taken from the response's "Message" header,
 * from Volley, or a fixed timeout text, in that order.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.Clinic;
import com.zalratra.android.model.ClinicCollection;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.FormStringRequest;
import com.zalratra.android.utility.RequestManager;

import app.ecard.ErrorDialogFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Rates the clinic given by the "mastercode" extra: 1 to 5 stars and an optional comment.
 * Closes with RESULT_OK once the server accepts the rating.
 */
public class ClinicRatingActivity extends AppCompatActivity {

    /**
     * Endpoint that every rating is posted to.
     */
    private static final String RATINGS_URL = "https://clinics.example/api/v3/ratings";

    /**
     * Looks up the clinic's name and is sent as the "mastercode" form field.
     */
    private String mastercode;
    private RatingBar ratingBar;
    private EditText commentField;
    private Button submitButton;
    /**
     * Created once in onCreate and used by submitRating and onDestroy.
     */
    private ProgressDialog progressDialog;

    private void showError(String message) {
        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(message);
        if (dialog != null) {
            dialog.show(getSupportFragmentManager(), "ClinicRatingActivity");
        }
    }

    private void submitRating() {
        Map<String, String> params = new HashMap<>();
        params.put("mastercode", mastercode);
        // The star value is cast to int, which drops any fraction: 3.5 stars are sent as "3". The
        // comment is trimmed and may be empty.
        params.put("rating", String.valueOf((int) ratingBar.getRating()));
        params.put("comment", commentField.getText().toString().trim());

        Map<String, String> headers = new HashMap<>();
        headers.put("AccessToken", UserAccount.getInstance().accessToken);

        // Shown before the request is queued; both listeners dismiss it.
        progressDialog.show();
        RequestManager.addToRequestQueue(new FormStringRequest(Request.Method.POST, RATINGS_URL, params, headers,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("ClinicRatingActivity", "response " + response);
                        progressDialog.dismiss();
                        new AlertDialog.Builder(ClinicRatingActivity.this)
                                .setIcon(R.drawable.ic_success)
                                .setCancelable(false)
                                .setTitle("Success")
                                .setMessage("Thank you for rating this clinic.")
                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // RESULT_OK is set only here, so any other exit leaves the
                                        // caller's default result.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("ClinicRatingActivity", "response " + error.getMessage());
                        progressDialog.dismiss();
                        // A non-empty "Message" response header replaces Volley's message.
                        String message = error.getMessage();
                        if (error.networkResponse != null && error.networkResponse.headers != null
                                && error.networkResponse.headers.get("Message") != null
                                && !error.networkResponse.headers.get("Message").isEmpty()) {
                            message = error.networkResponse.headers.get("Message");
                        }
                        // Used when neither the header nor Volley supplies a message.
                        showError(message != null ? message : "Connection time out, please try again.");
                    }
                }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_rating);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Rate Clinic");

        mastercode = getIntent().getStringExtra("mastercode");

        TextView clinicNameText = (TextView) findViewById(R.id.textView_clinic_name);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        commentField = (EditText) findViewById(R.id.etComments);
        submitButton = (Button) findViewById(R.id.btSubmit);

        Clinic clinic = ClinicCollection.getInstance().getClinicsById().get(mastercode);
        // If the clinic is not in the map, the layout's default name text stays.
        if (clinic != null) {
            clinicNameText.setText(clinic.getName());
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Loading..");

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("ClinicRatingActivity_SubmitAction");
                // Below 1 means no star is selected.
                if (ratingBar.getRating() < 1) {
                    new AlertDialog.Builder(ClinicRatingActivity.this)
                            .setTitle("Oops.. Unable to proceed")
                            .setIcon(R.drawable.ic_alert_red)
                            .setCancelable(false)
                            .setMessage("Please select a rating.")
                            .setPositiveButton("Okay", null)
                            .create().show();
                } else {
                    submitRating();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog if a request is still running when the screen is destroyed.
        progressDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("ClinicRatingActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
