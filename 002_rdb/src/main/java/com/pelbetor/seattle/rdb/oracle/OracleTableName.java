/*
 * Wraps a table name so that getName always returns it upper-cased, while the alias and the stored
 * value pass unchanged to RDBTableName.
 */
package com.pelbetor.seattle.rdb.oracle;

import com.pelbetor.seattle.rdb.RDBTableName;

public class OracleTableName extends RDBTableName {

  public OracleTableName(String tablename) {
    super(tablename);
  }
  
  public OracleTableName(String tablename, String alias) {
    super(tablename, alias);
  }
  
  public OracleTableName(RDBTableName table) {
    super(table.getName(), table.getAlias());
  }
  
  /* (non-Javadoc)
   * @see com.pelbetor.seattle.rdb.RDBTableName#getName()
   */
  @Override
  public String getName() {
    // Upper-casing happens on each read, so "orders" is stored as given and reads as "ORDERS".
    return super.getName().toUpperCase();
  }
  
}
