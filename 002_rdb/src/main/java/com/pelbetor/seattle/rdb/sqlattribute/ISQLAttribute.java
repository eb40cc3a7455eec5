package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.rdb.RDBTable;
import com.pelbetor.seattle.util.attribute.AttributeValueException;
import com.pelbetor.seattle.util.attribute.IAttribute;
import com.pelbetor.seattle.xml.XMLTag;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This interface defines the interface that should be implemented
 *   for any attribute that is writeable to a relational database.
 */
public interface ISQLAttribute extends IAttribute {
  /**
   * Constant for the pSelectedByDefault arguments. Passing it keeps the attribute out of the list
   * of columns selected by default. When that argument is omitted, the value in
   * AbstractSQLAttribute defaults to true.
   */
  final public static boolean DISABLE_SELECT = false;
/**
 * This method sets the value of the attribute based on a ResultSet
 *	passed in as an argument.
 * @param     pResultSet
 * @exception AttributeValueException
 */
void setValueFromResultSet(ResultSet pResultSet) throws AttributeValueException;
/**
 * This method sets the table this attribute is a part of.
 * @param     pTable
 */
void setTable(RDBTable pTable);
/**
 * This method returns the table this attribute is a part of.
 * @return    RDBTable
 */
RDBTable getTable();
/**
 * This method returns if this SQLAttribute is included by default in
 *   the list of columns that will be selected when selecting out of
 *   an RDBTable.
 * @return    boolean
 */
boolean getSelectedByDefault();
/**
 * This method allows the user to set whether this SQLAttribute is
 *   included by default in the list of columns that will be selected
 *   when selecting out of an RDBTable.
 * @param     pSelectedByDefault
 */
void setSelectedByDefault(boolean pSelectedByDefault);
/**
 * Creates a new instance of XMLTag representing this object.
 * @return    XMLTag
 */
XMLTag toXMLTag();
/**
 * Sets the data content from an xml tag.
 * @param    pXMLTag    the tag
 */
void setFromXMLTag(XMLTag pXMLTag);
/**
 * This method returns a string that is safe to use as a value for
 *	a database.  It obeys rules for typing, escaping % and _ chars,
 *	escaping single quotes, etc.
 * @return    String
 */
String getSQLSafeValue();
/**
 * This method adds the value of this attribute to a prepared statement
 *	at the specified location index.
 * <br>This method must obey the NULL/NOT NULL rules of the database
 *	and chose an appropriate method for handling NULL values.
 * @param     pPreparedStatement
 * @param     pLocationIndex
 * @exception java.sql.SQLException
 */
void addToPreparedStatement(PreparedStatement pPreparedStatement, int pLocationIndex) throws java.sql.SQLException;
}
