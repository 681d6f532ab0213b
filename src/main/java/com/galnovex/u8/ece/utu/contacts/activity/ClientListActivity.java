/*
 * Lists customers and suppliers from service component "WA00020", with paging and a text search.
 * Each request goes through requestVO with a CustomerDataCallBack. That callback posts the reply
 * to mUIHandler, so dealReturnValue, dealReturnFaile and dealReturnTimeOut run where the views can
 * be updated. TYPE_ACTION_FLAG records the kind of the latest request: 1 initial load, 3 load
 * more, 4 new search, 5 detail. Together with isSearch, it decides whether a reply replaces or
 * extends staffInfo or searchResult, or opens DetailActivity. If a load-more fails, the start line
 * it advanced is rolled back.
 */
package com.galnovex.u8.ece.utu.contacts.activity;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.CustomControl.PullDownView;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Utils;
import com.galnovex.u8.ece.utu.contacts.adapter.ClientAndSupplerAdapter;
import com.galnovex.u8.ece.utu.contacts.publicfunction.ActionResult;
import com.galnovex.u8.ece.utu.contacts.publicfunction.RequestComponent;
import com.galnovex.u8.ece.utu.contacts.publicfunction.StaffDetail;

import java.util.ArrayList;
import java.util.List;

public class ClientListActivity extends ContactBaseActivity implements
		View.OnClickListener {

	/**
	 * 1-based first row of the current search page. It is the search-mode counterpart of
	 * startline.
	 */
	private int searchStartLine = 1;

	/**
	 * Message codes that CustomerDataCallBack uses to hand each reply to mUIHandler.
	 */
	private static final int WHAT_DID_DEAL_SUCCESS = 0;
	private static final int WHAT_DID_DEAL_FAIL = 1;
	private static final int WHAT_DID_DEAL_TIMEOUT = 2;

	private PullDownView puDownView;
	private ListView lvItemlist;
	private ImageButton ibBack;
	private TextView tvTitle;
	private ClientAndSupplerAdapter adapter;
	private ClientAndSupplerAdapter searchAdapter;
	/**
	 * Holds the unfiltered list, built up across pages. searchResult holds the rows of the current
	 * search.
	 */
	private ArrayList<StaffDetail> staffInfo = new ArrayList<StaffDetail>();
	private ArrayList<StaffDetail> searchResult = new ArrayList<StaffDetail>();
	private RelativeLayout progressbar;
	private int startline;
	/**
	 * Page size. It is sent as the "count" parameter and is also the step by which both start
	 * lines move.
	 */
	private int count = 25;
	private String titlename;
	/**
	 * Holds only the most recent request kind, which is the value read when a reply is handled.
	 */
	private int TYPE_ACTION_FLAG;
	private boolean USING_FLAG;
	private String navid;
	private int DEPTH;
	private EditText etSearchText;
	private ImageView ivClear;
	private Button btnSearch;
	private boolean isSearch = false;
	private String searchString;
	private String searchCondition;
	String userid;
	private String groupid = "aaaaa";

	private int TYPE_DATA_FLAG;

	/**
	 * This handler is built with the looper of the thread that constructs the activity, so its
	 * methods can update the views.
	 */
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_DEAL_SUCCESS:
				dealReturnValue(msg.obj);
				break;
			case WHAT_DID_DEAL_FAIL:
				dealReturnFaile();
				break;
			case WHAT_DID_DEAL_TIMEOUT:
				dealReturnTimeOut();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_supplier_form);

		initView();
		userid = getApp().getClient().getCurrentUserID();
		// Keeps the part of the user ID before the first '@', so "u100@srv" becomes "u100". The ID
		// must contain '@'.
		userid = userid.substring(0, userid.indexOf('@'));
		// userid must be set before initData, because both request builders send it as the "usrid"
		// parameter.
		initData();

	}

	private void initView() {
		ibBack = (ImageButton) findViewById(R.id.ib_back);
		ibBack.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setOnClickListener(this);
		progressbar = (RelativeLayout) findViewById(R.id.rl_progressBar);
		progressbar.setVisibility(View.GONE);
		puDownView = (PullDownView) findViewById(R.id.pd_msg_boday);
		puDownView.setOnPullDownListener(new PullDownView.OnPullDownListener() {

			@Override
			public void onRefresh() {
				// Pulling down only ends the refresh indicator; no data is reloaded.
				puDownView.notifyDidRefresh();

			}

			@Override
			public void onMore() {
				searchLoadmore();
			}
		});

		puDownView.setIsShowFoot(true);
		lvItemlist = puDownView.getListView();
		lvItemlist.setDivider(null);
		lvItemlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long rowId) {
				if (!getApp().getClient().getConnected()) {
					toast(R.string.requestOffline, true, Toast.LENGTH_SHORT);
				} else {
					// The position indexes whichever list the current adapter wraps: staffInfo
					// normally, searchResult in search mode.
					if (isSearch == false) {
						progressbar.setVisibility(View.VISIBLE);
						// Flag 5 makes dealReturnValue open the detail screen instead of changing
						// the list.
						TYPE_ACTION_FLAG = 5;
						String id = staffInfo.get(postion).id;
						requestVO(createGetDetailRequestVO(id),
								new CustomerDataCallBack());
					} else {
						progressbar.setVisibility(View.VISIBLE);
						TYPE_ACTION_FLAG = 5;
						String id = searchResult.get(postion).id;
						requestVO(createGetDetailRequestVO(id),
								new CustomerDataCallBack());
					}
				}

			}

		});
		View viewsearch = findViewById(R.id.contacts_search);
		etSearchText = (EditText) viewsearch.findViewById(R.id.edt_search);
		etSearchText.setHint(getString(R.string.searchHint));
		btnSearch = (Button) viewsearch.findViewById(R.id.btn_search_cancel);
		btnSearch.setOnClickListener(this);
		btnSearch.setText(getString(R.string.search));
		ivClear = (ImageView) viewsearch.findViewById(R.id.imgv_search_clear);
		ivClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				etSearchText.setText("");
			}
		});
		etSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

				// Clearing the text leaves search mode and shows staffInfo again without sending a
				// request. The old search rows stay in searchResult until the next search.
				if (!Utils.isNullOrEmpty(etSearchText.getText().toString())) {
					ivClear.setVisibility(View.VISIBLE);
					btnSearch.setVisibility(View.VISIBLE);
				} else {
					ivClear.setVisibility(View.GONE);
					btnSearch.setVisibility(View.GONE);
					adapter = new ClientAndSupplerAdapter(ClientListActivity.this,
							staffInfo);
					lvItemlist.setAdapter(adapter);
					isSearch = false;
				}
			}
		});

	}

	private void initData() {

		puDownView.notifyDidLoad();
		TYPE_ACTION_FLAG = 1;
		startline = 1;
		navid = "{##}emptystring{##}";
		progressbar.setVisibility(View.VISIBLE);
		if (!getApp().getClient().getConnected()) {
			toast(R.string.chat_offline, true, Toast.LENGTH_SHORT);
		} else {
			if (!getApp().getClient().getConnected()) {
				toast(R.string.requestOffline, true, Toast.LENGTH_SHORT);
			} else {
				requestVO(createGetCustomerListByConditionRequestVO("1", ""),
						new CustomerDataCallBack());
			}
		}

	}

	private void searchLoadmore() {
		if (isSearch == true) {
			// More rows are fetched only if the list is at least as long as the rows requested so
			// far. For example, with searchStartLine 1 and count 25, a 25-row list asks for row
			// 26, while a 20-row list is taken as the end and only the footer is reset.
			if (searchResult.size() < searchStartLine + count - 1) {
				progressbar.setVisibility(View.GONE);
				puDownView.notifyDidMore();
			} else {
				// The start line moves forward before the request is sent; resetLoadMore moves it
				// back if the request fails or times out.
				searchStartLine = searchStartLine + count;
				TYPE_ACTION_FLAG = 3;
				if (!getApp().getClient().getConnected()) {
					toast(R.string.requestOffline, true, Toast.LENGTH_SHORT);
					puDownView.notifyDidMore();
				} else {
					requestVO(createGetCustomerListByConditionRequestVO(
							String.valueOf(searchStartLine), etSearchText
									.getText().toString()),
							new CustomerDataCallBack());

					USING_FLAG = true;
				}
			}
		}

		else {
			// The same end-of-data test runs on the unfiltered list. This branch sends the request
			// without the connectivity check used in the search branch.
			if (staffInfo.size() < startline + count - 1) {
				progressbar.setVisibility(View.GONE);
				puDownView.notifyDidMore();
			} else {
				startline = startline + count;
				TYPE_ACTION_FLAG = 3;
				requestVO(
						createGetCustomerListByConditionRequestVO(
								String.valueOf(startline), ""),
						new CustomerDataCallBack());
				USING_FLAG = true;

			}
		}
	}

	private void dealReturnValue(Object obj) {

		progressbar.setVisibility(View.GONE);
		// The reply is decoded as a one-string tuple. A null or empty payload only hides the
		// progress bar and leaves the pull-down footer as it was.
		byte[] bytes = (byte[]) obj;
		UTUTuple1<String> tuple1 = UTUTuple1.getInstance(bytes, String.class);
		if (tuple1 == null || Utils.isNullOrEmpty(tuple1.Item1)) {

			return;
		} else {
			if (TYPE_ACTION_FLAG != 5) {
				// Only actions of type getCustomerListByCondition change the list; other action
				// types in the reply are ignored.
				List<ActionResult> actionResults = getClientList(tuple1.Item1);
				for (ActionResult action : actionResults) {
					if ("getCustomerListByCondition".equalsIgnoreCase(action
							.getActiontype())) {

						if (TYPE_ACTION_FLAG == 1) {
							puDownView.notifyDidRefresh();
							// The initial load appends to staffInfo and builds the adapter over
							// it.
							staffInfo.addAll(action.getStaffDetails());
							adapter = new ClientAndSupplerAdapter(this, staffInfo);
							lvItemlist.setAdapter(adapter);
						}

						if (TYPE_ACTION_FLAG == 4) {

							puDownView.notifyDidMore();
							// A new search replaces the earlier results. The field adapter, not
							// searchAdapter, is pointed at searchResult, so a later load-more
							// refreshes the list that is on screen.
							searchResult.clear();
							searchResult.addAll(action.getStaffDetails());
							adapter = new ClientAndSupplerAdapter(this,
									searchResult);
							lvItemlist.setAdapter(adapter);

						}
						// Load-more appends to the active list and notifies the current adapter,
						// which wraps that same list.
						if(TYPE_ACTION_FLAG ==3){
							puDownView.notifyDidMore();
							if(isSearch==false){
								staffInfo.addAll(action.getStaffDetails());
								adapter.notifyDataSetChanged();
							}else{
								searchResult.addAll(action.getStaffDetails());
								adapter.notifyDataSetChanged();
							}
						}

					}

				}

			}
			// The whole detail ActionResult goes to DetailActivity under "content", with type 1
			// marking a client or supplier.
			if (TYPE_ACTION_FLAG == 5) {
				List<ActionResult> actionResults = getClintDetial(tuple1.Item1);
				for (ActionResult action : actionResults) {
					if ("getComCustomerDetail".equalsIgnoreCase(action
							.getActiontype())) {
						Intent intent = new Intent(this, DetailActivity.class);
						intent.putExtra("type", 1);// 类型（1：客商）
						intent.putExtra("content", action);
						startActivity(intent);
					}

				}

			}
		}

	}

	private void dealReturnFaile() {
		progressbar.setVisibility(View.GONE);
		resetLoadMore();
		toast(getString(R.string.requestError), true, Toast.LENGTH_SHORT);

	}

	private void dealReturnTimeOut() {
		progressbar.setVisibility(View.GONE);
		resetLoadMore();
		toast(getString(R.string.requestTimeout), true, Toast.LENGTH_SHORT);

	}

	/**
	 * Only load-more moves a start line, so only flag 3 rolls one back by count, for example from
	 * 26 to 1.
	 */
	private void resetLoadMore() {
		if (TYPE_ACTION_FLAG == 3) {
			puDownView.notifyDidMore();
			if (isSearch) {
				searchStartLine = searchStartLine - count;
			} else {
				startline = startline - count;
			}
		}
	}

	/**
	 * 获取客户(供应商)
	 */
	private List<RequestComponent> createGetCustomerListByConditionRequestVO(
			String startline, String condition) {
		// Builds one component with one action, and every parameter is sent as a string. An empty
		// condition asks for the unfiltered list, and startline is the 1-based first row.
		List<RequestComponent> compoments = new ArrayList<RequestComponent>();
		RequestComponent compoment = new RequestComponent();
		compoment.setComponentid("WA00020");
		RequestComponent.Action action = new RequestComponent.Action();
		action.setActiontype("getCustomerListByCondition");
		action.getParamstags().put("groupid", groupid);
		action.getParamstags().put("usrid", userid); 
		action.getParamstags().put("condition", condition);
		action.getParamstags().put("startline", startline);
		action.getParamstags().put("count", String.valueOf(count));
		compoment.getActions().add(action);
		compoments.add(compoment);
		return compoments;
	}

	/**
	 * 获取客户(供应商)详细
	 * */
	private List<RequestComponent> createGetDetailRequestVO(String detailId) {
		// Uses the same component ID as the list request but the getComCustomerDetail action, with
		// the contact chosen by psnid.
		List<RequestComponent> compoments = new ArrayList<RequestComponent>();
		RequestComponent compoment = new RequestComponent();
		compoment.setComponentid("WA00020");
		RequestComponent.Action action = new RequestComponent.Action();
		action.setActiontype("getComCustomerDetail");
		action.getParamstags().put("groupid", groupid);
		action.getParamstags().put("usrid", userid); 
		action.getParamstags().put("psnid", detailId);// id,通过搜索客商接口得到的客商id

		compoment.getActions().add(action);
		compoments.add(compoment);
		return compoments;
	}

	public class CustomerDataCallBack extends UTUCallback {

		@Override
		public void onComplete(byte[] info) {
			// 返回结果数据交给UI线程处理
			Message msg = new Message();
			msg.obj = info;
			msg.what = WHAT_DID_DEAL_SUCCESS;
			mUIHandler.sendMessage(msg);

		}

		@Override
		public void onError(CallbackErrorTypeEnum errType, String errMsg) {
			// Error and timeout post empty messages to the handler before the superclass handling
			// runs. Those handlers hide the progress bar and undo any load-more advance.
			mUIHandler.sendEmptyMessage(WHAT_DID_DEAL_FAIL);
			super.onError(errType, errMsg);
		}

		@Override
		public void onTimeout() {
			mUIHandler.sendEmptyMessage(WHAT_DID_DEAL_TIMEOUT);
			super.onTimeout();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_back:
		case R.id.tv_title:
			finish();
			break;

		case R.id.btn_search_cancel:
			if (!getApp().getClient().getConnected()) {
				toast(R.string.requestOffline, true, Toast.LENGTH_SHORT);
			} else {

				progressbar.setVisibility(View.VISIBLE);
				// isSearch is set before the reply arrives, so load-more and item clicks use
				// searchResult from now on. Each search restarts at row 1 with flag 4.
				isSearch = true;
				searchStartLine = 1;
				TYPE_ACTION_FLAG = 4;
				requestVO(createGetCustomerListByConditionRequestVO("1",
						etSearchText.getText().toString()),
						new CustomerDataCallBack());
			}
			break;
		default:
			break;
		}

	}

}
