/*
 * Abstract base for one chat list entry, holding the sender's name and ID, the timestamp, the
 * direction, the send state, custom profile info and a Context. Subclasses supply the row layout
 * (createView), a holder bound to that layout (getChatView) and the content binding
 * (SetPersonalInfo). SetCommonInfo fills the name, time and avatar fields that rows share. The
 * Context stays null until setContext is called, and avatar clicks do nothing without it.
 */
package com.galnovex.u8.ece.utu.activity.msgentity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.galnovex.u8.ece.utu.CustomControl.BitmapUtil;
import com.galnovex.u8.ece.utu.activity.ChatFormActivity;
import com.galnovex.u8.ece.utu.activity.UserInfoActivity;
import com.galnovex.u8.ece.utu.activity.adapter.ChatMsgViewAdapter;
import com.galnovex.u8.ece.utu.common.Contracts.MessageSendedStateEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ChatEntity {

	private PersonCustomInfo _customInfo;

	public ChatEntity(long id, String name, String userID, Date date,
			boolean isComeMsg, PersonCustomInfo customInfo) {
		this.setID(id);
		_name = name;
		_userID = userID;
		_date = date;
		_isComeMsg = isComeMsg;

		// Field initializers have already set Sending, so incoming messages are switched to
		// succeeded at once, while outgoing ones stay Sending until setMessageSendedState changes
		// them.
		if (_isComeMsg) {
			this.setMessageSendedState(MessageSendedStateEnum.Sucessed);
		}

		this.setCustomInfo(customInfo);
	}

	private boolean _isComeMsg = true;
	private MessageSendedStateEnum _msgSendedState = MessageSendedStateEnum.Sending;
	private long _id;

	private String _name;

	public void setName(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	private String _userID;

	public void setUserID(String userID) {
		_userID = userID;
	}

	public String getUserID() {
		return _userID;
	}

	private Date _date;

	public void setDate(Date date) {
		_date = date;
	}

	public Date getDate() {
		return _date;
	}

	public boolean getIsComeMsg() {
		return _isComeMsg;
	}

	/**
	 * Formats hours and minutes only, so a message at 14:05 on any day shows 14:05.
	 */
	private String getDateStr() {
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		return formatter.format(_date);
	}

	public void SetCommonInfo(ChatView view) {
		if (view.tvUserName != null) {
			view.tvUserName.setText(this._name);
		}

		if (view.tvSendTime != null) {
			view.tvSendTime.setText(this.getDateStr());
		}

		// Falls back to an empty PersonCustomInfo so the photo lookup always gets an object.
		// Writing the user ID into it also changes the stored info when one was set.
		PersonCustomInfo customInfo = this.getCustomInfo();

		if (customInfo == null)
			customInfo = new PersonCustomInfo();

		customInfo.UserId = this.getUserID();
		view.ivUserHead.setImageBitmap(BitmapUtil.getPersonPhoto(context,
				customInfo));

		if (view.ivUserHead != null) {
			view.ivUserHead.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goUserInfoActivity(_userID);
				}
			});
		}

	}

	private Context context;

	/**
	 * Opens the profile only when the Context is a ChatFormActivity, launched for a result with
	 * request code 108. Any other Context leaves the intent unused.
	 */
	private void goUserInfoActivity(String userID) {

		if (context != null) {
			Intent intent = new Intent(context, UserInfoActivity.class);
			intent.putExtra("userId", userID);
			intent.putExtra("isShowChat", false);
			if (context instanceof ChatFormActivity) {
				((ChatFormActivity) context).startActivityForResult(intent,
						108);
			}
		}

	}

	public long getID() {
		return _id;
	}

	public void setID(long id) {
		this._id = id;
	}

	public abstract View createView(ChatMsgViewAdapter adapter);

	public abstract ChatView getChatView(View view, ChatMsgViewAdapter adapter);

	public abstract void SetPersonalInfo(ChatView view);

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public PersonCustomInfo getCustomInfo() {
		return _customInfo;
	}

	public void setCustomInfo(PersonCustomInfo _customInfo) {
		this._customInfo = _customInfo;
	}

	public MessageSendedStateEnum getMessageSendedState() {
		return _msgSendedState;
	}

	public void setMessageSendedState(MessageSendedStateEnum MessageState) {
		this._msgSendedState = MessageState;
	}

}
