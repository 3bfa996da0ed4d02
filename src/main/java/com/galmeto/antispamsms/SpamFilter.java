/*
 * Judges unread inbox SMS and moves spam into the app's own tables. scan walks a cursor over
 * unread rows and, for each one, asks the AntiSpamDatabase name lists, the address book and
 * SpamModel, then lets the Settings switches pick the outcome; DeleteSMS copies the row into
 * SMSTable and BlockedSMSSummaryTable, deletes it from the provider and calls onPostDelete. Every
 * per-row helper reads the cursor's current row, so it must run before the cursor moves on.
 */
package com.galmeto.antispamsms;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/**
 * SMS filter, and the base of MMSSpamFilter. scan judges the unread messages; per message
 * searchNameListByType runs first, then IsFromContact, then DeleteSMS for spam.
 */
public class SpamFilter {
	public static final String SMS_INBOX_URL = "content://sms/inbox";

	protected Context m_context;
	protected SpamModel m_lm;
	protected AsyncQueryHandler m_asyncContentHandler;

	public SpamFilter(Context context, SpamModel spamModel) {
		m_context = context;
		m_lm = spamModel;
		// AsyncQueryHandler is abstract, hence the empty body; as a Handler it binds to the
		// constructing thread's Looper, so a SpamFilter has to be built on a thread that has one.
		m_asyncContentHandler = new AsyncQueryHandler(context.getContentResolver()) {
		};
	}

	public Cursor getUnreadMessage() {
		// read=0 keeps unread rows only; the null projection returns every column, which DeleteSMS
		// needs for what it copies, and the null sort order leaves row order to the provider.
		return m_context.getContentResolver().query(Uri.parse(SMS_INBOX_URL), null, "read=0", null, null);
	}

	/**
	 * Judges at most count unread messages. An enabled white list lets its senders pass, an enabled
	 * black list blocks its senders; otherwise trusted contacts pass and content analysis decides.
	 */
	public void scan(int count) {
		Cursor c = getUnreadMessage();
		if (c == null) {
			return;
		}
		Settings settings = Settings.getInstance(m_context);
		// count caps the rows judged: with count 2 and five unread rows, three wait for a later
		// scan, and zero or less judges none.
		for (int i = 0; i < count && c.moveToNext(); i++) {
			// All three lookups run for every row before any switch is read, so a disabled list
			// still costs a query.
			String whiteName = searchNameListByType(c, AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_WHITE);
			String blackName = searchNameListByType(c, AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_BLACK);
			boolean isFromContact = IsFromContact(c);
			// Checked first, so a number on both lists passes while the white list is on.
			if (settings.isWhiteListEnabled() && whiteName != null) {
				continue;
			}
			// A black list match blocks whatever the content or the trust setting, labelled with
			// the entry's name, possibly "".
			if (settings.isBlackListEnabled() && blackName != null) {
				DeleteSMS(c, blackName);
			} else if (!(settings.TrustContact() && isFromContact)
					&& settings.isAnalyzeSMSContentEnabled() && IsSpamByContent(c, isFromContact)) {
				// A second contacts lookup supplies the label, null for a stranger.
				DeleteSMS(c, getContactName(c));
			}
		}
		c.close();
	}

	public String searchNameListByType(Cursor c, int nameListTabType) {
		return getNameFromNameListByType(getAddress(c), nameListTabType);
	}

	/**
	 * Returns the name of the address's entry in the given list ("" for an entry without a name),
	 * or null when the address is not on it. The number is canonized as the entry editor stores it.
	 */
	public String getNameFromNameListByType(String address, int nameListTabType) {
		String number = EditBlackListContactActivity.canonizeNumber(address);
		// An address that canonizes to empty can match no entry, so the database is not opened.
		if (number.length() == 0) {
			return null;
		}
		AntiSpamDatabase antiSpamDataBase = new AntiSpamDatabase(m_context);
		SQLiteDatabase db = antiSpamDataBase.getReadableDatabase();
		// Number and type must both match, so one number may hold a white and a black row; only
		// the first match is read.
		Cursor cur = db.query(AntiSpamDatabase.NameListTable, null, "number=? AND type=?",
				new String[] { number, String.valueOf(nameListTabType) }, null, null, null);
		String name = null;
		if (cur.moveToFirst()) {
			name = cur.getString(cur.getColumnIndex(AntiSpamDatabase.NAMELIST_TAB_NAME));
			// A nameless entry becomes "" because scan treats only null as not listed.
			if (name == null) {
				name = "";
			}
		}
		cur.close();
		db.close();
		antiSpamDataBase.close();
		return name;
	}

