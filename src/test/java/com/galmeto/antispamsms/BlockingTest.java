/*
 * Tests blocking end to end: launch broadcasts ask for AntiSpamSMSService, inserting messages into
 * the inbox through the resolver sets off its filters on their handler threads, and settle idles
 * those threads before the test reads the inbox and the blocked tables. The tests cover service
 * set-up, the scan screen, spam SMS and MMS, the order in which lists, contacts and switches
 * decide, and muting while the screen is off. They rely on SPAM scoring as spam and EVERYDAY not
 * under the model the service puts in Settings.
 */
package com.galmeto.antispamsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class BlockingTest extends AppTestCase {
	static final String SPAM = "Congratulations! You have won a cash prize. Call 13800138000 to claim it now";
	static final String EVERYDAY = "Hi, the meeting moved to three tomorrow, see you there";

	private void startService() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		startRequestedService();
	}

	private Settings settings() {
		return Settings.getInstance(app);
	}

	/**
	 * No receiver broadcast is sent; the inbox change alone sets the filter off. Each message is
	 * unread with a fixed date, since scan reads only read=0 rows.
	 */
	private Uri insertSms(String address, String body) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", 1700000000000L);
		values.put("read", 0);
		values.put("thread_id", 1);
		values.put("protocol", "0");
		return resolver.insert(Uri.parse("content://sms/inbox"), values);
	}

	/** Waits until the service's threads have handled what the store's changes set off. */
	private void settle() {
		// Order matters: the SMS handler's work may send a mute to the mute handler, and both may
		// post to the main thread. Both handlers exist only after the service has started.
		shadowOf(settings().m_receiverSmsHandler.getLooper()).idle();
		shadowOf(settings().m_muteHandler.getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int count(String uri, String where) {
		Cursor c = resolver.query(Uri.parse(uri), null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private Cursor blocked() {
		SQLiteDatabase db = new AntiSpamDatabase(app).getReadableDatabase();
		// Ordered by _id, that is by blocking order.
		return db.query("BlockedSMSSummaryTable", null, null, null, null, null, "_id");
	}

	private void addToList(String number, String name, int type) {
		SQLiteDatabase db = new AntiSpamDatabase(app).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("name", name);
		values.put("type", type);
		db.insert("NameListTable", null, values);
		db.close();
	}

	static void addContact(Context context, String name, String number) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		// The contact id is the last segment of the returned URI; the phone row links to it
		// through contact_id.
		Uri uri = context.getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), contact);
		ContentValues phone = new ContentValues();
		phone.put("contact_id", Long.parseLong(uri.getLastPathSegment()));
		phone.put("data1", number);
		context.getContentResolver().insert(Uri.parse("content://com.android.contacts/data/phones"), phone);
	}

	@Test
	public void launchBroadcastsAskForTheServiceWhichSetsUpOnce() {
		broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		ServiceController<AntiSpamSMSService> service = startRequestedService();
		// Kept to show below that later starts reuse the loaded model.
		SpamModel model = settings().m_lm;
		assertNotNull(settings().m_receiverSmsFilter);
		assertTrue(settings().m_receiverMmsFilter instanceof MMSSpamFilter);
		assertNotNull(settings().m_muteHandler);

		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		startRequestedService();
		// Screen off also reaches the service, which records it in Settings.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		startRequestedService();
		assertFalse(settings().m_isScreenOn);
		assertSame(model, settings().m_lm);

		// stopped and started again, it sets up anew and blocks
		service.destroy();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		service = startRequestedService();
		insertSms("+8613800138000", SPAM);
		settle();
		assertEquals(1, blocked().getCount());
		service.destroy();
	}

	@Test
	public void arrivingSmsOpensScanScreenWhichClosesAfterThreeSeconds() {
		broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		// The receiver starts ScanActivity for an arriving SMS.
		Intent scan = shadowOf(app).getNextStartedActivity();
		assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());

		ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, scan).setup();
		assertEquals(app.getString(R.string.scanning), controller.get().getTitle().toString());
		// The screen stays open through 2.9 s and has finished by 3.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertFalse(controller.get().isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(controller.get().isFinishing());

		// Robolectric hands typed broadcasts to no manifest receiver, so the receiver gets them here
		Intent wapPush = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
		wapPush.setType("application/vnd.wap.mms-message");
		new LaunchEventReceiver().onReceive(app, wapPush);
		// An MMS push starts no scan screen, while another WAP push type does.
		assertNull(shadowOf(app).getNextStartedActivity());
		wapPush.setType("application/vnd.wap.sic");
		new LaunchEventReceiver().onReceive(app, wapPush);
		assertNotNull(shadowOf(app).getNextStartedActivity());

		// With SMS blocking off the receiver starts nothing.
		settings().setSMSBlockingEnabled(false);
		broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void spamSmsLeavesTheInboxForTheBlockedList() {
		startService();
		insertSms("+8613800138000", SPAM);
		insertSms("5550100", EVERYDAY);
		settle();

		// Only the spam left the inbox; the everyday message is still there unread.
		assertEquals(0, count("content://sms/inbox", "address='+8613800138000'"));
		assertEquals(1, count("content://sms/inbox", "address='5550100' AND read=0"));
		Cursor c = blocked();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("+8613800138000", c.getString(c.getColumnIndex("address")));
		assertEquals(SPAM, c.getString(c.getColumnIndex("body")));
		assertEquals(1700000000000L, c.getLong(c.getColumnIndex("date")));
		assertEquals(AntiSpamDatabase.SUM_TAB_TYPE_SMS, c.getInt(c.getColumnIndex("type")));
		assertEquals(0, c.getInt(c.getColumnIndex("read")));
		// The stored SMSTable row keeps the provider's protocol column.
		Cursor sms = new AntiSpamDatabase(app).getReadableDatabase().query("SMSTable", null,
				"_id=" + c.getLong(c.getColumnIndex("msg_id")), null, null, null, null);
		assertTrue(sms.moveToFirst());
		assertEquals("0", sms.getString(sms.getColumnIndex("protocol")));
	}

	@Test
	public void listsContactsAndSwitchesDecideInTheirOrder() {
		startService();
		addToList("5550101", "Both", AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_WHITE);
		addToList("5550101", "Both", AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_BLACK);
		addToList("5550102", "Pest", AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_BLACK);
		addContact(app, "Alice", "555-0103");
		settings().setTrustContact(true);
		insertSms("5550101", SPAM); // white list comes before black list
		insertSms("+555 0102", EVERYDAY); // black list blocks whatever the text
		insertSms("5550103", SPAM); // a trusted contact passes
		settle();
		// 5550101 and 5550103 stay, and only the black-listed 5550102 was blocked, named Pest.
		assertEquals(2, count("content://sms/inbox", "read=0"));
		Cursor c = blocked();
		assertTrue(c.moveToFirst());
		assertEquals("Pest", c.getString(c.getColumnIndex("name")));
		assertFalse(c.moveToNext());

		// with the white list off and trust contacts off, the black list and the content decide
		settings().setWhiteListEnabled(false);
		settings().setTrustContact(false);
		// Each scan rejudges every unread message, so 5550101 is now blocked by the black list and
		// Alice's spam by content, and only 5550104 stays.
		insertSms("5550104", EVERYDAY);
		settle();
		assertEquals(1, count("content://sms/inbox", "read=0"));
		assertEquals(0, count("content://sms/inbox", "address='5550103'"));
		c = blocked();
		c.moveToLast();
		// Alice's row is the last one blocked and takes her address book name.
		assertEquals("Alice", c.getString(c.getColumnIndex("name")));

		// with content analysis off spam passes; with SMS blocking off nothing is blocked
		settings().setAnalyzeSMSContentEnabled(false);
		insertSms("5550105", SPAM);
		// Blocking is off before settle, so 5550105's spam passes whichever of the two switches
		// its scan sees.
		settings().setSMSBlockingEnabled(false);
		insertSms("5550102", EVERYDAY);
		settle();
		// 5550104, 5550105 and 5550102 are unread in the inbox.
		assertEquals(3, count("content://sms/inbox", "read=0"));
	}

	private long insertMms(long thread, String address, String text) {
		ContentValues pdu = new ContentValues();
		pdu.put("thread_id", thread);
		pdu.put("read", 0);
		pdu.put("sub", "Offer");
		long id = Long.parseLong(resolver.insert(Uri.parse("content://mms/inbox"), pdu).getLastPathSegment());
		ContentValues addr = new ContentValues();
		addr.put("address", address);
		resolver.insert(Uri.parse("content://mms/" + id + "/addr"), addr);
		ContentValues part = new ContentValues();
		part.put("mid", id);
		part.put("ct", "text/plain");
		part.put("text", text);
		// The text part points at the pdu through mid, with content type text/plain.
		resolver.insert(Uri.parse("content://mms/part"), part);
		return id;
	}

	@Test
	public void spamMmsIsRecordedAndItsThreadMarkedRead() throws Exception {
		startService();
		// SMS blocking off doesn't stop the MMS filter.
		settings().setSMSBlockingEnabled(false);
		long spam = insertMms(7, "13800138000", SPAM);
		insertMms(8, "5550100", EVERYDAY);
		settle();

		Cursor c = blocked();
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(AntiSpamDatabase.SUM_TAB_TYPE_MMS, c.getInt(c.getColumnIndex("type")));
		assertEquals(spam, c.getLong(c.getColumnIndex("msg_id")));
		assertEquals("13800138000", c.getString(c.getColumnIndex("address")));
		// The thread is marked read off the loopers settle idles, so the test polls up to 100
		// times at 50 ms, idling the main looper each time.
		for (int i = 0; i < 100 && count("content://mms/inbox", "thread_id=7 AND read=1") == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, count("content://mms/inbox", "thread_id=7 AND read=1"));
		// The everyday message's thread is left unread.
		assertEquals(1, count("content://mms/inbox", "thread_id=8 AND read=0"));
	}

	@Test
	public void blockingWithTheScreenOffMutesUntilScreenOnCallTimeOrBoot() {
		startService();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		insertSms("13800138001", SPAM);
		settle();
		// With the screen on, blocking leaves the ringer alone.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

		// Screen on, a ringing call, 25 s of clock time and a boot each end the mute;
		// SystemClock.sleep advances Robolectric's clock instead of waiting.
		Runnable[] unmutes = {
				() -> broadcast(new Intent(Intent.ACTION_SCREEN_ON)),
				() -> shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
						.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100"),
				() -> SystemClock.sleep(25000),
				() -> broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)) };
		for (Runnable unmute : unmutes) {
			broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			// The same number is blocked again each round, since the earlier copy has left the
			// inbox.
			insertSms("13800138001", SPAM);
			settle();
			assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
			unmute.run();
			settle();
			assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		}
	}
}
