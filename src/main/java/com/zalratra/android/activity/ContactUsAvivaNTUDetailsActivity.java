/*
 * Shows a three-row contact list (a heading string, an email address and a phone number) and turns
 * taps on the last two rows into actions. onCreate fills items in that fixed order and hands the
 * same list to ContactUsAdapter, so a tapped position maps directly onto a row. The email row
 * opens a mail chooser built by EnquiryEmailHelper, or EmailFormActivity when the user profile is
 * incomplete. The phone row asks for confirmation before opening the dialer. Flurry sessions open
 * in onStart and close in onStop, and each action logs its own event.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.EnquiryEmailHelper;

import app.adapter.ContactUsAdapter;
import app.ecard.ErrorDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class ContactUsAvivaNTUDetailsActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	/**
	 * Backs the list view. It is created empty in the constructor so onCreate can append to it,
	 * and it is read again in onItemClick to log the tapped row.
	 */
	private List<String> items;
	private ContactUsAdapter adapter;

	private String phoneNumber;
	/**
	 * Dialable form of phoneNumber for a tel: URI. The row and the dialog show the display string
	 * instead.
	 */
	private String phoneUri;
	private String emailAddress;

	public ContactUsAvivaNTUDetailsActivity() {
		super();
		items = new ArrayList<String>();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list_view_no_refresh);
		getIntent().getExtras();

		setTitle("Contact Us");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		phoneNumber = "(65) 6000 0005";
		phoneUri = "tel:(+65)60000005";
		emailAddress = "benefits@insurer.example";

		// Row 0 is only a heading, and onItemClick does nothing for position 0.
		items.add("AVIVA_NTU");

		items.add(emailAddress);

		items.add(phoneNumber);

		adapter = new ContactUsAdapter(this,
				R.layout.layout_contact_us_details_row, items);

		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			int position, long id) {

		Log.d("ContactUsDetailActivity", "Position " + items.get(position));

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		Log.d("position", String.valueOf(position));

		// email us
		if (position == 1) {
			UserAccount ua = UserAccount.getInstance();
			// With a complete profile the enquiry mail is prefilled from UserAccount. Otherwise
			// EmailFormActivity receives the account, a purpose tag and the recipient as extras.
			if (ua.isProfileComplete()) {
				FlurryAgent.logEvent("ContactUsDetailActivity_EmailAction");

				try {
					Intent intent = EnquiryEmailHelper
							.createGeneralEnquiryIntent(
									UserAccount.getInstance(), emailAddress);
					// createChooser lets the user pick a mail app each time. If no app can take
					// the intent, ActivityNotFoundException leads to the error dialog below.
					startActivity(Intent.createChooser(intent, "Email with:"));
				} catch (android.content.ActivityNotFoundException ex) {
					ErrorDialogFragment errorDialog = ErrorDialogFragment
							.newInstance("Mail application is not found. Please install and try again.");
					// The error dialog is shown only when newInstance returned an object.
					if (errorDialog != null) {
						errorDialog.show(getSupportFragmentManager(),
								"ContactUsDetailActivity");
					}
				}
			} else {
				FlurryAgent.logEvent("ContactUsDetailActivity_EmailFormAction");

				Intent intent = new Intent(this, EmailFormActivity.class);
				intent.putExtra("account", UserAccount.getInstance());
				intent.putExtra("purpose", "Email Generic");
				intent.putExtra("recipient", emailAddress);
				startActivity(intent);
			}

			// call us
		} else if (position == 2) {
			AlertDialog.Builder callDialog = alertDialogBuilder;
			// The dialog is non-cancelable, so back or an outside tap cannot dismiss it, and only
			// Call or Cancel closes it.
			callDialog
					.setIcon(R.drawable.ic_info)
					.setTitle("Call " + phoneNumber)
					.setMessage(phoneNumber)
					.setCancelable(false)
					.setPositiveButton("Call",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									FlurryAgent
											.logEvent("ContactUsDetailActivity_CallConfirmAction");

									// ACTION_DIAL only fills the number into the dialer, and the
									// user still has to place the call, so no call permission is
									// needed.
									Intent intent = new Intent(
											Intent.ACTION_DIAL, Uri
													.parse(phoneUri));
									try {
										startActivity(intent);
									} catch (android.content.ActivityNotFoundException ex) {
										ErrorDialogFragment errorDialog = ErrorDialogFragment
												.newInstance("Phone call application is not found. Please install and try again.");
										if (errorDialog != null) {
											errorDialog
													.show(getSupportFragmentManager(),
															"ContactUsDetailActivity");
										}
									}
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									FlurryAgent
											.logEvent("ContactUsDetailActivity_CallCancelAction");

									dialog.cancel();

								}
							});

			AlertDialog alertDialog = callDialog.create();
			alertDialog.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow enabled in onCreate finishes this screen.
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each period between start and stop is one
		// analytics session.
		FlurryAgent.onStartSession(this);
		FlurryAgent.logEvent("ContactUsDetailActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
