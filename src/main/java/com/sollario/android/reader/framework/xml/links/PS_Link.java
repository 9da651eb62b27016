package com.sollario.android.reader.framework.xml.links;

/**
 * One link or video overlay on a page, read by PS_XmlParser.parseLinksResponse. x, y, w and h are
 * percentages of the page with y measured from the top; colours are hex RGB strings without '#'.
 */
public class PS_Link {

	public String url;
	public double x, y, w, h;
	public boolean isRect;
	/**
	 * Defaults are black fill and border with tran 0.5; a value the parser sets replaces them.
	 */
	public String color = "000000";
	public String borderColor = "000000";
	public boolean showBorder;
	public double tran = 0.5;
	public boolean isVideo;
	public boolean isYoutube;
	public boolean isVimeo;

}
