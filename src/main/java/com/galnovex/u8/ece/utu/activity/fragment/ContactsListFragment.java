/*
 * Runs the first page of a user picker hosted by ChooseUserFragmentActivity. The page has a search
 * bar, a header with public, discussion and document-discussion group entries, and an expandable
 * list of the current user's own contact groups. On each resume it reads the host's selected and
 * enabled user ids. A background thread then loads group counts and contacts from the local
 * database and posts messages to a main-thread Handler, which fills in the counts or rebuilds the
 * list adapter. Entry clicks, single-user toggles and whole-group toggles are reported through the
 * registered onSelectedListener.
 */
package com.galnovex.u8.ece.utu.activity.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.ChooseUserFragmentActivity;
import com.galnovex.u8.ece.utu.activity.adapter.PublicGroupSelectedAdapter;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.ContactsData;
import com.galnovex.u8.ece.utu.base.db.DiscussionGroupData;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactsListFragment extends Fragment implements Handler.Callback {
	/**
	 * Codes passed to onGroupListItemClick to say which header entry was chosen.
	 */
	public static final int ITEM_CODE_PUBLIC = 0;
	public static final int ITEM_CODE_DISCUSSION = 1;
	public static final int ITEM_CODE_DOC_DISCUSSION = 2;

	private View currentView;
	private View viewSearch;
	private EditText edtSearch;
	private View viewPublic;
	private View viewDis;
	private View viewDoc;
	private View viewDivider;
	private ExpandableListView elvMyContacts;
	private TextView tvDiscuss;
	private TextView tvDocDiscuss;
	private PersonInfo personInfo;
	/**
	 * Created in onCreate with this fragment as its callback, so messages posted from the loader
	 * thread are handled on the main thread. It is also handed to the adapter, which posts
	 * group-checkbox messages to it.
	 */
	Handler handler;

	/**
	 * Filled on the loader thread and read on the main thread. A group-selection message's arg1 is
	 * an index into this list.
	 */
	private List<DeptInfo> myContactsList;
	private onSelectedListener mSelectedListener;
	private PublicGroupSelectedAdapter groupAdapter;

	/**
	 * Fetched from the host on every resume and passed to each new adapter.
	 */
	private List<String> selectedUsers;

	/**
	 * Users in this list are ignored by the child click handler, so their check state cannot be
	 * toggled from this page.
	 */
	private List<String> enabledUserIds;

	/**
	 * Shown in parentheses beside the two discussion entries. A zero count makes the matching
	 * entry show a toast instead of reporting a click.
	 */
	int disCount = 0;
	int docCount = 0;

	/**
	 * Once-only load flags, so later resumes skip the database reads and only re-post the UI
	 * messages.
	 */
	boolean isGroupsInited = false;
	boolean isMyContacsInited = false;

	/**
	 * Message codes for the two loaders. Code 1000 comes from the adapter and is handled
	 * separately.
	 */
	final int MSG_notify_elvMyContacts = 1;
	final int MSG_notify_publicgoups = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(this);
		myContactsList = new ArrayList<DeptInfo>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		currentView = inflater.inflate(R.layout.contacts_list_fragment,
				container, false);
		initView();
		initListener();
		return currentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((ChooseUserFragmentActivity) getActivity()).setCurrentTitle(0);
		selectedUsers = ((ChooseUserFragmentActivity) getActivity())
				.getSelectedUserIds();
		this.enabledUserIds = ((ChooseUserFragmentActivity) this.getActivity())
				.getEnabledUserIds();
		// Counts are loaded before contacts, and each posts its own message, so the counts can
		// appear before the list is filled.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getDiscussData();
				getContactsData();
			}
		}).start();
		// Runs on the main thread straight away, without waiting for the loader thread. It may
		// query the database itself on first use.
		showPublic();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Destroying this fragment also finishes the host activity.
		getActivity().finish();
	}

	private void initView() {
		viewSearch = currentView
				.findViewById(R.id.contacts_list_fragment_search);
		edtSearch = (EditText) viewSearch.findViewById(R.id.edt_search);

		edtSearch.setHint(R.string.searchPerson);

		// The search field never takes focus, so a tap reaches the click listener, which opens the
		// search screen instead of accepting typing.
		edtSearch.setFocusable(false);
		edtSearch.setFocusableInTouchMode(false);

		View titleView1 = LayoutInflater.from(getActivity()).inflate(
				R.layout.contacts_group_title, null);
		TextView tv_title1 = (TextView) titleView1
				.findViewById(R.id.tv_contacts_spe);

		View headView = LayoutInflater.from(getActivity()).inflate(
				R.layout.contacts_group_list, null);

		View titleView2 = LayoutInflater.from(getActivity()).inflate(
				R.layout.contacts_group_title, null);
		TextView tv_title2 = (TextView) titleView2
				.findViewById(R.id.tv_contacts_spe);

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

		TextView tvPub = (TextView) viewPublic
				.findViewById(R.id.tv_contacts_group_name);
		TextView tvDis = (TextView) viewDis
				.findViewById(R.id.tv_contacts_group_name);
		TextView tvDoc = (TextView) viewDoc
				.findViewById(R.id.tv_contacts_group_name);

		tvDiscuss = (TextView) viewDis.findViewById(R.id.tv_contacts_group_count);
		tvDocDiscuss = (TextView) viewDoc
				.findViewById(R.id.tv_contacts_group_count);

		imgvPub.setImageResource(R.drawable.portrait_original_publicgroup);
		imgvDis.setImageResource(R.drawable.portrait_original_groupchat);
		imgvDoc.setImageResource(R.drawable.portrait_original_order);

		tvPub.setText(R.string.public_group);
		tvDis.setText(R.string.discuss_group);
		tvDoc.setText(R.string.doc_discuss_group);

		tv_title1.setText(R.string.chooseFromSource);
		tv_title2.setText(R.string.chooseFormContacts);

		elvMyContacts = (ExpandableListView) currentView
				.findViewById(R.id.elv_contacts_list_fragment_mycontacts);

		// Headers are stacked as title, group entries, title. Both titles are added as
		// non-selectable, and the group entries take clicks through their own listeners.
		this.elvMyContacts.addHeaderView(titleView1, null, false);
		this.elvMyContacts.addHeaderView(headView);
		this.elvMyContacts.addHeaderView(titleView2, null, false);
	}

	private void initListener() {
		edtSearch.setOnClickListener(getClickListener());
		viewSearch.setOnClickListener(getClickListener());

		viewPublic.setOnClickListener(getClickListener());
		viewDis.setOnClickListener(getClickListener());
		viewDoc.setOnClickListener(getClickListener());

		elvMyContacts.setOnChildClickListener(onChildClickListener);

		elvMyContacts.setOnGroupExpandListener(onGroupExpandListener);
	}

	/**
	 * Looks up the current user's PersonInfo once and caches it. The public entry and divider are
	 * hidden when no profile is found or when Additional contains "UTURole=ExternalUsers". For
	 * example, an Additional of "UTURole=ExternalUsers" hides them, while a null Additional shows
	 * them.
	 */
	private void showPublic() {
		if (this.personInfo == null) {
			ChatData chatData = new ChatData(this.getActivity());
			String currentUser = ((UTUApplication) getActivity()
					.getApplication()).getClient().getCurrentUserID();
			this.personInfo = chatData.getPersonInfo(currentUser);
		}
		if (this.personInfo == null) {
			this.viewPublic.setVisibility(View.GONE);
			this.viewDivider.setVisibility(View.GONE);
		} else {
			if ((personInfo.Additional != null)
					&& personInfo.Additional.contains("UTURole=ExternalUsers")) {
				this.viewPublic.setVisibility(View.GONE);
				this.viewDivider.setVisibility(View.GONE);
			} else {
				this.viewPublic.setVisibility(View.VISIBLE);
				this.viewDivider.setVisibility(View.VISIBLE);
			}
		}
	}

	private View.OnClickListener getClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.contacts_list_fragment_search:
				case R.id.edt_search:
					startSearchActivity();
					break;
				case R.id.contacts_public:
					goToPublicActivity();
					break;
				case R.id.contacts_discuss_group:
					goToDiscussionGroupActivity(ITEM_CODE_DISCUSSION);
					break;
				case R.id.contacts_doc_discuss_group:
					goToDiscussionGroupActivity(ITEM_CODE_DOC_DISCUSSION);
					break;
				default:
					break;
				}
			}
		};
	}

	private void startSearchActivity() {
		ChooseUserFragmentActivity parentActivity = (ChooseUserFragmentActivity) getActivity();
		parentActivity.startSearchActivity();
	}

	private void getDiscussData() {
		try {
			// The flag is set before the query. If the query throws, the counts stay at zero, no
			// message is sent, and later resumes skip the load and post zero counts.
			if (!isGroupsInited) {
				isGroupsInited = true;
				DiscussionGroupData data = new DiscussionGroupData(
						getActivity());
				disCount = data.getDiscussCount();
				docCount = data.getDocDiscussCount();
			}
			handler.sendEmptyMessage(MSG_notify_publicgoups);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getContactsData() {
		try {
			// Unlike the counts, this flag is set only after a full load, so a failure is retried
			// on the next resume. Clearing the list first keeps a retry from appending duplicates.
			if (!isMyContacsInited) {
				myContactsList.clear();
				ContactsData data = new ContactsData(getActivity());
				myContactsList.addAll(data.getPrivateGroupsAndUsers());
				data.close();
				isMyContacsInited = true;
			}
			handler.sendEmptyMessage(MSG_notify_elvMyContacts);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new adapter is built on every contacts message rather than reusing groupAdapter. It
	 * carries the current selected and enabled id lists and the handler.
	 */
	private void notifyElvMyContacts() {
		if (myContactsList == null) {
			myContactsList = new ArrayList<DeptInfo>();
		}
		groupAdapter = new PublicGroupSelectedAdapter(getActivity(),
				myContactsList, selectedUsers, enabledUserIds, handler);
		elvMyContacts.setAdapter(groupAdapter);
		groupAdapter.notifyDataSetChanged();
	}

	private void setPublicGroupUserCount() {
		// For example, a disCount of 3 shows "(3)".
		this.tvDiscuss.setText(String.format("(%1$s)",
				String.valueOf(disCount)));
		this.tvDocDiscuss.setText(String.format("(%1$s)",
				String.valueOf(docCount)));
	}

	private void goToPublicActivity() {
		if (mSelectedListener != null) {
			mSelectedListener.onGroupListItemClick(ITEM_CODE_PUBLIC);
		}
	}

	private void goToDiscussionGroupActivity(int itemCode) {
		// The document check comes first. For example, itemCode 2 with a docCount of 0 shows the
		// noDocDiscussion toast, and the listener is not called.
		if (itemCode == ITEM_CODE_DOC_DISCUSSION && docCount == 0) {
			toast(R.string.noDocDiscussion, true, Toast.LENGTH_SHORT);
		} else if (itemCode == ITEM_CODE_DISCUSSION && disCount == 0) {
			toast(R.string.noDiscussion, true, Toast.LENGTH_SHORT);
		} else {
			if (mSelectedListener != null) {
				mSelectedListener.onGroupListItemClick(itemCode);
			}
		}
	}

	/**
	 * Implemented by the host to receive entry clicks and user or group check changes from this
	 * page.
	 */
	public interface onSelectedListener {
		void onGroupListItemClick(int itemCode);

		void onUserSelected(boolean isSelect, PersonInfo personInfo);

		void onGroupSelected(boolean isSelect, List<PersonInfo> persons);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_notify_elvMyContacts:
			notifyElvMyContacts();
			break;
		case MSG_notify_publicgoups:
			setPublicGroupUserCount();
			break;
		// group checkbox clicked in the adapter; arg2 == 1001 means checked
		case 1000:
			// arg1 is a group position. For example, arg1=2 with arg2=1001 reports the third
			// group's Persons as selected.
			mSelectedListener.onGroupSelected(
					1001 == msg.arg2,
					myContactsList.get(msg.arg1).Persons);
			break;
		default:
			break;
		}
		// Returning false lets the Handler also run its own handleMessage, which does nothing for
		// a plain Handler.
		return false;
	}

	public void setOnSelectedListener(onSelectedListener listener) {
		this.mSelectedListener = listener;
	}

	private ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// With no listener set, child clicks change nothing.
			if (mSelectedListener != null) {
				PersonInfo personInfo = groupAdapter.getChild(groupPosition,
						childPosition);
				if (!ContactsListFragment.this.enabledUserIds
						.contains(personInfo.UserId)) {
					CheckBox chkState = (CheckBox) v
							.findViewById(R.id.chk_useritem_check);
					// Toggles the row's checkbox directly. Only a newly checked user is added to
					// the adapter; unchecking just tells the listener.
					boolean isSelected = chkState.isChecked();
					chkState.setChecked(!isSelected);
					if (!isSelected) {
						groupAdapter.addUser(personInfo.UserId);
						groupAdapter.notifyDataSetChanged();
					}
					// Passes the new state, which is the inverse of the state before the click.
					mSelectedListener.onUserSelected(isSelected ? false : true,
							personInfo);
				}
			}
			return false;
		}
	};

	private ExpandableListView.OnGroupExpandListener onGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {
			// Sorts a group's users each time it opens.
			groupAdapter.sortUsers(groupPosition);
		}
	};

	public void toast(int message, boolean center, int duration) {
		Toast toast = Toast.makeText(getActivity(), message, duration);
		if (center) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}

	/**
	 * Needs groupAdapter, which exists only after the first contacts message has been handled.
	 */
	public void removeUser(String userId) {
		groupAdapter.removeUser(userId);
		groupAdapter.notifyDataSetChanged();
	}

	public void removeUser(List<String> userIds) {
		groupAdapter.removeUser(userIds);
		groupAdapter.notifyDataSetChanged();
	}
}
