package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.xml.IXMLSerializable;
import com.pelbetor.seattle.xml.XMLTag;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * The ObjectSetting class represents an XML setting whose value is a
 * single object of type IXMLSerializable.
 */
public class ObjectSetting extends AbstractSetting implements IXMLImporter {

	/**
	 * The <code>mClass</code> member stores the expected class of
	 * this setting's object.
	 */
	private Class mClass = null;

	/**
	 * Constructs an ObjectSetting with a name and expected class.
	 */
	public ObjectSetting(String settingName, Class c) {
		super(settingName);
		mClass = c;
	}

	/**
	 * Constructs an ObjectSetting with a name, an expected class, and a value.
	 */
	public ObjectSetting(String settingName, Class c, Object value) {
		super(settingName);
		mClass = c;
		setValue(value);
	}

	/**
	 * Inherits from AbstractSetting.setValue() and checks that the correct
	 * class of object is being stored.
	 */
	public void setValue(Object value) {
		if (value == null || mClass.isAssignableFrom(value.getClass())) {
			super.setValue(value);
		} else {
			throw new InvalidSettingException("Setting '" + getName() + "' requires " + "an object of class '" + mClass
					+ "' but was given an object of class '" + value.getClass().getName() + "'!");
		}
	}

	/**
	 * Returns a clone of this object.
	 */
	public ObjectSetting clone() {
		Object value = getValue();
		if (value != null && value instanceof IXMLSerializable) {
			value = ((IXMLSerializable) value).clone();
		}
		return new ObjectSetting(getName(), mClass, value);
	}

	/**
	 * Export this setting into an XMLTag sent back to a client.
	 */
	public XMLTag toXMLTag() {
		Object obj = null;
		Hashtable atts = new Hashtable();
		atts.put(SettingXML.NAME_ATT, getName());
		XMLTag xml = new XMLTag(SettingXML.SETTING, atts);
		if (getValue() != null) {
			xml.setAttribute(SettingXML.CLASS_ATT, getValue().getClass().getName());
			try {
				Class c = getValue().getClass();
				Method mthd = c.getMethod("getInstance");
			} catch (NoSuchMethodException mex) {
				IXMLSerializable obj2 = (IXMLSerializable) getValue();
				xml.addSubTag(new XMLTag(new ByteArrayInputStream(obj2.toXML().getBytes())));
			} catch (Exception e) {
				throw new ProgrammingException(e);
			}
		}
		return xml;
	}

	/**
	 * import our setting from an xml string.
	 */
	public void importFromXML(String xmlString) {
		importFromXML(new ByteArrayInputStream(xmlString.getBytes()));
	}

	/**
	 * import our setting from an stream.
	 */
	public void importFromXML(InputStream xml) {
		XMLTag tag = new XMLTag(xml);
		tag.checkTagName(SettingXML.SETTING);
		String name = tag.getRequiredAttribute(SettingXML.NAME_ATT);
		if (!getName().equals(name)) {
			throw new InvalidSettingException("Mismatched tag names! Cannot replace setting '" + getName()
					+ "' with a setting named '" + name + "'.");
		}
		if (tag.getSubTags().size() > 1) {
			throw new InvalidSettingException(tag.getSubTags().size() + " subtags found for setting '" + name
					+ "'! Expected one.");
		}
		String implClassName = tag.getAttribute(SettingXML.CLASS_ATT);
		Class implClass = null;
		if (StringUtil.isSet(implClassName)) {
			try {
				implClass = Class.forName(implClassName, false, ObjectSetting.class.getClassLoader());
				if (mClass != null && !mClass.isAssignableFrom(implClass)) {
					throw new InvalidSettingException("Setting '" + getName() + "' requires "
							+ "an object of class '" + mClass.getName() + "' but was given an object of class '"
							+ implClassName + "'!");
				}
				if (1 == tag.getSubTags().size()) {
					if (null == implClassName) {
						throw new InvalidSettingException("No '" + SettingXML.CLASS_ATT + "' attribute found!");
					} else if (mClass == null) { // no expected class yet, take it from the XML
						if (!IXMLSerializable.class.isAssignableFrom(implClass)) {
							throw new InvalidSettingException("Setting '" + getName() + "' requires "
									+ "an object of class '" + IXMLSerializable.class.getName()
									+ "' but was given an object of class '" + implClassName + "'!");
						}
						mClass = implClass;
					}
					Object value = createObject(implClassName, tag.getSubTags().get(0));
					setValue(value);
				} else {
					if (mClass == null) { // no expected class yet, take it from the XML
						mClass = implClass;
					}
					Object value = createObjectViaGetInstance(implClassName);
					setValue(value);
				}
			} catch (ClassNotFoundException cnfe) {
				throw new ProgrammingException(cnfe);
			}
		}
	}

