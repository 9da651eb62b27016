/*
 * Builds one PS_Publication from a SAX parse of an editions document. The "editions" start tag
 * creates the publication and its edition list, so it must come before any "edition" end tag; each
 * "edition" start tag fills a fresh PS_Edition from its attributes, and its end tag files it. With
 * supplement detection on, an edition whose date matches an earlier top-level one goes into that
 * edition's supplements instead of the main list. The result is read through getEditionList after
 * parsing.
 */
package com.sollario.android.reader.framework.xml.editions;

import com.sollario.android.reader.framework.xml.appsettings.PS_PublicationSettings;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PS_PublicationHandler extends DefaultHandler{
	
	private ArrayList<PS_Edition> editions;
	private PS_Publication publication;
	private String guid;
	private PS_Edition edition;
	private PS_PublicationSettings settings;
	private boolean detectSupplements = false;
	
	public PS_PublicationHandler(PS_PublicationSettings publicationSettings, boolean detectSupplements){
		this.guid = publicationSettings.GUID;
		this.settings = publicationSettings;
		this.detectSupplements = detectSupplements;
	}
	
	/**
	 * This form leaves settings null, so the publication built from it keeps whatever settings
	 * value PS_Publication starts with.
	 */
	public PS_PublicationHandler(String guid, boolean detectSupplements){
		this.guid = guid;
		this.detectSupplements = detectSupplements;
	}
	
	public void startElement(String uri, String localName,
	        String qName, Attributes atts)
	        throws SAXException {
		
		// Elements are matched on localName, so names are only recognised when the parser reports
		// local names.
		if(localName.equals("editions")){
			publication = new PS_Publication();
			publication.guid = this.guid;
			if (settings != null) {
				publication.settings = settings;
			}
			
        	editions = new ArrayList<PS_Edition>();
        	
        	publication.editions = editions;
        	
        	publication.previewPages = atts.getValue("previewPages");
        	publication.on = atts.getValue("on");

        }else if(localName.equals("edition")){
        	edition = new PS_Edition();
        	edition.pages = atts.getValue("pages");
        	edition.lastmodified = atts.getValue("lastmodified");
        	edition.editionguid = atts.getValue("editionguid");
        	edition.pubguid = this.guid;
        	edition.name = atts.getValue("name");
        	edition.date = atts.getValue("date");
        	edition.url = atts.getValue("url");
        	edition.pubName = atts.getValue("publication");
        	// Each edition gets its own empty supplements list so a later same-date edition can be
        	// attached to it.
        	edition.supplements = new ArrayList<PS_Edition>();
		}
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(localName.equals("edition")){
			
			if(detectSupplements){
				// an edition sharing the date of an earlier one is treated as its supplement
				PS_Edition ed = containsEdition(edition.date);
				if(ed != null){
					ed.supplements.add(edition);
				}else{
					editions.add(edition);
				}
			}else{
				editions.add(edition);
			}
        }
	}

	/**
	 * Returns null until an "editions" start tag has been parsed.
	 */
	public PS_Publication getEditionList() {
		return publication;
	}
	
	/**
	 * Dates are compared as exact strings, and the first match in list order wins.
	 */
	private PS_Edition containsEdition(String date){
		for(PS_Edition ed: editions){
			if(ed.date.equals(date)){
				return ed;
			}
		}
		return null;
	}

}
