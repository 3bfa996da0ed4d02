/*
 * Shows one blocked SMS or MMS, chosen by the summary-row id in the launching intent, inside a
 * WebView. onCreate marks the row read and reads its type, name and address. It then posts a
 * DumpRunnable to a background HandlerThread; the runnable writes the message to files and sends
 * the index path, or an error, to m_showHandler on the main thread, which loads the page or shows
 * the error dialog. Links tapped in the page call the JavaScript interface, which posts to the
 * same handler to open a browser, a mail composer or the phone menu. All dialogs share one click
 * listener that branches on m_dlg_id. Scroll position, zoom and the last shown id are kept in
 * Settings and restored the next time the same message is opened.
 */
package com.galmeto.antispamsms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.youmi.android.AdListener;
import net.youmi.android.AdView;

public class MmsViewerActivity extends Activity
{
	/**
	 * Intent extra keys: sum_id carries the summary-row _id, and read is 0 when the row should be
	 * marked read on opening.
	 */
	static public String sum_id_key = "sum_id";
	static public String read_key = "read_id";
	
	/**
	 * Tracks which dialog is showing, because every dialog uses the same DlgClickListener and it
	 * branches on this value.
	 */
	private int m_dlg_id;
	private final int NO_DLG = -1;
	private final int DELETE_CONFIRM_DLG = 0;
	private final int ERROR_DLG = 1;
	private final int NOT_SPAM_CONFIRM_DLG = 2;
	private final int MSG_INFO_CONFIRM_DLG = 3;
	/**
	 * Holds the dumper's exception message; ERROR_DLG shows it, and DlgClickListener compares it
	 * when the error dialog is closed.
	 */
	private String m_err_msg = null;
	/**
	 * Sender address from the summary row; when it is null or empty, the reply and call menu items
	 * are left out.
	 */
	private String m_address = null;
	
	/**
	 * Row type; it decides between SmsDumper and MmsDumper and whether the forward item is
	 * offered.
	 */
	private int m_sum_type;
	
	private int m_sum_id;
	private WebView m_webView;
	/**
	 * Created in onCreate with no looper argument, so it handles messages on the main thread;
	 * m_dumpHandler instead runs on m_thread's looper.
	 */
	private Handler m_showHandler;
	private HandlerThread m_thread;
	private Handler m_dumpHandler;
	/**
	 * Number used by the call and send-SMS items; popupMenu sets it to the sender, and a tapped
	 * phone link replaces it.
	 */
	private String m_phone;
		
	/**
	 * Message codes understood by MmsViewerHandler.
	 */
	public final int MMS_CMD_SHOW = 0;
	public final int MMS_CMD_ERROR = 1;
	public final int MMS_CMD_VISIT_URL = 2;
	public final int MMS_CMD_WRITE_MAIL = 3;
	public final int MMS_CMD_CALL_PHONE = 4;
	
	/**
	 * Filesystem path of the index file returned by the dumper; onDestroy empties its parent
	 * directory.
	 */
	private String m_indexFileUrl = null;
		
