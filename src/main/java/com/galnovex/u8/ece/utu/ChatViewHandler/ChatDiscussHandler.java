/*
 * Drives a group discussion chat screen. initView swaps the person button for a group info button,
 * and initData turns on sender names and fetches member info on a new thread when the cached chat
 * has no users. The reply arrives in DisChatInfoCallBack, which stores the info and sets the
 * title. Outgoing text messages are tagged as type 105 with a Normal group. Images and converted
 * mp3 audio are packed into a DiscussImageContract by SendImageRunable on a worker thread and
 * passed to sendImage. initView and initData cast getContext() to ChatFormActivity, so setContext
 * must have been called with that activity first.
 */
package com.galnovex.u8.ece.utu.ChatViewHandler;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageButton;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.activity.ChatFormActivity;
import com.galnovex.u8.ece.utu.activity.ChatInfoActivity;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.DiscussImageContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.UUID;

public class ChatDiscussHandler extends ChatViewHandler {

	private ImageButton ibPersoninfo;
	private ImageButton ibGroupinfo;

	/**
	 * Hosting screen, cast from getContext() in initView; the group info click listener uses it to
	 * start the info screen.
	 */
	private ChatFormActivity activity;

	@Override
	public void initView() {
		// Parent setup runs first; tvOnlineinfo, hidden at the end of this method, is an inherited
		// field.
		super.initView();

		activity = (ChatFormActivity) getContext();

		// 人员信息
		ibPersoninfo = (ImageButton) activity.findViewById(R.id.ib_personinfo);
		// The single-person info button is hidden and the group info button is shown in its place.
		ibPersoninfo.setVisibility(View.GONE);
		// 群信息
		ibGroupinfo = (ImageButton) activity.findViewById(R.id.ib_groupinfo);
		ibGroupinfo.setVisibility(View.VISIBLE);
		ibGroupinfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity,ChatInfoActivity.class);
				// Passes the chat ID under the key "chatinfo"; request code 103 is handed back to
				// the activity's onActivityResult when the info screen returns.
				intent.putExtra("chatinfo", getChatID());
				activity.startActivityForResult(intent, 103);

			}
		});
		tvOnlineinfo.setVisibility(View.GONE);
	}

	@Override
	public void initData() {
		super.initData();

		// Messages here can come from several users, so the adapter shows each sender's name.
		getAdapter().setIsShowUserName(true);

		// Members are fetched only when a cached chat record exists and its Users list is null or
		// empty; if there is no record at all, nothing is fetched.
		ChatInfoContract chatInfo = getChatData().getChatInfo(getChatID());
		if (chatInfo != null) {
			if (chatInfo.Users == null || chatInfo.Users.size() == 0) {
				updateDisInfo();
			}
		}

		// Form type 2 is read back by SendImageRunable to tag images as GroupTypeEnum.Normal;
		// ChatDocDiscussHandler overwrites it after calling this method.
		getAdapter().setFormType(2);
	}

	/** 获取群组信息 */
	public void updateDisInfo() {

		// The client call runs on a new thread so it does not hold up the caller; exceptions are
		// only printed, and the result arrives later in DisChatInfoCallBack.onComplete.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					GroupIDContract group = new GroupIDContract();
					group.UID = getChatID();
					// DataSource is set to "SimpleData" here; the override in
					// ChatDocDiscussHandler leaves it unset.
					group.DataSource = "SimpleData";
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
	 * 后台返回群组人员信息
	 * 
	 */
	public class DisChatInfoCallBack extends UTUCallback {

		@Override
		public void onComplete(byte[] info) {

			// Decodes the reply bytes; a null result or one without GouopID is dropped, leaving
			// stored data and title unchanged.
			VoucherInfoContract disInfos = VoucherInfoContract
					.getInstance(VoucherInfoContract.class, info);

			if (disInfos == null || disInfos.GouopID == null) {
				return;
			}

			ChatInfoContract chatInfo = getChatData().getChatInfo(
					disInfos.GouopID.UID);
			// Carries over the cached LastMessage, or an empty string when the chat is not cached,
			// so that storing the refreshed info keeps the chat's last message.
			String lastMsg = "";
			if (chatInfo != null) {
				lastMsg = chatInfo.LastMessage;
			}
			getChatData().insertDisChatInfo(disInfos, lastMsg);
			tvTitle.setText(disInfos.GouopID.Name);

		}

	}

	/** @todo 指定人员 */
	public void toUserListActivity() {

	}

	@Override
	public int getMessageType() {
		return 105;
	}

	@Override
	public void setMobileText() {
		
	}

	@Override
	public void dealContactBeforeSended(ChatMsgContact contact) {
		// Every outgoing message of this screen gets type 105 and a new GroupIDContract built from
		// the message's own ChatID and ChatName, typed Normal.
		contact.MsgType = 105;
		contact.GroupID = new GroupIDContract();
		contact.GroupID.UID = contact.ChatID;
		contact.GroupID.Name = contact.ChatName;
		contact.GroupID.GroupType = GroupTypeEnum.Normal;

	}
	
	/** 改变群名称 */
	public void insertData(TranObject msg) {
		super.insertData(msg);

		switch (msg.getType()) {
		case GROUPNAME:

			ChatInfoContract chat = (ChatInfoContract) msg.getObject();
			// Only a rename of the chat this handler shows updates the title; renames of other
			// chats are ignored here.
			if (chat != null && chat.ChatID.equals(this.getChatID())) {
				// 刷新群名称
				this.tvTitle.setText(chat.ChatName);
			}

			break;

		}

	}

	@Override
	public void sendImageMethod(String mPath, String name, long id, String userID) {
		// The current user becomes the sender (sourceID) and userID becomes the contract UID; the
		// message id is attached before the runnable is handed to Utils.getTherad.
		Runnable r = new SendImageRunable(mPath, name, getCurrentUserID(),userID);
		((SendImageRunable) r).setMsgID(id);
		Utils.getTherad(r);
	}

	@Override
	public int getImageType() {
		return 108;
	}

	@Override
	public int getAudioType() {
		return 115;
	}

	/**
	 * Builds and sends one DiscussImageContract off the calling thread, from either an image file
	 * or a converted mp3 in the audio folder.
	 */
	class SendImageRunable implements Runnable {

		private String imagePath;

		private String imageName;

		private String sourceID;

		private String uid;

		/** 扩展信息id **/
		private long msgID;

		public SendImageRunable(String path, String name, String source,String msuid) {
			this.imagePath = path;
			this.imageName = name;
			this.sourceID = source;
			this.uid = msuid;
		}

		@Override
		public void run() {
			DiscussImageContract imageContract = new DiscussImageContract();
			// Each send gets a new random UUID as MessageID, so no two contracts share an ID.
			imageContract.MessageID = UUID.randomUUID().toString();

			imageContract.GroupID = new GroupIDContract();
			imageContract.GroupID.UID = getChatID();
			imageContract.GroupID.Name = getChatName();
			imageContract.UID = uid;
			// Form type 2, set in initData, selects Normal; any other value, such as the 3 set by
			// ChatDocDiscussHandler, selects Voucher.
			if (getAdapter().getFormType() == 2) {
				imageContract.GroupID.GroupType = GroupTypeEnum.Normal;
			} else {
				imageContract.GroupID.GroupType = GroupTypeEnum.Voucher;
			}

			imageContract.ChatID = getChatID();

			imageContract.Name = imageName;

			// The sender is the only entry in SendedUserIDs.
			imageContract.SendedUserIDs = new ArrayList<String>();
			imageContract.SendedUserIDs.add(sourceID);

			imageContract.SourceID = sourceID;

			if (imageName.endsWith(".mp3")) {// 聊天语音经过转换的mp3文件
				// Name was copied into the contract above, so the contract keeps the full name and
				// only the part after the first '#' locates the file; for example "x#a.mp3" reads
				// Audio_PATH + "a.mp3".
				imageName = imageName.split("#")[1];
				imageContract.Image = Utils.getBytes(Audio_PATH + imageName);
			} else {

				imageToByte(imageContract, imagePath);
			}
			// Hands the filled contract and the message id to sendImage.
			sendImage(imageContract, msgID);
		}

		private void imageToByte(DiscussImageContract contract, String imgPath) {
			Bitmap image = BitmapFactory.decodeFile(imgPath);

			// A non-zero EXIF orientation is used as rotation degrees; for example 90 turns the
			// decoded bitmap a quarter turn, with filtering, before it is encoded to bytes.
			int orientation = Utils.getExifOrientation(imgPath);

			if (orientation != 0) {
				Matrix matrix = new Matrix();

				matrix.postRotate(orientation);

				Bitmap bitmap = Bitmap.createBitmap(image, 0, 0,
						image.getWidth(), image.getHeight(), matrix, true);
				contract.Image = Utils.Bitmap2Bytes(bitmap);
			} else {
				contract.Image = Utils.Bitmap2Bytes(image);
			}

			// The decoded original is recycled once its bytes, or its rotated copy, have been
			// produced.
			if (image != null && !image.isRecycled()) {
				image.recycle();
			}

		}

		public long getMsgID() {
			return msgID;
		}

		public void setMsgID(long msgID) {
			this.msgID = msgID;
		}

	}

}
