/*
 * Lists a fixed catalog of companion apps and, when one is tapped, either opens its download page
 * (if it is not installed) or gathers login details and broadcasts them to the installed app as
 * XML. The login details are a server address, a mapped user ID, and a default account code with
 * its display name. Four "checked" flags are shared by the click handler, the async callbacks and
 * getMessage, and record which pieces are ready. Each completion posts a message to the Handler,
 * and handleMessage sends the launch broadcast once the server, mapping-ID and account-name flags
 * are all true. A progress dialog covers the waits, and a back press cancels any outstanding
 * requests.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.MainAppstoreAdapter;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.MessageProcess.MaMessage.MaAppList;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.UserConfig;
import com.galnovex.u8.ece.utu.base.db.UserConfigData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.U8Helper.U8AccountInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.MobileLogContract;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.UserIDInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainAppstoreTabActivity extends BaseActivity implements Handler.Callback {

	private Handler handler;
	/**
	 * handleMessage routes all four GET_* codes through one shared case, so they only need to
	 * differ from ITEM_BUTTON_CLICK (0).
	 */
	private static final int GET_U8_MAPPING_ID = 1;
	private static final int GET_MA_SERVER = 2;
	private static final int GET_U8_ACCOUNT = 3;
	private static final int GET_U8_ACCOUNT_NAME = 4;
	/**
	 * handleMessage treats what == 0 as an item button press and reads the pressed entry back from
	 * the adapter.
	 */
	public final static int ITEM_BUTTON_CLICK = 0;
	private String maServer;
	private String mappingID;
	private UserConfig userConfig;
	private Intent appIntent;
	/**
	 * These are reset to false at the start of every launch attempt and set true as each piece
	 * resolves, either locally or in a callback. accountChecked is written but never read by the
	 * launch condition.
	 */
	private boolean maServerChecked;
	private boolean mappingIDChecked;
	private boolean accountChecked;
	private boolean accountNameChecked;
	private UTUApplication myApp;
	private ProgressDialog pdDialog;
	/**
	 * Request keys returned by the user manager stay non-null while a request is pending and are
	 * cleared when its reply arrives; onBackPressed cancels any still set.
	 */
	private String requestMappingIDKey;
	private String requestMaServerKey;
	private String requestAccountKey;
	private String requestAccountNameKey;
	private ListView listView;
	private AppItemEntity[] AppList;
	private MainAppstoreAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d("UTU", "MainAppstoreTabActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_appstore);
		// Because it is built in onCreate, the handler runs handleMessage on the main thread even
		// when a network callback posts to it.
		handler = new Handler(this);
		myApp = (UTUApplication) getApplication();
		// getData must run before initView, because the adapter is constructed from AppList.
		getData();
		initView();

	}
	@Override
	protected void onResume() {
		super.onResume();
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	private void initView() {
		listView = (ListView) findViewById(R.id.mainAppstoreProductList);
		adapter = new MainAppstoreAdapter(this, AppList, handler);
		listView.setAdapter(adapter);
	}
	private void getData() {
		List<AppItemEntity> temp=new ArrayList<AppItemEntity>();
		// Entries keep the order of AppStoreList. Each id is looked up for title and intro string
		// resources, a drawable name, a package name and a download URL.
		for(int i=0;i<MaAppList.AppStoreList.length;i++){	
			String appId=MaAppList.AppStoreList[i];
		  temp.add(
				new AppItemEntity
				(getString(MaAppList.AppShortNameMap.get(appId)),
				 getString(MaAppList.AppIntroduceMap.get(appId)),
				 Utils.getDrawableId(getApplicationContext(), MaAppList.AppPhotoMap.get(appId)), 
				 MaAppList.AppPackageInfoMap.get(appId), 
				 MaAppList.AppIDDownLoadURLMap.get(appId)));
		}
		AppList =temp.toArray(new AppItemEntity[temp.size()]);

	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case ITEM_BUTTON_CLICK:
			itemBtnClick(adapter.getClickedItemEntity());
			break;
		case GET_MA_SERVER:
		case GET_U8_MAPPING_ID:
		case GET_U8_ACCOUNT_NAME:
		case GET_U8_ACCOUNT:
			// Any of these replies marks the user config as new, so later presses skip the
			// default-account query in itemBtnClick.
			myApp.setIsUserConfigNew(true);
			if (mappingIDChecked && maServerChecked && accountNameChecked) {
				pdDialogDismiss();
				// Only the first missing piece of login info is reported
				if (maServer == null || maServer.length() == 0) {
					toast(R.string.maServerNotFound, true, Toast.LENGTH_SHORT);
				} else if (mappingID == null || mappingID.length() == 0) {
					toast(R.string.yourIdIsNotU8ID, true, Toast.LENGTH_SHORT);
				} else if (userConfig.u8AccountForPublicShowName == null || userConfig.u8AccountForPublicShowName.length() == 0) {
					toast(R.string.u8AccountNotFound, true, Toast.LENGTH_SHORT);
				}
				// The launch goes ahead even after a missing-value toast, sending the empty fields
				// in the XML.
				startApp(appIntent);
			}
		}
		// Returning false lets the Handler fall through to its own handleMessage.
		return false;
	}

	private void itemBtnClick(AppItemEntity appItemEntity) {
		if(appItemEntity == null){
			// A null entry still produces the failure toast, with an empty app name.
			toast(String.format(getString(R.string.FailedToSartApp), ""), true, Toast.LENGTH_SHORT);
			return;
		}
		// getLaunchIntentForPackage gives null when the package is not installed or has no
		// launcher activity, which sends the user to the download URL instead.
		appIntent = getPackageManager().getLaunchIntentForPackage(appItemEntity.ProductApkInfo);
		if (appIntent == null) 
		{
			if(!Utils.isNullOrEmpty(appItemEntity.DownloadURL)){
				String url = appItemEntity.DownloadURL;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);

			}else{
				toast(appItemEntity.Title+getString(R.string.noURLToDownload), true, Toast.LENGTH_LONG);
			}
			return;
		}
		// Clearing the flags keeps values from an earlier press from satisfying the launch
		// condition early.
		maServerChecked = false;
		mappingIDChecked = false;
		accountChecked = false;
		accountNameChecked = false;
		maServer = myApp.getClient().getUserManager().getMaServer();

		// An empty cached server triggers a server request; its reply comes back through
		// getMessage as MaServer.
		if (maServer == null || maServer.length() <= 0) {
			requestMaServerKey = myApp.getClient().getUserManager().getMaServerFromServer();
			processDialog();
		} else {
			maServerChecked = true;
		}
		userConfig = myApp.getUserConfig();
		UserIDInfo userInfo = UserIDInfo.parse(myApp.getClient().getCurrentUserID());
		// U8 users log in with their own config userId, while other systems need a mapped ID,
		// first from cache and then from the server.
		if (userInfo.getSystemCode().equalsIgnoreCase("u8")) {
			mappingID = userConfig.userId;
			mappingIDChecked = true;
		} else {
			mappingID = myApp.getClient().getUserManager().getU8UserIDByMappingID();
			if (mappingID != null && mappingID.length() > 0) {
				mappingIDChecked = true;
			} else {
				requestMappingIDKey = myApp.getClient().getUserManager()
						.getUserIDByMappingID(myApp.getClient().getCurrentUserID());
				if (maServerChecked && mappingIDChecked) {
					processDialog();
				}
			}
		}
		// The default account is queried only when the config is not marked new and the client is
		// connected. Otherwise both account flags are set at once and the stored account is used.
		if(!myApp.isUserConfigNew() && myApp.getClient().getConnected()){
			if (maServerChecked && mappingIDChecked) {
				processDialog();
			}
			getU8DefaultAccount(); 
		}else{
			accountChecked = true;
			accountNameChecked = true;
		}
		// When everything resolved without network calls, the launch is posted through the same
		// handler path that async replies use.
		if (mappingIDChecked && maServerChecked && accountNameChecked) {
			handler.sendEmptyMessage(GET_U8_ACCOUNT_NAME);
		}
		// The log is sent on every press that gets past the download branch, whether or not the
		// launch later succeeds.
		sendMobileLog(appItemEntity);
	}

