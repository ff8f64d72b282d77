package com.dorbefen.tslocationmanager;

/**
 * Stands where the library hides its own strings: each call hands its argument back unchanged
 * and decodes nothing.
 */
public class Application {
    /**
     * Each method returns its argument unchanged; nothing is decoded.
     */
    public static String FIIdnABGd(String value) {
        return value;
    }

    public static String decryptString(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }
}
