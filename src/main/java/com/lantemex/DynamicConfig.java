/*
 * Keeps server-supplied settings per placement in a static map of strings, and persists them as
 * one JSON string in private SharedPreferences. init must run first: it sets the preferences and
 * loads them through reload. reload flattens each placement object into upper-case keys of the
 * form PLACEMENT_KEY, plus a top-level VERSION. applyResponse stores a configuration from a
 * response only when its VERSION exceeds the loaded one, then reloads. Lookups return -1 or null
 * for an absent key, and callers fall back to the ConfigKey defaults.
 */
package com.lantemex;

import android.content.Context;
import android.content.SharedPreferences;

import com.lantemex.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class DynamicConfig {
    protected static HashMap<String, String> configValues = new HashMap<String, String>();
    /**
     * Set by init; reload and applyResponse throw until then.
     */
    private static SharedPreferences prefs;

    /**
     * Keeps the configuration in the app's private preferences and loads what is stored there.
     */
    public static void init(Context context) {
        prefs = context.getSharedPreferences("DynamicConf", Context.MODE_PRIVATE);
        reload();
    }

    /**
     * Uses the stored value first, then defaultValue, then the enum default when defaultValue is
     * -1. Because -1 also signals absence, a stored -1 counts as missing. For example,
     * VISIBILITY_MIN_TIME with nothing stored and defaultValue -1 gives 1000.
     */
    public static int getIntOrDefault(String placementId, ConfigKey key, int defaultValue){
        int value = getInt(placementId, key);

        if (value == -1) {
            value = defaultValue == -1 ? getDefaultInt(key) : defaultValue;
        }

        return value;
    }

    public static String getDefaultString(DynamicConfig.ConfigKey key) {
        return key.getValue();
    }

    public static String getString(String placementId, DynamicConfig.ConfigKey key) {
        try {
            // For example, placement "p1" with VISIBILITY_PERCENTAGE looks up
            // "P1_VISIBILITY_PERCENTAGE". A null placementId throws inside the try and yields
            // null.
            String configKey = placementId.toUpperCase() + "_" + key.name().toUpperCase();
            if (configValues.containsKey(configKey))
                return configValues.get(configKey);
        } catch (Exception e) {
        }
        return null;
    }

    protected static void reload() {
        if (configValues != null) {
            configValues.clear();
            configValues = null;
        }
        // A fresh map replaces the old one, so any key missing from the newly stored JSON
        // disappears.
        configValues = new HashMap<String, String>();
        try {
            // An empty or unparsable stored string makes the JSONObject constructor throw, which
            // leaves the map empty and getVersion at 0.
            JSONObject configJSON = new JSONObject(prefs.getString("DynamicConf", ""));
            Iterator<String> iterator = configJSON.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // VERSION is matched case-insensitively and always stored under the upper-case
                // key.
                if (key.equalsIgnoreCase("VERSION")) {
                    configValues.put("VERSION", configJSON.optString(key));
                } else {
                    try {
                        // A top-level value that is not an object makes optJSONObject return null.
                        // The resulting exception is swallowed and only that entry is skipped.
                        // Android's getString coerces numbers to strings, so 100 is stored as
                        // "100".
                        JSONObject innerConfigJSON = configJSON.optJSONObject(key);
                        Iterator<String> innerIterator = innerConfigJSON.keys();
                        while (innerIterator.hasNext()) {
                            String innerKey = innerIterator.next();
                            configValues.put(key.toUpperCase() + "_" + innerKey.toUpperCase(), innerConfigJSON.getString(innerKey));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static boolean applyResponse(AdResponse response) {
        if (response != null) {
            JSONObject configJSON = response.getDynamicConfiguration();
            if (configJSON != null) {
                // A missing VERSION gives -1, which is below the 0 that getVersion reports when
                // nothing is loaded.
                int newVersion = configJSON.optInt("VERSION", -1);
                if (newVersion > getVersion()) {
                    // Returns true for any newer version, but reload runs only when commit reports
                    // that the write succeeded.
                    boolean isWritten = prefs.edit().putString("DynamicConf", configJSON.toString()).commit();
                    if (isWritten) {
                        reload();
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static int getVersion(){
        int version = 0;
        try {
            // Returns 0 when no VERSION is loaded or its value is not an integer.
            version = Integer.parseInt(configValues.get("VERSION"));
        } catch (Exception e) {

        }
        return version;
    }

    public static int getDefaultInt(DynamicConfig.ConfigKey key) {
        int result = -1;
        try {
            // Returns -1 when the default is not an integer, as for LOGGER, whose default is a
            // level name.
            result = Integer.parseInt(key.getValue());
        } catch (Exception e) {

        }
        return result;
    }

    public static int getInt(String placementId, DynamicConfig.ConfigKey key) {
        try {
            String configKey = placementId.toUpperCase() + "_" + key.name().toUpperCase();
            if (configValues.containsKey(configKey))
                return Integer.parseInt(configValues.get(configKey));
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Each constant names a per-placement setting; its value is the default, held as a string.
     */
    public enum ConfigKey {
        LOGGER(Logger.LogLevel.ERROR.name()),
        MAX_BUFFER("4"),
        MIN_BUFFER("1"),
        DECREASE("1"),
        FIRST("1"),
        FREQUENCY("5"),
        VISIBILITY_PERCENTAGE("100"),
        VISIBILITY_MIN_TIME("1000");

        private final String value;

        ConfigKey(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
}
