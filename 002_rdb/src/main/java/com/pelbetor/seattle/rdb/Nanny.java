/*
 * Groups a parent's child RDBRow objects by their exact class, with each class registered once
 * through addChildType as a ChildRowGroup holding a limit and a relationship. addChild and
 * addChildren file rows into the group for their class. The four pre and post methods run
 * ChildRowGroup save or delete over the groups of one relationship. Groups come out of a HashMap,
 * so within one phase their order is not the order of registration.
 */
package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.StringUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
  * This class takes care of parents and children objects for RDBRow objects that
  * are being saved or deleted.  RDBRow objects can have dependent or
  * provider relationship to their children.  With a provider relationship, the
  * child is saved first.  With the dependent relationship, the parent object is
  * saved first.
  */
public class Nanny
{
  private static final String NL = System.getProperty("line.separator");
  
  /**
   * Maps each registered Class to its ChildRowGroup.
   */
  HashMap mChildrenHash;
  
  public Nanny()
  {
    mChildrenHash = new HashMap();
  }
  
  /**
   * Defaults to no limit on the children and a dependent relationship, so the child is saved
   * after its parent.
   */
  public void addChildType(Class c)throws ProgrammingException
  {
    this.addChildType(c, ChildRowGroup.NO_LIMIT);
  }
  
  public void addChildType(Class c, int maxChildren)throws ProgrammingException
  {
    // The limit is handed to ChildRowGroup; nothing in this class compares child counts against
    // it.
    this.addChildType(c, maxChildren, ChildRowGroup.IS_DEPENDENT);    
  }
  
  public void addChildType(Class c, 
                           int maxChildren, 
                           String parentChildRelationship)
    throws ProgrammingException
  {
    // A class whose group already yields a child list is rejected, so the first registration's
    // limit and relationship stand.
    if (this.getChildren(c) != null)
      throw new ProgrammingException("Adding child with class " +
                                     "name " + 
                                     StringUtil.singleQuote(c.getName()) + 
                                     "failed because it's already set.");
    
    ChildRowGroup childrenObject = new ChildRowGroup(c, 
                                                     maxChildren, 
                                                     parentChildRelationship);
    mChildrenHash.put(c, 
                      childrenObject);
  }
  
  public void addChild(RDBRow child)throws ProgrammingException
  {
    // Matches on the row's exact runtime class, so a subclass of a registered type is rejected
    // unless it was registered itself.
    ChildRowGroup childrenObject = this.getChildrenObject(child.getClass());
    if (childrenObject == null)
    {
      String className = child.getClass().getName();
      throw new ProgrammingException(StringUtil.singleQuote(className) + " is not " +
                                     "a known child type");
    }
    
    childrenObject.add(child);
  }
  
  public void addChildren(RDBRowList rows)throws ProgrammingException
  {
    // Rows are added one at a time, so an unknown type stops the loop with the earlier rows
    // already added.
    for (Iterator iter = rows.iterator(); iter.hasNext(); )
    {
      RDBRow child = (RDBRow)iter.next();
      this.addChild(child);
    }    
  }
  
  public RDBRowList getChildren()
  {
    // Builds a fresh list from every group, in HashMap order.
    RDBRowList allChildren = new RDBRowList();
    for (Iterator iter = mChildrenHash.values().iterator(); iter.hasNext(); )
    {
      ChildRowGroup group = (ChildRowGroup)iter.next();
      if (group != null)
      {
        allChildren.addAll(group.getChildList());
      }
    }
    return allChildren;
  }
  
  
  // get the children at the time of the save or delete
  public RDBRowList getChildren(Class class_)
  {
    // Returns null when the class was never registered; otherwise it returns the group's list from
    // getChildList.
    RDBRowList children = null;
    ChildRowGroup childrenObject = this.getChildrenObject(class_);
    if (childrenObject != null)
    {
      children = childrenObject.getChildList();
    }
    return children;
  }
  
  public void preSave(Connection conn)throws SQLException
  {
    // Provider groups are saved in preSave and dependent ones in postSave; deletion reverses this,
    // removing dependents in preDelete and providers in postDelete.
    this.save(conn, this.getProviderChildren());
  }
  
  public void postSave(Connection conn)throws SQLException
  {
    this.save(conn, this.getDependentChildren());
  }
  
  public void preDelete(Connection conn)throws SQLException
  {
    this.delete(conn, this.getDependentChildren());
  }
  
  public void postDelete(Connection conn)throws SQLException
  {
    this.delete(conn, this.getProviderChildren());
  }
  
  private void save(Connection conn, Collection childrenToSave)throws SQLException
  {
    for (Iterator iterator = childrenToSave.iterator();
         iterator.hasNext(); )
    {
      ((ChildRowGroup)iterator.next()).save(conn);
    }
    
  }
  
  private void delete(Connection conn, Collection childrenToDelete)throws SQLException
  {
    for (Iterator iterator = childrenToDelete.iterator();
         iterator.hasNext(); )
    {
      ((ChildRowGroup)iterator.next()).delete(conn);
    }
    
  }
  
  private Collection getDependentChildren()
  {
    return this.getChildrenByRelationship(ChildRowGroup.IS_DEPENDENT);
  }
  
  private Collection getProviderChildren()
  {
    return this.getChildrenByRelationship(ChildRowGroup.IS_PROVIDER);
  }
  
  private Collection getChildrenByRelationship(String parentChildRelationship)
  {
    List dependentChildren = new Vector();
    for (Iterator iterator = mChildrenHash.values().iterator(); 
         iterator.hasNext(); )
    {
      ChildRowGroup curChild = (ChildRowGroup)iterator.next();
      // Relationships are compared as strings with equals, and only IS_DEPENDENT and IS_PROVIDER
      // are ever requested, so a group registered with any other value is neither saved nor
      // deleted here.
      if (curChild.getParentChildRelationship().equals(parentChildRelationship))
      {
        dependentChildren.add(curChild);
      }
    }
    return dependentChildren;
  }
  
  private ChildRowGroup getChildrenObject(Class class_)
  {
    return (ChildRowGroup)mChildrenHash.get(class_);
  }
}
