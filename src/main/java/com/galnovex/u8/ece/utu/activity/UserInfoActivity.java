/*
 * Shows another user's profile and lets the viewer call, text or email them, start a chat, or add,
 * move or remove them in a private contact group. onCreate loads the cached PersonInfo, asks the
 * application for fresh data and fills the views through initView; if the id is the current user's
 * own, it opens MyInfoActivity and only relays its result. Group edits and the remove confirmation
 * return through onActivityResult, and the remove request runs on a worker thread. Replies from
 * that request and pushed updates in getMessage reach the UI only through the Handler, as
 * REMOVE_GROUP, SET_PHOTO or REFRESH_INFO, and every change sets personInfoChanged, which back()
 * reports to the caller.
 */
package com.galnovex.u8.ece.utu.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.ChatViewHandler.ChatViewHandlerInfo;
import com.galnovex.u8.ece.utu.CustomControl.BitmapUtil;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.UserAdditioninfoAdapter;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.ContactsData;
import com.galnovex.u8.ece.utu.base.db.PhotoData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.EditorGroupInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UserTypeEnum;
import com.galnovex.u8.ece.utu.common.UserIDInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.Date;

/**
 * 用户详细信息界面（非本人）
 */
public class UserInfoActivity extends BaseActivity implements Handler.Callback {

	// 请求代码
	private static final int REQUEST_CODE_ADD = 0;
	private static final int REQUEST_CODE_CHANGE = 1;
	private static final int REQUEST_CODE_SURETOREMOVE = 2;
	/**
	 * Request codes travel through startActivityForResult, while REMOVE_GROUP and the two codes
	 * after it are Handler message "what" values, so the shared value 3 does not clash.
	 */
	private static final int REQUEST_CODE_GOTO_MYINFO = 3;

	private static final int REMOVE_GROUP = 3;
	private static final int SET_PHOTO = 4;
	private static final int REFRESH_INFO = 5;

	private UTUApplication myApp;
	private Handler handler;
	/**
	 * Set by any group change, photo change or a changed result from MyInfoActivity; back() turns
	 * it into RESULT_OK and flags the contacts list as updated.
	 */
	private boolean personInfoChanged = false;

	private TextView tvName;
	private TextView tvDevice;
	private ImageView imgvPhoto;
	private TextView tvUserName;
	private TextView tvUserId;
	private TextView tvUserDept;
	private TextView tvUserJob;
	private LinearLayout llTel;
	private ImageView imgvTelMessage;
	private TextView tvTel;
	private LinearLayout llEmail;
	private TextView tvEmail;

	private ListView lvAdditionInfos;

	private Button btnAddContact;
	private Button btnChangeGroup;
	private Button btnRemoveGroup;
	private Button btnSendMsgs;

	private PersonInfo personInfo;
	/**
	 * Non-empty only while the user sits in one of the viewer's private groups; it decides which
	 * group buttons initView shows.
	 */
	private String privateGroupId;
	private String userId;

	/**
	 * Written by getMessage before SET_PHOTO is posted, so the handler finds the bitmap ready when
	 * it runs.
	 */
	private Bitmap photo;// 用户头像

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (UTUApplication) this.getApplication();
		// Created in onCreate, so it is bound to the main looper and handleMessage runs on the UI
		// thread even when callbacks arrive on other threads.
		handler = new Handler(this);

		// The intent must carry "userId"; without it the comparison below throws a
		// NullPointerException.
		this.userId = getIntent().getStringExtra("userId");

