/*
 * Runs a background polling loop that checks a server for notification records about every fifty
 * minutes, but only from 17:00 to 19:59 local time, and turns each record into a broadcast Intent
 * whose action is "PSService." plus a package name. Requests carry the device's Android ID, its
 * locale and an MD5 hash of those values with secretKey. Each record can trigger two more GET
 * requests: a group lookup that picks an installed package, and a news lookup that adds a title,
 * image and description. The worker thread is built in the constructor and started once by
 * onStartCommand. It stops through the shared volatile isRunning flag, which onDestroy clears.
 */
package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class PSService extends Service {

	static final String LOG_TAG = "psvpush_UnityPlugin";
	
	/**
	 * Length of each sleep in the worker loop; ten of these (the count threshold) make the roughly
	 * fifty-minute gap between checks.
	 */
	private static long updateTime = 5 * 60 * 1000; // 5 minutes
	/**
	 * Static, so it survives a new service instance in the same process; it counts sleeps since
	 * the last check.
	 */
	private static int count = 0;
	/**
	 * Minute of the hour of the latest wake, -1 until the first sleep ends; PSRunApp reads it.
	 */
	private static int lastrun = -1;
	/**
	 * Appended last to every hashed string, so changing it changes every hash sent to the server.
	 */
	private static String secretKey = "YOUR_SECRET_KEY";
	/**
	 * Each prefix ends in "?" so query parameters are appended directly after PSURL plus the
	 * prefix.
	 */
	private static String PSGetData = "psgetdata.php?";
	private static String PSGetGroup = "psgetgroup.php?";
	/**
	 * Already carries a q= parameter ending in id=, so a package name is appended straight after
	 * it.
	 */
	private static String PSGetPMData = "psgetpmdata.php?q=https://play.google.com/store/apps/details?id=";
	/**
	 * Alarm set and cancel in PSRunApp must build an Intent with this same action and class, or
	 * cancel will not match the pending alarm.
	 */
	private static String ACTION_WATCHDOG_OF_SERVICE = "com.velvelia.pushservice.PSBootReceiver";
	/**
	 * Re-read from PSInit on every allowed check, so a new base URL is used without restarting the
	 * service.
	 */
	private String PSURL;
	/**
	 * A Thread can be started only once, which is why onStartCommand checks for the NEW state.
	 */
	Thread PSServiceTask;

	/**
	 * Written on the main thread by onStartCommand and onDestroy and read by the worker; volatile
	 * makes those writes visible to it.
	 */
	private volatile boolean isRunning = false;
	/**
	 * Empty until onCreate fills it; the worker reads it only after ten sleeps, long after
	 * onCreate has run.
	 */
	private String android_id = "";

	public PSService() {

		// Built here but not started; getApplicationContext inside run is only reached after
		// start, when the service is attached.
		PSServiceTask = new Thread(new Runnable() {

			@Override
			public void run() {

				  // schedule the watchdog alarm and kick the receiver
				  PSRunApp(getApplicationContext(), true,45*60*1000);
				  
				// The flag is only tested between sleeps, so a stop can take up to one updateTime
				// to be noticed.
				while (isRunning) {

					try {
						// An interrupt lands in the catch below and the loop continues, so it only
						// cuts the current sleep short.
						Thread.sleep(updateTime);
						count++;
						lastrun = Calendar.getInstance().get(Calendar.MINUTE);
						// Example: the tenth five-minute sleep brings count to 10 and triggers a
						// check; a restart in the same process resumes from the old count.
						if (count >= 10) {
							
							// onDestroy may have cleared the flag during the sleep; the break then
							// leaves the loop and reaches stopSelf.
							if (isRunning) {
								int currhour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
								Log.d(LOG_TAG, "PSService.run currhour="+ currhour);
								
								
								// True for hours 17, 18 and 19 only; at 20:00 the check is
								// skipped.
								boolean hourpermission = (currhour>=17 & currhour<20);
								
								
								if (hourpermission) {
								
									PSURL = PSInit.GetPSUrl(getApplicationContext());
					
									// get data from internet
									String pslocale = "en";
									try {
										// Two-letter style language code such as "de"; "en" is
										// kept if the call throws.
										pslocale =  Locale.getDefault().getLanguage();										
									} catch (Exception e) {
										pslocale = "en";
									}
																		
									// The parts are concatenated without separators, so their
									// order decides the digest.
									String hash = MD5Sum(android_id + pslocale + secretKey);
									String query_url = PSURL+ PSGetData+"psaid=" + 	android_id+"&pslocale=" + pslocale+"&hash="+hash;
									String encoding = "UTF-8";
									
									// The boolean result is ignored; any IO failure inside ends
									// only this pass.
									getPSData(encoding, query_url, PSURL, pslocale);
								}	
								
								// Reset after every check, whether or not the hour allowed a
								// fetch.
								count = 0;
							} else {
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} // while
				stopSelf();

			} // Тело потока
		});

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through start requests.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// get attributes
		android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d(LOG_TAG, "PSService.onStartCommand.Start ok");
		readFlags(flags);
		isRunning = true;
		// Later start requests only set the flag; once the thread has finished, this instance
		// never starts it again.
		if (PSServiceTask.getState() == Thread.State.NEW) {PSServiceTask.start();}    
		// If the process is killed, the system restarts the service and redelivers the last
		// Intent, which readFlags then logs.
		return START_REDELIVER_INTENT;
	}

	void readFlags(int flags) {
		if ((flags & START_FLAG_REDELIVERY) == START_FLAG_REDELIVERY) {
			Log.d(LOG_TAG, "START_FLAG_REDELIVERY");
			
		}
		if ((flags & START_FLAG_RETRY) == START_FLAG_RETRY) {
			Log.d(LOG_TAG, "START_FLAG_RETRY");
		}
	}
	
	/**
	 * Sets a one-shot wake-up alarm aimed at PSBootReceiver (or cancels it when set is false),
	 * then always broadcasts a kick Intent to this app's own "PSService." action. timeout is in
	 * milliseconds.
	 */
	@SuppressLint("InlinedApi")
	public static void PSRunApp(Context ctx, boolean set, int timeout) {

		// broadcast for run service stoped
        Intent intent = new Intent();
        intent.setAction(ACTION_WATCHDOG_OF_SERVICE);
        intent.setClass(ctx, PSBootReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new set replaces
        // any pending alarm instead of adding a second.
        PendingIntent watchdogIntent = PendingIntent.getBroadcast(ctx, 0,
        										intent,PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) ctx
        								.getSystemService(Context.ALARM_SERVICE);

        if (set) {
            // Example: timeout 45*60*1000 = 2,700,000 ms puts the wake-up 45 minutes ahead on the
            // wall clock.
            long timeToWakeUp = System.currentTimeMillis() + timeout;
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeToWakeUp, watchdogIntent);
        } else
            alarmManager.cancel(watchdogIntent);

        
		//kick receiver to run task
        String pushaction = "PSService."+ctx.getPackageName();
		// The kick carries pushid 0 and an empty muid, with no title or text extras.
		Intent pushintent = new Intent();
		pushintent.setAction(pushaction);
		// Lets the broadcast reach receivers in apps that are in the stopped state.
		pushintent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		pushintent.putExtra("pushid", 0);
		pushintent.putExtra("muid", "");
		
		Log.d(LOG_TAG, "PSService.PSServiceTask.rerun");
		ctx.sendBroadcast(pushintent);
        
        if(lastrun>=0){
	        int currminute = Calendar.getInstance().get(Calendar.MINUTE);
	        if(currminute<5){
	        	if (lastrun - currminute<55) {
	        		} 
	        	else {
	        			 }
	        }else if(currminute>=5){
		        	 
		         }      	 
        }    	

	}

	

	/**
	 * Downloads the record list and handles each line in turn, possibly making group and news
	 * requests, then broadcasting it. Malformed-URL and IO exceptions end the whole pass silently.
	 * Parse exceptions such as a short record propagate to the worker loop's catch. The result is
	 * false on every path.
	 */
	@SuppressLint({ "UseValueOf", "InlinedApi" })
	public boolean getPSData(String _encoding, String _url, String PSURL,
			String pslocale) {

		try {
			URL url;

			Log.d(LOG_TAG, "PSService.getPSdata PSURL" + PSURL);

			url = new URL(_url);

			HttpURLConnection connect = (HttpURLConnection) url
					.openConnection();
			connect.setRequestMethod("GET");
			connect.setConnectTimeout(40000);

			connect.connect();

			int status = connect.getResponseCode();

			// Check for OK status, then process the data
			switch (status) {
			// Only 200 and 201 are processed; any other status skips the pass with no retry.
			case 200:
			case 201:
				// Get the request response from the stream
				{
					BufferedReader br = new BufferedReader( new InputStreamReader(connect.getInputStream(), _encoding));
					StringBuilder sb = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						// readLine strips line ends, and appending "\n" restores them so the split
						// below sees one record per line.
						sb.append(line + "\n");
					}
					br.close();
					String httpanswer = sb.toString();
					connect.disconnect(); // disconnect from online
					
					if (httpanswer.length() > 0) {

						// The first character of the body is dropped before splitting, and split
						// discards trailing empty strings.
						String[] notifarrayall = httpanswer.substring(1, httpanswer.length()).split("\n");

						if (notifarrayall == null) {
							// split error
							break;
						}

						// split notifications .length
						int nalength = notifarrayall.length;

						// create notify data arrays
						int[] d_pushid = new int[nalength]; // notification ID
						String[] d_gamepackage = new String[nalength]; // gamepackage
																		// name
						String[] d_muid = new String[nalength]; // real
																// notification
																// ID
						String[] d_title = new String[nalength]; // title
						String[] d_text = new String[nalength]; // text
						String[] d_url = new String[nalength]; // url
						String[] d_version = new String[nalength]; // version
						int[] d_flag = new int[nalength]; // notification flag
						String[] d_small_icon_name = new String[nalength]; // small
																			// icon
																			// name
						String[] d_group = new String[nalength]; // group of
																	// notif
																	// games

						Intent[] PushIntent = new Intent[nalength];

						String[] pushaction = new String[nalength];

						// news data fields
						String[] d_newstitle = new String[nalength];
						String[] d_newsimg = new String[nalength];
						String[] d_newsdescr = new String[nalength];
						boolean[] sendpsnotif = new boolean[nalength];
						String[] newsgamepackage = new String[nalength];

						// for all new s
						for (int s = 0; s < nalength; s++) {
							// Sending is the default; the group and install checks below may clear
							// it.
							sendpsnotif[s] = true;
							// split notification
							String[] currentnotif = notifarrayall[s].split(";");

							try {
								// Fields 0 to 9 are pushid, package, muid, title, text, url,
								// version, flag, icon and group. Fewer than ten fields throws here
								// and aborts the pass; a non-numeric pushid becomes 0.
								d_pushid[s] = new Integer(currentnotif[0]);
							} catch (Exception e) {
								d_pushid[s] = 0;
							}
							
							// Each text field loses its last character, e.g. "com.a.b;" gives
							// "com.a.b". An empty field throws, because substring(0, -1) is out of
							// range.
							d_gamepackage[s] = currentnotif[1].substring(0,currentnotif[1].length() - 1);
							
							d_muid[s] = currentnotif[2].substring(0,currentnotif[2].length() - 1);
							
							d_title[s] = currentnotif[3].substring(0, currentnotif[3].length() - 1);
							
							d_text[s] = currentnotif[4].substring(0, currentnotif[4].length() - 1);
							
							d_url[s] = currentnotif[5].substring(0,currentnotif[5].length() - 1);
							
							d_version[s] = currentnotif[6].substring(0,currentnotif[6].length() - 1);
							
							try {
								// A non-numeric flag falls back to 2, which never enters the group
								// branch.
								d_flag[s] = new Integer(currentnotif[7]);
							} catch (Exception e) {
								d_flag[s] = 2;
							}
							
							d_small_icon_name[s] = currentnotif[8].substring(0,currentnotif[8].length() - 1);
							// group
							d_group[s] = currentnotif[9].substring(0,currentnotif[9].length() - 1);

							// Empty defaults; a group record with no installed match keeps an
							// empty action.
							pushaction[s] = "";
							newsgamepackage[s] = "";

							// get game packages by group
							// if new is news with group , then send notification
							// only if this game is installed
							if (d_flag[s]==1 && d_group[s].length() > 0) {
								// The package for the news lookup is taken from index 20 of the
								// url; a url shorter than 20 characters throws.
								newsgamepackage[s] = d_url[s].substring(20,d_url[s].length());

								// Group records start unsent and become sendable only when an
								// installed group package is found, or in the empty-list case
								// below.
								sendpsnotif[s] = false;
								// query android_id + group + key
								String group_hash = MD5Sum(android_id+ d_group[s] + secretKey);
								String group_query_url = PSURL+ PSGetGroup+ "psaid="+ android_id+ "&psgroup="+ d_group[s]+ "&hash="+ group_hash;

								url = new URL(group_query_url);
								// open new connection for games by group
								HttpURLConnection group_connect = (HttpURLConnection) url.openConnection();
								group_connect.setRequestMethod("GET");
								group_connect.setConnectTimeout(40000);
								group_connect.connect();
								int group_status = group_connect.getResponseCode();

								// Check for OK status, then process the data
								switch (group_status) {
								case 200:
								case 201:

									BufferedReader group_br = new BufferedReader(new InputStreamReader(group_connect.getInputStream(), _encoding));
									StringBuilder group_sb = new StringBuilder();
									String group_line;
									while ((group_line = group_br.readLine()) != null) {
										group_sb.append(group_line + "\n");
									}
									group_br.close();
									String group_httpanswer = group_sb.toString();
									group_connect.disconnect(); // disconnect from online

									if (group_httpanswer.length() > 0) {

										// As with the main list, the first character is dropped
										// before splitting into one package per line.
										String[] group_notifarrayall = group_httpanswer.substring(1,group_httpanswer.length()).split("\n");
										// The length is 0 only when the remaining body is just
										// newlines; that case falls to the else branch.
										if (group_notifarrayall.length >= 1) {
											// packages of the group games
											String[] group_gamepackage = new String[group_notifarrayall.length];
											// The loop stops at the first package reported
											// installed, because finding it sets sendpsnotif[s] to
											// true.
											for (int i = 0; i < group_notifarrayall.length&& sendpsnotif[s] == false; i++) {
												group_gamepackage[i] = group_notifarrayall[i];
												group_gamepackage[i] = group_gamepackage[i].substring( 0, group_notifarrayall[i].length());

												// if this group game is
												// installed
												if (PSReceiver.isPackageInstalled( this.getApplicationContext(),group_gamepackage[i])) {
													// The chosen package becomes both the broadcast
													// action suffix and the gamepackage extra.
													pushaction[s] = "PSService."+ group_gamepackage[i];
													d_gamepackage[s] = group_gamepackage[i];
													// set send condition
													sendpsnotif[s] = true;
												}
											}

										} else {
											// With an empty group list, the record targets this
											// app itself with the small_icon_notify icon, and is
											// sent only when the group is "0".
											pushaction[s] = "PSService."
													+ this.getApplicationContext()
															.getPackageName();
											d_small_icon_name[s] = "small_icon_notify";

											if (d_group[s]
													.equals("0")) {
												sendpsnotif[s] = true;
											}
										}
									} else {// length<=0

									}
									break;

								default:
									break;
								}

							} else {
								
								// if game not installed
								if (PSReceiver.isPackageInstalled(this.getApplicationContext(),d_gamepackage[s]) == false) {
									sendpsnotif[s] = false;
								}
								// A non-group record targets its own package and is sent only when
								// that package is installed.
								pushaction[s] = "PSService." + d_gamepackage[s];
								newsgamepackage[s] = d_gamepackage[s];
							}

							// The news request is made even when the record will not be sent.
							String news_url = PSURL + PSGetPMData+ newsgamepackage[s] + "&hl="+ pslocale;
							
							// these servers get news data from another host
							if(PSURL.equals("http://shop.example/PushService/")||
									PSURL.equals("http://shop.example/PushService/Test/")){

								// These two base URLs take news from a separate host; every other
								// base uses PSURL itself.
								news_url = "http://www.studio.example/PSVScripts/PushService/"
										+PSGetPMData+newsgamepackage[s] +"&hl="+ pslocale;								
							}
								
							
							url = new URL(news_url);
							// open new connection for news
							HttpURLConnection psnewsconnect = (HttpURLConnection) url.openConnection();
							psnewsconnect.setRequestMethod("GET");
							psnewsconnect.setConnectTimeout(40000);
							psnewsconnect.connect();
							int statusnews = psnewsconnect.getResponseCode();

							// Check for OK status, then process the data
							switch (statusnews) {
							case 200:
							case 201:

								// News is always decoded as UTF-8, whatever encoding was passed
								// in.
								BufferedReader brnews = new BufferedReader(	new InputStreamReader(psnewsconnect.getInputStream(), "UTF-8"));
								StringBuilder sbnews = new StringBuilder();
								String linenews;
								while ((linenews = brnews.readLine()) != null) {
									sbnews.append(linenews + "\n");
								}
								brnews.close();
								String httpanswer_news = sbnews.toString();
								psnewsconnect.disconnect(); // disconnect from

								if (httpanswer_news.length() > 0) {
									// Unlike the list and group bodies, the first character is
									// kept here.
									String[] notifarraynews = httpanswer_news.split("\n");
									// At least three slots, all preset to "", so indexes 0 to 2
									// below exist even for a one-line body.
									String[] newsdata = new String[Math.max(notifarraynews.length, 3)]; // a missing line is blank
									Arrays.fill(newsdata, "");
									String new_str = "";
									for (int i = 0; i < notifarraynews.length; i++) {

										// crop last symbol
										new_str = "";
										// The last character is dropped only from lines longer
										// than one; a one-character line becomes empty.
										if (notifarraynews[i].length() > 1) {
											new_str = notifarraynews[i].substring(0,notifarraynews[i].length() - 1);
										}
										// Example: "<p>a<br>b</p>;" loses ";", turns <p> into a
										// newline, drops </p> and turns <br> into a newline,
										// giving "\na\nb", which trim later makes "a\nb".
										newsdata[i] = new_str.replace("<p>","\n");
										new_str = newsdata[i].replace("</p>","");
										newsdata[i] = new_str.replace("<br>","\n");
									}// for

									d_newstitle[s] = newsdata[0].trim();
									if (newsdata[1].length() > 2) {
										d_newsimg[s] = newsdata[1].substring(2,newsdata[1].length()).trim();
									} else {
										d_newsimg[s] = newsdata[1].trim();
									}
									d_newsdescr[s] = newsdata[2].trim();
								} else {// length <= 0
									// no data for player - send blank data
									// fields

								}
								
								break;
								
							default:
								break;
							}

							// try to send notification
							if(sendpsnotif[s]){								
								
									// The news extras stay null when the news status was not
									// 200/201 or its body was empty.
									PushIntent[s] = new Intent();
									PushIntent[s].setAction(pushaction[s]);
									PushIntent[s].addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
									// send parameters to receiver
									PushIntent[s].putExtra("pushid", 	d_pushid[s]);
									PushIntent[s].putExtra("gamepackage",	d_gamepackage[s]);
									PushIntent[s].putExtra("muid", 		d_muid[s]);
									PushIntent[s].putExtra("title", 	d_title[s]);
									PushIntent[s].putExtra("text", 		d_text[s]);
									PushIntent[s].putExtra("url", 		d_url[s]);
									PushIntent[s].putExtra("version", 	d_version[s]);
									PushIntent[s].putExtra("flag", 		d_flag[s]);
									PushIntent[s].putExtra("s_icon",	d_small_icon_name[s]);
									// Fixed alert settings: vibration on, sound and lights off,
									// for every record.
									PushIntent[s].putExtra("vibrate",	true);
									PushIntent[s].putExtra("sound",		false);
									PushIntent[s].putExtra("lights",	false);

									// add news data
									PushIntent[s].putExtra("newstitle",	d_newstitle[s]);
									PushIntent[s].putExtra("newsimg",	d_newsimg[s]);																																		
									PushIntent[s].putExtra("newsdescr",	d_newsdescr[s]);

									// send to notification processor
									PushIntent[s].putExtra("group",	d_group[s]);
																		
									// Reaches any receiver registered for this action, including
									// ones in stopped apps, thanks to the flag set above.
									this.sendBroadcast(PushIntent[s]);
							}

						} // for all s

					} // if length>0
					connect.disconnect(); // disconnect from online
				} // case 200 GET DATA
				break;
			default:
				break;
			}

		} catch (MalformedURLException e) {

		} catch (IOException e) {
		}

		return false;
	}

	/**
	 * Returns the MD5 of the string's bytes in the platform default charset as lowercase hex,
	 * left-padded to 32 characters.
	 */
	private static String MD5Sum(String strforconvert) {
		byte[] digest = new byte[0];
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(strforconvert.getBytes());
			digest = messageDigest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Signum 1 reads the digest as unsigned, so the hex never has a minus sign.
		BigInteger bigInt = new BigInteger(1, digest);
		String md5Hex = bigInt.toString(16);

		// toString(16) drops leading zero nibbles; e.g. a digest starting with byte 0x0f yields 31
		// characters, and one "0" is added.
		while (md5Hex.length() < 32) {
			md5Hex = "0" + md5Hex;
		}
		return md5Hex;
	}

	@Override
	public void onDestroy() {
		// The worker notices this after its current sleep, leaves the loop and calls stopSelf.
		isRunning = false;
		super.onDestroy();
	}
}