	/**
	 * The address book's name for the number, or null when it is no contact's.
	 */
	public String lookupPersonName(String address) {
		// Null or empty addresses skip the query and count as no contact.
		if (address == null || address.length() == 0) {
			return null;
		}
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
		Cursor cur = m_context.getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME },
				null, null, null);
		String name = null;
		if (cur != null) {
			if (cur.moveToFirst()) {
				name = cur.getString(0);
			}
			cur.close();
		}
		return name;
	}

	public boolean IsFromContact(Cursor c) {
		return getContactName(c) != null;
	}

	public String getContactName(Cursor c) {
		return lookupPersonName(getAddress(c));
	}

	public boolean IsSpamByContent(Cursor c, boolean isFromContact) {
		return m_lm.isSpam(c.getString(c.getColumnIndex(AntiSpamDatabase.BODY)), isFromContact, true);
	}

	/**
	 * Moves the SMS out of the inbox into SMSTable and BlockedSMSSummaryTable, the reverse of
	 * AntiSpamDatabase.moveToInboxBySumId.
	 */
	public void DeleteSMS(Cursor c, String contactName) {
		final String[] smsColumns = { AntiSpamDatabase.SMS_TAB_PERSON, AntiSpamDatabase.SMS_TAB_PROTOCOL,
				AntiSpamDatabase.SMS_TAB_STATUS, AntiSpamDatabase.SMS_TAB_TYPE,
				AntiSpamDatabase.SMS_TAB_REPLY_PATH_PRESENT, AntiSpamDatabase.SMS_TAB_SUBJECT,
				AntiSpamDatabase.SMS_TAB_SERVICE_CENTER };
		ContentValues smsValues = new ContentValues();
		for (String column : smsColumns) {
			int index = c.getColumnIndex(column);
			// A column this provider doesn't return is left out instead of failing getString.
			if (index >= 0) {
				smsValues.put(column, c.getString(index));
			}
		}

		AntiSpamDatabase antiSpamDataBase = new AntiSpamDatabase(m_context);
		SQLiteDatabase db = antiSpamDataBase.getWritableDatabase();
		long msgId = db.insert(AntiSpamDatabase.SMSTable, null, smsValues);

		ContentValues summaryValues = new ContentValues();
		summaryValues.put(AntiSpamDatabase.SUM_TAB_MSG_ID, msgId);
		summaryValues.put(AntiSpamDatabase.SUM_TAB_TYPE, AntiSpamDatabase.SUM_TAB_TYPE_SMS);
		summaryValues.put(AntiSpamDatabase.SUM_TAB_READ, 0);
		summaryValues.put(AntiSpamDatabase.SUM_TAB_ADDRESS, getAddress(c));
		summaryValues.put(AntiSpamDatabase.SUM_TAB_NAME, contactName);
		summaryValues.put(AntiSpamDatabase.SUM_TAB_DATE, c.getLong(c.getColumnIndex(AntiSpamDatabase.DATE)));
		summaryValues.put(AntiSpamDatabase.SUM_TAB_BODY, c.getString(c.getColumnIndex(AntiSpamDatabase.BODY)));
		db.insert(AntiSpamDatabase.BlockedSMSSummaryTable, null, summaryValues);
		db.close();
		antiSpamDataBase.close();

		ContentResolver contentResolver = m_context.getContentResolver();
		// The inbox row is removed by its _id only after both copies are written.
		contentResolver.delete(Uri.parse("content://sms/" + c.getLong(c.getColumnIndex("_id"))), null, null);

		onPostDelete();
	}

	/**
	 * Tells the open blocked list to refresh, and silences the ringer while the screen is off.
	 */
	public void onPostDelete() {
		m_context.sendBroadcast(new Intent(Settings.SPAM_SMS_CAPTURED_ACTION));
		Settings settings = Settings.getInstance(m_context);
		// Both are fields of the shared Settings instance; until the service has made
		// m_muteHandler nothing is muted, and with the screen on the ringer is left alone.
		if (!settings.m_isScreenOn && settings.m_muteHandler != null) {
			settings.m_muteHandler.sendEmptyMessage(MuteHandler.CMD_MUTE);
		}
	}

	private String getAddress(Cursor c) {
		return c.getString(c.getColumnIndex(AntiSpamDatabase.ADDRESS));
	}
}
