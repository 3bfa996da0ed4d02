// Stand-in for the ad service's AdView (net.youmi.android): an empty view that shows no ads.
package net.youmi.android;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, int backgroundColor, int textColor, int backgroundTransparent) {
		super(context);
	}

	/**
	 * The listener is dropped, so onReceiveAd and onConnectFailed are never called, unlike the
	 * library's view, which reports to it.
	 */
	public void setAdListener(AdListener listener) {
	}
}
