/*
 * Checks for and creates a home-screen shortcut to this app. hasShortcut queries the launcher's
 * favorites provider by app title. addShortCut broadcasts an install request whose launch intent
 * opens a given activity.
 */
package com.galnovex.u8.ece.utu;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

public class ShortCutUtils {

	private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

	/**
	 * 桌面上是否已有本应用的快捷方式
	 */
	public static boolean hasShortcut(Activity activity) {
		// API levels below 8 use a different provider authority for the favorites table.
		String authority = Build.VERSION.SDK_INT < 8 ? "com.android.launcher.settings"
				: "com.android.launcher2.settings";
		Uri uri = Uri.parse("content://" + authority + "/favorites?notify=true");
		ContentResolver resolver = activity.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { "title", "iconResource" },
					"title=?", new String[] { activity.getString(R.string.app_name).trim() },
					null);
			// Matches on the trimmed app name; any failure, such as a missing provider, counts as
			// no shortcut.
			return cursor != null && cursor.getCount() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * 在桌面上创建快捷方式，启动 target
	 */
	public static void addShortCut(Activity activity, String name, int iconResId,
			Class<?> target) {
		Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		// Asks the launcher not to add a second shortcut with the same name.
		shortcut.putExtra("duplicate", false);

		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(activity, target);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);

		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(
				activity, iconResId);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		activity.sendBroadcast(shortcut);
	}
}
