/*
 * Fetches the body at one URL on a background thread with the Apache HTTP client, and keeps a copy
 * of each fetched body in a file under the app's files directory, named from the URL. With a
 * connection, doInBackground fetches the body and rewrites that file, unless forceUseCache is set
 * and a file already exists, in which case the file is returned. Without a connection, it reads
 * the file when useCache is true. onPostExecute then hands a non-empty result to the listener and
 * reports anything else as cancelled.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class PS_ApacheHttpRetriever extends AsyncTask<Object, Integer, String> {
    private static final String FEED_FILE_LOCATION = "feeds";
    private static String TAG = "PS_HttpRetriever";
    /**
     * Read only when no network is available; with a connection the fetched body is written to
     * disk whatever this holds.
     */
    private Boolean useCache = true;
    private Boolean forceUseCache = false;
    private Context context;
    private String urlStr;
    private ApacheHttpRetrieverListener listener;
    /**
     * Stays null when a constructor receives null, so the user agent then begins with "null#".
     */
    private String deviceString;

    public PS_ApacheHttpRetriever(Context context, String urlStr, String device, ApacheHttpRetrieverListener listener) {
        this.context = context;
        this.listener = listener;
        this.urlStr = urlStr;

        if (device != null) {
            deviceString = device;
        }
    }

    public PS_ApacheHttpRetriever(Context context, String urlStr, String device, Boolean forceUseCache, ApacheHttpRetrieverListener listener) {
        this.context = context;
        this.urlStr = urlStr;
        this.forceUseCache = forceUseCache;
        this.listener = listener;

        if (device != null) {
            deviceString = device;
        }
    }

    /**
     * Returns the response body with its line breaks removed, since readLine strips them and the
     * lines are appended with nothing between. The status code is not examined, so an error page's
     * body is returned like any other. Returns null when there is no entity or an I/O error
     * occurs.
     */
    private String connect(String urlStr) {
        try {
            HttpClient httpclient = new DefaultHttpClient();
            String userAgent = getUserAgentString();

            // The header is set only when the use_user_agent string resource parses as true; any
            // other text leaves the client's default agent.
            if (Boolean.parseBoolean(context.getString(R.string.use_user_agent))) {
                httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
            }

            HttpGet httpget = new HttpGet(urlStr);
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream is = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }


                is.close();

                String output = sb.toString();
                is.close();

                return output;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected String doInBackground(Object... params) {

        try {
            if (PS_HttpUtils.isNetworkAvailable(context)) {

                if (forceUseCache) {
                    String cachedFile = getFromDisk(context, urlStr);

                    if (cachedFile !=null) {
                        return getFromDisk(context, urlStr);
                    }
                }

                // A null body from connect makes saveToDisk throw on data.getBytes(), and the
                // catch below turns that into a null result.
                String data = connect(urlStr);

                saveToDisk(context, data, urlStr);

                return data;

            } else if (useCache) {
                // Offline: the cached copy, or null when none was ever saved for this URL.
                return getFromDisk(context, urlStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String generateFileName(Context context, String urlStr) {
        String filePath;
        File dir;

        filePath = context.getFilesDir() + "/" + FEED_FILE_LOCATION + "//";
        dir = new File(filePath);

        dir.mkdirs();

        return filePath + normalizeUrl(urlStr) + ".xml";
    }

    /**
     * FileOutputStream truncates, so any earlier copy is replaced, with bytes in the platform
     * default charset. I/O failures are only printed, so the caller cannot tell that the copy was
     * not written.
     */
    private static void saveToDisk(Context context, String data, String urlStr) {
        String finalPath = generateFileName(context, urlStr);

        File file = new File(finalPath);


        try {
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);

            fos.write(data.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the same path as generateFileName but does not create the directory. Returns null
     * when no file exists, and "" when the file is empty or reading fails after the file is found.
     */
    private static String getFromDisk(Context context, String urlStr) {
        String filePath = context.getFilesDir() + "/" + FEED_FILE_LOCATION + "//";
        String finalPath = filePath + normalizeUrl(urlStr) + ".xml";
        String data = null;

        File file = new File(finalPath);

        if (file.exists()) {
            data = "";
            try {
                FileInputStream fis = new FileInputStream(file);
                // Sizes the buffer from available(), which for a local file is taken as the whole
                // length; the loop reads until end of stream, or stops at once for an empty file.
                byte[] input = new byte[fis.available()];
                while (fis.read(input) > 0) {
                }
                fis.close();

                data = data + new String(input);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        if (result != null) {
            if (result.length() > 0) {
                listener.finished(result);
            } else {
                listener.cancelled();
            }
        } else {
            listener.cancelled();
        }

        listener = null;
    }

    /**
     * Joins device, Android release, app version, screen size and density with '#' separators and
     * a trailing '#'. Example: device "tab", release 4.4, version 1.0, 800x1280 at DENSITY_XHIGH
     * gives "tab#Android:4.4#ExampleApp:v1.0#width:800#height:1280#density:xhigh#". Any exception,
     * such as the package lookup failing, yields null.
     */
    protected String getUserAgentString() {
        String userAgentString;

        try {
            String user = deviceString + "#";
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            String androidVersion = "Android:" + Build.VERSION.RELEASE;
            String appVersion = "#ExampleApp:v"
                    + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String screenWidth = "#width:" + display.getWidth();
            String screenHeight = "#height:" + display.getHeight();
            String screenDensity = "#density:";

            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            // Any density value not listed below is reported as high.
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    screenDensity += "low";
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    screenDensity += "medium";
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    screenDensity += "high";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    screenDensity += "xhigh";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    screenDensity += "xxhigh";
                    break;
                default:
                    screenDensity += "high";
            }

            userAgentString = user + androidVersion + appVersion + screenWidth + screenHeight + screenDensity + "#";

            Log.d("Kim", userAgentString);
        } catch (Exception e) {
            userAgentString = null;
        }

        return userAgentString;
    }

    public void setUseCache(Boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * Only dots and slashes are removed, so characters such as ':' or '?' stay in the file name.
     * URLs that differ only by dots or slashes, like "a.b/c" and "ab/c", share one file.
     */
    private static String normalizeUrl(String str) {
        return str.replace(".", "").replace("/", "");
    }

    public interface ApacheHttpRetrieverListener {
        void finished(String str);

        void cancelled();
    }
}
