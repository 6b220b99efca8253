/*
 * True when the string has at least one character; null fails.
 */
package com.alsadex.utils;

public class StringUtils {

    public static boolean isNotNullOrEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
