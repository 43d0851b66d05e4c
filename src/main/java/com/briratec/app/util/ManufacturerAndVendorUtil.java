package com.briratec.app.util;

import com.briratec.sdk.Peripheral;

public class ManufacturerAndVendorUtil {
    /**
     * Only VENDOR_WALGREENS maps to "walgreens". Null and every other vendor give "briratec".
     */
    public static String getVendorId(Peripheral.BriratecVendor vendor){
        if (vendor == null) return "briratec";

        String vendorId;

        switch (vendor){
            case VENDOR_WALGREENS:
                vendorId = "walgreens";

                break;
            default:
                vendorId = "briratec";

        }

        return vendorId;
    }
}
