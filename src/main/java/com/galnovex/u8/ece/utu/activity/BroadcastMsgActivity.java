/*
 * Shows locally stored broadcast messages, loads them in pages and marks unread ones as read.
 * initData fills the list on creation. onResume and each incoming BROADCAST message append newer
 * entries through downMoreData, and a pull-down prepends older ones through upMoreData. Each load
 * queries BroadcastData on a worker thread, then REFRESH_DATA redraws the list and scrolls to
 * currentLocation, and UPDATE_READSTATE clears unread counts. broadcastList is shared with the
 * adapter, and unreadList is replaced by each load before updateReadState reads it.
 */
package com.galnovex.u8.ece.utu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.galnovex.u8.ece.utu.CustomControl.PullDownView;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.BroadcastMsgListAdapter;
import com.galnovex.u8.ece.utu.base.db.BroadcastData;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastContract;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastPackageContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BroadcastMsgActivity extends BaseActivity implements Handler.Callback{
	/**
	 * Extra keys under which showDetails passes the link and the title to
	 * BroadcastDetailsActivity.
	 */
	private final String URL = "broadcast_url";
	private final String TITLE = "broadcast_title";
	private static final String TAG = "BroadcastMsg";
	private PullDownView pdvBroadcast;
	private ListView lvBroadcast;
	private List<BroadcastContract> broadcastList;
	private BroadcastMsgListAdapter adapter;
	private static final int REFRESH_DATA = 0;
	private static final int UPDATE_READSTATE=1;
	private Handler handler;
	/**
	 * Position scrolled to on REFRESH_DATA; each loader sets it before sending that message.
	 */
	private int currentLocation = 0;
	private UTUApplication myApp;
	private List<String> unreadList;
	private String chatID;
	private String currentUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.broadcast_list);
		handler = new Handler(this);
		myApp=(UTUApplication)getApplication();
		// Chat whose unread count gets cleared; when the intent carries none, updateReadState
		// looks one up.
		chatID=getIntent().getStringExtra("chatID");
		initView();
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Marks this chat as the top activity while it is visible; onPause resets it to null.
		myApp.setTopActivityCode(chatID);
		downMoreData();
	}
	
	@Override
	protected void onPause() {
		myApp.setTopActivityCode(null);
		super.onPause();
	}
	
	private void initView() {
		pdvBroadcast = (PullDownView) findViewById(R.id.pdv_broadcast);
		pdvBroadcast.setOnPullDownListener(new PullDownView.OnPullDownListener() {
			
			@Override
			public void onRefresh() {
				upMoreData();
			}
			
			@Override
			public void onMore() {
			}
		});
		// Footer hidden and onMore empty, so loading older entries is driven only by onRefresh.
		pdvBroadcast.setIsShowFoot(false);
		lvBroadcast = pdvBroadcast.getListView();
		lvBroadcast.setDivider(null);
		broadcastList = new ArrayList<BroadcastContract>();
		adapter = new BroadcastMsgListAdapter(this, broadcastList,handler);
		lvBroadcast.setAdapter(adapter);
		pdvBroadcast.notifyDidLoad();
	}
	
	private void upMoreData() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				BroadcastData data = new BroadcastData(getApplicationContext());
				Date date = new Date();
				// The older page is anchored on the SendTime of the first entry and requested with
				// true; an empty list falls back to the current time.
				if (broadcastList.size() > 0) {
					date = broadcastList.get(0).SendTime;
				}
				List<BroadcastContract> temp = data.getBroadcastContracts(date, true);
				unreadList=data.getUnreadIdList();
				data.close();
				// Selects the last of the prepended entries, e.g. 5 older entries give position 4
				// and none gives 0.
				currentLocation = Math.max(temp.size()-1, 0);
				broadcastList.addAll(0, temp);
				handler.sendEmptyMessage(REFRESH_DATA);
				handler.sendEmptyMessage(UPDATE_READSTATE);
			}
		}).start();
	}
	
	private void downMoreData() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				BroadcastData data = new BroadcastData(getApplicationContext());
				Date date = new Date();
				if (broadcastList.size() > 0) {
					// The newer page is anchored on the last entry's SendTime, requested with
					// false and appended.
					date = broadcastList.get(broadcastList.size()-1).SendTime;
				}
				final List<BroadcastContract> temp = data.getBroadcastContracts(date, false);
				unreadList=data.getUnreadIdList();
				data.close();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// With 10 entries shown and 3 new, this gives 10, the first new entry;
						// with none new, it gives 9, the last existing entry.
						currentLocation = broadcastList.size()-(temp.size()>0?0:1);
						broadcastList.addAll(temp);
						handler.sendEmptyMessage(REFRESH_DATA);
						handler.sendEmptyMessage(UPDATE_READSTATE);
					}
				});
			}
		}).start();
	}
	
	private void initData() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				BroadcastData data = new BroadcastData(getApplicationContext());
				// The first page is requested with no anchor date, and its result replaces the
				// whole list.
				final List<BroadcastContract> temp = data.getBroadcastContracts(null, true);
				unreadList=data.getUnreadIdList();
				data.close();
				handler.post(new Runnable() {
					@Override
					public void run() {
						broadcastList.clear();
						broadcastList.addAll(temp);
						// Scrolls to the last entry, e.g. 8 loaded give position 7.
						currentLocation = Math.max(broadcastList.size()-1, 0);
						handler.sendEmptyMessage(UPDATE_READSTATE);
						handler.sendEmptyMessage(REFRESH_DATA);
					}
				});
			}
		}).start();
	}
	
	public void back(View v) {
		if (v.getId() == R.id.ll_broadcast_list_back) {
			finish();
		}
	}
	
	@Override
	public void getMessage(TranObject msg) {
		if (msg != null) {
			if (msg.getType() == TranObjectType.BROADCAST) {
				downMoreData();
			}
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case REFRESH_DATA:
			adapter.notifyDataSetChanged();
			pdvBroadcast.notifyDidLoad();
			pdvBroadcast.notifyDidRefresh();
			// setSelection is skipped while the list is empty.
			if (adapter.getCount() > 0) {
				lvBroadcast.setSelection(currentLocation);
			}
			break;
		case UPDATE_READSTATE:
				updateReadState();
			break;
		case 100: // item clicked in the list adapter, arg1 is the position
			// The bounds check drops a position that no longer fits the current list.
			if (msg.arg1 < broadcastList.size() && msg.arg1 >=0) {
				BroadcastContract contract = broadcastList.get(msg.arg1);
				// Only entries with a non-empty hyperlink open the details screen; a click on any
				// other entry does nothing.
				if (contract != null && contract.Additional != null 
						&& !Utils.isNullOrEmpty(contract.Additional.HyperLink)) {
					showDetails(contract.Title, contract.Additional.HyperLink);
				}
			}
			break;
		}
		
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
	
	private void showDetails(String title, String url) {
		Intent intent = new Intent(this, BroadcastDetailsActivity.class);
		intent.putExtra(URL, url);
		intent.putExtra(TITLE, title);
		startActivity(intent);
	}
	
	private void updateReadState(){
		// Nothing to do when the latest load found no unread ids.
		if(unreadList==null||unreadList.size()==0){
			return;
		}
		
		ChatData data=new ChatData(getApplicationContext());
		if (Utils.isNullOrEmpty(chatID)) {
			// Without a chatID from the intent, the chat is looked up with getChatID(4) and kept
			// for later calls.
			chatID=data.getChatID(4);
		}
		// The unread count is reset in the database and, if the chat is cached, in the
		// application's chat map.
		data.setUnReadCount(chatID, 0);
		data.close();
		
		ChatInfoContract chatInfoContract=myApp.getChatInfomMap().get(chatID);
		if(chatInfoContract!=null){
			chatInfoContract.UnReadMsgCount=0;
		}
		
		
		// The server and the local broadcast rows are updated only while connected; offline, only
		// the chat unread count is reset.
		if(myApp.getClient().getConnected()){	
			BroadcastPackageContract contracts=new BroadcastPackageContract();
			contracts.BroadcastContractsList=new ArrayList<BroadcastContract>();
			for(String id:unreadList){
				// One contract per unread id, stamped with the current time and currentUser.
				BroadcastContract contract=new BroadcastContract();
				contract.MessageID=id;
				contract.SendTime=new Date();
				contract.SourceUserID=currentUser;
				contracts.BroadcastContractsList.add(contract);
			}				
			myApp.getClient().getUserManager().updateBroadcastReadState(contracts);
			BroadcastData broadcastData=new BroadcastData(getApplicationContext());
			broadcastData.updateReadState();
			broadcastData.close();
		}	
	}
}
