/*
 * Shows contact details for one of two companies, chosen by the "company" extra, and turns taps on
 * rows into email, map, phone, web and Facebook actions. onCreate compares that extra with one
 * exact company string: a match gets one set of details plus a phone row, and anything else gets
 * the other set without it. Because the two lists differ in length, onItemClick first maps the
 * tapped position onto a fixed row number: 1 is email, 3 the address, 4 the phone, 6 the website
 * and 7 Facebook. Taps on the heading, hours and fax rows do nothing. The email, map, phone and
 * Facebook actions catch a missing handler app and show ErrorDialogFragment.
 */
package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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

public class ContactUsDetailsActivity extends AppCompatActivity implements
		AdapterView.OnItemClickListener {

	private ListView listView;
	private List<String> items;
	private ContactUsAdapter adapter;

	private String company;
	private String openingHours;
	private String address;
	private String phoneDisplay;
	private String phoneUri;
	private String faxNumber;
	private String websiteUrl;
	private String emailAddress;
	/**
	 * Used only by the Facebook row, where it is passed through resolveOpenTarget before opening.
	 */
	private String facebookUrl;

	public ContactUsDetailsActivity() {
		super();
		items = new ArrayList<String>();
	}

	public static ArrayList<String> resolveOpenTarget(PackageManager packageManager, String urlPath) {
		ArrayList<String> list = new ArrayList<String>();
		list.add("Browser");
		// A missing package throws NameNotFoundException, which is swallowed so the browser
		// fallback stays in place. An installed but disabled app also keeps the fallback.
		try {
			ApplicationInfo info = packageManager.getApplicationInfo("com.facebook.katana", 0);
			if (info.enabled) {
				list.set(0, "Facebook App");
				urlPath = "fb://facewebmodal/f?href=" + urlPath;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		list.add(urlPath);
		return list;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list_view_no_refresh);

		Bundle arguments = getIntent().getExtras();
		// The value must equal the compared company string exactly, or the second set of details
		// is used.
		company = arguments.getString("company");

		setTitle("Contact Us");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		items.add(company);
		// Both branches assign every detail field, so the adds below always have a value for each.
		if (company.equals("Harbourview Clinic Company")) {
			openingHours = "MON-FRI: 9.00AM-5.00PM, SAT: 9.00AM-1.00PM";
			address = "45 Demo Avenue #02-02 Testville 200002";
			phoneDisplay = "(65) 6000 0003";
			phoneUri = "tel:(+65)60000003";
			faxNumber = "(65) 6000 0004";
			websiteUrl = "http://www.care-group.example";
			emailAddress = "health@care-group.example";
			facebookUrl = "https://www.facebook.com/ExampleCareGroup";
		} else {
			openingHours = "MON-FRI: 9.00AM-1.00PM, 2.00PM-6.00PM";
			address = "12 Sample Road #01-01 Testville 100001";
			phoneDisplay = "(65) 6000 0001";
			phoneUri = "tel:(+65)60000001";
			faxNumber = "Fax: (65) 6000 0002";
			websiteUrl = "http://www.clinic-group.example";
			emailAddress = "enquiry@clinic-group.example";
			facebookUrl = "https://www.facebook.com/ExampleClinicGroup";
		}
		items.add(emailAddress);
		items.add(openingHours);
		items.add(address);
		// Only the matching company gets a phone row at index 4. For the other company, the fax
		// row moves up to index 4.
		if (company.equals("Harbourview Clinic Company")) {
			items.add(phoneDisplay);
		}
		items.add(faxNumber);
		items.add(websiteUrl);
		items.add(facebookUrl);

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

		// without the phone row, the rows after the address sit one place higher
		int row = position;
		// For the other company, index 4 (fax) becomes row 5, index 5 (website) becomes row 6 and
		// index 6 (Facebook) becomes row 7. Indices 0 to 3 hold the same kinds of rows in both
		// lists, so they pass through unchanged.
		if (position >= 4 && !company.equals("Harbourview Clinic Company")) {
			row = position + 1;
		}

		// email us
		if (row == 1) {
			UserAccount ua = UserAccount.getInstance();
			// Mail is prefilled only for a logged-in user with a complete profile. Otherwise the
			// form gets the shared account when logged in, or a newly constructed UserAccount when
			// not.
			if (ua.loggedIn && ua.isProfileComplete()) {
				FlurryAgent.logEvent("ContactUsDetailActivity_EmailAction");

				try {
					Intent intent = EnquiryEmailHelper
							.createGeneralEnquiryIntent(
									UserAccount.getInstance(), emailAddress);
					startActivity(Intent.createChooser(intent, "Email with:"));
				} catch (android.content.ActivityNotFoundException ex) {
					ErrorDialogFragment errorDialog = ErrorDialogFragment
							.newInstance("Mail application is not found. Please install and try again.");
					if (errorDialog != null) {
						errorDialog.show(getSupportFragmentManager(),
								"ContactUsDetailActivity");
					}
				}
			} else {
				FlurryAgent.logEvent("ContactUsDetailActivity_EmailFormAction");

				Intent intent = new Intent(this, EmailFormActivity.class);
				intent.putExtra("account", ua.loggedIn ? UserAccount.getInstance() : new UserAccount());
				intent.putExtra("purpose", "Email Generic");
				intent.putExtra("recipient", emailAddress);
				startActivity(intent);
			}

			// call us
		} else if (row == 4) {
			// Row 4 only arises for this company, because the other list has no phone row to map
			// onto it.
			if (company.equals("Harbourview Clinic Company")) {
				AlertDialog.Builder callDialog = alertDialogBuilder;
				callDialog
						.setIcon(R.drawable.ic_info)
						.setTitle("Call " + company)
						.setMessage(phoneDisplay)
						.setCancelable(false)
						.setPositiveButton("Call",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										FlurryAgent
												.logEvent("ContactUsDetailActivity_CallConfirmAction");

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

			// view in Google Maps
		} else if (row == 3) {
			AlertDialog.Builder mapDialog = alertDialogBuilder;

			mapDialog
					.setTitle("View location using Google Maps")
					.setMessage(
							"Would you like to view the location using Google Maps?")
					.setCancelable(false)
					.setPositiveButton("Okay",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									FlurryAgent
											.logEvent("ContactUsDetailActivity_MapConfirmAction");

									// Uri.encode percent-encodes the address so it stays inside
									// the q parameter. For example, a space becomes %20 and '#'
									// becomes %23, which would otherwise start a URI fragment.
									String urlPath = "http://maps.google.com/maps?q="
											+ Uri.encode(address);
									Intent intent = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse(urlPath));
									// Pins the intent to the Google Maps activity. If that
									// component cannot be found, startActivity throws
									// ActivityNotFoundException and the error dialog below is
									// shown.
									intent.setClassName(
											"com.google.android.apps.maps",
											"com.google.android.maps.MapsActivity");
									try {
										startActivity(intent);
									} catch (android.content.ActivityNotFoundException ex) {
										ErrorDialogFragment errorDialog = ErrorDialogFragment
												.newInstance("Map application is not found. Please install and try again.");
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
											.logEvent("ContactUsDetailActivity_MapCancelAction");

									dialog.cancel();

								}
							});

			AlertDialog alertDialog = mapDialog.create();
			alertDialog.show();

			// go to our website
		} else if (row == 6) {
			FlurryAgent.logEvent("ContactUsDetailActivity_WebAction");
			// Opens in whatever app handles ACTION_VIEW for the http URL, with no confirmation
			// dialog first.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl)));
			// goto facebook
		} else if (row == 7) {
			FlurryAgent.logEvent("ContactUsDetailActivity_FacebookAction");
			// Resolved before the dialog is built so the title and message can name the app that
			// will open the page. It is final so the Yes handler can read the URI at index 1.
			final ArrayList<String> target = ContactUsDetailsActivity.resolveOpenTarget(getPackageManager(), facebookUrl);
			AlertDialog.Builder callDialog = alertDialogBuilder;
			callDialog
					.setIcon(R.drawable.ic_info)
					.setTitle("Open " + target.get(0))
					.setMessage("Would you like to view the Facebook page using " + target.get(0) + "?")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							final Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(target.get(1)));
							try {
								startActivity(intent);
							} catch (android.content.ActivityNotFoundException ex) {
								ErrorDialogFragment errorDialog = ErrorDialogFragment
										.newInstance("Facebook/Browser application is not found. Please install and try again.");
								if (errorDialog != null) {
									errorDialog.show(getSupportFragmentManager(), "ContactUsDetailActivity");
								}
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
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
		FlurryAgent.logEvent("ContactUsDetailActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
