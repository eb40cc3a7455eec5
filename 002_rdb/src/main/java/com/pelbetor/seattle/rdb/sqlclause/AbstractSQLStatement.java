/*
 * Base for the SQL builders: subclasses sort each SQLClause into their own fields through
 * addClause and build their text in toSQL. The two generateClauseText helpers turn one clause, or
 * a list of clauses, into a line that starts with a keyword and ends in the platform line
 * separator. toString delegates to toSQL, so printing a statement prints its SQL.
 */
package com.pelbetor.seattle.rdb.sqlclause;

import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.StringUtil;

import java.util.List;

public abstract class AbstractSQLStatement {
    protected static String nl = System.getProperty("line.separator");

    /**
     * Passes each clause to the subclass's addClause in list order. A null list adds nothing, and
     * a subclass may throw for a type it does not hold.
     */
    public void addClauses(SQLClauseList pClauseList) {
        if (pClauseList != null) {
            for (SQLClause clause : pClauseList) {
                addClause(clause);
            }
        }
    }

    public abstract AbstractSQLStatement addClause(SQLClause pClause);

    public abstract String toSQL();

    @Override
    public String toString() {
        return toSQL();
    }

    /**
     * Returns "KEYWORD text" plus a line separator, or an empty string when the clause is null or
     * StringUtil.isSet rejects its text.
     */
    protected String generateClauseText(SQLClause pClause) {
        StringBuffer result = new StringBuffer();
        if ((pClause != null) && StringUtil.isSet(pClause.getClause())) {
            result.append(pClause.getType().getName() + " ");
            result.append(pClause.getClause());
            result.append(nl);
        }
        return result.toString();
    }

    /**
     * The first kept clause gets its type's keyword and later ones get its joiner. For example,
     * WHERE clauses "a = 1" and "b = 2 or c = 3" give "WHERE a = 1", a line break, then "AND (b =
     * 2 or c = 3)". The separator is appended whenever the list passes CollectionUtil.isSet, even
     * if every clause was skipped.
     */
    protected String generateClauseText(List<SQLClause> pClauseList) {
        StringBuilder result = new StringBuilder();
        if (CollectionUtil.isSet(pClauseList)) {
            for (SQLClause clause : pClauseList) {
                if (StringUtil.isSet(clause.getClause())) {
                    if (result.length() == 0) {
                        result.append(clause.getType().getName() + " ");
                    }
                    else {
                        result.append(clause.getType().getJoinerString() + " ");
                    }
                    // Only WHERE text that contains " or " in any case, after position 0, is
                    // wrapped, so the OR cannot bind across the AND joiner.
                    boolean isParenthesesNeeded = (clause.getType() == SQLClauseType.WHERE);
                    isParenthesesNeeded = (isParenthesesNeeded && (clause.getClause().toLowerCase().indexOf(" or ") > 0));
                    if (isParenthesesNeeded) {
                        result.append("(");
                    }
                    result.append(clause.getClause());
                    if (isParenthesesNeeded) {
                        result.append(")");
                    }
                }
            }
            result.append(nl);
        }
        return result.toString();
    }
}
