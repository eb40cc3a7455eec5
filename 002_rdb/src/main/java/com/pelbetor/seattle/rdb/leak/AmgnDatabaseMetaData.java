/*
 * Wraps a JDBC DatabaseMetaData so that every metadata query returning a ResultSet hands back an
 * AmgnResultSet, built from the driver's result set and a shared LeakTracker, while every other
 * call is forwarded unchanged. A caller builds an instance from the driver's metadata and a
 * tracker, and from then on each method is a single delegation to mDatabaseMetaData. Scalar
 * answers (ints, booleans, Strings, the RowIdLifetime enum) and the Connection come back exactly
 * as the delegate returns them. The only state is the two references set in the constructor, so
 * the wrapper adds no call-order rules beyond those of the wrapped object.
 */
package com.pelbetor.seattle.rdb.leak;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * Adds no locking and no caching: each call reaches the driver at the moment it is made, so
 * repeated calls can see different answers if the driver's do, and thread behaviour is whatever
 * the wrapped metadata and tracker provide.
 */
public class AmgnDatabaseMetaData implements DatabaseMetaData {
	
  /**
   * The driver's metadata object that answers every call; it is assigned only in the constructor,
   * so one wrapper always forwards to the same delegate.
   */
  private DatabaseMetaData mDatabaseMetaData;
  /**
   * The one tracker passed to every AmgnResultSet this class creates, so all result sets obtained
   * through this wrapper share a single tracker instance.
   */
  private LeakTracker      mLeakTracker;


  /**
   * Stores both references with no null checks: a null databaseMetaData makes every later method
   * throw NullPointerException on first use, and a null leakTracker is handed on as is to each
   * AmgnResultSet constructor.
   */
  public AmgnDatabaseMetaData( DatabaseMetaData databaseMetaData, LeakTracker leakTracker ) {
    mDatabaseMetaData = databaseMetaData;
    mLeakTracker = leakTracker;
  }
  
  /**
   * The int getters from here through getSQLStateType forward directly; a SQLException thrown by
   * the driver propagates unchanged because nothing in this class catches or translates
   * exceptions.
   */
  public int getDatabaseMajorVersion() throws SQLException {
    return mDatabaseMetaData.getDatabaseMajorVersion();
  }

  public int getDatabaseMinorVersion() throws SQLException {
    return mDatabaseMetaData.getDatabaseMinorVersion();
   }

  public int getDefaultTransactionIsolation() throws SQLException {
    return mDatabaseMetaData.getDefaultTransactionIsolation();
   }

  /**
   * The two driver-version getters declare no SQLException, matching the interface, so a failing
   * delegate can only surface here as an unchecked exception.
   */
  public int getDriverMajorVersion() {
    return mDatabaseMetaData.getDriverMajorVersion();
   }

  public int getDriverMinorVersion() {
    return mDatabaseMetaData.getDriverMinorVersion();
   }

  public int getJDBCMajorVersion() throws SQLException {
    return mDatabaseMetaData.getJDBCMajorVersion();
   }

  public int getJDBCMinorVersion() throws SQLException {
    return mDatabaseMetaData.getJDBCMinorVersion();
   }

  /**
   * The getMax limits are returned as the driver reports them; in JDBC a zero means no limit or an
   * unknown limit, and this class passes that zero through without translating it.
   */
  public int getMaxBinaryLiteralLength() throws SQLException {
    return mDatabaseMetaData.getMaxBinaryLiteralLength();
   }

  public int getMaxCatalogNameLength() throws SQLException {
    return mDatabaseMetaData.getMaxCatalogNameLength();
   }

  public int getMaxCharLiteralLength() throws SQLException {
    return mDatabaseMetaData.getMaxCharLiteralLength();
   }

  public int getMaxColumnNameLength() throws SQLException {
    return mDatabaseMetaData.getMaxColumnNameLength();
   }

  public int getMaxColumnsInGroupBy() throws SQLException {
    return mDatabaseMetaData.getMaxColumnsInGroupBy();
   }

  public int getMaxColumnsInIndex() throws SQLException {
    return mDatabaseMetaData.getMaxColumnsInIndex();
   }

  public int getMaxColumnsInOrderBy() throws SQLException {
    return mDatabaseMetaData.getMaxColumnsInOrderBy();
   }

