// Stand-in for the ad service's AdManager (net.youmi.android): the ad service can't be had here,
// so init only takes the app's keys and shows no ads.
package net.youmi.android;

public class AdManager {
	public static void init(String appId, String appSecret, int refreshSeconds, boolean testMode,
			double version) {
	}
}