	/**
	 * Saves the scroll offset together with this id, so that MmsWebViewClient can restore the
	 * position only if this same message is opened next.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		Settings settings = Settings.getInstance(this);
		int scrollY = m_webView.getScrollY();
		settings.setLastScrollY(scrollY);
		
		settings.setSumId(m_sum_id);
	}

	/**
	 * The Activity keeps a dialog after it is first built, so later showDialog calls skip this
	 * method. Only the info dialog is removed after use, so its details are read again on every
	 * opening.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		m_dlg_id = id;
		switch(id)
		{
		case DELETE_CONFIRM_DLG:
			AlertDialog.Builder builderDeleteConfirmDlg = new AlertDialog.Builder(this);
			builderDeleteConfirmDlg.setTitle(R.string.confirmTitle);
			builderDeleteConfirmDlg.setMessage(R.string.confirm_delete_from_viewer);
			DlgClickListener deleteClickListener = new DlgClickListener();
			builderDeleteConfirmDlg.setPositiveButton(R.string.okText, deleteClickListener);
			builderDeleteConfirmDlg.setNegativeButton(R.string.cancelText, deleteClickListener);
			dialog = builderDeleteConfirmDlg.create();
			return dialog;
			
		case ERROR_DLG:
			AlertDialog.Builder builderAlertDlg = new AlertDialog.Builder(this);
			builderAlertDlg.setTitle(R.string.errorText);
			builderAlertDlg.setMessage(m_err_msg);
			DlgClickListener errorClickListener = new DlgClickListener();
			builderAlertDlg.setPositiveButton(R.string.okText, errorClickListener);
			dialog = builderAlertDlg.create();
			return dialog;
			
		case NOT_SPAM_CONFIRM_DLG:
			AlertDialog.Builder builderNotSpamConfirmDlg = new AlertDialog.Builder(this);
			builderNotSpamConfirmDlg.setTitle(R.string.confirmTitle);
			builderNotSpamConfirmDlg.setMessage(R.string.confirm_not_spam);
			DlgClickListener notSpamClickListener = new DlgClickListener();
			builderNotSpamConfirmDlg.setPositiveButton(R.string.okText, notSpamClickListener);
			builderNotSpamConfirmDlg.setNegativeButton(R.string.cancelText, notSpamClickListener);
			dialog = builderNotSpamConfirmDlg.create();
			return dialog;
			
		case MSG_INFO_CONFIRM_DLG:
			AlertDialog.Builder builderInfoDlg = new AlertDialog.Builder(this);
			builderInfoDlg.setTitle(R.string.msg_info);
			
			// Fallback texts used when the row is missing or a column is empty or unreadable.
			String address = this.getString(R.string.hidden_number);
			String name = this.getString(R.string.unknown_contact);
			String time = this.getString(R.string.unknown_time);
			
			String whereClause = "_id="+String.valueOf(m_sum_id);
			AntiSpamDatabase asDb = new AntiSpamDatabase(this);
			SQLiteDatabase db = asDb.getWritableDatabase();
			Cursor c = db.query(
					"BlockedSMSSummaryTable",
					null,
					whereClause,
					null, null, null, null);
			if (c.moveToFirst())
			{
				String tmpStr = null; 
				// Each column is read inside its own try block, so a bad column leaves only that
				// field at its default.
				try
				{
					tmpStr = c.getString(c.getColumnIndex("address"));
				} catch (Exception e) {}
				if (tmpStr != null && tmpStr.length() > 0)
					address = tmpStr;
				
				tmpStr = null;
				try
				{
					tmpStr = c.getString(c.getColumnIndex("name"));
				} catch (Exception e) {}
				if (tmpStr != null && tmpStr.length() > 0)
					name = tmpStr;
				
				tmpStr = null;
				try
				{
					// The date column is epoch milliseconds, formatted with the pattern from the
					// displayDateTimeFormat resource.
					long date = c.getLong(c.getColumnIndex("date"));
				    Date dateTmp = new Date(date);
				    DateFormat dateFormat = new SimpleDateFormat(getString(R.string.displayDateTimeFormat));
					tmpStr = dateFormat.format(dateTmp);
				} catch (Exception e) {}
				if (tmpStr != null && tmpStr.length() > 0)
					time = tmpStr;
			}
			c.close();
			db.close();
			asDb.close();
			
			// The format string receives name, address and time in that order.
			String msg = String.format(this.getString(R.string.msg_info_format), name, address, time);
			builderInfoDlg.setMessage(msg);
			DlgClickListener infoClickListener = new DlgClickListener();
			builderInfoDlg.setPositiveButton(R.string.okText, infoClickListener);
			dialog = builderInfoDlg.create();
			return dialog;
			
		}
		
		dialog = super.onCreateDialog(id);
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware menu key opens the custom MenuDialog; returning true consumes the key.
		boolean ret;
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			popupMenu();
			ret = true;
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the viewThread looper, so a dump that has not started yet will not run.
		m_thread.quit();
		
		// Stays null if the dump failed or has not finished; then no files are deleted.
		if (m_indexFileUrl != null)
		{
	        // Every file in the index file's directory is deleted, not just the index; the
	        // directory itself is kept.
	        File indexFile = new File(m_indexFileUrl);
	        File dumpDir = indexFile.getParentFile();
	        File[] dumpFiles = dumpDir.listFiles();
	        for (File dumpFile : dumpFiles)
	        {
	        	dumpFile.delete();
	        }
		}
		
		// The scale is stored as a whole percentage, e.g. 1.5 becomes 150, which onCreate passes
		// to setInitialScale.
		float scale = m_webView.getScale();
		Settings settings = Settings.getInstance(this);
		settings.setLastScale((int)(scale*100));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		m_dlg_id = NO_DLG;

        setContentView(R.layout.mms_viewer_activity);
        
        //----------TitleBar begin-------------
        ButtonClickListener buttonClickListener = new ButtonClickListener();
        
        Button backButton = (Button)findViewById(R.id.back_button);
        backButton.setOnClickListener(buttonClickListener);

        Button menuButton = (Button)findViewById(R.id.menu_button);
        menuButton.setOnClickListener(buttonClickListener);
        //----------TitleBar end----------------
        
        m_webView = (WebView)findViewById(R.id.web_view);
        WebSettings webSettings = m_webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // JavaScript is enabled so the dumped page can call the object registered as "dxbb". Each
        // method only posts a message, so the intent is started from m_showHandler on the main
        // thread.
        webSettings.setJavaScriptEnabled(true);
        m_webView.addJavascriptInterface(
        		new Object() {
        			public void clickOnUrl(String url) {
        				Message msg = m_showHandler.obtainMessage();
        				msg.what = MMS_CMD_VISIT_URL;
        				msg.obj = url;
        				m_showHandler.sendMessage(msg);
        		    }
        			public void clickOnMail(String mail) {
        				Message msg = m_showHandler.obtainMessage();
        				msg.what = MMS_CMD_WRITE_MAIL;
        				msg.obj = mail;
        				m_showHandler.sendMessage(msg);
        		    }
         			public void clickOnPhone(String phone) {
        				Message msg = m_showHandler.obtainMessage();
        				msg.what = MMS_CMD_CALL_PHONE;
        				msg.obj = phone;
        				m_showHandler.sendMessage(msg);
        		    }
        		}, 
        		"dxbb");
        
        Settings settings = Settings.getInstance(this);
        // Restores the zoom percentage saved in onDestroy.
        m_webView.setInitialScale(settings.getLastScale());
        
        m_webView.setWebViewClient(new MmsWebViewClient());
        
        Intent theIntent = getIntent();
        int read = theIntent.getIntExtra(read_key, 0);
        // Defaults to -1 when the extra is absent; the queries then match no row.
        m_sum_id = theIntent.getIntExtra(sum_id_key, -1);
        String whereClause = "_id="+String.valueOf(m_sum_id);
        
        AntiSpamDatabase asDb = new AntiSpamDatabase(this);
		SQLiteDatabase db = asDb.getWritableDatabase();

		// An unread message is marked read before it is displayed.
		if (read == 0)
		{
			ContentValues values = new ContentValues();
			values.put("read", 1);
			db.update(
					"BlockedSMSSummaryTable",
					values, 
					whereClause, 
					null);
		}
		
		// Created before the dump is posted, so DumpRunnable always has a handler to reply to.
		m_showHandler = new MmsViewerHandler();
		m_thread = new HandlerThread("viewThread");
        m_thread.start();
		
		Cursor c = db.query(
				"BlockedSMSSummaryTable", 
				null, 
				whereClause, 
				null, null, null, null);
		// When no row matches, no dump is scheduled and the page stays blank with the default
		// title.
		if (c.moveToFirst())
		{
			m_sum_type = c.getInt(c.getColumnIndex("type"));
			if (m_sum_type == AntiSpamDatabase.SUM_TAB_TYPE_SMS)
				setTitle(R.string.sms);
			else
				setTitle(R.string.mms);
			
			String name = c.getString(c.getColumnIndex("name"));
			TextView titleText = (TextView) findViewById(R.id.title_text);
			m_address = c.getString(c.getColumnIndex("address"));
			// Title fallback: the contact name, then the address, then the hidden-number text.
			if (name == null || name.length() == 0)
				name = m_address;
			if (name == null || name.length() == 0)
				name = this.getString(R.string.hidden_number);
			titleText.setText(name);
			
			// The dump runs on viewThread so that reading the message and writing its files stay
			// off the main thread.
			m_dumpHandler = new Handler(m_thread.getLooper());
	        m_dumpHandler.post(new DumpRunnable());
		}
		c.close();
		db.close();
		asDb.close();
		
		//-----------ADView begin---------------------
		AdView adView = new AdView(this, Color.GRAY, Color.WHITE, 255);
		// set ad listener
		adView.setAdListener(new ADListener());
		// create layout params
		FrameLayout.LayoutParams   params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// set margin
		params.bottomMargin = 0;
		//set gravity on the bottom
		params.gravity = Gravity.BOTTOM;
		// Adds the ad view as an overlay anchored to the bottom of the screen.
		addContentView(adView, params);
		//-----------ADView end---------------------
	}
	
	/**
	 * Opens a messaging composer addressed to the sender; popupMenu offers it only when m_address
	 * is non-empty.
	 */
	private void reply()
	{
		Uri uri = Uri.parse("smsto:" + m_address);
		Intent it = new Intent(android.content.Intent.ACTION_SENDTO, uri);
		startActivity(it);	
	}
	
