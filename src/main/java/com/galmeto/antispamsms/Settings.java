/*
 * Keeps one process-wide object that does two jobs: it holds live references shared between app
 * components (handlers, filters, a model and the screen flag), and it reads and writes user
 * options in a private preferences file named "settings". Instances come only from getInstance,
 * which also stores the context that every preference accessor reads through. Each typed getter
 * falls back to its own default constant when its key has never been written.
 */
package com.galmeto.antispamsms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

public class Settings {
	
	/**
	 * Name of the single preferences file; every key constant below is stored in it.
	 */
	private static final String PreferenceName = "settings";
	private static final String LastCheckTimeKeyName = "LastCheckTime";
	private static final String PersistentRingerModeKeyName = "RingerMode";
	private static final String LastScaleKeyName = "LastScale";
	private static final String LastScrollYKeyName = "LastScrollY";
	private static final String LastSumIdKeyName = "LastSumId";
	private static final String SMSBlockingKeyName = "SMSBlockerEnabled";
	private static final String MMSBlockingKeyName = "MMSBlockerEnabled";
	private static final String BlackListKeyName = "BlackListEnabled";
	private static final String WhiteListKeyName = "WhiteListEnabled";
	private static final String ToolBarVisibilityKeyName = "IsViewerToolBarVisible";
	private static final String AnalyzeSMSContentKeyName = "AnalyzeSMSContentEnabled";
	private static final String TrustContactsKeyName = "TrustContact";

	/**
	 * Values returned when a key has never been written; the public int defaults let other classes
	 * compare a read value against them to tell that nothing was stored.
	 */
	private static final long LastCheckTimeDefaultValue = 0;
	public  static final int PersistentRingerModeDefaultValue = -1;
	public static final int LastScaleDefaultValue = 200;
	public static final int LastScrollYDefaultValue = 0;
	public static final int LastSumIdDefaultValue = -1;	
	private static final boolean SMSBlockingDefaultValue = true;
	private static final boolean MMSBlockingDefaultValue = true;
	private static final boolean BlackListEnabledDefaultValue = true;
	private static final boolean WhiteListEnabledDefaultValue = true;
	private static final boolean ToolBarVisibilityDefaultValue = true;
	private static final boolean AnalyzeSMSContentDefaultValue = true;
	/**
	 * Trusting contacts is the only boolean option here that defaults to off.
	 */
	private static final boolean TrustContactDefaultValue = false;
	
	/**
	 * 172800000 ms is 2 × 24 × 60 × 60 × 1000.
	 */
	public static final long CheckUpdateInterval = 172800000L; //update interval: 2 days
	public static final String UpdateFileURL = "http://updates.example/update/update.xml";
	public static String SPAM_SMS_CAPTURED_ACTION = "com.galmeto.antispamsms.spam_sms_captured";
	
	/**
	 * Rewrites seven options with values equal to their default constants, each through its own
	 * commit; toolbar visibility, ringer mode, scroll position, sum id and last check time keep
	 * whatever is stored.
	 */
	public void RestoreDefaultSettings()
	{
		this.setAnalyzeSMSContentEnabled(true);
		this.setBlackListEnabled(true);
		this.setWhiteListEnabled(true);
		this.setSMSBlockingEnabled(true);
		this.setMMSBlockingEnabled(true);
		this.setTrustContact(false);
		this.setLastScale(LastScaleDefaultValue);
	}

	/**
	 * The singleton and the context captured when it was created; both stay for the life of the
	 * process.
	 */
	private static Settings m_settings = null;	
	private static Context m_context;
	
	/**
	 * Live objects shared between components through the singleton; they are never written to
	 * preferences, so they start null again whenever the process starts.
	 */
	public Handler m_receiverSmsHandler = null;	
	public Handler m_muteHandler = null;
	public SpamFilter m_receiverSmsFilter = null;
	public SpamFilter m_receiverMmsFilter = null;
	public SpamModel m_lm = null;
	/**
	 * Starts true; the screen receiver rewrites it on each screen on or off broadcast.
	 */
	public boolean m_isScreenOn = true;
	public Handler m_mainuihandler = null;
	
	private Settings()
	{		
		
	};
	
	/**
	 * Only the first call creates the instance and stores its context; later calls return the same
	 * object and ignore their context argument.
	 */
	public static Settings getInstance(Context context)
	{
		if(m_settings == null)
		{
			m_settings = new Settings();
			m_context = context;
		}
		
		return m_settings;
	}
	
	/**
	 * Each accessor reopens the file by name, where mode 0 is Context.MODE_PRIVATE; a missing key
	 * yields the given default.
	 */
	public String getStringFromPreference(String KeyName, String DefaultValue)
	{
		SharedPreferences settings = m_context.getSharedPreferences(PreferenceName, 0);
		return settings.getString(KeyName, DefaultValue);
	}
	
	public void setStringToPreference(String KeyName, String Value)
	{
		SharedPreferences settings = m_context.getSharedPreferences(PreferenceName, 0);
		// commit writes synchronously on the calling thread and returns whether the write
		// succeeded; that result is dropped here, as in the other setters.
		settings.edit().putString(KeyName, Value).commit();
	}
	
