package com.galmeto.antispamsms;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Long-running service that owns the worker threads, the content observer and the broadcast
 * receivers.
 */
public class AntiSpamSMSService extends Service
{			
	@Override
	public IBinder onBind(Intent intent) {
		// we bind to no service
		return null;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		getContentResolver().unregisterContentObserver(m_SMSContentObserver);
		unregisterReceiver(m_networkStateChangeReceiver);
		unregisterReceiver(m_screenBroadcastReceiver);
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(m_phoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		// ringthread stays, so that a pending unmute still restores the ringer
		Settings.getInstance(this).m_receiverSmsHandler.getLooper().quit();
		m_updateThread.quit();
		// the next start sets everything up again
		m_initialized = false;
	}

	static private Handler m_updateHandler;
	static private HandlerThread m_updateThread;
	static private ScreenBroadcastReceiver m_screenBroadcastReceiver;
	static private NetworkStateChangeReceiver m_networkStateChangeReceiver;
	
	public static String MmsSmsURI="content://mms-sms";
	public static String SmsURI = "content://sms";
	
	SpamSMSObserver m_SMSContentObserver;
	
	public static boolean m_initialized = false;
	
	private PhoneStateListener m_phoneStateListener;
	
	@Override
	public synchronized void onStart(Intent intent, int startId) 
	{
		super.onStart(intent, startId);
		// onStart runs on every startService. The static flag makes setup run once while the
		// service lives, and synchronized keeps two calls from both passing the check.
		if(m_initialized == false)
		{
			m_initialized = true;
		}
		else
		{
			return;
		}
		Settings settings = Settings.getInstance(this);
		// The model is built and initialised first because both filters share it.
		settings.m_lm = new SpamModel(this);
		settings.m_lm.init();
		
		settings.m_receiverSmsFilter = new SpamFilter(this, settings.m_lm);
		settings.m_receiverMmsFilter = new MMSSpamFilter(this, settings.m_lm);
		
		// create handler thread to receive sms/mms
		HandlerThread receiverSmsThread;
		receiverSmsThread = new HandlerThread("smsthread");
		receiverSmsThread.start();
		// Observer callbacks are delivered on smsthread, not the main thread.
		settings.m_receiverSmsHandler = new Handler(receiverSmsThread.getLooper());
		
		// create handler thread to perform mute 
		HandlerThread screenThread;
		screenThread = new HandlerThread("ringthread");
		screenThread.start();
		settings.m_muteHandler = new MuteHandler(screenThread.getLooper(), this);
		
		// register observer
		m_SMSContentObserver = new SpamSMSObserver(this, settings.m_receiverSmsHandler);
		getContentResolver().registerContentObserver(Uri.parse(MmsSmsURI), true, m_SMSContentObserver);
		// create thread to perform text model update
		m_updateThread = new HandlerThread("updatethread");
		m_updateThread.start();
		m_updateHandler = new Handler(m_updateThread.getLooper());
		
		// register receiver for screen on and screen off
		IntentFilter screenOnIF = new IntentFilter(Intent.ACTION_SCREEN_ON);
		IntentFilter screenOffIF = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		m_screenBroadcastReceiver = new ScreenBroadcastReceiver();
		registerReceiver(m_screenBroadcastReceiver, screenOnIF);
		// One receiver is registered twice, once per filter.
		registerReceiver(m_screenBroadcastReceiver, screenOffIF);
		
		// register phone state listener
		m_phoneStateListener = new TeleListener();
		TelephonyManager telephonyManager;  
        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Only call state is watched. RINGING posts CMD_UNMUTE to the mute handler.
        telephonyManager.listen(m_phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE); 
        
        // The receiver gets m_updateHandler, so its model update work runs on updatethread.
        m_networkStateChangeReceiver = new NetworkStateChangeReceiver(this, m_updateHandler);
		
		IntentFilter networkStateChangeIF = new IntentFilter();
		networkStateChangeIF.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(m_networkStateChangeReceiver, networkStateChangeIF);
	}	
		
	static public void start(Context ctx)
	{	
		// The service is addressed by the action that a string resource names, within this
		// package, since the host refuses a service intent without one.
		final String serviceName = ctx.getString(R.string.ANTI_SPAM_SMS_SERVICE);
		Intent intent = new Intent(serviceName);
		intent.setPackage(ctx.getPackageName());
		ctx.startService(intent);
	}
	
	static public void stop(Context ctx)
	{
		final String serviceName = ctx.getString(R.string.ANTI_SPAM_SMS_SERVICE);
		Intent intent = new Intent(serviceName);
		intent.setPackage(ctx.getPackageName());
		ctx.stopService(intent);
	}
	
	class TeleListener extends PhoneStateListener  
    {  
  
        @Override  
        public void onCallStateChanged(int state, String incomingNumber) 
        {  
            super.onCallStateChanged(state, incomingNumber);  
            switch (state) {  
            case TelephonyManager.CALL_STATE_IDLE:  
                // 电话初始化  
                break;  
  
            case TelephonyManager.CALL_STATE_OFFHOOK:  
                // 电话接通  
                break;  
  
            case TelephonyManager.CALL_STATE_RINGING:  
            	Settings settings = Settings.getInstance(AntiSpamSMSService.this);
            	// m_muteHandler is only set once onStart has run.
            	if(settings.m_muteHandler != null)
            	{
            		Message msg;
                    msg = settings.m_muteHandler.obtainMessage();
                    msg.what = MuteHandler.CMD_UNMUTE;
                    settings.m_muteHandler.sendMessage(msg);
            	}
                break;  
  
            }  
        }  
  
    }  
}
