/*
 * Wraps two SharedPreferences files: one holds a first-start flag and a license key, the other
 * holds the privacy-policy acceptance flag. Each getter supplies a default, so an absent value
 * reads as first start true, key "" and policy not accepted.
 */
package com.elnevex.snap.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtils {

    private static final String PREFS_NAME = "com.elnevex.snap.prefs";
    /**
     * isFirstStart reads and clears this flag in one call. Renaming the key makes every install
     * report a first start once more.
     */
    private static final String PREF_FIRST_START = "first_start_2";

    private static final String PREF_USER = "user";
    private static final String PREF_LIC_KEY="key";

    private static final String PREF_PRIVACY = "com.elnevex.snap.privacyprefs";
    private static final String PREF_PRIVACY_ACCEPTED = "accepted";

    private static final String TAG = "%%% - SPU";

    public static boolean isFirstStart(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

        boolean first = prefs.getBoolean(PREF_FIRST_START, true);

        if (first) {
            // prepare next start
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(PREF_FIRST_START, false);
            // apply writes to disk asynchronously but updates the in-memory value at once, so a
            // second call in the same process already returns false.
            prefsEditor.apply();
        }

        return first;
    }

    public static String getLicenseKey(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        String key = prefs.getString(PREF_LIC_KEY, "");
        return key;
    }

    public static void setLicenseKey(Context context, String key){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(PREF_LIC_KEY, key);
        prefsEditor.apply();
    }

    public static void deleteLicenseKey(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // After removal, getLicenseKey returns "" again.
        prefsEditor.remove(PREF_LIC_KEY);
        prefsEditor.apply();
    }

    public static void setAcceptedPrivacyPolicy(Context context, boolean switchedOn){
        // Kept in a separate preferences file, apart from the first-start flag and the key.
        SharedPreferences prefs = context.getSharedPreferences(PREF_PRIVACY, 0);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(PREF_PRIVACY_ACCEPTED, switchedOn);
        prefsEditor.apply();
    }

    public static boolean hasAcceptedPrivacyPolicy(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_PRIVACY, 0);
        return prefs.getBoolean(PREF_PRIVACY_ACCEPTED, false);
    }
}