	/**
	 * createObject() instantiates and returns an object, or null. If the class
	 * has a constructor that takes an XML stream, that constructor is used,
	 * otherwise, if it has a constructor that takes an XMLTag, that one is used,
	 * otherwise we look for a getInstance() method and use that if it exists.
	 */
	private Object createObject(String className, XMLTag xml) {
		Object obj = null;
		try {
			Class implClass = Class.forName(className);
			Constructor myConstructor = implClass.getConstructor(InputStream.class);
			ByteArrayInputStream stream = new ByteArrayInputStream(xml.toXML().getBytes());
			obj = myConstructor.newInstance(stream);
		} catch (ClassNotFoundException ce) {
			throw new ProgrammingException("Class '" + className + "' was not found.");
		} catch (NoSuchMethodException me) {
			// maybe this object can be made from an XMLTag instead
			try {
				obj = createObjectViaXMLTag(className, xml);
			} catch (Exception e) {
				try {
					Class.forName(className).getMethod("getInstance");
					obj = createObjectViaGetInstance(className);
				} catch (Exception e2) {
					throw new ProgrammingException("Class '" + className
							+ "' appears to be missing a constructor that takes an XML InputStream.", e);
				}
			}
		} catch (SecurityException se) {
			throw new ProgrammingException("Security exception thrown by class '" + className + "'", se);
		} catch (InstantiationException ie) {
			throw new ProgrammingException("Class '" + className + "' could not be instantiated!");
		} catch (ClassCastException cce) {
			throw new ProgrammingException("Class '" + className + "' does not implement IWorkflowProcess!");
		} catch (IllegalAccessException iae) {
			throw new ProgrammingException("Class '" + className + "' could not be accessed: " + iae.toString());
		} catch (IllegalArgumentException iae) {
			throw new ProgrammingException("Constructor failure for class '" + className + "': " + iae.toString());
		} catch (InvocationTargetException ite) {
			throw new ProgrammingException("Failure instantiating class '" + className + "': " + ite.toString());
		}
		return obj;
	}

	private Object createObjectViaXMLTag(String className, XMLTag xml) {
		Object obj = null;
		try {
			Class implClass = Class.forName(className);
			Constructor myConstructor = implClass.getConstructor(XMLTag.class);
			obj = (IXMLSerializable) myConstructor.newInstance(xml);
		} catch (ClassNotFoundException ce) {
			throw new ProgrammingException("Class '" + className + "' was not found.");
		} catch (NoSuchMethodException me) {
			throw new ProgrammingException("Class '" + className
					+ "' appears to be missing a constructor that takes an XML InputStream.", me);
		} catch (SecurityException se) {
			throw new ProgrammingException("Security exception thrown by class '" + className + "'", se);
		} catch (InstantiationException ie) {
			throw new ProgrammingException("Class '" + className + "' could not be instantiated!");
		} catch (ClassCastException cce) {
			throw new ProgrammingException("Class '" + className + "' does not implement IXMLSerializable!");
		} catch (IllegalAccessException iae) {
			throw new ProgrammingException("Class '" + className + "' could not be accessed: " + iae.toString());
		} catch (IllegalArgumentException iae) {
			throw new ProgrammingException("Constructor failure for class '" + className + "': " + iae.toString());
		} catch (InvocationTargetException ite) {
			throw new ProgrammingException("Failure instantiating class '" + className + "': " + ite.toString());
		}
		return obj;
	}

	private Object createObjectViaGetInstance(String className) {
		Object obj = null;
		try {
			Class implClass = Class.forName(className);
			Method myConstructor = implClass.getMethod("getInstance");
			obj = myConstructor.invoke(null);
		} catch (NoSuchMethodException nme) {
			// ok for it to fail
		} catch (Exception e) {
			throw new ProgrammingException("Failed to instantiate via getInstance().", e);
		}
		return obj;
	}

}
