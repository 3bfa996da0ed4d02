/*
 * Shows a screen titled with the scanning string, then closes itself three seconds after creation
 * through a delayed runnable posted on the handler it creates.
 */
package com.galmeto.antispamsms;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class ScanActivity extends Activity {	
	
	Handler m_handler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_handler = new Handler();
		
		setTitle(R.string.scanning);
		
		UpdateStatusRunnable usRunnable = new UpdateStatusRunnable();
		m_handler.postDelayed(usRunnable, 3000);
	}
	
	class UpdateStatusRunnable implements Runnable {
		public  void run() {
				finish();
		}
	}
}
