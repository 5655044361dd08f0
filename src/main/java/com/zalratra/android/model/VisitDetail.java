/*
 * Holds the details of one panel visit (fees, drugs, diagnoses, provider and patient data) and
 * fetches them from a clinics API. loadDetail builds the URL from the user's program id and the
 * record and visit ids. It puts a Basic authorization value and the user's access token in a map
 * given to FormStringRequest. On success it parses the body into a new VisitDetail for the
 * callback. On failure it builds an ErrorInfo whose "Message" comes from the Volley error, a 409
 * body, a 401 status or a "Message" response header. parseJson overwrites only the fields whose
 * keys are present.
 */
package com.zalratra.android.model;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.zalratra.android.utility.AuthUtils;
import com.zalratra.android.utility.DateUtils;
import com.zalratra.android.utility.FormStringRequest;
import com.zalratra.android.utility.RequestManager;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitDetail implements Serializable  {
    /**
     * Read from "totalB4Gst". Like the other amounts, it arrives as a JSON double and is narrowed
     * to float.
     */
    public float totalBeforeGst;
    public float drugFee;
    public float cashCollected;
    public float totalMedication;
    public int subType;
    public float copayment;
    public String providerAddress;
    /**
     * Replaced, not appended to, when a response carries a "drugs" array.
     */
    public List<LineItem> drugs = new ArrayList<>();
    public String provider;
    public String patientNric;
    public String patientName;
    public float totalFee;
    public boolean showPrice;
    /**
     * Parsed by DateUtils from day/month/year text.
     */
    public Date mcStartDate;
    public String mcReason;
    /**
     * A float, so fractional day counts such as 0.5 are kept.
     */
    public float mcDay;
    public Date visitDate;
    public float procedureFee;
    public float checkupFee;
    public String labs;
    public String providerMasterCode;
    public float totalClaim;
    public String messageShowPrice;
    public String procedures;
    public List<String> diagnoses = new ArrayList<>();
    public float xrayFee;
    public float gst;
    public String visitType;
    public String xrays;
    public float labFee;
    public String visitNo;
    public float prescriptionFee;
    public float consultFee;
    /**
     * Kept as the raw text of "isGst", unlike showPrice, which is read as a boolean.
     */
    public String isGst;
    public float totalInvestigation;

    // Joins the "r" values of a JSON array error body into the "Message" entry
    public static HashMap<String, String> parseErrorResponse(String error, HashMap<String, String> errorMap) {
        JSONArray jsonErr;
        try {
            Log.d("MHCVisitPanelDetail", "responseData " + error);
            // Expects a JSON array of objects. A body that is not an array throws here and leaves
            // "Message" as the caller set it.
            jsonErr = new JSONArray(error);
            List<String> errorCodes = new ArrayList<>();
            for (int i = 0; i < jsonErr.length(); i++) {
               // Example: [{"r":"A1"},{"r":"B2"}] gives the Message "A1,B2". A single element that
               // is not an object aborts the whole join.
               errorCodes.add(jsonErr.getJSONObject(i).optString("r"));
            }
            errorMap.put("Message", TextUtils.join(",",errorCodes));
        } catch (JSONException e) {
            e.printStackTrace();
            // On a parse failure the earlier Message stays, so the caller still has Volley's text.
            FlurryAgent.onError("MHCVisitPanelDetail_ResponseCode409ParseError", e.getMessage(), e);
        }
        // Returns the same map it was given, changed in place.
        return errorMap;
    }

    public LinkedHashMap<String, Attachment> items = new LinkedHashMap<String, Attachment>();
    public float getCheckupFee() {
        return checkupFee;
    }

    public float getConsultFee() {
        return consultFee;
    }

    public float getGst() {
        return gst;
    }

    public String getMessageShowPrice() {
        return messageShowPrice;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPatientNric() {
        return patientNric;
    }

    public float getTotalClaim() {
        return totalClaim;
    }

    public float getTotalFee() {
        return totalFee;
    }

    public float getTotalInvestigation() {
        return totalInvestigation;
    }

    public float getTotalMedication() {
        return totalMedication;
    }

    public String getVisitNo() {
        return visitNo;
    }

    /**
     * Reports the result only through the callback. This instance is never filled; a new
     * VisitDetail is created for each response.
     */
    public void loadDetail(UserAccount user, String mcNo, String mcType, final ResultCallback callback) {
        callback.onStart();

        // Holds only the credentials. It is passed as the fourth argument of FormStringRequest,
        // while the third is null.
        Map<String, String> params = new HashMap<>();
        params.put(
                "Authorization",
                AuthUtils.basicAuthHeader(user.nric, user.getEncodedPassword())
        );

        // Values are joined into the query as-is, without encoding. mcNo is sent as recordId and
        // mcType as visitId.
        String url = "https://clinics.example/api/v3/panelVisits?";
        url += "programId=" + user.program.programId;
        url += "&recordId="+mcNo;
        url += "&visitId="+mcType;
        params.put("AccessToken", user.accessToken);

        Log.d("MHCVisitPanelDetail", url);

        RequestManager.addToRequestQueue(new FormStringRequest(Request.Method.GET,
                url,
                null,
                params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String r) {
                        Log.v("MHCVisitPanelDetail", "response success");
                        Log.v("MHCVisitPanelDetail", "response " + r);

                        // A fresh object is used so that a failed parse never hands a half-filled
                        // detail to the callback.
                        VisitDetail parsed = new VisitDetail();
                        try {
                            JSONObject data = new JSONObject(r);
                            parsed.parseJson(data);


                        } catch (Exception e) {
                            e.printStackTrace();
                            FlurryAgent.onError("MHCVisitPanelDetail_GetEclaimDetailParseError", e.getMessage(),
                                    e);
                            HashMap<String, String> errorMap = new HashMap<>();
                            errorMap.put("Message", "Error in response data.");
                            ErrorInfo error = new ErrorInfo("MHCVisitPanelDetail", errorMap);
                            callback.onResult(null, error);
                            return;
                        }

                        callback.onResult(parsed, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("MHCVisitPanelDetail", "response error");
                        Log.e("MHCVisitPanelDetail", "response " + error.getMessage());

                        FlurryAgent.onError("MHCVisitPanelDetail_GetEclaimDetailResponseError", error.getMessage(),
                                error);

                        // Starts with Volley's message. The checks below can overwrite it, and the
                        // last match wins: a non-empty "Message" header beats the 401 text, which
                        // beats a 409 body. For example, a 409 that also carries a header Message
                        // "X" ends with "X".
                        HashMap<String, String> errorMap = new HashMap<>();
                        errorMap.put("Message", error.getMessage());
                        if (error.networkResponse != null) {
                            if (error.networkResponse.statusCode == 409) {
                                try {
                                    // The 409 body is decoded as UTF-8 and its "r" codes are
                                    // joined by parseErrorResponse.
                                    String errorData = new String(error.networkResponse.data, "UTF-8");
                                    errorMap = parseErrorResponse(errorData, errorMap);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (error.networkResponse.statusCode == 401) {
                                errorMap.put("Message", "Password incorrect");
                            }
                            // A header that is missing or empty is ignored, so it cannot blank out
                            // the message chosen so far.
                            if (error.networkResponse.headers != null && error.networkResponse.headers.get("Message") != null && !error.networkResponse.headers.get("Message").isEmpty()) {
                                errorMap.put("Message", error.networkResponse.headers.get("Message"));
                            }
                        }
                        ErrorInfo err = new ErrorInfo("MHCVisitPanelDetail", errorMap);
                        callback.onResult(null, err);
                    }
                }
        ));
    }


    public String getVisitType() {
        return visitType;
    }

    public boolean isShowPrice() {
        return showPrice;
    }

    /**
     * Each field changes only when its key is present, so parsing into a used object keeps the old
     * values for missing keys.
     */
    public void parseJson(JSONObject json) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // A key that is present but not numeric gives NaN from optDouble, and that NaN survives
        // the cast to float.
        if (json.has("totalB4Gst")) this.totalBeforeGst = (float) json.optDouble("totalB4Gst");
        if (json.has("drugFee")) this.drugFee = (float) json.optDouble("drugFee");
        if (json.has("cashCollected")) this.cashCollected = (float) json.optDouble("cashCollected");
        if (json.has("total_medication")) this.totalMedication = (float) json.optDouble("total_medication");
        // optInt gives 0 for a present value that is not numeric.
        if (json.has("subType")) this.subType = json.optInt("subType");
        if (json.has("mcStartDate"))
            this.mcStartDate = DateUtils.parse(json.optString("mcStartDate"), "dd/MM/yyyy");
        if (json.has("copayment")) this.copayment = (float) json.optDouble("copayment");
        if (json.has("providerAddress")) this.providerAddress = json.optString("providerAddress");
        // Only an actual array replaces the drug list; a "drugs" key holding anything else leaves
        // the old list.
        if (json.has("drugs")) {
            JSONArray lines = json.optJSONArray("drugs");
            if (lines != null) {
                if (drugs != null && drugs.size() > 0) {
                    drugs.clear();
                }
                for (int i = 0; i < lines.length(); i++) {
                    LineItem item = new LineItem();
                    item.fromJson(lines.optJSONObject(i));

                    this.drugs.add(item);
                }
            }
        }
        if (json.has("provider")) this.provider = json.optString("provider");
        if (json.has("patientNric")) this.patientNric = json.optString("patientNric");
        if (json.has("patientName")) this.patientName = json.optString("patientName");
        if (json.has("totalFee")) this.totalFee = (float) json.optDouble("totalFee");
        // optBoolean accepts true, false or their text forms; any other value gives false.
        if (json.has("is_show_price")) this.showPrice = json.optBoolean("is_show_price");
        if (json.has("mcReason")) this.mcReason = json.optString("mcReason");
        if (json.has("mcDay")) this.mcDay = (float) json.optDouble("mcDay");
        if (json.has("visitDate"))
            this.visitDate = DateUtils.parse(json.optString("visitDate"), "dd/MM/yyyy");
        if (json.has("procedureFee")) this.procedureFee = (float) json.optDouble("procedureFee");
        if (json.has("checkupFee")) this.checkupFee = (float) json.optDouble("checkupFee");
        if (json.has("labs")) this.labs = json.optString("labs");
        if (json.has("providerMasterCode"))
            this.providerMasterCode = json.optString("providerMasterCode");
        if (json.has("totalClaim")) this.totalClaim = (float) json.optDouble("totalClaim");
        if (json.has("message_show_price"))
            this.messageShowPrice = json.optString("message_show_price");
        if (json.has("procedures")) this.procedures = json.optString("procedures");
        // Handled like drugs: a present array replaces the list, and any other value leaves it
        // unchanged.
        if (json.has("diagnoses")) {
            JSONArray lines1 = json.optJSONArray("diagnoses");
            if (lines1 != null) {
                if (diagnoses != null && diagnoses.size() > 0) {
                    diagnoses.clear();
                }
                for (int i = 0; i < lines1.length(); i++) {
                    // optString turns a non-string element into its text form.
                    String diagnosis = lines1.optString(i);
                    Log.d("MHCVisitPanelDetail", "[parse][diagnosis]" + diagnosis);
                    this.diagnoses.add(diagnosis);
                }
            }
        }
        if (json.has("xrayFee")) this.xrayFee = (float) json.optDouble("xrayFee");
        if (json.has("gst")) this.gst = (float) json.optDouble("gst");
        if (json.has("visitType")) this.visitType = json.optString("visitType");
        if (json.has("xrays")) this.xrays = json.optString("xrays");
        if (json.has("labFee")) this.labFee = (float) json.optDouble("labFee");
        if (json.has("visitNo")) this.visitNo = json.optString("visitNo");
        if (json.has("prescriptionFee")) this.prescriptionFee = (float) json.optDouble("prescriptionFee");
        if (json.has("consultFee")) this.consultFee = (float) json.optDouble("consultFee");
        if (json.has("isGst")) this.isGst = json.optString("isGst");
        // Reads the snake_case key "total_investigation", as the medication total does, while most
        // other keys are camelCase.
        if (json.has("total_investigation")) this.totalInvestigation = (float) json.optDouble("total_investigation");

    }
}
