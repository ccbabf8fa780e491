/*
 * Checks, on Robolectric's device, how a boot-completed broadcast is handled. When no running
 * service is listed, PSService is expected to start. When one in this package's process is listed,
 * nothing starts, and an alarm is set about 45 minutes ahead; firing that alarm after the list is
 * emptied starts the service. A third test starts PSService twice and waits for its first
 * broadcast before destroying it.
 */
package com.velvelia.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PSBootReceiverTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

	private void boot() {
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast stays queued on the paused main looper until idle() runs the receiver, so
		// the assertions after boot() see its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootStartsServiceWhenNoneRuns() {
		boot();
		assertEquals(PSService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void runningServiceGetsWatchdogThatReachesBootReceiver() {
		RunningServiceInfo running = new RunningServiceInfo();
		running.process = "com.velvelia.pushservice";
		// The ActivityManager shadow reports this one entry, whose process name is the package,
		// which the boot path is expected to read as the service already running.
		shadowOf(activityManager).setServices(Collections.singletonList(running));
		long before = System.currentTimeMillis();
		boot();
		assertNull(shadowOf(context).getNextStartedService());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ScheduledAlarm watchdog = alarms.peekNextScheduledAlarm();
		// The expected trigger is 45 * 60 * 1000 = 2,700,000 ms after the clock reading taken
		// before boot. The 1000 ms tolerance covers the time between that reading and the
		// scheduling.
		assertEquals(before + 45 * 60 * 1000, watchdog.getTriggerAtMs(), 1000);

		// With the running list empty, the watchdog finds no service, so firing it must lead to a
		// start.
		shadowOf(activityManager).setServices(Collections.<RunningServiceInfo>emptyList());
		alarms.fireAlarm(watchdog);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PSService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void serviceStartedAgainWhileRunningKeepsRunning() throws Exception {
		ServiceController<PSService> service = Robolectric.buildService(PSService.class).create().startCommand(0, 1);
		// A second start command arrives while the service is already created. The test has no
		// assertion, so it fails only if a call throws.
		service.startCommand(0, 2);
		// the service's thread kicks the receiver once: let it before the device goes away
		for (int wait = 0; wait < 100 && shadowOf(context).getBroadcastIntents().isEmpty(); wait++) {
			Thread.sleep(50);
		}
		// The loop waits at most 100 × 50 ms = 5 s and ends as soon as any broadcast is recorded.
		service.destroy();
	}
}
