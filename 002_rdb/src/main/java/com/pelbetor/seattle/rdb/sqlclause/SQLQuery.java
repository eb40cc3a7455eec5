/*
 * Collects the parts of a SELECT: hints, columns, FROM tables or a join, WHERE, START WITH,
 * CONNECT BY PRIOR, GROUP BY, ORDER BY and FOR UPDATE. toSQL renders them in that fixed order.
 * Most add methods skip duplicates, but the inherited addClause sorts clauses by type without that
 * check. The text is rebuilt on every execute call, so the builder can be changed and run again.
 */
package com.pelbetor.seattle.rdb.sqlclause;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.RDBTableName;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.util.AmgnStringBuilder;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.sort.AmgnSortedSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedSet;

public class SQLQuery extends AbstractSQLStatement {

    /**
     * Hints follow SELECT directly, separated by spaces, ahead of the column list.
     */
    private AmgnStringBuilder                mSelectHints        = new AmgnStringBuilder().setDelimeter(" ");

    /**
     * Columns are joined with ", ". clearSelect empties only this builder and leaves the hints in
     * place.
     */
    private AmgnStringBuilder                mSelectColumns      = new AmgnStringBuilder().setDelimeter(", ");

    /**
     * Because this is a sorted set, FROM lists tables in the set's sort order rather than the
     * order they were added.
     */
    private SortedSet<RDBTableName>          mFromTables         = new AmgnSortedSet();

    private List<SQLClause>                  mWhereClauseList    = new ArrayList<SQLClause>(5);

    private List<SQLClause>                  mGroupByClauseList  = new ArrayList<SQLClause>(5);

    private List<SQLClause>                  mOrderByClauseList  = new ArrayList<SQLClause>(5);

    private List<SQLClause>                  mForUpdateClauseList = new ArrayList<SQLClause>(3);

    /**
     * Single clauses rather than lists, so setting one again replaces the earlier value.
     */
    private SQLClause                        mStartWithClause;

    private SQLClause                        mConnectByPriorClause;

    /**
     * When set, toSQL uses the join instead of the FROM table list.
     */
    private SQLJoin                          mJoin;

    public ResultSet execute(Connection pConnection) throws SQLException {
        return SQLUtil.executeQuery(pConnection, toSQL());
    }

    public ResultSet executeWithRowCount(Connection pConnection, int pMaxRowCount) throws SQLException {
        return SQLUtil.executeQueryWithRowCount(pConnection, toSQL(), pMaxRowCount);
    }

    public SQLQuery addSelectHint(String pSelectHint) {
        mSelectHints.delimitedAppend(pSelectHint);
        return this;
    }

    public SQLQuery addSelect(RDBColumnName pColumnName) {
        return addSelect(pColumnName.toString());
    }

    public SQLQuery addSelect(String pColumnName) {
        mSelectColumns.delimitedAppend(pColumnName);
        return this;
    }

    /**
     * Appends each element's toString as a column after any columns already present; a null
     * collection adds nothing.
     */
    public SQLQuery setSelect(Collection<? extends Object> pColumnList) {
        if (pColumnList != null) {
            for (Object object : pColumnList) {
                addSelect(object.toString());
            }
        }

        return this;
    }

    public void clearSelect() {
        mSelectColumns.setLength(0);
    }

    public SQLQuery addFromTable(String pTableName) {
        return addFromTable(new RDBTableName(pTableName));
    }

    public SQLQuery addFromTable(String pTableName, String pAlias) {
        return addFromTable(new RDBTableName(pTableName, pAlias));
    }

    /**
     * A table counts as a duplicate only when both its name and its alias match, with two null
     * aliases counting as equal. The same table under a different alias is still added.
     */
    public SQLQuery addFromTable(RDBTableName pTableInfo) {
        if (!isDuplicateTable(mFromTables, pTableInfo)) {
            mFromTables.add(pTableInfo);
        }
        return this;
    }

