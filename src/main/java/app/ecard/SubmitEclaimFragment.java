/*
 * Runs a claim entry form. onCreateView binds the views and their adapters to in-memory lists.
 * onViewCreated then loads either the session's family members or a list of company records to
 * pick from first. Picking a company, claimant or treatment date refetches the currency list
 * through reloadRecords. Benefit and diagnosis come back from separate activities through
 * onActivityResult, while camera or gallery images pass through addAttachment into one of two
 * attachment lists chosen by attachingReceipt. On Next, validateForm gates the step, an EClaim is
 * built from the fields and both lists, and VerifyEclaimFragment replaces this fragment on the
 * back stack.
 */
package app.ecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.DiagnosisActivity;
import com.zalratra.android.activity.EclaimBenefitActivity;
import com.zalratra.android.activity.WebViewActivity;
import com.zalratra.android.model.ApiResponseListener;
import com.zalratra.android.model.Attachment;
import com.zalratra.android.model.BooleanCallback;
import com.zalratra.android.model.CodeLabel;
import com.zalratra.android.model.CodeName;
import com.zalratra.android.model.CompaniesCollection;
import com.zalratra.android.model.EClaim;
import com.zalratra.android.model.EclaimOptions;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.FamilyMember;
import com.zalratra.android.model.LocationConstants;
import com.zalratra.android.model.MigrationCompany;
import com.zalratra.android.model.ProgramItem;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.ImageFileUtils;
import com.zalratra.android.utility.ValueComparator;
import com.zalratra.android.view.ExpandableHeightGridView;
import app.adapter.CompanySpinnerAdapter;
import app.adapter.DropdownAdapter;
import app.adapter.EclaimGridAdapter;
import app.adapter.PersonSpinnerAdapter;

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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This one object is the listener for button and text clicks, grid item clicks and spinner
 * selections, and each handler dispatches on the id of the view that fired it.
 */
