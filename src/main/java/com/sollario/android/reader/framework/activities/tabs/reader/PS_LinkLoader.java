/*
 * Fetches link and video hotspot descriptions for an edition from two web endpoints, merges them
 * per page and draws them onto the PDF pages as annotations. init chains the link request and then
 * the video request; once both responses are parsed, objectMap is built and start marks the loader
 * ready. pageReady queues page numbers, and processNextPage handles one queued page per call,
 * posting itself again through the Handler until the queue is empty. Plain links are drawn at
 * once, while YouTube and Vimeo entries first download a thumbnail and are drawn from the download
 * callback. destroy sets isFinished, which stops queueing, processing and drawing.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.Log;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.android.reader.framework.misc.DownloadImageTask;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.links.PS_Link;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Action;
import soldebex.PDF.Annot;
import soldebex.PDF.Annots.Circle;
import soldebex.PDF.Annots.Link;
import soldebex.PDF.Annots.Square;
import soldebex.PDF.ColorPt;
import soldebex.PDF.Element;
import soldebex.PDF.ElementBuilder;
import soldebex.PDF.ElementWriter;
import soldebex.PDF.Image;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Page;
import soldebex.PDF.Rect;

public class PS_LinkLoader
{
	/**
	 * The edition id eid is appended to each of these to form the request URL.
	 */
	private static String LINK_URL = "https://mobile.reader.example/links.aspx?type=link&eid=";
	private static String VIDEO_URL = "https://mobile.reader.example/links.aspx?type=video&eid=";
	
	private boolean isReady;
	private String eid;
	private PDFViewCtrl mPDFView;
	private PDFDoc doc;
	private Context context;
	/**
	 * "<insert>" is replaced with a video id taken from the link's URL.
	 */
	private String youTubeLink = "https://img.youtube.com/vi/<insert>/mqdefault.jpg";
	private String youTubeLinkHD = "https://img.youtube.com/vi/<insert>/maxresdefault.jpg";
	private String vimeoAPI = "https://vimeo.com/api/v2/video/<insert>.json";
	private int pageCount;
	/**
	 * Maps page number (1 to pageCount) to that page's links followed by its videos; it stays null
	 * until both web responses have been parsed.
	 */
	private HashMap<Integer,ArrayList<PS_Link>> objectMap;
	private int TYPE_LINK = 1;
	private int TYPE_VIDEO = 2;
	private boolean isFinished = false;
	/**
	 * Page numbers in the order pageReady received them; a page reported twice is queued and
	 * processed twice.
	 */
	private ArrayList<Integer> pageQueue = new ArrayList<Integer>();
	/**
	 * Set while processNextPage handles a page, so a second call cannot start on another page at
	 * the same time.
	 */
	private boolean isRunning=false;
	private Handler mHandler;
	private String customColour;
	private String customTransparency;
	
	public PS_LinkLoader(final Context context, String eid, PDFViewCtrl view, final int pageCount)
	{
		this.context=context;
		this.eid=eid;
		this.mPDFView=view;
		this.doc = view.getDoc();
		this.pageCount=pageCount;
		
		this.customColour = context.getString(R.color.reader_customLinkColour);
		this.customTransparency = context.getString(R.string.reader_customTransparency);
		mHandler = new Handler();
		
		init();
		
	}
	/**
	 * The video request is sent only after the link response arrives while isFinished is still
	 * false. If either request is cancelled, objectMap is never built and start is never called,
	 * so queued pages are never processed.
	 */
	private void init() {
		Log.d("Kim", " "+LINK_URL+eid);
		PS_HttpRetriever retriever = new PS_HttpRetriever(context,LINK_URL+eid,new PS_HttpRetriever.HttpRetrieverListener() {
			@Override
			public void finished(String result) {
				if (!isFinished) {
					final PS_XmlParser parser = new PS_XmlParser();
					final HashMap<Integer,ArrayList<PS_Link>> linksMap = parser.parseLinksResponse(result,TYPE_LINK);
					
					
					//CALL TO GET VIDEOS
					PS_HttpRetriever retriever = new PS_HttpRetriever(context, VIDEO_URL+eid, new PS_HttpRetriever.HttpRetrieverListener() {
						
						@Override
						public void finished(String result) {
							HashMap<Integer,ArrayList<PS_Link>>  videosMap = parser.parseLinksResponse(result,TYPE_VIDEO);
							objectMap = new HashMap<Integer, ArrayList<PS_Link>>();
							// Every page from 1 to pageCount gets a list, which is empty when
							// neither map has it; keys outside that range are dropped. Example:
							// pageCount 3, links {2:[a]} and videos {2:[v], 5:[w]} give {1:[],
							// 2:[a,v], 3:[]}.
							for (int i=1;i<=pageCount;i++) 
							{
								ArrayList<PS_Link> thisList = new ArrayList<PS_Link>();
								objectMap.put(i, thisList);
								if (linksMap.get(i)!=null)
								{
									ArrayList<PS_Link> tempList = linksMap.get(i);
									for (PS_Link ps : tempList)
									{
										thisList.add(ps);
									}
								}
								if (videosMap.get(i)!=null)
								{
									ArrayList<PS_Link> tempList = videosMap.get(i);
									for (PS_Link ps : tempList)
									{
										thisList.add(ps);
									}
								}
							}
							start();
						}
						
						@Override
						public void cancelled() {
						}
					});
					retriever.execute();
				}
			}
			
			@Override
			public void cancelled() {
			}
		});

		retriever.execute();
	
	}

	/**
	 * Pages reported before the web data is ready wait in the queue until start runs.
	 */
	public void pageReady(int pnum)
	{
		if (!isFinished)
		{
			pageQueue.add(pnum);
			if (isReady && !isRunning && !isFinished)
				processNextPage();
		}
	}

	protected void start() {
		isReady=true;
		processNextPage();
	}
	
	/**
	 * Each call removes and handles one page. isRunning is cleared before the next call is posted
	 * to the Handler, so the chain continues on the Handler's thread and stops when the guard
	 * fails on an empty queue.
	 */
	protected synchronized void processNextPage() {
		if (isReady && !isRunning && !isFinished &&  pageQueue.size()>0)
		{
			isRunning=true;
			int thisPage = pageQueue.remove(0);
			// A page number outside 1..pageCount finds no list and is simply removed from the
			// queue.
			if (objectMap.get(thisPage)!=null)
			{
				try
				{
					if (doc!=null)
					{
						// The document is locked while the page's links are walked, and released
						// even when a link fails; Vimeo and YouTube thumbnails arrive later through
						// callbacks, and insertLink locks the document again for them.
						doc.lock();
						try
						{
							final Page page = doc.getPage(thisPage);
							ArrayList<PS_Link>  links= objectMap.get(thisPage);
							for (final PS_Link link : links)
							{
								if (link.isVimeo)
								{
									// The Vimeo id is the last '/'-separated segment. The image
									// URL is thumbnail_large in the first object of the API's JSON
									// array.
									String vimeoId = getVimeoId(link.url);
									String vimeoLink = vimeoAPI.replace("<insert>", vimeoId);
									// With no network, neither a thumbnail nor a link annotation
									// is added for this video.
									if (((PS_Application)context.getApplicationContext()).isNetworkAvailable())
									{
										new PS_HttpRetriever(context, vimeoLink, new PS_HttpRetriever.HttpRetrieverListener() {
										
											@Override
											public void finished(String result) {
												try {
													JSONArray json = new JSONArray(result);
													String screen = json.getJSONObject(0).getString("thumbnail_large");
													DownloadImageTask downloadImg = new DownloadImageTask(new DownloadImageTask.BitmapDownloadedListener() {
													
														@Override
														public void finished(Bitmap bitmap) {
															insertLink(link,page,bitmap);
														}
													});
													downloadImg.execute(screen);
												} catch (JSONException e) {
													e.printStackTrace();
												}
										
											}
											@Override
											public void cancelled() {
											}
										}).execute();
									}
								}
								else if (link.isYoutube)
								{
									// The YouTube id is everything after the last '='; for
									// example, a URL ending "v=abc" gives "abc".
									String youtubeID = getYoutubeId(link.url);
									String url = youTubeLink.replace("<insert>", youtubeID);
									if (((PS_Application)context.getApplicationContext()).isNetworkAvailable())
									{
										if (((PS_Application)context.getApplicationContext()).isNetworkAvailable())
										{
											new DownloadImageTask(new DownloadImageTask.BitmapDownloadedListener() {
											
												@Override
												public void finished(Bitmap bitmap) {
													insertLink(link,page,bitmap);
												}
											}).execute(url);
										}
									}	
								}
								else
								{
									// Non-video links are drawn synchronously while the document
									// lock taken above is still held.
									insertLink(link,page,null);
								}
							}
						}
						finally
						{
							doc.unlock();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			isRunning=false;
			mHandler.post(new Runnable() {
				public void run() {processNextPage();}
			});
		}
	}

	/**
	 * link.x, y, w and h are percentages of the page size, with y measured down from the top. PDF
	 * coordinates start at the bottom left, so y is flipped. Example: on a 600x800 page, x=10,
	 * y=20, w=30 and h=10 give y1 = 100-30 = 70 → 560, x1 = 60, width 180 and height 80, so rect
	 * is (60,560)-(240,640).
	 */
	protected void insertLink(PS_Link link, final Page page, Bitmap bitmap) {
		try {
			mPDFView.docLock(true);
			if (!isFinished)
			{
				double pageX =  page.getPageWidth();
				double pageY =  page.getPageHeight();
				
				double x1 = link.x;
				double y1 = 100-(link.y+link.h);
				
			    x1= (pageX/100)*x1;
				y1 = (pageY/100)*y1;

				double width = (pageX/100)*link.w;
				double height = (pageY/100)*link.h;

				double x2 = x1 + width;
				double y2 = y1 + height;
				
				// rect, unpadded, bounds the drawn shape; the 5-unit padded rect bounds the
				// clickable URI link.
				final Rect rect = new Rect(x1,y1,x2,y2);
				//Padded for the link in reader
				x1-=5.0;
				y1-=5.0;
				x2+=5.0;
				y2+=5.0;
				Rect padded = new Rect(x1,y1,x2,y2);
				Link link2Add = Link.create(doc, padded, Action.createURI(doc, link.url));
				Annot.BorderStyle bs = link2Add.getBorderStyle();
				// A zero width keeps the clickable area itself from drawing a frame.
				bs.setWidth(0.0);
				link2Add.setBorderStyle(bs);
				if (link.isVideo)
				{
					// The thumbnail is scaled to the unpadded size, overlaid with a centred play
					// icon and written into the page content. Its corner is x1,y1, which are
					// already padded at this point.
					if (bitmap!=null && height!=0.0 && width!=0.0)
					{
						Bitmap bmp2 = Bitmap.createScaledBitmap(bitmap, (int)width, (int)height, true);
						Bitmap play_icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.youtube_play_small);
						bmp2 = overlay(bmp2,play_icon);
						Image img = Image.create(doc, bmp2);
						ElementBuilder eb = new ElementBuilder();
						ElementWriter writer = new ElementWriter();
						Element e= eb.createImage(img, x1, y1, width, height);
						writer.begin(page);
						writer.writeElement(e);
						writer.end();
						// Makes the view lay out the page again so the new image appears.
						mPDFView.updatePageLayout();
					}
				}
				else if (link.isRect)
				{
					Square rectangle = Square.create(doc, rect);
					ColorPt color = null;
					ColorPt c2;
					// The link's own fill and border colours are used only when the configured
					// custom colour is black; any other setting makes both "000000" through
					// getColor.
					if (Color.parseColor(customColour)==Color.BLACK)
					{
						color = getColor(link.color);
						c2 = getColor(link.borderColor);
						
					}
					else
					{
						color = getColor("000000");
						c2 = getColor("000000");
					}
					if (link.showBorder) rectangle.setColor(c2,3);
					rectangle.setInteriorColor(color,3);
					// A non-empty customTransparency string overrides the link's own tran value.
					rectangle.setOpacity(!customTransparency.equalsIgnoreCase("") ? Double.parseDouble(customTransparency):link.tran);
					page.annotPushBack(rectangle);
				}
				else
				{
					// Every entry that is neither a video nor isRect is drawn as a circle inside
					// rect.
					Circle circle = Circle.create(doc, rect);
					ColorPt c1 = null;
					ColorPt c2;
					if (Color.parseColor(customColour)==Color.BLACK)
					{
						c1 = getColor(link.color);
						c2 = getColor(link.borderColor);
					}
					else
					{
						c1 = getColor("000000");
						c2 = getColor("000000");
					}
					if (link.showBorder) circle.setColor(c2,3);
					circle.setInteriorColor(c1,3);
					circle.setOpacity(!customTransparency.equalsIgnoreCase("") ? Double.parseDouble(customTransparency):link.tran);
					page.annotPushBack(circle);
				}
				// Pushed after the shape, so the URI link comes after it in the page's annotation
				// list.
				page.annotPushBack(link2Add);
			}
		} catch (PDFNetException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// The view's lock is released even when drawing fails.
			mPDFView.docUnlock();
		}
	}

	private String getYoutubeId(String path)
	{
		String newArray[] = path.split("=");
		return newArray[newArray.length-1];
	}

	private String getVimeoId(String path)
	{
		String newArray[] = path.split("/");
		return newArray[newArray.length-1];
	}
	
	/**
	 * Returns a copy of bmp1 with bmp2 drawn at its centre; if bmp2 is larger, the offsets go
	 * negative and it is cropped.
	 */
	private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, new Matrix(), null);
		int centreX = (canvas.getWidth() - bmp2.getWidth()) /2;
		int centreY = (canvas.getHeight() - bmp2.getHeight()) /2;
		canvas.drawBitmap(bmp2, centreX, centreY, null);
		return bmOverlay;
	}
	
	/**
	 * The hex string is left-padded to six digits, so "ff" becomes "#0000ff" (blue), and each
	 * 0–255 channel is scaled to 0–1. The useRedLinks setting "yes" replaces any colour with dark
	 * red. A null or unparsable string returns null.
	 */
	private ColorPt getColor(String color) {
		ColorPt newColor = null;
		try {
			while (color.length()<6)
			{
				color = "0"+color;
			}
			color = "#"+color;
			int c2 = Color.parseColor(color);
			double r = Color.red(c2);
			double g= Color.green(c2);
		    double b = Color.blue(c2);
			newColor = new ColorPt(r / 255.0, g / 255.0, b / 255.0);
			if (((PS_Application)context.getApplicationContext()).getAppSettingsManager().getAppSettings().useRedLinks.equalsIgnoreCase("yes"))
			{
				newColor = new ColorPt(0.7, 0.0, 0.0);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			newColor = null;
		}
	    return newColor;
	}
	/**
	 * Thumbnail downloads still in flight call insertLink later, which then draws nothing because
	 * isFinished is set.
	 */
	public void destroy() {
		isFinished=true;
		doc = null;
	}


}
