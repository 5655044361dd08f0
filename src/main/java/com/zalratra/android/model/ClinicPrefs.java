/*
 * Stores ints, strings and Gson-serialised objects as JSON text in one private SharedPreferences
 * file. Access goes through a single shared instance. Writes use apply(), which updates memory at
 * once and saves to disk in the background.
 */
package com.zalratra.android.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class ClinicPrefs {

    private final String prefsName = "MHCCLINIC_PREFS";

    private SharedPreferences prefs;

    private static ClinicPrefs instance;

    /**
     * Synchronized, so concurrent first calls create only one instance. Contexts passed after the
     * first creation are ignored.
     */
    public static synchronized ClinicPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new ClinicPrefs(context);
        }

        return instance;
    }

    private ClinicPrefs(Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    private Object fromJson2(String jsonStr, Type type) {
        return new Gson().fromJson(jsonStr, type);
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * A missing key reads as 0 for ints and null for strings.
     */
    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Returns null for a missing key. A generic Type, such as one from a Gson TypeToken, is needed
     * for lists to come back with their element type.
     */
    public Object getObject(String key, Type type) {
        String s = prefs.getString(key, null);
        if (s == null) {
            return null;
        }
        return fromJson2(s, type);
    }

    /**
     * The value comes before the key, the reverse of SharedPreferences.putInt.
     */
    public void putInt(int count, String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, count);
        editor.apply();
    }

    public void putObject(Object obj, String key) {
        String jsonStr = new Gson().toJson(obj);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, jsonStr);
        editor.apply();
    }

}
