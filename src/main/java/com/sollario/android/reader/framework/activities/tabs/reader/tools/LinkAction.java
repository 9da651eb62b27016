/*
 * Handles a link annotation once one is selected. A tap or long press with an annotation present
 * wraps it in mLink and requests a redraw, and onDraw then highlights each quad of the link. After
 * a confirmed tap, the link's action is run: a URI action is routed to the in-app article handler,
 * an email intent, a video app, the web dialog or a page jump, and a GoTo action is executed by
 * the view. mLink is the state shared between these callbacks. Most document reads happen between
 * docLock and docUnlock.
 */
package com.sollario.android.reader.framework.activities.tabs.reader.tools;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.atex.PS_AtexHandler;

import java.net.MalformedURLException;
import java.net.URL;

import soldebex.PDF.Action;
import soldebex.PDF.Annots.Link;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.QuadPoint;
import soldebex.SDF.Obj;

public class LinkAction extends Tool
{
	/**
	 * Set from mAnnot by a tap or long press. It stays null if there was no annotation or if
	 * building the Link threw, and then the action callbacks do nothing.
	 */
	private Link mLink;

	/**
	 * Shared by the fill and the stroke. The colour is set once in the constructor, while style,
	 * alpha and width are set again for each rectangle in onDraw.
	 */
	private Paint mPaint = new Paint();

