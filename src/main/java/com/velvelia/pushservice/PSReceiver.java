/*
 * Schedules local notifications through AlarmManager and turns each delivered broadcast into a
 * system notification. The scheduling methods pack the content into Intent extras addressed back
 * to this receiver and key them by the next id after the stored lastnotifid. onReceive drops a
 * broadcast unless its pushid is above lastnotifid and its muid, if set, matches the stored UID.
 * It then fills gaps from preferences, picks the tap action, may record a news item for GetPSNews,
 * and posts the notification according to flag. Flags 1 to 4 advance lastnotifid when they post;
 * flag 0 leaves it unchanged.
 */
package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

public class PSReceiver extends BroadcastReceiver {
	
	static final String LOG_TAG = "psvpush_UnityPlugin";
	
	/**
	 * Uses an empty large icon and the background colour 0xAA66CC.
	 */
	public static void SetNotification(Context context,long delay, String title, String text, String ticker, int sound, int vibrate, int lights, String s_icon_name) 
	{
		SetNotification(context,delay,title,text,ticker,sound,vibrate,lights,s_icon_name,"",0xAA66CC);
	}
		
	public static void SetNotification(Context context,long delay, String title, String text, String ticker, int sound, int vibrate, int lights, String smallIconResource, String largeIconResource, int bgColor) 
	{
		// The id serves as both the alarm request code and the pushid checked in onReceive. Flag 0
		// never advances lastnotifid, so calls in a row reuse the same id; set() with an equal
		// PendingIntent replaces its alarm, and FLAG_UPDATE_CURRENT replaces its extras, so only
		// the latest such call stays scheduled.
		int id = getlastnotif(context)+1;
		// Получаем AlarmManager
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	    Intent intent = new Intent(context, PSReceiver.class);
		// muid is empty and flag is 0 here, so onReceive applies no per-user filter and shows
		// these under notification id 1.
		intent.putExtra("pushid", id);
		intent.putExtra("gamepackage", context.getPackageName());	
		intent.putExtra("muid","");
	
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("url","");
		intent.putExtra("version", "");
		intent.putExtra("flag", 0);

		intent.putExtra("s_icon",smallIconResource);
		intent.putExtra("l_icon", largeIconResource);
		// Only the value 1 turns an option on; any other int turns it off.
		if (vibrate==1) 
			{intent.putExtra("vibrate",true);}
		else
			{intent.putExtra("vibrate",false);	}
		if (sound==1) 
			{intent.putExtra("sound",true);}
		else
			{intent.putExtra("sound",false);	}
		if (lights==1) 
			{intent.putExtra("lights",true);}
		else
			{intent.putExtra("lights",false);	}
		intent.putExtra("ticker", ticker);
		intent.putExtra("color", bgColor);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Ставим на AlarmManager 
		long timetonotif =System.currentTimeMillis()+delay;
		 am.set(AlarmManager.RTC_WAKEUP,  timetonotif, pendingIntent);
		
	}
	
	public static void SetRepeatingNotification(Context context,long delay, String title, String text, String ticker, long rep, int sound, int vibrate, int lights, String smallIconResource, String largeIconResource, int bgColor) 
	{
		int id = getlastnotif(context)+1;
		// Получаем AlarmManager
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		

	    Intent intent = new Intent(context, PSReceiver.class);
		intent.putExtra("pushid", id);
		intent.putExtra("gamepackage", context.getPackageName());	
		intent.putExtra("muid","");
		intent.putExtra("title", title);
		intent.putExtra("text", text);
		intent.putExtra("url","");
		intent.putExtra("version", "");
		intent.putExtra("flag", 0);

		intent.putExtra("s_icon",smallIconResource);
		intent.putExtra("l_icon", largeIconResource);
		if (vibrate==1) 
			{intent.putExtra("vibrate",true);}
		else
			{intent.putExtra("vibrate",false);	}
		if (sound==1) 
			{intent.putExtra("sound",true);}
		else
			{intent.putExtra("sound",false);	}
		if (lights==1) 
			{intent.putExtra("lights",true);}
		else
			{intent.putExtra("lights",false);	}
		intent.putExtra("ticker", ticker);
		intent.putExtra("color", bgColor);
				
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Ставим на AlarmManager 
		long timetonotif =System.currentTimeMillis()+delay;
		// rep is the repeat interval in milliseconds; each repetition carries the same pushid and
		// keeps showing as long as nothing advances lastnotifid past it.
		am.setRepeating (AlarmManager.RTC_WAKEUP,  timetonotif, rep, pendingIntent);

	}

