/*
 * Shows the message entries for one app, named by the "chatID" extra, and launches that app with
 * login details when an entry is tapped. Entries load on a background thread from MaMessageData
 * and are posted back into msgList, which the adapter displays. A tap goes through the Handler to
 * itemClicked. itemClicked clears unread counts and then needs an MA server address and a mapped
 * user ID, either of which may have to be requested. getMessage records each reply, and
 * handleMessage starts the app once both are checked. startApp sends a "singlesign" broadcast with
 * an XML login payload to the app's package, then sends a usage log.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.RecentMsgListViewAdapter;
import com.galnovex.u8.ece.utu.base.MessageProcess.MaMessage.MaAppList;
import com.galnovex.u8.ece.utu.base.UserConfig;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.MaMessageData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.ChatManager.RecentMsgEntity;
import com.galnovex.u8.ece.utu.common.Contracts.UTUMessageCenter.MaMessageContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUMessageCenter.MaMessageUpdateContractArgus;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.MobileLogContract;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.UserIDInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class MaMessageActivity extends BaseActivity implements Callback {

	/**
	 * Message codes for handleMessage. ITEM_CLICK carries the list position in arg1. The last two
	 * codes are sent after the async lookup replies arrive.
	 */
	private static final int REFRESH_DATA = 0;
	private static final int ITEM_CLICK = 1;
	private static final int GET_U8_MAPPING_ID = 2;
	private static final int GET_MA_SERVER = 3;

	private List<RecentMsgEntity> msgList;
	private RecentMsgListViewAdapter adapter;
	private Handler handler;
	private UTUApplication myApp;
	private UserConfig userConfig;
	private ListView lvMaMessage;
	private TextView tvTitle;
	private String AppID;
	private ProgressDialog pdDialog;

	/**
	 * Keys returned by the async lookups. Each stays set while its request is pending, so
	 * onBackPressed can cancel it, and getMessage clears it when the reply arrives.
	 */
	private String requestMappingIDKey;
	private String requestMaServerKey;

	/**
	 * Entry from the last tap, kept so handleMessage can start the app once the lookups finish.
	 * Cleared on back.
	 */
	private RecentMsgEntity currentEntity;
	private String mappingID;
	private String maServer;
	/**
	 * Both flags must be true before startApp runs. itemClicked resets them on each tap.
	 */
	private boolean mappingIDChecked;
	private boolean maServerChecked;

	private MaMessageData maData;
	private ChatData chatData;

	/**
	 * Request code matched in onActivityResult for the download dialog.
	 */
	private final static int REQUEST_CODE_DOWNLOADAPP = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mamessage_activity);
		// The app id is the key into every MaAppList map used below.
		AppID = getIntent().getStringExtra("chatID");
		// Nothing can be looked up without an app id, so the activity finishes before the handler
		// or views exist.
		if (AppID == null || AppID.length() == 0) {
			toast(R.string.FailedToOpenActivityDueToDataError, true,
					Toast.LENGTH_SHORT);
			finish();
			return;
		}
		handler = new Handler(this);
		myApp = (UTUApplication) getApplication();
		maData = new MaMessageData(getApplicationContext());
		chatData = new ChatData(getApplicationContext());
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every return to the foreground so unread counts match changes made elsewhere.
		initData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		AppID = intent.getStringExtra("chatID");
	}

	void initView() {
		tvTitle = (TextView) findViewById(R.id.mamessage_title_view)
				.findViewById(R.id.tv_activity_title);
		// The AppNameMap value is cast to int and used as a string resource id.
		tvTitle.setText((int) MaAppList.AppNameMap.get(AppID));
		tvTitle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onBackPressed();

			}
		});
		// The adapter holds this same list instance, so initData refills it in place and never
		// replaces it.
		msgList = new ArrayList<RecentMsgEntity>();
		adapter = new RecentMsgListViewAdapter(getApplicationContext(), msgList);
		lvMaMessage = (ListView) findViewById(R.id.lv_mamessage);
		lvMaMessage.setAdapter(adapter);
		lvMaMessage.setOnItemClickListener(getOnItemClickListener());
	}

	OnItemClickListener getOnItemClickListener() {
		OnItemClickListener onItemClickListener = new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long arg3) {
				if (position >= 0 && position < msgList.size()) {
					RecentMsgEntity entity = msgList.get(position);
					if (entity != null) {
						currentEntity = entity;
						// The click is routed through the handler. handleMessage checks the
						// position again because initData may refill the list before the message
						// is handled.
						Message msg = new Message();
						msg.what = ITEM_CLICK;
						msg.arg1 = position;
						handler.sendMessage(msg);
					}
				}
			}
		};
		return onItemClickListener;
	}

	void initData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The database read runs off the main thread. The refill is posted to the handler,
				// which was created in onCreate, so msgList only changes on the main thread.
				final List<RecentMsgEntity> data = maData.getMaMessageContractsListByAppId(AppID);
				handler.post(new Runnable() {
					@Override
					public void run() {
						msgList.clear();
						msgList.addAll(data);
						refreshView();
					}
				});
			}
		}).start();
	}

	void refreshView() {
		adapter.notifyDataSetChanged();
	}

	void itemClicked(RecentMsgEntity entity) {
		PackageManager pm = getPackageManager();
		Intent intent = pm
				.getLaunchIntentForPackage(MaAppList.AppPackageInfoMap
						.get(AppID));

		// A null launch intent means the app's package is not installed, so the user is offered a
		// download instead.
		if (intent == null) {
			showDownLoadDialog(String.format(getString(R.string.AppNotFound),
					getString((int) MaAppList.AppNameMap.get(AppID))));
		} else {
			if (entity != null) {
				// With 3 unread, the server is told, the per-account and per-app counts both drop
				// by 3, and the entry is zeroed so a later tap does not subtract again.
				if (entity.unreadMsgCount > 0) {
					MaMessageUpdateContractArgus argus = new MaMessageUpdateContractArgus();
					argus.Account = entity.chatId;
					argus.AppId = AppID;
					argus.UserId = myApp.getClient().getCurrentUserID();
					myApp.getClient().getUserManager().updateReadState(argus);
					maData.addUnreadCount(AppID, entity.chatId,
							-entity.unreadMsgCount);
					chatData.addUnReadCount(AppID, -entity.unreadMsgCount);
					entity.unreadMsgCount = 0;
					adapter.notifyDataSetChanged();
				}
				// Each lookup below is either met from the cached value, which sets its flag, or
				// requested from the server.
				maServerChecked = false;
				mappingIDChecked = false;

				// If no server is cached, a request is sent and the progress dialog shown.
				// getMessage's MaServer case later sets the flag.
				maServer = myApp.getClient().getUserManager().getMaServer();
				if (maServer != null && maServer.length() > 0) {
					maServerChecked = true;
				} else {
					requestMaServerKey = myApp.getClient().getUserManager()
							.getMaServerFromServer();
					processDialog();
				}

				userConfig = myApp.getUserConfig();
				UserIDInfo userIdInfo = UserIDInfo.parse(myApp.getClient()
						.getCurrentUserID());
				// Users whose system code is "u8" use their own configured userId. Other users
				// need a mapped id.
				if (userIdInfo.getSystemCode().equalsIgnoreCase("u8")) {
					mappingID = userConfig.userId;
					mappingIDChecked = true;
				} else {
					mappingID = myApp.getClient().getUserManager()
							.getU8UserIDByMappingID();
					if (mappingID != null && mappingID.length() > 0) {
						mappingIDChecked = true;
					} else {
						requestMappingIDKey = myApp
								.getClient()
								.getUserManager()
								.getUserIDByMappingID(
										myApp.getClient().getCurrentUserID());
						if (maServerChecked && mappingIDChecked) {
							processDialog();
						}

					}
				}
				// This runs only when both values were available without waiting. Otherwise
				// handleMessage starts the app after the replies arrive.
				if (mappingIDChecked && maServerChecked) {
					startApp(entity.chatId);
				}

			}
		}
	}

	private void showDownLoadDialog(String message) {
		Intent downloadDialog = new Intent(this, UTUDialog.class);
		UTUDialogArgus argus = new UTUDialogArgus();
		argus.title = getString(R.string.app_name);
		argus.msg = message;
		argus.showBtnPic = false;
		argus.leftBtnText = getString(R.string.updateRightNow);
		argus.rightBtnText = getString(R.string.updateNextTime);
		downloadDialog.putExtra("UTUDialog_Argus", argus);
		// onActivityResult opens the download URL only when this dialog returns RESULT_OK.
		startActivityForResult(downloadDialog, REQUEST_CODE_DOWNLOADAPP);
	}

	private void startApp(String accountString) {
		Intent intent = new Intent("singlesign");
		// The broadcast is limited to the app's package. FLAG_INCLUDE_STOPPED_PACKAGES lets it
		// reach that app even while it is stopped.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.setPackage(MaAppList.AppPackageInfoMap.get(AppID));
		MaMessageContract accountInfo = maData.getMaMessageContract(AppID,
				accountString);
		// Without a stored contract for this account, the broadcast goes out with no logininfo
		// extra.
		if (accountInfo != null) {
			// Account "001@srv" with AccountName "Sales" gives "[srv]001Sales". Account "001" with
			// no "@" gives "[001]Sales".
			String[] accountInfoArray = accountString.split("@");
			String accountDisplayName = accountInfo.AccountName;
			if (accountInfoArray.length > 1) {
				accountDisplayName = String.format("[%1$s]%2$s%3$s",
						accountInfoArray[1], accountInfoArray[0],
						accountInfo.AccountName);
			} else {
				accountDisplayName = String.format("[%1$s]%2$s",
						accountInfoArray[0], accountInfo.AccountName);
			}

			// A non-empty mapped id is reduced to its user code. An empty or null one is passed on
			// unchanged.
			String user = mappingID;
			if (mappingID != null && mappingID.length() > 0) {
				UserIDInfo userInfo = UserIDInfo.parse(mappingID);
				user = userInfo.getUserCode();
			}

			String cmdID = accountInfo.MsgTaskId;
			int type = accountInfo.MsgType;
			// Each string value is XML-escaped before insertion. The message type is inserted as a
			// number.
			String loginInfo = String
					.format("<?xml version=\"1.0\" encoding=\"utf-8\"?><login><server>%1$s</server><user>%2$s</user><password>%3$s</password><account>%4$s</account><accountname>%5$s</accountname><type>%6$s</type><taskid>%7$s</taskid></login>",
							Utils.xmlEscape(maServer), Utils.xmlEscape(user),
							Utils.xmlEscape(userConfig.password),
							Utils.xmlEscape(accountString),
							Utils.xmlEscape(accountDisplayName), type,
							Utils.xmlEscape(cmdID));
			intent.putExtra("logininfo", loginInfo);
		}
		// A failed send is shown as a toast, and the usage log below is sent either way.
		try {
			sendBroadcast(intent);
		} catch (Exception e) {
			Log.e("startLoginApp", e.getMessage());
			toast(String
					.format(getString(R.string.FailedToSartApp),
							getString((int) MaAppList.AppNameMap.get(AppID))),
					true, Toast.LENGTH_SHORT);
		}
		sendMobileLog();
	}

	private void sendMobileLog() {
		MobileLogContract argus = new MobileLogContract();
		argus.MacAddress = myApp.getMacAddress();
		argus.UserId = myApp.getClient().getCurrentUserID();
		argus.ActionType = "intentToOtherApp";
		// Memo is the value AppIDMap gives for this app's package name.
		argus.Memo = MaAppList.AppIDMap.get(MaAppList.AppPackageInfoMap
				.get(AppID));
		myApp.getClient().getUserManager().sendLogInfo(argus);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_DOWNLOADAPP:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.setData(Uri.parse(MaAppList.AppIDDownLoadURLMap
						.get(AppID)));
				startActivity(intent);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Pending lookups are cancelled and currentEntity is cleared, so a late reply cannot start
		// the app after the user leaves.
		if (requestMappingIDKey != null) {
			myApp.getClient().cancelAsyncCache(requestMappingIDKey);
			requestMappingIDKey = null;
		}
		if (requestMaServerKey != null) {
			myApp.getClient().cancelAsyncCache(requestMaServerKey);
			requestMaServerKey = null;
		}
		pdDialogDismiss();
		currentEntity = null;
		super.onBackPressed();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case REFRESH_DATA:
			refreshView();
			break;
		case ITEM_CLICK:
			// If the list shrank before this message was handled, the user sees an error and the
			// view is redrawn.
			if (msg.arg1 >= 0 && msg.arg1 < msgList.size()) {
				RecentMsgEntity entity = msgList.get(msg.arg1);
				itemClicked(entity);
			} else {
				toast(R.string.FailedToGetData, true, Toast.LENGTH_SHORT);
				handler.sendEmptyMessage(REFRESH_DATA);
			}
			break;
		// Both replies share this case. Work proceeds only once both flags are set, so whichever
		// reply arrives second dismisses the dialog, shows any missing-value toast and calls
		// startApp.
		case GET_U8_MAPPING_ID:
		case GET_MA_SERVER:
			if (maServerChecked && mappingIDChecked) {
				pdDialogDismiss();
				if (maServer == null || maServer.length() == 0) {
					toast(R.string.maServerNotFound, true, Toast.LENGTH_SHORT);
				} else {
					if (mappingID == null || mappingID.length() == 0) {
						toast(R.string.yourIdIsNotU8ID, true,
								Toast.LENGTH_SHORT);
					}
				}
				if (currentEntity != null) {
					startApp(currentEntity.chatId);
				}
			}
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
	



	@Override
	public void getMessage(TranObject<?> msg) {
		if (msg != null) {
			switch (msg.getType()) {
			// A new app message reloads the list from the database.
			case MaMessage:
				initData();
				break;
			// The reply is read back from UserManager's cached value rather than from msg.
			case UserMappingU8ID:
				requestMappingIDKey = null;
				mappingID = myApp.getClient().getUserManager()
						.getU8UserIDByMappingID();
				mappingIDChecked = true;
				handler.sendEmptyMessage(GET_U8_MAPPING_ID);
				break;
			case MaServer:
				requestMaServerKey = null;
				maServer = myApp.getClient().getUserManager().getMaServer();
				maServerChecked = true;
				handler.sendEmptyMessage(GET_MA_SERVER);
				break;
			}
		}

	}

	private void processDialog() {
		// The dialog is created once and reused. Back cancels it, but a touch outside it does not.
		if (pdDialog == null) {
			pdDialog = new ProgressDialog(this, R.style.progressdialog);
			pdDialog.setCanceledOnTouchOutside(false);
			pdDialog.setCancelable(true);
		}
		pdDialog.setMessage(getString(R.string.waiting));
		pdDialog.show();
	}

	private void pdDialogDismiss() {
		// Does nothing if the dialog was never created.
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
	}

}
