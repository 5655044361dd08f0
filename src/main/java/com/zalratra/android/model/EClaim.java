/*
 * Models one e-claim or visit-history entry and wraps the claim endpoints of the server. JSON
 * reaches the object through applyJson, either from a caller or from loadDetail, and toJsonString
 * writes most of the same keys back for the claim-form request. Each network method calls
 * callback.onStart first and then queues a Volley request through RequestManager. Most of these
 * requests carry the member's Basic and AccessToken headers from authHeaders, and each later
 * reports one result: a value, or an ErrorInfo with a "Message" entry. HTTP failures go through
 * errorInfo, unreadable bodies through parseError, and the update, delete and notify calls share
 * post, which reports success as true.
 */
package com.zalratra.android.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.zalratra.android.application.MHCClinicLocatorApplication;
import com.zalratra.android.utility.AuthUtils;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.FormNetworkResponseRequest;
import com.zalratra.android.utility.FormStringRequest;
import com.zalratra.android.utility.JsonNetworkResponseRequest;
import com.zalratra.android.utility.MultipartRequest;
import com.zalratra.android.utility.RequestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One e-claim record, or one visit of the visit history. applyJson writes only the keys present,
 * so entries sharing a transaction number merge into one object. Keys (dates dd/MM/yyyy):
 * tx transactionNo, n name, ic nric, cn company, st status, ps paymentStatus, sd submissionDate,
 * vd visitDate, pn providerName, rn receiptNo, amt amount, cur currency, gst gstAmount, igst
 * includeGst, ca claimableAmount, pa payableAmount, ia insuredAmount, bid benefitId, bn benefit,
 * dc diagnosisCode, dn diagnosis, rm remarks, urm userRemarks, rid record id, ii ineligibleItems,
 * vn visitNumber, sc statusColor ("#RRGGBB").
 */
public class EClaim implements Serializable {

    /**
     * Used in log lines, in the Flurry error names and as the tag of every ErrorInfo built here.
     */
    private static final String TAG = "MHCEClaim";
    /**
     * Every endpoint path of this class is appended to this base, and query adds any parameters
     * after the path.
     */
    private static final String BASE_URL = "https://clinics.example/api/v3/";

    public String transactionNo;
    public String name;
    public String nric;
    public String company;
    /**
     * Filled from "cn" together with company, but toJsonString sends only company, so setting this
     * field alone changes nothing sent to the server.
     */
    public String companyName;
    public String status;
    public String paymentStatus;
    public Date submissionDate;
    public Date visitDate;
    public String providerName;
    public String receiptNo;
    /**
     * Stored as float, and toJsonString widens it back to double, so 12.1 from the server is sent
     * back as 12.100000381469727.
     */
    public float amount;
    public String currency;
    public float gstAmount;
    public boolean includeGst;
    public float claimableAmount;
    public float payableAmount;
    /**
     * Read from "ia" but not written by toJsonString, so the claim-form request never carries it.
     */
    public float insuredAmount;
    public String benefitId;
    public String benefitName;
    public String benefit;
    public String diagnosisCode;
    public String diagnosisName;
    public String diagnosis;
    public String remarks;
    public String userRemarks;
    /**
     * recordID and memberRecordId both come from "rid"; getRecordId returns memberRecordId while
     * toJsonString sends recordID, so changing only one makes the two disagree.
     */
    public String recordID;
    public String memberRecordId;
    public String visitNumber;
    /**
     * Kept as the raw string; getStatusColor turns it into a colour int each time it is called.
     */
    public String statusColor;
    // Not serializable; only read from the record loadDetail hands back.
    public transient JSONArray ineligibleItems;

    // Receipts and other documents picked before submission, keyed by Attachment.getKey()
    public Map<String, Attachment> attachments = new LinkedHashMap<>();
    public Map<String, Attachment> pendingAttachments = new LinkedHashMap<>();

