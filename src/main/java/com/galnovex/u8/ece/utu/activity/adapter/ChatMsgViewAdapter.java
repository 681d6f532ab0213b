/*
 * Adapter for chat messages in which each ChatEntity inflates its own row and returns a ChatView
 * holder. The adapter puts the row's position and the list size into the holder and, for outgoing
 * messages, shows a progress spinner or a failure icon according to the send state. Clicking the
 * failure icon calls the OnReSendListener set by the owner with that row's entity. _isShowUserName
 * and formType are only stored and returned here; entities can read them through the adapter they
 * receive.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.activity.msgentity.ChatEntity;
import com.galnovex.u8.ece.utu.activity.msgentity.ChatView;
import com.galnovex.u8.ece.utu.common.Contracts.MessageSendedStateEnum;

import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {


	private Context _context;
    private List<ChatEntity> _coll;
    
    private LayoutInflater _mInflater;
    
    private boolean _isShowUserName = true;
    

    public boolean getIsShowUserName() {
		return _isShowUserName;
	}
    public void setIsShowUserName(boolean isShow) {
    	_isShowUserName = isShow;
	}
    
    public Context getContext() {
		return _context;
	}
    
	public LayoutInflater getInflater() {
		return _mInflater;
	}


	public ChatMsgViewAdapter(Context context,
            List<ChatEntity> list) {
		_context = context;
		_coll = list;
		_mInflater = LayoutInflater.from(context);
	}


	@Override
	public int getCount() {
		
		return _coll.size();
	}

	@Override
	public ChatEntity getItem(int position) {
		
		return position < _coll.size() ? _coll.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		
		// The id is the entity's own ID, so ids follow messages rather than positions.
		return _coll.get(position).getID();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ChatEntity entity;
		
		ChatView viewHolder;
		
		if(position < _coll.size()){
			entity = _coll.get(position);
			
			// The recycled convertView is not passed to createView, so the row comes only from the
			// entity.
			convertView = entity.createView(this);
            viewHolder = entity.getChatView(convertView,this);
            
            // Position and Count tell the holder where the row sits in the list before the entity
            // fills it in.
            viewHolder.Position = position;
    		viewHolder.Count = _coll.size();
    		
    		// Only outgoing messages have a send state; incoming rows skip the spinner and failure
    		// icon.
    		if (!entity.getIsComeMsg()) {
    			viewHolder.pbsendprogressBar = ((ProgressBar) convertView
    					.findViewById(R.id.pb_sendprogressBar));
    			viewHolder.ivfail = ((ImageView) convertView
    					.findViewById(R.id.iv_fail));
    			if (viewHolder.pbsendprogressBar != null
    					&& viewHolder.ivfail != null) {
    				// Sucessed hides both views, fial shows only the failure icon, and any other
    				// state counts as still sending and shows only the spinner.
    				if (entity.getMessageSendedState() == MessageSendedStateEnum.Sucessed) {
    					viewHolder.pbsendprogressBar
    							.setVisibility(View.GONE);
    					viewHolder.ivfail.setVisibility(View.GONE);
    				} else if (entity.getMessageSendedState() == MessageSendedStateEnum.fial) {
    					viewHolder.pbsendprogressBar
    							.setVisibility(View.GONE);
    					viewHolder.ivfail.setVisibility(View.VISIBLE);
    				} else {
    					viewHolder.pbsendprogressBar
    							.setVisibility(View.VISIBLE);
    					viewHolder.ivfail.setVisibility(View.GONE);
    				}
    			}
    			// The listener is bound on every getView call, so the icon always resends the
    			// entity shown in this row.
    			if (viewHolder.ivfail != null) {
    				viewHolder.ivfail
    						.setOnClickListener(new onReSendClickListtener(
    								entity));
    			}
    		}
    		
            // Shared fields are set first, then the entity-specific ones, after the send state and
            // position are already in the holder.
            entity.SetCommonInfo(viewHolder);
            entity.SetPersonalInfo(viewHolder);
		}
		
		return convertView;
	}
	
	private int formType = 1;

	public int getFormType() {
		return formType;
	}

	public void setFormType(int formType) {
		this.formType = formType;
	}

	/**
	 * 重发事件
	 */
	public class onReSendClickListtener implements View.OnClickListener {
		
		ChatEntity entity;

		public onReSendClickListtener(ChatEntity entity) {
			this.entity = entity;
		}
		
		@Override
		public void onClick(View view) {

			// A click does nothing when no listener is set; the field is read at click time, so a
			// listener set after binding still applies.
			if (reSendListener != null) {
				
				reSendListener.exec(entity,view);
			}
		}
	}

	/**
	 * A callback to be invoked when ReSend onclick
	 */
	public interface OnReSendListener {
		/**
		 * Called when the resend button is clicked.
		 * 
		 * @param MessageSat
		 *            The message to resend.
		 * @param view
		 *            The clicked view.
		 */
		public void exec(ChatEntity MessageSat,View view);
	}

	private OnReSendListener reSendListener;

	public OnReSendListener getReSendListener() {
		return reSendListener;
	}

	public void setReSendListener(
			OnReSendListener reSendListener) {
		this.reSendListener = reSendListener;
	}
	
}
