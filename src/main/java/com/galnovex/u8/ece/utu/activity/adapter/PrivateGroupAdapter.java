/*
 * Drives an expandable contact list in which each department is a group and its people are the
 * children, with names, phones, photos and online-state icons. setPersonInfoAndDepartInfo flattens
 * the DeptInfo list into the groupInfos and childInfos arrays, recounts each department's online
 * members from the states map and collects unique user IDs. When the client is connected, it asks
 * the user manager for those users' online states. The callback stores the map, rebuilds the
 * arrays once with fetching switched off, and posts REFRESH so notifyDataSetChanged runs on the
 * handler's looper. sortUsers orders one group's children with online users first, then by name.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.CustomControl.BitmapUtil;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.UserManager.GetOnlineStateCallback;
import com.galnovex.u8.ece.utu.common.Contracts.OnlineStateEnum;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DepartmentInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class PrivateGroupAdapter extends BaseExpandableListAdapter implements
		Handler.Callback {
	private LayoutInflater mInflater;
	// 分组
	private DepartmentInfo groupInfos[];
	// 子项
	private PersonInfo childInfos[][];
	/**
	 * Source list, kept so the online-state callback can rebuild the arrays from it.
	 */
	private List<DeptInfo> deptInfos;
	private Context context;
	/**
	 * The only message what value that handleMessage reacts to.
	 */
	private final static int REFRESH = 0;
	/**
	 * Gates the online-state request; the callback switches it off during its own rebuild.
	 */
	private boolean isRereshOnlineState;
	private UTUApplication app;
	private Handler handler;
	/**
	 * Unique IDs of all people across departments in first-seen order, cleared and refilled on
	 * each rebuild.
	 */
	private List<String> userIds;
	/**
	 * Latest online states by user ID, replaced by each callback. It is set to null when the
	 * client is disconnected at rebuild time, and then every user counts and shows as offline.
	 */
	private HashMap<String, OnlineStateEnum> states;
	// 存放手机用户的userId
	private HashMap<String, String> mobileUser = new HashMap<String, String>();
	/**
	 * Compares the GB2312 bytes of UserName one by one, and puts the shorter name first when one
	 * is a prefix of the other. Java bytes are signed, so bytes of 0x80 and above compare as
	 * negative. A name starting with a GB2312 character therefore sorts before one starting with
	 * an ASCII letter. If the encoding is unavailable, every pair compares equal.
	 */
	Comparator<PersonInfo> compName = new Comparator<PersonInfo>() {
		@Override
		public int compare(PersonInfo lhs, PersonInfo rhs) {
			try {
				byte[] arr1 = lhs.UserName.getBytes("GB2312");
				byte[] arr2 = rhs.UserName.getBytes("GB2312");
				int len = Math.min(arr1.length, arr2.length);
				for (int i = 0; i < len; i++) {
					if (arr1[i] < arr2[i]) {
						return -1;
					} else if (arr1[i] > arr2[i]) {
						return 1;
					} else {
						continue;
					}
				}
				// When one name is a prefix of the other, lengths of 4 and 6 give -2, so the
				// shorter name comes first.
				return arr1.length - arr2.length;
			} catch (UnsupportedEncodingException e) {

			}
			return 0;
		}

	};

	/**
	 * Only separates offline from not offline. Users missing from states count as offline, and two
	 * different non-offline states such as online and busy compare equal.
	 */
	Comparator<PersonInfo> compOnline = new Comparator<PersonInfo>() {
		@Override
		public int compare(PersonInfo lhs, PersonInfo rhs) {
			OnlineStateEnum state1 = OnlineStateEnum.offline;
			OnlineStateEnum state2 = OnlineStateEnum.offline;
			if (states != null) {
				if (states.containsKey(lhs.UserId)) {
					state1 = states.get(lhs.UserId);
				}

				if (states.containsKey(rhs.UserId)) {
					state2 = states.get(rhs.UserId);
				}

				// 状态同为“return 0”；相异，在下面继续分出高低
				if (state1 != state2) {
					// 小于在前
					if (state1 != OnlineStateEnum.offline
							&& state2 == OnlineStateEnum.offline) {
						return -1;
					}
					// 大于在后
					else if (state2 != OnlineStateEnum.offline
							&& state1 == OnlineStateEnum.offline) {
						return 1;
					}
				}
			}
			return 0;
		}
	};

	public PrivateGroupAdapter(Context context, List<DeptInfo> deptInfos) {
		super();
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.isRereshOnlineState = true;
		this.app = (UTUApplication) context.getApplicationContext();
		// Handler(Callback) binds to the constructing thread's looper and routes messages to
		// handleMessage.
		this.handler = new Handler(this);
		userIds = new ArrayList<String>();
		// Must come after userIds and handler are set, since it fills userIds and may start a
		// request whose callback uses the handler.
		this.setPersonInfoAndDepartInfo(deptInfos);
	}

	public void setPersonInfoAndDepartInfo(List<DeptInfo> deptInfos) {
		userIds.clear();
		this.deptInfos = deptInfos;

		// One child array per department, at the same index as in groupInfos.
		childInfos = new PersonInfo[deptInfos.size()][];
		List<DepartmentInfo> deptlist = new ArrayList<DepartmentInfo>();
		int i = 0;

		boolean connected = ((UTUApplication) context.getApplicationContext())
				.getClient().getConnected();
		// When disconnected, old states are dropped so counts and icons fall back to offline.
		if (!connected) {
			states = null;
		}

		for (DeptInfo dept : deptInfos) {
			// Reset before counting so repeated rebuilds do not add up; only non-null, non-offline
			// states are counted.
			dept.Dept.OnlineCount = 0;
			if (dept.Persons != null && dept.Persons.size() > 0) {
				for (PersonInfo userInfo : dept.Persons) {
					if (states != null) {
						OnlineStateEnum stateEnum = states.get(userInfo.UserId);
						if (stateEnum != null
								&& stateEnum != OnlineStateEnum.offline) {
							dept.Dept.OnlineCount++;
						}
					}

					// A person listed in several departments is requested only once.
					if (userIds.contains(userInfo.UserId) == false) {
						userIds.add(userInfo.UserId);
					}
				}
			}
			deptlist.add(dept.Dept);

			// A null Persons list becomes an empty array, so getChildrenCount returns 0 rather
			// than failing.
			childInfos[i] = dept.Persons != null ? dept.Persons
					.toArray(new PersonInfo[0]) : new PersonInfo[0];
			i++;
		}
		groupInfos = deptlist.toArray(new DepartmentInfo[0]);

		// The connection is checked again here. No request is made while the callback's own
		// rebuild runs, or when there are no departments.
		if (((UTUApplication) context.getApplicationContext()).getClient()
				.getConnected() && isRereshOnlineState
				&& childInfos.length > 0) {
			this.getOnlineState();
		}
	}

	private void getOnlineState() {
		// With no users, no request is sent.
		if (this.userIds.size() != 0) {
			UTUTuple1<List<String>> tuple1 = new UTUTuple1<List<String>>(
					this.userIds);
			app.getClient()
					.getUserManager()
					.getOnlineState(new GetOnlineStateCallback() {

						@Override
						public void onCallback(
								HashMap<String, OnlineStateEnum> states) {
							PrivateGroupAdapter.this.states = states;
							mobileUser = getMobileUser();
							// A null or empty source skips the rebuild and the refresh, but the
							// new states and mobile users are still stored.
							if (deptInfos != null && deptInfos.size() > 0) {
								// 防止死循环
								isRereshOnlineState = false;
								setPersonInfoAndDepartInfo(deptInfos);
								// Posts REFRESH so notifyDataSetChanged runs in handleMessage on
								// the handler's looper thread.
								handler.sendEmptyMessage(REFRESH);
							}

							// Re-enabled after every callback so the next outside rebuild fetches
							// states again.
							isRereshOnlineState = true;
						}
					}, tuple1);
		}
	}

	/**
	 * Sorts by name, then by online state with the stable Collections.sort, so online users come
	 * first and each part stays in name order. For example, offline A, online C and online B
	 * become B, C, A. The next setPersonInfoAndDepartInfo call replaces childInfos with the
	 * Persons order again.
	 */
	public void sortUsers(int groupPosition) {
		if (childInfos[groupPosition] == null
				|| childInfos[groupPosition].length <= 0) {
			return;
		}

		List<PersonInfo> personInfos = new ArrayList<PersonInfo>();
		for (int i = 0; i < childInfos[groupPosition].length; i++) {
			personInfos.add(childInfos[groupPosition][i]);
		}

		Collections.sort(personInfos, compName);
		Collections.sort(personInfos, compOnline);
		childInfos[groupPosition] = personInfos.toArray(new PersonInfo[0]);
	}

	@Override
	public PersonInfo getChild(int groupPosition, int childPosition) {
		return childInfos[groupPosition][childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Any exception while building the row, such as an out-of-range position, returns null.
		try {
			PersonInfo user = this.childInfos[groupPosition][childPosition];
			if (user == null) {
				return null;
			}

			UserItemView userView = null;
			if (convertView == null) {
				// 列表项视图
				convertView = mInflater
						.inflate(R.layout.msg_listview_useritem, null);
				userView = new UserItemView();
				/* 头像 */
				userView.ivHeader = (ImageView) convertView
						.findViewById(R.id.iv_header);
				/* 在线状态 */
				userView.ivOnlineState = (ImageView) convertView
						.findViewById(R.id.iv_onlinestate);
				/* 用户名 */
				userView.tvUserName = (TextView) convertView
						.findViewById(R.id.tv_username);
				/* 电话 */
				userView.tvPhone = (TextView) convertView
						.findViewById(R.id.tv_phone);
				/* 绑定ViewHolder */
				convertView.setTag(userView);
			} else {
				// 取出隐藏的holder
				userView = (UserItemView) convertView.getTag();
			}

			/* 姓名 */
			userView.tvUserName.setText(user.UserName);
			/* 手机号 */
			userView.tvPhone.setText(user.Phone);
			/* 头像 */
			if (user.CustomInfo == null) {
				// The person is changed in place: a missing CustomInfo is created and given the
				// UserId before BitmapUtil builds the photo from it.
				user.CustomInfo = new PersonCustomInfo();
			}
			user.CustomInfo.UserId = user.UserId;
			userView.ivHeader.setImageBitmap(BitmapUtil.getPersonPhoto(context,
					user.CustomInfo));

			/* 在线状态 */
			if (this.states != null && this.states.containsKey(user.UserId)) {
				if (this.states.containsKey(user.UserId)) {
					userView.ivOnlineState.setImageResource(this
							.getStateImageId(this.states.get(user.UserId)));

					// 将手机用户的在线状态图片设置为手机
					if (mobileUser.containsKey(user.UserId)) {
						// Mobile users get the phone icon in place of their state icon.
						userView.ivOnlineState
								.setImageResource(R.drawable.contact_sign_phone);
					}
				}
			} else {
				userView.ivOnlineState
						.setImageResource(R.drawable.contact_sign_disonline);
			}
		} catch (Exception ex) {
			return null;
		}

		return convertView;

	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		try {
			DepartmentInfo dept = this.groupInfos[groupPosition];
			if (dept == null) {
				return null;
			}

			// A new view is inflated for every group row; convertView is not reused.
			View view = mInflater.inflate(R.layout.msg_listview_groupitem, null);
			GroupItemView viewHolder = new GroupItemView();
			viewHolder.imgvPull = (ImageView) view.findViewById(R.id.iv_pull);
			viewHolder.tvGroupName = (TextView) view
					.findViewById(R.id.tv_groupname);
			viewHolder.tvUserCount = (TextView) view
					.findViewById(R.id.tv_usercount);
			view.setTag(viewHolder);

			viewHolder.imgvPull.setSelected(isExpanded);
			viewHolder.tvGroupName.setText(dept.Name);
			// Shows online over total, for example "(3/10)"; OnlineCount comes from the last
			// rebuild.
			viewHolder.tvUserCount.setText(String.format("(%1$s/%2$s)",
					dept.OnlineCount, dept.UserCount));
			// Any group with a non-null ID hides the expand arrow, and the two listed IDs also
			// hide the count.
			if (dept.ID != null) {
				if (dept.ID.equals("000000000000000001")
						|| dept.ID.equals("000000000000000002")) {
					// 这两个特殊分组不显示在线人数
					viewHolder.tvUserCount.setVisibility(View.INVISIBLE);
				}
				viewHolder.imgvPull.setVisibility(View.INVISIBLE);
			}
			return view;
		} catch (Exception ex) {
			return null;
		}
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Group positions past the end report no children.
		if (this.childInfos.length <= groupPosition) {
			return 0;
		}
		return this.childInfos[groupPosition].length;
	}

	@Override
	public DepartmentInfo getGroup(int groupPosition) {
		return this.groupInfos[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return groupInfos.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case REFRESH:
			this.notifyDataSetChanged();
			break;
		default:
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	/**
	 * 用户项视图
	 * 
	 */
	class UserItemView {
		/** header */
		public ImageView ivHeader;
		/** 在线状态 */
		public ImageView ivOnlineState;
		/** 姓名 */
		public TextView tvUserName;
		/** 电话 */
		public TextView tvPhone;
	}

	/**
	 * 分组视图
	 * 
	 * 
	 */
	public class GroupItemView {
		/** 展开,折叠图片 */
		public ImageView imgvPull;
		/** 分组名 */
		public TextView tvGroupName;
		/** 用户数 */
		public TextView tvUserCount;
	}

	/**
	 * 获取当前在线状态的图片
	 * 
	 * @param state
	 *            在线状态
	 * @return
	 */
	private int getStateImageId(OnlineStateEnum state) {
		int imageId;
		switch (state) {
		case online:
			imageId = R.drawable.contact_sign_online;
			break;
		case busy:
			imageId = R.drawable.contact_sign_busy;
			break;
		case leave:
			imageId = R.drawable.contact_sign_afk;
			break;
		// Any state other than online, busy or leave, offline included, maps to the disconnected
		// icon.
		default:
			imageId = R.drawable.contact_sign_disonline;
			break;
		}

		return imageId;
	}
}
