/*
 * Shows either the discussion groups or the document discussion groups, chosen by the "chatType"
 * intent extra, and loads them from the local database on a background thread on every resume and
 * pull-down refresh. The loader thread fills tempList and posts DATA_CHANGED to the Handler, so
 * groupList, which backs the adapter, changes only on the main thread. Tapping a row opens
 * ChatFormActivity for that chat. The add button picks users through ChooseUserFragmentActivity
 * and asks the server to create a group, and the callback posts CREATEGROUP back through the same
 * Handler. Search opens a separate activity and hides the title bar until the next resume.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.ChatViewHandler.ChatDiscussHandlerInfo;
import com.galnovex.u8.ece.utu.ChatViewHandler.ChatDocDiscussHandlerInfo;
import com.galnovex.u8.ece.utu.CustomControl.PullDownView;
import com.galnovex.u8.ece.utu.CustomControl.PullDownView.OnPullDownListener;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.DiscussionGroupAdapter;
import com.galnovex.u8.ece.utu.activity.search.DiscussionGroupSearchActivity;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.DiscussionGroupData;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.CrateGroupReturnContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupIDContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.GroupTypeEnum;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.VoucherInfoContract;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own Handler.Callback, so results from worker threads and network callbacks are
 * handled in handleMessage on the thread that built the Handler.
 */
