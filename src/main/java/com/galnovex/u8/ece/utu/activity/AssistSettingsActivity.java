/*
 * Settings screen that shows and saves the user's preferences, clears local chat data after a
 * confirmation, and lets the user pick a default U8 account fetched from the server. onCreate
 * finds the views, decides through showPublicSettings whether the public-group section is shown,
 * then fills the views from the application's UserConfig in initData. Server replies and user-info
 * updates never touch views directly: they post a message to the handler, and handleMessage
 * dismisses the progress dialog, resolves or picks an account, or refreshes the screen. The isSet
 * flag decides whether a fetched account list only fills in the display name or opens
 * U8AccountListActivity. Confirmation dialogs and setting screens report back through
 * onActivityResult, keyed by the request codes below.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.UserConfig;
import com.galnovex.u8.ece.utu.base.db.BroadcastData;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.UserConfigData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.MapList;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.U8Helper.U8AccountInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PublicGroupMultiLevelEnum;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssistSettingsActivity extends BaseActivity implements
		Callback {
	/**
	 * Request codes for startActivityForResult. Codes 0 to 2 come back from the confirmation
	 * dialog and start a deletion; codes 3 and 4 come back from setting screens and only re-read
	 * the config through initData.
	 */
	private final static int REQUEST_CODE_SURE_DEL_RECENT = 0;
	private final static int REQUEST_CODE_SURE_DEL_PIC = 1;
	private final static int REQUEST_CODE_SURE_DEL_ALL = 2;
	private final static int REQUEST_CODE_SET_DEFAULTACCOUNT = 3;
	private final static int REQUSET_CODE_SET_PUBLIC_GROUP_LEVEL = 4;
	
	/**
	 * Values for Message.what, handled in handleMessage. Network callbacks send these instead of
	 * updating views themselves.
	 */
	private static final int SET_DEFAULT_ACCOUNT = 0;
	private static final int SET_DIALOG_DISMISS = 1;
	private static final int REFRESH_INFO = 2;

	private UTUApplication myApp;
	private UserConfig userConfig;			//用户设置
	private LinearLayout llPublicSettings;	//公共号设置布局
	private TextView tvPublicGroupLevel;	//公共号配置文本控件
	private TextView tvDefaultU8Account;	//企业应用号默认显示账套控件
	private CheckBox cbSwitchShowIcon;		//头像开关控件
	private Handler handler;
	private PersonInfo personInfo;
	/**
	 * Set to true only when the user taps the default-account row. startAccountListActivity then
	 * opens the picker instead of silently resolving the name, and resets the flag to false.
	 */
	private boolean isSet = false;
	/**
	 * Set by showPublicSettings. When true, the public section is hidden, onResume skips the
	 * account query and initData leaves the public fields alone.
	 */
	private boolean isOutGroup = false;
	/**
	 * Filled by the getU8AllAccount callback. Each entry holds "code" and a "name" of the form
	 * "[code]name", so code 01 with name Demo gives "[01]Demo".
	 */
	private MapList accountMapList;
	private ProgressDialog pdDialog;
	private String getAccountKey;

	/**
	 * Creates the dialog on first use and reuses it afterwards. Every call resets the message and
	 * shows it again, and the dialog is cancelable, so the back key can close it.
	 */
	private void processDialog() {
		if (pdDialog == null) {
			pdDialog = new ProgressDialog(this, R.style.progressdialog);
			pdDialog.setCancelable(true);
		}
		pdDialog.setMessage(getString(R.string.waiting));
		pdDialog.show();
	}

	/**
	 * Can be called before any dialog exists.
	 */
	private void pdDialogDismiss() {
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
	}

	/**
	 * Deletes the thumbnail directory and the image directory, skipping either path when it is
	 * null or empty. Pass isShowMsg=false to run silently, as clearAllMsg does so it can show its
	 * own toast. Any exception is caught and only reported when messages are shown.
	 */
	private void clearPicCache(boolean isShowMsg) {
		String thumDir = ChatActivityContans.getThumbnailPath(myApp);
		String imageDir = ChatActivityContans.getImagePath(myApp);
		try {
			if (!Utils.isNullOrEmpty(thumDir)) {
				Utils.deleteAllFiles(new File(thumDir));
			}
			if (!Utils.isNullOrEmpty(imageDir)) {
				Utils.deleteAllFiles(new File(imageDir));
			}
			if (isShowMsg) {
				toast(getString(R.string.successToClearPictures), true,
						Toast.LENGTH_SHORT);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (isShowMsg) {
				toast(getString(R.string.failedToClearPictures), true,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * A false result from deleteAllChatInfo and a thrown exception both fall through to the
	 * failure toast. Only success returns early.
	 */
	private void clearRecentMsg() {
		ChatData data = new ChatData(myApp);
		try {
			boolean result = data.deleteAllChatInfo();
			if (result) {
				// 清空session
				myApp.getChatInfomMap().clear();
				toast(getString(R.string.successToClearMessageList), true,
						Toast.LENGTH_SHORT);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		toast(getString(R.string.failedToClearMessageList), true,
				Toast.LENGTH_SHORT);
	}

	/**
	 * The last contact date is read and persisted before the history is deleted. It is saved even
	 * if the deletion that follows fails. On success, the picture cache is cleared silently, then
	 * the in-memory chat map and the stored broadcasts.
	 */
	private void clearAllMsg() {
		try {
			ChatData data = new ChatData(myApp);
			UserConfig userConfig = myApp.getUserConfig();
			// The date is taken while the chat records still exist.
			userConfig.lastUpdateDateStr = data.getLastContractDate();
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("lastUpdateDateStr", userConfig.lastUpdateDateStr);
			UserConfigData configData = new UserConfigData(myApp);
			configData.save(map);
			myApp.setUserConfig(userConfig);

			boolean result = data.deleteAllHistory();
			if (result) {
				clearPicCache(false);
				// 清空session
				myApp.getChatInfomMap().clear();
				BroadcastData broadcastData = new BroadcastData(myApp);
				broadcastData.deleteBroadcast();
				broadcastData.close();
				toast(getString(R.string.successToClearHistory), true,
						Toast.LENGTH_SHORT);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		toast(getString(R.string.failedToClearHistory), true, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assist_setting);
		myApp = (UTUApplication) getApplication();
		// The Handler is created here on the main thread, so handleMessage runs there for every
		// message the callbacks send.
		handler = new Handler(this);
		// initView must run first: it binds the views and sets isOutGroup, and initData reads
		// both.
		initView();
		initData();
		initListener();
	}
	
	@Override
	public void onNewIntent(Intent newIntent){
		super.onNewIntent(newIntent);
		initData();
	}
	
	/**
	 * Runs each time the screen comes back into view, so internal users re-query the default
	 * account on every return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(!isOutGroup){
			getU8DefaultAccount();//获取u8默认账套信息
		}
	}

	private void initView() {
		llPublicSettings = (LinearLayout) findViewById(R.id.ll_assist_setting_publicgroup_monitor);
		tvPublicGroupLevel = (TextView) findViewById(R.id.tv_assist_setting_publicgroup_level);
		tvDefaultU8Account = (TextView) findViewById(R.id.tv_assist_setting_default_account);
		cbSwitchShowIcon = (CheckBox) findViewById(R.id.s_assist_setting_showicon);
		showPublicSettings();
	}

	private void showPublicSettings() {
		// Looks up the current user in the local database only once; a person info loaded before,
		// or received later through getMessage, is kept.
		if (personInfo == null) {
			ChatData chatData = new ChatData(myApp);
			personInfo = chatData
					.getPersonInfo(myApp.getClient().getCurrentUserID());
		}
		// An unknown user is treated as external until the server answers. If connected, user info
		// is requested; the reply arrives in getMessage as UPDATE_PERSONINFO, which posts
		// REFRESH_INFO and re-runs this method.
		if(personInfo == null){
			personInfo = new PersonInfo();
			// The placeholder keeps the user ID so getMessage can match the server reply against
			// it.
			personInfo.UserId = myApp.getClient().getCurrentUserID();
			isOutGroup = true;
			llPublicSettings.setVisibility(View.GONE);
			if(myApp.getClient().getConnected()){
				myApp.getClient().getUserManager().getUserInfo(myApp.getClient().getCurrentUserID());
			}
		}else if(personInfo !=null && personInfo.Additional != null && personInfo.Additional.contains("UTURole=ExternalUsers")){
			isOutGroup = true;
			llPublicSettings.setVisibility(View.GONE);
		}
		else{
			isOutGroup = false;
			llPublicSettings.setVisibility(View.VISIBLE);
		}
	}

	private void initData() {
		userConfig = myApp.getUserConfig();
		// With no config, only the account text is cleared. The level text and the checkbox keep
		// whatever they showed before.
		if (userConfig == null) {
			tvDefaultU8Account.setText("");
		} else {
			if(!isOutGroup){
				tvPublicGroupLevel.setText(getPublicGroupLevelString(userConfig.publicGroupLevel));
				tvDefaultU8Account.setText(userConfig.u8AccountForPublicShowName);
			}
			cbSwitchShowIcon.setChecked(userConfig.isShowIcon);
		}
	}

	private String getPublicGroupLevelString(PublicGroupMultiLevelEnum level){
		String levelString ;
		// Auto and any value not listed both give the "auto" text.
		switch(level){
		case Single:
			levelString = getString(R.string.publicGroupLevelSingle);
			break;
		case Multiple:
			levelString = getString(R.string.publicGroupLevelMultiple);
			break;
		case Auto:
			default:
				levelString = getString(R.string.publicGroupLevelAuto);
				break;
		}
		return levelString;
	}
	
	/**
	 * 获取账套信息
	 */
	private void getU8DefaultAccount(){
		// Skipped when the user config is new or the client is offline. Otherwise query 234 is
		// sent with the current user ID, and the reply's Item1 is taken as the default account
		// code.
		if(!myApp.isUserConfigNew()){
			if ((myApp.getClient() != null)
					&& (myApp.getClient().getConnected() == true)) {
				processDialog();
				UTUTuple1<String> p = new UTUTuple1<String>(myApp.getClient().getCurrentUserID());
				myApp.getClient().asyncQuery(234, p, new UTUCallback(){
					@Override
					public void onComplete(byte[] info) {
						UTUTuple1<String> p = UTUTuple1.getInstance(info, String.class);
						// An empty reply only closes the dialog, and the stored code is left as it
						// was.
						if ((p == null) || (Utils.isNullOrEmpty(p.Item1)))
		                {
		                    handler.sendEmptyMessage(SET_DIALOG_DISMISS);
		                    return;
		                }
						String u8Account = myApp.getUserConfig().u8AccountForPublicShow;
						// The comparison ignores case, and the config is written only when the
						// code really changed.
						if (p.Item1.equalsIgnoreCase(u8Account) == false)
		                {
		                    myApp.getUserConfig().u8AccountForPublicShow = p.Item1;
		                    HashMap<String, Object> map = new HashMap<String, Object>();
		                    map.put("u8AccountForPublicShow", p.Item1);
		                    UserConfigData configData = new UserConfigData(myApp);
		                    configData.save(map);
		                }
						// The dialog stays open. getU8AllAccount's callback sends
						// SET_DEFAULT_ACCOUNT, and handleMessage then closes it and, because isSet
						// is false here, only resolves the display name.
						getAccountKey = myApp.getClient().getUserManager().getUTUU8AllAccount(getU8AllAccount());
					}
					
					@Override
					public void onError(CallbackErrorTypeEnum type, String msg) {
						handler.sendEmptyMessage(SET_DIALOG_DISMISS);
					}

					@Override
					public void onTimeout() {
						handler.sendEmptyMessage(SET_DIALOG_DISMISS);
					}
				});
			}
		}
	}
	
	private void initListener() {
		cbSwitchShowIcon.setOnCheckedChangeListener(getCheckedChangeListener());
	}


	/**
	 * One listener handles three checkbox ids, but initListener attaches it only to the show-icon
	 * box. Any other id saves an empty map.
	 */
	private OnCheckedChangeListener getCheckedChangeListener() {
		return new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				switch (buttonView.getId()) {
				case R.id.s_assist_setting_load_pic:// 是否在移动数据下加载图片
					userConfig.isLoadPicturesOnMobile = isChecked;
					map.put("isLoadPicturesOnMobile",
							userConfig.isLoadPicturesOnMobile);
					break;
				case R.id.s_assist_setting_showicon:// 是否显示通讯录图标
					userConfig.isShowIcon = isChecked;
					map.put("isShowIcon", userConfig.isShowIcon);
					break;
				case R.id.s_assist_setting_loudspeaker:// 是否语音外放
					userConfig.isLoudSpeaker = isChecked;
					map.put("isLoudSpeaker", userConfig.isLoudSpeaker);
					break;
				default:
					break;
				}
				save(map);
			}
		};
	}

	/**
	 * Writes only the changed keys, then hands this activity's userConfig back to the application
	 * so other screens see the change.
	 */
	private void save(HashMap<String, Object> map) {
		UserConfigData data = new UserConfigData(myApp);
		data.save(map);
		// 改变全局的userconfig
		myApp.setUserConfig(userConfig);
	}

	/**
	 * Dispatches row clicks by view id. The delete rows open a confirmation first; nothing is
	 * deleted here.
	 */
	public void itemClick(View v) {
		switch (v.getId()) {
		case R.id.tv_assist_setting_title:
			back();
			break;
		case R.id.ll_assist_setting_flow_statistics:
			// 流量
			goToFlowStatistics();
			break;
		case R.id.ll_assist_setting_clear_recent:
			sureToDel(REQUEST_CODE_SURE_DEL_RECENT, R.string.sureToDelRecentMsg);
			break;
		case R.id.ll_assist_setting_clear_pic_cache: // 清空图片缓存
			sureToDel(REQUEST_CODE_SURE_DEL_PIC, R.string.sureToDelPicCache);
			break;
		case R.id.ll_assist_setting_clear_all: // 清空所有记录
			sureToDel(REQUEST_CODE_SURE_DEL_ALL, R.string.sureToDelAll);
			break;
		case R.id.ll_assist_setting_publicgroup_show:
			goToSetPublicGroupLevel();
			break;
		case R.id.ll_assist_setting_default_account:
			goToSetDefaultAccount();
			break;
		default:
			break;
		}
	}

	private void goToSetPublicGroupLevel(){
		Intent intent = new Intent(myApp,SetPublicGroupLevelActivity.class);
		startActivityForResult(intent, REQUSET_CODE_SET_PUBLIC_GROUP_LEVEL);	
	}
	
	private void goToFlowStatistics() {
	}

	private void goToSetDefaultAccount() {
		// Offline users only get a toast. isSet is raised before any fetch, so a fetched list
		// opens the picker. If a list is already cached, the picker opens at once.
		if ((myApp.getClient() != null) && (myApp.getClient().getConnected() == true)) {
			isSet = true;
			if(accountMapList == null || accountMapList.list == null || accountMapList.list.size() == 0){
				processDialog();
				getAccountKey = myApp.getClient().getUserManager().getUTUU8AllAccount(getU8AllAccount());
			}
			startAccountListActivity();
		}else {
			toast(getString(R.string.offlineToChangeAccount), true,
					Toast.LENGTH_SHORT);
		}
	}
	
	private UTUCallback getU8AllAccount(){
		return new UTUCallback() {
	        @Override
	        public void onComplete(byte[] info) {
	        	// resultFlag -1 means success and 0 means failure. handleMessage reads it from
	        	// arg1 and shows msg on failure.
	        	int code = SET_DEFAULT_ACCOUNT;
	        	int resultFlag = 0;//-1成功  0失败
	        	String msg = "";
	            UTUTuple1<List<U8AccountInfoContract>> u8Accounts = UTUTuple1.getInstanceForList(info, U8AccountInfoContract.class);
	            // A null reply, a null list and an empty list all count as "no account list".
	            if ((u8Accounts == null) || (u8Accounts.Item1 == null) || (u8Accounts.Item1.size() == 0)) {
	            	msg = getString(R.string.noAccountList);
	            } else {
	            	accountMapList = new MapList();
		            for (U8AccountInfoContract u8accountinfo : u8Accounts.Item1) {
		            	HashMap<String, String> map = new HashMap<String, String>();
	                    map.put("code", u8accountinfo.Code);
	                    map.put("name",String.format("[%1$s]%2$s",u8accountinfo.Code ,u8accountinfo.Name));
	                    accountMapList.list.add(map);
	                }
		            resultFlag = -1;
	            }
	            sendMessage(code, resultFlag, msg);
	        }

	        @Override
	        public void onError(CallbackErrorTypeEnum errType, String errMsg) {
	        	String msg = getString(R.string.noAccountList);
	        	sendMessage(SET_DEFAULT_ACCOUNT, 0, msg);
	        }

	        @Override
	        public void onTimeout() {
	        	sendMessage(SET_DEFAULT_ACCOUNT, 0, getString(R.string.timeoutToGetAccountList));
	        }

	    };
	}

	
	/**
	 * Puts the code in what, the flag in arg1 and the text under the key "msg", which
	 * handleMessage reads back.
	 */
	private void sendMessage(int code ,int resultFlag,String err){
		Message msg = new Message();
		msg.what = code;
		msg.arg1 = resultFlag;
		Bundle data = new Bundle();
		data.putString("msg", err);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	// 弹框询问是否删除
	private void sureToDel(int requestCode, int msg) {
		// UTUDialog shows the text and returns RESULT_OK when the user confirms.
		Intent intent = new Intent(this, UTUDialog.class);
		UTUDialogArgus argus = new UTUDialogArgus();
		argus.msg = this.getResources().getString(msg);
		intent.putExtra("UTUDialog_Argus", argus);
		startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK, such as a cancel, changes nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SURE_DEL_ALL:
				clearAllMsg();
				break;
			case REQUEST_CODE_SURE_DEL_PIC:
				clearPicCache(true);
				break;
			case REQUEST_CODE_SURE_DEL_RECENT:
				clearRecentMsg();
				break;
			case REQUEST_CODE_SET_DEFAULTACCOUNT:
				initData();
				break;
			case REQUSET_CODE_SET_PUBLIC_GROUP_LEVEL:
				initData();
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void back() {
		// Sends a BACK key press, which closes the screen the same way as the hardware key. It
		// runs on a new thread because Instrumentation's synchronous key methods may not be called
		// from the main thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Instrumentation instrumentation = new Instrumentation();
					instrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
				} catch (Exception e) {
					Log.e("assist", e.getMessage());
				}
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only this branch reads arg1: 0 shows the error text, and any other value goes on to the
		// account list.
		if (msg.what == SET_DEFAULT_ACCOUNT)// 查询U8账套信息
		{
			pdDialogDismiss();
			if (msg.arg1 == 0) {
				toast(String.valueOf(msg.getData().get("msg")), true, Toast.LENGTH_SHORT);
			} else//查询账套信息成功
			{
				startAccountListActivity();
			}
		} else if (msg.what == SET_DIALOG_DISMISS) {
			pdDialogDismiss();
		}else if (msg.what == REFRESH_INFO) {
			// Re-runs the visibility check before re-reading the config, because initData depends
			// on isOutGroup.
			showPublicSettings();
			initData();
		}
		// Returning false lets the Handler run its own handleMessage as well, which does nothing
		// here.
		return false;
	}

	private void startAccountListActivity() {
		// An empty or missing list shows a toast in both modes.
		if (accountMapList != null && accountMapList.list != null && accountMapList.list.size() != 0) {
			// Silent mode: if a code is stored, find its entry and save its name. If no code is
			// stored, take the first entry's code and name and save both. Then refresh the views.
			if (!isSet) {
				if(userConfig.u8AccountForPublicShow != null && userConfig.u8AccountForPublicShow.length() > 0){
					for(Map map: accountMapList.list){
						// values() holds both the code and the "[code]name" text, so a stored code
						// such as 01 matches the entry whose "code" is 01.
						if(map.values().contains(userConfig.u8AccountForPublicShow)){
							userConfig.u8AccountForPublicShowName = String.valueOf(map.get("name"));
							HashMap<String, Object> tempmap = new HashMap<String, Object>();
							tempmap.put("u8AccountForPublicShowName", userConfig.u8AccountForPublicShowName);
							UserConfigData configData = new UserConfigData(myApp);
							configData.save(tempmap);
							myApp.setUserConfig(userConfig);
							break;
						}
					}
				}else{
					userConfig.u8AccountForPublicShow = String.valueOf(accountMapList.list.get(0).get("code"));
					userConfig.u8AccountForPublicShowName = String.valueOf(accountMapList.list.get(0).get("name"));
					HashMap<String, Object> tempmap = new HashMap<String, Object>();
					tempmap.put("u8AccountForPublicShow", userConfig.u8AccountForPublicShow);
					tempmap.put("u8AccountForPublicShowName", userConfig.u8AccountForPublicShowName);
					UserConfigData configData = new UserConfigData(myApp);
					configData.save(tempmap);
					myApp.setUserConfig(userConfig);
				}
				initData();
			}else {
				Intent intent = new Intent(this, U8AccountListActivity.class);
				intent.putExtra("accountMapList", accountMapList);
				// The flag is reset before the picker opens, so a later automatic fetch resolves
				// silently again.
				isSet = false;
				startActivityForResult(intent, REQUEST_CODE_SET_DEFAULTACCOUNT);
			}
		}else {
			toast(getString(R.string.noAccountList), true, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void getMessage(TranObject<?> msg) {
		// Only UPDATE_PERSONINFO for the current user's ID, compared without case, is handled. The
		// view refresh goes through the handler instead of being done here.
		TranObjectType type = msg.getType();
		switch (type) {
		case UPDATE_PERSONINFO:
			Object object = msg.getObject();// personInfo
			if (object != null) {
				PersonInfo result = (PersonInfo) object;
				if (result != null && Utils.CompareStringIgnoreCase(result.UserId, personInfo.UserId) == 0) {
					personInfo = result;
					handler.sendEmptyMessage(REFRESH_INFO);
				}
			}
			break;
		default:
			break;
		}
	}

}
