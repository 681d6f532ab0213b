/*
 * Shows departments as groups and their people as children in an expandable list, with an
 * "(online/total)" count on each group and a status icon on each person. The constructor copies a
 * DeptInfo list into the paired arrays groupInfos and childInfos, then asks for online states.
 * When the callback delivers them, it stores the map, refreshes mobileUser and rebuilds the arrays
 * so online counts are tallied. sortUsers reorders one group's children using those states. Child
 * rows load a person's stored details from ChatData once per user id and keep them in the
 * userInfos cache, which removeUserInfo clears entries from.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.common.Contracts.OnlineStateEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DepartmentInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UserTypeEnum;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PublicGroupAdapter extends BaseExpandableListAdapter {

	private final int WHAT_DID_DATACHANGE = 1;

	/**
	 * groupInfos[i] is the department whose people are childInfos[i]; both arrays are replaced
	 * together by setPersonInfoAndDepartInfo.
	 */
	public DepartmentInfo[] groupInfos;
	public PersonInfo[][] childInfos;

	public LayoutInflater mInflater;
	private UTUApplication app;
	private Context context;
	/**
	 * Only the keys are consulted: a user id present here gets the phone icon in place of the
	 * usual presence icon.
	 */
	private HashMap<String,String> mobileUser=new HashMap<String,String>();
	
	private List<DeptInfo> deptInfos;
	
	/**
	 * Null until the online-state callback runs; a user absent from the map is treated as offline.
	 */
	HashMap<String, OnlineStateEnum> states;

	public PublicGroupAdapter(Context context, List<DeptInfo> deptInfos) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		// At this point states is still null, so no online counts are added yet.
		this.setPersonInfoAndDepartInfo(deptInfos);
		this.deptInfos = deptInfos;
		app = ((UTUApplication) context.getApplicationContext());
		app.getClient().getUserManager().GetOnlineState(new GetOnlineStateCallback(){
			@Override
			public void onCallback(HashMap<String, OnlineStateEnum> states) {
				PublicGroupAdapter.this.states = states;
				PublicGroupAdapter.this.mobileUser=getMobileUser();
				if (deptInfos != null
						&& deptInfos.size() > 0) {
					// Rebuilding after the states arrive is what adds the online counts to each
					// department.
					setPersonInfoAndDepartInfo(deptInfos);;
				}
			
			}

		});
	}

	/**
	 * Collections.sort is stable, so the second sort keeps name order among equal entries. The
	 * result is non-Personal users before Personal ones, online before offline within each type,
	 * then by name.
	 */
	public void sortUsers(int groupPosition) {
		if (childInfos[groupPosition] == null
				|| childInfos[groupPosition].length <= 0) {
			return;
		}
		List<PersonInfo> p = new ArrayList<PersonInfo>();
		for (int j = 0; j < childInfos[groupPosition].length; j++) {
			p.add(childInfos[groupPosition][j]);
		}

		Collections.sort(p, comp);
		Collections.sort(p, compOnline);
		childInfos[groupPosition] = p.toArray(new PersonInfo[0]);
	}

	Comparator comp = new Comparator() {
		@Override
		public int compare(Object arg0, Object arg1) {
			PersonInfo p1 = (PersonInfo) arg0;
			PersonInfo p2 = (PersonInfo) arg1;
			// Personal users come first, then names are compared byte by byte in GB2312. Java
			// bytes are signed, so multi-byte characters (at 0x80 and above) sort before ASCII
			// letters. A shared prefix puts the shorter name first: "ab" sorts before "abc".
			if(p1.UserType != UserTypeEnum.Personal && p2.UserType ==UserTypeEnum.Personal) return 1;
			if(p1.UserType == UserTypeEnum.Personal && p2.UserType !=UserTypeEnum.Personal) return -1;
			try {
				byte[] p1Name = p1.UserName.getBytes("GB2312");
				byte[] p2Name = p2.UserName.getBytes("GB2312");
				int com = Math.min(p1Name.length, p2Name.length);
				for (int i = 0; i < com; i++) {
					if (p1Name[i] < p2Name[i])
						return -1;

					if (p1Name[i] > p2Name[i])
						return 1;
				}
				return p1Name.length - p2Name.length;
			} catch (UnsupportedEncodingException e) {
			}
			// If GB2312 is unsupported, the two entries compare as equal.
			return 0;
		}
	};

	Comparator compOnline = new Comparator() {
		@Override
		public int compare(Object arg0, Object arg1) {
			PersonInfo p1 = (PersonInfo) arg0;
			PersonInfo p2 = (PersonInfo) arg1;
			if(p1.UserType != UserTypeEnum.Personal && p2.UserType ==UserTypeEnum.Personal) return -1;
			if(p1.UserType == UserTypeEnum.Personal && p2.UserType !=UserTypeEnum.Personal) return 1;

			// A user missing from states counts as offline; with no states at all, only the user
			// type decides.
			OnlineStateEnum o1 = OnlineStateEnum.offline;
			OnlineStateEnum o2 = OnlineStateEnum.offline;
			if (states == null) {
				return 0;
			}
			if (states.containsKey(p1.UserId)) {
				o1 = states.get(p1.UserId);
			}
			if (states.containsKey(p2.UserId)) {
				o2 = states.get(p2.UserId);
			}
			// Only offline versus not offline matters, so online, busy and leave all compare as
			// equal.
			if (o1 == o2) {
				return 0;
			} else if (o1 != OnlineStateEnum.offline
					&& o2 == OnlineStateEnum.offline) {
				return -1;
			} else if (o2 != OnlineStateEnum.offline
					&& o1 == OnlineStateEnum.offline) {
				return 1;
			}
			return 0;
		}
	};

	/**
	 * Each DeptInfo needs a non-null Persons list, because the array copy below runs even when the
	 * counting loop is skipped.
	 */
	public void setPersonInfoAndDepartInfo(List<DeptInfo> deptInfos) {
		int deptInfosCount = deptInfos.size();
		childInfos = new PersonInfo[deptInfosCount][];
		List<DepartmentInfo> deptlist = new ArrayList<DepartmentInfo>();
		int i = 0;
		for (DeptInfo deptInfo : deptInfos) {
			if (states != null && deptInfo.Persons != null
					&& deptInfo.Persons.size() > 0) {
				for (PersonInfo p : deptInfo.Persons) {
					if (states.containsKey(p.UserId)
							&& states.get(p.UserId) != OnlineStateEnum.offline) {
						// Adds one for each person who is not offline to the value OnlineCount
						// already holds.
						deptInfo.Dept.OnlineCount++;
					}
				}
			}
			deptlist.add(deptInfo.Dept);
			childInfos[i++] = deptInfo.Persons.toArray(new PersonInfo[0]);
		}
		groupInfos = deptlist.toArray(new DepartmentInfo[0]);

	}

	@Override
	public PersonInfo getChild(int groupPosition, int childPosition) {
		return childInfos[groupPosition][childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

/**
 * Hashtable cache of stored person records keyed by user id, filled lazily by getChildView.
 */
private Map<String, PersonInfo> userInfos =new Hashtable<String, PersonInfo>();
	/**
	 * 从缓存中移除指定用户的信息
	 */
	public void removeUserInfo(String userId) {
		if (!Utils.isNullOrEmpty(userId) && userInfos != null) {
			userInfos.remove(userId);
		}
	}
	


	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		PersonInfo user=null;
		try {
			user = childInfos[groupPosition][childPosition];
			if (user == null) { // TODO 需要优化
				return null;
			}

				// A new row is inflated on every call; convertView is not reused.
				View v = mInflater.inflate(R.layout.msg_listview_useritem, null);
				UserItemView itemView = new UserItemView();
				itemView.ivHeader = (ImageView) v.findViewById(R.id.iv_header);
				itemView.ivOnlineState = (ImageView) v
						.findViewById(R.id.iv_onlinestate);
				itemView.tvUserName = (TextView) v.findViewById(R.id.tv_username);
				itemView.tvPhone = (TextView) v.findViewById(R.id.tv_phone);
				v.setTag(itemView);
				PersonInfo personInfo = null;
				// On a cache miss, the stored record replaces user for this row and is cached. If
				// no record is found, nothing is cached, so the next bind queries again.
				if (!userInfos.containsKey(user.UserId)) {
					ChatData cd = new ChatData(context);
					personInfo = cd.getPersonInfo(user.UserId);

					if (personInfo != null) {
						user = personInfo;
						userInfos.put(user.UserId, personInfo);
					}
				}
				// 如果内存中存在该用户的信息，修饰一下（取得个性化信息）
				PersonInfo mp = userInfos.get(user.UserId);
				if (mp!=null) {
					user.CustomInfo = mp.CustomInfo;
				}
				
				// The photo lookup is given a CustomInfo that is never null and always carries the
				// user id.
				if(user.CustomInfo==null){
					user.CustomInfo=new PersonCustomInfo();
				}
				user.CustomInfo.UserId=user.UserId;
				Bitmap bm = BitmapUtil.getPersonPhoto(context, user.CustomInfo);
				itemView.ivHeader.setImageBitmap(bm);

				itemView.tvUserName.setText(user.UserName);
				itemView.tvPhone.setVisibility(View.GONE);
				itemView.ivOnlineState.setSelected(true);
				
				// Users without a state get the disconnected icon. The mobile icon takes priority
				// over online, busy and leave, and any other state falls back to disconnected.
				if (states == null || !states.containsKey(user.UserId)) {
					itemView.ivOnlineState
							.setImageResource(R.drawable.contact_sign_disonline);
				} else	if(states.containsKey(user.UserId) ){
					 if(mobileUser.containsKey(user.UserId)){
						 itemView.ivOnlineState.setImageResource(R.drawable.contact_sign_phone);
					}else if (states.get(user.UserId) == OnlineStateEnum.online) {
						itemView.ivOnlineState
								.setImageResource(R.drawable.contact_sign_online);
					} else if (states.get(user.UserId) == OnlineStateEnum.busy) {
						itemView.ivOnlineState
								.setImageResource(R.drawable.contact_sign_busy);
					} else if (states.get(user.UserId) == OnlineStateEnum.leave) {
						itemView.ivOnlineState
								.setImageResource(R.drawable.contact_sign_afk);
					}else{
						itemView.ivOnlineState
						.setImageResource(R.drawable.contact_sign_disonline);
					}
				}
				// A cached Personal record overrides every presence icon; mp is null when no
				// record was found.
				if(mp != null && mp.UserType==UserTypeEnum.Personal){
					itemView.ivOnlineState.setImageResource(R.drawable.contact_sign_noassociation);
				}

			return v;
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		try {
			// TODO check groupPosition
			DepartmentInfo depInfo = groupInfos[groupPosition];
			if (depInfo == null) { // TODO 需要优化
				return null;
			}

			GroupItemView itemView;
			// Group rows, unlike child rows, are recycled through a GroupItemView holder stored as
			// the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.msg_listview_groupitem,
						null);
				itemView = new GroupItemView();
				itemView.imgvPull = (ImageView) convertView
						.findViewById(R.id.iv_pull);

				itemView.tvGroupName = (TextView) convertView
						.findViewById(R.id.tv_groupname);
				itemView.tvUserCount = (TextView) convertView
						.findViewById(R.id.tv_usercount);
				
				convertView.setTag(itemView);
			} else {
				itemView = (GroupItemView) convertView.getTag();
	
			}
			itemView.imgvPull.setSelected(isExpanded);
			itemView.tvGroupName.setText(depInfo.Name);
			// OnlineCount 3 and UserCount 10 display as "(3/10)".
			itemView.tvUserCount.setText(String.format("(%1$s/%2$s)",
					depInfo.OnlineCount, depInfo.UserCount));
			
			return convertView;
		} catch (Exception e) {
		}

		return null;
	}

	public class UserItemView {
		public TextView tvUserName;
		public TextView tvPhone;
		public ImageView ivHeader;
		public ImageView ivOnlineState;
	}

	public class GroupItemView {
		public TextView tvGroupName;
		public TextView tvUserCount;
		public ImageView imgvPull;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Assumes setPersonInfoAndDepartInfo has filled every slot; a null slot would throw here.
		return childInfos[groupPosition].length;
	}
	
	@Override
	public DepartmentInfo getGroup(int groupPosition) {
		return groupInfos[groupPosition];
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

	public LayoutInflater getmInflater() {
		return mInflater;
	}

	public Context getContext() {
		return context;
	}

}
