/*
 * Shows one of three kinds of groups (public, discussion or document discussion) as an expandable
 * list of people the user can pick, inside a ChooseUserFragmentActivity. onResume reads the
 * "dataType" argument, sets the title and the name truncation, shows a progress dialog if the data
 * is not loaded, registers a message receiver and starts a worker thread running initData.
 * initData loads the groups from the data class matching the type and posts NOTIFICATION_RERESH to
 * the handler. handleMessage then runs on the main thread, dismisses the dialog and rebuilds the
 * adapter. Picks are passed to the onSelectedListener the host sets, and the isInited and
 * isUpdating flags are shared between the main thread and the worker threads.
 */
package com.galnovex.u8.ece.utu.activity.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.ChooseUserFragmentActivity;
import com.galnovex.u8.ece.utu.activity.adapter.PublicGroupSelectedAdapter;
import com.galnovex.u8.ece.utu.base.UTUAppBase;
import com.galnovex.u8.ece.utu.base.db.DiscussionGroupData;
import com.galnovex.u8.ece.utu.base.db.PublicGroupData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfosContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;

import java.text.ParseException;
import java.util.List;

public class PublicGroupFragment extends Fragment implements Handler.Callback {
	/**
	 * Values of the "dataType" argument; each one picks the data source, the title string and the
	 * truncation mode.
	 */
	public static final int DATATYPE_PUBLIC = 0;
	public static final int DATATYPE_DIS = 1;
	public static final int DATATYPE_DOC = 2;

	/**
	 * The handler's refresh code; the adapter also posts code 1000 to the same handler for group
	 * checkbox clicks.
	 */
	private static final int NOTIFICATION_RERESH = 0;
	private View currentView;
	private View viewSearch;
	private EditText edtSearch;
	private ExpandableListView elvPublicGroup;
	private PublicGroupSelectedAdapter groupAdapter;
	private Handler handler;
	private ProgressDialog pdDialog;
	private onSelectedListener mSelectedListener;

	private List<DeptInfo> deptInfos;
	private List<String> selectedUsers;
	private List<String> enableUserIds;

	private UTUApplication app;

	private BroadcastReceiver messageReceiver;

	private int dataType = 0;

	/**
	 * Passed to every new adapter: MIDDLE for document groups, END otherwise.
	 */
	TextUtils.TruncateAt locAt = TextUtils.TruncateAt.END;

	/**
	 * True once initData has run for the current dataType; cleared when the type changes or an
	 * update message arrives.
	 */
	private boolean isInited = false;

