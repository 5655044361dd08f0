package com.zalratra.android.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.CodeLabel;
import com.zalratra.android.model.CodeName;
import com.zalratra.android.model.EClaim;
import com.zalratra.android.model.EclaimOptions;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.LocationConstants;
import com.zalratra.android.model.ApiResponseListener;
import com.zalratra.android.model.Attachment;
import com.zalratra.android.model.ProgramItem;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.AuthUtils;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.FileTypeUtils;
import com.zalratra.android.utility.ImageFileUtils;
import com.zalratra.android.view.ExpandableHeightGridView;

import app.adapter.DropdownAdapter;
import app.adapter.EclaimGridAdapter;
import app.ecard.ErrorDialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Edits one existing eClaim passed in the "EclaimDetail" extra. Claims in "Pending" or "Pending
 * Review" status get a layout that only allows adding attachments. All other claims get the full
 * edit form with update and delete. After a successful update or delete the screen sets RESULT_OK
 * with "action" set to "update" or "delete".
 */
public class EditEclaimActivity extends AppCompatActivity implements View.OnClickListener,
                                                                              AdapterView.OnItemSelectedListener,
                                                                              AdapterView.OnItemClickListener {
  TextView nameTextView;
  TextView nricTextView;
  TextView benefitTextView;
  TextView diagnosisTextView;
  EditText dateOfTreatmentEditText;
  EditText receiptNoEditText;
  TextView providerNameTextView;
  EditText providerNameEditText;
  EditText amountEditText;
  EditText remarkEditText;
  Spinner currencySpinner;
  EditText gstAmountEditText;
  Button attachButton;
  Button attachButtonOther;
  Button updateButton;
  Button deleteButton;
  Button gstYesButton;
  Button gstNoButton;
  ExpandableHeightGridView gridView;
  ExpandableHeightGridView gridViewOther;
  private CheckBox dentalAgreementCheckBox;
  private LinearLayout dentalAgreementLayout;
  private LinearLayout diagnosisLayout;
  private LinearLayout gstAmountLayout;
  TextView remarksCharLimitTextView;
  TextView providerCharLimitTextView;
  private UserAccount loginSession;
  private EClaim eclaimDetail;
  private ProgramItem selectedBenefit;
  private CodeName selectedDiagnosis;
  private Calendar visitDateCalendar;
  private List<CodeLabel> currencyOptions = new ArrayList<>();
  private DropdownAdapter currencyAdapter;
  private EclaimGridAdapter attachmentAdapter;
  private EclaimGridAdapter otherAttachmentAdapter;
  /**
   * Receipts (type "200") live in attachments and everything else in otherAttachments. The grid
   * adapters are given these instances once in onCreate and told of changes with
   * notifyDataSetChanged, so the lists are only cleared and refilled, never reassigned.
   */
  private List<Attachment> attachments = new ArrayList<>();
  private List<Attachment> otherAttachments = new ArrayList<>();
  private int pendingGstChoice = 0;
  /**
   * Set by the attach button that was tapped and read later when the file is named and uploaded;
   * true means the receipt grid.
   */
  private boolean isReceiptAttach = false;
  private boolean hasCamera;
  private ProgressDialog progressDialog;
  private Uri photoUri;
  private String photoPath;

  /**
   * Tells the server that attachments changed, but only for "Pending" or "Pending Review" claims;
   * runs after every successful upload. A failure is ignored here, except "Password incorrect" for
   * an account without a password, which moves to the set-password screen.
   */
  final void verifyPendingRecord() {
      HashMap<String, String> request = new HashMap<>();
      request.put("recordId", eclaimDetail.memberRecordId);
      request.put("transactionNo", eclaimDetail.transactionNo);

      if (
          eclaimDetail.status.equalsIgnoreCase("Pending") ||
          eclaimDetail.status.equalsIgnoreCase("Pending Review")
      )
          eclaimDetail.notifyAttachmentChange(loginSession, request,
              new ResultCallback() {
                  @Override
                  public void onStart() { }

                  @Override
                  public void onResult(Object result, ErrorInfo error) {
                      if (error != null) {

                          // Relies on the error carrying a "Message" entry, since equals is called
                          // on it below.
                          String errorMsg = error.messages.get("Message");
                          if (!loginSession.program.passwordSet) {
                              if (errorMsg.equals("Password incorrect")) {
                                  // finish() comes before starting the new screen so that going
                                  // back from the set-password screen does not return to this one.
                                  finish();

                                  Intent intent = new Intent(EditEclaimActivity.this, SetPasswordActivity.class);
                                  startActivity(intent);
                              }
                          }
                      }
                  }
              });
  }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // This layout is replaced right away for pending claims, so the full-form views looked up
      // below only exist in the non-pending branch.
      setContentView(R.layout.activity_edit_eclaim);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loginSession = UserAccount.getInstance();
        // The caller must pass the claim under this key; it is dereferenced on the next line.
        eclaimDetail = (EClaim) getIntent().getSerializableExtra("EclaimDetail");
        Log.d("EditEclaimActivity", "Member Record Id: " + eclaimDetail.memberRecordId);
        // Starts at the current time and is set to the claim's visit date once the options load.
        // It seeds the date picker and the future-date check.
        visitDateCalendar = Calendar.getInstance();

        if (
            eclaimDetail.status.equalsIgnoreCase("Pending") ||
            eclaimDetail.status.equalsIgnoreCase("Pending Review")
        ) {
            // Only the attach buttons and grids are looked up for this layout; every form field
            // stays null. Methods that touch the form (loadEclaimDetails, showBenefit,
            // validateInput) must only run for non-pending claims.
            setContentView(R.layout.activity_edit_eclaim_pending);
            attachButton = findViewById(R.id.attachButton);
            attachButtonOther = findViewById(R.id.attachButtonOther);
        } else {
            nameTextView = findViewById(R.id.nameTextView);
            nricTextView = findViewById(R.id.nricTextView);
            benefitTextView = findViewById(R.id.benefitTextView);
            diagnosisTextView = findViewById(R.id.diagnosisTextView);
            dateOfTreatmentEditText = findViewById(R.id.dateOfTreatmentEditText);
            receiptNoEditText = findViewById(R.id.receiptNoEditText);
            providerNameTextView = findViewById(R.id.providerNameTextView);
            providerNameEditText = findViewById(R.id.providerNameEditText);
            amountEditText = findViewById(R.id.amountEditText);
            remarkEditText = findViewById(R.id.remarkEditText);
            currencySpinner = findViewById(R.id.currencySpinner);
            gstAmountEditText = findViewById(R.id.etGstAmountEditText);
            attachButton = findViewById(R.id.attachButton);
            attachButtonOther = findViewById(R.id.attachButtonOther);
            updateButton = findViewById(R.id.updateButton);
            deleteButton = findViewById(R.id.deleteButton);
            gstYesButton = findViewById(R.id.btn_gst_yes_edit);
            gstNoButton = findViewById(R.id.btn_gst_no_edit);
            dentalAgreementCheckBox = findViewById(R.id.checkBox_dental_agreement);
            dentalAgreementLayout = findViewById(R.id.dental_agreement_LL);
            diagnosisLayout = findViewById(R.id.diagnosisLinearLayout);
            gstAmountLayout = findViewById(R.id.gstAmountEditLayout);
            providerCharLimitTextView = findViewById(R.id.textViewProviderCharLimit);
            remarksCharLimitTextView = findViewById(R.id.textViewRemarksCharLimit);

            // Set up the form
            benefitTextView.setOnClickListener(this);
            diagnosisTextView.setOnClickListener(this);
            dateOfTreatmentEditText.setOnClickListener(this);
            updateButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
            gstYesButton.setOnClickListener(this);
            gstNoButton.setOnClickListener(this);
            // Hidden until loadEclaimDetails picks the Yes or No option from the stored GST
            // amount.
            gstAmountLayout.setVisibility(View.GONE);

            // loadEclaimDetails refills currencyOptions in place and calls notifyDataSetChanged,
            // so the list given here is never replaced.
            currencyAdapter = new DropdownAdapter(EditEclaimActivity.this,
                android.R.layout.simple_spinner_item, currencyOptions);
            currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            currencySpinner.setAdapter(currencyAdapter);
            currencySpinner.setOnItemSelectedListener(this);

            providerNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Only displays the count against 100, such as "42/100"; this watcher does not
                    // stop input past the limit.
                    int lens = s.length();
                    int maxLen = 100;
                    String counter = String.valueOf(lens) + "/" + String.valueOf(maxLen);
                    providerCharLimitTextView.setText(counter);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            remarkEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Same counter for remarks against 256, such as "0/256" when empty; no limit
                    // is enforced here.
                    int lens = s.length();
                    int maxLen = 256;
                    String counter = String.valueOf(lens) + "/" + String.valueOf(maxLen);
                    remarksCharLimitTextView.setText(counter);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Only the full form loads benefit, diagnosis and currency options, since the result
            // is written into its views.
            loadEclaimDetails();
        }

        // The attach buttons and both grids exist in both layouts, so they are wired after the
        // branch.
        attachButton.setOnClickListener(this);
        attachButtonOther.setOnClickListener(this);
        gridView = findViewById(R.id.edit_eclaim_gridView);
        gridViewOther = findViewById(R.id.edit_eclaim_gridView_Other);

        // One non-cancelable dialog is shared by both grids. It is shown when an adapter reports a
        // request start and dismissed on its result, whether or not the request failed.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("Deleting..");
        attachmentAdapter = new EclaimGridAdapter(attachments, this, eclaimDetail, true, new ApiResponseListener() {
            @Override
            public void onRequestStarted() {
                progress.show();
            }

            @Override
            public void onRequestResult(Object object, ErrorInfo error) {
                progress.dismiss();
            }
        });
        gridView.setAdapter(attachmentAdapter);
        gridView.setNumColumns(3);
        gridView.setExpanded(true);
        gridView.setOnItemClickListener(this);

        otherAttachmentAdapter = new EclaimGridAdapter(otherAttachments, this, eclaimDetail, true, new ApiResponseListener() {
            @Override
            public void onRequestStarted() {
                progress.show();
            }

            @Override
            public void onRequestResult(Object object, ErrorInfo error) {
                progress.dismiss();
            }
        });

        gridViewOther.setAdapter(otherAttachmentAdapter);
        gridViewOther.setNumColumns(3);
        gridViewOther.setExpanded(true);
        gridViewOther.setOnItemClickListener(this);

        // Runs for both pending and non-pending claims.
        loadAttachments();
    }

    @Override
    protected void onDestroy() {
      super.onDestroy();

        // Sent on every destroy, whatever happened here, so screens listening for
        // "refreshEclaimDetails" reload the claim.
        android.content.Intent intent = new android.content.Intent("refreshEclaimDetails");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fetches the claim's attachments and splits them into the receipt grid and the other grid. On
     * error both lists keep their previous contents. Called from onCreate and after each
     * successful upload.
     */
    final void loadAttachments() {
        final ProgressDialog progress = new ProgressDialog(EditEclaimActivity.this);
        progress.setCancelable(false);
        progress.setMessage("Loading..");

        Map<String,String> request = new HashMap<>();
        // The attachment requests use the upper-cased program name and the key "recordID", unlike
        // the "recordId" key in the claim requests. Keep each spelling with its own call.
        request.put("programName", loginSession.program.name.toUpperCase());
        request.put("transactionNo", eclaimDetail.transactionNo);
        request.put("recordID", eclaimDetail.memberRecordId);

        eclaimDetail.fetchAttachments(request, new ResultCallback() {
            @Override
            public void onStart() {
                progress.show();
            }

            @Override
            public void onResult(Object object, ErrorInfo error) {
                progress.dismiss();
                if (error != null) {
                    return;
                } else {
                    attachments.clear();
                    otherAttachments.clear();
                    // Grid order follows the iteration order of this map. Each attachment is
                    // looked up again by its file name, so the map is expected to be keyed by file
                    // name.
                    LinkedHashMap<String, Attachment> newAttachments = (LinkedHashMap<String, Attachment>) object;
                    Log.d("EditEclaimActivity", String.valueOf(newAttachments.size()));

                    // Receipts (type 200) go to the first grid, everything else to the other grid
                    for (Attachment attachment : newAttachments.values()) {
                        // The same type code uploadAttachment sends for receipts; change both
                        // together.
                        if (attachment.getType().equals("200")) {
                            attachments.add(newAttachments.get(attachment.getFileName()));
                        } else {
                            otherAttachments.add(newAttachments.get(attachment.getFileName()));
                        }
                    }

                    attachmentAdapter.notifyDataSetChanged();
                    otherAttachmentAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Fetches benefit, diagnosis and currency options for the claim's member record as of the
     * visit date, then fills the form. Runs on create and again whenever a new visit date is
     * picked, because the options depend on that date.
     */
    private void loadEclaimDetails() {
        final ProgressDialog progress = new ProgressDialog(EditEclaimActivity.this);
        progress.setCancelable(false);
        progress.setMessage("Loading..");

        // On first load the field is empty and the stored visit date is used instead.
        String dateSelected = dateOfTreatmentEditText.getText().toString();

        if (dateSelected.isEmpty()) {
            dateSelected = DateUtils.formatDate(eclaimDetail.visitDate, "dd/MM/yyyy");
        }

        String inputPattern = "dd/MM/yyyy";
        String outputPattern = "yyyyMMdd";
        SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern, Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat(outputPattern, Locale.getDefault());

        // Reorders the dd/MM/yyyy text into yyyyMMdd, year first with no separators, for
        // dateQuery. If the text does not parse, it is sent unchanged.
        try {
            dateSelected = outputFormat.format(inputFormat.parse(dateSelected));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        HashMap<String,String> request = new HashMap<>();
        Log.d("EditEclaimActivity", "dateSelected: " + dateSelected);

        request.put("recordId", eclaimDetail.memberRecordId);
        request.put("dateQuery", dateSelected);

        EclaimOptions.fetchEclaimOptions(loginSession, request, new ResultCallback() {
            @Override
            public void onStart() {
                progress.show();
                // Start Loading Spinner
            }

            @Override
            public void onResult(Object object, ErrorInfo error) {
                progress.dismiss();
                // Populate spinners
                if (error != null) {
                    // For an account without a password, "Password incorrect" leads to the
                    // set-password screen. Any other error shows a dialog that closes this screen
                    // when dismissed, since the form cannot work without its options.
                    String errorMsg = error.messages.get("Message");
                    if (!loginSession.program.passwordSet) {
                        if (errorMsg.equals("Password incorrect")) {
                            finish();

                            Intent intent = new Intent(EditEclaimActivity.this, SetPasswordActivity.class);
                            startActivity(intent);
                            return;
                        }
                    }

                    ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstanceWithListener(errorMsg, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            finish();
                        }
                    });

                    if (errorDialog != null) {
                        errorDialog.show(getSupportFragmentManager(), "EditEclaimActivity");
                    }
                } else {
                    EclaimOptions eclaimOptions = (EclaimOptions) object;
                    currencyOptions.clear();
                    // The options are read from static lists on EclaimOptions, not from the result
                    // object.
                    currencyOptions.addAll(EclaimOptions.claimList);
                    currencyAdapter.notifyDataSetChanged();

                    // The break only leaves the inner loop, so if the benefit id appears in
                    // several groups the last group's item wins. When nothing matches,
                    // selectedBenefit keeps its earlier value.
                    for (int k = 0; k < EclaimOptions.benefitList.size(); k++) {
                        for (int j = 0; j < EclaimOptions.benefitList.get(k).options.size(); j++) {
                            // Matching uses the claim's stored benefitId and diagnosisCode. A
                            // reload after a date change therefore selects the stored ones again
                            // whenever they are still offered, replacing a pick made since.
                            if (EclaimOptions.benefitList.get(k).options.get(j).id.equals(eclaimDetail.benefitId)) {
                                selectedBenefit = EclaimOptions.benefitList.get(k).options.get(j);
                                break;
                            }
                        }
                    }

                    for (int k = 0; k < EclaimOptions.itemList.size(); k++) {
                        if (EclaimOptions.itemList.get(k).code.equals(eclaimDetail.diagnosisCode)) {
                            selectedDiagnosis = EclaimOptions.itemList.get(k);
                            break;
                        }
                    }

                    // When no currency code matches, the spinner keeps its current position.
                    for (int k = 0; k < currencyOptions.size(); k++) {
                        if (currencyOptions.get(k).code.equals(eclaimDetail.currency)) {
                            currencySpinner.setSelection(k);
                            break;
                        }
                    }

                    if (selectedBenefit != null) {
                        showBenefit();
                    }

                    if (selectedDiagnosis != null) {
                        showDiagnosis();
                    }

                    nameTextView.setText(eclaimDetail.name);
                    nricTextView.setText(eclaimDetail.getMaskedNric());

                    // Only filled when empty, so a date just picked is not replaced by the stored
                    // one on reload, in the field or in the calendar that validateInput checks.
                    if (dateOfTreatmentEditText.getText().toString().isEmpty()) {
                        dateOfTreatmentEditText.setText(DateUtils.formatDate(eclaimDetail.visitDate, "dd/MM/yyyy"));
                        visitDateCalendar.setTime(eclaimDetail.visitDate);
                    }
                    // These fields are filled from the stored claim on every load, so picking a
                    // new date also restores them to the stored values.
                    receiptNoEditText.setText(eclaimDetail.receiptNo);
                    providerNameEditText.setText(eclaimDetail.providerName);
                    // Two decimals, such as 12.5 shown as "12.50".
                    amountEditText.setText(String.format("%.2f", eclaimDetail.amount));
                    // Remarks stored as the text "null" are shown as empty; remarks must not be a
                    // null reference.
                    remarkEditText.setText((eclaimDetail.remarks.equals("null")) ? "" : eclaimDetail.remarks);

                    // A stored GST amount above zero selects Yes with the amount filled in; zero
                    // or less selects No. clearAmount is false so the amount just set is kept.
                    if (eclaimDetail.gstAmount > 0) {
                        gstAmountEditText.setText(String.format("%.2f", eclaimDetail.gstAmount));
                        setGstOption(1, false);
                    } else {
                        setGstOption(2, false);
                    }
                }
            }
        });
    }

    /**
     * Runs only on API 23 and up. When both permissions are missing below API 33, both are
     * requested under code 0, which onRequestPermissionsResult handles. From API 33 the storage
     * permission is not considered. Any remaining gap goes to showPermissionDenied, and the attach
     * dialog opens only when everything needed is granted.
     */
    private void checkCameraPermission() {
        String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };

        // A request is made only when both are missing. With just one missing, the request is
        // skipped and the denial path below runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, permissions, 0);
            return;
        }

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            showPermissionDenied();
            return;
        }

        showAttachDialog();
    }

    /**
     * Offers gallery or camera. Choices are matched by their label text, so renaming an entry
     * means changing both the array and the comparisons. hasCamera is re-read each time the dialog
     * opens.
     */
    private void showAttachDialog() {
        FlurryAgent.logEvent("EditEclaimActivity_AttachPhotoAction");

        PackageManager pm = this.getPackageManager();
        this.getPackageName();
        hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        final CharSequence[] options = { "Choose From Image Gallery", "Take Photo", "Cancel" };
        final AlertDialog.Builder builder = new AlertDialog.Builder(EditEclaimActivity.this);
        builder.setTitle("Attach Photo");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Take Photo")) {
                    FlurryAgent.logEvent("EditEclaimActivity_TakePhotoAction");

                    if (hasCamera) {
                        Log.d("EditEclaimActivity", "hasCamera: " + hasCamera);

                        long millis = (new Date()).getTime();
                        // The name marks the attachment kind and uses the current time in
                        // milliseconds. At 123456 ms, for example, a receipt photo becomes
                        // "eclaim_inv_receipt_123456.jpg".
                        String fileName = isReceiptAttach ? "eclaim_inv_receipt_" + String.valueOf(millis) + ".jpg" : "eclaim_support_doc_" + String.valueOf(millis) + ".jpg";
                        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileName);

                        // Kept in fields because the camera app writes to this location and
                        // onPhotoTaken reads it back through photoUri.
                        photoPath = f.getAbsolutePath();

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            photoUri = Uri.fromFile(f);
                        } else {
                            photoUri = FileProvider.getUriForFile(EditEclaimActivity.this, "com.zalratra.android.provider", f);
                        }

                        Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        takePicture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                        // When no camera app can handle the intent, nothing is launched and no
                        // message is shown.
                        if (takePicture.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(takePicture, 4);
                        }
                    } else {
                        Log.d("EditEclaimActivity", "hasCamera: " + hasCamera);

                        builder
                                .setIcon(R.drawable.ic_alert_red)
                                .setCancelable(false)
                                .setTitle("No Camera")
                                .setMessage("Device has no camera.")
                                .setPositiveButton("OK", null).show();
                    }

                } else if (options[item].equals("Choose From Image Gallery")) {
                    FlurryAgent.logEvent("EditEclaimActivity_ChooseImageAction");

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), 3);
                } else if (options[item].equals("Cancel") ) {
                    FlurryAgent.logEvent("EditEclaimActivity_CancelAttachAction");

                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void onPhotoTaken() {
        FlurryAgent.logEvent("EditEclaimActivity_PhotoTakenAction");

        // The EXIF rotation is read so uploadFile can rotate the pixels upright before upload.
        int orientation = ImageFileUtils.getCameraPhotoOrientation(photoUri, getContentResolver());

        uploadFile(photoUri, orientation);
    }

    private void onImageChosen(Intent data) {
        FlurryAgent.logEvent("EditEclaimActivity_ImageChosenAction");

        // Only reached with RESULT_OK, where the picker returns the chosen image's Uri in data.
        Uri selectedImage = data.getData();
        int orientationInt = ImageFileUtils.getOrientationFromUri(this, selectedImage);

        uploadFile(selectedImage, orientationInt);
    }

    /**
     * Uploads the file in params under "file" for this claim. Only receipt uploads carry type
     * "200" and remarks; other documents send neither. isReceiptAttach is read at call time,
     * including when a retry calls this again with the same map.
     */
    final void uploadAttachment(final Map<String, Object> params) {
        Map<String,String> request = new HashMap<>();

        request.put("programName", loginSession.program.name.toUpperCase());
        request.put("transactionNo", eclaimDetail.transactionNo);
        request.put("recordID", eclaimDetail.memberRecordId);
        request.put("source", "MEMBER");

        if (isReceiptAttach) {
            request.put("type", "200");
            request.put("remarks", "INVOICE/RECEIPT");
        }

        final ProgressDialog progress = new ProgressDialog(EditEclaimActivity.this);
        progress.setCancelable(false);
        progress.setMessage("Uploading..");

        // UploadCallback shows the progress dialog on start, offers a retry on failure, and
        // reloads the attachments on success.
        eclaimDetail.uploadAttachments(request, params, new UploadCallback(this, progress, params));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes used here: 1 benefit picker, 2 diagnosis picker, 3 gallery, 4 camera. -1
        // is the value of RESULT_OK.
        if (requestCode == 1) { // Benefit request
            if (resultCode == RESULT_OK) { // Benefit selected
                FlurryAgent.logEvent("EditEclaimActivity_BenefitSelectedAction");
                selectedBenefit = (ProgramItem) data.getSerializableExtra("eclaimBenefitOption");

                showBenefit();
            }
        } else if (requestCode == 2) { // Diagnosis request
            if (resultCode == RESULT_OK) { // Diagnosis selected
                FlurryAgent.logEvent("EditEclaimActivity_DiagnosisSelectedAction");
                selectedDiagnosis = (CodeName) data.getSerializableExtra("diagnosis");
                // The picker must return the choice under "diagnosis"; its name is dereferenced
                // here.
                Log.d("EditEclaimActivity", "onActivityResult-diagnosis: " + selectedDiagnosis.name);

                showDiagnosis();
            }
        } else if (requestCode == 3){
            if (resultCode == RESULT_OK)
                onImageChosen(data);
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK)
                onPhotoTaken();
        }
    }


    /**
     * Turns a picked or captured Uri into a file and uploads it. Images are decoded, rotated by
     * orientationInt and saved again to the cache under a cleaned name; other types are sent from
     * their original path.
     */
    private void uploadFile(Uri uri, int orientationInt) {
            String mimeType = "";

            // A failed type lookup leaves mimeType empty, and a file Uri gives null, so the file
            // is treated as a non-image and sent unchanged.
            try {
                mimeType = this.getContentResolver().getType(uri);
            } catch (Exception ex) {
            }

            String selectedImagePath = ImageFileUtils.getPathFromUri(EditEclaimActivity.this, uri);

            // Falls back to copying the content into the external cache. If that also yields no
            // path, nothing is uploaded; getPathFromUri has already shown a message for read
            // failures.
            if (selectedImagePath == null) {
                selectedImagePath = getPathFromUri(uri);

                if (selectedImagePath == null || selectedImagePath.isEmpty())
                    return;
            }

            File file;

            if (mimeType != null && mimeType.startsWith("image")) {
                // Name rules, in this order: take the last path segment, then add ".jpg" unless
                // the name ends in "jpg" or "jpeg". Next strip the characters \ / : * ? " < > | =,
                // and fall back to a fixed name when over 50 characters. For example "scan.png"
                // becomes "scan.png.jpg" and "a:b.jpg" becomes "ab.jpg".
                String fileName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/") + 1);

                if (!fileName.toLowerCase().endsWith("jpg") && !fileName.toLowerCase().endsWith("jpeg")) {
                    fileName = fileName + ".jpg";
                }

                fileName = fileName.replaceAll("[\\\\/:*?\"<>|=]", "");

                // The length check runs after the extension is added and characters removed, so a
                // 47-character name plus ".jpg", 51 in all, is replaced.
                if (fileName.length() > 50) {
                    fileName = "eclaim-attachment.jpg";
                }

                // The image is decoded at full size before rotation.
                Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
                bitmap = ImageFileUtils.rotateBitmap(bitmap, orientationInt);

                file = ImageFileUtils.saveBitmapToCache(EditEclaimActivity.this, bitmap, fileName);
            } else {
                file = new File(selectedImagePath);
            }

            final Map<String, Object> params = new HashMap<>();
            params.put("file", file);
            uploadAttachment(params);
    }

    /**
     * Requires selectedDiagnosis to be set.
     */
    private void showDiagnosis() {
        Log.d("EditEclaimActivity", "setDiagnosis: " + selectedDiagnosis.name);
        diagnosisTextView.setText(selectedDiagnosis.name);
    }

    /**
     * Requires selectedBenefit to be set. Diagnosis is shown only when showDetails is true. The
     * dental agreement is shown only for DENTAL in any letter case. The provider label and hint
     * come from programType, and validateInput uses that hint in its message.
     */
    private void showBenefit() {
        Log.d("EditEclaimActivity", "eclaimBenefitOption.name: " +selectedBenefit.name);
        benefitTextView.setText(selectedBenefit.name);

        if (selectedBenefit.showDetails) {
            diagnosisLayout.setVisibility(View.VISIBLE);
        } else {
            diagnosisLayout.setVisibility(View.GONE);
        }

        if (selectedBenefit.name.toUpperCase().equals("DENTAL")) {
            dentalAgreementLayout.setVisibility(View.VISIBLE);
            // Ticked again every time the benefit is shown, including on each reload.
            dentalAgreementCheckBox.setChecked(true);
        } else {
            dentalAgreementLayout.setVisibility(View.GONE);
        }

        if (selectedBenefit.programType == null) {
            // A benefit without programType falls back to "Provider Name".
            providerNameTextView.setText("Provider Name");
            providerNameEditText.setHint("Provider Name");
        } else {
            providerNameTextView.setText(selectedBenefit.programType);
            providerNameEditText.setHint(selectedBenefit.programType);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each start opens a Flurry session that onStop ends.
        FlurryAgent.onStartSession(this);
        FlurryAgent.logEvent("EditEclaimActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.diagnosisTextView:
                FlurryAgent.logEvent("EditEclaimActivity_DiagnosisAction");
                Intent intent = new Intent(EditEclaimActivity.this, DiagnosisActivity.class);
                // Passes the current pick so the picker can start from it; it may be null.
                intent.putExtra("selected", selectedDiagnosis);
                startActivityForResult(intent, 2);
                break;
            case R.id.benefitTextView:
                FlurryAgent.logEvent("EditEclaimActivity_BenefitAction");
                intent = new Intent(EditEclaimActivity.this, EclaimBenefitActivity.class);
                intent.putExtra("selected", selectedBenefit);
                startActivityForResult(intent, 1);
                break;
            case R.id.dateOfTreatmentEditText:
                FlurryAgent.logEvent("EditEclaimActivity_DateOfVisitAction");
                // Opens at visitDateCalendar. A new date updates the field and reloads the
                // options, because they depend on the visit date.
                DatePickerDialog visitDateDialog = new DatePickerDialog(
                        EditEclaimActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year,
                                                  int monthOfYear, int dayOfMonth) {
                                FlurryAgent.logEvent("EditEclaimActivity_SetDateOfVisitAction");
                                // monthOfYear is zero-based like Calendar.MONTH, so it is passed
                                // through unchanged.
                                visitDateCalendar.set(year, monthOfYear, dayOfMonth);
                                dateOfTreatmentEditText.setText(DateUtils.formatDate(visitDateCalendar.getTime(), "dd/MM/yyyy"));
                                loadEclaimDetails();
                            }
                        },
                        visitDateCalendar.get(Calendar.YEAR),
                        visitDateCalendar.get(Calendar.MONTH),
                        visitDateCalendar.get(Calendar.DAY_OF_MONTH)
                );

                visitDateDialog.show();
                break;
            case R.id.btn_gst_yes_edit:
                setGstOption(1, true);
                break;
            case R.id.btn_gst_no_edit:
                setGstOption(2, true);
                break;
            case R.id.updateButton:
                submitUpdate(view);
                break;
            case R.id.attachButton:
            case R.id.attachButtonOther:
                // Must be set before the permission and chooser steps, since the upload reads it
                // later to pick the file name and type.
                isReceiptAttach = view.getId() == R.id.attachButton;
                // Below API 23 permissions are granted at install, so the chooser opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkCameraPermission();
                } else {
                    showAttachDialog();
                }

                break;
            case R.id.deleteButton:
                confirmDelete(view);
                break;
        }
    }

    /**
     * Option 1 means GST included; any other value means not included. The buttons' selected state
     * is what validateInput and submitUpdate read. clearAmount is true for user taps, so switching
     * empties the amount, and false when restoring stored values.
     */
    private void setGstOption(int option, boolean clearAmount) {
        if(option == 1){
            gstYesButton.setSelected(true);
            gstNoButton.setSelected(false);
            gstYesButton.setBackgroundColor(getResources().getColor(R.color.lightBlue));
            gstYesButton.setTextColor(getResources().getColor(R.color.white));
            gstNoButton.setBackgroundColor(getResources().getColor(R.color.white));
            gstNoButton.setTextColor(getResources().getColor(R.color.black));
            gstAmountLayout.setVisibility(View.VISIBLE);
            if (clearAmount) {
                gstAmountEditText.setText("");
            }
        } else {
            gstNoButton.setSelected(true);
            gstYesButton.setSelected(false);
            gstYesButton.setBackgroundColor(getResources().getColor(R.color.white));
            gstYesButton.setTextColor(getResources().getColor(R.color.black));
            gstNoButton.setBackgroundColor(getResources().getColor(R.color.lightBlue));
            gstNoButton.setTextColor(getResources().getColor(R.color.white));
            gstAmountLayout.setVisibility(View.GONE);
            if (clearAmount) {
                gstAmountEditText.setText("");
            }
        }
    }

    /**
     * Checks the form in a fixed order and shows one dialog for the first failure; returns true
     * only when every check passes.
     */
    private boolean validateInput() {
        final AlertDialog.Builder infoDialog = new AlertDialog.Builder(this);
        infoDialog
                .setTitle("Missing required information")
                .setIcon(R.drawable.ic_alert_red)
                .setCancelable(false).setPositiveButton("Okay", null);

        // A non-empty benefit label is only set by showBenefit, so after this check
        // selectedBenefit is not null.
        if (benefitTextView.getText().toString().trim().equals("")) {
            String message = "Please choose benefit.";
            infoDialog.setMessage(message).create().show();
            return false;
        }

        if (selectedBenefit.showDetails && diagnosisTextView.getText().toString().trim().equals("")) {
            String message = "Please choose diagnosis.";
            infoDialog.setMessage(message).create().show();
            return false;
        }

        // Compares the displayed label, matching showBenefit's upper-case DENTAL test.
        if (benefitTextView.getText().toString().toUpperCase().equals("DENTAL") && !dentalAgreementCheckBox.isChecked()) {
            String message = "Please check dental agreement.";
            infoDialog.setMessage(message).create().show();
            return false;
        }

        if (providerNameEditText.getText().toString().trim().equals("")) {
            String message = "Please fill in " + providerNameEditText.getHint() + ".";
            infoDialog.setMessage(message).create().show();
            return false;
        }

        if (receiptNoEditText.getText().toString().trim().equals("")) {
            String message = "Please fill in Receipt/Invoice No.";
            infoDialog.setMessage(message).create().show();
            return false;
        }

        if (amountEditText.getText().toString().trim().equals("")) {
            String message = "Please fill in Amount.";
            infoDialog.setMessage(message).create().show();
            return false;
        }

        Calendar today = Calendar.getInstance();
        // Compares against the current time, so any visit later than now is rejected.
        if (visitDateCalendar.getTime().after(today.getTime())) {
            String message = "Date of Visit cannot be greater than today's date.";
            infoDialog.setTitle("Invalid information").setMessage(message).create().show();
            return false;
        }

        // Neither is selected only before loadEclaimDetails has applied a GST option.
        if (!gstYesButton.isSelected() && !gstNoButton.isSelected()){
            String message = "Please select Include GST selection.";
            infoDialog.setMessage(message).create().show();
            return false;
        }

        // With GST included the amounts must satisfy 0 < GST < amount. With an amount of 100.00,
        // GST of 7.00 passes while 0 or 100.00 is rejected.
        if (gstYesButton.isSelected()){
            if (gstAmountEditText.getText().toString().trim().equals("")){
                String message = "Please select amount Include GST.";
                infoDialog.setMessage(message).create().show();
                return false;

            }else if (Float.parseFloat(gstAmountEditText.getText().toString()) <= 0) {
                String message = "GST amount Cannot Less than or Equal to 0.";
                infoDialog.setMessage(message).create().show();
                return false;

            }else if (Float.parseFloat(gstAmountEditText.getText().toString()) >= Float.parseFloat(amountEditText.getText().toString())){
                String message = "It seems you've entered a GST amount equal to or greater than the amount. Please review your input.";
                infoDialog.setMessage(message).create().show();
                return false;

            }
        }

        // At least one receipt is always required. Other documents are also required when the
        // benefit's programTypeCode is in LocationConstants.planCodes.
        if (attachments.size() == 0 || (otherAttachments.size() == 0 && Arrays.asList(LocationConstants.planCodes).contains(selectedBenefit.programTypeCode))) {
            String message = "You have not uploaded any document. Please ensure a clear image of all proper document(s) is uploaded in order for us to assess your claim.";
            infoDialog.setTitle("Oops.. Unable to proceed").setMessage(message).create().show();
            return false;
        }

        return true;
    }

    /**
     * Hides the keyboard, validates, then sends the edited claim. On success the user must confirm
     * the dialog before the "update" result is set and the screen closes.
     */
    private void submitUpdate(View view) {
        FlurryAgent.logEvent("EditEclaimActivity_UpdateAction");

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if (!validateInput()) {
            return;
        }

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setMessage("Updating..");

        HashMap<String,String> request = new HashMap<>();
        request.put("recordId", eclaimDetail.memberRecordId);
        request.put("transactionNo", eclaimDetail.transactionNo);
        request.put("receiptNo", receiptNoEditText.getText().toString().trim());
        request.put("benefitId", selectedBenefit.id);
        // visitDate is sent as the shown dd/MM/yyyy text, unlike dateQuery in loadEclaimDetails,
        // which is yyyyMMdd.
        request.put("visitDate", dateOfTreatmentEditText.getText().toString());
        request.put("diagnosisCode", selectedDiagnosis == null
                ? "" : selectedDiagnosis.code);
        request.put("providerName", providerNameEditText.getText().toString().trim());
        request.put("amount", amountEditText.getText().toString());
        request.put("currency", currencySpinner.getSelectedItem().toString());
        // Remarks typed as the text "null" are sent as empty, matching how they are shown.
        request.put("remarks", remarkEditText.getText().toString().trim().equals("null") ?
                "" : remarkEditText.getText().toString().trim());
        // A blank GST amount is sent as "0"; includeGST carries the Yes or No choice separately.
        request.put("gstAmount", gstAmountEditText.getText().toString().trim().isEmpty() ?
                "0" : gstAmountEditText.getText().toString());
        request.put("includeGST", gstYesButton.isSelected() ? "true" : "false");
        request.put("docByMember", "Y");

        eclaimDetail.updateEclaim(loginSession, request, new ResultCallback() {
            @Override
            public void onStart() {
                progress.show();
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                progress.dismiss();
                if (error != null) {
                    String errorMsg = error.messages.get("Message");
                    if (!loginSession.program.passwordSet) {
                        if (errorMsg.equals("Password incorrect")) {
                            finish();

                            Intent intent = new Intent(EditEclaimActivity.this, SetPasswordActivity.class);
                            startActivity(intent);
                            return;
                        }
                    }

                    // Other errors only show a dialog and leave the form open for another try.
                    ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(errorMsg);
                    if (errorDialog != null) {
                        errorDialog.show(getSupportFragmentManager(), "EditEclaimActivity");
                    }
                } else {
                    new AlertDialog.Builder(EditEclaimActivity.this)
                            .setIcon(R.drawable.ic_success)
                            .setCancelable(false)
                            .setTitle("Successful")
                            .setMessage("eClaim updated successfully. "+"Kindly " +
                                    "note that claim will be processed within 10 working days."
                            )
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("action", "update");
                                    setResult(Activity.RESULT_OK, resultIntent);
                                    finish();
                                }
                            })
                            .show();
                }
            }
        });

    }

    /**
     * Creates image file for gdrive in cache directory
     *
     * @return gdrive image file
     */
    private File createTempImageFile() {
        // The name is "gdrive" followed by the time in yyyyMMdd_HH_mm_ss form. Two copies made in
        // the same second get the same name, so the later one overwrites the earlier.
        final String IMAGE_PREFIX = "gdrive";
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HH_mm_ss").format(new Date());
        String imageFileName = IMAGE_PREFIX + timeStamp;

        return new File(getExternalCacheDir(), imageFileName + ".jpg");
    }

    /**
     * Saves inputStream to temporary image file
     *
     * @param inputStream  saves file to create new temporary image file in cache directory
     * @return the generated file
     * @throws IOException
     */
    private File saveStreamToFile(InputStream inputStream) throws IOException {
        // A null stream returns null without creating a file. Content is copied in 8 KB chunks. A
        // failure on close shows a message, but the file is still returned.
        File imageFile = null;

        if (inputStream != null) {
            byte[] buffer = new byte[8192];

            imageFile = createTempImageFile();

            OutputStream outputStream = new FileOutputStream(imageFile);

            int bytesRead;

            try {
                while ( (bytesRead = inputStream.read(buffer)) != -1 ) {
                    outputStream.write(buffer, 0, bytesRead);
                }

                outputStream.flush();
            } catch (IOException e) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
                throw e;
            }

            try {
                outputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();

                new AlertDialog.Builder(EditEclaimActivity.this)
                        .setMessage("Unable to retrieve image.")
                        .setIcon(R.drawable.ic_alert_red)
                        .setCancelable(false)
                        .setPositiveButton("Okay", null)
                        .create()
                        .show();
            }
        }

        return imageFile;
    }

    /**
     * Copies content from a Uri that has an authority into a cache file and returns its path. A
     * Uri without an authority returns null. Read failures show "Unable to retrieve image." and
     * return null.
     */
    public String getPathFromUri(Uri uri) {
        String authority = uri.getAuthority();
        String path = null;

        if (authority != null) {
            InputStream inputStream = null;
            File imageFile;

            try {
                inputStream = this.getContentResolver().openInputStream(uri);
                imageFile = saveStreamToFile(inputStream);
                path = imageFile.getPath();
            } catch (FileNotFoundException ex) {
                new AlertDialog.Builder(EditEclaimActivity.this)
                        .setMessage("Unable to retrieve image.")
                        .setIcon(R.drawable.ic_alert_red)
                        .setCancelable(false)
                        .setPositiveButton("Okay", null)
                        .create()
                        .show();
            } catch (IOException ex) {
                new AlertDialog.Builder(EditEclaimActivity.this)
                        .setMessage("Unable to retrieve image.")
                        .setIcon(R.drawable.ic_alert_red)
                        .setCancelable(false)
                        .setPositiveButton("Okay", null)
                        .create()
                        .show();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();

                        new AlertDialog.Builder(EditEclaimActivity.this)
                                .setMessage("Unable to retrieve image.")
                                .setIcon(R.drawable.ic_alert_red)
                                .setCancelable(false)
                                .setPositiveButton("Okay", null)
                                .create()
                                .show();
                    }
                }
            }
        }

        return path;
    }

    //This is the method that gets called when the delete button is pressed.
    private void confirmDelete(View v) {
        FlurryAgent.logEvent("EditEclaimActivity_DeleteAction");

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        // Deletion only starts after the user confirms with Yes; No just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Delete")
                .setMessage("Are you sure you want to delete?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteEclaim();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Second step of deletion, run only when the receipt list is not empty. The progressDialog
     * opened by deleteEclaim stays up across both requests, since onStart does nothing here, and
     * is dismissed below.
     */
    private void deleteClaimAttachments() {
        Map<String,String> request = new HashMap<>();
        request.put("programName", loginSession.program.name.toUpperCase());
        request.put("transactionNo", eclaimDetail.transactionNo);
        request.put("recordID", eclaimDetail.memberRecordId);

        eclaimDetail.deleteAttachments(request, new ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(Object object, ErrorInfo error) {
                progressDialog.dismiss();
                if (error != null ) {
                    String errorMsg = error.messages.get("Message");
                    ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(errorMsg);
                    if (errorDialog != null) {
                        errorDialog.show(getSupportFragmentManager(), "EditEclaimActivity");
                    }
                } else {
                    new AlertDialog.Builder(EditEclaimActivity.this)
                            .setIcon(R.drawable.ic_success)
                            .setCancelable(false)
                            .setTitle("Successful")
                            .setMessage("eClaim deleted successfully.")
                            .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("action", "delete");
                                    setResult(Activity.RESULT_OK, resultIntent);
                                    finish();
                                }
                            })
                            .show();
                }
            }
        });
    }

    /**
     * Deletes the claim, then its attachments when any receipts are listed; only the receipt list
     * is checked. A 409 shows the server message and a 401 goes to the set-password screen. Any
     * other error offers a retry that runs this method again with a new dialog.
     */
    private void deleteEclaim() {
        // Kept in a field, not a local, so deleteClaimAttachments can dismiss the same dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Deleting..");

        HashMap<String,String> request = new HashMap<>();
        request.put("recordId", eclaimDetail.memberRecordId);
        request.put("transactionNo", eclaimDetail.transactionNo);

        eclaimDetail.deleteEclaim(loginSession, request, new ResultCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onResult(Object result, ErrorInfo error) {
                if (error != null) {
                    progressDialog.dismiss();
                    switch (error.code) {
                        case 409:
                            ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(error.messages.get("Message"));
                            if (errorDialog != null) {
                                errorDialog.show(getSupportFragmentManager(), "EditEclaimActivity");
                            }
                            break;
                        case 401:
                            finish();

                            Intent intent = new Intent(EditEclaimActivity.this, SetPasswordActivity.class);
                            startActivity(intent);
                            break;
                        default:
                            new AlertDialog.Builder(EditEclaimActivity.this)
                                    .setTitle("Failed")
                                    .setMessage("Unable to delete eClaim. Do you want to retry?")
                                    .setCancelable(false)
                                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            deleteEclaim();
                                        }
                                    })
                                    .setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    })
                                    .create()
                                    .show();
                    }
                } else {
                    // When attachments are deleted next, the dialog stays open until that request
                    // returns; otherwise it is dismissed here.
                    if (attachments.size() > 0) {
                        deleteClaimAttachments();
                    } else {
                        progressDialog.dismiss();
                        new AlertDialog.Builder(EditEclaimActivity.this)
                                .setIcon(R.drawable.ic_success)
                                .setCancelable(false)
                                .setTitle("Successful")
                                .setMessage("eClaim deleted successfully.")
                                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent resultIntent = new Intent();
                                        resultIntent.putExtra("action", "delete");
                                        setResult(Activity.RESULT_OK, resultIntent);
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the diagnosis again on return. selectedDiagnosis is only set in the full form,
        // where diagnosisTextView exists.
        if (selectedDiagnosis != null) {
            showDiagnosis();
        }

        if (pendingGstChoice == 1) {
            if (gstAmountEditText.getText().toString().trim().equals("")){
                setGstOption(2, false);
            }else{
                setGstOption(1, false);
            }
        }
    }

    /**
     * Both grids open the tapped attachment in WebViewActivity, with a URL built from its file
     * name and the claim's member record. PDFs are flagged as such; other files are fitted to the
     * screen with zoom.
     */
    @Override
    public void onItemClick(final AdapterView<?> parent, View view, final int position, final long id) {
        Log.d("EditEclaimActivity", "GridView: onItemClick");
        switch (parent.getId()) {
            case R.id.edit_eclaim_gridView:
            case R.id.edit_eclaim_gridView_Other:
                FlurryAgent.logEvent("EditEclaimActivity_AttachmentAction");

                Attachment attachment = (Attachment) parent.getItemAtPosition(position);

                Intent intent = new Intent(EditEclaimActivity.this, WebViewActivity.class);
                intent.putExtra("title", attachment.originalFileName);
                HashMap<String,String> request = new HashMap<>();
                request.put("filename", attachment.fileName);
                request.put("recordID", eclaimDetail.memberRecordId);

                intent.putExtra("url", eclaimDetail.getAttachmentUrl(request));
                intent.putExtra("allowRefresh", true);

                if (FileTypeUtils.isPdfFile(attachment.originalFileName)) {
                    intent.putExtra("isPdf", true);
                } else {
                    intent.putExtra("fitContent", true);
                    intent.putExtra("allowZoom", true);
                }

                intent.putExtra("auth", AuthUtils.basicAuthHeader("<ATTACHMENT_USER>", "<ATTACHMENT_PASSWORD>"));

                startActivity(intent);
                break;
            default:
                break;
        }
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

    //region Permissions Requested
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        Log.d("EditEclaimActivity", "onRequestPermissionsResult");
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Code 0 comes from checkCameraPermission, whose results follow its array order: index
            // 0 camera, index 1 storage. Both must be granted to open the attach dialog.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("EditEclaimActivity", "Permission Granted");

                    showAttachDialog();
                } else {
                    Log.d("EditEclaimActivity", "Permission Denied");
                    showPermissionDenied();
                }
            }
        }
    }

    /**
     * Below API 33, both missing gives the combined message. From API 33 a missing camera
     * permission is requested again instead of shown. Otherwise the message names whichever
     * permission is missing, camera first.
     */
    private void showPermissionDenied() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EditEclaimActivity.this);
        builder.setCancelable(false).setPositiveButton("Okay", null);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                builder.setMessage(R.string.permission_access_camera_gallery).show();
                return;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 112);
                return;
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            builder.setMessage(R.string.permission_access_camera).show();
        } else if (
            (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        ) {
            builder.setMessage(R.string.permission_access_gallery).show();
            return;
        }
    }
    //endregion

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
