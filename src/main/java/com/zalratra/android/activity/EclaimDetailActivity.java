package com.zalratra.android.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.RequestCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.model.EClaim;
import com.zalratra.android.model.Attachment;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.utility.DateUtils;

import app.adapter.EclaimDetailAdapter;
import app.ecard.ErrorDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one e-claim as a list of rows, reloads it on pull-to-refresh or on a
 * "refreshEclaimDetails" local broadcast, and offers edit and form-generation actions.
 */
public class EclaimDetailActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, EclaimDetailAdapter.ArrowClickListener {

    /**
     * The adapter holds these three lists, so they are cleared and refilled in place, never
     * replaced.
     */
    private ArrayList<HashMap<String, String>> detailRows = new ArrayList<>();
    private List<Attachment> claimItems = new ArrayList<>();
    private List<Attachment> otherClaimItems = new ArrayList<>();

    private TextView aiaExceedText;

    private ProgressDialog progressDialog;
    private EclaimDetailAdapter detailAdapter;

    /**
     * The hidden "DC" rows of each collapsed "D" row, keyed by that row itself.
     */
    private IdentityHashMap<HashMap<String, String>, List<HashMap<String, String>>> collapsedRows = new IdentityHashMap<>();

    private UserAccount session;
    private EClaim eclaimRecord;

    private MenuItem actionItem;
    private MenuItem editItem;

