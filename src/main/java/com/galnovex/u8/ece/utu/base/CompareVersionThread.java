/*
 * Checks a remote XML version file on a background thread. When the file names a version, the
 * version code, version string, update URL, update text and request time are stored in the login
 * preferences, and a local broadcast announces the update. Unless the thread is started with
 * isStartNow, the request is skipped while the last stored request is under seven days old. Every
 * failure is logged and swallowed, and the connection is released in the finally block.
 */
package com.galnovex.u8.ece.utu.base;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.galnovex.u8.ece.utu.base.db.SharedPreferencesLogin;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CompareVersionThread implements Runnable {
	Context context;

	UTUAppBase app;
	/**
	 * When true, the weekly limit is bypassed and the server is always queried.
	 */
	boolean isStartNow;

	public CompareVersionThread(Context pContext, boolean pStartNow) {
		context = pContext;
		app = ((UTUAppBase) context.getApplicationContext());
		isStartNow = pStartNow;
	}

	@Override
	public void run() {
		// 版本服务器地址
		String urlstr = "http://updates.example/resource/apps/uu/android10/UUVersion.xml";
		String version = null;
		String updateurl = null;
		String updateinfo = null;
		int versionCode = 0;
		XmlPullParser parser;
		ByteArrayOutputStream baos;
		String xmlStr;
		HttpURLConnection connection = null;
		try {
			SharedPreferencesLogin sp = new SharedPreferencesLogin(context,
					"Login_Default");
			if (!this.isStartNow) {
				long lastRequestDate = sp.getVersionRequestDate();
				// A stored date of 0 means there was no earlier request, so the check goes ahead.
				// Otherwise, any span that TimeHelper.getDay counts as fewer than 7 days ends the
				// run without contacting the server.
				if (lastRequestDate != 0) {
					Date d1 = new Date();
					long span = d1.getTime() - lastRequestDate;
					int days = TimeHelper.getDay(span);
					if (days < 7) {
						return;
					}
				}
			}

			URL url = new URL(urlstr);
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(5 * 1000);
			// Any status other than 200 is thrown here; the outer catch only logs it, so nothing
			// is stored.
			if (connection.getResponseCode() != 200) {
				throw new RuntimeException("\u8bf7\u6c42url\u5931\u8d25");
			}
			InputStream inputStream = connection.getInputStream();

			baos = new ByteArrayOutputStream();
			// The whole body is buffered before decoding, so the UTF-8 conversion never splits a
			// multi-byte character across reads.
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = inputStream.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			xmlStr = baos.toString("UTF-8");
			baos.close();
			if (!Utils.isNullOrEmpty(xmlStr)) {
				parser = Xml.newPullParser();
				try {
					parser.setInput(new StringReader(xmlStr));
					int eventCode = parser.getEventType();
					// Only start tags are acted on, and a matched element's text is read with
					// nextText. UUVersionCode is matched ignoring case, the other names
					// case-sensitively. A non-numeric code makes Integer.valueOf throw
					// NumberFormatException, which only the outer catch handles, so nothing is
					// saved.
					while (eventCode != XmlPullParser.END_DOCUMENT) {
						switch (eventCode) {
						case XmlPullParser.START_TAG: {
							if ("UUVersionCode".equalsIgnoreCase(parser
									.getName())) {
								String str = parser.nextText();
								versionCode = Integer.valueOf(str);
							} else if ("UUVersion".equals(parser.getName())) {
								version = parser.nextText();
							} else if ("UpdateURL".equals(parser.getName())) {
								updateurl = parser.nextText();
							} else if ("UpdateInfo".equals(parser.getName())) {
								updateinfo = parser.nextText();
							}
							break;
						}
						}
						eventCode = parser.next();
					}

					// Results are saved only when a version string was found; the code stays 0 if
					// its element was absent.
					if (!Utils.isNullOrEmpty(version)) {
						sp.setUpdateVersionCode(versionCode);
						Date dt = new Date();
						sp.setVersionRequestDate(dt.getTime());
						sp.setUpdateVersion(version);
						sp.setUpdateURL(updateurl);
						sp.setUpdateInfo(updateinfo);
						Date d2 = new Date();
						sp.setVersionRequestDate(d2.getTime());
						Intent broadCast = new Intent();
						broadCast
								.setAction("com.galnovex.u8.ece.utu.update");
						LocalBroadcastManager.getInstance(app)
								.sendBroadcast(broadCast);
					}
				} catch (XmlPullParserException e) {
					Log.e("update", e.getMessage());
				} catch (IOException e1) {
					Log.e("update", e1.getMessage());
				}
			}
		} catch (Exception ex) {

			Log.e("update", ex.getMessage());
		}
		finally {
			try {
				if (null != connection) {
					connection.disconnect();
				}
			} catch (Exception ex) {
				Log.e("update_disconnect", ex.getMessage());
			}
		}
	}

}
