package com.pelbetor.seattle.rdb.sqlattribute;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.rdb.RDBTable;
import com.pelbetor.seattle.rdb.RDBTableName;
import com.pelbetor.seattle.rdb.sqlcolumn.SQLColumnDataException;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.attribute.AttributeList;
import com.pelbetor.seattle.xml.XMLTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents set of attributes consisting of values for
 *	relational database rows.  An example of this is 1 DNA sequence row of data
 *	out of the DNA_SEQUENCE_TABLE.
 * It contains methods for dealing with
 *	getting certain attributes.
 */
public class SQLAttributeList extends AttributeList<ISQLAttribute> {
  private final static String NL = System.getProperty("line.separator");
  private final static String PERIOD = ".";
  private RDBTable mTable;

/**
 * Constructor that takes in a collection.
 * @param     pRDBTable
 * @param     pSQLAttributesCollection
 */
public SQLAttributeList(RDBTable pRDBTable, Collection<ISQLAttribute> pSQLAttributesCollection) {
  super();
  mTable = pRDBTable;
  // Each element goes through add so that it picks up this list's table.
  if (CollectionUtil.isSet(pSQLAttributesCollection)) {
    ISQLAttribute sqlAttribute;
    for (Iterator iterator = pSQLAttributesCollection.iterator(); iterator.hasNext(); ) {
      sqlAttribute = (ISQLAttribute)iterator.next();
      add(sqlAttribute);
    }
  }
}
/**
 * Constructor that takes in a collection.
 * @param     pSQLAttributesCollection
 */
public SQLAttributeList(Collection<ISQLAttribute> pSQLAttributesCollection) {
  this(null, pSQLAttributesCollection);
}
/**
 * Constructor that takes in a table.
 * @param     pRDBTable
 */
public SQLAttributeList(RDBTable pRDBTable) {
  super();
  mTable = pRDBTable;
}
/**
 * Constructor that uses no arguments.
 */
public SQLAttributeList() {
  super();
}
/**
 * Adds an attribute to the collection.
 * @param     pISQLAttribute
 */
public boolean add(ISQLAttribute pISQLAttribute) {
  // The attribute itself is changed, so an attribute added to several lists that have tables ends
  // up pointing at the table of the last one. Without a table, the attribute keeps whatever table
  // it already had.
  if (mTable != null) {
    pISQLAttribute.setTable(mTable);
  }
  return super.add(pISQLAttribute);
}
/**
 * Removes the attribute from the collection.
 * @param     pISQLAttribute
 */
public ISQLAttribute remove(ISQLAttribute pISQLAttribute) {
  // Removal is by name, so any stored attribute with the same name is removed, not only this
  // instance.
  return (ISQLAttribute)super.remove(pISQLAttribute.getName());
}
/**
 * This method returns a list of attributes that are marked
 *	as selected by default.
 * @return    SQLAttributeList
 */
public SQLAttributeList getSelectedByDefault() {
  // The result has no table, so adding to it leaves each attribute's table alone. The attributes
  // are shared with this list, not copied.
  SQLAttributeList sqlAttributeList = new SQLAttributeList();
  ISQLAttribute sqlAttribute;
  for (Iterator iterator = iterator(); iterator.hasNext(); ) {
    sqlAttribute = (ISQLAttribute)iterator.next();
    if (sqlAttribute.getSelectedByDefault()) {
      sqlAttributeList.add(sqlAttribute);
    }
  }
  return sqlAttributeList;
}
  /**
   * Retrieves the object by name.
   * <br>This method is just a wrapper for getSQLAttribute().
   * @param  pAttributeName the key
   * @return The object mapped to the passed key.  Returns null if there is no corresponding value
   */
  public ISQLAttribute get(String pAttributeName) {
    return getSQLAttribute(pAttributeName);
  }/**
 * Retrieves the ISQLAttribute that corresponds to pName passed in as an argument.
 * @param     pName
 * @return    ISQLAttribute
 */
public ISQLAttribute getSQLAttribute(String pName) {
  // Lookup order is exact name, then upper case, then lower case, then a full case-insensitive
  // scan. A null or empty name skips the map lookups and goes straight to the scan.
  if (StringUtil.isSet(pName)) {
    ISQLAttribute sqlAttribute = super.get(pName);
    if (sqlAttribute != null) {
      return sqlAttribute;
    }
    else {
        sqlAttribute = super.get(pName.toUpperCase());
        if (sqlAttribute != null) {
          return sqlAttribute;
        }
        else {
          sqlAttribute = super.get(pName.toLowerCase());
          if (sqlAttribute != null) {
            return sqlAttribute;
          }
        }
    }
  }
     // If we didn't find anything based on a "pure" string comparison, lets match
      // on a case insensitive comparison.  We can do this simply by looping through
      // the list of stored parms
  return matchByCaseInsensitiveName(pName);
}
/**
 * This method returns a String of a list of comma separated names for
 *	all of the attributes contained in this object.
 * @param     pRDBTableName
 * @return    String
 */
public String getCommaSeparatedNames(RDBTableName pRDBTableName) {
  return getCommaSeparatedNames(pRDBTableName.getName());
}
/**
 * This method returns a String of a list of comma separated names for
 *	all of the attributes contained in this object.
 * @param     pTablePrefix
 * @return    String
 */
public String getCommaSeparatedNames(String pTablePrefix) {
  // A missing trailing period is added, e.g. prefix "SEQ" and name "ID" give "SEQ.ID". A null
  // prefix throws here.
  if (!pTablePrefix.endsWith(PERIOD)) {
    pTablePrefix += PERIOD;
  }
  List listWithPrefix = new ArrayList();
  Collection keys = getAllNames();
  String key;
  for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
    key = (String)iterator.next();
    listWithPrefix.add(pTablePrefix + key);
  }
  // Sorting happens after prefixing. For example, names B and A with prefix "T" give "T.A, T.B".
  Collections.sort(listWithPrefix);
  return StringUtil.generateSeparatedList(listWithPrefix, ", ");
}
/**
 * This method returns the XML tag name that this list
 * uses to represent itself.
 * @return    String
 */
