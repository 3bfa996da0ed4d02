/*
 * Shows the blocked-message summary table as a list, newest first. From it the user can open,
 * delete, restore, blacklist or whitelist a message, clear everything, or drop entries whose MMS
 * is gone from the inbox. Display owns one read-only database, cursor and adapter: onResume opens
 * them, onPause closes them and nulls m_cursor, and each later Display replaces the cursor. The
 * menu dialog, opened by the menu key or the menu button, copies the chosen row into the
 * m_selected fields and m_position, and m_dlgId is set before showDialog so the shared dialog
 * listener knows which confirmed action to run. A broadcast receiver re-runs Display whenever a
 * spam-captured broadcast arrives, including the one sent after the MMS cleanup.
 */
package com.galmeto.antispamsms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.youmi.android.AdListener;
import net.youmi.android.AdManager;
import net.youmi.android.AdView;

public class SpamListActivity extends Activity {

	private ListView m_spamListView;
	/**
	 * Id of the confirm dialog last requested through showDialog, or NO_DLG when none is pending.
	 * All three confirm dialogs share one listener class, and DlgClickListener reads this id to
	 * decide which action a button press belongs to.
	 */
	private int m_dlgId;
	private SpamListBroadCastReceiver m_broadcastReceiver;

	private static final int NO_DLG = -1;
	private static final int CLEAR_ALL_BLOCKED_SMS_CONFIRM_DLG = 1;
	private static final int DELETE_BLOCKED_SMS_ITEM_CONFIRM_DLG = 2;
	private static final int NOT_SPAM_CONFIRM_DLG = 3;

	private AntiSpamDatabase m_antiSpamDataBase;
	private SQLiteDatabase m_db;
	/**
	 * Null means the database is closed. Display opens the database when this is null and
	 * otherwise only swaps the cursor, while onPause closes everything and resets this to null.
	 */
	private Cursor m_cursor = null;
	private BlockedSMSListAdapter m_spamListAdapter;
	/**
	 * Copied from the selected row by popupMenu and read later by the menu actions and confirm
	 * dialogs. When no row is selected they keep the previous row's values, but then the per-row
	 * menu entries are not offered.
	 */
	private String m_selectedListItemNumber;
	private String m_selectedListItemName;
	private int m_selectedListItemId;
	/**
	 * Position of the row that was selected when the menu was built; the open menu entry passes it
	 * to openMsgByPosition.
	 */
	private int m_position;

	private SpamListHandler m_handler;

