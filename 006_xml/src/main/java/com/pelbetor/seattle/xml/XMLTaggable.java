package com.pelbetor.seattle.xml;

/** This interface is used to identify Seattle classes that can easily be
 *  converted to XML (using an XMLTag object).
 */
public interface XMLTaggable {

    /** Create an XMLTag for this object.
     *  @return The XMLTag representing this object's XML data.
     */
    XMLTag toXMLTag();

    /** For an object that have already been instantiated and wish to have
     * their contents updated from an XMLTag.
     */
    void update(XMLTag thisTag);
}
