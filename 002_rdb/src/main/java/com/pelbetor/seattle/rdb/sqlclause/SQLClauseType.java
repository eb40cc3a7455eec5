/*
 * Each clause kind carries the SQL keyword that starts its line and the joiner placed between
 * several clauses of that kind when a list is rendered.
 */
package com.pelbetor.seattle.rdb.sqlclause;

public enum SQLClauseType {
    SELECT("SELECT", ","),
    SET("SET", ","),
    /**
     * This joiner starts a new line, so each extra WHERE condition begins with AND on a line of
     * its own.
     */
    WHERE("WHERE", System.getProperty("line.separator") + "AND"),
    ORDER_BY("ORDER BY", ","),
    GROUP_BY("GROUP BY", ","),
    FOR_UPDATE("FOR UPDATE", ","),
    /**
     * No joiner: SQLQuery holds at most one clause of each of these two types.
     */
    START_WITH("START WITH"),
    CONNECT_BY_PRIOR("CONNECT BY PRIOR");

    private String mName;

    private String mJoinerString;

    SQLClauseType(String pName) {
        this(pName, null);
    }

    SQLClauseType(String pName, String pJoinerString) {
        mName = pName;
        mJoinerString = pJoinerString;
    }

    public String getName() {
        return mName;
    }

    public String getJoinerString() {
        return mJoinerString;
    }
}
