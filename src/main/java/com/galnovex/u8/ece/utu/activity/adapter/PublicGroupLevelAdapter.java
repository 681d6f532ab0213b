/*
 * Turns a flat list that mixes department and person entries into list rows, picking a layout by
 * each entry's runtime type. Department rows show the name and an "(online/total)" count,
 * recomputed over the whole sub-tree from the shared states map each time the row is drawn. Person
 * rows reload the person from ChatData by id, then show the photo, the name and an icon chosen
 * from states, mobileUser and the user type. The states map is read only while rendering, so a map
 * passed to setOnlineState takes effect on the next redraw. Entries of other types, and any
 * exception while building a row, yield a null view.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.CustomControl.BitmapUtil;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.common.Contracts.OnlineStateEnum;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.DeptInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.UserTypeEnum;

import java.util.HashMap;
import java.util.List;

/**
 * 组织结构adapter
 * 
 */
public class PublicGroupLevelAdapter extends BaseAdapter {

	public List<Object> dataList;

	public LayoutInflater mInflater;

	public Context context;

	/**
	 * Online state keyed by user id. When null, department counts are left unchanged and every
	 * person gets the disconnected icon, unless the Personal-type override applies.
	 */
	HashMap<String, OnlineStateEnum> states;
	
	public void setOnlineState(HashMap<String, OnlineStateEnum> states) {
		this.states = states;
	}

	/**
	 * Only the keys are consulted: a key equal to a user id switches that user's icon to the phone
	 * icon, but only when the user also has an entry in states.
	 */
	private HashMap<String, String> mobileUser = new HashMap<String, String>();

	public PublicGroupLevelAdapter(Context context, List<Object> dataInfos,
			HashMap<String, OnlineStateEnum> states) {

		this.states = states;

		this.context = context;
		this.dataList = dataInfos;
		mInflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View _View;

		try {

			if (dataList.get(position) instanceof DeptInfo) {
				DeptInfo departinfo = (DeptInfo) dataList.get(position);

				// Rewrites OnlineCount for this department and every nested department each time
				// the row is drawn.
				computeOnlineCount(departinfo);

				if (departinfo == null || departinfo.Dept == null)
					return null;
				// convertView is not reused, so a new row is inflated on every call.
				_View = mInflater.inflate(R.layout.msg_listview_groupitem, null);

				GroupItemView viewHolder = new PublicGroupLevelAdapter.GroupItemView();

				viewHolder.imgvPull = (ImageView) _View
						.findViewById(R.id.iv_pull);
				viewHolder.tvGroupName = (TextView) _View
						.findViewById(R.id.tv_groupname);
				viewHolder.tvUserCount = (TextView) _View
						.findViewById(R.id.tv_usercount);
				_View.setTag(viewHolder);
				
				//隐藏展开/收起状态图片
				viewHolder.imgvPull.setVisibility(View.GONE);

				// 填充内容
				viewHolder.tvGroupName.setText(departinfo.Dept.Name);
				// For example, 3 online out of 10 users renders as "(3/10)".
				viewHolder.tvUserCount.setText(String.format("(%1$s/%2$s)",
						departinfo.Dept.OnlineCount, departinfo.Dept.UserCount));
				return _View;

			} else if (dataList.get(position) instanceof PersonInfo) {

				PersonInfo user = (PersonInfo) dataList.get(position);

				if (user == null)
					return null;

				// The stored record found by UserId replaces the list entry for display. If none
				// is found, the list entry is shown as it is.
				ChatData data = new ChatData(context);

				PersonInfo user1 = data.getPersonInfo(user.UserId);
				if (user1 != null)
					user = user1;

				_View = mInflater.inflate(R.layout.msg_listview_useritem, null);

				UserItemView viewHolder = new PublicGroupLevelAdapter.UserItemView();

				viewHolder.ivHeader = (ImageView) _View
						.findViewById(R.id.iv_header);
				viewHolder.ivOnlineState = (ImageView) _View
						.findViewById(R.id.iv_onlinestate);
				viewHolder.tvUserName = (TextView) _View
						.findViewById(R.id.tv_username);
				viewHolder.tvPhone = (TextView) _View
						.findViewById(R.id.tv_phone);
				_View.setTag(viewHolder);

				// 填充内容

				if (user.CustomInfo == null)
					user.CustomInfo = new PersonCustomInfo();
				// Mutates the person object so the custom info handed to getPersonPhoto carries
				// the user id.
				user.CustomInfo.UserId = user.UserId;

				Bitmap photo = BitmapUtil.getPersonPhoto(context,
						user.CustomInfo);
				// With no photo, the header keeps whatever image the layout defines.
				if (photo != null) {
					viewHolder.ivHeader.setImageBitmap(photo);
				}
				viewHolder.tvUserName.setText(user.UserName);
				viewHolder.tvPhone.setText(user.Phone);
				viewHolder.tvPhone.setVisibility(View.GONE);
				viewHolder.ivOnlineState.setSelected(true);
				// Icon priority, from lowest to highest: the state icon, then the phone icon for
				// ids in mobileUser, then the Personal-type icon below. For example, a Personal
				// user who is online and in mobileUser ends with the no-association icon.
				if (states != null && states.containsKey(user.UserId)) {
					if (states.containsKey(user.UserId)) {
						if(states.get(user.UserId) == OnlineStateEnum.online) {
							viewHolder.ivOnlineState.setImageResource(R.drawable.contact_sign_online);
						} else if (states.get(user.UserId) == OnlineStateEnum.busy) {
							viewHolder.ivOnlineState.setImageResource(R.drawable.contact_sign_busy);
						} else if (states.get(user.UserId) == OnlineStateEnum.leave) {
							viewHolder.ivOnlineState.setImageResource(R.drawable.contact_sign_afk);
						} else {
							viewHolder.ivOnlineState.setImageResource(R.drawable.contact_sign_disonline);
						}
						//还要判断是否是手持认证在线
						// 手机在线在个人有效
						if (getMobileUser().containsKey(user.UserId)) {
							viewHolder.ivOnlineState.setImageResource(R.drawable.contact_sign_phone);
						}
					}
				} else {
					viewHolder.ivOnlineState.setImageResource(R.drawable.contact_sign_disonline);
				}
				
				//个人图片显示不同
				if(user.UserType == UserTypeEnum.Personal){
					viewHolder.ivOnlineState.setImageResource(R.drawable.contact_sign_noassociation);
				}

				return _View;
			}

		} catch (Exception e) {
		}
		return null;

	}

