package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.exception.MultipleRowsException;
import com.pelbetor.seattle.rdb.exception.NoUniqueIdException;
import com.pelbetor.seattle.rdb.exception.RDBException;
import com.pelbetor.seattle.rdb.sqlattribute.ISQLAttribute;
import com.pelbetor.seattle.rdb.sqlattribute.SQLAttributeList;
import com.pelbetor.seattle.rdb.sqlclause.SQLClause;
import com.pelbetor.seattle.rdb.sqlclause.SQLClauseList;
import com.pelbetor.seattle.rdb.sqlclause.SQLQuery;
import com.pelbetor.seattle.rdb.sqlclause.SQLUpdate;
import com.pelbetor.seattle.rdb.sqlclause.WhereClause;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.xml.XMLTag;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.sql.DataSource;

/**
 * Provides methods to retrieve, insert, update, and delete data in an
 * RDB table.  While this class does provide a 'toString()' method, it is
 * not meant as true representation of the object but more a way to get
 * at the data.  Hence, the toString() method should be considered 
 * temporary and should not have to be maintained aggressively.
 * 
 * The subclass takes care of its own table definition (see 
 * {@link #defineRDBTable(Connection)}) and the various generating methods (see
 * {@link #constructFromResultSet(ResultSet)} and 
 * {@link #generateAttributeList()}).  Changed attribute values can be
 * checked with {@link #validateDirtyAttributeValues()} before you attempt
 * to commit a change to the database.
 * <br><br>
 */
public abstract class RDBRow implements Cloneable {
	protected static final String NL = StringUtil.newLine;
	private SQLAttributeList mAttributeList = null;
	private RDBTable mOverrideRDBTable;
	private DataSource mDataSource;
	private static Map<String, Collection<ForeignKeyConstraint>> sForeignKeys = new HashMap<String, Collection<ForeignKeyConstraint>>();
	private static Debug debug = Debug.getInstance();
	/**
	 * Default constructor - the subclass must have a constructor
	 * with the same signature.
	 * <br><br>
	 */
	protected RDBRow() {
		// Note that we don't do "super()" as that default behavior is 
		// implied in java.
		//
		mAttributeList = generateAttributeList();  // the abstract method we have to implement
	}
	
	
	/**
	 * Constructor that takes a connection to the db
	 * 
	 * @param connection
	 *    db connection
	 * @throws SQLException
	 *    on db error
	 */
	protected RDBRow(Connection connection) throws SQLException{
		this();
		// The returned table is discarded. The call only makes sure defineRDBTable runs once with
		// a live connection, for anything it needs to read from the database.
		getRDBTable(connection); //make sure the rdb table is initialized
	}

	/**
	 * Constructor which is primarily used for reconstituting 
	 * the data from an xml file.  Usually you'll want to declare 
	 * this as a public constructor in your subclass.
	 * <br><br>
	 * @param tag  
	 * an xml tag 
	 */
	protected RDBRow(XMLTag tag) {
		this();
		// getRDBTable() should not be needed before this point. Nested rows built from the XML may
		// rely on the table being defined only once filling starts.
		fillFromXMLTag(tag);	//some of the nested class might require the RDBTable, 
								//so we're counting on getTable not be called until 
								//this point, but if there are conflicting loads this might
								//break down...
	}
	
	/**
	 * Constructs a row from a given set of data.
	 * <br><br>
	 * @param resultSet data from a source to be bound to the row
	 * @throws SQLException
	 */
	protected RDBRow(ResultSet resultSet) throws SQLException {
		this();
		getRDBTable().bind(getAttributeList(), resultSet);
	}
	
	/**
	 * Constructs a row based on the input that the subclass will be using..
	 * <br><br>
	 * @param rdbTable
	 *   an rdbTable will be used
	 * @param rs
	 *   result set
	 * @throws SQLException
	 *    on db error
	 */
	protected RDBRow(RDBTable rdbTable, ResultSet rs) throws SQLException{
		this();
		// A null table falls back to the subclass's defineRDBTable. A non-null table overrides it
		// for this row from now on.
		if(rdbTable != null){
			setRDBTable(rdbTable); //if we've passed in an RDBTable, set it
		}
		getRDBTable().bind(getAttributeList(), rs);
	}

	
	
