package com.sollario.android.reader.framework.xml.editions;

import com.sollario.android.reader.framework.xml.appsettings.PS_PublicationSettings;

import java.util.ArrayList;

/**
 * One publication as parsed from its editions feed by PS_PublicationHandler. previewPages and on
 * are the raw attribute strings of the "editions" element (null when absent).
 */
public class PS_Publication {

	public String guid;
	public ArrayList<PS_Edition> editions;
	public PS_PublicationSettings settings;
	/**
	 * Not parsed here, so a missing attribute stays null rather than becoming 0 or false.
	 */
	public String previewPages;
	public String on;

}
