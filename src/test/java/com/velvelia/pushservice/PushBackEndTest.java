/*
 * Runs the plug-in against PushServer, a local HTTP server started for each test. It listens on a
 * free port and keeps its data files in a temporary folder. Tests seed pushes.txt, groups.txt and
 * news.txt, then check three things: what PSStart writes to preferences and devices.txt, how
 * GetPSUrl falls back once the server is stopped, and what one poll through PSService.getPSData
 * turns into notifications, broadcasts and stored news.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushBackEndTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private PushServer server;
	private Path data;

	@Before
	public void startBackEnd() throws Exception {
		data = folder.getRoot().toPath();
		// Port 0 lets the JDK pick a free port; getPort() reads it back for the proxy property and
		// base().
		server = new PushServer(0, data);
		// the setting that points the code's fixed hosts at the stand-in
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void stopBackEnd() {
		server.stop();
		// Clearing the proxy properties keeps later tests in the same JVM from routing requests to
		// a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private String base() {
		return "http://localhost:" + server.getPort() + "/PushScripts/";
	}

	private static String md5(String text) throws Exception {
		// Hex MD5 digest, zero-padded to 32 characters by %032x so leading zero bytes survive.
		// This is the same form PushServer compares against the hash parameter.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
	}

	@Test
	public void startRegistersDeviceAndAsksForService() throws Exception {
		String uid = PSInit.PSStart(context, "small_icon_notify", "Game", "");
		assertEquals(uid, prefs.getString("UID", ""));
		// PSURL must hold exactly the base URL that psgeturl.php answers with.
		assertEquals(base(), prefs.getString("PSURL", ""));
		assertEquals("Game", prefs.getString("blank_title", ""));
		assertEquals("small_icon_notify", prefs.getString("s_app_icon", ""));
		assertEquals(PSService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

		Path devices = data.resolve("devices.txt");
		// Registration is sent on another thread, so devices.txt is polled for up to 100 × 50 ms =
		// 5 s until it is non-empty.
		for (int wait = 0; wait < 100 && devices.toFile().length() == 0; wait++) {
			Thread.sleep(50);
		}
		// The line is package;uid;date;timeoffset as psregistrar.php appends it. The date must be
		// yyyy-MM-dd HH:mm:ss and the offset an integer that may be negative.
		assertTrue(Files.readAllLines(devices).get(0).matches(Pattern.quote(context.getPackageName() + ";" + uid + ";") + "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2};-?\\d+"));
		// A second PSStart must return the same UID, so the stored one is reused instead of a new
		// one being made.
		assertEquals(uid, PSInit.PSStart(context, "small_icon_notify", "Game", ""));
	}

	@Test
	public void urlFallsBackWhenBackEndUnreachable() {
		server.stop();
		// With the server stopped and nothing stored, GetPSUrl is expected to return its fixed
		// fallback.
		assertEquals("http://links.example/PushScripts/", PSInit.GetPSUrl(context));
		prefs.edit().putString("PSURL", "http://stored.example/").commit();
		// Once PSURL is stored, it wins over the fallback while the server stays unreachable.
		assertEquals("http://stored.example/", PSInit.GetPSUrl(context));
	}

	@Test
	public void pollTurnsQueuedPushesIntoNotificationsAndNews() throws Exception {
		// Rows follow pushes.txt's ten fields. Push 7 targets this app with flag 2. Push 8 targets
		// an uninstalled package. Push 9 is a flag-1 advert in group g1 for a package that is not
		// installed.
		Files.write(data.resolve("pushes.txt"), Arrays.asList(
				"7;com.velvelia.pushservice;;Hello;Play now;;;2;small_icon_notify;",
				"8;com.not.installed;;Missing;Not here;;;2;small_icon_notify;",
				"9;com.other.game;;Advert;Try it;market://details?id=com.adv.game;;1;small_icon_notify;g1"));
		// Group g1 lists an uninstalled package and this app's package.
		Files.write(data.resolve("groups.txt"), Arrays.asList("g1;com.not.installed", "g1;com.velvelia.pushservice"));
		// The first news row has only package and title. The second is complete, and its <br> is
		// expected back as a newline.
		Files.write(data.resolve("news.txt"), Arrays.asList("com.velvelia.pushservice;Game news", "com.adv.game;Adv news;img.example/adv.png;A <br>new game"));
		// Fixing ANDROID_ID makes the psaid value and its hash computable in the test.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41b7e05d18");
		PSService service = Robolectric.buildService(PSService.class).create().get();

		// The hash is MD5 of psaid + pslocale + key, e.g. "3f2a9c41b7e05d18" + "en" + key. This is
		// the concatenation PushServer.signed checks for psgetdata.php; a wrong hash gets 403.
		String query = base() + "psgetdata.php?psaid=3f2a9c41b7e05d18&pslocale=en&hash=" + md5("3f8g0v36x6v07d69ryWLVR_OFXXFX_ADA");
		service.getPSData("UTF-8", query, base(), "en");
		shadowOf(Looper.getMainLooper()).idle();

		// Two broadcasts and two notifications are expected, titled Hello and Advert; push 8 shows
		// nothing.
		assertEquals(2, shadowOf(context).getBroadcastIntents().size());
		List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(2, shown.size());
		assertEquals("Hello", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Advert", shown.get(1).extras.getString(Notification.EXTRA_TITLE));
		// The stored news comes from news.txt's com.adv.game row, with "<br>" turned into a
		// newline, a fifth field of "1" and the package last.
		assertArrayEquals(new String[] {"1", "Adv news", "img.example/adv.png", "A \nnew game", "1", "com.adv.game"}, PSInit.GetPSNews(context));
	}
}
