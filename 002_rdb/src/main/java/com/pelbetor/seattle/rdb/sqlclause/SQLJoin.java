/*
 * Renders a FROM-clause join chain: a first table joined to a second on a condition, followed by
 * optional extra joins stored as ready-made text. Before each extra join, toString wraps
 * everything built so far in parentheses, so the joins nest from left to right.
 */
package com.pelbetor.seattle.rdb.sqlclause;

import com.pelbetor.seattle.rdb.RDBTableName;
import com.pelbetor.seattle.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SQLJoin {

    private RDBTableName mTable1;

    private SQLJoinType mType;

    private RDBTableName mTable2;

    private String mClause;

    /**
     * Created by the first addJoin; while it is null, the join covers just the two tables.
     */
    private List<String> mExtraJoins;

    public SQLJoin(RDBTableName pTable1, SQLJoinType pType, RDBTableName pTable2, String pClause) {
        mTable1 = pTable1;
        mType = pType;
        mTable2 = pTable2;
        mClause = pClause;
    }

    /**
     * Builds the sub-join text straight away and stores only the resulting string.
     */
    public void addJoin(SQLJoinType pType, RDBTableName pTable2, String pClause) {
        if (null == mExtraJoins) {
            mExtraJoins = new ArrayList<String>(2);
        }

        mExtraJoins.add(buildSubJoin(pType, pTable2, pClause));
    }

    public RDBTableName getTable1() {
        return mTable1;
    }

    public RDBTableName getTable2() {
        return mTable2;
    }

    public SQLJoinType getType() {
        return mType;
    }

    public String getClause() {
        return mClause;
    }

    /**
     * Example: T1 a joined to T2 b on x, plus one extra join to T3 on y, gives "(T1 a <type> T2 b
     * ON x)", a newline, then "<type> T3 ON y". A second extra join wraps all of that in another
     * pair of parentheses.
     */
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(mTable1.getName());
        if (StringUtil.isSet(mTable1.getAlias())) {
            result.append(" ");
            result.append(mTable1.getAlias());
        }
        result.append(" ");

        result.append(buildSubJoin(mType, mTable2, mClause));

        if (mExtraJoins != null) {
            for (String join : mExtraJoins) {
                result.insert(0, '(');
                result.append(")\n");
                result.append(join);
            }
        }

        return result.toString();
    }

    /**
     * Writes the join type's name, the table name, the alias if it is set, then ON and the
     * condition exactly as given.
     */
    private static String buildSubJoin(SQLJoinType pType, RDBTableName pTable, String pClause) {
        StringBuffer result = new StringBuffer();
        result.append(pType.getName());
        result.append(" ");
        result.append(pTable.getName());
        if (StringUtil.isSet(pTable.getAlias())) {
            result.append(" ");
            result.append(pTable.getAlias());
        }
        result.append(" ON ");
        result.append(pClause);

        return result.toString();
    }
}
