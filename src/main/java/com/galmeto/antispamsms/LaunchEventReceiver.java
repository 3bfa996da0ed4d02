/*
 * Starts AntiSpamSMSService on every broadcast it receives. When an SMS, or a WAP push with the
 * expected MIME type, arrives and SMS blocking is enabled, it opens ScanActivity in a new task.
 * Otherwise, on boot completion, it asks the mute handler, if one exists, to unmute. It then posts
 * a notification that opens SpamListActivity when BlockedSMSSummaryTable holds unread rows dated
 * within the last day. m_context keeps the receiver's context for the notification steps.
 */
package com.galmeto.antispamsms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Message;

import java.util.Date;

public class LaunchEventReceiver extends BroadcastReceiver
{
	public void 
	onReceive(Context context, 
			  Intent intent) 
	{
		m_context = context;
		Settings settings = Settings.getInstance(m_context);
		
		AntiSpamSMSService.start(context);
		
		boolean isSMSReceivedAction = false;
		String action = intent.getAction();
		String dataType = intent.getType();
		if (SMS_RECEIVED_ACTION.equals(action) 
				||
			(WAP_PUSH_RECEIVED_ACTION.equals(action) && 
			 dataType != null && 
			 WAP_PUSH_MIME_TYPE.equals(dataType)))
		{
			isSMSReceivedAction = true;
		}
		
		boolean needScan = isSMSReceivedAction && settings.isSMSBlockingEnabled();
		if (needScan)
		{
	        Intent scanIntent = new Intent(context, ScanActivity.class);
	        // Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK.
	        scanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(scanIntent);
		}else
		{
			if (Intent.ACTION_BOOT_COMPLETED.equals(action))
			{
				if (settings.m_muteHandler != null)
				{
					Message msg = settings.m_muteHandler.obtainMessage();
					msg.what = MuteHandler.CMD_UNMUTE;
					settings.m_muteHandler.sendMessage(msg);
				}
				
				// The cutoff is now minus 86,400,000 ms, one day; only rows with a later date
				// count.
				long date = new Date().getTime() - 24 * 60 * 60 * 1000;
				
				AntiSpamDatabase antiSpamDataBase = new AntiSpamDatabase(context);
				SQLiteDatabase db = antiSpamDataBase.getReadableDatabase();
				
				String where = "(read=0) AND (date>" + String.valueOf(date) + ")";
				Cursor cursor = db.query("BlockedSMSSummaryTable", null, 
						where, null,
						null, null, null);
				if (cursor.getCount() > 0)
				{
					Notification notification = new Notification(
							R.drawable.blocked,
							m_context.getString(R.string.block_sms_tickettext),
							System.currentTimeMillis());
					
					Intent notificationIntent = new Intent(m_context, SpamListActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(m_context, 0, notificationIntent, 0);
					
					notification.setLatestEventInfo(
							m_context,
							m_context.getString(R.string.block_sms_notification_title_text), 
							m_context.getText(R.string.block_sms_notification_content_text),
							contentIntent);
					
					// Auto-cancel removes the notification once the user taps it.
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					
					NotificationManager notificationManager = 
						(NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
					
					// The string resource ID doubles as the notification ID, so cancelling first
					// removes any earlier notice before the new one is posted.
					notificationManager.cancel(R.string.block_sms_tickettext);
					
					notificationManager.notify(R.string.block_sms_tickettext, notification);			
				}
				
				cursor.close();
				db.close();
				antiSpamDataBase.close();
			}
		}
    }
	
	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String WAP_PUSH_RECEIVED_ACTION = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	private static final String WAP_PUSH_MIME_TYPE = "application/vnd.wap.sic";
	
	/**
	 * Set at the start of each onReceive call.
	 */
	Context m_context;
}
