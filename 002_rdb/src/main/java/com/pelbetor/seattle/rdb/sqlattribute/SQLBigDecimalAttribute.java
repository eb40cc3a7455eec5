package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.util.attribute.AttributeValueException;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class represents an attribute that uses a BigDecimal for its internal value.
 */
public class SQLBigDecimalAttribute extends AbstractSQLAttribute {
/**
 * Default constructor.
 * @param     pName
 * @param     pBigDecimal
 */
public SQLBigDecimalAttribute(String pName, BigDecimal pBigDecimal) {
  super(pName, pBigDecimal);
}
/**
 * Default constructor.
 * @param     pRDBColumnName
 * @param     pBigDecimal
 */
public SQLBigDecimalAttribute(RDBColumnName pRDBColumnName, BigDecimal pBigDecimal) {
  super(pRDBColumnName, pBigDecimal);
}
/**
 * Default constructor.
 * @param     pRDBColumnName
 * @param     pBigDecimal
 * @param     pSelectedByDefault
 */
public SQLBigDecimalAttribute(RDBColumnName pRDBColumnName, BigDecimal pBigDecimal, boolean pSelectedByDefault) {
  super(pRDBColumnName, pBigDecimal, pSelectedByDefault);
}
/**
 * This method sets the attribute's value as a BigDecimal.
 * @param     pBigDecimal
 */
public void setBigDecimal(BigDecimal pBigDecimal) {
  // BigDecimal.equals takes scale into account, so going from 1.5 to 1.50 counts as a change.
  setValue(pBigDecimal);
}
/**
 * This method returns the attribute's value as a BigDecimal.
 * @return    BigDecimal
 */
public BigDecimal getBigDecimal() {
  return(BigDecimal)getValue();
}
/**
 * This method sets the attribute's value from a ResultSet, falling back
 *	to the column's string value.
 * @param     pResultSet
 */
public void setValueFromResultSet(ResultSet pResultSet) {
  try {
    // A SQL NULL gives null here, which clears the value. If the driver cannot read a BigDecimal,
    // the column's string is parsed instead.
    setValue(pResultSet.getBigDecimal(getName()));
  }
  catch (SQLException sqe) {
    try {
      setValue(pResultSet.getString(getName()));
    }
    catch (SQLException sqe1) {
      // The cause SQLException is not attached to this exception.
      throw (new AttributeValueException(
              "Couldn't grab a string from the ResultSet for column '" +
              getName() + "'"));
    }
  }
}
/**
 * This method adds the value of this attribute to a prepared statement
 *	at the specified location index.
 * <br>This method must obey the NULL/NOT NULL rules of the database
 *	and chose an appropriate method for handling NULL values.
 * @param     pPreparedStatement
 * @param     pLocationIndex
 * @exception java.sql.SQLException
 */
public void addToPreparedStatement(PreparedStatement pPreparedStatement, int pLocationIndex) throws SQLException {
  SQLUtil.setBigDecimal(pPreparedStatement, pLocationIndex, getBigDecimal());
}
/**
 * This method takes in an attribute value in its generic form and converts
 *	it into a BigDecimal.
 * @param     pValueGenericForm
 * @return    Object
 * @exception AttributeValueException
 */
protected Object makeSpecificValue(Object pValueGenericForm) throws AttributeValueException {
  // The value is parsed from its string form, e.g. Integer 42 becomes 42 and "1.50" keeps scale 2.
  // Text that cannot be parsed raises AttributeValueException.
  String stringValue = pValueGenericForm.toString();
  try {
    return new BigDecimal(stringValue);
  }
  catch (NumberFormatException nfe) {
    throw (new AttributeValueException(
            "Can't turn " + stringValue + " into a BigDecimal"));
  }
}
}
