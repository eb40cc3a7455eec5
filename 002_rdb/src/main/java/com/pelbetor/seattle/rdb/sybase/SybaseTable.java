/*
 * Supplies the Sybase-specific steps RDBTable relies on: reading from the syscolumns and
 * sysobjects catalog tables which columns have defaults and which one is the identity column,
 * fetching the identity value an insert generated, and choosing column objects by type. Identity
 * columns are left out of the insert's column and value lists. Their value is read back afterward
 * through setNewId.
 */
package com.pelbetor.seattle.rdb.sybase;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.RDBTable;
import com.pelbetor.seattle.rdb.RDBVendor;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.rdb.sqlattribute.SQLAttributeList;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLColumn;
import com.pelbetor.seattle.util.Debug;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

public class SybaseTable extends RDBTable
{
  private static final String nl = System.getProperty("line.separator");
  private static final Debug debug = Debug.getInstance();

  public SybaseTable(Connection conn, String tablename) throws SQLException
  { super(conn, tablename); }

  public RDBVendor getVendor()
  {return RDBVendor.SYBASE; }

  /**
   * Returns the names of the table's columns whose cdefault entry is nonzero, found by joining
   * each column to its owning object by id and filtering on getTablename().
   */
  protected HashSet getColumnsWithDefaults(Connection conn, String tablename) throws SQLException
  { StringBuffer buf = new StringBuffer();
    buf.append("select c.name ").append(nl);
    buf.append("from   syscolumns c, sysobjects o").append(nl);
    buf.append("where  c.cdefault != 0 ").append(nl);
    buf.append("and    c.id = o.id ").append(nl);
    buf.append("and    o.name = '").append( getTablename() ).append("'");

    HashSet hs = new HashSet();
    ResultSet rs = SQLUtil.executeQuery(conn, buf.toString());
    while ( rs.next() )
      hs.add( rs.getString("name") );

    rs.close();

    return hs;
  }

  /**
   * Only the first column whose status has the 0x80 bit is recorded; with none, setId is never
   * called, and setNewId later does nothing.
   */
  protected void setIdentityColumn(Connection conn) throws SQLException
  {
    // Status bit marking an identity column
    String identityCode = "0x80";
    StringBuffer buf = new StringBuffer();
    buf.append("select c.name ").append(nl);
    buf.append("from   syscolumns c, sysobjects o").append(nl);
    buf.append("where  (c.status & ").append(identityCode).append(" = ").append(identityCode).append(")").append(nl);
    buf.append("and    c.id = o.id ").append(nl);
    buf.append("and    o.name = '").append( getTablename() ).append("'");

    ResultSet rs = SQLUtil.executeQuery(conn, buf.toString());
    if ( rs.next() )
    { setId( rs.getString("name") );
      debug.msg("Identity column for table '" + getQualifiedTablename() + "' is '" + getId() + "'");
    }
    rs.close();
  }

  protected long setNewId(Connection conn, SQLAttributeList atts)
  	throws SQLException
  {
    long id = -1;
    if(getId() != null)
    {
      ResultSet rs = SQLUtil.executeQuery(conn, "select @@identity");
      rs.next();
      try
      {
        // Any failure reading or storing the value is turned into an unchecked RuntimeException.
        id = rs.getLong(1);
        atts.setValue(getId(), id);
      }
      catch(Exception e)
      { throw new RuntimeException("Bad problem: Can't convert an identity back from SYBASE into a long");}
      rs.close();
    }
    return id;
  }

  /**
   * Leaving the identity column out of the names here and out of the values below keeps the two
   * lists aligned while Sybase generates the value.
   */
  protected void addIdColumnName(List<String> names)
  { /* Do nothing, Sybase identity columns don't get explicit values for inserts */ }

  protected void addIdColumnValue(SQLAttributeList columns, List<String> values)
  { /* Do nothing, Sybase identity columns don't get explicit values for inserts */ }

  /** Sybase has no types beyond the standard ones that RDBTable maps. */
  protected SQLColumn mapVendorSpecificType(String name, boolean allowsNulls, int size, int scale,
                                            boolean hasDefault, short colType, Connection conn)
  { return null; }

  /**
   * Date columns use SybaseDateColumn so their SQL literals follow the Sybase date format.
   */
  protected SQLColumn allocateDateColumn(String name, short colType)
  { return new SybaseDateColumn(name, colType); }

  /**
   * Reaching either allocator for large-object columns is treated as a programming error.
   */
  protected SQLColumn allocateClobColumn(String name, short colType)
  { throw new ProgrammingException("Sybase doesn't have a Clob Column.  I don't know how you got here."); }

  protected SQLColumn allocateBlobColumn(String name, short colType)
  { throw new ProgrammingException("Sybase doesn't have a Blob Column.  I don't know how you got here."); }
}