	// 人员节点
	public class UserItemView {

		public ImageView ivHeader, ivOnlineState;
		public TextView tvUserName, tvPhone;

	}

	// 部门节点
	public class GroupItemView {

		public ImageView imgvPull;

		public TextView tvGroupName, tvUserCount;

	}

	/**
	 * 在线人员统计
	 * 
	 * @param departmentInfo
	 */
	private void computeOnlineCount(DeptInfo departmentInfo) {
		// Without state data the stored OnlineCount values are kept as they are.
		if (states == null)
			return;
		// Resets to zero and then adds the totals of the nested departments plus this department's
		// own persons whose state is present and not offline. For example, sub-departments with 2
		// and 1 online, plus own persons who are online, busy, offline and absent from the map,
		// give 2 + 1 + 2 = 5.
		departmentInfo.Dept.OnlineCount = 0;
		int count = 0;
		if (departmentInfo.LowerDeptInfos != null
				&& departmentInfo.LowerDeptInfos.size() > 0) {
			for (DeptInfo temp : departmentInfo.LowerDeptInfos) {
				// Recursion goes as deep as the department tree and fills each child's OnlineCount
				// before it is summed.
				computeOnlineCount(temp);
				count += temp.Dept.OnlineCount;
			}
			departmentInfo.Dept.OnlineCount += count;
		}

		if (departmentInfo.Persons != null && departmentInfo.Persons.size() > 0) {
			for (PersonInfo user : departmentInfo.Persons) {
				// Users missing from states are never counted as online.
				if (states.containsKey(user.UserId)) {
					if (states.get(user.UserId) != OnlineStateEnum.offline) {
						departmentInfo.Dept.OnlineCount++;
					}
				}
			}
		}
	}

	public HashMap<String, String> getMobileUser() {
		return mobileUser;
	}

	public void setMobileUser(HashMap<String, String> mobileUser) {
		this.mobileUser = mobileUser;
	}

}