	public LinkAction(PDFViewCtrl ctrl) {
		super(ctrl);

		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.rgb(227, 112, 20));
	}

	@Override
	public int getMode() {
		return PS_ToolManager.e_link_action;
	}

	@Override
	public void onDocumentDownloadEvent(int itemStatus, int mainStatus,
			int errorStatus, int progress, String path) {

	}


	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Stay in link action mode while a link is selected, otherwise go back to pan mode.
		if (mAnnot!=null) {
			mNextToolMode = PS_ToolManager.e_link_action;

			try {
				// Building a Link reads the document, so it happens under the lock. The finally
				// block releases the lock even when the constructor throws.
				mPDFView.docLock(true);

				mLink = new Link(mAnnot);

				// Invalidate to request onDraw
				mPDFView.invalidate();
			}
			catch (Exception ex) {
			} finally {
				mPDFView.docUnlock();
			}
		} else {
			mNextToolMode = PS_ToolManager.e_pan;
		}
		return false;
	}

	@Override
	public void onPostSingleTapConfirmed() {
		// Set before any dispatch, so the next tool is pan whatever the link does or if it fails.
		mNextToolMode = PS_ToolManager.e_pan;

		if (mLink != null)
		{
			try {
                mPDFView.docLock(true);
                
                Action a = mLink.getAction();
                
				if (a != null) {
					int at = a.getType();
					if (at == Action.e_URI) {
						Obj o=a.getSDFObj();
						// The target comes from the "URI" entry of the action's dictionary. When
						// that entry is absent, only the redraw below runs.
						o = o.findObj("URI");
						if (o != null) {
							String uri = o.getAsPDFText();

							Intent i = null;

							//Check for local atex articles/manuals
							final PS_AtexHandler.AtexObject atexObject = PS_AtexHandler.AtexObject.fromString(uri);

							//Handle an Atex Link
							if(atexObject!=null){
								// Article links are handled inside the app, so no intent is built
								// for them.
								PS_Application application = (PS_Application)mPDFView.getContext().getApplicationContext();
								application.doAtexAction(mPDFView.getContext(), atexObject);
							} else if (uri.contains("@") && !uri.startsWith("http")){
								// The email intent is only built here and is started after the
								// branch chain.
								i = new Intent(android.content.Intent.ACTION_SEND);     
								String[] emailAddr = {uri.replaceFirst("(?i)^mailto:", "")};
								i.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddr);
								i.setType("text/html");
							} else if(this.isUrl(uri)){

								//Handle YouTube Video External Links
								if(uri.contains("youtube")){
									String videoID = getYoutubeId(uri);
									// When the YouTube app has a launch intent, the video ID is
									// opened through the vnd.youtube scheme; otherwise the full
									// URI is viewed.
									boolean isYoutubeInstalled=isAppInstalled("com.google.android.youtube");
									Intent in = new Intent(Intent.ACTION_VIEW);
									if(isYoutubeInstalled==true){
										in.setData(Uri.parse("vnd.youtube://"+videoID));
									}
									else{
										in.setData(Uri.parse(uri));
									}
									mPDFView.getContext().startActivity(in);

								} 
								//Handle Vimeo Video External Links
								else if(uri.contains("vimeo")){
									String videoID = getVimeoId(uri);
									Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
									mPDFView.getContext().startActivity(in);
								} 
								//Otherwise Handle as Web Link
								else {
									// Web links open in the application's own web dialog rather
									// than in an external browser.
									PS_Application application = (PS_Application)mPDFView.getContext().getApplicationContext();
									application.showWebDialog(mPDFView.getContext(), uri, "");
								}

							} 
							//Otherwise handle as Page Number
							else {

								try {
									// A non-URL target is read as a page number: "5" goes to page
									// 5. Text that doesn't parse, or a failing page change, is
									// silently ignored.
									int pnum = Integer.parseInt(uri);
									mPDFView.setCurrentPage(pnum);
								} catch (Exception ee){}
							}


							// Only the email branch sets i; the other branches start their
							// activities themselves or need none.
							if(i!=null)
								mPDFView.getContext().startActivity(i);
						}
					}else if (at == Action.e_GoTo) {
						// A simple 'Go To' action to change the current page to the page specified in the actions dictionary.
						mPDFView.executeAction(a);
					}

					// Invalidate the color for the associated link.
					mPDFView.invalidate();
				}

			} catch (Exception e) {
			} finally {
                mPDFView.docUnlock();
            }
		}
	}
	
	/**
	 * Reports a package as installed only if the package manager returns a launch intent for it.
	 */
	protected boolean isAppInstalled(String packageName) {
		Intent mIntent = mPDFView.getContext().getPackageManager().getLaunchIntentForPackage(packageName);
		if (mIntent != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the text after the last '=', so a link ending in "v=abc" gives "abc". A link with no
	 * '=' gives the whole string.
	 */
	private String getYoutubeId(String uri){
		 String[] newArray = uri.split("=");
		 return newArray[newArray.length-1];
		 		
	}
	
	/**
	 * Returns the last '/' segment. Because split drops trailing empty strings, "a/b/" gives "b".
	 */
	private String getVimeoId(String uri){
		 String[] newArray = uri.split("/");
		 return newArray[newArray.length-1];	
	}

	
	public static boolean isUrl(String urlStr) {  
		boolean isUrl = false;  
		try {  
			new URL(urlStr);  
			isUrl = true;  
		} catch (MalformedURLException e) {  
			isUrl = false;  
		}  
		return isUrl;  
	}

	@Override
	public boolean onLongPress(MotionEvent e) {
		if (mAnnot!=null) {
			// Does the same as a single tap, so a long press also keeps the selected link active.
			mNextToolMode = PS_ToolManager.e_link_action;
			
			try {
				mPDFView.docLock(true);

				mLink = new Link(mAnnot);
				
				// Invalidate to request onDraw
				mPDFView.invalidate();
				}
			catch (Exception ex) {
			} finally {
				mPDFView.docUnlock();
			}
		} else {
			mNextToolMode = PS_ToolManager.e_pan;
		}
		return false;
	}
	
	@Override
	public void onDraw(Canvas canvas, Matrix tfm)
	{
		try {
			// If mLink is null, the exception is swallowed and nothing is drawn.
			int qn = mLink.getQuadPointCount();
			float sx = mPDFView.getScrollX();
			float sy = mPDFView.getScrollY();
			for (int i=0; i<qn; ++i) {
				QuadPoint qp = mLink.getQuadPoint(i);
				float x1, x2, y1, y2;
				// Takes the bounding box of the quad's four points. x1,y1 take the smallest x and
				// largest y and x2,y2 the opposite, which gives the opposite corners of the
				// rectangle in page space.
				x1 = (float)Math.min(Math.min(Math.min(qp.p1.x, qp.p2.x), qp.p3.x), qp.p4.x);
				y2 = (float)Math.min(Math.min(Math.min(qp.p1.y, qp.p2.y), qp.p3.y), qp.p4.y);
				x2 = (float)Math.max(Math.max(Math.max(qp.p1.x, qp.p2.x), qp.p3.x), qp.p4.x);
				y1 = (float)Math.max(Math.max(Math.max(qp.p1.y, qp.p2.y), qp.p3.y), qp.p4.y);
				
				double[] pts = mPDFView.convPagePtToClientPt(x1, y1, mAnnotPageNum);
				// The converted point is shifted by the current scroll so the rectangle lands in
				// the canvas's scrolled coordinates.
				float rx1 = (float)pts[0] + sx;
				float ry1 = (float)pts[1] + sy;
				
				pts = mPDFView.convPagePtToClientPt(x2, y2, mAnnotPageNum);
				float rx2 = (float)pts[0] + sx;
				float ry2 = (float)pts[1] + sy;
				
				// Fill the link
				mPaint.setStyle(Paint.Style.FILL);
				// The fill is half transparent so the page shows through, and the border below is
				// drawn opaque.
				mPaint.setAlpha(128);
				canvas.drawRect(rx1, ry1, rx2, ry2, mPaint);
				
				// Stroke the border
				float len = Math.min(rx2-rx1, ry2-ry1);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(Math.max(len/15, 2.0f));
				mPaint.setAlpha(255);
				canvas.drawRect(rx1, ry1, rx2, ry2, mPaint);
			}
		} catch (Exception e) {
		}
	}
	
	@Override
    public boolean onUp(MotionEvent e, int priorEventMode) {
		// Always returns to pan. A URI action here is simply viewed with ACTION_VIEW, without the
		// routing used after a tap.
		mNextToolMode = PS_ToolManager.e_pan;
		
		if (mLink != null) {
			try {
                mPDFView.docLock(true);

                // Adding 0.5 before the cast rounds the touch point to the nearest pixel.
                int x = (int)(e.getX() + 0.5);
				int y = (int)(e.getY() + 0.5);
				if (isInsideAnnot(x,y) && mLink.getAction() != null) {
					Action a = mLink.getAction();
									
					int at = a.getType();
					if (at == Action.e_URI) {
						Obj o=a.getSDFObj();
						o = o.findObj("URI");
						if (o != null) {
							String uri = o.getAsPDFText();
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
							mPDFView.getContext().startActivity(i);
						}
					}
					else if (at == Action.e_GoTo) {
						// A simple 'Go To' action to change the current page to the page specified in the actions dictionary.
						mPDFView.executeAction(a);
					}
				}

				// Invalidate the color for the associated link.
				mPDFView.invalidate();
			}
			catch (Exception ex) {
			} finally {
                mPDFView.docUnlock();
            }
		}

		return false;
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt)
	{
	}
}
