package com.zalratra.android.model;

import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.JsonParser;
import com.zalratra.android.application.MHCClinicLocatorApplication;
import com.zalratra.android.utility.AuthUtils;
import com.zalratra.android.utility.FormNetworkResponseRequest;
import com.zalratra.android.utility.JsonNetworkResponseRequest;
import com.zalratra.android.utility.MHCEncrypter;
import com.zalratra.android.utility.RequestManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member account: the one stored for the current user (getInstance) or a free one being set
 * up, and the client of every account call. The calls fill the fields of the instance they are
 * made on; only save() and saveAndReset() make an instance the stored one.
 * Stored with Gson in ClinicPrefs under STORE_KEY.
 */
public class UserAccount implements Serializable {

    private static final String TAG = "MHCUserAccount";

    private static final String STORE_KEY = "SHARED_PREFERENCES_USER_ACCOUNT";

    /** Account calls (AuthResponseHandler lists the ones that never prompt a re-login). */
    private static final String USERS_URL = "https://portal.example/api/v3/users/";

    /** Member data calls (family, benefit, open visit). */
    private static final String CLINICS_URL = "https://clinics.example/api/v3/";

    private static UserAccount instance;

    public String nric = "";
    public String name = "";
    public String email = "";
    /** The password as sent to the server: MHCEncrypter.encrypt(plain), "" when none. */
    public String password = "";
    public String contact = "";
    public String countryCode = "";
    public String companyCode = "";
    public String company = "";
    public String employeeNric = "";
    public String recordId = "";
    public String accessToken = "";
    public String policyNo = "";
    /** Null until the account has a password (VerifyOtpFragment sends it to set one). */
    public String loginId;
    /** Null until the member has agreed to the eClaims terms. */
    public String loginAgreementDate;

    /** "Y"/"N" flags of the server. */
    public String allowLogin = "N";
    public String loginEnabled = "Y";
    public String allowChat = "N";
    public String allowVipChat = "N";
    public String allowEcard = "N";
    public String allowEclaimSubmit = "N";
    public String allowViewBenefitBalance = "N";

    public boolean loggedIn;
    public boolean dependant;
    /** Set when the account finished the new-flow (email) setup. */
    public boolean newFlow;
    public boolean firstTime = true;
    public boolean contactVerified;
    public boolean rememberMe;
    public boolean restrictOtp;
    public boolean cl2Account;

    public Date birthDate;

    public InsuranceProgram program = new InsuranceProgram();

    /**
     * The e-card data. Transient for Java serialization (the account travels as an Intent extra
     * and MemberInfo keeps JSONArrays, which are not Serializable); Gson still stores it.
     */
    public transient MemberInfo benefit = new MemberInfo();

    /** For a dependant: the principal member; only its company code is known. */
    public transient MemberInfo principal;

    /** Family members by record id. */
    public Map<String, FamilyMember> family = new LinkedHashMap<>();

    /** The company records of a member with several, as {memberRecordId, companyName}. */
    public List<Map<String, String>> multipleRecords = new ArrayList<>();
    public Map<String, String> selectedRecord = new HashMap<>();

    public UserAccount() {
    }

    /**
     * The stored account, loaded on first use; a blank logged-out account when none is stored.
     */
    public static synchronized UserAccount getInstance() {
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    private static UserAccount load() {
        try {
            String json = (String) ClinicPrefs.getInstance(MHCClinicLocatorApplication.appContext).getObject(STORE_KEY, String.class);
            if (json != null) {
                UserAccount account = gson().fromJson(json, UserAccount.class);
                if (account != null) {
                    account.fillDefaults();
                    return account;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "stored account unreadable", ex);
        }
        return new UserAccount();
    }

    /**
     * Deletes the stored account; the next getInstance() starts blank.
     */
    public static synchronized void clearStored() {
        ClinicPrefs.getInstance(MHCClinicLocatorApplication.appContext).remove(STORE_KEY);
        instance = null;
    }

    /** Gson with JSONArray written as plain JSON (MemberInfo keeps its arrays as JSONArray). */
    private static Gson gson() {
        return new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.STATIC)
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                .registerTypeAdapter(JSONArray.class, new TypeAdapter<JSONArray>() {
                    @Override
                    public void write(JsonWriter out, JSONArray value) throws IOException {
                        if (value == null) {
                            out.nullValue();
                        } else {
                            out.jsonValue(value.toString());
                        }
                    }

                    @Override
                    public JSONArray read(JsonReader in) throws IOException {
                        if (in.peek() == JsonToken.NULL) {
                            in.nextNull();
                            return null;
                        }
                        try {
                            return new JSONArray(new JsonParser().parse(in).toString());
                        } catch (JSONException e) {
                            return null;
                        }
                    }
                })
                .create();
    }

    /** An account from an Intent extra comes without its benefit: a blank one instead. */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        benefit = new MemberInfo();
    }