    /**
     * Every key is checked with has before it is written, so applying {"amt":50} and then
     * {"pa":40} leaves amount at 50 and payableAmount at 40.
     */
    public void applyJson(JSONObject json) {
        if (json.has("tx")) this.transactionNo = json.optString("tx");
        if (json.has("n")) this.name = json.optString("n");
        if (json.has("ic")) this.nric = json.optString("ic");
        if (json.has("cn")) {
            this.company = json.optString("cn");
            this.companyName = json.optString("cn");
        }
        if (json.has("st")) this.status = json.optString("st");
        if (json.has("ps")) this.paymentStatus = json.optString("ps");
        // Both dates are read with the same dd/MM/yyyy pattern that toJsonString writes, so the
        // two methods round-trip through DateUtils.
        if (json.has("sd")) this.submissionDate = DateUtils.parse(json.optString("sd"), "dd/MM/yyyy");
        if (json.has("vd")) this.visitDate = DateUtils.parse(json.optString("vd"), "dd/MM/yyyy");
        if (json.has("pn")) this.providerName = json.optString("pn");
        if (json.has("rn")) this.receiptNo = json.optString("rn");
        // The key is present here, so a non-numeric value falls back to 0 and overwrites any
        // earlier amount instead of keeping it.
        if (json.has("amt")) this.amount = (float) json.optDouble("amt", 0);
        if (json.has("cur")) this.currency = json.optString("cur");
        if (json.has("gst")) this.gstAmount = (float) json.optDouble("gst", 0);
        // optBoolean gives false for a value that is neither a boolean nor its string form, which
        // clears a previous true.
        if (json.has("igst")) this.includeGst = json.optBoolean("igst");
        if (json.has("ca")) this.claimableAmount = (float) json.optDouble("ca", 0);
        if (json.has("pa")) this.payableAmount = (float) json.optDouble("pa", 0);
        if (json.has("ia")) this.insuredAmount = (float) json.optDouble("ia", 0);
        if (json.has("bid")) this.benefitId = json.optString("bid");
        if (json.has("bn")) {
            this.benefit = json.optString("bn");
            this.benefitName = json.optString("bn");
        }
        if (json.has("dc")) this.diagnosisCode = json.optString("dc");
        if (json.has("dn")) {
            this.diagnosis = json.optString("dn");
            this.diagnosisName = json.optString("dn");
        }
        if (json.has("rm")) this.remarks = json.optString("rm");
        if (json.has("urm")) this.userRemarks = json.optString("urm");
        if (json.has("rid")) {
            this.recordID = json.optString("rid");
            this.memberRecordId = json.optString("rid");
        }
        // optJSONArray gives null when "ii" is not an array; the field is transient, so it is lost
        // whenever the claim is serialized.
        if (json.has("ii")) this.ineligibleItems = json.optJSONArray("ii");
        if (json.has("vn")) this.visitNumber = json.optString("vn");
        if (json.has("sc")) this.statusColor = json.optString("sc");
    }

    /**
     * The claim in the keys of applyJson, for the claim-form request.
     */
    public String toJsonString() throws JSONException {
        // org.json leaves out a key whose value is put as null, so the null fields of the claim
        // are missing from the output instead of being sent as JSON null.
        JSONObject json = new JSONObject();
        json.put("tx", transactionNo);
        json.put("n", name);
        json.put("ic", nric);
        json.put("cn", company);
        json.put("st", status);
        json.put("ps", paymentStatus);
        json.put("sd", DateUtils.formatDate(submissionDate, "dd/MM/yyyy"));
        json.put("vd", DateUtils.formatDate(visitDate, "dd/MM/yyyy"));
        json.put("pn", providerName);
        json.put("rn", receiptNo);
        // The float fields are cast to double so that put takes its numeric overload.
        json.put("amt", (double) amount);
        json.put("cur", currency);
        json.put("gst", (double) gstAmount);
        json.put("igst", includeGst);
        json.put("ca", (double) claimableAmount);
        json.put("pa", (double) payableAmount);
        json.put("bid", benefitId);
        json.put("bn", benefit);
        json.put("dc", diagnosisCode);
        json.put("dn", diagnosis);
        json.put("rm", remarks);
        json.put("urm", userRemarks);
        json.put("rid", recordID);
        return json.toString();
    }

