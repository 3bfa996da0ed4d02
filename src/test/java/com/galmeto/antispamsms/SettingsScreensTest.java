/*
 * Robolectric tests of the settings and about screens. The first test toggles switches, then
 * checks that their states come back in a freshly built activity. It also checks that content
 * analysis can't be turned off while the black list is off, that turning off both SMS and MMS
 * hides the advanced group, and that restoring defaults resets everything. The other two tests
 * check which intents the list buttons, the menu key, the menu button and the about screen's
 * buttons start.
 */
package com.galmeto.antispamsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsScreensTest extends AppTestCase {
	/**
	 * switches() reports states in this order, so every expected array reads: SMS, MMS, content
	 * analysis, black list, white list, trust contacts.
	 */
	private static final int[] SWITCHES = { R.id.sms_checkbox, R.id.mms_checkbox, R.id.analyze_content_checkbox,
			R.id.blacklist_checkbox, R.id.whitelist_checkbox, R.id.trust_contact_checkbox };

	private static boolean[] switches(Activity activity) {
		boolean[] states = new boolean[SWITCHES.length];
		for (int i = 0; i < SWITCHES.length; i++) {
			states[i] = ((CheckBox) activity.findViewById(SWITCHES[i])).isChecked();
		}
		return states;
	}

	/**
	 * Gives the started screen's short class name plus its list-type extra, or -1 when the extra
	 * is absent; the black list button, for example, gives ".NameListActivity 1".
	 */
	private static String started(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent.getComponent().getShortClassName() + " " + intent.getIntExtra(NameListActivity.NameListTypeKey, -1);
	}

	@Test
	public void switchesAreKeptAndTheirRulesHold() {
		ActivityController<SpamConfigActivity> controller = Robolectric.buildActivity(SpamConfigActivity.class).setup();
		SpamConfigActivity activity = controller.get();
		// Defaults: every switch is on except trusting contacts.
		assertTrue(java.util.Arrays.equals(new boolean[] { true, true, true, true, true, false }, switches(activity)));
		for (int id : new int[] { R.id.mms_checkbox, R.id.blacklist_checkbox, R.id.whitelist_checkbox,
				R.id.trust_contact_checkbox }) {
			activity.findViewById(id).performClick();
		}
		// Each click toggles one switch: MMS, black list and white list go from on to off, and
		// trust contacts goes from off to on.
		boolean[] changed = { true, false, true, false, false, true };
		assertTrue(java.util.Arrays.equals(changed, switches(activity)));
		// The old activity is destroyed and a new one built, so the states it shows must come from
		// stored settings rather than from the old views.
		controller.pause().stop().destroy();
		activity = Robolectric.setupActivity(SpamConfigActivity.class);
		assertTrue(java.util.Arrays.equals(changed, switches(activity)));

		// content analysis and the black list can't both be off: the switch springs back
		activity.findViewById(R.id.analyze_content_checkbox).performClick();
		assertEquals(app.getString(R.string.cannot_disable_both_blacklist_and_analysis),
				answerDialog(DialogInterface.BUTTON_POSITIVE));
		assertTrue(((CheckBox) activity.findViewById(R.id.analyze_content_checkbox)).isChecked());
		// The stored setting is still true, so the refused change was never written.
		assertTrue(Settings.getInstance(app).isAnalyzeSMSContentEnabled());

		// with SMS and MMS blocking both off the advanced group hides
		assertEquals(View.VISIBLE, activity.findViewById(R.id.advanced_options).getVisibility());
		// MMS is already off, so turning SMS off leaves neither on; the group and its title become
		// INVISIBLE, not GONE.
		activity.findViewById(R.id.sms_checkbox).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.advanced_options).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.advanced_title).getVisibility());

		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.restore_default_values_text);
		// Restoring defaults brings back the default switch states and shows the advanced group
		// again.
		assertTrue(java.util.Arrays.equals(new boolean[] { true, true, true, true, true, false }, switches(activity)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.advanced_options).getVisibility());
	}

	@Test
	public void listButtonsAndMenuOpenTheRightList() {
		SpamConfigActivity activity = Robolectric.setupActivity(SpamConfigActivity.class);
		activity.findViewById(R.id.blacklist_button).performClick();
		assertEquals(".NameListActivity 1", started(activity));
		activity.findViewById(R.id.whitelist_button).performClick();
		assertEquals(".NameListActivity 0", started(activity));
		// Drives the hardware menu key with a null event; its items must start the same list
		// screens as the buttons.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		chooseMenuItem(R.string.edit_blacklist);
		assertEquals(".NameListActivity 1", started(activity));
		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.edit_whitelist);
		assertEquals(".NameListActivity 0", started(activity));
		activity.findViewById(R.id.back_button).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutButtonsAndMenuStartTheirActions() {
		AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
		activity.findViewById(R.id.IntroduceToFriendsButton).performClick();
		Intent recommend = shadowOf(activity).getNextStartedActivity();
		// Recommending to friends uses the SMS compose MIME type and carries the introduction text
		// as sms_body.
		assertEquals("vnd.android-dir/mms-sms", recommend.getType());
		assertEquals(app.getString(R.string.IntroductionSMSContent), recommend.getStringExtra("sms_body"));
		activity.findViewById(R.id.AccessHelpPage).performClick();
		assertEquals("http://www.example.com/help.html", shadowOf(activity).getNextStartedActivity().getDataString());

		activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		chooseMenuItem(R.string.access_homepage_text);
		assertEquals("http://wap.example.com", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.feedback_text);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		// Action and data are joined so that a single assertion checks both.
		assertEquals(Intent.ACTION_SENDTO + " mailto:feedback@example.com", mail.getAction() + " " + mail.getDataString());
		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.introduceToFriends);
		assertEquals("vnd.android-dir/mms-sms", shadowOf(activity).getNextStartedActivity().getType());
		activity.findViewById(R.id.menu_button).performClick();
		chooseMenuItem(R.string.AccessHelpPageText);
		// For the help item, only the fact that some intent is started is checked.
		assertFalse(shadowOf(activity).getNextStartedActivity() == null);

		activity.findViewById(R.id.back_button).performClick();
		assertTrue(activity.isFinishing());
	}
}