    /** After a Gson load: fields missing from older stored JSON get their defaults again. */
    private void fillDefaults() {
        UserAccount blank = new UserAccount();
        if (nric == null) nric = blank.nric;
        if (name == null) name = blank.name;
        if (email == null) email = blank.email;
        if (password == null) password = blank.password;
        if (contact == null) contact = blank.contact;
        if (countryCode == null) countryCode = blank.countryCode;
        if (companyCode == null) companyCode = blank.companyCode;
        if (company == null) company = blank.company;
        if (employeeNric == null) employeeNric = blank.employeeNric;
        if (recordId == null) recordId = blank.recordId;
        if (accessToken == null) accessToken = blank.accessToken;
        if (policyNo == null) policyNo = blank.policyNo;
        if (allowLogin == null) allowLogin = blank.allowLogin;
        if (loginEnabled == null) loginEnabled = blank.loginEnabled;
        if (allowChat == null) allowChat = blank.allowChat;
        if (allowVipChat == null) allowVipChat = blank.allowVipChat;
        if (allowEcard == null) allowEcard = blank.allowEcard;
        if (allowEclaimSubmit == null) allowEclaimSubmit = blank.allowEclaimSubmit;
        if (allowViewBenefitBalance == null) allowViewBenefitBalance = blank.allowViewBenefitBalance;
        if (program == null) program = blank.program;
        if (benefit == null) benefit = blank.benefit;
        if (family == null) family = blank.family;
        if (multipleRecords == null) multipleRecords = blank.multipleRecords;
        if (selectedRecord == null) selectedRecord = blank.selectedRecord;
    }

    /**
     * An independent copy (through Gson, like the stored form).
     */
    public UserAccount copy() {
        Gson gson = gson();
        UserAccount account = gson.fromJson(gson.toJson(this), UserAccount.class);
        account.fillDefaults();
        return account;
    }

    /**
     * Stores this account as the current one. When this is not the shared instance, the shared
     * one is left as it is until saveAndReset.
     */
    public void save() {
        ClinicPrefs.getInstance(MHCClinicLocatorApplication.appContext).putObject(gson().toJson(this), STORE_KEY);
    }

    /**
     * Stores this account and drops the shared instance, so the next getInstance() reads this
     * state back.
     */
    public void saveAndReset() {
        save();
        synchronized (UserAccount.class) {
            instance = null;
        }
    }

    /**
     * Back to a logged-out account of the same program (the account details stay so the welcome
     * back screens can use them), and stored.
     */
    public void resetAndSave() {
        loggedIn = false;
        password = "";
        accessToken = "";
        loginAgreementDate = null;
        benefit = new MemberInfo();
        principal = null;
        family = new LinkedHashMap<>();
        multipleRecords = new ArrayList<>();
        selectedRecord = new HashMap<>();
        save();
    }

    /**
     * Logs out locally: the member data and the session go, the program stays, and with "remember
     * me" the email too (the welcome back screen and the login form read it).
     */
    public void logout() {
        InsuranceProgram currentProgram = program;
        UserAccount blank = new UserAccount();
        blank.program = currentProgram;
        blank.firstTime = false;
        if (rememberMe) {
            blank.rememberMe = true;
            blank.email = email;
            blank.dependant = dependant;
        }
        blank.save();
        synchronized (UserAccount.class) {
            instance = null;
        }
        loggedIn = false;
        accessToken = "";
        password = "";
    }

    /**
     * The password for Basic auth: already encrypted when stored; never null.
     */
    public String getEncodedPassword() {
        return password == null ? "" : password;
    }

    public String getMaskedNric() {
        if (nric == null || nric.length() <= 5) {
            return nric == null ? "" : nric;
        }
        StringBuilder stars = new StringBuilder();
        for (int i = 0; i < nric.length() - 5; i++) {
            stars.append("*");
        }
        return stars + nric.substring(nric.length() - 5);
    }

    public boolean hasEmail() {
        return email != null && !email.trim().isEmpty();
    }

    /**
     * Name, NRIC and email known: enquiries go through the mail app, else the in-app form.
     */
    public boolean isProfileComplete() {
        return hasEmail() && name != null && !name.trim().isEmpty() && nric != null && !nric.trim().isEmpty();
    }

