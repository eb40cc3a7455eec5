package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.RDBColumnName;
import com.pelbetor.seattle.rdb.RDBTable;
import com.pelbetor.seattle.rdb.RDBXML;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLColumn;
import com.pelbetor.seattle.util.attribute.AttributeValueException;
import com.pelbetor.seattle.xml.XMLTag;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base implementation of an attribute that is writeable to a relational database.
 */
abstract public class AbstractSQLAttribute implements ISQLAttribute, Comparable {
  private String mName;
  private Object mValue;
  private boolean mChanged = false;
  private boolean mSelectedByDefault = true;
  private RDBTable mTable;

  /**
   * Default constructor.
   * @param     pName
   * @param     pValue
   */
  public AbstractSQLAttribute(String pName, Object pValue) {
    super();
    mName = pName;
    // setValue always stores the value here because mValue starts null, and that marks the
    // attribute changed; the next line clears the flag so a new attribute does not report a
    // change. makeSpecificValue runs during construction, before subclass fields are set, so
    // overrides must not use them.
    setValue(pValue);
    setChanged(false);
  }
  /**
   * Constructor that takes in a RDBColumnName.
   * @param     pRDBColumnName
   * @param     pValue
   */
  public AbstractSQLAttribute(RDBColumnName pRDBColumnName, Object pValue) {
    this(pRDBColumnName.getName(), pValue);
  }
  /**
   * Constructor that takes in the selected by default indicator.
   * @param     pName
   * @param     pValue
   * @param     pSelectedByDefault
   */
  public AbstractSQLAttribute(String pName, Object pValue, boolean pSelectedByDefault) {
    super();
    mName = pName;
    setValue(pValue);
    setChanged(false);
    setSelectedByDefault(pSelectedByDefault);
  }
  /**
   * Constructor that takes in a RDBColumnName and the selected by defualt indicator.
   * @param     pRDBColumnName
   * @param     pValue
   * @param     pSelectedByDefault
   */
  public AbstractSQLAttribute(RDBColumnName pRDBColumnName, Object pValue, boolean pSelectedByDefault) {
    this(pRDBColumnName.getName(), pValue, pSelectedByDefault);
  }
  /**
   * This method returns the name of the attribute.
   * @return    String
   */
  public String getName() {
    return mName;
  }
  /**
   * This method sets the value of the attribute.
   * <br>The <tt>setChanged</tt> state of the attribute is only
   * updated if the new value is different from the old.
   * <br><table border=1><tr><td><b>changed</b></td><td><b>old value</b></td><td><b>new value</b></td></tr>
   * <tr><td>true</td><td>null</td><td>null</td></tr>
   * <tr><td>no change</td><td>xxx</td><td>xxx</td></tr>
   * <tr><td>true</td><td>null</td><td>xxx</td></tr>
   * <tr><td>true</td><td>xxx</td><td>null</td></tr>
   * <tr><td>true</td><td>xxx</td><td>yyy</td></tr></table>
   * @param     pValue
   * @exception AttributeValueException
   */
  public void setValue(Object pValue) throws AttributeValueException {
    // A null old value always goes through changeValue, so setting null over null still marks the
    // attribute changed. Otherwise the change uses equals, so for types such as byte[] that
    // compare by identity, any different array counts as a change.
    if (mValue == null) {
      changeValue(pValue);
    }
    else if (pValue == null) {
      changeValue(pValue);
    }
    else if (!mValue.equals(pValue)) {
      changeValue(pValue);
    }
  }
  /**
   * This method returns the value of the attribute.
   * @return    Object
   */
  public Object getValue() {
    return mValue;
  }
  /**
   * This method sets the table this attribute is a part of.
   * @param     pTable
   */
  public void setTable(RDBTable pTable) {
    mTable = pTable;
  }
  /**
   * This method returns the table this attribute is a part of.
   * @return    RDBTable
   */
  public RDBTable getTable() {
    return mTable;
  }
  /**
   * This method returns the a string representation that is safe for
   *	using in a standard SQL statement based on the specific data type
   *	of this attribute.
   * @return    String
   */
  public String getSQLSafeValue() {
    // A null value yields the bare SQL keyword null, unquoted.
    String sqlValue = "null";
    if (!isNull()) {
      SQLColumn col = null;
      // The table's column formats the value when the table knows this name; otherwise the
      // subclass default is used.
      if ((getTable() != null) && ((col = getTable().getColumn(getName())) != null)) {
        sqlValue = col.getSQLString(getValue());
      }
      else {
        sqlValue = getSQLSafeValueByDefaultMethod();
      }
    }
    return sqlValue;
  }
  /**
   * This method returns the a string representation that is safe for
   *	using in a standard SQL statement based on the specific data type
   *	of this attribute.
   * @return    String
   */
  protected String getSQLSafeValueByDefaultMethod() {
    // This is only reached from getSQLSafeValue for non-null values; any other caller must check
    // isNull first.
    return getValue().toString();
  }
  /**
   * This method determines if the value is null or not.
   * @return    boolean
   */
  public boolean isNull() {
    return (mValue == null);
  }
  /**
   * This method returns if this SQLAttribute is included by default in
   *   the list of columns that will be selected when selecting out of
   *   an RDBTable.
   * @return    boolean
   */
  public boolean getSelectedByDefault() {
    return mSelectedByDefault;
  }
  /**
   * This method allows the user to set whether this SQLAttribute is
   *   included by default in the list of columns that will be selected
   *   when selecting out of an RDBTable.
   * @param     pSelectedByDefault
   */
  public void setSelectedByDefault(boolean pSelectedByDefault) {
    mSelectedByDefault = pSelectedByDefault;
  }
  /**
   * This method reports whether the value has changed.
   * @return    boolean
   */
  public boolean isChanged() {
    return mChanged;
  }
  /**
   * This method allows the user to set the changed indicator directly.
   * @param     pChanged
   */
  public void setChanged(boolean pChanged) {
    mChanged = pChanged;
  }
  /**
   * Implements Comparable
   * @param     pOtherAttribute
   * @return    int
   */
  public int compareTo(Object pOtherAttribute) {
    ISQLAttribute otherSQLAttribute = (ISQLAttribute)pOtherAttribute;
    // Ordering uses the name only and is case-sensitive. Passing anything that is not an
    // ISQLAttribute throws ClassCastException.
    return mName.compareTo(otherSQLAttribute.getName());
  }
  /**
   * Overrides Object's base implementation.
   * @return    String
   */
  public String toString() {
    // Returns null rather than the string "null" when there is no value.
    String s = null;
    if (!isNull()) {
      s = mValue.toString();
    }
    return s;
  }
  /**
   * Overrides Object's base implementation.
   * @return    java.lang.Object
   */
  public Object clone() {
    AbstractSQLAttribute sqlAttr = null;
    try {
      sqlAttr = (AbstractSQLAttribute)super.clone();
      if (getValue() != null) {
        // super.clone copies fields shallowly, so the value is passed through makeSpecificValue
        // again; array-based subclasses then get their own copy. The changed flag and the table
        // reference carry over as they are.
        sqlAttr.mValue = makeSpecificValue(getValue());
      }
    }
    catch (CloneNotSupportedException e) {
      throw new ProgrammingException("Cloning a AbstractSQLAttribute should never fail");
    }
    return sqlAttr;
  }
  /**
   * Creates a new instance of XMLTag representing this object.
   * <br>If the value of the attribute is null, then vacuously set it as null.
   * @return    XMLTag
   */
  public XMLTag toXMLTag() {
    XMLTag xmlTag = new XMLTag("SQLAttr");
    xmlTag.setAttribute("name", getName());
    // The changed and null flags are written only when true, while selByDef is always written.
    if (isChanged()) {
      RDBXML.setBoolean(xmlTag, isChanged(), "changed");
    }
    if (isNull()) {
      RDBXML.setBoolean(xmlTag, isNull(), "null");
    }
    RDBXML.setBoolean(xmlTag, getSelectedByDefault(), "selByDef");
    if (!isNull()) {
      setXMLContent(xmlTag);
    }
    return xmlTag;
  }
  /**
   * Sets the data content from an xml tag.  If the tag is "null" then
   * null value is set.
   * @param    pXMLTag    the tag
   */
  public void setFromXMLTag(XMLTag pXMLTag) {
    // The value is cleared first, so a tag marked null leaves the value null.
    setValue(null);
    if (!RDBXML.getBoolean(pXMLTag, "null")) {
      setContentFromXML(pXMLTag);
    }
    // This runs after the content is set, so the restored flag replaces the true that setValue may
    // have left.
    setChanged(RDBXML.getBoolean(pXMLTag, "changed"));
    setSelectedByDefault(RDBXML.getBoolean(pXMLTag, "selByDef"));
  }
  /**
   * Returns the value as a string for this Attribute.  This is called from
   * inside toXMLTag() and needs to be overridden for object that are not
   * String values.
   * <br>This is the default value for performing this operation.
   * @param    pTag    The XMLTag representation of this object.
   */
  protected void setXMLContent(XMLTag pTag) {
    if (getValue() != null) {
      pTag.addContent(getValue().toString());
    }
  }
  /**
   * Sets the content (value) of the object.  This is called from inside setFromXMLTag() and
   * needs to be overridden for any non-String content.
   * <br>This is the default value for performing this operation.
   * @param    pTag    The XMLTag representation of this object.
   */
  protected void setContentFromXML(XMLTag pTag) {
    // Content is unescaped before it is stored, and it still passes through makeSpecificValue.
    setValue(pTag.getUnescapedContent());
  }
  /**
   * This method takes in an attribute value in its generic form and converts
   *	into a specific form that the attribute expects.
   * <br>The default implementation of this method assumes
   *	that a generic SQLAttribute stores the value as a string.
   * @param     pValueGenericForm
   * @return    Object
   * @exception AttributeValueException
   */
  protected Object makeSpecificValue(Object pValueGenericForm) throws AttributeValueException {
    return pValueGenericForm.toString();
  }
  /**
   * This method changes the actual value held by this attribute.
   * @param     pValue
   * @exception AttributeValueException
   */
  protected void changeValue(Object pValue) throws AttributeValueException {
    // null skips makeSpecificValue, so overrides never receive null.
    if (pValue == null) {
      mValue = null;
    }
    else {
      mValue = makeSpecificValue(pValue);
    }
    setChanged(true);
  }
  /**
   * This method adds the value of this attribute to a prepared statement
   *	at the specified location index.
   * <br>The default implementation for this method uses
   *	the setString method of the prepared statement.
   * @param     pPreparedStatement
   * @param     pLocationIndex
   * @exception java.sql.SQLException
   */
  public void addToPreparedStatement(PreparedStatement pPreparedStatement, int pLocationIndex) throws java.sql.SQLException {
    Object attValue = getValue();
    // A null value is bound through setString with a null argument, not through setNull.
    pPreparedStatement.setString(pLocationIndex, ((attValue != null) ? attValue.toString() : null));
  }
}