	/**
	 * Builds the menu from string resource ids, which MenuItemClickListener then switches on.
	 * Reply and call need an address, forward is offered only for SMS, and m_phone is reset to the
	 * sender so the call item does not dial a previously tapped link.
	 */
	private void popupMenu()
	{
		ArrayList<Integer> menuItems = new ArrayList<Integer>();
		menuItems.add(R.string.msg_info);
		menuItems.add(R.string.zoom_in);
		menuItems.add(R.string.zoom_out);
		menuItems.add(R.string.deleteText);
		menuItems.add(R.string.add_to_blacklist);
		menuItems.add(R.string.add_to_whitelist);
		menuItems.add(R.string.not_spam_sms);
		if (m_address != null && m_address.length() > 0)
		{
			menuItems.add(R.string.reply_text);
			m_phone = m_address;
			menuItems.add(R.string.call_text);
		}
		if (m_sum_type == AntiSpamDatabase.SUM_TAB_TYPE_SMS)
			menuItems.add(R.string.forward_sms);
		menuItems.add(R.string.close_menu);
		
		MenuDialog menuDlg = new MenuDialog
		(
			this, 
			menuItems,
			new MenuItemClickListener()
		);
		menuDlg.show();
	}

	/**
	 * Shown after a phone link in the page is tapped; MmsViewerHandler has already stored that
	 * number in m_phone.
	 */
	private void popupPhoneMenu()
	{
		ArrayList<Integer> menuItems = new ArrayList<Integer>();
		menuItems.add(R.string.call_text);
		menuItems.add(R.string.send_sms_text);
		menuItems.add(R.string.close_menu);
		
		MenuDialog menuDlg = new MenuDialog
		(
			this, 
			menuItems,
			new MenuItemClickListener()
		);
		menuDlg.show();
	}

	
	/**
	 * Acts on the chosen item's string id and always dismisses the menu afterwards.
	 */
	class MenuItemClickListener implements MenuDialog.MenuItemClickListener
	{
		@Override
		public void onItemClick(Dialog dialog, int ItemTextId)
		{
			switch(ItemTextId)
			{
			case R.string.deleteText:
				// m_dlg_id is set here as well because a cached dialog does not pass through
				// onCreateDialog again.
				m_dlg_id = DELETE_CONFIRM_DLG;
				showDialog(DELETE_CONFIRM_DLG);
				break;
			case R.string.add_to_blacklist:
				// Adds the sender to the black list by summary id at once, with no confirmation.
				AntiSpamDatabase.AddNameToListById
				(
					MmsViewerActivity.this, 
					m_sum_id, 
					AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_BLACK
				);	
				break;
			case R.string.not_spam_sms:
				m_dlg_id = NOT_SPAM_CONFIRM_DLG;
				showDialog(NOT_SPAM_CONFIRM_DLG);
				break;
			case R.string.add_to_whitelist:
				AntiSpamDatabase.AddNameToListById
				(
					MmsViewerActivity.this, 
					m_sum_id, 
					AntiSpamDatabase.NAMELIST_TAB_TYPE_SMS_WHITE
				);
				break;
			case R.string.zoom_in:
				m_webView.zoomIn();
				break;
			case R.string.zoom_out:
				m_webView.zoomOut();
				break;
			case R.string.msg_info:
				m_dlg_id = MSG_INFO_CONFIRM_DLG;
				showDialog(MSG_INFO_CONFIRM_DLG);
				break;
			case R.string.reply_text:
				reply();
				break;
			case R.string.call_text:
				{
					// ACTION_DIAL only opens the dialer with the number filled in; no call is
					// placed.
					Uri uri = Uri.parse("tel:" + m_phone);
					Intent intent = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(intent);
				}
				break;
			case R.string.send_sms_text:
				{
					Uri uri = Uri.parse("smsto:" + m_phone); 
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					intent.putExtra("sms_body", ""); 
					startActivity(intent);
				}
				break;
			case R.string.forward_sms:
				{
					// Stays empty if the row or its body cannot be read, so the composer then
					// opens with no text.
					String msg = "";
					String whereClause = "_id="+String.valueOf(m_sum_id);
					AntiSpamDatabase asDb = new AntiSpamDatabase(MmsViewerActivity.this);
					SQLiteDatabase db = asDb.getReadableDatabase();
					Cursor c = db.query(
							"BlockedSMSSummaryTable",
							null,
							whereClause,
							null, null, null, null);
					if (c.moveToFirst())
					{
						try
						{
							msg = c.getString(c.getColumnIndex("body"));
						} catch (Exception e) {}
					}
					c.close();
					db.close();
					asDb.close();
					
					// Opens the messaging app's composer with the body filled in, leaving the
					// recipient to the user.
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.putExtra("sms_body", msg);
					it.setType("vnd.android-dir/mms-sms");
					startActivity(it);
				}
				break;
			default:
				break;
			}
			dialog.dismiss();
		}
	}
	
