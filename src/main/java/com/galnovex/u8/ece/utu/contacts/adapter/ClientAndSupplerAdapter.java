/*
 * Feeds a list view with StaffDetail rows for clients and suppliers. The adapter holds the
 * caller's list and reports its size and items, and for each position it inflates a row showing
 * that entry's name, id and category.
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

/**
 * 
 * 
 * @Description 客户与供应商适配器
 * 
 * 
 */
public class ClientAndSupplerAdapter extends BaseAdapter {

	ArrayList<StaffDetail> staffInfos = new ArrayList<StaffDetail>();
	public Context context;
	public LayoutInflater mInflater;
	
	public ClientAndSupplerAdapter(Context context, ArrayList<StaffDetail> staffInfo) {
		// Keeps the caller's list itself, not a copy, so later changes to that list alter the
		// count and the rows; a null list makes getCount throw.
		staffInfos = staffInfo;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return staffInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return staffInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View mView = mInflater.inflate(R.layout.client_supplier_item, null);
		TextView name = (TextView)mView.findViewById(R.id.name);
		TextView code = (TextView)mView.findViewById(R.id.code);
		TextView category = (TextView)mView.findViewById(R.id.category);
		StaffDetail data = staffInfos.get(position);
		name.setText(data.name);
		// The code column shows the id field.
		code.setText(data.id);
		category.setText(data.category);
		
		return mView;
	}

}
