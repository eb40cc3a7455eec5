/*
 * Builds a DELETE from one target table and any number of WHERE conditions, then runs it through
 * SQLUtil on the caller's connection. setTable must be called before toSQL, and the base class
 * joins the conditions with AND.
 */
package com.pelbetor.seattle.rdb.sqlclause;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.RDBTableName;
import com.pelbetor.seattle.rdb.SQLUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SQLDelete extends AbstractSQLStatement {

    private RDBTableName   mTable;

    /**
     * Kept in insertion order; unlike SQLQuery, this class does not filter out repeated
     * conditions.
     */
    private List<SQLClause> mWhereClauseList = new ArrayList<SQLClause>();

    public SQLDelete setTable(String pTable) {
        return setTable(new RDBTableName(pTable));
    }

    public SQLDelete setTable(RDBTableName pTable) {
        mTable = pTable;
        return this;
    }

    public RDBTableName getTable() {
        return mTable;
    }

    public SQLDelete addWhereClause(String pClause) {
        mWhereClauseList.add(new SQLClause(SQLClauseType.WHERE, pClause));
        return this;
    }

    public void clearWhereClause() {
        mWhereClauseList.clear();
    }

    /**
     * Only WHERE clauses are accepted. pClause must not be null, because its type is read first.
     */
    @Override
	public SQLDelete addClause(SQLClause pClause) {
        SQLClauseType type = pClause.getType();
        if (type == SQLClauseType.WHERE) {
            mWhereClauseList.add(pClause);
        }
        else {
            throw new ProgrammingException("'" + type + "' is not a supported clause type for a delete!");
        }
        return this;
    }

    /**
     * Returns the count reported by SQLUtil.executeUpdate. toSQL runs first, so a missing table
     * throws before the connection is used.
     */
    public int execute(Connection pConnection) throws SQLException {
        return SQLUtil.executeUpdate(pConnection, toSQL());
    }

    @Override
    public String toSQL() {
        if (null == mTable) {
            throw new ProgrammingException("No table has been specified!");
        }

        // With no WHERE clauses the text ends after this line, and the statement has no condition
        // at all.
        StringBuilder result = new StringBuilder("DELETE FROM " + mTable.getNamePlusAlias() + nl);
        result.append(generateWhereClause());
        return result.toString();
    }

    private String generateWhereClause() {
        return generateClauseText(mWhereClauseList);
    }
}
