/*
 * Unchecked exception for a value that cannot be used for a setting; the two-string constructor
 * puts both into the message.
 */
package com.pelbetor.seattle.xml.setting;

public class InvalidSettingValueException extends RuntimeException {

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // BEGIN CONSTRUCTORS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////

  public InvalidSettingValueException(String msg) {
    super(msg);
  }

  public InvalidSettingValueException(String setting, String value) {
    // For setting flag and value yes, the message reads Setting: 'flag', Value: 'yes'.
    super("Setting: " + "'" + setting + "'" + ", Value: " + "'" + value + "'");
  }

  public InvalidSettingValueException(Throwable e) {
    super(e);
  }

  public InvalidSettingValueException(String msg, Throwable e) {
    super(msg, e);
  }

  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  // END CONSTRUCTORS
  // ////////////////////////////////////////////////////////////////////
  // ////////////////
  
}