  public int getMaxColumnsInSelect() throws SQLException {
    return mDatabaseMetaData.getMaxColumnsInSelect();
   }

  public int getMaxColumnsInTable() throws SQLException {
    return mDatabaseMetaData.getMaxColumnsInTable();
   }

  /**
   * Reports the driver's figure for concurrent connections; zero again means unlimited or unknown,
   * so callers must not treat the value as a hard positive cap.
   */
  public int getMaxConnections() throws SQLException {
    return mDatabaseMetaData.getMaxConnections();
   }

  public int getMaxCursorNameLength() throws SQLException {
    return mDatabaseMetaData.getMaxCursorNameLength();
   }

  public int getMaxIndexLength() throws SQLException {
    return mDatabaseMetaData.getMaxIndexLength();
   }

  public int getMaxProcedureNameLength() throws SQLException {
    return mDatabaseMetaData.getMaxProcedureNameLength();
   }

  public int getMaxRowSize() throws SQLException {
    return mDatabaseMetaData.getMaxRowSize();
   }

  public int getMaxSchemaNameLength() throws SQLException {
    return mDatabaseMetaData.getMaxSchemaNameLength();
   }

  public int getMaxStatementLength() throws SQLException {
    return mDatabaseMetaData.getMaxStatementLength();
   }

  public int getMaxStatements() throws SQLException {
    return mDatabaseMetaData.getMaxStatements();
   }

  public int getMaxTableNameLength() throws SQLException {
    return mDatabaseMetaData.getMaxTableNameLength();
   }

  public int getMaxTablesInSelect() throws SQLException {
    return mDatabaseMetaData.getMaxTablesInSelect();
   }

  public int getMaxUserNameLength() throws SQLException {
    return mDatabaseMetaData.getMaxUserNameLength();
   }

  /**
   * Returns one of the ResultSet holdability constants straight from the driver; the wrapper does
   * not check that the value is one of the defined constants.
   */
  public int getResultSetHoldability() throws SQLException {
    return mDatabaseMetaData.getResultSetHoldability();
   }

  /**
   * The SQLSTATE convention constant comes from the driver unchanged, so code that interprets
   * SQLException states should read it from here rather than assume one convention.
   */
  public int getSQLStateType() throws SQLException {
    return mDatabaseMetaData.getSQLStateType();
   }

  /**
   * The boolean capability flags from here onward each forward one driver answer; none is derived
   * from another or cached, so each call costs one round to the driver.
   */
  public boolean allProceduresAreCallable() throws SQLException {
    return mDatabaseMetaData.allProceduresAreCallable();
   }

  public boolean allTablesAreSelectable() throws SQLException {
    return mDatabaseMetaData.allTablesAreSelectable();
   }