    public String getTransactionNo() {
        return transactionNo;
    }

    public String getName() {
        return name;
    }

    public String getNric() {
        return nric;
    }

    /**
     * Keeps the first character and the last four, e.g. "S1234567A" gives "S****567A".
     */
    public String getMaskedNric() {
        // Null stays null, and strings of five characters or fewer come back unmasked; for example
        // "AB123" is returned as it is.
        if (nric == null || nric.length() <= 5) return nric;
        StringBuilder masked = new StringBuilder(nric.substring(0, 1));
        // The loop writes one star for each character between the first and the last four, so
        // "S1234567A" (length 9) gets 4 stars.
        for (int i = 1; i < nric.length() - 4; i++) masked.append('*');
        return masked.append(nric.substring(nric.length() - 4)).toString();
    }

    public String getStatus() {
        return status;
    }

    /**
     * The colour the server gives for the status; black when it is absent or not a colour.
     */
    public int getStatusColor() {
        // parseColor throws for a null string or an unknown colour text; catching Exception covers
        // both cases.
        try {
            return Color.parseColor(statusColor);
        } catch (Exception e) {
            return Color.BLACK;
        }
    }

    public String getProviderName() {
        return providerName;
    }

    public Date getVisitDate() {
        return visitDate;
    }

    public String getVisitNumber() {
        return visitNumber;
    }

    public String getRecordId() {
        // Returns memberRecordId rather than recordID; applyJson fills both from the same "rid"
        // key.
        return memberRecordId;
    }

    public float getClaimAmount() {
        return amount;
    }

    public float getInsuredAmount() {
        return insuredAmount;
    }

    public float getPayableAmount() {
        return payableAmount;
    }

