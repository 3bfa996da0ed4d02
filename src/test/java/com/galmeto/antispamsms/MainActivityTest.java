/*
 * Robolectric test of the launcher screen. It checks that the button grid holds four cells and
 * that the first cell is labelled Blocked. Clicking the image button in cells 0 to 2 must start
 * the list, settings and about screens in that order, and clicking cell 3 must finish the
 * activity.
 */
package com.galmeto.antispamsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

	/**
	 * Builds a new activity for every press. Each check therefore reads the first intent started
	 * by its own activity, never one left behind by an earlier click.
	 */
	private MainActivity pressButton(int index) {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		GridView buttons = (GridView) activity.findViewById(R.id.buttons);
		LinearLayout cell = (LinearLayout) buttons.getChildAt(index);
		cell.findViewById(R.id.ImageButton).performClick();
		return activity;
	}

	@Test
	public void eachButtonOpensItsScreenAndExitCloses() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		GridView buttons = (GridView) activity.findViewById(R.id.buttons);
		assertEquals(4, buttons.getChildCount());
		assertEquals("Blocked", ((TextView) buttons.getChildAt(0).findViewById(R.id.ButtonText)).getText());

		Class<?>[] screens = { SpamListActivity.class, SpamConfigActivity.class, AboutActivity.class };
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i].getName(),
					shadowOf(pressButton(i)).getNextStartedActivity().getComponent().getClassName());
		}
		assertTrue(pressButton(3).isFinishing());
	}
}
