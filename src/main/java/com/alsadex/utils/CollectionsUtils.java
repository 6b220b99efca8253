/*
 * Null-tolerant emptiness checks for collections and arrays, where null counts as empty, and a
 * join that skips blank items.
 */
package com.alsadex.utils;

import java.util.Collection;
import java.util.List;

public class CollectionsUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /** Joins the items that are neither null nor empty; "" when none is left. */
    public static String join(String separator, List<String> items) {
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            if (item != null && !item.isEmpty()) {
                // The separator goes only between kept items, so "a", null, "", "b" joined with
                // "," gives "a,b".
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(item);
            }
        }
        return builder.toString();
    }
}
