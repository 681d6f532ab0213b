/*
 * Hosts the message, contacts, appstore and settings tabs, each backed by its own activity, and
 * swaps a per-tab title bar above them. The parallel TAB_ arrays are indexed by tab position, so
 * addTab, showTitle and setCurrentTab all read the same index. onCreate and onNewIntent pick the
 * tab from a "currentTabId" extra and then pass the intent to dealIntent. dealIntent turns
 * kicked-out, pushed-out and disabled-login intents into a blocking dialog. That dialog leads
 * either to the login screen, after closing the client on the application object, or to app exit.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.DisconnectTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.DisconnectedBroadcastParam;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.Serializable;

@SuppressWarnings("deprecation")
public class MainActivity extends TabActivity implements TabHost.OnTabChangeListener {

	/**
	 * Intent actions that dealIntent reacts to; each also prefixes the extra key read from that
	 * intent (".Key" and ".msg").
	 */
	private static final String ACTION_CONNECTION_INTERRUPTED = "com.galnovex.u8.ece.utu.base.ClientEngineBase.ConnectionInterruptedListener";
	private static final String ACTION_LOGIN_INFO_DISABLED = "com.galnovex.u8.ece.utu.login_info_disabled";

	/**
	 * The five TAB_ arrays are parallel: entry i of each describes tab i, so they must keep the
	 * same length and order. onTabChanged also maps a tag back to its index through TAB_TAGS.
	 */
	private static final String[] TAB_TAGS = { "msg", "contacts", "appstore", "settings" };
	private static final int[] TAB_TITLES = { R.string.message, R.string.contacts,
			R.string.appstore, R.string.settings };
	private static final int[] TAB_ICONS = { R.drawable.tab_msg, R.drawable.tab_contacts,
			R.drawable.tab_appstore, R.drawable.tab_settings };
	private static final int[] TAB_TITLE_LAYOUTS = { R.layout.main_msg_title,
			R.layout.main_contacts_title, R.layout.main_appstore_title,
			R.layout.main_settings_title };
	private static final Class<?>[] TAB_ACTIVITIES = { MainMsgTabActivity.class,
			MainContactsTabActivity.class, MainAppstoreTabActivity.class,
			MainSettingsTabActivity.class };

	private UTUApplication myApp;
	private TabHost tabHost;
	private LinearLayout llTitle;
	/**
	 * Unread badge of the first (message) tab, captured in addTab and written by
	 * getUnreadMsgCount.
	 */
	private TextView tvMsgCount;
	/**
	 * Index of the title layout now in llTitle; -1 means none yet, so the first showTitle call
	 * always builds one.
	 */
	private int titleIndex = -1;
	/**
	 * Last disconnect dialog, kept so a newer one or onDestroy can dismiss it.
	 */
	private AlertDialog outDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		myApp = (UTUApplication) getApplication();
		myApp.setIsMainActivityDestroyed(false);
		myApp.setIsRunning(true);

		llTitle = (LinearLayout) findViewById(R.id.ll_main_title);
		tabHost = getTabHost();
		for (int i = 0; i < TAB_TAGS.length; i++) {
			addTab(i);
		}
		// Registered after all tabs are added, so adding tabs does not call showTitle;
		// setCurrentTab shows the first title explicitly.
		tabHost.setOnTabChangedListener(this);
		setCurrentTab(getIntent());
		dealIntent(getIntent());
	}

	private void addTab(int index) {
		View indicator = LayoutInflater.from(this).inflate(
				R.layout.main_tab_indicator, tabHost.getTabWidget(), false);
		((ImageView) indicator.findViewById(R.id.imgv_tab_icon))
				.setImageResource(TAB_ICONS[index]);
		((TextView) indicator.findViewById(R.id.tv_tab_title))
				.setText(TAB_TITLES[index]);
		TextView tvCount = (TextView) indicator
				.findViewById(R.id.tv_tab_bar_msgcount);
		// Badges start hidden; only tab 0's badge is kept for later updates.
		tvCount.setVisibility(View.GONE);
		if (index == 0)
			tvMsgCount = tvCount;

		Intent intent = new Intent(this, TAB_ACTIVITIES[index]);
		tabHost.addTab(tabHost.newTabSpec(TAB_TAGS[index])
				.setIndicator(indicator).setContent(intent));
	}

	private void setCurrentTab(Intent intent) {
		// Without the extra the current tab is kept; a value outside 0..3, e.g. 7 or -1, falls
		// back to tab 0.
		int tabId = intent.getIntExtra("currentTabId", tabHost.getCurrentTab());
		if (tabId < 0 || tabId >= TAB_TAGS.length)
			tabId = 0;
		// TabHost reports no change when the tab is already current, so showTitle is called
		// directly rather than left to onTabChanged.
		tabHost.setCurrentTab(tabId);
		showTitle(tabId);
	}

	@Override
	public void onTabChanged(String tabId) {
		// An unknown tag matches no index and leaves the title unchanged.
		for (int i = 0; i < TAB_TAGS.length; i++) {
			if (TAB_TAGS[i].equals(tabId)) {
				showTitle(i);
				break;
			}
		}
	}

	private void showTitle(int index) {
		// Skips rebuilding when the same tab's title is already shown.
		if (index == titleIndex)
			return;
		titleIndex = index;
		llTitle.removeAllViews();
		View title = LayoutInflater.from(this).inflate(TAB_TITLE_LAYOUTS[index],
				llTitle, false);
		TextView tvTitle = (TextView) title.findViewById(R.id.tv_tab_title);
		// A title layout may lack this TextView; then its own content is used as is.
		if (tvTitle != null)
			tvTitle.setText(TAB_TITLES[index]);
		llTitle.addView(title);
	}

	/**
	 * Hides the whole title bar; onResume makes it visible again.
	 */
	public void hideTitle() {
		llTitle.setVisibility(View.GONE);
	}

	/**
	 * Reads the total unread count from the chat database and mirrors it on the message tab's
	 * badge: 0 or less hides it, 5 shows "5", 150 shows "99+". The raw count is returned.
	 */
	public int getUnreadMsgCount() {
		ChatData chatData = new ChatData(this);
		int count = chatData.getAllUnreadCount();
		chatData.close();
		if (count > 0) {
			tvMsgCount.setText(count > 99 ? "99+" : String.valueOf(count));
			tvMsgCount.setVisibility(View.VISIBLE);
		} else {
			tvMsgCount.setVisibility(View.GONE);
		}
		return count;
	}

	@Override
	protected void onResume() {
		super.onResume();
		llTitle.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// The tab is only touched when the new intent asks for one.
		if (intent.hasExtra("currentTabId"))
			setCurrentTab(intent);
		dealIntent(intent);
	}

	/**
	 * 被踢出、被挤出、登录信息失效时提示并回到登录页
	 */
	private void dealIntent(Intent intent) {
		String action = intent.getAction();
		if (ACTION_CONNECTION_INTERRUPTED.equals(action)) {
			// The extra may hold the disconnect type directly or wrapped in a
			// DisconnectedBroadcastParam; anything else leaves type null.
			Serializable extra = intent.getSerializableExtra(ACTION_CONNECTION_INTERRUPTED + ".Key");
			DisconnectTypeEnum type = null;
			if (extra instanceof DisconnectTypeEnum)
				type = (DisconnectTypeEnum) extra;
			else if (extra instanceof DisconnectedBroadcastParam)
				type = ((DisconnectedBroadcastParam) extra).DisconnectType;
			// Only kicked-out and pushed-out show a dialog, both with the exit option; other types
			// or null show nothing but still clear the action.
			if (type == DisconnectTypeEnum.KickedOut)
				showOutDialog(getString(R.string.kickedOutNotification), true);
			else if (type == DisconnectTypeEnum.PushedOut)
				showOutDialog(getString(R.string.pushedOutNotification), true);
			// Clearing the action marks the intent handled, so a later dealIntent call on the same
			// Intent object finds no match.
			intent.setAction(null);
		} else if (ACTION_LOGIN_INFO_DISABLED.equals(action)) {
			String msg = intent.getStringExtra(ACTION_LOGIN_INFO_DISABLED + ".msg");
			// Falls back to a built-in message when the sender supplied none or an empty one.
			if (Utils.isNullOrEmpty(msg))
				msg = getString(R.string.DisabledVerify);
			showOutDialog(msg, false);
			intent.setAction(null);
		}
	}

	private void showOutDialog(String msg, boolean canExit) {
		// Keeps at most one dialog on screen; a newer notice replaces the older.
		if (outDialog != null && outDialog.isShowing())
			outDialog.dismiss();
		// Not cancelable, so the user must pick a button; canExit false leaves a single button
		// that leads back to login.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.prompt).setMessage(msg).setCancelable(false)
				.setPositiveButton(canExit ? R.string.relogin : R.string.sure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startLoginActivity();
							}
						});
		if (canExit) {
			builder.setNegativeButton(R.string.exit,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exitApp();
						}
					});
		}
		outDialog = builder.create();
		outDialog.show();
	}

	/**
	 * Marks the app not started and closes the client before opening login, then finishes so back
	 * does not return to the tabs.
	 */
	private void startLoginActivity() {
		myApp.setIsStart(false);
		myApp.closeClient();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void exitApp() {
		myApp.setIsRunning(false);
		finish();
		myApp.exit();
	}

	/**
	 * Forwards title bar button clicks to the current tab's activity; ignored when that activity
	 * is not a BaseActivity.
	 */
	public void titleBtnClick(View view) {
		Activity current = getCurrentActivity();
		if (current instanceof BaseActivity)
			((BaseActivity) current).titleBtnClick(view);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results to the current tab's activity for the message, contacts and settings
		// tabs; the appstore tab gets the default handling.
		Activity current = getCurrentActivity();
		if (current instanceof MainMsgTabActivity)
			((MainMsgTabActivity) current).onActivityResult(requestCode, resultCode, data);
		else if (current instanceof MainContactsTabActivity)
			((MainContactsTabActivity) current).onActivityResult(requestCode, resultCode, data);
		else if (current instanceof MainSettingsTabActivity)
			((MainSettingsTabActivity) current).onActivityResult(requestCode, resultCode, data);
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Dismissed first, since a dialog still showing when its activity is destroyed leaks its
		// window.
		if (outDialog != null && outDialog.isShowing())
			outDialog.dismiss();
		myApp.setIsMainActivityDestroyed(true);
		super.onDestroy();
	}
}
