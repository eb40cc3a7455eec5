/*
 * Pairs a clause type with its text; the statement builders read both when rendering. The
 * attribute constructor turns a column value into a WHERE condition.
 */
package com.pelbetor.seattle.rdb.sqlclause;

import com.pelbetor.seattle.rdb.sqlattribute.ISQLAttribute;

import java.util.Objects;

public class SQLClause {

    private SQLClauseType mType;

    private String        mClause;

    public SQLClause(SQLClauseType pType, String pClause) {
        mType = pType;
        mClause = pClause;
    }

    /**
     * Produces "name is null" for a null attribute, otherwise "name = " followed by its SQL-safe
     * value.
     */
    public SQLClause(ISQLAttribute pAttribute) {
        this(SQLClauseType.WHERE, pAttribute.getName()
            + (pAttribute.isNull() ? " is null" : " = " + pAttribute.getSQLSafeValue()));
    }

    public SQLClauseType getType() {
        return mType;
    }

    public String getClause() {
        return mClause;
    }

    /**
     * Equal when the types match and the texts are equal or both null; the duplicate checks in
     * SQLQuery rely on this.
     */
    public boolean equals(SQLClause pClause) {
        boolean result = false;
        if (pClause != null) {
            result = ((mType == pClause.getType()) && Objects.equals(mClause, pClause.getClause()));
        }
        return result;
    }

    @Override
    public String toString() {
        return mClause;
    }
}
