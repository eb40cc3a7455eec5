package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.xml.XMLTag;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Base for settings holding one value, converted from text by makeValueFromString and written as a
 * "Setting" tag with a name attribute and the value's toString() as content.
 */
public abstract class AbstractSingleValueSetting extends AbstractSetting
    implements IXMLImporter {

    // set up all the debugging utilities
    private static final Debug debug = Debug.getInstance();

    // ////////////////////////////////////////////////////////////////////
    // ////////////////
    // BEGIN CONSTRUCTORS
    // ////////////////////////////////////////////////////////////////////
    // ////////////////

    protected AbstractSingleValueSetting(String name) {
      super(name);
    }

    protected AbstractSingleValueSetting(String name, Object value) {
      super(name, value);
    }

    protected AbstractSingleValueSetting(String name, String valueString) {
      super(name);
      this.setValueFromString(valueString);
    }

    /**
     * The name comes from the tag, because importFromXML adopts it when none is set.
     */
    protected AbstractSingleValueSetting(XMLTag settingTag) {
      this.importFromXML(settingTag);
    }

    // ////////////////////////////////////////////////////////////////////
    // ////////////////
    // END CONSTRUCTORS
    // ////////////////////////////////////////////////////////////////////
    // ////////////////

    // ////////////////////////////////////////////////////////////////////
    // ////////////////
    // BEGIN XML SERIALIZATION METHODS
    // ////////////////////////////////////////////////////////////////////
    // ////////////////

    @Override
    public XMLTag toXMLTag() {
        XMLTag result = null;
        // An unset value yields a null tag, so no element is produced for it.
        if (this.getValue() != null) {
        	Hashtable<String, String> params = new Hashtable<String, String>();
          params.put("name", this.getName());
          String settingValue = this.getValue() != null ? this.getValue().toString()
              : null;

          result = new XMLTag("Setting", params, settingValue);
        }
        return result;
    }

    @Override
    public void importFromXML(String settingXML) {
        importFromXML(new ByteArrayInputStream(settingXML.getBytes()));
    }

    @Override
    public void importFromXML(InputStream in) {
        importFromXML(new XMLTag(in));
    }

    public void importFromXML(XMLTag settingTag) {
        settingTag.checkTagName("Setting");
        String attribName = settingTag.getAttribute("name");
        
        // Make sure the names match unless a name has not been set yet...
        if (!StringUtil.isSet(this.getName())) {
          this.setName(attribName);
        } else if (attribName == null || !this.getName().equals(attribName)) {
          // A missing name attribute on an already named setting counts as a mismatch.
          throw new InvalidSettingException("Mismatched tag names! Cannot replace " + "setting '"
              + this.getName() + "' with a setting named '" + attribName + "'.");
        }

        // Sub tags are taken as XML text; otherwise use the unescaped content...
        if (settingTag.getSubTags().size() > 0) {
          // Each child's toXML() is joined in order to form the value string; text beside the
          // children is not read.
          StringBuilder sbText = new StringBuilder();
          for (XMLTag curSubTag : settingTag.getSubTags()) {
            sbText.append(curSubTag.toXML());
          }
          this.setValueFromString(sbText.toString());
        } else {
          // Content is unescaped before conversion.
          this.setValueFromString(settingTag.getUnescapedContent());
        }
    }

    // ////////////////////////////////////////////////////////////////////
    // ////////////////
    // END XML SERIALIZATION METHODS
    // ////////////////////////////////////////////////////////////////////
    // ////////////////

    public void setValueFromString(String valueString) {
    	// Null clears the value without calling makeValueFromString, so subclasses never see a
    	// null string here.
    	if (null == valueString) {
 		   setValue(null);
    	} else {
   		   setValue(makeValueFromString(valueString));   		
    	}
    }

    // ////////////////////////////////////////////////////////////////////
    // ////////////////
    // BEGIN PROTECTED / ABSTRACT METHODS
    // ////////////////////////////////////////////////////////////////////
    // ////////////////

    /**
     * Subclasses must implement this method.  It should take the passed in String and convert it to
     * the appropriate value type (i.e. in BooleanSetting, from "T" or "true" to the Boolean for true).  
     * 
     * @param valueString
     */
    abstract protected Object makeValueFromString(String valueString);

 }
