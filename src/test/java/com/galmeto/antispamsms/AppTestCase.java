/*
 * Base class of the Robolectric tests: before each test it resets the two statics the app keeps
 * across applications and registers PhoneStoreProvider, and it gives subclasses helpers that
 * deliver broadcasts, start the requested service, count table rows and drive menu and alert
 * dialogs, each idling the main looper so posted work has run before the test checks it.
 */
package com.galmeto.antispamsms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import phone.PhoneStoreProvider;

/**
 * Each test starts from a fresh app: the device stand-in registered, the statics that outlive one
 * test's application cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected Application app;
	protected ContentResolver resolver;

	@Before
	public void setUpApp() throws Exception {
		// Settings keeps its instance in the static m_settings, which would otherwise carry the
		// previous test's context and handlers; it is reached by reflection as the test cannot
		// access it directly.
		Field settings = Settings.class.getDeclaredField("m_settings");
		settings.setAccessible(true);
		settings.set(null, null);
		// Lets the next service start set itself up anew.
		AntiSpamSMSService.m_initialized = false;
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		registerPhoneStore();
	}

	static void registerPhoneStore() {
		ProviderInfo info = new ProviderInfo();
		info.authority = PhoneStoreProvider.AUTHORITIES;
		// create(info) attaches the provider under that authority, so resolver calls to it reach
		// the provider.
		Robolectric.buildContentProvider(PhoneStoreProvider.class).create(info);
	}

	/** The number of rows in one of the app's own tables. */
	protected int rows(String table) {
		Cursor c = new AntiSpamDatabase(app).getReadableDatabase().query(table, null, null, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Delivers a broadcast to the manifest's and the registered receivers. */
	protected void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// Idling the main looper runs the receivers, which are delivered asynchronously.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates the service from the intent that a receiver asked for, as the phone would. */
	protected ServiceController<AntiSpamSMSService> startRequestedService() {
		// Pops the oldest start request, so each request is consumed once; with none left the
		// getAction call throws.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(app.getString(R.string.ANTI_SPAM_SMS_SERVICE), intent.getAction());
		// create, then startCommand with flags 0 and start id 1, the order the system uses.
		return Robolectric.buildService(AntiSpamSMSService.class, intent).create().startCommand(0, 1);
	}

	/** Picks the item labelled with the string from the menu dialog on screen. */
	protected void chooseMenuItem(int stringId) {
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		// The menu's list is the first child of the dialog's content; each item is a map holding
		// its label under ItemKey.
		ListView list = (ListView) content.getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			if (app.getString(stringId).equals(((Map<?, ?>) list.getItemAtPosition(i)).get("ItemKey"))) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + app.getString(stringId));
	}

	/** Presses a button of the alert dialog on screen and returns its message. */
	protected String answerDialog(int whichButton) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Read before the click, which may dismiss the dialog.
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(whichButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}
}
