/*
 * On each content change, asks the SMS and MMS filters held by the Settings singleton to rescan,
 * each only when its blocking is enabled and its filter object exists.
 */
package com.galmeto.antispamsms;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

public class SpamSMSObserver extends ContentObserver {
	Context m_context;

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		Settings settings = Settings.getInstance(m_context);
		
		if(settings.isSMSBlockingEnabled() && settings.m_receiverSmsFilter!=null) 
		{
			settings.m_receiverSmsFilter.scan(10);
		}
		
		if(settings.isMMSBlockingEnabled()  && settings.m_receiverMmsFilter!=null)
		{
			settings.m_receiverMmsFilter.scan(3);
		}
	}

	public SpamSMSObserver(Context context, Handler handler) {
		super(handler);
		m_context = context;
	}
}