    /**
     * Returns the alias of the first table, in set order, with exactly this name. Returns null
     * when no table matches or that entry has no alias.
     */
    public String getTableAlias(String pTableName) {
        String result = null;
        for (RDBTableName tableInfo : mFromTables) {
            if (tableInfo.getName().equals(pTableName)) {
                result = tableInfo.getAlias();
                break;
            }
        }

        return result;
    }

    public SQLQuery setJoin(SQLJoin pJoin) {
        mJoin = pJoin;
        return this;
    }

    public SQLJoin getJoin() {
        return mJoin;
    }

    /**
     * Skipped when an identical WHERE text is already present; the kept conditions are joined with
     * AND in the order they were added.
     */
    public SQLQuery addWhereClause(String pClause) {
        SQLClause whereClause = new SQLClause(SQLClauseType.WHERE, pClause);
        if (!isDuplicateClause(mWhereClauseList, whereClause)) {
            mWhereClauseList.add(whereClause);
        }
        return this;
    }

    public void clearWhereClause() {
        mWhereClauseList.clear();
    }

    public SQLQuery addGroupBy(RDBColumnName pColumnName) {
        return addGroupBy(pColumnName.toString());
    }

    public SQLQuery addGroupBy(String pColumnName) {
        SQLClause groupByClause = new SQLClause(SQLClauseType.GROUP_BY, pColumnName);
        if (!isDuplicateClause(mGroupByClauseList, groupByClause)) {
            mGroupByClauseList.add(groupByClause);
        }
        return this;
    }

    public void clearGroupBy() {
        mGroupByClauseList.clear();
    }

    public SQLQuery addOrderBy(RDBColumnName pColumnName) {
        return addOrderBy(pColumnName.toString());
    }

    public SQLQuery addOrderBy(String pColumnName) {
        SQLClause orderByClause = new SQLClause(SQLClauseType.ORDER_BY, pColumnName);
        if (!isDuplicateClause(mOrderByClauseList, orderByClause)) {
            mOrderByClauseList.add(orderByClause);
        }
        return this;
    }

    public void clearOrderBy() {
        mOrderByClauseList.clear();
    }

    /**
     * Adds a FOR UPDATE clause with null text, which renders as plain "FOR UPDATE". A second call
     * is dropped as a duplicate, because equals treats two null texts as equal.
     */
    public SQLQuery addForUpdate() {
    	return addForUpdate(null);
    }

    public SQLQuery addForUpdate(String pColumn) {
        SQLClause forUpdateClause = new SQLClause(SQLClauseType.FOR_UPDATE, pColumn);
        if (!isDuplicateClause(mForUpdateClauseList, forUpdateClause)) {
            mForUpdateClauseList.add(forUpdateClause);
        }
        return this;
    }

    public void clearForUpdate() {
        mForUpdateClauseList.clear();
    }

    /**
     * Replaces any earlier START WITH clause; it is rendered right after the WHERE conditions.
     */
    public void setStartWith(String pClause) {
        mStartWithClause = new SQLClause(SQLClauseType.START_WITH, pClause);
    }

    public SQLQuery setConnectByPrior(String pClause) {
        mConnectByPriorClause = new SQLClause(SQLClauseType.CONNECT_BY_PRIOR, pClause);
        return this;
    }

    /**
     * Sorts the clause into the same fields the specific add methods use, but without their
     * duplicate checks; START WITH and CONNECT BY PRIOR replace any earlier value. SELECT and SET
     * types throw, so columns cannot be added this way.
     */
    @Override
	public SQLQuery addClause(SQLClause pClause) {
        SQLClauseType type = pClause.getType();
        if (type == SQLClauseType.WHERE) {
            mWhereClauseList.add(pClause);
        }
        else if (type == SQLClauseType.GROUP_BY) {
            mGroupByClauseList.add(pClause);
        }
        else if (type == SQLClauseType.ORDER_BY) {
            mOrderByClauseList.add(pClause);
        }
        else if (type == SQLClauseType.FOR_UPDATE) {
            mForUpdateClauseList.add(pClause);
        }
        else if (type == SQLClauseType.START_WITH) {
            mStartWithClause = pClause;
        }
        else if (type == SQLClauseType.CONNECT_BY_PRIOR) {
            mConnectByPriorClause = pClause;
        }
        else {
            throw new ProgrammingException("'" + type + "' is not a supported clause type for a query!");
        }
        return this;
    }

