/*
 * Overlays tappable objects from a per-page XML feed onto the pages of a PDF shown in a view
 * control. Each page number moves through stages. queuePages pushes nearby pages onto a download
 * stack, and downloadPage fetches each page feed and parses it into objectMap. pageDownloaded
 * marks that the PDF page itself has arrived, and loadPage runs only once both parts are present,
 * fetching an image for each object. When all of a page's images are on disk, renderPage moves its
 * objects to a shared queue, which tryRenderObject drains under the document lock, adding a stamp
 * and a link annotation for each object.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.atex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.download.PS_AtexBitmapRetriever;
import com.sollario.android.reader.framework.xml.atex.PS_AtexHandler;
import com.sollario.android.reader.framework.xml.atex.PS_AtexHandler.AtexObject;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.httputils.PS_HttpRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParserException;

import soldebex.Common.Matrix2D;
import soldebex.Common.PDFNetException;
import soldebex.PDF.Action;
import soldebex.PDF.Annot;
import soldebex.PDF.Annots.Link;
import soldebex.PDF.Annots.RubberStamp;
import soldebex.PDF.ColorPt;
import soldebex.PDF.Element;
import soldebex.PDF.ElementBuilder;
import soldebex.PDF.ElementWriter;
import soldebex.PDF.Image;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Page;
import soldebex.PDF.Rect;
import soldebex.SDF.Obj;

public class PS_AtexLoader {

	/**
	 * The edition guid, then "&pnum=" and the page number, are appended to this in downloadPage.
	 */
	private static String SOURCE_URL = "https://reader-feed.example/reader6/get_pxml.aspx?edid=";
	
	private PS_AtexHandler xmlParser;
	private PDFViewCtrl viewCtrl;
	private PDFDoc doc;
	private String eid, eName, pid, pubName;
	private Context context;
	
	private PS_Application application;
	/**
	 * Set by destroy. It is checked before queueing, after each feed download, before loading a
	 * page and before drawing each object.
	 */
	private boolean isFinished = false;
	/**
	 * Only key presence matters here. A key means loading of that page has started, so later
	 * loadPage calls for the page do nothing and its objects are not annotated twice.
	 */
	private HashMap<Integer, Boolean> renderFlags = new HashMap<Integer, Boolean>();
	/**
	 * A page gets an entry only when its feed parsed without an exception.
	 */
	private HashMap<Integer, List<AtexObject>> objectMap = new HashMap<Integer, List<AtexObject>>();
	/**
	 * Pages whose PDF content has arrived, as reported through pageDownloaded.
	 */
	private HashMap<Integer, Boolean> downloadFlags = new HashMap<Integer, Boolean>();
	private Handler handler;
	
	/**
	 * This is a stack, so the page pushed last is the first one fetched.
	 */
	private Stack<Integer> downloadQueue = new Stack<Integer>();
	/**
	 * Pages whose PDF has arrived but which are still waiting to be loaded. add puts a page on
	 * top, and pop takes the top page.
	 */
	private Stack<Integer> renderQueue = new Stack<Integer>();
	/**
	 * Renderable objects of each page that are waiting for their images. renderPage empties the
	 * list.
	 */
	private HashMap<Integer, LinkedList<AtexObject>> objectQueues = new HashMap<Integer, LinkedList<AtexObject>>();
	/**
	 * Objects already drawn, by page. They are reported to the application again each time that
	 * page is shown.
	 */
	private HashMap<Integer, ArrayList<AtexObject>> adServeList = new HashMap<Integer, ArrayList<AtexObject>>();
	private int pageCount = 0;
	private LinkedList<AtexObject> objectRenderQueue = new LinkedList<AtexObject>();
	/**
	 * True once the queue has been worked on since the last view update, so the view is updated
	 * once when the queue runs empty.
	 */
	private boolean renderInProgress = false;
	
	/**
	 * The document is taken from the view control, so the control must already hold it.
	 * queuePages(0) queues only pages 2 and then 1, because page numbers below 1 are rejected;
	 * page 1 is fetched first.
	 */
	public PS_AtexLoader(Context context, PS_Edition edition, PDFViewCtrl mPDFView, int pageCount){
		this.context = context;
		this.application = (PS_Application) context.getApplicationContext();
		this.eid = edition.editionguid;
		this.eName = edition.name;
		this.pid = edition.pubguid;
		if(edition.pubName != null){
			this.pubName = edition.pubName;
		}else{
			this.pubName = "Apptest";
		}
		this.viewCtrl = mPDFView;
		this.doc = viewCtrl.getDoc();
		this.handler = new Handler();
		xmlParser = new PS_AtexHandler(eid, eName, pid, pubName);
		this.pageCount = pageCount;
		Log.e("jdoe", "New Atex: " + edition.editionguid + " & PDFViewCtrl: " + mPDFView);
		queuePages(0);
	}
	
	/**
	 * The target page is pushed last so it is on top. For pnum 5 the stack becomes 3,7,4,6,5, so
	 * feeds are fetched in the order 5, 6, 4, 7, 3.
	 */
	private void queuePages(int pnum){
		if(!isFinished){
			queuePage(pnum - 2);
			queuePage(pnum + 2);
			queuePage(pnum - 1);
			queuePage(pnum + 1);
			queuePage(pnum);
			tryDownloadPage();
		}
	}
	
	/**
	 * Accepts only pages from 1 to pageCount that are neither queued nor already parsed.
	 */
	private void queuePage(int pnum){
		if(!isFinished){
			if(pnum > 0 && pnum <= pageCount){
				if (!downloadQueue.contains(pnum) && !objectMap.containsKey(pnum)){
					downloadQueue.push(pnum);
				}
			}
		}
	}
	
	/**
	 * Each call starts at most one download. The finished callback of that download then starts
	 * the next one.
	 */
	private void tryDownloadPage(){
		if(downloadQueue.size() > 0){
			downloadPage(downloadQueue.pop());
		}
	}
	
	/**
	 * If parsing fails, objectMap gets no entry for the page, so a later pageChange can queue it
	 * again.
	 */
	private void downloadPage(final int pnum){
		Log.d("Atex", SOURCE_URL + eid + "&pnum=" + pnum);
		PS_HttpRetriever retriever = new PS_HttpRetriever(context, SOURCE_URL + eid + "&pnum=" + pnum, new PS_HttpRetriever.HttpRetrieverListener() {
				@Override
				public void finished(String results) {
					if(!isFinished){
						Log.i("Atex", "Downloaded atex_" + eid + "_" + "page feed: " + pnum);
						try {
							List<AtexObject> objects = xmlParser.parse(results);
							objectMap.put(pnum, objects);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The feed may arrive after the PDF page itself has finished downloading.
						// Such a page renders here, as soon as its objects are known.
						if(downloadFlags.containsKey(pnum)) loadPage(pnum);
						// Continues the chain with the next queued feed.
						tryDownloadPage();
					}
				}
				
				@Override
				public void cancelled() {
					
				}
			});
		retriever.execute();
	}
	
	/**
	 * Runs on a new thread. It loads the top of renderQueue, which may be a different page than
	 * pnum if other pages are waiting. A page whose feed has not been parsed yet is loaded later
	 * from the feed callback.
	 */
	public void pageDownloaded(final int pnum){
		Thread atexThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("Atex", "page downloaded: " + pnum);
				downloadFlags.put(pnum, true);
				if(!renderQueue.contains(pnum)){
					renderQueue.add(pnum);
				}
				loadPage();
			}
		});
		atexThread.start();
	}
	
	/**
	 * Renders the page only if both its feed and its PDF are present and it has not been started.
	 * If only the PDF is present, the page is queued for rendering. If only the feed is present,
	 * nothing happens until pageDownloaded runs.
	 */
	public void pageChange(int pnum){
		Log.i("Atex", "page change: " + pnum);
		queuePages(pnum);
		if (objectMap.containsKey(pnum) && downloadFlags.containsKey(pnum)){
			if(!renderFlags.containsKey(pnum)){
				loadPage(pnum);
			}
		}else if(downloadFlags.containsKey(pnum)){
			if(!renderQueue.contains(pnum)){
				renderQueue.add(pnum);
			}
		}
		
		ArrayList<AtexObject> pageList = adServeList.get(pnum); 
		if(pageList != null){
			for (AtexObject atexObject : pageList) {
				application.atexObjectServed(context, atexObject);
			}
		}
	}
	
	/**
	 * Pops one waiting page. loadPage(int) calls this again after starting its image fetches, so
	 * the waiting pages are worked through one by one. If the popped page is skipped, the chain
	 * stops until the next call.
	 */
	private void loadPage(){
		if(renderQueue.size() > 0){
			loadPage(renderQueue.pop());
		}
	}
	
	private void loadPage(final int pnum){
		Log.i("Atex", "loadPage, line: " + pnum);
		Thread loadThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(!isFinished && doc != null){
					Object o = objectMap.get(pnum);
					try{
						// The flag is set before any image is fetched, so concurrent calls for the
						// same page skip it.
						if(o != null && !renderFlags.containsKey(pnum)){
							renderFlags.put(pnum, true);
							Log.i("Atex", "Rendering page: " + pnum);
							List<AtexObject> objects = objectMap.get(pnum);
							// collect the renderable objects of this page, then fetch their images
							objectQueues.put(pnum, new LinkedList<PS_AtexHandler.AtexObject>());
							final LinkedList<AtexObject> objectQueue = objectQueues.get(pnum);
							for (AtexObject object : objects){
								// Only these three object types are drawn. Other types are
								// ignored.
								if (object.type.equals("OVIDEO") || object.type.equals("OGALLERY") || object.type.equals("OLINK")){
									objectQueue.add(object);
								}
							}
								
							// One image fetch is started per object. Each callback checks the
							// whole list, so only the fetch that completes it triggers renderPage.
							// A page with no matching objects starts no fetch and never reaches
							// renderPage.
							for (final AtexObject object : objectQueue){
								final String resourceUrl = getFileName(object);
								
								PS_AtexBitmapRetriever retriever = new PS_AtexBitmapRetriever(context, resourceUrl, object.fileExt, new PS_AtexBitmapRetriever.AtexBitmapRetrieverListener() {
									@Override
									public void finished(String fileName) {
										object.pnum = pnum;
										object.bitmapFile = fileName;
										object.readyToRender = true;
										
										boolean readyToRender = true;
										for (AtexObject atexObject : objectQueue) {
											if(!atexObject.readyToRender){
												readyToRender = false;
												break;
											}
										}
										if(readyToRender){
											renderPage(pnum);
										}
									}
									
									@Override
									public void cancelled() {
										
									}
								});
								retriever.execute();
							}
							// Moves on to the next waiting page without waiting for the images.
							loadPage();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		});
		loadThread.start();
	}
	
	/**
	 * Keeps the feed order of the objects when appending them to the shared queue.
	 */
	private void renderPage(int pnum){
		Log.i("Atex", "renderPage: " + pnum);
		LinkedList<AtexObject> objectQueue = objectQueues.get(pnum);
		while(objectQueue.size() > 0){
			objectRenderQueue.add(objectQueue.removeFirst());
			
		}
		tryRenderObject();
	}
		
	/**
	 * Synchronized so that only one thread drains the queue at a time. tryLock avoids blocking
	 * while the view holds the document. If the lock is busy, a retry is posted 200 ms later
	 * through the handler created in the constructor.
	 */
	private synchronized void tryRenderObject(){
		Log.i("AtexRender", "tryRenderObject: ");
		if(objectRenderQueue.size() > 0){
			renderInProgress = true;
			try {
				if(doc.tryLock()){
					renderObject(objectRenderQueue.removeFirst());
					
					// The lock is released after each object, so it is held for one object at a
					// time.
					doc.unlock();
					tryRenderObject();	
				}else{
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							tryRenderObject();
						}
					}, 200);
				}
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
		}else if(renderInProgress){
			viewCtrl.update();
			renderInProgress = false;
		}
	}
	
	private void renderObject(final AtexObject object) {
		if(!isFinished){
			try {
				try {
					// Decoded bitmaps are cached by file path, so an image file shared by several
					// objects is decoded only once.
					Bitmap thisBitmap = atexBitmaps.get(object.bitmapFile);
					if(thisBitmap == null){
						File file = new File(object.bitmapFile);
						FileInputStream fis = new FileInputStream(file);
						BitmapFactory.Options bfOptions = new BitmapFactory.Options();
						bfOptions.inDither = true;
						bfOptions.inPurgeable = true;
						bfOptions.inInputShareable = true;
						thisBitmap = BitmapFactory.decodeStream(fis, null, bfOptions);
						fis.close();
						atexBitmaps.put(object.bitmapFile, thisBitmap);
					}
					
					Image img = Image.create(doc, thisBitmap);
					Page page = doc.getPage(object.pnum);
					double d_width = page.getPageWidth();
					double d_height = page.getPageHeight();
					// object position and size are percentages of the page, y measured from the top
					double x1 = object.xpos; 
					// PDF y runs upward from the bottom. With ypos 10 and height 20, y1 is 70; on
					// a page 792 high this gives y2 = 554.4 and ey = 712.8, which is 10% below the
					// top.
					double y1 = 100 - (object.ypos + object.height);
					double x2 = ((d_width)/100.0)*x1; 
					double y2 = ((d_height)/100.0)*y1;
					double w = ((d_width)/100.0)*object.width; 
					double h = ((d_height)/100.0)*object.height;
					double sx = x2;
					double sy = y2;
					double ex = x2+w;
					double ey = y2+h;
					
					
					Rect rect = new Rect(sx,sy, ex, ey);
					// The stamp shows the image. A borderless link on the same rect opens the URI
					// built from the object's string form.
					RubberStamp stamp = RubberStamp.create(doc, rect);
					stamp.setAppearance(CreateImageAppearance(doc, img));
					page.annotPushBack(stamp);
					
					Link linkAnnot = Link.create(doc, rect, Action.createURI(doc, object.toString()));
					
					Annot.BorderStyle bs = linkAnnot.getBorderStyle();
					bs.setWidth(0D);
					linkAnnot.setBorderStyle(bs);
					
					page.annotPushBack(linkAnnot);
					
					
					Log.i("Atex", "Rendering object: " + object.bitmapFile + " , on page: " + object.pnum);
					// Records the object for serve reports on later visits to its page, and
					// reports the first serve. Both happen off the render thread.
					Thread eventThread = new Thread(new Runnable() {
						@Override
						public void run() {
							ArrayList<AtexObject> pageList = adServeList.get(object.pnum); 
							if(pageList == null){
								pageList = new ArrayList<AtexObject>();
								adServeList.put(object.pnum, pageList);
							}
							pageList.add(object);
							
							application.atexObjectServed(context, object);
						}
					});
					eventThread.start();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (PDFNetException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Wraps the image in a form object to use as an annotation appearance. Returns null if any
	 * step throws.
	 */
	private static Obj CreateImageAppearance(PDFDoc doc, Image img){
	    try
		{
			ElementBuilder builder = new ElementBuilder();
			ElementWriter writer = new ElementWriter();
			writer.begin(doc);
			
			Element element = builder.createImage(img, new Matrix2D());
			Rect bbox = element.getBBox();
			element.getGState().setFillOpacity(1);
			writer.writeElement(element);
			
			Obj form = writer.end();
			writer.destroy();
			builder.destroy();
			
			// The form's BBox is taken from the image element as written with an identity matrix.
			// This is the area the stamp's appearance scales into the stamp's rect.
			form.putRect("BBox", bbox.getX1(), bbox.getY1(), bbox.getX2(), bbox.getY2());
			form.putName("Subtype", "Form");
			return form;
		}	
		catch(PDFNetException e) {
			e.printStackTrace();
		}
		return null;
    }
	
	/**
	 * For source S, file "abc" and extension "jpg", the result is "S/a/b/abc.jpg". A file name
	 * shorter than two characters makes charAt throw.
	 */
	private static String getFileName(AtexObject object){
		return object.source + "/" + object.file.charAt(0) + "/" + object.file.charAt(1) + "/" + object.file + "." + object.fileExt;
	}
	/**
	 * Pads the string on the left with zeros to six digits and parses it as #RRGGBB; for example,
	 * "ff" becomes "#0000ff". A null or unparseable string is caught, and null is returned.
	 */
	private static ColorPt getColor(String color){
		
		ColorPt cp = null;
		try{
			while(color.length() < 6){
				color = "0" + color;
			}
			color = "#" + color;
			int intColor = Color.parseColor(color);
			double r = Color.red(intColor)/255d;
			double g = Color.green(intColor)/255d;
			double b = Color.blue(intColor)/255d;
			
			cp = new ColorPt(0.7, 0, 0);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return cp;
	}
	
	/**
	 * Only sets the flag. Downloads and threads already running still complete, but their results
	 * are dropped by the flag checks.
	 */
	public void destroy(){
		isFinished = true;
	}
	
	/**
	 * Kept for the lifetime of the loader and keyed by the path of the bitmap file.
	 */
	private HashMap<String, Bitmap> atexBitmaps = new HashMap<String, Bitmap>();
}
