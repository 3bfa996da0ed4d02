/*
 * Defines and manages the SQLite store for blocked messages and name lists, and offers static
 * helpers that act on one blocked message given its summary row id. Each blocked message has a row
 * in the summary table, which the list view reads. For an SMS, that row's msg_id points to a row
 * of the SMS table holding the remaining fields; for an MMS, it points to a message in the system
 * MMS inbox provider. An upgrade from version 1 copies the old blocked-SMS and black-list tables
 * into the new tables and then drops the old ones.
 */
package com.galmeto.antispamsms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

// contains datatabase definitions used in AntiSpam SMS project

public class AntiSpamDatabase extends SQLiteOpenHelper implements BaseColumns
{
	private static final String DATABASE_NAME = "ANTISPAM_DB";
	/**
	 * The helper compares this with the stored version and calls onUpgrade when it is higher;
	 * onUpgrade acts only on an old version of 1.
	 */
	private static final int DATABASE_VER = 2;
	
	// Blocked SMS Summary
	public static final String BlockedSMSSummaryTable = "BlockedSMSSummaryTable"; // holds summary information used in blocked sms list view
	/**
	 * Holds the _id of an SMSTable row when type is SMS, or the _id of a message in the system MMS
	 * inbox when type is MMS.
	 */
	public static final String SUM_TAB_MSG_ID = "msg_id";
	public static final String SUM_TAB_TYPE = "type"; // sms type or mms type
	public static final String SUM_TAB_READ = "read"; // read status
	public static final String SUM_TAB_ADDRESS = "address"; // phone number
	public static final String SUM_TAB_NAME = "name"; // person's name
	/**
	 * Milliseconds since the epoch, which the list adapter passes straight to new Date.
	 */
	public static final String SUM_TAB_DATE = "date"; // date
	public static final String SUM_TAB_BODY = "body"; // sms body
	// Value used for SUM_TAB_TYPE
	public static int SUM_TAB_TYPE_SMS = 0;
	public static int SUM_TAB_TYPE_MMS = 1;
	
	// Blocked SMS
	public static final String SMSTable = "SMSTable"; // holds actual SMS data
	/**
	 * Every column here is TEXT, and values are copied in and out as strings.
	 */
	public static final String SMS_TAB_PERSON = "person";
	public static final String SMS_TAB_PROTOCOL = "protocol";
	public static final String SMS_TAB_STATUS = "status";
	public static final String SMS_TAB_TYPE = "type";
	public static final String SMS_TAB_REPLY_PATH_PRESENT = "reply_path_present";
	public static final String SMS_TAB_SUBJECT = "subject";
	public static final String SMS_TAB_SERVICE_CENTER = "service_center";
	// MMS
	public static final String MMS_THREAD_ID = "thread_id";
	public static final String MMS_SUB = "sub";
		
	//BLACK LIST
	public static final String BlackListTable = "BlackListTable";
	public static final String BLACKLIST_TAB_NAME = "Name";
	public static final String BLACKLIST_TAB_NUMBER = "Number";
	
	//NAME LIST
	public static final String NameListTable = "NameListTable";
	public static final String NAMELIST_TAB_NAME = "name";
	public static final String NAMELIST_TAB_NUMBER = "number";
	public static final String NAMELIST_TAB_TYPE = "type";
	/**
	 * Stored in the type column of the name list, so one table holds both white and black entries.
	 */
	public static int NAMELIST_TAB_TYPE_SMS_WHITE = 0;
	public static int NAMELIST_TAB_TYPE_SMS_BLACK = 1;
	
	// old blocked sms table and message column names
	public static final String BLOCKED_SMS_TABLE_NAME = "BlockedSMSTable";
	public static final String DATE = "date";
	public static final String SERVICE_CENTER = "service_center";
	public static final String SUBJECT = "subject";
	public static final String REPLY_PATH_PRESENT = "reply_path_present";
	public static final String STATUS = "status";
	public static final String PROTOCOL = "protocol";
	public static final String PERSON = "person";
	public static final String TYPE = "type";
	public static final String READ = "read";
	public static final String ADDRESS = "address";
	public static final String DISPLAY_NAME = "display_name";
	public static final String BODY = "body";
	public static final String THREAD_ID = "thread_id";
	public static final String DISPLAY_DATETIME = "displayte_datetime";
	
