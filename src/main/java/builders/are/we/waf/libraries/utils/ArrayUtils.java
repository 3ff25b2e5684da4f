/*
 * Adds a parser for comma-separated integer lists to the Apache Commons Lang array helpers, which
 * stay callable through this subclass.
 */
package builders.are.we.waf.libraries.utils;

import android.text.TextUtils;

/**
 * Handy array related methods.
 */

public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {
    public static int[] commaSeparatedIdsToArray(String idList) {
        // Example: "3,10,7" gives {3, 10, 7}; null or "" gives an empty array, and an item such as
        // " 4" throws NumberFormatException.
        if (idList != null) {
            return stringArrayToIntArray(TextUtils.split(idList, ","));
        } else {
            return new int[0];
        }
    }

    private static int[] stringArrayToIntArray(String[] s) {
        int[] result = new int[s.length];
        int i = 0;
        for (String number : s) {
            result[i++] = Integer.parseInt(number);
        }
        return result;
    }
}
