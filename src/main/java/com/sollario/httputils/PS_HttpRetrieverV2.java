/*
 * Fetches the text body of one URL on an AsyncTask background thread and keeps a copy as a file in
 * the app's private files directory, under a name built from normalizeUrl plus ".xml".
 * doInBackground picks between that cache and the network using the flags and a network check, and
 * calls connect for a GET that follows 301 responses by hand and maps HTTP errors onto
 * DownloaderException codes. saveToDisk and getFromDisk share one file path per URL. Failures go
 * to listener.failed, and the failureReported field keeps a fetch from reporting twice. A
 * non-empty result reaches listener.finished in onPostExecute.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sollario.httputils.DownloaderException.ERROR;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class PS_HttpRetrieverV2 extends AsyncTask<Object, Integer, String> {

    private Context context;
    private String urlStr;

    private static final String FEED_FILE_LOCATION = "feeds";

    /**
     * useCacheOffline lets an offline fetch read the cache, useCacheOnFailedUpdate lets a failed
     * online fetch read it, and forceUseCache reads it first even with a network. A fetched body
     * is saved only when one of the first two is set, and showLogs gates every Log.d call.
     */
    private Boolean useCacheOffline = true, useCacheOnFailedUpdate = false, forceUseCache = false, showLogs = false;

    private HttpRetrieverListenerV2 listener;

    /**
     * Kept as a field so cancelDownload, called from another thread, can disconnect it; each
     * followed redirect overwrites it with the newer connection.
     */
    private HttpURLConnection ucon = null;

    private String redirectBaseUrl = null;

    // Set once connect() has reported a failure, so that each fetch reports only one.
    private boolean failureReported = false;


    public PS_HttpRetrieverV2(Context context, String url, HttpRetrieverListenerV2 listener) {
        this.context = context;
        this.listener = listener;
        this.urlStr = url.replace(" ", "%20");
    }

    public PS_HttpRetrieverV2(Context context, String url, Boolean useOfflineCache, HttpRetrieverListenerV2 listener) {
        this.context = context;
        this.useCacheOffline = useOfflineCache;
        this.listener = listener;
        this.urlStr = url.replace(" ", "%20");
    }

    /**
     * The flags arrive in the order offline, forced, on-failure, which differs from the order of
     * the field declarations.
     */
    public PS_HttpRetrieverV2(Context context, String url, Boolean canUseCacheOffline, Boolean forceUseCache, Boolean canUseCacheOnFailure, HttpRetrieverListenerV2 listener) {
        this.context = context;
        this.urlStr = url.replace(" ", "%20");
        this.useCacheOffline = canUseCacheOffline;
        this.forceUseCache = forceUseCache;
        this.useCacheOnFailedUpdate = canUseCacheOnFailure;
        this.listener = listener;
    }


    //-------- Set Methods ---------------------------//

    public void setRedirectBaseUrl(String redirectUrl) {
        this.redirectBaseUrl = redirectUrl;
    }

    public void setShowLogs(Boolean showLogs) {
        this.showLogs = showLogs;
    }

    //---------------------------------------------------

    /**
     * Downloading using HTTPUrlConnection
     */

    @Override
    protected String doInBackground(Object... params) {
        String result = null;

        try {
            if (showLogs) {
                Log.d(getClass().getSimpleName(), "starting up");
            }

            if (PS_HttpUtils.isNetworkAvailable(context)) {
                // With a network and forceUseCache set, a cached copy is returned at once and is
                // not rewritten; if there is none, the code falls through to a normal fetch.
                if (forceUseCache && !this.isCancelled()) {
                    result = getFromDisk(context, urlStr);
                    if (result != null)
                        return result;
                }

                result = null;
                if (!this.isCancelled())
                    result = connect(urlStr); //Fetching data

                // connect() may already have called failed() for an HTTP error or an IOException;
                // that first report stands, and a cancelled fetch reports nothing.
                if (result == null) {
                    if (showLogs)
                        Log.d(getClass().getSimpleName(), "content null");

                    // Falling back returns the cached copy without calling failed. FILE_NOTFOUND
                    // is reported only when there is no copy and connect has not already reported.
                    if (useCacheOnFailedUpdate && !this.isCancelled()) {
                        result = getFromDisk(context, urlStr); //If fetch from web fails, get from disk
                        if (result == null && !failureReported && !this.isCancelled()) {
                            listener.failed(new DownloaderException(ERROR.FILE_NOTFOUND, null, 0));
                            result = null;
                        }
                        return result;
                    }

                    if (!failureReported && !this.isCancelled())
                        listener.failed(new DownloaderException(ERROR.BADDOWNLOAD_NOCACHE, null, 0));
                    return null;
                }

                // The URL key here is the original urlStr, so a body reached through redirects is
                // still cached under the first URL.
                if ((useCacheOffline || useCacheOnFailedUpdate) && !this.isCancelled())
                    saveToDisk(context, result, urlStr);

                if (showLogs)
                    Log.d(getClass().getSimpleName(), "content not null, returning content");

                return result;

            } else {
                // Without a network a cached copy is still announced through failed with
                // NO_NETWORK_WITHCACHE, so the listener receives failed and then finished for the
                // same fetch.
                if (useCacheOffline && !this.isCancelled()) {
                    result = null;
                    result = getFromDisk(context, urlStr);
                    if (result != null) {
                        listener.failed(new DownloaderException(ERROR.NO_NETWORK_WITHCACHE, null, 0));
                        return result;
                    } else {
                        listener.failed(new DownloaderException(ERROR.NO_NETWORK_NOCACHE, null, 0));
                    }
                } else {
                    listener.failed(new DownloaderException(ERROR.NO_NETWORK_NOCACHE, null, 0));
                }
            }
        } catch (Exception ex) {
            // Any unexpected exception is reported as EXCEPTION even after cancellation, and the
            // task then returns null.
            listener.failed(new DownloaderException(ERROR.EXCEPTION, ex, 0));
            ex.printStackTrace();
        }

        if (showLogs)
            Log.d(getClass().getSimpleName(), "complete failure");

        return null;
    }


    /**
     * Returns the body as a String, or null after a failure, a cancellation or a redirect that
     * itself returns null. It sets failureReported whenever it calls failed.
     */
    private String connect(String url) {
        ByteArrayOutputStream bout = null;
        BufferedInputStream fin = null;

        try {
            if (showLogs)
                Log.d(getClass().getSimpleName(), "Url: " + url);

            URL u = new URL(url);

            if (!this.isCancelled()) {
                ucon = (HttpURLConnection) u.openConnection();
                ucon.setRequestMethod("GET");
                // Redirects are handled manually, and only 301 is followed; any other 3xx code is
                // below 400, so its body is read and returned as the result.
                ucon.setInstanceFollowRedirects(false);

                ucon.connect();

                //--- Check for redirect
                int rcode = ucon.getResponseCode();

                if (showLogs)
                    Log.d(getClass().getSimpleName(), "Response code: " + rcode);

                switch (rcode) {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                        String redirect_location = ucon.getHeaderField("Location");
                        // If the header is missing, replace throws a NullPointerException, which
                        // the generic catch swallows; doInBackground then does the reporting.
                        if (redirectBaseUrl != null)
                            return connect(redirectBaseUrl + redirect_location.replace(" ", "%20"));
                        else
                            return connect(redirect_location.replace(" ", "%20"));
                }

                //--- Request Error
                if (rcode >= 400) {
                    // The code is passed in again by setHttpCode only in the default case, for
                    // example 500 becomes REQUEST_OTHERHTTPCODE carrying 500.
                    DownloaderException ex = new DownloaderException(null, null, rcode);
                    switch (rcode) {
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            ex.setError(ERROR.REQUEST_BAD_REQUEST);
                            break;
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            ex.setError(ERROR.REQUEST_UNAUTHORIZED);
                            break;
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            ex.setError(ERROR.REQUEST_FORBIDDEN);
                            break;
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            ex.setError(ERROR.REQUEST_404);
                            break;
                        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                            ex.setError(ERROR.REQUEST_TIMEOUT);
                            break;
                        case HttpURLConnection.HTTP_UNAVAILABLE:
                            ex.setError(ERROR.REQUEST_SERVICE_UNAVAILABLE);
                            break;
                        default:
                            ex.setError(ERROR.REQUEST_OTHERHTTPCODE);
                            ex.setHttpCode(rcode);
                            break;
                    }

                    // Set before the callback so that doInBackground, seeing a null result, does
                    // not add a second report.
                    failureReported = true;
                    listener.failed(ex);
                    return null;
                }

                if (!this.isCancelled()) {
                    // The whole body is buffered in memory in chunks of 8192 bytes and decoded
                    // with the platform default charset.
                    fin = new BufferedInputStream(ucon.getInputStream());
                    bout = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int bytesRead = fin.read(buffer);

                    while (bytesRead != -1) {
                        bout.write(buffer, 0, bytesRead);

                        bytesRead = fin.read(buffer);
                    }

                    fin.close();

                    ucon.disconnect();
                    return new String(bout.toByteArray());
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            failureReported = true;
            listener.failed(new DownloaderException(ERROR.MALFORMED_URL, e, 0));
        } catch (IOException ex) {
            // A read broken by cancelDownload's disconnect arrives here after cancel(true), so it
            // is dropped instead of being reported.
            if (!this.isCancelled()) {
                failureReported = true;
                listener.failed(new DownloaderException(ERROR.IOEXCEPTION, ex, 0));
            }
            ex.printStackTrace();
        } catch (Exception ex) {
            // Other exceptions are only printed and leave failureReported false, so doInBackground
            // reports BADDOWNLOAD_NOCACHE or falls back to the cache.
            ex.printStackTrace();
        }

        return null;
    }

    public static String generateFileName(Context context, String url) {
        // Builds the same "feeds" directory and normalizeUrl-plus-".xml" name that saveToDisk and
        // getFromDisk use, returned as a path string.
        String path = context.getFilesDir() + "/" + FEED_FILE_LOCATION + "//";
        return path + PS_HttpUtils.normalizeUrl(url) + ".xml";
    }

    private void saveToDisk(Context context, String result, String url) {
        File dir = new File(context.getFilesDir() + "/" + FEED_FILE_LOCATION);

        if (!dir.exists())
            dir.mkdirs();

        File out = new File(dir, PS_HttpUtils.normalizeUrl(url) + ".xml");
        try {
            out.createNewFile();

            if (showLogs)
                Log.d(getClass().getSimpleName(), "Saving to: " + out.getAbsolutePath());

            // FileOutputStream truncates any earlier copy, so each successful fetch replaces the
            // cached text.
            FileOutputStream outFile = new FileOutputStream(out);
            outFile.write(result.getBytes());
            outFile.close();

        } catch (IOException e) {
            // A write failure is reported, yet doInBackground still returns the fetched body, so
            // the listener can get failed followed by finished.
            listener.failed(new DownloaderException(ERROR.IOEXCEPTION, e, 0));
            e.printStackTrace();
        }
    }

    private String getFromDisk(Context context, String url) {
        File dir = new File(context.getFilesDir() + "/" + FEED_FILE_LOCATION);

        if (!dir.exists())
            dir.mkdirs();

        // A missing file returns null without any report; only an I/O error while reading calls
        // failed.
        File in = new File(dir, PS_HttpUtils.normalizeUrl(url) + ".xml");

        if (in.exists()) {
            String result = "";
            FileInputStream inFile = null;

            try {
                inFile = new FileInputStream(in);
                // The buffer is sized from available(), which is taken as the file length, and the
                // loop keeps reading until that many bytes are in or the stream ends.
                byte[] input = new byte[inFile.available()];

                // Fill the buffer; stops at end of stream or once the buffer is full
                int offset = 0;
                int read;
                while (offset < input.length && (read = inFile.read(input, offset, input.length - offset)) != -1) {
                    offset += read;
                }
                inFile.close();

                return result + new String(input);
            } catch (FileNotFoundException e) {
                listener.failed(new DownloaderException(ERROR.FILE_NOTFOUND, e, 0));
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                listener.failed(new DownloaderException(ERROR.IOEXCEPTION, e, 0));
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }


    //---------------------------------//
    // Done/Cancelled methods
    //---------------------------------//

    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);

        // Null and empty strings produce no callback here, so a server that sends an empty body
        // causes neither finished nor failed.
        if (result != null && result.length() > 0) {
            listener.finished(result);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // AsyncTask runs this instead of onPostExecute once the task is cancelled, on the main
        // thread.
        listener.cancelled();
    }

    public void cancelDownload() {
        // Cancelling first marks the task, so the read that the disconnect then breaks is not
        // reported as a failure; disconnecting unblocks it without waiting for the stream.
        cancel(true);
        if (this.ucon != null) {
            this.ucon.disconnect();
        }
    }

    /**
     * Reads the cache on the calling thread and returns null when no copy exists; a read error is
     * reported through failed.
     */
    public String getCachedCopy() {
        return getFromDisk(context, urlStr);
    }

    public void setUseCache(Boolean useCache) {
        // Changes only the offline flag; it has an effect only when called before the task starts
        // running.
        this.useCacheOffline = useCache;
    }

    //---------------------------------//

    public interface HttpRetrieverListenerV2 {
        /**
         * Called from the background thread by doInBackground and connect, and from the caller's
         * thread through getCachedCopy, whereas finished and cancelled run on the main thread.
         */
        public void failed(DownloaderException ex);

        public void finished(String ret);

        public void cancelled();
    }

}
