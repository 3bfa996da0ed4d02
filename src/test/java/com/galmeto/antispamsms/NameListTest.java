/*
 * Robolectric tests of the black and white lists. Entries are saved through the editor activity,
 * read back straight from NameListTable, and checked on the list screen, in its menus and in its
 * confirmation dialogs. The editor test also covers stripping non-digits from numbers, refusing a
 * number with no digits, replacing an entry that has the same number, and picking a contact from
 * the provider stub. Both tests compare the whole table, so they expect it to hold nothing but
 * what they saved.
 */
package com.galmeto.antispamsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NameListTest extends AppTestCase {

	/**
	 * Builds the intent the editor reads. IsNew chooses adding over changing, Name and Number
	 * prefill the fields, and Type is 1 for the black list and any other value for the white list,
	 * which is how entries() decodes it.
	 */
	private Intent editor(boolean isNew, String name, String number, int type) {
		Intent intent = new Intent(app, EditBlackListContactActivity.class);
		intent.putExtra("IsNew", isNew);
		intent.putExtra("Name", name);
		intent.putExtra("Number", number);
		intent.putExtra("Type", type);
		return intent;
	}

	/** Opens the editor from the intent, types name and number, and presses OK. */
	private EditBlackListContactActivity save(Intent intent, String name, String number) {
		// setup() takes the activity through create, start and resume, so the text fields exist
		// before the test types into them.
		EditBlackListContactActivity activity = Robolectric.buildActivity(EditBlackListContactActivity.class, intent)
				.setup().get();
		((EditText) activity.findViewById(R.id.NameEditText)).setText(name);
		((EditText) activity.findViewById(R.id.NumberEditText)).setText(number);
		activity.findViewById(R.id.okButton).performClick();
		return activity;
	}

	/**
	 * Dumps the table in _id (insertion) order as name=number followed by B for type 1 or W
	 * otherwise, separated by spaces. For example, a black row A/1 and a white row C/2 give "A=1B
	 * C=2W", and an empty table gives an empty string after trim().
	 */
	private String entries(String where) {
		SQLiteDatabase db = new AntiSpamDatabase(app).getReadableDatabase();
		// Passing a null where reads every row of both lists.
		Cursor c = db.query("NameListTable", null, where, null, null, null, "_id");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(c.getColumnIndex("name"))).append('=').append(c.getString(c.getColumnIndex("number")))
					.append(c.getInt(c.getColumnIndex("type")) == 1 ? "B " : "W ");
		}
		c.close();
		db.close();
		return sb.toString().trim();
	}

	private static String row(ListView list, int i, int id) {
		return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsSortedEntriesAndAddsChangesDeletesAndClears() {
		save(editor(true, "", "", 1), "Zed", "5550100");
		save(editor(true, "", "", 1), "Amy", "5550101");
		save(editor(true, "", "", 0), "Wendy", "5550102");
		// Two black entries and one white entry were saved, and the list is opened for type 1, so
		// the title must count only the two black ones.
		Intent intent = new Intent(app, NameListActivity.class).putExtra(NameListActivity.NameListTypeKey, 1);
		ActivityController<NameListActivity> controller = Robolectric.buildActivity(NameListActivity.class, intent).setup();
		NameListActivity activity = controller.get();
		ListView list = (ListView) activity.findViewById(R.id.namelist_listview);
		assertEquals("2 entries", ((TextView) activity.findViewById(R.id.title_text)).getText());
		// Rows are sorted by name, not by insertion order: the second black entry saved is row 0,
		// and the first one saved is row 1.
		assertEquals("Amy", row(list, 0, R.id.BlackListItemNameTextView));
		assertEquals("5550100", row(list, 1, R.id.BlackListItemNumberTextView));
		assertEquals(R.drawable.wrong, shadowOf(((ImageView) list.getChildAt(0)
				.findViewById(R.id.BlackListItemIconImageView)).getDrawable()).getCreatedFromResId());

		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.addText);
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertTrue(add.getBooleanExtra("IsNew", false));
		save(add, "Bob", "5550103");
		// The new entry is only checked after the activity has gone through stop, restart and
		// resume and the main looper has run its queued work; the title then counts three.
		controller.pause().stop().restart().start().resume();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("3 entries", ((TextView) activity.findViewById(R.id.title_text)).getText());

		// Row 2 is last in name order, which is the first black entry saved. After the change it
		// comes last in _id order, behind the entry added later, so the change stores it as a new
		// row rather than updating its old _id.
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		chooseMenuItem(R.string.changeText);
		Intent change = shadowOf(activity).getNextStartedActivity();
		save(change, "Zed", "5550199");
		assertEquals("Amy=5550101B Wendy=5550102W Bob=5550103B Zed=5550199B", entries(null));

		controller.pause().stop().restart().start().resume();
		// The delete of row 1 is cancelled with back, so only the confirmed delete of row 0
		// removes a row, and the title drops from three entries to two.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		chooseMenuItem(R.string.deleteText);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		chooseMenuItem(R.string.deleteText);
		assertEquals("Delete Amy (5550101) from the black list?", answerDialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals("2 entries", ((TextView) activity.findViewById(R.id.title_text)).getText());

		activity.findViewById(R.id.menu_button).performClick();
		// Clear all removes only black entries; the white row is the one left in the table.
		chooseMenuItem(R.string.clearAllText);
		assertEquals("Delete every entry of the black list?", answerDialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals("The black list is empty", ((TextView) activity.findViewById(R.id.title_text)).getText());
		assertEquals("Wendy=5550102W", entries(null));
	}

	@Test
	public void editorKeepsDigitsRefusesEmptyReplacesSameNumberAndPicksContacts() {
		// Spaces, the plus sign, brackets and dashes are stripped before saving, so only the
		// digits are stored, and a successful save finishes the editor.
		Activity activity = save(editor(true, "", "", 1), "Pest", "+1 (555) 010-2");
		assertTrue(activity.isFinishing());
		assertEquals("Pest=15550102B", entries(null));

		// A number made only of spaces and symbols counts as empty: the editor stays open and
		// shows an error dialog.
		activity = save(editor(true, "", "", 1), "No number", " -+ ");
		assertFalse(activity.isFinishing());
		assertEquals(app.getString(R.string.number_cannot_be_empty), answerDialog(DialogInterface.BUTTON_POSITIVE));

		// Saving a number already stored as a black entry replaces that row, name and type
		// included, and shows a toast; no second row is added.
		save(editor(true, null, "15550102", 0), "Friend", "15550102");
		assertEquals(app.getString(R.string.change_existing_name_list_item), ShadowToast.getTextOfLatestToast());
		assertEquals("Friend=15550102W", entries(null));

		BlockingTest.addContact(app, "Carol", "+86 138-0013-8000");
		EditBlackListContactActivity picker = Robolectric.buildActivity(EditBlackListContactActivity.class,
				editor(true, null, null, 1)).setup().get();
		picker.findViewById(R.id.pickContactButton).performClick();
		Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picker's result points at contact 1. The editor fills the name field and the number
		// field from it, with every non-digit removed from the number.
		shadowOf(picker).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
		assertEquals("Carol", ((EditText) picker.findViewById(R.id.NameEditText)).getText().toString());
		assertEquals("8613800138000", ((EditText) picker.findViewById(R.id.NumberEditText)).getText().toString());

		// Cancel finishes the editor without saving, so the table is unchanged.
		picker.findViewById(R.id.cancelButton).performClick();
		assertTrue(picker.isFinishing());
		assertEquals("Friend=15550102W", entries(null));
	}
}
