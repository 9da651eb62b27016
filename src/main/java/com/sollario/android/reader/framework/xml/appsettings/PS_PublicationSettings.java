package com.sollario.android.reader.framework.xml.appsettings;

/**
 * Settings of one publication of the app, read from the app settings file. Values stay the raw
 * strings from the file ("yes"/"no" for flags).
 */
public class PS_PublicationSettings {

	public String GUID;
	/**
	 * Stays "no" when a publication element has no psintegration attribute; GUID stays null.
	 */
	public String psintegration = "no";
	
}