	/**
	 * Set while initData is loading, so a second thread arriving meanwhile does nothing and posts
	 * no refresh.
	 */
	private boolean isUpdating = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context registers and unregisters the receiver, so both calls use the
		// same object.
		this.app = (UTUApplication) this.getActivity().getApplicationContext();
	}

	@Override
	public void onDestroy() {
		// The receiver stays registered across pauses and is removed only here.
		if (messageReceiver != null) {
			app.unregisterReceiver(messageReceiver);
			messageReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		currentView = inflater.inflate(R.layout.publicgroup_fragment, null);

		initView();
		initListener();
		// Created on the main thread with this fragment as callback, so messages from the worker
		// threads and the adapter are handled on the UI thread.
		handler = new Handler(this);

		return currentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		int title = R.string.public_group;
		Bundle data = getArguments();
		int type = DATATYPE_PUBLIC;
		if (data != null) {
			type = data.getInt("dataType");
		}
		// For example, if the last load was public groups and the argument is now DATATYPE_DOC,
		// isInited is cleared and the next initData reloads from document data.
		if (this.dataType != type) {
			this.isInited = false;
			this.dataType = type;
		}
		switch (this.dataType) {
		case DATATYPE_PUBLIC:
			title = R.string.public_group;
			this.locAt = TextUtils.TruncateAt.END;
			break;
		case DATATYPE_DIS:
			title = R.string.discuss_group;
			this.locAt = TextUtils.TruncateAt.END;
			break;
		case DATATYPE_DOC:
			title = R.string.doc_discuss_group;
			this.locAt = TextUtils.TruncateAt.MIDDLE;
			break;
		default:
			this.locAt = TextUtils.TruncateAt.END;
			break;
		}
		((ChooseUserFragmentActivity) getActivity()).setCurrentTitle(title);
		selectedUsers = ((ChooseUserFragmentActivity) getActivity())
				.getSelectedUserIds();
		this.enableUserIds = ((ChooseUserFragmentActivity) this.getActivity())
				.getEnabledUserIds();
		// The dialog is shown only when a real load is pending; handleMessage dismisses it.
		if (!this.isInited) {
			processDialog();
		}

		initReceiver();
		// Runs on every resume; when isInited is already true, initData only posts a refresh,
		// which rebuilds the adapter with the current selection lists.
		new Thread(new Runnable() {
			@Override
			public void run() {
				initData();
			}
		}).start();
	}

	private void initView() {
		viewSearch = currentView
				.findViewById(R.id.public_group_fragment_search_view);
		edtSearch = (EditText) viewSearch.findViewById(R.id.edt_search);

		edtSearch.setHint(R.string.searchPerson);

		// Not focusable, so a tap goes to the click listener and opens the search screen instead
		// of the keyboard.
		edtSearch.setFocusable(false);
		edtSearch.setFocusableInTouchMode(false);

		elvPublicGroup = (ExpandableListView) currentView
				.findViewById(R.id.elv_publicgroup_fragment);

		elvPublicGroup.setOnChildClickListener(onChildClickListener);
		elvPublicGroup.setOnGroupExpandListener(onGroupExpandListener);
	}

	private void initListener() {
		viewSearch.setOnClickListener(getOnClickListener());

		edtSearch.setOnClickListener(getOnClickListener());
	}

	private void initReceiver() {
		// Registered at most once for the fragment's lifetime.
		if (messageReceiver != null) {
			return;
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galnovex.u8.ece.utu.message");
		messageReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.galnovex.u8.ece.utu.message".endsWith(action)) {
					TranObject<?> msg = (TranObject<?>) intent
							.getSerializableExtra("com.galnovex.u8.ece.utu.message.key");
					TranObjectType type = msg.getType();
					// Only UPDATE_DISCHATINFO messages reload, and only for discussion or document
					// lists; the public list ignores them.
					if (type == TranObjectType.UPDATE_DISCHATINFO
							&& PublicGroupFragment.this.dataType != DATATYPE_PUBLIC) {
						// Clearing the flag makes initData reload instead of just refreshing.
						PublicGroupFragment.this.isInited = false;
						new Thread(new Runnable() {
							@Override
							public void run() {
								initData();
							}
						}).start();
					}
				}
			}
		};
		app.registerReceiver(messageReceiver, intentFilter,
				UTUAppBase.MESSAGE_PERMISSION, null);
	}

	private void initData() {
		try {
			if (!this.isUpdating) {
				this.isUpdating = true;
				if (!this.isInited) {
					DeptInfosContract deptInfosContract = null;
					switch (this.dataType) {
					case DATATYPE_PUBLIC:
						PublicGroupData groupData = new PublicGroupData(
								this.getActivity());
						deptInfosContract = groupData.getTileData(app);
						groupData.close();
						break;
					case DATATYPE_DIS:
						DiscussionGroupData disData = new DiscussionGroupData(
								this.getActivity());
						deptInfosContract = disData.getDisDeptInfos();
						break;
					case DATATYPE_DOC:
						DiscussionGroupData docData = new DiscussionGroupData(
								this.getActivity());
						deptInfosContract = docData.getDocDeptInfos();
						break;
					default:
						break;
					}
					// A null or empty result keeps the previous deptInfos, yet isInited is still
					// set, so no retry happens until the type changes or an update arrives.
					if (deptInfosContract != null
							&& deptInfosContract.DeptInfos != null
							&& deptInfosContract.DeptInfos.size() != 0) {
						this.deptInfos = deptInfosContract.DeptInfos;
					}
					this.isInited = true;
				}
				this.isUpdating = false;
				// Sent from the worker thread; the handler moves the UI work onto the main thread.
				handler.sendEmptyMessage(NOTIFICATION_RERESH);
			}
		} catch (ParseException e) {
			// Resets the busy flag so a later call can load again; isInited stays false and no
			// refresh is posted.
			this.isUpdating = false;
		}
	}

	private void processDialog() {
		// Created once and reused on later loads.
		if (pdDialog == null) {
			pdDialog = new ProgressDialog(getActivity(),
					R.style.progressdialog);
			pdDialog.setCancelable(true);
		}
		pdDialog.setMessage(getString(R.string.loading));
		pdDialog.show();
	}

	private void pdDialogDismiss() {
		if (pdDialog != null) {
			pdDialog.dismiss();
		}
	}

	private View.OnClickListener getOnClickListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.public_group_fragment_search_view:
				case R.id.edt_search:
					startSearchActivity();
					break;

				default:
					break;
				}
			}
		};
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Every message dismisses the dialog, including the adapter's code 1000.
		pdDialogDismiss();
		// A fresh adapter is built on each refresh, so it picks up the selected and enabled ids
		// read in onResume.
		if ((msg.what == NOTIFICATION_RERESH) && (deptInfos != null)) {
			groupAdapter = new PublicGroupSelectedAdapter(getActivity(),
					deptInfos, selectedUsers, enableUserIds, handler,
					this.locAt);
			elvPublicGroup.setAdapter(groupAdapter);
			groupAdapter.notifyDataSetChanged();
		} else if (msg.what == 1000) {
			// group checkbox clicked in the adapter; arg2 == 1001 means checked
			mSelectedListener.onGroupSelected(
					1001 == msg.arg2,
					deptInfos.get(msg.arg1).Persons);
		}
		// Returns false to report the message as not handled.
		return false;
	}

	/**
	 * Implemented by the host to receive single-person and whole-group selection changes.
	 */
	public interface onSelectedListener {
		void onUserSelected(boolean isSelect, PersonInfo personInfo);

		void onGroupSelected(boolean isSelect, List<PersonInfo> persons);
	}

	private void startSearchActivity() {
		ChooseUserFragmentActivity parentActivity = (ChooseUserFragmentActivity) getActivity();
		parentActivity.startSearchActivity();
	}

	/**
	 * Needs groupAdapter, which exists only after a refresh that had group data.
	 */
	public void removeUser(String userId) {
		groupAdapter.removeUser(userId);
		groupAdapter.notifyDataSetChanged();
	}

	public void removeUser(List<String> userIds) {
		groupAdapter.removeUser(userIds);
		groupAdapter.notifyDataSetChanged();
	}

	private ExpandableListView.OnGroupExpandListener onGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {
			// The adapter sorts a group's people each time that group is expanded.
			groupAdapter.sortUsers(groupPosition);
		}
	};

	private ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			if (mSelectedListener != null) {
				PersonInfo personInfo = groupAdapter.getChild(groupPosition,
						childPosition);

				// People whose ids are in enableUserIds cannot be toggled here; clicks on them
				// change nothing.
				if (!PublicGroupFragment.this.enableUserIds
						.contains(personInfo.UserId)) {
					CheckBox chkState = (CheckBox) v
							.findViewById(R.id.chk_useritem_check);
					boolean isSelected = chkState.isChecked();
					chkState.setChecked(!isSelected);
					// Only a newly checked person is added to the adapter; unchecking just flips
					// the box and tells the listener.
					if (!isSelected) {
						groupAdapter.addUser(personInfo.UserId);
						groupAdapter.notifyDataSetChanged();
					}
					mSelectedListener.onUserSelected(isSelected ? false : true,
							personInfo);
				}
			}
			// Returning false leaves the list's default click handling in place.
			return false;
		}
	};

	public void setOnSelectedListener(onSelectedListener listener) {
		this.mSelectedListener = listener;
	}
}
