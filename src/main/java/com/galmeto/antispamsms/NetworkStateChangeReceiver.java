/*
 * Any broadcast this receiver gets posts a CheckUpdateRunnable to the handler given at
 * construction, so the work runs on that handler's thread. The runnable checks for a connected
 * active network and that at least Settings.CheckUpdateInterval has passed since the stored last
 * check. It then downloads an update XML file and parses it with UpdateXMLHandler. Each update
 * element whose version and SDK ranges include this app and device becomes a status bar
 * notification that opens its URL. Every failure is swallowed, so a check either shows a
 * notification or does nothing.
 */
package com.galmeto.antispamsms;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class NetworkStateChangeReceiver extends BroadcastReceiver {
	private Context m_context;
	private Handler m_handler;

	/**
	 * The runnable and the XML handler use this stored context for services, settings and strings,
	 * not the context passed to onReceive.
	 */
	public NetworkStateChangeReceiver(Context context, Handler handler) {
		m_context = context;
		m_handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The intent is not inspected, so every broadcast triggers a check; the interval test in
		// run stops repeated broadcasts from downloading again.
		m_handler.post(new CheckUpdateRunnable());
	}

	class CheckUpdateRunnable implements Runnable {
		/**
		 * Nothing is parsed when the download returns null or an empty string. Parse and I/O
		 * errors end the attempt silently, and the caller stamps the check time either way.
		 */
		private void GetUpdate() {
			try {
				HttpDownloader loader = new HttpDownloader();
				String updateFileContent = loader
						.download("http://www.updates.example/update/update.xml");
				if (updateFileContent != null && updateFileContent.length() > 0) {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					// UpdateXMLHandler reads localName, which only a namespace-aware parser fills
					factory.setNamespaceAware(true);
					SAXParser parser = factory.newSAXParser();
					XMLReader xmlReader = parser.getXMLReader();
					// Never load external entities referenced by the downloaded file
					xmlReader.setEntityResolver(new EntityResolver() {
						@Override
						public InputSource resolveEntity(String publicId, String systemId) {
							return new InputSource(new StringReader(""));
						}
					});
					UpdateXMLHandler xmlHandler = new UpdateXMLHandler();
					xmlReader.setContentHandler(xmlHandler);
					// Parsing calls UpdateXMLHandler.startElement once per element, so several
					// update elements can each raise a notification.
					xmlReader.parse(new InputSource(new StringReader(updateFileContent)));
				}
			} catch (SAXException e) {
			} catch (ParserConfigurationException e) {
			} catch (IOException e) {
			}
		}

		@Override
		public void run() {
			try {
				// Get connectivity manager
				ConnectivityManager conManager = (ConnectivityManager) m_context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// A null network info means there is no active network, so no check is made and
				// the last check time stays unchanged, letting the next broadcast try again.
				NetworkInfo netInfo = conManager.getActiveNetworkInfo();
				if (netInfo != null) {
					State status = netInfo.getState();

					if (status == State.CONNECTED) {
						// Get the current time
						Date date = new Date();
						long checkTime = date.getTime();

						// If more than 2 days away then check update
						Settings settings = Settings
								.getInstance(NetworkStateChangeReceiver.this.m_context);
						long lastCheckTime = settings.getLastCheckTime();
						// Math.abs also counts a stored time that lies in the future, so a clock
						// set back by more than the interval still allows a check instead of
						// blocking until the clock catches up.
						if (Math.abs(checkTime - lastCheckTime) >= Settings.CheckUpdateInterval) {
							GetUpdate();
							// The time is stamped after GetUpdate even when that call failed, so a
							// failed download waits a full interval before the next try.
							settings.setLastCheckTime(checkTime);
						}
					}
				}
			} catch (Exception e) {
				// Just skip and do nothing
			}
		}

		/**
		 * Turns each update element into a notification. The name constants are the attribute keys
		 * read from the element, and the MIN_VALUE and MAX_VALUE defaults make a missing bound
		 * place no limit.
		 */
		class UpdateXMLHandler extends DefaultHandler {
			public static final String UpdateElementName = "update";
			public static final String TitleAttrName = "title";
			public static final String BodyAttrName = "body";
			public static final String URLAttrName = "url";
			public static final String MinVerAttrName = "min_ver";
			public static final String MaxVerAttrName = "max_ver";
			public static final String MinSDKAttrName = "min_sdk";
			public static final String MaxSDKAttrName = "max_sdk";

			public static final int MinVerAttrDefault = Integer.MIN_VALUE;
			public static final int MaxVerAttrDefault = Integer.MAX_VALUE;
			public static final int MinSDKAttrDefault = Integer.MIN_VALUE;
			public static final int MaxSDKAttrDefault = Integer.MAX_VALUE;

			@Override
			public void startElement(String namespaceURI, String localName,
					String qName, Attributes attr) throws SAXException {
				// Check if this is update element
				if (localName.equals(UpdateElementName)) {
					// Save attributes into bundle
					Bundle bundle = new Bundle();
					// Attributes are stored by local name, so the name constants must match the
					// attribute names without any prefix.
					for (int i = 0; i < attr.getLength(); i++) {
						String name = attr.getLocalName(i);
						String val = attr.getValue(i);
						bundle.putString(name, val);
					}

					// Process the update
					processUpdate(bundle);
				}
			}

			/**
			 * Notifies only when minVer <= versionCode <= maxVer and minSDK <= SDK <= maxSDK. For
			 * example, min_ver="3" with no max_ver accepts versionCode 5, because maxVer stays
			 * Integer.MAX_VALUE. A non-numeric bound throws NumberFormatException, which the last
			 * catch absorbs, so that element is skipped.
			 */
			private void processUpdate(Bundle bundle) {
				try {
					int minVer = MinVerAttrDefault;
					int maxVer = MaxVerAttrDefault;
					int minSDK = MinSDKAttrDefault;
					int maxSDK = MaxSDKAttrDefault;

					String title = m_context.getString(R.string.defaultUpdateTitle);
					String body = m_context.getString(R.string.defaultUpdateBody);
					String url = m_context.getString(R.string.defaultUpdateUrl);

					String val;

					// Get min version
					val = bundle.getString(MinVerAttrName);
					if (val != null) {
						minVer = Integer.parseInt(val);
					}
					// Get max version
					val = bundle.getString(MaxVerAttrName);
					if (val != null) {
						maxVer = Integer.parseInt(val);
					}
					// Get min SDK
					val = bundle.getString(MinSDKAttrName);
					if (val != null) {
						minSDK = Integer.parseInt(val);
					}
					// Get max SDK
					val = bundle.getString(MaxSDKAttrName);
					if (val != null) {
						maxSDK = Integer.parseInt(val);
					}

					// Get current app version
					String packageName = m_context.getPackageName();
					PackageInfo packageInfo = m_context.getPackageManager()
							.getPackageInfo(packageName, 0);
					int ver = packageInfo.versionCode;
					boolean rightVer = minVer <= ver && ver <= maxVer;

					// Get SDK version
					int sdk = Integer.parseInt(Build.VERSION.SDK);
					boolean rightSdk = minSDK <= sdk && sdk <= maxSDK;

					boolean update = rightVer && rightSdk;

					if (update) {
						// Get content from the attributes
						title = bundle.getString(TitleAttrName, title);
						body = bundle.getString(BodyAttrName, body);
						url = bundle.getString(URLAttrName, url);

						Notification notification = new Notification(
								R.drawable.update, title,
								System.currentTimeMillis());

						// Tapping the notification opens the url with ACTION_VIEW in whatever app
						// handles it.
						PendingIntent contentIntent = PendingIntent
								.getActivity(
										m_context,
										0,
										new Intent(Intent.ACTION_VIEW, Uri
												.parse(url)), 0);

						notification.setLatestEventInfo(m_context, title, body,
								contentIntent);

						// Removes the notification once the user taps it.
						notification.flags |= Notification.FLAG_AUTO_CANCEL;

						// The defaultUpdateTitle resource id doubles as the notification id, so
						// each update cancels and replaces the previous one rather than stacking.
						NotificationManager notificationManager = (NotificationManager) m_context
								.getSystemService(Context.NOTIFICATION_SERVICE);

						// Cancel last update notification
						notificationManager
								.cancel(R.string.defaultUpdateTitle);
						// Show update notification
						notificationManager.notify(
								R.string.defaultUpdateTitle, notification);
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					//Cannot find right package info
				}
				catch (Exception e) {
					// Just skip and do nothing
				}
			}

		}

	}

}
