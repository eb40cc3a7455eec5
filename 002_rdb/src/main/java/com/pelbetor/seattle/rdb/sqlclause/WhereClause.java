/*
 * A SQLClause whose type is always WHERE, built either from raw condition text or from an
 * attribute's equality or null test.
 */
package com.pelbetor.seattle.rdb.sqlclause;

import com.pelbetor.seattle.rdb.sqlattribute.ISQLAttribute;

public class WhereClause extends SQLClause {

    public WhereClause(String pWhereClause) {
        super(SQLClauseType.WHERE, pWhereClause);
    }

    public WhereClause(ISQLAttribute pAttribute) {
        super(pAttribute);
    }
}
