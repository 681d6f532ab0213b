/*
 * Shows a cached public organisation tree as a drill-down list of departments and people, and
 * searches people by name. A Handler on the main thread serialises all UI work: loads, refreshes,
 * debounced searches and account-list results all arrive as messages, and its load case calls
 * initData. initData rebuilds the department map and per-department head counts from the stored
 * contract. setAdapter then fills one shared list for any level, and the preKey stack with
 * paraentID records the path so back navigation can climb it. Server pushes through getMessage and
 * account switches both end by calling initData again.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.PublicGroupLevelAdapter;
import com.galnovex.u8.ece.utu.activity.adapter.UserListAdapter;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.IUTUCallback;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.UTUClient;
import com.galnovex.u8.ece.utu.base.UserManager.GetOnlineStateCallback;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.PublicGroupData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.common.Contracts.MapList;
import com.galnovex.u8.ece.utu.common.Contracts.OnlineStateEnum;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.U8Helper.U8AccountInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfosContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UserTypeEnum;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class PublicGroupLevelActivity extends BaseActivity implements OnClickListener {

	/**
	 * Source of the client, the user config and the stored group data used throughout.
	 */
	private UTUApplication application;

	private ProgressDialog pdDialog;

	/**
	 * Request codes that onActivityResult uses to tell a returning person screen from a returning
	 * account picker.
	 */
	private static final int REQUEST_CODE_PERSONINFO = 0;
	private static final int REQUEST_CODE_U8ACCOUNT = 1;

	/**
	 * Handler message code for the account-list result; arg1 carries 0 for failure (show the
	 * bundled text) or -1 for success.
	 */
	private static final int SET_DEFAULT_ACCOUNT = 0x64;

	private View viewsearch;
	private EditText etSearchText;
	private ImageView ivClear;
	private ImageButton ibBack;
	public TextView tvTitle;
	private ListView lvSerachList;
	private ListView lvPublicLevelgroup;
	private ExpandableListView elvPublicGroup;
	private Button btnSearch;
	private ProgressBar progressBar;
	private ProgressBar progressBar2;
	private ImageButton ibRefresh;
	/**
	 * Backing list of search results, refilled in place so the adapter built on it in onCreate
	 * keeps seeing it.
	 */
	private List<PersonInfo> users;
	private UserListAdapter adapter;
	private PublicGroupData groupData;
	/**
	 * Timestamp of the loaded contract, sent as the version baseline on manual refresh.
	 */
	private Date createTime;

	private Activity context;
	private String currentUser;
	/**
	 * Account list from the last successful fetch, passed to the account picker as an extra.
	 */
	private MapList accountMapList;

	/**
	 * Message codes handled by hander; the load code triggers a full initData.
	 */
	private static final int WHAT_DID_LAOD = 0x03;
	private static final int WHAT_DID_GROUPUNCHANGE = 0x04;
	private static final int WHAT_DID_GROUPDATACHANGE = 0x05;
	private static final int WHAT_DID_QUERY = 0x06;

	/**
	 * Becomes true once a person screen returns a non-cancelled result, and turns the final result
	 * into RESULT_OK.
	 */
	private boolean personInfoChanged = false;
	ChatData chatData;

	/**
	 * Text of the last search actually run, so repeated debounce messages for unchanged text do no
	 * work.
	 */
	private String searchText = "";// 搜索字符串
	/**
	 * Navigation stack: each entry holds the parent key and clicked row from before a drill-down,
	 * popped by finishActivity.
	 */
	private List<KeyValue> preKey = new ArrayList<KeyValue>();
	/**
	 * Every department in the loaded tree by ID, filled by computeUserCount; a department must be
	 * here to be opened.
	 */
	HashMap<String, DeptInfo> deptMap = new HashMap<String, DeptInfo>();
	/**
	 * Key of the level shown now; "-1" means the root list built from contract.DeptInfos.
	 */
	String paraentID = "-1";
	private PublicGroupLevelAdapter daAdapter;
	/**
	 * Online state per user ID, filled by the GetOnlineState callback; null until then, and
	 * compOnline treats null as no ordering.
	 */
	private HashMap<String, OnlineStateEnum> states;
	private UTUClient client;
	/**
	 * Mixed DeptInfo and PersonInfo rows for the current level, mutated in place and shown by
	 * daAdapter.
	 */
	List<Object> dataObjects;
	DeptInfosContract contract;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicgroup);
		application = (UTUApplication) getApplicationContext();
		client = application.getClient();
		// Local store that queryPersonInfo searches for people.
		chatData = new ChatData(this);

		context = this;
		currentUser = application.getClient().getCurrentUserID();
		initView();
		users = new ArrayList<PersonInfo>();
		adapter = new UserListAdapter(PublicGroupLevelActivity.this, users, "");
		lvSerachList.setAdapter(adapter);
		dataObjects = new ArrayList<Object>();
		// states is still null here; the adapter receives the real map later through
		// setOnlineState.
		daAdapter = new PublicGroupLevelAdapter(this, dataObjects, states);
		lvPublicLevelgroup.setAdapter(daAdapter);
		// Queues the first load through the handler, then asks the server for the current account;
		// a second load runs only when the account differs from the one stored for the public
		// view.
		new Thread(new Runnable() {

			@Override
			public void run() {
				hander.sendEmptyMessage(WHAT_DID_LAOD);

				// 当上次显示帐套与当前帐套不一致时，刷新帐套组织结构信息
				final UTUTuple1<String> utuTuple = new UTUTuple1<String>(
						client.getCurrentUserID());
				// groupData exists already because initView ran above, so the callback can save
				// into it.
				client.asyncQuery(
						234,
						utuTuple, new IUTUCallback() {

							@Override
							public void onComplete(byte[] info) {
								final UTUTuple1<String> tuple = UTUTuple1
										.getInstance(info, String.class);
								if (tuple != null
										&& !Utils.isNullOrEmpty(tuple.Item1)) {
									final String defaultAccount = application
											.getUserConfig().u8AccountForPublicShow;
									// Case-insensitive match, so an account that differs only in
									// letter case causes no reload.
									if (!defaultAccount
											.equalsIgnoreCase(tuple.Item1)) {
										groupData
												.saveU8AccountForPublicGroup(
														application,
														tuple.Item1);
										hander.sendEmptyMessage(WHAT_DID_LAOD);
									}
								}
							}

							@Override
							public void onTimeout() {
							}

							@Override
							public void onError(CallbackErrorTypeEnum errType,
									String errMsg) {

							}

						});

			}
		}).start();

	}

	/**
	 * Binds views and listeners; groupData is also created here and must exist before the
	 * background load in onCreate uses it.
	 */
	public void initView() {
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibBack.setOnClickListener(this);
		ibRefresh = (ImageButton) findViewById(R.id.ib_refresh);
		ibRefresh.setOnClickListener(this);
		viewsearch = findViewById(R.id.contacts_search);
		etSearchText = (EditText) viewsearch.findViewById(R.id.edt_search);
		etSearchText.setHint(R.string.searchPerson);
		ivClear = (ImageView) viewsearch.findViewById(R.id.imgv_search_clear);
		ivClear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				etSearchText.setText("");
			}
		});

		// 文本变化输出监听
		etSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Each non-empty edit schedules a query 800 ms later; earlier pending messages are
				// not removed, but queryPersonInfo skips any whose text was already searched.
				if (!Utils.isNullOrEmpty(etSearchText.getText().toString())) {
					ivClear.setVisibility(View.VISIBLE);
					hander.sendEmptyMessageDelayed(WHAT_DID_QUERY, 800);
				} else {
					// Clearing the text resets searchText so the same word typed again searches
					// anew, and brings back the tree list.
					searchText = "";
					ivClear.setVisibility(View.GONE);
					lvSerachList.setVisibility(View.GONE);
					lvPublicLevelgroup.setVisibility(View.VISIBLE);
					return;
				}
			}
		});

		elvPublicGroup = (ExpandableListView) findViewById(R.id.elv_publicgroup);
		elvPublicGroup.setVisibility(View.GONE);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setOnClickListener(this);
		lvSerachList = (ListView) findViewById(R.id.lv_searchlist);
		lvSerachList.setOnItemClickListener(itemClickListener);
		lvSerachList.setDivider(null);
		lvPublicLevelgroup = (ListView) findViewById(R.id.lv_publicLevelgroup);
		lvPublicLevelgroup.setVisibility(View.VISIBLE);
		lvPublicLevelgroup.setOnItemClickListener(itemClickPublicGroupListener);
		lvPublicLevelgroup.setDivider(null);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
		groupData = new PublicGroupData(this);
	}

	// 点击进入下一级
	OnItemClickListener itemClickPublicGroupListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int positon,
				long id) {
			// Rows come from daAdapter, so a row is either a department or a person.
			final Object object = daAdapter.getItem(positon);
			if (object instanceof DeptInfo) {
				final DeptInfo deptInfo = (DeptInfo) object;
				// Empty departments and ones missing from deptMap cannot be opened, so nothing is
				// pushed onto the stack for them.
				if (deptInfo.Dept.UserCount == 0)
					return;
				if (!deptMap.containsKey(deptInfo.Dept.ID))
					return;
				// Saves where we came from before moving down. Example: opening row 4 at root
				// pushes key "-1" and position 4, then shows that department.
				final KeyValue keyValue = new KeyValue();
				keyValue.key = paraentID;
				keyValue.position = positon;
				preKey.add(keyValue);
				paraentID = deptInfo.Dept.ID;
				setAdapter(deptInfo.Dept.ID);

			}
			if (object instanceof PersonInfo) {
				final PersonInfo personInfo = (PersonInfo) object;
				final Intent intent;
				if (personInfo.UserId.equalsIgnoreCase(currentUser)) {
					intent = new Intent(context, MyInfoActivity.class);
				} else {
					intent = new Intent(context, UserInfoActivity.class);
				}
				intent.putExtra("userId", personInfo.UserId);
				startActivityForResult(intent, REQUEST_CODE_PERSONINFO);
			}
		}
	};

	/**
	 * Resets the stack, map and list, then rebuilds the root level from the stored contract; when
	 * nothing is stored it asks the server for the tree instead, and the reply reaches getMessage.
	 */
	public void initData() {
		try {
			preKey.clear();
			deptMap.clear();
			tvTitle.setText(R.string.public_group);
			dataObjects.clear();
			// The online-state callback updates the adapter and the field that compOnline reads.
			application.getClient().getUserManager()
					.GetOnlineState(new GetOnlineStateCallback() {
						@Override
						public void onCallback(
								HashMap<String, OnlineStateEnum> states) {
							PublicGroupLevelActivity.this.states = states;
							daAdapter.setOnlineState(states);
							daAdapter.setMobileUser((getMobileUser()));
						}
					});
			contract = groupData.getStepData(application);
			if (contract != null && contract.DeptInfos != null) {
				for (DeptInfo rootDept : contract.DeptInfos) {
					// Counts must be computed before the UserCount filter below, which reads them.
					computeUserCount(rootDept);
					if (rootDept.Dept != null && rootDept.Dept.UserCount > 0) // 如果子部门中存在人员继续设置跳转功能
						dataObjects.add(rootDept);
				}
				// Posts the refresh rather than notifying directly, so the adapter update runs in
				// the handler's queue.
				hander.sendEmptyMessage(WHAT_DID_GROUPDATACHANGE);// 刷新公共组适配器
				createTime = contract.createTiem;
			} else
				client.getUserManager().CompareDeptVersion("0001-01-01");
		} catch (ParseException e) {
		}
	}

	// 递归统计部门及其下级部门的人数，并登记部门
	public void computeUserCount(DeptInfo deptInfo) {
		// Departments without an ID get a random one so they can still be a deptMap key and be
		// opened.
		if (Utils.isNullOrEmpty(deptInfo.Dept.ID)) // 防止返回的数据没有部门id而导致数据出现问题
			deptInfo.Dept.ID = UUID.randomUUID().toString();
		// The first department seen with an ID wins; later ones with the same ID are not
		// registered.
		if (!deptMap.containsKey(deptInfo.Dept.ID))
			deptMap.put(deptInfo.Dept.ID, deptInfo);
		// Own people first, then each child's total is added after the child is counted. Example:
		// 2 people with children of 3 and 0 gives 5. With Persons null the existing UserCount is
		// kept as the starting value.
		if (deptInfo.Persons != null)
			deptInfo.Dept.UserCount = deptInfo.Persons.size();

		if (deptInfo.LowerDeptInfos != null
				&& deptInfo.LowerDeptInfos.size() > 0) {
			for (DeptInfo dept : deptInfo.LowerDeptInfos) {
				computeUserCount(dept);
				deptInfo.Dept.UserCount = deptInfo.Dept.UserCount
						+ dept.Dept.UserCount;
			}
		}
	}

	private void queryPersonInfo() {
		try {
			// Runs only when the text differs from the last search, so the tree list is hidden
			// only for a new query.
			if (!(searchText.equals(etSearchText.getText().toString()))) {
				searchText = etSearchText.getText().toString();
				final List<PersonInfo> userInfos = chatData
						.queryPersonInfo(searchText);
				users.clear();
				for (PersonInfo userInfo : userInfos) {
					users.add(userInfo);
				}
				lvPublicLevelgroup.setVisibility(View.GONE);
				lvSerachList.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 点击进入个人信息界面
	OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int positon,
				long id) {
			// The position indexes users directly because this list's adapter was built on that
			// list.
			final PersonInfo personInfo = users.get(positon);
			final Intent intent;
			if (personInfo.UserId.equalsIgnoreCase(currentUser)) {
				intent = new Intent(context, MyInfoActivity.class);
			} else {
				intent = new Intent(context, UserInfoActivity.class);
			}
			intent.putExtra("userId", personInfo.UserId);
			startActivityForResult(intent, REQUEST_CODE_PERSONINFO);
		}
	};

	OnFocusChangeListener focusChangeListener = new FocusListener();

	private Handler hander = new Handler() {

		public void handleMessage(Message msg) {

			// Runs on the main thread, so every case may touch views; background callbacks reach
			// here through sendMessage.
			switch (msg.what) {
			case WHAT_DID_LAOD:
				initData();
				progressBar.setVisibility(View.GONE);
				break;
			case WHAT_DID_GROUPDATACHANGE:
				progressBar2.setVisibility(View.GONE);
				daAdapter.notifyDataSetChanged();
				break;
			case WHAT_DID_QUERY:
				queryPersonInfo();
				break;
			case WHAT_DID_GROUPUNCHANGE:// 如果公共道已是最新版本
				progressBar.setVisibility(View.GONE);
				toast(getString(R.string.alreadyNew), true,
						500);
				break;
			case SET_DEFAULT_ACCOUNT:// 设置默认账套
				pdDialogDismiss();
				// arg1 of 0 means failure; any other value opens the account picker.
				if (msg.arg1 == 0) {
					final String showMsg = String.valueOf(msg.getData().get(
							"msg"));
					toast(showMsg, true,
							Toast.LENGTH_SHORT);
				} else {
					startAccountListActivity();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Server push: a new public tree triggers a full reload, an unchanged one shows a notice.
	 */
	@Override
	public void getMessage(TranObject msg) {
		switch (msg.getType()) {
		case PUBLICGROUP:
			hander.sendEmptyMessage(WHAT_DID_LAOD);
			break;
		case PUBLICGROUPUNCHANGE:
			hander.sendEmptyMessage(WHAT_DID_GROUPUNCHANGE);
			break;
		default:
			break;
		}
	}

	/** 刷新公共组 */
	private void refreshPbulicGroup() {
		// Offline refresh only shows a message; nothing is sent.
		if (!application.getClient().getConnected()) {
			toast(R.string.chat_offlinePublicRefresh, true, Toast.LENGTH_SHORT);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			String dateStr = "";
			// With no loaded contract a fixed date string is sent as the baseline instead of the
			// stored timestamp.
			if (createTime != null)
				dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
						.format(createTime);
			else
				dateStr = "0001-1-1";
			client.getUserManager().CompareDeptVersion(dateStr);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
		// The title doubles as a back button and follows the same stepwise back logic.
		case R.id.tv_title:// 返回到上个界面
			finishActivity();
			break;
		case R.id.ib_refresh:// 刷新公共组
			refreshPbulicGroup();
			break;
		case R.id.imgv_public_set_account:// 切换帐套
			setDefaultAccount();
			break;
		default:
			break;
		}

	}

	/** 跳转到帐套列表 */
	private void startAccountListActivity() {
		// Shows a notice instead of opening the picker when the last fetch produced no accounts.
		if (accountMapList == null || accountMapList.list == null
				|| accountMapList.list.size() == 0) {
			final String showMsg = getString(R.string.noAccountList);
			toast(showMsg, true,
					Toast.LENGTH_SHORT);
		} else {
			final Intent intent = new Intent(this,
					U8AccountListActivity.class);
			intent.putExtra("accountMapList", accountMapList);
			startActivityForResult(intent, REQUEST_CODE_U8ACCOUNT);
		}
	}

	/** 异步获取帐套列表 */
	private void setDefaultAccount() {
		if (!client.getConnected()) {
			final String showMsg = getString(R.string.offlineToChangeAccount);
			toast(showMsg, true,
					Toast.LENGTH_SHORT);
		} else {
			// The dialog stays until a SET_DEFAULT_ACCOUNT message reaches the handler, or until
			// the user cancels it.
			processDialog();
			client.getUserManager().getUTUU8AllAccount(getU8AllAccount());
		}
	}

	/** 异步获取帐套列表回调 */
	private UTUCallback getU8AllAccount() {
		return new UTUCallback() {

			@Override
			public void onComplete(byte[] info) {
				// Builds one handler message from the reply: failure with a text, or success after
				// filling accountMapList.
				int code = SET_DEFAULT_ACCOUNT;
				int resultFlag;
				String msg = "";
				final UTUTuple1<List<U8AccountInfoContract>> utuTuple1 = UTUTuple1
						.getInstanceForList(info, U8AccountInfoContract.class);
				if (utuTuple1 == null || utuTuple1.Item1 == null
						|| utuTuple1.Item1.size() == 0) {
					resultFlag = 0;
					msg = getString(R.string.noAccountList);
				} else {
					resultFlag = -1;
					accountMapList = new MapList();
					for (final U8AccountInfoContract contract : utuTuple1.Item1) {
						final HashMap<String, String> map = new HashMap<String, String>();
						map.put("code", contract.Code);
						// Display name joins code and name. Example: code "001" and name "Demo"
						// give "[001]Demo".
						map.put("name",
								String.format("[%1$s]%2$s", contract.Code,
										contract.Name));
						accountMapList.list.add(map);
					}
				}
				sendMessage(code, resultFlag, msg);
			}

			@Override
			public void onTimeout() {
				sendMessage(SET_DEFAULT_ACCOUNT, 0,
						getString(R.string.timeoutToGetAccountList));
			}

			@Override
			public void onError(CallbackErrorTypeEnum errType, String errMsg) {
				String msg = getString(R.string.noAccountList);
				// Only these three error types post a result; for others nothing is sent and the
				// dialog stays until cancelled.
				switch (errType) {
				case CustomError:
				case ConnectionInterrupted:
				case Abort:
					sendMessage(SET_DEFAULT_ACCOUNT, 0, msg);
					break;
				}
			}
		};
	}

	/**
	 * Wraps the code, the flag and a text into a Message so callback threads can hand results to
	 * the handler.
	 */
	private void sendMessage(int code, int resultFlag, String err) {
		final Message msg = new Message();
		msg.what = code;
		msg.arg1 = resultFlag;
		final Bundle data = new Bundle();
		data.putString("msg", err);
		msg.setData(data);
		hander.sendMessage(msg);
	}

	/** 进度条提示信息 */
	private void processDialog() {
		// One dialog is created lazily and reused across calls.
		if (pdDialog == null) {
			pdDialog = new ProgressDialog(this, R.style.progressdialog);
			pdDialog.setCancelable(true);
		}
		pdDialog.setMessage(getString(R.string.waiting));
		pdDialog.show();
	}

	/** pdDialog消失 */
	private void pdDialogDismiss() {
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
	}

	/**
	 * Back steps out in order: clear the search text, else climb one level, else finish the
	 * activity.
	 */
	private void finishActivity() {
		if (!Utils.isNullOrEmpty(etSearchText.getText().toString()))// 搜索框有关键字时，先清空文本框
		{
			etSearchText.setText("");
		} else if (preKey.size() > 0) {
			final String key = preKey.get(preKey.size() - 1).key;
			// Scrolls to three rows above the row that was opened, so it stays visible with
			// context. Example: row 10 gives selection 7.
			final int position = preKey.get(preKey.size() - 1).position - 3;
			paraentID = key;
			setAdapter(key);
			// The entry is popped only after its key has been shown.
			preKey.remove(preKey.size() - 1);
			lvPublicLevelgroup.setSelection(position);
		} else {
			int result = Activity.RESULT_CANCELED;
			if (personInfoChanged) // 数据已变动
				result = Activity.RESULT_OK;
			setResult(result);
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		finishActivity();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results change nothing, so personInfoChanged stays false unless a person
		// screen returns another code.
		if (resultCode == Activity.RESULT_CANCELED)
			return;
		switch (requestCode) {
		case REQUEST_CODE_PERSONINFO:
			personInfoChanged = true;
			daAdapter.notifyDataSetChanged();
			break;
		case REQUEST_CODE_U8ACCOUNT:
			if (resultCode == Activity.RESULT_OK) {
				// 返回界面刷新
				initData();
				if (data != null) {
					final String accountName = data
							.getStringExtra("accountName");
					String showMsg = getString(R.string.alreadyChangeToDefaultAccount);
					showMsg = String.format(showMsg, accountName);
					toast(showMsg, true,
							Toast.LENGTH_SHORT);
				}
			}
		default:
			break;
		}
	}

	/**
	 * Fills dataObjects for one level: departments with people first, then that department's
	 * people. The root key needs contract to be loaded; an unknown key leaves the list as it is
	 * but still scrolls to the top.
	 */
	public void setAdapter(String key) {
		if (key.equals("-1")) {
			paraentID = "-1";
			dataObjects.clear();
			for (DeptInfo rootDept : contract.DeptInfos) {
				if (rootDept.Dept != null && rootDept.Dept.UserCount > 0) // 如果子部门中存在人员继续设置跳转功能
					dataObjects.add(rootDept);
				tvTitle.setText(R.string.public_group);
			}
			this.daAdapter.notifyDataSetChanged();
			return;
		}
		if (deptMap.containsKey(key)) {
			dataObjects.clear();
			final DeptInfo deptInfo = deptMap.get(key);
			tvTitle.setText(deptInfo.Dept.Name);
			if (deptInfo.LowerDeptInfos != null
					&& deptInfo.LowerDeptInfos.size() > 0) {
				for (DeptInfo temp : deptInfo.LowerDeptInfos) {
					if (temp.Dept != null && temp.Dept.UserCount > 0) // 如果子部门中存在人员继续设置跳转功能
						dataObjects.add(temp);
				}
			}
			if (deptInfo.Persons != null && deptInfo.Persons.size() > 0) {
				// Collections.sort is stable, so sorting by name and then by compOnline gives the
				// online order first, with name order kept among ties.
				Collections.sort(deptInfo.Persons, comp);
				Collections.sort(deptInfo.Persons, compOnline);
				dataObjects.addAll(deptInfo.Persons);
			}
			this.daAdapter.notifyDataSetChanged();
		}
		lvPublicLevelgroup.setSelection(0);
	}

	/**
	 * Personal users sort before others, then by GB2312 bytes. Java bytes are signed, so bytes of
	 * 0x80 or above sort before ASCII. If encoding fails, the pair compares equal.
	 */
	Comparator comp = new Comparator() {
		@Override
		public int compare(Object o1t, Object o2t) {
			PersonInfo userInfo1 = (PersonInfo) o1t;
			PersonInfo userInfo2 = (PersonInfo) o2t;
			if (userInfo1.UserType == UserTypeEnum.Personal
					&& userInfo2.UserType != UserTypeEnum.Personal) {
				return -1;
			}
			if (userInfo1.UserType != UserTypeEnum.Personal
					&& userInfo2.UserType == UserTypeEnum.Personal) {
				return 1;
			}
			byte[] buf1 = null, buf2 = null;
			try {
				buf1 = userInfo1.UserName.getBytes("GB2312");
				buf2 = userInfo2.UserName.getBytes("GB2312");
			} catch (UnsupportedEncodingException e) {
				return 0;
			}
			int size = Math.min(buf1.length, buf2.length);

			for (int i = 0; i < size; i++) {
				if (buf1[i] < buf2[i]) {
					return -1;
				}
				if (buf1[i] > buf2[i]) {
					return 1;
				}
			}
			// When one name is a byte prefix of the other, the shorter one sorts first.
			return buf1.length - buf2.length;
		}
	};

	/**
	 * Reverses the type order of comp, putting Personal users last. Within a type, any state other
	 * than offline comes before offline; users absent from states count as offline.
	 */
	Comparator compOnline = new Comparator() {
		@Override
		public int compare(Object o1t, Object o2t) {
			PersonInfo userInfo1 = (PersonInfo) o1t;
			PersonInfo userInfo2 = (PersonInfo) o2t;
			if (userInfo1.UserType == UserTypeEnum.Personal
					&& userInfo2.UserType != UserTypeEnum.Personal) {
				return 1;
			}
			if (userInfo1.UserType != UserTypeEnum.Personal
					&& userInfo2.UserType == UserTypeEnum.Personal) {
				return -1;
			}
			OnlineStateEnum o1State = OnlineStateEnum.offline, o2State = OnlineStateEnum.offline;
			if (states == null)
				return 0;
			if (states.containsKey(userInfo1.UserId))
				o1State = states.get(userInfo1.UserId);
			if (states.containsKey(userInfo2.UserId))
				o2State = states.get(userInfo2.UserId);
			if (o1State == o2State)
				return 0;
			if (o1State != OnlineStateEnum.offline
					&& o2State == OnlineStateEnum.offline)
				return -1;
			if (o2State != OnlineStateEnum.offline
					&& o1State == OnlineStateEnum.offline)
				return 1;
			return 0;
		}
	};

	/**
	 * One navigation stack entry: the level key to return to and the row that was clicked there.
	 */
	public class KeyValue {
		public String key;
		public int position;
	}

	private class FocusListener implements OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) // 获取焦点时
				btnSearch.setVisibility(View.VISIBLE);
			else
				// 失去焦点
				btnSearch.setVisibility(View.GONE);
		}
	}
}
