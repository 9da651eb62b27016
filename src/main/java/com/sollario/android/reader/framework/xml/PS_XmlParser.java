package com.sollario.android.reader.framework.xml;


import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.android.reader.framework.xml.editions.PS_PublicationHandler;
import com.sollario.android.reader.framework.xml.links.PS_Link;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the reader's feeds: edition lists (through PS_PublicationHandler) and link/video lists.
 */
public class PS_XmlParser {

	/**
	 * The type value that marks every parsed link as a video; any other value gives plain links.
	 */
	private static final int TYPE_VIDEO = 2;

	/**
	 * Returns the publication of an editions feed, or null when the text cannot be parsed or holds
	 * no "editions" element.
	 */
	public PS_Publication parsePublicationListResponse(String xml, String pubGuid, boolean detectSupplements) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// PS_PublicationHandler matches on localName, which needs a namespace-aware parser.
			factory.setNamespaceAware(true);
			PS_PublicationHandler handler = new PS_PublicationHandler(pubGuid, detectSupplements);
			// Trimmed because whitespace before an XML declaration makes the parser reject the
			// document.
			factory.newSAXParser().parse(new InputSource(new StringReader(xml.trim())), handler);
			return handler.getEditionList();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads a link list such as
	 * <pre>&lt;links&gt;&lt;link page="1" url="..." x="10" y="20" w="30" h="10" rect="yes" color="ff0000"
	 * borderColor="000000" showBorder="yes" tran="0.5"/&gt;&lt;/links&gt;</pre>
	 * into lists keyed by page number, in feed order. type 2 (video) marks every link as a video,
	 * a YouTube or Vimeo one by its URL. Never returns null; a broken feed gives what was read
	 * before the fault.
	 */
	public HashMap<Integer, ArrayList<PS_Link>> parseLinksResponse(String xml, int type) {
		HashMap<Integer, ArrayList<PS_Link>> map = new HashMap<Integer, ArrayList<PS_Link>>();
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml.trim()));
			for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				// Reads "link" start tags at any depth and skips every other element.
				if (ev != XmlPullParser.START_TAG || !parser.getName().equals("link"))
					continue;
				PS_Link link = new PS_Link();
				link.url = parser.getAttributeValue(null, "url");
				// A missing or non-numeric coordinate becomes 0.
				link.x = number(parser.getAttributeValue(null, "x"), 0);
				link.y = number(parser.getAttributeValue(null, "y"), 0);
				link.w = number(parser.getAttributeValue(null, "w"), 0);
				link.h = number(parser.getAttributeValue(null, "h"), 0);
				link.isRect = flag(parser.getAttributeValue(null, "rect"));
				link.showBorder = flag(parser.getAttributeValue(null, "showBorder"));
				// tran keeps PS_Link's own default when it is absent or unparsable.
				link.tran = number(parser.getAttributeValue(null, "tran"), link.tran);
				// color and borderColor keep PS_Link's defaults when absent.
				if (parser.getAttributeValue(null, "color") != null)
					link.color = parser.getAttributeValue(null, "color");
				if (parser.getAttributeValue(null, "borderColor") != null)
					link.borderColor = parser.getAttributeValue(null, "borderColor");
				link.isVideo = type == TYPE_VIDEO;
				// Set to "" so the contains() checks below cannot fail and every link has a
				// non-null url.
				if (link.url == null)
					link.url = "";
				link.isYoutube = link.isVideo && link.url.contains("youtube");
				link.isVimeo = link.isVideo && link.url.contains("vimeo");
				// The page number is truncated: "2.9" gives page 2, and a missing page puts the
				// link under key 0.
				int page = (int)number(parser.getAttributeValue(null, "page"), 0);
				ArrayList<PS_Link> list = map.get(page);
				if (list == null) {
					list = new ArrayList<PS_Link>();
					map.put(page, list);
				}
				list.add(link);
			}
		} catch (Exception e) {
			// Links read before the fault stay in the map.
			e.printStackTrace();
		}
		return map;
	}

	private static double number(String value, double def) {
		try {
			// The value is trimmed before parsing, so " 12 " gives 12.0.
			return value == null ? def : Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static boolean flag(String value) {
		// "yes" and "true" in any case count as set; everything else, including "1", is false.
		return value != null && (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"));
	}
}