	static {
		// Runs once when the class is loaded, before onCreate creates any ad view.
		AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 30, false, 3.1);
	}
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spam_list_activity);

		ButtonClickListener buttonClickListener = new ButtonClickListener();
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(buttonClickListener);

		Button menuButton = (Button) findViewById(R.id.menu_button);
		menuButton.setOnClickListener(buttonClickListener);

		m_spamListView = (ListView) findViewById(R.id.spamlist_listview);
		m_spamListView.setOnItemClickListener(new SpamListClickListener());

		this.setTitle(R.string.spam_list_title);
		m_dlgId = NO_DLG;

		m_handler = new SpamListHandler();

		IntentFilter filter = new IntentFilter(
				Settings.SPAM_SMS_CAPTURED_ACTION);
		m_broadcastReceiver = new SpamListBroadCastReceiver();
		// The receiver is registered here and unregistered only in onDestroy, so the list also
		// refreshes while the activity is paused or stopped.
		registerReceiver(m_broadcastReceiver, filter);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels any notification posted under this id when the list opens.
		notificationManager.cancel(R.string.block_sms_tickettext);

		AdView adView = new AdView(this, Color.GRAY, Color.WHITE,255);
		adView.setAdListener(new ADListener());
		// The ad view is added over the inflated layout at full width and anchored to the bottom
		// edge.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.bottomMargin = 0;
		params.gravity = Gravity.BOTTOM;
		addContentView(adView, params);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(m_broadcastReceiver);
		// Display may have reopened them from the receiver after onPause.
		if (m_cursor != null) {
			m_cursor.close();
			m_db.close();
			m_antiSpamDataBase.close();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Requests a 32-bit RGBA pixel format for this window's surface.
		getWindow().setFormat(PixelFormat.RGBA_8888);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the list on every return to the foreground, because onPause has closed the
		// cursor the old adapter used.
		Display();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (m_cursor != null) {
			m_cursor.close();
			// Nulling the cursor makes the next Display reopen the database instead of reusing the
			// closed m_db.
			m_cursor = null;
			m_db.close();
			m_antiSpamDataBase.close();
		}
	}

	private void Display() {
		if (m_cursor == null) {
			m_antiSpamDataBase = new AntiSpamDatabase(this);
			m_db = m_antiSpamDataBase.getReadableDatabase();
		} else {
			// The old cursor is closed before the new query replaces it, while m_db stays open and
			// is reused.
			m_cursor.close();
		}

		// Reads every column of every summary row, newest date first; the adapter and the menu
		// then read _id, name, address and read from these rows.
		m_cursor = m_db.query("BlockedSMSSummaryTable",
				null, null, null, null, null, "date DESC");

		int messageCount = m_cursor.getCount();
		String summaryText;

		// Example: 3 rows fill the summary format with 3, while 0 rows show the fixed empty-list
		// text instead.
		if (messageCount == 0) {
			summaryText = getString(R.string.no_blocked_sms);
		} else {
			summaryText = String.format(
					getString(R.string.blocked_sms_list_summary), messageCount);
		}
		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		titleTextView.setText(summaryText);

		// A new adapter is set on each call so that the list view binds to the new cursor.
		m_spamListAdapter = new BlockedSMSListAdapter(this, m_cursor);

		m_spamListView.setAdapter(m_spamListAdapter);

	}

	/**
	 * Builds the menu from the current state. Row actions (open, delete, blacklist, whitelist, not
	 * spam) appear only when a row is selected, clear-all and MMS cleanup only when the list has
	 * rows, and settings, about and close always.
	 */
	private void popupMenu() {
		ArrayList<Integer> menuItems = new ArrayList<Integer>();

		if (m_spamListAdapter.getCount() > 0) {

			// In touch mode a list has no selected item, so this returns INVALID_POSITION and only
			// the list-wide entries appear; taps open messages through SpamListClickListener
			// instead.
			m_position = m_spamListView.getSelectedItemPosition();

			if (m_position != ListView.INVALID_POSITION) {
				Cursor c = (Cursor) (m_spamListView
						.getItemAtPosition(m_position));

				m_selectedListItemId = c.getInt(c.getColumnIndexOrThrow("_id"));

				m_selectedListItemName = c.getString(c
						.getColumnIndexOrThrow("name"));

				m_selectedListItemNumber = c.getString(c
						.getColumnIndexOrThrow("address"));

				menuItems.add(R.string.open_text);
				menuItems.add(R.string.deleteText);
				menuItems.add(R.string.add_to_blacklist);
				menuItems.add(R.string.add_to_whitelist);
				menuItems.add(R.string.not_spam_sms);
			}
			menuItems.add(R.string.clearAllText);
			menuItems.add(R.string.clean_deleted_mms);
		}

		menuItems.add(R.string.config_text);
		menuItems.add(R.string.about_button_text);
		menuItems.add(R.string.close_menu);
		MenuDialog menuDlg = new MenuDialog(this, menuItems,
				new MenuItemClickListener());

		menuDlg.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet;
		// The menu key opens the custom menu dialog and returns true, so the platform options menu
		// is not shown.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			popupMenu();
			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	/**
	 * showDialog calls this only when no dialog with that id is cached, and each dialog stays
	 * cached until removeDialog. All three confirm dialogs share DlgClickListener, which tells
	 * them apart by m_dlgId.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case CLEAR_ALL_BLOCKED_SMS_CONFIRM_DLG: {
			DlgClickListener dlgClickListener = new DlgClickListener();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirmTitle);

			builder.setMessage(R.string.confirm_clear_all_blocked_sms_string);
			builder.setPositiveButton(R.string.okText, dlgClickListener);
			builder.setNegativeButton(R.string.cancelText, dlgClickListener);

			dialog = builder.create();
		}
			break;
		case DELETE_BLOCKED_SMS_ITEM_CONFIRM_DLG: {
			DlgClickListener dlgClickListener = new DlgClickListener();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirmTitle);

			// The text is fixed when the dialog is built. The menu removes it before each
			// showDialog, so it is rebuilt for the newly selected message.
			String msg;
			// A non-blank name gives the two-argument text with both name and number. Otherwise
			// only the number is shown, or the hidden-number text when the address column was
			// null.
			if (m_selectedListItemName != null
					&& m_selectedListItemName.trim().length() != 0) {

				msg = String.format(
						getString(R.string.confirm_delete_blocked_sms_item_string2),
						m_selectedListItemName, m_selectedListItemNumber);
			} else {
				msg = String.format(
						getString(R.string.confirm_delete_blocked_sms_item_string),
						m_selectedListItemNumber == null ? getString(R.string.hidden_number)
								: m_selectedListItemNumber);
			}
			builder.setMessage(msg);
			builder.setPositiveButton(R.string.okText, dlgClickListener);
			builder.setNegativeButton(R.string.cancelText, dlgClickListener);

			dialog = builder.create();
		}
			break;
		case NOT_SPAM_CONFIRM_DLG: {
			DlgClickListener dlgClickListener = new DlgClickListener();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirmTitle);

			builder.setMessage(R.string.confirm_not_spam);
			builder.setPositiveButton(R.string.okText, dlgClickListener);
			builder.setNegativeButton(R.string.cancelText, dlgClickListener);

			dialog = builder.create();
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Removes MMS-type summary rows whose msg_id no longer matches an _id in the MMS inbox
	 * provider. Example: summary rows 4 and 9 have msg_ids 120 and 121, and only 120 still exists,
	 * so only row 9 is deleted. The method opens its own writable connection, closes it before
	 * returning, and shows the completion toast even when nothing was removed.
	 */
	public void CleanDeletedMessage() {
		AntiSpamDatabase antiSpamDataBase = new AntiSpamDatabase(this);
		SQLiteDatabase db = antiSpamDataBase.getWritableDatabase();

		String selection = "type="
				+ AntiSpamDatabase.SUM_TAB_TYPE_MMS;

		Cursor c = db.query("BlockedSMSSummaryTable",
				null, selection, null, null, null, null);

		if (c.getCount() > 0) {

			List<Long> deletedMMSList = new ArrayList<Long>();

			Uri mmsUri = Uri.parse("content://mms/inbox");

			final ContentResolver contentResolver = getContentResolver();

			while (c.moveToNext()) {

				int mid = c.getInt(c
						.getColumnIndex("msg_id"));

				String mmsSelection = "_id=" + mid;

				Cursor mmsCur = contentResolver.query(mmsUri, null,
						mmsSelection, null, null);

				// An empty result means no inbox MMS has this id, so the summary row's own _id is
				// queued for removal.
				if (mmsCur.getCount() == 0) {
					int id = c.getInt(c.getColumnIndex("_id"));
					deletedMMSList.add(new Long(id));
				}

				mmsCur.close();
			}

			c.close();

			// Ids are gathered first and rows are deleted only after the cursor is closed, so the
			// loop never reads a table it is changing.
			if (deletedMMSList.size() > 0) {
				Iterator<Long> iter = deletedMMSList.iterator();

				while (iter.hasNext()) {

					String delWhere = "_id="
							+ String.valueOf(iter.next());

					db.delete("BlockedSMSSummaryTable",
							delWhere, null);
				}
				// The broadcast is sent only when rows were removed; this activity's own receiver
				// and any other registered receivers refresh from it.
				Intent intent = new Intent(Settings.SPAM_SMS_CAPTURED_ACTION);
				sendBroadcast(intent);
			}

		} else {
			c.close();
		}

		db.close();
		antiSpamDataBase.close();

		Toast.makeText(this, R.string.clean_deleted_mms_completed,
				Toast.LENGTH_LONG).show();

	}

	private void openMsgByPosition(int position) {

		// The position indexes the adapter, so the item is the cursor moved to that row; both a
		// tap and the open menu entry end up here.
		Cursor c = (Cursor) (m_spamListView.getItemAtPosition(position));

		int selectedListItemId = c.getInt(c.getColumnIndexOrThrow("_id"));

		Intent intent = new Intent(this, MmsViewerActivity.class);
		// The viewer receives the summary row id and that row's read flag as extras.
		intent.putExtra(MmsViewerActivity.sum_id_key, selectedListItemId);
		int read = c.getInt(c
				.getColumnIndex("read"));
		
		intent.putExtra(MmsViewerActivity.read_key, read);
		startActivity(intent);
	}

	class SpamListClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (position >= 0) {
				openMsgByPosition(position);
			}
		}

	}

	class ButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.back_button:
				finish();
				break;
			case R.id.menu_button:
				popupMenu();
				break;

			default:
			}
		}

	}

	class DlgClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// The id is saved before it is reset so the switch below still knows which dialog was
			// answered. removeDialog drops the cached dialog so the next showDialog builds it
			// again.
			int lastDlgId = m_dlgId;

			removeDialog(m_dlgId);
			m_dlgId = NO_DLG;

			switch (lastDlgId) {
			case CLEAR_ALL_BLOCKED_SMS_CONFIRM_DLG:

				if (which == DialogInterface.BUTTON_POSITIVE) {
					// The positive button empties both the summary table and SMSTable through its
					// own writable connection; both buttons then refresh the list.
					AntiSpamDatabase antiSpamDataBase = new AntiSpamDatabase(
							SpamListActivity.this);
					SQLiteDatabase db = antiSpamDataBase.getWritableDatabase();
					db.delete("BlockedSMSSummaryTable",
							null, null);
					db.delete("SMSTable", null, null);
					db.close();
					antiSpamDataBase.close();
					Display();
				} else {
					Display();
				}

				break;

			case DELETE_BLOCKED_SMS_ITEM_CONFIRM_DLG:
				if (which == DialogInterface.BUTTON_POSITIVE) {

					AntiSpamDatabase.deleteBySumId(SpamListActivity.this,
							m_selectedListItemId);

					// The current cursor still holds the deleted row, so Display requeries to show
					// the table without it.
					Display();
				}

				break;

			case NOT_SPAM_CONFIRM_DLG:
				if (which == DialogInterface.BUTTON_POSITIVE) {

					AntiSpamDatabase.moveToInboxBySumId(SpamListActivity.this,
							m_selectedListItemId);
					// After the message is restored by its summary id, the list is rebuilt so the
					// row disappears.
					Display();

				}
				break;

			default:
			}
		}

	}

	class MenuItemClickListener implements MenuDialog.MenuItemClickListener {
		@Override
		public void onItemClick(Dialog dialog, int ItemTextId) {
			// Each menu entry is keyed by its string id; close_menu matches no case and only
			// reaches the dismiss below.
			switch (ItemTextId) {
			case R.string.clearAllText:
				// m_dlgId must be set before showDialog, because DlgClickListener reads it when a
				// button is pressed.
				m_dlgId = CLEAR_ALL_BLOCKED_SMS_CONFIRM_DLG;
				showDialog(m_dlgId);

				break;

			case R.string.deleteText:
				m_dlgId = DELETE_BLOCKED_SMS_ITEM_CONFIRM_DLG;
				// one left cached by the back key names the message selected before
				removeDialog(m_dlgId);
				showDialog(m_dlgId);

				break;

			case R.string.add_to_blacklist:

				// Blacklisting and whitelisting run at once, with no confirm dialog, and do not
				// refresh the list.
				AntiSpamDatabase.AddNameToListById(SpamListActivity.this,
						m_selectedListItemId,
						AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_BLACK);
				break;

			case R.string.not_spam_sms:
				m_dlgId = NOT_SPAM_CONFIRM_DLG;
				showDialog(m_dlgId);

				break;
			case R.string.add_to_whitelist:

				AntiSpamDatabase.AddNameToListById(
						SpamListActivity.this,
						m_selectedListItemId,
						AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_WHITE);

				break;
			case R.string.clean_deleted_mms: {
				Message msg = m_handler
						.obtainMessage(SpamListHandler.CLEAN_DELETED_MSG);
				// dispatchMessage runs handleMessage right away on this thread instead of queueing
				// the message, so the cleanup and refresh finish before the menu is dismissed.
				m_handler.dispatchMessage(msg);

			}
				break;
			case R.string.about_button_text:
				Intent intent = new Intent(SpamListActivity.this,
						AboutActivity.class);
				startActivity(intent);
				break;

			case R.string.config_text:
				Intent intent2 = new Intent(SpamListActivity.this,
						SpamConfigActivity.class);
				startActivity(intent2);
				break;

			case R.string.open_text:
				// Opens the row recorded in m_position when the menu was built.
				openMsgByPosition(m_position);
				break;
			}

			dialog.dismiss();

		}
	}

	class SpamListBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = m_handler
					.obtainMessage(SpamListHandler.REFRESH_DISPLAY);
			// Refreshes straight away through the handler on the thread that delivers the
			// broadcast, which for a receiver registered by an activity is the main thread.
			m_handler.dispatchMessage(msg);

		}
	}

	class SpamListHandler extends Handler {

		public static final int CLEAN_DELETED_MSG = 1;
		public static final int REFRESH_DISPLAY = 2;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// CLEAN_DELETED_MSG runs the MMS cleanup and then rebuilds the list, while
			// REFRESH_DISPLAY only rebuilds it.
			switch (msg.what) {
			case CLEAN_DELETED_MSG:
				CleanDeletedMessage();
				Display();
				break;
			case REFRESH_DISPLAY:
				Display();
				break;
			}

		}

	};

	class ADListener implements AdListener {

		@Override
		public void onConnectFailed(AdView adView) {

		}

		@Override
		public void onReceiveAd(AdView adView) {

		}

	}

}
