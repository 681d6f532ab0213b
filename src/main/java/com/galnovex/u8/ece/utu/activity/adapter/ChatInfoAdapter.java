/*
 * Adapter over a list of PersonInfo entries that draws each as a name and head photo from the
 * chat_infoitem layout, reusing views through a ChatInfoView holder stored in the view's tag. An
 * entry whose UserCode is "FunctionNew" gets its name hidden and keeps whatever image its layout
 * or recycled view already holds.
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
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.List;

public class ChatInfoAdapter extends BaseAdapter{
	private Context context;
    private List<PersonInfo> coll;
    private LayoutInflater mInflater;

    public ChatInfoAdapter(Context context,
                                 List<PersonInfo> list) {
            this.context = context;
            coll = list;
            mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
            // The list must be non-null; it is kept by reference, so later changes to it show up
            // after the adapter is notified.
            return coll.size();
    }

    @Override
    public PersonInfo getItem(int position) {
            return position < coll.size() ? coll.get(position) : null;
    }

    @Override
    public long getItemId(int postion) {
            // Every item reports id 0, so ids do not tell items apart.
            return 0;
    }

    @Override
    public View getView(int postion, View view, ViewGroup parent) {
            // Any exception while binding, such as from a null UserCode, is caught and the view
            // returned as it stands, which is null when no recycled view was passed in and
            // inflation had not happened yet.
            try
            {
                    PersonInfo user = coll.get(postion);
                    ChatInfoView chatInfoView;
                    if (view == null)
                    {
                            chatInfoView = new ChatInfoView();
                            view = mInflater.inflate(R.layout.chat_infoitem,
                                            null);
                            chatInfoView.ivHeader = (ImageView) view
                                            .findViewById(R.id.chat_infoitem_heard);
                            chatInfoView.tvName = (TextView) view
                                            .findViewById(R.id.chat_infoitem_name);
                            view.setTag(chatInfoView);
                    } else
                    {
                            chatInfoView = (ChatInfoView) view.getTag();
                    }
                    
                    //如果是添加群成员按钮，不显示名称
                    if (user.UserCode.equals("FunctionNew")) {
                    	// INVISIBLE, unlike GONE, keeps the space the name would occupy.
                    	chatInfoView.tvName.setVisibility(View.INVISIBLE);
					}else {
						chatInfoView.tvName.setVisibility(View.VISIBLE);
						chatInfoView.tvName.setText(user.UserName);
						 // Only a positive resource id from Utils.getHeadPhoto is applied;
						 // otherwise the image the view already shows, possibly from a recycled
						 // row, stays.
						 int resId = Utils.getHeadPhoto(context, user.CustomInfo);
		                    if (resId > 0)
		                    {
		                            if(chatInfoView.ivHeader!=null)
		                                    chatInfoView.ivHeader.setImageResource(resId);
		                    }
					}
            }
            catch (Exception e)
            {
            }
            return view;
    }
    
    public class ChatInfoView
    {
            public ImageView ivHeader;
            public TextView tvName;
    }
}
