/*
 * Shows the public group directory as an expandable list of departments and their people, with a
 * name search and a picker for the default account. On create, a background thread loads cached
 * department data through PublicGroupData and asks the server (query 234) for the default account,
 * reloading when it differs from the configured one. Server pushes arriving in getMessage, the
 * delayed search and the account-list callback are all turned into messages for hander, which
 * updates the views on the main thread. Picking a person opens a detail screen; any result other
 * than cancelled sets personInfoChanged, which finishActivity reports back as the result code.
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
import android.widget.AdapterView;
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
import com.galnovex.u8.ece.utu.activity.adapter.PublicGroupAdapter;
import com.galnovex.u8.ece.utu.activity.adapter.UserListAdapter;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.IUTUCallback;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.UTUClient;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.PublicGroupData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.common.Contracts.MapList;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.U8Helper.U8AccountInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfosContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PublicGroupActivity extends BaseActivity implements
		View.OnClickListener{
	/**
	 * Message codes for hander; SET_DEFAULT_ACCOUNT (100) goes through the same switch, so all
	 * these codes must stay distinct.
	 */
	private final static int WHAT_DID_LAOD = 3;
	private final static int WHAT_DID_GROUPUNCHANGE = 4;//公共群组没有更新
	private final static int WHAT_DID_GROUPDATACHANGE = 5;//公共群组数据已加载
	private final static int WHAT_DID_QUERY = 6;
	/**
	 * Set by onActivityResult when a person detail screen returns without cancelling;
	 * finishActivity turns it into result -1 instead of 0.
	 */
	private  boolean personInfoChanged = false;
	
	private ImageButton ibBack;
	public TextView tvTitle;
	private ImageButton ibRefresh;
	private ExpandableListView elvPublicGroup;
	private EditText etSearchText;
	private ImageView ivClear;
	private View viewsearch;
	private Button btnSearch;
	private ListView lvSerachList;
	ChatData chatData;
	/**
	 * Text of the last query actually run; queryPersonInfo compares against it so queued delayed
	 * messages for unchanged text do not query again.
	 */
	private String searchText = "";
	private UserListAdapter adapter;//用于查询时，显示查询结果
	private PublicGroupAdapter daAdapter;
	/**
	 * Shared with the search adapter and refilled in place by queryPersonInfo, so the adapter sees
	 * the new rows.
	 */
	private List<PersonInfo> users;
	private List<DeptInfo> deptInfos;
	private UTUApplication application;
	/**
	 * Creation time of the cached department data; refreshPbulicGroup sends it as the version to
	 * compare against the server.
	 */
	private Date createTime;
	private ProgressBar progressBar;
	private ProgressBar progressBar2;
	private PublicGroupData groupData;
	private Activity context;
	private UTUClient client;

	private ProgressDialog pdDialog;
	private static final int SET_DEFAULT_ACCOUNT = 100;
	/**
	 * Key of the pending account request, kept so onBackPressed can cancel it.
	 */
	private String getAccountKey;
	private String currentUser;
	
	private static final int REQUEST_CODE_PERSONINFO = 0;
	private static final int REQUEST_CODE_U8ACCOUNT = 1;
	
	private MapList accountMapList;//account 信息集合，用于account弹出窗口
	/**
	 * Person whose detail screen was opened last, so a returned result can remove that person from
	 * the group adapter.
	 */
	private String detailUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicgroup);

		application = (UTUApplication) getApplicationContext();
		client = application.getClient();
		chatData = new ChatData(this);
		context = this;
		
		currentUser = application.getClient().getCurrentUserID();
		initView();
		users = new ArrayList<PersonInfo>();
		adapter = new UserListAdapter(this, users, "");
		lvSerachList.setAdapter(adapter);

		deptInfos = new ArrayList<DeptInfo>();
		daAdapter = new PublicGroupAdapter(this, deptInfos);
		elvPublicGroup.setAdapter(daAdapter);

		// Loading runs off the main thread; results reach the views only through hander messages.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initData();
				
				// 查询服务器上的默认账套，与本地不同时重新加载
				UTUTuple1<String> utuTuple = new UTUTuple1<String>(client.getCurrentUserID());
				// Timeouts and errors are ignored, leaving the locally loaded data as it is.
				client.asyncQuery(234, utuTuple, new IUTUCallback() {
					@Override
					public void onTimeout() {}

					@Override
					public void onError(CallbackErrorTypeEnum errType,String errMsg) {}
					
					@Override
					public void onComplete(byte[] info) {
						UTUTuple1<String> tuple = UTUTuple1.getInstance(info, String.class);
						if (tuple != null &&!Utils.isNullOrEmpty(tuple.Item1))
						{
							String defaultAccount = application.getUserConfig().u8AccountForPublicShow;
							// Case-insensitive: a server value of "002" against a configured "001"
							// saves "002" and reloads, while "abc" against "ABC" does nothing.
							if(!tuple.Item1.equalsIgnoreCase(defaultAccount))
							{
								groupData.saveU8AccountForPublicGroup(application, tuple.Item1);
								initData();
							}
						}						
						
					}
				});
			}
		}).start();
	}

	/**
	 * groupData is created at the end here, and onCreate starts the thread that uses it only after
	 * this returns. The list views are looked up after the text watcher is attached, which works
	 * because the watcher only reads them when text changes.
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
		progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
		ivClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				etSearchText.setText("");
			}
		});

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
			public void afterTextChanged(Editable s) {

				if (!Utils.isNullOrEmpty(etSearchText.getText().toString())) {
					ivClear.setVisibility(View.VISIBLE);
					// Each non-empty edit posts a query 800 ms later, so typing can queue several;
					// queryPersonInfo reads the box when the message arrives and skips text
					// already queried.
					hander.sendEmptyMessageDelayed(WHAT_DID_QUERY, 800);
				} else {
					// Resetting searchText makes the same text typed again run a fresh query.
					searchText = "";
					ivClear.setVisibility(View.GONE);
					lvSerachList.setVisibility(View.GONE);
					elvPublicGroup.setVisibility(View.VISIBLE);
				}
			}
		});

		elvPublicGroup = (ExpandableListView) findViewById(R.id.elv_publicgroup);
		elvPublicGroup.setOnChildClickListener(childclickListener);
		elvPublicGroup.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
					// Sorts that department's people first; returning false keeps the default
					// expand and collapse.
					daAdapter.sortUsers(groupPosition);
				return false;
			}
		});
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setOnClickListener(this);
		lvSerachList = (ListView) findViewById(R.id.lv_searchlist);
		lvSerachList.setOnItemClickListener(itemClickListener);
		lvSerachList.setDivider(null);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		groupData = new PublicGroupData(this);
	}

	/**
	 * Builds a new deptInfos list from groupData's cached contract and posts
	 * WHAT_DID_GROUPDATACHANGE so hander binds a fresh adapter to it. With no cached data it asks
	 * the server with the earliest date as version, and the reply comes back as a push to
	 * getMessage. A ParseException is swallowed, leaving the list empty.
	 */
	public void initData() {
		try {
			deptInfos = new ArrayList<DeptInfo>();
			DeptInfosContract contract = groupData.getTileData(application);
			if (contract != null && contract.DeptInfos != null) {
				deptInfos.addAll(contract.DeptInfos);
				hander.sendEmptyMessage(WHAT_DID_GROUPDATACHANGE);
				createTime = contract.createTiem;
			} else {
				client.getUserManager().CompareDeptVersion("0001-01-01");
			}

		} catch (ParseException e) {
		}

	}

	private void queryPersonInfo() {
		try {
			if (!searchText.equals(etSearchText.getText().toString())) {
				searchText = etSearchText.getText().toString();

				List<PersonInfo> userInfos = chatData
						.queryPersonInfo(searchText);

				// The list object stays the same so the adapter built in onCreate keeps pointing
				// at it.
				users.clear();
				for (PersonInfo userinfo : userInfos) {
					users.add(userinfo);
				}
				elvPublicGroup.setVisibility(View.GONE);
				lvSerachList.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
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

	private void refreshPbulicGroup() {
		// Offline, only a toast is shown and the progress bar stays hidden.
		if(!application.getClient().getConnected())//如果连接没连上，不能刷新
		{
			this.toast(R.string.chat_offlinePublicRefresh, true, Toast.LENGTH_SHORT);
		}
		else
		{
			String dateStr = "";
			progressBar.setVisibility(View.VISIBLE);
			// The version sent is createTime formatted as yyyy-MM-dd HH:mm:ss, or the earliest
			// date when nothing has been loaded yet.
			if (createTime != null) {
				SimpleDateFormat outputTime = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				dateStr = outputTime.format(createTime);
			} else {
				dateStr = "0001-1-1";
			}
			client.getUserManager().CompareDeptVersion(dateStr);
		}
	}

	// 响应返回处理
	private Handler hander = new Handler() {
		// The Handler is built while the activity is constructed, so these cases run on the main
		// thread and may touch views.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LAOD:
				// Reloads from the cache the push just filled; initData in turn posts
				// WHAT_DID_GROUPDATACHANGE.
				initData();
				progressBar.setVisibility(View.GONE);
				break;
			case WHAT_DID_GROUPUNCHANGE:
				progressBar.setVisibility(View.GONE);
				toast(getString(R.string.alreadyNew), true, 500);
				break;
			case WHAT_DID_GROUPDATACHANGE:
				progressBar2.setVisibility(View.GONE);
				// A new adapter is needed because initData replaces deptInfos with a new list
				// object instead of filling the old one.
				daAdapter = new PublicGroupAdapter(PublicGroupActivity.this,
						deptInfos);
				elvPublicGroup.setAdapter(daAdapter);
				break;
			case WHAT_DID_QUERY:
				queryPersonInfo();
				break;
			case SET_DEFAULT_ACCOUNT:
				pdDialogDismiss();
				// arg1 0 marks failure with its text under "msg"; onComplete leaves -1 on success,
				// which opens the account list.
				if(msg.arg1 == 0)
				{
					PublicGroupActivity.this.toast(String.valueOf(msg.getData().get("msg")), true, Toast.LENGTH_SHORT);
				}
				else
				{
					startAccountListActivity();
				}
				break;
			default:
				break;
			}
		}
	};

	// listview 的ItemClick事件监听
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			// pos indexes users, the same list the search adapter shows.
			PersonInfo info = users.get(pos);
			Intent intent ;
			// The user's own id, compared case-insensitively, opens MyInfoActivity; any other
			// opens UserInfoActivity, both with "userId".
			if(info.UserId.equalsIgnoreCase(currentUser))
			{
				intent = new Intent(context,MyInfoActivity.class);
			}
			else
			{
				intent = new Intent(context,UserInfoActivity.class);
			}
			intent.putExtra("userId", info.UserId);
			detailUserId = info.UserId;
			PublicGroupActivity.this.startActivityForResult(intent,REQUEST_CODE_PERSONINFO);
		}
	};
	// EditText 的焦点事件监听
	View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				btnSearch.setVisibility(View.VISIBLE);
			} else {
				btnSearch.setVisibility(View.GONE);
			}
		}
	};

	// 子项点击事件
	ExpandableListView.OnChildClickListener childclickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			// Same routing as the search list, but the person comes from the department adapter.
			PersonInfo info = daAdapter.getChild(groupPosition, childPosition);
			Intent intent ;
			if(info.UserId.equalsIgnoreCase(currentUser))
			{
				intent = new Intent(context,MyInfoActivity.class);
			}
			else
			{
				intent = new Intent(context,UserInfoActivity.class);
			}
			intent.putExtra("userId", info.UserId);
			detailUserId = info.UserId;
			PublicGroupActivity.this.startActivityForResult(intent,REQUEST_CODE_PERSONINFO);
			
			return false;
		}
	};
	
	@Override
	public void onClick(View v) {
		// The title shares the back action.
		switch(v.getId())
		{
		case R.id.ib_back:
		case R.id.tv_title://返回
			finishActivity();
			break;
		case R.id.ib_refresh://刷新
			refreshPbulicGroup();
			break;
		case R.id.imgv_public_set_account://设定Account
			setDefaultAccount();
			break;
		}
	}

	private void startAccountListActivity() {
		// Reached after a successful reply, yet an empty mapping still only shows a toast.
		if (accountMapList == null || accountMapList.list == null
				|| accountMapList.list.size() == 0) {
			this.toast(getString(R.string.noAccountList), true, Toast.LENGTH_SHORT);
		} else {
			Intent intent = new Intent(this, U8AccountListActivity.class);
			intent.putExtra("accountMapList", accountMapList);
			PublicGroupActivity.this.startActivityForResult(intent, REQUEST_CODE_U8ACCOUNT);
		}
	}
	private void setDefaultAccount() {
		if (!client.getConnected()) {
			this.toast(getString(R.string.offlineToChangeAccount), true, Toast.LENGTH_SHORT);
		}
		else
		{
			processDialog();
			// The returned key is kept for cancelling on back press; the callback later posts
			// SET_DEFAULT_ACCOUNT, which dismisses the dialog.
			getAccountKey = client.getUserManager().getUTUU8AllAccount(
					getU8AllAccount());
		}
	}
	
	/**
	 * Turns the account reply into accountMapList, one map per account with "code" and a display
	 * "name"; for Code "001" and Name "Demo" the name is "[001]Demo".
	 */
	private UTUCallback getU8AllAccount() {
		return new UTUCallback() {
			@Override
			public void onComplete(byte[] info) {
				String msg = "";
				int resultFlag = -1;
				
				UTUTuple1<List<U8AccountInfoContract>> utuTuple1= UTUTuple1.getInstanceForList(info,U8AccountInfoContract.class);
				// A null or empty reply becomes failure flag 0 with the no-accounts text.
				if (utuTuple1 == null || utuTuple1.Item1 == null || utuTuple1.Item1.size() == 0) {
					resultFlag = 0;
					msg = getString(R.string.noAccountList);
				}				
				else {
					accountMapList = new MapList();
					for (U8AccountInfoContract contract : utuTuple1.Item1 ) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("code", contract.Code);
						map.put("name", String.format("[%1$s]%2$s",
								contract.Code, contract.Name));
						accountMapList.list.add(map);
					}
				}

				sendMessage(SET_DEFAULT_ACCOUNT, resultFlag, msg);
			}
			
			@Override
			public void onTimeout() {
				sendMessage(SET_DEFAULT_ACCOUNT, 0,getString(R.string.timeoutToGetAccountList));
			}
			
			@Override
			public void onError(CallbackErrorTypeEnum errType,String errMsg) {
				// Only these three error types post a message; other error types post none.
				String msg = getString(R.string.noAccountList);
				switch(errType)
				{
				case CustomError:
				case ConnectionInterrupted:
				case Abort:
					sendMessage(SET_DEFAULT_ACCOUNT, 0,msg);
					break;
				}
			}
		};
	}
	
	/**
	 * Packs the code into what, the flag into arg1 and the text into the bundle under "msg",
	 * matching what hander reads.
	 */
	private void sendMessage(int code, int resultFlag, String err) {
		Message msg = new Message();
		msg.what = code;
		msg.arg1 = resultFlag;
		Bundle data = new Bundle();
		data.putString("msg", err);
		msg.setData(data);
		hander.sendMessage(msg);
	}

	private void processDialog() {
		// One dialog is created lazily and reused on later calls.
		if (pdDialog == null) {
			pdDialog = new ProgressDialog(this, R.style.progressdialog);
			pdDialog.setCancelable(true);
		}

		pdDialog.setMessage(getString(R.string.waiting));
		pdDialog.show();
	}
	
	private void pdDialogDismiss() {
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
	}

	/**
	 * -1 and 0 are the values of RESULT_OK and RESULT_CANCELED.
	 */
	private void finishActivity() {
		if(personInfoChanged)
		{
			setResult(-1);
		}
		else
		{
			setResult(0);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// Cancels the pending account request before leaving.
		client.cancelAsyncCache(getAccountKey);
		finishActivity();
		super.onBackPressed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results return here, so personInfoChanged is only set for other result codes.
		if(resultCode == RESULT_CANCELED)
		{
			return;
		}
		
		switch(requestCode)
		{
		case REQUEST_CODE_PERSONINFO:
			personInfoChanged = true;
			if(!Utils.isNullOrEmpty(detailUserId))
			{
				// Drops the viewed person from the department lists.
				daAdapter.removeUserInfo(detailUserId);
				daAdapter.notifyDataSetChanged();
			}
			break;
		case REQUEST_CODE_U8ACCOUNT:
			if(resultCode == RESULT_OK)
			{
				// Reloads the departments for the default account just chosen.
				initData();
				if(data != null)
				{
					String accountName = data.getStringExtra("accountName");
					toast(String.format(getString(R.string.alreadyChangeToDefaultAccount), accountName), true, Toast.LENGTH_SHORT);
				}
			}
			break;
		}
	}
	
	
}
