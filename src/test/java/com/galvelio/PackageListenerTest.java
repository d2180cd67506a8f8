/*
 * Robolectric tests that fire the package-added broadcast and check how its receiver uses the
 * notification list cached in default shared preferences: which entries get posted, how each
 * entry's action and target become the notification's content intent, how per-entry show counts
 * are stored, and when the list is refreshed from a local HTTPS server or dropped. Each test seeds
 * preferences, calls broadcast(), then reads back the shadow notification manager and preferences.
 * Every send goes through broadcast() so that assertions never race a refresh that is still
 * running.
 */
package com.galvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import notify.NotificationServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PackageListenerTest {
	/**
	 * Gives each test fresh files for serve(), removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Records every notification posted through manager by its id, so tests can read them back
	 * with getNotification(id).
	 */
	private final ShadowNotificationManager notifications = shadowOf(manager);

	/**
	 * Seconds, not milliseconds, matching what tests store in notificationTime; a difference under
	 * 60 means the last minute.
	 */
	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Every entry has cap 2 and interval 3600, and its title and text derive from its id, so
	 * assertPosted can check content from the id alone.
	 */
	private static JSONObject entry(String id, String action, String target) throws Exception {
		return new JSONObject().put("id", id).put("cap", 2).put("interval", 3600).put("action", action)
				.put("target", target).put("title", "Title " + id).put("text", "Text " + id);
	}

	/**
	 * commit() writes synchronously, so the receiver reads this list and time on the very next
	 * broadcast.
	 */
	private void cache(JSONArray list, long refreshed) {
		prefs.edit().putString("notificationSystem", list.toString()).putLong("notificationTime", refreshed).commit();
	}

	/** Sends the broadcast as Android does, then waits for the refresh task that it may have started. */
	private void broadcast() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
		// Idling the main looper delivers the broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs tasks in submission order, so this countdown runs only after
		// any task queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}

	private Intent assertPosted(int id, String entry, String action, String data) {
		Notification notification = notifications.getNotification(id);
		assertEquals("Title " + entry, shadowOf(notification).getContentTitle().toString());
		assertEquals("Text " + entry, shadowOf(notification).getContentText().toString());
		// The intent the notification's PendingIntent was built from, holding the action and data
		// the tap would use.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
		return intent;
	}

	private NotificationServer serve(String json) throws Exception {
		Path file = folder.newFile().toPath();
		Files.write(file, json.getBytes(StandardCharsets.UTF_8));
		return new NotificationServer(file);
	}

	/** Lets a store app open the market page of the given package alone. */
	private void installStoreFor(String appPackageName) {
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.applicationInfo = new ApplicationInfo();
		// The chained assignment gives the activity and its application the same package name.
		store.activityInfo.packageName = store.activityInfo.applicationInfo.packageName = "store.app";
		store.activityInfo.name = "store.app.Details";
		// Registered for this exact market URI only, so a market intent for any other package
		// finds no activity.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)), store);
	}

	@Test
	public void broadcastPostsCachedNotifications() throws Exception {
		installStoreFor("com.other.game");
		cache(new JSONArray().put(entry("a", "url", "https://example.org/riddle"))
				.put(entry("b", "store", "com.other.game")).put(entry("c", "app", ""))
				.put(entry("d", "store", "com.unlisted.game")), now());
		broadcast();

		// Notification ids follow list order, 0 for the first entry through 3 for the last.
		assertEquals(4, notifications.size());
		assertPosted(0, "a", Intent.ACTION_VIEW, "https://example.org/riddle");
		assertPosted(1, "b", Intent.ACTION_VIEW, "market://details?id=com.other.game");
		Intent launch = assertPosted(2, "c", Intent.ACTION_MAIN, null);
		assertEquals("android.app.Activity", launch.getComponent().getClassName());
		// no store app opens this one's market page, so its notification opens the web page
		assertPosted(3, "d", Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.unlisted.game");
		// Each posted entry has its show count raised from 0 to 1.
		for (String id : new String[] {"a", "b", "c", "d"}) {
			assertEquals(1, prefs.getInt("notificationTimes_" + id, 0));
		}
	}

	@Test
	public void entriesOverCapOrIntervalOrMissingAKeyAreNotShown() throws Exception {
		JSONObject untitled = entry("untitled", "url", "https://example.org/");
		untitled.remove("title");
		cache(new JSONArray().put(entry("a", "url", "https://example.org/"))
				.put(entry("capped", "url", "https://example.org/")).put(untitled), now());
		// The count already equals the cap of 2, so this entry must be skipped.
		prefs.edit().putInt("notificationTimes_capped", 2).commit();
		broadcast();

		assertEquals(1, notifications.size());
		assertPosted(0, "a", Intent.ACTION_VIEW, "https://example.org/");
		assertEquals(2, prefs.getInt("notificationTimes_capped", 0));
		// The entry lacking a title is neither posted nor counted.
		assertFalse(prefs.contains("notificationTimes_untitled"));

		// Clearing first shows that the next broadcast posts nothing new: a's 3600-second interval
		// has not passed, so its count stays 1.
		manager.cancelAll();
		broadcast();
		assertEquals(0, notifications.size());
		assertEquals(1, prefs.getInt("notificationTimes_a", 0));
	}

	@Test
	public void broadcastRefreshesListFromServer() throws Exception {
		String list = new JSONArray().put(entry("a", "url", "https://example.org/")).toString();
		// The reply maps package names to lists; assertions show that only the list under the
		// second key is cached.
		try (NotificationServer server = serve("{\"com.other.game\":[],\"com.obradex.riddles.fr\":" + list + "}")) {
			broadcast();
			assertEquals(list, prefs.getString("notificationSystem", null));
			assertTrue(now() - prefs.getLong("notificationTime", 0) < 60);

			// The second broadcast posts from the freshly cached list.
			broadcast();
			assertPosted(0, "a", Intent.ACTION_VIEW, "https://example.org/");
		}
	}

	@Test
	public void failedRefreshClearsCacheAndRecentOneIsKept() throws Exception {
		// A refresh time of 0 makes the cache stale; with no server running the refresh fails, the
		// list is removed and the time is still updated.
		cache(new JSONArray().put(entry("a", "url", "https://example.org/")), 0);
		broadcast();
		assertFalse(prefs.contains("notificationSystem"));
		assertTrue(now() - prefs.getLong("notificationTime", 0) < 60);

		String list = new JSONArray().put(entry("b", "url", "https://example.org/")).toString();
		// A cache one hour old counts as recent: the list stays unchanged although the server
		// offers an empty one.
		cache(new JSONArray(list), now() - 3600);
		try (NotificationServer server = serve("{\"com.obradex.riddles.fr\":[]}")) {
			broadcast();
			assertEquals(list, prefs.getString("notificationSystem", null));
		}
	}
}
