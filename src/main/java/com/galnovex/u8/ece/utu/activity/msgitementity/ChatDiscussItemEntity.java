/*
 * Message-list row for a discussion-group conversation: shows the group-chat portrait and on tap
 * opens the chat form through startChat with a ChatDiscussHandlerInfo for this row's chat ID and
 * name.
 */
package com.galnovex.u8.ece.utu.activity.msgitementity;

import android.app.Activity;

import com.galnovex.u8.ece.utu.ChatViewHandler.ChatDiscussHandlerInfo;
import com.galnovex.u8.ece.utu.R;

import java.util.Date;

public class ChatDiscussItemEntity extends ChatItemEntity {

	public ChatDiscussItemEntity(String chatID, String userID, String chatName,
			String lastMessage, Date contactTime, int unreadCount) {
		super(chatID, userID, chatName, lastMessage, contactTime, unreadCount);
	}

	@Override
	public void setPersonalInfo(ChatItemView view) {
		view.imgvPhoto.setImageResource(R.drawable.portrait_original_groupchat);
	}

	@Override
	public void itemClick(Activity activity) {
		startChat(activity, new ChatDiscussHandlerInfo(getChatID(), getChatName()));
	}
}
