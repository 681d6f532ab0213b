/*
 * Lists chat groups, each row showing an icon, the group name and the member count in parentheses.
 * chatType is fixed at construction and picks the icon and name truncation for every row. A value
 * of 2 gives the group chat icon with truncation at the end, and 3 gives the order icon with
 * truncation in the middle. Any other value leaves the layout's defaults. Rows are reused through
 * the DisListItemView tag.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;

import java.util.List;

public class DiscussionGroupAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ChatInfoContract> list;
    private int chatType;

    public DiscussionGroupAdapter(Context context, List<ChatInfoContract> list, int chatType) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
        this.chatType = chatType;
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null instead of throwing.
        return position < list.size() ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position itself, or 0 when the position is out of range.
        return position < list.size() ? position : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DisListItemView holder = null;
        if (convertView == null) {
            holder = new DisListItemView();
            convertView = inflater.inflate(R.layout.discussion_group_listitem, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imgv_discuss_group_icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_discuss_group_name);
            holder.tvCount = (TextView) convertView.findViewById(R.id.tv_discuss_group_usercount);
            convertView.setTag(holder);
        } else {
            holder = (DisListItemView) convertView.getTag();
        }
        ChatInfoContract chatInfo = list.get(position);
        switch (this.chatType) {
            case 2:
                holder.imageView.setImageResource(R.drawable.portrait_original_groupchat);
                holder.tvName.setEllipsize(TextUtils.TruncateAt.END);
                break;
            // Falls into default, which only breaks, so this acts as if it had its own break.
            case 3:
                holder.imageView.setImageResource(R.drawable.portrait_original_order);
                holder.tvName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            default:
                break;
        }
        holder.tvName.setText(chatInfo.ChatName);
        // The count comes from the size of the Users list, so three members show as "(3)".
        holder.tvCount.setText(String.format("(%1$s)", chatInfo.Users.size()));
        return convertView;
    }

    class DisListItemView {
        ImageView imageView;
        TextView tvName;
        TextView tvCount;
    }
}
