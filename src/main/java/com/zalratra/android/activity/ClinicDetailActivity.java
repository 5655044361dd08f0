/*
 * Displays one clinic as a list with an image header, plus actions to call it, rate it and open it
 * in a map app. The clinic is looked up in the shared ClinicCollection by the mastercode passed in
 * the intent. onCreate builds the header and an adapter with no ratings, then loadClinicDetails
 * fetches the rating summary and swaps in a new adapter carrying it. Pull-to-refresh repeats that
 * fetch with the rating cache turned off. callAction and openMapAction are view click handlers:
 * both look the clinic up again if the field is null, and catch NullPointerException to log and
 * report when it still can't be used. The user's program id decides the header image, whether the
 * map button shows, and the map query format.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.toolbox.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.Clinic;
import com.zalratra.android.model.ClinicCollection;
import com.zalratra.android.model.RatingSummary;
import com.zalratra.android.model.RatingCollection;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.utility.PhoneFormatter;
import com.zalratra.android.utility.RequestManager;

import app.adapter.ClinicDetailAdapter;
import app.ecard.ErrorDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class ClinicDetailActivity extends AppCompatActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	private Clinic clinic;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView listView;
	/**
	 * Kept so the click handlers can look the clinic up again by mastercode if the field is null.
	 */
	private String mastercode;
	private ClinicDetailAdapter adapter;
	private ViewGroup headerView;
	private NetworkImageView clinicImage;
	private TextView hours24Text;
	private RatingSummary clinicRatings;
	/**
	 * Rating state passed to every adapter that is built. It starts empty, so the first adapter
	 * shows no ratings until the fetch returns.
	 */
	private boolean hasRatings = false;
	private int ratingCount = 0;
	private Button viewInMapsButton;

	/**
	 * Requests the rating summary for the clinic's mastercode. The result first clears any
	 * pull-to-refresh spinner, even on error, and an error leaves the current adapter in place. On
	 * success a fresh adapter replaces the old one, and the rating count is taken only when the
	 * average is above zero.
	 */
	private void loadClinicDetails() {
		// Fetch ratings for this clinic by mastercode
		Map<String, String> aParam = new HashMap<String, String>();
		aParam.put("mastercode", this.clinic.getMasterCode());

		RatingCollection.fetchRatings(aParam, new ResultCallback() {

			@Override
			public void onStart() {

			}

			@Override
			public void onResult(Object result, ErrorInfo error) {
				if (swipeRefreshLayout.isRefreshing())
					swipeRefreshLayout.setRefreshing(false);

				if (error != null) {
					return;
				}
				clinicRatings = (RatingSummary) result;
				if (clinicRatings.getAverageRating() > 0) {
					hasRatings = true;
					ratingCount = clinicRatings.getNumberOfRatings();
				}
				adapter = new ClinicDetailAdapter(ClinicDetailActivity.this, clinic, hasRatings, ratingCount, clinicRatings);
				listView.setAdapter(adapter);

			}
		});
	}

	public void callAction(View view) {
		Log.d("ClinicDetailActivity", "callAction");
		try {
			if (clinic == null) {
				clinic = ClinicCollection.getInstance()
						.getClinicsById().get(this.mastercode);
			}

			// remove non-numeric characters from phone number
			String targetPhoneNumberDisplay = clinic.getTelephone().replaceAll(
					"\\D+", "");
			//initialize the phone number for actual dialling
			String targetPhoneNumber = clinic.getTelephone().replaceAll(
					"\\D+", "");
			//region
			int regionCode = -1; //for no region specified
			// The first letter of the mastercode picks the region passed to PhoneFormatter: "S"
			// gives 0, "M" gives 1, and any other prefix keeps -1.
			if (clinic.getMasterCode().startsWith("S")){
				regionCode = 0;
			}else if (clinic.getMasterCode().startsWith("M")) {
				regionCode = 1;
			}
			//retVal will be the region formatted phone number
			String retVal;
			// With a region, digits only are sent to the formatter for display and to toE164 for
			// dialling; for example, "(12) 345-678" becomes "12345678" for both. A null display
			// result falls back to the number as stored.
			if (regionCode != -1) {
				retVal = PhoneFormatter.formatForDisplay(targetPhoneNumberDisplay, regionCode);
				//convert to e164 format for actual dialing
				targetPhoneNumber = PhoneFormatter.toE164(targetPhoneNumber, regionCode);
				if (retVal == null) {
					//default to the original phone number
					retVal = clinic.getTelephone();
				}
			} else {
				//no region: show and dial the phone number as stored
				retVal = clinic.getTelephone();
				targetPhoneNumber = clinic.getTelephone();
			}
			// Copied to a final local so the dialog's click listener can capture it.
			final String target = targetPhoneNumber;
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.ic_info)
					.setCancelable(false)
					.setTitle("Call " + clinic.getName())
					.setMessage(retVal)
					.setPositiveButton("Call",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									FlurryAgent
											.logEvent("ClinicDetailActivity_CallConfirmAction");
									// ACTION_DIAL opens the dialer with the number filled in; the
									// user still places the call there.
									Intent callIntent = new Intent(
											Intent.ACTION_DIAL, Uri
													.parse("tel:"
															+ target));
									startActivity(callIntent);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int id) {
									FlurryAgent
											.logEvent("ClinicDetailActivity_CallCancelAction");
									dialog.cancel();
								}
							}).show();
		} catch (NullPointerException e) {
			// Reached when the clinic can't be found or one of the fields read above is null. No
			// dialog is shown; the failure is only logged and reported to analytics.
			Log.e("ClinicDetailActivity", "Clinic is null");
			FlurryAgent.onError(
					"ClinicDetailActivity_ClinicNullError", e.getMessage(), e);
		}
	}

	   /**
	    * Pull-to-refresh turns the rating cache off on the shared collection so the swipe fetches
	    * fresh ratings; onCreate turns it back on for a new screen's first load.
	    */
	   @Override
	    public void onRefresh() {
	        RatingCollection.getInstance().setUseCache(false);
	        loadClinicDetails();
	    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clinic_detail_activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Get clinic data from clinic repository
		Bundle extras = getIntent().getExtras();
		// Extras are read without a null check, so this screen must be started with a mastercode
		// extra.
		this.mastercode = extras.getString("mastercode");
		this.clinic = ClinicCollection.getInstance()
				.getClinicsById().get(this.mastercode);

		// stop page from loading if clinic does not exist
		if (this.clinic == null) {
			// Returning here leaves the screen without a title, header or adapter, and no ratings
			// are fetched. The click handlers then hit the missing clinic and end in their catch
			// blocks.
			return;
		}
		setTitle(this.clinic.getName());

		// prepare header
		headerView = (ViewGroup) getLayoutInflater().inflate(
				R.layout.layout_clinic_detail_header, listView, false);
		clinicImage = (NetworkImageView) headerView
				.findViewById(R.id.imageView_clinic_detail_image);
		hours24Text = (TextView) headerView
				.findViewById(R.id.textView_clinic_detail_is24hour);
		// show only if clinic is open 24hours
		hours24Text.setVisibility(this.clinic.isOpen24Hours() ? View.VISIBLE
				: View.GONE);
		//show the view in maps button based on the userprogram;
		viewInMapsButton = (Button) findViewById(R.id.viewInMapsButton);
		// Program 14 uses a bundled default image and hides the map button. Programs 19 and 20
		// load the clinic's image but also hide the button. Any other program loads the image and
		// shows the button.
		if (UserAccount.getInstance().program.programId == 14) {
			clinicImage.setDefaultImageResId(R.drawable.mhc_240);
			viewInMapsButton.setVisibility(View.GONE);
		} else if (UserAccount.getInstance().program.programId == 19
				|| UserAccount.getInstance().program.programId == 20) {
			clinicImage.setImageUrl(clinic.getImageUrl(), RequestManager.imageLoader);
			viewInMapsButton.setVisibility(View.GONE);
		}else{
			clinicImage.setImageUrl(clinic.getImageUrl(), RequestManager.imageLoader);
			viewInMapsButton.setVisibility(View.VISIBLE);
		}

		// Set up pull to refresh
		this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		this.swipeRefreshLayout.setOnRefreshListener(this);

		// use adapter
		adapter = new ClinicDetailAdapter(ClinicDetailActivity.this, clinic, hasRatings, ratingCount, clinicRatings);

		// get list view
		this.listView = (ListView) this
				.findViewById(R.id.listView_clinic_detail);
		// The header is added before setAdapter and marked not selectable. It stays in place when
		// loadClinicDetails later replaces the adapter.
		listView.addHeaderView(headerView, null, false);
		listView.setAdapter(adapter);

		// The first load may use cached ratings.
		RatingCollection.getInstance().setUseCache(true);
		loadClinicDetails();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_clinic_locator_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_rate:
			Log.d("ClinicDetailActivity", "action_rate");
			FlurryAgent.logEvent("ClinicDetailActivity_RateAction");

			// Without a clinic, the rate action is consumed but does nothing.
			if (clinic == null) {
				return true;
			}
			Intent i = new Intent(this, ClinicRatingActivity.class);
			i.putExtra("mastercode", clinic.getMasterCode());
			startActivity(i);
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
		FlurryAgent.logEvent("ClinicDetailActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public void openMapAction(View view) {
		Log.d("ClinicDetailActivity", "openMapAction");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("View location using Google Maps")
				.setMessage("Would you like to view the location using Google Maps?")
				.setCancelable(false)
				.setPositiveButton("Okay",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								FlurryAgent
										.logEvent("ClinicDetailActivity_MapConfirmAction");
								String uri = "";
								try {
									if (clinic == null) {
										clinic = ClinicCollection
												.getInstance().getClinicsById()
												.get(mastercode);
									}

									// Program 14 searches by URL-encoded address on the .co.in
									// host. Other programs pass latitude and longitude, as in
									// q=12.5,-3.25.
									if (UserAccount.getInstance().program.programId == 14) {
										uri = "http://maps.google.co.in/maps?q="
												+ Uri.encode(clinic.getAddress());
									} else {
										uri = "http://maps.google.com/maps?q="
												+ clinic.getLatitude() + ","
												+ clinic.getLongitude();
									}

									Intent intent = new Intent(
											android.content.Intent.ACTION_VIEW,
											Uri.parse(uri));
									// Pins the intent to the Maps app component. If that app is
									// absent, startActivity throws ActivityNotFoundException,
									// which the catch below turns into an error dialog asking the
									// user to install it.
									intent.setClassName(
											"com.google.android.apps.maps",
											"com.google.android.maps.MapsActivity");
									try {
										startActivity(intent);
									} catch (ActivityNotFoundException e) {
										ErrorDialogFragment editNameDialog = ErrorDialogFragment
												.newInstance("Map application is not found. Please install and try again.");
										if (editNameDialog != null)
											editNameDialog
													.show(getSupportFragmentManager(),
															"ClinicDetailActivity");
									}
								} catch (NullPointerException e) {
									Log.e("ClinicDetailActivity",
											"Clinic is null");
									FlurryAgent
											.onError(
													"ClinicDetailActivity_ClinicNullError",
													e.getMessage(), e);
								}

							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								FlurryAgent
										.logEvent("ClinicDetailActivity_MapCancelAction");
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