	/**
	 * Runs on viewThread. Whatever dump() returns is sent as MMS_CMD_SHOW; any exception becomes
	 * MMS_CMD_ERROR carrying its message, which can be null.
	 */
	class DumpRunnable implements Runnable
	{
		@Override
		public void run()
		{
			SmsDumper dumper;
			if (m_sum_type == AntiSpamDatabase.SUM_TAB_TYPE_SMS)
				dumper = new SmsDumper(m_sum_id, MmsViewerActivity.this);
			else
				dumper = new MmsDumper(m_sum_id, MmsViewerActivity.this);
			
			try
			{
				String url = dumper.dump();
				Message msg = m_showHandler.obtainMessage();
				msg.what = MMS_CMD_SHOW;
				msg.obj = url;
				m_showHandler.sendMessage(msg);
			} catch (Exception e)
			{
				Message msg = m_showHandler.obtainMessage();
				msg.what = MMS_CMD_ERROR;
				msg.obj = e.getMessage();
				m_showHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Handles the buttons of every dialog, using m_dlg_id to know which one was clicked. The
	 * delete and not-spam dialogs act and close the viewer only on the positive button; cancel
	 * just closes the dialog.
	 */
	class DlgClickListener implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{	
			switch(m_dlg_id)
			{
			case DELETE_CONFIRM_DLG:
				// BUTTON1 is the positive button set with okText.
				if (which == AlertDialog.BUTTON1)
				{
					AntiSpamDatabase.deleteBySumId(MmsViewerActivity.this, m_sum_id);
					m_dlg_id = NO_DLG;
					finish();
				}
				break;
				
			case NOT_SPAM_CONFIRM_DLG:
				if (which == AlertDialog.BUTTON1)
				{
					// Moves the message back to the inbox and closes the viewer, since this record
					// no longer belongs here.
					AntiSpamDatabase.moveToInboxBySumId(MmsViewerActivity.this, m_sum_id);
					m_dlg_id = NO_DLG;
					finish();
				}
				break;
				
			case ERROR_DLG:
				// The summary row is also deleted when the error text equals the
				// show_deleted_msg_err_msg string; every error closes the viewer.
				if (getString(R.string.show_deleted_msg_err_msg).equals(m_err_msg))
					AntiSpamDatabase.deleteBySumId(MmsViewerActivity.this, m_sum_id);
				m_dlg_id = NO_DLG;
				finish();
				break;
				
			case MSG_INFO_CONFIRM_DLG:
				// Removing the dialog makes the next opening rebuild it with fresh data from the
				// table.
				removeDialog(m_dlg_id);
				m_dlg_id = NO_DLG;
				break;
			}
		}
	}

	/**
	 * Runs on the main thread and receives both the dump result from DumpRunnable and link clicks
	 * from the JavaScript interface.
	 */
	class MmsViewerHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch(msg.what)
			{
			case MMS_CMD_SHOW:
				// Kept so that onDestroy can delete the dumped files.
				m_indexFileUrl = (String) msg.obj;
				show(m_indexFileUrl);
				break;
			case MMS_CMD_ERROR:
				m_err_msg = (String) msg.obj;
				showDialog(ERROR_DLG);
				break;
			case MMS_CMD_VISIT_URL:
				{
					Uri uri = Uri.parse((String) msg.obj);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				break;
			case MMS_CMD_WRITE_MAIL:
				{
					// The tapped text is appended to mailto: and opened in a mail composer.
					Uri uri = Uri.parse("mailto:" + msg.obj);
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					startActivity(intent);
				}
				break;
			case MMS_CMD_CALL_PHONE:
				// Stores the tapped number before popupPhoneMenu, because its call and send items
				// read m_phone.
				m_phone = (String) msg.obj;
				popupPhoneMenu();
				break;
			}	
		}
		
		private void show(String url)
		{
			if (url != null)
			{
				String url_str = "file://"+url;
				m_webView.loadUrl(url_str);
			}
		}
	}
	
