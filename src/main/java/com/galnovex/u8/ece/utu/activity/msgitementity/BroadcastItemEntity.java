/*
 * Message-list row for a broadcast conversation: shows a fixed broadcast portrait and, on tap,
 * opens BroadcastMsgActivity with the chat ID under "chatID", started without asking for a result.
 */
package com.galnovex.u8.ece.utu.activity.msgitementity;

import android.app.Activity;
import android.content.Intent;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.activity.BroadcastMsgActivity;

import java.util.Date;

public class BroadcastItemEntity extends ChatItemEntity {

	public BroadcastItemEntity(String chatID, String userID, String chatName,
			String lastMessage, Date contactTime, int unreadCount) {
		super(chatID, userID, chatName, lastMessage, contactTime, unreadCount);
	}

	@Override
	public void setPersonalInfo(ChatItemView view) {
		view.imgvPhoto.setImageResource(R.drawable.portrait_original_broadcast);
	}

	@Override
	public void itemClick(Activity activity) {
		Intent intent = new Intent(activity, BroadcastMsgActivity.class);
		intent.putExtra("chatID", getChatID());
		activity.startActivity(intent);
	}
}
