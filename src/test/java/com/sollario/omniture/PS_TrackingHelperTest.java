/*
 * Checks the static PS_TrackingHelper against the shared ADMS_Measurement instance, whose public
 * fields show what was configured. It also checks the device string, IP address and user agent
 * that bootSequence derives from the activity's screen and the build. The date helpers are checked
 * against fixed and current dates.
 */
package com.sollario.omniture;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import com.adobe.adms.measurement.ADMS_Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PS_TrackingHelperTest {

	private Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void configuresMeasurementAndTracksTheActivity() {
		Activity a = activity();
		PS_TrackingHelper.configureAppMeasurement(a, "golfrsid", "metrics.example");
		ADMS_Measurement m = ADMS_Measurement.sharedInstance(a);
		// configureAppMeasurement keeps the same shared instance in _measurement, so later calls
		// such as startActivity reach the object checked here.
		assertSame(m, PS_TrackingHelper._measurement);
		assertEquals("golfrsid", m.reportSuiteIDs);
		assertEquals("metrics.example", m.trackingServer);
		// SSL is switched on by configureAppMeasurement itself, since the test passes no SSL
		// argument.
		assertTrue(m.ssl);
		PS_TrackingHelper.startActivity(a);
		assertSame(a, m.activity);
		PS_TrackingHelper.stopActivity();
		assertEquals(null, m.activity);
	}

	@Test
	public void bootSequenceBuildsDeviceStringAndUserAgent() throws Exception {
		Activity a = activity();
		PS_TrackingHelper.bootSequence(a, "Golfer");
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		assertEquals("Android Phone", PS_TrackingHelper.getDeviceString());
		String ip = null;
		// Picks the expected IP address the same way as the helper is expected to: non-loopback
		// IPv4. The loop keeps the last such address it finds. The check is skipped when the
		// machine has none.
		for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress i : Collections.list(n.getInetAddresses()))
				if (!i.isLoopbackAddress() && i instanceof Inet4Address) ip = i.getHostAddress();
		if (ip != null) assertEquals(ip, PS_TrackingHelper.ipAddress);
		// With Robolectric's default medium-density screen, the agent reads, for example, "Android
		// Phone#Android:<release>#Golfer:1.0#width:<w>#height:<h>#density:medium#". Each field is
		// joined by "#", and the string ends with one.
		assertEquals("Android Phone#Android:" + Build.VERSION.RELEASE + "#Golfer:1.0#width:" + dm.widthPixels + "#height:"
				+ dm.heightPixels + "#density:" + "medium" + "#", PS_TrackingHelper.userAgent);
		// The xlarge screen qualifier alone turns the device string to the tablet value. Each call
		// to bootSequence recomputes it from a fresh activity.
		RuntimeEnvironment.setQualifiers("xlarge");
		PS_TrackingHelper.bootSequence(activity(), "Golfer");
		assertEquals("Android Tablet", PS_TrackingHelper.getDeviceString());
		// The manufacturer takes priority over the xlarge screen, which is still set, and gives a
		// third device string.
		ShadowBuild.setManufacturer("Amazon");
		PS_TrackingHelper.bootSequence(activity(), "Golfer");
		assertEquals("Kindle Fire", PS_TrackingHelper.getDeviceString());
	}

	@Test
	public void dayAndHourHelpers() {
		// The helper reads dd/MM/yyyy: 25/12/2023 parses to a Monday. The ISO-style string in the
		// next line does not parse, and the helper returns an empty string.
		assertEquals("Monday", PS_TrackingHelper.setDayofWeek("25/12/2023"));
		assertEquals("", PS_TrackingHelper.setDayofWeek("2023-12-25"));
		Calendar now = Calendar.getInstance();
		assertEquals(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date()), PS_TrackingHelper.setCurrentDayofWeek());
		// The hour is 0 to 23 with no zero padding, as String.valueOf gives, for example "7", not
		// "07".
		assertEquals(String.valueOf(now.get(Calendar.HOUR_OF_DAY)), PS_TrackingHelper.setCurrentHourofDay());
	}
}
