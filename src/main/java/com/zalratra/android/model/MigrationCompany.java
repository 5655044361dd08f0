/*
 * Describes one company: its program id, company and settings codes, and per-feature lock-out
 * settings. parseJson copies the identity fields from the company's own JSON object. It then finds
 * the first app-settings entry whose "code" equals settingsCode and copies that entry's flags and
 * messages. Each feature (login, home, clinic, ecard, eclaim, submit eclaim) has three values: a
 * disabled flag, a message and a download flag. The playstore text comes from the same entry, and
 * getters expose every field except companyName and settingsCode.
 */
package com.zalratra.android.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MigrationCompany {


  @SerializedName("programId")
  private int programId;

  @SerializedName("companyName")
  private String companyName;

  @SerializedName("companyCode")
  private String companyCode;

  /**
   * Links the company to an app-settings entry. It stays 0 when the key is absent, and since
   * optInt also gives 0 for an entry with no "code", such an entry would then match.
   */
  @SerializedName("settingsCode")
  private int settingsCode;

  /**
   * Login group of three fields: a disabled flag, a message and a download flag. Each feature
   * group below follows the same three-field pattern.
   */
  @SerializedName("disabledLogin")
  private boolean disabledLogin;

  @SerializedName("disabledLoginMsg")
  private String disabledLoginMsg;

  @SerializedName("disabledLoginDownload")
  private boolean disabledLoginDownload;

  @SerializedName("disabledHome")
  private boolean disabledHome;

  @SerializedName("disabledHomeMsg")
  private String disabledHomeMsg;

  @SerializedName("disabledHomeDownload")
  private boolean disabledHomeDownload;

  @SerializedName("disabledClinic")
  private boolean disabledClinic;

  @SerializedName("disabledClinicMsg")
  private String disabledClinicMsg;

  @SerializedName("disabledClinicDownload")
  private boolean disabledClinicDownload;

  @SerializedName("disabledEcard")
  private boolean disabledEcard;

  @SerializedName("disabledEcardMsg")
  private String disabledEcardMsg;

  @SerializedName("disabledEcardDownload")
  private boolean disabledEcardDownload;

  @SerializedName("disabledEclaim")
  private boolean disabledEclaim;

  @SerializedName("disabledEclaimMsg")
  private String disabledEclaimMsg;

  @SerializedName("disabledEclaimDownload")
  private boolean disabledEclaimDownload;

  @SerializedName("disabledSubmitEclaim")
  private boolean disabledSubmitEclaim;

  @SerializedName("disabledSubmitEclaimMsg")
  private String disabledSubmitEclaimMsg;

  @SerializedName("disabledSubmitEclaimDownload")
  private boolean disabledSubmitEclaimDownload;

  /**
   * Read from the matched settings entry, not from the company object.
   */
  @SerializedName("playstore")
  private String playstore;

  public String getCompanyCode() {
    return companyCode;
  }

  public boolean isDisabledClinic() {
    return disabledClinic;
  }

  public boolean isDisabledClinicDownload() {
    return disabledClinicDownload;
  }

  public String getDisabledClinicMsg() {
    return disabledClinicMsg;
  }

  public boolean isDisabledEcard() {
    return disabledEcard;
  }

  public boolean isDisabledEcardDownload() {
    return disabledEcardDownload;
  }

  public String getDisabledEcardMsg() {
    return disabledEcardMsg;
  }

  public boolean isDisabledEclaim() {
    return disabledEclaim;
  }

  public boolean isDisabledEclaimDownload() {
    return disabledEclaimDownload;
  }

  public String getDisabledEclaimMsg() {
    return disabledEclaimMsg;
  }

  public boolean isDisabledHome() {
    return disabledHome;
  }

  public boolean isDisabledHomeDownload() {
    return disabledHomeDownload;
  }

  public String getDisabledHomeMsg() {
    return disabledHomeMsg;
  }

  public boolean isDisabledLogin() {
    return disabledLogin;
  }

  public boolean isDisabledLoginDownload() {
    return disabledLoginDownload;
  }

  public String getDisabledLoginMsg() {
    return disabledLoginMsg;
  }

  public boolean isDisabledSubmitEclaim() {
    return disabledSubmitEclaim;
  }

  public boolean isDisabledSubmitEclaimDownload() {
    return disabledSubmitEclaimDownload;
  }

  public String getDisabledSubmitEclaimMsg() {
    return disabledSubmitEclaimMsg;
  }

  public String getPlaystore() {
    return playstore;
  }

  @Override
  public String toString() {
    // Includes companyName and settingsCode, which have no getters, so this is the only place
    // those two values are visible.
    return "MigrationCompany{" +
        "programId=" + programId +
        ", companyName='" + companyName + '\'' +
        ", companyCode='" + companyCode + '\'' +
        ", settingsCode=" + settingsCode +
        ", disabledLogin=" + disabledLogin +
        ", disabledLoginMsg='" + disabledLoginMsg + '\'' +
        ", disabledLoginDownload=" + disabledLoginDownload +
        ", disabledHome=" + disabledHome +
        ", disabledHomeMsg='" + disabledHomeMsg + '\'' +
        ", disabledHomeDownload=" + disabledHomeDownload +
        ", disabledClinic=" + disabledClinic +
        ", disabledClinicMsg='" + disabledClinicMsg + '\'' +
        ", disabledClinicDownload=" + disabledClinicDownload +
        ", disabledEcard=" + disabledEcard +
        ", disabledEcardMsg='" + disabledEcardMsg + '\'' +
        ", disabledEcardDownload=" + disabledEcardDownload +
        ", disabledEclaim=" + disabledEclaim +
        ", disabledEclaimMsg='" + disabledEclaimMsg + '\'' +
        ", disabledEclaimDownload=" + disabledEclaimDownload +
        ", disabledSubmitEclaim=" + disabledSubmitEclaim +
        ", disabledSubmitEclaimMsg='" + disabledSubmitEclaimMsg + '\'' +
        ", disabledSubmitEclaimDownload=" + disabledSubmitEclaimDownload +
        ", playstore='" + playstore + '\'' +
        '}';
  }

  public int getProgramId() {
    return programId;
  }

  /**
   * A field changes only when its key is present, so calling this twice on one object merges the
   * data instead of resetting it. The company keys must be read before the loop, because the loop
   * matches entries against the settingsCode set here.
   */
  public void parseJson(JSONObject json, JSONArray appSettings) {
    // The has() guards keep the current value when a key is missing. optInt gives 0 only for a key
    // that is present but not numeric.
    if (json.has("programId")) this.programId = json.optInt("programId");
    if (json.has("name")) this.companyName = json.optString("name");
    if (json.has("companyCode")) this.companyCode = json.optString("companyCode");
    if (json.has("settingsCode")) this.settingsCode = json.optInt("settingsCode");

    // Apply the flags of the settings entry whose code matches this company's settings code
    for (int i = 0; i < appSettings.length(); i++) {
      // getJSONObject throws for an element that is not an object. The catch below logs it and the
      // loop moves on to the next entry.
      try {
        JSONObject appSetting = appSettings.getJSONObject(i);
        // Example: with settingsCode 3 and entries coded 1, 3, 3, only the first entry coded 3 is
        // applied.
        if (appSetting.optInt("code") == this.settingsCode) {
          // Flags are sent as integers: 1 gives true, while 0, 2 or a value that is not numeric
          // gives false.
          if (appSetting.has("disabledLogin"))
            this.disabledLogin = appSetting.optInt("disabledLogin") == 1 ? true : false;
          // Each message is set only when its key exists, so a missing message leaves the field
          // null or keeps its earlier value.
          if (appSetting.has("disabledLoginMsg"))
            this.disabledLoginMsg = appSetting.optString("disabledLoginMsg");
          // Download flags follow the same rule as the other flags: only the integer 1 counts as
          // true.
          if (appSetting.has("disabledLoginDownload"))
            this.disabledLoginDownload = appSetting.optInt("disabledLoginDownload") == 1 ? true : false;
          if (appSetting.has("disabledHome"))
            this.disabledHome = appSetting.optInt("disabledHome") == 1 ? true : false;
          if (appSetting.has("disabledHomeMsg"))
            this.disabledHomeMsg = appSetting.optString("disabledHomeMsg");
          if (appSetting.has("disabledHomeDownload"))
            this.disabledHomeDownload = appSetting.optInt("disabledHomeDownload") == 1 ? true : false;
          if (appSetting.has("disabledClinic"))
            this.disabledClinic = appSetting.optInt("disabledClinic") == 1 ? true : false;
          if (appSetting.has("disabledClinicMsg"))
            this.disabledClinicMsg = appSetting.optString("disabledClinicMsg");
          if (appSetting.has("disabledClinicDownload"))
            this.disabledClinicDownload = appSetting.optInt("disabledClinicDownload") == 1 ? true : false;
          if (appSetting.has("disabledEcard"))
            this.disabledEcard = appSetting.optInt("disabledEcard") == 1 ? true : false;
          if (appSetting.has("disabledEcardMsg"))
            this.disabledEcardMsg = appSetting.optString("disabledEcardMsg");
          if (appSetting.has("disabledEcardDownload"))
            this.disabledEcardDownload = appSetting.optInt("disabledEcardDownload") == 1 ? true : false;
          if (appSetting.has("disabledEclaim"))
            this.disabledEclaim = appSetting.optInt("disabledEclaim") == 1 ? true : false;
          if (appSetting.has("disabledEclaimMsg"))
            this.disabledEclaimMsg = appSetting.optString("disabledEclaimMsg");
          if (appSetting.has("disabledEclaimDownload"))
            this.disabledEclaimDownload = appSetting.optInt("disabledEclaimDownload") == 1 ? true : false;
          if (appSetting.has("disabledSubmitEclaim"))
            this.disabledSubmitEclaim = appSetting.optInt("disabledSubmitEclaim") == 1 ? true : false;
          if (appSetting.has("disabledSubmitEclaimMsg"))
            this.disabledSubmitEclaimMsg = appSetting.optString("disabledSubmitEclaimMsg");
          if (appSetting.has("disabledSubmitEclaimDownload"))
            this.disabledSubmitEclaimDownload = appSetting.optInt("disabledSubmitEclaimDownload") == 1 ? true : false;
          // Taken from the same matched entry as the flags.
          if (appSetting.has("playstore"))
            this.playstore = appSetting.optString("playstore");
          // Without this break, a later entry with the same code would overwrite every field it
          // also carries.
          break;
        }
      }catch (JSONException e){
        // Only the failing entry is skipped; a matching entry found later still applies.
        Log.e("MigrationCompany", "Error in parsing MigrationCompany");
      }
    }
  }
}
