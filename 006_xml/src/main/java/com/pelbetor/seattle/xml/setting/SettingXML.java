package com.pelbetor.seattle.xml.setting;

/**
 * A class containing XML tags and parameter names, used by setting classes when
 * converting objects with these setting values to and from XML.  This functionality
 * is typically provided through implementation of the <code>IXMLSerializable</code>
 * interface.
 *
 * @see com.pelbetor.seattle.xml.IXMLSerializable
 */
public class SettingXML {

	/**
	 * The collection of settings string - Value = "Settings"
	 */
	public static final String SETTINGS = "Settings";

	/**
	 * The tiny setting setting string - Value = "Setting"
	 */
	public static final String SETTING = "Setting";

	/**
	 * The name setting string - Value = "name"
	 */
	public static final String NAME_ATT = "name";

	/**
	 * The name class string - Value = "class"
	 */
	public static final String CLASS_ATT = "class";

	/**
	 * The version string - Value = "version"
	 */
	public static final String VERSION_ATT = "version";

	/**
	 * The name for setting a value in list - Value = "SettingValue"
	 */
	public static final String SETTING_VALUE = "SettingValue";


}
