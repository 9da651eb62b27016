/*
 * Parses a three-edition feed with parsePublicationListResponse and checks the fields copied from
 * the root attributes and from the guid argument. The boolean argument decides whether an edition
 * that shares an earlier edition's date becomes its supplement (true) or stays in the flat list
 * (false).
 */
package com.sollario.android.reader.framework.xml.editions;

import com.sollario.android.reader.framework.xml.PS_XmlParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PS_PublicationHandlerTest {
	/**
	 * The first two editions share a date, so with grouping on, the second becomes the first's
	 * supplement, and only the first carries every attribute.
	 */
	private static final String FEED = "<editions previewPages=\"3\" on=\"1\">"
			+ "<edition editionguid=\"e1\" name=\"May\" date=\"2013-05-01\" pages=\"96\" url=\"http://x.example/e1\" publication=\"NCG\" lastmodified=\"m1\"/>"
			+ "<edition editionguid=\"e1s\" name=\"May Extra\" date=\"2013-05-01\"/>"
			+ "<edition editionguid=\"e2\" name=\"June\" date=\"2013-06-01\"/></editions>";

	@Test
	public void buildsThePublicationAndGroupsSupplementsByDate() {
		PS_Publication pub = new PS_XmlParser().parsePublicationListResponse(FEED, "pub-1", true);
		assertEquals("pub-1", pub.guid);
		assertEquals("3", pub.previewPages);
		assertEquals("1", pub.on);
		assertEquals(2, pub.editions.size());
		PS_Edition may = pub.editions.get(0);
		// Joining the fields lets one assertion cover them all; pubguid comes from the argument,
		// not from the feed.
		assertEquals("e1|May|96|http://x.example/e1|NCG|m1|pub-1", may.editionguid + "|" + may.name + "|" + may.pages + "|" + may.url
				+ "|" + may.pubName + "|" + may.lastmodified + "|" + may.pubguid);
		assertEquals(1, may.supplements.size());
		assertEquals("e1s", may.supplements.get(0).editionguid);
		assertEquals("e2", pub.editions.get(1).editionguid);

		// With grouping off, all three editions stay in the list.
		assertEquals(3, new PS_XmlParser().parsePublicationListResponse(FEED, "pub-1", false).editions.size());
	}
}
