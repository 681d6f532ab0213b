/*
 * Shows a dialog with one text field, prefilled with the current group name taken from the intent,
 * for renaming a chat. On confirm it looks up the chat record by chatID. For a chat of type 2 it
 * blocks the change while the client is disconnected. Otherwise it rejects an empty name, or
 * returns the new name to the caller as the "newName" extra with RESULT_OK.
 */
package com.galnovex.u8.ece.utu.activity;

import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Utils;

public class ChatDisModifyNameDialog extends UTUDialog {
	
	private String groupName = "";
	private String chatID = "";
	private UTUApplication app;
	private EditText editView;
	private boolean ipEnable = true;

	
	@Override
	public void initView() {
		super.initView();
		// Both extras are read in initView, which runs before initData uses groupName to prefill
		// the field.
		groupName = (String) this.getIntent().getSerializableExtra("groupName");
		chatID = (String) this.getIntent().getSerializableExtra("chatID");
		app =(UTUApplication)this.getApplicationContext();
		editView = new EditText(this);
		editView.setBackgroundResource(R.drawable.commonkit_input_field_focus);
	
		getContainer().addView(editView,LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	@Override
	public void addView() {
		super.addView();
	}
	
	@Override
	public void initData() {
		super.initData();
		editView.setText(groupName);
		// Puts the cursor after the last character so the user can append or delete from the end.
		editView.setSelection(editView.getText().length());
	}
	@Override
	public void sure() {
		changeGroupName();
	}
	private void changeGroupName()
	{
		ChatData date =new ChatData(this);
		ChatInfoContract contact = date.getChatInfo(chatID);
		// The offline check applies only to ChatType 2; other chat types can be renamed while
		// disconnected.
		if(!app.getClient().getConnected()&&contact.ChatType==2){
			toast(R.string.chat_offlineEdit, true, Toast.LENGTH_SHORT);
		}else{
			groupName =editView.getText().toString();
			// An empty name shows a hint and keeps the dialog open, so the caller never receives
			// an empty "newName".
			if (Utils.isNullOrEmpty(groupName))
			{
				Toast.makeText(this, getString(R.string.groupNameCannotBeEmpty), Toast.LENGTH_SHORT).show();
			}
			else
			{
				finishActivity();
			}
		}
	}
	@Override
	public void toast(int message, boolean center, int type) {
		Toast toast = Toast.makeText(this.getApplicationContext(), message, type);
		if (center) {
			toast.setGravity(Gravity.CENTER,0,0); //设置TOAST的显示位置为居中
		}
		toast.show();
	}
	private void finishActivity() {
		// Sends the field's current text, which is the value just checked as non-empty.
		android.content.Intent intent = new android.content.Intent();
		intent.putExtra("newName", editView.getText().toString());
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
		
}
