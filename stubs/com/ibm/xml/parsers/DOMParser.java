/*
 * Stands in for IBM's XML4J parser com.ibm.xml.parsers.DOMParser, which no registry serves.
 * Only the members that BocompaySetting calls; Xerces' DOMParser does the parsing.
 */
package com.ibm.xml.parsers;

import org.w3c.dom.Document;

public class DOMParser
{
	private org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();

	public void parse(String systemId) throws Exception
	{
		parser.parse(systemId);
	}

	public Document getDocument()
	{
		return parser.getDocument();
	}
}
