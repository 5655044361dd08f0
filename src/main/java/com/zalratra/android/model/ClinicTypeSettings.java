package com.zalratra.android.model;

import com.zalratra.android.application.MHCClinicLocatorApplication;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The clinic-type filter: the types of the last clinic answer, the selected type and the 24-hour
 * switch. Kept in the preferences like the area selection, so it survives a restart.
 */
public class ClinicTypeSettings {
    private static final String PREFS_KEY = "SHARED_PREFERENCES_CLINICLOCATOR_TYPE_SETTINGS";
    private static ClinicTypeSettings instance;

    private ArrayList<String> types = new ArrayList<String>();
    private String selectedType = "";
    private boolean selected24Hour;

    public static ClinicTypeSettings getInstance() {
        if (instance == null) {
            instance = (ClinicTypeSettings) ClinicPrefs.getInstance(MHCClinicLocatorApplication.appContext)
                    .getObject(PREFS_KEY, ClinicTypeSettings.class);
            if (instance == null) {
                instance = new ClinicTypeSettings();
            }
        }
        return instance;
    }

    /**
     * Keeps the selected type while it is still offered; otherwise the first type (by name) is
     * selected, so the clinic list is never filtered by a type that no longer exists.
     */
    public void setTypes(ArrayList<String> types) {
        this.types = new ArrayList<String>(types);
        Collections.sort(this.types);
        if (!this.types.contains(selectedType)) {
            selectedType = this.types.isEmpty() ? "" : this.types.get(0);
        }
        save();
    }

    /**
     * The types of the last clinic answer, sorted by name (for the type picker).
     */
    public ArrayList<String> getTypes() {
        return types;
    }

    /**
     * An empty type lets the next setTypes pick the first type again.
     */
    public void setSelection(String type, boolean only24Hour) {
        this.selectedType = type;
        this.selected24Hour = only24Hour;
        save();
    }

    /**
     * The key into the clinics by type; may be empty.
     */
    public String getRawSelectedType() {
        return selectedType;
    }

    public String getSelectedTypeOrEmpty() {
        return selectedType == null ? "" : selectedType;
    }

    public boolean isSelected24Hour() {
        return selected24Hour;
    }

    private void save() {
        ClinicPrefs.getInstance(MHCClinicLocatorApplication.appContext).putObject(this, PREFS_KEY);
    }
}
