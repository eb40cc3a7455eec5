package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.util.Base64;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.GZIP;
import com.pelbetor.seattle.util.attribute.AttributeValueException;
import com.pelbetor.seattle.xml.XMLTag;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class represents a normal byte[] attribute that is not from
 * a RDB Blob column.  If you are looking for a generic byte[] storage
 * mechanism in a bean, this is the class to use.
 * @see com.pelbetor.seattle.rdb.sqlattribute.SQLBlobAttribute
 * @see com.pelbetor.seattle.rdb.sqlattribute.ISQLAttribute
 */
public class SQLByteArrayAttribute extends AbstractSQLAttribute {
  private static Debug debug = Debug.getInstance();
/**
 * Default constructor.  Stores a byte[].
 * @param     pName
 * @param     pValue
 */
public SQLByteArrayAttribute(String pName, byte[] pValue) {
  super(pName, pValue);
}
/**
 * Default constructor.  Stores a byte[] and states whether or
 *	not this attribute is selcted by default.
 * @param     pColumnName
 * @param     pValue
 * @param     pSelectedByDefault
 */
public SQLByteArrayAttribute(String pColumnName, byte[] pValue, boolean pSelectedByDefault) {
  super(pColumnName, pValue, pSelectedByDefault);
}
/**
 * Default constructor.  Stores a byte[].
 * @param     pRDBColumnName
 * @param     pValue
 */
public SQLByteArrayAttribute(RDBColumnName pRDBColumnName, byte[] pValue) {
  super(pRDBColumnName, pValue);
}
/**
 * Default constructor.  Stores a byte[] and states whether or
 *	not this attribute is selcted by default.
 * @param     pRDBColumnName
 * @param     pValue
 * @param     pSelectedByDefault
 */
public SQLByteArrayAttribute(RDBColumnName pRDBColumnName, byte[] pValue, boolean pSelectedByDefault) {
  super(pRDBColumnName, pValue, pSelectedByDefault);
}

/**
 * This method returns a byte array representation of the attribute.
 * @return    byte[]
 */
public byte[] getByteArray() {
  return(byte[])getValue();
}
/**
 * This method sets the attribute directly with a byte array.
 *
 * @param pByteArray byte[]
 */
public void setByteArray(byte[] pByteArray) {
   setValue(pByteArray);
}
/**
 * Overrides Object's base implementation.
 * @return    String
 */
public String toString() {
  String s = null;
  if (isNull()) {
    s = null;
  }
  else {
    // Bytes are decoded with the platform default charset.
    s = new String((byte[])getValue());
  }
  return s;
}
/**
 * Sets the data content of the XMLTag.  This takes the byte[] array,
 * gzip compresses it and base 64 encodes it.
 * @param    pXMLTag    the tag
 */
public void setXMLContent(XMLTag pXMLTag) {
  if (!isNull()) {
    // The bytes are compressed and then base64-encoded. The two attributes tell setContentFromXML
    // to reverse both steps in the opposite order.
    pXMLTag.addContent(new String(Base64.encode(GZIP.compress(getByteArray()))));
    pXMLTag.setAttribute("encoding", "base64");
    pXMLTag.setAttribute("compression", "gzip");
  }
}
/**
 * Sets the data content from an xml tag.  This decodes base 64 encoded information.
 * @param    pXMLTag    the tag
 */
protected void setContentFromXML(XMLTag pXMLTag) {
  byte[] content = null;
  String contentString;
  contentString = pXMLTag.getContent();
  if (contentString != null) {
    // Without base64 encoding, the text's default-charset bytes are stored as they are. gzip is
    // honoured only together with base64.
    if (pXMLTag.getAttribute("encoding") != null &&
        pXMLTag.getAttribute("encoding").equals("base64")) {
      content = Base64.decode(contentString.toCharArray());
      if (pXMLTag.getAttribute("compression") != null &&
          pXMLTag.getAttribute("compression").equals("gzip")) {
        content = GZIP.uncompress(content);
      }
    }
    else {
      content = contentString.getBytes();
    }
  }
  // A tag with no content clears the value to null.
  setByteArray(content);
}
/**
 * This method sets the value of this attribute through a ResultSet.
 * @param     pResultSet
 */
public void setValueFromResultSet(ResultSet pResultSet) {
  try {
    // getBytes returns null for SQL NULL, which clears the value. If the driver cannot read bytes,
    // the column's string is converted instead.
    setByteArray(pResultSet.getBytes(getName()));
  }
  catch (SQLException e) {
    try {
      setValue(pResultSet.getString(getName()));
    }
    catch (SQLException sqe) {
      throw (new AttributeValueException("Couldn't grab a string from the ResultSet for column '" +
                getName() + "'"));
    }
  }
}
/**
 * This method takes in an attribute value in its generic form and converts
 *	it into a copied byte array.
 * @param     pValueGenericForm
 * @return    Object
 */
protected Object makeSpecificValue(Object pValueGenericForm) {
  try {
    // A byte[] is copied so the caller's array stays separate from the stored one. Any other
    // object becomes the default-charset bytes of its toString.
    byte[] valueBytes = (byte[])pValueGenericForm;
    byte[] valueBytesClone = new byte[valueBytes.length];
    System.arraycopy(valueBytes, 0, valueBytesClone, 0, valueBytes.length);
    return valueBytesClone;
  }
  catch (ClassCastException cce) {
    return pValueGenericForm.toString().getBytes();
  }
}
}
