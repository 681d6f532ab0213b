/*
 * Message-list row for a one-to-one chat. The portrait comes from the other person's custom info,
 * read from the chat database on first display and cached in customInfo for later redraws. A tap
 * opens the chat form with a ChatViewHandlerInfo.
 */
package com.galnovex.u8.ece.utu.activity.msgitementity;

import android.app.Activity;
import android.content.Context;

import com.galnovex.u8.ece.utu.ChatViewHandler.ChatViewHandlerInfo;
import com.galnovex.u8.ece.utu.CustomControl.BitmapUtil;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;

import java.util.Date;

public class ChatNormalItemEntity extends ChatItemEntity {

	private PersonCustomInfo customInfo;

	public ChatNormalItemEntity(String chatID, String userID, String chatName,
			String lastMessage, Date contactTime, int unreadCount) {
		super(chatID, userID, chatName, lastMessage, contactTime, unreadCount);
	}

	@Override
	public void setPersonalInfo(ChatItemView view) {
		if (customInfo == null) {
			customInfo = getCustomInfo(view.getContext());
		}
		view.imgvPhoto.setImageBitmap(BitmapUtil.getPersonPhoto(
				view.getContext(), customInfo));
	}

	/**
	 * 单聊对方的头像信息
	 */
	private PersonCustomInfo getCustomInfo(Context context) {
		ChatData chatData = new ChatData(context);
		String userID = getUserID();
		ChatInfoContract chatInfo = chatData.getChatInfo(getChatID());
		// When the chat record lists users, the first listed user replaces the row's own user ID
		// as the person whose photo is shown.
		if (chatInfo != null && chatInfo.Users != null
				&& chatInfo.Users.size() > 0) {
			userID = chatInfo.Users.get(0);
		}
		PersonInfo person = chatData.getPersonInfo(userID);
		chatData.close();
		// With no person record or no custom info an empty PersonCustomInfo is used; UserId is
		// then set on whichever object is returned.
		PersonCustomInfo info = person != null && person.CustomInfo != null ? person.CustomInfo
				: new PersonCustomInfo();
		info.UserId = userID;
		return info;
	}

	@Override
	public void itemClick(Activity activity) {
		startChat(activity, new ChatViewHandlerInfo(getChatID(), getChatName()));
	}
}
