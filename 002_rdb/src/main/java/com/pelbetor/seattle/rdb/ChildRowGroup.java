/*
 * Holds the child rows of one class that belong to a parent row, with an optional cap on their
 * count and a tag that is either "D" (dependent) or "P" (provider). Rows are added with a limit
 * check, and save and delete pass the connection straight to the backing RDBRowList.
 */
package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.exception.ProgrammingException;

import java.sql.Connection;
import java.sql.SQLException;

public class ChildRowGroup
{
  public static final int ONE = 1;
  public static final int NO_LIMIT = -1;
  public static final String IS_DEPENDENT = "D";
  public static final String IS_PROVIDER = "P";
  private static final String NL = System.getProperty("line.separator");
  private RDBRowList mChildList = null;
  /**
   * NO_LIMIT (-1) turns off the cap checked in add.
   */
  private int mMaxChildren = NO_LIMIT;
  private String mParentChildRelationship = IS_DEPENDENT;

  ChildRowGroup(Class childClass, int maxChildren, String parentChildRs)
  {
    // The list is keyed by the child class name, which also appears in the limit error message.
    this.mChildList = new RDBRowList(childClass.getName());
    this.mMaxChildren = maxChildren;
    // A null tag is accepted and keeps the default "D"; any other string besides "D" or "P", such
    // as "X", throws ProgrammingException.
    if ((parentChildRs != null) && (!parentChildRs.equals(IS_DEPENDENT)) && 
      (!parentChildRs.equals(IS_PROVIDER)))
    {
      throw new ProgrammingException(new StringBuilder().append("Parent-Child relationship has to be either dependent or provider.").append(NL).append("Use the Children class'd constants ").append("to set this.").toString());
    }

    if (parentChildRs != null)
    {
      this.mParentChildRelationship = parentChildRs;
    }
  }

  RDBRowList getChildList()
  {
    return this.mChildList;
  }

  int getMaxChildren()
  {
    return this.mMaxChildren;
  }

  public String getParentChildRelationship()
  {
    return this.mParentChildRelationship;
  }

  boolean isForeignKeyDependent()
  {
    return this.mParentChildRelationship.equals(IS_DEPENDENT);
  }

  boolean isForeignKeyProvider() {
    return this.mParentChildRelationship.equals(IS_PROVIDER);
  }

  void save(Connection connection) throws SQLException
  {
    getChildList().save(connection);
  }

  void delete(Connection connection) throws SQLException
  {
    getChildList().delete(connection);
  }

  void add(RDBRow childRow) throws ProgrammingException {
    // With maxChildren ONE, the first add sees size 0 and succeeds, and the second sees 1 >= 1 and
    // throws; a cap of 0 rejects every add.
    if ((this.mMaxChildren != NO_LIMIT) && (this.mChildList.size() >= this.mMaxChildren)) {
      throw new ProgrammingException(new StringBuilder().append("Hit our limit of ").append(this.mMaxChildren).append(" ").append(this.mChildList.getRestrictedClassName()).append(" children.  Can't add another").toString());
    }

    this.mChildList.add(childRow);
  }
}
