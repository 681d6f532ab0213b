/*
 * Message-list row whose portrait is looked up by chat ID in MaAppList.AppPhotoMap; a tap opens
 * MaMessageActivity with the chat ID under "chatID".
 */
package com.galnovex.u8.ece.utu.activity.msgitementity;

import android.app.Activity;
import android.content.Intent;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.activity.MaMessageActivity;
import com.galnovex.u8.ece.utu.base.MessageProcess.MaMessage.MaAppList;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.Date;

public class MaMessageItemEntity extends ChatItemEntity {

	public MaMessageItemEntity(String chatID, String userID, String chatName,
			String lastMessage, Date contactTime, int unreadCount) {
		super(chatID, userID, chatName, lastMessage, contactTime, unreadCount);
	}

	@Override
	public void setPersonalInfo(ChatItemView view) {
		String photoName = MaAppList.AppPhotoMap.get(getChatID());
		// A missing map entry or a name that resolves to no drawable gives 0, which selects the
		// default message portrait.
		int photoId = photoName != null ? Utils.getDrawableId(view.getContext(), photoName) : 0;
		view.imgvPhoto.setImageResource(photoId != 0 ? photoId
				: R.drawable.portrait_original_message);
	}

	@Override
	public void itemClick(Activity activity) {
		Intent intent = new Intent(activity, MaMessageActivity.class);
		intent.putExtra("chatID", getChatID());
		activity.startActivity(intent);
	}
}
