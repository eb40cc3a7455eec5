/*
 * Orders lists by size, with a null list ranked below a non-null one, and flips the sign of the
 * result when the SortType is DESCEND.
 */
package com.pelbetor.seattle.util.sort;

import java.util.Comparator;
import java.util.List;

/**
 * ListSizeComparator is a Comparator that compares the sizes of Lists.
 *
 *
 */
public class ListSizeComparator implements Comparator<List> {
    private SortType mSortType;
    
    public ListSizeComparator (SortType sortType) {
        // A null sortType falls back to ASCEND.
        mSortType = (null != sortType) ? sortType : SortType.ASCEND;
    }
    
    @SuppressWarnings("unchecked")
    public int compare(List one, List two) {
        int result = 0;
        
        if (null != one) {
            if (null != two) {
                if (one.size() > two.size()) {
                    result = 1;
                } else if (one.size() < two.size()) {
                    result = -1;
                }
            } else {
                result = 1;
            }
        } else {
            result = -1;
        }
        
        // E.g. sizes 2 and 5 give -1, which is returned as -1 under ASCEND and 1 under DESCEND.
        return ((mSortType == SortType.ASCEND) ? 1 : -1) * result;
    }
    
}