    /**
     * Example: columns a and b, table T and condition "x = 1" give "SELECT a, b", then "FROM "
     * plus T's name and alias, then "WHERE x = 1". Each line ends in the line separator.
     */
    @Override
    public String toSQL() {
        StringBuilder result = new StringBuilder();

        result.append("SELECT ");
        if (mSelectHints.length() > 0) {
            result.append(mSelectHints);
            result.append(" ");
        }
        result.append(mSelectColumns);
        result.append(nl);

        if (mJoin != null) {
            result.append("FROM ");
            result.append(mJoin.toString());
        }
        else {
            // The first table gets the FROM keyword and later ones a comma. With no tables and no
            // join, this line is left empty.
            int i = 0;
            for (RDBTableName from : mFromTables) {
                if (i == 0) {
                    result.append("FROM ");
                }
                else {
                    result.append(", ");
                }
                result.append(from.getNamePlusAlias());
                i++;
            }
        }
        result.append(nl);

        // The order matters for valid SQL: WHERE, then the hierarchical clauses, then GROUP BY and
        // ORDER BY, with FOR UPDATE last. Empty parts add empty strings.
        result.append(generateWhereClause());
        result.append(generateClauseText(mStartWithClause));
        result.append(generateClauseText(mConnectByPriorClause));
        result.append(generateGroupByClause());
        result.append(generateOrderByClause());
        result.append(generateForUpdateClause());

        return result.toString();
    }

    private String generateWhereClause() {
        return generateClauseText(mWhereClauseList);
    }

    private String generateGroupByClause() {
        return generateClauseText(mGroupByClauseList);
    }

    private String generateOrderByClause() {
        return generateClauseText(mOrderByClauseList);
    }

    /**
     * Needs its own renderer because OF must come before the first column. Columns "a" and "b"
     * give "FOR UPDATE OF  a,  b", and a single null column gives just "FOR UPDATE".
     */
    private String generateForUpdateClause() {
        StringBuilder result = new StringBuilder();
        if (CollectionUtil.isSet(mForUpdateClauseList)) {
            for (SQLClause clause : mForUpdateClauseList) {
                if (result.length() == 0) {
                    result.append(clause.getType().getName());
                    if (StringUtil.isSet(clause.getClause())) {
                        result.append(" OF");
                    }
                }
                else {
                    result.append(clause.getType().getJoinerString());
                }
                if (StringUtil.isSet(clause.getClause())) {
                    result.append("  " + clause.getClause());
                }
            }
            result.append(nl);
        }
        return result.toString();
    }

    /**
     * Linear scan using SQLClause.equals, so both the type and the text must match.
     */
    private boolean isDuplicateClause(List<SQLClause> pClauseList, SQLClause pNewClause) {
        boolean result = false;

        for (SQLClause clause : pClauseList) {
            if (clause.equals(pNewClause)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Names are compared exactly with String.equals, and non-null aliases are compared the same
     * way.
     */
    private boolean isDuplicateTable(Collection<RDBTableName> pTables, RDBTableName pNewTable) {
        boolean result = false;

        for (RDBTableName tableInfo : pTables) {
            if (tableInfo.getName().equals(pNewTable.getName())) {
                if ((null == tableInfo.getAlias() && null == pNewTable.getAlias())
                    || (tableInfo.getAlias() != null && tableInfo.getAlias().equals(pNewTable.getAlias()))) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }
}
