package com.briratec.app.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * {@code Extra} holds typed values and nested extras, stored and retrieved by key.
 * Getters return the given default when the key is missing or the stored value has another type.
 */
public class Extra implements Serializable {

    /**
     * Values and nested extras use separate maps, so the same key can hold one of each.
     */
    final HashMap<String, Object> values = new HashMap<String, Object>();
    final HashMap<String, Extra> extras = new HashMap<String, Extra>();

    public Object putValue(String key, Object value) {
        return values.put(key, value);
    }

    public Extra putExtra(String key, Extra value) {
        return extras.put(key, value);
    }

    public Extra getExtra(String key, Extra defaultValue) {
        // A key stored with a null Extra returns null, not the default.
        return (extras.containsKey(key) ? extras.get(key) : defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return getValue(Integer.class, key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return getValue(Long.class, key, defaultValue);
    }


    public double getDouble(String key, double defaultValue) {
        return getValue(Double.class, key, defaultValue);
    }


    public String getString(String key, String defaultValue) {
        return getValue(String.class, key, defaultValue);
    }


    /**
     * The stored object's class must match type exactly. An Integer stored under a key is not
     * returned by getLong; the default comes back instead.
     */
    private <T> T getValue(Class<T> type, String key, T defaultValue) {
        if (values.containsKey(key)) {
            try {
                return type.cast(values.get(key));
            } catch (ClassCastException e) {
                // type mismatch, fall back to the default
            }
        }
        return defaultValue;
    }

}
