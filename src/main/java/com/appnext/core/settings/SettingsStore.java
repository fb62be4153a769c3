/*
 * Parses a JSON string with the object sections "settings", "new" and "existing" into string maps.
 * getSetting reads the first section and getGroupValue reads the other two by name. Sections are
 * read in order and errors are swallowed, so a missing "existing" still leaves "settings" and
 * "new" filled.
 */
package com.appnext.core.settings;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsStore {

    private HashMap<String, String> commonSettings;
    /**
     * Created eagerly, so getGroupValue returns null instead of throwing when parsing failed.
     */
    private HashMap<String, HashMap<String, String>> valuesByGroup = new HashMap<>();

    public SettingsStore(String data) {
        try {
            JSONObject json = new JSONObject(data);
            commonSettings = toStringMap(json.getJSONObject("settings"));
            valuesByGroup.put("new", toStringMap(json.getJSONObject("new")));
            valuesByGroup.put("existing", toStringMap(json.getJSONObject("existing")));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null for any group other than "new" or "existing", and for those groups if parsing
     * stopped before they were stored.
     */
    public final String getGroupValue(String group, String key) {
        if (valuesByGroup.containsKey(group)) {
            return valuesByGroup.get(group).get(key);
        }
        return null;
    }

    public final String getSetting(String key) {
        return commonSettings == null ? null : commonSettings.get(key);
    }

    /**
     * getString turns non-string values into text, so 5 becomes "5". A failure here reaches the
     * constructor's catch.
     */
    private static HashMap<String, String> toStringMap(JSONObject json) throws JSONException {
        HashMap<String, String> retval = new HashMap<>();
        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            retval.put(key, json.getString(key));
        }
        return retval;
    }

}
