package com.pelbetor.seattle.xml;

import com.pelbetor.seattle.util.Debug;

import java.util.StringTokenizer;

/**
 * Encapsulates an XML element name, given the prefix,
 * URI, and qualified name.
 * 
 */
public class QName {

	private String mLocalName = "";
	private String mPrefixName = "";
	private String mQName = "";
	private String mURI = "";
	private IXMLNamespace mNamespace;
	
	private static Debug debug = Debug.getInstance();
	
	public QName(IXMLNamespace ins) {
		mNamespace = ins;
	}
	
	public QName(IXMLNamespace ins,
			     String name) {
		mNamespace = ins;
		setQName(name);
	}
	
	/**
	 * Accept an RDF element name to be parsed and/or stored.
	 * 
	 * @param name RDF element name.
	 */
	public void setQName(String name) {
		// reset clears the old prefix, local name and URI, so a reused QName keeps nothing from
		// its last name.
		reset();
		mQName = name;
		if(mQName.indexOf(':') != -1) {
			// Only the first two colon-separated parts are used: "a:b:c" gives prefix "a" and
			// local name "b". A name ending in its colon makes nextToken throw.
			StringTokenizer st = new StringTokenizer(mQName, ":");
			mPrefixName = st.nextToken();
			if(!mPrefixName.equals("xmlns") || mNamespace.getNamespacePrefixes())
			{
				mLocalName = st.nextToken();
			}
			if(mPrefixName.equals("xml")) {
				// The xml prefix is bound by the XML namespaces standard and is not looked up.
				mURI = "http://www.w3.org/XML/1998/namespace";
			}
			else {
				mURI = mNamespace.getURIFromPrefix(mPrefixName);
			}
		}
		else {
			mPrefixName = "";
			if(!mQName.equals("xmlns") || mNamespace.getNamespacePrefixes()) {
				mLocalName = mQName;
			}
		}
	}
	
	/**
	 * Get the qualified element name (e.g. rdf:RDF).
	 * 
	 * @return the qualified element name if it has been set.
	 */
	public String getQName() {
		return mQName;
	}
	
	public String getPrefixName() {
		return mPrefixName;
	}
	
	/**
	 * Get the local element name (e.g. RDF).
	 */
	public String getLocalName() {
		return mLocalName;
	}
	
	/**
	 * Get the RDF namespace URI for the Qname.
	 * 
	 * @return the RDF namespace URI for the Qname if it has been set.
	 */
	public String getURI() {
		return mURI;
	}
	
	/**
	 * Reset the name-related member variables.
	 */
	private void reset() {
		mLocalName = "";
		mPrefixName= "";
		mURI = "";
	}
}
