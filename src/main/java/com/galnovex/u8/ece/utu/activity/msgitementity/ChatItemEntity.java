/*
 * Base for one row of the message list, holding the conversation's ID, user, name, last message,
 * time and unread count. A caller first calls createChatItemView to reuse or build the row's
 * widget holder, then setCommonInfo for the shared fields and setPersonalInfo, where each subclass
 * sets its own portrait. getCurrentView then yields the row view to display. itemClick lets each
 * subclass decide where a tap leads, and startChat serves those that open the chat form.
 */
package com.galnovex.u8.ece.utu.activity.msgitementity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.ChatViewHandler.ChatViewBaseHandlerInfo;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.activity.ChatActivityContans;
import com.galnovex.u8.ece.utu.activity.ChatFormActivity;
import com.galnovex.u8.ece.utu.activity.adapter.ChatItemAdapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class ChatItemEntity {

	private String _chatID;
	private String _userID;
	private String _chatName;
	private String _message;
	private Date _contactTime;
	private int _msgCount;
	/**
	 * Row view from the last createChatItemView call; null until that call.
	 */
	private View _currentView;

	public ChatItemEntity(String chatID, String userID, String chatName,
			String lastMessage, Date contactTime, int unreadCount) {
		_chatID = chatID;
		_userID = userID;
		_chatName = chatName;
		_message = lastMessage;
		_contactTime = contactTime;
		_msgCount = unreadCount;
	}

	public String getChatID() {
		return _chatID;
	}

	public String getUserID() {
		return _userID;
	}

	public String getChatName() {
		return _chatName;
	}

	public void setMesage(String message) {
		_message = message;
	}

	public Date getContactTime() {
		return _contactTime;
	}

	public void setContactTime(Date contactTime) {
		_contactTime = contactTime;
	}

	public void setMsgCount(int msgCount) {
		_msgCount = msgCount;
	}

	public View getCurrentView() {
		return _currentView;
	}

	public ChatItemView createChatItemView(View convertView,
			ChatItemAdapter adapter) {
		ChatItemView view;
		// A recycled view is reused only if its tag is this holder type; any other view is
		// replaced by a freshly inflated row.
		if (convertView != null && convertView.getTag() instanceof ChatItemView) {
			view = (ChatItemView) convertView.getTag();
		} else {
			convertView = adapter.getmInflater().inflate(
					R.layout.msg_listview_item, null);
			view = new ChatItemView(adapter.getContext());
			view.imgvPhoto = (ImageView) convertView
					.findViewById(R.id.imgv_msg_photo);
			view.tvUserName = (TextView) convertView
					.findViewById(R.id.tv_msg_username);
			view.tvLastMsg = (TextView) convertView
					.findViewById(R.id.tv_msg_last_msg);
			view.tvMsgCount = (TextView) convertView
					.findViewById(R.id.tv_msg_bubble);
			view.tvTime = (TextView) convertView.findViewById(R.id.tv_msg_time);
			convertView.setTag(view);
		}
		// The holder, not the view, is returned, so the view is kept here for the caller to fetch
		// via getCurrentView.
		_currentView = convertView;
		return view;
	}

	public void setCommonInfo(ChatItemView view) {
		view.tvUserName.setText(_chatName);
		view.tvLastMsg.setText(_message == null ? "" : _message);
		view.tvTime.setText(getDateStr(view.getContext()));
		// Zero or negative hides the bubble with INVISIBLE, which keeps its space in the layout;
		// positive counts show in full, e.g. 150 as "150".
		if (_msgCount <= 0) {
			view.tvMsgCount.setVisibility(View.INVISIBLE);
		} else {
			view.tvMsgCount.setVisibility(View.VISIBLE);
			view.tvMsgCount.setText(String.valueOf(_msgCount));
		}
	}

	public abstract void setPersonalInfo(ChatItemView view);

	public abstract void itemClick(Activity activity);

	protected void startChat(Activity activity, ChatViewBaseHandlerInfo info) {
		Intent intent = new Intent(activity, ChatFormActivity.class);
		// The request code lets the launching activity's onActivityResult recognise the chat
		// form's result.
		intent.putExtra(ChatActivityContans.ChatParamterExtraName, info);
		activity.startActivityForResult(intent,
				ChatActivityContans.ChatRequestCode);
	}

	/**
	 * 今天显示时间，昨天显示"昨天"，今年显示月日，否则显示年月日
	 */
	private String getDateStr(Context context) {
		// A missing time shows as an empty string.
		if (_contactTime == null)
			return "";
		Calendar now = Calendar.getInstance();
		Calendar time = Calendar.getInstance();
		time.setTime(_contactTime);
		String format;
		if (isSameDay(now, time)) {
			format = context.getString(R.string.dateformat_hm);
		} else {
			// now is moved back one day for the yesterday check and stays moved for the year check
			// below. Example: a time three days back in the same year fails both day checks and
			// gets the month-day format.
			now.add(Calendar.DAY_OF_YEAR, -1);
			if (isSameDay(now, time))
				return context.getString(R.string.yesterday);
			if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR))
				format = context.getString(R.string.dateformat_md);
			else
				format = context.getString(R.string.dateformat_ymd);
		}
		return new SimpleDateFormat(format).format(_contactTime);
	}

	/**
	 * Same calendar day means same year and same day of year; hours are ignored.
	 */
	private boolean isSameDay(Calendar c1, Calendar c2) {
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
}