  public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
    return mDatabaseMetaData.dataDefinitionCausesTransactionCommit();
   }

  public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
    return mDatabaseMetaData.dataDefinitionIgnoredInTransactions();
   }

  public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
    return mDatabaseMetaData.doesMaxRowSizeIncludeBlobs();
   }

  public boolean isCatalogAtStart() throws SQLException {
    return mDatabaseMetaData.isCatalogAtStart();
   }

  public boolean isReadOnly() throws SQLException {
    return mDatabaseMetaData.isReadOnly();
   }

  public boolean locatorsUpdateCopy() throws SQLException {
    return mDatabaseMetaData.locatorsUpdateCopy();
   }

  public boolean nullPlusNonNullIsNull() throws SQLException {
    return mDatabaseMetaData.nullPlusNonNullIsNull();
   }

  /**
   * The four nullsAreSorted flags are forwarded independently; the wrapper does not reconcile
   * them, so any combination the driver reports is what callers see.
   */
  public boolean nullsAreSortedAtEnd() throws SQLException {
    return mDatabaseMetaData.nullsAreSortedAtEnd();
   }

  public boolean nullsAreSortedAtStart() throws SQLException {
    return mDatabaseMetaData.nullsAreSortedAtStart();
   }

  public boolean nullsAreSortedHigh() throws SQLException {
    return mDatabaseMetaData.nullsAreSortedHigh();
   }

  public boolean nullsAreSortedLow() throws SQLException {
    return mDatabaseMetaData.nullsAreSortedLow();
   }

  /**
   * The six stores-identifier flags come straight from the driver, so identifier case handling
   * built on them follows the real database, not any assumption made here.
   */
  public boolean storesLowerCaseIdentifiers() throws SQLException {
    return mDatabaseMetaData.storesLowerCaseIdentifiers();
   }

  public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
    return mDatabaseMetaData.storesLowerCaseQuotedIdentifiers();
   }

  public boolean storesMixedCaseIdentifiers() throws SQLException {
    return mDatabaseMetaData.storesMixedCaseIdentifiers();
   }

  public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
    return mDatabaseMetaData.storesMixedCaseQuotedIdentifiers();
   }

  public boolean storesUpperCaseIdentifiers() throws SQLException {
    return mDatabaseMetaData.storesUpperCaseIdentifiers();
   }

  public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
    return mDatabaseMetaData.storesUpperCaseQuotedIdentifiers();
   }

  public boolean supportsANSI92EntryLevelSQL() throws SQLException {
    return mDatabaseMetaData.supportsANSI92EntryLevelSQL();
   }

  public boolean supportsANSI92FullSQL() throws SQLException {
    return mDatabaseMetaData.supportsANSI92FullSQL();
   }

  public boolean supportsANSI92IntermediateSQL() throws SQLException {
    return mDatabaseMetaData.supportsANSI92IntermediateSQL();
   }

  /**
   * The supports flags describe SQL features of the underlying database; returning them untouched
   * lets callers branch on the real capabilities even though all access goes through this wrapper.
   */
  public boolean supportsAlterTableWithAddColumn() throws SQLException {
    return mDatabaseMetaData.supportsAlterTableWithAddColumn();
   }

  public boolean supportsAlterTableWithDropColumn() throws SQLException {
    return mDatabaseMetaData.supportsAlterTableWithDropColumn();
   }

  public boolean supportsBatchUpdates() throws SQLException {
    return mDatabaseMetaData.supportsBatchUpdates();
   }

  public boolean supportsCatalogsInDataManipulation() throws SQLException {
    return mDatabaseMetaData.supportsCatalogsInDataManipulation();
   }

  public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
    return mDatabaseMetaData.supportsCatalogsInIndexDefinitions();
   }

  public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
    return mDatabaseMetaData.supportsCatalogsInPrivilegeDefinitions();
   }

  public boolean supportsCatalogsInProcedureCalls() throws SQLException {
    return mDatabaseMetaData.supportsCatalogsInProcedureCalls();
   }

  public boolean supportsCatalogsInTableDefinitions() throws SQLException {
    return mDatabaseMetaData.supportsCatalogsInTableDefinitions();
   }

  public boolean supportsColumnAliasing() throws SQLException {
    return mDatabaseMetaData.supportsColumnAliasing();
   }

  /**
   * The no-argument supportsConvert asks about CONVERT support in general; the two-argument
   * overload further down asks about one specific pair of types.
   */
  public boolean supportsConvert() throws SQLException {
    return mDatabaseMetaData.supportsConvert();
   }

  public boolean supportsCoreSQLGrammar() throws SQLException {
    return mDatabaseMetaData.supportsCoreSQLGrammar();
   }

  public boolean supportsCorrelatedSubqueries() throws SQLException {
    return mDatabaseMetaData.supportsCorrelatedSubqueries();
   }

  public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
    return mDatabaseMetaData.supportsDataDefinitionAndDataManipulationTransactions();
   }

  public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
    return mDatabaseMetaData.supportsDataManipulationTransactionsOnly();
   }

  public boolean supportsDifferentTableCorrelationNames() throws SQLException {
    return mDatabaseMetaData.supportsDifferentTableCorrelationNames();
   }

  public boolean supportsExpressionsInOrderBy() throws SQLException {
    return mDatabaseMetaData.supportsExpressionsInOrderBy();
   }

  public boolean supportsExtendedSQLGrammar() throws SQLException {
    return mDatabaseMetaData.supportsExtendedSQLGrammar();
   }

  public boolean supportsFullOuterJoins() throws SQLException {
    return mDatabaseMetaData.supportsFullOuterJoins();
   }

  public boolean supportsGetGeneratedKeys() throws SQLException {
    return mDatabaseMetaData.supportsGetGeneratedKeys();
   }

  public boolean supportsGroupBy() throws SQLException {
    return mDatabaseMetaData.supportsGroupBy();
   }

  public boolean supportsGroupByBeyondSelect() throws SQLException {
    return mDatabaseMetaData.supportsGroupByBeyondSelect();
   }

  public boolean supportsGroupByUnrelated() throws SQLException {
    return mDatabaseMetaData.supportsGroupByUnrelated();
   }

  public boolean supportsIntegrityEnhancementFacility() throws SQLException {
    return mDatabaseMetaData.supportsIntegrityEnhancementFacility();
   }

  public boolean supportsLikeEscapeClause() throws SQLException {
    return mDatabaseMetaData.supportsLikeEscapeClause();
   }

  public boolean supportsLimitedOuterJoins() throws SQLException {
    return mDatabaseMetaData.supportsLimitedOuterJoins();
   }

  public boolean supportsMinimumSQLGrammar() throws SQLException {
    return mDatabaseMetaData.supportsMinimumSQLGrammar();
   }

  public boolean supportsMixedCaseIdentifiers() throws SQLException {
    return mDatabaseMetaData.supportsMixedCaseIdentifiers();
   }

  public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
    return mDatabaseMetaData.supportsMixedCaseQuotedIdentifiers();
   }

  public boolean supportsMultipleOpenResults() throws SQLException {
    return mDatabaseMetaData.supportsMultipleOpenResults();
   }

  public boolean supportsMultipleResultSets() throws SQLException {
    return mDatabaseMetaData.supportsMultipleResultSets();
   }

  public boolean supportsMultipleTransactions() throws SQLException {
    return mDatabaseMetaData.supportsMultipleTransactions();
   }

  public boolean supportsNamedParameters() throws SQLException {
    return mDatabaseMetaData.supportsNamedParameters();
   }

  public boolean supportsNonNullableColumns() throws SQLException {
    return mDatabaseMetaData.supportsNonNullableColumns();
   }

  public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
    return mDatabaseMetaData.supportsOpenCursorsAcrossCommit();
   }

  public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
    return mDatabaseMetaData.supportsOpenCursorsAcrossRollback();
   }

  public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
    return mDatabaseMetaData.supportsOpenStatementsAcrossCommit();
   }

  public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
    return mDatabaseMetaData.supportsOpenStatementsAcrossRollback();
   }

  public boolean supportsOrderByUnrelated() throws SQLException {
    return mDatabaseMetaData.supportsOrderByUnrelated();
   }

  public boolean supportsOuterJoins() throws SQLException {
    return mDatabaseMetaData.supportsOuterJoins();
   }

  public boolean supportsPositionedDelete() throws SQLException {
    return mDatabaseMetaData.supportsPositionedDelete();
   }

  public boolean supportsPositionedUpdate() throws SQLException {
    return mDatabaseMetaData.supportsPositionedUpdate();
   }

  /**
   * Savepoint support is reported here only; creating savepoints happens on the Connection, which
   * this class does not handle.
   */
  public boolean supportsSavepoints() throws SQLException {
    return mDatabaseMetaData.supportsSavepoints();
   }

  public boolean supportsSchemasInDataManipulation() throws SQLException {
    return mDatabaseMetaData.supportsSchemasInDataManipulation();
   }

  public boolean supportsSchemasInIndexDefinitions() throws SQLException {
    return mDatabaseMetaData.supportsSchemasInIndexDefinitions();
   }

  public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
    return mDatabaseMetaData.supportsSchemasInPrivilegeDefinitions();
   }

  public boolean supportsSchemasInProcedureCalls() throws SQLException {
    return mDatabaseMetaData.supportsSchemasInProcedureCalls();
   }

  public boolean supportsSchemasInTableDefinitions() throws SQLException {
    return mDatabaseMetaData.supportsSchemasInTableDefinitions();
   }

  public boolean supportsSelectForUpdate() throws SQLException {
    return mDatabaseMetaData.supportsSelectForUpdate();
   }

  public boolean supportsStatementPooling() throws SQLException {
    return mDatabaseMetaData.supportsStatementPooling();
   }

  public boolean supportsStoredProcedures() throws SQLException {
    return mDatabaseMetaData.supportsStoredProcedures();
   }

  public boolean supportsSubqueriesInComparisons() throws SQLException {
    return mDatabaseMetaData.supportsSubqueriesInComparisons();
   }

  public boolean supportsSubqueriesInExists() throws SQLException {
    return mDatabaseMetaData.supportsSubqueriesInExists();
   }

  public boolean supportsSubqueriesInIns() throws SQLException {
    return mDatabaseMetaData.supportsSubqueriesInIns();
   }

  public boolean supportsSubqueriesInQuantifieds() throws SQLException {
    return mDatabaseMetaData.supportsSubqueriesInQuantifieds();
   }

  public boolean supportsTableCorrelationNames() throws SQLException {
    return mDatabaseMetaData.supportsTableCorrelationNames();
   }

  public boolean supportsTransactions() throws SQLException {
    return mDatabaseMetaData.supportsTransactions();
   }

  public boolean supportsUnion() throws SQLException {
    return mDatabaseMetaData.supportsUnion();
   }

  public boolean supportsUnionAll() throws SQLException {
    return mDatabaseMetaData.supportsUnionAll();
   }

  public boolean usesLocalFilePerTable() throws SQLException {
    return mDatabaseMetaData.usesLocalFilePerTable();
   }

  public boolean usesLocalFiles() throws SQLException {
    return mDatabaseMetaData.usesLocalFiles();
   }

  /**
   * Methods taking an int result-set type pass it to the driver without validation, so an
   * out-of-range value yields whatever the driver returns or throws.
   */
  public boolean deletesAreDetected(int type) throws SQLException {
    return mDatabaseMetaData.deletesAreDetected(type);
   }

  public boolean insertsAreDetected(int type) throws SQLException {
    return mDatabaseMetaData.insertsAreDetected(type);
   }

  public boolean othersDeletesAreVisible(int type) throws SQLException {
    return mDatabaseMetaData.othersDeletesAreVisible(type);
  }

  public boolean othersInsertsAreVisible(int type) throws SQLException {
    return mDatabaseMetaData.othersInsertsAreVisible(type);
   }

  public boolean othersUpdatesAreVisible(int type) throws SQLException {
    return mDatabaseMetaData.othersUpdatesAreVisible(type);
   }

  public boolean ownDeletesAreVisible(int type) throws SQLException {
    return mDatabaseMetaData.ownDeletesAreVisible(type);
   }

  public boolean ownInsertsAreVisible(int type) throws SQLException {
    return mDatabaseMetaData.ownInsertsAreVisible(type);
   }

  public boolean ownUpdatesAreVisible(int type) throws SQLException {
    return mDatabaseMetaData.ownUpdatesAreVisible(type);
   }

  /**
   * Holdability, type and isolation-level probes forward the caller's constant unchecked; for
   * example a caller asking about an isolation level gets the driver's answer for exactly that
   * int.
   */
  public boolean supportsResultSetHoldability(int holdability) throws SQLException {
    return mDatabaseMetaData.supportsResultSetHoldability(holdability);
   }

  public boolean supportsResultSetType(int type) throws SQLException {
    return mDatabaseMetaData.supportsResultSetType(type);
   }

  public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
    return mDatabaseMetaData.supportsTransactionIsolationLevel(level);
   }

  public boolean updatesAreDetected(int type) throws SQLException {
    return mDatabaseMetaData.updatesAreDetected(type);
   }

  /**
   * Both type codes go to the driver in the same order they arrive, fromType first, so swapping
   * them asks a different question.
   */
  public boolean supportsConvert(int fromType, int toType) throws SQLException {
    return mDatabaseMetaData.supportsConvert(fromType, toType);
   }

  /**
   * The type and concurrency constants are forwarded as a pair; the wrapper does not test either
   * alone.
   */
  public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
    return mDatabaseMetaData.supportsResultSetConcurrency(type, concurrency);
   }

  /**
   * The String getters return the driver's text verbatim, including null or empty values, with no
   * trimming or caching.
   */
  public String getCatalogSeparator() throws SQLException {
    return mDatabaseMetaData.getCatalogSeparator();
   }

  public String getCatalogTerm() throws SQLException {
    return mDatabaseMetaData.getCatalogTerm();
   }

  public String getDatabaseProductName() throws SQLException {
    return mDatabaseMetaData.getDatabaseProductName();
   }

  public String getDatabaseProductVersion() throws SQLException {
    return mDatabaseMetaData.getDatabaseProductVersion();
   }

  public String getDriverName() throws SQLException {
    return mDatabaseMetaData.getDriverName();
   }

  public String getDriverVersion() throws SQLException {
    return mDatabaseMetaData.getDriverVersion();
   }

  public String getExtraNameCharacters() throws SQLException {
    return mDatabaseMetaData.getExtraNameCharacters();
   }

  public String getIdentifierQuoteString() throws SQLException {
    return mDatabaseMetaData.getIdentifierQuoteString();
   }

  /**
   * The function-list getters return whatever text the driver produces; any splitting of that list
   * is left to the caller.
   */
  public String getNumericFunctions() throws SQLException {
    return mDatabaseMetaData.getNumericFunctions();
   }

  public String getProcedureTerm() throws SQLException {
    return mDatabaseMetaData.getProcedureTerm();
   }

  public String getSQLKeywords() throws SQLException {
    return mDatabaseMetaData.getSQLKeywords();
   }

  public String getSchemaTerm() throws SQLException {
    return mDatabaseMetaData.getSchemaTerm();
   }

  public String getSearchStringEscape() throws SQLException {
    return mDatabaseMetaData.getSearchStringEscape();
   }

  public String getStringFunctions() throws SQLException {
    return mDatabaseMetaData.getStringFunctions();
   }

  public String getSystemFunctions() throws SQLException {
    return mDatabaseMetaData.getSystemFunctions();
   }

  public String getTimeDateFunctions() throws SQLException {
    return mDatabaseMetaData.getTimeDateFunctions();
   }

  /**
   * URL and user name come straight from the delegate, so they describe the driver's own
   * connection settings.
   */
  public String getURL() throws SQLException {
    return mDatabaseMetaData.getURL();
   }

  public String getUserName() throws SQLException {
    return mDatabaseMetaData.getUserName();
   }

  /**
   * Returns the Connection exactly as the delegate reports it; unlike the ResultSet methods below,
   * no wrapping is applied to this result.
   */
  public Connection getConnection() throws SQLException {
    return mDatabaseMetaData.getConnection();
   }

  /**
   * Each ResultSet method runs the driver call first and wraps afterwards: if the driver throws,
   * no AmgnResultSet is constructed, and if it returns null, that null is passed to the
   * AmgnResultSet constructor unchanged.
   */
  public ResultSet getCatalogs() throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getCatalogs(), mLeakTracker );
   }

  /**
   * The no-argument getSchemas is wrapped the same way as the catalog-and-pattern overload further
   * down, so both routes return an AmgnResultSet.
   */
  public ResultSet getSchemas() throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getSchemas(), mLeakTracker );
   }

  public ResultSet getTableTypes() throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getTableTypes(), mLeakTracker );
   }

  /**
   * Type information is wrapped like any other metadata query, so even this driver-wide listing
   * shares the class's tracker.
   */
  public ResultSet getTypeInfo() throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getTypeInfo(), mLeakTracker );
   }
  
  /**
   * The key lookups pass catalog, schema and table verbatim, nulls included, so any meaning JDBC
   * gives a null argument is applied by the driver, not here.
   */
  public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getExportedKeys(catalog, schema, table), mLeakTracker );
  }

  public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getImportedKeys(catalog, schema, table), mLeakTracker );
   }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getPrimaryKeys(catalog, schema, table), mLeakTracker );
   }

  /**
   * Pattern arguments are forwarded untouched; wildcard characters and the escape string from
   * getSearchStringEscape are interpreted only by the driver.
   */
  public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getProcedures(catalog, schemaPattern, procedureNamePattern), mLeakTracker );
   }

  /**
   * Super-table and super-type lookups follow the same rule: driver call first, then an
   * AmgnResultSet around its result.
   */
  public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getSuperTables(catalog, schemaPattern, tableNamePattern), mLeakTracker );
   }

  public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getSuperTypes(catalog, schemaPattern, typeNamePattern), mLeakTracker );
   }

  public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getTablePrivileges(catalog, schemaPattern, tableNamePattern), mLeakTracker );
   }

  /**
   * Version-column lookup takes exact names rather than patterns, and they are forwarded as given.
   */
  public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getVersionColumns(catalog, schema, table), mLeakTracker );
   }
  
  
  
  /**
   * The scope int and nullable flag go to the driver unchecked; the wrapper only decides the
   * return type.
   */
  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getBestRowIdentifier(catalog, schema, table, scope, nullable), mLeakTracker );
  }

  /**
   * Both booleans are forwarded in the caller's order, unique before approximate, so swapping them
   * changes the request sent to the driver.
   */
  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getIndexInfo(catalog, schema, table, unique, approximate), mLeakTracker );
  }

  /**
   * The types array is passed by reference; this class neither copies nor inspects it, so a null
   * array reaches the driver as null.
   */
  public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getUDTs(catalog, schemaPattern, typeNamePattern, types), mLeakTracker );
  }

  public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getAttributes(catalog, schemaPattern, typeNamePattern, attributeNamePattern), mLeakTracker );
  }

  public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getColumnPrivileges(catalog, schema, table, columnNamePattern), mLeakTracker );
  }

  /**
   * Column lookups are wrapped like the rest, so iterating and closing the returned set goes
   * through AmgnResultSet rather than the driver object directly.
   */
  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern) , mLeakTracker );
  }

  public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern), mLeakTracker );
  }

  /**
   * As with getUDTs, the table-type array goes to the driver as the same reference, with no
   * filtering by this class.
   */
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getTables(catalog, schemaPattern, tableNamePattern, types), mLeakTracker );
  }

  /**
   * The six arguments keep their order, parent catalog, schema and table first and then the
   * foreign ones, matching the delegate's signature.
   */
  public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable), mLeakTracker );
  }
  
  /**
   * RowIdLifetime is an enum value, not a ResultSet, so it is returned without wrapping.
   */
  public RowIdLifetime getRowIdLifetime() throws SQLException {
    return mDatabaseMetaData.getRowIdLifetime();
   }

  /**
   * The catalog and schema pattern are forwarded verbatim, and the result is wrapped with the same
   * tracker as every other ResultSet here.
   */
  public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getSchemas(catalog, schemaPattern), mLeakTracker );
   }

  public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
    return mDatabaseMetaData.supportsStoredFunctionsUsingCallSyntax();
   }

  /**
   * Forwarded flag; it describes how the driver behaves, so it covers result sets the driver
   * opened, wrapped or not.
   */
  public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
    return mDatabaseMetaData.autoCommitFailureClosesAllResultSets();
   }

  /**
   * Client-info properties arrive as a ResultSet, so they are wrapped like the other queries even
   * though they describe the driver rather than the schema.
   */
  public ResultSet getClientInfoProperties() throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getClientInfoProperties(), mLeakTracker );
   }

  /**
   * Function lookups mirror the procedure lookups above: patterns go through untouched and the
   * result is wrapped.
   */
  public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getFunctions(catalog, schemaPattern, functionNamePattern), mLeakTracker );
  }

  public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
    return new AmgnResultSet( mDatabaseMetaData.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern), mLeakTracker );
  }
  
  /**
   * The answer comes only from the delegate; iface is never tested against this wrapper's own
   * type, so the result describes the driver object's wrapping chain.
   */
  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return mDatabaseMetaData.isWrapperFor(iface);
  }

  /**
   * Returns whatever the delegate returns; calls made later on that returned object no longer pass
   * through this class, so result sets taken from it are not wrapped in AmgnResultSet.
   */
  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return mDatabaseMetaData.unwrap(iface);
  }
  

  /**
   * Pseudo-column lookup follows the same pattern as getColumns: all four arguments forwarded, the
   * result wrapped with the shared tracker.
   */
  public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
      String columnNamePattern) throws SQLException {
    return new AmgnResultSet(mDatabaseMetaData.getPseudoColumns(catalog, schemaPattern,
        tableNamePattern, columnNamePattern), mLeakTracker);
  }

  /**
   * The last forwarded flag; like the other booleans it is read from the driver on every call,
   * never stored.
   */
  public boolean generatedKeyAlwaysReturned() throws SQLException {
    return mDatabaseMetaData.generatedKeyAlwaysReturned();
  }
}
