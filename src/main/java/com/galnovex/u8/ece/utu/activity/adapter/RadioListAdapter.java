/*
 * Shows MapList entries as rows with a name and a radio button. It checks the row whose "code"
 * value equals selectedId, ignoring case. Rows are recycled through a tag holder.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.common.Contracts.MapList;

public class RadioListAdapter extends BaseAdapter {
	class SelectView {
		TextView tvName;

		RadioButton rbState;
	}

	private LayoutInflater inflater;

	/**
	 * Each entry of list is a map read by its "name" and "code" keys. A null mapList or list
	 * counts as empty.
	 */
	private MapList mapList;

	private String selectedId;

	public RadioListAdapter(Context context, MapList mapList, String selectedId) {
		this.inflater = LayoutInflater.from(context);
		this.mapList = mapList;
		this.selectedId = selectedId;
	}

	@Override
	public int getCount() {
		return mapList == null || mapList.list == null ? 0 : mapList.list.size();
	}

	@Override
	public Object getItem(int position) {
		return mapList == null || mapList.list == null ? null : mapList.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Unlike getCount, this method needs mapList and list to be non-null.
		return position < mapList.list.size() ? position : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SelectView view;
		if (convertView == null) {
			view = new SelectView();
			convertView = inflater.inflate(R.layout.private_group_edit_listitem_selected, null);
			view.tvName = (TextView) convertView.findViewById(R.id.tv_private_group_select_name);
			view.rbState = (RadioButton) convertView.findViewById(R.id.rb_private_group_select_state);
			convertView.setTag(view);
		} else {
			view = (SelectView) convertView.getTag();
		}
		// A missing "name" key renders as the text "null".
		final String name = String.valueOf(mapList.list.get(position).get("name"));
		view.tvName.setText(name);
		view.rbState.setTag(position);
		// For example, code "A01" with selectedId "a01" is checked. A null selectedId checks no
		// row.
		view.rbState.setChecked(String.valueOf(mapList.list.get(position).get("code")).equalsIgnoreCase(selectedId));
		return convertView;
	}
}
