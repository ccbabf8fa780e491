/*
 * Registers the device with a remote push server and makes sure PSService is running. PSStart
 * settles a device id (the caller's, the stored one, ANDROID_ID or a random string) and saves it
 * in the default SharedPreferences with the default title, the icon and the server base URL. It
 * then sends a signed GET registration on a background thread and starts the service if it is
 * absent. GetPSUrl fetches the server base URL and falls back to the stored or built-in one. The
 * same preferences hold the news fields that PSReceiver writes and that GetPSNews and PSSetIsNews
 * read and reset.
 */
package com.velvelia.pushservice;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings.Secure;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PSInit extends Application {
	static final String LOG_TAG = "psvpush_UnityPlugin";
	/**
	 * Appended last to the MD5 input in PSSendGetRequest so the hash depends on it; it is never
	 * put in the query itself.
	 */
	private static String secretKey = "YOUR_SECRET_KEY";
	/**
	 * Endpoint whose response body, minus its trailing newline, becomes the server base URL in
	 * GetPSUrl.
	 */
	private static String CheckPSURL = "http://geturl.example/Scripts/PushService/psgeturl.php";	
	/**
	 * Last base URL resolved by PSSendGetRequest; the registrar path is appended to it.
	 */
	private static String PSURL;
	private static String PSRegistrar = "psregistrar.php?";
	
	@SuppressLint("InlinedApi")
	public static String PSStart(Context context, String s_app_icon, String myapp_blank_title, String lastpsuid)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // An id shorter than 2 characters, such as an empty string, is treated as absent and the
        // stored UID is used instead.
        if (lastpsuid.length()<2) {lastpsuid = sp.getString("UID","");}     
		SharedPreferences.Editor ed = sp.edit();
		
		// Any id under 30 characters, whether passed in or stored, is replaced by ANDROID_ID, or
		// by a 128-character random string when that is null or shorter than 2, and the result is
		// saved as UID.
		if (lastpsuid.length()<30) {
			boolean PushFlag = true;

			lastpsuid = Secure.getString(context.getContentResolver(),Secure.ANDROID_ID); 
			if ((lastpsuid==null)||(lastpsuid.length()<2))
			{
				PushFlag = false;	
			}
			if (!PushFlag){lastpsuid = GetPushUID();}
			ed.putString("UID",lastpsuid);
		}
		ed.putString("blank_title",myapp_blank_title);
		ed.putString("s_app_icon",s_app_icon+"");
		// GetPSUrl makes a blocking HTTP request on the calling thread, so PSStart can wait up to
		// the 40-second connect timeout plus the read.
		ed.putString("PSURL",GetPSUrl(context));
		ed.commit();

		 // The registration carries the date in 20yy-MM-dd HH:mm:ss form and the UTC offset in
		 // whole hours.
		 PSSendGetRequest (context, context.getPackageName(), lastpsuid, currentdatetime(context), timezone(context));
		 PSStartService(context);
		Log.d(LOG_TAG, "PSStart."+"ok");
		return lastpsuid;
	}
	/**
	 * Returns the news fields in a fixed order: the is-news marker ("-1" if never stored, "1"
	 * after PSReceiver.setlastnews, "0" after PSSetIsNews), then title, image URL, description,
	 * flag ("0" by default) and package.
	 */
	public static String[] GetPSNews(Context context)
	{
		String[] result = new String[6];
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		result[0]=sp.getString("psisnews", "-1");
		result[1]=sp.getString("pstitle", "");
		result[2]=sp.getString("psimgurl", "");
		result[3]=sp.getString("psdescr", "");
		result[4]=sp.getString("psflag", "0");
		result[5]=sp.getString("pspackage", "");
		return result;
	}
	public static String GetPSUrl(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String lastPSurl = sp.getString("PSURL","");
		// Only status 200 or 201 can change the result; any other status returns the stored value
		// as it is, even when it is empty.
		try {
			HttpURLConnection geturl_connect = (HttpURLConnection) new URL(CheckPSURL).openConnection();
			geturl_connect.setRequestMethod("GET");
			geturl_connect.setConnectTimeout(40000);
			geturl_connect.connect();
			int status = geturl_connect.getResponseCode();
			switch (status) {
			    case 200:
			    case 201:
			    	BufferedReader geturl_br = new BufferedReader(new InputStreamReader(geturl_connect.getInputStream(),"UTF-8"));
					StringBuilder geturl_sb = new StringBuilder();
					String geturl_line;
					while ((geturl_line = geturl_br.readLine()) != null)
						{   geturl_sb.append(geturl_line+"\n");     }
					geturl_br.close();
					String httpanswer = geturl_sb.toString();
					geturl_connect.disconnect();
					// Every line read gets a newline appended, so length 1 means an empty answer;
					// then the stored URL is kept, or the built-in default when nothing is stored.
					if (httpanswer.length()<=1) 
						{
							if (lastPSurl.length()<1){lastPSurl="http://links.example/PushScripts/";}
							return lastPSurl;
						}	
					// Drops only the final appended newline; a multi-line body keeps its inner
					// newlines.
					String currPSurl = httpanswer.substring(0,httpanswer.length()-1);
					if (!currPSurl.equals(lastPSurl)){lastPSurl=currPSurl;}						
			}
		}
			catch (Exception e) 
			{
				// On any failure, such as a bad URL, a timeout or an I/O error, the stored URL
				// wins, and the built-in default is used only when nothing is stored.
				if (lastPSurl.length()<1){lastPSurl="http://links.example/PushScripts/";}
			}
		return lastPSurl;
	}	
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
		// Create Hex String
		BigInteger bigInt = new BigInteger(1, digest);
		String md5Hex = bigInt.toString(16);
		while (md5Hex.length() < 32) {
			md5Hex = "0" + md5Hex;
		}
		return md5Hex;
	}	
	private static void PSSendGetRequest(Context context, String currentpackagename, String psuid, String currentdate, int currenttimezone)
	{
		final String query_url;
		// The hash input is the plain concatenation of package name, uid, date, offset and key; an
		// offset of 3, for example, is appended as the text "3".
		String hash = MD5Sum(currentpackagename+psuid+currentdate+currenttimezone+secretKey);
		// Stores the resolved base URL in the static PSURL; this is a second GetPSUrl request
		// after the one PSStart makes.
		PSURL=GetPSUrl(context);
		query_url = PSURL+PSRegistrar +"packagename=" + currentpackagename + "&psuid=" + psuid+ "&date=" + currentdate + "&timeoffset=" +currenttimezone + "&hash=" + hash;
		Log.d(LOG_TAG, "PSSendGetRequest.query_url: "+query_url);
		
	     Thread PSSendTask = new Thread(new Runnable() {
	     public void run()
	     {
	    	 HttpURLConnection connect;
		try {
			 URL psurl = new URL(query_url);
			 // The multi-argument URI constructor quotes illegal characters, so the space in the
			 // date becomes %20 before the request is made.
			 URI psuri = new URI(psurl.getProtocol(), psurl.getUserInfo(), psurl.getHost(), psurl.getPort(), psurl.getPath(), psurl.getQuery(), psurl.getRef());
			 connect = (HttpURLConnection) psuri.toURL().openConnection();
			connect.setRequestMethod("GET");
			connect.setConnectTimeout(5000);
			connect.connect();
			// Reading the response code makes the request go out; the body is ignored, and errors
			// are only logged.
			connect.getResponseCode();
			connect.disconnect();
			 }
			catch (MalformedURLException e)
			{
				Log.d(LOG_TAG, "PSSendGetRequest."+"ERROR MalformedURLException: "+e);
			}
			catch (IOException e)
			 {
				Log.d(LOG_TAG, "PSSendGetRequest."+"ERROR IOException: "+e);
			 }
		catch (URISyntaxException e)
		{
			Log.d(LOG_TAG, "PSSendGetRequest."+"ERROR URISyntaxException: "+e);
		}
	    }
	     });
	     PSSendTask.start();  
	Log.d(LOG_TAG, "PSSendGetRequest."+"ok");

	}
	public static void PSStartService(Context context)
	{
		ActivityManager activitymanager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Checks at most 200 running services and counts any service whose process name contains
		// the push-service package string as a match; PSService is started only when none matches.
		List<RunningServiceInfo> runservices= activitymanager.getRunningServices(200);
		boolean flag=false;
		for (Iterator<RunningServiceInfo> psi = runservices.iterator(); psi.hasNext();)
		{
			RunningServiceInfo processinform = psi.next();
			if (processinform.process.contains("velvelia.pushservice")) {flag=true; Log.d(LOG_TAG, "PSStartService."+"Сервис уже запущен");};
		}		
		if (!flag)
		{
			Log.d(LOG_TAG, "PSStartService."+"Запускаю новый сервис");
			Intent myIntent = new Intent(context, PSService.class);
			context.startService(myIntent);
		}
		Log.d(LOG_TAG, "PSStartService."+"ok");

	}
	private static String GetPushUID()
	{
		return RandomString (128,true,true);
	}
	public static String RandomString (int UIDlength, boolean useSpecial, boolean useUpper)
	{
		// Characters are drawn uniformly from the three lists joined in one of several orders; the
		// order moves characters around but doesn't change their odds. A disabled list becomes a
		// single space, so spaces can then appear: useSpecial=false gives a 53-character alphabet
		// of one space plus 52 letters.
		String SpecialSymbolsList = "()0123456789_-";
		String UpperCaseList = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String LowerCaseList = "abcdefghijklmnopqrstuvwxyz";
		int randres = (int) (Math.random()*5);
		if (!useSpecial) {SpecialSymbolsList=" ";}
		if (!useUpper) {UpperCaseList=" ";}
		String AllSymbols="";
		switch(randres) 
		{
		  case 0:
			  AllSymbols=SpecialSymbolsList+UpperCaseList+LowerCaseList;
		  break;
		  case 1:
			  AllSymbols=SpecialSymbolsList+LowerCaseList+UpperCaseList;
		  break;
		  case 2:
			  AllSymbols=UpperCaseList+SpecialSymbolsList+LowerCaseList;
		  break;
		  case 3:
			  AllSymbols=UpperCaseList+LowerCaseList+SpecialSymbolsList;
		  break;
		  case 4:
			  AllSymbols=LowerCaseList+SpecialSymbolsList+UpperCaseList;
		  break;
		  case 5:
			  AllSymbols=LowerCaseList+UpperCaseList+SpecialSymbolsList;
		  break;
		}
		String randString = "";
		for (int i = 0; i < UIDlength; i++) 
		{
			 // Math.random() is below 1, so the index always stays within 0..length-1.
			 randString += AllSymbols.charAt((int) (Math.random() * AllSymbols.length()));
		}
		return randString;
    }
	public static int timezone(Context context) {
	    // Integer division truncates toward zero to whole hours, so +5:30 (19,800,000 ms) reports
	    // 5 and -3:30 reports -3.
	    int timeoffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000/60/60;
		Log.d(LOG_TAG, "timezone."+"ok");
	    return timeoffset;
	  }
	public static String currentdatetime(Context context)
	{
		 DateFormat mydate = new SimpleDateFormat("dd.MM.yy HH:mm:ss", Locale.US);
		 String datestr = mydate.format(new Date());
		 // Reorders dd.MM.yy HH:mm:ss into 20yy-MM-dd HH:mm:ss by fixed offsets (year at 6-8,
		 // month at 3-5, day at 0-2, time from 9 on), which gives 19 characters.
		 datestr="20"+datestr.substring(6,8)+"-"+datestr.substring(3,5)+"-"+datestr.substring(0,2)+" "+datestr.substring(9,datestr.length());
		 if (datestr.length()>19) {datestr=datestr.substring(0,datestr.length()-3);}
		 Log.d(LOG_TAG, "currentdatetime."+"ok");
		 return datestr;
	}
	/**
	 * Marks the stored news as seen so GetPSNews reports "0"; the other news fields are left in
	 * place.
	 */
	public static void PSSetIsNews(Context context)
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("psisnews", "0");
		ed.commit();
	}
	
}
