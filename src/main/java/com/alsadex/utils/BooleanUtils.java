/*
 * Reads nullable Booleans as plain booleans: isTrue and falseIfNull treat null as false, and
 * trueIfNull treats null as true.
 */
package com.alsadex.utils;

public class BooleanUtils {

    public static boolean isTrue(Boolean value) {
        return value != null && value;
    }

    public static boolean falseIfNull(Boolean value) {
        return value != null && value;
    }

    public static boolean trueIfNull(Boolean value) {
        return value == null || value;
    }
}
