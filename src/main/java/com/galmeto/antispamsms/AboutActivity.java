/*
 * Shows the about screen and sends its buttons, the menu key and a pop-up menu to actions that
 * each hand off to another app through an Intent. These are an SMS composer filled with a
 * recommendation text, a browser for the home or help page, and a mail client for feedback. Button
 * clicks and menu picks call the same private helpers, so changing a helper changes both paths.
 */
package com.galmeto.antispamsms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

public class AboutActivity extends Activity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		// One listener instance serves all four buttons and tells them apart by view id.
		ButtonClickListener buttonClickListener = new ButtonClickListener();
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(buttonClickListener);		
		Button menuButton = (Button)findViewById(R.id.menu_button);
		menuButton.setOnClickListener(buttonClickListener);
		Button recommendButton = (Button)findViewById(R.id.IntroduceToFriendsButton);
		recommendButton.setOnClickListener(buttonClickListener);
		Button helpButton = (Button)findViewById(R.id.AccessHelpPage);
		helpButton.setOnClickListener(buttonClickListener);
		setTitle(R.string.about_button_text);
	}	

	class ButtonClickListener implements View.OnClickListener 
	{

		@Override
		public void onClick(View v) 
		{
			int id = v.getId();
			switch(id)
			{
			// A click from any other id matches no case and does nothing.
			case R.id.back_button:
				finish();
				break;
			case R.id.menu_button:
				popupMenu();
				break;
			case R.id.IntroduceToFriendsButton:
				RecommendToFriend();
				break;
			case R.id.AccessHelpPage:
				AccessHelpPage();
				break;
			}
		}		
	}

	@Override
	public void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		// The pixel format can only be set once a window exists, so it is set here rather than in
		// onCreate.
		getWindow().setFormat(PixelFormat.RGBA_8888);		
	}
	
	private void popupMenu()
	{
		// The entries are string resource ids in display order, and the picked id is what
		// MenuItemClickListener receives.
		ArrayList<Integer> menuItems = new ArrayList<Integer>();
        menuItems.add(R.string.feedback_text);
        menuItems.add(R.string.introduceToFriends);
        menuItems.add(R.string.access_homepage_text);
        menuItems.add(R.string.AccessHelpPageText);
        menuItems.add(R.string.close_menu);
        
		MenuDialog menuDlg = new MenuDialog(this, menuItems, new MenuItemClickListener());
		menuDlg.show();
    }
	
	class MenuItemClickListener implements MenuDialog.MenuItemClickListener
	{
		@Override
		public void onItemClick(Dialog dialog, int ItemTextId)
		{
			// close_menu has no case, so picking it only reaches the dismiss below, which runs
			// after every pick.
			switch(ItemTextId)
			{
			case R.string.introduceToFriends:
				RecommendToFriend();
				break;
			case R.string.AccessHelpPageText:
				AccessHelpPage();
				break;
			case R.string.feedback_text:
				sendFeedback();
				break;
			case R.string.access_homepage_text:
				AccessHomePage();
				break;
				
			}
			dialog.dismiss();
		}
	}
	
	private void RecommendToFriend()
	{
		Intent it = new Intent(Intent.ACTION_VIEW);
        // The sms_body extra together with the vnd.android-dir/mms-sms type opens a messaging
        // composer with the text filled in.
        it.putExtra("sms_body", getString(R.string.IntroductionSMSContent));  
        it.setType("vnd.android-dir/mms-sms");  
        startActivity(it);
	}
	
	private void AccessHomePage()
	{
		Uri uri = Uri.parse("http://" + getString(R.string.wapSite));
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
	}
	
	private void AccessHelpPage()
	{
		Uri uri = Uri.parse(getString(R.string.helpPageUrl));
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
	}
	
	private void sendFeedback()
	{
		Uri emailUri = Uri.parse("mailto:" + getString(R.string.emailAccount));
		// ACTION_SENDTO with a mailto: URI limits the choice of handler to email apps.
		Intent it = new Intent(Intent.ACTION_SENDTO, emailUri);
		startActivity(it);
	}

	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
         
        // The menu key opens the same pop-up as the menu button and consumes the event; every
        // other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {  
            popupMenu();  
            return true;  
        } else {  
            return super.onKeyDown(keyCode, event);  
        }  
	}
}