public class SubmitEclaimFragment extends Fragment
										implements View.OnClickListener, AdapterView.OnItemClickListener
											, AdapterView.OnItemSelectedListener {

	private Spinner companySpinner;
	private Spinner claimantSpinner;
	private Spinner currencySpinner;

    private TextView companyTextView;
	private TextView claimantTextView;
	private TextView benefitTextView;
	private TextView diagnosisTextView;
	private EditText dateOfTreatmentEditText;
	private EditText receiptNoEditText;
    private TextView providerNameTextView;
    private EditText providerNameEditText;
	private EditText amountEditText;
	private EditText remarkEditText;
	private Button attachButton;
	private Button attachOtherButton;
	private Button nextButton;
	private Button gstYesButton;
	private Button gstNoButton;

	private ExpandableHeightGridView attachmentGridView;
	private ExpandableHeightGridView otherAttachmentGridView;

	/**
	 * Hidden unless the session reports several company records; onViewCreated sets its visibility
	 * together with companyTextView and claimantTextView.
	 */
	private LinearLayout companyLayout;

	/**
	 * Visible only when the chosen benefit's name, upper-cased, equals DENTAL; validateForm then
	 * requires the checkbox below it.
	 */
	private LinearLayout dentalAgreementLayout;
	private CheckBox dentalAgreementCheckBox;

	private LinearLayout diagnosisLayout;

    /**
     * Shown only while the GST Yes button is selected; setGstSelection toggles it and onCreateView
     * starts it hidden.
     */
    private LinearLayout gstAmountLayout;
	private EditText gstAmountEditText;

    /**
     * Live length counters for the provider name and remarks fields, filled by the text watchers
     * set up in onCreateView.
     */
    private TextView providerCharCount;
    private TextView remarksCharCount;

	private ProgressDialog progressDialog;
	/**
	 * Set from UserAccount.getInstance() in onCreateView, so onViewCreated and every callback rely
	 * on onCreateView having run first; showNoticeIfRequired treats null as nothing to show.
	 */
	private UserAccount eclaimSession;
	/**
	 * Null until the benefit picker returns RESULT_OK; validateForm only reads it after confirming
	 * the benefit text is non-empty, and that text is only ever set from this object.
	 */
	private ProgramItem selectedBenefit;
	/**
	 * Optional, and may stay null; onNextClicked sends an empty diagnosis code in that case.
	 */
	private CodeName selectedDiagnosis;
	/**
	 * Starts at the current date and time, and the date field is filled from it in onCreateView.
	 */
	private Calendar dateOfVisit = Calendar.getInstance();
	private CompanySpinnerAdapter multipleRecordsAdapter;
	private PersonSpinnerAdapter claimantAdapter;
	private DropdownAdapter currencyAdapter;
	private EclaimGridAdapter attachmentAdapter;
	private EclaimGridAdapter otherAttachmentAdapter;

	/**
	 * These lists are the backing data of the spinner and grid adapters, so they are cleared and
	 * refilled in place and the adapter notified, never replaced with new list objects.
	 */
	private List<Map<String,String>> multipleRecords = new ArrayList<>();
	private List<FamilyMember> claimants = new ArrayList<>();
	private List<CodeLabel> currencies = new ArrayList<>();
	private List<Attachment> attachments = new ArrayList<>();
	private List<Attachment> otherAttachments = new ArrayList<>();

	/**
	 * True after the receipt attach button and false after the other-documents button. It survives
	 * the round trip to the camera or gallery, so addAttachment uses it to pick the target list
	 * and the camera path uses it to pick the file name prefix.
	 */
	private boolean attachingReceipt;
	/**
	 * Set just before the camera is launched and passed as its output location; onPhotoTaken reads
	 * the orientation and the file back from the same URI.
	 */
	private Uri photoUri;
	private boolean cameraAvailable;
	/**
	 * False until the first company-driven family load completes. That first load skips
	 * reloadRecords, and later company changes refresh the currencies too. onCreateView resets it
	 * each time the view is rebuilt.
	 */
	private boolean companyLoaded;

    /**
     * 0 until Next has been pressed once; see onResume.
     */
    private int returnState = 0;

	/**
	 * A public no-argument constructor is needed because the framework re-creates fragments
	 * through it.
	 */
	public SubmitEclaimFragment() {

		super();
		this.attachingReceipt = false;
	}

	/**
	 * Names the file after the current time to the second in the default locale, inside the app's
	 * external cache directory. Two files made within the same second get the same name, and the
	 * later one overwrites the earlier.
	 */
	private File createImageFile()
	{
		java.util.Date d = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
		String timeStamp = sdf.format(d);
		String imageUri = "gdrive" + timeStamp + ".jpg";
		File imageFile = new File((getActivity().getExternalCacheDir()),imageUri);
		return imageFile;
	}

	/**
	 * Copies the stream in 8192-byte chunks into a new cache file and returns it, or returns null
	 * when the stream is null. A read or write failure closes the output and rethrows to the
	 * caller. A failure only on the final close shows a dialog but still returns the file.
	 */
	private File writeStreamToFile(InputStream stream)
			throws IOException {

		File imageFile = null;
		if(stream != null) {
			int read;
			byte[] bytes = new byte[8192];
			imageFile = createImageFile();
			OutputStream fileOutputStream = new FileOutputStream(imageFile);

			try {
				while ((read = stream.read(bytes)) != -1) {
					fileOutputStream.write(bytes, 0, read);
				}

				fileOutputStream.flush();
			} catch (IOException e) {
				try {
					fileOutputStream.close();
				} catch (IOException ignored) {
				}
				throw e;
			}
			try {
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Unable to retrieve image.")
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
	 * Null check needed because showProgress creates the dialog lazily, so it may not exist yet
	 * when a callback or onDestroy calls this.
	 */
	private void dismissProgress() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Asks the server for the options that go with the selected claimant and the treatment date,
	 * then refills the currency spinner. Called after a date change, a claimant change and every
	 * company change after the first.
	 */
	private void reloadRecords() {

		FamilyMember claimant = (FamilyMember) claimantSpinner.getSelectedItem();
		String date = dateOfTreatmentEditText.getText().toString();

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		SimpleDateFormat finalDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

		// The field holds dd/MM/yyyy text and the query wants yyyyMMdd: day, month and year are
		// reordered with no separators. If parsing fails, the raw field text is sent unchanged.
		try {
			date = finalDateFormat.format(dateFormat.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		HashMap<String,String> queryParams = new HashMap<>();
		Log.d("SubmitEclaimFragment", "RecordId: " + claimant.getMemberRecordId());
		Log.d("SubmitEclaimFragment", "dateSelected: " + date);
		queryParams.put("recordId", claimant.getMemberRecordId());
		queryParams.put("dateQuery", date);

		EclaimOptions.fetchEclaimOptions(
										eclaimSession,
										queryParams,
										new ResultCallback() {
											@Override
											public void onStart() {
												SubmitEclaimFragment.this.showProgress();
											}

											@Override
											public void onResult(Object object, ErrorInfo error) {
												dismissProgress();

												// The disabled-submission notice takes priority over
												// the server error, so when it shows, the error
												// dialog is not shown.
												if(error != null) {
													if (showNoticeIfRequired())
														return;

													String message = error.messages.get("Message");
													// On the old flow, this message calls finish() on
													// getActivity() instead of showing an error.
													if(!eclaimSession.program.newFlow && message.equals("Password incorrect")) {
														getActivity().finish();
														return;
													}

													ErrorDialogFragment dialog = ErrorDialogFragment
														.newInstanceWithListener(
																message, new DialogInterface.OnDismissListener() {
																	@Override
																	public void onDismiss(DialogInterface dialogInterface) {
																	}
																}
															);
													if (dialog != null) {
														dialog.show(getActivity().getSupportFragmentManager(), "SubmitEclaimFragment");
													}

													return;
												}

												// Checked again on success; when a notice is shown,
												// the currency list is left as it was.
												if (showNoticeIfRequired())
													return;

												EclaimOptions results = (EclaimOptions) object;
												// Currencies are copied from the static
												// EclaimOptions.claimList. Clearing first keeps
												// repeated reloads from piling up duplicate entries.
												currencies.clear();
												currencies.addAll(EclaimOptions.claimList);
												currencyAdapter.notifyDataSetChanged();
											}
										}
		);
	}

	/**
	 * Handles Next: hides the keyboard, validates, then packs every field and both attachment
	 * lists into an EClaim for the verify step.
	 */
	private void onNextClicked(View v) {

        // log analytics event
        FlurryAgent.logEvent("SubmitEclaimFragment_NextAction");

		((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(v.getWindowToken(), 0);

		if(validateForm()) {

			EClaim eclaim = new EClaim();
			eclaim.memberRecordId = ((FamilyMember)claimantSpinner.getSelectedItem()).getMemberRecordId();
			// The company spinner only has items in the multiple-records case, so with a single
			// record companyName is left unset.
			if (companySpinner.getSelectedItem() != null) {
				@SuppressWarnings("unchecked")
				Map<String, String> item = (Map<String, String>) companySpinner.getSelectedItem();
				eclaim.companyName = item.get("companyName");
			}
			eclaim.name = ((FamilyMember)claimantSpinner.getSelectedItem()).getName();
			eclaim.nric = ((FamilyMember)claimantSpinner.getSelectedItem()).getNric();
			eclaim.benefitId = selectedBenefit.id;
			eclaim.benefitName = benefitTextView.getText().toString();
			eclaim.diagnosisCode = selectedDiagnosis == null ? "" : selectedDiagnosis.code;
			eclaim.diagnosisName = diagnosisTextView.getText().toString();
			// The visit date is parsed from the text field, which stays in step with dateOfVisit
			// because both are written together in onCreateView and in the date picker callback.
			eclaim.visitDate = DateUtils.parse(dateOfTreatmentEditText.getText().toString(), "dd/MM/yyyy");
			eclaim.receiptNo = receiptNoEditText.getText().toString().trim();
            eclaim.providerName = providerNameEditText.getText().toString().trim();
			eclaim.amount = Float.parseFloat(amountEditText.getText().toString());
			eclaim.currency = currencySpinner.getSelectedItem().toString();
			eclaim.remarks = remarkEditText.getText().toString().trim();
            // An empty GST field counts as zero: "" becomes "0" and then 0.0f, which is what a No
            // selection leaves behind.
            eclaim.gstAmount = Float.parseFloat(gstAmountEditText.getText().toString().trim().isEmpty() ? "0" : gstAmountEditText.getText().toString());
            eclaim.includeGst = gstYesButton.isSelected();

			// Receipts go into attachments and other documents into pendingAttachments, each keyed
			// by getKey; two items with the same key keep only the later one.
			for(int i = 0; i < attachments.size(); i++) {
				eclaim.attachments.put(attachments.get(i).getKey(), attachments.get(i));
			}

			for(int i = 0; i < otherAttachments.size(); i++) {
				eclaim.pendingAttachments.put(otherAttachments.get(i).getKey(), otherAttachments.get(i));
			}

            // Tells onResume that the user has moved on to the verify step, so coming back
            // restores the GST buttons from the amount field.
            returnState = 1;

			// replace with addToBackStack lets Back return to this fragment instance. Its fields,
			// lists and dateOfVisit survive, but its view is rebuilt through onCreateView, which
			// is why onResume reapplies the benefit, diagnosis and GST state.
			VerifyEclaimFragment frag = VerifyEclaimFragment.newInstance(eclaim, selectedBenefit);
			FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_container, frag);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	/**
	 * The camera wrote the image to photoUri, so orientation and path are both taken from that URI
	 * rather than from the result intent.
	 */
	private void onPhotoTaken() {

        // log analytics event
        FlurryAgent.logEvent("SubmitEclaimFragment_PhotoTakenAction");

		int orientation = ImageFileUtils.getCameraPhotoOrientation(photoUri, getContext().getContentResolver());
		addAttachment(photoUri, orientation);
	}

	/**
	 * The gallery returns the picked item's URI in the result intent's data, and its orientation
	 * is read from that URI.
	 */
	private void onImageChosen(Intent data) {

        // log analytics event
        FlurryAgent.logEvent("SubmitEclaimFragment_ImageChosenAction");

		Uri uri = data.getData();
		int orientation = ImageFileUtils.getOrientationFromUri(getActivity(), uri);
		addAttachment(uri, orientation);
	}

	/**
	 * Runs only from API 23 (M) on and decides between asking for permissions, explaining them, or
	 * going straight to the attach dialog.
	 */
	private void checkAttachPermissions() {

		// Below API 33, with both camera and storage missing, both are requested with code 0, and
		// onRequestPermissionsResult handles the answer. From API 33 on, storage is never checked here.
		if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {

			requestPermissions(
					new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					0);
			return;
		}
		else if ((ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
				|| ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {

			showPermissionRationale();
			return;
		}

		// Every permission that applies to this API level is granted.
		showAttachDialog();
		return;
	}

	/**
	 * Offers gallery, camera or cancel. The gallery and camera use request codes 4 and 3, matching
	 * the branches in onActivityResult.
	 */
	private void showAttachDialog() {

		CharSequence[] options = new CharSequence[] {
				"Choose From Image Gallery",
				"Take Photo",
				"Cancel"};

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Attach Photo")
				.setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
							case 0:
								// log analytics event
								FlurryAgent.logEvent("SubmitEclaimFragment_ChooseImageAction");

								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								startActivityForResult(intent, 4);
								break;

							case 1:
								// log analytics event
								FlurryAgent.logEvent("SubmitEclaimFragment_TakePhotoAction");

								PackageManager pm = getActivity().getPackageManager();

								cameraAvailable = pm.hasSystemFeature(
										PackageManager.FEATURE_CAMERA);

								if (cameraAvailable) {
									Date d = new Date();
									long dateTaken = d.getTime();
									File file;
									String imageUri;

									// The prefix follows attachingReceipt and the suffix is the
									// time in milliseconds, so each photo gets a distinct name in
									// the shared Pictures directory.
									if(attachingReceipt) {
										imageUri = "eclaim_inv_receipt_" + String.valueOf(dateTaken) + ".jpg";
									} else {
										imageUri = "eclaim_support_doc_" + String.valueOf(dateTaken) + ".jpg";
									}

									file = new File(
											Environment.getExternalStoragePublicDirectory(
													Environment.DIRECTORY_PICTURES), imageUri);
									// from N on, the camera gets a content URI from the FileProvider
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
                                        photoUri = Uri.fromFile(file);
                                    } else {
                                        // From API 24 (N) on, the camera must get a content URI
                                        // from the FileProvider with this authority instead of a
                                        // raw file URI.
                                        photoUri = FileProvider.getUriForFile(getActivity(),"com.zalratra.android.provider",file);
                                    }

									Intent intentCamera = new Intent("android.media.action.IMAGE_CAPTURE");
									intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                                    PackageManager packageManager = getActivity().getPackageManager();

                                    // When no app can handle the capture intent, nothing is
                                    // launched and no message is shown.
                                    if (intentCamera.resolveActivity(packageManager) != null) {
                                        startActivityForResult(intentCamera, 3);
                                    }
								} else {

									// Reuses the outer builder to tell the user that the device
									// reports no camera feature.
									builder.setIcon(R.drawable.ic_alert_red)
											.setCancelable(false)
											.setTitle("No Camera")
											.setMessage("Device has no camera.")
											.setPositiveButton("OK", null).show();
								}
								break;

							case 2:
								// log analytics event
								FlurryAgent.logEvent("SubmitEclaimFragment_CancelAttachAction");

								dialog.dismiss();
								break;
						}
					}
				});
		builder.create().show();
	}

	/**
	 * Turns a picked or captured URI into an Attachment and appends it to the list chosen by
	 * attachingReceipt. The MIME type stays empty if the resolver lookup throws. When
	 * ImageFileUtils cannot map the URI to a path, the content is copied into a cache file through
	 * resolveFilePath. If that also yields null or an empty path, the image is dropped with no
	 * message.
	 */
	private void addAttachment(Uri uri, int orientation) {

		String type = "";

		try {
			type = getActivity()
						.getContentResolver()
						.getType(uri);
		} catch (Exception e) {
		}

		String localPath = ImageFileUtils.getPathFromUri(getActivity(), uri);

		Log.d("SubmitEclaimFragment", "path: " + localPath);

		if (localPath == null) {

			localPath = resolveFilePath(uri);

            if(localPath == null || localPath.equals("")) {

            	return;
			}
		}

		Attachment attachment = new Attachment();
		attachment.setPath(localPath);
		// The original file name is whatever follows the last '/', e.g. "/x/y/a.jpg" gives "a.jpg".
		attachment.setFileName(localPath);
		attachment.setOriginalFileName(localPath.substring(localPath.lastIndexOf("/") + 1));
		attachment.setUrl("file://" + localPath);
		attachment.setOrientation(orientation);
		attachment.setMimeType(type);

		if (this.attachingReceipt) {
			attachments.add(attachment);
			attachmentAdapter.notifyDataSetChanged();
		} else {
			otherAttachments.add(attachment);
			otherAttachmentAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Requires selectedDiagnosis to be non-null; both callers check for that first.
	 */
	private void updateDiagnosisText() {

		diagnosisTextView.setText(selectedDiagnosis.name);
	}

	/**
	 * Applies the chosen benefit to the form. It shows the diagnosis row only when the benefit
	 * requires one, shows the dental agreement row only for a benefit named DENTAL in any letter
	 * case, and falls back to the label Provider Name when the benefit has no providerLabel.
	 */
	private void updateBenefitView() {

		benefitTextView.setText(selectedBenefit.name);

		if (selectedBenefit.diagnosisRequired) {
			diagnosisLayout.setVisibility(View.VISIBLE);
		} else {
			diagnosisLayout.setVisibility(View.GONE);
		}

		if(selectedBenefit.name.toUpperCase().equals("DENTAL")) {
			dentalAgreementLayout.setVisibility(View.VISIBLE);
		} else {
			dentalAgreementLayout.setVisibility(View.GONE);
		}

		if(selectedBenefit.providerLabel == null) {

			providerNameTextView.setText("Provider Name");
			providerNameEditText.setHint("Provider Name");
		} else {

			providerNameTextView.setText(selectedBenefit.providerLabel);
			providerNameEditText.setHint(selectedBenefit.providerLabel);
		}
	}

    /**
     * A value of 1 selects Yes and any other value selects No; callers pass 2 for No. The selected
     * flags feed validateForm and EClaim.includeGst, and the colors are only visual. Clicks pass
     * true to clear the amount, while onResume passes false to keep what was typed.
     */
    private void setGstSelection(int selected, boolean gstAmountTextReset) {

		if(selected == 1) {

            gstYesButton.setSelected(true);
            gstNoButton.setSelected(false);
			gstYesButton.setBackgroundColor(getContext().getResources().getColor(R.color.lightBlue));
			gstYesButton.setTextColor(getContext().getResources().getColor(R.color.white));
            gstNoButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            gstNoButton.setTextColor(getContext().getResources().getColor(R.color.black));
            gstAmountLayout.setVisibility(View.VISIBLE);

			if(gstAmountTextReset) {
				gstAmountEditText.setText("");
			}
		} else {

            gstNoButton.setSelected(true);
            gstYesButton.setSelected(false);
			gstYesButton.setBackgroundColor(getContext().getResources().getColor(R.color.white));
			gstYesButton.setTextColor(getContext().getResources().getColor(R.color.black));
			gstNoButton.setBackgroundColor(getContext().getResources().getColor(R.color.lightBlue));
			gstNoButton.setTextColor(getContext().getResources().getColor(R.color.white));
            gstAmountLayout.setVisibility(View.GONE);

			if(gstAmountTextReset) {
				gstAmountEditText.setText("");
			}
		}
	}

	/**
	 * Below API 33 it explains missing camera and storage together, or each one alone. From API 33
	 * on, a missing camera permission is requested again with code 0, and the answer arrives in
	 * onRequestPermissionsResult. Nothing is shown when everything is granted.
	 */
	private void showPermissionRationale() {

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
		alertBuilder.setCancelable(false)
				.setPositiveButton("Okay", null);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {

				alertBuilder.setMessage(R.string.permission_access_camera_gallery).show();
				return;
			}
		} else {
			if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {

				requestPermissions(
						new String[]{android.Manifest.permission.CAMERA},
						0);
				return;
			}
		}

		if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED) {

			alertBuilder.setMessage(R.string.permission_access_camera).show();
			return;

		} else if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED
				&& Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			alertBuilder.setMessage(R.string.permission_access_gallery).show();
		}
	}

	/**
	 * The dialog is created once, cannot be dismissed by touching outside, and is reused by every
	 * later request.
	 */
	private void showProgress() {
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("Loading..");
		}
		progressDialog.show();
	}

	/**
	 * The result is a map of family members; its values are sorted with ValueComparator and the
	 * first claimant is selected.
	 */
	private void updateClaimants(Object result) {
		claimants.clear();

		@SuppressWarnings("unchecked")
		Map<String, FamilyMember> familyData = (Map<String, FamilyMember>) result;
		claimants.addAll(familyData.values());
		Collections.sort(claimants, new ValueComparator());
		claimantAdapter.notifyDataSetChanged();
		claimantSpinner.setSelection(0);
	}

	/**
	 * Returns true and disables Next when a company in CompaniesCollection matches the session's
	 * program and has submission turned off. Next is re-enabled first, so a session that no longer
	 * matches gets the button back. Only the first matching company shows its notice.
	 */
	private boolean showNoticeIfRequired() {

		if (eclaimSession == null) {
			return false;
		}

		nextButton.setEnabled(true);

		for (final MigrationCompany company : CompaniesCollection.getInstance().getCompanies()) {
			if (eclaimSession.program != null
					&& eclaimSession.program.programId == company.getProgramId()
					&& company.isDisabledSubmitEclaim()) {
				// principal members match on company code, dependants on the benefit's code
				if (eclaimSession.dependant
						|| !company.getCompanyCode().equalsIgnoreCase(eclaimSession.companyCode)) {
					// A principal reaches here only when the company code differs, and always
					// skips. A dependant skips unless its benefit exists and carries exactly the
					// same company code.
					if (!eclaimSession.dependant
							|| eclaimSession.benefit == null
							|| !company.getCompanyCode().equals(eclaimSession.benefit.getCompanyCode())) {
						continue;
					}
				}
				Log.d("SubmitEclaimFragment", company.toString());
				nextButton.setEnabled(false);
				// If building or showing the dialog throws, the exception is only printed, and the
				// method still returns true with Next disabled.
				try {
					AlertDialog.Builder eclaimAlert = new AlertDialog.Builder(getActivity());
					eclaimAlert
							.setTitle("Notice")
							.setMessage(company.getDisabledSubmitEclaimMsg())
							.setCancelable(false)
							.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).create();
					// The extra button opens the company's store link with ACTION_VIEW.
					if (company.isDisabledSubmitEclaimDownload()) {
						eclaimAlert
								.setPositiveButton("Download App", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String url = company.getPlaystore();
										Intent i = new Intent(Intent.ACTION_VIEW);
										i.setData(Uri.parse(url));
										startActivity(i);
									}
								});
					}
					eclaimAlert.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The analytics session opened here is closed in onStop, so the two calls stay paired with the
	 * fragment's visible lifetime.
	 */
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getActivity());
		FlurryAgent.logEvent("SubmitEclaimFragment");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getActivity());
	}

	/**
	 * Loads the family for the session. With several company records, the company picker is shown
	 * and the claimants load later through the company spinner's selection. With one record, the
	 * company controls are hidden and claimants are filled directly. On error, dismissing the
	 * dialog finishes the activity.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		eclaimSession.getFamily(null, new BooleanCallback() {
			@Override
			public void onStart() {
				showProgress();
			}

			@Override
			public void onResult(Object resultObject, boolean multiRecords, ErrorInfo error) {
				if (!multiRecords) {
					dismissProgress();
				}

				if (error != null) {
					ErrorDialogFragment dialog =
							ErrorDialogFragment.newInstanceWithListener(
									error.messages.get("Message"),
									new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialogInterface) {
											getActivity().finish();
										}
									}
							);
					// The callback can arrive after the fragment has left its activity, so the
					// dialog is only shown while one is attached.
					if (dialog != null && getActivity() != null) {
						dialog.show(getActivity().getSupportFragmentManager(), "SubmitEclaimFragment");
					}
					return;
				}

				if (multiRecords) {
					dismissProgress();
					companyTextView.setVisibility(View.VISIBLE);
					companyLayout.setVisibility(View.VISIBLE);
					claimantTextView.setVisibility(View.VISIBLE);
					@SuppressWarnings("unchecked")
					List<Map<String, String>> items = (List<Map<String, String>>) resultObject;
					Log.d("SubmitEclaimFragment", "Multiple Records: " + items.size());
					multipleRecords.clear();
					multipleRecords.addAll(items);
					multipleRecordsAdapter.notifyDataSetChanged();

				} else {
					companyTextView.setVisibility(View.GONE);
					companyLayout.setVisibility(View.GONE);
					claimantTextView.setVisibility(View.GONE);
					updateClaimants(resultObject);
				}
			}
		});
	}

	/**
	 * Copies the content behind a URI into a cache file and returns its path. URIs with no
	 * authority are not copied and give null. Any open, read or close failure shows an "Unable to
	 * retrieve image." dialog, and failures before the copy finishes leave the result null.
	 */
	public String resolveFilePath(Uri uri) {

		String imagePath = null;
		String scheme = uri.getAuthority();

		if(scheme != null) {
			InputStream inputStream = null;

			try {
				inputStream = getActivity().getContentResolver().openInputStream(uri);
				imagePath = writeStreamToFile(inputStream).getPath();

			} catch (FileNotFoundException e) {
				new AlertDialog.Builder(getActivity()).setMessage("Unable to retrieve image.")
						.setIcon(R.drawable.ic_alert_red)
						.setCancelable(false)
						.setPositiveButton("Okay", null)
						.create()
						.show();
			} catch (IOException e) {
				new AlertDialog.Builder(getActivity()).setMessage("Unable to retrieve image.")
						.setIcon(R.drawable.ic_alert_red)
						.setCancelable(false)
						.setPositiveButton("Okay", null)
						.create()
						.show();
			} finally {

				try {
					if (inputStream != null) {
						inputStream.close();
					}

				} catch (IOException e) {
					e.printStackTrace();
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("Unable to retrieve image.")
							.setIcon(R.drawable.ic_alert_red)
							.setCancelable(false)
							.setPositiveButton("Okay", null)
							.create()
							.show();
				}
			}
		}

		return imagePath;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 1 to 4 match the startActivityForResult calls for benefit, diagnosis, camera and gallery. A
		// non-OK result leaves everything unchanged.
		if(requestCode == 1) { //Benefit//
			if(resultCode == Activity.RESULT_OK) {
                // log analytics event
                FlurryAgent.logEvent("SubmitEclaimFragment_BenefitSelectedAction");
				// Only the benefit is replaced; an earlier diagnosis stays selected even if the
				// new benefit does not need one.
				this.selectedBenefit = (ProgramItem) data.getSerializableExtra("eclaimBenefitOption");
				updateBenefitView();
			}
		} else if(requestCode == 2) { //Diagnosis//
			if(resultCode == Activity.RESULT_OK) {
                // log analytics event
                FlurryAgent.logEvent("SubmitEclaimFragment_DiagnosisSelectedAction");
				this.selectedDiagnosis = (CodeName) data.getSerializableExtra("diagnosis");
				Log.d("SubmitEclaimFragment", "onActivityResult-diagnosis: " + this.selectedDiagnosis.name);
				updateDiagnosisText();
			}
		} else if(requestCode == 3) { //Take Photo//
			if(resultCode == Activity.RESULT_OK) {
				onPhotoTaken();
			}
		} else if(requestCode == 4) { //Choose Photo//
			if(resultCode == Activity.RESULT_OK) {
				onImageChosen(data);
			}
		}
	}

	/**
	 * Runs on first display and again whenever the fragment returns from the back stack. It
	 * rebinds every view and adapter to the surviving lists and refills the date field from
	 * dateOfVisit, so a chosen date is kept.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								Bundle savedInstanceState) {
		
		getActivity().setTitle("Submit eClaim");
		View view = inflater.inflate(R.layout.fragment_submit_eclaim, container, false);
        companyTextView = (TextView) view.findViewById(R.id.companyTextView);
        companySpinner = (Spinner) view.findViewById(R.id.spCompany);
		claimantTextView = (TextView) view.findViewById(R.id.claimantTextView);
		claimantSpinner = (Spinner) view.findViewById(R.id.spClaimant);
		currencySpinner = (Spinner) view.findViewById(R.id.spCurrency);
		benefitTextView = (TextView) view.findViewById(R.id.tvBenefit);
		diagnosisTextView = (TextView) view.findViewById(R.id.tvDiagnosis);
		dateOfTreatmentEditText = (EditText) view.findViewById(R.id.etDateOfTreatment);
		receiptNoEditText = (EditText) view.findViewById(R.id.etReceiptNo);
        providerNameTextView = (TextView) view.findViewById(R.id.providerNameTextView);
        providerNameEditText = (EditText) view.findViewById(R.id.etProviderName);
		amountEditText = (EditText) view.findViewById(R.id.etAmount);
        gstAmountEditText = (EditText) view.findViewById(R.id.etGstAmount);
		remarkEditText = (EditText) view.findViewById(R.id.etRemark);
		attachButton = (Button) view.findViewById(R.id.btAttach);
		attachOtherButton = (Button) view.findViewById(R.id.btAttachOther);
		nextButton = (Button) view.findViewById(R.id.btNext);
		gstYesButton = (Button) view.findViewById(R.id.btn_gst_yes);
		gstNoButton = (Button) view.findViewById(R.id.btn_gst_no);
		attachmentGridView = (ExpandableHeightGridView) view.findViewById(R.id.attachmentGridView);
		otherAttachmentGridView = (ExpandableHeightGridView) view.findViewById(R.id.attachmentGridViewOther);
        companyLayout = (LinearLayout) view.findViewById(R.id.companyLL);
		dentalAgreementLayout = (LinearLayout) view.findViewById(R.id.dental_agreement_LL);
		dentalAgreementCheckBox = (CheckBox) view.findViewById(R.id.checkBox_dental_agreement);
		diagnosisLayout = (LinearLayout) view.findViewById(R.id.diagnosisLinearLayout);
        gstAmountLayout =(LinearLayout) view.findViewById(R.id.gstAmountLayout);
        providerCharCount = (TextView) view.findViewById(R.id.textViewProviderCharLimit);
        remarksCharCount = (TextView) view.findViewById(R.id.textViewRemarksCharLimit);

        dateOfTreatmentEditText.setOnClickListener(this);
		attachButton.setOnClickListener(this);
		attachOtherButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
        gstYesButton.setOnClickListener(this);
        gstNoButton.setOnClickListener(this);
        // Neither GST button starts selected, so validateForm forces an explicit Yes or No before
        // Next passes.
        gstAmountLayout.setVisibility(View.GONE);

		eclaimSession = UserAccount.getInstance();
		dateOfTreatmentEditText.setText(DateUtils.formatDate(dateOfVisit.getTime(), "dd/MM/yyyy"));

		multipleRecordsAdapter = new CompanySpinnerAdapter(
								getActivity(),
								R.layout.layout_multiple_records_spinner2,
								multipleRecords);
		companySpinner.setAdapter(multipleRecordsAdapter);
        companySpinner.setOnItemSelectedListener(this);

		claimantAdapter = new PersonSpinnerAdapter(
								getActivity(),
								R.layout.layout_claimant_spinner2,
								claimants) {
								@Override
								public View getDropDownView(int position, View convertView,
			                	      	                    ViewGroup parent) {
										View view = super.getDropDownView(position, convertView, parent);
										// Turns 8 dp into pixels, rounded to the nearest whole
										// pixel: at density 2.0, 8 * 2.0 + 0.5 = 16.5, which
										// truncates to 16; at density 1.5 it gives 12.
										int padding = (int)(getResources().getDisplayMetrics().density * 8 + 0.5f);
										view.setPadding(padding, padding, padding, padding);
										return view;
									}

								@Override
								public View getView(int position, View convertView, ViewGroup parent) {
									View view = super.getView(position, convertView, parent);
									int padding = (int)(getResources().getDisplayMetrics().density * 8 + 0.5f);
									view.setPadding(padding, padding, padding, padding);
									return view;
								}
		};

		claimantSpinner.setAdapter(claimantAdapter);
		claimantSpinner.setOnItemSelectedListener(this);
		
		benefitTextView.setOnClickListener(this);
		diagnosisTextView.setOnClickListener(this);

		currencyAdapter = new DropdownAdapter(getActivity(), android.R.layout.simple_spinner_item, currencies);
		currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		currencySpinner.setAdapter(currencyAdapter);
		currencySpinner.setOnItemSelectedListener(this);

		// Each grid gets a fresh EClaim and a listener that ignores results, shows three columns,
		// and is expanded so it grows to fit all items instead of scrolling.
		attachmentAdapter = new EclaimGridAdapter(
									attachments,
									getActivity(),
									new EClaim(),
									true,
									new ApiResponseListener() {
										@Override
										public void onRequestStarted() {
											
										}

										@Override
										public void onRequestResult(Object resultObject,
												ErrorInfo error) {
										
										}
									});
		attachmentGridView.setAdapter(attachmentAdapter);
		attachmentGridView.setNumColumns(3);
		attachmentGridView.setExpanded(true);
		attachmentGridView.setOnItemClickListener(this);

		otherAttachmentAdapter = new EclaimGridAdapter(
										otherAttachments,
										getActivity(),
										new EClaim(),
										true,
										new ApiResponseListener() {
											@Override
											public void onRequestStarted() {
											
											}

											@Override
											public void onRequestResult(Object resultObject,
													ErrorInfo error) {
											
											}
										});
		otherAttachmentGridView.setAdapter(otherAttachmentAdapter);
		otherAttachmentGridView.setNumColumns(3);
		otherAttachmentGridView.setExpanded(true);
		otherAttachmentGridView.setOnItemClickListener(this);

        // The first company selection after the view is built only loads claimants; see
        // onItemSelected.
        companyLoaded = false;

        providerNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

               // Shows the current length against 100, e.g. 42 characters display as 42/100; the
               // counter only displays the count.
               String count_s = String.valueOf(s.length()) + "/" + "100";

               providerCharCount.setText(count_s);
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

                // Same counter for remarks against 256, e.g. 7 characters show 7/256.
                String count_s = String.valueOf(s.length()) + "/" + "256";

                remarksCharCount.setText(count_s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

		return view;
	}

	/**
	 * Dismisses any progress dialog still showing so it does not outlive the fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		dismissProgress();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btNext:
                onNextClicked(view);
				break;

			case R.id.btAttach:
			case R.id.btAttachOther:
				// Set before any permission prompt so that, after a permission round trip and the
				// camera or gallery, addAttachment still puts the image in the list for the button
				// pressed.
				this.attachingReceipt = view.getId() == R.id.btAttach;
                // log analytics event
                FlurryAgent.logEvent("SubmitEclaimFragment_AttachPhotoAction");
				// Runtime permissions only exist from API 23 (M), so older devices go straight to
				// the attach dialog.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					checkAttachPermissions();
				} else {
					showAttachDialog();
				}
				break;

			case R.id.tvDiagnosis:
                // log analytics event
                FlurryAgent.logEvent("SubmitEclaimFragment_DiagnosisAction");
				Intent diagnosisActivityIntent = new Intent(getActivity(), DiagnosisActivity.class);
				// Passes the current selection, possibly null, under the key "selected"; the
				// answer comes back with request code 2.
				diagnosisActivityIntent.putExtra("selected", this.selectedDiagnosis);
				startActivityForResult(diagnosisActivityIntent, 2);
                break;

			case R.id.tvBenefit:
                // log analytics event
                FlurryAgent.logEvent("SubmitEclaimFragment_BenefitAction");
				Intent intent = new Intent(getActivity(), EclaimBenefitActivity.class);
				intent.putExtra("selected", this.selectedBenefit);
				startActivityForResult(intent, 1);
				break;

			case R.id.etDateOfTreatment:
                // log analytics event
                FlurryAgent.logEvent("SubmitEclaimFragment_DateOfVisitAction");
				// The picker is seeded from dateOfVisit; Calendar and DatePicker both count months
				// from 0, so the month passes through unchanged.
				DatePickerDialog dp = new DatePickerDialog(
									getActivity(),
									new DatePickerDialog.OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker datePicker, int year, int month,
											int day) {

                                        // log analytics event
                                        FlurryAgent.logEvent("SubmitEclaimFragment_SetDateOfVisitAction");
										// Only year, month and day change, so the time of day
										// stays the one captured when the fragment was created.
										// Picking today therefore stays earlier than now and
										// passes validateForm's future-date check, while picking
										// tomorrow fails it.
										dateOfVisit.set(year, month, day);
										dateOfTreatmentEditText
												.setText(DateUtils.formatDate(dateOfVisit.getTime(),
														"dd/MM/yyyy"));
										reloadRecords();
									}
								},
			                	dateOfVisit.get(Calendar.YEAR),
			                	dateOfVisit.get(Calendar.MONTH),
			                	dateOfVisit.get(Calendar.DAY_OF_MONTH));

				dp.show();
				break;

			case R.id.btn_gst_yes:
				setGstSelection(1, true);
				break;

			case R.id.btn_gst_no:
				setGstSelection(2, true);
				break;
			}
	}

	/**
	 * Both grids share this handler and open the tapped attachment's URL in WebViewActivity with
	 * zoom and fit-to-content enabled.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		switch(parent.getId()) {
			case R.id.attachmentGridView:
			case R.id.attachmentGridViewOther:
                // log analytics event
                FlurryAgent.logEvent("SubmitEclaimFragment_AttachmentAction");
				Attachment attachment = (Attachment) parent.getItemAtPosition(position);
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("title", attachment.title);
				intent.putExtra("url", attachment.url);
				intent.putExtra("allowRefresh", true);
				intent.putExtra("fitContent", true);
				intent.putExtra("allowZoom", true);
				startActivity(intent);
				break;
		}
	}

	/**
	 * The currency spinner also reports here but has no case, so currency changes trigger nothing.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		switch (parent.getId()) {
			case R.id.spCompany:
				// log analytics event
				FlurryAgent.logEvent("SubmitEclaimFragment_ChangeCompanyAction");
				Map<String, String> company = (Map<String, String>) parent.getItemAtPosition(
																						position);
				// The chosen record is stored on the session before the fetch, so
				// getFamilyWithRecordId and later calls see the new company.
				eclaimSession.selectedRecord = company;
				eclaimSession.getFamilyWithRecordId(null, new ResultCallback() {
					@Override
					public void onStart() {
						SubmitEclaimFragment.this.showProgress();
					}

					@Override
					public void onResult(Object object, ErrorInfo error) {
						dismissProgress();
						if (error != null) {

							ErrorDialogFragment dialog = ErrorDialogFragment.newInstanceWithListener(error.messages.get("Message"),
                                            new DialogInterface.OnDismissListener() {

												@Override
												public void onDismiss(DialogInterface dialogInterface) {
													getActivity().finish();
												}
											}
                                    );
							if (dialog != null) {
								dialog.show(getActivity().getSupportFragmentManager(), "SubmitEclaimFragment");
							}
	
											return;
						}
						// The claimant list is refilled on every company change; currencies are
						// reloaded only from the second change onward, once companyLoaded is true.
						updateClaimants(object);
						if (companyLoaded) {
							reloadRecords();
						}
						companyLoaded = true;
					}
				});
				break;
			case R.id.spClaimant:
				// log analytics event
				FlurryAgent.logEvent("SubmitEclaimFragment_ChangeClaimantAction");
				reloadRecords();
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	
	}
	
	/**
	 * Handles request code 0 from checkAttachPermissions and showPermissionRationale. A single
	 * result such as [granted] from the camera-only request passes, as does [granted, granted];
	 * [granted, denied] and an empty, cancelled result take the denied path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {

		Log.d("SubmitEclaimFragment", "onRequestPermissionsResult");

		if (requestCode == 0) {
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					&& (grantResults.length < 2 || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
				Log.d("SubmitEclaimFragment", "Permission Granted");
				showAttachDialog();
			} else {
				Log.d("SubmitEclaimFragment", "Permission Denied");
				// From API 33 the rationale asks again, so a denial there is only told.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					// This branch shows the camera message once and stops there, without calling
					// showPermissionRationale.
					new AlertDialog.Builder(getActivity()).setCancelable(false).setPositiveButton("Okay", null)
							.setMessage(R.string.permission_access_camera).show();
					return;
				}
				showPermissionRationale();
			}
		}
	}

	/**
	 * Reapplies state lost when the view was rebuilt: the benefit layout, the diagnosis text and,
	 * once Next has been pressed, the GST choice.
	 */
	@Override
	public void onResume(){
		super.onResume();

		if(this.selectedBenefit != null) {
			updateBenefitView();
		}

        if(returnState == 1){

            // After coming back from the verify step, an empty GST amount restores No and any text
            // restores Yes, without clearing the field.
            if(gstAmountEditText.getText().toString().trim().equals("")){

                setGstSelection(2, false);
            } else {

                setGstSelection(1, false);
            }
        }

		if(this.selectedDiagnosis != null) {
			updateDiagnosisText();
		}
	}

	/**
	 * Checks the form in a fixed order and stops at the first failure, showing one dialog for it.
	 * All checks share one builder, and the later checks replace its title.
	 */
	private boolean validateForm() {

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Missing required information")
				.setIcon(R.drawable.ic_alert_red)
				.setCancelable(false)
				.setPositiveButton("Okay", null);

		if(this.benefitTextView.getText().toString().trim().equals("")) {
			builder.setMessage("Please choose benefit.").create().show();
			return false;
		}

		// selectedBenefit is non-null here because the benefit text checked above is only ever set
		// from it.
		if (this.selectedBenefit.diagnosisRequired) {

			if(this.diagnosisTextView.getText().toString().trim().equals("")) {
				builder.setMessage("Please choose diagnosis.").create().show();
				return false;
			}
		}

		if(this.benefitTextView.getText().toString().toUpperCase().equals("DENTAL")){

			if(!dentalAgreementCheckBox.isChecked()){
				builder.setMessage("Please check dental agreement.").create().show();
				return false;
			}
		}

		if (this.providerNameEditText.getText().toString().trim().equals("")) {
			// The hint holds the benefit's provider label, so the message names the field as the
			// user sees it.
			builder.setMessage("Please fill in " + providerNameEditText.getHint() + ".").create().show();
			return false;
		}

        if (this.receiptNoEditText.getText().toString().trim().equals("")) {
            builder.setMessage("Please fill in Receipt/Invoice No.").create().show();
            return false;
        }

		if (this.amountEditText.getText().toString().trim().equals("")) {
			builder.setMessage("Please fill in Amount.").create().show();
			return false;
		}

		if (this.currencySpinner.getSelectedItem() == null) {
			builder.setMessage("Please choose currency.").create().show();
			return false;
		}

        if(!gstYesButton.isSelected() && !gstNoButton.isSelected()){

            builder.setMessage("Please select Include GST selection.").create().show();
            return false;
        } else {

            if(gstYesButton.isSelected()) {

                if (this.gstAmountEditText.getText().toString().trim().equals("")) {
                    builder.setMessage("Please select amount Include GST.").create().show();
                    return false;
                }

				// Requires the GST amount to be above 0 and below the claim amount: with amount
				// 100, a GST of 7 passes, while 0 or 100 is rejected.
				if(Float.parseFloat(this.gstAmountEditText.getText().toString()) <= 0) {

					builder.setMessage("GST amount Cannot Less than or Equal to 0.").create().show();
					return false;
				}

				if(Float.parseFloat(this.gstAmountEditText.getText().toString()) >= Float.parseFloat(this.amountEditText.getText().toString())) {

					builder.setMessage("It seems you've entered a GST amount equal to or greater than the amount. " +
							"Please review your input.").create().show();
					return false;
				}
            }
        }

		// Rejects a visit date later than now.
		if (dateOfVisit.getTime().after(Calendar.getInstance().getTime())){
			builder.setTitle("Invalid information")
					.setMessage("Date of Visit cannot be greater than today's date.")
					.create().show();
			return false;
		}

		// At least one receipt attachment is always required.
		if (this.attachments.size() == 0) {
			builder.setTitle("Oops.. Unable to proceed")
					.setMessage("You have not uploaded any document. Please ensure a clear image of all proper document(s) is uploaded in order for us to assess your claim.")
					.create().show();
			return false;
		}

		// Other documents are required only when the benefit's code appears in
		// LocationConstants.planCodes.
		if (this.otherAttachments.size() == 0 && Arrays.asList(LocationConstants.planCodes).contains(selectedBenefit.code)) {
			builder.setTitle("Oops.. Unable to proceed")
					.setMessage("You have not uploaded any document. Please ensure a clear image of all proper document(s) is uploaded in order for us to assess your claim.")
					.create().show();
			return false;
		}

        return true;
	}
}
