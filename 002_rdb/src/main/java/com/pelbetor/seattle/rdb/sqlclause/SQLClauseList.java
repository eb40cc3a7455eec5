/*
 * List of clauses that can be handed to AbstractSQLStatement.addClauses. The attribute
 * constructors turn each attribute into a WHERE clause, so a list of attributes becomes conditions
 * joined by AND.
 */
package com.pelbetor.seattle.rdb.sqlclause;

import com.pelbetor.seattle.rdb.sqlattribute.ISQLAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLAttributeList;

import java.util.ArrayList;

public class SQLClauseList extends ArrayList<SQLClause> {

    public SQLClauseList() {
        super();
    }

    public SQLClauseList(int pInitialCapacity) {
        super(pInitialCapacity);
    }

    /**
     * A null attribute list gives an empty list; otherwise each attribute becomes one clause, in
     * iteration order.
     */
    public SQLClauseList(SQLAttributeList pAttributeList) {
        this();
        if (pAttributeList != null) {
            for (ISQLAttribute attribute : pAttributeList) {
                add(new SQLClause(attribute));
            }
        }
    }

    public SQLClauseList(ISQLAttribute pAttribute) {
        this();
        if (pAttribute != null) {
            add(new SQLClause(pAttribute));
        }
    }
}
