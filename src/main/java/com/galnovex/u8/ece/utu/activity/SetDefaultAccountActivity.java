/*
 * Lets the user enter a U8 user id and password, prefilled from the app's UserConfig defaults, and
 * fetch the U8 accounts that user may use. A login click checks the client connection, shows a
 * progress dialog and asks the user manager for the account list, passing a callback. The callback
 * turns the reply into accountMapList and posts a GETACCOUNT message through the handler.
 * handleMessage then dismisses the dialog and either toasts or opens U8AccountListActivity with
 * the list and credentials. accountMapList is written by the callback before the message is sent
 * and read only after it arrives.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.UserConfig;
import com.galnovex.u8.ece.utu.common.Contracts.MapList;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.U8Helper.U8AccountInfoContract;
import com.galnovex.u8.ece.utu.common.Log;

import java.util.HashMap;
import java.util.List;

public class SetDefaultAccountActivity extends BaseActivity implements
		Handler.Callback {
	private EditText etUserId;
	private EditText etPassword;
	/**
	 * Built in onCreate with this activity as its Callback, so GETACCOUNT messages are handled by
	 * handleMessage on the thread that ran onCreate.
	 */
	private Handler handler;
	private static final int GETACCOUNT = 0;

	private UTUApplication myApp;
	private ProgressDialog pdDialog;
	private UserConfig userConfig;
	private String u8userId;
	private MapList accountMapList;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.set_default_account);
		myApp = (UTUApplication) this.getApplication();
		handler = new Handler(this);
		initView();
		initData();
	}
	private void initView(){
		etUserId = (EditText) findViewById(R.id.et_set_default_account_userid);
		etPassword = (EditText) findViewById(R.id.et_set_default_account_pwd);
	}
	private void initData(){
		userConfig = myApp.getUserConfig();
		if (userConfig != null) {
			etUserId.setText(userConfig.defaultU8UserId);
			etPassword.setText(userConfig.defaultU8Password);
		}
	}
	public void itemClick(View v) {
		switch (v.getId()) {
		case R.id.tv_default_account_title:
			back();
			break;
		case R.id.btn_set_default_account_login:
			LoginU8();
			break;
		case R.id.btn_set_default_account_cancel:
			back();
			break;
		}
	}
	private void LoginU8() {
		Editable userId = etUserId.getText();
		// An empty user id only shows a toast and sends nothing; the password may be empty.
		if (userId != null && userId.length() != 0) {
			// Checked before the dialog opens, so going offline never leaves a dialog showing.
			if (!myApp.getClient().getConnected()) {
				toast(getString(R.string.offlineToLoginU8), true, Toast.LENGTH_SHORT);
				return;
			}
			u8userId = String.valueOf(userId);
			try {
				processDialog();
				myApp.getClient()
						.getUserManager()
						.getU8AccountList(u8userId, String.valueOf(etPassword.getText()),
								myApp.getCurrentCulture(), getAccountList());
			} catch (Exception e) {
				// If the request throws, the dialog opened just above is closed so it does not
				// stay up.
				pdDialogDismiss();
				toast(getString(R.string.failedToLoginU8), true, Toast.LENGTH_SHORT);
			}
		} else {
			toast(R.string.userIdIsEmpty, true, Toast.LENGTH_SHORT);
		}
	}
	private UTUCallback getAccountList() {
		return new UTUCallback() {
			// arg1 carries the outcome: 0 means no usable accounts and the Bundle holds the toast
			// text; -1 means accountMapList was rebuilt from the reply, one code/name map per
			// account.
			public void onComplete(byte[] info) {
				Message msg = new Message();
				msg.what = GETACCOUNT;
				Bundle data = new Bundle();
				UTUTuple1<List<U8AccountInfoContract>> contractTuple1 = UTUTuple1
						.getInstanceForList(info, U8AccountInfoContract.class);
				if (contractTuple1 == null || contractTuple1.Item1 == null
						|| contractTuple1.Item1.size() == 0) {
					msg.arg1 = 0;
					data.putString("msg", getString(R.string.noAccountRight));
				} else {
					msg.arg1 = -1;
					accountMapList = new MapList();
					for (U8AccountInfoContract c : contractTuple1.Item1) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("code", c.Code);
						map.put("name", c.Name);
						accountMapList.list.add(map);
					}
				}
				msg.setData(data);
				handler.sendMessage(msg);
			}
		};
	}

	private void showAccountList() {
		if (accountMapList != null && accountMapList.list != null
				&& accountMapList.list.size() != 0) {
			Intent intent = new Intent(this, U8AccountListActivity.class);
			intent.putExtra("accountMapList", accountMapList);
			intent.putExtra("u8UserId", u8userId);
			intent.putExtra("u8Password", String.valueOf(etPassword.getText()));
			intent.putExtra("saveToServer", true);
			startActivity(intent);
		} else {
			toast(getString(R.string.noAccountRight), true, Toast.LENGTH_SHORT);
		}
	}
	/**
	 * 显示登录等待框
	 */
	private void processDialog() {
		if (pdDialog == null) {
			pdDialog = new ProgressDialog(this, R.style.progressdialog);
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
	/**
	 * 模拟按下返回键
	 */
	private void back() {
		// sendKeyDownUpSync blocks and cannot run on the main thread, so the injected back key is
		// sent from a worker thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
				} catch (Exception e) {
					Log.e("assist", e.getMessage());
				}
			}
		}).start();
	}
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case GETACCOUNT:
			pdDialogDismiss();
			// Any nonzero arg1 (here -1) goes on to showAccountList, which still checks the list
			// and toasts if it is empty.
			if (msg.arg1 == 0) {
				toast(msg.getData().getString("msg"), true, Toast.LENGTH_SHORT);
			} else {
				showAccountList();
			}
			break;
		}
		return false;
	}
}