	/**
	 * A scale change signals that the page has been laid out. If the last viewer closed on this
	 * same message, the saved offset is scrolled to once, e.g. saved 400 scrolls down by 400, and
	 * the id is then reset so later zooms do not scroll again.
	 */
	class MmsWebViewClient extends WebViewClient
	{
		@Override
		public void onScaleChanged (WebView view, float oldScale, float newScale)
		{
			super.onScaleChanged(view, oldScale, newScale);
			
			Settings settings = Settings.getInstance(MmsViewerActivity.this);
			int last_sum_id = settings.getSumId();
			if (last_sum_id == m_sum_id)
			{
				int scrollY = settings.getLastScrollY();
				m_webView.scrollBy(0, scrollY);
				settings.setSumId(Settings.LastSumIdDefaultValue); // Cancel this setting
			}
		}
	}
	
    /**
     * Handles the title bar's back and menu buttons.
     */
    class ButtonClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.back_button:
					finish();
					break;
					
				case R.id.menu_button:
					popupMenu();
					break;
			}
		}		
	}
    
    /**
     * Ad callbacks need no action here.
     */
    class ADListener implements AdListener
    {
		@Override
		public void onConnectFailed(AdView adView)
		{
			// do nothing
		}

		@Override
		public void onReceiveAd(AdView adView)
		{
			// do nothing
		}
      
    }
}
