/*
 * Maps rows of the PageHitException table, each holding the message and stack trace of an
 * exception tied to one page hit row, onto RDBRow attributes. The table definition and a template
 * row are cached in static fields and built lazily. The static query methods first build the table
 * with a live connection when it is still missing, then use the template's attribute list to name
 * the columns they select. Rows can be read by id, in batches by page hit id, or deduplicated by
 * stack trace over a filtered join with PageHit.
 */
package com.pelbetor.seattle.servlet.usage.db;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.RDBRow;
import com.pelbetor.seattle.rdb.RDBTable;
import com.pelbetor.seattle.rdb.RDBTableName;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.oracle.OracleDateUtil;
import com.pelbetor.seattle.rdb.oracle.OracleTable;
import com.pelbetor.seattle.rdb.sqlattribute.SQLAttributeList;
import com.pelbetor.seattle.rdb.sqlattribute.SQLClobAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLLongAttribute;
import com.pelbetor.seattle.rdb.sqlclause.SQLQuery;
import com.pelbetor.seattle.servlet.usage.App;
import com.pelbetor.seattle.servlet.usage.AppUsageConnectionMgr;
import com.pelbetor.seattle.statistics.DateRange;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.xml.XMLTag;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageHitException
	extends RDBRow
{
	// ........................................
	//               Table Info
	// ........................................
	protected final static RDBTableName TABLENAME = new RDBTableName( "PageHitException" );
	/**
	 * Sequence name handed to the OracleTable in defineRDBTable together with ROW_ID.
	 */
	public static final String SEQUENCE = TABLENAME + "_SEQ";
	protected final static RDBColumnName ROW_ID = new RDBColumnName( TABLENAME, "ROW_ID" );
	protected final static RDBColumnName PAGE_HIT_ROW_ID = new RDBColumnName( TABLENAME, "PAGE_HIT_ROW_ID" );
	protected final static RDBColumnName MESSAGE = new RDBColumnName( TABLENAME, "MESSAGE" );
	protected final static RDBColumnName STACK_TRACE = new RDBColumnName( TABLENAME, "STACK_TRACE" );
	
	/**
	 * Shared by every instance once created; it stays null until a connection is first supplied.
	 */
	private static OracleTable sTable;
	private static PageHitException sTemplate;
	
	
	// ........................................
	//               Constructor
	// ........................................	
	public PageHitException(
		Throwable exception )
	{
		super();
		this.setMessage( ExceptionUtil.getMessagePlusClassname(exception) );
		this.setStackTrace( ExceptionUtil.getStackTraceMinusMessage(exception) );
    }	
	
    public PageHitException(
        String message )
    {
        super();
        this.setMessage( message );
    }   
    
    
	public PageHitException(
		Connection conn )
		throws SQLException
	{
		super( conn );
	}
	
    public PageHitException(
        XMLTag xmlTag )
    {
        super( xmlTag );
    }   
    
	/**
	 * Used by the query methods and constructFromResultSet to load one row from the result set's
	 * current position.
	 */
	protected PageHitException(
		ResultSet rs )
		throws SQLException
	{
        super( rs );
	}

	
	// ........................................
	//               Methods
	// ........................................
	public static PageHitException getRow( Connection conn, Long rowId )
		throws SQLException
	{
		// Goes through the template so a lookup needs no existing instance.
		return (PageHitException)getTemplate().selectById( conn, rowId );
	}
	
	
	public static List<PageHitException> getRowsForPageHits( Connection conn,
	                                                 Collection<Long> pageHitRowIds )
		throws SQLException
	{    
        if ( null == sTable ) initializeTable( conn );
        
        // Limits each IN list to 250 ids. For example, 600 ids are split into lists of 250, 250
        // and 100 and run as three queries whose rows are appended to one result.
        final int MAX_ROWS_PER_TIME = 250;
        List<List<Long>> listOfLists = CollectionUtil.createSubLists( pageHitRowIds, MAX_ROWS_PER_TIME );
        List<PageHitException> result = new ArrayList<PageHitException>();
        
        for(List<Long> pageHitRowIdSublist : listOfLists )
        {
            SQLQuery query = new SQLQuery();
            query.addSelect( getTemplate().getAttributeList().getSelectedByDefault().getCommaSeparatedNames() );
            query.addFromTable( TABLENAME );
            query.addWhereClause( PAGE_HIT_ROW_ID + " IN (" + SQLUtil.generateSQLStringList(pageHitRowIdSublist) + ")" );
            
            ResultSet rs = null;
            try
            {
                rs = query.execute(conn);

                while ( rs.next() )
                {
                    result.add( new PageHitException(rs) );
                }
            }
            finally
            {
                // Closing in finally releases each chunk's result set even when reading a row
                // throws.
                if ( rs != null ) rs.close();
            }
        }

        return result;
	}

	
    public static Collection<PageHitException> getDistinctRowsInTimeRange( Connection conn,
                                                                           App app,
                                                                           DateRange dateRange,
                                                                           List<String> serverHosts )
        throws SQLException
    {    
        // Wraps the single app in a one-element list and delegates.
        List<App> apps = new ArrayList<App>( 1 );
        apps.add( app );

        return getDistinctRowsInTimeRange( conn, apps, dateRange, serverHosts );
    }

    
    public static Collection<PageHitException> getDistinctRowsInTimeRange( Connection conn,
                                                                           Collection<App> apps,
                                                                           DateRange dateRange,
                                                                           List<String> serverHosts )
        throws SQLException
    {    
    if ( null == sTable ) initializeTable( conn );
    
  	// Keyed by stack trace, so at most one row is kept for each distinct trace. Rows with no stack
  	// trace share the null key and collapse to one.
  	Map<String,PageHitException> pageHitExceptions = new HashMap<String,PageHitException>();
	
	SQLQuery query = new SQLQuery();
	
	query.addSelect( getTemplate().getAttributeList()
            .getSelectedByDefault().getCommaSeparatedNames( TABLENAME ) );
	
	query.addFromTable( TABLENAME );
	query.addFromTable( PageHit.TABLENAME );
	
	// Join condition that ties each exception to its page hit, so the filters below can use
	// PageHit columns.
	query.addWhereClause( PAGE_HIT_ROW_ID + " = " + PageHit.ROW_ID );
	
	// Each filter is added only when supplied; without it, that column is not restricted.
	if ( CollectionUtil.isSet(apps) )
	{
	    query.addWhereClause( PageHit.APPLICATION + " IN ("+SQLUtil.generateQuotedSQLStringList( apps )+")" );
	}
 
	if ( CollectionUtil.isSet( serverHosts ) )
	{
	    query.addWhereClause( PageHit.SERVER_HOST + " IN ("+SQLUtil.generateQuotedSQLStringList( serverHosts )+")" );
	}

	if ( dateRange != null )
	{
	    // Begin is inclusive and end exclusive, so adjacent ranges don't both count a hit that
	    // falls on their shared boundary.
	    query.addWhereClause( PageHit.BEGIN_TIME + " >= " + OracleDateUtil.getSpecificSQLString( dateRange.getBeginDate() ) );
	    query.addWhereClause( PageHit.BEGIN_TIME + " < " + OracleDateUtil.getSpecificSQLString( dateRange.getEndDate() ) );
	}
	
	query.addOrderBy( ROW_ID + " DESC" );   // so that it is sorted with latest first.
	
	ResultSet rs = null;
    try
    {
        rs = query.execute(conn);

        while ( rs.next() )
        {
            PageHitException pageHitException = new PageHitException(rs);
            // Rows arrive newest first, so the first row seen for a trace is its latest occurrence
            // and later duplicates are skipped.
            if ( !pageHitExceptions.containsKey(pageHitException.getStackTrace()) )
            {
                pageHitExceptions.put( pageHitException.getStackTrace(), pageHitException );
            }
        }
    }
    finally
    {
        if ( rs != null ) rs.close();
    }
    
    // HashMap values come back in no particular order, so the newest-first order of the query is
    // not kept.
    return pageHitExceptions.values();
    }

    
    public Long getRowId()
    {
        return (Long)getAttributeValue( ROW_ID );
    }

    
    public void setPageHitRowId( Long rowId )
    {
        setAttributeValue( PAGE_HIT_ROW_ID, rowId );
    }
    
    
    public Long getPageHitRowId()
    {
        return (Long)getAttributeValue( PAGE_HIT_ROW_ID );
    }

    
    public void setMessage( String message )
    {
        setAttributeValue( MESSAGE, message );
    }
    
    
    public String getMessage()
    {
        return (String)getAttributeValue( MESSAGE );
    }

    
    public void setStackTrace( String stackTrace )
    {
        setAttributeValue( STACK_TRACE, stackTrace );
    }
    
    
    public String getStackTrace()
    {
        return (String)getAttributeValue( STACK_TRACE );
    }

                
    @Override
	protected RDBTable defineRDBTable( Connection conn )
		throws SQLException
	{
		// Builds the OracleTable once, with the schema from AppUsageConnectionMgr, ROW_ID and
		// SEQUENCE; after that the connection argument is not used.
		if ( null == sTable )
		{
			// With no table yet and no connection there is nothing to build it from, so this fails
			// with an unchecked exception.
			if ( null == conn ) throw new RuntimeException( 
				"The PageHitParam object needs a connection to be initialized." );
			
			sTable = new OracleTable( conn, TABLENAME, AppUsageConnectionMgr.getSchema(), ROW_ID, SEQUENCE );
		}
		return sTable;
	}

	
	@Override
	protected SQLAttributeList generateAttributeList()
	{
		SQLAttributeList attrList = new SQLAttributeList();
		
		// Row and page hit ids are long attributes, while message and stack trace are CLOBs so
		// long traces fit.
		attrList.add( new SQLLongAttribute( ROW_ID, null ) );
		attrList.add( new SQLLongAttribute( PAGE_HIT_ROW_ID, null ) );

		attrList.add( new SQLClobAttribute( MESSAGE, null ) );
		attrList.add( new SQLClobAttribute( STACK_TRACE, null ) );
		
		return attrList;
	}

	
	@Override
	protected RDBRow constructFromResultSet( ResultSet rs )
		throws SQLException
	{
		return new PageHitException( rs );
	}
	
	
	// ...........................................
	//               Internal Methods
	// ...........................................
	@Override
	protected void rollbackSave()
	{
		super.rollbackSave();
	}
	
	
	/**
	 * Lazily built from an empty Throwable and shared. It serves as the source of the attribute
	 * list and of selectById, not as a record of a real exception.
	 */
	protected static PageHitException getTemplate()
	{
		if ( null == sTemplate )
		{
			sTemplate = new PageHitException( new Throwable() );
		}
		return sTemplate;
	}
	
	
	/**
	 * Builds and discards a row only so that its connection constructor runs; callers invoke this
	 * while sTable is still null.
	 */
	private static void initializeTable( Connection conn )
	    throws SQLException
	{
	    new PageHitException( conn );
	}

	
} // End of PageHitException class
