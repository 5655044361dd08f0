/*
 * Builds a member's profile from a JSON object with short keys, through the JSON constructor or
 * parseFromJson, and exposes it by getters and a few setters. The "bs" benefits arrive as a JSON
 * array inside a string and become text with <br> separators. The layout depends on the current
 * UserAccount's program id, so UserAccount must be set up before parsing. Several accessors return
 * the same field under a second name.
 */
package com.zalratra.android.model;

import com.flurry.android.FlurryAgent;
import com.google.gson.annotations.SerializedName;
import com.zalratra.android.utility.DateUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the information about a member
 *
 */
public class MemberInfo implements Serializable {

    /**
     * Name of the member
     */
    @SerializedName("memberName")
    private String    memberName;

    /**
     * NRIC of the member
     */
    @SerializedName("memberNRIC")
    private String        memberNric;

    /**
     * Name of the employee
     */
    @SerializedName("employeeName")
    private String        employeeName;

    /**
     * Company of the member
     */
    @SerializedName("company")
    private String        company;

    /**
     * Benefit detail
     */
    @SerializedName("benefitString")
    private String        benefitText;

    /**
     * Benefit overall remarks
     */
    @SerializedName("specialRemarks")
    private String        specialRemarks;

    /**
     * The policy number
     */
    @SerializedName("policyNumber")
    private String        policyNumber;

    /**
     * Type of scheme
     */
    @SerializedName("schemeType")
    private String        schemeType;

    /**
     * Type of member
     */
    @SerializedName("memberType")
    private int        memberType;

    /**
     * Server response time of the member info
     */
    @SerializedName("serverResponseTime")
    private Date          serverResponseTime;

    /**
     * The fields from here on have no setters and are set only by parseFromJson, which sets them
     * to null when their key is absent.
     */
    @SerializedName("validAt")
    private String   validAt;

    @SerializedName("gpScheme")
    private String   gpScheme;

    @SerializedName("workInjury")
    private String   workInjury;

    @SerializedName("sixME")
    private String   sixMe;

    @SerializedName("benefitArray")
    private JSONArray benefitArray;

    @SerializedName("policyArray")
    private JSONArray policyArray;

    @SerializedName("groupCode")
    private String   groupCode;


    /**
     * Leaves every field at its default value, so memberType is 0 here rather than the 1 that
     * parseFromJson defaults to.
     */
    MemberInfo()
    {
    }

    MemberInfo(JSONObject jsonMemberInfo)
    {
        parseFromJson(jsonMemberInfo);
    }

    /**
     * Matches the two labels ignoring case; any other value, including "", comes back unchanged.
     */
    private String shortenPanelType(String panelType)
    {
        if (panelType.equalsIgnoreCase("GP - Panel"))
        {
            return "GP";
        }
        else if (panelType.equalsIgnoreCase("Specialist - Panel(Private)"))
        {
            return "SP";
        }
        else return panelType;
    }

    /**
     * For each entry, a non-empty "displayText" is used on its own and the copay fields are
     * ignored. Otherwise up to two lines are built, each only when its amount is above zero. For
     * example, {"p":"GP - Panel","copay":10,"copayType":"$"} gives "GP CoPay: $10".
     */
    private String buildCopayHtml(JSONArray benefits) throws JSONException
    {
        String benefit = "";

        for (int i = 0; i < benefits.length(); i++)
        {
            JSONObject eligible = (JSONObject) benefits.getJSONObject(i);

            if (eligible.optString("displayText").length() > 0)
            {
                benefit += eligible.optString("displayText");
                benefit += "<br>";
            }
            else
            {
                // A "$" type goes before the amount, and any other type text goes after it, for
                // example 20 with "%" gives "20%".
                if (eligible.optInt("copay") > 0) {
                    benefit += shortenPanelType(eligible.optString("p")) + " CoPay: ";
                    if (eligible.optString("copayType").equalsIgnoreCase("$"))
                        benefit += "$" + eligible.optInt("copay");
                    else
                        benefit += eligible.optInt("copay") + eligible.optString("copayType");
                    benefit += "<br>";
                }

                if (eligible.optInt("copay2") > 0)
                {
                    benefit += "H&S CoPay: ";
                    if (eligible.optString("copayType2").equalsIgnoreCase("$"))
                        benefit += "$" + eligible.optInt("copay2");
                    else
                        benefit += eligible.optInt("copay2") + eligible.optString("copayType2");
                    benefit += "<br>";
                }
            }
        }

        // Only the final separator is trimmed; 4 is the length of "<br>".
        if (benefit.endsWith("<br>"))
            benefit = benefit.substring(0, benefit.length()-4);

        return benefit;
    }

    /**
     * Adds one "p - e<br>" line per entry, for example "GP - Yes<br>". Unlike buildCopayHtml, it
     * keeps the trailing <br>, and an entry with neither key still adds " - <br>".
     */
    private String buildListHtml(JSONArray benefits) throws JSONException
    {
        String benefit = "";

        for (int i = 0; i < benefits.length(); i++)
        {
            JSONObject e = (JSONObject) benefits.getJSONObject(i);

            benefit += e.optString("p");
            benefit += " - ";
            benefit += e.optString("e");
            benefit += "<br>";
        }

        return benefit;
    }


    public void setServerResponseTime(Date serverResponseTime) {
        this.serverResponseTime = serverResponseTime;
    }


    public void setSpecialRemarks(String specialRemarks) {
        this.specialRemarks = specialRemarks;
    }

