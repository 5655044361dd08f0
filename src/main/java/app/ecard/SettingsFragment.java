/*
 * Builds and drives a settings screen: a list of rows, each a string map with "type", "name" and,
 * for some rows, a "value", shown through a SettingsMenuAdapter. onCreate builds the rows,
 * onCreateView inflates the list and makes the adapter over the same items list, and
 * onActivityCreated attaches it and a click handler that picks an action from the row position.
 * onResume refills the per-user values from the UserAccount singleton, or clears them when nobody
 * is logged in. Logging out goes through a confirmation dialog, then clearSettingsValues and
 * logout, which sends local broadcasts and drops push channels from the Parse installation.
 */
package app.ecard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.adapter.SettingsMenuAdapter;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.activity.ChangeContactActivity;
import com.zalratra.android.activity.ChangeEmailActivity;
import com.zalratra.android.activity.ChangePasswordActivity;
import com.zalratra.android.activity.SetPasswordEclaimsActivity;
import com.zalratra.android.activity.SetupAccountActivity;
import com.zalratra.android.activity.WebViewActivity;
import com.zalratra.android.model.AppLaunchManager;
import com.zalratra.android.model.ClinicCollection;
import com.zalratra.android.model.ErrorInfo;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.UserAccount;
import com.zalratra.android.utility.RequestManager;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The row positions handled in the click listener and in clearSettingsValues and onResume are indices
 * into items as built in onCreate, so adding, removing or reordering a row there shifts every one of
 * them.
 */