	private void createTablesForBlockedSMS(SQLiteDatabase db)
	{
		// Summary table: one row per blocked message, holding what the list shows, with msg_id
		// linking to the full record.
		String sql = "CREATE TABLE " + BlockedSMSSummaryTable + "(" + 
				_ID + " INTEGER PRIMARY KEY autoincrement" + ", " +
				SUM_TAB_MSG_ID + " INTEGER" + ", " +
				SUM_TAB_TYPE + " INTEGER" + ", " +
				SUM_TAB_READ + " INTEGER" + ", " +
				SUM_TAB_ADDRESS + " TEXT" + ", " +
				SUM_TAB_NAME + " TEXT" + ", " +
				SUM_TAB_DATE + " INTEGER" + ", " +
				SUM_TAB_BODY + " TEXT" +
				");";
		db.execSQL(sql);
		sql = "CREATE TABLE " + SMSTable + "(" +
				_ID + " INTEGER PRIMARY KEY autoincrement" + ", " +
				SMS_TAB_PERSON + " TEXT" + ", " +
				SMS_TAB_PROTOCOL + " TEXT" + ", " +
				SMS_TAB_STATUS + " TEXT" + ", " +
				SMS_TAB_TYPE + " TEXT" + ", " +
				SMS_TAB_REPLY_PATH_PRESENT + " TEXT" + ", " +
				SMS_TAB_SUBJECT + " TEXT" + ", " +
				SMS_TAB_SERVICE_CENTER + " TEXT" +
				");";
		db.execSQL(sql);
	}
	
