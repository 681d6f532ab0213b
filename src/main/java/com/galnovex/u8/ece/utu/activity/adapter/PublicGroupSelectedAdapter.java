/*
 * Backs an expandable picker of people grouped by department, with a checkbox per person and a
 * three-state checkbox per department. setPersonInfoAndDepartInfo flattens the DeptInfo list into
 * index-aligned groupInfos/childInfos arrays, drops Personal-type users, and seeds selectedList.
 * Each group row computes its state (0 none, 1 partial, 2 all) from selectedList and records it in
 * groupState. Tapping the group check area reads the recorded state: for 0 or 1 it adds the whole
 * department and refreshes; in every case it posts a GROUPITEM_CLICK message to the handler, with
 * the group position in arg1 and GROUPITEM_ADD or GROUPITEM_REMOVE in arg2. Person details come
 * from ChatData and are cached in userInfos.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.CustomControl.BitmapUtil;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DepartmentInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UserTypeEnum;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PublicGroupSelectedAdapter extends BaseExpandableListAdapter {

	// 组item点击
	public static final int GROUPITEM_CLICK = 1000;

	// 组选中状态切换
	public static final int GROUPITEM_ADD = 1001;

	// 组选中状态切换
	public static final int GROUPITEM_REMOVE = 1002;

	private Context context;

	private LayoutInflater mInflater;

	private Handler handler;

	/**
	 * Ids of the currently checked people. This list is created by the adapter and changed through
	 * addUser/removeUser. addUser(String) appends without checking, so an id can appear twice, and
	 * remove(Object) drops only one occurrence.
	 */
	private List<String> selectedList;

	/**
	 * The caller's list reference. When it is null, selectedList keeps its previous contents.
	 */
	private List<String> initSelectedList;

	/**
	 * Group position mapped to the last state computed in getGroupView. It is written only for
	 * groups drawn with a non-null selectedList and UserCount > 0. The click listener ignores
	 * positions that have no entry.
	 */
	private HashMap<Integer, Integer> groupState;

	private DepartmentInfo[] groupInfos;

	/**
	 * childInfos[i] holds the persons of groupInfos[i]. Both arrays are built together and must
	 * stay index-aligned.
	 */
	private PersonInfo[][] childInfos;

	/**
	 * Ids listed here get their checkbox disabled, and their checked state is not updated.
	 */
	private List<String> enabledUserIds;

	private TextUtils.TruncateAt nameTruncateAt;

	/**
	 * Cache of ChatData records keyed by UserId, so the database is asked once per user that has a
	 * record.
	 */
	private Map<String, PersonInfo> userInfos = new Hashtable<String, PersonInfo>();

	public PublicGroupSelectedAdapter(Context context, List<DeptInfo> deptInfos,
			List<String> personInfos, List<String> enabledUserIds,
			Handler handler) {
		// Department names are ellipsized at the end unless another TruncateAt is given.
		this(context, deptInfos, personInfos, enabledUserIds, handler,
				TextUtils.TruncateAt.END);

	}

	public PublicGroupSelectedAdapter(Context context, List<DeptInfo> deptInfos,
			List<String> personInfos, List<String> enabledUserIds,
			Handler handler, TextUtils.TruncateAt nameTruncateAt) {
		this.context = context;

		mInflater = LayoutInflater.from(this.context);
		this.handler = handler;
		this.enabledUserIds = enabledUserIds;
		this.selectedList = new ArrayList<String>();
		this.groupState = new HashMap<Integer, Integer>();
		this.nameTruncateAt = nameTruncateAt;

		setPersonInfoAndDepartInfo(deptInfos, personInfos);

	}

	/**
	 * Mutates the caller's DeptInfo objects: each Persons list is replaced by a filtered copy, and
	 * Dept.UserCount is set to its size. deptInfos and every Persons list must be non-null, or the
	 * loop throws NullPointerException. For example, a department with 5 persons, 2 of them
	 * Personal, ends with UserCount 3 and a 3-element child array.
	 */
	public void setPersonInfoAndDepartInfo(List<DeptInfo> deptInfos,
			List<String> personInfos) {
		this.initSelectedList = personInfos;
		// 设置已选中的列表
		if (this.initSelectedList != null) {
			this.selectedList.clear();
			this.selectedList.addAll(initSelectedList);
		}
		int index = 0;
		// index advances once per department, which keeps childInfos aligned with the deptlist
		// order used for groupInfos.
		childInfos = new PersonInfo[deptInfos.size()][];
		List<DepartmentInfo> deptlist = new ArrayList<DepartmentInfo>();
		for (DeptInfo deptInfo : deptInfos) {
			ArrayList<PersonInfo> persons = new ArrayList<PersonInfo>();
			for (PersonInfo personInfo : deptInfo.Persons) {
				if (personInfo.UserType != UserTypeEnum.Personal) {
					persons.add(personInfo);
				}
			}
			deptInfo.Persons = persons;
			deptInfo.Dept.UserCount = persons.size();
			deptlist.add(deptInfo.Dept);
			childInfos[index] = deptInfo.Persons
					.toArray(new PersonInfo[] {});
			index++;
		}
		groupInfos = deptlist.toArray(new DepartmentInfo[] {});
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
	public int getChildrenCount(int groupPosition) {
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

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		View _View = null;

		try {
			// Out-of-range positions throw, the catch swallows the exception, and the method
			// returns null.
			PersonInfo homeuser = childInfos[groupPosition][childPosition];
			if (homeuser == null)
				return null;

			UserSelectedView viewHolder;

			// A recycled row keeps its holder in the tag, so findViewById runs only for newly
			// inflated rows.
			if (convertView == null) {

				_View = mInflater.inflate(R.layout.msg_listview_useritem_select,
						null);

				viewHolder = new PublicGroupSelectedAdapter.UserSelectedView();

				viewHolder.ivHeader = (ImageView) _View
						.findViewById(R.id.iv_header_select);
				viewHolder.ivOnlineState = (ImageView) _View
						.findViewById(R.id.iv_onlinestate_select);
				viewHolder.tvUserName = (TextView) _View
						.findViewById(R.id.tv_username_select);
				viewHolder.tvPhone = (TextView) _View
						.findViewById(R.id.tv_phone_select);
				viewHolder.checkState = (CheckBox) _View
						.findViewById(R.id.chk_useritem_check);

				_View.setTag(viewHolder);
			} else {
				_View = convertView;
				viewHolder = (UserSelectedView) _View.getTag();
			}

			final PersonInfo user;

			// On a cache miss, ChatData is consulted and a found record is cached and used. On a
			// cache hit, the list entry itself is used, and only its CustomInfo is taken from the
			// cached record below.
			if (!userInfos.containsKey(homeuser.UserId)) {
				ChatData data = new ChatData(context);

				PersonInfo user1 = data.getPersonInfo(homeuser.UserId);
				if (user1 != null) {
					user = user1;
					userInfos.put(user.UserId, user);
				} else
					user = homeuser;
			} else
				user = homeuser;

			viewHolder.ivOnlineState.setVisibility(View.INVISIBLE);
			viewHolder.userId = user.UserId;
			// 填充内容
			viewHolder.tvUserName.setText(user.UserName);
			viewHolder.tvPhone.setText(user.Phone);
			viewHolder.tvPhone.setVisibility(View.INVISIBLE);

			PersonInfo selUser = userInfos.get(user.UserId);
			if (selUser != null)
				user.CustomInfo = selUser.CustomInfo;
			// 构建自定义信息
			if (user.CustomInfo == null)
				user.CustomInfo = new PersonCustomInfo();
			user.CustomInfo.UserId = user.UserId;
			// 人员图片
			Bitmap userImg = BitmapUtil.getPersonPhoto(context, user.CustomInfo);
			// Sets the bitmap even when it is null, so a recycled row does not keep the previous
			// person's photo.
			viewHolder.ivHeader.setImageBitmap(userImg);
			
			if (enabledUserIds != null && enabledUserIds.contains(user.UserId)) {
				// 指定的人员须禁用
				viewHolder.checkState.setEnabled(false);
			} else if (selectedList != null) {
				viewHolder.checkState.setEnabled(true);
				viewHolder.checkState.setChecked(selectedList
						.contains(user.UserId));
			}
			UserTypeEnum type = user.UserType;

			if (type != null && type == UserTypeEnum.Personal) {

			}

			return _View;
		} catch (Exception e) {

		}

		return null;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
			ViewGroup parent) {

		View _View = null;

		try {
			DepartmentInfo deptinfo = groupInfos[groupPosition];
			if (deptinfo == null)
				return null;

			GroupSelectedView viewHolder;

			if (convertView == null) {

				_View = mInflater.inflate(
						R.layout.msg_listview_groupitem_select, null);
				_View.setPadding(_View.getPaddingLeft(), _View.getPaddingTop(),
						0, _View.getPaddingBottom());

				viewHolder = new PublicGroupSelectedAdapter.GroupSelectedView();
				viewHolder.imgvPull = (ImageView) _View
						.findViewById(R.id.iv_pull_select);
				viewHolder.tvGroupName = (TextView) _View
						.findViewById(R.id.tv_groupname_select);
				viewHolder.tvUserCount = (TextView) _View
						.findViewById(R.id.tv_usercount_select);
				viewHolder.checkStateArea = (LinearLayout) _View
						.findViewById(R.id.ll_groupitem_checkState_select);
				viewHolder.checkState = (ImageView) _View
						.findViewById(R.id.imgv_groupitem_checkState_select);

				_View.setTag(viewHolder);
			} else {
				_View = convertView;
				viewHolder = (GroupSelectedView) _View.getTag();
			}
			// 部门名称的省略方式
			viewHolder.tvGroupName.setEllipsize(nameTruncateAt);
			viewHolder.groupId = deptinfo.Code;
			// 填充内容
			viewHolder.imgvPull.setSelected(isExpanded);
			viewHolder.tvGroupName.setText(deptinfo.Name);
			viewHolder.tvUserCount.setText(String.format("(%1$s)",
					deptinfo.UserCount));

			// The view id carries the group position, so the shared listener can recover the
			// clicked group through v.getId().
			viewHolder.checkStateArea.setId(groupPosition);

			// 如果没有选择列表或者部门下维护的人数为0，不需要判断组选择状态
			if (selectedList == null || deptinfo.UserCount <= 0) {
				viewHolder.state = 0;
				setGroupSelectState(viewHolder);
			} else {
				PersonInfo[] perinfos = childInfos[groupPosition];

				// 判断组内选中人数
				int count = 0;
				// The loop counts selected persons and stops at the first unselected one after a
				// selected one. This is enough to separate none, partial and all. For [A,B,C] with
				// {B} selected: A is skipped, B makes count 1, and C breaks, giving state 1. With
				// all three selected, count is 3 and the state is 2.
				if (selectedList.size() > 0) {
					for (PersonInfo personinfo : perinfos) {
						if (selectedList.contains(personinfo.UserId)) {
							count++;
						} else {
							// 已有选中人员又遇到未选中人员，即为部分选中，跳出循环
							if (count > 0) {
								break;
							}
						}
					}
				}

				if (count == 0) {
					viewHolder.state = 0;
				} else if (count < perinfos.length) {
					viewHolder.state = 1;
				} else {
					viewHolder.state = 2;
				}

				setGroupSelectState(viewHolder);
				// The click listener later reads this recorded state rather than recomputing it.
				groupState.put(groupPosition, viewHolder.state);

				viewHolder.checkStateArea
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								int position = v.getId();

								// 只处理已记录状态且有人员的组
								if ((groupState.containsKey(position))
										&& (childInfos[position].length !=0)) {
									// 当前选中状态
									int state = groupState.get(position);
									
									Message msg = null;
									msg = new Message();

									msg.what = GROUPITEM_CLICK;
									msg.arg1 = position;

									// States 0 and 1 add every member not yet selected and redraw.
									// State 2 only marks the message as a removal, and
									// selectedList is not changed here.
									switch (state) {
									case 0:
									case 1:
										/*
										 * 1.没有元素选中 2.部分元素选中
										 */
										msg.arg2 = GROUPITEM_ADD;
										// 添加
										addUser(childInfos[position]);
										//刷新界面
											notifyDataSetChanged();
												
										break;
									case 2:
										/// 全选
										msg.arg2 = GROUPITEM_REMOVE;
										break;
									default:
										break;
									}
									// 发送消息
									handler.sendMessage(msg);
								}

							}
						});
			}

			return _View;
		} catch (Exception e) {
		}

		return null;
	}
	
	/**
	 * Removes the first occurrence only.
	 */
	public void removeUser(String userId) {
		this.selectedList.remove(userId);
	}

	public void removeUser(List<String> userIds) {
		this.selectedList.removeAll(userIds);
	}

	public void addUser(String userId) {
		this.selectedList.add(userId);
	}

	/**
	 * Ids already in selectedList are skipped. For [A,B] with A selected, only B is appended.
	 */
	public void addUser(PersonInfo[] personInfos) {
		if (personInfos == null || personInfos.length == 0) {
			return;
		}

		int length = personInfos.length;
		List<String> userIds = new ArrayList<String>();
		for (int i = 0; i < length; i++) {
			if (!selectedList.contains(personInfos[i].UserId)) {
				userIds.add(personInfos[i].UserId);
			}
		}
		this.selectedList.addAll(userIds);
	}

	// 部门节点
	public class GroupSelectedView {

		public String groupId;

		public ImageView imgvPull;

		public TextView tvGroupName, tvUserCount;

		public LinearLayout checkStateArea;

		public ImageView checkState;

		/**
		 * 0 none, 1 partial, 2 all selected.
		 */
		public int state;

	}

	// 人员选择
	public class UserSelectedView {

		public String userId;

		public CheckBox checkState;

		public ImageView ivHeader, ivOnlineState;
		public TextView tvUserName, tvPhone;

	}

	/**
	 * 设置部门级别的状态
	 * 
	 * @param viewHolder
	 */
	private void setGroupSelectState(GroupSelectedView viewHolder) {
		// 绑定状态
		switch (viewHolder.state) {
		// Any value other than 1 or 2 shows the unchecked image.
		case 0:
			viewHolder.checkState
					.setImageResource(R.drawable.commonkit_checkbox_unchecked_normal);
			break;
		case 1:
			viewHolder.checkState
					.setImageResource(R.drawable.commonkit_checkbox_partchecked_normal);
			break;
		case 2:
			viewHolder.checkState
					.setImageResource(R.drawable.commonkit_checkbox_checked_normal);
			break;
		default:
			viewHolder.checkState
					.setImageResource(R.drawable.commonkit_checkbox_unchecked_normal);
			break;
		}
	}

	/**
	 * Orders names by their GB2312 bytes, compared as signed Java bytes, so bytes of 0x80 and
	 * above sort before ASCII. When one name is a prefix of the other, the shorter comes first:
	 * "ab" versus "abc" returns 2 - 3 = -1. If the encoding is unsupported, every pair compares
	 * equal.
	 */
	Comparator<PersonInfo> comp = new Comparator<PersonInfo>() {

		@Override
		public int compare(PersonInfo arg0, PersonInfo arg1) {
			try {
				byte[] buff1 = arg0.UserName.getBytes("GB2312");
				byte[] buff2 = arg1.UserName.getBytes("GB2312");

				int len = Math.min(buff1.length, buff2.length);

				for (int i = 0; i < len; i++) {
					if (buff1[i] < buff2[i])
						return -1;
					else if (buff1[i] > buff2[i])
						return 1;
				}

				return buff1.length - buff2.length;

			} catch (UnsupportedEncodingException e) {

			}
			return 0;
		}

	};

	/**
	 * 本地对人员进行排序
	 * @param group
	 */
	public void sortUsers(int group) {
		// Reorders only childInfos[group]; groupInfos is untouched. A group index out of range
		// throws.
		if ((childInfos[group] != null && childInfos[group].length > 0)) {
			List<PersonInfo> tempInfo = new ArrayList<PersonInfo>();
			for (int j = 0; j < childInfos[group].length; j++) {
				tempInfo.add(childInfos[group][j]);
			}

			Collections.sort(tempInfo, comp);

			childInfos[group] = tempInfo
					.toArray(new PersonInfo[] {});

		}
	}
}
