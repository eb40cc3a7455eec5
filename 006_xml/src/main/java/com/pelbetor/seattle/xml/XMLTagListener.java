package com.pelbetor.seattle.xml;

public interface XMLTagListener {

	/** Called at the start of a document.
	*/
	public void startDocument();

    public void handleTag(XMLTag curTag);

	/**
	 * Called at the end of a document, as the counterpart of startDocument.
	 */
	public void endDocument();
}
