/*
 * Static helpers that read connectivity and device details from system services. Each method
 * swallows exceptions and returns a fallback instead of failing: false, an empty string, or a
 * DeviceInfoContract whose unread fields stay unset. getDeviceInfo reuses getNetWorkType for the
 * network field and fills the telephony and Wi-Fi fields one by one.
 */
package com.galnovex.u8.ece.utu.base.utlis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.galnovex.u8.ece.utu.common.Contracts.DeviceManager.DeviceInfoContract;

/**
 * 网络状态及设备信息
 */
public class UUNetworkManager {

	/**
	 * 当前活动网络是否已连接
	 */
	public static boolean checkNetWork(Context context) {
		boolean b = false;
		try {
			ConnectivityManager con = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (con != null) {
				NetworkInfo active = con.getActiveNetworkInfo();
				// Requires the active network itself to be connected; other connected interfaces
				// do not count here.
				if (active != null && active.isConnected()
						&& active.getState() == NetworkInfo.State.CONNECTED) {
					b = true;
				}
			}
		} catch (Exception e) {

		}
		return b;
	}

	/**
	 * 是否有可用的网络
	 */
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager con = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (con != null) {
				NetworkInfo[] infos = con.getAllNetworkInfo();
				if (infos != null) {
					for (NetworkInfo info : infos) {
						// Unlike checkNetWork, any interface that is available or connected
						// counts, even one that is not active.
						if (info != null && (info.isAvailable() || info.isConnected())) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * 网络类型：WIFI、2G、3G、4G，无网络时为空
	 */
	public static String getNetWorkType(Context context) {
		String type = "";
		try {
			ConnectivityManager con = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo active = con == null ? null : con.getActiveNetworkInfo();
			if (active != null && active.isConnected()) {
				// Wi-Fi and mobile get fixed labels. Any other connected type, such as Ethernet,
				// reports the system's type name.
				if (active.getType() == ConnectivityManager.TYPE_WIFI) {
					type = "WIFI";
				} else if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
					type = getMobileType(active.getSubtype(), active.getSubtypeName());
				} else {
					type = active.getTypeName();
				}
			}
		} catch (Exception e) {

		}
		return type;
	}

	/**
	 * Groups a mobile subtype into a generation; for example, HSPA gives 3G and LTE gives 4G.
	 * Unlisted subtypes return the system's subtype name, or an empty string when that name is
	 * null.
	 */
	private static String getMobileType(int subType, String subTypeName) {
		switch (subType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		default:
			return subTypeName == null ? "" : subTypeName;
		}
	}

	/**
	 * 设备信息，不会返回null
	 */
	public static DeviceInfoContract getDeviceInfo(Context context) {
		DeviceInfoContract info = new DeviceInfoContract();
		info.Manufacturer = Build.MANUFACTURER;
		info.Device = Build.MODEL;
		info.SDK = Build.VERSION.SDK_INT;
		info.OSVersion = Build.VERSION.RELEASE;
		info.OSType = "Android";
		info.Display = Build.DISPLAY;
		info.NetType = getNetWorkType(context);

		TelephonyManager tm = null;
		try {
			tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		} catch (Exception e) {
		}
		// Each telephony read has its own try block, so a refused read (for example, through a
		// missing permission) leaves only its own field unset.
		if (tm != null) {
			try {
				info.PhoneType = getPhoneType(tm.getPhoneType());
			} catch (Exception e) {
			}
			try {
				info.IMSICode = tm.getSubscriberId();
			} catch (Exception e) {
			}
			try {
				info.IMEICode = tm.getDeviceId();
			} catch (Exception e) {
			}
		}

		try {
			// The Wi-Fi service is taken from the application context. A null service or null
			// connection info leaves MacAddress unset.
			WifiManager wifi = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifi == null ? null : wifi.getConnectionInfo();
			if (wifiInfo != null) {
				info.MacAddress = wifiInfo.getMacAddress();
			}
		} catch (Exception e) {
		}
		return info;
	}

	/**
	 * Phone types not listed here, including none, map to NONE.
	 */
	private static String getPhoneType(int phoneType) {
		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_GSM:
			return "GSM";
		case TelephonyManager.PHONE_TYPE_CDMA:
			return "CDMA";
		case TelephonyManager.PHONE_TYPE_SIP:
			return "SIP";
		default:
			return "NONE";
		}
	}
}
