/*
 * Models a named foreign key from one column to a referenced column. It can read a table's keys
 * from JDBC metadata, and it builds ALTER TABLE statements to drop or add a constraint. Those
 * statements run through SQLUtil.execute on the caller's connection.
 */
package com.pelbetor.seattle.rdb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A foreign key constraint
 */
public class ForeignKeyConstraint
{
  private String mName;
  private RDBColumnName mForeignKey;
  private RDBColumnName mReferencedColumn;

  public ForeignKeyConstraint(String name, RDBColumnName foreignKey, RDBColumnName referencedColumn)
  {
    this.mName = name;
    this.mForeignKey = foreignKey;
    this.mReferencedColumn = referencedColumn;
  }

  public String getName()
  {
    return this.mName;
  }

  public static Collection<ForeignKeyConstraint> discoverForTable(Connection conn, RDBSchema schema, String tableName)
    throws SQLException
  {
    List list = new ArrayList();
    ResultSet rs = null;
    try {
      // The catalog is always null and the schema is null when none is given; getImportedKeys
      // returns one row per key column, so a two-column key yields two objects with the same name.
      rs = conn.getMetaData().getImportedKeys(null, schema != null ? schema.getName() : null, tableName);

      while (rs.next())
        list.add(new ForeignKeyConstraint(rs.getString("FK_NAME"), new RDBColumnName(new RDBTableName(rs.getString("FKTABLE_NAME")), rs.getString("FKCOLUMN_NAME")), new RDBColumnName(new RDBTableName(rs.getString("PKTABLE_NAME")), rs.getString("PKCOLUMN_NAME"))));
    }
    finally
    {
      // Runs even when reading a row throws, so the result set is always released.
      SQLUtil.closeResources(rs);
    }

    return list;
  }

  public void drop(Connection conn) throws SQLException
  {
    // The table comes from the foreign-key column, not the referenced one.
    String expr = "ALTER TABLE " + this.mForeignKey.getTableName() + " DROP CONSTRAINT " + this.mName;

    SQLUtil.execute(conn, expr);
  }

  public void apply(Connection conn)
    throws SQLException
  {
    // Emits a single-column FOREIGN KEY ... REFERENCES clause, so calling apply after drop
    // restores a key only if it covered one column.
    String expr = "ALTER TABLE " + this.mForeignKey.getTableName() + " ADD CONSTRAINT " + this.mName + " FOREIGN KEY (" + this.mForeignKey.getName() + ")" + " REFERENCES " + this.mReferencedColumn.getTableName() + "(" + this.mReferencedColumn.getName() + ")";

    SQLUtil.execute(conn, expr);
  }
}
