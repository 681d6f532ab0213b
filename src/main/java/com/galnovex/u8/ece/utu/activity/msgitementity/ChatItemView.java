/*
 * Holder for the widgets of one message-list row, plus the context row entities use to load
 * strings, images and database data.
 */
package com.galnovex.u8.ece.utu.activity.msgitementity;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

public class ChatItemView {

	private Context _context;

	public ChatItemView(Context context) {
		_context = context;
	}

	public Context getContext() {
		return _context;
	}

	public ImageView imgvPhoto;

	public TextView tvUserName;

	public TextView tvLastMsg;

	public TextView tvMsgCount;

	public TextView tvTime;
}
