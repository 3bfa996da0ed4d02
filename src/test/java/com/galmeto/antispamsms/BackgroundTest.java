/*
 * Tests the app's work outside the screens: the boot notification for newly blocked messages, the
 * update check on connectivity changes, file downloads, and the move of a version 1 database into
 * the current tables. Network tests serve files from a temporary folder through UpdateServer
 * acting as an HTTP proxy, so a host in a test URL maps to a path in that folder; serve starts the
 * server on first use and stopServer stops it after each test.
 */
package com.galmeto.antispamsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.HandlerThread;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import updateserver.UpdateServer;

public class BackgroundTest extends AppTestCase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private UpdateServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
		// The proxy system properties are JVM-wide and would outlive the stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private UpdateServer serve(String path, String content) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		// One server per test; later calls only rewrite files, so the same server serves the new
		// content.
		if (server == null) {
			server = new UpdateServer(folder.getRoot());
			server.useAsProxy();
		}
		return server;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void bootNotifiesOfUnreadBlockedMessagesOfTheLastDay() {
		long now = System.currentTimeMillis();
		// One unread message two days old and one read message from a second ago: neither counts,
		// so boot posts nothing.
		BlockedListTest.block(app, 0, 0, "5550100", now - 2 * 86400000L, 0, "old");
		BlockedListTest.block(app, 0, 0, "5550101", now - 1000, 1, "read");
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(notifications()).getNotification(R.string.block_sms_tickettext));

		// An unread message inside the last day makes the next boot post the notification, keyed
		// by the ticker string's id.
		BlockedListTest.block(app, 0, 0, "5550102", now - 1000, 0, "new");
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Notification notification = shadowOf(notifications()).getNotification(R.string.block_sms_tickettext);
		assertEquals(R.drawable.blocked, notification.icon);
		assertEquals(app.getString(R.string.block_sms_tickettext), notification.tickerText.toString());
		assertEquals(app.getString(R.string.block_sms_notification_title_text), shadowOf(notification).getContentTitle());
		assertEquals(app.getString(R.string.block_sms_notification_content_text), shadowOf(notification).getContentText());
		assertEquals(SpamListActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Opening either MainActivity or SpamListActivity cancels it; the boot in between posts it
		// again.
		Robolectric.setupActivity(MainActivity.class);
		assertNull(shadowOf(notifications()).getNotification(R.string.block_sms_tickettext));
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Robolectric.setupActivity(SpamListActivity.class);
		assertNull(shadowOf(notifications()).getNotification(R.string.block_sms_tickettext));
	}

	private void connectivityChanged() throws Exception {
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The update work runs on the service's static HandlerThread, idled here; it exists only
		// once the service has started.
		Field thread = AntiSpamSMSService.class.getDeclaredField("m_updateThread");
		thread.setAccessible(true);
		shadowOf(((HandlerThread) thread.get(null)).getLooper()).idle();
	}

	@Test
	public void connectivityFetchesUpdateAtMostEveryTwoDays() throws Exception {
		// The app's version and the test SDK lie inside these bounds, so the first connection
		// notifies.
		serve("update/update.xml", "<?xml version=\"1.0\"?>\n<updates><update title=\"Version 2\" body=\"Faster\""
				+ " url=\"http://www.example.com/v2\" min_ver=\"1\" max_ver=\"1\" min_sdk=\"5\" max_sdk=\"99\"/></updates>");
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		startRequestedService();
		connectivityChanged();
		Notification notification = shadowOf(notifications()).getNotification(R.string.defaultUpdateTitle);
		assertEquals("Version 2", shadowOf(notification).getContentTitle());
		assertEquals("Faster", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW + " http://www.example.com/v2", open.getAction() + " " + open.getDataString());

		// Cleared so a later notification can only come from a later fetch.
		notifications().cancelAll();
		long fetched = Settings.getInstance(app).getLastCheckTime();
		serve("update/update.xml", "<update title=\"Version 3\" url=\"http://www.example.com/v3\"/>");
		connectivityChanged();
		assertNull(shadowOf(notifications()).getNotification(R.string.defaultUpdateTitle));
		// a connection that fetched nothing leaves the two days counting from the last fetch
		assertEquals(fetched, Settings.getInstance(app).getLastCheckTime());

		// two days later the update is fetched again; one that excludes the app's version or sdk is left
		String[] limits = { " min_ver=\"2\"", " max_sdk=\"4\"", "" };
		// The unrestricted case comes last: notifications are not cleared between rounds, so an
		// earlier notice would spoil the null checks of the rounds after it.
		for (String limit : limits) {
			// Backdating the last check by one interval makes the next connection due.
			Settings.getInstance(app).setLastCheckTime(System.currentTimeMillis() - Settings.CheckUpdateInterval);
			serve("update/update.xml", "<update title=\"Version 3\" url=\"http://www.example.com/v3\"" + limit + "/>");
			connectivityChanged();
			assertEquals(limit.isEmpty(), shadowOf(notifications()).getNotification(R.string.defaultUpdateTitle) != null);
		}
	}

	@Test
	public void downFileSavesOnceAndFailsWhenUnreachable() throws Exception {
		serve("files/list.txt", "spam numbers");
		HttpDownloader downloader = new HttpDownloader();
		// downFile returns 0 when saved, 1 when the file already exists and -1 when the fetch
		// fails.
		assertEquals(0, downloader.downFile("http://files.example/files/list.txt", "dl/", "list.txt"));
		File saved = new File(Environment.getExternalStorageDirectory(), "dl/list.txt");
		assertEquals("spam numbers", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		assertEquals(1, downloader.downFile("http://files.example/files/list.txt", "dl/", "list.txt"));
		assertEquals(-1, downloader.downFile("http://files.example/files/missing.txt", "dl/", "missing.txt"));
		// An address the download can't reach returns -1 and leaves no file.
		assertEquals(-1, downloader.downFile("http://127.0.0.1:1/list.txt", "dl/", "other.txt"));
		assertTrue(!new File(Environment.getExternalStorageDirectory(), "dl/other.txt").exists());
	}

	@Test
	public void versionOneDatabaseMovesIntoVersionTwoTables() {
		// The file is made under the name the helper opens before the helper first runs, so
		// opening it upgrades from version 1.
		File path = app.getDatabasePath("ANTISPAM_DB");
		path.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE BlockedSMSTable (_id INTEGER PRIMARY KEY, address TEXT, person TEXT, date TEXT,"
				+ " protocol TEXT, read TEXT, status TEXT, type TEXT, reply_path_present TEXT, subject TEXT, body TEXT,"
				+ " service_center TEXT, display_name TEXT)");
		old.execSQL("INSERT INTO BlockedSMSTable (address, date, protocol, body, display_name) VALUES"
				+ " ('5550100', '1700000000000', '0', 'win a prize', 'Pest'), ('5550101', '1600000000000', '0', 'loan', NULL)");
		old.execSQL("CREATE TABLE BlackListTable (_id INTEGER PRIMARY KEY, Name TEXT, Number TEXT)");
		old.execSQL("INSERT INTO BlackListTable (Name, Number) VALUES ('Pest', '5550100')");
		old.setVersion(1);
		old.close();

		// Opening for writing runs the upgrade.
		SQLiteDatabase db = new AntiSpamDatabase(app).getWritableDatabase();
		Cursor c = db.rawQuery("SELECT s.address, s.name, s.date, s.body, s.read, s.type, m.protocol FROM"
				+ " BlockedSMSSummaryTable s JOIN SMSTable m ON m._id = s.msg_id ORDER BY s.date", null);
		assertEquals(2, c.getCount());
		c.moveToLast();
		// The newer row sorts last; it arrives with read 1, its display_name as name and its
		// protocol kept in SMSTable.
		assertEquals("5550100 Pest 1700000000000 win a prize 1 0 0", c.getString(0) + " " + c.getString(1) + " "
				+ c.getLong(2) + " " + c.getString(3) + " " + c.getInt(4) + " " + c.getInt(5) + " " + c.getString(6));
		c = db.rawQuery("SELECT name, number, type FROM NameListTable", null);
		c.moveToFirst();
		// The black list entry moves into NameListTable with type 1.
		assertEquals("Pest 5550100 1", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2));
		// Both version 1 tables are dropped.
		c = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('BlockedSMSTable', 'BlackListTable')", null);
		assertEquals(0, c.getCount());
		db.close();
	}
}