		if (userId.equalsIgnoreCase(myApp.getClient().getCurrentUserID())) {
			Intent newIntent = new Intent(this, MyInfoActivity.class);
			newIntent.putExtra("userId", userId);
			this.startActivityForResult(newIntent, REQUEST_CODE_GOTO_MYINFO);
		} else {
			// The layout is set only for another user's profile, so getView and initView must not
			// run in the own-profile branch.
			this.setContentView(R.layout.userinfo_other);
			ChatData data = new ChatData(this.getApplicationContext());
			personInfo = data.getPersonInfo(userId);
			data.close();
			// The cached record is shown at once; a newer record, if it arrives as
			// UPDATE_PERSONINFO, replaces it through getMessage.
			myApp.getUserInfo(userId);// 获取最新的用户信息
			getView();
			initView();
		}
	}

	private void getView() {
		tvName = (TextView) findViewById(R.id.tv_userinfo_title);
		tvDevice = (TextView) findViewById(R.id.tv_userinfo_device);
		imgvPhoto = (ImageView) findViewById(R.id.imgv_userinfo_photo);
		tvUserName = (TextView) findViewById(R.id.tv_userinfo_username);
		tvUserId = (TextView) findViewById(R.id.tv_userinfo_userid);
		tvUserDept = (TextView) findViewById(R.id.tv_userinfo_dept);
		tvUserJob = (TextView) findViewById(R.id.tv_userinfo_job);
		lvAdditionInfos = (ListView) findViewById(R.id.lv_userinfo_additionInfo);
		llTel = (LinearLayout) findViewById(R.id.ll_userinfo_tel);
		imgvTelMessage = (ImageView) findViewById(R.id.imgv_userinfo_msg);
		tvTel = (TextView) findViewById(R.id.tv_userinfo_tel);
		llEmail = (LinearLayout) findViewById(R.id.ll_userinfo_email);
		tvEmail = (TextView) findViewById(R.id.tv_userinfo_email);

		btnAddContact = (Button) findViewById(R.id.btn_userinfo_addcontact);
		btnChangeGroup = (Button) findViewById(R.id.btn_userinfo_changegroup);
		btnRemoveGroup = (Button) findViewById(R.id.btn_userinfo_removegroup);
		btnSendMsgs = (Button) findViewById(R.id.btn_userinfo_sendmsg);
	}

	/**
	 * Runs again after a contact is added, after a successful removal and on every REFRESH_INFO,
	 * so each branch sets every view it depends on rather than relying on earlier state.
	 */
	private void initView() {
		// No cached record: build a placeholder whose name and code come from the code part of the
		// parsed id, show the raw id and disable the phone and email rows. The group buttons keep
		// whatever visibility they had, and privateGroupId is not read.
		if (personInfo == null) {
			personInfo = new PersonInfo();
			personInfo.UserId = this.userId;
			personInfo.UserName = UserIDInfo.parse(userId).getUserCode();
			personInfo.UserCode = personInfo.UserName;
			tvName.setText(userId);
			tvUserName.setText(userId);
			tvUserId.setText(userId);
			tvUserDept.setText("");
			tvTel.setText("");
			tvEmail.setText("");
			tvUserJob.setText("");
			llTel.setEnabled(false);
			imgvTelMessage.setEnabled(false);
			llEmail.setEnabled(false);

			imgvPhoto.setImageResource(R.drawable.portrait_original_default_none);
		} else {
			tvName.setText(personInfo.UserName);
			if (personInfo.CustomInfo == null) {
				personInfo.CustomInfo = new PersonCustomInfo();
			}
			// Personal accounts always use the built-in "portrait_personal" image with PhotoType
			// 0, whatever custom photo the record carries.
			if (personInfo.UserType == UserTypeEnum.Personal) {
				personInfo.CustomInfo.PhotoType = 0;
				personInfo.CustomInfo.PhotoName = "portrait_personal";
			}
			personInfo.CustomInfo.UserId = personInfo.UserId;
			photo = BitmapUtil.getPersonPhoto(getApplicationContext(), personInfo.CustomInfo);
			imgvPhoto.setImageBitmap(photo);

			// PhotoType 1 names a stored photo; if the local photo store lacks it, custom info is
			// requested using a copy holding only type, name and user id. A matching
			// UPDATE_PERSON_CUSTOMINFO, handled in getMessage, saves and shows the photo.
			if (personInfo.CustomInfo.PhotoType == 1) {
				PhotoData data = PhotoData.getInstance(getApplicationContext());
				if (!data.isPhotoExist(personInfo.CustomInfo.PhotoName)) {
					PersonCustomInfo tempCustomInfo = new PersonCustomInfo();
					tempCustomInfo.PhotoType = 1;
					tempCustomInfo.PhotoName = personInfo.CustomInfo.PhotoName;
					tempCustomInfo.UserId = personInfo.UserId;
					myApp.getClient().getUserManager().getPersonCustomInfo(tempCustomInfo);
				}
			}

			tvUserName.setText(personInfo.UserName);
			tvUserId.setText(personInfo.UserCode);
			tvUserDept.setText(personInfo.Dept);
			tvUserJob.setText(personInfo.JobRank);
			tvTel.setText(personInfo.Phone);
			// The row and the SMS icon are enabled only for a non-empty phone; makeCall and
			// sendMessage repeat the same check.
			llTel.setEnabled(!Utils.isNullOrEmpty(personInfo.Phone));
			imgvTelMessage.setEnabled(!Utils.isNullOrEmpty(personInfo.Phone));
			tvEmail.setText(personInfo.UserEmail);
			llEmail.setEnabled(!Utils.isNullOrEmpty(personInfo.UserEmail));

			ContactsData data = new ContactsData(this.getApplicationContext());
			// The group id is re-read from the contacts store on every call, so the buttons below
			// follow the stored membership, not the value returned by an earlier dialog.
			this.privateGroupId = data.getPrivateGroupId(this.userId);
			data.close();

			if (Utils.isNullOrEmpty(this.privateGroupId)) {
				btnAddContact.setVisibility(View.VISIBLE);
				btnChangeGroup.setVisibility(View.GONE);
				btnRemoveGroup.setVisibility(View.GONE);
			} else {
				btnAddContact.setVisibility(View.GONE);
				btnChangeGroup.setVisibility(View.VISIBLE);
				btnRemoveGroup.setVisibility(View.VISIBLE);
			}

			// Applied after the membership check so that personal accounts hide all four action
			// buttons regardless of group state.
			if (personInfo.UserType == UserTypeEnum.Personal) {
				btnAddContact.setVisibility(View.GONE);
				btnChangeGroup.setVisibility(View.GONE);
				btnRemoveGroup.setVisibility(View.GONE);
				btnSendMsgs.setVisibility(View.GONE);
			}

			if (personInfo.AdditionalInfos != null && personInfo.AdditionalInfos.size() > 0) {
				UserAdditioninfoAdapter adapter = new UserAdditioninfoAdapter(this, personInfo.AdditionalInfos);
				lvAdditionInfos.setAdapter(adapter);
				// The list is sized to show every row at full height, and the touch listener
				// consumes all touches so the list never scrolls inside the page.
				Utils.setListViewHeightBasedOnChildren(lvAdditionInfos);
				lvAdditionInfos.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						return true;// 不让其滚动
					}
				});
			}
		}
	}

	/**
	 * Click handler for the views in the layout; ids not listed are ignored.
	 */
	public void viewClick(View view) {
		switch (view.getId()) {
		case R.id.rl_userinfo_title:
			back();
			break;
		case R.id.ll_userinfo_email:
			sendEmail();
			break;
		case R.id.imgv_userinfo_msg:
			sendMessage();
			break;
		case R.id.ll_userinfo_tel:
			makeCall();
			break;
		case R.id.btn_userinfo_addcontact:
			btnAddToGroup();
			break;
		case R.id.btn_userinfo_sendmsg:
			startToChat();
			break;
		case R.id.btn_userinfo_changegroup:
			btnChangeGroup();
			break;
		case R.id.btn_userinfo_removegroup:
			btnRemoveGroup();
			break;
		}
	}

	/**
	 * On RESULT_OK the caller receives the userId extra so it can refresh that one contact;
	 * otherwise it gets RESULT_CANCELED.
	 */
	private void back() {
		if (personInfoChanged) {
			myApp.setIsContactsUpdated(true);
			Intent data = new Intent();
			data.putExtra("userId", this.userId);
			this.setResult(RESULT_OK, data);
		} else {
			this.setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// back() sets the result and calls finish() before the default back handling runs.
		back();
		super.onBackPressed();
	}

	private void makeCall() {
		if (!Utils.isNullOrEmpty(personInfo.Phone)) {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + personInfo.Phone));
			startNewActivity(intent);
		}
	}

	private void sendMessage() {
		if (!Utils.isNullOrEmpty(personInfo.Phone)) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + personInfo.Phone));
			startNewActivity(intent);
		}
	}

	private void sendEmail() {
		if (!Utils.isNullOrEmpty(personInfo.UserEmail)) {

			Uri uri = Uri.parse("mailto:" + personInfo.UserEmail);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			startNewActivity(intent);
		}
	}

	/**
	 * Exceptions are swallowed, so an intent no app can handle, or ACTION_CALL refused for lack of
	 * permission, leaves the page as it is.
	 */
	private void startNewActivity(Intent intent) {
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adding needs a live connection; PrivateGroupEditActivity opens in pick-only mode, and its
	 * chosen group id comes back as the "groupId" extra.
	 */
	private void btnAddToGroup() {
		if (!myApp.getClient().getConnected()) {
			this.toast(getString(R.string.offlineToAddContact), true, Toast.LENGTH_SHORT);
		} else {
			Intent intent = new Intent(this, PrivateGroupEditActivity.class);
			intent.putExtra("canEdit", false);
			intent.putExtra("userId", personInfo.UserId);
			intent.putExtra("title", R.string.private_group_state_select);
			this.startActivityForResult(intent, REQUEST_CODE_ADD);
		}
	}

	private void btnChangeGroup() {
		if (!myApp.getClient().getConnected()) {
			this.toast(getString(R.string.offlineToChangeContactGroup), true, Toast.LENGTH_SHORT);
		} else {
			Intent intent = new Intent(this, PrivateGroupEditActivity.class);
			intent.putExtra("canEdit", false);
			intent.putExtra("groupId", privateGroupId);
			intent.putExtra("title", R.string.ChangeGroup);
			intent.putExtra("userId", personInfo.UserId);
			this.startActivityForResult(intent, REQUEST_CODE_CHANGE);
		}
	}

	/**
	 * Only asks for confirmation; the connection check and the actual removal happen in
	 * sureToRemove once the dialog returns a non-cancel result.
	 */
	private void btnRemoveGroup() {
		Intent data = new Intent(UserInfoActivity.this, UTUDialog.class);
		UTUDialogArgus argus = new UTUDialogArgus();
		argus.msg = getResources().getString(R.string.sureToRemoveGroup);
		argus.title = getResources().getString(R.string.removeGroup);
		data.putExtra("UTUDialog_Argus", argus);
		this.startActivityForResult(data, REQUEST_CODE_SURETOREMOVE);
	}

	private void sureToRemove() {
		if (!myApp.getClient().getConnected()) {
			this.toast(this.getString(R.string.offlineToDeleteContact), true, Toast.LENGTH_SHORT);
		} else {
			// The request runs off the UI thread; its callback answers through sendMessage and the
			// Handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					removeFromGroup();
				}
			}).start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The own-profile case has no UI of its own, so the MyInfoActivity result is passed
		// straight on and this activity closes.
		if (requestCode == REQUEST_CODE_GOTO_MYINFO) {
			this.personInfoChanged = resultCode == RESULT_OK;
			back();
		} else if (resultCode != RESULT_CANCELED) {
			if (data != null) {
				// A result without a "groupId" extra sets privateGroupId to null.
				this.privateGroupId = data.getStringExtra("groupId");
			}
			personInfoChanged = true;
			// A REQUEST_CODE_CHANGE result falls through with only the new group id and the
			// changed flag recorded.
			switch (requestCode) {
			case REQUEST_CODE_ADD:
				initView();
				break;
			case REQUEST_CODE_SURETOREMOVE:
				sureToRemove();
				break;
			}
		}
	}

	/**
	 * The request lists this user as the only person to delete from their group.
	 */
	private void removeFromGroup() {
		EditorGroupInfoContract contract = new EditorGroupInfoContract();
		contract.DelPersons = new ArrayList<PersonInfo>();
		contract.DelPersons.add(personInfo);

		myApp.getClient().getUserManager().EditorGroupInfoQuery(contract, removeFromGroupCallback());
	}

	private UTUCallback removeFromGroupCallback() {
		return new UTUCallback() {

			@Override
			public void onComplete(byte[] info) {
				// Defaults describe a failure with resultFlag 0; only a non-negative code plus a
				// successful local delete turns them into success with flag -1.
				int what = UserInfoActivity.REMOVE_GROUP;
				int resultFlag = 0;
				String errString = getString(R.string.failedToDeleteContact);

				// Item1 is a result code: negative means the server refused, and Item2 may add its
				// reason, e.g. "failed:" followed by that text. A null code keeps the plain
				// failure text.
				UTUTuple2<Integer, String> result = UTUTuple2.getInstance(info, Integer.class, String.class);
				if (result.Item1 != null) {
					if (result.Item1 < 0) {
						if (!Utils.isNullOrEmpty(result.Item2)) {
							errString += ":" + result.Item2;
						}
					} else {
						ContactsData data = new ContactsData(UserInfoActivity.this.getApplicationContext());
						// With a non-negative code, for example 12, the user is removed from the
						// local store and 12 is saved as the contacts version; if the local delete
						// fails, the failure message still goes out.
						boolean delResult = data.removePersonFromGroup(UserInfoActivity.this.userId);
						if (delResult) {
							data.updateVersion(result.Item1);
							errString = getString(R.string.successToDeleteContact);
							resultFlag = -1;
						}
						data.close();
					}
				}
				// Flag -1 makes handleMessage rerun initView, which re-reads the group id and
				// redraws the buttons.
				sendMessage(what, resultFlag, errString);
			}

			@Override
			public void onTimeout() {
				sendMessage(REMOVE_GROUP, 0, getString(R.string.timeoutToDeleteContact));
			}

			@Override
			public void onError(CallbackErrorTypeEnum errType, String errMsg) {
				String msg = getString(R.string.failedToDeleteContact);
				if (!Utils.isNullOrEmpty(errMsg)) {
					msg += ":" + errMsg;
				}
				// Only these three error types post a message; any other type shows nothing.
				switch (errType) {
				case Abort:
				case ConnectionInterrupted:
				case CustomError:
					sendMessage(REMOVE_GROUP, 0, msg);
					break;
				}
			}
		};
	}

	/**
	 * Distinct from the no-argument sendMessage that opens SMS: packs the code into what, the flag
	 * into arg1 and the text under "msg" for handleMessage.
	 */
	private void sendMessage(int code, int resultFlag, String err) {
		Message msg = new Message();
		msg.what = code;
		msg.arg1 = resultFlag;
		Bundle data = new Bundle();
		data.putString("msg", err);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	private void startToChat() {
		ChatData chatData = new ChatData(this.getApplicationContext());
		// The chat id is built from both user ids; a chat record is inserted only when none is
		// stored under that id yet.
		String chatID = chatData.createChatID(myApp.getClient().getCurrentUserID(), personInfo.UserId);
		if (Utils.isNullOrEmpty(chatData.getChatID(chatID))) {
			ChatInfoContract chatInfo = new ChatInfoContract();
			chatInfo.ChatID = chatID;
			chatInfo.ChatName = personInfo.UserName;
			chatInfo.setUsers(personInfo.UserId);
			chatInfo.ContactTime = new Date();
			chatData.insertChatInfo(chatInfo);
		}
		chatData.close();
		ChatViewHandlerInfo view = new ChatViewHandlerInfo(chatID, personInfo.UserName);
		Intent intent = new Intent(this, ChatFormActivity.class);
		// CLEAR_TOP reuses an existing chat screen in the task and closes the activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("chatview", view);
		this.startActivity(intent);
	}

	@Override
	public void getMessage(TranObject<?> msg) {
		// Pushed updates are ignored in the own-profile case, where no views exist.
		if (!userId.equalsIgnoreCase(myApp.getClient().getCurrentUserID())) {
			TranObjectType type = msg.getType();
			switch (type) {
			case UPDATE_PERSON_CUSTOMINFO:
				PersonCustomInfo customInfo = (PersonCustomInfo) msg.getObject();
				if (customInfo != null && Utils.CompareStringIgnoreCase(customInfo.UserId, userId) == 0) {
					// The photo is saved and decoded here, and only the view update is posted
					// through SET_PHOTO.
					PhotoData.getInstance(this.getApplicationContext()).saveUserPhoto(customInfo);
					photo = BitmapUtil.getPersonPhoto(this.getApplicationContext(), customInfo);
					this.personInfoChanged = true;
					handler.sendEmptyMessage(SET_PHOTO);
				}
				break;
			case UPDATE_PERSONINFO:
				PersonInfo result = (PersonInfo) msg.getObject();
				if (result != null && Utils.CompareStringIgnoreCase(result.UserId, userId) == 0) {
					// A changed photo name marks the profile as changed, e.g. old "a" and new "b"
					// gives true, and a null old CustomInfo compares as a null name; once true,
					// the flag stays true.
					if (!personInfoChanged && result.CustomInfo != null) {
						personInfoChanged = Utils.CompareStringIgnoreCase(
								personInfo.CustomInfo == null ? null : personInfo.CustomInfo.PhotoName,
								result.CustomInfo.PhotoName) == 0 ? false : true;
					}
					// The fresh record replaces the shown one and is written to the local chat
					// store before REFRESH_INFO redraws every field.
					this.personInfo = result;
					ChatData data = new ChatData(this.getApplicationContext());
					data.updateUserInfo(personInfo);
					data.close();
					handler.sendEmptyMessage(REFRESH_INFO);
				}
				break;
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case REMOVE_GROUP:
			Bundle data = msg.getData();
			if (data != null) {
				String errString = data.getString("msg");
				if (!Utils.isNullOrEmpty(errString)) {
					this.toast(errString, true, Toast.LENGTH_SHORT);
				}
			}
			if (msg.arg1 == -1) {
				this.initView();
			}
			break;
		case SET_PHOTO:
			// A null bitmap from getPersonPhoto falls back to the default portrait.
			if (photo != null) {
				imgvPhoto.setImageBitmap(photo);
			} else {
				imgvPhoto.setImageResource(R.drawable.portrait_original_default_none);
			}
			break;
		case REFRESH_INFO:
			initView();
			break;
		}
		return false;
	}

}
