package com.zalratra.android.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An insurance program (plan) a member belongs to, one entry of the appLaunch "programs" array.
 * PlanCollection holds the list and UserAccount.program the chosen one; the account is stored
 * with Gson, so the fields keep plain types.
 */
public class InsuranceProgram implements Serializable {

    /**
     * The program number ("id" in the JSON). Older screens read it as id, newer ones as
     * programId, so parseJson fills both with the same value.
     */
    public int programId;
    public int id;

    public String name = "";
    public String displayName;
    public String code = "";
    public String url = "";

    /** Email + password login and account setup (the new flow). */
    public boolean newFlow;
    public boolean emailLogin;
    /** 1 = the member logs in again with a password on start-up. */
    public int loginMode;
    public int loginType;
    /** When set, a 401/440/428 answer prompts the member to log in again (AuthResponseHandler). */
    public boolean loginRequired;
    public boolean loginAgreementRequired;
    public boolean passwordSet;
    public boolean encryptPasswords;
    public boolean readOnlyProfile;
    public boolean fullMenuEnabled;
    public int eclaimsStatus;
    public int eclaimAvailability;
    public int androidEclaim;
    public int androidEcard;
    public int typeId;

    public InsuranceProgram() {
    }

    /**
     * Reads one program of the appLaunch response. Missing keys leave the defaults ("" for text,
     * false and 0 otherwise); "displayName" falls back to "name".
     */
    public void parseJson(JSONObject json) {
        programId = json.optInt("id");
        id = programId;
        name = json.optString("name");
        displayName = json.optString("displayName", name);
        code = json.optString("code");
        url = json.optString("url");
        newFlow = json.optBoolean("newFlow");
        emailLogin = json.optBoolean("emailLogin");
        loginMode = json.optInt("loginMode");
        loginType = json.optInt("loginType");
        loginRequired = json.optBoolean("loginRequired");
        loginAgreementRequired = json.optBoolean("loginAgreementRequired");
        passwordSet = json.optBoolean("passwordSet");
        encryptPasswords = json.optBoolean("encryptPasswords");
        readOnlyProfile = json.optBoolean("readOnlyProfile");
        fullMenuEnabled = json.optBoolean("fullMenuEnabled");
        eclaimsStatus = json.optInt("eclaimsStatus");
        eclaimAvailability = json.optInt("eclaimAvailability");
        androidEclaim = json.optInt("androidEclaim");
        androidEcard = json.optInt("androidEcard");
        typeId = json.optInt("typeId");
    }

    public String getDisplayName() {
        return displayName != null && !displayName.isEmpty() ? displayName : name;
    }

    /**
     * The program spinner shows the name.
     */
    @Override
    public String toString() {
        return name;
    }
}