    /**
     * @return the benefitArray
     */
    public JSONArray getBenefitArray() {
        return benefitArray;
    }

    /**
     *
     * @return benefit description
     */
    public String getBenefitText() {
        return benefitText;
    }

    public String getCompany() {
        return company;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    /**
     * @return the groupCode
     */
    public String getGroupCode() {
        return groupCode;
    }

    /**
     *
     * @return NRIC with all but the last five characters masked
     */
    public String getMaskedNric()
    {
        // Null gives "", and five or fewer characters are returned unmasked. A longer value gets
        // one star per hidden character, so "ABCDEFGHI" becomes "****EFGHI".
        if (memberNric == null)
        {
            return "";
        }
        else
        {
            if (memberNric.length() <= 5) {
                return memberNric;
            } else {
                String stars = "";

                for (int i = 0; i < memberNric.length() - 5; i++) {
                    stars += "*";
                }

                return stars + memberNric.substring(memberNric.length() - 5);
            }
        }
    }

    /**
     *
     * @return member's NRIC without any masking
     */
    public String getMemberNric() {
        return memberNric;
    }

    /**
     *
     * @return member's name
     */
    public String getMemberName() {
        return memberName;
    }

    /**
     *
     * @return member type
     */
    public int getMemberType() {
        return memberType;
    }

    /**
     *
     * @return the policyArray
     */
    public JSONArray getPolicyArray() {
        return policyArray;
    }

    /**
     *
     * @return policy number
     */
    public String getPolicyNumber() {
        return policyNumber;
    }

    /**
     *
     * @return scheme type
     */
    public String getSchemeType() {
        return schemeType;
    }

    public String getServerResponseTimeText() {
        return DateUtils.formatDate(serverResponseTime, "dd MMM yyyy h:mma");
    }

    /**
     *
     * @return special remarks
     */
    public String getSpecialRemarks() {
        return specialRemarks;
    }

    public String getValidAt() {
        return validAt;
    }

    /**
     * The company code ("cc", kept in policyNumber); for a dependant it is the principal's.
     */
    public String getCompanyCode() {
        return policyNumber;
    }

    /** Same as getPolicyArray. */
    public JSONArray getPolicies() {
        return policyArray;
    }

    /** Same as getSchemeType ("PREMIER", "SUPREME", ...). */
    public String getPlan() {
        return schemeType;
    }

    /** Same as getPolicyNumber. */
    public String getPolicy() {
        return policyNumber;
    }

    /** Same as getBenefitArray. */
    public JSONArray getBenefitList() {
        return benefitArray;
    }

    /**
     * Every read uses opt*, so missing keys give "" for strings and 1 for memberType rather than
     * throwing.
     */
    public void parseFromJson(JSONObject json)
    {
        memberName = json.optString("n");
        memberNric = json.optString("ic");
        employeeName = json.optString("e");
        company = json.optString("c");

        // isNull is true for both an absent key and a JSON null, and in those cases benefitText
        // keeps its previous value. A "bs" value that is not a valid array is reported to Flurry
        // and gives "".
        if (!json.isNull("bs"))
        {
            try {
                JSONArray benefits = new JSONArray(json.optString("bs"));

                // The copay layout is used only when the current program id equals 6; every other
                // id gets the plain list.
                if (UserAccount.getInstance().program.id == 6)
                    benefitText = buildCopayHtml(benefits);
                else
                    benefitText = buildListHtml(benefits);
            } catch (JSONException e) {
                FlurryAgent.onError("MHCBenefit2_BenefitParseError", e.getMessage(), e);
                benefitText = "";
            }
        }

        specialRemarks = json.optString("s");

        policyNumber = json.optString("cc");
        schemeType = json.optString("st");

        memberType = json.optInt("t", 1);

        // With no "d" value, the device's current time is formatted and parsed back with the same
        // pattern. serverResponseTime therefore falls back to now, cut to whole seconds.
        String strServerResponseTime = json.optString("d");
        if (strServerResponseTime.length() == 0)
        {
            Date currentTime = new Date();
            strServerResponseTime = DateUtils.formatDate(currentTime, "dd/MM/yyyy HH:mm:ss");
        }
        serverResponseTime = DateUtils.parse(strServerResponseTime, "dd/MM/yyyy HH:mm:ss");

        // These optional keys reset to null when absent, so reparsing never keeps stale values for
        // them.
        if (json.has("6me")) {
            sixMe = json.optString("6me");
        } else {
            sixMe = null;
        }

        if (json.has("work_injury")) {
            workInjury = json.optString("work_injury");
        } else {
            workInjury = null;
        }

        if (json.has("valid_at")) {
            validAt = json.optString("valid_at");
        } else {
            validAt = null;
        }

        if (json.has("gp_scheme")) {
            gpScheme = json.optString("gp_scheme");
        } else {
            gpScheme = null;
        }

        if (json.has("ps")) {
            policyArray = json.optJSONArray("ps");
        } else {
            policyArray = null;
        }

        if (json.has("gc")) {
            groupCode = json.optString("gc");
        } else {
            groupCode = null;
        }

        if (json.has("benefit_list")) {
            benefitArray = json.optJSONArray("benefit_list");
        } else {
            benefitArray = null;
        }
    }

    public void setBenefitText(String benefitText) {
        this.benefitText = benefitText;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * @param employeeName the employeeName to set
     */
    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    /**
     * @param memberType the memberType to set
     */
    public void setMemberType(int memberType) {
        this.memberType = memberType;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    public void setSchemeType(String schemeType) {
        this.schemeType = schemeType;
    }
}
