/*
 * Holds one edition read from an editions feed, with later same-date editions kept under it as
 * supplements and an optional list of its pages.
 */
package com.sollario.android.reader.framework.xml.editions;

import java.util.ArrayList;

public class PS_Edition {
	
	public String pages;
	public String lastmodified;
	public String editionguid;
	public String pubguid;
	public ArrayList<PS_Edition> supplements;
	public String name;
	public String date;
	public String url;
	public String pubName;
	public ArrayList<PS_Page> pagesList;
	
	/**
	 * Joins the scalar fields with ", "; pubName, supplements and pagesList are left out, and
	 * unset fields print as "null".
	 */
	public String toString(){
		return pages + ", "+ lastmodified+ ", "+editionguid+ ", "+pubguid+ ", "+name+ ", "+date+", "+url;
	}

}
