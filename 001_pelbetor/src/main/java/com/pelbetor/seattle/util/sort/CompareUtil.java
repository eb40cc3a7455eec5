package com.pelbetor.seattle.util.sort;

/**
 * CompareUtil provides some basic comparator functions.
 *
 */
public class CompareUtil {
    /**
     * nullCompare provides comparison between Objects using null values.
     */
    public static int nullCompare (Object one, Object two) {
        // Nulls sort before non-nulls. Two non-null values give 0, so callers must still compare
        // those themselves.
        int result = 0;
        
        if (null == one) {
            if (null != two) {
                result = -1;
            }
        } else if (null == two) {
            result = 1;
        }
        
        return result;
    }
    
}