    // ---------------------------------------------------------------------------------------
    // Account calls
    // ---------------------------------------------------------------------------------------

    /** {email, programId, isDependant, password} → the account with a new access token. */
    public void login(JSONObject params, final ResultCallback callback) {
        callback.onStart();
        sendJson(Request.Method.POST, USERS_URL + "login", params, false, accountAnswer(callback));
    }

    /** Logs in again for the email-login programs (same body as login). */
    public void postLoginAgreement(JSONObject params, final ResultCallback callback) {
        callback.onStart();
        sendJson(Request.Method.POST, USERS_URL + "loginAgreement", params, false, accountAnswer(callback));
    }

    /**
     * The eClaims login of the current member (Basic auth with the eClaims password); a 401
     * "Password incorrect" when it is not set or wrong.
     */
    public void fetchLoginAgreement(Map<String, String> params, final ResultCallback callback) {
        callback.onStart();
        sendForm(Request.Method.GET, USERS_URL + "loginAgreement", params, true, accountAnswer(callback));
    }

    /**
     * Old-flow verification by nric and birth date: the member's family (false), or the company
     * records to choose from (true, a 300 answer).
     */
    public void fetchLoginAgreement(Map<String, String> params, final BooleanCallback callback) {
        callback.onStart();
        Map<String, String> query = params != null ? params : new HashMap<String, String>();
        query.put("nric", nric.trim());
        if (birthDate != null) {
            query.put("dob", formatDate(birthDate, "yyyy-MM-dd"));
        }
        sendForm(Request.Method.GET, USERS_URL + "loginAgreement", query, false, new Answer() {
            @Override
            public void onSuccess(int status, String body) throws JSONException {
                JSONObject json = new JSONObject(body);
                parseAccount(json);
                if (hasRecords(json)) {
                    callback.onResult(parseRecords(json.getJSONArray("records").toString()), true, null);
                } else {
                    callback.onResult(family, false, null);
                }
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                if (status == 300) {
                    callback.onResult(parseRecords(body), true, null);
                } else {
                    callback.onResult(null, false, error);
                }
            }
        });
    }

    /** {nric, programId} → the account flags (loginEnabled, allowLogin, loginAgreementDate). */
    public void fetchLoginAgreementLocal(Map<String, String> params, final ResultCallback callback) {
        callback.onStart();
        sendForm(Request.Method.GET, USERS_URL + "loginAgreementLocal", params, false, accountAnswer(callback));
    }

    /** {e: email, p: plain eClaims password} → agrees to the eClaims terms and sets the password. */
    public void addLoginAgreement(HashMap<String, String> params, final ResultCallback callback) {
        callback.onStart();
        sendForm(Request.Method.POST, USERS_URL + "addLoginAgreement", params, true, accountAnswer(callback));
    }

    /** {nric} → 409 when the contact number is not verified. */
    public void verifyAccount(JSONObject params, final ResultCallback callback) {
        callback.onStart();
        sendJson(Request.Method.POST, USERS_URL + "verifyAccount", params, true, accountAnswer(callback));
    }

    /** {nric, dob "dd/MM/yyyy", email, contactNo, countryCode, programId, isDependant}. */
    public void register(JSONObject params, final ResultCallback callback) {
        callback.onStart();
        sendJson(Request.Method.POST, USERS_URL + "register", params, false, accountAnswer(callback));
    }

    /** {programid, nric, employee_nric, name, email, contact, dob "dd/MM/yyyy", record_id}. */
    public void registerDependant(HashMap<String, String> params, final ResultCallback callback) {
        callback.onStart();
        sendForm(Request.Method.POST, USERS_URL + "registerDependant", params, false, accountAnswer(callback));
    }

    /**
     * {nric, employee_nric, programid, dob} → the dependant (false) or records (true); 406 = no
     * account yet.
     */
    public void verifyDependant(HashMap<String, String> params, final BooleanCallback callback) {
        callback.onStart();
        sendForm(Request.Method.POST, USERS_URL + "verifyDependant", params, false, accountOrRecords(callback, false));
    }

    /** verifyDependant for the chosen record ("record_id"), which becomes the selected one. */
    public void verifyDependantWithRecordId(HashMap<String, String> params, final ResultCallback callback) {
        callback.onStart();
        for (Map<String, String> record : multipleRecords) {
            if (record.get("memberRecordId").equals(params.get("record_id"))) {
                selectedRecord = record;
            }
        }
        sendForm(Request.Method.POST, USERS_URL + "verifyDependant", params, false, accountAnswer(callback));
    }

