/*
 * Holds the tag and attribute names for the XML form of SQL attributes, rows and data sources,
 * plus two helpers that read and write a boolean attribute as text; setBoolean writes true or
 * false, which getBoolean parses back, so the pair round-trips.
 */
package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.xml.XMLTag;

public class RDBXML
{
/*------------------------------------------------------------
 * public constants
 *------------------------------------------------------------*/
    public static final String SQL_ATTRIBUTE_LIST = "SQLAttrList";
    public static final String SQL_ATTRIBUTE = "SQLAttr";

    public static final String NAME_ATT = "name";
    public static final String IS_CHANGED_ATT = "changed";
    public static final String IS_NULL_ATT = "null";
    public static final String SELECTED_BY_DEFAULT_ATT = "selByDef";
    public static final String RDB_ROW_TAG = "RDBRow";
    public static final String CLASS_ATT = "class";

    public static final String CHILDREN_TAG ="Children";
    
    public static final String RDB_DATA_SOURCE_TAG = "RDBDataSource";
    public static final String VENDOR_ATT = "vendor";
    public static final String CONNECT_STRING_ATT = "connectString";
    public static final String SCHEMA_ATT = "schema";
    public static final String KTTK_KEY_ATT = "kttkKey";
    
    public static boolean getBoolean( XMLTag tag , String attName )
    {
        // An attribute that is missing or not set reads as false.
        boolean theVal = false;

        String rawValue = tag.getAttribute(attName);

        if( StringUtil.isSet(rawValue) )
        {
            // parseBoolean ignores case and returns false for anything but true, so TRUE gives
            // true while yes or 1 give false.
            theVal = Boolean.parseBoolean( rawValue );
        }

        return theVal;
    }
    
    public static void setBoolean( XMLTag tag , boolean val , String attName )
    {
        tag.setAttribute( attName , (new Boolean( val )).toString() );
    }
}
