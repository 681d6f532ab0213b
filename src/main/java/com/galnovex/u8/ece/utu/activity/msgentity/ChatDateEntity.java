/*
 * A chat list item that draws a date separator line instead of a message. It passes id -1, an
 * empty name and user, and no custom info to the base. It inflates the date_line layout once per
 * entity and returns that same view on later calls. SetPersonalInfo writes the date as
 * year-month-day hours:minutes, and the empty SetCommonInfo override skips the base's name, time
 * and avatar binding.
 */
package com.galnovex.u8.ece.utu.activity.msgentity;

import android.view.View;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.activity.adapter.ChatMsgViewAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ChatDateEntity extends ChatEntity {

	private View dataView;
	private View currentView;
	private ChatDateView chatDateView;

	public ChatDateEntity(Date date) {
		super(-1, "", "", date, false, null);
	}

	public void SetCommonInfo(ChatView view) {

	}

	public ChatView getChatView(View view, ChatMsgViewAdapter adapter) {
		ChatDateView viewHolder = new ChatDateView(adapter.getContext());
		viewHolder.tvDateArea = (TextView) view.findViewById(R.id.tv_dateline);
		return viewHolder;
	}

	public View createView(ChatMsgViewAdapter adapter) {
		if (dataView == null)
			dataView = adapter.getInflater().inflate(R.layout.date_line, null);

		return dataView;
	}

	public void SetPersonalInfo(ChatView view) {
		if (view instanceof ChatDateView) {
			chatDateView = (ChatDateView) view;
			SimpleDateFormat dateFm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			chatDateView.tvDateArea.setText(dateFm.format(getDate()));
		}
	}

}