public static String getXMLTag() {
  return "SQLAttrList";
}
/**
 * This method will return true if the passed String
 * is the name that the XMLTag has used to represent the sub tags
 * of this object.
 * @param    pTagName    The xml string to check
 * @return   boolean     whether or not the object is the correct XML
 */
public static boolean isMyTag(String pTagName) {
  return getXMLTag().equals(pTagName);
}
/**
 * This method takes in an XMLTag and fills this object
 *	with the attribute values contained in the XMLTag.
 * @param     pXMLTag
 * @exception SQLColumnDataException
 */
public void fillFromXMLTag(XMLTag pXMLTag) throws SQLColumnDataException {
  List subTags = pXMLTag.getSubTags();
  XMLTag xmlTag;
  for (Iterator iterator = subTags.iterator(); iterator.hasNext(); ) {
    xmlTag = (XMLTag)iterator.next();
    // Only SQLAttr sub-tags are accepted; any other tag aborts the fill part way through.
    if (!xmlTag.getTagName().equals("SQLAttr")) {
      throw(new ProgrammingException(
              "SQLAttrList had an unexpected sub-tag value of " +
              StringUtil.singleQuote(xmlTag.getTagName()) +
              " - was " + "expecting " +
              StringUtil.singleQuote("SQLAttr")));
    }
    String attrName = xmlTag.getAttribute("name");
    if (attrName == null) {
      throw(new ProgrammingException(
              "SQLAttribute didn't specify a " + StringUtil.singleQuote("name") +
              " attribute, which is required.  Here's " +
              "the XML: " + NL + xmlTag.toXML()));
    }
    try {
      // get matches case-insensitively, so tag names need not match the stored case. Attributes
      // with no tag are left as they are.
      ISQLAttribute dataObject = get(attrName);

      if (dataObject == null) {
        throw(new ProgrammingException(
              "No SQLAttribute exists for name " + StringUtil.singleQuote(attrName) + "Here's the XML: " + NL + xmlTag.toXML()));
      }

      dataObject.setFromXMLTag(xmlTag);
    }
    catch (Exception e) {
      // Any failure in the lookup or in setFromXMLTag is reported with the attribute name, and the
      // cause is kept.
      throw(new SQLColumnDataException(
                "Problem with attribute " + StringUtil.singleQuote(attrName),
                e));
    }
  }
}
/**
 * This method returns this SQLAttributeList object represented
 *	as an instance of an XMLTag object.
 * @return    XMLTag
 */
public XMLTag toXMLTag() {
  XMLTag xmlTag = new XMLTag(getXMLTag());
  ISQLAttribute attr;
  for (Iterator iter = getAll().iterator(); iter.hasNext(); ) {
    attr = (ISQLAttribute)iter.next();
    xmlTag.addSubTag(attr.toXMLTag());
  }
  return xmlTag;
}
/**
 * Overrides Object's base implementation.
 * @return    String
 */
public String toString() {
  StringBuilder s = new StringBuilder();
  String name;
  List allNames = new ArrayList();
  allNames.addAll(getAllNames());
  Collections.sort(allNames);
  for (Iterator iter = allNames.iterator(); iter.hasNext(); ) {
    name = (String)iter.next();
    // The names come from this list, so get finds each one.
    Object value = get(name).getValue();
    String valueString = "null";
    if (value != null) {
      valueString = value.toString();
    }
    s.append(name + ": " + valueString + NL);
  }
  return s.toString();
}
/**
 * This method returns a compact string representing the SQLAttributeList.
 * @return    String
 */
public String toCompactString() {
  // Produces, for example, "(A=1; B=null)" with names sorted.
  StringBuffer compactString = new StringBuffer("(");
  String name;
  List allNames = new ArrayList();
  allNames.addAll(getAllNames());
  Collections.sort(allNames);
  for (Iterator iterator = allNames.iterator(); iterator.hasNext(); ) {
    name = (String)iterator.next();
    Object value = get(name).getValue();
    String valueString = "null";
    if (value != null) {
      valueString = value.toString();
    }

    // A length above 1 means an entry already follows the opening parenthesis.
    if (compactString.length() > 1) {
      compactString.append("; ");
    }
    compactString.append(name + "=" + valueString);
  }
  compactString.append(")");
  return compactString.toString();
}
/**
 * This method will return an ISQLAttribute object based on a case insensitive compare
 * of the passed parameter and all available ISQLAttribute objects.
 *
 * @param	pName	String	The parameter name to match
 * @return  ISQLAttribute  the object to return
 */
private ISQLAttribute matchByCaseInsensitiveName(String pName) {
  ISQLAttribute wp;
  for (Iterator it = getAll().iterator(); it.hasNext(); ) {
    wp = (ISQLAttribute)it.next();
    // The first attribute in iteration order whose name matches wins. A null name matches nothing,
    // so the result is null.
    if (wp.getName().equalsIgnoreCase(pName))
      return wp;
  }
  return null;
}
}