	public int getIntFromPreference(String KeyName, int DefaultValue)
	{
		SharedPreferences settings = m_context.getSharedPreferences(PreferenceName, 0);
		// SharedPreferences throws ClassCastException if the key already holds a value of another
		// type.
		return settings.getInt(KeyName, DefaultValue);
	}
	
	public void setIntToPreference(String KeyName, int Value)
	{
		SharedPreferences settings = m_context.getSharedPreferences(PreferenceName, 0);
		settings.edit().putInt(KeyName, Value).commit();
	}
	
	private boolean getBooleanFromPreference(String KeyName, boolean DefaultValue)
	{
		SharedPreferences settings = m_context.getSharedPreferences(PreferenceName, 0);
		return settings.getBoolean(KeyName, DefaultValue);
	}
	
	private void setBooleanToPreference(String KeyName, boolean Value)
	{
		SharedPreferences settings = m_context.getSharedPreferences(PreferenceName, 0);
		settings.edit().putBoolean(KeyName, Value).commit();
	}		
	
	private long getLongFromPreference(String KeyName, long DefaultValue)
	{
		SharedPreferences settings = m_context.getSharedPreferences(PreferenceName, 0);
		return settings.getLong(KeyName, DefaultValue);
	}
	
	private void setLongToPreference(String KeyName, long Value)
	{
		SharedPreferences settings = m_context.getSharedPreferences(PreferenceName, 0);
		settings.edit().putLong(KeyName, Value).commit();
	}
	
	public long getLastCheckTime()
	{
		// Returns 0 when no check time has been saved yet.
		return getLongFromPreference(LastCheckTimeKeyName, LastCheckTimeDefaultValue);
	}
	
	public void setLastCheckTime(long LastCheckTime)
	{
		setLongToPreference(LastCheckTimeKeyName, LastCheckTime);
	}
	
	public int getPersistentRingerMode()
	{
		// Yields -1, the public default, when no ringer mode has been saved.
		return getIntFromPreference(PersistentRingerModeKeyName, PersistentRingerModeDefaultValue);
	}
	
	public void setPersistentRingerMode(int ringerMode)
	{
		setIntToPreference(PersistentRingerModeKeyName, ringerMode);
	}
	
	public int getLastScale()
	{
		// Falls back to 200 when no scale is saved; RestoreDefaultSettings writes the same value
		// back explicitly.
		return getIntFromPreference(LastScaleKeyName, LastScaleDefaultValue);
	}
	
	public void setLastScale(int scale)
	{
		setIntToPreference(LastScaleKeyName, scale);
	}
	
	public int getLastScrollY()
	{
		return getIntFromPreference(LastScrollYKeyName, LastScrollYDefaultValue);
	}
	
	public void setLastScrollY(int scrollY)
	{
		setIntToPreference(LastScrollYKeyName, scrollY);
	}
	
	public int getSumId()
	{
		// Reads the LastSumId key and yields -1 when it is absent.
		return getIntFromPreference(LastSumIdKeyName, LastSumIdDefaultValue);
	}
	
	public void setSumId(int SumId)
	{
		setIntToPreference(LastSumIdKeyName, SumId);
	}
	
	public boolean getViewerToolBarVisibility()
	{
		// Defaults to true; RestoreDefaultSettings leaves this option unchanged.
		return getBooleanFromPreference(ToolBarVisibilityKeyName, ToolBarVisibilityDefaultValue);
	}
	
	public void setViewerToolBarVisibility(boolean Value)
	{
		setBooleanToPreference(ToolBarVisibilityKeyName, Value);
	}
	
	public boolean isSMSBlockingEnabled()
	{
		return getBooleanFromPreference(SMSBlockingKeyName, SMSBlockingDefaultValue);
	}
	
	public void setSMSBlockingEnabled(boolean Value)
	{
		setBooleanToPreference(SMSBlockingKeyName, Value);
	}
	
	public boolean isMMSBlockingEnabled()
	{
		return getBooleanFromPreference(MMSBlockingKeyName, MMSBlockingDefaultValue);
	}
	
	public void setMMSBlockingEnabled(boolean Value)
	{
		setBooleanToPreference(MMSBlockingKeyName, Value);
	}	
	
	public boolean isBlackListEnabled()
	{
		return getBooleanFromPreference(BlackListKeyName, BlackListEnabledDefaultValue);
	}
	
	public void setBlackListEnabled(boolean Value)
	{
		setBooleanToPreference(BlackListKeyName, Value);
	}
	
	public boolean isWhiteListEnabled()
	{
		return getBooleanFromPreference(WhiteListKeyName, WhiteListEnabledDefaultValue);
	}
	
	public void setWhiteListEnabled(boolean Value)
	{
		setBooleanToPreference(WhiteListKeyName, Value);
	}
	
	public boolean isAnalyzeSMSContentEnabled()
	{
		return getBooleanFromPreference(AnalyzeSMSContentKeyName, AnalyzeSMSContentDefaultValue);
	}
	
	public void setAnalyzeSMSContentEnabled(boolean Value)
	{
		setBooleanToPreference(AnalyzeSMSContentKeyName, Value);
	}
	
	public boolean TrustContact()
	{
		// Returns false until setTrustContact stores true.
		return getBooleanFromPreference(TrustContactsKeyName,TrustContactDefaultValue);
	}
	
	public void setTrustContact(boolean Value)
	{
		setBooleanToPreference(TrustContactsKeyName, Value);
	}
	
}
