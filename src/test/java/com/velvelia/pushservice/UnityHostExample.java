package com.velvelia.pushservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The Unity game's part, on Robolectric's device: the calls a game makes into the plug-in, and what the
 * device does in between (start the service, fire an alarm). An example, not a test: it prints, asserts nothing.
 * mvn -q test -Dtest=UnityHostExample -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void game() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// This is the same ANDROID_ID that PushBackEndTest sends as psaid.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41b7e05d18");

		String uid = PSInit.PSStart(context, "small_icon_notify", "My game", "");
		System.out.println("PSStart -> UID " + uid);

		// Robolectric only records startService. The intent the plug-in asked for is taken and run
		// here, as the system would.
		Intent asked = shadowOf(context).getNextStartedService();
		Robolectric.buildService(PSService.class, asked).create().startCommand(0, 1);
		System.out.println("system started " + asked.getComponent().getShortClassName());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// 5000 ms makes this alarm due 5 seconds from now.
		PSReceiver.SetNotification(context, 5000, "Energy is full", "Come back and play", "ticker", 0, 1, 0, "small_icon_notify");
		// the soonest alarm is the local notification's (the service's watchdog is 45 minutes away)
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		System.out.println("notification shown: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));

		System.out.println("GetPSNews -> " + Arrays.toString(PSInit.GetPSNews(context)));
		PSInit.PSSetIsNews(context);
		// After PSSetIsNews the first news field reads "0".
		System.out.println("after PSSetIsNews -> " + Arrays.toString(PSInit.GetPSNews(context)));

		PSReceiver.SetNotification(context, 60000, "Tomorrow's gift", "Open the game", "ticker", 0, 0, 0, "small_icon_notify");
		// Cancel removes only the local notification's alarm, so the watchdog stays scheduled.
		PSReceiver.CancelNotification(context);
		System.out.println("alarms left after CancelNotification: " + alarms.getScheduledAlarms().size() + " (the service's watchdog)");

		// PSStart sends the registration on its own thread: let it finish before the device goes away
		Thread.sleep(1000);
	}
}
