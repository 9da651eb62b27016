package com.sollario.android.reader.framework.xml.appsettings;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.sollario.android.reader.framework.R;

import java.io.InputStream;
import java.lang.reflect.Field;

import org.xmlpull.v1.XmlPullParser;

/**
 * Loads the app settings from the file shipped with the app (res/raw/appsettings.xml). The
 * attributes of the root element set the PS_AppSettings string fields of the same name; each
 * "publication" element adds a PS_PublicationSettings filled from its attributes the same way.
 * Attributes without a matching field are ignored.
 */
public class PS_AppSettingsManager {

	private static final String TAG = "AppSettings";
	
	private PS_AppSettings appSettings;
	
	/**
	 * The first start tag is the root element; its attributes fill appSettings. After that, only
	 * "publication" elements count, at any depth, and every other element is skipped.
	 */
	public PS_AppSettingsManager(Context context){
		appSettings = new PS_AppSettings();
		InputStream in = null;
		try{
			in = context.getResources().openRawResource(R.raw.appsettings);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			boolean root = true;
			for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()){
				if(event != XmlPullParser.START_TAG)
					continue;
				if(root){
					fill(appSettings, parser);
					root = false;
				} else if(parser.getName().equals("publication")){
					PS_PublicationSettings publication = new PS_PublicationSettings();
					fill(publication, parser);
					appSettings.publications.add(publication);
				}
			}
		} catch(Exception ex){
			Log.e(TAG, "Could not read the app settings", ex);
		} finally {
			// A failure to close is ignored so it cannot replace the logged parse error.
			try{
				if(in != null)
					in.close();
			} catch(Exception ex){
			}
		}
	}
	
	/**
	 * getField finds only public fields, and the attribute name must match the field name exactly,
	 * including case. Fields whose type is not String are left unchanged without a warning.
	 */
	private static void fill(Object target, XmlPullParser parser){
		for(int i = 0; i < parser.getAttributeCount(); i++){
			try{
				Field field = target.getClass().getField(parser.getAttributeName(i));
				if(field.getType() == String.class)
					field.set(target, parser.getAttributeValue(i));
			} catch(Exception ex){
				Log.w(TAG, "Unknown setting " + parser.getAttributeName(i));
			}
		}
	}
	
	public PS_AppSettings getAppSettings(){
		return appSettings;
	}
}
