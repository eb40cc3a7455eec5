package com.pelbetor.seattle.util.sort;

/**
 * SortType provides an enum for implementing comparable sort-type choices.
 *
 *
 */
public enum SortType {
    ASCEND  ("ASC"),
    DESCEND ("DESC");

    
    private String  mAbbrev;

    SortType (String pAbbrev) { mAbbrev     = pAbbrev; }
    
    /**
     * Maps ASCEND to DESCEND and DESCEND to ASCEND.
     */
    public SortType getOpposite () { return (ASCEND == this) ? DESCEND : ASCEND; }
    
    public String   getAbbrev () { return mAbbrev; }

}
