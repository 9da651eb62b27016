package com.sollario.android.reader.framework.xml.editions;

/**
 * One page of an edition, the element type of PS_Edition.pagesList. The editions feed carries no
 * per-page data, so the handler never fills that list and a page holds nothing yet.
 */
public class PS_Page {

}
