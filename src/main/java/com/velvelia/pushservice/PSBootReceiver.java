/*
 * Reacts to a broadcast by checking up to 200 running services for one whose process name contains
 * the push-service package string. If one is found it calls PSService.PSRunApp with true and 45
 * minutes in milliseconds. Otherwise it starts PSService, the same check PSInit.PSStartService
 * makes.
 */
package com.velvelia.pushservice;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class PSBootReceiver extends BroadcastReceiver {
	static final String LOG_TAG = "psvpush_UnityPlugin";
	

	@Override
	public void onReceive(Context context, Intent intent)
	{
		ActivityManager activitymanager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> runservices= activitymanager.getRunningServices(200);
		boolean flag=false;
		for (Iterator<RunningServiceInfo> psi = runservices.iterator(); psi.hasNext();)
		{
			RunningServiceInfo processinform = psi.next();
			if (processinform.process.contains("velvelia.pushservice")) {flag=true; Log.d(LOG_TAG, "PSBootReceiver.onReceive."+"Сервис уже запущен");
					// 45*60*1000 is 2,700,000 ms; the call runs once for every matching entry, so
					// several matches mean several calls.
					PSService.PSRunApp(context,true,45*60*1000);
			};
		}		
		if (!flag)
		{
			Log.d(LOG_TAG, "PSBootReceiver.onReceive."+"Запускаю новый сервис");
			Intent myIntent = new Intent(context, PSService.class);
			context.startService(myIntent);
		}


		Log.d(LOG_TAG, "PSBootReceiver.onReceive."+"ok");
	}
	
}
