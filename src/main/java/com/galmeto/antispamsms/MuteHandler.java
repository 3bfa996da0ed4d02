/*
 * Silences the ringer for a short while on the looper it is given. CMD_MUTE saves the current
 * ringer mode in Settings, switches to silent and queues CMD_UNMUTE 25 seconds later; CMD_UNMUTE
 * restores the saved mode and resets the stored value.
 */
package com.galmeto.antispamsms;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class MuteHandler extends Handler
{
	static final public int CMD_MUTE = 0;
	static final public int CMD_UNMUTE = 1;
	
	private Context m_context;
	
	public MuteHandler(Looper looper, Context context)
	{
		super(looper);
		m_context = context;
	}

	@Override
	public void handleMessage(Message msg)
	{
		super.handleMessage(msg);
		switch(msg.what)
		{
		case CMD_MUTE:
			Mute();
			break;
			
		case CMD_UNMUTE:
			Unmute();
			// Drops any other pending unmute, such as the delayed one when an unmute was sent
			// early.
			removeMessages(CMD_UNMUTE);
			break;
		}
	}
	
	private void Mute()
	{
		Settings settings = Settings.getInstance(m_context);
		int ringerMode = settings.getPersistentRingerMode();
		
		// A negative stored value means no mode is saved; a second mute while one is active is
		// skipped, so the saved original mode is not overwritten with silent.
		if (ringerMode < 0)
		{
			AudioManager audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
			settings.setPersistentRingerMode(audioManager.getRingerMode());
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			
			Message msg = obtainMessage();
			msg.what = CMD_UNMUTE;
			sendMessageDelayed(msg, 25000);
		}
		
	}
	
	private void Unmute()
	{
		Settings settings = Settings.getInstance(m_context);
		int ringerMode = settings.getPersistentRingerMode();
		
		if (ringerMode >= 0)
		{
			AudioManager audioManager = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setRingerMode(ringerMode);
			settings.setPersistentRingerMode(Settings.PersistentRingerModeDefaultValue);
		}
	}
}
