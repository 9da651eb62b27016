/*
 * Drives PushSDK registration and unregistration against LocalServer answers, then delivers push
 * messages as broadcasts on both paths. On the GCM path, messages are broadcast straight to the
 * app. On the ADM path, the ADM client answers with registration broadcasts, and the app's
 * receiver starts Golfer_ADMMessageHandler, which runAdmHandler executes. The tests read toasts,
 * posted notifications, sent broadcasts, recorded request URLs and the success count to see each
 * outcome.
 */
package com.sollario.pushsdk;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.droid.vistahub.LocalServer;
import com.sollario.golfermagazine.Golfer_ADMMessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushSDKTest {
	private static final String REGISTER = "http://push.readerapi.example/api/devices/register";
	private static final String UNREGISTER = "http://push.readerapi.example/api/devices/unregister";
	private Application app;
	/**
	 * Counts SuccessListener calls. JUnit makes a new instance per test, so each test starts from
	 * 0.
	 */
	private int successes;

	@Before
	public void setUp() throws Exception {
		LocalServer.reset();
		app = RuntimeEnvironment.getApplication();
	}

	private final Interfaces.SuccessListener listener = () -> successes++;

	private void register(String os) {
		// Toasts are reset first, so the wait below sees only the toast from this registration,
		// whether it succeeded or failed.
		ShadowToast.reset();
		PushSDK.registerDevice(app, os, listener);
		LocalServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private Intent told() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The most recent broadcast the app sent, which is where the ADM handler's ON_MESSAGE
		// intent is looked for.
		return sent.get(sent.size() - 1);
	}

	/** Runs the ADM message handler for each intent the app's ADM receiver handed on. */
	private void runAdmHandler() {
		Intent intent;
		LocalServer.waitFor(() -> true);
		// Each service start is checked to be the app's ADM handler before it is created and given
		// one start command. The queue is drained, so any number of handed-on intents is handled.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(Golfer_ADMMessageHandler.class.getName(), intent.getComponent().getClassName());
			Robolectric.buildService(Golfer_ADMMessageHandler.class, intent).create().startCommand(0, 1);
		}
	}

	private void updateApp() throws Exception {
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
		// Raising versionCode and reinstalling makes the installed app look updated, which is what
		// PushSDK compares against the stored registration.
		info.versionCode++;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void registersThroughGcmAndPostsANotificationPerMessage() {
		LocalServer.answer("devices/register", 200, "{\"id\":\"dev-7\"}");
		register("android");
		assertTrue(PushSDK.isDeviceRegistered(app));
		assertEquals(1, successes);
		// The first request recorded is the registration URL, which also shows no earlier request
		// was made.
		assertEquals(REGISTER, LocalServer.requests().get(0));

		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("alert", "The July issue is out").putExtra("id", "12"));
		LocalServer.waitFor(() -> notification(12) != null);
		assertEquals("The July issue is out", notification(12).extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(notification(12).contentIntent).getSavedIntent();
		assertEquals(PS_TabHostActivity.class.getName(), open.getComponent().getClassName());
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("alert", "No id"));
		// A message without an "id" extra is posted under notification id 0.
		LocalServer.waitFor(() -> notification(0) != null);
	}

	@Test
	public void registrationFailuresStoreNothingAndAnAppUpdateRegistersAgain() throws Exception {
		LocalServer.answer("devices/register", 500, "");
		register("android");
		// A 500 answer gives the failure toast and stores no registration.
		assertEquals("Could not register to notifications at this time. Please try again", ShadowToast.getTextOfLatestToast());
		LocalServer.answer("devices/register", 200, "{\"error\":\"unknown app\"}");
		PushSDK.registerDevice(app, "android", listener);
		LocalServer.waitFor(() -> ShadowLog.getLogsForTag("Push").stream().anyMatch(log -> log.msg.equals("Device Registered")));
		// A 200 answer whose JSON has no "id" is logged as "Device Registered" but neither stores
		// a registration nor calls the listener.
		assertFalse(PushSDK.isDeviceRegistered(app));
		assertEquals(0, successes);

		LocalServer.answer("devices/register", 200, "{\"id\":\"dev-7\"}");
		register("android");
		PushSDK.registerDevice(app, "android", listener);
		LocalServer.waitFor(() -> true);
		// Three requests: the 500, the body without an id, and the successful one. The second
		// registerDevice call after success sends nothing, because the device is already
		// registered for this version.
		assertEquals(3, LocalServer.requests().size());

		updateApp();
		PushSDK.registerDevice(app, "android", listener);
		// After the update, the same call sends a fourth request, and the listener fires a second
		// time.
		LocalServer.waitFor(() -> LocalServer.requests().size() == 4 && successes == 2);
	}

	@Test
	public void unregisterTellsTheServerAndClearsTheRegistrationEvenAfterAnAppUpdate() throws Exception {
		LocalServer.answer("devices/register", 200, "{\"id\":\"dev-7\"}");
		LocalServer.answer("devices/unregister", 503, "");
		register("android");
		updateApp();
		ShadowToast.reset();
		PushSDK.unregisterDevice(app, "android", listener);
		LocalServer.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Could not unregister from notifications at this time. Please try again", ShadowToast.getTextOfLatestToast());
		// A 503 from unregister gives its own failure toast and keeps the registration, even
		// though the app version changed after registering.
		assertTrue(PushSDK.isDeviceRegistered(app));

		LocalServer.answer("devices/unregister", 200, "");
		PushSDK.unregisterDevice(app, "android", listener);
		LocalServer.waitFor(() -> !PushSDK.isDeviceRegistered(app));
		assertEquals(2, successes);
		// Requests by index: 0 is the registration, 1 the failed unregister, 2 the successful
		// unregister. The two successes are the registration and that unregister.
		assertEquals(UNREGISTER, LocalServer.requests().get(2));
	}

	@Test
	public void admRegistersThroughTheAppHandlerThatPostsAndBroadcastsMessages() {
		LocalServer.answer("devices/register", 200, "{\"id\":\"adm-3\"}");
		LocalServer.answer("devices/unregister", 200, "");
		PushSDK.registerDevice(app, PushSDK.AMAZON, listener);
		// The handler must be run by hand here: registering on the ADM path only reaches the
		// server once the handler gets the registration intent.
		runAdmHandler();
		LocalServer.waitFor(() -> PushSDK.isDeviceRegistered(app));
		assertEquals(REGISTER, LocalServer.requests().get(0));

		app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("alert", "Weekend tips").putExtra("id", "4"));
		runAdmHandler();
		LocalServer.waitFor(() -> told().getAction().endsWith("ON_MESSAGE"));
		assertEquals("Weekend tips", notification(4).extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(notification(4).contentIntent).getSavedIntent();
		assertEquals(PS_TabHostActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Weekend tips", open.getStringExtra("alert"));
		// The ON_MESSAGE broadcast carries the app's package as its category and passes the
		// message's "id" extra through unchanged.
		assertEquals("com.sollario.droid.vistahub", told().getCategories().iterator().next());
		assertEquals("4", told().getStringExtra("id"));
		app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("alert", "No id"));
		runAdmHandler();
		LocalServer.waitFor(() -> notification(0) != null);

		PushSDK.unregisterDevice(app, PushSDK.AMAZON, listener);
		runAdmHandler();
		LocalServer.waitFor(() -> !PushSDK.isDeviceRegistered(app));
		// Request 1 is the unregister URL, so the message handling between the two calls sent no
		// request.
		assertEquals(UNREGISTER, LocalServer.requests().get(1));
	}
}
