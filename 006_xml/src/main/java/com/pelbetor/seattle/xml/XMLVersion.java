package com.pelbetor.seattle.xml;

/**
 * This is the enumeration of the versions of XML that we support.
 *
 */
public enum XMLVersion
{
    /**
     * The version 1.0 of XML.
     */
    XML1_0("1.0"),
    /**
     * The version 1.1 of XML.
     */
    XML1_1("1.1");

    private String mVersionString;

    /**
     * The constructor.
     *
     * @param param The string representation of this XML version.
     */
    XMLVersion(String param)
    {
        mVersionString = param;
    }

    /**
     * This returns the string representation of this enumeration.
     *
     * @return The string representation of this enumeration.
     */
    public String getVersionString()
    {
        return mVersionString;
    }

}
