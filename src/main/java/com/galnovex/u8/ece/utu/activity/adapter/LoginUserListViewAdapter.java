/*
 * Lists saved login user names and reports taps to the owner's Handler instead of acting on them.
 * A row tap sends what=1 with the row position under "selIndex"; a tap on the row's delete icon
 * sends what=2 with it under "delIndex". The adapter holds the caller's list, so the caller
 * changes it and refreshes the adapter.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;

import java.util.ArrayList;

public class LoginUserListViewAdapter extends BaseAdapter {
	private Context context;
	private Handler handler;
	private ArrayList<String> users;

	public LoginUserListViewAdapter(Context context, Handler handler,
			ArrayList<String> users) {
		this.context = context;
		this.handler = handler;
		this.users = users;
	}

	@Override
	public int getCount() {
		// A null list shows as empty.
		return users != null ? users.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows keep their ViewHolder in the tag, so the child lookups run only once per
		// row view.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.login_user_list_item, null);
			holder.imgvPhoto = (ImageView) convertView
					.findViewById(R.id.imgv_login_user_photo);
			holder.textView = (TextView) convertView
					.findViewById(R.id.tv_login_user);
			holder.imgvDelete = (ImageView) convertView
					.findViewById(R.id.imgv_login_user_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textView.setText(users.get(position));

		// Listeners are rebound on every call because a recycled row may now stand for a different
		// position.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(1, "selIndex", position);
			}
		});
		holder.imgvDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage(2, "delIndex", position);
			}
		});
		return convertView;
	}

	/**
	 * Packs the position into a Bundle under the given key and posts it to the handler with the
	 * given what code.
	 */
	private void sendMessage(int what, String key, int position) {
		Message msg = new Message();
		msg.what = what;
		Bundle data = new Bundle();
		data.putInt(key, position);
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
