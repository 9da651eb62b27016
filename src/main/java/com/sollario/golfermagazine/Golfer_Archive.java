package com.sollario.golfermagazine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sollario.android.reader.framework.xml.appsettings.PS_AppSettings;
import com.sollario.android.reader.framework.xml.editions.PS_Edition;
import com.sollario.droid.vistahub.R;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.httputils.PS_HttpRetrieverV2.HttpRetrieverListenerV2;
import com.sollario.httputils.PS_HttpUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Golfer_Archive extends Activity {

	
	
	Golfer_Application application;

	private SharedPreferences appSharedPrefs;

	private ArrayList<PS_Edition> editions;

	private ListView feedListView;
	
	private Header_Adapter header_adapter;
	
	private int CAPTCHACODE = 1989;
	
	private PS_HttpRetrieverV2 feedDownloader;
		
	private NodeList feedItems;
	
	private NodeList headers;

	private RelativeLayout loadingOverlay;

	private RelativeLayout internetOverlay;
	
	// Keeps track of the latest call time for each header feed item. Will be the size of the # of headers. 0 = not yet called
	private ArrayList<Long> updateTimes = new ArrayList<Long>();
	
	// Min amount of time to wait before requesting a hard reload
	private long updateTime = (10 * 60 * 1000); // Default = 10 minutes
	
	private String prefs_name = "shared_prefs";
	
	/* **********************************************************************
	* onCreate()
	* ********************************************************************
	*/
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.archive_tab);
        
        application = (Golfer_Application) getApplication();
        
        appSharedPrefs = getSharedPreferences(prefs_name, Activity.MODE_PRIVATE);

        // The captcha is only shown when the string resource says so and no registration has been
        // saved in the preferences yet.
        if(Boolean.parseBoolean(getString(R.string.ps_use_captcha)))
		{
			if(!appSharedPrefs.getBoolean("captchaRegistered", false))
			{
				showCaptcha();
			}
		}
        
        // Sets up the drawable tile for the background.
        setBackgroundTile();
 
        // Edition Covers (Horizontal ListView)
        displaySectionCovers();
        
        // RSS Feed Area
        setupFeedArea();
        
        // Headers for RSS feed
        downloadHeaders();
    }
    
	private void showCaptcha()
	{
		// Which captcha screen opens depends on whether the app name contains "Golfer".
		Intent captchaIntent;
		
		if(this.getString(com.sollario.omniture.R.string.app_name).contains("Golfer"))
		{
			captchaIntent = new Intent(Golfer_Archive.this, Golfer_Captcha.class);
		}
		else
		{
			captchaIntent = new Intent(Golfer_Archive.this, FarmerCaptcha.class);
		}
		
		// CAPTCHACODE is matched again in onActivityResult to recognise this result.
		startActivityForResult(captchaIntent, CAPTCHACODE);
	}
    
    /* *********************************************************************
     * setBackgroundTile
     * ******************
     * If a background tile drawable was downloaded, then it will be set to
     * the background of the archive root view.
     ***********************************************************************/
    protected void setBackgroundTile(){
    	PS_AppSettings appSettings = application.getAppSettingsManager().getAppSettings();
        // The tile is only applied when the setting equals "yes" (any case) and a tile image name
        // is set.
        if (appSettings.useBackgroundImage.equalsIgnoreCase("yes") && !appSettings.backgroundTileImage.equals("")){
        	View headerAboutLayout = findViewById(R.id.archive_root);
        	Bitmap image = BitmapFactory.decodeFile(getFilesDir() + "/resources/background_tile.png");
        	// On non-tablet devices the tile is scaled to 125 x 125 pixels before it is repeated.
        	if(application.isTab == false)
        		image = Bitmap.createScaledBitmap(image, 125, 125, true);
        		
        	BitmapDrawable bgDrawable = new BitmapDrawable(image);
        	// The tile repeats on both axes to fill the whole root view.
        	bgDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        	headerAboutLayout.setBackgroundDrawable(bgDrawable);
        }
    	
    }
    
    /* *********************************************************************
	* 
	* displaySectionCovers()
	* ***********************
	* Displays the edition covers for the publication in the horizontal
	* listview. If the user taps on a cover it will open the edition. This
	* will also cancel the feed downloader if it exists, in case the user
	* opens an edition before the RSS feed is done loading.
	* 
	* 
	***********************************************************************/
	private void displaySectionCovers() {
		
		// A negative publication index falls back to the first publication.
		if(application.selectedPublication < 0)
			application.selectedPublication = 0;
		
		editions = application.getSelectedPublication().editions;
		
		ArrayList<String> generatedURLS = new ArrayList<String>();
		for(PS_Edition edition : editions){
			// One cover URL per edition, requested 250 pixels high. The list position therefore
			// equals the index into editions.
			generatedURLS.add("http://images.example/get_image.aspx?h=250&eid=" + edition.editionguid);
		}
		
		HorizontalListView editionCoverList = (HorizontalListView)findViewById(R.id.edition_list);
		editionCoverList.setAdapter(new EditionCover_Adapter(this, generatedURLS));
		editionCoverList.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// Cancels any running feed download before opening the edition.
				if(feedDownloader != null)
					feedDownloader.cancelDownload();
				
				// The feed download is cancelled first, so its callbacks cannot show dialogs over
				// the opened edition.
				application.launchEdition(Golfer_Archive.this, editions.get(position));
			}
		});
	}
	
	/* *********************************************************************
	 * 
	 * setupFeedArea()
	 * ****************
	 * Prepares the space where the updates will be listed, since we don't
	 * have a feed yet, it simply prepares the list with a null feedData
	 * list, and hides both overlays. The loading overlay, and connection
	 * lost overlay. It attaches the openFeedItem as the OnItemClick method
	 * 
	 * 
	 ***********************************************************************/
	private void setupFeedArea(){
		
		loadingOverlay = (RelativeLayout) findViewById(R.id.feed_loadingoverlay);
		internetOverlay = (RelativeLayout) findViewById(R.id.feed_internetoverlay);

		// Hides both overlays, since displayLoadingSpinner(false) also hides the internet overlay.
		displayLoadingSpinner(false);
		
		feedListView = (ListView)findViewById(R.id.feed_list);
		// Starts with no feed data. displayFeed later swaps the items into this same adapter.
		feedListView.setAdapter(new Feed_Adapter(Golfer_Archive.this, null));
		feedListView.setOnItemClickListener(new OnItemClickListener(){
			
			/* *********************************************************************
			 * onItemClick(AdapterView<?>, View, int, long)
			 * *********************************************
			 * Attached to the feedListView's OnItemClick, it simply sends the click 
			 * values to the openFeedItem method, which will handle the actions.
			 * 
			 **********************/
			@Override
			public void onItemClick(AdapterView<?> root, View view,
					int position, long id) {
				
				openFeedItem(position);
			}
		});
	}
	
	/* *********************************************************************
	 * 
	 *  downloadHeaders()
	 * ******************
	 * Downloads and parses the RSS feed containing the different RSS feeds.
	 * Download errors are handled by handleDownloadErrors, parse errors by
	 * feedUnavailable. This will not download the feeds themselves; once
	 * the header feed is parsed, the result is sent to generateHeaders.
	 * 
	 * 
	 ***********************************************************************/
	private void downloadHeaders() {
	
		String url = getString(R.string.header_rss_feed);
		
		new PS_HttpRetrieverV2(this, url, true, new HttpRetrieverListenerV2() {
			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			@Override
			public void finished(String result) {
				try {
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(result));

					doc = db.parse(is);
					// A parse that returns no document is reported the same way as a parser
					// exception.
					if (doc != null) {
						generateHeaders(doc);
					} else {
						feedUnavailable(null);
					}
				} catch (ParserConfigurationException e) {
					feedUnavailable(e);
				} catch (SAXException e) {
					feedUnavailable(e);
				} catch (IOException e) {
					feedUnavailable(e);
				}
			}

			@Override
			public void failed(DownloaderException ex) {
				// Header download failures use the same handling as feed failures, including the
				// retry box when nothing is cached.
				handleDownloadErrors(ex);
			}

			@Override
			public void cancelled() {
			}
		}).execute();
	}

	/* *********************************************************************
	 * 
	 *  generateHeaders(Document)
	 * **************************
	 * This method will generate the header list, and attach the listener to
	 * the headers so that when the header is clicked, it downloads the new
	 * RSS feed data to be parsed, by sending the RSS feed # to the 
	 * downloadFeed method.
	 * 
	 * @param document - Must be a valid DOM document, containing basic XML layout
	 * 					it will look for the <feed> elements, which are the
	 * 					various header feeds. 
	 * 
	 ***********************************************************************/
	private void generateHeaders(Document document) {
		
		headers = document.getElementsByTagName("feed");

		// A header document with no <feed> elements is treated like an unreadable feed.
		if (headers.getLength() <= 0) {
			feedUnavailable(null);
			System.out.println("NO HEADERS");
		} else {
			
			handleHeaderTimestamps();
			
			HorizontalListView headerList = (HorizontalListView) findViewById(R.id.header_list);
			header_adapter = new Header_Adapter(this, headers);
			headerList.setAdapter(header_adapter);
			headerList.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> root, View view,
						int position, long id) {
					
					// Checks to see if it's the current feed
					if(position != header_adapter.getSelectedIndex()){

						// The selected index is updated before the download, so retry_connection
						// retries the header the user last picked.
						header_adapter.changeSelectedIndex(position);
						downloadFeed(position);
					}
				}
			});
			
			// Setup the initial RSS feed
			downloadFeed(0);
		}

	}
	
	/* *********************************************************************
	 * 
	 *  handleHeaderTimestamps
	 * ************************
	 * The header timestamps keep track of when the last time the header was
	 * downloaded. This sets that timestamp in the local variable updateTimes
	 * which is checked before the feed is downloaded. If the time since then
	 * is less than updateTime, the RSS feed is loaded from the cache rather
	 * than downloaded again.
	 * 
	 ***********************************************************************/
	private void handleHeaderTimestamps() {
		
		// Appends one entry per header, so updateTimes lines up index for index with headers and
		// with the header list positions passed to downloadFeed.
		for (int i = 0; i < headers.getLength(); i++) {
			
			// -1 marks a header with no stored download time.
			long timestamp = appSharedPrefs.getLong("timestamp_" + i, -1);
			
			if(timestamp == -1){
				updateTimes.add(Long.valueOf("0"));
				Log.e("Morgan", "Timestamp " + i + ": " + 0);
			} else {
				updateTimes.add(timestamp);
				Log.e("Morgan", "Timestamp " + i + ": " + timestamp);
			}
			
		}
	}
	
	/* *********************************************************************
	 * 
	 * downloadFeed(int)
	 * ******************
	 * This will download the RSS feed for the corresponding headerIndex
	 * that was clicked. This will always remove the connection overlay.
	 * If the timestamp difference is greater or equal to updateTime, it
	 * will display the loading spinner overlay and force a PS_HttpRetrieverV2
	 * hard download. This means that instead of loading from the cache
	 * we'll be forcing a download of the RSS feed.
	 * 
	 * When the download finishes it is sent to parseFeedData, in case the
	 * user clicks on multiple headers before the first one finishes downloading
	 * it will cancel the downloading, and proceed to start the new one.
	 * 
	 * 
	 * @param headerIndex - The location in the header XML where the rss 
	 * 						feed is.
	 * 
	 ***********************************************************************/
	private void downloadFeed(final int headerIndex) {
		
		// Removes the user message box
		displayRetryBox(false);

		// The feed address is the text of the first <url> inside the selected <feed> element.
		String feedUrl = ((Element)headers.item(headerIndex)).getElementsByTagName("url").item(0).getTextContent();

		// Cancels any earlier feed request so that a slow response for a previously selected
		// header cannot replace the list for the new one. Its cancelled() callback only logs.
		if(feedDownloader != null)
			feedDownloader.cancelDownload();
		
		long now = System.currentTimeMillis();
		// A never-stored timestamp is held as 0, so timeSinceLast is the full epoch time and
		// always exceeds updateTime, forcing a download on first use. With updateTime = 600000 ms,
		// a download stored 300000 ms ago gives 300000 < 600000, so no force.
		long timeSinceLast = ( now - updateTimes.get(headerIndex));
		final boolean forceDownload = timeSinceLast >= updateTime;
		
		if (forceDownload){
			Log.e("Morgan", "Forcing a download...");
			displayLoadingSpinner(true);
		}
		
		// The fourth argument is the inverse of forceDownload. The spinner is only shown on the
		// forced path, and displayFeed hides it once parsing succeeds.
		feedDownloader = (PS_HttpRetrieverV2) new PS_HttpRetrieverV2(this, feedUrl, true, !forceDownload, true, new HttpRetrieverListenerV2() {
			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			@Override
			public void finished(String result) {
				
				try {
					DocumentBuilder db = dbf.newDocumentBuilder();
					InputSource is = new InputSource();
					is.setCharacterStream(new StringReader(result));
					doc = db.parse(is);
					if (doc != null)
					{
						// The timestamp only moves on a forced download, so the ten-minute window
						// counts from the last hard download, not from the last cached load.
						if (forceDownload) {
							long now = System.currentTimeMillis();
							
							updateTimes.set(headerIndex, now);
							// Timestamps are keyed by header position, not by feed URL, so
							// reordering the <feed> elements attaches old times to different
							// feeds.
							appSharedPrefs.edit().putLong("timestamp_" + headerIndex, now).commit();
							
							Log.e("Morgan", "Setting timestamp " + headerIndex + " to " + now);
						}

						parseFeedData(doc);
					}
				} 
				catch (ParserConfigurationException e) {
					feedUnavailable(e);
				} 
				catch (SAXException e) {
					feedUnavailable(e);
				} 
				catch (IOException e) {
					feedUnavailable(e);
				}
			}
			

			@Override
			public void failed(DownloaderException ex) {
				Log.e("Morgan", "Failure");
				handleDownloadErrors(ex);
				
			}

			@Override
			public void cancelled() {
				Log.e("Morgan", "Download canceled");
			}
		}).execute();
	}

	/* *********************************************************************
	 * 
	 *  parseFeedData(Document)
	 * *************************
	 * This method will check to see if the feed has a <items> subset, this
	 * is what this looks for, and collects all <item>'s within, if there 
	 * is none, then it will default to the whole document. If something
	 * goes wrong while parsing the XML, the stack trace is printed.
	 * 
	 * 
	 * @param doc - Must be a valid DOM document, containing basic XML layout
	 * 					it will look for the <item> elements of the feed.
	 * 
	 ***********************************************************************/
	private void parseFeedData(Document doc) {

		try {
			
			// Prefers the <item> elements inside the first <items> element. Without an <items>
			// wrapper, every <item> in the document is used.
			Element items = (Element)doc.getElementsByTagName("items").item(0);
			
			if (items != null){
				feedItems = items.getElementsByTagName("item");
			} else {
				feedItems = doc.getElementsByTagName("item");
			}
			
			displayFeed(feedItems);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* *********************************************************************
	 * 
	 *  displayFeed
	 * *************
	 * Attaching the feedItems to the feed_adapters, and changing the
	 * feedData.
	 * 
	 * 
	 ***********************************************************************/
	private void displayFeed(NodeList feedItems) {
		
		((Feed_Adapter) feedListView.getAdapter()).changeFeedData(feedItems);
		// Hides the spinner only after the list has new data. It also hides the internet overlay.
		displayLoadingSpinner(false);
	}
	
	/* *********************************************************************
	 * 
	 *  openFeedItem(int)
	 * *******************
	 * This method is triggered when a list item from the ListView was 
	 * clicked, it finds the feed item, and attaches that to oneFeedItem
	 * get's the url node from that oneFeedItem, if it can't get the url
	 * node, then it will go for the link node. It will always go for the
	 * url node first. Both the link and url hold the externalURL
	 * 
	 * 
	 * @param atIndex - the index value of the item in the ListView that
	 * 					was clicked
	 * 
	 ***********************************************************************/
	private void openFeedItem(int atIndex){
		
		final Element oneFeedItem = (Element)feedItems.item(atIndex);
		
		final String feedURL;
		
		// The <url> child takes precedence over <link>. One of the two is needed to open the item.
		Element feedElement = (Element)oneFeedItem.getElementsByTagName("url").item(0);
		if(feedElement != null){
			feedURL = feedElement.getTextContent();
		} else {
			feedURL = oneFeedItem.getElementsByTagName("link").item(0).getTextContent();
		}
		
		if(PS_HttpUtils.isNetworkAvailable(this)){

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedURL));
			// Tags the view intent with this package name as the browser's application id.
			browserIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			startActivity(browserIntent);

		} else {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					 // getParent() is the embedding activity and is null when this screen has no
					 // parent, so the toasts and dialogs here depend on being hosted inside
					 // another activity.
					 Toast.makeText(getParent(), "No internet connection - Feed items can not be downloaded", Toast.LENGTH_SHORT).show();
				}
			});
		}
		
	}
	
	/* *********************************************************************
	 * 
	 *  handleDownloadErrors(DownloaderException)
	 * *****************************
	 * Looks for the specific error either NO_NETWORK_(WITHCACHE/NOCACHE),
	 * REQUEST_BAD_REQUEST, REQUEST_404, REQUEST_TIMEOUT. If it's a
	 * NO_NETWORK_NOCACHE, then it will display the overlay w/ a retry
	 * button, for REQUEST_404, REQUEST_BAD_REQUEST or REQUEST_TIMEOUT, it
	 * will pop up a user message profiling the error. If it's a
	 * NO_NETWORK_WITHCACHE, it will create a toast notification. Any other
	 * error will send out a generic failure message.
	 * 
	 * @param ex - Contains the error
	 * 
	 ***********************************************************************/
	private void handleDownloadErrors(DownloaderException ex) {
		
		switch (ex.error())
		{
			// A stale cached copy is still available here, so only a toast is shown and the list
			// is left as it is.
			case NO_NETWORK_WITHCACHE:{
				runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				        Toast.makeText(getParent(), "No internet connection - Using previously downloaded content", Toast.LENGTH_SHORT).show();
				    }
				});
				break;
			}
			// Nothing cached and no network: the list is emptied and the retry box is offered
			// instead.
			case NO_NETWORK_NOCACHE:{
				runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				    	// The dialog only appears while the retry box is hidden, so repeated
				    	// failed retries don't stack up identical dialogs.
				    	if(internetOverlay.getVisibility() != View.VISIBLE){
				            displayUserMessage("No Internet Connection",
				            			"This application requires an internet connection and there is no offline save of this section.\nPlease connect to the internet to continue.",
					            		"Okay",
				            			null);
				    	}
				        // Must come before displayRetryBox(true). clearOutFeedArea also hides the
				        // internet overlay, so reversing the two leaves no retry box on screen.
				        clearOutFeedArea();
				        displayRetryBox(true);
				    }
				});

				break;
			}
			// Bad requests and missing feeds share one message.
			case REQUEST_BAD_REQUEST:
			case REQUEST_404:{
				displayUserMessage("Could not download feed",
										"Sorry, but the feed is temporarily unavailable.",
										"Okay",
										null);
				break;
			}
			case REQUEST_TIMEOUT:
				displayUserMessage("Could not download feed",
										"Sorry, but the connection to the feed timedout.\nPlease try again.",
										"Okay",
										null);
				break;
			default:{
				displayUserMessage("Could not download feed",
										"Sorry, but the feed could not be downloaded.\nPlease try again.",
										"Okay",
										null);
				break;
			}
		}
	}

	/* *********************************************************************
	 * 
	 *  feedUnavailable()
	 * *******************
	 * This will display a user message saying the feed could not be
	 * downloaded, and print the stack trace of the exception, if any.
	 * 
	 * @param e - The exception related to the issue, may be null.
	 * 
	 ***********************************************************************/
	private void feedUnavailable(Exception e) {
		
		// Used for every parse failure of both the header feed and a single feed. The exception
		// may be null.
		displayUserMessage("Could not download feed",
								"Sorry, but the feed could not be downloaded.\nPlease try again",
								"Okay",
								null);
		
		if(e != null)
			e.printStackTrace();
	}

	/* *********************************************************************
	 * 
	 *  displayLoadingSpinner()
	 * *******************
	 * Displays the item list view loading spinner, it will hide the internet
	 * overlay.
	 * 
	 * @param show - True if you want it to be shown, False if you want it
	 * 					hidden
	 * 
	 ***********************************************************************/
	private void displayLoadingSpinner(boolean show) {

		loadingOverlay.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		internetOverlay.setVisibility(View.INVISIBLE);
	}
	
	/* *********************************************************************
	 * 
	 *  displayRetryBox()
	 * *******************
	 * Displays the item list view retry overlay, it will hide the 
	 * loadingOverlay.
	 * 
	 * @param show - True if you want it to be shown, False if you want it
	 * 					hidden
	 * 
	 ***********************************************************************/
	private void displayRetryBox(boolean show) {

		// Each overlay helper hides the other overlay, so call order matters. In the no-cache
		// branch, clearOutFeedArea must run before displayRetryBox(true), or its
		// displayLoadingSpinner(false) would hide the retry box again.
		internetOverlay.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		loadingOverlay.setVisibility(View.INVISIBLE);
	}
	
	/* *********************************************************************
	 * 
	 *  displayUserMessage(String, String, String, dialogClickListener)
	 * *************************************************
	 * Displays a user box, with an okay button and preformAction called
	 * when the okay buttons is pressed.
	 * 
	 * @param title - The title of the user message box
	 * @param message - The text message inside of the user message box
	 * @param posButText - The okay button's text, default is Okay.
	 * @param okayClickListener - The method that will be called when the 
	 * 								okay button is pressed.
	 * 
	 ***********************************************************************/
	private void displayUserMessage(final String title, final String message, final String posButText, final dialogClickListener okayClickListener){
		// Posted to the UI thread because it is also reached from the download and parse
		// callbacks.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getParent());
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setPositiveButton(posButText, new DialogInterface.OnClickListener() {
							
					public void onClick(DialogInterface dialog, int which){
						// A null listener makes the button only dismiss the dialog.
						if (okayClickListener != null)
							okayClickListener.preformAction();
						
						dialog.dismiss();
					}
				}).create().show();
			}
		});
	}
	
	/* *********************************************************************
	 * 
	 *  onActivityResult(int, int, Intent)
	 * ************************************
	 * Will check to see if the result is from the Captcha. If so, it saves
	 * whether the captcha registration was saved.
	 * 
	 * @param requestCode - The code the activity was started with
	 * @param resultCode - The result code of the activity
	 * @param data - Holds the registerSaved flag.
	 * 
	 ***********************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == CAPTCHACODE &&
		   resultCode == Activity.RESULT_OK)
		{
			Editor editor = appSharedPrefs.edit();
			// A successful result still stores the flag returned in the extra, so registerSaved =
			// false brings the captcha back on the next onCreate. The commit writes synchronously.
			editor.putBoolean("captchaRegistered", data.getBooleanExtra("registerSaved", false));
			editor.commit();
		}
	}
	
	/* *********************************************************************
	 * 
	 *  dialogClickListener
	 * *********************
	 * This interface is used so that the user message can call any type
	 * of method whenever its okay button is pressed.
	 * 
	 ***********************************************************************/
	private interface dialogClickListener {
		public void preformAction();
	}

	/* *********************************************************************
	 * 
	 *  clearOutFeedArea()
	 * ********************
	 * This will hide the internet overlay w/ retry message and the loading
	 * spinner, then it will clear out the currently displayed feed items
	 * from the feedListView. It will do this by attaching a null reference
	 * to the feedItems to the FeedAdapter.
	 * 
	 ***********************************************************************/
	private void clearOutFeedArea() {

		((Feed_Adapter) feedListView.getAdapter()).changeFeedData(null);
		displayLoadingSpinner(false);
	}
	
	/* *********************************************************************
	 * 
	 *  retry_connection()
	 * ********************
	 * This will get the adapter from the headerList, then pull the selected
	 * index, and send it off to the downloadFeed method, so that there can
	 * be a retry at downloading the RSS feed.
	 * 
	 * 
	 ***********************************************************************/
	public void retry_connection(View view) {
		
		HorizontalListView headerList = (HorizontalListView) findViewById(R.id.header_list);
		// No header row yet (the header feed failed too): fetch the headers, which load the first feed
		if(headerList.getAdapter() == null){
			downloadHeaders();
			return;
		}
		int headerIndex = ((Header_Adapter) headerList.getAdapter()).getSelectedIndex();
		
		downloadFeed(headerIndex);
	}
}
