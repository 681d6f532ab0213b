/*
 * Shows a list of people, reusing recycled rows through the UserItemView holder stored in each
 * view's tag. Each row gets a name, phone number and a photo from BitmapUtil. It also gets an
 * administrator label when the person's id matches the manager id passed in. setShowOnline
 * controls whether getView hides the online-state icon.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.CustomControl.BitmapUtil;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.UserIDInfo;

import java.util.List;

public class UserListAdapter extends BaseAdapter {

	public List<PersonInfo> users;
	private LayoutInflater mInflater;
	public Context context;
	private boolean isShowOnline=false; // 是否显示在线状态栏
	private String manager;

	public UserListAdapter(Context context, List<PersonInfo> users, String manager) {
		this.users = users;
		this.context = context;
		mInflater = LayoutInflater.from(context);
		// A null manager becomes "", so the id comparison in getView always gets a string.
		this.manager = (manager == null ?  "" : manager);
	}

	@Override
	public int getCount() {
		return this.users.size();
	}

	@Override
	public PersonInfo getItem(int position) {
		return this.users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null entry or any exception while binding makes getView return null instead of a row.
		try {
			PersonInfo user = users.get(position);
			if (user != null) {
				UserItemView viewHolder;
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.msg_listview_useritem, null);
					viewHolder = new UserItemView();
					viewHolder.ivHeader = (ImageView) convertView.findViewById(R.id.iv_header);
					viewHolder.ivOnlineState = (ImageView) convertView.findViewById(R.id.iv_onlinestate);
					viewHolder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
					viewHolder.tvPhone = (TextView) convertView.findViewById(R.id.tv_phone);
					viewHolder.tvUserRole = (TextView)convertView.findViewById(R.id.tv_msg_user_role);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (UserItemView) convertView.getTag();
				}
				
				// When showing online state is off, the icon is hidden with GONE, so it takes no
				// space.
				if (!isShowOnline) {
					viewHolder.ivOnlineState.setVisibility(View.GONE);
				}
				viewHolder.tvUserName.setText(user.UserName);
				viewHolder.tvPhone.setText(user.Phone);
				// Copies the person's id into CustomInfo before asking BitmapUtil for the photo,
				// which changes the list entry itself.
				user.CustomInfo.UserId = user.UserId;
				viewHolder.ivHeader.setImageBitmap(BitmapUtil.getPersonPhoto(this.context, user.CustomInfo));
				viewHolder.ivOnlineState.setSelected(true);
				
				// Mark the manager as administrator
				if(UserIDInfo.UserIDIsEquals(manager, user.UserId, false)){
					viewHolder.tvUserRole.setVisibility(View.VISIBLE);
					viewHolder.tvUserRole.setText(R.string.administrator);
					
				}else{
					// Recycled rows may still show the label from an earlier administrator row, so
					// every other row hides it again.
					viewHolder.tvUserRole.setVisibility(View.INVISIBLE);
				}
				
				return convertView;
			}
		} catch (Exception ex) {
			return null;
		}
		return null;
	}
	
	public boolean isShowOnline() {
		return isShowOnline;
	}

	/**
	 * The new value takes effect on the next getView call for each row, so the list needs a
	 * refresh to show it.
	 */
	public void setShowOnline(boolean isShowOnline) {
		this.isShowOnline = isShowOnline;
	}

	public class UserItemView {
		
		public ImageView ivHeader, ivOnlineState;
		public TextView tvUserName, tvPhone,tvUserRole;
	}

}