public class SettingsFragment
  extends androidx.fragment.app.Fragment
{
  /**
   * Each call to onCreateView replaces this instance's list view and adapter that onActivityCreated wires up.
   */
  private SettingsMenuAdapter adapter;
  /**
   * Assigned in onCreateView and used in onActivityCreated.
   */
  private ListView settingsList;
  private UserAccount currentUser;
  /**
   * These values match row indices from onCreate, for example 1 is the setup row, 16 is "Clear
   * Cache" and 17 is "Version".
   */
  private final int accountSetupPosition = 1;
  private final int accountTypePosition = 5;
  private final int clearCachePosition = 16;
  private final int nricPosition = 3;
  private final int programPosition = 4;
  private final int rateAppPosition = 11;
  private final int termsOfUsePosition = 13;
  private final int versionPosition = 17;
  /**
   * Each map holds "type" ("H", "D", "V" or "VD") and "name" from createItem, plus "value" for
   * rows 3 to 7 and 17; the rows are changed in place and the adapter is then told with
   * notifyDataSetChanged.
   */
  private ArrayList<HashMap<String, String>> items = new ArrayList<>();
  /**
   * Created on the first showLoading call and reused after that, so repeated fetches show the same
   * dialog.
   */
  private ProgressDialog loadingDialog;
  
  /**
   * Clears only the per-user values (rows 3 to 7). The version value in row 17 is kept because it
   * is set once in onCreate.
   */
  private void clearSettingsValues()
  {
    this.items.get(3).remove("value");
    this.items.get(4).remove("value");
    this.items.get(5).remove("value");
    this.items.get(7).remove("value");
    this.items.get(6).remove("value");
    // adapter is set in onCreateView, so this must not run before the view is created; the callers
    // here are onResume and the logout dialog.
    adapter.notifyDataSetChanged();
    // Drops the same clinic cache and stored clinic data that the "Clear Cache" row clears, though
    // the bitmap cache is kept here.
    ClinicCollection.clearCache();
    ClinicCollection.clearStoredData();
  }
  
  private void dismissLoading()
  {
    // If showLoading has never run, the field is still null and nothing is dismissed.
    ProgressDialog dialog = this.loadingDialog;
    if (dialog != null) {
      dialog.dismiss();
    }
  }
  
  public static SettingsFragment newInstance()
  {
    return new SettingsFragment();
  }
  
  private void showLoading()
  {
    if (this.loadingDialog == null)
    {
      // getActivity() is read the first time only, so the first call must come while the fragment
      // is attached.
      this.loadingDialog = new ProgressDialog(getActivity());
      this.loadingDialog.setCanceledOnTouchOutside(false);
      this.loadingDialog.setMessage("Loading..");
    }
    this.loadingDialog.show();
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // Starts the Flurry session that onStop ends. The two calls must stay paired.
    FlurryAgent.onStartSession(getActivity());
    FlurryAgent.logEvent("SettingsFragment");
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    // Ends the Flurry session begun in onStart.
    FlurryAgent.onEndSession(getActivity());
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // settingsList and adapter must already be assigned by onCreateView, or this throws a
    // NullPointerException.
    settingsList.setAdapter(adapter);
    // The position checks are separate if statements, not else-if, and several of them read
    // currentUser even for rows shown when logged out. Header rows (0, 2, 10, 12, 15, 18) and
    // value rows (3, 4, 5, 17) match no branch and do nothing.
    settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
      {
        // Row 1 is checked before the logged-in test, so account setup opens whether or not a user
        // is logged in.
        if (position == 1)
        {
          FlurryAgent.logEvent("SettingsFragment_AccountSetupAction");
          Intent intent = new Intent(SettingsFragment.this.getActivity(), SetupAccountActivity.class);
          SettingsFragment.this.startActivity(intent);
        }
        // currentUser is assigned in onResume, so clicks must not arrive before onResume has run.
        if (SettingsFragment.this.currentUser.loggedIn)
        {
          if (position == 8)
          {
            FlurryAgent.logEvent("SettingsFragment_ChangePasswordAction");
            // A read-only profile goes straight to the password screen without fetching the login
            // agreement. Otherwise the row acts only when eclaimsStatus is 1 and allowLogin is
            // "Y"; in any other case a click on row 8 does nothing.
            if (SettingsFragment.this.currentUser.program.readOnlyProfile)
            {
              Intent intent = new Intent(SettingsFragment.this.getActivity(), ChangePasswordActivity.class);
              SettingsFragment.this.startActivity(intent);
            }
            else if ((SettingsFragment.this.currentUser.program.eclaimsStatus == 1) && (SettingsFragment.this.currentUser.allowLogin.equals("Y")))
            {
              // With no stored password, the user is offered eClaims setup instead, and the early
              // return means no agreement fetch starts.
              if (SettingsFragment.this.currentUser.password.isEmpty())
              {
                new AlertDialog.Builder(SettingsFragment.this.getActivity()).setTitle("Please setup eClaims before changing password.").setMessage("Do you want to setup eClaims now?").setCancelable(false).setPositiveButton("Okay", new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int which)
                  {
                    Intent intent = new Intent(SettingsFragment.this.getActivity(), SetupAccountActivity.class);
                    intent.putExtra("Setup from eClaims", true);
                    SettingsFragment.this.startActivity(intent);
                  }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int which)
                  {
                    dialog.cancel();
                  }
                }).create().show();
                return;
              }
              // The callback's onStart shows the loading dialog and onResult dismisses it before
              // doing anything else, so it closes on success, on error and after the fragment is
              // detached.
              SettingsFragment.this.currentUser.fetchLoginAgreement(null, new ResultCallback()
              {
                public void onResult(Object result, ErrorInfo error)
                {
                  SettingsFragment.this.dismissLoading();
                  // Results that arrive after isAdded() turns false are dropped without showing any UI.
                  if (SettingsFragment.this.isAdded()) {
                    if (error != null)
                    {
                      // A 401 error opens the eClaims password setup screen instead of showing the
                      // error.
                      if (error.code == 401)
                      {
                        Intent intent = new Intent(SettingsFragment.this.getActivity(), SetPasswordEclaimsActivity.class);
                        SettingsFragment.this.startActivity(intent);
                        return;
                      }
                      // The shown text is the "Message" entry of the error's messages map, and no
                      // dialog appears if newInstance returns null.
                      ErrorDialogFragment errorDialog = ErrorDialogFragment.newInstance(error.messages.get("Message"));
                      if (errorDialog != null) {
                        errorDialog.show(SettingsFragment.this.getActivity().getSupportFragmentManager(), "SettingsFragment");
                      }
                    }
                    else
                    {
                      // The singleton is saved before the password screen opens, so that screen
                      // starts from the stored account.
                      UserAccount.getInstance().save();
                      Intent intent = new Intent(SettingsFragment.this.getActivity(), ChangePasswordActivity.class);
                      SettingsFragment.this.startActivity(intent);
                    }
                  }
                }
                
                public void onStart()
                {
                  SettingsFragment.this.showLoading();
                }
              });
            }
          }
          // Contact is row 7; for read-only profiles clicking it does nothing, matching the "V"
          // type onResume gives the row.
          if ((position == 7) && (!SettingsFragment.this.currentUser.program.readOnlyProfile))
          {
            // An unverified contact gets a dialog whose VERIFY button opens the same activity,
            // only with the title "Verify Contact".
            if (SettingsFragment.this.currentUser.contactVerified)
            {
              FlurryAgent.logEvent("SettingsFragment_ChangeContactAction");
              Intent intent = new Intent(SettingsFragment.this.getActivity(), ChangeContactActivity.class);
              intent.putExtra("title", "Change Contact");
              SettingsFragment.this.startActivity(intent);
            }
            else
            {
              new AlertDialog.Builder(SettingsFragment.this.getActivity()).setTitle("Please complete the two-factor-verification before changing contact.").setMessage("Do you want to verify contact now?").setCancelable(false).setPositiveButton("VERIFY", new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                  FlurryAgent.logEvent("SettingsFragment_ChangeContactAction");
                  Intent intent = new Intent(SettingsFragment.this.getActivity(), ChangeContactActivity.class);
                  intent.putExtra("title", "Verify Contact");
                  SettingsFragment.this.startActivity(intent);
                }
              }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
              {
                public void onClick(DialogInterface dialog, int which)
                {
                  dialog.cancel();
                }
              }).create().show();
            }
          }
          // Email is row 6, and it opens the change screen only when all five checks pass: not
          // read-only, eclaimsStatus 1, allowLogin "Y" and a non-empty encoded password.
          if ((position == 6) && (!SettingsFragment.this.currentUser.program.readOnlyProfile) && (SettingsFragment.this.currentUser.program.eclaimsStatus == 1) && (SettingsFragment.this.currentUser.allowLogin.equals("Y")) && (!SettingsFragment.this.currentUser.getEncodedPassword().isEmpty()))
          {
            FlurryAgent.logEvent("SettingsFragment_ChangeEmailAction");
            Intent intent = new Intent(SettingsFragment.this.getActivity(), ChangeEmailActivity.class);
            SettingsFragment.this.startActivity(intent);
          }
          if (position == 9) {
            // On confirm, the account is logged out first, then the shown values and clinic data
            // are cleared, then logout sends the broadcasts.
            new AlertDialog.Builder(SettingsFragment.this.getActivity()).setTitle("Logout").setMessage("Are you sure you want to logout?").setCancelable(false).setPositiveButton("Logout", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                FlurryAgent.logEvent("SettingsFragment_LogoutConfirmAction");
                UserAccount.getInstance().logout();
                SettingsFragment.this.clearSettingsValues();
                SettingsFragment.this.logout();
              }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                FlurryAgent.logEvent("SettingsFragment_LogoutCancelAction");
                dialog.cancel();
              }
            }).create().show();
          }
        }
        if (position == 11)
        {
          FlurryAgent.logEvent("SettingsFragment_RateAppAction");
          try
          {
            String url = "market://details?id=" + SettingsFragment.this.getActivity().getPackageName();
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            SettingsFragment.this.startActivity(intent);
          }
          catch (ActivityNotFoundException e)
          {
            String url = "https://play.google.com/store/apps/details?id=" + SettingsFragment.this.getActivity().getPackageName();
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            SettingsFragment.this.startActivity(intent);
          }
        }
        if (position == 13)
        {
          FlurryAgent.logEvent("SettingsFragment_TermsOfUseAction");
          // WebViewActivity gets its title, page URL and an allowRefresh flag through the extras
          // bundle.
          Intent intent = new Intent(SettingsFragment.this.getActivity(), WebViewActivity.class);
          Bundle extras = new Bundle();
          extras.putString("title", "Terms of Use");
          extras.putString("url", "https://app.care-portal.example/v2/app/info/TOU.html");
          extras.putBoolean("allowRefresh", true);
          intent.putExtras(extras);
          SettingsFragment.this.startActivity(intent);
        }
        if (position == 14) {
          // The eClaims terms row opens only for eclaimsStatus 1 with allowLogin "Y"; otherwise
          // the click does nothing.
          if ((SettingsFragment.this.currentUser.program.eclaimsStatus == 1) && (SettingsFragment.this.currentUser.allowLogin.equals("Y")))
          {
            FlurryAgent.logEvent("SettingsFragment_TermsOfUseEclaimAction");
            Intent intent = new Intent(SettingsFragment.this.getActivity(), WebViewActivity.class);
            Bundle extras = new Bundle();
            extras.putString("title", "Terms of Use (eClaims)");
            extras.putString("url", "https://www.care-portal.example/managedcare/clinic-locator-app/submit-eclaim-feature");
            extras.putBoolean("allowRefresh", true);
            intent.putExtras(extras);
            SettingsFragment.this.startActivity(intent);
          }
        }
        if (position == 16)
        {
          FlurryAgent.logEvent("SettingsFragment_ClearCacheAction");
          // Clears the clinic cache, the stored clinic data and the bitmap cache; a duration of 0
          // is Toast.LENGTH_SHORT.
          ClinicCollection.clearCache();
          ClinicCollection.clearStoredData();
          RequestManager.clearBitmapCache();
          Toast.makeText(SettingsFragment.this.getActivity(), "Cache is successfully cleared", 0).show();
        }
      }
    });
  }
  
  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The list is cleared first so that running onCreate again does not append a second copy of every
    // row.
    this.items.clear();
    this.items.add(createItem("H", ""));
    this.items.add(createItem("D", getResources().getString(R.string.settings_setup_asst)));
    this.items.add(createItem("H", "PERSONAL DETAILS"));
    this.items.add(createItem("V", "NRIC/Passport"));
    this.items.add(createItem("V", "Program"));
    this.items.add(createItem("V", "Account Type"));
    this.items.add(createItem("VD", "Email"));
    this.items.add(createItem("VD", "Contact"));
    this.items.add(createItem("D", "Change Password"));
    this.items.add(createItem("D", "Logout"));
    this.items.add(createItem("H", "OTHERS"));
    this.items.add(createItem("D", "Rate this App"));
    this.items.add(createItem("H", "BY USING THIS APP, I HEREBY AGREE TO THE TERMS OF USE"));
    this.items.add(createItem("D", "Terms of Use"));
    this.items.add(createItem("D", "Terms of Use (eClaims)"));
    this.items.add(createItem("H", "APP SETTING"));
    this.items.add(createItem("D", "Clear Cache"));
    this.items.add(createItem("V", "Version"));
    this.items.add(createItem("H", "Copyright 2018 Example Health Co."));
    // The version is filled here once, so clearSettingsValues leaves it alone and onResume never
    // sets it.
    this.items.get(17).put("value", AppLaunchManager.getCurrentVersion());
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
  {
    super.onCreateOptionsMenu(menu, menuInflater);
    // Removing all items leaves this screen with no options menu entries, including any that were
    // added before this callback ran.
    menu.clear();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Needed for onCreateOptionsMenu to be called, which is where the menu gets cleared.
    setHasOptionsMenu(true);
    View view = inflater.inflate(R.layout.fragment_settings, container, false);
    settingsList = (ListView)view.findViewById(R.id.listView_settings);
    // A new adapter is made over the same items list each time the view is created, so rows
    // already filled stay in place.
    adapter = new SettingsMenuAdapter(getActivity(), this.items);
    return view;
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Closes a loading dialog that may still be open if a fetch was running when the fragment was
    // destroyed.
    dismissLoading();
  }
  
  @Override
  public void onDetach()
  {
    super.onDetach();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // The singleton is read again on every resume, so a login or logout done in another screen
    // shows up here.
    this.currentUser = UserAccount.getInstance();
    if (this.currentUser.loggedIn)
    {
      // Values are refilled on every onResume, so changes to the account show up when it runs again.
      this.items.get(3).put("value", this.currentUser.getMaskedNric());
      this.items.get(4).put("value", this.currentUser.program.getDisplayName());
      String accountType;
      if (this.currentUser.dependant) {
        accountType = "Dependant";
      } else {
        accountType = "Employee";
      }
      this.items.get(5).put("value", accountType);
      // With countryCode "65" and contact "91234567" the Contact row reads "(65) 91234567".
      this.items.get(7).put("value", "(" + this.currentUser.countryCode + ") " + this.currentUser.contact);
      this.items.get(6).put("value", this.currentUser.email);
      // Read-only profiles get type "V" on the Email and Contact rows and editable ones get "VD",
      // matching which rows the click handler lets the user open.
      if (this.currentUser.program.readOnlyProfile)
      {
        this.items.get(7).put("type", "V");
        this.items.get(6).put("type", "V");
      }
      else
      {
        this.items.get(7).put("type", "VD");
        this.items.get(6).put("type", "VD");
      }
      adapter.notifyDataSetChanged();
    }
    else
    {
      // While logged out, every resume also clears the clinic cache and stored data through this
      // call.
      clearSettingsValues();
    }
  }
  
  public void logout()
  {
    // Three local broadcasts go out in turn: "accountChange" with action "logout", then
    // "reloadEclaimsFragment" and "reloadClinicFragment". LocalBroadcastManager only reaches
    // receivers in this app process. The variable is reused as an Object and cast for the Intents
    // and then the Parse installation.
    Object target = new Intent("accountChange");
    ((Intent)target).putExtra("action", "logout");
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast((Intent)target);
    target = new Intent("reloadEclaimsFragment");
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast((Intent)target);
    target = new Intent("reloadClinicFragment");
    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast((Intent)target);
    // Removing "channels" and saving in the background unsubscribes this install from push. The
    // result is only logged, and a failure is also reported to Flurry, with no retry.
    target = ParseInstallation.getCurrentInstallation();
    ((ParseObject)target).remove("channels");
    ((ParseObject)target).saveInBackground(new SaveCallback()
    {
      public void done(ParseException e)
      {
        if (e == null)
        {
          Log.d("SettingsFragment", "Unsubscribe to channel successfully");
          return;
        }
        Log.e("SettingsFragment", "Failed to unsubscribe", e);
        FlurryAgent.onError("SettingsFragment_ParseUnsubscribeChannelsResponseError", e.getMessage(), e);
      }
    });
  }
  
  /**
   * Makes a new row map with only "type" and "name"; "value" is added later by onCreate or
   * onResume.
   */
  private HashMap<String, String> createItem(String type, String name)
  {
    HashMap<String, String> item = new HashMap<>();
    item.put("type", type);
    item.put("name", name);
    return item;
  }
}
