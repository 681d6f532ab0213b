/*
 * Shows the user's private contact groups, read from the local contacts store, in one of two modes
 * chosen by the "canEdit" intent extra. In edit mode, rows can be selected, created, renamed or
 * deleted; create, rename and delete confirmation run through dialogs started for a result. In
 * select mode, a person given by the intent is added to, or moved into, the tapped group. Server
 * requests go through EditorGroupInfoQuery, and their callbacks update the local store and post
 * messages to this activity's own Handler.Callback. The flag groupsChanged, shared by all these
 * paths, decides the result code that back() returns.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.PrivateGroupListAdapter;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.db.ContactsData;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.ContactGroupInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.EditorGroupInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 私有分组编辑窗体
 */
public class PrivateGroupEditActivity extends BaseActivity implements
		Handler.Callback {
	/**
	 * Message "what" codes handled in handleMessage; the adapter also posts the edit and delete
	 * image view IDs through the same handler, with the row index in arg1.
	 */
	private static final int REFRESH_DATA = 0;
	private static final int CHANGE_GROUP = 4;
	private static final int DELETE_GROUP = 5;
	private static final int GROUP_NOTCHANGED = 6;

	/**
	 * Request codes for startActivityForResult; CREATE and EDIT are also sent to the dialog as its
	 * "requestCode" extra.
	 */
	public static final int REQUEST_CODE_CREATE = 1;
	public static final int REQUEST_CODE_EDIT = 2;
	private static final int REQUEST_CODE_DELETE = 3;

	private PrivateGroupListAdapter adapter;
	private TextView tvTitle;
	private List<ContactGroupInfo> list;
	private Handler handler;
	private ListView lvGroups;
	private ContactGroupInfo newContactGroupInfo;
	/**
	 * Row captured by the edit or delete click and read later by onActivityResult and by the
	 * delete callback, so it must be set before those dialogs return.
	 */
	private ContactGroupInfo currentGroupInfo;
	/**
	 * Set on the first tap in select mode and never cleared, so only one group request can start
	 * per activity.
	 */
	private boolean isSelected;
	private PersonInfo personInfo; // 个人信息
	private String originalGroupId; // 原始组Id
	// 当前选中的组的Id
	private String currentId;
	private ProgressDialog pdDialog;
	private UTUApplication myApp;

	/**
	 * Overwritten by sendMessage after each server reply, so a failed reply clears a true value
	 * set earlier by create or rename.
	 */
	private boolean groupsChanged = false;

	/**
	 * 是否编辑状态,true:编辑;false:选择
	 */
	private boolean canEdit = true;

	/** 是否为加入组操作 */
	private boolean isAddToGroup = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.private_group_edit);
		tvTitle = (TextView) findViewById(R.id.tv_private_group_state);
		lvGroups = (ListView) findViewById(R.id.lv_private_group);
		lvGroups.setOnItemClickListener(onItemClickListener);
		handler = new Handler(this);
		this.myApp = (UTUApplication) this.getApplication();
		isSelected = false;

		// 默认处于可编辑状态
		int titleValue;
		Intent intent = getIntent();
		// A title resource ID of 0, which is also the default when the extra is missing, falls
		// back to the standard edit title.
		titleValue = intent.getIntExtra("title", 0);
		if (titleValue == 0) {
			tvTitle.setText(R.string.private_group_state_edit);
		} else {
			tvTitle.setText(titleValue);
		}
		canEdit = intent.getBooleanExtra("canEdit", true);
		// 选择状态
		if (!canEdit) {
			// In select mode the person comes from the intent; an empty groupId means the person
			// has no group yet, so a tap adds them instead of moving them.
			personInfo = new PersonInfo();
			personInfo.DeptCode = intent.getStringExtra("groupId");
			personInfo.UserId = intent.getStringExtra("userId");
			// 组ID为空时，表示为加入组操作
			isAddToGroup = Utils.isNullOrEmpty(personInfo.DeptCode);
			originalGroupId = personInfo.DeptCode;
		}
		initData();
	}

	/**
	 * 初始化组数据
	 */
	private void initData() {
		// Loads the groups from the local database each time; the list is shared with the adapter,
		// so later add and remove calls on it show after notifyDataSetChanged.
		ContactsData contactsData = new ContactsData(getApplicationContext());
		list = contactsData.getPrivateGroups();
		contactsData.close();
		if (canEdit) {
			adapter = new PrivateGroupListAdapter(PrivateGroupEditActivity.this,
					handler, list);
		} else {
			// Select mode passes false and the person's current group ID to the adapter instead of
			// using edit controls.
			adapter = new PrivateGroupListAdapter(PrivateGroupEditActivity.this,
					handler, list, false, personInfo.DeptCode);
		}
		lvGroups.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		// back() sets the result and calls finish before the default back handling runs.
		back(null);
		super.onBackPressed();
	}

	/**
	 * 返回按钮点击事件
	 * 
	 * @param view
	 */
	public void back(View view) {
		// Result 0 is RESULT_CANCELED; only a recorded change returns RESULT_OK and marks contacts
		// as updated app-wide.
		int resultCode = 0;
		if (groupsChanged) {
			resultCode = Activity.RESULT_OK;
			// 编辑状态，无人员信息，只需返回就OK
			if (canEdit) {
				setResult(resultCode);
				// 选择状态 ，返回DeptCode(组Id)
			} else {
				// In select mode the caller receives the group the person now belongs to, taken
				// from the mutated personInfo.
				Intent data = new Intent();
				data.putExtra("groupId", personInfo.DeptCode);
				setResult(resultCode, data);
			}
			myApp.setIsContactsUpdated(true);
		} else {
			setResult(resultCode);
		}
		finish();
	}

	/**
	 * 新建分组按钮点击事件
	 * 
	 * @param view
	 */
	public void createGroup(View view) {
		// 编辑状态则取消组项选择
		if (canEdit) {
			// 选择状态即设置为""
			if (!Utils.isNullOrEmpty(currentId)) {
				// Clears an edit-mode selection before the create dialog opens; nothing is
				// refreshed if no row was selected.
				currentId = "";
				adapter.setSelectedId("");
				handler.sendEmptyMessage(REFRESH_DATA);
			}
		}
		Intent intent = new Intent(this, PrivateGroupEditDialog.class);
		intent.putExtra("requestCode", REQUEST_CODE_CREATE);
		startActivityForResult(intent, REQUEST_CODE_CREATE);
	}

	/**
	 * 组项选择
	 */
	private void groupItemSelected(int index) {
		// Tapping the group the person is already in (compared case-insensitively) sends no
		// request and simply returns via back().
		String id = list.get(index).ID;
		if (!Utils.isNullOrEmpty(originalGroupId)
				&& originalGroupId.equalsIgnoreCase(id)) {
			handler.sendEmptyMessage(GROUP_NOTCHANGED);
			return;
		}
		processDialog();
		// The new group ID is written into personInfo before the request, and the reply callbacks
		// read it back from there.
		personInfo.DeptCode = id;

		// The request is started off the UI thread; callbacks report back only through handler
		// messages, which run handleMessage on the thread that created the handler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 加入组操作
				if (isAddToGroup) {
					addPersonToGroup(personInfo);
				}
				// 更改组操作
				else {
					changePersonGroup(personInfo);
				}
			}
		}).start();
	}

	/**
	 * 编辑分组按钮点击事件
	 */
	private void btnEditClick(int index) {
		// Passes the row's ID and name so the dialog can show and return the edited name.
		currentGroupInfo = list.get(index);
		Intent intent = new Intent(this, PrivateGroupEditDialog.class);
		intent.putExtra("id", currentGroupInfo.ID);
		intent.putExtra("name", currentGroupInfo.Name);
		intent.putExtra("requestCode", REQUEST_CODE_EDIT);
		startActivityForResult(intent, REQUEST_CODE_EDIT);
	}

	/**
	 * 编辑分组后进行更新
	 * @param requestCode 请求代码
	 * @param resultCode 响应代码
	 * @param data 返回结果数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result first marks groups as changed; results other than OK are ignored.
		if (resultCode == Activity.RESULT_OK) {
			groupsChanged = true;
			if (requestCode == REQUEST_CODE_DELETE) {
				deleteGroup();
			} else if (requestCode == REQUEST_CODE_CREATE) {
				newContactGroupInfo = new ContactGroupInfo();
				newContactGroupInfo.ID = data.getStringExtra("id");
				newContactGroupInfo.Name = data.getStringExtra("name");
				list.add(newContactGroupInfo);
				// A group created in select mode does not count as a change, so back() alone will
				// not return RESULT_OK for it.
				groupsChanged = canEdit;
				handler.sendEmptyMessage(REFRESH_DATA);
			} else if (requestCode == REQUEST_CODE_EDIT) {
				// Renames the row in place; currentGroupInfo is the same object as the list entry,
				// so a refresh shows the new name.
				currentGroupInfo.Name = data.getStringExtra("name");
				handler.sendEmptyMessage(REFRESH_DATA);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 删除分组按钮点击事件
	 * 
	 * @param index
	 *            组在列表中的位置
	 */
	private void btnDelClick(int index) {
		// Confirmation goes through UTUDialog; only an OK result on REQUEST_CODE_DELETE reaches
		// deleteGroup.
		currentGroupInfo = list.get(index);
		String msg = getResources().getString(R.string.sureToDeleteGroup);
		Intent intent = new Intent(this, UTUDialog.class);
		UTUDialogArgus argus = new UTUDialogArgus();
		argus.msg = msg;
		argus.title = getResources().getString(R.string.deleteGroup) + ":"
				+ currentGroupInfo.Name;
		intent.putExtra("UTUDialog_Argus", argus);
		startActivityForResult(intent, REQUEST_CODE_DELETE);
	}

	/**
	 * 删除分组操作
	 */
	private void deleteGroup() {
		// When the client is offline, a toast is shown and no progress dialog or request is
		// started.
		if (!myApp.getClient().getConnected()) {
			toast(getString(R.string.offlineToDeletePrivateGroup), true, Toast.LENGTH_SHORT);
		} else {
			processDialog();
			EditorGroupInfoContract param = new EditorGroupInfoContract();
			param.DelGroups = new ArrayList<ContactGroupInfo>();
			// Sends a single-group delete; the reply arrives in deleteGroupCallback.
			param.DelGroups.add(currentGroupInfo);
			myApp.getClient().getUserManager()
					.EditorGroupInfoQuery(param, deleteGroupCallback());
		}

	}

	/**
	 * 修改联系人所属分组
	 * 
	 * @param personInfo
	 *            人员信息
	 */
	private void changePersonGroup(PersonInfo personInfo) {
		// When offline, the failure is posted as a CHANGE_GROUP message, so the activity still
		// shows the toast and closes.
		if (!myApp.getClient().getConnected()) {
			sendMessage(CHANGE_GROUP, 0,
					getString(R.string.offlineToChangePrivateGroup));
		} else {
			EditorGroupInfoContract param = new EditorGroupInfoContract();
			param.ModifyPersons = new ArrayList<PersonInfo>();
			param.ModifyPersons.add(personInfo);
			myApp.getClient().getUserManager()
					.EditorGroupInfoQuery(param, changeGroupCallback());
		}
	}

            /**
             * 增加人员到分组
             * @param personInfo 人员信息
             */
	private void addPersonToGroup(PersonInfo personInfo) {
		
		// Unlike the change and delete paths, this sends the add request without checking the
		// connection first.
		EditorGroupInfoContract param = new EditorGroupInfoContract();
		param.AddPersons = new ArrayList<PersonInfo>();
		param.AddPersons.add(personInfo);
		myApp.getClient().getUserManager()
				.EditorGroupInfoQuery(param, addPersonToGroupCallback());
	}

            /**
             * 删除组操作回调
             * @return UTU回调
             */
	private UTUCallback deleteGroupCallback() {
		return new UTUCallback() {
			@Override
			public void onComplete(byte[] info) {
				// Reply is a tuple of (Integer, String): a negative Item1 is an error whose Item2
				// text is appended, otherwise Item1 is the new contacts version.
				int resultFlag = 0;
				String mString = getString(R.string.failedToDeleteGroup);
				UTUTuple2<Integer, String> result = UTUTuple2.getInstance(
						info, Integer.class, String.class);
				if (result.Item1 != null) {
					// 如果小于0,则为异常，否则为版本号
					if (result.Item1 < 0) {
						if (!Utils.isNullOrEmpty(result.Item2)) {
							mString += "：" + result.Item2;
						}
					} else {
						// Example: Item1 = 12 deletes the group locally; if that succeeds, the
						// stored version becomes 12, the row leaves the list and the success text
						// is used.
						ContactsData contactsData = new ContactsData(
								getApplicationContext());
						boolean delResult = contactsData
								.deleteGroup(currentGroupInfo.ID);
						if (delResult) {
							contactsData.updateVersion(result.Item1);
							mString = getString(R.string.successToDeleteGroup);
							list.remove(currentGroupInfo);
						}
						contactsData.close();
						adapter.setSelectedId("");
						// -1 equals Activity.RESULT_OK, so sendMessage sets groupsChanged even
						// when the local delete failed; a null or negative Item1 leaves 0 and
						// clears it.
						resultFlag = -1;
					}
				}
				sendMessage(DELETE_GROUP, resultFlag, mString);
			}

			@Override
			public void onTimeout() {
				sendMessage(DELETE_GROUP, 0,
						getString(R.string.timeoutToDeleteGroup));
			}

			@Override
			public void onError(CallbackErrorTypeEnum errType, String errMsg) {
				String msg = getString(R.string.failedToDeleteGroup);
				if (!Utils.isNullOrEmpty(errMsg))
					msg += ":" + errMsg;
				// Only these three error types post a message; other types post none, so the
				// progress dialog is not dismissed by this callback.
				switch (errType) {
				case CustomError:
				case ConnectionInterrupted:
				case Abort:
					sendMessage(DELETE_GROUP, 0, msg);
					break;
				default:
					break;
				}
			}
		};
	}

            /**
             * 更改人员所属组回调
             * @return UTU回调
             */
	private UTUCallback changeGroupCallback() {
		return new UTUCallback() {
			@Override
			public void onComplete(byte[] info) {
				int resultFlag = 0;
				String mString = getString(R.string.failedToChangeGroup);
				UTUTuple2<Integer, String> result = UTUTuple2.getInstance(
						info, Integer.class, String.class);
				if (result.Item1 != null) {
					// 如果小于0,则为异常，否则为版本号
					if (result.Item1 < 0) {
						if (!Utils.isNullOrEmpty(result.Item2)) {
							mString += "：" + result.Item2;
						}
					} else {
						ContactsData contactsData = new ContactsData(
								getApplicationContext());
						// Moves the person locally to personInfo.DeptCode, and stores the new
						// version only if that update succeeds.
						boolean updateResult = contactsData.changePersonGroup(
								personInfo.UserId, personInfo.DeptCode);
						if (updateResult) {
							contactsData.updateVersion(result.Item1);
							mString = getString(R.string.successToChangeGroup);
						}
						contactsData.close();
						resultFlag = -1;
					}
				}
				sendMessage(CHANGE_GROUP, resultFlag, mString);
			}

			@Override
			public void onTimeout() {
				sendMessage(CHANGE_GROUP, 0,
						getString(R.string.timeoutToChangeGroup));
			}

			@Override
			public void onError(CallbackErrorTypeEnum errType, String errMsg) {
				String msg = getString(R.string.failedToChangeGroup);
				if (!Utils.isNullOrEmpty(errMsg))
					msg += ":" + errMsg;
				switch (errType) {
				case CustomError:
				case ConnectionInterrupted:
				case Abort:
					sendMessage(CHANGE_GROUP, 0, msg);
					break;
				default:
					break;
				}
			}
		};
	}

            /**
             * 增加人员到分组回调
             * @return UTU回调
             */
	private UTUCallback addPersonToGroupCallback() {
		return new UTUCallback() {
			@Override
			public void onComplete(byte[] info) {
				// Same reply handling as the change callback, but it adds the person to the group
				// locally and uses the add-contact texts.
				int resultFlag = 0;
				String mString = getString(R.string.failedToAddContact);
				UTUTuple2<Integer, String> result = UTUTuple2.getInstance(
						info, Integer.class, String.class);
				if (result.Item1 != null) {
					// 如果小于0,则为异常，否则为版本号
					if (result.Item1 < 0) {
						if (!Utils.isNullOrEmpty(result.Item2)) {
							mString += "：" + result.Item2;
						}
					} else {
						ContactsData contactsData = new ContactsData(
								getApplicationContext());
						boolean addResult = contactsData.addPersonToGroup(
								personInfo.UserId, personInfo.DeptCode);
						if (addResult) {
							contactsData.updateVersion(result.Item1);
							mString = getString(R.string.successToAddContact);
						}
						contactsData.close();
						resultFlag = -1;
					}
				}
				// Posts CHANGE_GROUP, so the add and the move share the same dismiss, toast and
				// close handling.
				sendMessage(CHANGE_GROUP, resultFlag, mString);
			}

			@Override
			public void onTimeout() {
				sendMessage(CHANGE_GROUP, 0,
						getString(R.string.timeoutToAddContact));
			}

			@Override
			public void onError(CallbackErrorTypeEnum errType, String errMsg) {
				String msg = getString(R.string.failedToAddContact);
				if (!Utils.isNullOrEmpty(errMsg))
					msg += ":" + errMsg;
				switch (errType) {
				case CustomError:
				case ConnectionInterrupted:
				case Abort:
					sendMessage(CHANGE_GROUP, 0, msg);
					break;
				default:
					break;
				}
			}
		};
	}

            /**
             * 发送信息
             * @param flag 标记
             * @param resultFlag 结果标记
             * @param err 异常信息
             */
	private void sendMessage(int flag, int resultFlag, String err) {

		// resultFlag -1 (RESULT_OK) means success; any other value sets groupsChanged to false
		// before the message is queued.
		groupsChanged = (resultFlag == Activity.RESULT_OK);
		Message msg = new Message();
		msg.what = flag;
		Bundle data = new Bundle();
		data.putString("message", err);
		msg.setData(data);
		this.handler.sendMessage(msg);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case REFRESH_DATA:
			adapter.notifyDataSetChanged();
			break;
		// Edit and delete taps arrive from the adapter through the handler, with the row position
		// in arg1.
		case R.id.imgv_private_group_listitem_edit:
			btnEditClick(msg.arg1);
			break;
		case R.id.imgv_private_group_listitem_delete:
			btnDelClick(msg.arg1);
			break;
		// Both add and move end here: dismiss the dialog, show the result text, then return to the
		// caller with groupsChanged deciding the result.
		case CHANGE_GROUP:
			pdDialogDismiss();
			toast(msg.getData().getString("message"), true, Toast.LENGTH_SHORT);
			back(null);
			break;
		// Delete keeps the activity open and refreshes the list only when the reply succeeded and
		// the row was removed.
		case DELETE_GROUP:
			pdDialogDismiss();
			toast(msg.getData().getString("message"), true, Toast.LENGTH_SHORT);
			if (groupsChanged) {
				adapter.notifyDataSetChanged();
			}
			break;
		case GROUP_NOTCHANGED:
			back(null);
			break;
		default:
			break;
		}
		// Returning false lets the Handler also run its own handleMessage after this one.
		return false;
	}

	/**
	 * 项目单击事件
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// 编辑状态
			if (canEdit) {
				// In edit mode a tap only marks the row as selected; the ID check below returns
				// before any state changes.
				ContactGroupInfo con = list.get(position);
				// 不能选择默认分组
				if (con.ID
						.equalsIgnoreCase("00000000-0000-0000-0000-000000000000"))
					return;
				currentId = con.ID;
				adapter.setSelectedId(con.ID);
				handler.sendEmptyMessage(REFRESH_DATA);
			} else {
				// 选择状态,只允许选择一次
				if (!isSelected) {
					// Set before the request starts, so quick repeated taps cannot send a second
					// request.
					isSelected = true;
					// 分组改变处理
					groupItemSelected(position);
				}
			}

		}
	};

	private void processDialog() {
		if (pdDialog == null) {
			// Created once and reused; it cannot be cancelled, so it stays on screen until a
			// handler message dismisses it.
			pdDialog = new ProgressDialog(this, R.style.progressdialog);
			pdDialog.setCancelable(false);
		}
		pdDialog.setMessage(getString(R.string.waiting));
		pdDialog.show();
	}

	/**
	 * 关闭等待对话框
	 */
	private void pdDialogDismiss() {
		// Guards against a dismiss before the dialog was ever created, for example on the offline
		// move path.
		if (pdDialog != null) {

			pdDialog.dismiss();
		}
	}

}
