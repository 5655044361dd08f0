/*
 * Holds one program option read from short JSON keys. It implements Serializable, so its fields
 * can be serialized.
 */
package com.zalratra.android.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ProgramItem implements Serializable {

    ProgramItem(JSONObject section) {
        parse(section);
    }

    public String id;
    public String name;
    public boolean showDetails;
    public String programType;
    public String programTypeCode;
    // Names the e-claim form uses for showDetails, programType and programTypeCode.
    public boolean diagnosisRequired;
    public String providerLabel;
    public String code;

    /**
     * Missing keys give empty strings and showDetails false. The three alias fields copy values at
     * the end, so they reflect only this parse and do not follow later changes to the originals.
     */
    public void parse(JSONObject section) {
        id = section.optString("id");
        name = section.optString("n");
        showDetails = section.optBoolean("sd", false);
        programType = section.optString("pt");
        programTypeCode = section.optString("ptc");
        diagnosisRequired = showDetails;
        providerLabel = programType;
        code = programTypeCode;
    }
}