    /** {nric, employee_nric, programid} → the dependant's e-card (false) or records (true). */
    public void loginDependant(Map<String, String> params, final BooleanCallback callback) {
        callback.onStart();
        sendForm(Request.Method.POST, USERS_URL + "loginDependant", params, false, accountOrRecords(callback, true));
    }

    /** loginDependant for the chosen record ("record_id"); the result is the benefit. */
    public void loginDependantWithRecordId(Map<String, String> params, final ResultCallback callback) {
        callback.onStart();
        sendForm(Request.Method.POST, USERS_URL + "loginDependant", params, false, new Answer() {
            @Override
            public void onSuccess(int status, String body) throws JSONException {
                parseAccount(new JSONObject(body));
                callback.onResult(benefit, null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                callback.onResult(null, error);
            }
        });
    }

    /**
     * Sends the contact OTP of the old flow. The count is the HTTP status: 200 sent, 202 contact
     * already verified; 409 (an error) = the contact is not on record.
     */
    public void generateOtp(JSONObject params, final CountCallback callback) {
        callback.onStart();
        sendJson(Request.Method.POST, USERS_URL + "requestOTP", params, false, new Answer() {
            @Override
            public void onSuccess(int status, String body) {
                callback.onResult(body, status, null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                callback.onResult(null, status, error);
            }
        });
    }

    /** Sends the registration OTP again (same body as generateOtp). */
    public void requestRegistrationOtp(JSONObject params, final StatusRequestListener listener) {
        listener.onRequestStart();
        sendJson(Request.Method.POST, USERS_URL + "requestOTP", params, false, statusAnswer(listener));
    }

    /** {nric, countryCode, contactNo} → an SMS OTP to the number on record. */
    public void sendSmsOtp(JSONObject params, final StatusRequestListener listener) {
        listener.onRequestStart();
        sendJson(Request.Method.POST, USERS_URL + "sendSmsOtp", withNric(params), false, statusAnswer(listener));
    }

    /** {otp} → checks the SMS OTP. */
    public void verifySmsOtp(JSONObject params, final RequestListener listener) {
        listener.onRequestStart();
        sendJson(Request.Method.POST, USERS_URL + "verifyOTP", withNric(params), false, requestAnswer(listener));
    }

    /** {otp} → checks the registration OTP and marks the contact verified. */
    public void verifyRegistrationSmsOtp(JSONObject params, final RequestListener listener) {
        listener.onRequestStart();
        sendJson(Request.Method.POST, USERS_URL + "verifyOTP", withNric(params), false, requestAnswer(listener));
    }

    /** An email OTP to the account's email. */
    public void sendEmailOtp(JSONObject params, final RequestListener listener) {
        listener.onRequestStart();
        sendJson(Request.Method.POST, USERS_URL + "sendEmailOtp", withNric(params), true, requestAnswer(listener));
    }

    /** {otp} → checks the email OTP. */
    public void verifyEmailOtp(JSONObject params, final RequestListener listener) {
        listener.onRequestStart();
        sendJson(Request.Method.POST, USERS_URL + "verifyEmail", withNric(params), true, requestAnswer(listener));
    }

    /** {otp} → checks the email OTP of the setup; the answer tells whether a password exists (loginId). */
    public void verifySetupOtp(JSONObject params, final RequestListener listener) {
        listener.onRequestStart();
        loginId = null;
        sendJson(Request.Method.POST, USERS_URL + "verifySetupOtp", withNric(params), true, requestAnswer(listener));
    }

    /** The account as the server has it. */
    public void loadProfile(Map<String, String> params, final CachedRequestListener listener) {
        listener.onRequestStart();
        sendForm(Request.Method.GET, USERS_URL + "profile", params, true, new Answer() {
            @Override
            public void onSuccess(int status, String body) throws JSONException {
                parseAccount(new JSONObject(body));
                listener.onRequestComplete(UserAccount.this, false, null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                listener.onRequestComplete(null, false, error);
            }
        });
    }

    /** {password: encrypted} → the first password of a new-flow account. */
    public void setPassword(JSONObject params, final ResultCallback callback) {
        callback.onStart();
        sendJson(Request.Method.POST, USERS_URL + "setPassword", params, true, accountAnswer(callback));
    }

    /** {password: encrypted} → a new password for an account that had one. */
    public void setPasswordExisted(JSONObject params, final ResultCallback callback) {
        callback.onStart();
        sendJson(Request.Method.POST, USERS_URL + "setPasswordExisted", params, true, accountAnswer(callback));
    }

    /** {email, programId, isDependant} → a reset link by email. */
    public void resetPassword(JSONObject params, final ResultCallback callback) {
        callback.onStart();
        sendJson(Request.Method.POST, USERS_URL + "resetPassword", params, false, plainAnswer(callback));
    }

    /** resetPassword for this account. */
    public void resetPassword(final ResultCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("email", email);
            params.put("programId", program.programId);
            params.put("isDependant", dependant);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        resetPassword(params, callback);
    }

    /** Resets the eClaims password of this account (by nric). */
    public void resetPasswordByNric(final ResultCallback callback) {
        callback.onStart();
        JSONObject params = new JSONObject();
        try {
            params.put("nric", nric);
            params.put("programId", program.programId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(Request.Method.POST, USERS_URL + "resetPasswordByNric", params, false, plainAnswer(callback));
    }

    /** {dob, contactNo, countryCode, programId, isDependant} → the user id (email) as a String. */
    public void retrieveUsername(JSONObject params, final ResultCallback callback) {
        callback.onStart();
        sendJson(Request.Method.POST, USERS_URL + "retrieveUsername", params, false, new Answer() {
            @Override
            public void onSuccess(int status, String body) throws JSONException {
                callback.onResult(new JSONObject(body).optString("username"), null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                callback.onResult(null, error);
            }
        });
    }

    /** {oldPassword, newPassword}, both encrypted; on success the account keeps the new one. */
    public void changePassword(JSONObject params, final ResultCallback callback) {
        callback.onStart();
        sendJson(Request.Method.POST, USERS_URL + "changePassword", params, true,
                passwordAnswer(params.optString("newPassword"), callback));
    }

    /** {password: old plain, p: new plain} → the eClaims password, which the account keeps encrypted. */
    public void changeOldPassword(HashMap<String, String> params, final ResultCallback callback) {
        callback.onStart();
        sendForm(Request.Method.POST, USERS_URL + "changeOldPassword", params, true,
                passwordAnswer(MHCEncrypter.encrypt(params.get("p")), callback));
    }

    /** Loads CountryCodeCollection; the result is its list. */
    public void getCountries(final ResultCallback callback) {
        callback.onStart();
        sendForm(Request.Method.GET, USERS_URL + "countries", null, false, new Answer() {
            @Override
            public void onSuccess(int status, String body) throws JSONException {
                CountryCodeCollection.getInstance().loadCountryCodes(new JSONArray(body));
                callback.onResult(CountryCodeCollection.getInstance().getCountryCodes(), null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                callback.onResult(null, error);
            }
        });
    }

    /** {email} → the account's new email. */
    public void changeEmail(JSONObject params, final ResultCallback callback) {
        callback.onStart();
        sendJson(Request.Method.POST, USERS_URL + "changeEmail", params, true, accountAnswer(callback));
    }

    /** {contactNo, countryCode} → an OTP to a new contact number. */
    public void sendContactOtp(JSONObject params, final ResultCallback callback) {
        callback.onStart();
        sendJson(Request.Method.POST, USERS_URL + "sendContactOtp", params, true, plainAnswer(callback));
    }

    /** {otp} → the new contact number becomes the account's. */
    public void verifyNewContact(JSONObject params, final ResultCallback callback) {
        callback.onStart();
        sendJson(Request.Method.POST, USERS_URL + "verifyNewContact", params, true, accountAnswer(callback));
    }

    /** {otp} → the contact number on record is verified. */
    public void verifyContact(JSONObject params, final ResultCallback callback) {
        callback.onStart();
        sendJson(Request.Method.POST, USERS_URL + "verifyContact", params, true, accountAnswer(callback));
    }

    // ---------------------------------------------------------------------------------------
    // Member data calls
    // ---------------------------------------------------------------------------------------

    /** The family (false), or the company records to choose from (true). */
    public void getFamily(Map<String, String> params, final BooleanCallback callback) {
        callback.onStart();
        sendForm(Request.Method.GET, CLINICS_URL + "family", params, true, new Answer() {
            @Override
            public void onSuccess(int status, String body) throws JSONException {
                parseFamily(new JSONArray(body));
                callback.onResult(family, false, null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                if (status == 300) {
                    callback.onResult(parseRecords(body), true, null);
                } else {
                    callback.onResult(null, false, error);
                }
            }
        });
    }

    /** The family under the selected company record. */
    public void getFamilyWithRecordId(Map<String, String> params, final ResultCallback callback) {
        callback.onStart();
        Map<String, String> query = params != null ? params : new HashMap<String, String>();
        query.put("recordId", currentRecordId());
        sendForm(Request.Method.GET, CLINICS_URL + "family", query, true, new Answer() {
            @Override
            public void onSuccess(int status, String body) throws JSONException {
                parseFamily(new JSONArray(body));
                callback.onResult(family, null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                callback.onResult(null, error);
            }
        });
    }

    /**
     * The e-card benefit, of the member or of the dependant named by params "nric": the benefit
     * (false), or the company records to choose from (true). 409 "Benefit Scheme is not allowed."
     * for members whose scheme has no e-card.
     */
    public void getBenefit(Map<String, String> params, final BooleanCallback callback) {
        callback.onStart();
        sendForm(Request.Method.GET, CLINICS_URL + "benefit", params, true, new Answer() {
            @Override
            public void onSuccess(int status, String body) throws JSONException {
                benefit = new MemberInfo(new JSONObject(body));
                callback.onResult(benefit, false, null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                if (status == 300) {
                    callback.onResult(parseRecords(body), true, null);
                } else {
                    callback.onResult(null, false, error);
                }
            }
        });
    }

    /** The benefit under the selected company record. */
    public void getBenefitWithRecordId(Map<String, String> params, final ResultCallback callback) {
        callback.onStart();
        Map<String, String> query = params != null ? params : new HashMap<String, String>();
        query.put("recordId", currentRecordId());
        sendForm(Request.Method.GET, CLINICS_URL + "benefit", query, true, new Answer() {
            @Override
            public void onSuccess(int status, String body) throws JSONException {
                benefit = new MemberInfo(new JSONObject(body));
                callback.onResult(benefit, null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                callback.onResult(null, error);
            }
        });
    }

    /** Registers a visit at the clinic of a scanned QR code; 404 when the code names no clinic. */
    public void addOpenVisit(String qrCode, final ResultCallback callback) {
        callback.onStart();
        JSONObject params = new JSONObject();
        try {
            params.put("qrCode", qrCode);
            params.put("nric", nric);
            params.put("recordId", currentRecordId());
            params.put("programId", program.programId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(Request.Method.POST, CLINICS_URL + "openVisit", params, true, new Answer() {
            @Override
            public void onSuccess(int status, String body) throws JSONException {
                callback.onResult(body.trim().isEmpty() ? new JSONObject() : new JSONObject(body), null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                callback.onResult(null, error);
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Parsing
    // ---------------------------------------------------------------------------------------

    /**
     * Takes the account keys the answer has; keys it lacks leave the fields as they are.
     * "family" and "benefit" are read when present.
     */
    void parseAccount(JSONObject json) throws JSONException {
        nric = json.has("nric") ? json.optString("nric") : nric;
        name = json.has("name") ? json.optString("name") : name;
        email = json.has("email") ? json.optString("email") : email;
        contact = json.has("contactNo") ? json.optString("contactNo") : contact;
        countryCode = json.has("countryCode") ? json.optString("countryCode") : countryCode;
        companyCode = json.has("companyCode") ? json.optString("companyCode") : companyCode;
        company = json.has("companyName") ? json.optString("companyName") : company;
        employeeNric = json.has("employeeNric") ? json.optString("employeeNric") : employeeNric;
        recordId = json.has("recordId") ? json.optString("recordId") : recordId;
        accessToken = json.has("accessToken") ? json.optString("accessToken") : accessToken;
        policyNo = json.has("policyNo") ? json.optString("policyNo") : policyNo;
        if (json.has("loginId")) loginId = json.isNull("loginId") ? null : json.optString("loginId");
        if (json.has("loginAgreementDate")) {
            loginAgreementDate = json.isNull("loginAgreementDate") ? null : json.optString("loginAgreementDate");
        }
        allowLogin = json.has("allowLogin") ? json.optString("allowLogin") : allowLogin;
        loginEnabled = json.has("loginEnabled") ? json.optString("loginEnabled") : loginEnabled;
        allowChat = json.has("allowChat") ? json.optString("allowChat") : allowChat;
        allowVipChat = json.has("allowVipChat") ? json.optString("allowVipChat") : allowVipChat;
        allowEcard = json.has("allowEcard") ? json.optString("allowEcard") : allowEcard;
        allowEclaimSubmit = json.has("allowEclaimSubmit") ? json.optString("allowEclaimSubmit") : allowEclaimSubmit;
        allowViewBenefitBalance = json.has("allowViewBenefitBalance") ? json.optString("allowViewBenefitBalance") : allowViewBenefitBalance;
        dependant = json.has("isDependant") ? json.optBoolean("isDependant") : dependant;
        restrictOtp = json.has("restrictOtp") ? json.optBoolean("restrictOtp") : restrictOtp;
        contactVerified = json.has("contactVerified") ? json.optBoolean("contactVerified") : contactVerified;
        cl2Account = json.has("cl2Account") ? json.optBoolean("cl2Account") : cl2Account;
        if (json.has("dob")) {
            Date dob = parseDate(json.optString("dob"), "yyyy-MM-dd");
            if (dob != null) birthDate = dob;
        }
        if (json.has("principalCompanyCode")) {
            principal = new MemberInfo();
            principal.setPolicyNumber(json.optString("principalCompanyCode"));
        }
        if (json.optJSONArray("family") != null) {
            parseFamily(json.getJSONArray("family"));
        }
        if (json.optJSONObject("benefit") != null) {
            benefit = new MemberInfo(json.getJSONObject("benefit"));
        }
    }

    private void parseFamily(JSONArray jArray) {
        family = new LinkedHashMap<>();
        for (int i = 0; i < jArray.length(); i++) {
            FamilyMember member = new FamilyMember(jArray.optJSONObject(i));
            family.put(member.getMemberRecordId(), member);
        }
    }

    /**
     * A 300 answer: the company records [{"id", "c"}] of a member with several. Adds the new ones
     * to multipleRecords as {memberRecordId, companyName}, selects the first when none is, and
     * returns the records of the answer.
     */
    private ArrayList<Map<String, String>> parseRecords(String body) {
        ArrayList<Map<String, String>> records = new ArrayList<>();
        try {
            JSONArray jArray = new JSONArray(body);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject record = jArray.getJSONObject(i);
                Map<String, String> recordMap = new HashMap<>();
                recordMap.put("memberRecordId", record.optString("id"));
                recordMap.put("companyName", record.optString("c"));
                records.add(recordMap);
                if (!multipleRecords.contains(recordMap)) {
                    multipleRecords.add(recordMap);
                }
            }
        } catch (JSONException ex) {
            Log.e(TAG, "records unreadable", ex);
        }
        if (selectedRecord.get("memberRecordId") == null && multipleRecords.size() > 0) {
            selectedRecord = multipleRecords.get(0);
        }
        return records;
    }

    /**
     * The calls made before the member has a session answer 200 with the account (and its access
     * token) and, for a member with several company records, "records" [{"id", "c"}] to choose
     * from; the calls with a session answer 300 with the records instead.
     */
    private static boolean hasRecords(JSONObject json) {
        JSONArray records = json.optJSONArray("records");
        return records != null && records.length() > 1;
    }

    private String currentRecordId() {
        String id = selectedRecord.get("memberRecordId");
        return id != null ? id : recordId;
    }

    private JSONObject withNric(JSONObject params) {
        JSONObject json = params != null ? params : new JSONObject();
        try {
            if (!json.has("nric") && nric != null && !nric.isEmpty()) {
                json.put("nric", nric);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    private static Date parseDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Requests
    // ---------------------------------------------------------------------------------------

    /** What a call does with its answer. */
    private interface Answer {
        void onSuccess(int status, String body) throws JSONException;

        /** status 0 when there was no answer. */
        void onError(int status, String body, ErrorInfo error);
    }

    /** The account keys of the answer go into this account; the result is the account. */
    private Answer accountAnswer(final ResultCallback callback) {
        return new Answer() {
            @Override
            public void onSuccess(int status, String body) throws JSONException {
                if (!body.trim().isEmpty()) {
                    parseAccount(new JSONObject(body));
                }
                callback.onResult(UserAccount.this, null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                callback.onResult(null, error);
            }
        };
    }

    /** The account (false) or a 300 list of records (true). */
    private Answer accountOrRecords(final BooleanCallback callback, final boolean benefitResult) {
        return new Answer() {
            @Override
            public void onSuccess(int status, String body) throws JSONException {
                JSONObject json = new JSONObject(body);
                parseAccount(json);
                if (hasRecords(json)) {
                    callback.onResult(parseRecords(json.getJSONArray("records").toString()), true, null);
                } else {
                    callback.onResult(benefitResult ? benefit : UserAccount.this, false, null);
                }
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                if (status == 300) {
                    callback.onResult(parseRecords(body), true, null);
                } else {
                    callback.onResult(null, false, error);
                }
            }
        };
    }

    /** The answer's text is the result. */
    private Answer plainAnswer(final ResultCallback callback) {
        return new Answer() {
            @Override
            public void onSuccess(int status, String body) {
                callback.onResult(body, null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                callback.onResult(null, error);
            }
        };
    }

    /** As plainAnswer; on success the account holds the new (encrypted) password and is stored. */
    private Answer passwordAnswer(final String newPassword, final ResultCallback callback) {
        return new Answer() {
            @Override
            public void onSuccess(int status, String body) {
                password = newPassword;
                save();
                callback.onResult(body, null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                callback.onResult(null, error);
            }
        };
    }

    private Answer requestAnswer(final RequestListener listener) {
        return new Answer() {
            @Override
            public void onSuccess(int status, String body) throws JSONException {
                if (body.trim().startsWith("{")) {
                    parseAccount(new JSONObject(body));
                }
                listener.onRequestComplete(UserAccount.this, null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                listener.onRequestComplete(null, error);
            }
        };
    }

    private Answer statusAnswer(final StatusRequestListener listener) {
        return new Answer() {
            @Override
            public void onSuccess(int status, String body) {
                listener.onRequestComplete(body, status, null);
            }

            @Override
            public void onError(int status, String body, ErrorInfo error) {
                listener.onRequestComplete(null, status, error);
            }
        };
    }

    /**
     * Protected calls carry the member's Basic auth (nric + encrypted password) and access token.
     */
    private Map<String, String> headers(boolean auth) {
        Map<String, String> headers = new HashMap<>();
        if (auth) {
            headers.put("Authorization", AuthUtils.basicAuthHeader(nric, getEncodedPassword()));
            headers.put("AccessToken", accessToken == null ? "" : accessToken);
        }
        return headers;
    }

    private void sendJson(int method, String url, JSONObject params, boolean auth, final Answer answer) {
        Log.d(TAG, "request " + url);
        JsonNetworkResponseRequest request = new JsonNetworkResponseRequest(method, url,
                params != null ? params : new JSONObject(), headers(auth),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        deliver(response, answer);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fail(error, answer);
                    }
                });
        RequestManager.addToRequestQueue(request);
    }

    /**
     * Form calls; on GET the params go into the query string (Volley sends no body on GET).
     */
    private void sendForm(int method, String url, Map<String, String> params, boolean auth, final Answer answer) {
        if (method == Request.Method.GET && params != null && !params.isEmpty()) {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() == null) continue;
                query.append(query.length() == 0 ? "?" : "&");
                query.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue()));
            }
            url += query;
        }
        Log.d(TAG, "request " + url);
        FormNetworkResponseRequest request = new FormNetworkResponseRequest(method, url,
                params != null ? params : new HashMap<String, String>(), headers(auth),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        deliver(response, answer);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fail(error, answer);
                    }
                });
        RequestManager.addToRequestQueue(request);
    }

    private void deliver(NetworkResponse response, Answer answer) {
        String body = response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8);
        try {
            answer.onSuccess(response.statusCode, body);
        } catch (JSONException ex) {
            Log.e(TAG, "response unreadable", ex);
            HashMap<String, String> errors = new HashMap<>();
            errors.put("Message", "Error in response data.");
            answer.onError(response.statusCode, body, new ErrorInfo(TAG, errors, response.statusCode));
        }
    }

    /**
     * The ErrorInfo of a failed call: the status in code; the text from the "Message" header, or
     * for a 409 the reasons of the body, else the default of ErrorInfo.
     */
    private void fail(VolleyError error, Answer answer) {
        HashMap<String, String> errors = new HashMap<>();
        NetworkResponse response = error.networkResponse;
        if (response == null) {
            answer.onError(0, "", new ErrorInfo(TAG, errors));
            return;
        }
        String body = response.data == null ? "" : new String(response.data, StandardCharsets.UTF_8);
        if (response.statusCode == 409) {
            errors = ClinicCollection.parseErrorMessages(body, errors);
        }
        String message = response.headers == null ? null : response.headers.get("Message");
        if (message != null && !message.isEmpty()) {
            errors.put("Message", message);
        }
        Log.e(TAG, "response error " + response.statusCode + " " + errors.get("Message"));
        answer.onError(response.statusCode, body, new ErrorInfo(TAG, errors, response.statusCode));
    }
}
