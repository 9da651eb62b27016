/*
 * Each public call builds a flat JSON body with json(), chooses an endpoint and gives post() an
 * Answer that turns the reply into listener callbacks. Platform-dependent endpoints get their
 * store segment from store(). post() sends the request on a new thread and moves the outcome to
 * the main looper. There a null result calls fail(), a body calls done(), and a JSONException from
 * done() also ends in fail(). BASEURL is a public non-final static, so changing it redirects every
 * later call.
 */
package com.sollario.subscriptionsdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls to the subscription server. Each call posts a JSON object on a background thread and
 * answers on the main looper; any HTTP status other than 2xx, a network error or an unreadable
 * answer goes to the failure callback.
 */
public class API_Helper
{
	private static final String TAG = "API_Helper";
	public static String BASEURL = "https://mobileapi.readerapi.example/api/";

	public interface LoginAnswerListener
	{
		public void onSuccess(String userId);
		public void onFail();
	}

	/**
	 * Keeps transport apart from parsing: post() only delivers a body or a failure, and each
	 * caller decides how to read it.
	 */
	private interface Answer
	{
		// An unreadable answer (JSONException) counts as a failure
		public void done(String body) throws JSONException;
		public void fail();
	}

	/**
	 * Platform 1 selects the "amazon" path segment, and every other value, including 0, selects
	 * "google".
	 */
	private static String store(int platform)
	{
		return platform == 1 ? "amazon" : "google";
	}

