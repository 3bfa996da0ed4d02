/*
 * Shows a grid of four icon buttons and opens the spam list, settings or about screen, or closes
 * itself, depending on which one is tapped. onCreate builds the grid from the icon and label pairs
 * in buttonInfo. A hierarchy listener adds a click listener to each ImageButton as the grid adds
 * item views. Clicks dispatch on the button's tag, which must hold one of the label string ids.
 * onCreate also clears the notification posted under R.string.block_sms_tickettext.
 */
package com.galmeto.antispamsms;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MainActivity extends Activity {

	/**
	 * Flat array read in pairs, a drawable icon followed by its label string, so four buttons take
	 * eight ints; the label ids are also the values the click switch matches on.
	 */
	private int[] buttonInfo = new int[] {
	        R.drawable.mail,  R.string.spam_button_text,
	        R.drawable.gear,  R.string.config_button_text,
	        R.drawable.about, R.string.about_button_text,
	        R.drawable.exit,  R.string.exit_button_text,
	       };
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // set Buttons
        GridView buttons = (GridView) findViewById(R.id.buttons);
        ButtonTextGridViewAdapter buttonsAdapter = new ButtonTextGridViewAdapter(this, buttonInfo);
        buttons.setAdapter(buttonsAdapter);
        // Grid items are created as the adapter supplies them, so click listeners are attached
        // when each child view is added rather than once here.
        buttons.setOnHierarchyChangeListener(new ButtonsOnHierarchyChangeListener());
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels any notification posted with this string resource id as its notification id, so
        // opening the app dismisses it.
        notificationManager.cancel(R.string.block_sms_tickettext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requests a 32-bit RGBA window surface once the window exists.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    void onCloseButton() {
	    finish();
	}

    class ButtonsOnHierarchyChangeListener implements ViewGroup.OnHierarchyChangeListener {

        public void onChildViewAdded(View parent, View child) {
            // Only LinearLayout items are scanned, and only their direct children; an ImageButton
            // nested deeper gets no listener.
            if(child instanceof LinearLayout) {
                LinearLayout itemLinearLayout = (LinearLayout) child;
                int childCount = itemLinearLayout.getChildCount();
                for(int i = 0; i < childCount; ++i) {
                    View childView = itemLinearLayout.getChildAt(i);
                    if(childView instanceof ImageButton) {
                        ImageButton imageButton = (ImageButton) childView;
                        imageButton.setOnClickListener(new ButtonClickListener());
                    }
                }
            }
        }

        public void onChildViewRemoved(View parent, View child) {
        }
    }

    class ButtonClickListener implements View.OnClickListener {
        
        public ButtonClickListener() {
        }

        public void onClick(View v) {
            if(v instanceof ImageView) {
                ImageButton imageButton = (ImageButton) v;
                // The tag is unboxed to an int, so a button whose tag is not an Integer fails
                // here.
                int id = (Integer) imageButton.getTag();
                switch(id) {
                case R.string.spam_button_text: {
                        Intent intent = new Intent(MainActivity.this, SpamListActivity.class);
                        MainActivity.this.startActivity(intent);
                    }
                    break;
                case R.string.config_button_text: {
                        Intent intent = new Intent(MainActivity.this, SpamConfigActivity.class);
                        MainActivity.this.startActivity(intent);
                    }
                    break;
                case R.string.about_button_text: {
                        Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                        MainActivity.this.startActivity(intent);
                    }
                    break;
                case R.string.exit_button_text:
                    MainActivity.this.onCloseButton();
                    break;
                // Tags that match no label id are ignored.
                default:
                    break;
                }
            }
        }
    }
}
