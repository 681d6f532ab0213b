/*
 * Runs a screen for picking users, for example for a new discussion. A contacts fragment is shown
 * first in the top container, and a public-group fragment can replace it. Callbacks from both
 * fragments, plus local "add_user" and "remove_user" broadcasts, feed addUser and removeUser.
 * These keep selectedUserIds, selectedList, the chip strip and the OK button in step. OK, or a
 * result from the search screen, returns the selected ids as "userList"; cancel or back from the
 * contacts list returns RESULT_CANCELED.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.fragment.ContactsListFragment;
import com.galnovex.u8.ece.utu.activity.fragment.PublicGroupFragment;
import com.galnovex.u8.ece.utu.activity.search.PersonSelectSearchActivity;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChooseUserFragmentActivity extends FragmentActivity {
	
	/**
	 * Request code for the search screen, matched again in onActivityResult.
	 */
	private static final int SEARCH = 0;

	/**
	 * Ids in selection order. onCreate seeds it with every enabled id, so those count as selected
	 * without getting a chip. The live list is what gets returned under "userList".
	 */
	private ArrayList<String> selectedUserIds;
	
	/**
	 * Always holds the current user after onCreate. Its size is subtracted from the selection size
	 * to decide whether OK is enabled, and removeUserList skips these ids.
	 */
	private ArrayList<String> enabledUserIds;
	
	private LinearLayout llTitle;
	
	private LinearLayout llBack;
	
	private ImageView imgvBack;
	
	private ImageView imgvCancel;
	
	private TextView tvTitle;
	
	private TextView tvSubTitle;
	
	private Button btnOK;
	
	private LinearLayout llListViews;
	
	private HorizontalScrollView hsvContent;
	
	private FragmentManager manager;
	
	/**
	 * Users added through addUser, keyed by UserId. Enabled ids never enter it, because addUser
	 * skips ids already in selectedUserIds, so its size is the count shown on OK.
	 */
	private HashMap<String, PersonInfo> selectedList;
	
	UTUApplication myApp;
	
	private int titleRes;
	
	/**
	 * True only when the title is the default createDiscussion; otherwise setCurrentTitle hides
	 * the subtitle.
	 */
	private boolean isCreate;
	
	ContactsListFragment contactsListFragment;
	
	PublicGroupFragment publicGroupFragment;
	
	LocalBroadcastManager localBroad;
	
	private BroadcastReceiver broadcastReceiver;
	
	/**
	 * Sends public-group callbacks into the same selection methods the contacts fragment uses, so
	 * both lists change one shared selection.
	 */
	private PublicGroupFragment.onSelectedListener publicGroupSelectedListener = new PublicGroupFragment.onSelectedListener() {
		@Override
		public void onUserSelected(boolean isSelected, PersonInfo personInfo) {
			userSelected(isSelected, personInfo);
		}
		@Override
		public void onGroupSelected(boolean isSelected,
				List<PersonInfo> personInfos) {
			groupSelected(isSelected, personInfos);
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_user_fragment);
		
		myApp = (UTUApplication) getApplication();
		Intent data = getIntent();
		// 获取不可取消选择的人的列表,如果是null则为空列表
		enabledUserIds = data.getStringArrayListExtra("enabledUserIds");
		titleRes = data.getIntExtra("title", R.string.createDiscussion);
		isCreate = titleRes == R.string.createDiscussion;
		// A missing extra becomes an empty list, so later contains/size calls never meet null.
		if(null == enabledUserIds) {
			enabledUserIds =  new ArrayList<String>();
		}
		// Adding the current user here makes them preselected and keeps them out of the OK count.
		String currentUser=myApp.getClient().getCurrentUserID();
		if(!enabledUserIds.contains(currentUser)){
			enabledUserIds.add(currentUser);
		}
		
		selectedUserIds = new ArrayList<String>();
		selectedUserIds.addAll(enabledUserIds);
		selectedList = new HashMap<String, PersonInfo>();
		manager = getSupportFragmentManager();
		// Bound to the application context; the receiver registered through it is unregistered in
		// onDestroy.
		localBroad =LocalBroadcastManager.getInstance(myApp);
		// views
		initViews();
		// listener
		initListener();
		// 添加需要的默认显示的Fragment
		addContactsListFragment();
		//注册广播
		registerBroadcast();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showTitle();
	}

	@Override
	protected void onDestroy() {
		// Matches the registration made in onCreate, so the receiver does not outlive the
		// activity.
		localBroad.unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	private void registerBroadcast(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("remove_user");
		filter.addAction("add_user");
		broadcastReceiver = getBroadcastReceiver();
		localBroad.registerReceiver(broadcastReceiver, filter);
	}
	
	/**
	 * Actions are compared ignoring case. "remove_user" carries a String id under "userinfo",
	 * while "add_user" carries a serialized PersonInfo under the same key. A null or empty action
	 * or payload is ignored.
	 */
	private BroadcastReceiver getBroadcastReceiver(){
		return new BroadcastReceiver(){
			@Override
			public void onReceive(Context content, Intent intent) {
				String action=intent.getAction();
				if(!Utils.isNullOrEmpty(action)){
					if(action.equalsIgnoreCase("remove_user")){
						String userid=intent.getStringExtra("userinfo");
						if(!Utils.isNullOrEmpty(userid)){
							removeUser(userid);
						}
					}else if(action.equalsIgnoreCase("add_user")){
						PersonInfo info=(PersonInfo) intent.getSerializableExtra("userinfo");
						if(info!=null){
							addUser(info);
						}
					}
					
				}				
			}
		};
	}
	
	/**
	 * 设置显示标题
	 * @param stringRes
	 *  stringRes=0,使用默认的title
	 *            >0,直接使用该id
	 */
	public void setCurrentTitle(int  stringRes) {
		// Example: setCurrentTitle(0) shows titleRes, while any other value is used as the
		// resource id itself.
		int newstringRes=(stringRes==0)?titleRes:stringRes;
		tvTitle.setText(newstringRes);
		//当不是新建讨论组的时候subtitle不需要显示
		if(!isCreate){
			tvSubTitle.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns the live list, so a caller that changes it changes the selection.
	 */
	public ArrayList<String> getSelectedUserIds() {
		return selectedUserIds;
	}
	
	public ArrayList<String> getEnabledUserIds() {
		return enabledUserIds;
	}

	private void hideTitle() {
		llTitle.setVisibility(View.GONE);
	}
	
	private void showTitle() {
		llTitle.setVisibility(View.VISIBLE);
	}

	private void initViews() {
		// 上方标题
		llTitle = (LinearLayout)findViewById(R.id.ll_contacts_list_fragment_title);
		// 返回按钮部分
		llBack = (LinearLayout)findViewById(R.id.ll_choose_user_title);
		imgvBack = (ImageView)findViewById(R.id.imgv_choose_user_back);
		// 右上角取消按钮
		imgvCancel = (ImageView)findViewById(R.id.imgv_contacts_list_fragment_cancel);
		// 标题
		tvTitle = (TextView)findViewById(R.id.tv_contacts_list_fragment_title);
		// 确定按钮
		btnOK = (Button)findViewById(R.id.btn_horizontal_list_fragment_ok);
		// 选中的用户列表容器
		llListViews = (LinearLayout)findViewById(R.id.ll_horizontal_list_fragment);
		hsvContent = (HorizontalScrollView)findViewById(R.id.hsv_horizontal_list_fragment);
		//子标题
		tvSubTitle = (TextView)findViewById(R.id.tv_contacts_list_fragment_state);
		
		// Starts disabled because only enabled ids are selected at this point.
		btnOK.setEnabled(false);
	}

	/**
	 * Reuses an existing instance and keeps one listener on it, routing its callbacks into the
	 * shared selection methods.
	 */
	private void addContactsListFragment() {
		if(contactsListFragment == null) {
			contactsListFragment = new ContactsListFragment();
			contactsListFragment.setOnSelectedListener(new ContactsListFragment.onSelectedListener() {
				@Override
				public void onUserSelected(boolean isSelected, PersonInfo personInfo) {
					userSelected(isSelected, personInfo);
				}
				@Override
				public void onGroupListItemClick(int itemCode) {
					groupListItemClick(itemCode);
				}
				@Override
				public void onGroupSelected(boolean isSelected,
						List<PersonInfo> personInfos) {
					groupSelected(isSelected, personInfos);
				}
				
			});
		}
		
		FragmentTransaction transaction_contact = manager.beginTransaction();
		transaction_contact.add(R.id.frament_container_top, contactsListFragment, "contactsListFragment");
		// This first entry is never popped by Back, because onBackPressed finishes the activity
		// while the contacts list is visible.
		transaction_contact.addToBackStack(null);
		transaction_contact.commit();
	}
	
	/**
	 * dataType is the 0, 1 or 2 that groupListItemClick receives, passed to the fragment as its
	 * "dataType" argument.
	 */
	private void addPublicFragment(int dataType) {
		if(publicGroupFragment == null) {
			publicGroupFragment = new PublicGroupFragment();
			publicGroupFragment.setOnSelectedListener(publicGroupSelectedListener);
		}
		
		Bundle data = new Bundle();
		data.putInt("dataType", dataType);
		publicGroupFragment.setArguments(data);
		replaceFragment(publicGroupFragment);
	}
	
	/**
	 * Replaces with a fade and adds to the back stack, so Back pops to the contacts list.
	 */
	private void replaceFragment(PublicGroupFragment fragment) {
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		transaction.replace(R.id.frament_container_top, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	private void initListener() {
		llBack.setOnClickListener(getOnClickListener());
		imgvBack.setOnClickListener(getOnClickListener());
		imgvCancel.setOnClickListener(getOnClickListener());
		btnOK.setOnClickListener(getOnClickListener());
	}
	
	/**
	 * A single listener dispatches on view id; both back views go through back() so they behave
	 * like the hardware key.
	 */
	private View.OnClickListener getOnClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.imgv_choose_user_back:
				case R.id.ll_choose_user_title:
					back();
					break;
				case R.id.imgv_contacts_list_fragment_cancel:
					setResult(RESULT_CANCELED);
					finish();
					break;
				case R.id.btn_horizontal_list_fragment_ok:
					okClicked();
					break;
				default:
					break;
				}
			}
		};
	}
	@Override
	public void onBackPressed(){
		// Popping here would empty the container, so Back on the contacts list cancels the
		// activity instead.
		if(contactsListFragment.isVisible()){
			setResult(RESULT_CANCELED);
			finish();
		}else{
			super.onBackPressed();
		}
	}
	/** 模拟按下返回键 */
	private void back() {
		// Instrumentation.sendKeyDownUpSync blocks and may not run on the main thread, hence the
		// worker thread; the injected key reaches onBackPressed.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
				} catch (Exception e){
					Log.e("UTUChooseUser", e.getMessage());
				}
				
			}
		}).start();
	}
	/** 當按下OK按紐時動作 */
	private void okClicked() {
		// When offline, shows a toast and stays open with the selection kept.
		if(!myApp.getClient().getConnected())
		{
			Toast.makeText(this, getString(R.string.offlineToCreateDiscussion), Toast.LENGTH_SHORT).show();
			return;
		}
		// 把选择的用户列表回传
		Intent data = new Intent();
		// The list includes the enabled ids and the current user.
		data.putStringArrayListExtra("userList", selectedUserIds);
		setResult(RESULT_OK, data);
		finish();
	}
	
	/** 跳转至搜索页面 */
	public void startSearchActivity() {
		// 搜索
		hideTitle();
		Intent intent = new Intent(this, PersonSelectSearchActivity.class);
		intent.putExtra("selectedList", selectedList);
		intent.putExtra("enabledUserIds", enabledUserIds);
		startActivityForResult(intent, SEARCH);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SEARCH:
			// A result replaces selectedUserIds wholesale and goes through okClicked, as if OK
			// were pressed.
			if(resultCode != RESULT_CANCELED && data != null) {
				// 仅有SearchActivity传过来的时候掉，用点击确定按钮的流程
				selectedUserIds = data.getStringArrayListExtra("selectedUserIds");
				okClicked();
			}
			break;
		default:
			
			break;
		}
	}
	
	/** 选中/取消 一个用户 */
	private void userSelected(boolean isSelected, PersonInfo personInfo) {
		// A null person is ignored.
		if(null == personInfo) {
		} else {
			if(isSelected) {
				addUser(personInfo);
			} else {
				removeUser(personInfo.UserId);
			}
		}
	}
	
	/**
	 * Makes the selection match the given map. Example: selected {me, A, B}, enabled {me}, map {A,
	 * C}. B is removed, A is dropped from the map as already present, and C is added, giving {me,
	 * A, C}. The caller's map is modified.
	 */
	private void refreshUser(HashMap<String, PersonInfo> personInfos) {
		if(null == personInfos) {
		} else {
			// 如果返回空，就需要删除所有非会议中用户的情况
			if(personInfos.size() - enabledUserIds.size() == 0) {
				btnOK.setText(R.string.ok);
				btnOK.setEnabled(false);
			} else {
				btnOK.setEnabled(true);
				btnOK.setText(String.format(getResources().getString(R.string.ok) + "(%1$s)", personInfos.size()));
			}
			// Iterates over a copy because removeUser changes selectedUserIds during the loop.
			List<String> temp = new ArrayList<String>(selectedUserIds);
			for(String userId : temp) {
				// 不是会议中人且在主页面没有选中
				if(!enabledUserIds.contains(userId)) {
					if(!personInfos.containsKey(userId)) {
						// 在原有list中移除
						removeUser(userId);
					} else {
						// 已存在就不需要再添加了
						personInfos.remove(userId);
					}
				}
			}
			for(PersonInfo p : personInfos.values()) {
				addUser(p);
			}
		}
	}
	
	/** 选中/取消 一组用户 */
	private void groupSelected(boolean isSelected, List<PersonInfo> personInfos) {
		// Null or empty lists are ignored.
		if(null == personInfos) {
		} else if(personInfos.size() == 0){
		} else {
			if(isSelected) {
				int size = personInfos.size();
				for(int i=0; i<size; i++) {
					addUser(personInfos.get(i));
				}
			} else {
				removeUserList(personInfos);
			}
		}
	}
	
	
	/**
	 * @param itemCode 组的ID
	 */
	private void groupListItemClick(int itemCode) {
		// Codes 0 to 2 open the public-group fragment with the same dataType; other codes do
		// nothing.
		switch (itemCode) {
		case 0:
			addPublicFragment(0);
			break;
		case 1:
			addPublicFragment(1);
			break;
		case 2:
			addPublicFragment(2);
			break;
		default:
			break;
		}
	}
	
	private void addUser(PersonInfo personInfo) {
		// Skips null and any id already selected, which includes every enabled id.
		if(null == personInfo || selectedUserIds.contains(personInfo.UserId)) {
			// 没有UserId或者已经存在了
		} else {
			View view = LayoutInflater.from(this).inflate(R.layout.horizontal_list_item, null);
			TextView tvName = (TextView)view.findViewById(R.id.tv_horizontal_list_item_name);
			String name = personInfo.UserName;
			//截取最后一个字
			if(name.length()> 1){
				name = name.substring(name.length() - 1);
			}
			tvName.setText(name);
			// The tag holds the UserId, which removeUser finds with findViewWithTag and the chip's
			// own click handler passes on.
			view.setTag(personInfo.UserId);
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeUser(String.valueOf(v.getTag()));
				}
			});
			
			// Inserts before the strip's last child so that child stays at the end.
			llListViews.addView(view, llListViews.getChildCount() - 1);
			// Posted so the scroll runs after layout has measured the new chip.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					hsvContent.fullScroll(View.FOCUS_RIGHT);
				}});
			
			// 加入列表
			selectedList.put(personInfo.UserId, personInfo);
			selectedUserIds.add(personInfo.UserId);
			
			// 是否可操作
			if(selectedUserIds.size() - enabledUserIds.size() > 0) {
				btnOK.setEnabled(true);
			}
			btnOK.setText(String.format(getResources().getString(R.string.ok) + "(%1$s)", selectedList.size()));
		}
	}
	
	private void removeUser(String userId) {
		if(selectedUserIds.contains(userId)) {
			// Removes the chip and both records, then tells whichever fragment is in the container
			// to unmark the user.
			llListViews.removeView(llListViews.findViewWithTag(userId));
			selectedUserIds.remove(userId);
			selectedList.remove(userId);
			Fragment fragment = manager.findFragmentById(R.id.frament_container_top);
			if(fragment instanceof PublicGroupFragment) {
				publicGroupFragment.removeUser(userId);
			} else if(fragment instanceof ContactsListFragment){
				contactsListFragment.removeUser(userId);
			}
			// Once only enabled ids remain, the label resets and OK is disabled.
			if(selectedUserIds.size() - enabledUserIds.size() == 0) {
				btnOK.setText(R.string.ok);
				btnOK.setEnabled(false);
			} else {
				btnOK.setText(String.format(getResources().getString(R.string.ok) + "(%1$s)", selectedList.size()));
			}
		}
	}
	
	private void removeUserList(List<PersonInfo> list) {
		if(null == list || list.size() == 0) {
		} else {
			List<String> userIds = new ArrayList<String>();
			int size = list.size();
			for(int i=0; i<size; i++) {
				String userId = list.get(i).UserId;
				// Enabled ids are skipped, so deselecting a group leaves them selected.
				if(enabledUserIds == null || !enabledUserIds.contains(userId)) {
					userIds.add(userId);
					llListViews.removeView(llListViews.findViewWithTag(userId));
					selectedUserIds.remove(userId);
					selectedList.remove(userId);
				}
			}
			// Only the ids actually removed are passed to the fragment currently in the container.
			Fragment fragment = manager.findFragmentById(R.id.frament_container_top);
			if(fragment instanceof PublicGroupFragment) {
				publicGroupFragment.removeUser(userIds);
			} else if(fragment instanceof ContactsListFragment){
				contactsListFragment.removeUser(userIds);
			}
			if(selectedUserIds.size() - enabledUserIds.size() == 0) {
				btnOK.setText(R.string.ok);
				btnOK.setEnabled(false);
			} else {
				btnOK.setText(String.format(getResources().getString(R.string.ok) + "(%1$s)", selectedList.size()));
			}
		}
	}
}
