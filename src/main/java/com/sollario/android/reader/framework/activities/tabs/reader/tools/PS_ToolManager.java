package com.sollario.android.reader.framework.activities.tabs.reader.tools;

import android.content.res.Configuration;
import android.view.MotionEvent;

import soldebex.PDF.Annot;
import soldebex.PDF.PDFViewCtrl;

// Tool manager is responsible for creating and managing custom annotation handling tools. 
public class PS_ToolManager implements PDFViewCtrl.ToolManager
{
	/**
	 * Mode ids returned by getMode and matched in createTool. LinkTool repeats e_pan, so both
	 * values must stay equal.
	 */
	public static final int e_pan				    = 1;
	public static final int e_link_action			= 9;

	@Override
	public PDFViewCtrl.Tool createDefaultTool(PDFViewCtrl ctrl)
	{
		Tool newTool = new LinkTool(ctrl);
        newTool.onCreate();
        return newTool;
	}

	// A factory method used to create annotation handling tools when a new mode is set, or when the current mode needs to be
	// restarted.
	@Override
	public Tool createTool(int tool_mode, PDFViewCtrl ctrl, PDFViewCtrl.Tool current_tool) {
		Tool newTool;

        // Every mode other than e_link_action yields a LinkTool.
        if (tool_mode == e_link_action) {
            newTool = new LinkAction(ctrl);
            newTool.onCreate();
        }
		else {
            newTool = new LinkTool(ctrl);
        }
		
        if (current_tool!=null && current_tool instanceof PDFViewCtrl.Tool) {
			Tool ot = (Tool)current_tool;

			// Carry the selected annotation over to the new tool
			newTool.mAnnot = ot.mAnnot;
			newTool.mAnnotBBox = ot.mAnnotBBox;
			newTool.mAnnotPageNum = ot.mAnnotPageNum;
			newTool.mShowPageNum = ot.mShowPageNum;
			
            ot.onClose();

            // Mark the new tool as created from another tool when the mode changes.
            if (ot.getMode() != newTool.getMode()) {
                newTool.setJustCreatedFromAnotherTool();
            }
        }
		
        return newTool;
	}

	/**
	 * Pan-mode tool. A tap selects an annotation, and a link switches to link action mode.
	 */
	private class LinkTool extends Tool
	{
		public static final int e_pan				    = 1;
		
		public LinkTool(PDFViewCtrl ctrl)
		{
			super(ctrl);

			// Enable built-in page sliding.
			mPDFView.setBuiltInPageSlidingEnabled(true);
		}
		
		@Override
		public int getMode()
		{
			return e_pan;
		}


		@Override
		public void onDocumentDownloadEvent(int itemStatus, int mainStatus,
				int errorStatus, int progress, String path) {
			
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// Attempt to select an annot
			int x = (int)(e.getX() + 0.5);
			int y = (int)(e.getY() + 0.5);
			selectAnnot(x, y);
																		
			// If annot is selected switch to another tool, depending on the annot type.
			if (mAnnot != null) {

				try {
                    mPDFView.docLock(true);

                    // Then transition to the appropriate tool.
                    int annot_type = mAnnot.getType();

                    if (annot_type == Annot.e_Link) {
                        // Only links change the mode. Other annotation types keep mNextToolMode
                        // unchanged.
                        mNextToolMode = e_link_action;
                    }

                    // Calculate page number of the current annotation
                    mAnnotPageNum = mPDFView.getPageNumberFromClientPt(x, y);
                }
				catch (Exception ex) {
				} finally {
                    mPDFView.docUnlock();
                }
			}

			mPDFView.invalidate();

            mJustSwitchedFromAnotherTool = false;
            
			return false;
		}
		
		private void selectAnnot(int x, int y)
        {
            // The selection is cleared first, so a tap on empty space or a failed lookup leaves
            // nothing selected.
            mAnnot = null;
            mAnnotPageNum = 0;

            mPDFView.cancelFindText();

            try {
                mPDFView.docLock(true);
                Annot a = mPDFView.getAnnotationAt(x, y);
                if (a!=null && a.isValid()) {

                    mAnnot = a;

                    buildAnnotBBox();
                }
            } catch (Exception e) {
            } finally {
                mPDFView.docUnlock();
            }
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
}
