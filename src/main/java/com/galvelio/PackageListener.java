/*
 * Shows this app's notifications each time the receiver gets a broadcast, using a list cached in
 * the default shared preferences. onReceive reads that list through getCachedNotification. When
 * the cache is more than two hours old, getCachedNotification also starts a background refresh
 * through callGet. For each entry, canShowNotification checks a per-id show count and last-shown
 * time, an intent is built from the entry's action, and showNotification posts it.
 * saveNotificationData then updates the count and time. All shared state lives in the preference
 * keys declared at the top.
 */
package com.galvelio;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PackageListener extends BroadcastReceiver {
	
	/**
	 * SHARED_LIST holds the cached JSON array as a string, and SHARED_TIME holds the epoch second
	 * of the last refresh. Each prefix is joined with an entry id, so entry "a" is tracked under
	 * notificationTimes_a and notificationLast_a.
	 */
	private static final String SHARED_LIST = "notificationSystem",
			LAST_PREFIX = "notificationLast_",
			TIMES_PREFIX = "notificationTimes_",
			SHARED_TIME = "notificationTime";

	@Override
	public void onReceive(Context context, Intent intent) {
		// This is null when nothing is cached or the cached string does not parse, and then no
		// notification is shown.
		JSONArray notifications = getCachedNotification(context);
		if (notifications != null) {
			for (int x = 0; x < notifications.length(); x++) {
				try {
					JSONObject object = notifications.getJSONObject(x);
					// An entry missing any field read below throws JSONException, so it is skipped
					// and the loop moves on to the next entry.
					if (canShowNotification(context, object)) {
						Intent launchIntent = null;
						if (object.getString("action").equals("url")) {
							String url = object.getString("target");
							launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						} else if (object.getString("action").equals("store")) {
							String appPackageName = object.getString("target");
							try {
								launchIntent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + appPackageName));
								// If no activity handles the market scheme, the throw sends
								// control into the catch, which swaps in the https store page for
								// the same package.
								if (launchIntent.resolveActivity(context.getPackageManager()) == null) {
									throw new ActivityNotFoundException();
								}
							} catch (ActivityNotFoundException anfe) {
								launchIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id="
												+ appPackageName));
							}
						} else if (object.getString("action").equals("app")) {
							// Both the "app" action and any unrecognized action open this app's
							// own launcher activity.
							PackageManager manager = context.getPackageManager();
							launchIntent = manager.getLaunchIntentForPackage(context
									.getApplicationContext().getPackageName());
						} else {
							PackageManager manager = context.getPackageManager();
							launchIntent = manager.getLaunchIntentForPackage(context
									.getApplicationContext().getPackageName());
						}
						
						// The intent is null when the package has no launcher activity, and then
						// nothing is shown or recorded.
						if (launchIntent != null) {
							// The array index serves as the notification id, so a later post at
							// the same index replaces the earlier notification.
							showNotification(context, launchIntent,
									object.getString("title"),
									object.getString("text"), x);
							// The show is recorded only after posting, so an entry whose intent
							// could not be built is not counted against its cap.
							saveNotificationData(context, object.getString("id"));
						}
					}
				} catch (JSONException e) {
					// malformed entry: skip it
				}
			}
		}
	}
	
	/**
	 * An entry is allowed while its show count is below "cap" and more than "interval" seconds
	 * have passed since its last show. Example: with cap 3 and interval 3600, an entry shown
	 * twice, last at second 10000, is allowed again only once the current second passes 13600, and
	 * never after a third show. An unseen id starts with count 0 and last time 0, so it passes at
	 * once unless cap is 0 or less. Any missing field makes this return false.
	 */
	public boolean canShowNotification(Context context, JSONObject notification) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		try {
			int cap = notification.getInt("cap");
			long interval = notification.getLong("interval");
			String id = notification.getString("id");
			
			int times = prefs.getInt(TIMES_PREFIX + id, 0);
			long last = prefs.getLong(LAST_PREFIX + id, 0);
			
			if (times < cap && ((System.currentTimeMillis() / 1000) - interval > last) ) {
				return true;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Increments the show count and stores the current epoch second. commit writes synchronously,
	 * so the next broadcast sees the new values.
	 */
	public void saveNotificationData(Context context, String id) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		prefs.edit().putInt(TIMES_PREFIX + id, prefs.getInt(TIMES_PREFIX + id, 0) + 1).
				putLong(LAST_PREFIX + id, (System.currentTimeMillis() / 1000)).commit();
	}
	
	public void showNotification(Context context, Intent intent, String title, String description, int notificationId) {
		PackageManager manager = context.getPackageManager();
		// Starts from the "app_icon" drawable id, which is 0 if that resource is absent. The
		// application's own icon normally replaces it. Only when the package lookup fails, and
		// app_icon was absent, is "ic_launcher" tried.
		int icon = context.getResources().getIdentifier("app_icon", "drawable", context.getApplicationContext().getPackageName());
		try {
			ApplicationInfo info = manager.getApplicationInfo(context.getApplicationContext().getPackageName(), 0);
		    icon = info.icon;
		} catch (final PackageManager.NameNotFoundException e) {
			if (icon == 0) {
				icon = context.getResources().getIdentifier("ic_launcher","drawable", context.getApplicationContext().getPackageName());
			}
		}
		
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The notification id is the request code, so notifications with the same intent keep
        // their own pending intents; FLAG_ONE_SHOT lets each be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId,
                intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                context).setSmallIcon(icon).setLargeIcon(
                BitmapFactory.decodeResource(context.getResources(),
                        icon)).setContentTitle(title)
                .setContentText(description).setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an id already in use replaces that notification.
        notificationManager.notify(notificationId, notificationBuilder.build());
	}
	
	public JSONArray getCachedNotification(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		JSONArray toReturn = null;
		
		long lastTime = prefs.getLong(SHARED_TIME, 0);
		
		// refresh the cached list in the background at most every two hours
		if (((System.currentTimeMillis() / 1000) - lastTime) > 3600 * 2) {
			
			// The read below does not wait for this task, so refreshed data is normally seen only
			// by a later broadcast. If the response has no key equal to this app's package name,
			// the cached list is cleared. That includes the fallback object callGet returns on
			// network errors. Either way the refresh time is reset, so no new request is made for
			// two hours. A JSONException skips both writes, so the next broadcast tries again.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						JSONObject jsonObject = callGet(context, "/notifications.php");
						if (jsonObject.has(context.getApplicationContext().getPackageName())) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
							
							prefs.edit().putString(SHARED_LIST, jsonObject.getJSONArray(context.getApplicationContext().getPackageName()).toString()).
									putLong(SHARED_TIME, System.currentTimeMillis() / 1000).commit();
						} else {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);


							prefs.edit().putString(SHARED_LIST, null).
									putLong(SHARED_TIME, System.currentTimeMillis() / 1000).commit();
						}
					} catch (JSONException e) {
					}
					return null;
				}
				
			}.execute();
		}

		String cacheRequest = prefs.getString(SHARED_LIST, null);
		if (cacheRequest != null) {
			try {
				toReturn = new JSONArray(cacheRequest);
			} catch (JSONException e) {
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Returns the parsed body of a 200 response. Any other status, a protocol or I/O error, or a
	 * body that is not a JSON object yields the fallback object with code "NetworkError" instead.
	 * That fallback string always parses, so callers always receive an object.
	 */
	public JSONObject callGet(Context context, String file) {
		String urlString = "https://" + "notify.example/" + file;
		HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet(urlString);

    	String content = "{\"code\":\"NetworkError\",\"message\":\"Network Error\"}";

        try {
            // Execute the request
            HttpResponse response;
            response = httpclient.execute(httpget);
            // Examine the response status
            StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				InputStream instream;
				instream = entity.getContent();
				
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(instream, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Lines are rejoined with newlines, which JSON parsing treats as whitespace.
					sb.append(line + "\n");
				}
				instream.close();
				return new JSONObject(new JSONTokener(sb.toString()));
			} else {
				content = "{\"code\":\"NetworkError\",\"message\":\"Network Error\"}";
			}
        } catch (ClientProtocolException e) {
            content = "{\"code\":\"NetworkError\",\"message\":\"Network Error\"}";
        } catch (IOException e) {
        	content = "{\"code\":\"NetworkError\",\"message\":\"Network Error\"}";
        } catch (JSONException e) {
        	content = "{\"code\":\"NetworkError\",\"message\":\"Network Error\"}";
		} finally {
			// closes the connection and its stream on every path
			httpclient.getConnectionManager().shutdown();
		}

		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(new JSONTokener(content));
		} catch (JSONException e) {
		}

		return jsonObj;
	}
}
