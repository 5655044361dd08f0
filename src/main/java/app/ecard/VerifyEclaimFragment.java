/*
 * Shows a read-only summary of an eClaim before it is sent, then submits it. newInstance packs the
 * claim and its benefit option into the arguments. onCreate turns the claim into an ordered list
 * of row maps tagged "H" (heading), "V" (label and value) and "F" (footer), and copies its
 * attachment lists. onCreateView hands these to the list adapter and adds the header and footer
 * views for the user's program. Arrow taps coming back from the adapter fold and unfold "DC" rows
 * under "D" rows. The submit button checks that documents are present, turns the attachments into
 * files and sends the fields and files, showing progress and a result dialog.
 */
package app.ecard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import app.adapter.EclaimDetailAdapter;
import com.zalratra.android.R;
import com.zalratra.android.activity.SetPasswordActivity;
import com.zalratra.android.model.Attachment;
import com.zalratra.android.model.EClaim;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.LocationConstants;
import com.zalratra.android.model.ProgramItem;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.ImageFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class VerifyEclaimFragment extends Fragment implements View.OnClickListener, EclaimDetailAdapter.ArrowClickListener {
    private ListView listView;
    private Button submitButton;

    private ProgressDialog progressDialog;

    /**
     * The same list object is given to the adapter; onArrowClick edits it in place and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> detailRows = new ArrayList<>();

    private EClaim claimDetail;
    /**
     * Filled in onCreate from the claim's attachments map, which is treated as the invoice
     * documents.
     */
    private List<Attachment> attachments = new ArrayList<>();
    /**
     * Filled from the claim's pending attachments, sent as supporting documents without being
     * listed in invoiceFileNames.
     */
    private List<Attachment> benefitDocuments = new ArrayList<>();

    /**
     * Rebuilt from scratch on every submit, together with invoiceFileNames.
     */
    private ArrayList<File> attachmentFiles = new ArrayList<>();
    private String invoiceFileNames = "";

    private EclaimDetailAdapter detailAdapter;

    /**
     * The hidden "DC" rows of each collapsed "D" row, keyed by that row itself.
     */
    private IdentityHashMap<HashMap<String, String>, List<HashMap<String, String>>> collapsedRows = new IdentityHashMap<>();

    /**
     * Appends one file per attachment to attachmentFiles, so the caller clears it first. Images
     * are decoded, passed through rotateBitmap and saved again as a JPEG in the cache; any other
     * type is sent from its own path.
     */
    private void addAttachments(List<Attachment> attachments, boolean toInvoice) {
        for (Attachment attachment : attachments) {
            File f = null;
            if (attachment.getType().startsWith("image")) {
                // A name already ending in jpg or jpeg (any case) is kept; otherwise ".jpg" is
                // appended, so "scan.PNG" becomes "scan.PNG.jpg".
                String filename = (attachment.originalFileName.toLowerCase().endsWith("jpg") ||
                        attachment.originalFileName.toLowerCase().endsWith("jpeg")) ?
                        attachment.originalFileName : attachment.originalFileName + ".jpg";
                // Strips the characters \ / : * ? " < > | and =, so "a:b?.jpg" becomes "ab.jpg".
                filename = filename.replaceAll("[\\\\/:*?\"<>|=]","");
                // Every name longer than 50 characters after stripping falls back to a fixed
                // name numbered by its position in the file list.
                if (filename.length() > 50) {
                    // With two files already in the list, a long name becomes
                    // "eclaim-attachment-2.jpg".
                    filename = "eclaim-attachment-" + attachmentFiles.size() + ".jpg";
                }

                Bitmap bitmap = BitmapFactory.decodeFile(attachment.getFileName());
                bitmap = ImageFileUtils.rotateBitmap(bitmap, attachment.size);

                f = ImageFileUtils.saveBitmapToCache(this.getActivity(), bitmap, filename);
            } else {
                f = new File(attachment.getFileName());
            }

            // The list records each attachment's source path, not the cache file name, joined by
            // commas: paths a and b give "a,b".
            if (toInvoice) {
                invoiceFileNames = invoiceFileNames.isEmpty() ? attachment.getFileName() :
                ( invoiceFileNames + "," + attachment.getFileName());
            }
            attachmentFiles.add(f);
        }
    }

    /**
     * Needed so the fragment manager can recreate the fragment; arguments come only from
     * newInstance.
     */
    public VerifyEclaimFragment() {

    }

    /**
     * Both objects are stored as Serializable under the keys that onCreate and onClick read back, so
     * renaming a key here breaks both readers.
     */
    public static VerifyEclaimFragment newInstance(EClaim detail, ProgramItem option) {
        VerifyEclaimFragment f = new VerifyEclaimFragment();
        Bundle args = new Bundle();

        EClaim eclaimDetail = detail;
        args.putSerializable("EclaimDetail", eclaimDetail);
        args.putSerializable("EclaimBenefitOption", option);

        f.setArguments(args);

        return f;
    }

    /**
     * Each row holds its "type" and "name"; "V" rows get a "value" entry added right after.
     */
    private HashMap<String, String> newRow(String type, String name) {
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("type", type);
        m.put("name", name);
        return m;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The Flurry session started here is ended in onStop.
        FlurryAgent.onStartSession(this.getActivity());
        FlurryAgent.logEvent("VerifyEclaimFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this.getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the fragment was built by newInstance; otherwise getArguments returns null.
        claimDetail = (EClaim) this.getArguments().getSerializable("EclaimDetail");
        ProgramItem option = (ProgramItem) this.getArguments().getSerializable("EclaimBenefitOption");

        // Claimant details
        this.detailRows.clear();
        // Rows are added in display order, so moving a line here moves that row on screen.
        this.detailRows.add(this.newRow("H", "CLAIMANT"));

        // The Company row appears only when the claim has a company name.
        if (claimDetail.companyName != null) {
            this.detailRows.add(this.newRow("V", "Company"));
            this.detailRows.get(this.detailRows.size() - 1).put("value", claimDetail.companyName);
        }

        this.detailRows.add(this.newRow("V", "Name"));
        this.detailRows.get(this.detailRows.size() - 1).put("value", claimDetail.name);

        this.detailRows.add(this.newRow("V", "NRIC"));
        this.detailRows.get(this.detailRows.size() - 1).put("value", claimDetail.getMaskedNric());

        this.detailRows.add(this.newRow("H", "CLAIM DETAILS"));

        this.detailRows.add(this.newRow("V", "Benefit"));
        this.detailRows.get(this.detailRows.size() - 1).put("value", claimDetail.benefitName);

        // The Diagnosis row appears only for options that have showDetails set.
        if (option.showDetails) {
            this.detailRows.add(this.newRow("V", "Diagnosis"));
            this.detailRows.get(this.detailRows.size() - 1).put("value", claimDetail.diagnosisName);
        }

        this.detailRows.add(this.newRow("V", "Date of Visit"));
        this.detailRows.get(this.detailRows.size() - 1).put("value",
                DateUtils.formatDate(claimDetail.visitDate, "dd/MM/yyyy"));

        // The option's program type becomes the provider row's label, falling back to "Provider
        // Name" when it is null.
        String providerTitle = (option.programType == null) ? "Provider Name" : option.programType;

        this.detailRows.add(this.newRow("V", providerTitle));
        this.detailRows.get(this.detailRows.size() - 1).put("value", claimDetail.providerName);

        this.detailRows.add(this.newRow("V", "Receipt/Invoice No"));
        this.detailRows.get(this.detailRows.size() - 1).put("value", claimDetail.receiptNo);

        this.detailRows.add(this.newRow("V", "Amount"));
        // Two decimals in the default locale plus the currency code: an amount of 12.5 in "USD"
        // shows "12.50 USD".
        this.detailRows.get(this.detailRows.size() - 1).put("value", String.format("%.2f", claimDetail.amount) + " " + claimDetail.currency);

        // The GST row is shown only when the claim includes GST.
        if (claimDetail.includeGst) {
            this.detailRows.add(this.newRow("V", "Gst Amount"));
            this.detailRows.get(this.detailRows.size() - 1).put("value", String.format("%.2f", claimDetail.gstAmount) + " " + claimDetail.currency);
        }

        this.detailRows.add(this.newRow("V", "Remark(s)"));
        this.detailRows.get(this.detailRows.size() - 1).put("value", claimDetail.remarks);

        this.detailRows.add(this.newRow("F", "Footer"));

        // Only the map values are kept, in the maps' iteration order.
        attachments.addAll(claimDetail.attachments.values());
        benefitDocuments.addAll(claimDetail.pendingAttachments.values());

        // Created once and not cancelable, so the user cannot dismiss it while an upload runs.
        progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        this.getActivity().setTitle("Verify eClaim");

        View v = inflater.inflate(R.layout.fragment_verify_eclaim, container, false);

        listView = (ListView)v.findViewById(R.id.lvEclaimDetails);

        detailAdapter = new EclaimDetailAdapter(this.getActivity(), detailRows, attachments, benefitDocuments, claimDetail);
        detailAdapter.setListener(this);

        // The extra header is added only when the program id is 2 and the company code differs
        // from the one given here.
        if (UserAccount.getInstance().program.id == 2 &&
                !UserAccount.getInstance().companyCode.equals("0000075478-100")) {
            // Inflated without a parent because the ListView attaches header and footer views
            // itself.
            View headerView = inflater.inflate(R.layout.layout_eclaim_aia_exceed_amount, null);
            TextView tv = (TextView) headerView.findViewById(R.id.eclaimAIAExceedAmountTextView);
            tv.setText(this.getString(R.string.eclaim_submit_aia_exceed_amount_message));

            listView.addHeaderView(headerView);
        }

        // Program id 8 gets a declaration footer; every other program gets the standard note
        // footer.
        if (UserAccount.getInstance().program.id == 8) {
            View footerDeclarationView = inflater.inflate(R.layout.fragment_verify_eclaim_tm_shell_declaration, null);
            listView.addFooterView(footerDeclarationView);
        } else {
            View footerNoteView = inflater.inflate(R.layout.fragment_verify_eclaim_footer, null);
            listView.addFooterView(footerNoteView);
        }

        // Headers and footers are added before setAdapter, as older ListView versions require.
        listView.setAdapter(detailAdapter);

        submitButton = (Button)v.findViewById(R.id.btSubmit);
        submitButton.setOnClickListener(this);

        return v;
    }

    /**
     * The "DC" rows right after a "D" row are its details: a tap on the row's arrow takes them out
     * of the list, and the next tap puts them back.
     */
    @Override
    public void onArrowClick(int position) {
        // The parent row object itself is the map key, so a second tap on the same row finds its
        // stored children.
        HashMap<String, String> parentRow = detailRows.get(position);
        // A non-null result means the row was folded: its children go back right after it.
        // Example: "D" at 5 with "DC" rows at 6 and 7; the first tap removes both from index 6,
        // the second reinserts them at 6.
        List<HashMap<String, String>> childRows = collapsedRows.remove(parentRow);
        if (childRows != null) {
            detailRows.addAll(position + 1, childRows);
        } else {
            childRows = new ArrayList<>();
            // Stops at the first row of any other type or at the end of the list.
            while (position + 1 < detailRows.size() && "DC".equals(detailRows.get(position + 1).get("type"))) {
                childRows.add(detailRows.remove(position + 1));
            }
            // An empty list is stored when no "DC" rows follow, so the next tap inserts nothing
            // and the toggle stays consistent.
            collapsedRows.put(parentRow, childRows);
        }
        detailAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btSubmit) {
            // The option is read back from the arguments because only the claim was kept in a
            // field.
            ProgramItem option = (ProgramItem) this.getArguments().getSerializable("EclaimBenefitOption");

            FlurryAgent.logEvent("VerifyEclaimFragment_SubmitAction");

            // Blocks submission when there are no invoice attachments, or when there are no
            // benefit documents and the option's programTypeCode is one of
            // LocationConstants.planCodes.
            if (attachments.size() == 0 || (benefitDocuments.size() == 0 && Arrays.asList(LocationConstants.planCodes).contains(option.programTypeCode))) {
                new AlertDialog.Builder(this.getActivity())
                        .setIcon(R.drawable.ic_alert_red)
                        .setCancelable(false)
                        .setTitle("Oops.. Unable to proceed")
                        .setMessage("You have not uploaded any document. Please ensure a clear image of all proper document(s) is uploaded in order for us to assess your claim.")
                        .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        })
                        .show();
            } else {
                submitClaim();
            }
        }
    }

    /**
     * Builds two maps: attr holds the claim's text fields and attr2 holds the file list under
     * "file". Both go to EClaim.submit, and the callback drives the progress and result dialogs.
     */
    private void submitClaim() {
        // The message is set here, but the dialog is only shown when the callback's onStart runs.
        progressDialog.setMessage("Submitting..");

        HashMap<String, String> attr = new HashMap<>();
        attr.put("recordId", claimDetail.memberRecordId);
        attr.put("receiptNo", claimDetail.receiptNo);
        attr.put("benefitId", claimDetail.benefitId);
        attr.put("visitDate", DateUtils.formatDate(claimDetail.visitDate, "dd/MM/yyyy"));
        attr.put("diagnosisCode", claimDetail.diagnosisCode);
        attr.put("providerName", claimDetail.providerName);
        // Numbers and flags use plain string concatenation, so 12.5 is sent as "12.5" and the flag
        // as "true" or "false".
        attr.put("amount", claimDetail.amount + "");
        attr.put("includeGST", claimDetail.includeGst + "");
        attr.put("gstAmount", claimDetail.gstAmount + "");
        attr.put("currency", claimDetail.currency);
        attr.put("remarks", claimDetail.remarks);
        attr.put("docByMember", "Y");

        Map<String, Object> attr2 = new HashMap<>();

        // Clearing first keeps a retry after a failed submit from sending each file twice.
        attachmentFiles.clear();
        invoiceFileNames = "";

        if (attachments.size() > 0) {
            // Only these attachments add their paths to invoiceFileNames.
            addAttachments(attachments, true);
        }

        if (benefitDocuments.size() > 0) {
            addAttachments(benefitDocuments, false);
        }

        attr2.put("file", attachmentFiles);
        // The key is sent only when at least one invoice attachment was added.
        if (!invoiceFileNames.isEmpty()) {
            attr.put("invoiceFileNames", invoiceFileNames);
        }

        EClaim.submit(UserAccount.getInstance(), attr, attr2, new ResultCallback() {

            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                progressDialog.dismiss();
                if (error != null) {
                    // The server's text is read from the "Message" entry of the error's messages.
                    String message = error.messages.get("Message");

                    // Redirect to Set Password for new user
                    if (!UserAccount.getInstance().program.passwordSet && message.equals("Password incorrect")) {
                        Intent intent = new Intent(getActivity(), SetPasswordActivity.class);
                        startActivity(intent);
                    } else {
                        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance(message);
                        if (dialog != null) dialog.show(getActivity().getSupportFragmentManager(), "VerifyEclaimFragment");
                    }
                } else {
                    // On success the result is taken as the transaction number and stored on the
                    // claim.
                    claimDetail.transactionNo = (String) result;
                    Log.d("VerifyEclaimFragment", "transactionNo: " + claimDetail.transactionNo);

                    new AlertDialog.Builder(getActivity())
                            .setIcon(R.drawable.ic_success)
                            .setCancelable(false)
                            .setTitle("Successful")
                            .setMessage("Your submission is successful. Kindly note that claim will be processed within 10 working days.")
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Okay finishes the hosting activity, leaving the claim flow.
                                    getActivity().finish();
                                }
                            })
                            .show();

                    progressDialog.dismiss();
                }
            }
        });
    }
}
