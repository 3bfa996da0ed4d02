/*
 * Shows the rows of NameListTable that have one type (SMS black by default, or whatever int the
 * NameListType extra carries) as a list, with a row count in the title text. onResume calls
 * Display, which queries again and builds a new adapter, so the list also refreshes when the user
 * comes back from EditBlackListContactActivity. A row tap, the menu key or the menu button fills
 * the m_selected fields and opens a MenuDialog. Its listener then starts the editor or shows a
 * confirm dialog, whose shared onClick deletes one row or every row of the type and calls Display
 * again. The selected fields must be set before Change or Delete is chosen.
 */
package com.galmeto.antispamsms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class NameListActivity extends Activity implements AdapterView.OnItemClickListener,
		DialogInterface.OnClickListener {
	/**
	 * Intent extra key for the list type int; when the extra is absent, onCreate falls back to the
	 * SMS black type.
	 */
	public static String NameListTypeKey = "NameListType";

	private static final int NO_DLG = -1;
	private static final int DELETE_BLACKLIST_ITEM_CONFIRM_DLG = 2;
	private static final int DELETE_BLACKLIST_ALL_ITEMS_CONFIRM_DLG = 3;
	/**
	 * Tracks which confirm dialog is open; it is set before showDialog and again in
	 * onCreateDialog. Both dialogs share one listener, so onClick switches on this value, then
	 * resets it to NO_DLG once a button is handled.
	 */
	private int m_dlgId;

	private TextView m_summaryTextView;
	private ListView m_nameListListView;
	private NameListAdapter m_nameListAdapter;

	private int m_type;
	private String m_NameListName;
	/**
	 * Row id of the entry that the next Change or Delete acts on; onItemClick or popupMainMenu
	 * sets it together with the name and number.
	 */
	private long m_selectedListItemId;
	private String m_selectedListItemName;
	private String m_selectedListItemNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.name_list_activity);

		// Set callback for buttons
		ButtonClickListener buttonClickListener = new ButtonClickListener();

		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(buttonClickListener);
		Button menuButton = (Button) findViewById(R.id.menu_button);
		menuButton.setOnClickListener(buttonClickListener);

		m_summaryTextView = (TextView) findViewById(R.id.title_text);

		m_nameListListView = (ListView) findViewById(R.id.namelist_listview);
		m_nameListListView.setOnItemClickListener(this);

		// Get namelist type
		Intent intent = getIntent();
		m_type = intent.getIntExtra(NameListTypeKey,
				AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_BLACK);
		// Any type other than SMS black is titled as the whitelist.
		m_NameListName = getString(m_type == AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_BLACK ? R.string.blacklist
				: R.string.whitelist);
		setTitle(m_NameListName);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Display();
	}

	/**
	 * Queries only rows whose type column equals m_type, sorted by name. For 0 rows it shows the
	 * empty-list text with the list name; for 3 rows it shows the summary text with the count 3.
	 * Every call sets a fresh adapter, so calling this after any insert or delete is what
	 * refreshes the screen.
	 */
	private void Display() {
		AntiSpamDatabase database = new AntiSpamDatabase(this);
		SQLiteDatabase db = database.getReadableDatabase();

		// NameListTable
		String selection = "type=" + String.valueOf(m_type);
		Cursor cur = db.query("NameListTable", null, selection,
				null, null, null, "name ASC");

		int contactNumber = cur.getCount();
		String summaryText;
		if (contactNumber == 0) {
			summaryText = String.format(
					getString(R.string.namelist_is_empty), m_NameListName);
		} else {
			summaryText = String.format(
					getString(R.string.namelist_summary), contactNumber);
		}
		m_summaryTextView.setText(summaryText);

		// Hands the cursor to the activity, which manages it along with its own lifecycle instead
		// of it being closed here.
		startManagingCursor(cur);

		m_nameListAdapter = new NameListAdapter(this, cur);

		m_nameListListView.setAdapter(m_nameListAdapter);

		db.close();
		database.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter item is the shared cursor moved to this position; getColumnIndexOrThrow
		// throws if the name or number column is missing.
		Cursor c = (Cursor) m_nameListAdapter.getItem(position);
		m_selectedListItemId = id;
		m_selectedListItemName = c.getString(c.getColumnIndexOrThrow("name"));
		m_selectedListItemNumber = c.getString(c
				.getColumnIndexOrThrow("number"));

		popupContextMenu();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Recorded here as well, so the shared onClick matches whichever dialog was built last.
		m_dlgId = id;

		switch (id) {
		case DELETE_BLACKLIST_ITEM_CONFIRM_DLG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirmTitle);
			String msg;
			// A null or blank name, such as "  ", picks the message that shows only the number;
			// otherwise both the name and the number are formatted in.
			if (m_selectedListItemName == null
					|| m_selectedListItemName.trim().length() == 0) {
				msg = String.format(
						getString(R.string.confirm_delete_blacklist_item_string),
						m_selectedListItemNumber, m_NameListName);
			} else {
				msg = String.format(
						getString(R.string.confirm_delete_blacklist_item_string2),
						m_selectedListItemName, m_selectedListItemNumber,
						m_NameListName);
			}
			builder.setMessage(msg);
			builder.setPositiveButton(R.string.okText, this);
			builder.setNegativeButton(R.string.cancelText, this);
			dialog = builder.create();
			break;
		}
		case DELETE_BLACKLIST_ALL_ITEMS_CONFIRM_DLG: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirmTitle);
			String msg;
			msg = String
					.format(getString(R.string.confirm_delete_namelist_all_items_string),m_NameListName);

			builder.setMessage(msg);
			builder.setPositiveButton(R.string.okText, this);
			builder.setNegativeButton(R.string.cancelText, this);
			dialog = builder.create();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dispatches on m_dlgId rather than on the dialog argument, so m_dlgId must name the
		// dialog that is showing.
		switch (m_dlgId) {
		case DELETE_BLACKLIST_ITEM_CONFIRM_DLG: {
			// Removing the dialog instead of only dismissing it makes the next showDialog call
			// onCreateDialog again, so the message is rebuilt for the newly selected entry.
			removeDialog(DELETE_BLACKLIST_ITEM_CONFIRM_DLG);
			m_dlgId = NO_DLG;

			switch (which) {
			case DialogInterface.BUTTON_POSITIVE: {
				// Delete blacklist item
				AntiSpamDatabase database = new AntiSpamDatabase(this);
				SQLiteDatabase db = database.getWritableDatabase();

				// Deletes by row id only. A negative click skips this step but still falls through
				// to Display.
				db.delete("NameListTable", "_id="
						+ m_selectedListItemId, null);

				// Close database
				db.close();
				database.close();
				break;
			}
			}

			// Refresh the display
			Display();
			break;
		}
		case DELETE_BLACKLIST_ALL_ITEMS_CONFIRM_DLG: {
			removeDialog(DELETE_BLACKLIST_ALL_ITEMS_CONFIRM_DLG);
			m_dlgId = NO_DLG;

			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				clearNameList();
				break;
			}

			// Refresh the display
			Display();
			break;
		}
		}
	}
	
	/**
	 * Removes every row of the current type, leaves rows of other types untouched, then redraws
	 * the list.
	 */
	private void clearNameList() {
		// Delete all items of this name list
		String selection = "type=" + String.valueOf(m_type);
		AntiSpamDatabase database = new AntiSpamDatabase(this);
		SQLiteDatabase db = database.getWritableDatabase();

		db.delete("NameListTable", selection, null);

		// Close database
		db.close();
		database.close();
		Display();
	}

	/**
	 * Opens the editor in edit mode with the selected entry's id, name, number and type; the
	 * changes appear when the user returns, because onResume calls Display.
	 */
	private void editNameListItem() {
		Intent intent = new Intent(this, EditBlackListContactActivity.class);
		intent.putExtra("IsNew", false);
		intent.putExtra("ID", m_selectedListItemId);
		intent.putExtra("Name", m_selectedListItemName);
		intent.putExtra("Number", m_selectedListItemNumber);
		intent.putExtra("Type", m_type);
		startActivity(intent);
	}

	/**
	 * Opens the same editor in new-entry mode. No ID extra is sent, and the only caller passes
	 * empty strings for the name and number.
	 */
	private void addNameListItem(String Name, String Number) {
		Intent intent = new Intent(this, EditBlackListContactActivity.class);
		intent.putExtra("IsNew", true);
		intent.putExtra("Name", Name);
		intent.putExtra("Number", Number);
		intent.putExtra("Type", m_type);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bResult;

		// Check the key code
		switch (keyCode) {
		// Returning true consumes the menu key, so the platform options menu does not appear;
		// other keys, such as back, keep their default handling.
		case KeyEvent.KEYCODE_MENU:
			popupMainMenu();
			bResult = true;
			// Skip default processing
			break;
		default:
			bResult = super.onKeyDown(keyCode, event);
		}

		return bResult;
	}

	/**
	 * Builds the menu from what is possible now: Add always, Clear all only when the list has
	 * rows, Change and Delete only when a row holds the list selection (for example one focused by
	 * keypad), and Close last. For an empty list the menu is just Add and Close.
	 */
	private void popupMainMenu() {
		ArrayList<Integer> menuItems = new ArrayList<Integer>();

		menuItems.add(R.string.addText);
		if (m_nameListAdapter.getCount() > 0) {
			menuItems.add(R.string.clearAllText);
			int position = m_nameListListView.getSelectedItemPosition();
			if (position != AdapterView.INVALID_POSITION) {
				Cursor c = (Cursor) m_nameListAdapter.getItem(position);
				// Reads the selected row's fields so that Change and Delete act on the row holding
				// the selection, overwriting any earlier tap selection.
				m_selectedListItemId = c.getInt(c.getColumnIndex("_id"));
				m_selectedListItemName = c.getString(c
						.getColumnIndex("name"));
				m_selectedListItemNumber = c.getString(c
						.getColumnIndex("number"));

				menuItems.add(R.string.changeText);
				menuItems.add(R.string.deleteText);
			}
		}
		menuItems.add(R.string.close_menu);

		MenuDialog menuDlg = new MenuDialog(this, menuItems,
				new MenuItemClickListener());
		menuDlg.show();
	}

	/**
	 * Shown only after a row tap has set the selected fields, so it always offers every action.
	 */
	private void popupContextMenu() {
		ArrayList<Integer> menuItems = new ArrayList<Integer>();

		menuItems.add(R.string.addText);
		menuItems.add(R.string.changeText);
		menuItems.add(R.string.deleteText);
		menuItems.add(R.string.clearAllText);
		menuItems.add(R.string.close_menu);

		MenuDialog menuDlg = new MenuDialog(this, menuItems,
				new MenuItemClickListener());
		menuDlg.show();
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
				popupMainMenu();
				break;
			}
		}

	}

	/**
	 * Keys off the string resource id of the chosen item, so these ids must match the ones put
	 * into the menu lists. The menu dialog is dismissed after any choice, including Close, which
	 * has no case.
	 */
	class MenuItemClickListener implements MenuDialog.MenuItemClickListener {

		@Override
		public void onItemClick(Dialog dialog, int ItemTextId) {
			switch (ItemTextId) {
			case R.string.addText:
				addNameListItem("", "");
				break;
			case R.string.changeText:
				editNameListItem();
				break;
			case R.string.deleteText:
				// Show blacklist item delete confirm dialog
				m_dlgId = DELETE_BLACKLIST_ITEM_CONFIRM_DLG;
				// one left cached by the back key names the entry selected before
				removeDialog(m_dlgId);
				showDialog(m_dlgId);
				break;
			case R.string.clearAllText:
				m_dlgId = DELETE_BLACKLIST_ALL_ITEMS_CONFIRM_DLG;
				// No removeDialog here: the message depends only on the list name, which is fixed
				// after onCreate, so a cached copy of this dialog is still correct.
				showDialog(m_dlgId);
				break;
			}
			dialog.dismiss();
		}
	}
}
