/*
 * Shows the contacts tab: header rows for the public group, discussion groups and document
 * discussion groups, above an expandable list of private groups and their members. Local database
 * reads run on short-lived worker threads. Their results are handed to the UI thread through
 * Handler messages, which handleMessage dispatches. Discussion counts land in disCount/docCount,
 * and groups land in tempList before being copied into the adapter's list. For IDs ending in
 * "@u8", two extra "my customers" and "my suppliers" groups are added; clicking one sends a
 * permission request whose callback posts codes 6–9 back to the handler.
 */
package com.galnovex.u8.ece.utu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.ChatViewHandler.ChatViewHandlerInfo;
import com.galnovex.u8.ece.utu.CustomControl.PullToRefreshExpandableListView;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.PrivateGroupAdapter;
import com.galnovex.u8.ece.utu.activity.search.ContactsSearchActivity;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.UserConfig;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.ContactsData;
import com.galnovex.u8.ece.utu.base.db.DiscussionGroupData;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.UTUSystemMessage.MobileLogContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DepartmentInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PublicGroupMultiLevelEnum;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.MessageProcess.MsgArgus;
import com.galnovex.u8.ece.utu.common.Utils;
import com.galnovex.u8.ece.utu.contacts.activity.ClientListActivity;
import com.galnovex.u8.ece.utu.contacts.activity.ContactBaseActivity;
import com.galnovex.u8.ece.utu.contacts.activity.SupplierListActivity;
import com.galnovex.u8.ece.utu.contacts.publicfunction.ActionResult;
import com.galnovex.u8.ece.utu.contacts.publicfunction.ClientDetialData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainContactsTabActivity extends ContactBaseActivity implements Handler.Callback
{
	/**
	 * Handler message codes dispatched in handleMessage. The REQUEST_CODE values below are
	 * startActivityForResult request codes, a separate numbering, so the shared values 3 and 4
	 * never meet.
	 */
	final static int MSG_notify_elvMyContacts = 1;
	final static int MSG_notify_publicgoups = 2;
	final static int START_SEARCHACTIVITY = 3;
	final static int SHOW_PUBLICGROUP = 4;
	private static final int REQUEST_CODE_EDITGROUP = 3;
	private static final int REQUEST_CODE_PUBLIC = 4;
	private static final int REQUEST_COED_CHAT = 5;
	/**
	 * FoucherDataCallBack posts these values as literals and handleMessage matches them as
	 * literals, so keep all three places in step.
	 */
	private static final int WHAT_DID_DEAL_Customer_SUCCESS = 6;
	private static final int WHAT_DID_DEAL_Suppler_SUCCESS = 7;
	private static final int WHAT_DID_DEAL_FAIL = 8;
	private static final int WHAT_DID_DEAL_TIMEOUT = 9;
	private View viewSearch;
	private EditText edtSearch;
	private View viewPublic;
	private View viewDis;
	private View viewDoc;
	private PullToRefreshExpandableListView ptrElv;
	private ExpandableListView elvMyContacts;
	/**
	 * The adapter is built around this exact list object, so it is refilled in place and never
	 * replaced.
	 */
	private List<DeptInfo> myContactsList;
	/**
	 * Filled on a worker thread by getContactsData, then copied and cleared on the UI thread by
	 * notifyElvMyContacts.
	 */
	private List<DeptInfo> tempList;
	private TextView tvDiscuss;
	private TextView tvDocDiscuss;
	private PrivateGroupAdapter groupAdapter;
	private View footerView;
	private RelativeLayout progressBar;
	private View viewDivider;
	String currentUser;
	private View noContactsContent;
	/**
	 * Set when a private-group version check is sent, and used to allow at most one
	 * pull-to-refresh check per 60 seconds.
	 */
	private Date lastRefreshTime;
	Handler handler ;
	/**
	 * Written by getDiscussData on a worker thread, and read on the UI thread for the count labels
	 * and the empty document-discussion guard.
	 */
	int disCount = 0;
	int docCount = 0;
	UTUApplication myApp ;
	PersonInfo personInfo ;
	/**
	 * Cleared after onCreate so the onResume that follows skips reloading, because initData has
	 * already started the loads.
	 */
	boolean isInited ;
	/**
	 * True means no server version comparison is due. A throttled pull-to-refresh clears it, and
	 * getContactsData sets it again once the check is sent.
	 */
	boolean isPrivateGroupNew = true;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("UTU", "创建了MainContactsTabActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_contacts);
		myApp = (UTUApplication) getApplication();
		handler = new Handler(this);
		// initView must run first, because the listeners attach to the views it finds and the
		// worker results posted by initData update its adapter and labels.
		initView();
		initListener();
		initData();
		isInited = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Runs on every resume so that the public row reflects user info that may have arrived
		// since the last visit.
		showPublic();
		if (!isInited)
		{
			isInited = true;
		} else
		{
			// On later resumes the discussion counts are always recounted, but contacts are
			// reloaded only when the application flags them as updated or the list is empty.
			initDiscussData();
			if (myApp.getIsContactsUpdated() || myContactsList == null
					|| myContactsList.size() == 0)
			{
				initContactsData();
				myApp.setIsContactsUpdated(false);
			}
			ptrElv.hideHeadView();
		}
	}

	private void initData()
	{
		initDiscussData();
		initContactsData();
		myApp.setIsContactsUpdated(false);
	}

	/**
	 * Each call starts a new thread. The counts reach the UI through MSG_notify_publicgoups.
	 */
	private void initDiscussData()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				getDiscussData();
			}
		}).start();
	}

	/**
	 * Each call starts a new thread. Its result reaches the UI through MSG_notify_elvMyContacts.
	 */
	private void initContactsData()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				getContactsData();
			}
		}).start();
	}

	private void initView()
	{
		viewSearch = findViewById(R.id.contacts_search);
		edtSearch = (EditText) viewSearch.findViewById(R.id.edt_search);
		edtSearch.setHint(R.string.searchPersonDocDis);
		View headView = LayoutInflater.from(this).inflate(
				R.layout.contacts_group_list, null);
		View titleView = LayoutInflater.from(this).inflate(
				R.layout.contacts_group_title, null);
		// The three entry rows share one row layout, so each child view is looked up inside its
		// own row.
		viewPublic = headView.findViewById(R.id.contacts_public);

		viewDis = headView.findViewById(R.id.contacts_discuss_group);
		viewDoc = headView.findViewById(R.id.contacts_doc_discuss_group);
		viewDivider = headView.findViewById(R.id.v_contacts_list_divider);
		ImageView imgvPub = (ImageView) viewPublic
				.findViewById(R.id.imgv_contacts_group_icon);
		ImageView imgvDis = (ImageView) viewDis
				.findViewById(R.id.imgv_contacts_group_icon);
		ImageView imgvDoc = (ImageView) viewDoc
				.findViewById(R.id.imgv_contacts_group_icon);
		progressBar = (RelativeLayout) findViewById(R.id.rl_progressBar);

		TextView tvPub = (TextView) viewPublic
				.findViewById(R.id.tv_contacts_group_name);
		TextView tvDis = (TextView) viewDis
				.findViewById(R.id.tv_contacts_group_name);
		TextView tvDoc = (TextView) viewDoc
				.findViewById(R.id.tv_contacts_group_name);

		// Not focusable, so a tap fires the click listener, which opens the search screen instead
		// of typing inline.
		edtSearch.setFocusable(false);
		edtSearch.setFocusableInTouchMode(false);

		tvDiscuss = (TextView) viewDis
				.findViewById(R.id.tv_contacts_group_count);
		tvDocDiscuss = (TextView) viewDoc
				.findViewById(R.id.tv_contacts_group_count);
		imgvPub.setImageResource(R.drawable.portrait_original_publicgroup);
		imgvDis.setImageResource(R.drawable.portrait_original_groupchat);
		imgvDoc.setImageResource(R.drawable.portrait_original_order);
		tvPub.setText(R.string.public_group);
		tvDis.setText(R.string.discuss_group);
		tvDoc.setText(R.string.doc_discuss_group);

		footerView = LayoutInflater.from(this).inflate(
				R.layout.main_contacts_rooter, null);
		noContactsContent = footerView.findViewById(R.id.rl_nocontacts);

		ptrElv = (PullToRefreshExpandableListView) findViewById(R.id.elv_mycontacts);

		ptrElv.setIsShowFoot(false);
		elvMyContacts = ptrElv.getExpandableListView();
		// Headers are added before setAdapter, which older ListView versions require. The title
		// header is non-selectable.
		elvMyContacts.addHeaderView(headView);
		elvMyContacts.addHeaderView(titleView, null, false);
		myContactsList = new ArrayList<DeptInfo>();
		groupAdapter = new PrivateGroupAdapter(MainContactsTabActivity.this,
				myContactsList);
		elvMyContacts.setAdapter(groupAdapter);
	}

	/**
	 * Loads the user's cached info on first use. If none is found, it hides the public row and,
	 * when connected, asks the server; the callback posts SHOW_PUBLICGROUP, which runs this method
	 * again. Users whose Additional text contains "UTURole=ExternalUsers" never see the public
	 * row.
	 */
	private void showPublic()
	{
		if (personInfo == null)
		{
			ChatData chatData = new ChatData(myApp);
			currentUser = myApp.getClient().getCurrentUserID();
			personInfo = chatData.getPersonInfo(currentUser);
		}
		if (personInfo == null)
		{
			viewPublic.setVisibility(View.GONE);
			viewDivider.setVisibility(View.GONE);
			// 个人信息未取到，
			if (myApp.getClient().getConnected())
			{
				myApp.getClient().getUserManager()
						.getUserInfo(currentUser, userInfoCallback());
			}
			return;
		}
		if (personInfo.Additional != null
				&& personInfo.Additional
						.contains("UTURole=ExternalUsers"))
		{
			viewPublic.setVisibility(View.GONE);
			viewDivider.setVisibility(View.GONE);
		} else
		{
			viewPublic.setVisibility(View.VISIBLE);
			viewDivider.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Parses the reply into a PersonInfo, caches it locally and posts SHOW_PUBLICGROUP so the view
	 * is updated through the handler. A null parse changes nothing, and the public row stays
	 * hidden.
	 */
	private UTUCallback userInfoCallback()
	{
		return new UTUCallback()
		{
			@Override
			public void onComplete(byte[] info)
			{
				PersonInfo result = ContractBase.getInstance(PersonInfo.class,
						info);
				if (result != null)
				{
					personInfo = result;
					ChatData data = new ChatData(getApplicationContext());
					data.updateUserInfo(personInfo);
					handler.sendEmptyMessage(SHOW_PUBLICGROUP);
				}
			}
		};
	}

	private void initListener()
	{
		/**
		 * 主界面顶部搜索控件点击事件
		 */
		edtSearch.setOnClickListener(getClickListener());
		viewSearch.setOnClickListener(getClickListener());

		viewPublic.setOnClickListener(getClickListener());
		viewDis.setOnClickListener(getClickListener());
		viewDoc.setOnClickListener(getClickListener());
		noContactsContent.setOnClickListener(getClickListener());
		elvMyContacts.setOnChildClickListener(onChildClickListener);
		elvMyContacts.setOnGroupExpandListener(onGroupExpandListener);
		elvMyContacts.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView arg0, View arg1,
					int position, long arg3)
			{
				DepartmentInfo deptinfo = groupAdapter.getGroup(position);
				// Only the two added groups carry these IDs; they trigger a permission check with
				// their own code. Returning false still lets the group expand or collapse
				// normally.
				if (deptinfo.ID != null)
				{
					if (deptinfo.ID.equals("000000000000000001"))
					{
						progressBar.setVisibility(View.VISIBLE);
						requestFuncauthor("AS011Q", new FoucherDataCallBack(true));
					}
					if (deptinfo.ID.equals("000000000000000002"))
					{
						progressBar.setVisibility(View.VISIBLE);
						requestFuncauthor("AS005Q", new FoucherDataCallBack(false));
					}
				}
				return false;
			}
		});
		ptrElv.setOnPullDownListener(new PullToRefreshExpandableListView.OnPullDownListener()
		{
			public void onMore()
			{
			}

			public void onRefresh()
			{
				// Example: a last check 30 s ago leaves the flag true, so only a local reload
				// runs. A check 90 s ago (90000 > 60000 ms) clears the flag, so getContactsData
				// also sends a version comparison.
				if(lastRefreshTime==null|| (new Date().getTime()-lastRefreshTime.getTime())>60*1000)
					isPrivateGroupNew = false;
				initData();
			}
		});
	}

	/**
	 * Unpacks the reply string and parses it with getFuncauthor. A first result with flag 0 and a
	 * first detail value of "y" (any case) opens the client or supplier list. A "y" result with
	 * any other value shows a no-permission toast, and a nonzero flag shows the server
	 * description. The progress bar is hidden only when the reply holds a non-empty string.
	 */
	public void dealCustomerSupplerSucess(Object obj, boolean isCustomer)
	{
		byte[] info = (byte[]) obj;
		UTUTuple1<String> tuple1 = UTUTuple1.getInstance(info, String.class);
		if (tuple1 != null && !Utils.isNullOrEmpty(tuple1.Item1))
		{
			List<ActionResult> results = getFuncauthor(tuple1.Item1);
			if (results != null && results.size() > 0)
			{
				ActionResult result = results.get(0);
				if (result.getFlag() == 0)
				{
					List<ClientDetialData> detialDatas = result
							.getDetialDatas();
					if (detialDatas.get(0).getValue().toLowerCase()
							.equals("y"))
					{
						if (isCustomer)
						{
							Intent intent = new Intent(this,
									ClientListActivity.class);
							startActivity(intent);
						} else
						{
							Intent intent = new Intent(this,
									SupplierListActivity.class);
							startActivity(intent);
						}
					} else
					{
						if (isCustomer)
						{
							toast(getString(R.string.customerFuncauthorFail),
									true, Toast.LENGTH_SHORT);
						} else
						{
							toast(getString(R.string.supplierFuncauthorFail),
									true, Toast.LENGTH_SHORT);
						}
					}
				} else
				{
					toast(getString(R.string.requestFail) + result.getDesc(),
							true, Toast.LENGTH_SHORT);
				}
			}
			progressBar.setVisibility(View.INVISIBLE);
		}

	}

	public void dealCustomerSupplerFail()
	{
		progressBar.setVisibility(View.INVISIBLE);
		toast(getString(R.string.requestError), true, Toast.LENGTH_SHORT);
	}

	public void dealCustomerSupplerTimeOut()
	{
		progressBar.setVisibility(View.INVISIBLE);
		toast(getString(R.string.requestTimeout), true, Toast.LENGTH_SHORT);
	}

	/**
	 * Builds the XML request for component WA00012 with action getfuncauthor. The permission code
	 * appears in both paramstags and reqparams, and the request is sent with the stored password.
	 * The outcome arrives through the given callback, and exceptions thrown while sending are
	 * printed and dropped.
	 */
	protected void requestFuncauthor(String permissionCode,
			final UTUCallback callback)
	{
		String postString = "<wacomponents><wacomponent><componentid>WA00012</componentid>"
				+ "<actions><action><actiontype>getfuncauthor</actiontype>"
				+ "<paramstags><params id=\"authorcode\"><value>"
				+ permissionCode
				+ "</value></params></paramstags><reqparams><params id=\"authorcode\"><value>"
				+ permissionCode
				+ "</value></params></reqparams></action></actions></wacomponent></wacomponents>";
		try
		{
			UTUTuple2<String, String> tuple1 = new UTUTuple2<String, String>();
			tuple1.Item1 = postString;
			tuple1.Item2 = myApp.getUserConfig().password;
			myApp.getClient().getUserManager()
					.getCustomerSupplerData(postString,
							myApp.getUserConfig().password, callback);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Tapping your own entry opens MyInfoActivity. Any other member gets a chat ID derived from
	 * the two user IDs, and a chat record is inserted if none exists before the chat screen opens.
	 */
	private ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener()
	{
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id)
		{
			PersonInfo personInfo = groupAdapter.getChild(
					groupPosition, childPosition);
			ChatData chatData = new ChatData(
					MainContactsTabActivity.this.getApplicationContext());
			// currentUser is filled by showPublic only when no cached person info existed, so it
			// is fetched here if still empty.
			if (Utils.isNullOrEmpty(currentUser))
			{
				currentUser = ((UTUApplication) getApplication()).getClient()
						.getCurrentUserID();
			}
			if (currentUser.equalsIgnoreCase(personInfo.UserId))
			{
				Intent intent = new Intent(MainContactsTabActivity.this,
						MyInfoActivity.class);
				startActivity(intent);
			} else
			{
				String chatID = chatData.createChatID(currentUser,
						personInfo.UserId);
				if (Utils.isNullOrEmpty(chatData.getChatID(chatID)))
				{
					ChatInfoContract chatInfo = new ChatInfoContract();
					chatInfo.ChatID = chatID;
					chatInfo.ChatName = personInfo.UserName;
					chatInfo.setUsers(personInfo.UserId);
					chatInfo.ContactTime = new Date();
					chatData.insertChatInfo(chatInfo);
				}
				ChatViewHandlerInfo view = new ChatViewHandlerInfo(chatID,
						personInfo.UserName);
				Intent intent = new Intent(MainContactsTabActivity.this,
						ChatFormActivity.class);
				intent.putExtra("chatview", view);
				startActivityForResult(intent, REQUEST_COED_CHAT);
			}
			return false;
		}
	};

	/**
	 * Turns the server outcome into handler messages, so handling runs on the thread of the
	 * handler created in onCreate and can update views. isCustomer selects code 6 or 7 on success;
	 * errors post 8 and timeouts post 9.
	 */
	public class FoucherDataCallBack extends UTUCallback
	{
		boolean isCustomer = true;

		public FoucherDataCallBack(boolean isCustomer)
		{
			this.isCustomer = isCustomer;
		}

		@Override
		public void onComplete(byte[] info)
		{
			Message message = new Message();
			message.obj = info;
			if (isCustomer)
			{
				message.what = 6;
			} else
			{
				message.what = 7;
			}
			handler.sendMessage(message);
		}

		@Override
		public void onError(CallbackErrorTypeEnum errType, String errMsg)
		{
			handler.sendEmptyMessage(8);
			super.onError(errType, errMsg);
		}

		@Override
		public void onTimeout()
		{
			handler.sendEmptyMessage(9);
			super.onTimeout();
		}

	}

	private ExpandableListView.OnGroupExpandListener onGroupExpandListener = new ExpandableListView.OnGroupExpandListener()
	{
		@Override
		public void onGroupExpand(int groupPosition)
		{
			// Members are sorted each time a group is expanded. This is why notifyElvMyContacts
			// collapses the groups after a reload.
			groupAdapter.sortUsers(groupPosition);
		}
	};

	/**
	 * Dispatches by view ID. The search click goes through the handler, while the others act
	 * directly. chatType 2 is plain discussion groups and 3 is document discussion groups.
	 */
	private View.OnClickListener getClickListener()
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
				case R.id.contacts_search:
				case R.id.edt_search:
					handler.sendEmptyMessage(START_SEARCHACTIVITY);
					break;
				case R.id.contacts_public:
				case R.id.rl_nocontacts:
					goToPublicActivity();
					break;
				case R.id.contacts_discuss_group:
					goToDiscussionGroupActivity(2);
					break;
				case R.id.contacts_doc_discuss_group:
					goToDiscussionGroupActivity(3);
				}
			}
		};
	}

	/**
	 * If the read fails, the counts keep their previous values, but the message is still sent so
	 * the labels refresh.
	 */
	private void getDiscussData()
	{
		try
		{
			DiscussionGroupData data = new DiscussionGroupData(
					getApplicationContext());
			disCount = data.getDiscussCount();
			docCount = data.getDocDiscussCount();
		} catch (Exception e)
		{
			Log.e("getDiscussData", e.getMessage());
		}
		handler.sendEmptyMessage(MSG_notify_publicgoups);
	}

	/**
	 * Reads the private groups and their local version. When a check is due and the client is
	 * connected, it sends that version to the server for comparison. On an exception no message is
	 * sent, so the list keeps its previous content.
	 */
	private void getContactsData()
	{
		try
		{
			ContactsData data = new ContactsData(getApplicationContext());
			tempList = data.getPrivateGroupsAndUsers();
			int version = data.getPrivateGroupVersion();
			data.close();
			// When offline the flag stays false, so the next load retries the check.
			if (!isPrivateGroupNew && myApp.getClient().getConnected())
			{
				myApp.getClient().getUserManager().comparePriavteGroupVersion(
						version);
				isPrivateGroupNew = true;
				lastRefreshTime = new Date();
			}
			handler.sendEmptyMessage(MSG_notify_elvMyContacts);
		} catch (Exception e)
		{
			Log.e("getContactsData", e.getMessage());
		}
	}

	private void setPublicGroupUserCount()
	{
		// Example: disCount 5 gives "(5)".
		tvDiscuss.setText(String.format("(%1$s)", String.valueOf(disCount)));
		tvDocDiscuss.setText(String.format("(%1$s)", String.valueOf(docCount)));
	}

	private void notifyElvMyContacts()
	{
		if (tempList == null)
			tempList = new ArrayList<DeptInfo>();
		// 添加部门信息(我的客户、我的供应商)
		if (myApp.getClient().getCurrentUserID().toLowerCase().endsWith("@u8"))
		{
			DeptInfo tempDeptInfo = new DeptInfo();
			tempDeptInfo.Dept = new DepartmentInfo();
			tempDeptInfo.Dept.Code = "00001";
			tempDeptInfo.Dept.ID = "000000000000000001";
			tempDeptInfo.Dept.Name = getString(R.string.myCustomer);
			tempList.add(tempDeptInfo);

			tempDeptInfo = new DeptInfo();
			tempDeptInfo.Dept = new DepartmentInfo();
			tempDeptInfo.Dept.Code = "00002";
			tempDeptInfo.Dept.ID = "000000000000000002";
			tempDeptInfo.Dept.Name = getString(R.string.mySuppler);
			tempList.add(tempDeptInfo);
		}
		if (myContactsList == null)
		{
			myContactsList = new ArrayList<DeptInfo>();
		}
		// The rows are copied into the adapter-owned list and tempList is cleared, so the next
		// load does not start from stale rows.
		myContactsList.clear();
		myContactsList.addAll(tempList);
		tempList.clear();
		groupAdapter.setPersonInfoAndDepartInfo(myContactsList);
		groupAdapter.notifyDataSetChanged();
		ptrElv.notifyDidLoad();
		ptrElv.notifyDidRefresh();
		// Collapses every expanded group, so the members are sorted again through onGroupExpand
		// when a group is reopened.
		sortUsers();
	}

	private void sortUsers()
	{
		for (int i = 0; i < groupAdapter.getGroupCount(); i++)
		{
			if (elvMyContacts.isGroupExpanded(i))
			{
				elvMyContacts.collapseGroup(i);
			}
		}
	}

	@Override
	public void titleBtnClick(View view)
	{
		switch (view.getId())
		{
		// Editing private groups needs a live connection, so offline taps only show a toast.
		case R.id.imgbtn_contact_title_edit:
			if (!myApp.getClient().getConnected())
			{
				toast(getString(R.string.offlineToEditPrivateGroup), true,
						Toast.LENGTH_SHORT);
				return;
			}
			goToPrivateGroupEditActivity();
			break;
		}
	}

	private void goToPrivateGroupEditActivity()
	{
		Intent i = new Intent(this, PrivateGroupEditActivity.class);
		startActivityForResult(i, REQUEST_CODE_EDITGROUP);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	/**
	 * Picks the multi-level or the flat public group screen from the user config. With neither
	 * setting, it uses the local person count: 101 opens the level screen and 100 opens the flat
	 * one. Each visit is then logged.
	 */
	private void goToPublicActivity()
	{

		UserConfig userConfig= ((UTUApplication)getApplication()).getUserConfig();
		Intent i;
		if(userConfig.publicGroupLevel==PublicGroupMultiLevelEnum.Multiple)
			i = new Intent(this, PublicGroupLevelActivity.class);
		else if(userConfig.publicGroupLevel==PublicGroupMultiLevelEnum.Single)
			i = new Intent(this, PublicGroupActivity.class);
		else{
			ChatData ca=new ChatData(this);
			if(ca.getPersonCount()>100)
				i = new Intent(this, PublicGroupLevelActivity.class);
			else 
				i = new Intent(this, PublicGroupActivity.class);
		}

		startActivityForResult(i, REQUEST_CODE_PUBLIC);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		sendMoblieLog();
	}
	/**
	 * Sends a usage log with the user ID, MAC address and action type "publicGroup".
	 */
	private void sendMoblieLog(){
		MobileLogContract mobileLogContract=new MobileLogContract();
		mobileLogContract.UserId = myApp.getClient().getCurrentUserID();
		mobileLogContract.MacAddress = myApp.getMacAddress();
		mobileLogContract.ActionType = "publicGroup";
		myApp.getClient().getUserManager().sendLogInfo(mobileLogContract);
	}

	private void goToDiscussionGroupActivity(int chatType)
	{
		// Document discussions are blocked while docCount, from the last getDiscussData, is 0.
		// Plain discussions always open.
		if (chatType == 3)
		{
			if (docCount == 0)
			{
				toast(R.string.noDocDiscussion, true, Toast.LENGTH_SHORT);
				return;
			}
		}
		Intent i = new Intent(this, DiscussionGroupActivity.class);
		i.putExtra("chatType", chatType);
		startActivity(i);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	private void startSearchActivity()
	{
		// Assumes this screen is hosted inside MainActivity, whose title is hidden before search
		// opens.
		MainActivity mainActivity = ((MainActivity) this.getParent());
		mainActivity.hideTitle();
		Intent intent = new Intent(this, ContactsSearchActivity.class);
		startActivity(intent);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void ProcessMessage(MsgArgus argus)
	{
		// Message types 226 and 228 trigger a local contacts reload with the version check marked
		// as not due.
		if (argus.MessageType == 228
				|| argus.MessageType == 226)
		{
			isPrivateGroupNew = true;
			initContactsData();
		}
	}

	/**
	 * Runs on the handler's thread, the one onCreate ran on. Returning false marks the message as
	 * unhandled by this callback.
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case MSG_notify_publicgoups:
			setPublicGroupUserCount();
			break;
		case MSG_notify_elvMyContacts:
			notifyElvMyContacts();
			break;
		case START_SEARCHACTIVITY:
			startSearchActivity();
			break;
		case SHOW_PUBLICGROUP:
			showPublic();
			break;
		case 6:
			dealCustomerSupplerSucess(msg.obj, true);
			break;
		case 7:
			dealCustomerSupplerSucess(msg.obj, false);
			break;
		case 8:
			dealCustomerSupplerFail();
			break;
		case 9:
			dealCustomerSupplerTimeOut();
			break;
		}
		return false;
	}
}
