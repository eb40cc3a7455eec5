package com.pelbetor.seattle.xml.setting;

/**
 * This enum is used to control importing of settings.
 *
 */
public enum ImportMode {
  
  /**
   * <ul>In this mode, the following will throw an Exception
   *  <li> unknown settings in the XML
   * </ul>
   */
  STRICT,
  
  /**
   * <ul>In this mode, the following will be ignored
   *  <li> unknown settings in the XML
   * </ul>
   */
  IGNORE_UNKNOWN_SETTINGS
}
