/*
 * Robolectric tests of the message viewer. Blocked SMS and MMS records are created with
 * BlockedListTest helpers and the phone provider stub, and the viewer is opened with the summary
 * id. The page that the viewer's background thread writes to external storage is then read back
 * and checked for escaping, line breaks, links, the title and images. The SMS test also walks
 * through the menu actions and confirmation dialogs. The last test opens a record whose MMS no
 * longer exists in the store.
 */
package com.galmeto.antispamsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ViewerTest extends AppTestCase {

	/**
	 * The summary id is narrowed to int for the extra; read is passed through unchanged under
	 * read_key.
	 */
	private ActivityController<MmsViewerActivity> view(long sumId, int read) {
		Intent intent = new Intent(app, MmsViewerActivity.class);
		intent.putExtra(MmsViewerActivity.sum_id_key, (int) sumId);
		intent.putExtra(MmsViewerActivity.read_key, read);
		return Robolectric.buildActivity(MmsViewerActivity.class, intent).setup();
	}

	/** Waits for the page the viewer's dump thread made, and returns its file's text. */
	private String page(MmsViewerActivity activity) throws Exception {
		WebView webView = (WebView) activity.findViewById(R.id.web_view);
		// Polls up to 100 times at 20 ms each, about two seconds, and idles the main looper on
		// every pass so the page load posted by the viewer can run.
		for (int i = 0; i < 100 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		String url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(url.endsWith("/dxbb/mms/index.html"));
		return new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), "UTF-8");
	}

	/**
	 * Reads the read column of one summary row; the cursor is left open.
	 */
	private int readFlag(long sumId) {
		Cursor c = new AntiSpamDatabase(app).getReadableDatabase().query("BlockedSMSSummaryTable", null,
				"_id=" + sumId, null, null, null, null);
		c.moveToFirst();
		return c.getInt(c.getColumnIndex("read"));
	}

	@Test
	public void smsPageShowsLinesAndLinksAndTheMenuActs() throws Exception {
		long id = BlockedListTest.block(app, 0, 0, "5550100", 1000, 0,
				"Win <b>now</b>!\nVisit www.example.com/Win\nmail prize@example.com or call 138-0013-8000");
		ActivityController<MmsViewerActivity> controller = view(id, 0);
		MmsViewerActivity activity = controller.get();
		// Opening a record with read 0 marks its summary row as read.
		assertEquals(1, readFlag(id));
		assertEquals("5550100", ((TextView) activity.findViewById(R.id.title_text)).getText());
		String html = page(activity);
		// Markup in the body is escaped, while newlines become real <br> tags inside a <p> that
		// the viewer writes itself.
		assertTrue(html.contains("<p>Win &lt;b&gt;now&lt;/b&gt;!<br>Visit "));
		assertFalse(html.contains("&lt;br&gt;") || html.contains("&lt;p&gt;"));
		assertTrue(html.contains("clickOnUrl('http://www.example.com/Win')"));
		assertTrue(html.contains("clickOnMail('prize@example.com')"));
		assertTrue(html.contains("clickOnPhone('13800138000')"));

		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.deleteText);
		answerDialog(DialogInterface.BUTTON_NEGATIVE);
		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.msg_info);
		// A sender with no matching contact is shown as Unknown.
		assertTrue(answerDialog(DialogInterface.BUTTON_POSITIVE).startsWith("Name: Unknown\nNumber: 5550100\nTime: "));
		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.zoom_in);
		// Each item's started intent is printed as action plus data. An intent with no action
		// prints as ACTION_MAIN, so the last entry passes whether the add-to-blacklist intent has
		// no action or the MAIN action.
		String[] expected = { Intent.ACTION_SENDTO + " smsto:5550100", Intent.ACTION_DIAL + " tel:5550100",
				Intent.ACTION_VIEW + " null", Intent.ACTION_MAIN + " null" };
		int[] items = { R.string.reply_text, R.string.call_text, R.string.forward_sms, R.string.add_to_blacklist };
		for (int i = 0; i < items.length; i++) {
			activity.findViewById(R.id.menu_button).performClick();
			chooseMenuItem(items[i]);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(expected[i], (started.getAction() == null ? Intent.ACTION_MAIN : started.getAction()) + " "
					+ started.getData());
		}

		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.deleteText);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// A confirmed delete finishes the viewer and removes the summary row.
		assertEquals(0, rows("BlockedSMSSummaryTable"));

		// Each confirmation does what it asks, whatever was cancelled before it.
		activity = view(BlockedListTest.block(app, 0, 0, "5550101", 2000, 0, "second"), 0).get();
		int[] cancelled = { R.string.not_spam_sms, R.string.deleteText };
		for (int item : cancelled) {
			activity.findViewById(R.id.menu_button).performClick();
			chooseMenuItem(item);
			answerDialog(DialogInterface.BUTTON_NEGATIVE);
		}
		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.not_spam_sms);
		answerDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Marking a message as not spam puts it back into the provider's SMS inbox with its body,
		// and its summary row is removed.
		Cursor inbox = resolver.query(Uri.parse("content://sms/inbox"), null, null, null, null);
		assertTrue(inbox.moveToFirst());
		assertEquals("second", inbox.getString(inbox.getColumnIndex("body")));
		assertEquals(0, rows("BlockedSMSSummaryTable"));
	}

	@Test
	public void nullSmsBodyGivesAnEmptyPage() throws Exception {
		long id = BlockedListTest.block(app, 0, 0, "5550100", 1000, 1, null);
		// A null body still yields an empty paragraph instead of failing.
		assertTrue(page(view(id, 1).get()).contains("<body><p></p></body>"));
	}

	/**
	 * Inserts an MMS part row into the provider stub; data holds the bytes that the stub's
	 * openFile later serves.
	 */
	private void part(long mid, String ct, String cl, String text, byte[] data) {
		ContentValues part = new ContentValues();
		part.put("mid", mid);
		part.put("ct", ct);
		part.put("cl", cl);
		part.put("text", text);
		part.put("data", data);
		resolver.insert(Uri.parse("content://mms/part"), part);
	}

	@Test
	public void mmsPageHoldsTitleTextAndImage() throws Exception {
		long mid = BlockedListTest.insertPdu(resolver, "Holiday <i>offer</i>");
		// The SMIL refers to the image by a cid: source containing escaped quotes. The page must
		// carry the file name with its quotes escaped, and the image must be written under the
		// same name with its three bytes.
		part(mid, "application/smil", "smil.xml", "<smil xmlns=\"http://www.w3.org/2001/SMIL20/Language\"><body><par>"
				+ "<img src=\"cid:photo &quot;1&quot;.png\"/><text src=\"text_0.txt\"/></par></body></smil>", null);
		part(mid, "text/plain", "text_0.txt", "Cheap flights\nat www.example.com", null);
		part(mid, "image/png", "photo \"1\".png", null, new byte[] { 1, 2, 3 });
		long id = BlockedListTest.block(app, 1, mid, "5550100", 1000, 0, null);

		String html = page(view(id, 0).get());
		// The subject becomes a centred, escaped title followed by a horizontal rule.
		assertTrue(html.contains("<div align=\"center\">Holiday &lt;i&gt;offer&lt;/i&gt;</div><hr>"));
		assertTrue(html.contains("<img src=\"photo &quot;1&quot;.png\">"));
		assertTrue(html.contains("<p>Cheap flights<br>at <font"));
		File image = new File(Environment.getExternalStorageDirectory(), "dxbb/mms/photo \"1\".png");
		assertEquals(3, Files.readAllBytes(image.toPath()).length);
	}

	@Test
	public void mmsGoneFromThePhoneGivesTheErrorDialogAndLeavesTheList() throws Exception {
		// No pdu row has id 999, so the viewer can't load the MMS.
		long id = BlockedListTest.block(app, 1, 999, "5550100", 1000, 0, null);
		MmsViewerActivity activity = view(id, 0).get();
		// Answers the error dialog whenever one is showing, until the activity finishes or about
		// two seconds pass; afterwards the summary row must be gone.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			if (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null) {
				assertEquals(app.getString(R.string.show_deleted_msg_err_msg), answerDialog(DialogInterface.BUTTON_POSITIVE));
			}
		}
		assertTrue(activity.isFinishing());
		assertEquals(0, rows("BlockedSMSSummaryTable"));
	}
}
