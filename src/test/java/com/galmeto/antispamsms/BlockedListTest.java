/*
 * Drives SpamListActivity over rows put straight into the app's tables: its order, labels and
 * icons, its refresh on the capture broadcast, and its menu actions for deleting, clearing,
 * restoring to the inbox, white-listing and opening other screens. block and insertPdu build rows
 * as the filters would, and each test checks the list views, the started intents and the table row
 * counts.
 */
package com.galmeto.antispamsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BlockedListTest extends AppTestCase {

	/** Puts a blocked message into the app's tables as the filters do; returns its summary id. */
	static long block(android.content.Context context, int type, long msgId, String address, long date, int read,
			String body) {
		SQLiteDatabase db = new AntiSpamDatabase(context).getWritableDatabase();
		// For SMS a bare SMSTable row is made and its id replaces msgId, linking them as DeleteSMS
		// does; any other type stores msgId as given.
		if (type == AntiSpamDatabase.SUM_TAB_TYPE_SMS) {
			ContentValues sms = new ContentValues();
			sms.put("type", "1");
			msgId = db.insert("SMSTable", null, sms);
		}
		ContentValues values = new ContentValues();
		values.put("msg_id", msgId);
		values.put("type", type);
		values.put("read", read);
		values.put("address", address);
		values.put("date", date);
		values.put("body", body);
		long id = db.insert("BlockedSMSSummaryTable", null, values);
		db.close();
		return id;
	}

	static long insertPdu(android.content.ContentResolver resolver, String subject) {
		ContentValues pdu = new ContentValues();
		pdu.put("thread_id", 3);
		pdu.put("read", 1);
		pdu.put("sub", subject);
		// The provider returns the new pdu's URI, whose last segment is its id.
		return Long.parseLong(resolver.insert(Uri.parse("content://mms/inbox"), pdu).getLastPathSegment());
	}

	private SpamListActivity open() {
		SpamListActivity activity = Robolectric.setupActivity(SpamListActivity.class);
		// Idled so work posted during setup has run before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsBlockedMessagesNewestFirstAndRefreshes() {
		// Dates 1000, 3000 and 2000 are shown newest first: the MMS, the SMS with no address, then
		// the old SMS.
		block(app, 0, 0, "5550100", 1000, 1, "old read sms");
		block(app, 1, insertPdu(resolver, "Big offer"), "5550101", 3000, 0, null);
		block(app, 0, 0, null, 2000, 0, "newer sms");
		SpamListActivity activity = open();
		ListView list = (ListView) activity.findViewById(R.id.spamlist_listview);
		assertEquals("3 blocked messages", ((TextView) activity.findViewById(R.id.title_text)).getText());
		assertEquals(3, list.getChildCount());
		View mms = list.getChildAt(0);
		// An MMS row shows its pdu subject as body, and an unread row gets the unread icon.
		assertEquals("Big offer", text(mms, R.id.MsgBodyTextView));
		assertEquals(R.drawable.blocked_message_unread,
				shadowOf(((ImageView) mms.findViewById(R.id.ImageView01)).getDrawable()).getCreatedFromResId());
		// A null address is shown as the hidden_number string.
		assertEquals(app.getString(R.string.hidden_number), text(list.getChildAt(1), R.id.MsgAddressTextView));
		assertEquals("old read sms", text(list.getChildAt(2), R.id.MsgBodyTextView));
		assertEquals(R.drawable.blocked_message,
				shadowOf(((ImageView) list.getChildAt(2).findViewById(R.id.ImageView01)).getDrawable())
						.getCreatedFromResId());

		block(app, 0, 0, "5550102", 4000, 0, "newest sms");
		// The capture broadcast DeleteSMS sends makes the open list reload; idling delivers it.
		app.sendBroadcast(new Intent(Settings.SPAM_SMS_CAPTURED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4 blocked messages", ((TextView) activity.findViewById(R.id.title_text)).getText());

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(MmsViewerActivity.class.getName(), viewer.getComponent().getClassName());
		// The viewer gets the row's read value, 0 here, under read_key.
		assertEquals(0, viewer.getIntExtra(MmsViewerActivity.read_key, -1));
	}

	@Test
	public void menuClearsAllCleansDeletedMmsAndOpensScreens() {
		block(app, 1, insertPdu(resolver, "kept"), "5550101", 3000, 0, null);
		// msg_id 999 names no pdu in the provider, so cleaning deleted MMS drops this row and
		// keeps the other two.
		block(app, 1, 999, "5550102", 2000, 0, null);
		block(app, 0, 0, "5550103", 1000, 0, "sms");
		SpamListActivity activity = open();

		// The menu button opens the menu dialog, whose items are then picked by label.
		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.clean_deleted_mms);
		assertEquals(app.getString(R.string.clean_deleted_mms_completed), ShadowToast.getTextOfLatestToast());
		assertEquals("2 blocked messages", ((TextView) activity.findViewById(R.id.title_text)).getText());

		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.clearAllText);
		// The negative answer keeps every row.
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, rows("BlockedSMSSummaryTable"));
		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.clearAllText);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		// Clearing empties SMSTable too, not just the summaries.
		assertEquals(0, rows("BlockedSMSSummaryTable"));
		assertEquals(0, rows("SMSTable"));
		assertEquals(app.getString(R.string.no_blocked_sms), ((TextView) activity.findViewById(R.id.title_text)).getText());

		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.config_text);
		// Each menu pick starts one activity, read off the recorded start requests.
		assertEquals(SpamConfigActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.about_button_text);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void selectedRowCanBeDeletedPutBackOrListed() {
		block(app, 0, 0, "5550100", 1000, 0, "first");
		block(app, 0, 0, "5550101", 2000, 0, "second");
		SpamListActivity activity = open();
		ListView list = (ListView) activity.findViewById(R.id.spamlist_listview);

		// a delete left with the back key asks anew for the next selected message
		list.setSelection(0);
		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.deleteText);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();

		// Rows are newest first, so position 0 is 5550101 until that message is restored.
		list.setSelection(0);
		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.add_to_whitelist);
		Intent editor = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditBlackListContactActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("5550101", editor.getStringExtra("Number"));
		// The editor gets the number and the white list type as extras.
		assertEquals(AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_WHITE, editor.getIntExtra("Type", -1));

		list.setSelection(0);
		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.not_spam_sms);
		// Putting it back inserts it into the inbox and removes its summary row.
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		Cursor inbox = resolver.query(Uri.parse("content://sms/inbox"), null, null, null, null);
		assertTrue(inbox.moveToFirst());
		assertEquals("second", inbox.getString(inbox.getColumnIndex("body")));
		assertEquals(1, rows("BlockedSMSSummaryTable"));

		// Position 0 is now 5550100; the confirmation names its number.
		list.setSelection(0);
		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.deleteText);
		assertEquals("Delete the message from 5550100?", answerDialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals(0, rows("BlockedSMSSummaryTable"));
		// Deleting removes the SMSTable row as well.
		assertEquals(0, rows("SMSTable"));
		assertEquals(1, inbox.getCount());
	}
}
