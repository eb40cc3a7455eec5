package com.pelbetor.seattle.xml.setting;

import java.io.InputStream;

/**
 * Loads a setting from its XML. AbstractSettings rejects any setting that lacks this while
 * importing XML.
 */
public interface IXMLImporter {

    /**
     * Take the passed in XML String and import the settings from it into this instance.
     * 
     * @param settingXML
     */
    void importFromXML(String settingXML);
    
    /**
     * Take the passed in Inputstream and import the settings from it into this instance.
     * 
     * @param in
     */
    void importFromXML(InputStream in);

}
