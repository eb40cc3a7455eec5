/*
 * Reports whether a map is non-null and holds at least one entry.
 */
package com.pelbetor.seattle.util;

import java.util.Map;

public class MapUtil {

    public static boolean isSet(Map aMap) {
        boolean result = false;

        if (aMap != null && aMap.size() > 0) {
            result = true;
        }

        return result;
    }
}