/*
 * Reports the launch of another app to the server log
 */
private void sendMobileLog(AppItemEntity appItemEntity) {
	MobileLogContract mobileLog = new MobileLogContract();
	mobileLog.MacAddress = myApp.getMacAddress();
	mobileLog.UserId = myApp.getClient().getCurrentUserID();
	mobileLog.ActionType = "intentToOtherApp";
	// The memo is looked up by the package name, not by the catalog id.
	mobileLog.Memo = MaAppList.AppIDMap.get(appItemEntity.ProductApkInfo);
	myApp.getClient().getUserManager().sendLogInfo(mobileLog);
}
	private void getU8DefaultAccount() {
		if (myApp.getClient() == null || !myApp.getClient().getConnected()) {
			return;
		}
		final UTUTuple1<String> objInput = new UTUTuple1<String>(myApp.getClient().getCurrentUserID());

		// The reply is decoded as a one-string tuple holding the default account code.
		myApp.getClient().asyncQuery(234, objInput, new UTUCallback() {

			@Override
			public void onComplete(byte objBytes[]) {

				UTUTuple1<String> obj = UTUTuple1.getInstance(objBytes, String.class);
				// An empty reply counts as resolved, so the launch proceeds with the stored
				// account values.
				if (obj == null || Utils.isNullOrEmpty(obj.Item1)) {
					accountChecked = true;
					accountNameChecked = true;
					handler.sendEmptyMessage(GET_U8_ACCOUNT_NAME);
				}
				else {
					accountChecked = true;
					String u8DefaultAccount = myApp.getUserConfig().u8AccountForPublicShow;
					// When the code differs (ignoring case), the new code is saved and the name is
					// blanked. The blank name then forces the account-list fetch below.
					if (!obj.Item1.equalsIgnoreCase(u8DefaultAccount)) {
						myApp.getUserConfig().u8AccountForPublicShow = obj.Item1;
						myApp.getUserConfig().u8AccountForPublicShowName = "";
						HashMap<String, Object> hmUserConfig = new HashMap<String, Object>();
						hmUserConfig.put("u8AccountForPublicShow", obj.Item1);
						UserConfigData userdata = new UserConfigData(myApp);
						userdata.save(hmUserConfig);
					}

					// The account-list reply arrives in getU8AllAccountCallBack, which finishes
					// the name check.
					if (myApp.getUserConfig().u8AccountForPublicShowName == null
							|| myApp.getUserConfig().u8AccountForPublicShowName.length() <= 0) {
						requestAccountKey = myApp.getClient().getUserManager().getUTUU8AllAccount(getU8AllAccountCallBack);
					} else {
						accountNameChecked = true;
						handler.sendEmptyMessage(GET_U8_ACCOUNT_NAME);
					}
				}
			}
			@Override
			public void onTimeout() {
				// A timeout or error still sets both account flags, so the launch is never blocked
				// on this query.
				accountChecked = true;
				accountNameChecked = true;
				handler.sendEmptyMessage(GET_U8_ACCOUNT_NAME);
			}

			@Override
			public void onError(CallbackErrorTypeEnum errType, String errMsg) {
				accountChecked = true;
				accountNameChecked = true;
				handler.sendEmptyMessage(GET_U8_ACCOUNT_NAME);
			}
		});
	}

	/**
	 * Picks the account whose code matches the stored default, falling back to the first entry.
	 * For example, with list [A01, B02] and stored "b02" it picks B02 and names it "[B02]" plus
	 * the account name; with stored "C03" it falls back to A01 and overwrites the stored code.
	 */
	private UTUCallback getU8AllAccountCallBack = new UTUCallback() {

		@Override
		public void onComplete(byte objBytes[]) {

			UTUTuple1<List<U8AccountInfoContract>> obj = UTUTuple1.getInstanceForList(objBytes,
					U8AccountInfoContract.class);
			if (obj != null && obj.Item1 != null && obj.Item1.size() > 0) {
				U8AccountInfoContract account = obj.Item1.get(0);
				for (U8AccountInfoContract item : obj.Item1) {
					if (item.Code.equalsIgnoreCase(userConfig.u8AccountForPublicShow))
						account = item;
				}
				userConfig.u8AccountForPublicShow = account.Code;
				userConfig.u8AccountForPublicShowName = String.format("[%1$s]%2$s", account.Code,
						account.Name);
				myApp.setUserConfig(userConfig);

				HashMap<String, Object> hmUserConfig = new HashMap<String, Object>();
				hmUserConfig.put("u8AccountForPublicShow", userConfig.u8AccountForPublicShow);
				hmUserConfig.put("u8AccountForPublicShowName", userConfig.u8AccountForPublicShowName);
				UserConfigData userdata = new UserConfigData(getApplicationContext());
				userdata.save(hmUserConfig);
			}

			// This runs even when the list is empty or undecodable, so the launch always follows.
			accountNameChecked = true;
			requestAccountKey = null;
			handler.sendEmptyMessage(GET_U8_ACCOUNT_NAME);
		}

		@Override
		public void onTimeout() {
			accountChecked = true;
			accountNameChecked = true;
			requestAccountKey = null;
			// GET_U8_ACCOUNT shares the same handleMessage case, so this behaves exactly like
			// GET_U8_ACCOUNT_NAME.
			handler.sendEmptyMessage(GET_U8_ACCOUNT);
		}

		@Override
		public void onError(CallbackErrorTypeEnum errType, String errMsg) {
			accountChecked = true;
			accountNameChecked = true;
			requestAccountKey = null;
			handler.sendEmptyMessage(GET_U8_ACCOUNT);
		}
	};
	private void startApp(Intent appIntent){
			// setPackage limits the "singlesign" broadcast to the target app, and
			// FLAG_INCLUDE_STOPPED_PACKAGES lets it reach that app while it is in the stopped
			// state.
			Intent intent = new Intent("singlesign");
			intent.setPackage(appIntent.getPackage());
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			// The code gets a "#@" prefix, so "001" becomes "#@001". String.format renders a null
			// code or name as "null".
			String u8AccountCode = String.format("#@%1$s", userConfig.u8AccountForPublicShow);
			String u8AccountName = String.format("%1$s", userConfig.u8AccountForPublicShowName);

			String userCode = mappingID;
			// A non-empty mapping ID is reduced to its user code, while a null or empty one is
			// passed through unchanged.
			if (mappingID != null && mappingID.length() > 0) {
				userCode = UserIDInfo.parse(mappingID).getUserCode();
			}

			// Each value is XML-escaped before insertion, and the type and taskid elements are
			// always empty.
			String strLogin = String.format(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?><login><server>%1$s</server><user>%2$s</user>"
							+ "<password>%3$s</password><account>%4$s</account><accountname>%5$s</accountname>"
							+ "<type>%6$s</type><taskid>%7$s</taskid></login>",
					Utils.xmlEscape(maServer), Utils.xmlEscape(userCode),
					Utils.xmlEscape(userConfig.password), Utils.xmlEscape(u8AccountCode),
					Utils.xmlEscape(u8AccountName), "", "");
			intent.putExtra("logininfo", strLogin);
			try{
				sendBroadcast(intent);
			}catch(Exception e){
				Log.e("startLoginApp",e.getMessage());
				toast(String.format(getString(R.string.FailedToSartApp), adapter.getClickedItemEntity().Title), true, Toast.LENGTH_SHORT);
			}
	}
	private void processDialog() {
		// The dialog is created once and reused. Back can cancel it, but a touch outside it
		// cannot.
		if (pdDialog == null) {
			pdDialog = new ProgressDialog(this, R.style.progressdialog);
			pdDialog.setCanceledOnTouchOutside(false);
			pdDialog.setCancelable(true);
		}

		pdDialog.setMessage(getString(R.string.waiting));
		pdDialog.show();
	}
	private void pdDialogDismiss() {
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
	}
	@Override
	public void onBackPressed() {
		// Each pending request is cancelled and its key cleared before leaving the screen.
		if (requestMappingIDKey != null) {
			myApp.getClient().cancelAsyncCache(requestMappingIDKey);
			requestMappingIDKey = null;
		}
		if (requestMaServerKey != null) {
			myApp.getClient().cancelAsyncCache(requestMaServerKey);
			requestMaServerKey = null;
		}
		if (requestAccountKey != null) {
			myApp.getClient().cancelAsyncCache(requestAccountKey);
			requestAccountKey = null;
		}
		pdDialogDismiss();
		super.onBackPressed();
	}
	@Override
	public void getMessage(TranObject<?> msg) {
		// Mapping and server replies are re-read from the user manager rather than from msg, then
		// posted to the handler to recheck the launch condition.
		if (msg != null) {
			switch (msg.getType()) {
			case UserMappingU8ID:
				requestMappingIDKey = null;
				mappingID = myApp.getClient().getUserManager().getU8UserIDByMappingID();
				mappingIDChecked = true;
				handler.sendEmptyMessage(GET_U8_MAPPING_ID);
				break;
			case MaServer:
				requestMaServerKey = null;
				maServer = myApp.getClient().getUserManager().getMaServer();
				maServerChecked = true;
				handler.sendEmptyMessage(GET_MA_SERVER);
				break;
			default:
				break;
			}
		}
	}
	public class AppItemEntity {
		public String Title;
		public String ProductDesc;
		public int ProductImg;
		/**
		 * Holds the package name, which is used both for the launch intent and as the key for the
		 * log memo.
		 */
		public String ProductApkInfo;
		public String DownloadURL;

		public AppItemEntity(String title, String productDesc, int productImg, String productApkInfo,
				String downloaderURL) {
			this.Title = title;
			this.ProductDesc = productDesc;
			this.ProductImg = productImg;
			this.ProductApkInfo = productApkInfo;
			this.DownloadURL = downloaderURL;
		}
	}
}
