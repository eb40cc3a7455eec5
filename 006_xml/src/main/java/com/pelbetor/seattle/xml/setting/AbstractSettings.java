/*
 * Holds settings keyed by name and converts them to and from XML whose root tag is Settings, with
 * an optional version attribute. Export nests each setting's own tag under the root in name order.
 * Every import path, whether from a string, a stream, an XMLTag or the SAX callbacks, ends in
 * importSettings. That method loads each Setting child into a clone of this instance and then
 * copies the clone's settings back through the override path. The SAX callbacks share the tag
 * stack and text buffer fields, and startDocument resets them.
 */
package com.pelbetor.seattle.xml.setting;

import com.pelbetor.seattle.exception.ExceptionUtil;
import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.CollectionUtil;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.xml.XMLTag;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractSettings extends DefaultHandler implements ISettings {

	// these are for parsing XML (SAX style).
	private StringBuffer mCurrentData = new StringBuffer();
	/**
	 * Root tag built by the SAX callbacks. It stays null until an element named Settings starts,
	 * and until then other elements and text are ignored.
	 */
	private XMLTag mSettingsTag;
	/**
	 * Open tags from the Settings root down to the element now being parsed; the top one receives
	 * text and new child tags.
	 */
	private Stack<XMLTag> mTagHierarchy = new Stack<XMLTag>();

	/**
	 * Keyed by each setting's own name, so adding a second setting with the same name replaces the
	 * first.
	 */
	private Map<String, ISetting> mSettings = new HashMap<String, ISetting>();
	/**
	 * Written as the root's version attribute on export; when null, the attribute is left out.
	 */
	private Float mVersion;

	public AbstractSettings() {
	}

	public AbstractSettings setVersion(Float version) {
		mVersion = version;
		return this;
	}

	public Float getVersion() {
		return mVersion;
	}

	public void add(ISetting setting) {
		mSettings.put(setting.getName(), setting);
	}

	/**
	 * If already contained, will replace the existing setting. If setting does not exist, this will throw an
	 * InvalidSettingException.
	 */
	public void update(ISetting setting) throws InvalidSettingException {
		// A name that is not already present is rejected, so update never grows the collection.
		if (null == getSetting(setting.getName())) {
			throw new InvalidSettingException(setting.getName());
		}
		add(setting);
	}

	@Override
	public Object getValue(String settingName) {
		// Null comes back both for an unknown name and for a known setting whose value is null;
		// containsName tells the two apart.
		Object value = null;
		if (this.containsName(settingName)) {
			value = this.getSetting(settingName).getValue();
		}
		return value;
	}

	@Override
	public ISetting getSetting(String settingName) {
		return mSettings.get(settingName);
	}

	@Override
	public boolean containsName(String name) {
		return mSettings.containsKey(name);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<String> getNames() {
		// A copy of the key set, so callers can change it without touching the stored settings.
		Set<String> contentSet = new HashSet<String>();
		contentSet.addAll(mSettings.keySet());
		return contentSet;
	}

	@Override
	public int size() {
		return mSettings.size();
	}

	@Override
	public AbstractSettings clone() {
		AbstractSettings clone;
		try {
			// Object.clone leaves the copy sharing this map, so the map is swapped for a new one
			// holding cloned settings, keeping the two instances' settings apart.
			clone = (AbstractSettings) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new ProgrammingException(e.toString());
		}
		clone.mSettings = new HashMap<String, ISetting>(this.mSettings.size());
		Iterator<String> i = mSettings.keySet().iterator();
		String name;
		while (i.hasNext()) {
			name = i.next();
			clone.mSettings.put(name, (ISetting) mSettings.get(name).clone());
		}
		return clone;
	}

	public void markAllValuesAsDefault() {
		for (Iterator<ISetting> settingIter = iterator(); settingIter.hasNext();) {
			ISetting setting = settingIter.next();
			setting.markValueAsDefault();
		}
	}

	@Override
	public String toXML() {
		return makeXMLTag().toXML();
	}

	@Override
	public void toXML(PrintWriter writer) {
		makeXMLTag().toXML(writer);
	}

	@Override
	public InputStream toXMLStream() {
		return new ByteArrayInputStream(toXML().getBytes());
	}

	public XMLTag toXMLTag() {
		return makeXMLTag();
	}

	@Override
	public void fromXML(String xml) {
		importSettingsAsXML(xml);

	}

	@Override
	public void fromXML(InputStream in) {
		importSettingsAsXML(in);
	}

	public void importSettingsAsXML(String settingsXML) throws InvalidSettingException, InvalidSettingValueException {
		InputStream in = new ByteArrayInputStream(settingsXML.getBytes());
		importSettingsAsXML(in);
	}

	public void importSettingsAsXML(String settingsXML, ImportMode mode) throws InvalidSettingException,
			InvalidSettingValueException {
		InputStream in = new ByteArrayInputStream(settingsXML.getBytes());
		importSettingsAsXML(in, mode);
	}

	public void importSettingsAsXML(InputStream settingsXMLStream) throws InvalidSettingException,
			InvalidSettingValueException {
		// Overloads without a mode use STRICT, so an unknown setting name in the XML throws.
		importSettingsAsXML(new XMLTag(settingsXMLStream), ImportMode.STRICT);
	}

	public void importSettingsAsXML(InputStream settingsXMLStream, ImportMode mode) throws InvalidSettingException,
			InvalidSettingValueException {
		importSettingsAsXML(new XMLTag(settingsXMLStream), mode);
	}

	public void importSettingsAsXML(XMLTag settingsTag) throws InvalidSettingException, InvalidSettingValueException {
		importSettingsAsXML(settingsTag, ImportMode.STRICT);
	}

	public void importSettingsAsXML(XMLTag settingsTag, ImportMode mode) throws InvalidSettingException,
			InvalidSettingValueException {
		// Only the root tag name is checked here; the children are handled by importSettings.
		if (!settingsTag.isTag("Settings")) {
			throw new InvalidSettingException("The root tag of the passed XML was '" + settingsTag.getTagName()
					+ "' and not '" + "Settings" + "' as expected!");
		}
		importSettings(settingsTag, mode);
	}

	public void overrideSettings(ISettings settingsToImport) {
		applySettings(settingsToImport, true);
	}

	/**
	 * Will import all settings that do not already have values set.
	 */
	public void overrideUnsetSettings(ISettings settingsToImport) {
		// Unset means a current value of null. For example, with a=1 and b=null, importing a=5 and
		// b=7 leaves a=1 and sets b=7.
		applySettings(settingsToImport, false);
	}

	public void overrideSettingsWithValidation(ISettings settingsToImport) throws InvalidSettingException,
			InvalidSettingValueException {
		// Every name is checked before any value is copied, so one unknown name throws and no
		// setting changes.
		validateSettingsToImport(settingsToImport);
		overrideSettings(settingsToImport);
	}

	/**
	 * @param settings
	 *            If a setting is set but not contained by this instance, that setting is ignored.
	 */
	public void importSettings(ISettings settings) {
		overrideSettings(settings);
	}

	public void importSettingsWithValidation(ISettings settings) throws InvalidSettingException,
			InvalidSettingValueException {
		overrideSettingsWithValidation(settings);
	}

	// BEGIN SAX Event Implementation (for parsing settings)
	@Override
	public void startDocument() {
		mTagHierarchy.clear();
		mSettingsTag = null;
	}

	@Override
	public void endDocument() {
		if (mSettingsTag != null) {
			// When no Settings element was seen, nothing is imported.
			importSettings(mSettingsTag, ImportMode.STRICT);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qname, Attributes atts) {
		// Inside the Settings element, each start tag becomes a child of the tag on top of the
		// stack and is then pushed itself.
		if (mSettingsTag != null && mTagHierarchy.size() > 0) {
			mCurrentData.setLength(0);
			XMLTag newTag = new XMLTag(localName);

			// Add all attributes to the tag...
			for (int i = 0; i < atts.getLength(); i++) {
				newTag.setAttribute(atts.getQName(i), atts.getValue(i));
			}

			// Make this the current tag (use a stack to handle embedded tags)...
			if (mTagHierarchy.size() > 0) {
				mTagHierarchy.peek().addSubTag(newTag);
			}
			mTagHierarchy.push(newTag);
		} else if (localName.equalsIgnoreCase("Settings")) {
			mSettingsTag = new XMLTag("Settings");
			for (int i = 0; i < atts.getLength(); i++) {
				mSettingsTag.setAttribute(atts.getQName(i), atts.getValue(i));
			}
			mTagHierarchy.push(mSettingsTag);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qname) throws SAXException {
		if (mSettingsTag != null && mTagHierarchy.size() > 0) {
			XMLTag curTag;
			try {
				// Add the collected content to the completed tag and toss it.
				String tagContent = mCurrentData.toString().trim();
				if (tagContent.length() > 0) {
					curTag = mTagHierarchy.peek();
					curTag.addContent(tagContent);
				}
				// Popping the root empties the stack, which stops further text and child
				// collection.
				mTagHierarchy.pop();
				mCurrentData.setLength(0);
			} catch (Exception e) {
				// Just chain it up...
				throw new SAXException(ExceptionUtil.getStackTrace(e));
			}
		}
	}

	@Override
	public void characters(char buf[], int offset, int len) {
		if (mSettingsTag != null && mTagHierarchy.size() > 0) {
			mCurrentData.append(buf, offset, len);
		}
	}

	// END SAX Event Implementation (for parsing settings)

	protected ISetting remove(ISetting setting) {
		// Removes by the setting's name and returns the removed setting, or null.
		return mSettings.remove(setting.getName());
	}

	/**
	 * Sorted by name.
	 */
	@SuppressWarnings("unchecked")
	protected Iterator<ISetting> iterator() {
		// Names are sorted in natural String order, so "Beta" comes before "alpha". The iterator
		// walks this snapshot, so later changes to the map are not seen.
		List<String> names = new ArrayList<String>(this.getNames());
		Collections.sort(names);
		List<ISetting> settings = new Vector<ISetting>();
		for (String name : names) {
			settings.add(mSettings.get(name));
		}
		return settings.iterator();
	}

	// ******************************
	// Private Helper Methods
	// ******************************
	private void validateSettingsToImport(ISettings settingsToImport) throws InvalidSettingException {
		if (settingsToImport != null) {
			// Make sure we have settings defined for all of the names to import....
			for (String settingName : settingsToImport.getNames()) {
				if (!this.containsName(settingName)) {
					throw new InvalidSettingException(settingName);
				}
			}
		}
	}

	/**
	 * @param settings
	 * @param forceOverride
	 *            If false, only set a setting's value if there is not already a value set.
	 */
	private void applySettings(ISettings settings, boolean forceOverride) {
		ISetting settingToImport;
		if (settings != null) {
			for (String settingName : settings.getNames()) {
				if (this.containsName(settingName)) {
					settingToImport = settings.getSetting(settingName);
					// With forceOverride false, only settings whose current value is null are
					// replaced.
					if (forceOverride || null == this.getSetting(settingName).getValue()) {
						// The incoming setting is cloned so the two collections do not share a
						// setting object.
						this.update((ISetting) settingToImport.clone());
					}
				}
			}
		}
	}

	/**
	 * Append all ISetting instances to a {@link XMLTag}
	 * 
	 * @return {@link XMLTag}
	 */
	private XMLTag makeXMLTag() {
		XMLTag rootTag = new XMLTag("Settings");
		if (mVersion != null) {
			rootTag.setAttribute("version", mVersion + "");
		}
		ISetting setting;
		for (Iterator<ISetting> settingIter = iterator(); settingIter.hasNext();) {
			setting = settingIter.next();
			rootTag.addSubTag(setting.toXMLTag());
		}
		return rootTag;
	}

	private void importSettings(XMLTag settingsTag, ImportMode mode) {
		// Values load into a clone and are copied back only after every child tag has imported, so
		// an exception part way through leaves this instance's settings as they were.
		AbstractSettings importableSettings = this.clone();

		// Version...
		if (settingsTag.hasAttribute("version")) {
			// The version is set on this instance itself; Float.parseFloat throws
			// NumberFormatException for non-numeric text.
			mVersion = Float.parseFloat(settingsTag.getAttribute("version"));
		}

		List<XMLTag> allSettingsTags = settingsTag.getSubTags();
		if (CollectionUtil.isSet(allSettingsTags)) {
			for (XMLTag curSettingTag : allSettingsTags) {
				try {
					String settingName = curSettingTag.getAttribute("name");
					if (!importableSettings.containsName(settingName)) {
						throw new UnknownSettingException(StringUtil.singleQuote(settingName)
								+ " is not a recognized setting!");
					} else {
						if (importableSettings.getSetting(settingName) instanceof IXMLImporter) {
							IXMLImporter importableSetting = (IXMLImporter) importableSettings.getSetting(settingName);
							try {
								// IXMLImporter declares only the String and InputStream forms, so
								// a public importFromXML(XMLTag) is found by reflection. Any
								// failure, whether a missing method or an exception thrown inside
								// it, falls back to re-serializing the tag and calling the String
								// form.
								importableSetting.getClass().getMethod("importFromXML", XMLTag.class).invoke(
										importableSetting, curSettingTag);
							} catch (Exception e) {
								// Fall back to the String-based importer it implements.
								try {
									importableSetting.importFromXML(curSettingTag.toXML());
								} catch (Exception e2) {
									// Throw a better error message than we got from XMLTag...
									throw new InvalidSettingException("Problem importing setting "
											+ StringUtil.singleQuote(settingName) + " from XML:\n"
											+ curSettingTag.toXML(), e2);
								}
							}
						} else {
							throw new InvalidSettingException("'" + settingName + "'s setting type "
									+ "does not implement IXMLImporter.");
						}
					}
				} catch (UnknownSettingException e) {
					// In IGNORE_UNKNOWN_SETTINGS mode, an unknown name is skipped and the loop
					// goes on.
					if (mode == ImportMode.STRICT) {
						throw e;
					}
				}
			}

			// Copies every setting of the clone back with forced override.
			importSettings(importableSettings);
		}
	}

}
