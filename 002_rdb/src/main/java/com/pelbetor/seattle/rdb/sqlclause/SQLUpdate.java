/*
 * Builds an UPDATE from one table, SET assignments and WHERE conditions: an UPDATE line, a SET
 * line with the assignments joined by commas, then the WHERE line joined by AND. Single statements
 * run through SQLUtil. batchUpdate sends many statements on one JDBC Statement and gathers their
 * row counts into one array, in input order.
 */
package com.pelbetor.seattle.rdb.sqlclause;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.RDBTableName;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.sqlattribute.ISQLAttribute;
import com.pelbetor.seattle.util.CollectionUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SQLUpdate extends AbstractSQLStatement {

    private RDBTableName   mTable;

    private List<SQLClause> mSetClauseList   = new ArrayList<SQLClause>();

    private List<SQLClause> mWhereClauseList = new ArrayList<SQLClause>();

    public SQLUpdate setTable(String pTable) {
        return setTable(new RDBTableName(pTable));
    }

    public SQLUpdate setTable(RDBTableName pTable) {
        mTable = pTable;
        return this;
    }

    public RDBTableName getTable() {
        return mTable;
    }

    public SQLUpdate addSetClause(String pClause) {
        mSetClauseList.add(new SQLClause(SQLClauseType.SET, pClause));
        return this;
    }

    /**
     * Writes "name = " plus the SQL-safe value even for a null attribute, whereas the WHERE form
     * built in SQLClause uses "is null".
     */
    public SQLUpdate addSetClause(ISQLAttribute pAttribute) {
        mSetClauseList.add(new SQLClause(SQLClauseType.SET, pAttribute.getName()
            + " = " + pAttribute.getSQLSafeValue()));
        return this;
    }

    public void clearSetClause() {
        mSetClauseList.clear();
    }

    public SQLUpdate addWhereClause(String pClause) {
        mWhereClauseList.add(new SQLClause(SQLClauseType.WHERE, pClause));
        return this;
    }

    public void clearWhereClause() {
        mWhereClauseList.clear();
    }

    @Override
	public SQLUpdate addClause(SQLClause pClause) {
        SQLClauseType type = pClause.getType();
        if (type == SQLClauseType.SET) {
            mSetClauseList.add(pClause);
        }
        else if (type == SQLClauseType.WHERE) {
            mWhereClauseList.add(pClause);
        }
        else {
            throw new ProgrammingException("'" + type + "' is not a supported clause type for an update!");
        }
        return this;
    }

    public int execute(Connection pConnection) throws SQLException {
        return SQLUtil.executeUpdate(pConnection, toSQL());
    }

	/**
	 * Use Statement to batch up SQLUpdate statements.
	 * 
	 * Input statements are batched in groups of 1000.
	 * 
	 * NOTE: This implementation assumes the statements do not need to be
	 * committed/rolled back as a group.
	 */
	public static int[] batchUpdate(Connection pConnection,
			List<SQLUpdate> pUpdateList) throws SQLException {
		// Stays null until the first chunk runs, so an input that yields no sublists returns null.
		int[] rowCounts = null;

		Statement pstmt = null;
		try {
			// One Statement serves every chunk. JDBC empties its batch after each executeBatch, so
			// later chunks do not resend earlier statements.
			pstmt = pConnection.createStatement();
			Iterator<List<SQLUpdate>> subUpdateIter = CollectionUtil
					.createSubLists(pUpdateList, 1000).iterator();
			while (subUpdateIter.hasNext()) {
				List<SQLUpdate> subSQLUpdateList = subUpdateIter
						.next();
				// Each update is rendered here, so one without a table throws before its chunk is
				// sent.
				for (SQLUpdate up : subSQLUpdateList) {
					pstmt.addBatch(up.toSQL());
				}
				int[] subRowCounts = pstmt.executeBatch();
				// With 2500 updates the chunks return 1000, 1000 and 500 counts. The array grows
				// to 1000, 2000 and then 2500 entries, and each chunk is copied in after the
				// entries already filled.
				int done = rowCounts == null ? 0 : rowCounts.length;
				rowCounts = rowCounts == null ? subRowCounts : Arrays.copyOf(rowCounts, done + subRowCounts.length);
				// For the first chunk, done is 0 and rowCounts is the chunk array itself, so this
				// copy leaves it unchanged.
				System.arraycopy(subRowCounts, 0, rowCounts, done, subRowCounts.length);
			}
		} finally {
			// Runs even when a batch fails, so the statement is released on error as well.
			SQLUtil.closeResources(pstmt);
		}

		return rowCounts;
	}

    @Override
    public String toSQL() {
        if (null == mTable) {
            throw new ProgrammingException("No table has been specified!");
        }

        // Example: SET clauses "a = 1" and "b = 2" with WHERE "id = 5" give the UPDATE line, then
        // "SET a = 1, b = 2", then "WHERE id = 5".
        StringBuffer result = new StringBuffer("UPDATE " + mTable.getNamePlusAlias() + nl);
        result.append(generateSetClause());
        result.append(generateWhereClause());
        return result.toString();
    }

    private String generateSetClause() {
        return generateClauseText(mSetClauseList);
    }

    private String generateWhereClause() {
        return generateClauseText(mWhereClauseList);
    }
}
