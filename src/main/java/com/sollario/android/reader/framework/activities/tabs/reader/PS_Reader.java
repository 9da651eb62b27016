package com.sollario.android.reader.framework.activities.tabs.reader;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sollario.android.reader.framework.activities.tabs.reader.atex.PS_AtexLoader;
import com.sollario.android.reader.framework.activities.tabs.reader.tools.PS_ToolManager;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.android.reader.framework.xml.editions.PS_Publication;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.filemanager.PS_HttpZipFileDownloader;
import com.sollario.httputils.filemanager.PS_UnZipper;

import java.io.File;

import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFViewCtrl;

/**
 * The reader: shows one edition in a PDFViewCtrl with link and Atex overlays. onCreate runs
 * doCreating(); a subclass sets edition (and the GUIDs) before calling this class's doCreating(),
 * which downloads edition.url to files/editions/ and opens it. A URL whose path ends in ".zip" is
 * unzipped there and the first PDF inside is opened. A copy already on disk is resumed or, when
 * offline, opened as it is.
 */
public abstract class PS_Reader extends Activity {

	protected PS_Application application;
	protected String publicationGuid;
	protected String editionGuid;
	protected String publicationName;
	/**
	 * Pages are numbered from 1, as in setCurrentPage and the loop in openEdition.
	 */
	protected int startingPage = 1;
	protected PS_Publication publication;
	protected PS_Edition edition;

	protected PDFViewCtrl pdfView;
	protected PDFDoc doc;
	protected PS_LinkLoader linkLoader;
	protected PS_AtexLoader atexLoader;

	private ProgressBar progressBar;
	private PS_HttpZipFileDownloader downloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (PS_Application)getApplication();
		FrameLayout root = new FrameLayout(this);
		pdfView = new PDFViewCtrl(this);
		root.addView(pdfView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Horizontal bar along the bottom edge. It runs from 0 to 100 and shows the downloader's
		// progress.
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(100);
		root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		setContentView(root);
		doCreating();
	}

	/**
	 * Shows edition: getGUIDS() first, then the publication name as title and the download.
	 */
	protected void doCreating() {
		getGUIDS();
		if (publicationName != null)
			setTitle(publicationName);
		downloadEdition();
	}

	private void downloadEdition() {
		final File dir = new File(getFilesDir(), "editions");
		dir.mkdirs();
		String path = Uri.parse(edition.url).getPath();
		final boolean zipped = path != null && path.toLowerCase().endsWith(".zip");
		// The file is named after the edition GUID, so a later open of the same edition finds the
		// same file. The zip and PDF forms use different names.
		final File file = new File(dir, edition.editionguid + (zipped ? ".zip" : ".pdf"));
		downloader = new PS_HttpZipFileDownloader(this, file.getAbsolutePath(), true, new PS_HttpZipFileDownloader.PS_DownloadZipFileProgressListener() {
			@Override
			public void updateProgress(Integer progress) {
				progressBar.setProgress(progress);
			}

			@Override
			public void failed(DownloaderException excep) {
				// Runs on the download thread; finished() does not follow a failure.
				runOnUiThread(new Runnable() {
					public void run() {
						editionFailed();
					}
				});
			}

			@Override
			public void finished() {
				// A download that reports success but leaves no file, or an empty one, is treated
				// as a failure.
				if (!file.exists() || file.length() == 0)
					editionFailed();
				else if (zipped)
					unzipEdition(dir);
				else
					openEdition(file.getAbsolutePath());
			}
		});
		downloader.downloadNow(edition.url);
	}

	private void unzipEdition(File dir) {
		// The archive is unpacked into a folder named after the edition GUID, next to the zip
		// file.
		final File target = new File(dir, edition.editionguid);
		new PS_UnZipper(edition.editionguid, dir.getAbsolutePath(), target.getAbsolutePath(), new PS_UnZipper.PS_UnZipListener() {
			@Override
			public void progressBarMax(int total) {
			}

			@Override
			public void progressBarUpdate(int progress) {
			}

			@Override
			public void finishedSuccessfully() {
				// Only the folder's top level is searched. listFiles has no defined order, so with
				// several PDFs it is not fixed which one opens.
				File[] files = target.listFiles();
				if (files != null)
					for (File f : files)
						if (f.isFile() && f.getName().toLowerCase().endsWith(".pdf")) {
							openEdition(f.getAbsolutePath());
							return;
						}
				editionFailed();
			}

			@Override
			public void unZipError(Exception excep) {
				// Unzip errors are posted to the UI thread like download failures.
				// finishedSuccessfully calls openEdition directly.
				runOnUiThread(new Runnable() {
					public void run() {
						editionFailed();
					}
				});
			}
		}).unzip();
	}

	/**
	 * Opens the PDF, sets up tools and loaders, goes to startingPage and reports every page as
	 * ready and downloaded, since the whole file is on disk.
	 */
	private void openEdition(String path) {
		// The download or unzip can finish after the reader has been closed.
		if (isFinishing() || isDestroyed())
			return;
		try {
			doc = new PDFDoc(path);
			int pageCount = doc.getPageCount();
			pdfView.setToolManager(new PS_ToolManager());
			pdfView.setDoc(doc);
			progressBar.setVisibility(View.GONE);
			linkLoader = new PS_LinkLoader(this, edition.editionguid, pdfView, pageCount);
			atexLoader = new PS_AtexLoader(this, edition, pdfView, pageCount);
			pdfView.setPageChangeListener(new PDFViewCtrl.PageChangeListener() {
				@Override
				public void onPageChange(int oldPage, int curPage) {
					atexLoader.pageChange(curPage);
				}
			});
			pdfView.setCurrentPage(startingPage);
			// Pages 1 to pageCount are all announced at once, since the whole file is already on
			// disk.
			for (int i = 1; i <= pageCount; i++) {
				linkLoader.pageReady(i);
				atexLoader.pageDownloaded(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any error while opening the PDF or setting up the loaders ends the reader with the
			// same message as a failed download.
			editionFailed();
		}
	}

	private void editionFailed() {
		// Stops a late callback from showing a toast or navigating away from a closed activity.
		if (isFinishing() || isDestroyed())
			return;
		Toast.makeText(this, "Failed to download the print edition. Please try again", Toast.LENGTH_SHORT).show();
		goBackToActivity();
	}

	@Override
	protected void onDestroy() {
		if (downloader != null)
			downloader.cancel(true);
		if (linkLoader != null)
			linkLoader.destroy();
		if (atexLoader != null)
			atexLoader.destroy();
		super.onDestroy();
	}

	/** Sets publicationName (and any GUIDs still missing) from what the subclass loaded. */
	protected abstract void getGUIDS();

	/** Leaves the reader, e.g. when the edition cannot be shown. */
	protected abstract void goBackToActivity();

	/** Click handler that leads from the reader to the archive. */
	public abstract void openArchive(View v);
}
