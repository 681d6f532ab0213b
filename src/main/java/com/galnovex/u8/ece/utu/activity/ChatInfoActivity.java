/*
 * Shows a discussion group's name, member count and member grid, and lets the user rename it, add
 * members, leave it or, as its manager, dissolve it. Data is read from local chat storage first,
 * then refreshed from the server when connected. Each change goes back through initData, which
 * rebuilds the grid from storage. Rename and add-member run in other activities whose results come
 * back in onActivityResult. Group events pushed by the client arrive in getMessage, which may
 * close the screen with ExistGroupResultCode.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.ChatInfoAdapter;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChatInfoActivity extends BaseActivity implements View.OnClickListener {

	private String chatID;
	private ChatInfoContract chatInfo;
	/**
	 * Backs the grid with one entry per member plus a trailing placeholder whose UserCode is
	 * FunctionNew.
	 */
	private List<PersonInfo> userList = new ArrayList<PersonInfo>();
	private ChatInfoAdapter adapter;
	private ChatData chatData;
	private UTUApplication app;

	private ImageButton ibBack;
	private TextView tvTitle;
	private TextView tvDisName;
	private ImageView ivEditDisName;
	private TextView tvDisNumber;
	private GridView gvUsers;
	private Button btnOut;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_info);
		app = (UTUApplication) getApplication();
		chatID = getIntent().getStringExtra(ChatActivityContans.ChatInfoParamter);
		chatData = new ChatData(this);
		initView();
		// Local data fills the screen first; updateDisInfo replaces it when the server answers.
		initData();
		updateDisInfo();
	}

	private void initView() {
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibBack.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setOnClickListener(this);
		tvDisName = (TextView) findViewById(R.id.tv_DisName);
		ivEditDisName = (ImageView) findViewById(R.id.iv_editDisName);
		ivEditDisName.setOnClickListener(this);
		tvDisName.setOnClickListener(this);
		tvDisNumber = (TextView) findViewById(R.id.tv_DisNumber);
		btnOut = (Button) findViewById(R.id.btn_out);
		btnOut.setOnClickListener(this);
		gvUsers = (GridView) findViewById(R.id.lv_userlist);
		adapter = new ChatInfoAdapter(this, userList);
		gvUsers.setAdapter(adapter);
		gvUsers.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				PersonInfo user = adapter.getItem(position);
				if (user == null)
					return;
				// The placeholder is recognised by its UserCode and opens addUser instead of the
				// user details screen.
				if ("FunctionNew".equals(user.UserCode)) {
					addUser();
				} else {
					Intent intent = new Intent(ChatInfoActivity.this, UserInfoActivity.class);
					intent.putExtra(ChatActivityContans.USERID, user.UserId);
					startActivity(intent);
				}
			}
		});
	}

	private void initData() {
		// Returns early when nothing is stored, leaving chatInfo null; the name, count and button
		// text then stay as laid out.
		chatInfo = chatData.getChatInfo(chatID);
		if (chatInfo == null)
			return;
		tvDisName.setText(chatInfo.ChatName);
		userList.clear();
		for (String userID : chatInfo.Users) {
			PersonInfo person = chatData.getPersonInfo(userID);
			// Members missing from local storage are shown with their ID as code and name, so the
			// count still matches.
			if (person == null) {
				person = new PersonInfo();
				person.UserId = userID;
				person.UserCode = userID;
				person.UserName = userID;
			}
			userList.add(person);
		}
		// Added last so the placeholder is always the final grid cell.
		PersonInfo functionNew = new PersonInfo();
		functionNew.UserCode = "FunctionNew";
		userList.add(functionNew);
		adapter.notifyDataSetChanged();
		// Counts members only, not the placeholder.
		tvDisNumber.setText(String.valueOf(chatInfo.Users.size()));
		btnOut.setText(isManager() ? R.string.dissolveGroup : R.string.outGroup);
	}

	private boolean isManager() {
		// The user is manager only when SuperManager matches the current user ID, ignoring case;
		// an absent or empty SuperManager means not manager.
		return chatInfo != null && !Utils.isNullOrEmpty(chatInfo.SuperManager)
				&& chatInfo.SuperManager.equalsIgnoreCase(app.getClient().getCurrentUserID());
	}

	/** 从服务器刷新讨论组人员和管理员 */
	private void updateDisInfo() {
		// When offline, the stored data is kept and no request is sent.
		if (!app.getClient().getConnected())
			return;
		GroupIDContract group = new GroupIDContract();
		group.UID = chatID;
		group.DataSource = "SimpleData";
		app.getClient().getGroupManager().getDisChatInfo(group, new UTUCallback() {

			@Override
			public void onComplete(byte[] info) {
				VoucherInfoContract disInfo = ContractBase.getInstance(VoucherInfoContract.class, info);
				if (disInfo == null || disInfo.GouopID == null)
					return;
				// Converts the server reply into the stored chat form, saves it and reloads the
				// screen on the UI thread.
				ChatInfoContract contract = new ChatInfoContract();
				contract.ChatID = disInfo.GouopID.UID;
				contract.ChatName = disInfo.GouopID.Name;
				contract.Users = disInfo.Users;
				contract.SuperManager = disInfo.SuperManager;
				chatData.updateChatInfo(contract);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						initData();
					}
				});
			}
		});
	}

	private GroupIDContract getGroupID() {
		GroupIDContract group = new GroupIDContract();
		group.UID = chatID;
		group.Name = chatInfo != null ? chatInfo.ChatName : null;
		group.GroupType = GroupTypeEnum.Normal;
		return group;
	}

	private void addUser() {
		if (!app.getClient().getConnected()) {
			toast(R.string.chat_offlineAddUser, true, Toast.LENGTH_SHORT);
			return;
		}
		Intent intent = new Intent(this, ChooseUserFragmentActivity.class);
		// A copy of the current member IDs is passed to the chooser under enabledUserIds.
		intent.putStringArrayListExtra("enabledUserIds", new ArrayList<String>(chatInfo.Users));
		startActivityForResult(intent, ChatActivityContans.AddUserRequest);
	}

	private void modifyName() {
		if (!app.getClient().getConnected()) {
			toast(R.string.chat_offlineEdit, true, Toast.LENGTH_SHORT);
			return;
		}
		Intent intent = new Intent(this, ModifyNameActivity.class);
		intent.putExtra("groupName", chatInfo != null ? chatInfo.ChatName : null);
		intent.putExtra("chatID", chatID);
		startActivityForResult(intent, ChatActivityContans.ModifyNameRequestCode);
	}

	private void outGroup() {
		if (!app.getClient().getConnected()) {
			toast(R.string.chat_offline, true, Toast.LENGTH_SHORT);
			return;
		}
		if (isManager()) {
			// Dissolving asks for confirmation first; in both cases the screen stays open until
			// getMessage receives the matching group event.
			new AlertDialog.Builder(this).setTitle(R.string.prompt)
					.setMessage(R.string.sureToDissolveGroup)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							app.getClient().getGroupManager().dissolveGroup(getGroupID());
						}
					}).setNegativeButton(R.string.cancel, null).show();
		} else {
			app.getClient().getGroupManager().ExitGroup(getGroupID());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
		case R.id.tv_title:
			finish();
			break;
		case R.id.tv_DisName:
		case R.id.iv_editDisName:
			modifyName();
			break;
		case R.id.btn_out:
			outGroup();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both handled results need the returned Intent, so a screen returning none is ignored.
		if (data == null)
			return;
		if (requestCode == ChatActivityContans.ModifyNameRequestCode
				&& resultCode == ChatActivityContans.ModifyNameRequestCode) {
			String newName = data.getStringExtra("newName");
			initData();
			Intent intent = new Intent();
			intent.putExtra("chatName", newName);
			setResult(ChatActivityContans.ChatInfoRequestCode, intent);
		} else if (requestCode == ChatActivityContans.AddUserRequest && resultCode == RESULT_OK) {
			ArrayList<String> list = data.getStringArrayListExtra("userList");
			List<String> newUsers = new ArrayList<String>();
			if (list != null) {
				// Only IDs that are not already members are sent; for example, members [a, b] and
				// a returned list [b, c] send just [c].
				for (String userID : list) {
					if (!chatInfo.Users.contains(userID))
						newUsers.add(userID);
				}
			}
			if (newUsers.size() > 0) {
				app.getClient().getGroupManager().addGroupMember(getGroupID(), newUsers);
				// The local record and grid are updated right after the request, without waiting
				// for a server reply.
				chatInfo.Users.addAll(newUsers);
				chatData.updateChatInfo(chatInfo);
				initData();
			}
		}
	}

	@Override
	public void getMessage(TranObject<?> msg) {
		switch (msg.getType()) {
		case GROUP_EXIT:
			@SuppressWarnings("unchecked")
			UTUTuple2<String, Boolean> result = (UTUTuple2<String, Boolean>) msg.getObject();
			// Events for other groups are ignored.
			if (result == null || !chatID.equals(result.Item1))
				return;
			// If Item2 is true, the group is removed from storage and the in-memory map, and the
			// screen closes with ExistGroupResultCode; if false, only a failure toast is shown.
			if (result.Item2) {
				chatData.delChatInfo(chatID);
				app.getChatInfomMap().remove(chatID);
				setResult(ChatActivityContans.ExistGroupResultCode);
				finish();
			} else {
				toast(R.string.requestFail, true, Toast.LENGTH_SHORT);
			}
			break;
		case GROUPNAME:
			ChatInfoContract chat = (ChatInfoContract) msg.getObject();
			if (chat != null && chatID.equals(chat.ChatID)) {
				// Only the name label changes here; chatInfo keeps its old ChatName until the next
				// initData.
				tvDisName.setText(chat.ChatName);
			}
			break;
		case GROUP_MEMBER_CHANGED:
			ChatInfoContract changed = (ChatInfoContract) msg.getObject();
			if (changed != null && chatID.equals(changed.ChatID)) {
				initData();
			}
			break;
		case GROUP_DISSOLVED:
			GroupIDContract group = (GroupIDContract) msg.getObject();
			if (group != null && chatID.equals(group.UID)) {
				// A dissolve event for this group closes the screen with the same result code as
				// leaving, but local storage is not cleared here.
				setResult(ChatActivityContans.ExistGroupResultCode);
				finish();
			}
			break;
		default:
			break;
		}
	}
}
