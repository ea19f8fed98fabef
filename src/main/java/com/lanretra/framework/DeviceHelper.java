package com.lanretra.framework;

import android.os.Build;

public class DeviceHelper {

    /**
     * Maker and model, e.g. "samsung SM-G900F"; the maker is left out when the model already
     * starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive. A model that starts with the maker in other letter case
        // still gets the maker prefix.
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
