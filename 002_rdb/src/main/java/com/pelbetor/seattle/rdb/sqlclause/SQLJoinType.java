package com.pelbetor.seattle.rdb.sqlclause;

/**
 * The join types of a SQLJoin; getName() gives the SQL words.
 */
public enum SQLJoinType {
    INNER("INNER JOIN"),
    LEFT_OUTER("LEFT OUTER JOIN");

    private final String mName;

    private SQLJoinType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
