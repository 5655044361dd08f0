/*
 * Fetches the clinic list for the current UserAccount over a Volley GET and keeps it in two static
 * caches: one keyed by clinic id, and one keyed by type name and then id. It then serves filtered,
 * distance-sorted or text-searched views of that cache. fetchClinics and fetchClinicsByRecordId
 * both call onStart first. They answer from the cache when useCache is set and the type map is
 * non-empty; otherwise they clear the cache, build the URL and enqueue the request. Their success
 * listener fills the cache through cacheClinics, hands the type names to ClinicTypeSettings and
 * returns getFilteredClinics. Error responses become an ErrorInfo holding a "Message" entry. All
 * state is static, and searchClinics finds nothing until getInstance has created the instance.
 */
package com.zalratra.android.model;

import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.utility.FormStringRequest;
import com.zalratra.android.utility.MHCEncrypter;
import com.zalratra.android.utility.RequestManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClinicCollection {
    /**
     * Created lazily by getInstance. It has no fields of its own and exists only so callers can
     * reach getFilteredClinics.
     */
    private static ClinicCollection instance;
    /**
     * Keyed by each clinic JSON's "c" value, as set in cacheClinics. A later clinic with the same
     * key replaces the earlier one.
     */
    private static Map<String, Clinic> clinicsById = new HashMap();
    /**
     * Outer key is Clinic.getTypeName() and inner key is the same id as clinicsById. Its key set
     * becomes the type list given to ClinicTypeSettings, and its being non-empty is the only test
     * for "cache loaded".
     */
    private static Map<String, Map<String, Clinic>> clinicsByType = new HashMap();
    /**
     * When set, the fetch methods look for a benefit policy whose "plc" equals it and add policyNo
     * and planCode to the request URL. Changing it does not clear the cache, so a later call with
     * useCache can still return clinics fetched under the old value.
     */
    private static String planCode;

    /**
     * Leaves planCode and the instance alone. The fetch methods call it before every network
     * request because cacheClinics only adds entries; without it, clinics from earlier responses
     * would stay mixed in.
     */
    public static void clearCache() {
        clinicsById.clear();
        clinicsByType.clear();
    }

    /**
     * Also forgets the plan code of the last account, for a logout.
     */
    public static void clearStoredData() {
        clearCache();
        planCode = null;
    }

    /**
     * The callback gets onStart, then onResult with either the filtered clinic list or a null list
     * and an ErrorInfo. resourcePara travels with the request through FormStringRequest. With
     * useCache false, the network is always used.
     */
    public static void fetchClinics(Map<String, String> resourcePara, boolean useCache, final ResultCallback callback) {
        callback.onStart();
        final UserAccount myAccount = UserAccount.getInstance();
        boolean usedCache = false;
        if (useCache) {
            Log.d("MHCClinicCollection", "useCache");
            // An empty response leaves this map empty, so the next call with useCache still goes
            // to the network.
            if (clinicsByType.size() != 0) {
                // load data from cache
                usedCache = true;
                List<Clinic> filteredClinics = ClinicCollection.getInstance().getFilteredClinics();
                // On a cache hit, onResult runs synchronously, before fetchClinics returns.
                callback.onResult(filteredClinics, null);
            }
        }
        if (!usedCache) {
            // Dropping the old clinics here means a failed request leaves an empty cache rather
            // than stale data.
            clearCache();
            Map<String, String> headerPara = new HashMap<>();
            // The base URL carries the programId and the nric, trimmed, encrypted by MHCEncrypter
            // and then escaped with Uri.encode.
            String url = "https://clinics.example/api/v3/clinics?programId=" + myAccount.program.programId + "&nric=" + Uri.encode(MHCEncrypter.encrypt(myAccount.nric.trim()));
            try {
                // The URL is only rebuilt at the end of this block, so any exception thrown while
                // reading the policies leaves the base URL in place.
                JSONArray benefits = myAccount.benefit.getPolicies();
                String policyNoFromProgramId = "";
                String planCodeFromProgramId = "";
                // Example: with a stored plan code "B" and policies
                // [{plc:"A",no:"1"},{plc:"B",no:"2"}], the loop stops at index 1 and yields
                // policyNo "2" and planCode "B". Only the first match counts.
                if (benefits != null && benefits.length() != 0 && ClinicCollection.getInstance().getPlanCode() != null) {
                    for (int i = 0; i < benefits.length(); i++) {
                        JSONObject benefitObj = benefits.getJSONObject(i);
                        String planCode = benefitObj.optString("plc");
                        if (planCode.equals(ClinicCollection.getInstance().getPlanCode())) {
                            policyNoFromProgramId = benefitObj.optString("no");
                            planCodeFromProgramId = benefitObj.optString("plc");
                            break;
                        }
                    }
                }
                // optString returns "" for a missing key, so a matching policy without a "no"
                // entry keeps the base URL.
                if (!policyNoFromProgramId.equals("") && !planCodeFromProgramId.equals("")) {
                    url = "https://clinics.example/api/v3/clinics?programId=" + myAccount.program.programId
                            + "&nric=" + Uri.encode(MHCEncrypter.encrypt(myAccount.nric.trim()))
                            + "&policyNo=" + Uri.encode(policyNoFromProgramId)
                            + "&planCode=" + Uri.encode(planCodeFromProgramId);
                }
            } catch (Exception ex) {
            }
            // The account's access token travels as the "AccessToken" header rather than in the
            // query.
            headerPara.put("AccessToken", myAccount.accessToken);
            Log.d("MHCClinicCollection", url);
            Log.d("MHCClinicCollection", "MyAccount2.shareMyAccount().program.code: " + myAccount.program.code);
            FormStringRequest strRequest = new FormStringRequest(com.android.volley.Request.Method.GET, url,
                    resourcePara, headerPara,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.v("MHCClinicCollection", "response success");
                            Log.v("MHCClinicCollection", "response " + response);
                            try {
                                // The body must be a JSON array; anything else ends in "Error in
                                // response data." and an empty cache.
                                JSONArray result1 = new JSONArray(response);
                                cacheClinics(result1);
                                // This runs before getFilteredClinics, which reads the selected
                                // type back from the same ClinicTypeSettings.
                                ArrayList<String> keyList = new ArrayList<>(clinicsByType.keySet());
                                ClinicTypeSettings.getInstance().setTypes(keyList);
                                // Of the two fetch methods, only fetchClinics clears the bitmap
                                // cache on success.
                                RequestManager.clearBitmapCache();
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                FlurryAgent.onError("MHCClinicCollection_ClinicListParseError", ex.getMessage(), ex);
                                HashMap<String, String> errors = new HashMap();
                                errors.put("Message", "Error in response data.");
                                ErrorInfo error = new ErrorInfo("MHCClinicCollection", errors);
                                callback.onResult(null, error);
                                return;
                            }
                            List<Clinic> filteredClinics = ClinicCollection.getInstance().getFilteredClinics();
                            callback.onResult(filteredClinics, null);
                        }
                    }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    Log.e("MHCClinicCollection", "response error");
                    Log.e("MHCClinicCollection", "response " + error.getMessage());
                    Log.e("MHCClinicCollection", "networkResponse" + error.networkResponse);
                    com.android.volley.NetworkResponse networkResponse = error.networkResponse;
                    HashMap<String, String> errors;
                    String data;
                    // Only a response with a body gets status-specific handling. Timeouts or
                    // missing bodies fall through to the generic "Unable to retrieve clinics"
                    // message.
                    if (!(networkResponse == null || networkResponse.data == null)) {
                        try {
                            Log.e("MHCClinicCollection", "error.networkResponse.statusCode " + error.networkResponse.statusCode);
                            data = new String(error.networkResponse.data, "UTF-8");
                            errors = new HashMap();
                            int errorCode = error.networkResponse.statusCode;
                            // Status 300 carries a JSON array of member records, each with "id"
                            // and "c". They are stored on the account, and the caller receives
                            // Message "300" instead of a clinic list.
                            if (errorCode == 300) {
                                // several member records match: store them so one can be picked
                                UserAccount account = UserAccount.getInstance();
                                try {
                                    Log.d("MHCClinicCollection", "responseData " + data);
                                    JSONArray records = new JSONArray(data);
                                    for (int i=0; i<records.length(); i++) {
                                        JSONObject record = records.getJSONObject(i);
                                        Log.d("MHCClinicCollection", "id " + record.optString("id"));
                                        Log.d("MHCClinicCollection", "c " + record.optString("c"));
                                        Map<String, String> recordMap = new HashMap<>();
                                        recordMap.put("memberRecordId", record.optString("id"));
                                        recordMap.put("companyName", record.optString("c"));
                                        // HashMap equality compares entries, so a record with the
                                        // same id and company name is not added twice across
                                        // repeated 300 responses.
                                        if (!account.multipleRecords.contains(recordMap)) {
                                            account.multipleRecords.add(recordMap);
                                        }
                                    }
                                    // An existing selection is kept; only an account with no
                                    // selected memberRecordId gets the first stored record.
                                    if (account.selectedRecord.get("memberRecordId") == null) {
                                        account.selectedRecord = account.multipleRecords.get(0);
                                    }
                                    // The account is saved before the callback, so the stored
                                    // records survive even if the caller restarts the flow.
                                    account.save();
                                    RequestManager.clearBitmapCache();
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    FlurryAgent.onError("MHCClinicCollection_ClinicListV2ResponseError", ex.getMessage(), ex);
                                    errors.put("Message", "Error in response data.");
                                    ErrorInfo error1 = new ErrorInfo("MHCClinicCollection", errors);
                                    callback.onResult(null, error1);
                                    return;
                                }
                                errors.put("Message", "300");
                                ErrorInfo error1 = new ErrorInfo("MHCClinicCollection", errors);
                                callback.onResult(null, error1);
                                return;
                            }
                            // These checks run in order and each may overwrite Message. A
                            // non-empty "Message" entry in error.networkResponse.headers is applied last and wins. Any
                            // other status without that entry leaves Message unset.
                            if (errorCode == 403) {
                                Log.e("MHCClinicCollection", "responseData " + data);
                                errors.put("Message", data);
                            }
                            if (error.networkResponse.statusCode == 404) {
                                errors.put("Message", "Sorry, this module is not applicable to you.");
                            }
                            if (error.networkResponse.statusCode == 409) {
                                errors = parseErrorMessages(data, errors);
                            }
                            Map<String, String> info = error.networkResponse.headers;
                            if (info != null && info.get("Message") != null && !error.networkResponse.headers.get("Message").isEmpty()) {
                                errors.put("Message", error.networkResponse.headers.get("Message"));
                            }
                            // The reported message is null when no branch set Message and no
                            // header supplied one.
                            FlurryAgent.onError("MHCClinicCollection_ClinicListResponseError", errors.get("Message"), error);
                            ErrorInfo error1 = new ErrorInfo("MHCClinicCollection", errors);
                            callback.onResult(null, error1);
                            return;
                        } catch (UnsupportedEncodingException | NullPointerException ex) {
                            ex.printStackTrace();
                            FlurryAgent.onError("MHCClinicCollection_ClinicListResponseError", ex.getMessage(), ex);
                        }
                    }
                    // This generic error is reached when there is no response body, or when
                    // decoding or handling it threw.
                    FlurryAgent.onError("MHCClinicCollection_ClinicListResponseError", error.getMessage(), error);
                    HashMap<String, String> errors1 = new HashMap();
                    errors1.put("Message", "Unable to retrieve clinics, please try again later.");
                    ErrorInfo error1 = new ErrorInfo("MHCClinicCollection", errors1);
                    callback.onResult(null, error1);
                }
            });
            // The method returns right after queueing; the result arrives later through the
            // listeners above.
            RequestManager.addToRequestQueue(strRequest);
        }
    }

    /**
     * Works like fetchClinics, with four differences. It builds the URL before checking the cache,
     * and it identifies the member by the selected record's memberRecordId. It has no special 300
     * handling, and it leaves the bitmap cache alone on success.
     */
    public static void fetchClinicsByRecordId(Map<String, String> resourcePara, boolean useCache, final ResultCallback callback) {
        callback.onStart();
        UserAccount account = UserAccount.getInstance();
        Map<String, String> headers = new HashMap<>();
        Log.d("MHCClinicCollection", "getClinicsWithRecordId memberRecordId: " + account.selectedRecord.get("memberRecordId") +
                " companyName: " + account.selectedRecord.get("companyName"));
        // The record id comes from account.selectedRecord, which the 300 branch of fetchClinics
        // fills.
        String url = "https://clinics.example/api/v3/clinics?programId=" + account.program.programId + "&recordId=" + account.selectedRecord.get("memberRecordId");
        try {
            JSONArray benefits = account.benefit.getPolicies();
            String policyNoFromProgramId = "";
            String planCodeFromProgramId = "";
            if (benefits != null && benefits.length() != 0 && ClinicCollection.getInstance().getPlanCode() != null) {
                for (int i = 0; i < benefits.length(); i++) {
                    JSONObject benefitObj = benefits.getJSONObject(i);
                    String planCode = benefitObj.optString("plc");
                    if (planCode.equals(ClinicCollection.getInstance().getPlanCode())) {
                        policyNoFromProgramId = benefitObj.optString("no");
                        planCodeFromProgramId = benefitObj.optString("plc");
                        break;
                    }
                }
            }
            // When a policy matches, this URL identifies the member by nric instead of recordId,
            // so the selected record no longer appears in the request.
            if (!policyNoFromProgramId.equals("") && !planCodeFromProgramId.equals("")) {
                url = "https://clinics.example/api/v3/clinics?programId=" + account.program.programId + "&nric="
                        + Uri.encode(MHCEncrypter.encrypt(account.nric.trim()))
                        + "&policyNo=" + Uri.encode(policyNoFromProgramId)
                        + "&planCode=" + Uri.encode(planCodeFromProgramId);
            }
        } catch (Exception ex) {
        }
        headers.put("AccessToken", account.accessToken);
        Log.d("MHCClinicCollection", url);
        Log.d("MHCClinicCollection", "MyAccount2.shareMyAccount().program.code: " + account.program.code);
        // if the cache is still in memory, then return that.
        boolean usedCache = false;
        if (useCache) {
            Log.d("MHCClinicCollection", "useCache");
            if (clinicsByType.size() != 0) {
                // load data from cache
                usedCache = true;
                List<Clinic> filteredClinics = ClinicCollection.getInstance().getFilteredClinics();
                callback.onResult(filteredClinics, null);
            }
        }
        // Same order as in fetchClinics: clear, request, then refill through cacheClinics on
        // success.
        if (!usedCache) {
            clearCache();
            FormStringRequest strRequest = new FormStringRequest(com.android.volley.Request.Method.GET, url, resourcePara, headers, new com.android.volley.Response.Listener<String>() {
                public void onResponse(String response) {
                    Log.v("MHCClinicCollection", "response success");
                    Log.v("MHCClinicCollection", "response " + response);
                    try {
                        JSONArray result1 = new JSONArray(response);
                        cacheClinics(result1);
                        ArrayList<String> keyList = new ArrayList<>(clinicsByType.keySet());
                        ClinicTypeSettings.getInstance().setTypes(keyList);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        FlurryAgent.onError("MHCClinicCollection_ClinicListParseError", ex.getMessage(), ex);
                        HashMap<String, String> errors = new HashMap();
                        errors.put("Message", "Error in response data.");
                        ErrorInfo error = new ErrorInfo("MHCClinicCollection", errors);
                        callback.onResult(null, error);
                        return;
                    }
                    List<Clinic> filteredClinics = getInstance().getFilteredClinics();
                    callback.onResult(filteredClinics, null);
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    Log.e("MHCClinicCollection", "response error");
                    Log.e("MHCClinicCollection", "response " + error.getMessage());
                    Log.e("MHCClinicCollection", "networkResponse" + error.networkResponse);
                    com.android.volley.NetworkResponse networkResponse = error.networkResponse;
                    HashMap<String, String> errors;
                    String data;
                    if (networkResponse != null && networkResponse.data != null) {
                        try {
                            Log.e("MHCClinicCollection", "error.networkResponse.statusCode " + error.networkResponse.statusCode);
                            data = new String(error.networkResponse.data, "UTF-8");
                            errors = new HashMap();
                            // A 300 response gets no branch here, so unless a "Message" header is
                            // present it yields an ErrorInfo with Message unset.
                            if (error.networkResponse.statusCode == 403) {
                                Log.e("MHCClinicCollection", "responseData " + data);
                                errors.put("Message", data);
                            }
                            if (error.networkResponse.statusCode == 404) {
                                data = "Sorry, this module is not applicable to you.";
                                errors.put("Message", data);
                            }
                            // As in fetchClinics, the 409 text comes from parseErrorMessages, and
                            // a non-empty "Message" header applied next still overrides it.
                            if (error.networkResponse.statusCode == 409) {
                                errors = parseErrorMessages(data, errors);
                            }
                            Map<String, String> info = error.networkResponse.headers;
                            if (info != null && info.get("Message") != null && !error.networkResponse.headers.get("Message").isEmpty()) {
                                errors.put("Message", error.networkResponse.headers.get("Message"));
                            }
                            FlurryAgent.onError("MHCClinicCollection_ClinicListResponseError", errors.get("Message"), error);
                            ErrorInfo error1 = new ErrorInfo("MHCClinicCollection", errors);
                            callback.onResult(null, error1);
                            return;
                        } catch (UnsupportedEncodingException | NullPointerException ex) {
                            ex.printStackTrace();
                            FlurryAgent.onError("MHCClinicCollection_ClinicListResponseError", ex.getMessage(), ex);
                        }
                    }
                    // Reached when there is no response body, or after an encoding or null error
                    // while reading one.
                    FlurryAgent.onError("MHCClinicCollection_ClinicListResponseError", error.getMessage(), error);
                    HashMap<String, String> errors1 = new HashMap();
                    errors1.put("Message", "Unable to retrieve clinics, please try again later.");
                    ErrorInfo error1 = new ErrorInfo("MHCClinicCollection", errors1);
                    callback.onResult(null, error1);
                }
            });
            RequestManager.addToRequestQueue(strRequest);
        }
    }

    /**
     * Static, though the fetch methods reach it through getInstance().
     */
    public static String getPlanCode() {
        return planCode;
    }

    public static void setPlanCode(String planCode) {
        ClinicCollection.planCode = planCode;
    }

    /**
     * Created lazily without locking; it is the object whose getFilteredClinics the fetch methods
     * and searchClinics use.
     */
    public static ClinicCollection getInstance() {
        if (instance == null) {
            instance = new ClinicCollection();
        }
        return instance;
    }

    /**
     * Sorts in place with String.compareTo, which is case-sensitive, so "Zeta" sorts before
     * "alpha". It is used only for the secondary search results.
     */
    private static void sortByName(ArrayList<Clinic> clinics) {
        Collections.sort(clinics, new Comparator<Clinic>() {
            @Override
            public int compare(Clinic lhs, Clinic rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
    }

    /**
     * Sorts in place, nearest first, and returns the same list. With an empty list or no last
     * known location, the order is left unchanged.
     */
    public static List<Clinic> sortByDistance(List<Clinic> clinics) {
        // Sort by distance from the last known location
        Location location = LocationManager.getInstance().getLastLocation();
        if (clinics.size() != 0 && location != null) {
            Collections.sort(clinics, new DistanceComparator(location));
        }
        return clinics;
    }

    /**
     * Example: three clinics of types "T1", "T1" and "T2" with distinct "c" values give
     * clinicsByType two keys holding 2 and 1 clinics, and clinicsById 3 entries. Maps are created
     * on the first clinic of each type.
     */
    private static void cacheClinics(JSONArray jAry) {
        for (int i = 0; i < jAry.length(); i++) {
            JSONObject jClinic = jAry.optJSONObject(i);
            String id = jClinic.optString("c");
            Clinic element = new Clinic();
            element.parseJson(jClinic);
            if (clinicsByType.get(element.getTypeName()) == null) {
                Log.d("MHCClinicCollection", "_MHCClinic.getClinicTypeString(): " + element.getTypeName());
                clinicsByType.put(element.getTypeName(), new HashMap());
            }
            clinicsByType.get(element.getTypeName()).put(id, element);
            clinicsById.put(id, element);
        }
    }

    /**
     * Joins the "r" value of every object in the body array with commas; [{"r":"x"},{"r":"y"}]
     * gives "x,y", and a missing "r" adds an empty piece. The same map is updated and returned,
     * and on a parse error it is returned unchanged.
     */
    public static HashMap<String, String> parseErrorMessages(String data, HashMap<String, String> errors) {
        try {
            Log.d("MHCClinicCollection", "responseData " + data);
            JSONArray jAry = new JSONArray(data);
            List<String> messages = new ArrayList<>();
            for (int i = 0; i < jAry.length(); i++) {
                messages.add(jAry.getJSONObject(i).optString("r"));
            }
            errors.put("Message", TextUtils.join(",", messages));
        } catch (JSONException ex) {
            ex.printStackTrace();
            FlurryAgent.onError("MHCClinicCollection_ResponseCode409ParseError", ex.getMessage(), ex);
        }
        return errors;
    }

    /**
     * Searches only the currently filtered clinics, case-insensitively. Names that start with the
     * whole search text come first in filter order. Other matches follow, sorted by name.
     */
    public static ArrayList<Clinic> searchClinics(String searchText) {
        Log.d("MHCClinicCollection", "searchText: " + searchText);
        ArrayList<Clinic> clinics = new ArrayList<>();
        if (instance != null) {
            clinics.addAll(instance.getFilteredClinics());
        }
        // Null or empty text returns every filtered clinic in distance order.
        if (searchText == null || searchText.length() == 0) {
            return clinics;
        }
        ArrayList<Clinic> primaryResults = new ArrayList<>();
        ArrayList<Clinic> secondaryResults = new ArrayList<>();
        // Text with leading whitespace yields an empty first keyword, and contains("") is true for
        // any non-null field.
        final String[] keywords = searchText.split("\\s+");
        for (int i = 0; i < clinics.size(); ++i) {
            Clinic clinic = clinics.get(i);
            if (clinic.getName() != null && clinic.getName().toLowerCase().startsWith(searchText.toLowerCase())) {
                primaryResults.add(clinic);
            } else if (keywords.length > 1) {
                for (int k=0; k<keywords.length; k++) {
                    if (clinic.getName() != null && clinic.getName().toLowerCase().contains(keywords[k].toLowerCase())) {
                        // The clinic is added only when the loop reaches the last keyword; the
                        // first miss breaks out early.
                        if (k == keywords.length - 1) {
                            secondaryResults.add(clinic);
                        }
                    } else {
                        break;
                    }
                }
                for (int k=0; k<keywords.length; k++) {
                    if (clinic.getDoctor() != null && clinic.getDoctor().toLowerCase().contains(keywords[k].toLowerCase())) {
                        // The contains check stops a clinic that matched in an earlier field from
                        // being added twice.
                        if (k == keywords.length - 1 && !secondaryResults.contains(clinic)) {
                            secondaryResults.add(clinic);
                        }
                    } else {
                        break;
                    }
                }
                for (int k=0; k<keywords.length; k++) {
                    if (clinic.getAddress() != null && clinic.getAddress().toLowerCase().contains(keywords[k].toLowerCase())) {
                        if (k == keywords.length - 1 && !secondaryResults.contains(clinic)) {
                            secondaryResults.add(clinic);
                        }
                    } else {
                        break;
                    }
                }
                for (int k=0; k<keywords.length; k++) {
                    if (clinic.getArea() != null && clinic.getArea().toLowerCase().contains(keywords[k].toLowerCase())) {
                        if (k == keywords.length - 1 && !secondaryResults.contains(clinic)) {
                            secondaryResults.add(clinic);
                        }
                    } else {
                        break;
                    }
                }
            } else if (clinic.getName() != null && clinic.getName().toLowerCase().contains(searchText.toLowerCase())) {
                secondaryResults.add(clinic);
            } else if (clinic.getDoctor() != null && clinic.getDoctor().toLowerCase().contains(searchText.toLowerCase())) {
                secondaryResults.add(clinic);
            } else if (clinic.getAddress() != null && clinic.getAddress().toLowerCase().contains(searchText.toLowerCase())) {
                secondaryResults.add(clinic);
            } else if (clinic.getArea() != null && clinic.getArea().toLowerCase().contains(searchText.toLowerCase())) {
                secondaryResults.add(clinic);
            }
        }
        // Names starting with the search text come first, then the other matches sorted by name.
        sortByName(secondaryResults);
        // Primary results keep the distance order inherited from getFilteredClinics.
        primaryResults.addAll(secondaryResults);
        return primaryResults;
    }

    /**
     * Narrows the cache in stages: the selected type, then 24-hour clinics when that option is on,
     * then the selected areas unless all are selected, then sorting by distance. Example: 10
     * clinics of the type, 4 open 24 hours, and 1 of those in the one selected area gives a single
     * clinic.
     */
    public List<Clinic> getFilteredClinics() {
        List<Clinic> filteredClinics = new ArrayList<>();
        // An empty cache or a selected type the cache lacks both give an empty list rather than
        // null.
        if (clinicsByType.size() == 0) {
            return new ArrayList();
        }
        String typeName = ClinicTypeSettings.getInstance().getRawSelectedType();
        filteredClinics.clear();
        if (!clinicsByType.containsKey(typeName)) {
            return new ArrayList();
        }
        // HashMap values have no defined order, so without a location fix the result order is
        // unspecified.
        filteredClinics.addAll(clinicsByType.get(typeName).values());
        if (filteredClinics.size() > 0 && ClinicTypeSettings.getInstance().isSelected24Hour()) {
            List<Clinic> _filteredClinicsByType = new ArrayList();
            for (Clinic _MHCClinic : filteredClinics) {
                if (_MHCClinic.isOpen24Hours()) {
                    _filteredClinicsByType.add(_MHCClinic);
                }
            }
            filteredClinics.clear();
            filteredClinics.addAll(_filteredClinicsByType);
        }
        AreaCodeSettings _areaCode = AreaCodeManager.getInstance().createSettings();
        if (!_areaCode.isAllSelected()) {
            List<String> areaCodeList = new ArrayList();
            for (AreaCode areaCode : _areaCode.getSelectedAreaCodes()) {
                areaCodeList.add(areaCode.getArea());
            }
            List<Clinic> _filteredClinicsByLoc = new ArrayList();
            for (Clinic _c : filteredClinics) {
                // Area names are matched with exact, case-sensitive String equality through
                // List.contains.
                if (areaCodeList.contains(_c.getArea())) {
                    _filteredClinicsByLoc.add(_c);
                }
            }
            filteredClinics.clear();
            filteredClinics.addAll(_filteredClinicsByLoc);
        }
        // Each call returns a new list, so callers may change it without touching the cache.
        sortByDistance(filteredClinics);
        Log.d("MHCClinicCollection", "6 filteredClinics.size(): " + filteredClinics.size());
        return filteredClinics;
    }

    /**
     * Returns the live static map itself, so changes through it alter the cache.
     */
    public Map<String, Clinic> getClinicsById() {
        return clinicsById;
    }

    /**
     * Orders clinics by Clinic.distanceKm from one fixed location, nearest first; the distance is
     * recomputed on every comparison.
     */
    static class DistanceComparator implements Comparator<Clinic> {
        private Location location;

        DistanceComparator(Location _location) {
            this.location = _location;
        }

        public int compare(Clinic c1, Clinic c2) {
            return Float.compare(c1.distanceKm(this.location), c2.distanceKm(this.location));
        }
    }
}
