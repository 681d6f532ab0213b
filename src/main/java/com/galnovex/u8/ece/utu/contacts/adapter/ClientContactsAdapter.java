/*
 * Adapts a list of StaffDetail contacts for a list view, with each row showing a contact's name
 * and position. For the requested index, getView inflates a new row and fills its name and job
 * text views.
 */
package com.galnovex.u8.ece.utu.contacts.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.contacts.publicfunction.StaffDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 
 * @Description 客户联系人适配器
 * 
 * 
 */
public class ClientContactsAdapter extends BaseAdapter {

	private List<StaffDetail> staffDetails = new ArrayList<StaffDetail>();
	public Context context;
	public LayoutInflater mInflater;

	public ClientContactsAdapter(Context context,
			List<StaffDetail> detialDatas) {
		// The list is held by reference, so edits the caller makes to it change what getCount and
		// getView return.
		staffDetails = detialDatas;
		this.context = context;
		mInflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return staffDetails.size();

	}

	@Override
	public Object getItem(int position) {
		return staffDetails.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		StaffDetail detialData = staffDetails.get(position);
		View mView = mInflater.inflate(R.layout.client_supplier_contacts_item,
				null);
		TextView text = (TextView) mView.findViewById(R.id.name);
		TextView value = (TextView) mView.findViewById(R.id.job);

		text.setText(detialData.name);
		// The position field, not number or department, fills the job view.
		value.setText(detialData.position);
		return mView;

	}
}
