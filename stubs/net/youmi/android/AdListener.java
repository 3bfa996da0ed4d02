// Stand-in for the ad service's AdListener (net.youmi.android): the callbacks an AdView reports to.
package net.youmi.android;

public interface AdListener {
	void onConnectFailed(AdView adView);

	void onReceiveAd(AdView adView);
}