    /**
     * The Basic header uses the member's nric and encoded password, and the access token is sent
     * as a separate header.
     */
    private static Map<String, String> authHeaders(UserAccount user) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", AuthUtils.basicAuthHeader(user.nric, user.getEncodedPassword()));
        headers.put("AccessToken", user.accessToken);
        return headers;
    }

    // The query string of params, values encoded
    private static String query(Map<String, String> params) {
        // Keys are appended as they are and only values are encoded, in the map's own iteration
        // order; for example {"programId":"7","recordId":"a b"} gives
        // "?programId=7&recordId=a%20b", and an empty map gives "".
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            query.append(query.length() == 0 ? "?" : "&").append(entry.getKey()).append("=")
                    .append(Uri.encode(entry.getValue()));
        }
        return query.toString();
    }

    /**
     * The error as EclaimCollection reads it: 404 gives "404", 401 "Password incorrect", 409 the
     * joined "r" reasons, and a non-empty "Message" header overrides them. code is the status.
     */
    static ErrorInfo errorInfo(String tag, VolleyError error) {
        // The failure is logged and reported to Flurry before the message is built, so this
        // happens even when there is no response.
        Log.e(tag, "response error " + error.getMessage());
        FlurryAgent.onError(tag + "_ResponseError", error.getMessage(), error);

        HashMap<String, String> messages = new HashMap<>();
        NetworkResponse response = error.networkResponse;
        // Timeouts and lost connections have no response; the ErrorInfo then carries Volley's
        // message and no status code.
        if (response == null || response.data == null) {
            messages.put("Message", error.getMessage());
            return new ErrorInfo(tag, messages);
        }
        if (response.statusCode == 404) {
            messages.put("Message", "404");
        } else if (response.statusCode == 401) {
            messages.put("Message", "Password incorrect");
        } else if (response.statusCode == 409) {
            try {
                // On a 409 the map is replaced by the one that EclaimCollection returns from the
                // body decoded as UTF-8.
                messages = EclaimCollection.parseResponseCode409Message(new String(response.data, "UTF-8"), messages);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // A non-empty "Message" header wins over every case above; for example a 401 with the
        // header "Locked" gives "Locked" instead of "Password incorrect".
        if (response.headers != null && response.headers.get("Message") != null && !response.headers.get("Message").isEmpty())
            messages.put("Message", response.headers.get("Message"));
        return new ErrorInfo(tag, messages, response.statusCode);
    }

    /**
     * Used when a response arrived but its body could not be read, so the ErrorInfo has no status
     * code.
     */
    private static ErrorInfo parseError(Exception e) {
        e.printStackTrace();
        FlurryAgent.onError(TAG + "_ParseError", e.getMessage(), e);
        HashMap<String, String> messages = new HashMap<>();
        messages.put("Message", "Error in response data.");
        return new ErrorInfo(TAG, messages);
    }

    // A form POST whose success is reported as true
    private static void post(String name, Map<String, String> params, Map<String, String> headers, final ResultCallback callback) {
        // The response body is logged but not read; any 2xx answer counts as success.
        callback.onStart();
        Log.d(TAG, BASE_URL + name);
        RequestManager.addToRequestQueue(new FormStringRequest(Request.Method.POST, BASE_URL + name, params, headers,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "response " + response);
                        callback.onResult(true, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult(null, errorInfo(TAG, error));
                    }
                }));
    }

    /**
     * Submits a new claim: attrs as text parts, files (a List of File under "file") as file parts.
     * The result is the new transaction number.
     */
    public static void submit(UserAccount user, HashMap<String, String> attrs, Map<String, Object> files, final ResultCallback callback) {
        // Files are sent as multipart parts, and the same auth headers are used as for the form
        // calls.
        callback.onStart();
        Log.d(TAG, BASE_URL + "eclaims/submit");
        RequestManager.addToRequestQueue(new MultipartRequest(Request.Method.POST, BASE_URL + "eclaims/submit", attrs, files, authHeaders(user),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "response " + response);
                        String transactionNo;
                        try {
                            // getString throws when "transactionNo" is missing, so a success
                            // status without it is reported through parseError.
                            transactionNo = new JSONObject(response).getString("transactionNo");
                        } catch (Exception e) {
                            callback.onResult(null, parseError(e));
                            return;
                        }
                        callback.onResult(transactionNo, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult(null, errorInfo(TAG, error));
                    }
                }));
    }

    /**
     * Reloads this claim from the server ({recordId, transactionNo}); the result is this claim.
     */
    public void loadDetail(UserAccount user, Map<String, String> params, final ResultCallback callback) {
        callback.onStart();
        // A LinkedHashMap keeps programId first; a "programId" key in params replaces its value
        // but keeps its position. user.program must be set.
        Map<String, String> query = new LinkedHashMap<>();
        query.put("programId", String.valueOf(user.program.programId));
        query.putAll(params);
        // With programId 7 and {recordId:"R1", transactionNo:"T9"}, the URL ends in
        // eclaims/detail?programId=7&recordId=R1&transactionNo=T9.
        String url = BASE_URL + "eclaims/detail" + query(query);
        Log.d(TAG, url);
        RequestManager.addToRequestQueue(new FormStringRequest(Request.Method.GET, url, null, authHeaders(user),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "response " + response);
                        try {
                            // The answer is merged into this object, so fields absent from it keep
                            // their old values.
                            applyJson(new JSONObject(response));
                        } catch (Exception e) {
                            callback.onResult(null, parseError(e));
                            return;
                        }
                        // The callback gets this same instance, not a copy.
                        callback.onResult(EClaim.this, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult(null, errorInfo(TAG, error));
                    }
                }));
    }

    /**
     * The attachments of {programName, transactionNo, recordID} as a LinkedHashMap keyed by file
     * name; each gets its download URL as url and path.
     */
    public void fetchAttachments(final Map<String, String> params, final ResultCallback callback) {
        callback.onStart();
        String url = BASE_URL + "eclaims/attachments" + query(params);
        Log.d(TAG, url);
        // Uses the UserAccount singleton for the headers, unlike loadDetail, which takes the user
        // as a parameter.
        RequestManager.addToRequestQueue(new FormStringRequest(Request.Method.GET, url, null, authHeaders(UserAccount.getInstance()),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "response " + response);
                        LinkedHashMap<String, Attachment> items = new LinkedHashMap<>();
                        try {
                            // The response must be a top-level JSON array; an object body goes to
                            // parseError.
                            JSONArray json = new JSONArray(response);
                            for (int i = 0; i < json.length(); i++) {
                                Attachment attachment = new Attachment();
                                attachment.parseJson(json.getJSONObject(i));
                                HashMap<String, String> file = new HashMap<>();
                                file.put("filename", attachment.getFileName());
                                // The recordID is taken from the request params, so the params
                                // must carry it for each file URL to name the right record.
                                file.put("recordID", params.get("recordID"));
                                attachment.setUrl(getAttachmentUrl(file));
                                // Setting path to the download URL makes loadThumbnail take its
                                // http branch for these attachments.
                                attachment.setPath(attachment.url);
                                attachment.title = attachment.getOriginalFileName();
                                // Entries with the same key replace earlier ones, and an empty
                                // array gives an empty map.
                                items.put(attachment.getKey(), attachment);
                            }
                        } catch (Exception e) {
                            callback.onResult(null, parseError(e));
                            return;
                        }
                        callback.onResult(items, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult(null, errorInfo(TAG, error));
                    }
                }));
    }

    public void loadAttachments(Map<String, String> params, ResultCallback callback) {
        fetchAttachments(params, callback);
    }

    /**
     * URL of one attachment file ({filename, recordID}); it is read with the attachment Basic
     * header.
     */
    public String getAttachmentUrl(Map<String, String> params) {
        // Parameter order follows the map's iteration order; fetchAttachments passes a HashMap, so
        // filename and recordID may come in either order.
        return BASE_URL + "eclaims/attachments/file" + query(params);
    }

    /**
     * Adds files (under "file") to this claim; fields {programName, transactionNo, recordID,
     * source, [type, remarks]}.
     */
    public void uploadAttachments(Map<String, String> fields, Map<String, Object> files, final ResultCallback callback) {
        callback.onStart();
        Log.d(TAG, BASE_URL + "eclaims/attachments/upload");
        // The response body is ignored; any success status reports true.
        RequestManager.addToRequestQueue(new MultipartRequest(Request.Method.POST, BASE_URL + "eclaims/attachments/upload", fields, files,
                authHeaders(UserAccount.getInstance()),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v(TAG, "response " + response);
                        callback.onResult(true, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult(null, errorInfo(TAG, error));
                    }
                }));
    }

    // {filename, programName, transactionNo, recordID}
    public void deleteAttachment(Map<String, String> params, ResultCallback callback) {
        // Removes a single file, named by filename; deleteAttachments below takes the same fields
        // without it.
        post("eclaims/attachments/delete", params, authHeaders(UserAccount.getInstance()), callback);
    }

    // {programName, transactionNo, recordID}: every attachment of the claim
    public void deleteAttachments(Map<String, String> params, ResultCallback callback) {
        post("eclaims/attachments/deleteAll", params, authHeaders(UserAccount.getInstance()), callback);
    }

    // {recordId, transactionNo}
    public void notifyAttachmentChange(UserAccount user, HashMap<String, String> params, ResultCallback callback) {
        post("eclaims/notifyAttachmentChange", params, authHeaders(user), callback);
    }

    public void updateEclaim(UserAccount user, HashMap<String, String> params, ResultCallback callback) {
        // The params are posted as a form, and success reports true as in the other post calls.
        post("eclaims/update", params, authHeaders(user), callback);
    }

    // {recordId, transactionNo}; 409 when the claim's status no longer allows it
    public void deleteEclaim(UserAccount user, HashMap<String, String> params, ResultCallback callback) {
        post("eclaims/delete", params, authHeaders(user), callback);
    }

    /**
     * Fetches the claim-form PDF for {eclaim: toJsonString()} and writes it to the cache; the
     * callback gets the file path and name.
     */
    public void generateForm(Map<String, String> params, final RequestCallback callback) {
        callback.onStart();
        // The params become the JSON body; the "eclaim" value is the toJsonString text, so it is
        // sent as a string and not as a nested object.
        JSONObject body = new JSONObject(params);
        Log.d(TAG, BASE_URL + "eclaims/form");
        RequestManager.addToRequestQueue(new JsonNetworkResponseRequest(Request.Method.POST, BASE_URL + "eclaims/form", body,
                authHeaders(UserAccount.getInstance()),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // The name comes from transactionNo, so generating the form again
                        // overwrites the same file; a null number gives "eclaim-null.pdf".
                        String fileName = "eclaim-" + transactionNo + ".pdf";
                        File dir = MHCClinicLocatorApplication.appContext.getExternalCacheDir();
                        // getExternalCacheDir returns null when external storage is not available,
                        // so the internal cache directory is used instead.
                        if (dir == null) dir = MHCClinicLocatorApplication.appContext.getCacheDir();
                        File file = new File(dir, fileName);
                        try {
                            FileOutputStream out = new FileOutputStream(file);
                            try {
                                // The response bytes are written as they are, without checking
                                // that they are a PDF.
                                out.write(response.data);
                            } finally {
                                // Closing in finally releases the file even when the write fails.
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            HashMap<String, String> messages = new HashMap<>();
                            messages.put("Message", "Unable to save the transaction form.");
                            callback.onResult(null, null, null, new ErrorInfo(TAG, messages));
                            return;
                        }
                        callback.onResult(EClaim.this, file.getAbsolutePath(), fileName, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult(null, null, null, errorInfo(TAG, error));
                    }
                }));
    }

    /**
     * A grid thumbnail: a local file is decoded at once, an http(s) path is fetched with the
     * attachment Basic header. The result is a Bitmap.
     */
    public void loadThumbnail(String path, final ResultCallback callback) {
        callback.onStart();
        // Any path that does not start with "http" is treated as a local file; "https" URLs also
        // take the remote branch.
        if (!path.startsWith("http")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the size, so the sample size can be chosen before any
            // pixels are loaded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            // For a 1024x768 image, 768/128 gives 6, and BitmapFactory rounds this down to a power
            // of two, so it decodes at 4; a missing file reports -1 sizes, so the value is held at
            // 1.
            options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 128);
            options.inJustDecodeBounds = false;
            deliverBitmap(BitmapFactory.decodeFile(path, options), callback);
            return;
        }
        Map<String, String> headers = new HashMap<>();
        // Remote thumbnails use a fixed attachment Basic header instead of the member's headers
        // from authHeaders.
        headers.put("Authorization", AuthUtils.basicAuthHeader("ATTACHMENT_USERNAME", "ATTACHMENT_PASSWORD"));
        RequestManager.addToRequestQueue(new FormNetworkResponseRequest(Request.Method.GET, path, null, headers,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        // decodeByteArray returns null for bytes that are not an image, and
                        // deliverBitmap turns that null into an error.
                        deliverBitmap(BitmapFactory.decodeByteArray(response.data, 0, response.data.length), callback);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onResult(null, errorInfo(TAG, error));
                    }
                }));
    }

    private static void deliverBitmap(Bitmap bitmap, ResultCallback callback) {
        // A null bitmap, from a missing file or bad bytes, becomes the "Not an image." error
        // instead of a null result.
        if (bitmap == null) {
            HashMap<String, String> messages = new HashMap<>();
            messages.put("Message", "Not an image.");
            callback.onResult(null, new ErrorInfo(TAG, messages));
            return;
        }
        callback.onResult(bitmap, null);
    }
}
