/*
 * Profile of a family member. It can be filled by Gson through the SerializedName keys or by the
 * constructor from short-keyed JSON, and it shows the NRIC masked.
 */
package com.zalratra.android.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.zalratra.android.utility.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class FamilyMember implements Serializable {

    @SerializedName("memberRecordID")
    private String memberRecordId;

    @SerializedName("name")
    private String name;

    @SerializedName("nric")
    private String nric;

    @SerializedName("dateOfBirth")
    private Date dateOfBirth;

    @SerializedName("companyCode")
    private String companyCode;

    @SerializedName("companyName")
    private String companyName;


    @SerializedName("type")
    private int type;

    public int getType() {
        return type;
    }

    public Date getDateOfBirth() {
        return this.dateOfBirth;
    }

    public FamilyMember() {

    }

    /**
     * Keeps the last five characters and replaces every earlier one with "*". For example,
     * "ABCDEFGHI" gives "****EFGHI". A null NRIC gives "", and one of five or fewer characters is
     * returned unmasked.
     */
    public String getMaskedNric() {
        String maskedNric = "";
        if (nric == null) {
            return "";
        }
        if (nric.length() <= 5) {
            return nric;
        }
        for (int i = 0; i < nric.length() - 5; i++) {
            maskedNric += "*";
        }
        return maskedNric += nric.substring(nric.length() - 5);
    }

    public String getMemberRecordId() {
        return memberRecordId;
    }

    public String getName() {
        return name;
    }

    public String getNric() {
        return nric;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNric(String nric) {
        this.nric = nric;
    }

    public void setType(int type) {
        this.type = type;
    }

    public FamilyMember(JSONObject json) {
        Log.d("MHCFamilyMember2", "name :- " + json.optString("n"));
        memberRecordId = json.optString("id");

        // The type defaults to 1 when "t" is absent.
        type = json.optInt("t", 1);

        name = json.optString("n");
        nric = json.optString("ic");
        String dobString = json.optString("dob");
        // A missing or empty "dob" falls back to today's date. It is formatted with the same
        // pattern it is parsed with, so dateOfBirth is never left null by a missing value.
        if (dobString.length() == 0) {
            dobString = DateUtils.formatDate(new Date(), "dd/MM/yyyy");
        }
        dateOfBirth = DateUtils.parse(dobString, "dd/MM/yyyy");
        companyCode = json.optString("cc");
        companyName = json.optString("cn");
    }

}
