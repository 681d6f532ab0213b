/*
 * Turns a list of recent conversations into list rows, each showing a photo, name, last message,
 * unread count and a time label. getView reuses recycled rows through the ListItemView holder kept
 * in the view tag. getDateStr picks the time label format, calling getDaySub to count whole days
 * between the message date and today.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.common.Contracts.ChatManager.RecentMsgEntity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Reads the list it was given directly, so changes to that list show up after the adapter is
 * notified.
 */
public class RecentMsgListViewAdapter extends BaseAdapter{
	 Context context;
	 List<RecentMsgEntity> list;
	 
	 public RecentMsgListViewAdapter(Context context, List<RecentMsgEntity> list){		 
		 this.list = list;
		 this.context = context;
	 }
	 
	@Override
	public int getCount() {		
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {		
		// Returns null for a missing list or a position past the end instead of throwing.
		return list != null && position < list.size() ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {		
		// Uses the position as the row id, so ids are not stable if entries are reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView holder = null; 
		// A new row is inflated and its child views are looked up once, then stored as the tag so
		// recycled rows skip the lookups.
		if (convertView == null) { 
			holder = new ListItemView();
			convertView = LayoutInflater.from(context).inflate(R.layout.msg_listview_item, null);
			holder.imgv_photo = (ImageView) convertView.findViewById(R.id.imgv_msg_photo);
			holder.tv_userName = (TextView) convertView.findViewById(R.id.tv_msg_username);
			holder.tv_lastMsg = (TextView) convertView.findViewById(R.id.tv_msg_last_msg);
			holder.tv_unreadCount = (TextView) convertView.findViewById(R.id.tv_msg_bubble);
			holder.tv_time=(TextView)convertView.findViewById(R.id.tv_msg_time);
			convertView.setTag(holder);
		} else { 
			holder = (ListItemView) convertView.getTag(); 
		}
		RecentMsgEntity recentMsg=list.get(position);
		holder.imgv_photo.setImageResource(recentMsg.photoId);
		holder.tv_userName.setText(recentMsg.Name);
		holder.tv_lastMsg.setText(recentMsg.lastMsg);
		// INVISIBLE rather than GONE keeps the badge's space, so rows with and without unread
		// messages line up the same.
		if(recentMsg.unreadMsgCount == 0)
			holder.tv_unreadCount.setVisibility(View.INVISIBLE);
		else{
			holder.tv_unreadCount.setVisibility(View.VISIBLE);
			holder.tv_unreadCount.setText(String.valueOf(recentMsg.unreadMsgCount));
		}
		holder.tv_time.setText(getDateStr(recentMsg.time));
		return convertView;
	}
	
	class ListItemView{
		ImageView imgv_photo;
		TextView tv_userName;
		TextView tv_lastMsg;
		TextView tv_unreadCount;
		TextView tv_time;
	}
	/**
	 * Compares yyyy-MM-dd strings to decide the label: same day gives HH:mm, seven or more days
	 * back uses the pattern from the dateformat_md string, anything else gives the full weekday
	 * name.
	 */
	private String getDateStr(Date date){
		String str = null;
		Date curDate=new Date();
		SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");
		String tmp=format.format(date);
		String tmpCurDate=format.format(curDate);
		if(tmp.equalsIgnoreCase(tmpCurDate)){
			format = new SimpleDateFormat("HH:mm");
			str = format.format(date);
		}else{
			// A date after today gives a negative difference and so falls into the weekday branch.
			if(getDaySub(tmp,tmpCurDate)>=7){
				format=new SimpleDateFormat(context.getString(R.string.dateformat_md));
				str=format.format(date);
			}else{
				format=new SimpleDateFormat("EEEE");
				str=format.format(date);
			}
		}
		return str;
	}
	/**
	 * Both strings are parsed at midnight, so the millisecond gap divided by 86,400,000 counts
	 * days, e.g. 604,800,000 / 86,400,000 = 7. A parse failure returns 0.
	 */
	private long getDaySub(String beginDateStr, String endDateStr) {
        long day = 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date beginDate;
        Date endDate;
        
        try {
            beginDate = format.parse(beginDateStr);
            endDate = format.parse(endDateStr);
            day = (endDate.getTime() - beginDate.getTime()) / (24 * 60 * 60 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
            
        }
        return day;
   }
}