    private ListView detailList;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Registered in onCreate and unregistered in onDestroy, so a broadcast reloads the claim while
     * the activity exists.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadEclaimDetail();
        }
    };

    /**
     * Rebuilds every row from eclaimRecord. It clears first, so a reload does not add the rows
     * twice.
     */
    private void buildDetailRows() {
        detailRows.clear();

        detailRows.add(newDetailRow("H", "CLAIMANT"));

        detailRows.add(newDetailRow("V", "Company"));
        detailRows.get(detailRows.size() - 1).put("value", String.valueOf(eclaimRecord.company));

        detailRows.add(newDetailRow("V", "Name"));
        detailRows.get(detailRows.size() - 1).put("value", eclaimRecord.name);

        detailRows.add(newDetailRow("V", "NRIC"));
        detailRows.get(detailRows.size() - 1).put("value", eclaimRecord.getNric());

        detailRows.add(newDetailRow("H", "CLAIM DETAILS"));

        detailRows.add(newDetailRow("V", "Transaction No"));
        detailRows.get(detailRows.size() - 1).put("value", eclaimRecord.transactionNo);

        detailRows.add(newDetailRow("V", "Status"));
        detailRows.get(detailRows.size() - 1).put("value", eclaimRecord.status);

        detailRows.add(newDetailRow("V", "Payment Status"));
        // A payment status that is empty or holds the text "null" is shown as "NA".
        detailRows.get(detailRows.size() - 1).put("value", (eclaimRecord.paymentStatus.equals("null") || eclaimRecord.paymentStatus.isEmpty()) ? "NA" : eclaimRecord.paymentStatus);

        detailRows.add(newDetailRow("V", "Date of Submission"));
        detailRows.get(detailRows.size() - 1).put("value", DateUtils.formatDate(eclaimRecord.submissionDate, "dd/MM/yyyy"));

        detailRows.add(newDetailRow("V", "Claimable Amount"));
        detailRows.get(detailRows.size() - 1).put("value", String.format("%.2f SGD", eclaimRecord.claimableAmount));

        detailRows.add(newDetailRow("V", "Payable Amount"));
        detailRows.get(detailRows.size() - 1).put("value", String.format("%.2f SGD", eclaimRecord.payableAmount));

        // Show ineligible remarks and amount
        Date cutoffDate = DateUtils.parse("20/07/2021", "dd/MM/yyyy");
        // Ineligible rows appear only for submissions strictly after the cutoff date, and only
        // when the ineligible items list is not empty.
        if (eclaimRecord.submissionDate != null && eclaimRecord.submissionDate.after(cutoffDate) && eclaimRecord.ineligibleItems != null && eclaimRecord.ineligibleItems.length() > 0) {
            try {
                Boolean isFirst = false;
                for (int i = 0 ; i < eclaimRecord.ineligibleItems.length(); i++) {
                    JSONObject eligibility = eclaimRecord.ineligibleItems.getJSONObject(i);
                    String providerType = eligibility.optString("providerTypeName");;
                    String remarks = eligibility.optString("ineligibleRemarks");
                    double ineligibleAmount = (float) eligibility.optDouble("ineligibleAmount", 0);

                    // Items without remarks are skipped and add no rows.
                    if (remarks.equals("null") || remarks.equals("")) continue;

                    // A blank header row is added once, before the first item that has remarks.
                    if (!isFirst) {
                        isFirst = true;
                        detailRows.add(newDetailRow("H",""));
                    }

                    detailRows.add(newDetailRow("V", "Provider Type"));
                    detailRows.get(detailRows.size() - 1).put("value", providerType);

                    detailRows.add(newDetailRow("V", "Ineligible Amount"));
                    detailRows.get(detailRows.size() - 1).put("value", String.format("%.2f SGD", ineligibleAmount));

                    detailRows.add(newDetailRow("V", "Ineligible Remarks"));
                    detailRows.get(detailRows.size() - 1).put("value", remarks);
                }
            } catch (Exception exception) {
                // intentionally ignored
            }
        }

        detailRows.add(newDetailRow("H", ""));

        detailRows.add(newDetailRow("V", "Benefit"));
        detailRows.get(detailRows.size() - 1).put("value", eclaimRecord.benefit);

        if (!eclaimRecord.diagnosis.equals("null") && !eclaimRecord.diagnosis.equals("")) {
            detailRows.add(newDetailRow("V", "Diagnosis"));
            detailRows.get(detailRows.size() - 1).put("value", eclaimRecord.diagnosis);
        }

        detailRows.add(newDetailRow("V", "Date of Visit"));
        detailRows.get(detailRows.size() - 1).put("value", DateUtils.formatDate(eclaimRecord.visitDate, "dd/MM/yyyy"));

        detailRows.add(newDetailRow("V", "Provider Name"));
        detailRows.get(detailRows.size() - 1).put("value", eclaimRecord.providerName);

        detailRows.add(newDetailRow("V", "Receipt/Invoice No"));
        detailRows.get(detailRows.size() - 1).put("value", eclaimRecord.receiptNo);

        detailRows.add(newDetailRow("V", "Amount"));
        detailRows.get(detailRows.size() - 1).put("value", String.format("%.2f", eclaimRecord.amount) + " " + eclaimRecord.currency);

        // The GST row is shown only for a positive amount; zero or less leaves it out.
        if (eclaimRecord.gstAmount > 0) {
            detailRows.add(newDetailRow("V", "GST Amount"));
            detailRows.get(detailRows.size() - 1).put("value",
                    String.format("%.2f ", eclaimRecord.gstAmount) + eclaimRecord.currency);
        }

        detailRows.add(newDetailRow("V", "Remarks"));
        // The Remarks row is always present; a null remark or the text "null" shows as empty.
        detailRows.get(detailRows.size() - 1).put("value", (eclaimRecord.remarks != null
                && !eclaimRecord.remarks.equals("null")) ? eclaimRecord.remarks : "");

        if ((eclaimRecord.userRemarks != null) && !eclaimRecord.userRemarks.equals("")) {
            detailRows.add(newDetailRow("V", "User Remarks"));
            detailRows.get(detailRows.size() - 1).put("value", eclaimRecord.userRemarks);
        }

        // The footer row is always added last.
        detailRows.add(newDetailRow("F", "Footer"));
    }

    private void hideProgress() {
        // The swipe spinner is reset only when a progress dialog exists. showProgress creates the
        // dialog whenever a request starts.
        if (progressDialog != null) {
            progressDialog.dismiss();
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        loadEclaimDetail();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 is the edit screen started from onOptionsItemSelected. A "delete" result
        // closes this screen as well.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String action = intent.getStringExtra("action");
                if (action.equals("delete")) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eclaim_detail);

        // Enable Home/Up
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        session = UserAccount.getInstance();
        eclaimRecord = (EClaim) getIntent().getSerializableExtra("EclaimDetail");

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.eclaim_detail_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        detailList = (ListView) findViewById(R.id.listView_eclaim_detail_list);

        detailAdapter = new EclaimDetailAdapter(this, detailRows, claimItems, otherClaimItems, eclaimRecord);
        detailAdapter.setListener(this);
        if (UserAccount.getInstance().program.typeId == 2) {
            // The header view is added before setAdapter. aiaExceedText is set only for typeId 2,
            // and updateActionVisibility touches it only under the same check.
            View eclaimAIAView = getLayoutInflater().inflate(R.layout.layout_eclaim_aia_exceed_amount, null);
            aiaExceedText = (TextView) eclaimAIAView.findViewById(R.id.eclaimAIAExceedAmountTextView);
            detailList.addHeaderView(eclaimAIAView);
            aiaExceedText.setVisibility(View.GONE);
        }

        detailList.setAdapter(detailAdapter);

        IntentFilter intentFilter = new IntentFilter("refreshEclaimDetails");
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, intentFilter);
        // The first load starts as soon as the screen is created. The progress dialog shows until
        // the claim and its attachments have loaded or a request fails.
        loadEclaimDetail();
    }

    /**
     * The "DC" rows right after a "D" row are its details: a tap on the row's arrow takes them out
     * of the list, and the next tap puts them back.
     */
    @Override
    public void onArrowClick(int position) {
        HashMap<String, String> parentRow = detailRows.get(position);
        List<HashMap<String, String>> childRows = collapsedRows.remove(parentRow);
        if (childRows != null) {
            detailRows.addAll(position + 1, childRows);
        } else {
            childRows = new ArrayList<>();
            while (position + 1 < detailRows.size() && "DC".equals(detailRows.get(position + 1).get("type"))) {
                childRows.add(detailRows.remove(position + 1));
            }
            collapsedRows.put(parentRow, childRows);
        }
        detailAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_eclaim_edit, menu);
        actionItem = menu.findItem(R.id.action_action);
        editItem = menu.findItem(R.id.action_edit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        hideProgress();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    private void generatePdf() {
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("eclaim", eclaimRecord.toJsonString());

            eclaimRecord.generateForm(parameters, new RequestCallback() {
                @Override
                public void onStart() {
                    showProgress("Generating transaction form..");
                }

                @Override
                public void onResult(Object sender, String filePath, String fileName, ErrorInfo errorInfo) {
                    if (errorInfo != null) {
                        ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance(errorInfo.messages.get("Message"));
                        if (dialogFragment != null) {
                            dialogFragment.show(getSupportFragmentManager(), "EclaimDetailActivity");
                        }

                        hideProgress();

                        return;
                    }

                    try {
                        Intent target = new Intent(Intent.ACTION_VIEW);
                        target.setDataAndType(FileProvider.getUriForFile(EclaimDetailActivity.this, "com.zalratra.android.provider", new File(filePath)), "application/pdf");
                        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        startActivity(target);
                    } catch (ActivityNotFoundException e) {
                        ErrorDialogFragment dialogFragment = ErrorDialogFragment
                                .newInstance("PDF viewer application is not found. Please install from Play Store and try again.");

                        if (dialogFragment != null) {
                            dialogFragment.show(getSupportFragmentManager(), "EclaimDetailActivity");
                        }
                    }

                    hideProgress();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            FlurryAgent.onError("EclaimDetailActivity_GeneratePDFObjectToJSONStringError", e.getMessage(), e);
            ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance("Error in eClaim details.");
            if (dialogFragment != null) {
                dialogFragment.show(getSupportFragmentManager(), "EclaimDetailActivity");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_action:
                generatePdf();
                return true;
            case R.id.action_edit:
                FlurryAgent.logEvent("EclaimDetailActivity_EditAction");
                Intent intent = new Intent(EclaimDetailActivity.this, EditEclaimActivity.class);
                intent.putExtra("EclaimDetail", eclaimRecord);
                startActivityForResult(intent, 1);
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateActionVisibility();
        // Returning true keeps the menu shown after visibility is updated.
        return true;
    }

    /**
     * Each row is a map with "type" and "name"; value rows also get a "value" entry.
     */
    private HashMap<String, String> newDetailRow(String type, String name) {
        HashMap<String, String> temp = new HashMap<>();
        temp.put("type", type);
        temp.put("name", name);
        return temp;
    }

    // The dialog is created once and its message is set on every call
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(message);

        swipeRefresh.setRefreshing(true);

        progressDialog.show();
    }

    private void updateActionVisibility() {
        if (UserAccount.getInstance().program.typeId == 2 &&
                !UserAccount.getInstance().policyNo.equals("0000075478-100")) {
            // The action item shows only when the claim amount is strictly above 200. An amount of
            // exactly 200 hides it.
            if (eclaimRecord.getClaimAmount() > 200) {
                actionItem.setVisible(true);
                aiaExceedText.setVisibility(View.VISIBLE);
            } else {
                actionItem.setVisible(false);
                aiaExceedText.setVisibility(View.GONE);
            }
        }

        // Editing is offered only for these three statuses, compared without regard to case.
        if (eclaimRecord.status.equalsIgnoreCase("Submitted") ||
                eclaimRecord.status.equalsIgnoreCase("Pending") ||
                eclaimRecord.status.equalsIgnoreCase("Pending Review")) {
            editItem.setVisible(true);
        } else {
            editItem.setVisible(false);
        }

    }

    private void loadClaimItems() {
        Map<String, String> fields = new HashMap<>();

        fields.put("programName", session.program.name.toUpperCase());
        fields.put("transactionNo", eclaimRecord.transactionNo);
        fields.put("recordID", eclaimRecord.recordID);

        eclaimRecord.loadAttachments(fields, new ResultCallback() {

            @Override
            public void onStart() {

            }

            @Override
            public void onResult(Object sender, ErrorInfo errorInfo) {
                if (errorInfo != null) {
                    // On error the attachment lists keep their previous contents.
                    hideProgress();

                    return;
                }

                LinkedHashMap<String, Attachment> claimItemsMap = (LinkedHashMap<String, Attachment>) sender;

                claimItems.clear();
                otherClaimItems.clear();

                // The map is a LinkedHashMap, so attachments keep their order. Type code "200"
                // goes to claimItems and every other code goes to otherClaimItems.
                for (Attachment claimItem : claimItemsMap.values()) {
                    String fileType = claimItem.getTypeCode();

                    if (fileType.equals("200")) {
                        claimItems.add(claimItemsMap.get(claimItem.getKey()));
                    } else {
                        otherClaimItems.add(claimItemsMap.get(claimItem.getKey()));
                    }
                }

                detailAdapter.notifyDataSetChanged();

                hideProgress();
            }
        });
    }

    private void loadEclaimDetail() {
        Map<String, String> parameters = new HashMap<>();

        parameters.put("recordId", eclaimRecord.getRecordId());
        parameters.put("transactionNo", eclaimRecord.transactionNo);

        eclaimRecord.loadDetail(session, parameters, new ResultCallback() {
            @Override
            public void onStart() {
                showProgress("Loading..");
            }

            @Override
            public void onResult(Object responseObject, ErrorInfo errorObject) {
                if (errorObject != null) {
                    String errorMsg = errorObject.messages.get("Message");

                    // When the password is not set and the message is "Password incorrect", the
                    // set-password screen opens. This path hides the progress before it
                    // returns.
                    if (!session.program.passwordSet && errorMsg.equals("Password incorrect")) {
                        Intent userToken = new Intent(EclaimDetailActivity.this, SetPasswordActivity.class);
                        hideProgress();
                        startActivity(userToken);
                        return;
                    } else {
                        // Any other error closes this screen once its dialog is dismissed.
                        DialogInterface.OnDismissListener errorDialogDismiss = new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                EclaimDetailActivity.this.finish();
                            }
                        };

                        ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstanceWithListener(errorMsg, errorDialogDismiss);

                        // No dialog is shown while the activity is finishing.
                        if (dialogFragment != null && !EclaimDetailActivity.this.isFinishing()) {
                            dialogFragment.show(getSupportFragmentManager(), "EclaimDetailActivity");
                        }
                    }

                    hideProgress();

                    return;
                }

                // The loaded record replaces the one from the intent. The rows, the menu state and
                // later requests all read the new one.
                eclaimRecord = (EClaim) responseObject;

                buildDetailRows();
                invalidateOptionsMenu();

                detailAdapter.notifyDataSetChanged();

                // Attachments load only after the detail succeeds, and their callback hides the
                // progress.
                loadClaimItems();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("EclaimDetailActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

}
