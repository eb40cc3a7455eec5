package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.util.attribute.AttributeValueException;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class represents a CLOB (Character large object) attribute.
 */
public class SQLClobAttribute extends SQLLongVarcharAttribute {
/**
 * Default constructor.  Sets a String up as an attribute.
 * @param     pColumnName
 * @param     pClobString
 */
public SQLClobAttribute(String pColumnName, String pClobString) {
  // Attributes built without the flag are selected by default.
  this(pColumnName, pClobString, true);
}
/**
 * Default constructor.  Sets a Clob String up as an attribute.	Allows
 *	for declaring the selectedByDefault value.
 * @param     pColumnName
 * @param     pClobString
 * @param     pSelectedByDefault
 */
public SQLClobAttribute(String pColumnName, String pClobString, boolean pSelectedByDefault) {
  super(pColumnName, pClobString, pSelectedByDefault);
}
/**
 * Default constructor.  Just sets the attribute with a null value.
 * @param     pRDBColumnName
 */
public SQLClobAttribute(RDBColumnName pRDBColumnName) {
  super(pRDBColumnName);
}
/**
 * Default constructor.  Sets a String up as an attribute.
 * @param     pRDBColumnName
 * @param     pClobString
 */
public SQLClobAttribute(RDBColumnName pRDBColumnName, String pClobString) {
  super(pRDBColumnName, pClobString);
}
/**
 * Default constructor.  Sets a Clob String up as an attribute.	Allows
 *	for declaring the selectedByDefault value.
 * @param     pRDBColumnName
 * @param     pClobString
 * @param     pSelectedByDefault
 */
public SQLClobAttribute(RDBColumnName pRDBColumnName, String pClobString, boolean pSelectedByDefault) {
  super(pRDBColumnName, pClobString, pSelectedByDefault);
}
/**
 * This method sets the attribute's value from a ResultSet that
 *	has a Clob column with the same name as this attribute.
 * @param     pResultSet
 * @exception AttributeValueException
 */
public void setValueFromResultSet(ResultSet pResultSet) throws AttributeValueException {
  try {
    // A SQL NULL clob clears the value. Otherwise the whole text is read from position 1, and the
    // int cast limits this to lengths that fit in an int.
    Clob newClob = pResultSet.getClob(getName());
    if (null == newClob)
      setValue(null);
    else	
      setValue(newClob.getSubString(1, (int)newClob.length()));
  }
  catch (SQLException sqe) {
    throw (new AttributeValueException(
            "Couldn't grab a string from the ResultSet for column '" + getName() + "'", sqe));
  }
}
}
