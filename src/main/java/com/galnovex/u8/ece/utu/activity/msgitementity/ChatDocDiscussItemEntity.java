/*
 * Message-list row for a document discussion: shows the portrait_original_order drawable and on
 * tap opens the chat form through startChat with a ChatDocDiscussHandlerInfo for this row's chat
 * ID and name.
 */
package com.galnovex.u8.ece.utu.activity.msgitementity;

import android.app.Activity;

import com.galnovex.u8.ece.utu.ChatViewHandler.ChatDocDiscussHandlerInfo;
import com.galnovex.u8.ece.utu.R;

import java.util.Date;

public class ChatDocDiscussItemEntity extends ChatItemEntity {

	public ChatDocDiscussItemEntity(String chatID, String userID, String chatName,
			String lastMessage, Date contactTime, int unreadCount) {
		super(chatID, userID, chatName, lastMessage, contactTime, unreadCount);
	}

	@Override
	public void setPersonalInfo(ChatItemView view) {
		view.imgvPhoto.setImageResource(R.drawable.portrait_original_order);
	}

	@Override
	public void itemClick(Activity activity) {
		startChat(activity, new ChatDocDiscussHandlerInfo(getChatID(), getChatName()));
	}
}
