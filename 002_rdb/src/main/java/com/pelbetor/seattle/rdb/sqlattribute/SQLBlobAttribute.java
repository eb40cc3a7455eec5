package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.util.attribute.AttributeValueException;
import com.pelbetor.seattle.util.io.FileUtil;
import com.pelbetor.seattle.xml.XMLTag;

import java.io.File;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class represents a BLOB attribute.
 */
public class SQLBlobAttribute extends AbstractSQLAttribute {
/**
 * Default constructor.  Just sets the attribute with a null value.
 * @param     pColumnName
 */
public SQLBlobAttribute(String pColumnName) {
  // The cast chooses the byte[] overload; a bare null would match several constructors.
  this(pColumnName, (byte[])null);
}
/**
 * Default constructor.  Just sets the attribute with a null value.
 * @param     pRDBColumnName
 */
public SQLBlobAttribute(RDBColumnName pRDBColumnName) {
  this(pRDBColumnName, (byte[])null);
}
/**
 * Default constructor.  Just sets the attribute with a null value, and sets
 *	the selected by default indicator.
 * @param     pColumnName
 * @param     pSelectedByDefault
 */
public SQLBlobAttribute(String pColumnName, boolean pSelectedByDefault) {
  this(pColumnName, (byte[])null, pSelectedByDefault);
}
/**
 * Default constructor.  Just sets the attribute with a null value, and sets
 *	the selected by default indicator.
 * @param     pRDBColumnName
 * @param     pSelectedByDefault
 */
public SQLBlobAttribute(RDBColumnName pRDBColumnName, boolean pSelectedByDefault) {
  this(pRDBColumnName, (byte[])null, pSelectedByDefault);
}
/**
 * Default constructor.  Sets a byte array up as an attribute.
 * @param     pColumnName
 * @param     pBlob
 */
public SQLBlobAttribute(String pColumnName, byte[] pBlob) {
  // Attributes built without the flag are selected by default.
  this(pColumnName, pBlob, true);
}
/**
 * Default constructor.  Sets a byte array up as an attribute.
 * @param     pRDBColumnName
 * @param     pBlob
 */
public SQLBlobAttribute(RDBColumnName pRDBColumnName, byte[] pBlob) {
  this(pRDBColumnName, pBlob, true);
}
/**
 * Default constructor.  Sets a byte array up as an attribute.	Allows
 *	for declaring the selectedByDefault value.
 * @param     pColumnName
 * @param     pBlob
 * @param     pSelectedByDefault
 */
public SQLBlobAttribute(String pColumnName, byte[] pBlob, boolean pSelectedByDefault) {
  super(pColumnName, pBlob, pSelectedByDefault);
}
/**
 * Default constructor.  Sets a byte array up as an attribute.	Allows
 *	for declaring the selectedByDefault value.
 * @param     pRDBColumnName
 * @param     pBlob
 * @param     pSelectedByDefault
 */
public SQLBlobAttribute(RDBColumnName pRDBColumnName, byte[] pBlob, boolean pSelectedByDefault) {
  super(pRDBColumnName, pBlob, pSelectedByDefault);
}
/**
 * Default constructor.  Sets a byte array up from a file as an attribute.
 * @param     pColumnName
 * @param     pBlobFile
 */
public SQLBlobAttribute(String pColumnName, File pBlobFile) {
  this(pColumnName, pBlobFile, true);
}
/**
 * Default constructor.  Sets a byte array up from a file as an attribute.
 * @param     pRDBColumnName
 * @param     pBlobFile
 */
public SQLBlobAttribute(RDBColumnName pRDBColumnName, File pBlobFile) {
  this(pRDBColumnName, pBlobFile, true);
}
/**
 * Default constructor.  Sets a byte array up from a file as an attribute.  Allows
 *	for declaring the selectedByDefault value.
 * @param     pColumnName
 * @param     pBlobFile
 * @param     pSelectedByDefault
 */
public SQLBlobAttribute(String pColumnName, File pBlobFile, boolean pSelectedByDefault) {
  // A File is stored as the File itself, and its bytes are read only when getByteArray is called.
  super(pColumnName, pBlobFile, pSelectedByDefault);
}
/**
 * Default constructor.  Sets a byte array up from a file as an attribute.  Allows
 *	for declaring the selectedByDefault value.
 * @param     pRDBColumnName
 * @param     pBlobFile
 * @param     pSelectedByDefault
 */
public SQLBlobAttribute(RDBColumnName pRDBColumnName, File pBlobFile, boolean pSelectedByDefault) {
  super(pRDBColumnName, pBlobFile, pSelectedByDefault);
}
/**
 * Default constructor.  Sets an input stream up as an attribute.
 * @param     pColumnName
 * @param     pInputStream
 */
public SQLBlobAttribute(String pColumnName, InputStream pInputStream) {
  this(pColumnName, pInputStream, true);
}
/**
 * Default constructor.  Sets an input stream up as an attribute.
 * @param     pRDBColumnName
 * @param     pInputStream
 */
public SQLBlobAttribute(RDBColumnName pRDBColumnName, InputStream pInputStream) {
  this(pRDBColumnName, pInputStream, true);
}
/**
 * Default constructor.  Sets an input stream up as an attribute.  Allows
 *	for declaring the selectedByDefault value.
 * @param     pColumnName
 * @param     pInputStream
 * @param     pSelectedByDefault
 */
public SQLBlobAttribute(String pColumnName, InputStream pInputStream, boolean pSelectedByDefault) {
  super(pColumnName, pInputStream, pSelectedByDefault);
}
/**
 * Default constructor.  Sets an input stream up as an attribute.  Allows
 *	for declaring the selectedByDefault value.
 * @param     pRDBColumnName
 * @param     pInputStream
 * @param     pSelectedByDefault
 */
public SQLBlobAttribute(RDBColumnName pRDBColumnName, InputStream pInputStream, boolean pSelectedByDefault) {
  super(pRDBColumnName, pInputStream, pSelectedByDefault);
}
/**
 * This method returns the BLOB that is stored in this attribute.
 * @return    byte[]
 */
public byte[] getByteArray() {
  // Returns null both for a null value and for an InputStream value. For a byte[] value, the
  // stored array itself is returned, so writes to it change the value.
  byte blobDataBytes[] = null;
  Object blob = getValue();
  if (blob instanceof byte[]) {
    blobDataBytes = (byte[])blob;
  }
  else if (blob instanceof File) {
    try {
      // The file is read again on every call. Read failures are rethrown unchecked, with the path
      // in the message.
      blobDataBytes = FileUtil.readFile((File)blob).getBytes();
    }
    catch (Exception e) {
      throw (new RuntimeException(
                "Problem reading the Blob file '" + ((File)blob).getPath() + "'!",
                e));
    }
  }
  return blobDataBytes;
}
/**
 * This method sets the attribute's value from a ResultSet that
 *	has a Blob column with the same name as this attribute.
 * @param     pResultSet
 * @exception AttributeValueException
 */
public void setValueFromResultSet(ResultSet pResultSet) throws AttributeValueException {
  try {
    Blob newBlob = pResultSet.getBlob(getName());
    if (newBlob == null){
        setValue(null);
    }
    else{
    // Blob positions start at 1. The int cast limits reads to blobs whose length fits in an int.
    setValue(newBlob.getBytes(1, (int)newBlob.length()));
    }
  }
  catch (SQLException sqe) {
    throw (new AttributeValueException(
            "Couldn't grab a blob from the ResultSet for column '" +
            getName() + "'",
            sqe));
  }
}
/**
 * This method adds the value of the attribute as a string to the tag.
 * @param     pTag
 */
protected void setXMLContent(XMLTag pTag) {
  byte[] blobDataBytes = getByteArray();
  if (blobDataBytes != null) {
    // Bytes are turned into text with the platform default charset.
    pTag.addContent(new String(blobDataBytes));
  }
}
/**
 * This method takes in an attribute value in its generic form and converts
 *	into a specific form that the attribute expects.
 * <br>Files and input streams are kept as they are; anything else is
 *	stored as a copied byte array.
 * @param     pValueGenericForm
 * @return    Object
 */
protected Object makeSpecificValue(Object pValueGenericForm) {
  // Files and streams are stored by reference. A byte[] is copied so later changes by the caller
  // do not reach the value. Anything else becomes the default-charset bytes of its toString, e.g.
  // "ab" becomes 2 bytes.
  if ((pValueGenericForm instanceof File) ||
      (pValueGenericForm instanceof InputStream)) {
    return pValueGenericForm;
  }
  else {
    try {
      byte[] valueGenericFormBytes = (byte[])pValueGenericForm;
      byte[] valueGenericFormBytesClone = new byte[valueGenericFormBytes.length];
      System.arraycopy(valueGenericFormBytes, 0, valueGenericFormBytesClone, 0, valueGenericFormBytes.length);
      return valueGenericFormBytesClone;
    }
    catch (ClassCastException cce) {
      return pValueGenericForm.toString().getBytes();
    }
  }
}
}
