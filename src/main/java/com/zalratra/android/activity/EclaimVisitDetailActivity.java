/*
 * The list item's visit number and patient name are shown at once. loadVisitDetail then asks a new
 * VisitDetail to load the full record for the claimant and visit number. On success showDetail
 * fills the header fields and refills itemRows, the list behind the SimpleAdapter. On failure, an
 * unset eClaims password opens SetPasswordActivity; any other error shows a dialog whose dismissal
 * closes this screen. A progress dialog, created lazily, covers the request and is dismissed on
 * every path and in onDestroy.
 */
package com.zalratra.android.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.EClaim;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.LineItem;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.model.VisitDetail;
import com.zalratra.android.utility.DateUtils;

import app.ecard.ErrorDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Detail of one panel visit from the visit history. The "EclaimVisitDetail" extra names the visit
 * (claimant record and visit number); the detail itself is loaded from the server.
 */
public class EclaimVisitDetailActivity extends AppCompatActivity {

    private UserAccount session;
    /**
     * The visit passed in by the caller; it supplies the member record ID and visit number for the
     * request.
     */
    private EClaim visit;
    /**
     * Null until the load succeeds; showDetail reads it only after that.
     */
    private VisitDetail visitDetail;
    private ProgressDialog progressDialog;

    private TextView visitNoText;
    private TextView visitDateText;
    private TextView clinicText;
    private TextView patientText;
    private TextView diagnosisText;
    private TextView mcText;
    private TextView amountText;
    private ListView itemList;

    /**
     * Backing list of itemAdapter. It is cleared and refilled in place, so notifyDataSetChanged is
     * enough to refresh the list.
     */
    private List<Map<String, String>> itemRows = new ArrayList<>();
    private SimpleAdapter itemAdapter;

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("Loading..");
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Two decimals and a currency suffix, for example 12.5f becomes "12.50 SGD". The decimal
     * separator follows the default locale.
     */
    private static String amount(float value) {
        return String.format("%.2f SGD", value);
    }

    /**
     * Fills the header and the drug lines from visitDetail. Prices are shown only when the server
     * allows it; otherwise its message takes their place.
     */
    private void showDetail() {
        visitNoText.setText("Visit No: " + visitDetail.getVisitNo());
        visitDateText.setText("Visit Date: " + DateUtils.formatDate(visitDetail.visitDate, "dd/MM/yyyy"));
        // The provider name, with the address on a second line only when the address is not null.
        clinicText.setText(visitDetail.provider
                + (visitDetail.providerAddress != null ? "\n" + visitDetail.providerAddress : ""));
        patientText.setText("Patient: " + visitDetail.getPatientName());
        // For example, diagnoses "Fever" and "Cough" show as "Diagnosis: Fever, Cough".
        diagnosisText.setText("Diagnosis: " + TextUtils.join(", ", visitDetail.diagnoses));

        // The MC line appears only for a positive day count: 2 shows as "MC: 2.0 day(s) from "
        // plus the start date, and a non-empty reason follows on a new line.
        if (visitDetail.mcDay > 0) {
            mcText.setText("MC: " + String.format("%.1f", visitDetail.mcDay) + " day(s) from "
                    + DateUtils.formatDate(visitDetail.mcStartDate, "dd/MM/yyyy")
                    + (visitDetail.mcReason != null && !visitDetail.mcReason.isEmpty() ? "\n" + visitDetail.mcReason : ""));
            mcText.setVisibility(View.VISIBLE);
        } else {
            mcText.setVisibility(View.GONE);
        }

        if (visitDetail.isShowPrice()) {
            amountText.setText("Consultation: " + amount(visitDetail.getConsultFee())
                    + "\nMedication: " + amount(visitDetail.getTotalMedication())
                    + "\nInvestigation: " + amount(visitDetail.getTotalInvestigation())
                    + "\nGST: " + amount(visitDetail.getGst())
                    + "\nTotal Fee: " + amount(visitDetail.getTotalFee())
                    + "\nTotal Claim: " + amount(visitDetail.getTotalClaim())
                    + "\nCo-payment: " + amount(visitDetail.copayment)
                    + "\nCash Collected: " + amount(visitDetail.cashCollected));
        } else {
            amountText.setText(visitDetail.getMessageShowPrice());
        }

        // Clearing first keeps a reload from adding the drug rows twice.
        itemRows.clear();
        for (LineItem item : visitDetail.drugs) {
            Map<String, String> row = new HashMap<>();
            row.put("name", item.name);
            row.put("detail", item.quantity + " " + item.unit
                    + (visitDetail.isShowPrice() ? "  " + amount(item.price) : ""));
            itemRows.add(row);
        }
        itemAdapter.notifyDataSetChanged();
    }

    private void loadVisitDetail() {
        // A fresh VisitDetail does the loading; the loaded detail comes back as the callback's
        // result.
        new VisitDetail().loadDetail(session, visit.memberRecordId, visit.getVisitNumber(), new ResultCallback() {
            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                if (error != null) {
                    String errorMsg = error.messages.get("Message");
                    // Same handling as the claim detail: an unset eClaims password opens the
                    // set-password screen, any other error closes this screen after its dialog.
                    if (!session.program.passwordSet && "Password incorrect".equals(errorMsg)) {
                        // The progress dialog is dismissed before leaving. This screen stays open
                        // under the set-password screen and does not retry the load.
                        hideProgress();
                        startActivity(new Intent(EclaimVisitDetailActivity.this, SetPasswordActivity.class));
                        return;
                    }
                    ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstanceWithListener(errorMsg, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            EclaimVisitDetailActivity.this.finish();
                        }
                    });
                    // The dialog is skipped if the screen is already finishing.
                    if (dialogFragment != null && !isFinishing()) {
                        dialogFragment.show(getSupportFragmentManager(), "EclaimVisitDetailActivity");
                    }
                    hideProgress();
                    return;
                }

                // The result is cast to VisitDetail and stored before showDetail reads it.
                visitDetail = (VisitDetail) result;
                showDetail();
                hideProgress();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eclaim_visit_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Visit Detail");

        session = UserAccount.getInstance();
        // The extra must hold a serialized EClaim; its visit number and name fill the header
        // before the detail arrives.
        visit = (EClaim) getIntent().getSerializableExtra("EclaimVisitDetail");

        visitNoText = (TextView) findViewById(R.id.textView_visit_no);
        visitDateText = (TextView) findViewById(R.id.textView_visit_date);
        clinicText = (TextView) findViewById(R.id.textView_visit_clinic);
        patientText = (TextView) findViewById(R.id.textView_visit_patient);
        diagnosisText = (TextView) findViewById(R.id.textView_visit_diagnosis);
        mcText = (TextView) findViewById(R.id.textView_visit_mc);
        amountText = (TextView) findViewById(R.id.textView_visit_amount);
        itemList = (ListView) findViewById(R.id.listView_visit_items);

        itemAdapter = new SimpleAdapter(this, itemRows, android.R.layout.simple_list_item_2,
                new String[]{"name", "detail"}, new int[]{android.R.id.text1, android.R.id.text2});
        itemList.setAdapter(itemAdapter);

        // Shown from the list item until the detail arrives.
        visitNoText.setText("Visit No: " + visit.getVisitNumber());
        patientText.setText("Patient: " + visit.name);

        loadVisitDetail();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog still showing when the screen is destroyed.
        hideProgress();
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
        FlurryAgent.logEvent("EclaimVisitDetailActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
