/*
 * Reader activity that requires a publication GUID in the intent extras. It downloads the
 * publication's edition list, chooses the requested edition or the first one, copies it into
 * edition, and only then runs the parent's creation steps. Back navigation just finishes the
 * activity, and openArchive does nothing.
 */
package com.sollario.android.reader.framework.activities.tabs.reader;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.android.reader.framework.xml.PS_XmlParser;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;

public class PS_ReaderModule extends PS_Reader{
	
	@Override
	protected void doCreating() {
		publicationGuid = "";
		editionGuid = "";
		if (getIntent().getExtras() != null)
		{
			publicationGuid = getIntent().getExtras().getString("pubGUID");
			if (getIntent().getExtras().getString("editionGUID")!=null)
			{
				editionGuid = getIntent().getExtras().getString("editionGUID");
			}
			// Defaults to page 1 when no startingPage extra is present.
			startingPage = getIntent().getExtras().getInt("startingPage",1);
			Log.d("Kim", "publicationGuid: " +publicationGuid +" & editionGuid: " + editionGuid);
			Log.d("Kim", "Loading List Editions");
			downloadListEditions();
			
		}
		else
		{
			// With no extras at all, the user is told and the activity closes.
			showToast("You must pass a PUBGUID through the intent to use this class. Otherwise use PS_Reader");
			onBackPressed();
		}
	}

	
	protected void downloadListEditions() {
		application = (PS_Application)getApplication();
		String editions = application.getEditionListURL(publicationGuid);
		Log.d("Kim", "editions: " + editions);
		PS_HttpRetrieverV2 retriever = new PS_HttpRetrieverV2(this,editions, new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
			
			@Override
			public void finished(String result) {
					PS_XmlParser parser = new PS_XmlParser();
					publication = parser.parsePublicationListResponse(result,publicationGuid,false);
					// With no edition requested, the first edition in the list is used.
					if ((editionGuid==null || editionGuid.equals("")) && publication.editions.size() > 0)
					{
						editionGuid=publication.editions.get(0).editionguid;
					}
					Log.d("Kim", "ed "+editionGuid);
					for (int i = 0; i< publication.editions.size();i++) 
					{
						PS_Edition ed = publication.editions.get(i);
						boolean foundIt = false;
						String edStr = ed.editionguid;
						// If no edition matches editionGuid, neither the edition download nor the
						// parent's setup runs, and the user is told below.
						if (edStr.equals(editionGuid))
						{
							// The fields are copied into a new PS_Edition; pagesList is assigned
							// by reference, so both objects share the same list.
							edition = new PS_Edition();
							edition.date = ed.date;
							edition.editionguid = ed.editionguid;
							edition.lastmodified = ed.lastmodified;
							edition.name = ed.name;
							edition.pages = ed.pages;
							edition.pagesList = ed.pagesList;
							edition.pubguid = ed.pubguid;
							edition.pubName = ed.pubName;
							edition.url = ed.url;
							// doDownloadEdition is empty here, so an override in a subclass runs
							// before the parent's setup.
							doDownloadEdition();
							PS_ReaderModule.super.doCreating();
							foundIt=true;
						}
						if (foundIt)
							break;
					}	
					if (edition == null)
						showToast("Failed to download the print edition. Please try again");
					
			}
			
			@Override
			public void failed(DownloaderException ex) {
				Log.d("Kim", "Failed Download");
				// A failure with no network but a cached copy shows no message.
				if (ex.error()!=DownloaderException.ERROR.NO_NETWORK_WITHCACHE)
				{
					showToast("Failed to download the print edition. Please try again");
				} 
			}

			@Override
			public void cancelled() {
				Log.d("Kim", "Failed Download");
				showToast("Failed to download the print edition. Please try again");
			}
		});
		retriever.execute();
	}

	protected void doDownloadEdition() {
	}

	@Override
	protected void getGUIDS() {
		publicationName = edition.pubName;
	}
	
	/**
	 * Posts to the UI thread, so the retriever callbacks can call it.
	 */
	private void showToast(final String message)
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(PS_ReaderModule.this, message , Toast.LENGTH_SHORT).show();				
			}
		});
	}

	@Override
	protected void goBackToActivity() {
		onBackPressed();		
	}
	@Override
	public void onBackPressed() {
		finish();
	}
	@Override
	public void openArchive(View v) {
		
	}
}
