package com.zalratra.android.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.volley.toolbox.NetworkImageView;
import com.flurry.android.FlurryAgent;
import com.zalratra.android.model.LocationConstants;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.EnquiryEmailHelper;
import com.zalratra.android.utility.PhoneFormatter;
import com.zalratra.android.utility.RequestManager;

import app.ecard.ErrorDialogFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Detail screen for one health screening clinic. onCreate fills every field from the "viewID"
 * extra, and the button handlers below only read those fields. Only R.id.button_amara assigns
 * values; any other id leaves the strings null.
 */
public class HealthScreeningDetailActivity extends AppCompatActivity {
    private NetworkImageView clinicImageView;
    private TextView addressText;
    private TextView operatingHoursText;
    private TextView faxText;

    private Button websiteButton;
    private Button emailButton;
    private Button facebookButton;

    private String clinicName;
    private String healthPackagesUrl;
    private String appointmentUrl;
    private String phoneNumber;
    private String address;
    private double latitude;
    private double longitude;
    private String imageUrl;
    private String operatingHours;
    private String faxNumber;
    private String websiteUrl;
    private String email;
    private String facebookUrl;

    private String bookAppointmentActionTag;
    private String browsePackagesActionTag;

    private String mapCancelActionTag;
    private String mapConfirmActionTag;

    private String callCancelActionTag;
    private String callConfirmActionTag;

    private String websiteActionTag;

    private String emailActionTag;
    private String emailFormActionTag;

    private String facebookCancelActionTag;
    private String facebookConfirmActionTag;

    private int viewId;