public class DiscussionGroupActivity extends BaseActivity implements
		Handler.Callback {
	/** 请求码- 创建讨论组 */
	private static final int REQUEST_CODE_CREATEDISCUSSION = 1;
	/** 异步-创建讨论组结果 */
	private static final int CREATEGROUP = 2;
	/** 异步-数据改变 */
	private static final int DATA_CHANGED = 0;
	/** 标题栏 */
	private RelativeLayout rlTitle;
	/** 返回 */
	private LinearLayout llTitleBack;
	/** 添加讨论组 */
	private ImageView imgvAddChat;

	/** 搜索栏 */
	private View viewSearch;
	/** 搜索框 */
	private EditText edtSearch;
	/** 下拉刷新控件 */
	private PullDownView pdvDisGroup;
	/** 列表 */
	private ListView lvGroup;
	/** 数据源 */
	private List<ChatInfoContract> groupList;
	/**
	 * Written by the loader thread and read only when DATA_CHANGED is handled, where its contents
	 * are copied into groupList.
	 */
	private List<ChatInfoContract> tempList;
	/** 讨论组适配器 */
	private DiscussionGroupAdapter adapter;
	/** 通用消息处理器 */
	private Handler handler;
	/** 是否在刷新数据 */
	private boolean isUpdating;
	/** 应用程序全局变量 */
	private UTUApplication myApp;
	/** 正在等待对话框 */
	private ProgressDialog pdDialog;
	/** 发起的讨论组,根据该信息即可立刻创建本地数据 */
	private VoucherInfoContract voucherInfoContract;
	
	/** 要显示的讨论组类型(2:讨论组, 3:文档讨论组) */
	private int chatType = 2;

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.discussion_group);
		myApp = (UTUApplication) getApplication();
		// Built in onCreate on the main thread, so both the list reload and the group-creation
		// result are processed on the UI thread.
		handler = new Handler(this);
		isUpdating = false;
		this.initView();
		this.initListener();
		
		Intent intent = getIntent();
		// Keeps 2 when the extra is absent; only exactly 3 switches the title and hides the add
		// button.
		this.chatType = intent.getIntExtra("chatType", this.chatType);
		if(this.chatType == 3){//文档讨论组
			TextView tvDisTitle = (TextView)findViewById(R.id.tv_discuss_title);
			tvDisTitle.setText(R.string.doc_discuss_group);
			// Document discussion groups cannot be created from this screen.
			imgvAddChat.setVisibility(View.GONE);
		}
		edtSearch.setHint(chatType == 2 ? R.string.searchDiscussion : R.string.searchDocDis);
	}
	
	/**
	 * 
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Restores the title bar that startSearchActivity hid.
		this.showTitle();
		// Reloading on every resume lets groups created or changed in other screens appear on
		// return.
		this.initData();
	}

	/**
	 * 初始化数据
	 */
	
	private void initData() {
		// The list and adapter are created once; later loads only replace the list's contents.
		if (groupList == null) {
			groupList = new ArrayList<ChatInfoContract>();
			adapter = new DiscussionGroupAdapter(this, groupList, chatType);
			lvGroup.setAdapter(adapter);
		}
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				DiscussionGroupActivity.this.getDataFromLocal();
			}

		}).start();
	}

	/**
	 * 初始化视图控件
	 */
	private void initView() {
		rlTitle = (RelativeLayout) findViewById(R.id.rl_dis_group_title);
		llTitleBack = (LinearLayout) findViewById(R.id.ll_dis_group_title_back);
		viewSearch = findViewById(R.id.discussion_search);
		edtSearch = (EditText) viewSearch.findViewById(R.id.edt_search);
		// The search field cannot take focus, so a tap opens no keyboard and goes to the click
		// listener, which starts the search screen.
		edtSearch.setFocusable(false);
		edtSearch.setFocusableInTouchMode(false);
		pdvDisGroup = (PullDownView) findViewById(R.id.pdv_discussion_group);
		imgvAddChat = (ImageView) findViewById(R.id.imgv_dis_group_add);
		lvGroup = pdvDisGroup.getListView();
		lvGroup.setDivider(null);
		pdvDisGroup.setIsShowFoot(false);
	}

	/**
	 * 初始化监听器
	 */
	private void initListener() {
		llTitleBack.setOnClickListener(getOnClickListener());
		imgvAddChat.setOnClickListener(getOnClickListener());
		viewSearch.setOnClickListener(getOnClickListener());
		edtSearch.setOnClickListener(getOnClickListener());
		pdvDisGroup.setOnPullDownListener(new OnPullDownListener() {

			@Override
			public void onRefresh() {
				// Refresh completion is signalled right after the load thread starts; the rows
				// themselves update later, when DATA_CHANGED arrives.
				DiscussionGroupActivity.this.initData();
				pdvDisGroup.notifyDidRefresh();
			}

			@Override
			public void onMore() {
				// There are no further pages, and the footer is hidden in initView.
				pdvDisGroup.notifyDidMore();
			}
		});
		pdvDisGroup.getListView().setOnItemClickListener(
				new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View clickedView, int position, long id) {
						// The position indexes groupList directly, since groupList is the
						// adapter's data.
						ChatInfoContract chatInfoContract = groupList
								.get(position);
						if (chatInfoContract != null) {
							Intent intent = new Intent(
									DiscussionGroupActivity.this,
									ChatFormActivity.class);
							// Type 3 is wrapped as ChatDocDiscussHandlerInfo, any other type as
							// ChatDiscussHandlerInfo, and both are passed under "chatview".
							if(chatType == 3){
								ChatDocDiscussHandlerInfo view = new ChatDocDiscussHandlerInfo(
										chatInfoContract.ChatID,
										chatInfoContract.ChatName);
								intent.putExtra("chatview", view);
							}else{
								ChatDiscussHandlerInfo view = new ChatDiscussHandlerInfo(
										chatInfoContract.ChatID,
										chatInfoContract.ChatName);
								intent.putExtra("chatview", view);
							}
							// Request code 101 has no case in onActivityResult, so the chat
							// screen's result is ignored.
							startActivityForResult(intent, 101);
						}
					}
				});
	}

	/**
	 * One listener dispatches by view id, so the back, add and search views share this logic.
	 */
	private OnClickListener getOnClickListener() {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.ll_dis_group_title_back:
					DiscussionGroupActivity.this.back();
					break;
				case R.id.imgv_dis_group_add:
					DiscussionGroupActivity.this.startToChoosePerson();
					break;
				case R.id.discussion_search:
				case R.id.edt_search:
					DiscussionGroupActivity.this.startSearchActivity();
					break;
				}
			}
		};
	}

	/**
	 * 返回
	 */
	private void back() {
		finish();
	}

	/**
	 * 开始选择人员
	 */
	private void startToChoosePerson() {
		// Creating a group needs a live connection; when offline, a toast is shown and the picker
		// is not opened.
		if (!this.myApp.getClient().getConnected()) {
			toast(getString(R.string.offlineToCreateDiscussion), true,
					Toast.LENGTH_SHORT);
		} else {
			Intent intent = new Intent(this, ChooseUserFragmentActivity.class);
			this.startActivityForResult(intent, REQUEST_CODE_CREATEDISCUSSION);
		}
	}

	/**
	 * 开启搜索
	 */
	private void startSearchActivity() {
		// The title stays hidden while search is open; onResume shows it again.
		this.hideTitle();
		Intent intent = new Intent(this, DiscussionGroupSearchActivity.class);
		intent.putExtra("chatType", chatType);
		this.startActivity(intent);
	}

	/**
	 * 本地获取数据
	 */
	private void getDataFromLocal() {
		// Skips the load if one is already running, for example when a pull-down refresh comes
		// while the resume load is still going.
		if (!this.isUpdating) {
			this.isUpdating = true;
			try {
				DiscussionGroupData discussionGroupData = new DiscussionGroupData(
						this.getApplicationContext());
				if(chatType == 2){
					this.tempList = discussionGroupData.getDiscussList();
				}else{
					this.tempList = discussionGroupData.getDocDiscussList();
				}
				// Posting instead of changing groupList here keeps every adapter data change on
				// the UI thread.
				this.handler.sendEmptyMessage(DATA_CHANGED);
			} catch (Exception e) {
				// On failure no message is posted, so the list keeps its previous rows.
				Log.e("Discussion", e.getMessage());
			}
			// Cleared outside the try, so later loads still run after a failed one.
			this.isUpdating = false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case CREATEGROUP:
			pdDialogDismiss();
			// An arg1 of -1 is set only by onComplete on success; any other value shows the "msg"
			// text from the bundle.
			if (msg.arg1 == -1) {
				// By this point GouopID holds the ID returned by the server, not the locally
				// generated UUID.
				startDiscuss(voucherInfoContract.GouopID.UID,
						voucherInfoContract.GouopID.Name);
			} else {
				Bundle bundle = msg.getData();
				String result = bundle.getString("msg");
				this.toast(result, true, Toast.LENGTH_SHORT);
			}
			break;
		case DATA_CHANGED:
			// Replacing the whole contents, rather than appending, keeps repeated reloads from
			// duplicating rows.
			this.groupList.clear();
			this.groupList.addAll(this.tempList);
			this.adapter.notifyDataSetChanged();
			this.pdvDisGroup.notifyDidLoad();
			break;
		}
		// Returning false also lets the Handler's own handleMessage run, which does nothing for a
		// plain Handler.
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than cancel is processed, including custom result codes.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case REQUEST_CODE_CREATEDISCUSSION:
				if (data != null) {
					ArrayList<String> list = data
							.getStringArrayListExtra("userList");
					// A missing or empty selection creates no group.
					if (list != null && list.size() > 0) {
						createDiscussion(list);
					}
				}
			}
		}
	}

	/**
	 * 创建讨论组
	 */
	private void createDiscussion(ArrayList<String> list) {
		// Each new group gets the same default name from the discuss_group resource.
		String name = getResources().getString(R.string.discuss_group);
		voucherInfoContract = new VoucherInfoContract();
		voucherInfoContract.Users = list;
		voucherInfoContract.CreateBy = this.myApp.getClient()
				.getCurrentUserID();
		voucherInfoContract.Name = name;
		voucherInfoContract.GouopID = new GroupIDContract();
		voucherInfoContract.GouopID.GroupType = GroupTypeEnum.Normal;
		voucherInfoContract.GouopID.Name = name;
		// A random client-side ID, which onComplete replaces with the server's GroupID on success.
		voucherInfoContract.GouopID.UID = UUID.randomUUID().toString();
		this.processDialog();
		this.myApp
				.getClient()
				.getUserManager()
				.createDiscussGroup(voucherInfoContract, list,
						createDiscussCallback(), 15000);
	}

	/**
	 * 获取创建讨论组回调
	 */
	private UTUCallback createDiscussCallback() {
		return new UTUCallback() {

			@Override
			public void onComplete(byte[] info) {
				// arg1 starts at 0 (failure) and becomes -1 only when the reply parses and
				// IsSuccess is true; a null or unparsable reply counts as failure with the generic
				// text.
				Message msg = new Message();
				msg.what = CREATEGROUP;
				msg.arg1 = 0;
				Bundle data = new Bundle();
				String msgString = "";
				if (info != null) {
					CrateGroupReturnContract groupID = ContractBase
							.getInstance(CrateGroupReturnContract.class, info);
					if (groupID != null) {
						if (groupID.IsSuccess) {
							voucherInfoContract.GouopID = groupID.GroupID;
							msg.arg1 = -1;
						} else {
							if (!Utils.isNullOrEmpty(groupID.ErrorMessage)) {
								msgString = groupID.ErrorMessage;
							}
						}
					}
				}
				// The text is always attached but shown only on failure; a server ErrorMessage "E"
				// is appended directly after the failure string, with no ":" between them, unlike
				// in onError.
				data.putString("msg",
						getString(R.string.failedToCreateDiscussion)
								+ msgString);
				msg.setData(data);
				handler.sendMessage(msg);
			}

			@Override
			public void onTimeout() {
				String msg = getString(R.string.timeoutToCreateDiscussion);
				sendMessage(CREATEGROUP, 0, msg);
			}

			@Override
			public void onError(CallbackErrorTypeEnum errType, String errMsg) {
				String msg = getString(R.string.failedToCreateDiscussion);
				if (!Utils.isNullOrEmpty(errMsg)) {
					msg += ":" + errMsg;
				}
				// Only these three error types post a CREATEGROUP message; the other types post
				// nothing from here.
				switch (errType) {
				case CustomError:
				case ConnectionInterrupted:
				case Abort:
					sendMessage(CREATEGROUP, 0, msg);
				default:
					break;
				}
			}

		};
	}

	/**
	 * Builds the same shape as onComplete (what = code, arg1 = flag, text under "msg"), so
	 * handleMessage reads both alike.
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

	private void processDialog() {
		// Created once and reused; it cannot be cancelled, and it is closed when the CREATEGROUP
		// result is handled.
		if (this.pdDialog == null) {
			pdDialog = new ProgressDialog(this, R.style.progressdialog);
			pdDialog.setCancelable(false);
		}
		pdDialog.setMessage(getString(R.string.waiting));
		pdDialog.show();
	}

	private void pdDialogDismiss() {
		if (this.pdDialog != null) {
			pdDialog.dismiss();
		}
	}

	/**
	 * Stores the group locally before opening the chat, so the group is already in the database
	 * when the chat screen starts.
	 */
	private void startDiscuss(String chatId, String chatName) {
		// 存储讨论组数据
		ChatData chatData = new ChatData(myApp);
		// voucherInfoContract already carries the server-assigned group ID set in onComplete.
		chatData.insertDisChatInfo(voucherInfoContract, null);

		ChatDiscussHandlerInfo view = new ChatDiscussHandlerInfo(chatId,
				chatName);
		Intent intent = new Intent(this, ChatFormActivity.class);
		intent.putExtra("chatview", view);
		startActivityForResult(intent, 101);
	}

	private void hideTitle() {
		rlTitle.setVisibility(View.GONE);
	}

	private void showTitle() {
		rlTitle.setVisibility(View.VISIBLE);
	}
}
