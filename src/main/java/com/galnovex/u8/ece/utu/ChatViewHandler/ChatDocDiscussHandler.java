/*
 * Runs a document discussion chat: it shows a document-info button that opens the info screen for
 * the current chat, marks outgoing messages as voucher group messages, and, when a stored record
 * has no summary, requests it from the server on a background thread. The callback decodes the
 * reply and stores it together with the matching chat's last message.
 */
package com.galnovex.u8.ece.utu.ChatViewHandler;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.activity.ChatDocInfoActivity;
import com.galnovex.u8.ece.utu.activity.ChatFormActivity;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;
import com.galnovex.u8.ece.utu.common.Utils;

public class ChatDocDiscussHandler extends ChatDiscussHandler {

	private ImageButton ibDocInfo;

	@Override
	public void initView() {
		super.initView();

		// The cast requires the handler's context to be a ChatFormActivity, or a
		// ClassCastException is thrown.
		ChatFormActivity activity = (ChatFormActivity) getContext();

		// 单据信息
		ibDocInfo = (ImageButton) activity.findViewById(R.id.ib_docinfo);
		ibDocInfo.setVisibility(View.VISIBLE);
		ibDocInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(),
						ChatDocInfoActivity.class);
				// The info screen receives the chat ID under the key "chatdocinfo".
				intent.putExtra("chatdocinfo", getChatID());
				getContext().startActivity(intent);
			}
		});
		tvTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
	}

	@Override
	public void initData() {
		super.initData();
		getAdapter().setFormType(3);

		VoucherInfoContract docInfo = getChatData().getDocChatInfo(getChatID());

		// A refresh runs only when a stored record exists but its summary is null or empty, so a
		// chat with no record sends no request.
		if (docInfo != null && Utils.isNullOrEmpty(docInfo.SummaryInfo)) {
			updateDisInfo();
		}
	}

	public void toUserListActivity() {

	}

	@Override
	public void dealContactBeforeSended(ChatMsgContact contact) {
		contact.MsgType = 105;
		// Each send replaces any earlier GroupID with one built from the contact's own chat ID and
		// name.
		contact.GroupID = new GroupIDContract();
		contact.GroupID.UID = contact.ChatID;
		contact.GroupID.Name = contact.ChatName;
		contact.GroupID.GroupType = GroupTypeEnum.Voucher;

	}

	/** 获取单据信息 */
	public void updateDisInfo() {

		// An exception thrown while issuing the request is only printed, so a failed request is
		// not retried.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					GroupIDContract group = new GroupIDContract();
					group.UID = getChatID();
					DisChatInfoCallBack callback = new DisChatInfoCallBack();
					getApplication().getClient().getGroupManager()
							.getDisChatInfo(group, callback);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * 后台返回单据簇单信息
	 * 
	 */
	public class DisChatInfoCallBack extends UTUCallback {

		@Override
		public void onComplete(byte[] info) {

			VoucherInfoContract disInfos = VoucherInfoContract
					.getInstance(VoucherInfoContract.class, info);

			// If the reply decodes to null or has no group ID, nothing is stored.
			if (disInfos == null || disInfos.GouopID == null) {
				return;
			}

			ChatInfoContract chatInfo = getChatData().getChatInfo(
					disInfos.GouopID.UID);
			// An empty string stands in for the last message when no chat info exists for that
			// group ID.
			getChatData().insertDisChatInfo(disInfos,
					chatInfo == null ? "" : chatInfo.LastMessage);
		}
	}

	@Override
	public void setMobileText() {
	}

}