    // Returns [label of the app to open with, url to open]; prefers the Facebook app when it is installed and enabled
    public static ArrayList<String> buildOpenOptions(PackageManager pm, String url) {
        // Index 0 starts as the browser label, so the list always has exactly two entries, even
        // when the package lookup throws.
        ArrayList<String> options = new ArrayList<String>();
        options.add("Browser");
        // When the Facebook package is not installed, NameNotFoundException is swallowed and the
        // plain web url is kept.
        try {
            ApplicationInfo info = pm.getApplicationInfo("com.facebook.katana", 0);
            if (info.enabled) {
                url = "fb://facewebmodal/f?href=" + url;
                options.set(0, "Facebook App");
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        options.add(url);
        return options;
    }

    public void bookAppointmentAction(View view) {
        // Event names are the class name plus the per-clinic tag, e.g.
        // "HealthScreeningDetailActivity_AmaraBookAppointmentAction".
        FlurryAgent.logEvent("HealthScreeningDetailActivity" + bookAppointmentActionTag);

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("title", "Book Appointment");
        intent.putExtra("url", appointmentUrl);
        startActivity(intent);

    }

    /**
     * Opens the packages PDF. A copy already in the external download folder with the same file
     * name is preferred over the remote url.
     */
    public void browsePackagesAction(View view) {
        FlurryAgent.logEvent("HealthScreeningDetailActivity" + browsePackagesActionTag);

        String state = Environment.getExternalStorageState();

        boolean mExternalStorageAvailable;

        // Read-only media still counts as available, because the file is only read here.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
        } else {
            mExternalStorageAvailable = false;
        }

        if (mExternalStorageAvailable) {
            // The file name is the last url segment, e.g. ".../Health_Packages_Member.pdf" gives
            // "Health_Packages_Member.pdf".
            String [] temp = healthPackagesUrl.split("/");
            String filename = temp[temp.length-1];
            try {
                File pdfFile;
                Uri uri;

                File path = Environment.getExternalStorageDirectory();
                pdfFile = new File(path.getAbsolutePath() +
                        "/download/" + filename);
                // A local copy goes to the viewer through the app's FileProvider; with none, the
                // remote url is handed to the viewer instead.
                uri = pdfFile.exists() ? FileProvider.getUriForFile(this, "com.zalratra.android.provider", pdfFile) : Uri.parse(healthPackagesUrl);

                Log.d("HealthScreeningDetailActivity", "Book: " + pdfFile.getAbsolutePath());

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(intent);
            } catch (Exception e) {
                // Any exception lands here, including ActivityNotFoundException when no app can
                // show the uri.
                Toast.makeText(this, "Get a PDF reader for Free from the Android Market to read this book.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "External Storage not available.", Toast.LENGTH_LONG).show();
        }

    }

    public void callAction(View view) {
        Log.d("HealthScreeningDetailActivity", "callAction");
        // The dialog is not cancelable, so the user must choose Call or Cancel, and each choice
        // logs its own event.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(com.zalratra.android.R.drawable.ic_info)
                .setCancelable(false)
                .setTitle("Call " + clinicName)
                .setMessage(PhoneFormatter.formatForDisplay(phoneNumber, 0))
                .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryAgent.logEvent("HealthScreeningDetailActivity" + callConfirmActionTag);
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // permission is needed. The stored number is local, e.g. "60000000" dials
                        // "+6560000000".
                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                Uri.parse("tel:+65" + phoneNumber));
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryAgent.logEvent("HealthScreeningDetailActivity" + callCancelActionTag);
                        dialog.cancel();
                    }
                }).show();
    }

    public void emailAction(View view) {
        Log.d("HealthScreeningDetailActivity", "emailAction");
        // Logged-in users with a complete profile go straight to a mail app chooser. Everyone else
        // goes through EmailFormActivity.
        if (UserAccount.getInstance().loggedIn && UserAccount.getInstance().isProfileComplete()) {
            FlurryAgent.logEvent("HealthScreeningDetailActivity" + emailActionTag);
            try {
                startActivity(Intent.createChooser(EnquiryEmailHelper.createGeneralEnquiryIntent(UserAccount.getInstance(), email), "Email with:"));
            } catch (ActivityNotFoundException noSuchActivity) {
                ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance("Mail application is not found. Please install and try again.");
                if ( null != errorDialog) {
                    errorDialog.show(getSupportFragmentManager(), "HealthScreeningDetailActivity");
                }
            }
        } else {
            FlurryAgent.logEvent("HealthScreeningDetailActivity" + emailFormActionTag);
            Intent intent = new Intent(this, EmailFormActivity.class);
            // A logged-out user gets a new UserAccount instead of the shared instance.
            intent.putExtra("account", !UserAccount.getInstance().loggedIn ? new UserAccount() :  UserAccount.getInstance());
            intent.putExtra("purpose", "Email Generic");
            intent.putExtra("recipient", email);
            startActivity(intent);
        }
    }

    public void openWebsiteAction(View view) {
        Log.d("HealthScreeningDetailActivity", "openWebsiteAction");

        FlurryAgent.logEvent("HealthScreeningDetailActivity" + websiteActionTag);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.zalratra.android.R.layout.activity_health_screening_detail);

        clinicImageView = (NetworkImageView) findViewById(com.zalratra.android.R.id.clinic_imageView);
        addressText = (TextView) findViewById(com.zalratra.android.R.id.clinic_address_text);
        operatingHoursText = (TextView) findViewById(com.zalratra.android.R.id.clinic_operating_hours_text);

        final UserAccount account = UserAccount.getInstance();
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras; getExtras() returns null when it has none.
        viewId = extras.getInt("viewID");

        // Only this id sets the optional website, email and Facebook buttons and the fax line
        // visible. Other ids keep the layout's visibility.
        if (viewId == com.zalratra.android.R.id.button_amara) {
            clinicName = "Harbourview Health Clinic";
            // Members get the member PDF. loggedIn is read only here, so logging in while this
            // screen is open does not switch the file.
            healthPackagesUrl = (account.loggedIn) ? "https://clinic.example/healthscreenings/Health_Packages_Member.pdf" : "https://clinic.example/healthscreenings/Health_Packages.pdf";
            appointmentUrl = "https://clinic.example/";
            phoneNumber = "60000000";
            address = "1 Sample Street #01-01 Sample Tower Singapore 000000";
            latitude = LocationConstants.latitude;
            longitude = LocationConstants.longitude;
            imageUrl = "https://clinic.example/healthscreenings/Photo.jpg";
            operatingHours = "MON-FRI: 9.00AM-5.00PM, SAT: 9.00AM-1.00PM";
            faxNumber = "60000001";
            websiteUrl = "https://clinic.example/";
            email = "screening@clinic.example";
            facebookUrl = "https://www.facebook.com/ExampleClinicPage";

            bookAppointmentActionTag = "_AmaraBookAppointmentAction";
            browsePackagesActionTag = "_AmaraHealthScreeningPackagesAction";

            mapCancelActionTag = "_AmaraMapCancelAction";
            mapConfirmActionTag = "_AmaraMapConfirmAction";

            callCancelActionTag = "_AmaraCallCancelAction";
            callConfirmActionTag = "_AmaraCallConfirmAction";

            websiteActionTag = "_AmaraWebsiteAction";

            emailActionTag = "_AmaraEmailAction";
            emailFormActionTag = "_AmaraEmailFormAction";

            facebookCancelActionTag = "_AmaraFacebookCancelAction";
            facebookConfirmActionTag = "_AmaraFacebookConfirmAction";

            websiteButton = (Button) findViewById(com.zalratra.android.R.id.button_website);
            emailButton = (Button) findViewById(com.zalratra.android.R.id.button_email);
            facebookButton = (Button) findViewById(com.zalratra.android.R.id.button_facebook);
            faxText = (TextView) findViewById(com.zalratra.android.R.id.clinic_fax_text);


            websiteButton.setVisibility(View.VISIBLE);
            emailButton.setVisibility(View.VISIBLE);
            facebookButton.setVisibility(View.VISIBLE);
            faxText.setVisibility(View.VISIBLE);
            // The fax number uses the same display formatting as the phone number in callAction.
            faxText.setText("Fax: " + PhoneFormatter.formatForDisplay(faxNumber, 0));
        }

        setTitle(clinicName);
        // NetworkImageView loads the image asynchronously through the shared
        // RequestManager.imageLoader.
        clinicImageView.setImageUrl(imageUrl, RequestManager.imageLoader);
        addressText.setText(address);
        operatingHoursText.setText(operatingHours);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up simply finishes, returning to whichever screen launched this one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Flurry Analytics
        FlurryAgent.onStartSession(this);
        // The session opened here is closed in onStop, so each visible period is one session.
        FlurryAgent.logEvent("HealthScreeningDetailActivity");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    public void openFacebookAction(View v) {
        Log.d("HealthScreeningDetailActivity", "openFacebookAction");
        // options.get(0) is the label for the chosen app and options.get(1) is the url to open
        // with it.
        final ArrayList<String> options = buildOpenOptions(getPackageManager(), facebookUrl);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setIcon(com.zalratra.android.R.drawable.ic_info)
                .setTitle("Open " + options.get(0))
                .setMessage("Would you like to view the Facebook page using " + options.get(0) + "?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryAgent.logEvent("HealthScreeningDetailActivity" + facebookConfirmActionTag);

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(options.get(1)));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException noSuchActivity) {
                            ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance("Facebook/Browser application is not found. Please install and try again.");
                            if ( null != errorDialog) {
                                errorDialog.show(getSupportFragmentManager(), "HealthScreeningDetailActivity");
                            }
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FlurryAgent.logEvent("HealthScreeningDetailActivity" + facebookCancelActionTag);

                        dialog.cancel();
                    }
                }).create();
        dialog.show();
    }

    public void openMapAction(View v) {
        Log.d("HealthScreeningDetailActivity", "openMapAction");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("View location using Google Maps")
                .setMessage("Would you like to view the location using Google Maps?")
                .setCancelable(false)
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FlurryAgent.logEvent("HealthScreeningDetailActivity" + mapConfirmActionTag);

                        // The address is encoded so that spaces and the '#' in "#01-01" stay
                        // inside the query. An unencoded '#' would start a url fragment.
                        String url = "http://maps.google.com/maps?q=" + Uri.encode(address);
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        // Pinning the Maps class means that, without Google Maps installed,
                        // startActivity throws and the error dialog appears instead of opening a
                        // browser.
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException noSuchActivity) {
                            ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance("Map application is not found. Please install and try again.");
                            if ( null != errorDialog) {
                                errorDialog.show(getSupportFragmentManager(), "HealthScreeningDetailActivity");
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        FlurryAgent.logEvent("HealthScreeningDetailActivity" + mapCancelActionTag);

                        dialog.cancel();
                    }
                }).create();
        dialog.show();
    }
}