	/**
	 * Arguments alternate String key and value, so json("a", 1, "b", null) gives {"a":1,"b":""};
	 * null values become empty strings.
	 */
	private static JSONObject json(Object... pairs)
	{
		JSONObject object = new JSONObject();
		try
		{
			for (int i = 0; i < pairs.length; i += 2)
			{
				object.put((String) pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
			}
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}
		return object;
	}

	private static void post(final String url, final JSONObject body, final Answer answer)
	{
		// Created on the caller's thread but bound to the main looper, so answers reach the main
		// thread whichever thread called post.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String result = null;
				try
				{
					HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
					// Connect and read each time out after 20 seconds, and a timeout lands in the
					// catch as a failure.
					con.setConnectTimeout(20000);
					con.setReadTimeout(20000);
					con.setRequestMethod("POST");
					con.setDoOutput(true);
					con.setRequestProperty("Content-Type", "application/json");
					con.setRequestProperty("Accept", "application/json");
					OutputStream out = con.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					// Integer division keeps the hundreds digit, so only 200 to 299 count as
					// success: 204 gives 2, while 302 gives 3.
					if (con.getResponseCode() / 100 == 2)
					{
						// "\\A" matches only at the start of input, so one next() returns the
						// whole body. An empty body gives "" rather than null, so it still reaches
						// done().
						Scanner scanner = new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A");
						result = scanner.hasNext() ? scanner.next() : "";
						scanner.close();
					}
					else
					{
						Log.d(TAG, url + " answered " + con.getResponseCode());
					}
					con.disconnect();
				}
				catch (Exception ex)
				{
					Log.d(TAG, url + " failed: " + ex);
				}
				// result stays null both for a non-2xx status and for an exception, and that null
				// is the only failure signal the main-thread runnable checks.
				final String answerText = result;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (answerText == null)
						{
							answer.fail();
							return;
						}
						try
						{
							answer.done(answerText);
						}
						catch (JSONException ex)
						{
							Log.d(TAG, url + " bad answer: " + ex);
							answer.fail();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Used where the reply body does not matter: any 2xx reply means finished(), even when the
	 * body is empty or not JSON.
	 */
	private static Answer finished(final PS_Misc.APIFinishedListener listener)
	{
		return new Answer()
		{
			@Override
			public void done(String body)
			{
				listener.finished();
			}

			@Override
			public void fail()
			{
				listener.failed();
			}
		};
	}

	public static void addGoogleSinglePurchase(Context context, String packageName, String userId, String sku, String token, String editionGuid, String orderId, PS_Misc.APIFinishedListener listener)
	{
		// Both single-purchase calls take the bundle id from an argument instead of the context,
		// and only this one sends order_id.
		post(BASEURL + "google/singlepurchase", json("bundle_id", packageName, "user_id", userId, "product_id", sku, "token", token, "edition_guid", editionGuid, "order_id", orderId), finished(listener));
	}

	public static void addAmazonSinglePurchase(Context context, String bundleId, String userId, String sku, String token, String editionGuid, PS_Misc.APIFinishedListener listener)
	{
		post(BASEURL + "amazon/singlepurchase", json("bundle_id", bundleId, "user_id", userId, "product_id", sku, "token", token, "edition_guid", editionGuid), finished(listener));
	}

	public static void addSubscriptionPurchase(Context context, int platform, String userId, String sku, String token, String pubGuid, PS_Misc.APIFinishedListener listener)
	{
		post(BASEURL + store(platform) + "/subscriptionpurchase", json("bundle_id", context.getPackageName(), "user_id", userId, "product_id", sku, "token", token, "pub_guid", pubGuid), finished(listener));
	}

	/**
	 * Answer: a JSON array of {"edition_guid": ...}.
	 */
	public static void getSinglePurchase(Context context, String userId, int platform, String packageName, final PS_Misc.GetSinglePurchasesListener listener)
	{
		post(BASEURL + store(platform) + "/singlepurchases", json("bundle_id", packageName, "user_id", userId), new Answer()
		{
			@Override
			public void done(String body) throws JSONException
			{
				// A body that is not an array, or an item without edition_guid, throws before
				// onSuccess. The caller then gets onFail() and never a partial list.
				JSONArray array = new JSONArray(body);
				ArrayList<PS_EditionPurchase> purchases = new ArrayList<PS_EditionPurchase>();
				for (int i = 0; i < array.length(); i++)
				{
					PS_EditionPurchase purchase = new PS_EditionPurchase();
					purchase.editionGuid = array.getJSONObject(i).getString("edition_guid");
					purchases.add(purchase);
				}
				listener.onSuccess(purchases);
			}

			@Override
			public void fail()
			{
				listener.onFail();
			}
		});
	}

	/**
	 * Answer: a JSON array of products with the fields of PS_SubscriptionProduct.
	 */
	public static void getProducts(Context context, int platform, final PS_Misc.GetProductsListener listener)
	{
		post(BASEURL + store(platform) + "/products", json("bundle_id", context.getPackageName()), new Answer()
		{
			@Override
			public void done(String body) throws JSONException
			{
				JSONArray array = new JSONArray(body);
				ArrayList<PS_SubscriptionProduct> products = new ArrayList<PS_SubscriptionProduct>();
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject o = array.getJSONObject(i);
					PS_SubscriptionProduct product = new PS_SubscriptionProduct();
					// product_id is required. A missing name falls back to product_id,
					// display_price to "" and each flag to false.
					product.product_id = o.getString("product_id");
					product.name = o.optString("name", product.product_id);
					product.display_price = o.optString("display_price");
					product.singlepayment = o.optBoolean("singlepayment");
					product.specialpayment = o.optBoolean("specialpayment");
					product.monthly = o.optBoolean("monthly");
					product.annually = o.optBoolean("annually");
					JSONArray days = o.optJSONArray("dayOfWeek");
					for (int d = 0; days != null && d < days.length(); d++)
					{
						product.dayOfWeek.add(days.getString(d));
					}
					products.add(product);
				}
				listener.onSuccess(products);
			}

			@Override
			public void fail()
			{
				listener.onFail();
			}
		});
	}

	/**
	 * Answer: {"user_id": ...}; a refused login is a non-2xx status or an answer without user_id.
	 */
	public static void login(Context context, String email, String password, final LoginAnswerListener listener)
	{
		post(BASEURL + "login", json("bundle_id", context.getPackageName(), "email", email, "password", password), new Answer()
		{
			@Override
			public void done(String body) throws JSONException
			{
				// A 2xx reply without user_id throws here and is reported as onFail().
				listener.onSuccess(new JSONObject(body).getString("user_id"));
			}

			@Override
			public void fail()
			{
				listener.onFail();
			}
		});
	}

	/**
	 * Asks whether a logged-in subscriber may read the edition. Answer: {"access": true|false}.
	 */
	public static void getAccess(Context context, String userId, String pubGuid, String editionGuid, final PS_Misc.GetAccessListener listener)
	{
		post(BASEURL + "access", json("bundle_id", context.getPackageName(), "user_id", userId, "pub_guid", pubGuid, "edition_guid", editionGuid), new Answer()
		{
			@Override
			public void done(String body) throws JSONException
			{
				// A missing or unreadable access field throws, and fail() then reports it as a
				// denial.
				if (new JSONObject(body).getBoolean("access"))
				{
					listener.onAccessGranted();
				}
				else
				{
					listener.onAccessDenied();
				}
			}

			@Override
			public void fail()
			{
				// Network errors and non-2xx statuses also arrive as denials, so callers cannot
				// tell a refusal from a failure.
				listener.onAccessDenied();
			}
		});
	}
}
