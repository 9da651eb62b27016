package com.sollario.android.reader.framework.xml.atex;

import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads one page feed of Atex objects, e.g.
 * <pre>&lt;objects&gt;&lt;object type="OLINK" source="https://media.atex.example/img" file="ab12" fileExt="png"
 * xpos="10" ypos="20" width="30" height="10" url="https://www.publisher.example/"/&gt;&lt;/objects&gt;</pre>
 * Every object is stamped with the edition and publication the handler was made for.
 */
public class PS_AtexHandler {

	private String eid, eName, pid, pubName;

	public PS_AtexHandler(String eid, String eName, String pid, String pubName) {
		this.eid = eid;
		this.eName = eName;
		this.pid = pid;
		this.pubName = pubName;
	}

	public List<AtexObject> parse(String xml) throws UnsupportedEncodingException, XmlPullParserException, IOException {
		List<AtexObject> objects = new ArrayList<AtexObject>();
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		// Leading whitespace before an XML declaration is a parse error, so the feed is trimmed
		// before parsing.
		parser.setInput(new ByteArrayInputStream(xml.trim().getBytes("UTF-8")), "UTF-8");
		for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
			if (ev == XmlPullParser.START_TAG && parser.getName().equals("object")) {
				AtexObject object = new AtexObject();
				// Missing attributes become "", so the string fields are never null and toString
				// can append them unconditionally.
				object.type = value(parser.getAttributeValue(null, "type"));
				object.source = value(parser.getAttributeValue(null, "source"));
				object.file = value(parser.getAttributeValue(null, "file"));
				object.fileExt = value(parser.getAttributeValue(null, "fileExt"));
				object.url = value(parser.getAttributeValue(null, "url"));
				// A missing or unparsable number becomes 0 rather than failing the whole feed,
				// e.g. xpos="abc" gives 0.0.
				object.xpos = number(parser.getAttributeValue(null, "xpos"));
				object.ypos = number(parser.getAttributeValue(null, "ypos"));
				object.width = number(parser.getAttributeValue(null, "width"));
				object.height = number(parser.getAttributeValue(null, "height"));
				object.eid = eid;
				object.eName = eName;
				object.pid = pid;
				object.pubName = pubName;
				objects.add(object);
			}
		}
		return objects;
	}

	/**
	 * Maps null to "".
	 */
	private static String value(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Returns 0 for null or unparsable input. The caller cannot tell a missing value from a real
	 * 0.
	 */
	private static double number(String s) {
		try {
			return s == null ? 0 : Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * One placed object (OVIDEO, OGALLERY, OLINK or another type the loader skips). xpos, ypos,
	 * width and height are percentages of the page, ypos from the top. bitmapFile and
	 * readyToRender are the loader's working state and are not part of the link URI.
	 */
	public static class AtexObject {

		private static final String SCHEME = "atex";

		public String type = "", source = "", file = "", fileExt = "", url = "";
		public double xpos, ypos, width, height;
		/**
		 * Not in the feed, so it stays 0 unless set after parsing; toString always writes it.
		 */
		public int pnum;
		public String eid, eName, pid, pubName;
		public String bitmapFile;
		public boolean readyToRender = false;

		/**
		 * The link URI the loader puts on the page, e.g.
		 * atex://object?type=OLINK&amp;url=https%3A%2F%2F...&amp;pnum=3&amp;...; fromString reads it back.
		 */
		@Override
		public String toString() {
			Uri.Builder b = new Uri.Builder().scheme(SCHEME).authority("object");
			b.appendQueryParameter("type", type).appendQueryParameter("url", url);
			b.appendQueryParameter("source", source).appendQueryParameter("file", file);
			b.appendQueryParameter("fileExt", fileExt);
			// String.valueOf writes doubles as "10.0", which number() parses back unchanged.
			b.appendQueryParameter("xpos", String.valueOf(xpos)).appendQueryParameter("ypos", String.valueOf(ypos));
			b.appendQueryParameter("width", String.valueOf(width)).appendQueryParameter("height", String.valueOf(height));
			b.appendQueryParameter("pnum", String.valueOf(pnum));
			// Null values are left out. fromString then reads them back as null, so the round trip
			// keeps null.
			if (eid != null) b.appendQueryParameter("eid", eid);
			if (eName != null) b.appendQueryParameter("eName", eName);
			if (pid != null) b.appendQueryParameter("pid", pid);
			if (pubName != null) b.appendQueryParameter("pubName", pubName);
			return b.build().toString();
		}

		/**
		 * Returns the object of an Atex link URI, or null for any other URI (web, e-mail, page
		 * number), so callers can try it first.
		 */
		public static AtexObject fromString(String uri) {
			if (uri == null || !uri.startsWith(SCHEME + "://"))
				return null;
			Uri u = Uri.parse(uri);
			AtexObject o = new AtexObject();
			o.type = value(u.getQueryParameter("type"));
			o.url = value(u.getQueryParameter("url"));
			o.source = value(u.getQueryParameter("source"));
			o.file = value(u.getQueryParameter("file"));
			o.fileExt = value(u.getQueryParameter("fileExt"));
			o.xpos = number(u.getQueryParameter("xpos"));
			o.ypos = number(u.getQueryParameter("ypos"));
			o.width = number(u.getQueryParameter("width"));
			o.height = number(u.getQueryParameter("height"));
			// pnum is written as an int and read back through number(), e.g. "3" gives 3.0 and
			// then 3.
			o.pnum = (int)number(u.getQueryParameter("pnum"));
			// Unlike the other string fields, these four stay null when absent, matching toString,
			// which omits them.
			o.eid = u.getQueryParameter("eid");
			o.eName = u.getQueryParameter("eName");
			o.pid = u.getQueryParameter("pid");
			o.pubName = u.getQueryParameter("pubName");
			return o;
		}
	}
}