	private void createTableForNameList(SQLiteDatabase db)
	{
		String sql = "CREATE TABLE " + NameListTable + "(" + 
			_ID + " INTEGER PRIMARY KEY autoincrement" + ", " +
			NAMELIST_TAB_NAME + " TEXT" + ", " +
			NAMELIST_TAB_NUMBER + " TEXT" + ", " +
			NAMELIST_TAB_TYPE + " INTEGER" +
			");";
		db.execSQL(sql);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// Called only when no database file exists yet, so both schemas are created together.
		createTablesForBlockedSMS(db);
		createTableForNameList(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Only a database at version 1 is converted; any other old version is left unchanged.
		if(oldVersion == 1)
		{
			// The new tables are created first so rows can be copied into them before the old
			// tables are dropped.
			createTablesForBlockedSMS(db);
			createTableForNameList(db);
			// Entries come in pairs, with the old column name at even index i and the new one at i
			// + 1, so the loops step by 2. In most pairs both names are the same string; only
			// display_name becomes name.
			String[] SMSTableColms = { 
			 	SMS_TAB_PERSON, PERSON,
				SMS_TAB_PROTOCOL, PROTOCOL,
				SMS_TAB_STATUS, STATUS,
				SMS_TAB_TYPE, TYPE,
				SMS_TAB_REPLY_PATH_PRESENT, REPLY_PATH_PRESENT,
				SMS_TAB_SUBJECT, SUBJECT,
				SMS_TAB_SERVICE_CENTER, SERVICE_CENTER
			};
			String[] BlockedSMSSummaryTableColms = {
					SUM_TAB_ADDRESS, ADDRESS,
					SUM_TAB_BODY, BODY,
					DISPLAY_NAME, SUM_TAB_NAME
			};
			// read oldsms table for conversion
			Cursor oldCur = db.query(BLOCKED_SMS_TABLE_NAME, null, null, null, null, null, DATE + " ASC");
			// The rows are read oldest first, so the new autoincrement ids follow the order in
			// which messages arrived.
			while(oldCur.moveToNext())
			{
				ContentValues SMSValue = new ContentValues();
				for(int i = 0; i < SMSTableColms.length; i += 2)
				{
					int oldValIndex = oldCur.getColumnIndex(SMSTableColms[i]);
					// getColumnIndex returns -1 for a column the old table lacks, and that value
					// is then left out rather than failing.
					if(oldValIndex >= 0)
					{
						SMSValue.put(SMSTableColms[i + 1], oldCur.getString(oldValIndex));
					}
				}
				long msg_id = db.insert(SMSTable, null, SMSValue); 
				// insert returns -1 on failure, and then no summary row is written, so no summary
				// row points at an SMS row that does not exist.
				if(msg_id != -1)
				{
					// insertion into sms successful do the rest insertions into summary table
					ContentValues SummaryValue = new ContentValues();
					SummaryValue.put(SUM_TAB_MSG_ID, msg_id);
					// Migrated messages are always recorded as SMS and marked read.
					SummaryValue.put(SUM_TAB_TYPE, SUM_TAB_TYPE_SMS);
					SummaryValue.put(SUM_TAB_READ, 1);
					for(int i = 0; i < BlockedSMSSummaryTableColms.length; i += 2)
					{
						int oldValIndex = oldCur.getColumnIndex(BlockedSMSSummaryTableColms[i]);
						if(oldValIndex >= 0)
						{
							SummaryValue.put(BlockedSMSSummaryTableColms[i + 1], oldCur.getString(oldValIndex));
						}
					}
										
					int oldDateIndex = oldCur.getColumnIndex(DATE);
					if(oldDateIndex >= 0)
					{
						// The old date is read as text and stored as an integer, so "12345"
						// becomes 12345L and the date column sorts numerically.
						SummaryValue.put(SUM_TAB_DATE, Long.parseLong(oldCur.getString(oldDateIndex)));
					}
					
					db.insert(BlockedSMSSummaryTable, null, SummaryValue);
				}
			}
			
			// transfer black list
			oldCur.close();
			// Each black-list row becomes a name-list row with the black type.
			oldCur = db.query(BlackListTable, null, null, null, null, null, null);
			while(oldCur.moveToNext())
			{
				ContentValues newValue = new ContentValues();
				String[] BlackListTableColms = {
					BLACKLIST_TAB_NAME, NAMELIST_TAB_NAME,
					BLACKLIST_TAB_NUMBER, NAMELIST_TAB_NUMBER
				};
				for(int i = 0; i < BlackListTableColms.length; i += 2)
				{
					String oldValue = oldCur.getString(oldCur.getColumnIndex(BlackListTableColms[i]));
					newValue.put(BlackListTableColms[i + 1], oldValue);
				}
				newValue.put(NAMELIST_TAB_TYPE , NAMELIST_TAB_TYPE_SMS_BLACK);
				db.insert(NameListTable, null, newValue);
			}
			
			oldCur.close();
			// The old tables are dropped only after both copy loops have finished.
			String sql = "drop table " + BLOCKED_SMS_TABLE_NAME + ";";
			db.execSQL(sql);
			sql = "drop table " + BlackListTable + ";";
			db.execSQL(sql);
		}
	}

	public AntiSpamDatabase(Context context)
	{
		// No database is opened here; the first call to getWritableDatabase or getReadableDatabase
		// creates or upgrades it.
		super(context, DATABASE_NAME, null, DATABASE_VER);
	}
	
	// use sum_id to delete blocked messages, both SMS and MMS
	public static void deleteBySumId(Context context, long id)
	{
		AntiSpamDatabase database = new AntiSpamDatabase(context);
		SQLiteDatabase db = database.getWritableDatabase();
		// The id is a long joined straight into the clause, so no quoting or selection arguments
		// are needed.
		String sumSelection = _ID + " = " + id;
		Cursor sumCur = db.query(BlockedSMSSummaryTable, null, sumSelection, null, null, null, null);
		if(sumCur.moveToFirst())
		{
			// summary value found, now decide wether it's SMS or MMS
			int type = sumCur.getInt(sumCur.getColumnIndex(AntiSpamDatabase.SUM_TAB_TYPE));
			// A type of SMS removes the linked SMSTable row, while a type of MMS removes the
			// message from the system MMS inbox through the content resolver.
			if(type == SUM_TAB_TYPE_SMS)
			{
				// delete sms entry
				String msg_id = sumCur.getString(sumCur.getColumnIndex(AntiSpamDatabase.SUM_TAB_MSG_ID));
				String smsSelection = _ID + "=" + msg_id;
				db.delete(AntiSpamDatabase.SMSTable, smsSelection, null);
			}
			else if(type == SUM_TAB_TYPE_MMS)
			{
				// delete mms entry
				String msg_id = sumCur.getString(sumCur.getColumnIndex(AntiSpamDatabase.SUM_TAB_MSG_ID));
				String selection = "_id=" + msg_id;
				Uri mmsUri = Uri.parse("content://mms/inbox");
				context.getContentResolver().delete(mmsUri, selection, null);
			}
		}
		// The summary row is deleted after this branch even when it was not found, so the call
		// ends with no summary row for that id.
		sumCur.close();
		// no matter the summary value is found or not(maybe the database is cleared manually)
		// delete the summary value 
		db.delete(BlockedSMSSummaryTable, sumSelection, null);
		db.close();
		database.close();
	}
	
	// move a blocked sms message into inbox
	public static void moveToInboxBySumId(Context context, long id)
	{
		AntiSpamDatabase database = new AntiSpamDatabase(context);
		SQLiteDatabase db = database.getReadableDatabase();
		String sumSelection = _ID + " = " + id;
		Cursor sumCur = db.query(BlockedSMSSummaryTable, null, sumSelection, null, null, null, null);
		if(sumCur.moveToFirst())
		{
			// summary value found, now decide wether it's SMS or MMS
			int type = sumCur.getInt(sumCur.getColumnIndex(AntiSpamDatabase.SUM_TAB_TYPE));
			if(type == SUM_TAB_TYPE_SMS)
			{
				// get msg_id
				String msg_id = sumCur.getString(sumCur.getColumnIndex(AntiSpamDatabase.SUM_TAB_MSG_ID));
				// query the sms table
				String smsSelection = _ID + " = " + msg_id;
				Cursor smsCur = db.query(AntiSpamDatabase.SMSTable, null, smsSelection, null, null, null, null);
				// The message is rebuilt for the system provider from two sources: address, date
				// and body from the summary row, and the other fields from the SMS row.
				if(smsCur.moveToFirst())
				{
					// convert sms to inbox value
					ContentValues smsInboxValues = new ContentValues();
					// first put data from summary 
					String[] sum2inbox = {
							AntiSpamDatabase.SUM_TAB_ADDRESS, "address",
							AntiSpamDatabase.SUM_TAB_DATE, "date",
							AntiSpamDatabase.SUM_TAB_BODY, "body"
					};
					for(int i = 0; i < sum2inbox.length; i += 2)
					{
						// Values are read as strings, so the integer date is passed on as its
						// decimal text.
						String value = sumCur.getString(sumCur.getColumnIndex(sum2inbox[i]));
						smsInboxValues.put(sum2inbox[i + 1], value);
					}
					// then put the data from sms
					String[] sms2inbox = {
							AntiSpamDatabase.SMS_TAB_PERSON, "person",
							AntiSpamDatabase.SMS_TAB_PROTOCOL, "protocol",
							AntiSpamDatabase.SMS_TAB_STATUS, "status",
							AntiSpamDatabase.SMS_TAB_TYPE, "type",
							AntiSpamDatabase.SMS_TAB_REPLY_PATH_PRESENT, "reply_path_present",
							AntiSpamDatabase.SMS_TAB_SUBJECT, "subject",
							AntiSpamDatabase.SMS_TAB_SERVICE_CENTER, "service_center"
					};
					for(int i = 0; i < sms2inbox.length; i += 2)
					{
						String value = smsCur.getString(smsCur.getColumnIndex(sms2inbox[i]));
						smsInboxValues.put(sms2inbox[i + 1], value);
					}
					// insert this sms into inbox
					smsInboxValues.put("read", 1);
					context.getContentResolver().insert(Uri.parse("content://sms"), smsInboxValues);
				}
				// The SMS row and then the summary row are deleted whether or not the insert ran.
				// For an MMS nothing is inserted, and only the summary row is removed.
				smsCur.close();
				// delete from sms table
				db.delete(AntiSpamDatabase.SMSTable, smsSelection, null);
			}
		}
		
		sumCur.close();
		// no matter the summary value is found or not(maybe the database is cleared manually)
		// delete the summary value 
		db.delete(AntiSpamDatabase.BlockedSMSSummaryTable, sumSelection, null);
		db.close();
		database.close();
	}
	
	// returns the subject of mms if the cursor's current message is a mms message
	public static String getMMSTitle(Context context, Cursor c)
	{
		// An empty string is returned for an SMS, or for an MMS the provider no longer has.
		String ret = "";
		// The cursor must already sit on a summary row that includes the type and msg_id columns.
		int type = c.getInt(c.getColumnIndex(SUM_TAB_TYPE));
		if(type == SUM_TAB_TYPE_MMS)
		{
			int mid = c.getInt(c.getColumnIndex(SUM_TAB_MSG_ID));
			Uri mmsUri = Uri.parse("content://mms/inbox");
			String selection = "_id=" + mid;
			ContentResolver contentResolver = context.getContentResolver();
			Cursor mmsCur = contentResolver.query( mmsUri, null, selection, null, null);
			if(mmsCur.moveToFirst())
			{
				ret = mmsCur.getString(mmsCur.getColumnIndex(MMS_SUB));
			}
			mmsCur.close();
		}
		return ret;
	}
	
	// starts EditBlackListContact to add the sender of a blocked message into the name list of the given type
	public static void AddNameToListById(Context context, long id, int type)
	{
		// Nothing is written to the database here; the name, number and list type are passed to
		// the editor as the IsNew, Name, Number and Type extras.
		AntiSpamDatabase database = new AntiSpamDatabase(context);
		SQLiteDatabase db = database.getReadableDatabase();
		String[] cols = {
			SUM_TAB_ADDRESS, SUM_TAB_NAME
		};
		
		String selection = _ID + " = " + id;
		Cursor sumCur = db.query(AntiSpamDatabase.BlockedSMSSummaryTable, cols, selection, null, null, null, null);
		// When no summary row has that id, no activity is started.
		if(sumCur.moveToFirst())
		{
			Intent intent = new Intent(context, EditBlackListContactActivity.class);
			intent.putExtra("IsNew", true);
			intent.putExtra("Name", sumCur.getString(sumCur.getColumnIndex(AntiSpamDatabase.SUM_TAB_NAME)));
			intent.putExtra("Number", sumCur.getString(sumCur.getColumnIndex(AntiSpamDatabase.SUM_TAB_ADDRESS)));
			intent.putExtra("Type", type);
			context.startActivity(intent);
		}
		sumCur.close();
		db.close();
		database.close();
	}
}
