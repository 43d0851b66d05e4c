package com.briratec.app.util;

public class ScaleUtil {

    /**
     * Scales a size given in units of a reference (mock-up) dimension to the actual dimension,
     * e.g. (600, 300, 45) gives 90.
     */
    public static int getScaledDimension(float actualDimension, float referenceDimension, float referenceValue) {
        return (int) (actualDimension * referenceValue / referenceDimension);
    }
}
