/*
 * Adapter that hands each row's creation and binding to its ChatItemEntity: the entity builds or
 * reuses a ChatItemView from the recycled view, exposes the resulting row through getCurrentView
 * and then fills it in two passes, common fields first and its own fields second. The context and
 * inflater getters let entities inflate their layouts through the adapter passed to them.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.galnovex.u8.ece.utu.activity.msgitementity.ChatItemEntity;
import com.galnovex.u8.ece.utu.activity.msgitementity.ChatItemView;

import java.util.List;

public class ChatItemAdapter extends BaseAdapter {


	private Context context;
    private List<ChatItemEntity> coll;
    
    private LayoutInflater mInflater;
    
    public Context getContext() {
		return context;
	}
    
	public LayoutInflater getmInflater() {
		return mInflater;
	}


	public ChatItemAdapter(Context context,
            List<ChatItemEntity> list) {
		this.context = context;
		coll = list;
		mInflater = LayoutInflater.from(context);
	}


	@Override
	public int getCount() {
		
		return coll.size();
	}

	@Override
	public ChatItemEntity getItem(int position) {
		
		return position < coll.size() ? coll.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}
	
	@Override
	public View getView(int postion, View view, ViewGroup parent) {
		
		ChatItemEntity entity;
		ChatItemView chatInfoView;
		
		
		// For a position outside the list, the recycled view is returned unchanged.
		if(postion >= 0 && postion < coll.size()){
			entity = coll.get(postion);
			chatInfoView = entity.createChatItemView(view, this);
			// The row is taken from the entity after createChatItemView, which may have inflated a
			// new view instead of using the one passed in.
			view = entity.getCurrentView();
			
			entity.setCommonInfo(chatInfoView);
			entity.setPersonalInfo(chatInfoView);
		}
		
		return view;
	}	

}
