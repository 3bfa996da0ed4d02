/*
 * Settings screen for SMS and MMS filtering, backed by the shared Settings instance. onCreate
 * binds the buttons and six checkboxes to two listeners. Display copies the stored settings into
 * the boxes on each resume and after each change, so the stored values, not the clicks, decide
 * what is shown. A checkbox change writes its setting and redisplays, except that analysis and
 * blacklist may not both be off; that attempt shows a warning dialog instead. The back, menu and
 * edit buttons, the menu key and the popup menu all route to finish, popupMenu or
 * startNameListActivity.
 */
package com.galmeto.antispamsms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public class SpamConfigActivity extends Activity {
	private CheckBox m_SMSCheckBox;
	private CheckBox m_MMSCheckBox;
	private CheckBox m_AnalyzeContentCheckBox;
	private CheckBox m_BlackListCheckBox;
	private CheckBox m_WhiteListCheckBox;
	private CheckBox m_TrustContactCheckBox;
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private final int CANNOT_DISABLE_BOTH_ANALYZE_CONTENT_AND_BLACKLIST = 1; 
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.spam_config_layout);
        //set title
        setTitle(R.string.config_button_text);
        TextView textView = (TextView)findViewById(R.id.title_text);
        textView.setText(R.string.filter_sms_text);
        
        //button event handler
        ButtonClickListener buttonClickListener = new ButtonClickListener();
        Button button = (Button)findViewById(R.id.back_button);
        button.setOnClickListener(buttonClickListener);
        
        button = (Button)findViewById(R.id.menu_button);
        button.setOnClickListener(buttonClickListener);
        
        //register for edit buttons
        button = (Button)findViewById(R.id.blacklist_button);
        button.setOnClickListener(buttonClickListener);
        
        button = (Button)findViewById(R.id.whitelist_button);
        button.setOnClickListener(buttonClickListener);
        
        //register for check boxes
        CheckedStateChangeListener checkedStateChangeListener = new CheckedStateChangeListener();
        m_SMSCheckBox = (CheckBox)findViewById(R.id.sms_checkbox);
        m_SMSCheckBox.setOnCheckedChangeListener(checkedStateChangeListener);
        
        m_MMSCheckBox = (CheckBox)findViewById(R.id.mms_checkbox);
        m_MMSCheckBox.setOnCheckedChangeListener(checkedStateChangeListener);
        
        m_AnalyzeContentCheckBox = (CheckBox)findViewById(R.id.analyze_content_checkbox);
        m_AnalyzeContentCheckBox.setOnCheckedChangeListener(checkedStateChangeListener);
        
        m_BlackListCheckBox = (CheckBox)findViewById(R.id.blacklist_checkbox);
        m_BlackListCheckBox.setOnCheckedChangeListener(checkedStateChangeListener);
        
        m_WhiteListCheckBox = (CheckBox)findViewById(R.id.whitelist_checkbox);
        m_WhiteListCheckBox.setOnCheckedChangeListener(checkedStateChangeListener);
        
        m_TrustContactCheckBox = (CheckBox)findViewById(R.id.trust_contact_checkbox);
        m_TrustContactCheckBox.setOnCheckedChangeListener(checkedStateChangeListener);
    }
	
	//event handler class
	class ButtonClickListener implements View.OnClickListener {
		public void onClick(View v) {
			int id = v.getId();
			switch(id) {
			case R.id.back_button:				
				//close this screen
				finish();
				break;
			case R.id.menu_button:
				popupMenu();				
				break;
			case R.id.blacklist_button:
				// true opens the SMS blacklist editor, false opens the whitelist editor.
				startNameListActivity(true);
				break;
			case R.id.whitelist_button:
				startNameListActivity(false);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		//display control states
		Display();
	}
	
	/**
	 * setChecked fires onCheckedChanged only when a box actually changes, and the listener then
	 * calls Display again. That nested pass finds every box already matching and stops, so the
	 * recursion goes one level deep.
	 */
	private void Display() {
		//display control status
		Settings settings = Settings.getInstance(this);
		//sms filter
		boolean isSMSBlockingEnabled = settings.isSMSBlockingEnabled();
		m_SMSCheckBox.setChecked(isSMSBlockingEnabled);
		
		boolean isMMSBlockingEnabled = settings.isMMSBlockingEnabled();
		m_MMSCheckBox.setChecked(isMMSBlockingEnabled);
		
		m_BlackListCheckBox.setChecked(settings.isBlackListEnabled());
		
		m_WhiteListCheckBox.setChecked(settings.isWhiteListEnabled());
		
		m_TrustContactCheckBox.setChecked(settings.TrustContact());
		
		m_AnalyzeContentCheckBox.setChecked(settings.isAnalyzeSMSContentEnabled());
		
		//if both SMS and MMS checkboxes are disabled, the advanced settings group should be hidden
		final int visibility = (isSMSBlockingEnabled || isMMSBlockingEnabled)?View.VISIBLE:View.INVISIBLE;
		// Advanced Title
		View view = findViewById(R.id.advanced_title);
		view.setVisibility(visibility);
		
		view = findViewById(R.id.advanced_options);
		view.setVisibility(visibility);
		
		
	}
	
	class CheckedStateChangeListener implements CompoundButton.OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int id = buttonView.getId();			
			Settings settings = Settings.getInstance(SpamConfigActivity.this);
			
			switch(id) {
			case R.id.sms_checkbox:
				settings.setSMSBlockingEnabled(isChecked);
				break;
			case R.id.mms_checkbox:
				settings.setMMSBlockingEnabled(isChecked);
				break;
			case R.id.analyze_content_checkbox:
				//at least one of advanced settings must be enabled
				if (!isChecked && settings.isBlackListEnabled() == false) {
					//pop up dialog, the state is reverted by Display()
					showDialog(CANNOT_DISABLE_BOTH_ANALYZE_CONTENT_AND_BLACKLIST);	
				} else {
					settings.setAnalyzeSMSContentEnabled(isChecked);
				}
				break;
			case R.id.blacklist_checkbox:
				//at least one of advanced settings must be enabled
				if (!isChecked && settings.isAnalyzeSMSContentEnabled() == false) {
					//pop up dialog, the state is reverted by Display()
					showDialog(CANNOT_DISABLE_BOTH_ANALYZE_CONTENT_AND_BLACKLIST);	
				} else {
					settings.setBlackListEnabled(isChecked);
				}
				
				break;
			case R.id.whitelist_checkbox:
				settings.setWhiteListEnabled(isChecked);
				break;
			case R.id.trust_contact_checkbox:
				settings.setTrustContact(isChecked);
				break;
			default:
				break;
			}
			
			// Runs after every case, refusals included, so the boxes and the advanced group's
			// visibility always match the stored settings.
			Display();
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
    	// showDialog creates a dialog through this method once per id and reuses it afterwards, so
    	// the warning is built only on first use.
    	super.onCreateDialog(id);
    	Dialog dialog;
    	
    	switch (id) {
    	case CANNOT_DISABLE_BOTH_ANALYZE_CONTENT_AND_BLACKLIST:
    		dialog =  cannotDisableBothAnalyzeContentAndBlackList();
    		break;
		default:
    		dialog = null;
    		break;
    	}
    	
    	return dialog;
    }
	
	private Dialog cannotDisableBothAnalyzeContentAndBlackList() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warnText);
		builder.setMessage(getString(R.string.cannot_disable_both_blacklist_and_analysis));
		builder.setPositiveButton(R.string.okText, new DialogInterface.OnClickListener()
	    {
			@Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	dialog.dismiss();
	        }
	    });
    	return builder.create();
    }
	
	@Override
    public void onAttachedToWindow() {		
		super.onAttachedToWindow();
	    // Requests a 32-bit RGBA surface for this window once it is attached.
	    getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	class MenuItemClickListener implements MenuDialog.MenuItemClickListener {
		public void onItemClick(Dialog dialog,int ItemTextId) {
			// Items are identified by their string resource ids, the same ids popupMenu adds.
			// close_menu matches no case and only dismisses the menu.
			switch (ItemTextId) {
			case R.string.restore_default_values_text: {				
				Settings settings = Settings.getInstance(SpamConfigActivity.this);
				// Restoring defaults changes the stored settings directly, so Display is needed to
				// bring the checkboxes and the advanced group in line.
				settings.RestoreDefaultSettings();
				
				Display();
			}
				break;
			case R.string.edit_blacklist:
				startNameListActivity(true);				
				break;
			case R.string.edit_whitelist:
				startNameListActivity(false);
				break;
			default:
				break;
			}
			//dismiss the dialog
			dialog.dismiss();
		}
	}
	
	private void popupMenu() {
		//popup menu dialog
		ArrayList<Integer> menuItems = new ArrayList<Integer>();
		
		menuItems.add(R.string.restore_default_values_text);
		menuItems.add(R.string.edit_blacklist);
		menuItems.add(R.string.edit_whitelist);
		menuItems.add(R.string.close_menu);
		
		// Items appear in the order they were added, and the listener receives the string id of
		// the chosen one.
		MenuDialog menuDlg = new MenuDialog(this,menuItems,new MenuItemClickListener());
		menuDlg.show();	
	}
	
	private void startNameListActivity(boolean isBlackList) {
		// The list type travels to the started activity as an int extra under
		// NameListActivity.NameListTypeKey.
		int listType = (isBlackList?AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_BLACK:AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_WHITE);
		Intent intent = new Intent(this, NameListActivity.class);
		intent.putExtra(NameListActivity.NameListTypeKey, listType);
		//start the name list activity
		startActivity(intent);
	}
	
	//listen to menu key.
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event ) {
		boolean bRet;
		
		// The hardware menu key opens the same popup as the menu button and consumes the event.
		// Other keys, such as back, keep their default handling.
		if( keyCode == KeyEvent.KEYCODE_MENU ) {
			popupMenu();
			bRet = true;
		} else {
			bRet = super.onKeyDown(keyCode, event);
		}
		
		return bRet;
	}
}
