/*
 * Reacts to screen on and off broadcasts: each one first calls the service's start method, then
 * records the new screen state in the shared Settings singleton, and a screen-on event also sends
 * an unmute command to the mute handler.
 */
package com.galmeto.antispamsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

public class ScreenBroadcastReceiver extends BroadcastReceiver {
	
	public static final String screen_on = "android.intent.action.SCREEN_ON";
	public static final String screen_off = "android.intent.action.SCREEN_OFF";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		AntiSpamSMSService.start(context);
		Settings settings = Settings.getInstance(context);
		
		String action = intent.getAction();
		if (screen_on.equals(action)) 
		{
			settings.m_isScreenOn = true;
			
			// The mute handler starts null in Settings, so the command is sent only once some
			// component has stored a handler there.
			if(settings.m_muteHandler != null)
			{
				Message msg = settings.m_muteHandler.obtainMessage();
				// screen-on notification for the mute handler
				msg.what = MuteHandler.CMD_UNMUTE;
				settings.m_muteHandler.sendMessage(msg);					
			}					
		}
		else if (screen_off.equals(action)) 
		{
			settings.m_isScreenOn = false;
		}
		
	}
}
