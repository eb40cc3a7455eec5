/*
 * Maps one row of the PageHit table to an object and provides static queries that read and
 * summarize those rows. Most queries first make sure a template row exists, through
 * initializeTable or getTemplate, because the template's attribute list supplies the selected
 * column names. They then build SQL text with SQLQuery from the UsageRequestCriteria filters:
 * apps, server hosts, a half-open begin-time range, extra clauses and an optional parameter name
 * or value. Results come back as PageHit objects, count maps or HitCounter matrices. An instance
 * carries its PageHitParam list and at most one PageHitException, which postInsert links to the
 * new row id and saves once the row itself is inserted. Shared static state is the table
 * definition, the template row and the cached earliest begin time.
 */
package com.pelbetor.seattle.servlet.usage.db;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.RDBRow;
import com.pelbetor.seattle.rdb.RDBTable;
import com.pelbetor.seattle.rdb.RDBTableName;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.oracle.OracleDateUtil;
import com.pelbetor.seattle.rdb.oracle.OracleTable;
import com.pelbetor.seattle.rdb.sqlattribute.SQLAttributeList;
import com.pelbetor.seattle.rdb.sqlattribute.SQLDateAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLIntAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLLongAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLStringAttribute;
import com.pelbetor.seattle.rdb.sqlclause.SQLClause;
import com.pelbetor.seattle.rdb.sqlclause.SQLClauseList;
import com.pelbetor.seattle.rdb.sqlclause.SQLClauseType;
import com.pelbetor.seattle.rdb.sqlclause.SQLQuery;
import com.pelbetor.seattle.rdb.sqlclause.WhereClause;
import com.pelbetor.seattle.security.AWASecurityException;
import com.pelbetor.seattle.security.ldap.LDAPClient;
import com.pelbetor.seattle.servlet.usage.App;
import com.pelbetor.seattle.servlet.usage.AppUsageConnectionMgr;
import com.pelbetor.seattle.servlet.usage.AppUsageSelector;
import com.pelbetor.seattle.servlet.usage.HitCountMatrix;
import com.pelbetor.seattle.servlet.usage.HitCountSet;
import com.pelbetor.seattle.servlet.usage.HitCounter;
import com.pelbetor.seattle.servlet.usage.UsageRequestCriteria;
import com.pelbetor.seattle.statistics.DateRange;
import com.pelbetor.seattle.util.PelbetorUser;
import com.pelbetor.seattle.util.AmgnOrderedMap;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.TimeSpan;
import com.pelbetor.seattle.util.TimeSpanCountMap;
import com.pelbetor.seattle.xml.XMLTag;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageHit extends RDBRow implements Comparable {

	/**
	 * The alias "ph" qualifies the default select list built by getCommaSeparatedNames, and every
	 * column constant below is created against this table name.
	 */
	public static final RDBTableName TABLENAME        = new RDBTableName("PageHit", "ph"); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Built by appending "_SEQ" to the string form of TABLENAME; defineRDBTable passes it to
	 * OracleTable as the sequence name.
	 */
	public        static final String SEQUENCE           = TABLENAME + "_SEQ"; //$NON-NLS-1$

	/**
	 * Primary key of the table; queries order by it, and getLastHit treats the highest value as
	 * the latest hit.
	 */
	public static final RDBColumnName ROW_ID             = new RDBColumnName(TABLENAME, "ROW_ID"); //$NON-NLS-1$
	public static final RDBColumnName APPLICATION        = new RDBColumnName(TABLENAME, "APPLICATION"); //$NON-NLS-1$
	public static final RDBColumnName BEGIN_TIME         = new RDBColumnName(TABLENAME, "BEGIN_TIME"); //$NON-NLS-1$
	public static final RDBColumnName END_TIME           = new RDBColumnName(TABLENAME, "END_TIME"); //$NON-NLS-1$
	/**
	 * The Java name differs from the column, DURATION_MILLIS, which getDurationMillis reads as an
	 * Integer.
	 */
	public static final RDBColumnName DURATION           = new RDBColumnName(TABLENAME, "DURATION_MILLIS"); //$NON-NLS-1$
	public static final RDBColumnName USER_NAME          = new RDBColumnName(TABLENAME, "USER_NAME"); //$NON-NLS-1$
	public static final RDBColumnName USER_STAFF_ID      = new RDBColumnName(TABLENAME, "USER_STAFF_ID"); //$NON-NLS-1$
	public static final RDBColumnName USER_DEPARTMENT    = new RDBColumnName(TABLENAME, "USER_DEPARTMENT"); //$NON-NLS-1$
	public static final RDBColumnName USER_LOCATION      = new RDBColumnName(TABLENAME, "USER_LOCATION"); //$NON-NLS-1$
	public static final RDBColumnName USER_AGENT         = new RDBColumnName(TABLENAME, "USER_AGENT"); //$NON-NLS-1$
	public static final RDBColumnName CLIENT_HOST        = new RDBColumnName(TABLENAME, "CLIENT_HOST"); //$NON-NLS-1$
	public static final RDBColumnName SERVER_HOST        = new RDBColumnName(TABLENAME, "SERVER_HOST"); //$NON-NLS-1$
	public static final RDBColumnName SERVER_PORT        = new RDBColumnName(TABLENAME, "SERVER_PORT"); //$NON-NLS-1$
	public static final RDBColumnName REQUEST_URL        = new RDBColumnName(TABLENAME, "REQUEST_URL"); //$NON-NLS-1$
	public static final RDBColumnName REFERER            = new RDBColumnName(TABLENAME, "REFERER"); //$NON-NLS-1$
	public static final RDBColumnName USER_MGR_CTR_NAME  = new RDBColumnName(TABLENAME, "USER_MGR_CTR_NAME"); //$NON-NLS-1$
	
	/**
	 * Stands in for a null category value in the hit-count methods, so null rows and their
	 * exception counts meet under the same key.
	 */
	public static final String		  UNKNOWN			 = "Unknown"; //$NON-NLS-1$
	
	/**
	 * Group keys inside each TimeSpanCountMap built by getBinnedHitCountsInTimeRange; the second
	 * is also the SQL alias of the parameter-count subquery column.
	 */
	public static final String HIT_GROUP_LABEL			 = "hit";
	public static final String PARAM_COUNT_GROUP_LABEL   = "paramCount";
	
	/**
	 * Child rows saved by postInsert and rolled back by rollbackChildrenSave; clone gives the copy
	 * its own list of cloned params.
	 */
	private List<PageHitParam>  mPageHitParams  = new ArrayList<PageHitParam>();
	/**
	 * At most one exception per hit; setException replaces any earlier one.
	 */
	private PageHitException 	mException		= null;
	
	/**
	 * Key under which getBinnedHitCountsInTimeRange adds every row, giving the sum across all
	 * applications.
	 */
	private static final App 	TOTAL_APP 				= new App("Total");	
	private static final String TOTAL 					= "Total";
	
	/**
	 * Filled by the first successful getMinBeginTime lookup and never refreshed afterwards.
	 */
	private static Date			sEarliestPageHitDate	= null;
	
	/**
	 * Set once by defineRDBTable; static queries test it for null to decide whether
	 * initializeTable must run first.
	 */
	private static OracleTable sTable = null;
	/**
	 * Template whose attribute list supplies the default select columns; replaced by
	 * initializeTable with a connection-backed instance.
	 */
	private static PageHit sTemplate = null;
	
	/**
	 * Holds all 16 column constants; getColumns returns this same set instance, not a copy.
	 */
	private static Set<RDBColumnName> sColumns = new HashSet<RDBColumnName>(25);
	static {
		sColumns.add(ROW_ID);
		sColumns.add(APPLICATION);
		sColumns.add(BEGIN_TIME);
		sColumns.add(END_TIME);
		sColumns.add(DURATION);
		sColumns.add(USER_NAME);
		sColumns.add(USER_STAFF_ID);
		sColumns.add(USER_DEPARTMENT);
		sColumns.add(USER_LOCATION);
		sColumns.add(USER_AGENT);
		sColumns.add(CLIENT_HOST);
		sColumns.add(SERVER_HOST);
		sColumns.add(SERVER_PORT);
		sColumns.add(REQUEST_URL);
		sColumns.add(REFERER);
		sColumns.add(USER_MGR_CTR_NAME);
	}
	
	public PageHit() {
		super();
	}
	
	/**
	 * initializeTable builds the template through this constructor, so the connection is available
	 * when the table is first defined.
	 */
	public PageHit(Connection connection) throws SQLException {
		super(connection);
	}
	
	public PageHit(XMLTag tag) {
		super(tag);
	}
	
	/**
	 * Reads the current row of the cursor; the static queries call it once per row while advancing
	 * rs.
	 */
	protected PageHit(ResultSet results) throws SQLException {
		super(results);
	}
	
	public static Set<RDBColumnName> getColumns() {
		return sColumns;
	}
	
	@Override
	public PageHit clone() {
		// The parameter list is replaced below so the clone and the original never share one list;
		// adding to one would otherwise change the other.
		PageHit p = (PageHit) super.clone();
		if (this.mPageHitParams != null) {
			p.mPageHitParams = new ArrayList<PageHitParam>(this.mPageHitParams.size());
			// Each param is cloned and added through addParam, so changes to a copied param do not
			// reach the original.
			for (PageHitParam pp : this.mPageHitParams) {
				p.addParam(pp.clone());
			}
		}
		if (this.mException != null) {
			// The exception is cloned too, so the copy can be saved or edited on its own.
			p.mException = (PageHitException) this.mException.clone();
		}
		return p;
	}

	/**
	 * Retrieves one row of data based on the primary key.
	 */
	public static PageHit getRow(Connection connection, Long rowId) throws SQLException {
		// Flags default to 0 in this overload.
		return getRow(connection, rowId, 0);
	}

	/**
	 * Retrieves one row of data based on the primary key.
	 */
	public static PageHit getRow(Connection connection, Long rowId, int flags) throws SQLException {
		// Lookup by primary key is delegated to the shared template, so no PageHit needs to exist
		// first.
		return (PageHit) getTemplate().selectById(connection, rowId, flags);
	}
	
	/**
	 * Retrieves rows based on primary key in the input collection.  This method should be used instead of doing separate queries of
	 * one at a time because many of these tables may get large and this allows us to encapsulate logic to break up the query into
	 * blocks since Oracle only lets you put at most 1000 items in an "IN (list of values)" query. 
	 */
	public static List<PageHit> getRows(Connection connection, Collection<Long> rowIds) throws SQLException {
		// The first call defines the table and builds the connection-backed template before its
		// attribute list is used.
		if (null == sTable) {
			initializeTable(connection);
		}

		List<PageHit> ret = new ArrayList<PageHit>();
		
		// Ids are split into blocks of 250, each sent as one IN list. For example, 600 ids run
		// three queries of 250, 250 and 100, and the results are appended in block order.
		for (List<Long> rowIdsToGet : CollectionUtil.createSubLists(rowIds, 250)) {
			SQLQuery q = new SQLQuery();
			// The select list is every attribute marked selected by default, qualified with the
			// "ph" alias.
			q.addSelect(getTemplate().getAttributeList().getSelectedByDefault().getCommaSeparatedNames(TABLENAME.getAlias()));
			q.addFromTable(TABLENAME);
			
			q.addWhereClause(ROW_ID + " IN (" + SQLUtil.generateSQLStringList(rowIdsToGet) + ")");
			
			ResultSet rs = null;
			try {
				rs = SQLUtil.executeQuery(connection, q.toSQL());
				while (rs.next()) {
					ret.add(new PageHit(rs));
				}
			} finally {
				// Each block's result set is closed even when reading it fails, before the next
				// block is queried.
				SQLUtil.closeResources(rs);
			}
		}
		return ret;
	}
	
	/**
	 * Retrieves a list of PageHit objects of errors within the given time period
	 */
	public static List<PageHit> getExceptionRowsInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		if (null == sTable) {
			initializeTable(connection);
		}

		SQLQuery q = new SQLQuery();
		q.addSelect(getTemplate().getAttributeList().getSelectedByDefault().getCommaSeparatedNames(TABLENAME.getAlias()));
		q.addFromTable(TABLENAME);
		q.addFromTable(PageHitException.TABLENAME);
		// Implicit join!
		q.addWhereClause(ROW_ID + " = " + PageHitException.PAGE_HIT_ROW_ID);
		
		// One app is matched with equality on its name; two or more use an IN list of quoted
		// values.
		if (CollectionUtil.isSet(criteria.getApps())) {
			if (criteria.getApps().size() > 1) {
				q.addWhereClause(APPLICATION + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getApps()) + ")");
			} else {
				q.addWhereClause(APPLICATION + " = " + SQLUtil.quoteString(criteria.getApps().iterator().next().getName()));
			}
		}
		if (CollectionUtil.isSet(criteria.getServerHosts())) {
			q.addWhereClause(SERVER_HOST + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getServerHosts()) + ")");
		}
		// The range is half-open: rows at the begin date are included and rows at the end date are
		// excluded.
		if (criteria.getDateRange() != null) {
			q.addWhereClause(BEGIN_TIME + " >= " + OracleDateUtil.getSpecificSQLString(criteria.getDateRange().getBeginDate()));
			q.addWhereClause(BEGIN_TIME + " < " + OracleDateUtil.getSpecificSQLString(criteria.getDateRange().getEndDate()));
		}
		
		if (criteria.getAdditionalWhereClauses() != null) {
			q.addClauses(criteria.getAdditionalWhereClauses());
		}
		q.addOrderBy(ROW_ID);
		
		List<PageHit> ret = new ArrayList<PageHit>();
		// Indexes the hits by row id so the exceptions fetched afterwards can be attached without
		// another scan.
		Map<Long, PageHit> hits = new HashMap<Long, PageHit>();
		ResultSet rs = null;
		try {
			rs = q.execute(connection);
			// The join yields one row per matching exception, so a hit with two exceptions is
			// added to ret twice while the map keeps only the last copy.
			while (rs.next()) {
				PageHit p = new PageHit(rs);
				ret.add(p);
				hits.put(p.getRowId(), p);
			}
		} finally {
			SQLUtil.closeResources(rs);
		}

		// Get all the PageHitExceptions for each of the PageHits!
		List<PageHitException> excs = PageHitException.getRowsForPageHits(connection, hits.keySet());
		for (PageHitException pe : excs) {
			hits.get(pe.getPageHitRowId()).setException(pe);
		}
		
		return ret;
	}
	
	/**
	 * Retrieves a list of PageHit objects which match the given criteria  
	 */
	public static List<PageHit> getRowsInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		if (null == sTable) {
			initializeTable(connection);
		}

		List<PageHit> ret = new ArrayList<PageHit>();
		
		SQLQuery q = new SQLQuery();
		q.addSelect(getTemplate().getAttributeList().getSelectedByDefault().getCommaSeparatedNames(TABLENAME.getAlias()));
		q.addFromTable(TABLENAME);
		
		if (CollectionUtil.isSet(criteria.getApps())) {
			if (criteria.getApps().size() > 1) {
				q.addWhereClause(APPLICATION + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getApps()) + ")");
			} else {
				q.addWhereClause(APPLICATION + " = " + SQLUtil.quoteString(criteria.getApps().iterator().next().getName()));
			}
		}
		if (CollectionUtil.isSet(criteria.getServerHosts())) {
			q.addWhereClause(SERVER_HOST + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getServerHosts()) + ")");
		}
		if (criteria.getDateRange() != null) {
			q.addWhereClause(BEGIN_TIME + " >= " + OracleDateUtil.getSpecificSQLString(criteria.getDateRange().getBeginDate()));
			q.addWhereClause(BEGIN_TIME + " < " + OracleDateUtil.getSpecificSQLString(criteria.getDateRange().getEndDate()));
		}
		// The parameter table is joined only when a name or a value filter is present, so plain
		// queries keep one row per hit.
		if (StringUtil.isSet(criteria.getPageHitParamName()) || StringUtil.isSet(criteria.getPageHitParamValue())) {
			q.addFromTable(PageHitParam.TABLENAME);
			q.addWhereClause(ROW_ID + " = " + PageHitParam.PAGE_HIT_ROW_ID);
		}
		// With the join, each matching parameter row produces its own PageHit, so one hit can
		// appear more than once in the result.
		if (StringUtil.isSet(criteria.getPageHitParamName())) {
			q.addWhereClause(PageHitParam.NAME + " = " + SQLUtil.quote(criteria.getPageHitParamName()));
		}
		if (StringUtil.isSet(criteria.getPageHitParamValue())) {
			// SHORT_VALUE must match exactly, while LONG_VALUE uses LIKE, so SQL wildcards in the
			// value take effect only against the long value.
			q.addWhereClause(PageHitParam.SHORT_VALUE + " = " + SQLUtil.quote(criteria.getPageHitParamValue()) +
					" OR " + PageHitParam.LONG_VALUE + " LIKE " + SQLUtil.quote(criteria.getPageHitParamValue()));
		}
		
		if (criteria.getAdditionalWhereClauses() != null) {
			q.addClauses(criteria.getAdditionalWhereClauses());
		}
		
		// Ascending row id gives insertion order of the hits.
		q.addOrderBy(ROW_ID); 
		
		ResultSet rs = null;
		try {
			rs = q.execute(connection);
			while (rs.next()) {
				ret.add(new PageHit(rs));
			}
		} finally {
			SQLUtil.closeResources(rs);
		}

		return ret;
	}
	
	/**
	 * Get a list of the distinct applications that have been accessed 
	 */
	public static Collection<App> getDistinctApplications(Connection connection) throws SQLException {
		// No host list is passed, so the host filter below is not added.
		return getDistinctApplications(connection, null);
	}
	
	/**
	 * Get a list of the distinct applications that have been accessed on particular server hosts
	 */
	public static Collection<App> getDistinctApplications(Connection connection, List<String> serverHosts) throws SQLException {
		if (null == sTable) {
			initializeTable(connection);
		}

		SQLQuery q = new SQLQuery();
		// DISTINCT leaves one row per application name, each wrapped in a new App.
		q.addSelect("DISTINCT " + APPLICATION);
		q.addFromTable(TABLENAME);
		if (CollectionUtil.isSet(serverHosts)) {
			q.addWhereClause(SERVER_HOST + " IN (" + SQLUtil.generateQuotedSQLStringList(serverHosts) + ")");
		}

		Collection<App> ret = new ArrayList<App>();
		ResultSet rs = null;
		try {
			rs = q.execute(connection);
			while (rs.next()) {
				ret.add(new App(rs.getString(1)));
			}
		} finally {
			SQLUtil.closeResources(rs);
		}
		return ret;
	}
	
	/**
	 * Gets the hit counts for all applications the PageHits are associated with
	 */
	public static Map<String, Integer> getApplicationHitCounts(Connection connection) throws SQLException {
		// Counts over the whole table with no filters; no template is needed because the select
		// list is written by hand.
		SQLQuery q = new SQLQuery();
		q.addSelect(APPLICATION + ", count(*)");
		q.addFromTable(TABLENAME);
		q.addGroupBy(APPLICATION);

		Map<String, Integer> ret = new HashMap<String, Integer>();
		ResultSet rs = null;
		try {
			rs = q.execute(connection);
			while (rs.next()) {
				// Keyed by application name, one entry per GROUP BY group.
				ret.put(rs.getString(1), 
						new Integer(rs.getInt(2)));
			}
		} finally {
			SQLUtil.closeResources(rs);
		}
		return ret;
	}
	
	/**
	 * Gets the PageHit hit counts associated with all applications in time range grouped by the hour of day (0-23)
	 */
	public static Map<String, Integer> getHitCountsByHourOfDay(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		SQLQuery q = new SQLQuery();
		// Oracle's HH24 format gives the hour 00-23, and TO_NUMBER drops the leading zero, so a
		// hit at 09:30 is counted under the key "9".
		q.addSelect("TO_NUMBER(TO_CHAR(" + BEGIN_TIME + ", 'HH24')), count(*)");
		q.addFromTable(TABLENAME);

		if (CollectionUtil.isSet(criteria.getApps())) {
			if (criteria.getApps().size() > 1) {
				q.addWhereClause(APPLICATION + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getApps()) + ")");
			} else {
				q.addWhereClause(APPLICATION + " = " + SQLUtil.quoteString(criteria.getApps().iterator().next().getName()));
			}
		}
		
		if (CollectionUtil.isSet(criteria.getServerHosts())) {
			q.addWhereClause(SERVER_HOST + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getServerHosts()) + ")");
		}
		
		if (criteria.getDateRange() != null) {
			q.addWhereClause(BEGIN_TIME + " >= " + OracleDateUtil.getSpecificSQLString(criteria.getDateRange().getBeginDate()));
			q.addWhereClause(BEGIN_TIME + " < " + OracleDateUtil.getSpecificSQLString(criteria.getDateRange().getEndDate()));
		}
		
		if (criteria.getAdditionalWhereClauses() != null) {
			q.addClauses(criteria.getAdditionalWhereClauses());
		}

		q.addGroupBy("TO_NUMBER(TO_CHAR(" + BEGIN_TIME + ", 'HH24'))");
		
		// Hours with no hits have no entry in the map.
		Map<String, Integer> ret = new HashMap<String, Integer>();
		ResultSet rs = null;
		try {
			rs = SQLUtil.executeQuery(connection, q.toSQL());
			while (rs.next()) {
				ret.put(rs.getString(1), 
						new Integer(rs.getInt(2)));
			}
		} finally {
			SQLUtil.closeResources(rs);
		}

		return ret;
	}
	
	/**
	 * Gets the PageHit hit counts for all applications in time range grouped by year
	 */
	public static Map<App, TimeSpanCountMap> getHitCountsByYearInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		// Sets the bin size on the caller's criteria, so it remains set after this returns; the
		// next three methods do the same.
		criteria.setBinSize(TimeSpan.YEAR);
		return getBinnedHitCountsInTimeRange(connection, criteria);
	}

	/**
	 * Gets the PageHit hit counts for all applications in time range grouped by month
	 */
	public static Map<App, TimeSpanCountMap> getHitCountsByMonthInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		criteria.setBinSize(TimeSpan.MONTH);
		return getBinnedHitCountsInTimeRange(connection, criteria);
	}
	
	/**
	 * Gets the PageHit hit counts for all applications in time range grouped by week
	 */
	public static Map<App, TimeSpanCountMap> getHitCountsByWeekInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		criteria.setBinSize(TimeSpan.WEEK);
		return getBinnedHitCountsInTimeRange(connection, criteria);
	}

	/**
	 * Gets the PageHit hit counts for all applications in time range grouped by day
	 */
	public static Map<App, TimeSpanCountMap> getHitCountsByDayInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		criteria.setBinSize(TimeSpan.DAY);
		return getBinnedHitCountsInTimeRange(connection, criteria);
	}

	/**
	 * General cross-service method to get hit counts for all applications, bucketed by the given bin size (in a specific 
	 * time range, if specified).
	 */
	public static Map<App, TimeSpanCountMap> getBinnedHitCountsInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		if (null == sTable) {
			initializeTable(connection);
		}
		
		// Every TimeSpanCountMap built below needs a bin size, so the method stops before querying
		// when none is given.
		if (null == criteria.getBinSize()) {
			throw new RuntimeException("No bin size specified!");
		}
		
		SQLQuery q = new SQLQuery();
		// Only the application and begin time are selected, plus the optional param count, since
		// those are all the binning reads.
		q.addSelect(APPLICATION);
		q.addSelect(BEGIN_TIME);
		q.addFromTable(TABLENAME);
		
		if (CollectionUtil.isSet(criteria.getApps())) {
			if (criteria.getApps().size() > 1) {
				q.addWhereClause(APPLICATION + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getApps()) + ")");
			} else {
				q.addWhereClause(APPLICATION + " = " + SQLUtil.quoteString(criteria.getApps().iterator().next().getName()));
			}
		}
		
		if (CollectionUtil.isSet(criteria.getServerHosts())) {
			q.addWhereClause(SERVER_HOST + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getServerHosts()) + ")");
		}
		
		if (criteria.getDateRange() != null) {
			q.addWhereClause(BEGIN_TIME + " >= " + OracleDateUtil.getSpecificSQLString(criteria.getDateRange().getBeginDate()));
			q.addWhereClause(BEGIN_TIME + " < " + OracleDateUtil.getSpecificSQLString(criteria.getDateRange().getEndDate()));
		}
		
		if( criteria.getAdditionalWhereClauses() != null ){
			q.addClauses(criteria.getAdditionalWhereClauses());
		}
		
		if (StringUtil.isSet(criteria.getPageHitParamName())) {
			// A correlated subquery counts, for each hit, its parameters with the given name and
			// returns the count as the paramCount column.
			SQLQuery ppq = new SQLQuery();
			ppq.addSelect("count('x')"); //$NON-NLS-1$
			ppq.addFromTable(PageHitParam.TABLENAME);
			ppq.addWhereClause(PageHitParam.NAME + " = " + SQLUtil.quoteString(criteria.getPageHitParamName())); //$NON-NLS-1$
			ppq.addWhereClause(PageHitParam.PAGE_HIT_ROW_ID + " = " + ROW_ID); //$NON-NLS-1$
			q.addSelect("(" + ppq.toSQL() + ") as " + PARAM_COUNT_GROUP_LABEL); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		// Requested apps are put first, then the total entry, so each requested app gets a map
		// even when it has no rows.
		Map<App, TimeSpanCountMap> ret = new AmgnOrderedMap<App, TimeSpanCountMap>();
		if (CollectionUtil.isSet(criteria.getApps())) {
			for (App app : criteria.getApps()) {
				ret.put(app, new TimeSpanCountMap(criteria.getBinSize()));
			}
		}
		ret.put(TOTAL_APP, new TimeSpanCountMap(criteria.getBinSize()));
		ResultSet rs = null;
		try {
			rs = SQLUtil.executeQuery(connection, q.toSQL());
			while (rs.next()) {
				PageHit ph = new PageHit(rs);
				// Apps found in rows but not requested get their own map here; every lookup builds
				// a fresh App from the name, so it relies on App instances with the same name
				// comparing equal.
				if (!ret.containsKey(new App(ph.getApplication()))) {
					ret.put(new App(ph.getApplication()), new TimeSpanCountMap(criteria.getBinSize())); //-- no apps were given
				}
				// Each row adds one hit to its bin in the app's map and in the total map.
				ret.get(new App(ph.getApplication())).put(ph.getBeginTime(), HIT_GROUP_LABEL);
				ret.get(TOTAL_APP).put(ph.getBeginTime(), HIT_GROUP_LABEL);
				
				// The parameter count goes into the same bin under its own group. For example,
				// with DAY bins, a hit with three matching params adds 1 to "hit" and 3 to
				// "paramCount" for that day, in both maps.
				if (StringUtil.isSet(criteria.getPageHitParamName())) {
					ret.get(new App(ph.getApplication())).increment(
							ph.getBeginTime(), 
							rs.getInt(PARAM_COUNT_GROUP_LABEL),
							PARAM_COUNT_GROUP_LABEL); 
					ret.get(TOTAL_APP).increment(
							ph.getBeginTime(), 
							rs.getInt(PARAM_COUNT_GROUP_LABEL), 
							PARAM_COUNT_GROUP_LABEL); 
				}
			}
		} finally {
			SQLUtil.closeResources(rs);
		}
		
		return ret;
	}

	/**
	 * Gets the hit counts for each of the user categories for the specified application and time range
	 */
	public static Map<String, TimeSpanCountMap> getGroupedHitsForTimeRange(Connection connection, 
			UsageRequestCriteria criteria) throws SQLException {
		
		if (null == sTable) {
			initializeTable(connection);
		}
		
		// The selector names the column whose values become the category keys.
		if (null == criteria.getSelector()) {
			throw new RuntimeException("No selector specified!");
		}
		
		SQLQuery q = new SQLQuery();
		q.addSelect(APPLICATION);
		q.addSelect(USER_STAFF_ID);
		q.addSelect(criteria.getSelector().getPageHitColumn());
		q.addSelect(BEGIN_TIME);
		q.addFromTable(TABLENAME);
		
		if (CollectionUtil.isSet(criteria.getApps())) {
			if (criteria.getApps().size() > 1) {
				q.addWhereClause(APPLICATION + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getApps()) + ")");
			} else {
				q.addWhereClause(APPLICATION + " = " + SQLUtil.quoteString(criteria.getApps().iterator().next().getName()));
			}
		}
		
		if (CollectionUtil.isSet(criteria.getServerHosts())) {
			q.addWhereClause(SERVER_HOST + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getServerHosts()) + ")");
		}
		
		if (criteria.getDateRange() != null) {
			q.addWhereClause(BEGIN_TIME + " >= " + OracleDateUtil.getSpecificSQLString(criteria.getDateRange().getBeginDate()));
			q.addWhereClause(BEGIN_TIME + " < " + OracleDateUtil.getSpecificSQLString(criteria.getDateRange().getEndDate()));
		}
		
		if( criteria.getAdditionalWhereClauses() != null ){
			q.addClauses(criteria.getAdditionalWhereClauses());
		}
		
		// Ordering by the selector column makes categories appear in sorted order, and the ordered
		// map keeps them in that order.
		q.addOrderBy(criteria.getSelector().getPageHitColumn());
		
		Map<String, TimeSpanCountMap> ret = new AmgnOrderedMap<String, TimeSpanCountMap>();
		// Every category map and the totals map use the same date range and bin size.
		TimeSpanCountMap totals = new TimeSpanCountMap(criteria.getDateRange(), criteria.getBinSize());
		ResultSet rs = null;
		try {
			rs = SQLUtil.executeQuery(connection, q.toSQL());
			while (rs.next()) {
				PageHit ph = new PageHit(rs);
				
				// The category is read by column name, so it comes from the selector's column
				// whichever position it holds.
				String category = rs.getString(criteria.getSelector().getPageHitColumn().getName());
				TimeSpanCountMap map = ret.get(category);
				if (null == map) {
					map = new TimeSpanCountMap(criteria.getDateRange(), criteria.getBinSize());
					ret.put(category, map);
				}
				
				// Each row is recorded in its bin under the user's staff id, both for its category
				// and for the totals.
				map.put(ph.getBeginTime(), ph.getUserStaffId());
				totals.put(ph.getBeginTime(), ph.getUserStaffId());
			}
		} finally {
			SQLUtil.closeResources(rs);
		}
		// Totals are added after all categories, under the literal key "TOTAL".
		ret.put("TOTAL", totals);
		
		return ret;
	}
	
	/**
	 * Gets a PageHit for each unique exception thrown during the given time period.
	 */
	public static Collection<PageHit> getRowsWithDistinctErrorsInTimeRange(Connection connection, Collection<App> apps, DateRange dateRange, List serverHosts) throws SQLException {
		// Distinct exceptions are fetched first, then their hits are loaded with params and
		// exceptions attached.
		return getRowsForErrorRows(connection, PageHitException.getDistinctRowsInTimeRange(connection, apps, dateRange, serverHosts));
	}

	/**
	 * Gets the hit counts for each unique user for the given applications during the given date range
	 */
	public static HitCountMatrix getUserHitCountsInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		// Overwrites the selector and turns on user lookup in the caller's criteria before
		// delegating.
		criteria.setSelector(AppUsageSelector.userUID);
		criteria.setPopulateUserInfo(true);
		return getHitCountsInTimeRange(connection, criteria);
	}
	
	public static HitCountMatrix getClientHitCountsInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		// Each of these wrappers only sets the selector on the caller's criteria; the criteria
		// object keeps that selector afterwards.
		criteria.setSelector(AppUsageSelector.clientHost);
		return getHitCountsInTimeRange(connection, criteria);
	}
	
	public static HitCountMatrix getUserAgentHitCountsInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		criteria.setSelector(AppUsageSelector.userAgent);
		return getHitCountsInTimeRange(connection, criteria);
	}
	
	public static HitCountMatrix getDepartmentHitCountsInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		criteria.setSelector(AppUsageSelector.userDepartment);
		return getHitCountsInTimeRange(connection, criteria);
	}
	
	public static HitCountMatrix getMgrCtrHitCountsInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		criteria.setSelector(AppUsageSelector.userMgmtCenter);
		return getHitCountsInTimeRange(connection, criteria);
	}

	public static HitCountMatrix getLocationHitCountsInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		criteria.setSelector(AppUsageSelector.location);
		return getHitCountsInTimeRange(connection, criteria);
	}

	/**
	 * Base hit count gathering method given an arbitrary sub-group
	 */
	public static HitCountMatrix getHitCountsInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		// The selector column is used in the select list, the grouping and the matrix, so it is
		// required.
		if (null == criteria.getSelector()) {
			throw new RuntimeException("The selector on which to sub-group must be specified in the criteria!");
		}

		// The filters are gathered into one clause list so the hit query and the exception query
		// below apply identical filters and grouping.
		SQLClauseList wcl = new SQLClauseList();
		if (CollectionUtil.isSet(criteria.getApps())) {
			if (criteria.getApps().size() > 1) {
				wcl.add(new WhereClause(APPLICATION + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getApps()) + ")"));
			} else {
				wcl.add(new WhereClause(APPLICATION + " = " + SQLUtil.quoteString(criteria.getApps().iterator().next().getName())));
			}
		}
		if (CollectionUtil.isSet(criteria.getServerHosts())) {
			wcl.add(new WhereClause(SERVER_HOST + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getServerHosts()) + ")"));
		}
		
		if (criteria.getDateRange() != null) {
			wcl.add(new WhereClause(BEGIN_TIME + " >= " + OracleDateUtil.getSpecificSQLString(criteria.getDateRange().getBeginDate())));
			wcl.add(new WhereClause(BEGIN_TIME + " < " + OracleDateUtil.getSpecificSQLString(criteria.getDateRange().getEndDate())));
		}
		
		if( criteria.getAdditionalWhereClauses() != null ){
			wcl.addAll(criteria.getAdditionalWhereClauses());
		}
		
		// Grouping by application and selector value yields one row per (app, category) pair in
		// both queries.
		wcl.add(new SQLClause(SQLClauseType.GROUP_BY, APPLICATION  + ", " + criteria.getSelector().getPageHitColumn())); //$NON-NLS-1$

		SQLQuery q = new SQLQuery();
		// The selector column comes first because both loops read the category with getString(1).
		q.addSelect(criteria.getSelector().getPageHitColumn() + ", " + APPLICATION); //$NON-NLS-1$
		// Distinct row ids are counted because the outer join to the param subquery can repeat a
		// hit once per matching param.
		q.addSelect("count(distinct(" + ROW_ID + ")) as hitCount"); //$NON-NLS-1$ //$NON-NLS-2$
		
		if (StringUtil.isSet(criteria.getPageHitParamName())) {
			SQLQuery ppq = new SQLQuery();
			ppq.addSelect(PageHitParam.PAGE_HIT_ROW_ID);
			ppq.addFromTable(PageHitParam.TABLENAME);
			ppq.addWhereClause(PageHitParam.NAME + " = " + SQLUtil.quoteString(criteria.getPageHitParamName())); //$NON-NLS-1$
			
			// Get the total number of times it is USED, which is different from the actual count of the # it is used with that value
			q.addSelect("count(paramSubquery." + PageHitParam.PAGE_HIT_ROW_ID.getName() + ") as paramCount"); //$NON-NLS-1$ //$NON-NLS-2$
			// The inline view lists the page hit row id of every parameter with the given name.
			q.addFromTable("(" + ppq.toSQL() + ")", "paramSubquery"); //$NON-NLS-1$ //$NON-NLS-2$
			// The Oracle (+) marker keeps hits without the parameter. The count counts only
			// matched rows: a hit with two such params adds 1 to hitCount and 2 to paramCount, and
			// a hit with none adds 1 and 0.
			q.addWhereClause("paramSubquery." + PageHitParam.PAGE_HIT_ROW_ID.getName() + "(+)" + " = " + ROW_ID); //$NON-NLS-1$ //$NON-NLS-2$ 
		}
		
		
		q.addFromTable(TABLENAME);
		q.addClauses(wcl);
		
		// Build list of counted apps
		Map<App, Map<String, HitCounter>> appData = new HashMap<App, Map<String, HitCounter>>();
		// Requested apps are seeded so they appear in the matrix even when no rows match.
		if (CollectionUtil.isSet(criteria.getApps())) {
			for (App app : criteria.getApps()) {
				appData.put(app, new HashMap<String, HitCounter>());
			}
		}

		// One directory client serves all lookups in this call.
		LDAPClient lc = new LDAPClient();
		PelbetorUser user = null;
		
		ResultSet rs = null;
		try {
			rs = q.execute(connection);
			while (rs.next()) {
				App app = new App(rs.getString(APPLICATION.getName()));

				HitCounter hc = new HitCounter();
				hc.setName(rs.getString(1) != null ? rs.getString(1) : UNKNOWN); //-- Value could be null
				hc.setApplication(app);

				hc.setHitCount(rs.getInt("hitCount")); //$NON-NLS-1$
				if (StringUtil.isSet(criteria.getPageHitParamName())) {
					hc.setParamName(criteria.getPageHitParamName());
					hc.setParamNameCount(rs.getInt("paramCount")); //$NON-NLS-1$
				}

				Map<String, HitCounter> aw = appData.get(app); //-- All workgroups for the current application!
				if (null == aw) {
					aw = new HashMap<String, HitCounter>();
					appData.put(app, aw);
				}
				// The counter is keyed by category within its app, which is how the exception loop
				// below finds it again.
				aw.put(hc.getName(), hc);
				
				// The staff id is looked up in the directory. A security error is ignored, and any
				// failed or skipped lookup falls back to a placeholder user named by the staff id,
				// or "Unknown" when there is none.
				if( criteria.getPopulateUserInfo() ){
					String userUID = rs.getString(USER_STAFF_ID.getName());
					user = null;
					try {
						if (userUID != null) {
							user = lc.getPelbetorUserFromStaffId(userUID);
						}
					} catch (AWASecurityException e) {
						//-- Just eat it for now!
					} finally {
						// The finally block guarantees each counter receives a user object even
						// when the lookup threw.
						if (null == user) {
							//-- Create a blank object
							user = new PelbetorUser();
							user.setPreferredName(StringUtil.isSet(userUID) ? userUID : "Unknown"); //-- Use the user's ID if we can't look them up! //$NON-NLS-1$
							user.setSurname(""); //$NON-NLS-1$
						}
					}
					hc.setUser(user);
				}
			}
		} finally {
			SQLUtil.closeResources(rs);
		}
		
		// Now pull out the exception counts
		
		SQLQuery eq = new SQLQuery();
		// Counts joined exception rows per (category, app) with the same filters and GROUP BY,
		// aliased num.
		eq.addSelect(criteria.getSelector().getPageHitColumn() + ", " + APPLICATION + ", count('x') num"); //$NON-NLS-1$ //$NON-NLS-2$
		eq.addFromTable(TABLENAME);
		eq.addFromTable(PageHitException.TABLENAME);
		eq.addWhereClause(ROW_ID + "=" + PageHitException.PAGE_HIT_ROW_ID); //$NON-NLS-1$
		eq.addClauses(wcl);		
		ResultSet exceptionRs = null;
		try {
			exceptionRs = eq.execute(connection);
			while (exceptionRs.next()) {
				App app = new App(exceptionRs.getString(APPLICATION.getName()));
				// The same UNKNOWN substitution as the hit loop, so a null category finds the
				// counter stored under UNKNOWN.
				String location = exceptionRs.getString(1) != null ? exceptionRs.getString(1) : UNKNOWN; //-- Value could be null

				// Get the existing counter and add the exception count
				Map<String, HitCounter> aw = appData.get(app);
				// The exception query is a narrower join over the same filters, so its groups are
				// expected to have been created by the hit query.
				HitCounter hc = aw.get(location);
				
				hc.setExceptionCount(exceptionRs.getInt("num")); //$NON-NLS-1$
			}
		} finally {
			SQLUtil.closeResources(exceptionRs);
		}
		
		// Sort the applications so we can pull the workgroups in the same order across the board
		List<App> sortedApps = new ArrayList<App>(appData.keySet());
		// Apps are sorted by their natural order so every column of the matrix comes out in the
		// same order.
		Collections.sort(sortedApps);
		
		HitCountMatrix matrix = new HitCountMatrix().setSelector(criteria.getSelector());
		for (App app : sortedApps) {
			HitCountSet hcs = new HitCountSet(appData.get(app).values());
			hcs.sort(); //-- sort the column by selector
			for (HitCounter counter : hcs) {
				matrix.put(app, counter.getName(), counter);
			}
		}
		return matrix;
	}
	
	/**
	 * Gathers hit counts associated for each given paramValue under a category specified in the criteria
	 */
	public static HitCountMatrix getParamValueHitCountsInTimeRange(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		if (null == criteria.getSelector()) {
			throw new RuntimeException("The selector to sub-group on must be specified in the criteria!");
		}

		// Each staff id is looked up in the directory at most once per call, as long as the lookup
		// returns a user.
		Map<String, PelbetorUser> userCache = new HashMap<String, PelbetorUser>(); //-- Cache of looked-up users by staff ID
		
		SQLClauseList wcl = new SQLClauseList();
		if (CollectionUtil.isSet(criteria.getApps())) {
			// Apps always use an IN list here, even for a single app.
			wcl.add(new WhereClause(APPLICATION + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getApps()) + ")"));
		}
		if (CollectionUtil.isSet(criteria.getServerHosts())) {
			wcl.add(new WhereClause(SERVER_HOST + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getServerHosts()) + ")"));
		}
		
		if (criteria.getDateRange() != null) {
			wcl.add(new WhereClause(BEGIN_TIME + " >= " + OracleDateUtil.getSpecificSQLString(criteria.getDateRange().getBeginDate())));
			wcl.add(new WhereClause(BEGIN_TIME + " < " + OracleDateUtil.getSpecificSQLString(criteria.getDateRange().getEndDate())));
		}
		
		// The join condition and name filter go into the clause list, and the param table is added
		// to FROM below, so each hit yields one row per param with that name.
		if (StringUtil.isSet(criteria.getPageHitParamName())) {
			//-- be careful here, there may be tons of PageHits related to this parameter name
			wcl.add(new WhereClause(PageHitParam.PAGE_HIT_ROW_ID + " = " + ROW_ID)); //$NON-NLS-1$
			wcl.add(new WhereClause(PageHitParam.NAME + " = " + SQLUtil.quote(criteria.getPageHitParamName())));
		}
		
		if (criteria.getAdditionalWhereClauses() != null) {
			wcl.addAll(criteria.getAdditionalWhereClauses());
		}
		
		SQLQuery q = new SQLQuery();
		q.addSelect(APPLICATION);
		// Aliased "category" so the loop can read it by that name whatever the selector column is.
		q.addSelect(criteria.getSelector().getPageHitColumn() + " category");
		if( criteria.getPopulateUserInfo() ){
			// The staff id is selected only when user details are wanted, which is the only case
			// that reads it.
			q.addSelect(USER_STAFF_ID);
		}
		q.addFromTable(TABLENAME);
		q.addClauses(wcl);
		
		if (StringUtil.isSet(criteria.getPageHitParamName())) {
			q.addSelect(PageHitParam.SHORT_VALUE);
			q.addSelect(PageHitParam.LONG_VALUE);
			q.addFromTable(PageHitParam.TABLENAME);
		}
		
		// Build list of counted apps
		Map<App, Map<String, HitCounter>> appData = new HashMap<App, Map<String, HitCounter>>();
		
		LDAPClient lc = new LDAPClient();
		PelbetorUser user = null;
		
		ResultSet rs = null;
		try {
			rs = q.execute(connection);
			while (rs.next()) {
				App app = new App(rs.getString(APPLICATION.getName()));
				
				String category = rs.getString("category") != null ? rs.getString("category") : UNKNOWN; 
				// Without a param name there is no value. Otherwise the short value is used and
				// the long value only when the short one is null.
				String paramValue = !StringUtil.isSet(criteria.getPageHitParamName()) ? null :
						rs.getString(PageHitParam.SHORT_VALUE.getName()) != null ? 
						rs.getString(PageHitParam.SHORT_VALUE.getName()) :
						rs.getString(PageHitParam.LONG_VALUE.getName());
						
				// Get the counts for the app
				Map<String, HitCounter> counters = appData.get(app); //-- All workgroups for the current application!
				if (null == counters) {
					counters = new HashMap<String, HitCounter>();
					appData.put(app, counters);
				}
						
				// Get objects for the category
				HitCounter hc = counters.get(category);
				if (null == hc) {
					hc = new HitCounter();
					hc.setName(category);
					hc.setApplication(app);
					hc.setParamName(criteria.getPageHitParamName());
					counters.put(category, hc);
				}

				// Increment the count for the PageHit and the # of times the param was used
				hc.addHitCounts(1);
				if (StringUtil.isSet(criteria.getPageHitParamName())) {
					hc.addParamValueCount(paramValue, 1);
				}

				// Shouldn't have to do this, but it makes some of our code simpler to always return a valid PelbetorUser object
				if( criteria.getPopulateUserInfo() ){
					String userName = rs.getString(USER_STAFF_ID.getName());
					if( userName != null ){
						user = userCache.get(userName);
						if( user == null ){
							user = lc.getPelbetorUserFromStaffId(userName);
							userCache.put(userName, user);
						}
					} else {
						// A row without a staff id gets a placeholder user named "Unknown" with an
						// empty surname.
						user = new PelbetorUser();
						user.setPreferredName("Unknown");
						user.setSurname("");
					}
					hc.setUser(user);
				}
			}
		} finally {
			SQLUtil.closeResources(rs);
		}
		
		// Sort the applications so we can pull the workgroups in the same order across the board
		List<App> sortedApps = new ArrayList<App>(appData.keySet());
		Collections.sort(sortedApps);
		
		// The matrix is filled app by app in sorted order, each app's counters sorted by selector
		// through HitCountSet.
		HitCountMatrix ret = new HitCountMatrix().setSelector(criteria.getSelector());
		for (App app : sortedApps) {
			HitCountSet hcs = new HitCountSet(appData.get(app).values());
			hcs.sort(); //-- sort the column by selector
			for (HitCounter counter : hcs) {
				ret.put(app, counter.getName(), counter);
			}
		}
		return ret;
	}

	/**
	 * Gets the last date that the app was used
	 */
	public static Date getDateOfLastHit(Connection connection, String appName) throws SQLException {
		// Wraps the name in criteria holding just that one app.
		return getDateOfLastHit(connection, new UsageRequestCriteria().setApp(new App(appName)));
	}

	/**
	 * Gets the last date that the app was used
	 */
	public static Date getDateOfLastHit(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		PageHit last = getLastHit(connection, criteria);
		// Null when no hit matches.
		return last != null ? last.getBeginTime() : null;
	}
	
	/**
	 * Gets the last PageHit for a given set of criteria.
	 */
	public static PageHit getLastHit(Connection connection, UsageRequestCriteria criteria) throws SQLException {
		// The template must exist before its attribute list supplies the select columns.
		if (null == sTable) {
			initializeTable(connection);
		}
		
		PageHit ret = null;

		SQLQuery q = new SQLQuery();
		q.addSelect(getTemplate().getAttributeList().getSelectedByDefault().getCommaSeparatedNames(TABLENAME.getAlias()));
		q.addFromTable(TABLENAME);
		
		if (CollectionUtil.isSet(criteria.getApps())) {
			if (criteria.getApps().size() > 1) {
				q.addWhereClause(APPLICATION + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getApps()) + ")");
			} else {
				q.addWhereClause(APPLICATION + " = " + SQLUtil.quoteString(criteria.getApps().iterator().next().getName()));
			}
		}
		
		if (CollectionUtil.isSet(criteria.getServerHosts())) {
			q.addWhereClause(SERVER_HOST + " IN (" + SQLUtil.generateQuotedSQLStringList(criteria.getServerHosts()) + ")");
		}
		
		// The latest hit is the one with the highest row id; only apps and server hosts from the
		// criteria are applied, not the date range.
		q.addOrderBy(ROW_ID + " DESC");
		
		ResultSet rs = null;
		try {
			rs = q.executeWithRowCount(connection, 1);
			// Only the first row is read, so the result is the newest matching hit or null.
			if (rs.next()) {
				ret = new PageHit(rs);
			}
		} finally {
			SQLUtil.closeResources(rs);
		}
		
		return ret;
	}

	/**
	 * Returns the oldest begin time of all PageHits, cached after the first lookup.
	 * 
	 * TODO: This should probably be the oldest begin time based on the criteria parameters used in the statistical queries.
	 */
	public static Date getMinBeginTime(Connection connection) throws SQLException {
		// The query runs only while nothing is cached. A null result, as on an empty table, leaves
		// the cache empty, so the query runs again on the next call.
		if (null == sEarliestPageHitDate) {
			SQLQuery q = new SQLQuery();
			q.addSelect("min(" + BEGIN_TIME + ")"); //$NON-NLS-1$
			q.addFromTable(TABLENAME);
			
			ResultSet rs = null;
			try {
				rs = q.execute(connection);
				while (rs.next()) {
					// The min aggregate returns a single row, which this loop stores in the shared
					// cache.
					sEarliestPageHitDate = rs.getDate(1, new GregorianCalendar());
				}
			} finally {
				SQLUtil.closeResources(rs);
			}
		}
		return sEarliestPageHitDate;
	}

	
	
	/* IMPL */

	public void setRowId(Long rowId) {
		// Every accessor reads or writes the attribute keyed by its column constant, and each
		// getter's cast must match the attribute type declared in generateAttributeList.
		setAttributeValue(ROW_ID, rowId);
	}
	
	public Long getRowId() {
		return (Long) getAttributeValue(ROW_ID);
	}

	public void setApplication(String application) {
		setAttributeValue(APPLICATION, application);
	}
	
	public String getApplication() {
		return (String) getAttributeValue(APPLICATION);
	}

	public void setBeginTime(Date beginTime) {
		setAttributeValue(BEGIN_TIME, beginTime);
	}
	
	public Date getBeginTime() {
		return (Date) getAttributeValue(BEGIN_TIME);
	}
	
	public void setEndTime(Date endTime) {
		setAttributeValue(END_TIME, endTime);
	}
	
	public Date getEndTime() {
		return (Date) getAttributeValue(END_TIME);
	}
	
	public void setDurationMillis(Integer durationMillis) {
		setAttributeValue(DURATION, durationMillis);
	}
	
	public Integer getDurationMillis() {
		return (Integer) getAttributeValue(DURATION);
	}
	
	public void setUserName(String userName) {
		setAttributeValue(USER_NAME, userName);
	}
	
	public String getUserName() {
		return (String) getAttributeValue(USER_NAME);
	}
	
	public void setUserStaffId(String userStaffId) {
		setAttributeValue(USER_STAFF_ID, userStaffId);
	}
	
	public String getUserStaffId() {
		return (String) getAttributeValue(USER_STAFF_ID);
	}
	
	public void setUserDepartment(String userDepartment) {
		setAttributeValue(USER_DEPARTMENT, userDepartment);
	}
	
	public String getUserDepartment() {
		return (String) getAttributeValue(USER_DEPARTMENT);
	}
	
	public void setUserMgrCtrName(String userMgrCtrName) {
		setAttributeValue(USER_MGR_CTR_NAME, userMgrCtrName);
	}
	
	public String getUserMgrCtrName() {
		return (String) getAttributeValue(USER_MGR_CTR_NAME);
	}
	
	public void setUserLocation(String userLocation) {
		setAttributeValue(USER_LOCATION, userLocation);
	}
	
	public String getUserLocation() {
		return (String) getAttributeValue(USER_LOCATION);
	}
	
	public void setUserAgent(String userAgent) {
		setAttributeValue(USER_AGENT, userAgent);
	}
	
	public String getUserAgent() {
		return (String) getAttributeValue(USER_AGENT);
	}

	public void setClientHost(String clientHost) {
		setAttributeValue(CLIENT_HOST, clientHost);
	}
	
	public String getClientHost() {
		return (String) getAttributeValue(CLIENT_HOST);
	}

	public void setServerHost(String serverHost) {
		setAttributeValue(SERVER_HOST, serverHost);
	}
	
	public String getServerHost() {
		return (String) getAttributeValue(SERVER_HOST);
	}

	public void setServerPort(Integer serverPort) {
		setAttributeValue(SERVER_PORT, serverPort);
	}
	
	public Integer getServerPort() {
		return (Integer) getAttributeValue(SERVER_PORT);
	}

	public void setRequestUrl(String requestUrl) {
		setAttributeValue(REQUEST_URL, requestUrl);
	}
	
	public String getRequestUrl() {
		return (String) getAttributeValue(REQUEST_URL);
	}

	public void setReferer(String referer) {
		setAttributeValue(REFERER, referer);
	}
	
	public String getReferer() {
		return (String) getAttributeValue(REFERER);
	}
	
	/**
	 * Params added here are saved only when this hit is inserted, through postInsert.
	 */
	public void addParam(String name, String value) {
		mPageHitParams.add(new PageHitParam(name, value));
	}
	
	public void addParam(PageHitParam param) {
		mPageHitParams.add(param);
	}
	
	/**
	 * Returns the live list, so additions through it become part of the next insert.
	 */
	public List<PageHitParam> getParams() {
		return mPageHitParams;
	}
	
	public void setException(PageHitException ex) {
		mException = ex;
	}
	
	public PageHitException getException() {
		return mException;
	}
	
	@Override
	public int compareTo(Object pageHitObject) {
		/* Note this sorts in the opposite direction from what we normally want: order PageHits by when they most recently occurred first! */
		PageHit ph = (PageHit) pageHitObject;
		
		// The sign is flipped so later begin times sort first. For example, a hit at 10:00
		// compared with one at 09:00 gives a negative result and comes first. Both begin times
		// must be non-null.
		return -this.getBeginTime().compareTo(ph.getBeginTime());
	}
	
	
	/* RDB Implementation */
	
	protected RDBTable defineRDBTable(Connection connection) throws SQLException {
		// The table is defined once and shared by every PageHit; the first definition needs a
		// connection.
		if (null == sTable) {
			if (null == connection) {
				throw new RuntimeException("The PageHit object needs a connection to be initialized.");
			}
			// Uses the usage schema, ROW_ID as the key and SEQUENCE for new ids.
			sTable = new OracleTable(connection, TABLENAME, AppUsageConnectionMgr.getSchema(), ROW_ID, SEQUENCE);
		}
		return sTable;
	}

	protected SQLAttributeList generateAttributeList() {
		// One attribute per column in sColumns, each starting null; the Long, Date, String and
		// Integer types set here are what the getters cast to.
		SQLAttributeList ret = new SQLAttributeList();
		ret.add(new SQLLongAttribute(ROW_ID, null));
		ret.add(new SQLStringAttribute(APPLICATION, null));
		ret.add(new SQLDateAttribute(BEGIN_TIME, null));
		ret.add(new SQLDateAttribute(END_TIME, null));
		ret.add(new SQLIntAttribute(DURATION, null));
		ret.add(new SQLStringAttribute(USER_NAME, null));
		ret.add(new SQLStringAttribute(USER_STAFF_ID, null));
		ret.add(new SQLStringAttribute(USER_DEPARTMENT, null));
		ret.add(new SQLStringAttribute(USER_LOCATION, null));
		ret.add(new SQLStringAttribute(USER_AGENT, null));
		ret.add(new SQLStringAttribute(CLIENT_HOST, null));
		ret.add(new SQLStringAttribute(SERVER_HOST, null));
		ret.add(new SQLIntAttribute(SERVER_PORT, null));
		ret.add(new SQLStringAttribute(REQUEST_URL, null));
		ret.add(new SQLStringAttribute(REFERER, null));
		ret.add(new SQLStringAttribute(USER_MGR_CTR_NAME, null));
		return ret;
	}

	/**
	 * Lets RDBRow code such as selectById build PageHit objects from query results.
	 */
	protected RDBRow constructFromResultSet(ResultSet rs) throws SQLException {
		return new PageHit(rs);
	}

	/**
	 * Undoes the save state of every child along with this row, so params and the exception stay
	 * consistent with the rolled-back hit.
	 */
	protected void rollbackChildrenSave() {
		if (mPageHitParams != null) {
			for (PageHitParam pp : mPageHitParams) {
				pp.rollbackSave();
			}
		}
		if (mException != null) {
			mException.rollbackSave();
		}
	}

	/**
	 * The row id exists only after this row is inserted, so each child gets it here before being
	 * saved; params are saved before the exception.
	 */
	protected void postInsert(Connection connection) throws SQLException {
		if (mPageHitParams != null) {
			for (PageHitParam pp : mPageHitParams) {
				pp.setPageHitRowId(this.getRowId()); // Hook it up!
				pp.save(connection);
			}
		}
		if (mException != null) {
			mException.setPageHitRowId(this.getRowId()); // Hook it up!
			mException.save(connection);
		}
	}
	
	/* UTILITY METHODS */

	private static void initializeTable(Connection connection) throws SQLException {
		// Replaces any connectionless template with one built from a connection, which also lets
		// the table be defined.
		sTemplate = new PageHit(connection);
	}
	
	/**
	 * Falls back to a template made without a connection when no query has initialized one yet.
	 */
	private static PageHit getTemplate() {
		if (null == sTemplate) {
			sTemplate = new PageHit();
		}
		return sTemplate;
	}
	
	/**
	 * Gets a PageHit list of the corresponding rows for each of the input PageHitExceptions 
	 * 
	 * TODO: This should be moved out into a higher level rdb object so it's relatable to PageHitException
	 */
	private static Collection<PageHit> getRowsForErrorRows(Connection connection, Collection<PageHitException> exceptions) throws SQLException {
		if (null == sTable) {
			initializeTable(connection);
		}
		
		Map<Long, PageHit> hits = new HashMap<Long, PageHit>();
		
		// Get the hits
		for (PageHitException pe : exceptions) {
			// Putting each id with a null value collects the distinct hit row ids, since several
			// exceptions can point at the same hit.
			hits.put(pe.getPageHitRowId(), null);
		}
		List<PageHit> hitsList = getRows(connection, hits.keySet());
		for (PageHit ph : hitsList) {
			hits.put(ph.getRowId(), ph);
		}
		
		// Hook up the exceptions
		for (PageHitException pe : exceptions) {
			PageHit current = hits.get(pe.getPageHitRowId());
			
			// Ids with no loaded hit are skipped; a hit with several exceptions keeps the last one
			// attached.
			if (current != null) {
				current.setException(pe);
			}
		}
		
		// Hook up the params
		List<PageHitParam> ps = PageHitParam.getRowsForPageHits(connection, hits.keySet());
		for (PageHitParam p : ps) {
			PageHit current = hits.get(p.getPageHitRowId());
			if (current != null) {
				current.addParam(p);
			}
		}

		/* We now want to order the results in most recent first order. */
		List<PageHit> results = new ArrayList<PageHit>();
		results.addAll(hits.values());
		// Sorting uses compareTo, so the newest begin time comes first.
		Collections.sort(results);

		return results;
	}

}
