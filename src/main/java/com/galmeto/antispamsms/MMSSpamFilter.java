/*
 * Applies SpamFilter to MMS. It reads unread messages from the MMS inbox, takes each sender's
 * address from the message's addr table, checks that address against the name lists and contacts,
 * and tests the message's text/plain parts for spam. Per-message state passes through two fields:
 * searchNameListByType sets m_address, IsFromContact uses it to set m_contact_name, and
 * getContactName and DeleteSMS read them back. The fields therefore expect searchNameListByType to
 * run for a message before the other three; getUnreadMessage clears both fields.
 */
package com.galmeto.antispamsms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Date;

public class MMSSpamFilter extends SpamFilter {
	public static final String MMS_INBOX_URL = "content://mms/inbox";
	private String m_contact_name = null;
	private String m_address = null;
	
	
	@Override
	public String getContactName(Cursor c) {
		return m_contact_name;
	}
	
	@Override
	public boolean IsFromContact(Cursor c) {	
		// Cleared first, so a missing address or a failed lookup gives null instead of the
		// previous message's name.
		m_contact_name = null;
		if (m_address != null) {
			m_contact_name = lookupPersonName(m_address);
		}
		
		return m_contact_name != null;
	}
	
	@Override
	public void DeleteSMS(Cursor c, String contactName) {	
		ContentValues values = new ContentValues();
		values.put("read", 1);
		
		// Marks the whole conversation thread as read, not just this message, through the async
		// handler, so the update may finish after this method returns.
		long threadID = c.getLong(c.getColumnIndex("thread_id"));  
		Uri uri = Uri.parse("content://mms-sms/conversations");  
		uri = ContentUris.withAppendedId(uri, threadID);  
		m_asyncContentHandler.startUpdate(0, null, uri, values, "read=0", null); 
		
		onPostDelete();
		
		// Records the blocked message in BlockedSMSSummaryTable with read=0; LaunchEventReceiver
		// counts these rows after boot.
		ContentValues contentValues = new ContentValues();
		contentValues.put("msg_id", c.getLong(c.getColumnIndex("_id")));
		contentValues.put("type", AntiSpamDatabase.SUM_TAB_TYPE_MMS);
		contentValues.put("read", 0);
		contentValues.put("address", m_address);
		contentValues.put("name", contactName);	
		// The stored date is when the message was blocked, not the message's own date.
		contentValues.put("date", new Date().getTime());
		
		AntiSpamDatabase antiSpamDataBase = new AntiSpamDatabase(m_context);
		SQLiteDatabase db = antiSpamDataBase.getWritableDatabase();
		db.insert("BlockedSMSSummaryTable", null, contentValues);
		db.close();
		antiSpamDataBase.close();
	}
		
	public MMSSpamFilter(
			Context context, 
			SpamModel spamModel) {
		super(context, spamModel);
	}
	
	public String 
	searchNameListByType(Cursor c, 
			             int nameListTabType) {
		// Cleared first, so a message with no address rows leaves m_address null for the methods
		// that run after this one.
		m_address = null;
		
		ContentResolver contentResolver = m_context.getContentResolver();
			
		int mmsID = c.getInt(c.getColumnIndex("_id"));		
		String where = "msg_id='" + Integer.toString(mmsID) + "'";
		Uri addrUri = Uri.parse("content://mms/" + c.getString(c.getColumnIndex("_id")) + "/addr");
		Cursor curAddr = contentResolver.query(addrUri, null, where, null, null);
		String contactName = null;
		// Only the first address row is used; its address is checked against the given name-list
		// type.
		if(curAddr.moveToFirst()) {
			m_address = curAddr.getString(curAddr.getColumnIndex("address"));
			if (m_address != null) {
				contactName = getNameFromNameListByType(m_address, nameListTabType);
			}
		}
		curAddr.close();

		return contactName;
	}
	
	
	public boolean 
	IsSpamByContent(Cursor c, 
					boolean isFromContact) {
		
		ContentResolver contentResolver = m_context.getContentResolver();
			
		String mid = c.getString(c.getColumnIndex("_id"));
		
		String where = "(ct = 'text/plain') AND " + "(mid='" + mid + "')";
		// Checks the text/plain parts in order and stops at the first one for which m_lm.isSpam
		// returns true. Parts with null or empty text are skipped, and a message with no text
		// parts is not spam by content.
		Cursor curPart = contentResolver.query(Uri.parse("content://mms/part"), null, where, null, null);
		boolean isSpam = false;
		while (curPart.moveToNext()) {
			String body = curPart.getString(curPart.getColumnIndex("text"));
			if ((body != null) && 
					(body.length() > 0) && 
					m_lm.isSpam(
							body,
							isFromContact,
							false)) {
				isSpam = true;
				break;
			}
		}
		curPart.close();
		
		return isSpam;
	}


	@Override
	public Cursor getUnreadMessage() {
		Uri uri = Uri.parse(MMS_INBOX_URL);
		String selection = "read=0";	
		ContentResolver contentResolver = m_context.getContentResolver();
		Cursor c = null;
		// If querying with read=0 throws, the query is retried with seen=0. If that also throws,
		// null is returned, so the caller gets null instead of an exception.
		try {
    		c = contentResolver.query(uri, null, selection, null, null);
   		} catch (Exception ex) {
        	try {
                c = contentResolver.query(uri, null, "seen=0", null, null);
        	} catch (Exception ex2) {
        	}
        }
          
        // Resets per-message state before a new pass over the unread messages.
        m_address = null;
        m_contact_name = null;
		return c;
	}
}
