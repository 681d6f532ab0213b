/*
 * Lets the user rename a group chat whose current name and id arrive as intent extras. On confirm,
 * a non-empty name is written to the local ChatData, sent to the server on a background thread,
 * and returned to the caller as the "newName" extra with result code 102. An empty name only shows
 * a toast and keeps the screen open.
 */
package com.galnovex.u8.ece.utu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Utils;

public class ModifyNameActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Starts as the name passed in and is replaced with the edited text on confirm; the background
	 * thread reads it from here.
	 */
	private String groupName = "";
	private String chatID = "";
	private EditText edtGroupName;
	private Button btnSure;
	private ImageButton ibCancel;
	private ImageButton ibBack;
	private UTUApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_info_modifyname);
		groupName = (String) getIntent().getSerializableExtra("groupName");
		chatID = (String) getIntent().getSerializableExtra("chatID");
		// The application context is cast to UTUApplication to reach its client.
		app = (UTUApplication) getApplicationContext();
		initView();
		initData();
	}

	public void initView() {
		btnSure = (Button) findViewById(R.id.btn_sure);
		btnSure.setOnClickListener(this);
		ibCancel = (ImageButton) findViewById(R.id.ib_clear);
		ibCancel.setOnClickListener(this);
		edtGroupName = (EditText) findViewById(R.id.edt_chatName);
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibBack.setOnClickListener(this);
	}

	public void initData() {
		edtGroupName.setText(groupName);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
			finish();
			break;
		case R.id.btn_sure:
			changeGroupName();
			break;
		case R.id.ib_clear:
			edtGroupName.setText("");
			break;
		default:
			break;
		}
	}

	private void changeGroupName() {
		groupName = edtGroupName.getText().toString();
		// On an empty name a toast is shown and nothing is saved or sent.
		if (Utils.isNullOrEmpty(groupName)) {
			Toast.makeText(ModifyNameActivity.this,
					getString(R.string.groupNameCannotBeEmpty),
					Toast.LENGTH_SHORT).show();
		} else {
			final ChatInfoContract contract = new ChatInfoContract();
			contract.ChatID = chatID;
			contract.ChatName = groupName;
			// The local record is updated before the server request, so the new name is stored
			// even if the request fails.
			ChatData date = new ChatData(this);
			date.updateChatInfo(contract);

			// The query runs off the UI thread; any exception is only printed, and the activity
			// finishes without waiting for it.
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						UTUTuple2<String, String> contact = new UTUTuple2<String, String>(
								groupName, chatID);
						// 313: query type for updating the chat info
						app.getClient().query(313,
								contact);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

			finishActivity();
		}

	}

	private void finishActivity() {
		Intent intent = new Intent();
		// The caller reads the new name from the "newName" extra under result code 102.
		intent.putExtra("newName", edtGroupName.getText().toString());
		setResult(102, intent);
		finish();
	}

	@Override
	public void getMessage(TranObject msg) {
	}
}
