package com.briratec.app.util;

import android.os.Build;

public class MiscUtil {

    /**
     * Manufacturer and model, e.g. "LGE Nexus 5"; the model alone when it already names the maker.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
