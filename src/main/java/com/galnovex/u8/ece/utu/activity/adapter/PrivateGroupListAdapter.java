/*
 * Shows a list of contact groups in one of two modes, chosen once when the adapter is built: an
 * edit mode with edit and delete icons on each row, and a select mode with a radio button. In edit
 * mode, tapping an icon posts a Message to the supplied Handler. Its what is the icon's view id
 * and its arg1 is the row position, so the owner decides what edit or delete does. The chosen
 * group is matched by ID, ignoring case, and setSelectedId can change it later.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.ContactGroupInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.List;

/**
 * 
 *描述 ：私有分组列表适配器
 */
public class PrivateGroupListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<ContactGroupInfo> list;
	private Handler handler;
	/**
	 * ID of the highlighted or checked group; null or empty leaves every row unhighlighted.
	 */
	private String selectedId;
	/**
	 * Defaults to true, so the three-argument constructor always gives edit mode.
	 */
	private boolean canEdit = true;
	
	/**
	 * Builds an edit-mode adapter with no selection; the list is kept by reference, so changes the
	 * caller makes to it show up here.
	 */
	public PrivateGroupListAdapter(Context context, Handler handler, List<ContactGroupInfo> list){
		this.list = list;
		inflater = LayoutInflater.from(context);
		this.handler = handler;
	}
	
	public PrivateGroupListAdapter(Context context, Handler handler, List<ContactGroupInfo> list, boolean canEdit, String selectedId){
		this.list = list;
		inflater =LayoutInflater.from(context);
		this.handler = handler;
		this.canEdit = canEdit;
		this.selectedId = selectedId;
	}

	@Override
	public int getCount() {
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply row positions, so a row's id changes whenever the list is reordered.
		return position < list.size() ? position : 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// canEdit never changes after construction, so a recycled convertView always carries the
		// holder type that the chosen binder casts its tag to.
		return this.canEdit ? bindEditView(position, convertView, parent)
				: bindSelectedView(position, convertView, parent);
	}
	
	private View bindEditView(int position, View convertView, ViewGroup parent) {
		PrivateGroupView privateGroupView = null;
		// Child views are looked up once and cached in a holder stored as the row's tag; recycled
		// rows reuse that holder.
		if(convertView == null){
			privateGroupView = new PrivateGroupView();
			convertView = inflater.inflate(R.layout.private_group_edit_listitem, null);
			privateGroupView.tvName = (TextView) convertView.findViewById(R.id.tv_private_group_listitem_name);
			privateGroupView.imgvEdit = (ImageView) convertView.findViewById(R.id.imgv_private_group_listitem_edit);
			privateGroupView.imgvDel = (ImageView) convertView.findViewById(R.id.imgv_private_group_listitem_delete);
			convertView.setTag(privateGroupView);
		}else {
			privateGroupView = (PrivateGroupView) convertView.getTag();
		}
		
		final ContactGroupInfo groupInfo = this.list.get(position);
		privateGroupView.tvName.setText(groupInfo.Name);
		// Positions are re-tagged on every bind, so a recycled row's icons report the row's
		// current position rather than an old one.
		privateGroupView.imgvEdit.setTag(position);
		privateGroupView.imgvDel.setTag(position);
		// Matching ignores case, so selectedId "a1" highlights a group with ID "A1"; non-selected
		// rows hide the icons with INVISIBLE, which keeps their space in the layout.
		if(!Utils.isNullOrEmpty(this.selectedId) 
				&& groupInfo.ID.equalsIgnoreCase(this.selectedId)){
			convertView.setBackgroundResource(R.drawable.list_chat_pressed);
			privateGroupView.tvName.setTextColor(Color.WHITE);
			privateGroupView.imgvEdit.setVisibility(View.VISIBLE);
			privateGroupView.imgvDel.setVisibility(View.VISIBLE);
		}else{
			convertView.setBackgroundResource(R.drawable.list_chat_normal);
			privateGroupView.tvName.setTextColor(Color.BLACK);
			privateGroupView.imgvEdit.setVisibility(View.INVISIBLE);
			privateGroupView.imgvDel.setVisibility(View.INVISIBLE);
		}
		// A tag of 3 becomes the string "3" and then arg1 = 3; a new listener is attached on each
		// bind.
		privateGroupView.imgvEdit.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = R.id.imgv_private_group_listitem_edit;
				msg.arg1 = Integer.parseInt(String.valueOf(v.getTag()));
				handler.sendMessage(msg);
			}
		});
		privateGroupView.imgvDel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = R.id.imgv_private_group_listitem_delete;
				msg.arg1 = Integer.parseInt(String.valueOf(v.getTag()));
				handler.sendMessage(msg);
			}
			
		});
		return convertView;
	}
	
	private View bindSelectedView(int position, View convertView, ViewGroup parent) {
		PrivateGroupSelectView groupSelectView = null;
		if(convertView == null){
			groupSelectView = new PrivateGroupSelectView();
			convertView = inflater.inflate(R.layout.private_group_edit_listitem_selected, null);
			groupSelectView.tvName = (TextView) convertView.findViewById(R.id.tv_private_group_select_name);
			groupSelectView.rbState = (RadioButton) convertView.findViewById(R.id.rb_private_group_select_state);
			convertView.setTag(groupSelectView);
		}else{
			groupSelectView = (PrivateGroupSelectView) convertView.getTag();
		}
		
		final ContactGroupInfo groupInfo = this.list.get(position);
		groupSelectView.tvName.setText(groupInfo.Name);
		groupSelectView.rbState.setTag(position);
		// The radio button only reflects selectedId; this adapter attaches no listener to it, so
		// taps on it are not reported through the Handler.
		groupSelectView.rbState.setChecked(groupInfo.ID.equalsIgnoreCase(this.selectedId));
		return  convertView;
	}
	
	class PrivateGroupView {
		TextView tvName;
		ImageView imgvEdit;
		ImageView imgvDel;
	}
	
	class PrivateGroupSelectView {
		TextView tvName;
		RadioButton rbState;
	}
	
	/**
	 * Only stores the id; rows pick it up the next time they are bound.
	 */
	public void setSelectedId (String id){
		this.selectedId = id;
	}

}