	@SuppressLint("UseValueOf")
	private static int getlastnotif (Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); 
        int lastnotif=1;
        // The value is stored as a string; a missing or unparseable value gives 1, so the first
        // scheduled id is 2.
        try {	lastnotif = new Integer(sp.getString("lastnotifid","1")); }  catch (Exception e) {}
        return lastnotif;
	}
	private void setlastnotif (Context context, int id)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("lastnotifid",id+"");
		ed.commit();
	}
	public void setlastnews (Context context, String pstitle, String psimgurl, String psdescr, int psflag, String pspackage)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context); 
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("psisnews","1");
		ed.putString("pstitle",pstitle);
		ed.putString("psimgurl",psimgurl);
		ed.putString("psdescr",psdescr);
		// Only flags 1 and 3 store psflag "1"; every other flag stores "0".
		if ((psflag==1)|(psflag==3)) {ed.putString("psflag","1");} else {ed.putString("psflag","0");}
		ed.putString("pspackage",pspackage);
		ed.commit();		
	}	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		int lastnotif=getlastnotif(context);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String psuid = sp.getString("UID","");       
		int id = intent.getIntExtra("pushid", 0);
		String muid = intent.getStringExtra("muid");
		boolean donotif = true;
		// A muid longer than 2 characters targets one device: it must equal the stored UID, or the
		// broadcast is ignored.
		if ((muid!=null) && (muid.length()>2) && (!muid.equals(psuid))) donotif = false;
		// Ids at or below lastnotifid count as already shown and are skipped.
		if ((id>lastnotif) & (donotif))
			{
				
		// Получаем пакет приложения
		String gamepackage = intent.getStringExtra("gamepackage");
		// Получаем заголовок
		String title = intent.getStringExtra("title");
		// Получаем текст
		String text = intent.getStringExtra("text");
		// Получаем url
		String url = intent.getStringExtra("url");
		String version = intent.getStringExtra("version");
		int flag = intent.getIntExtra("flag", 0);

		// Получаем еще инфу
		String s_icon = intent.getStringExtra("s_icon");
		String l_icon = intent.getStringExtra("l_icon");
		String ticker = intent.getStringExtra("ticker");
		Boolean sound = intent.getBooleanExtra("sound", false);
		Boolean vibrate = intent.getBooleanExtra("vibrate", false);
		String newstitle = intent.getStringExtra("newstitle");
		String newsimg = intent.getStringExtra("newsimg");
		String newsdescr = intent.getStringExtra("newsdescr");
		String newspackage="";
		String group = intent.getStringExtra("group");
		
		// A missing or one-character icon or title falls back to the value PSInit.PSStart saved.
		if ((s_icon==null)||(s_icon.length()<2)) {s_icon = sp.getString("s_app_icon","");}
		if ((title==null)||(title.length()<2)) {title = sp.getString("blank_title","");}
		if (l_icon==null) {l_icon = "";}
		if (newstitle==null) {newstitle = title;}
		if (newsimg==null) {newsimg = "";}
		if (newsdescr==null) {newsdescr=text;}
		// Получаем NotificationManager 

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Uri address = Uri.parse("");
		Intent go_app;

		// Both schedulers send url as an empty string, which takes the branch that launches the
		// app.
		if(url.length()>0)
			{
				if(url.length()>7)
					{
						if ((url.substring(0,7).equals("http://"))|(url.substring(0,8).equals("https://"))|(url.substring(0,8).equals("market:/")))
							{address = Uri.parse(url); }else{address= Uri.parse("http://"+url); }
					}else{address= Uri.parse("http://"+url); }
				// Only flag 1 with group "0" opens the URL; every other case builds an Intent
				// whose action is the package name from the extras.
				if ((flag==1)&&(group.equals("0")))
					{
						go_app = new Intent(Intent.ACTION_VIEW,address);
					}else{go_app = new Intent(gamepackage);}
			}
			else
			{
				go_app = new Intent(gamepackage);
			}
		if (flag==1) 
		{
			if (!group.equals("0"))	{							
									  // With a group other than "0", flag 1 records news whose
									  // package is the URL text from index 20 on.
									  setlastnews(context, newstitle, newsimg, newsdescr, flag, url.substring(20,url.length()));
									}
		}
		else 
		{
			if (flag>1) 
			{	  
			    newspackage = gamepackage;
			    // Flags above 1 record the plain text as the news description and the sending
			    // package as its package.
			    setlastnews(context, newstitle, newsimg, text, flag, newspackage);
			}
		}
		Resources res = context.getResources();
			
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				0, go_app, 0);

		Notification.Builder builder = new Notification.Builder(context);

		builder.setContentIntent(contentIntent)
		            .setWhen(System.currentTimeMillis())
					.setAutoCancel(true)

					
					.setContentTitle(title)
					.setContentText(text);
		if ((s_icon!=null)&&(s_icon.length()>0)) { 
						try
						{  
							int s_icon_id = res.getIdentifier(s_icon, "drawable", context.getPackageName());
							// getIdentifier returns 0 for an unknown name, so that case is thrown
							// to reach the fallback to the stored app icon.
							if (s_icon_id==0) {throw new Resources.NotFoundException(s_icon);}
							builder.setSmallIcon(s_icon_id);
						}
						catch (Exception e) // Если такой иконки нет вообще, ставим дефолтную
						{
						s_icon = sp.getString("s_app_icon","");
						builder.setSmallIcon(res.getIdentifier(s_icon, "drawable", context.getPackageName()));
						} 
					}
		// A large icon that can't be found or decoded is skipped silently.
		if ((l_icon!=null)&&(l_icon.length()>0)) { try{ builder.setLargeIcon(BitmapFactory.decodeResource(res, res.getIdentifier(l_icon, "drawable", context.getPackageName()))); } catch (Exception e) {} }
					
		if (sound) {builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));}
			else {
					builder.setSound(null);
				 }
		// Pattern {1000, 1000} means wait one second, then vibrate for one second.
		if (vibrate) {builder.setVibrate(new long[] { 1000, 1000 });}
			else {
					builder.setVibrate(null);
				 }
		
		
		Notification notification = builder.build();
		
		Log.d(LOG_TAG, "PSReceiver."+"onReceive."+"Send=");
		// Flags outside 0 to 4 build the notification but post nothing.
		switch(flag) 
		{
		case 0:
			// Flag 0 always posts under id 1, so each new one replaces the last.
			notificationManager.notify(1, notification);
		break;
		case 1:	 
			String newpackageName = "";
			try {
				 // The package to check is the URL text from index 20 on; if that fails, the name
				 // stays empty.
				 newpackageName = url.substring(20,url.length());
			    }
			    catch (Exception e) {Log.d(LOG_TAG, "PSReceiver."+"onReceive."+"Flag=1, Bad rk "+newpackageName); }
			// Flag 1 posts only when that package is not installed, and only then advances
			// lastnotifid.
			if (!isPackageInstalled(context,newpackageName)) {setlastnotif(context, id); notificationManager.notify(id, notification);} else {};
		break;
		
		case 2:
			setlastnotif(context, id);
			notificationManager.notify(id, notification); 
		break;
		case 3:
			String current_version=""; 
		   	 try {	current_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName; }
		   	 catch (Exception e) {};
			// Flag 3 posts only when the sent version differs from the installed versionName,
			// which stays empty if it can't be read.
			if (!version.equals(current_version)){setlastnotif(context, id); notificationManager.notify(id, notification);} else {};
		break;
		case 4: 
			setlastnotif(context, id); 
			notificationManager.notify(id, notification);
		break; 
		}                                                                                                                   

		}
		Log.d(LOG_TAG, "PSReceiver."+"onReceive."+"ok");
	}
	public static boolean isPackageInstalled(Context context, String packageName) {
	    PackageManager pm = context.getPackageManager();
	    boolean installed = false;
	    try {
	       // getPackageInfo throws when the package is absent, and any exception here counts as
	       // not installed.
	       pm.getPackageInfo(packageName, 0);
	       installed = true;
	    } catch (Exception e) {
	       
	    }
	    return installed;
	    }
	
	/**
	 * Cancels the alarm whose request code is lastnotifid+1, the one the schedulers create next.
	 * AlarmManager matches by request code and target component rather than extras, so this
	 * removes whatever was scheduled since lastnotifid last changed.
	 */
	public static void CancelNotification (Context context)
	{
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	       // Создаем Intent для вызова BroadcastReceiver
	       Intent intent = new Intent(context, PSReceiver.class);
	       // Создаем PendingIntent
	       PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getlastnotif(context)+1, intent, 0);
	       // Удаляем Alarm
	       am.cancel(pendingIntent);
	}

}