	/**
	 * Is an override table set?
	 */
	public boolean isRDBTableOverridden(){
		if(mOverrideRDBTable != null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * When overidding a table...you control when it gets set...
	 * This is supposed to be used in cases where it really doesn't matter what table is used,
	 * because we might not be hitting the database, just creating our object.
	 * <br><br>
	 * @param rdbTable
	 *    an RDBTable
	 */
	public void setRDBTable(RDBTable rdbTable){
		mOverrideRDBTable = rdbTable;
	}
	
	/**
	 * return the rdb table that associated with this object
	 * <br><br>
	 * @return
	 *    RDBTable
	 */
	public RDBTable getRDBTable(){
		RDBTable rdbTable;
		if(mOverrideRDBTable != null){
			rdbTable = mOverrideRDBTable;
		}else{
			try {
				// When no override is set, defineRDBTable runs with a null connection on every
				// call, and its result is not cached here. Subclasses must be able to define the
				// table without a connection.
				rdbTable = defineRDBTable(null); // publicly not allowing this 
				                                // with connection, b/s you ask for 
				                                // the table only to access it outside of a connection
			} catch (SQLException e) {
				// SQLException is turned into an unchecked ProgrammingException, so callers of
				// this overload never see SQLException.
				throw new ProgrammingException(e); //we need to wrap the SQLException
			}
		}
		
		return rdbTable;
	}
	
	/**
	 * Should only need a connection to get if there's something in the db,
	 * like a table sequence to get it, if it's not specified...
	 * <br><br>
	 * @param connection
	 * @return RDBTable
	 * @throws SQLException
	 */
	public RDBTable getRDBTable(Connection connection) throws SQLException{
		RDBTable rdbTable;
		if(mOverrideRDBTable != null){
			rdbTable = mOverrideRDBTable;
		}else{
			try {
				// Even though this overload declares SQLException, a failure in defineRDBTable
				// reaches callers as ProgrammingException.
				rdbTable = defineRDBTable(connection); 
			} catch (SQLException e) {
				throw new ProgrammingException(e); //we need to wrap the SQLException
			}
		}
		
		return rdbTable;
	}
	
	/**
	 * Clone functionality.
	 * We do a deep clone by cloning the AttributeList.
	 * <br><br>
	 * @return Object
	 * 
	 */
	public RDBRow clone(){
		try {
			// super.clone() copies every field by reference, including fields declared in
			// subclasses. Only the attribute list is replaced below. The override table, the data
			// source and any subclass state stay shared with the original.
			RDBRow clone = (RDBRow) super.clone();
			// The attribute list is cloned so that setting values on the clone does not change the
			// original row.
			clone.mAttributeList = (SQLAttributeList)this.mAttributeList.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new ProgrammingException(e);
		}
	}

	/**
	 * Clones the rdbrow and clears the identity
	 * @return a cloned object with the identity set to null
	 */
	public Object cloneAndClearIdentity(){
		RDBRow clone = clone();
		// Clearing the id makes a later save() of the clone insert a new row instead of updating
		// the original.
		ISQLAttribute idAttribute = clone.getRDBTable().getIdAttribute(clone.getAttributeList());
		if(idAttribute != null){
			idAttribute.setValue(null);
		}
		return clone;
	}
	
	/**
	 * Used to verify that an object has this tag
	 * <br><br>
	 * @param tag
	 * @return boolean
	 */
	public static boolean isXMLTag(XMLTag tag){
		// The tag name must be exactly "RDBRow". A null tag name is not handled here.
		if(tag.getTagName().equals("RDBRow")){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Is this my tag?
	 * <br><br>
	 * @param tagName
	 * @return boolean
	 */
	public static boolean isMyTag(String tagName) {
		// The constant is compared first, so a null tagName returns false.
		if ("RDBRow".equals(tagName)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Get the rows from this table, all rows requested, but not iterating deeper into the tree.
	 * This may bring back data, but may not, it depends on whether the RDBRow specified has been
	 * loaded with any data.
	 * <br><br>
	 * @param connection  existing database connection
	 * @return List  a list of RDBRows
	 * @throws SQLException
	 */
	public List getRows(Connection connection) throws SQLException{
		return getRows(connection, (SQLClauseList)null);
	}
	
	/**
	 * Get the rows from this table, all rows requested, but not iterating deeper into the tree.
	 * This may bring back data, but may not, it depends on whether the RDBRow specified has been
	 * loaded with any data.
	 * <br><br>
	 * @param connection existing database connection
	 * @param whereClause that only allows "ANDs" for things we need to filter off
	 * @return List  a list of RDBRows
	 * @throws SQLException
	 */
	public List getRows(Connection connection, SQLClause whereClause) throws SQLException{
		SQLClauseList clauseList = null;
		if(whereClause != null){
			clauseList = new SQLClauseList(1);
			clauseList.add(whereClause);
		}
		return getRows(connection, clauseList);
	}
	
	/**
	 * Get the rows from this table, all rows requested, but not iterating deeper into the tree.
	 * This may bring back data, but may not, it depends on whether the RDBRow specified has been
	 * loaded with any data.
	 * <br><br>
	 * @param connection  existing database connection
	 * @param clauseList of where clause objects
	 * @return List  a list of RDBRows
	 * @throws SQLException
	 */
	public List getRows(Connection connection, SQLClauseList clauseList) throws SQLException{
		return getRows(connection, clauseList, 0);
	}	
	
	/**
	 * Get all rows from this RDBRow, up to the iterationDepth that is specified in the input parameters.
	 * An input of 0 does not drill deeper into the children of the rows.
	 * iterationDepth = 1 goes one level down the tree if anything else got loaded, and so on.
	 * <br><br>
	 * @param connection
	 * @param clauseList
	 * @param iterationDepth
	 * @return List
	 * @throws SQLException
	 */
	public List getRows(Connection connection, SQLClauseList clauseList, int iterationDepth) throws SQLException{
		return getRows(connection, getAttributeList().getSelectedByDefault(), clauseList, iterationDepth);
	}

	/**
	 * Get rows from this table, retrieving the db fields specified by the SQLAttributeList that was input.
	 * This method calls the call to get all rows of the parent input, but uses "0" as the iteration depth.
	 * This will get all of the data on this row, but not get rows that go deeper down the tree.
	 * <br><br>
	 * @param connection
	 * @param sqlAttributeList
	 * @param clauseList
	 * @return List
	 * @throws SQLException
	 */
	public List getRows(Connection connection, SQLAttributeList sqlAttributeList, SQLClauseList clauseList)throws SQLException{
		return getRows(connection, sqlAttributeList , clauseList, 0);
	}
	
	/**
	 * Get rows from this table, retrieving the db fields specified by the SQLAttributeList that was input.
	 * This version of the method asks for all of the data for this row (filtered by the input clauseList), 
	 * and requests that the number of iteration be specified to that data. Those iterations specify which 
	 * subsequent rows should be brought back.
	 * <br><br>
	 * @param connection
	 * @param sqlAttributeList
	 * @param clauseList
	 * @param iterationDepth
	 * @return List
	 * @throws SQLException
	 */
	public List getRows(Connection connection, SQLAttributeList sqlAttributeList, SQLClauseList clauseList, int iterationDepth) throws SQLException{
		return getRowsUsingRowCount(connection, sqlAttributeList, clauseList, iterationDepth, 0);
	}
	
	/**
	 * Get rows based on the input SQLQuery object that was passed in,
	 * and up to the iteration depth that was specified.
	 * <br><br>
	 * @param connection
	 * @param query
	 * @param rowCount
	 *         the maximum number of rows to return (0 -> unlimited)
	 * @return List
	 * @throws SQLException
	 */
	public List getRowsUsingRowCount(Connection connection, SQLQuery query, int iterationDepth, int rowCount) throws SQLException{
		List rows = new ArrayList();
		ResultSet rs = null;
		try {
			// The row limit is applied by the query itself; 0 means no limit.
			rs = query.executeWithRowCount(connection, rowCount);
			while (rs.next()) {
				// Each result row becomes a new object from constructFromResultSet. This instance
				// serves only as the factory and holds none of the results.
				RDBRow row = constructFromResultSet(rs);
				if(iterationDepth > 0){
					// Children are fetched while the outer result set is still open on the same
					// connection. The result set is closed in the finally block even when drilling
					// down fails.
					row.drillDeeper(connection, iterationDepth);
				}
				rows.add(row);
			}
		} finally {
			SQLUtil.closeResources(rs);
		}
		return rows;
	}
	
	/**
	 * Get rows based on the input SQL that was passed in and build objects to support it
	 * and up to the iteration depth that was specfied.
	 * <br><br>
	 * @param connection
	 * @param sqlAttributeList
	 * @param clauseList
	 * @param iterationDepth
	 * @param rowCount
	 *         the maximum number of rows to return (0 -> unlimited)
	 * @return List
	 * @throws SQLException
	 */
	public List getRowsUsingRowCount(Connection connection, SQLAttributeList sqlAttributeList, SQLClauseList clauseList, int iterationDepth, int rowCount) throws SQLException{
		List rows = new ArrayList();
		ResultSet rs = null;
		try {
			// Selection goes through the table with the given columns and clauses. rowCount 0
			// means unlimited.
			rs = getRDBTable(connection).select(connection, sqlAttributeList, clauseList, rowCount);
			while (rs.next()) {
				RDBRow row = constructFromResultSet(rs);
				if(iterationDepth > 0){
					row.drillDeeper(connection, iterationDepth);
				}
				rows.add(row);
			}
		} finally {
			SQLUtil.closeResources(rs);
		}
		return rows;
	}
	
	/**
	 * Uses the SQLQuery passed in to go get the result set from the db 
	 * and to construct the objects that go with the query, but not 
	 * drilling deeper into the tree.
	 * <br><br>
	 * @param connection
	 * @param query
	 * @return List
	 * @throws SQLException
	 */
	public List getRows(Connection connection, SQLQuery query) throws SQLException{
		return getRows(connection, query, 0);
	}
	
	/**
	 * Inserts the row if its id has not been set yet, otherwise updates it.
	 * <br><br>
	 * @param connection database connection
	 * @throws SQLException
	 * @throws NoUniqueIdException
	 */
	public void save(Connection connection) throws SQLException, NoUniqueIdException{
		// A null id value means the row has not been stored yet, so it is inserted. Any other
		// value causes an update by id.
		getId(connection); // throws NoUniqueIdException when the table declares no id column
		if(getRDBTable(connection).getIdAttribute(mAttributeList).getValue() == null){
			insert(connection);
		}else{
			update(connection);
		}
	}
	
	/**
	 * Insert the current attribute list into a new database table.  Any primary id is
	 * extracted (the attribute flagged id?), and returned.
	 * <br><br>
	 * @param connection database connection
	 * @return Object new primary id (if available)
	 * @throws SQLException
	 */
	public Object insert(Connection connection) throws SQLException{
		// This value is only a placeholder. It is overwritten by the table's insert result before
		// the method returns, and the error path throws instead of returning it.
		Object id = -1;
		RDBTable rdbTable = null;
		TransactionState transactionState = new TransactionState(connection);
		try {
			
			preInsert(connection);
			rdbTable = getRDBTable(connection);
			debug.msg("Inserting row into table " + rdbTable.getQualifiedTablename() + " ..." );
			id = rdbTable.insert(connection, getAttributeList());
			postInsert(connection);
			transactionState.commitIfInControl();
			
			if(transactionState.inControl()){
				//If we had to do a commit, the attributes got cleared out.
				//so we need to reset the change flag.
				setChanged(false);
			}
			return id;
		} catch (Exception e) {
			String message = "Problem encounted when inserting data!";
			try {
				// The in-memory rollback runs first, then the connection rollback. Both share one
				// try, so if rollbackSave() throws, the connection rollback is skipped. Either
				// failure only appends "(Rollback failed)"; the insert error is still the cause of
				// the thrown exception.
				rollbackSave();
				transactionState.rollbackIfInControl();
			} catch (Exception e1) {
				message = message +  NL + "(Rollback failed)";
			}
			throw new RDBException(message, e);
		}finally {
			transactionState.resetIfInControl();
			if(rdbTable != null){
				debug.msg("Leaving insert() for " + rdbTable.getQualifiedTablename() + " row...");
			}
		}
	}
	
	/**
	 * Update the current attribute list into a new database table.  Any primary id is
	 * extracted (the attribute flagged id?), and the list is matched to that value.
	 * <br><br>
	 * @param connection database connection
	 * @return affected rows - the number of rows in the table that match the 
	 *         primary id is returned
	 * @throws SQLException
	 */
	public int update(Connection connection, SQLAttributeList attributeList) throws SQLException{
		// in case of an update, these are no-ops since we don't have any changed attributes to deal with
		int affectedRows = 0;
		RDBTable rdbTable = null;
		// A row that is not dirty returns 0 without calling the pre/post hooks or touching the
		// database.
		if(isDirty()){
			TransactionState transactionState = new TransactionState(connection);
			try{
				preUpdate(connection);
				rdbTable = getRDBTable(connection);
				debug.msg("Updating " + rdbTable.getQualifiedTablename() + " row...");
				affectedRows = rdbTable.update(connection, getAttributeList(), attributeList);
				postUpdate(connection);
				transactionState.commitIfInControl();
				
				if(transactionState.inControl()){
					//If we had to do a commit, the attributes got cleared out.
					//so we need to reset the change flag.
					setChanged(false);
				}
				
			}catch (Exception e) {
				rollbackSave();
				debug.msg("ERROR IN UPDATE: " + e.toString());
				transactionState.rollbackIfInControl();
				// Callers receive a plain SQLException whose message is the stack trace text, not
				// an RDBException wrapping the cause.
				throw new SQLException(ExceptionUtil.getStackTrace(e));
			}finally{
				transactionState.resetIfInControl();
				if(rdbTable != null){
					debug.msg("Leaving update() for " + rdbTable.getQualifiedTablename() + " row...");
				}
			}
		}
		return affectedRows;
	}
	
	
	public int update(Connection connection, SQLClauseList whereList) throws SQLException{
		// in case of an update, these are no-ops since we don't have any changed attributes to deal with
		int affectedRows = 0;
		// As with the other update, a row that is not dirty returns 0 and never opens a
		// connection.
		if(isDirty()){
			Connection myConnection = connection;
			boolean establishedConnection = false;  // did we create a connection?
			TransactionState transactionState = null;
			RDBTable rdbTable = null;
			try{
				// A connection is opened from the data source only when none is passed in and a
				// data source is set. Only a connection opened here is closed in the finally
				// block.
				if (null == myConnection)
				{
					if (getDataSource()!=null)
					{
						myConnection = getDataSource().getConnection();
						establishedConnection = true;
					}
				}
				transactionState = new TransactionState(myConnection);
				preUpdate(myConnection);
				rdbTable = getRDBTable(myConnection);
				debug.msg("Updating " + rdbTable.getQualifiedTablename() + " row...");
				affectedRows = rdbTable.update(myConnection, getAttributeList(), whereList);
				postUpdate(myConnection);
				
				if (transactionState!=null)
				{
					transactionState.commitIfInControl();
					if(transactionState.inControl()){
						//If we had to do a commit, the attributes got cleared out.
						//so we need to reset the change flag.
						setChanged(false);
					}
				}
				
			}catch (Exception e) {
				e.printStackTrace();
				// Clearing a newly set id and rolling back the children happens before the
				// transaction rollback. This way an insert retried after a failure starts again
				// from a null id.
				rollbackSave();
				if(transactionState != null){
					transactionState.rollbackIfInControl();
				}
				throw new RDBException("Problem during update!", e);
			}finally{
				if(transactionState != null){
					transactionState.resetIfInControl();
				}
				if (establishedConnection && myConnection!=null)
				{
					myConnection.close();
				}
				if(rdbTable != null){
					debug.msg("Leaving update() for " + rdbTable.getQualifiedTablename() + " row...");
				}
			}
		}
		return affectedRows;
	}
	

	/**
	 * Update the current attribute list into a new database table.  Any primary id is
	 * extracted (the attribute flagged id?), and the list is matched to that value.
	 * <br><br>
	 * @param connection database connection
	 * @return affected rows - the number of rows in the table that match the 
	 *         primary id is returned
	 * @throws SQLException
	 */
	public int update(Connection connection) throws SQLException, NoUniqueIdException{
		RDBTable rdbTable = getRDBTable(connection);
		// The where list comes from the table's id clause for the current attribute values. The
		// row must therefore carry its id before updating.
		SQLClauseList whereList = rdbTable.getIdClauseList(getAttributeList());
		return update(connection, whereList);
	}
	
	/**
	 * Deletes the rows associated with 
	 * the match fields identified in the input list.
	 * <br><br>
	 * @param connection database connection
	 * @return affected rows  - the number of rows that were
	 * 		   affected in the table by the delete call
	 * @throws SQLException
	 */
	public int delete(Connection connection, SQLAttributeList sqlAttributeList) throws SQLException{
		// The delete overloads do not check isDirty(). They always run the hooks and the delete,
		// and they do not call rollbackSave() on failure.
		Connection myConnection = connection;
		boolean establishedConnection = false;  // did we create a connection?
		TransactionState transactionState = null;
		int affectedRows = 0;
		try{
			if (null == myConnection)
			{
				if (getDataSource()!=null)
				{
					myConnection = getDataSource().getConnection();
					establishedConnection = true;
				}
			}
			transactionState = new TransactionState(myConnection);
			preDelete(myConnection);
			affectedRows = getRDBTable(myConnection).delete(myConnection, sqlAttributeList);
			postDelete(myConnection);
			if (transactionState!=null)
			{
				transactionState.commitIfInControl();
			}
			
		}catch (Exception e) {
			e.printStackTrace();
			if(transactionState != null){
				transactionState.rollbackIfInControl();
			}
			throw new RDBException("Problem during delete!", e);
		}finally{
			if(transactionState != null){
				transactionState.resetIfInControl();
			}
			if (establishedConnection && myConnection!=null)
			{
				myConnection.close();
			}
		}
		
		return affectedRows;
	}
	
	public int delete(Connection connection, SQLClauseList whereList) throws SQLException{
		Connection myConnection = connection;
		boolean establishedConnection = false;  // did we create a connection?
		TransactionState transactionState = null;
		int affectedRows = 0;
		try{
			if (null == myConnection)
			{
				if (getDataSource()!=null)
				{
					myConnection = getDataSource().getConnection();
					establishedConnection = true;
				}
			}
			transactionState = new TransactionState(myConnection);
			preDelete(myConnection);
			affectedRows = getRDBTable(myConnection).delete(myConnection, whereList);
			postDelete(myConnection);
			if (transactionState!=null)
			{
				transactionState.commitIfInControl();
			}
			
		}catch (Exception e) {
			e.printStackTrace();
			if(transactionState != null){
				transactionState.rollbackIfInControl();
			}
			throw new RDBException("Problem during delete!", e);
		}finally{
			if(transactionState != null){
				transactionState.resetIfInControl();
			}
			if (establishedConnection && myConnection!=null)
			{
				myConnection.close();
			}
		}
		
		return affectedRows;
	}


	/**
	 * Deletes the rows associated with 
	 * the match fields identified in the input list.
	 * <br><br>
	 * @param connection database connection
	 * @return affected rows  - the number of rows that were
	 * 		   affected in the table by the delete call
	 * @throws SQLException
	 * @throws NoUniqueIdException 
	 */
	public int delete(Connection connection) throws SQLException, NoUniqueIdException{
		// Deletion matches on the id column only. A table with no id column raises
		// NoUniqueIdException before any connection work.
		return delete(connection, generateAttributeListWithId(connection));
	}

	
	/**
	 * Generates a text representation of the {@link SQLAttribute SQLAttributes}
	 * of this {@link RDBRow} separated by newlines.
	 * 
	 * @return text representation of {@link SQLAttribute ISQLAttributes}.
	 */
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("Attributes:" + NL).
				append(mAttributeList.toString());

		return builder.toString();		
	}
	
	/**
	 * Same as the "toString" method, but on one line, using commas.
	 * <br><br>
	 * @return String
	 */
	public String toCompactString(){
		StringBuilder builder = new StringBuilder();
		builder.append(mAttributeList.toCompactString()); //input this way, no leading comma.
		return builder.toString();		
	}
	
	/**
	 * Generates an {@link XMLTag} (and subtags) that represents 
	 * this {@link RDBRow}.
	 * 
	 * @return {@link XMLTag}
	 */
	public XMLTag toXMLTag(){
		XMLTag tag = new XMLTag("RDBRow");
		// The fully qualified class name is stored so that createRDBRowFromXMLTag can rebuild the
		// same subclass by reflection.
		tag.setAttribute("class", this.getClass().getName());
		tag.addSubTag(getAttributeList().toXMLTag());
		
		RDBRowList children = getChildren();
		// The "Children" wrapper is written only when there is at least one child. This matches
		// processChildrenTag, which accepts zero or one such subtag.
		if (children != null && children.size() > 0){
			XMLTag childrenWrapperTag = new XMLTag("Children");
			childrenWrapperTag.addSubTag(children.toXMLTag());
			tag.addSubTag(childrenWrapperTag);
		}
		return tag;
	}

	public void setChanged(boolean flag) {
		getAttributeList().setChanged(flag);
		// Unlike bless() and curse(), this recurses through the whole tree via setChildrenChanged.
		setChildrenChanged(flag);
	}

	public SQLAttributeList getAttributeList() {
		return mAttributeList;
	}
	/**
	 * Gets a comma separated list of the names of all attributes.
	 * 
	 * @return SQL String consisting of a comma separated list of the attribute names.
	 */
	public String getCommaSeparatedNames() {
		return getAttributeList().getCommaSeparatedNames();
	}
	
	public String getCommaSeparatedNames (String prefix)
	{
		return getAttributeList().getCommaSeparatedNames(prefix);
	}
	
	public void setDataSource(DataSource dataSource)
	{
		// The data source is passed down to every child recursively, so rows below this one can
		// open their own connections.
		mDataSource = dataSource;
		if (getChildren()!=null)
		{
			Iterator i = getChildren().iterator();
			while (i.hasNext())
			{
				RDBRow child = (RDBRow) i.next();
				child.setDataSource(dataSource);
			}
		}
	}
	
	public boolean hasDataSource()
	{
		return (mDataSource!=null);
	}
	
	/**
	 * Get an overall status as to whether this row is dirty or not.
	 * <br><br>
	 * @return boolean true or false - it is or it isn't
	 */
	public boolean isDirty(){
		// The row counts as dirty when its attribute list reports a change; the state of the
		// children is not considered.
		return getAttributeList().isChanged();
	}
	
	/**
	 * Generally only used when clearing out the status of the row (for say a save) 
	 * set the status of this row's attribute list 
	 *  - this will mark all the attributes as changed (or not)
	 * <br><br>
	 */
	public void setIsDirty(boolean isdirty){
		getAttributeList().setChanged(isdirty);
	}
	
	/**
	 * Verify that all the changed values are valid values, the result is an exception
	 * being thrown if not.
	 * <br><br>
	 */
	public void validateDirtyAttributeValues(){
		// Only the changed attributes are validated, and the table raises an exception on the
		// first invalid one.
		getRDBTable().validateAttributeValues(getAttributeList().getChanged());
	}
	
	/**
	 * Make this row (and children if any) as clean as can be
	 */
	public void bless(){
		// Only this row and its direct children are cleaned. Grandchildren keep their flags.
		setIsDirty(false);
		RDBRowList children = getChildren();
		if(children != null){
			for(final Iterator i = children.iterator(); i.hasNext(); ){
				RDBRow child = (RDBRow) i.next();
				child.setIsDirty(false);
			}
		}
	}

	/**
	 * Make this row (and children if any) as dirty as they can possibly be
	 */
	public void curse(){
		// Only this row and its direct children are marked dirty. Grandchildren are not touched.
		setIsDirty(true);
		RDBRowList children = getChildren();
		if(children != null){
			for(final Iterator i = children.iterator(); i.hasNext(); ){
				RDBRow child = (RDBRow) i.next();
				child.setIsDirty(true);
			}
		}
	}
	
	/**
	 * Get the data source we're using to get data (if we have one)
	 */
	protected DataSource getDataSource(){
		return mDataSource;
	}
	
	/**
	 * Used to get a ResultSet for a passed in query string, using
	 * the connection that was input.  Ensures that the getRDBTable()
	 * method is called (which usually would make RDBRow to use that 
	 * connection in any queries it constructed.
	 * <br><br>
	 * @param connection active db connection
	 * @param sql to execute
	 * @return ResultSet
	 * @throws SQLException on db error
	 */
	protected ResultSet executeQuery(Connection connection, String sql) throws SQLException{
		// The table is discarded here too. The call ensures defineRDBTable has run with this
		// connection before the raw SQL executes.
		getRDBTable(connection); //just call this in to verify that we start with the Table
		return SQLUtil.executeQuery(connection, sql);
	}
	
	/**
	 * select an RDBRow using the input id, do not iterate deeper into the tree
	 * of children.
	 * <br><br>
	 * @param connection
	 * @param id
	 * @return RDBRow
	 * @throws SQLException
	 * @throws NoUniqueIdException
	 * @throws MultipleRowsException
	 */
	protected RDBRow selectById(Connection connection, Long id) throws SQLException, NoUniqueIdException, MultipleRowsException {
		return selectById(connection, id, 0);
	}
	
	/**
	 * Get an RDBRow for the input id, drill deeper if indicated.
	 * <br><br>
	 * @param connection
	 * @param id
	 * @param iterationDepth
	 * @return RDBRow
	 * @throws SQLException
	 * @throws NoUniqueIdException
	 * @throws MultipleRowsException
	 */
	protected RDBRow selectById(Connection connection, Long id, int iterationDepth) throws SQLException, NoUniqueIdException, MultipleRowsException {
		RDBRow row = null;
		
		String idColumnName = getRDBTable(connection).getId();  //don't use a null connection here
		// A table with no id column cannot be selected by id, so the method fails before building
		// any query.
		if (null == idColumnName) {
			throw new RDBException("Couldn't find a column identified as the primary_key for " + getClass().getSimpleName() +"!");
		}
		SQLClauseList clauseList = new SQLClauseList(1);
		// The id is written into the SQL text as a literal. For example, id 42 gives "<id column>
		// = 42".
		clauseList.add(new WhereClause(idColumnName + " = " + id));
		List rows = getRows(connection, clauseList, iterationDepth);
		
		// No match returns null, exactly one match returns that row, and more than one raises
		// MultipleRowsException.
		if(rows.size() > 1){
			throw new MultipleRowsException("Multiple rows were returned from the database for id: " + id);
		}else if(rows.size() == 1){
			row = (RDBRow)rows.get(0);
		}		
		return row;
	}



	/**
	 * Retrieves a {@link SQLAttribute SQLAttributes} object asociated with
	 * a named {@link com.pelbetor.seattle.rdb.RDBTable RDBTable} attribute or
	 * proxy attribute.
	 * <br><br>
	 * @param name of the {@link com.pelbetor.seattle.rdb.RDBTable RDBTable} 
	 * attribute of proxy attribute.
	 * 
	 * @return {@link SQLAttribute SQLAttributes} object associated with the 
	 * named {@link com.pelbetor.seattle.rdb.RDBTable RDBTable} attribute.
	 */
	protected ISQLAttribute getAttribute(String name) {
		return mAttributeList.getSQLAttribute( name );
	}
	/**
	 * Retrieves a {@link SQLAttribute SQLAttributes} object asociated with
	 * a named {@link com.pelbetor.seattle.rdb.RDBTable RDBTable} attribute or
	 * proxy attribute.
	 * <br><br>
	 * @param name of the {@link com.pelbetor.seattle.rdb.RDBTable RDBTable} 
	 * attribute of proxy attribute.
	 * 
	 * @return {@link SQLAttribute SQLAttributes} object associated with the 
	 * named {@link com.pelbetor.seattle.rdb.RDBTable RDBTable} attribute.
	 */
	protected ISQLAttribute getAttribute(RDBColumnName name) {
		return mAttributeList.getSQLAttribute( name.getName() );
	}

	/**
	 * Retrieves an {@link SQLAttribute SQLAttributes} value asociated with
	 * a named {@link com.pelbetor.seattle.rdb.RDBTable RDBTable} attribute or
	 * proxy attribute.
	 * <br><br>
	 * @param name of the {@link com.pelbetor.seattle.rdb.RDBTable RDBTable} 
	 * attribute of proxy attribute.
	 * 
	 * @return {@link SQLAttribute SQLAttributes} value associated with the 
	 * named {@link com.pelbetor.seattle.rdb.RDBTable RDBTable} attribute.
	 */
	protected Object getAttributeValue(String name) {
		return mAttributeList.getValue( name );
	}
	/**
	 * Retrieves an {@link SQLAttribute SQLAttributes} value asociated with
	 * a named {@link com.pelbetor.seattle.rdb.RDBTable RDBTable} attribute or
	 * proxy attribute.
	 * <br><br>
	 * @param name of the {@link com.pelbetor.seattle.rdb.RDBTable RDBTable} 
	 * attribute of proxy attribute.
	 * 
	 * @return {@link SQLAttribute SQLAttributes} value associated with the 
	 * named {@link com.pelbetor.seattle.rdb.RDBTable RDBTable} attribute.
	 */
	protected Object getAttributeValue(RDBColumnName name) {
		return mAttributeList.getValue( name.getName() );
	}

	protected void setAttributeValue(String field, Object value) {
		mAttributeList.setValue( field, value );
	}
	protected void setAttributeValue(RDBColumnName field, Object value) {
		mAttributeList.setValue( field.getName(), value );
	}
	
	

	protected List getRowsWithAttributes(Connection connection, SQLAttributeList sqlAttributeList) throws SQLException{
		return getRowsWithAttributes(connection, sqlAttributeList, (String)null);
	}
	protected List getRowsWithAttributes(Connection connection, SQLAttributeList sqlAttributeList, String clause)
	throws SQLException {
		return getRowsWithAttributes(connection, sqlAttributeList, clause, 0);
	}
	
	protected List getRowsWithAttributes(Connection connection, SQLAttributeList sqlAttributeList, String clause, int iterationDepth)
	throws SQLException {
		return getRowsWithAttributes(connection, sqlAttributeList, clause, iterationDepth, 0);
	}
	protected List getRowsWithAttributes(Connection connection, SQLAttributeList sqlAttributeList, String clause, int iterationDepth, int rowCount)
	throws SQLException {
		return getRowsWithAttributes(connection, sqlAttributeList, clause, iterationDepth, rowCount, getAttributeList());
	}

	protected List getRowsWithAttributes(Connection connection, SQLAttributeList rdbColumns, String clause, int iterationDepth, int rowCount, SQLAttributeList allRdbColumns)
	throws SQLException {
		List rows = new ArrayList();
		ResultSet rs = null;
		try {
			// Both column lists are passed to the table's select; the full list is the row's own
			// attribute list unless the caller supplies another.
			rs = getRDBTable(connection).select(connection, allRdbColumns, rdbColumns, clause, rowCount);
			while (rs.next()) {
				RDBRow row = constructFromResultSet(rs);
				if(iterationDepth > 0){
					row.drillDeeper(connection, iterationDepth);
				}
				rows.add(row);
			}
		} finally {
			SQLUtil.closeResources(rs);
		}
		return rows;
	}
	
	/**
	 * Get a list of rows with for this object with a specified where clause
	 * does not go out and iterate deeper into the tree.
	 * <br><br>
	 * @param connection   We need a live connection to go get data
	 * @param clause       where clause (IN A SQLClause FORMAT)
	 * @return List        a list of RDBRows
	 * @throws SQLException
	 */	
	protected List getRowsWithAttributes(Connection connection, SQLClause clause) throws SQLException {
		return getRows(connection, clause);
	}
	
	/**
	 * Get a list of rows with for this object with a specified where clause
	 * does not go out and iterate deeper into the tree.
	 * <br><br>
	 * @param connection   We need a live connection to go get data
	 * @param clauseList   where clause (IN A SQLClauseList FORMAT)
	 * @throws SQLException
	 */
	protected List getRowsWithAttributes(Connection connection, SQLClauseList clauseList) throws SQLException{
		return getRowsWithAttributes(connection, clauseList, 0);
	}
	
	/**
	 * Get a list of rows with for this object with a specified where clause,
	 * drilling down the tree up to the given iteration depth.
	 * <br><br>
	 * @param connection     We need a live connection in order to get data
	 * @param clauseList
	 * @param iterationDepth
	 * @return List
	 * @throws SQLException
	 */
	protected List getRowsWithAttributes(Connection connection, SQLClauseList clauseList, int iterationDepth) throws SQLException{
		return getRowsWithAttributes(connection, getAttributeList().getSelectedByDefault(), clauseList, iterationDepth);
	}

	/**
	 * Get a list of RDBRow objects for the input parameters of data to bring back and where clause.
	 * Make sure we don't iterate deeper into the set of children for this object.
	 * <br><br>
	 * @param connection
	 * @param sqlAttributeList
	 * @param clauseList
	 * @return
	 * @throws SQLException
	 */
	protected List getRowsWithAttributes(Connection connection, SQLAttributeList sqlAttributeList, SQLClauseList clauseList)throws SQLException{
		return getRowsWithAttributes(connection, sqlAttributeList , clauseList, 0);
	}

	protected List getRowsWithAttributes(Connection connection, SQLAttributeList sqlAttributeList, SQLClauseList clauseList, int iterationDepth) throws SQLException{
		return getRowsWithAttributesUsingRowCount(connection, sqlAttributeList, clauseList, iterationDepth, 0);
	}
	
	/**
	 * Get the list, bringing back at most rowCount rows.
	 */
	protected List getRowsWithAttributesUsingRowCount(Connection connection, SQLAttributeList sqlAttributeList, SQLClauseList clauseList, int iterationDepth, int rowCount)
			throws SQLException{
		return getRowsUsingRowCount(connection, sqlAttributeList, clauseList, iterationDepth, rowCount);
	}
	
	/**
	 * @param connection
	 * @param query
	 * @param iterationDepth
	 * @return List
	 * @throws SQLException
	 */
	protected List getRows(Connection connection, SQLQuery query, int iterationDepth) throws SQLException{
		ResultSet rs = null;
		List rows = new ArrayList();
		try {
			// The query is run through toSQL() with no row limit, unlike
			// getRowsUsingRowCount(connection, query, ...), which uses executeWithRowCount.
			rs = executeQuery(connection, query.toSQL());
			while (rs.next()) {
				RDBRow row = constructFromResultSet(rs);
				if(iterationDepth > 0){
					row.drillDeeper(connection, iterationDepth);
				}
				rows.add(row);
			}
		} finally {
			SQLUtil.closeResources(rs);
		}
		return rows;
	}
	
	protected List getRowsFromSQL(Connection connection, String stmSQL) throws SQLException{
		return getRowsFromSQL(connection, stmSQL, 0);
	}
	
	/**
	 * @param connection
	 * @param stmSQL
	 * @param iterationDepth
	 * @return List
	 * @throws SQLException
	 */
	protected List getRowsFromSQL(Connection connection, String stmSQL, int iterationDepth) throws SQLException{
		ResultSet rs = null;
		List rows = new ArrayList();
		try {
			rs = executeQuery(connection, stmSQL);
			while (rs.next()) {
				RDBRow row = constructFromResultSet(rs);
				if(iterationDepth > 0){
					row.drillDeeper(connection, iterationDepth);
				}
				rows.add(row);
			}
		} finally {
			SQLUtil.closeResources(rs);
		}
		return rows;
	}
	
	/**
	 * This places the object we were building out into more depth by searching the correct child arrays.
	 * <br><br>
	 * @param connection  has be a valid and active connection
	 * @param row         that we want to iterate manually down the tree
	 * @param iterationDepth  the tree depth to iterate to
	 * @throws SQLException
	 */
	protected void drillDeeper(Connection connection, RDBRow row, int iterationDepth) throws SQLException{
		//nothing to do in general - just a way to "cd" down the tree.
	}
	
	/**
	 * Similar to the above drillDeeper, but in this case we're asking the object
	 * to search deeper for children.  Which once again, this might not do anything at
	 * all depending on whether the object has children.
	 * <br><br>
	 * @param connection
	 * @param iterationDepth
	 * @throws SQLException
	 */
	protected void drillDeeper(Connection connection, int iterationDepth) throws SQLException{
		//nothing to do in general 
	}
	
	/**
	 * Do whatever needs to be done within an object to rollback.
	 * - Called when an insert or update fails; clears a newly set id
	 *   and rolls back the children as well.
	 * <br><br>
	 */
	protected void rollbackSave(){
		clearIdIfNew();
		rollbackChildrenSave();
	}
	
	/**
	 * If this object updated the ID, but failed to increment properly
	 * then we need to set it back to null.  Only if it has a single 
	 * id column, though.
	 */
	private void clearIdIfNew(){
		String idColumnName = null;
		try{
			idColumnName = getRDBTable().getId();
			if(idColumnName != null){
				
				ISQLAttribute idAttribute = getRDBTable().getIdAttribute(mAttributeList);
	
				// The id is reset only when it was changed in memory, such as an id assigned
				// during a failed insert. An id that was loaded and never changed is left as is.
				if(idAttribute.isChanged()){
				    // if this attribute was changed, then it needs to be reassigned to return to its previous state
					idAttribute.setValue(null);
					idAttribute.setChanged(false);
				}// else it wasn't changed so it's already correct.
			}
		}catch(Exception e){
			// Any failure here, including one from getRDBTable(), is reported as a
			// ProgrammingException. When the id column name was never obtained, the message starts
			// with "null".
			throw new ProgrammingException(idColumnName + " wasn't in the attribute list - that can't be", e);
		}		
	}

	
	/**
	 * Duplicate the "rollbackSave" method, but on children.
	 * <br><br>
	 */
	protected void rollbackChildrenSave(){
		RDBRowList rowList = getChildren();
		if(rowList != null){
			for(final Iterator i = rowList.iterator(); i.hasNext(); ){
				RDBRow row = (RDBRow)i.next();
				row.rollbackSave();
			}
		}
	}
	
	/**
	 * Method to get the children in a tree, if there are required
	 * to be implemented in any subclass.
	 * <br><br>
	 * @return RDBRowList
	 */
	@SuppressWarnings({ "unchecked" })
	protected RDBRowList<RDBRow> getChildren(){
		return null;
	}
	
	/**
	 * Default does nothing.  But when there are arraylists involved,
	 * then we have to know how to add children.
	 * <br><br>
	 * @param child
	 */
	protected void addChild(RDBRow child){
		//do nothing
	}

	/**
	 * Sets all of the children in the input RDBRowList, if they exist.
	 * <br><br>
	 * @param rowList
	 * 	    list of children
	 */
	@SuppressWarnings({ "unchecked" })
	protected void setChildren(RDBRowList<RDBRow> rowList){
		// A null list is ignored. Otherwise each row is passed to addChild() in list order.
		if(rowList != null){
			for(final Iterator i = rowList.iterator(); i.hasNext(); ){
				RDBRow row = (RDBRow)i.next();
				addChild(row);
			}
		}
	}
	
	/**
	 * Tree walker that does a setChanged on the from this point down
	 * and so on... to set each child's changed status
	 * <br><br>
	 * @param flag
	 */
	protected void setChildrenChanged(boolean flag){
		RDBRowList rowList = getChildren();
		if(rowList != null){
			for(final Iterator i = rowList.iterator(); i.hasNext(); ){
				RDBRow row = (RDBRow)i.next();
				row.setChanged(flag);
			}
		}
	}
	
	/**
	 * Tells you whether the table can be defined without a connection.
	 * <br><br>
	 * @return boolean
	 */
	protected boolean isRDBTableInitialized(){
		boolean isInitialized = true;
		try{
			getRDBTable(null); //unsure about connection
		}catch(Exception e){
			isInitialized = false;
		}
		return isInitialized;
	}

	/**
	 * Each inheritor of this object must indicate what RDBTable it
	 * maps it data to, so that table can be used time and again
	 * as need be.  If the table was to include a SQL statement as
	 * is quite typical, it should be "prebuilt" before its handed
	 * back to the calling method.
	 * <br><br>
	 * Use of {@link PreparedStatement PreparedStatements} is
	 * highly advised.
	 * <br><br>
	 * @return RDBTable
	 * @throws SQLException
	 */
	protected abstract RDBTable defineRDBTable(Connection connection) throws SQLException;
 
	/**
	 * Every instance of this class requires a set of table columns 
	 * which map to the rows in the user table (or view).  This is
	 * where to generate, instantiate, and define those columns.
	 * While not strictly necessary, it is highly advised that
	 * connections to any foreign tables/views are added in this
	 * same location.
	 * <br><br>
	 * When defining column attributes that represent the objects 
	 * stored in the user table, the defining of the corresponding 
	 * proxies should done at the same time. 
	 * <br><br>
	 * Validation can be performed on the attribute operation,
	 * and can do a simple list of valid values, or a more sophisticated
	 * logic.
	 * <br><br>
	 * @return SQLAttributeList - correct objects associated with their
	 * 		  corresponding SQL types
	 */
	protected abstract SQLAttributeList generateAttributeList();
	
	/**
	 * This is the method where we construct the unique object or 
	 * set of objects (in either case) from the resultset object.
	 * <br><br>
	 * @param rs a single record from the resultset being passed in
	 * @return RDBRow - corresponding row that was just created
	 * @throws SQLException if there was a problem describing the record
	 */
	protected abstract RDBRow constructFromResultSet(ResultSet rs) throws SQLException;
	
	
	/**
	 * Adds a named foreign key constraint for a given RDBRow class.
	 * <br><br>
	 * @param c
	 * @param foreignConstraint
	 */
	protected static void defineForeignKeyConstraint(Class c, ForeignKeyConstraint foreignConstraint){
		// A null constraint is ignored, and no map entry is created for the class.
		if(foreignConstraint != null){
			
			String className = c.getName();
			// Constraints are kept in one static map shared by all subclasses, keyed by class
			// name.
			Collection fkList = (Collection) sForeignKeys.get(className);
			if(null == fkList){
				fkList = new ArrayList<ForeignKeyConstraint>();
				sForeignKeys.put(className, fkList);
			}
			// Registering the same constraint twice adds it twice, so it is applied or dropped
			// twice. Apply and drop follow registration order.
			fkList.add(foreignConstraint);				
		}
	}

	/**
	 * Drop all foreign key constraints associated with a given RDBRow class.
	 * <br><br>
	 * @param connection with DDL create table perms
	 * @param c 
	 * @throws SQLException on db error
	 */
	protected static void dropForeignKeyConstraints(Connection connection, Class c) throws SQLException{
		String className = c.getName();
		Collection fkList = (Collection) sForeignKeys.get(className);
		// A class with no registered constraints is a no-op.
		if(fkList != null){
			for(Iterator i = fkList.iterator(); i.hasNext(); ){
				ForeignKeyConstraint foreignKey = (ForeignKeyConstraint) i.next();
				foreignKey.drop(connection);
			}
		}
	}
	
	/**
	 * Apply all the foreign key constraints associated with a given 
	 * RDBRow class.
	 * <br><br>
	 * @param connection with DDL create table perms
	 * @param c 
	 * @throws SQLException on db error
	 */
	protected static void applyForeignKeyConstraints(Connection connection, Class c) throws SQLException{
		String className = c.getName();
		Collection fkList = (Collection) sForeignKeys.get(className);
		if(fkList != null){
			for(Iterator i = fkList.iterator(); i.hasNext(); ){
				ForeignKeyConstraint foreignKey = (ForeignKeyConstraint) i.next();
				foreignKey.apply(connection);
			}
		}
	}
	
	/**
	 * In any class that wishes to override the behavior of new data prior
	 * to insertion to the database, overide this method.  This is a
	 * good self-validation method if build up the value list for 
	 * each attribute as they're added to the attribute list.
	 * <br><br>
	 * @param connection 
	 * @throws SQLException
	 */
	protected void preInsert(Connection connection) throws SQLException {
		// this is synchronous with all other updates -- either all or 
		// none must commit to the database.
	}

	/**
	 * In any class that wishes to override the behavior of new data post
	 * to insertion to the database, overide this method.
	 * <br><br>
	 * @param connection 
	 * @throws SQLException
	 */
	protected void postInsert(Connection connection) throws SQLException {
		// this is synchronous with all other updates -- either all or 
		// none must commit to the database.
	}

	/**
	 * In any class that wishes to override the behavior of new data prior
	 * to insertion to the database, overide this method.
	 * <br><br>
	 * @param connection 
	 * @throws SQLException
	 */
	protected void preUpdate(Connection connection) throws SQLException {
		// this is synchronous with all other updates -- either all or 
		// none must commit to the database.
	}

	/**
	 * In any class that wishes to override the behavior of new data post
	 * to update in the database, overide this method.
	 * <br><br>
	 * @param connection 
	 * @throws SQLException
	 */
	protected void postUpdate(Connection connection) throws SQLException {
		// this is synchronous with all other updates -- either all or 
		// none must commit to the database.
	}

	/**
	 * In any class that wishes to override the behavior of new data prof
	 * to deletion from the database, overide this method.
	 * <br><br>
	 * @param connection
	 * @throws SQLException
	 */
	protected void preDelete(Connection connection) throws SQLException {
		// this is synchronous with all other updates -- either all or 
		// none must commit to the database.
	}

	/**
	 * In any class that wishes to override the behavior of new data posed
	 * to deletion from the database, overide this method.
	 * <br><br>
	 * @param connection
	 * @throws SQLException
	 */
	protected void postDelete(Connection connection) throws SQLException {
		// this is synchronous with all other updates -- either all or 
		// none must commit to the database.
	}
	
	/**
	 * Looks up the primary key attribute of this {@link RDBRow}.
	 * If there is one, returns the name of that column otherwise returns null.
	 * 
	 * @param connection
	 * @return
	 */
	protected String getIdColumnName(Connection connection) throws SQLException{
		String idColumn = null;
		ISQLAttribute idAttribute = getRDBTable(connection).getIdAttribute(getAttributeList());
		// Returns null when the table reports no id attribute for this row's attributes.
		if(idAttribute != null){
			idColumn = idAttribute.getName();
		}
		return idColumn;
	}
	
	protected static void batchUpdate(Connection connection, Collection<? extends RDBRow> objects) throws SQLException{
		if(CollectionUtil.isSet(objects)){
			// The id column name is taken from the first object only. Every object in the
			// collection is expected to map to the same table and id column.
			String idColumnName = objects.iterator().next().getIdColumnName(connection);
			
			if(null == idColumnName){
				throw new ProgrammingException("Cannot update a row with no primary key!");
			}
			
			// Maps each prepared statement to the attribute names it sets
			Map<PreparedStatement, List<String>> preparedStatements = new HashMap<PreparedStatement, List<String>>();
			try{
				//Split up the work into chunks
				List<List<RDBRow>> listsOfRows = (List) CollectionUtil.createSubLists(objects, 1000);
				
				for(List<RDBRow> rows : listsOfRows){
					//For each object
					for(final RDBRow row : rows){
						// set it only if the object requires an update
						if(row.isDirty()){
							
							//no primaryKey=NO UPDATE
							ISQLAttribute attribute = row.getAttribute(idColumnName);

							// A dirty row without an id value stops the whole batch with a
							// ProgrammingException. Statements from earlier sublists may already
							// have been executed by then.
							if(null == attribute.getValue())
								throw new ProgrammingException("Cannot update a row where the primary key has not been set!");

							// validate the changed values before adding the row to the batch
							row.validateDirtyAttributeValues();
							addToPreparedUpdateBatch(connection, preparedStatements, row, idColumnName);
						}
					}

					// Statements prepared for earlier sublists are executed again here. Under
					// JDBC, executeBatch empties a statement's batch, so only rows added since the
					// last round are sent.
					for(PreparedStatement preparedStatement : preparedStatements.keySet()){
						preparedStatement.executeBatch();
					}	
				}
				

			}finally{
				// Every prepared statement is closed even when validation or execution fails. Rows
				// are not marked clean by this method; their changed flags stay as they were.
				for(PreparedStatement preparedStatement : preparedStatements.keySet()){
					SQLUtil.closeResources(preparedStatement);
				}
			}
		}
	}
	
	private static void addToPreparedUpdateBatch(Connection connection, Map<PreparedStatement, List<String>> preparedStatements, RDBRow row, String idColumnName) throws SQLException{
		PreparedStatement preparedStatement = null;

		//Changed attributes
		List<String> changedAttributes = new ArrayList<String>();
		for(ISQLAttribute attribute : row.getAttributeList().getChanged()){
			changedAttributes.add(attribute.getName());
		}

		// If the row has no changed attributes, nothing is prepared or added to any batch.
		if(CollectionUtil.isSet(changedAttributes)){
			//Does a suitable object already exist to handle this request?
			for(PreparedStatement preparedStatementAttempt : preparedStatements.keySet()){
				List<String> attAttempts = preparedStatements.get(preparedStatementAttempt);
				// A statement is reused when its attribute-name list has the same size as this
				// row's changed names and contains all of them. Rows that changed the same set of
				// columns therefore share one batched UPDATE.
				if(attAttempts.size() == changedAttributes.size() && attAttempts.containsAll(changedAttributes)){
					preparedStatement = preparedStatementAttempt;
					break;
				}
			}

			if(null == preparedStatement){
				SQLUpdate sqlUpdate = new SQLUpdate();
				sqlUpdate.setTable(row.getRDBTable().getQualifiedTablename());

				//Set clauses / Changed attributes
				for(String attName : changedAttributes){
					sqlUpdate.addSetClause(attName + " = ?");
				}

				//Where clause
				sqlUpdate.addWhereClause(idColumnName + " = ?");

				preparedStatement = connection.prepareStatement(sqlUpdate.toSQL());
				// The new statement is recorded together with its attribute names so that later
				// rows with the same change set can find and reuse it.
				preparedStatements.put(preparedStatement, changedAttributes);
			}

			//Values for:
			// changed attributes 
			int parameterIndex = 0;
			// JDBC parameter indexes are 1-based. With three changed attributes, their values go
			// to parameters 1 to 3, and the loop leaves parameterIndex at 3.
			for(parameterIndex = 0; parameterIndex < changedAttributes.size(); parameterIndex++){
				String attName = changedAttributes.get(parameterIndex);
				row.getAttributeList().get(attName).addToPreparedStatement(preparedStatement, parameterIndex + 1);
			}

			// primary key
			row.getAttributeList().get(idColumnName).addToPreparedStatement(preparedStatement, parameterIndex + 1);

			//Add to batch
			preparedStatement.addBatch();
		}
	}
	
	protected List<List<Long>> createIdSublists(Collection<Long> rawIdCollection){
		// The ids are split into sublists no larger than the database vendor's limit on values in
		// an IN clause.
		return CollectionUtil.createSubLists(rawIdCollection, getRDBTable().getVendor().getMaxValuesForInClause());
	}


	
	/**
	 * Assumes the Class is the first element and the XML is well formed.
	 * Not really equipped to handle it if the assumptions aren't met
	 * <br><br>
	 * @param tag
	 * @return RDBRow
	 * @throws ProgrammingException
	 */
	static RDBRow createRDBRowFromXMLTag(XMLTag tag) throws ProgrammingException{
		RDBRow row = null;
		Class theClass = null;
		Constructor theConstructor = null;
		String className = null;
		try{
			className = tag.getAttribute("class");
			if(className == null){
				throw new Exception("Couldn't find the " + StringUtil.singleQuote("class") + "' attribute!");
			}
			theClass = Class.forName(className);
			// The subclass must declare a public constructor taking exactly one XMLTag.
			// getConstructor finds public constructors only.
			theConstructor = theClass.getConstructor(new Class[]{XMLTag.class});
			row = (RDBRow) theConstructor.newInstance(new Object[]{tag});
		}catch(Exception e){
			throw new ProgrammingException("Must define a PUBLIC constructor for " + StringUtil.singleQuote(className) + " that takes an XMLTag object if you " +
					"want to " +
					"use XML Capability", e);
		}
		
		return row;
	}
	
	/**
	 * Fill in the object's attributelist correctly and its children.  If a table object
	 * has table objects as children, they'd be wrapped by this tag,
	 * <AList>
	 *   <Child class="Child1>
	 *      .....
	 *   </Child>
	 *    ......
	 *   <Child class="ChildN">
	 *      ......
	 *   </Child>
	 *   
	 *</AList>
	 * 
	 * @param tag
	 * @throws ProgrammingException
	 */
	private void fillFromXMLTag(XMLTag tag){
		// The outer tag must be named "RDBRow", the name toXMLTag writes.
		if(!tag.getTagName().equals("RDBRow")){
			throw new ProgrammingException("The outermost tag was '" + tag.getTagName() + "' instead of the expected '" + "RDBRow" + "'");
		}
		// Attributes are filled before children, so child construction runs after this row's own
		// values are in place.
		processSQLAttributeListTag(tag);
		processChildrenTag(tag);
	}
	
	/**
	 * Fills the attribute list from the single SQLAttributeList subtag.
	 * <br><br>
	 * @param tag
	 */
	private void processSQLAttributeListTag(XMLTag tag){
		List tagList = null;
		/**
		 * Now find the SQLAttributeList tag
		 */
		if((tagList = tag.getSubTagsByName(SQLAttributeList.getXMLTag())).size() != 1){
			throw new ProgrammingException("Expected one and only one instance of the SQLAttributeList tag " + StringUtil.singleQuote(SQLAttributeList.getXMLTag()) + " but found " + tagList.size());
		}
		
		getAttributeList().fillFromXMLTag((XMLTag)tagList.get(0));
	}
	
	/**
	 * Builds the children from the optional "Children" subtag.
	 * <br><br>
	 * @param tag
	 */
	private void processChildrenTag(XMLTag tag){
		final String CHILDREN_TAG = "Children";
		List tagList = null;
		XMLTag childToTag = null;
		RDBRowList<RDBRow> rows = null;
		
		// More than one "Children" subtag is rejected. With none, the loop below does nothing and
		// the row keeps no children.
		if((tagList = tag.getSubTagsByName(CHILDREN_TAG)).size() > 1){
			throw new ProgrammingException("I am expecting 0 or 1 instances of the subtag " + StringUtil.singleQuote(CHILDREN_TAG));
		}

		// for each of those, 
		for (final ListIterator li = tagList.listIterator(); li.hasNext() ;) {
			childToTag = (XMLTag) li.next();			
			// build the RDBRowList from the XMLTag (rows tag)
			for(final ListIterator l = childToTag.getSubTags().listIterator(); l.hasNext() ;){
				XMLTag rowsTag = (XMLTag) l.next();
				// Each subtag inside "Children" becomes its own RDBRowList. Its rows are handed to
				// addChild(), which by default discards them, so children are only kept by
				// subclasses that override addChild.
				rows = new RDBRowList(rowsTag);
				setChildren(rows);  //load the rdbrowlist into the child container for this RDBRow.
			}		
		}
	}
	
	/**
	 * Gets the id from the table and ensures that it is there.
	 * <br><br>
	 * @param connection with DB connection
	 * @return String with the id
	 * @throws SQLException on db error
	 * @throws NoUniqueIdException if there is no id recognized
	 */
	private String getId(Connection connection) throws SQLException, NoUniqueIdException {
		RDBTable rdbTable = getRDBTable(connection);
		String idColumnName = rdbTable.getId();
		// Rows whose table declares no id column cannot use id-based operations.
		if(null == idColumnName){
			throw new NoUniqueIdException("This object accessing table '" + rdbTable.getQualifiedTablename() + "'" +
										  "doesn't support methods that " +
										  "expect an id to be there because " +
										  "the id is not known to this class.");
		}
		return idColumnName;
	}

	/**
	 * Generates a list of attributes for the id of this {@link RDBRow}.
	 * 
	 * @param connection
	 * @return A {@link SQLAttributeList} containing the id attribute.
	 * @throws SQLException on db error
	 * @throws NoUniqueIdException if there is no id recognized
	 */
	private SQLAttributeList generateAttributeListWithId(Connection connection) throws SQLException, NoUniqueIdException {
		try{
			SQLAttributeList sqlAttributeList = new SQLAttributeList();
			// The id attribute is cloned into a fresh list so that building the delete criteria
			// leaves this row's own attribute list untouched. Any throwable, including
			// NoUniqueIdException from getId and checked exceptions from clone(), is passed on
			// unchanged through rethrow.
			ISQLAttribute sqlAttribute = (ISQLAttribute) getAttribute(getId(connection)).clone();
			sqlAttributeList.add(sqlAttribute);
			return sqlAttributeList;
		}catch(Throwable thrown){
			// pass on whatever was thrown (including checked exceptions from clone()) unchanged
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Throws the given throwable as is, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked throwable leave the method without being declared. The
		// caller writes "throw rethrow(x)" only so the compiler sees that the path ends; that
		// outer throw is never reached.
		throw (T) thrown;
	}

}
