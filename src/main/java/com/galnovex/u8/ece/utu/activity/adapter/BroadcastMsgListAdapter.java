/*
 * List adapter for broadcast messages that shows title, body, send time and an optional link per
 * row, with a date header above the first message of each calendar day. Rows reuse their views
 * through a BroadcastView holder kept in the row's tag. Clicking a row's link text posts a
 * SHOW_DETAILS message with the row position in arg1 to the handler given to the constructor,
 * leaving the handling to the owner. Because a header appears only when the previous item's day
 * differs, messages of the same day need to be adjacent in the list to share one header.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUConstants;
import com.galnovex.u8.ece.utu.common.Contracts.BroadcastMessage.BroadcastContract;
import com.galnovex.u8.ece.utu.common.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BroadcastMsgListAdapter extends BaseAdapter {
	private List<BroadcastContract> broadcastList;
	private Context context;
	/**
	 * Receives the SHOW_DETAILS messages; it has to be non-null for link clicks to be delivered.
	 */
	private Handler handler;
	/**
	 * Shared formatter for the per-row send time, e.g. "yyyy-MM-dd HH:mm".
	 */
	private SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");;
	
	/**
	 * Message.what value for link clicks; arg1 carries the clicked row's list position.
	 */
	public static final int SHOW_DETAILS=100;
	/**
	 * @param context
	 * @param broadcastList
	 * @param handler  用与回传事件
	 */
	public BroadcastMsgListAdapter(Context context,List<BroadcastContract> broadcastList,Handler handler) {
		this.context=context;
		this.broadcastList=broadcastList;
		this.handler=handler;
	}
	
	@Override
	public int getCount() {
		
		// A null list yields an empty adapter.
		return broadcastList!=null? broadcastList.size():0;
	}

	@Override
	public Object getItem(int position) {
		return broadcastList!=null ? broadcastList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		// Positions at or past the end of the list map to id 0.
		return position<broadcastList.size()? position :0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BroadcastView view;
		if(convertView==null){
			view=new BroadcastView();
			
			convertView=LayoutInflater.from(this.context).inflate(R.layout.broadcast_list_item,null);
			
			view.llDate=(LinearLayout)convertView.findViewById(R.id.ll_broadcast_date);
			// The date text sits inside the included broadcast_date layout, so its TextView is
			// found through that child.
			view.tvDate=(TextView)convertView.findViewById(R.id.broadcast_date).findViewById(R.id.tv_dateline);
			
			view.tvTitle=(TextView)convertView.findViewById(R.id.tv_broadcast_listitem_title);
			view.tvTime=(TextView)convertView.findViewById(R.id.tv_broadcast_listitem_time);
			view.tvMsg=(TextView)convertView.findViewById(R.id.tv_broadcast_listitem_msg);
			view.tvMore=(TextView)convertView.findViewById(R.id.tv_broadcast_more);
			convertView.setTag(view);
		}else{
			view=(BroadcastView) convertView.getTag();
		}
		BroadcastContract broadcast = broadcastList.get(position);
		
		view.tvDate.setText(getDateStr(broadcast.SendTime));
		view.tvTime.setText(formatter2.format(broadcast.SendTime));
		
		view.tvTitle.setText(broadcast.Title);
		view.tvMsg.setText(broadcast.Msg);
		
		//为HyperLink设置事件
		if(broadcast.Additional!=null && !Utils.isNullOrEmpty(broadcast.Additional.HyperLink)){
			view.tvMore.setVisibility(View.VISIBLE);
			String format = "<a href=\"%1%s\">%2$s</a> ";
			String strHyperLink = String.format(format, broadcast.Additional.HyperLink,context.getString(R.string.findMore)); 
			view.tvMore.setText(Html.fromHtml(strHyperLink));
			// The position is stored in the link's tag and read back with toString and
			// Integer.valueOf when clicked, so the listener reports the row it is currently bound
			// to.
			view.tvMore.setTag(position);
			view.tvMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Object object = v.getTag();
					if(object!=null){
						int po = Integer.valueOf(object.toString());
						Message msg = new Message();
						msg.what = SHOW_DETAILS;
						msg.arg1 = po;
						handler.sendMessage(msg);
					}
					
				}
			});
		}else{
			// Hiding the link matters for recycled rows that last showed a message with a link.
			view.tvMore.setVisibility(View.GONE);
		}
		
		//是否显示日期
		if(position==0){
			// The first row always shows its date header.
			view.llDate.setVisibility(View.VISIBLE);
		}else{
			// The header is hidden only when year, month and day of month match the previous item,
			// compared in the default time zone; messages at 23:59 and 00:01 the next day each get
			// a header, two messages on the same morning share one.
			BroadcastContract lastBroadcast=broadcastList.get(position-1);
			if(lastBroadcast.SendTime.getYear()==broadcast.SendTime.getYear() 
					&& lastBroadcast.SendTime.getMonth()==broadcast.SendTime.getMonth()
						&& lastBroadcast.SendTime.getDate()==broadcast.SendTime.getDate() ){
				view.llDate.setVisibility(View.GONE);
			}else{
				view.llDate.setVisibility(View.VISIBLE);
			}
		}
		
		
		return convertView;
	}
	
	/**
	 * 显示格式:yyyy-MM-dd 周几
	 * @param date
	 * @return
	 */
	private String getDateStr(Date date){
		// Builds year-month-day plus a space, then appends the weekday name from
		// UTUConstants.WEEKDAYS indexed by Date.getDay(), which runs from 0 for Sunday to 6 for
		// Saturday, so the array needs seven entries.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd ");; 
		String dateString = formatter.format(date);
		return String.format(dateString+UTUConstants.WEEKDAYS[date.getDay()]);
	}
	/**
	 * Row view holder kept in the row's tag, so the findViewById lookups run only when a row is
	 * first inflated.
	 */
	class BroadcastView{
		LinearLayout llDate;
		TextView tvDate;
		
		TextView tvTitle;
		TextView tvTime;
		TextView tvMsg;
		TextView tvMore;
	}
}
