/*
 * Exercises the push receiver and the local-notification helpers on Robolectric's device. push()
 * builds the broadcast a push carries and delivers it by idling the main looper. The tests then
 * read the notification manager's shadow and PSInit.GetPSNews. In these tests flag 2 gives a plain
 * notification, 4 a kept news item, 1 an advert shown only when its package is not installed, and
 * 3 an update shown only for a differing version. The alarm tests check the alarm shadow's type,
 * trigger time and interval.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PSReceiverTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

	/**
	 * pushid and flag go in as ints and every other extra as a String. gamepackage is always this
	 * app's own package, so these tests never target another game.
	 */
	private void push(int pushid, int flag, String url, String version, String muid) {
		Intent intent = new Intent("PSService.com.velvelia.pushservice");
		intent.putExtra("pushid", pushid);
		intent.putExtra("gamepackage", context.getPackageName());
		intent.putExtra("muid", muid);
		intent.putExtra("title", "Title " + pushid);
		intent.putExtra("text", "Text " + pushid);
		intent.putExtra("url", url);
		intent.putExtra("version", version);
		intent.putExtra("flag", flag);
		intent.putExtra("s_icon", "small_icon_notify");
		intent.putExtra("newstitle", "News " + pushid);
		intent.putExtra("newsimg", "img.example/" + pushid + ".png");
		intent.putExtra("group", "g1");
		context.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Joins title and text with a slash so one comparison checks both, e.g. "Title 5/Text 5".
	 */
	private static String title(Notification notification) {
		return notification.extras.getString(Notification.EXTRA_TITLE) + "/" + notification.extras.getString(Notification.EXTRA_TEXT);
	}

	@Test
	public void pushBroadcastShowsNotification() {
		push(5, 2, "", "", "");
		assertEquals("Title 5/Text 5", title(notifications.getNotification(5)));
		// A defaults value of 0 means no default sound, vibration or lights were requested for
		// this push.
		assertEquals(0, notifications.getNotification(5).defaults);
	}

	@Test
	public void pushNotAboveLastOrForAnotherDeviceIsDropped() {
		push(5, 4, "", "", "");
		push(5, 4, "", "", "");
		push(6, 4, "", "", "another-device-uid");
		// Push 5 is shown once. The repeat of id 5 is not above the last id and is dropped. Id 6
		// carries another device's muid and is dropped too, leaving 1 notification.
		assertEquals(1, notifications.size());
	}

	@Test
	public void advertShownOnlyWhenAdvertisedAppIsMissingAndKeepsNews() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.installed.game";
		// Registering the package in the package manager's shadow makes the advert pointing to it
		// count as installed, so push 5 shows nothing.
		shadowOf(context.getPackageManager()).installPackage(installed);
		push(5, 1, "market://details?id=com.installed.game", "", "");
		assertEquals(0, notifications.size());
		push(6, 1, "market://details?id=com.adv.game", "", "");
		assertEquals("Title 6/Text 6", title(notifications.getNotification(6)));
		// The asserted news order is read flag, title, image, text, a fifth field, and package.
		// The package is taken from the id= part of the market URL. The fifth field is 1 here and
		// 0 for the flag-4 push in newsIsKeptUntilMarkedRead.
		assertArrayEquals(new String[] {"1", "News 6", "img.example/6.png", "Text 6", "1", "com.adv.game"}, PSInit.GetPSNews(context));
	}

	@Test
	public void updatePushShownOnlyWhenVersionDiffers() {
		push(5, 3, "", "1.0", "");
		assertEquals(0, notifications.size());
		push(6, 3, "", "1.1", "");
		assertEquals("Title 6/Text 6", title(notifications.getNotification(6)));
	}

	@Test
	public void newsIsKeptUntilMarkedRead() {
		push(5, 4, "", "", "");
		assertArrayEquals(new String[] {"1", "News 5", "img.example/5.png", "Text 5", "0", context.getPackageName()}, PSInit.GetPSNews(context));
		PSInit.PSSetIsNews(context);
		// Only the first field is checked after PSSetIsNews; it goes from "1" to "0".
		assertEquals("0", PSInit.GetPSNews(context)[0]);
	}

	@Test
	public void localNotificationAlarmShowsTitleAndText() {
		long before = System.currentTimeMillis();
		// If this 30 s alarm survived, peekNextScheduledAlarm would return it and the 60 s
		// assertion would fail. So a later SetNotification call must replace the earlier one.
		PSReceiver.SetNotification(context, 30000, "Earlier", "Replaced", "ticker", 1, 1, 1, "small_icon_notify");
		PSReceiver.SetNotification(context, 60000, "Local", "Come back", "ticker", 1, 1, 1, "small_icon_notify");
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(before + 60000, alarm.getTriggerAtMs(), 1000);
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		// The fired alarm yields notification id 1 with the second call's title and text.
		assertEquals("Local/Come back", title(notifications.getNotification(1)));
	}

	@Test
	public void repeatingNotificationRepeatsAtInterval() {
		// Only the repeat interval of one day is asserted; the other arguments are not checked.
		PSReceiver.SetRepeatingNotification(context, 1000, "Daily", "Bonus", "ticker", AlarmManager.INTERVAL_DAY, 0, 0, 0, "small_icon_notify", "big_icon_notify", 0xAA66CC);
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
	}

	@Test
	public void cancelNotificationRemovesScheduledAlarm() {
		PSReceiver.SetNotification(context, 60000, "Local", "Come back", "ticker", 0, 0, 0, "small_icon_notify", "", 0xAA66CC);
		PSReceiver.CancelNotification(context);
		// After cancelling, no alarm of any kind remains in the shadow.
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
