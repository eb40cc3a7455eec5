package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.util.attribute.AttributeValueException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class represents an attribute that stores a boolean in RDB format.
 */
public class SQLBooleanAttribute extends AbstractSQLAttribute {
/**
 * Default constructor.  Sets the attribute to a boolean value.
 * @param     pName
 * @param     pBoolean
 */
public SQLBooleanAttribute(String pName, Boolean pBoolean) {
  super(pName, pBoolean);
}
/**
 * Default constructor.  Sets the attribute to a boolean value.
 * @param     pRDBColumnName
 * @param     pBoolean
 */
public SQLBooleanAttribute(RDBColumnName pRDBColumnName, Boolean pBoolean) {
  super(pRDBColumnName, pBoolean);
}
/**
 * Default constructor.  Sets the attribute to a boolean value and declares
 *	whether this attribute is select by default.
 * @param     pRDBColumnName
 * @param     pBoolean
 * @param     pSelectedByDefault
 */
public SQLBooleanAttribute(RDBColumnName pRDBColumnName, Boolean pBoolean, boolean pSelectedByDefault) {
  super(pRDBColumnName, pBoolean, pSelectedByDefault);
}
/**
 * This method takes in the primitive boolean.
 * @param     pBoolean
 */
public void setBoolean(boolean pBoolean) {
  // The primitive is boxed and then goes through the normal change check.
  setValue(pBoolean);
}
/**
 * This method returns the value as a boolean.
 * @return    boolean
 */
public Boolean getBoolean() {
  return(Boolean)getValue();
}
/**
 * This method sets the attribute's value from a ResultSet, falling back
 *	to the column's string value.
 * @param     pResultSet
 */
public void setValueFromResultSet(ResultSet pResultSet) {
  try {
    // JDBC getBoolean returns false for SQL NULL, so a null column becomes false rather than null.
    setBoolean(pResultSet.getBoolean(getName()));
  }
  catch (SQLException sqe) {
    try {
      setValue(pResultSet.getString(getName()));
    }
    catch (SQLException sqe1) {
      throw (new AttributeValueException(
              "Couldn't grab a string from the ResultSet for column '" +
              getName() + "'"));
    }
  }
}
/**
 * This method adds the value of this attribute to a prepared statement
 *	at the specified location index.
 * <br>Puts in a 1 or a 0, or sets null when there is no value.
 * @param     pPreparedStatement
 * @param     pLocationIndex
 * @exception java.sql.SQLException
 */
public void addToPreparedStatement(PreparedStatement pPreparedStatement, int pLocationIndex) throws SQLException {
  if (getValue() != null) {
    // The stored Boolean is written as the string "1" or "0".
    pPreparedStatement.setString(pLocationIndex, getSQLSafeValueByDefaultMethod());
  }
  else {
    // Without a value, a typed null is bound as CHAR.
    pPreparedStatement.setNull(pLocationIndex, Types.CHAR);
  }
}
/**
 * This method returns the a string representation that is safe for
 *	using in a standard SQL statement based on the specific data type
 *	of this attribute.
 * <br>Maps "true" or "1" to "1" and "false" or "0" to "0"; other values are returned unchanged.
 * @return    String
 */
protected String getSQLSafeValueByDefaultMethod() {
  // After makeSpecificValue the value is a Boolean, so its string is "true" or "false", which map
  // to "1" or "0".
  String booleanValue = getValue().toString();
  if (booleanValue.equalsIgnoreCase("true") || booleanValue.equalsIgnoreCase("1")) {
    booleanValue = "1";
  }
  else if (booleanValue.equalsIgnoreCase("false") || booleanValue.equalsIgnoreCase("0")) {
    booleanValue = "0";
  }
  return booleanValue;
}
/**
 * This method takes in an attribute value in its generic form and converts
 *	it into a Boolean.
 * @param     pValueGenericForm
 * @return    Object
 * @exception AttributeValueException
 */
protected Object makeSpecificValue(Object pValueGenericForm) throws AttributeValueException {
  Object booleanValue = pValueGenericForm;
  if (!(pValueGenericForm instanceof Boolean)) {
    // Input is trimmed, and "1" or "0" are translated first. parseBoolean gives true only for
    // "true" ignoring case, so anything else, e.g. "yes" or "2", becomes false.
    String pValueGenericFormString = pValueGenericForm.toString().trim();
    // Catch all of the cases for true and false.
    if (pValueGenericFormString.equals("1")) {
      pValueGenericFormString = "true";
    }
    else if (pValueGenericFormString.equals("0")) {
      pValueGenericFormString = "false";
    }
    try {
      booleanValue = Boolean.parseBoolean(pValueGenericFormString);
    }
    catch (Exception e) {
      throw (new AttributeValueException(
                "Can't turn '" + pValueGenericFormString + "' into a Boolean!"));
    }
  }
  return booleanValue;
}
}
