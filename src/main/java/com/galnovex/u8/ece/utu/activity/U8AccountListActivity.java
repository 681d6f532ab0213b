/*
 * Lets the user pick one U8 account from a list passed in the launching intent, working in one of
 * two modes chosen by the saveToServer extra. In server mode a new choice is sent to the user
 * manager as a config change. The reply comes back through a callback and is relayed to this
 * activity's handler as a CHANGE_ACCOUNT message. The choice is written to the shared UserConfig
 * and local store, and the assist settings screen is opened, only when that reply reports success.
 * In public-show mode the choice is stored at once and a query is fired without waiting for its
 * reply. A result intent naming the next public-group screen is then set before the screen closes.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.RadioListAdapter;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.IUTUCallback;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.UserConfig;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.UserConfigData;
import com.galnovex.u8.ece.utu.common.Contracts.MapList;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PublicGroupMultiLevelEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UserConfigContract;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.Serializable;
import java.util.HashMap;

public class U8AccountListActivity extends BaseActivity implements Handler.Callback {
	private ListView lvAccount;
	private RadioListAdapter adapter;
	/**
	 * Rows come from its list, and each row map is read through its code and name keys on click.
	 * It stays null when the intent has no accountMapList extra, and then no adapter is attached.
	 */
	private MapList accountMapList;
	private UTUApplication myApp;
	private UserConfig userConfig;
	/**
	 * True means a pick changes the default account on the server; false means it changes the
	 * account shown in the public group. It defaults to false when the extra is absent.
	 */
	private boolean saveToServer;
	private String u8UserId;
	private String u8Pwd;
	private String account;
	private String accountName;
	private Handler handler;
	/**
	 * The only message code that handleMessage acts on.
	 */
	private static final int CHANGE_ACCOUNT=0;
	private ProgressDialog pdDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.u8account_list);
		myApp = (UTUApplication) getApplication();
		// Created before initData and initListener so that callbacks started from this screen
		// always have a handler to post to.
		handler = new Handler(this);
		initView();
		initData();
		initListener();
	}
	private void initView() {
		lvAccount = (ListView)findViewById(R.id.lv_u8account);
	}
	private void initData() {
		userConfig = myApp.getUserConfig();
		Intent data = getIntent();		
		Serializable accountSerializable = data.getSerializableExtra("accountMapList");
		if(accountSerializable!=null)
			accountMapList = (MapList)accountSerializable;
		saveToServer = data.getBooleanExtra("saveToServer", false);
		u8UserId = data.getStringExtra("u8UserId");
		u8Pwd = data.getStringExtra("u8Password");
		String currentSelected; 
		// The radio list pre-checks the account already stored for the active mode. For example,
		// with saveToServer true it marks userConfig.defaultU8Account.
		if(saveToServer){
			currentSelected = userConfig.defaultU8Account;
		}else{
			currentSelected = userConfig.u8AccountForPublicShow;
		}
		// Without a list no adapter is set, so the list shows nothing and item clicks never fire.
		if(accountMapList!=null){
			if(currentSelected!=null){
				adapter = new RadioListAdapter(this,accountMapList,currentSelected);
			}else{
				adapter = new RadioListAdapter(this,accountMapList,null);
			}
			lvAccount.setAdapter(adapter);
		}
	}
	private void initListener() {
		lvAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the clicked position and indexes accountMapList.list. String.valueOf
				// turns a missing key into the text "null" rather than a null reference.
				account = String.valueOf(accountMapList.list.get(arg2).get("code"));
				accountName = String.valueOf(accountMapList.list.get(arg2).get("name"));
				accountSelected();
				
			}
		});
	}
	/**
	 * Both the title text and the cancel image leave the screen through back().
	 */
	public void itemClick(View v){
		switch(v.getId()){
		case R.id.tv_default_account_list_title:
		case R.id.imgv_account_list_cancel:
			back();
			break;
		}
	}
	private void accountSelected() {
		// A null or empty code does nothing. When the client is offline, only a toast is shown and
		// nothing is saved.
		if(!Utils.isNullOrEmpty(account)){
			if(!myApp.getClient().getConnected())
				toast(getString(R.string.offlineToChangeAccount), true, Toast.LENGTH_SHORT);
			else if(saveToServer){
				// Re-picking the current default account for the same U8 user skips the server
				// call and goes straight to assist settings. When the account matches, u8UserId
				// must not be null, or equalsIgnoreCase throws.
				if(account.equalsIgnoreCase(userConfig.defaultU8Account) && u8UserId.equalsIgnoreCase(userConfig.defaultU8UserId)){
					goToAssistActivity();
				}else{
					UserConfigContract config = new UserConfigContract();
					config.UserID = myApp.getClient().getCurrentUserID();
					config.DefaultU8UserID = u8UserId;
					// A missing password is sent, and later stored, as an empty string.
					if(u8Pwd==null)u8Pwd="";
					config.DefaultU8Password = u8Pwd;
					config.DefaultU8Account = account;
					// The dialog is shown before the request so that the dismiss in handleMessage
					// pairs with it.
					processDialog();
					myApp.getClient().getUserManager().changeUserConfig(config,changeU8Account());
				}
			}else{
				// Picking the same public account returns result code 0 with no accountName extra.
				// A new account is stored first and then returns -1 (RESULT_OK) with the name
				// attached.
				if(account.equalsIgnoreCase(userConfig.u8AccountForPublicShow)){
					goToPublicGroup(0);
				}else{
					saveU8AccountForPublicGroup();
					goToPublicGroup(-1);  
				}
			}
		}
	}
	private UTUCallback changeU8Account(){
		return new UTUCallback(){
			@Override
			public void onComplete(byte[] info) {
				// Success needs a decoded tuple whose Item1 is Boolean true; a null tuple, a null
				// item or false all count as failure. A resultFlag of -1 marks success for
				// handleMessage.
				UTUTuple1<Boolean> contractTuple1 = UTUTuple1.getInstance(info,Boolean.class);
				String errString = "";
				int resultFlag = 0;
				if(contractTuple1!=null && contractTuple1.Item1!=null && contractTuple1.Item1){
					resultFlag = -1;
					errString = getString(R.string.successToChangeAccount);
				}else{
					errString = getString(R.string.failedToChangeAccount);
				}
				sendMessage(CHANGE_ACCOUNT,resultFlag,errString);
			}

			@Override
			public void onTimeout() {
				sendMessage(CHANGE_ACCOUNT,0,getString(R.string.timeoutToChangeAccount));
			}

			@Override
			public void onError(CallbackErrorTypeEnum errType, String errMsg) {
				String msg = getString(R.string.failedToChangeAccount);
				if(!Utils.isNullOrEmpty(errMsg))
					msg = msg +":"+errMsg;
				// Only these three error types post a CHANGE_ACCOUNT message.
				switch(errType){
				case CustomError:
				case ConnectionInterrupted:
				case Abort:
					sendMessage(CHANGE_ACCOUNT,0,msg);
					break;
				}
			}
			
		};
	}
	/**
	 * Packs the code into what, the flag into arg1 and the text under the key "msg". Posting
	 * through the handler moves the UI work onto the handler's thread, whatever thread the
	 * callback runs on.
	 */
	private void sendMessage(int code,int resultFlag,String err){
		Message msg = new Message();
		msg.what = code;
		msg.arg1 = resultFlag;
		Bundle data = new Bundle();
		data.putString("msg", err);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	private void processDialog(){
		// Created once on first use and reused afterwards. It is cancelable, so back can hide it
		// while the request is pending.
		if(pdDialog==null){
			pdDialog = new ProgressDialog(this,R.style.progressdialog);
			pdDialog.setCancelable(true);
		}
		pdDialog.setMessage(getString(R.string.doing));
		pdDialog.show();
	}
	private void pdDialogDismiss(){
		if(pdDialog!=null)
			pdDialog.dismiss();
	}
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case CHANGE_ACCOUNT:
			pdDialogDismiss();
			toast(msg.getData().getString("msg"), true, Toast.LENGTH_SHORT);
			// arg1 is -1 only after a successful onComplete, so the new default is saved locally
			// only once the server has accepted it.
			if(msg.arg1==-1){
				saveDefaultU8Account();
				goToAssistActivity();
			}
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
	/**
	 * Copies the three fields into the shared UserConfig, then persists the same three keys
	 * through UserConfigData.
	 */
	private void saveDefaultU8Account() {
		userConfig.defaultU8UserId = u8UserId;
		userConfig.defaultU8Password = u8Pwd;
		userConfig.defaultU8Account = account;
		myApp.setUserConfig(userConfig);
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("defaultU8UserId", userConfig.defaultU8UserId);
		map.put("defaultU8Password", userConfig.defaultU8Password);
		map.put("defaultU8Account", userConfig.defaultU8Account);
		UserConfigData data = new UserConfigData(getApplicationContext());
		data.save(map);
	}
	private void saveU8AccountForPublicGroup() {
		UTUTuple2<String, String> utuTuple = new UTUTuple2<String,String>(myApp.getClient().getCurrentUserID(),account);
		// 233: server command that changes the account shown in the public group
		myApp.getClient().asyncQuery(233,utuTuple,new IUTUCallback(){
			// The reply is ignored, and the local config below is updated whether or not the
			// server call succeeds.
			public void onError(CallbackErrorTypeEnum error,String msg){
			}
			public void onComplete(byte[] data){
			}
			public void onTimeout(){
			}
		});

		userConfig.u8AccountForPublicShow = account;
		userConfig.u8AccountForPublicShowName = accountName;
		myApp.setUserConfig(userConfig);
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("u8AccountForPublicShow", account);
		map.put("u8AccountForPublicShowName", accountName);
		UserConfigData data = new UserConfigData(getApplicationContext());
		data.save(map);
	}
	private void goToAssistActivity() {
		Intent intent = new Intent(this,AssistSettingsActivity.class);
		// With CLEAR_TOP, if assist settings is already in the back stack, the activities above
		// it, this one included, are finished instead of a new copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	/**
	 * Chooses the public group screen from the configured level: Multiple goes to the level screen
	 * and Single to the flat screen. Any other value decides by local person count, so 101 persons
	 * gives the level screen and 100 gives the flat one. The intent is not started here; it is
	 * handed back to the caller as result data.
	 */
	private void goToPublicGroup(int resultCode) {
		UserConfig userConfig = myApp.getUserConfig();
		Intent intent;
		if (userConfig.publicGroupLevel == PublicGroupMultiLevelEnum.Multiple){
			intent = new Intent(U8AccountListActivity.this,PublicGroupLevelActivity.class);
		}else if (userConfig.publicGroupLevel == PublicGroupMultiLevelEnum.Single){
			intent = new Intent(U8AccountListActivity.this,PublicGroupActivity.class);
		}else{
			ChatData chatData = new ChatData(U8AccountListActivity.this);
			if(chatData.getPersonCount()>100){
				intent = new Intent(U8AccountListActivity.this,PublicGroupLevelActivity.class);
			}
			else{
				intent = new Intent(U8AccountListActivity.this,PublicGroupActivity.class);
			}
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if(resultCode==-1){
			intent.putExtra("accountName", accountName);
		}
		setResult(resultCode, intent);
		back();
	}
	/**
	 * Leaves the screen by injecting a back key press from a new thread, because sendKeyDownUpSync
	 * may not be called on the main thread. Any failure is only logged under the U8AccountList
	 * tag.
	 */
	private void back(){
		new Thread(new Runnable() {
			public void run() {
				try {
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
				} catch (Exception e) {
					Log.e("U8AccountList", e.getMessage());
				}
			}
		}).start();
	}
}
