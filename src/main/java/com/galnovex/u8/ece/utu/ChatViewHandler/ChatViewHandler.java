/*
 * Runs a one-to-one chat screen hosted by ChatFormActivity. It wires the input bar, emotion grid,
 * insert panel and a pull-down message list, loads stored messages from ChatData, and sends text,
 * photos and voice clips through the application client. Each outgoing message is first written to
 * ChatData and appended to the list, then sent asynchronously; the send callback reports back
 * through mUIHandler, which updates the stored send state and the row. Worker threads and client
 * callbacks post WHAT_DID_ messages to mUIHandler, which does the matching view work on its own
 * thread. initView must run before initData and the other entry points, because it assigns the
 * activity, views, chatInfo, currentUserID and storage paths that they read.
 */
package com.galnovex.u8.ece.utu.ChatViewHandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pocketdigi.utils.FLameUtils;
import com.galnovex.u8.ece.utu.CustomControl.PullDownView;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.activity.ChatActivityContans;
import com.galnovex.u8.ece.utu.activity.ChatFormActivity;
import com.galnovex.u8.ece.utu.activity.UserInfoActivity;
import com.galnovex.u8.ece.utu.activity.adapter.ChatMsgViewAdapter;
import com.galnovex.u8.ece.utu.activity.adapter.EmotionListAdapter;
import com.galnovex.u8.ece.utu.activity.msgentity.ChatDateEntity;
import com.galnovex.u8.ece.utu.activity.msgentity.ChatEntity;
import com.galnovex.u8.ece.utu.activity.msgentity.ChatImageEntity;
import com.galnovex.u8.ece.utu.activity.msgentity.ChatMsgEntity;
import com.galnovex.u8.ece.utu.activity.msgentity.ChatShareMsgEntity;
import com.galnovex.u8.ece.utu.activity.msgentity.ChatSoundEntity;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.IUTUCallback;
import com.galnovex.u8.ece.utu.base.MessageProcessHelper;
import com.galnovex.u8.ece.utu.base.TimeHelper;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.UserConfig;
import com.galnovex.u8.ece.utu.base.UserManager.GetOnlineStateCallback;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.UserConfigData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.ChatMsgContact;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.DiscussImageContract;
import com.galnovex.u8.ece.utu.common.Contracts.GroupManager.ChatInfoContract;
import com.galnovex.u8.ece.utu.common.Contracts.MessageSendedStateEnum;
import com.galnovex.u8.ece.utu.common.Contracts.OnlineStateEnum;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple3;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Receives pull-down, click, key, long-click, item-click and touch events for the chat views. The
 * state these handlers share lives in the fields declared near the end of the class.
 */
public class ChatViewHandler extends ChatViewBaseHandler implements 
		PullDownView.OnPullDownListener, View.OnClickListener, ChatFormActivity.OnKeyDownListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnTouchListener {

	public static final String TAG = "xx";
	/**
	 * Binds the views by id and registers this handler as the activity's key, touch, destroy and
	 * activity-result listener. It then loads chatInfo, currentUserID, the three storage paths and
	 * audioManager, and ends by querying the peer's online state for the title.
	 */
	@Override
	public void initView() {
		 activity = (ChatFormActivity) getContext();		 		
		 activity.setKeyDownListener(this);
		 activity.SetTouchEvent(this);
		 activity.setOnDestroyListener(onDestroyListener);
		 activity.setOnActivityResultListener(onActivityResultListener);		 
		 ibBack = (ImageButton)activity.findViewById(R.id.ib_back);
		 ibBack.setOnClickListener(this);
		 ibPersoninfo = (ImageButton)activity.findViewById(R.id.ib_personinfo);
		 ibPersoninfo.setOnClickListener(this);
		 ibGroupinfo =(ImageButton)activity.findViewById(R.id.ib_groupinfo);		
		 // Hidden here; this handler treats chatInfo.Users.get(0) as the only peer.
		 ibGroupinfo.setVisibility(View.GONE);		 
		 ibAudio = (ImageButton)activity.findViewById(R.id.ib_audio);
		 ibAudio.setOnClickListener(this);
		 ibRecord=(ImageView)activity.findViewById(R.id.iv_record);
		 btnSendAudio=(Button)activity.findViewById(R.id.btn_sendAudio);
		 // Press-and-hold recording. ACTION_DOWN starts capture into a fresh file; ACTION_UP or
		 // ACTION_CANCEL stops it, converts it to MP3 and sends it. Returning false leaves the
		 // event to the button's own handling as well.
		 btnSendAudio.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					// A DOWN while isRecording is already true is ignored, so at most one recorder
					// and one writer thread exist at a time.
					if(!isRecording)
		  			{
		   				File file=new File(Audio_PATH);
		   				if(!file.exists())
		   					file.mkdir(); 
		  
		   				// Turns auto-scroll on so the list stays at the bottom and the new voice
		   				// row is visible when it is appended.
		   				lvItemlist.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		   				initRecorder();		    
		  			  
		   				// The .amr-suffixed file named here receives the raw 16-bit samples
		   				// written by startBufferedWrite. It is converted and then deleted on
		   				// release.
		   				AudioName=UUID.randomUUID().toString()+".amr";
		   				ibRecord.setVisibility(View.VISIBLE);
		   				recoredStartTime=new Date();
		   				// isRecording must be true before startBufferedWrite runs, because the
		   				// writer thread loops only while it stays true.
		   				isRecording = true;
		   				mRecorder.startRecording();
		   				startBufferedWrite(new File(Audio_PATH+AudioName));
				     }
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
		     		ibRecord.setVisibility(View.GONE);
		     		// Clearing isRecording ends the writer loop. The join below waits until that
		     		// thread has flushed and closed the file, so the conversion reads complete
		     		// data.
		     		isRecording=false;
		     		if (mWriteThread != null) {
		     			try {
		     				mWriteThread.join();
		     			} catch (InterruptedException e) {
		     				Thread.currentThread().interrupt();
		     			}
		     			mWriteThread = null;
		     		}
		    	     // The recorder is stopped and released only after the writer thread has
		    	     // finished reading from it.
		    	     if (mRecorder != null) {
		    	            mRecorder.stop();
		    	            mRecorder.release();  
		    	            mRecorder = null;
		    	    }
		    	    
		    	    // The milliseconds elapsed since recoredStartTime are converted by
		    	    // TimeHelper.getSecond. A result that prints as "0" counts as too short, and
		    	    // nothing is sent.
		    	    String durtion=String.valueOf(TimeHelper.getSecond(new Date().getTime()-recoredStartTime.getTime()));
		   	      	
		    	    if(durtion.equals("0"))
		    	    {
		    	    	activity.toast("录音时间太短！",true,Toast.LENGTH_SHORT);
		    	    }
			     	else
			   		{
						File file=new File(Audio_PATH+AudioName);
						if(file.exists())
						{
							// Example: x.amr becomes x.mp3 in the same Audio_PATH directory. The
							// raw file carries no header, so the sampleRateInHz passed here must
							// match the rate initRecorder recorded with.
							String audioMp3Name=AudioName.replace(".amr", ".mp3");
							FLameUtils lameUtils=new FLameUtils(1,sampleRateInHz,8);
							lameUtils.raw2mp3(Audio_PATH+AudioName, Audio_PATH+audioMp3Name);
						
							// Only the MP3 is kept. sendAudio names it in the message text
							// together with the duration.
							file.delete();					
							sendAudio(audioMp3Name,durtion);
						}
					}
					break;
				}
				return false;
			}});		 
		 ibInsert = (ImageButton)activity.findViewById(R.id.ib_insert);
		 ibInsert.setOnClickListener(this);
		 btnSend = (Button)activity.findViewById(R.id.ib_send);
		 btnSend.setBackgroundResource(R.drawable.input_button_send_1);
		 btnSend.setOnClickListener(this);		
		 ibEmtion = (ImageButton)activity.findViewById(R.id.ib_emotion);
		 ibEmtion.setOnClickListener(this);
		 ibPhone = (ImageButton)activity.findViewById(R.id.ib_phone);
		 ibPhone.setOnClickListener(this);
		 ibPicture = (ImageButton)activity.findViewById(R.id.ib_picture);
		 ibPicture.setOnClickListener(this);
		 gvEmotionView = (GridView)activity.findViewById(R.id.gv_emotionView);
		
		 // Maps the tapped grid position through emotions to a drawable id, then through
		 // emotionMap to its text token, and inserts the token into the text box. When the message
		 // is sent, dealMsg turns that token into an image tag.
		 gvEmotionView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
				  // emotionMap starts empty from its field initializer, so the first tap fills it
				  // here.
				  if(emotionMap==null||emotionMap.size()==0)
					  emotionMap = createEmotionMap();
				  
				  int selectEmotion=emotions[postion];
				  if(emotionMap.containsKey(selectEmotion))
				  {
					  int index=edSendText.getSelectionStart();
					  String text=emotionMap.get(selectEmotion);
					  Editable edit = edSendText.getEditableText();
					 
					  // A selection of -1 or one at the very end appends the token. Otherwise the
					  // token goes in at the caret; for example, index 3 in "hello" places it
					  // between "hel" and "lo".
					  if(index < 0 || index >= edit.length()){
						  edit.append(text);
					  }else{
						  edit.insert(index, text);	
					  } 
				  }				  			  
			}
			 
		 });		
		 
		 emotionListAdapter = new EmotionListAdapter(activity ,emotions);        
	     gvEmotionView.setAdapter(emotionListAdapter);	     	     	    
	     rlFunctionPanel = (RelativeLayout)activity.findViewById(R.id.rl_fiunctionPanel);
	       
	     edSendText = (EditText)activity.findViewById(R.id.ed_sendText);
	     edSendText.setOnClickListener(this);
	     // While the box has text, this watcher shows the send button and hides the insert button;
	     // when the box is empty it swaps them back. A second watcher, added further down, toggles
	     // whether the send button is enabled.
	     edSendText.addTextChangedListener(new TextWatcher(){

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					String text=edSendText.getText().toString();
					if(!Utils.isNullOrEmpty(text))
					{
						btnSend.setBackgroundResource(R.drawable.chat_sendbtn);
						btnSend.setVisibility(View.VISIBLE);
			        	ibInsert.setVisibility(View.GONE);			           
					}
					else
					{				        
						btnSend.setBackgroundResource(R.drawable.input_button_send_1);
			        	btnSend.setVisibility(View.GONE);
			        	ibInsert.setVisibility(View.VISIBLE);						
					}
					
				}        	
	       
	     });
					 
	     rlInsertTool = (RelativeLayout)activity.findViewById(R.id.rl_insertTool);	
	     tvTitle = (TextView)activity.findViewById(R.id.tv_title);
	     tvTitle.setText(getChatName());
	     tvTitle.setOnClickListener(this);
	     
		 tvOnlineinfo = (TextView)activity.findViewById(R.id.tv_onlineinfo);	
		 puDownView = (PullDownView)activity.findViewById(R.id.lv_itemlist);
		 puDownView.setOnPullDownListener(this);
		 puDownView.setIsShowFoot(false);
		 lvItemlist = puDownView.getListView();
		 lvItemlist.setOnItemLongClickListener(this);
		 // Any touch on the list hides the insert tool and the keyboard. Returning false lets the
		 // list still scroll and deliver clicks.
		 lvItemlist.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(rlInsertTool.getVisibility()==View.VISIBLE)
					rlInsertTool.setVisibility(View.GONE);
				
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(   
						  Activity.INPUT_METHOD_SERVICE);   
						    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				return false;
			}});	
		 lvItemlist.setOnItemClickListener(this);
		 lvItemlist.setBackgroundColor(Color.WHITE);
		 lvItemlist.setDivider(null);
		 lvItemlist.setAdapter(getAdapter());
		 // Auto-scroll starts off. setListViewPosition and the insert, emotion and text-box clicks
		 // turn it on.
		 lvItemlist.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		 
		 // Any change of scroll state turns auto-scroll off. Messages that arrive while the user
		 // reads older history then do not move the list to the bottom.
		 lvItemlist.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
					 if(lvItemlist.getTranscriptMode()!= AbsListView.TRANSCRIPT_MODE_DISABLED)
						 lvItemlist.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);						 
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}			 
		 });		 
		 
		 // The send button starts disabled; the second TextWatcher enables it when the box holds
		 // non-empty text.
		 btnSend.setEnabled(false);
		 tvOnlineinfo.setVisibility(View.GONE);
		 // chatInfo supplies the peer id (Users.get(0)) used by sending, the profile screen,
		 // uploads and the online-state query.
		 ChatData data = new ChatData(getContext(),getChatID());
		 chatInfo = data.getChatInfo(getChatID());	
		 edSendText.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String textStr = edSendText.getText().toString();   
				if(Utils.isNullOrEmpty(textStr))
					btnSend.setEnabled(false);
				else
					btnSend.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}});	

		 // getEntity compares each message's sender with currentUserID to decide whether it is
		 // incoming. The same id is the source id of uploaded images and audio.
		 currentUserID=getApplication().getClient().getCurrentUserID();
		 
		 Thumbnail_PATH = ChatActivityContans.getThumbnailPath(getContext());
		 IMAGE_PATH = ChatActivityContans.getImagePath(getContext());		 		
		 Audio_PATH = ChatActivityContans.getAudioPath(getContext());
		 
		 // The AudioManager is fetched once. After finishActivity nulls it, changeOutputMode and
		 // onPause do nothing.
		 if(audioManager == null)
			 audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		 
		 // setMobileText reads chatInfo, so it must run after the lookup above.
		 setMobileText();
	}

	public String getCurrentUserID()
	{
		return currentUserID;
	}
	
	 /**
	  * Fills faceMap with the same 13 text tokens used by createEmotionMap, each paired with a GIF
	  * file name. dealMsg formats that name into faceStr when a message is sent.
	  */
	 private void createFaceMap()
	 {
		 faceMap.put("/微笑", "1.gif");
		 faceMap.put("/偷笑", "2.gif");
		 faceMap.put("/脸红", "3.gif");
		 faceMap.put("/色", "4.gif");
		 faceMap.put("/调皮", "5.gif");
		 faceMap.put("/饿", "7.gif");
		 faceMap.put("/惊讶", "9.gif");
		 faceMap.put("/疑问", "10.gif");
		 faceMap.put("/哼", "11.gif");
		 faceMap.put("/叫", "13.gif");
		 faceMap.put("/沮丧", "16.gif");
		 faceMap.put("/敲打", "17.gif");
		 faceMap.put("/怒", "18.gif");
	 }
	 
	 /**
	  * Maps each drawable id in emotions to its text token. The keys here are the same 13 ids as
	  * the emotions array, so every grid position resolves to a token.
	  */
	 public static Hashtable<Integer, String> createEmotionMap()
	 {
		 Hashtable<Integer, String> emotionMap = new Hashtable<Integer, String>();
		 emotionMap.put(R.drawable.face1, "/微笑");
		 emotionMap.put(R.drawable.face2, "/偷笑");
		 emotionMap.put(R.drawable.face3, "/脸红");
		 emotionMap.put(R.drawable.face4, "/色");
		 emotionMap.put(R.drawable.face5, "/调皮");
		 emotionMap.put(R.drawable.face7, "/饿");
		 emotionMap.put(R.drawable.face9, "/惊讶");
		 emotionMap.put(R.drawable.face10, "/疑问");
		 emotionMap.put(R.drawable.face11, "/哼");
		 emotionMap.put(R.drawable.face13, "/叫");
		 emotionMap.put(R.drawable.face16, "/沮丧");
		 emotionMap.put(R.drawable.face17, "/敲打");
		 emotionMap.put(R.drawable.face18, "/怒");
		 return emotionMap;
	 }	 
	
	/**
	 * Builds a new ChatData scoped to this chat on each call; nothing is cached.
	 */
	public ChatData getChatData()
	{
		return new ChatData(getContext(), getChatID());
	}
	

	/**
	 * Handles messages pushed from the client. A MESSAGE for this chat is appended, with a date
	 * header when one is due, and its unread count is zeroed both in ChatData and in the
	 * application's chat-info map. OFFLINEMSGS reloads the list through initData. Any other chat's
	 * message is ignored.
	 */
	@Override
	public void insertData(TranObject msg) {		
		// The scroll mode is decided before appending, so the list keeps following the bottom only
		// if the user was already there.
		setListViewPosition();
		switch(msg.getType()){
			case MESSAGE:				
				setListViewPosition();
				ChatMsgContact contact = (ChatMsgContact)msg.getObject();				
				// Chat ids are compared case-insensitively. A null payload or a message for
				// another chat is dropped.
				if(contact!=null && contact.ChatID.equalsIgnoreCase(getChatID()))
				{
					ChatEntity entity = getEntity(contact);
					if(entity != null)
					{
						Date timeSendDate = entity.getDate();
						addDateSpanView(timeSendDate); 
						getDataArrays().add(entity);
						getAdapter().notifyDataSetChanged();						
					}
					ChatData chatData = new ChatData(getContext(),getChatID());
					chatData.setUnReadCount(getChatID(), 0);
					if(getApplication().getChatInfomMap().containsKey(getChatID()))
						getApplication().getChatInfomMap().get(getChatID()).UnReadMsgCount=0;
				}			
				break;
			case OFFLINEMSGS:
				initData();
				break;
		}	
	}	
	
	/**
	 * Turns auto-scroll on when the last row is visible and off otherwise. Example: with 20 rows,
	 * row 19 visible enables ALWAYS_SCROLL; scrolling up until row 15 is the last visible disables
	 * it.
	 */
	private void setListViewPosition()
	{
		 if(lvItemlist.getLastVisiblePosition() == lvItemlist.getCount() - 1){
			 if(lvItemlist.getTranscriptMode()!= AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL)
				 lvItemlist.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);						 
		 }
		 else
		 {
			 if(lvItemlist.getTranscriptMode()!= AbsListView.TRANSCRIPT_MODE_DISABLED)
				 lvItemlist.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);						 
		 }				
	}
	
	
	/**
	 * Adds a ChatDateEntity header before a new message when the list is empty, or when
	 * TimeHelper.getMinute reports more than 3 minutes since the last entry. Example: a last entry
	 * at 10:00 and a new one at 10:05 get a header between them; a new one at 10:02 does not.
	 */
	private void addDateSpanView(Date timeSendDate)
	{
		if(getDataArrays() != null && getDataArrays().size()>0)
		{
			ChatEntity lastEntity = getDataArrays().get(getDataArrays().size() - 1);
			Date lastTimeSendDate = lastEntity.getDate();
			long timeSpan = timeSendDate.getTime() - lastTimeSendDate.getTime();
			if(TimeHelper.getMinute(timeSpan)>3)
			{
				getDataArrays().add(new ChatDateEntity(timeSendDate));
			}
		}
		else
		{
			getDataArrays().add(new ChatDateEntity(timeSendDate));
		}
	}
	
	/**
	 * Dispatches clicks by view id. The back button and the title both leave the chat through
	 * finishActivity.
	 */
	@Override
	public void onClick(View v) {		
		
	   switch(v.getId())
	   {
	   	 case R.id.ib_back:
	   	 case R.id.tv_title:
			 finishActivity();
			 break;
		 case R.id.ib_personinfo:
			 goUserInfoActivity();
			 break;
		 // Switches between voice mode and text mode. Voice mode shows the hold-to-talk button and
		 // hides the text box and emotion button; text mode reverses this, refocuses the text box
		 // and toggles the soft keyboard.
		 case R.id.ib_audio:
			 if(btnSendAudio.getVisibility() == View.GONE)
			 {
		 	     ibAudio.setBackgroundResource(R.drawable.button_keyboard);
			     btnSendAudio.setVisibility(View.VISIBLE);
			     ibEmtion.setVisibility(View.GONE);
			     edSendText.setVisibility(View.GONE);
			 }
			 else
			 {  
				 ibAudio.setBackgroundResource(R.drawable.button_voice);
				 btnSendAudio.setVisibility(View.GONE);
				 ibEmtion.setVisibility(View.VISIBLE);
			     edSendText.setVisibility(View.VISIBLE);
    			edSendText.requestFocus();
			    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);     			  
			    imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			 }
 			 
 			 break;
 			 
		 case R.id.ib_send:			  			  
			  Send(edSendText.getText().toString());
			  break;
			  
		 // If the insert tool is open, this either switches it from the emotion grid to the
		 // function panel or, when the panel already shows, closes it. If the tool is closed, the
		 // keyboard is hidden first and a worker thread posts WHAT_DID_SHOWINSERTTOOL 200 ms
		 // later, because views may only be changed on the handler's thread.
		 case R.id.ib_insert:		
			lvItemlist.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			if(rlInsertTool.getVisibility()==View.VISIBLE)
			{
				if(rlFunctionPanel.getVisibility()==View.INVISIBLE)
				{
					gvEmotionView.setVisibility(View.INVISIBLE);
					rlFunctionPanel.setVisibility(View.VISIBLE);
				}
				else
				  rlInsertTool.setVisibility(View.GONE);
			} 
			 else {
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(   
						  Activity.INPUT_METHOD_SERVICE);   
						    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				    new Thread(){
				    	public void run()
				    	{
				    		try {
								Thread.sleep(200);
								mUIHandler.sendEmptyMessage(WHAT_DID_SHOWINSERTTOOL);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
				    	}
				    }.start();			    	
			}			
			 break;
			 
		 // Mirrors the insert case, using the emotion grid and WHAT_DID_SHOWEMOTIONFORM.
		 case R.id.ib_emotion:
			lvItemlist.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			if(rlInsertTool.getVisibility()==View.VISIBLE)
			{  
				if(gvEmotionView.getVisibility()==View.INVISIBLE)
				{
					gvEmotionView.setVisibility(View.VISIBLE);
					rlFunctionPanel.setVisibility(View.INVISIBLE);					
				}
				else
				  rlInsertTool.setVisibility(View.GONE);
			} 
			else
			{
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(   
							  Activity.INPUT_METHOD_SERVICE);   
							    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					    new Thread(){
					    	public void run()
					    	{
					    		try {
									Thread.sleep(200);
									mUIHandler.sendEmptyMessage(WHAT_DID_SHOWEMOTIONFORM);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
					    	}
					    }.start();
				}
			 break;
			 
		 // Tapping the text box closes the insert tool and turns auto-scroll on.
		 case R.id.ed_sendText:
			 rlInsertTool.setVisibility(View.GONE);	
			 lvItemlist.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);			 
			 break;
			 
		 // Both image sources close the insert tool. The chosen image arrives later in
		 // onActivityResultListener under request code 105 (camera) or 106 (picker).
		 case R.id.ib_phone:
			 getImageFromCapture();	
			 rlInsertTool.setVisibility(View.GONE);	
			break;
		 case R.id.ib_picture:
			 getImageFromContent();	
			 rlInsertTool.setVisibility(View.GONE);	
			 break;	
	   }			
	}
	
	/**
	 * Opens the peer's profile with request code 108. On return, the 108 branch of
	 * onActivityResultListener refreshes the custom info on that user's rows.
	 */
	private void goUserInfoActivity()
	{
		Intent intent = new Intent(activity,UserInfoActivity.class);
		intent.putExtra("userId", chatInfo.Users.get(0));
		intent.putExtra("isShowChat", false);
		activity.startActivityForResult(intent, 108);
	}

	/**
	 * The center flag is not read; this method centers every toast it shows.
	 */
	public void toast(String message, boolean center,int duration)
	{
		Toast toast = Toast.makeText(getContext(), message, duration);
		toast.setGravity(Gravity.CENTER , 0, 0);
		toast.show();
    }
	
	/**
	 * Leaves the chat. It calls ChatData.updateMsgSendedStateToFail for this chat, releases the
	 * recorder and player, and restores normal audio mode. It then returns chatID, lastMessage and
	 * lastDate's time (-1 when lastDate is null) as the activity result; those two values come
	 * from the latest getEntity or updateMsgSendedState call.
	 */
	private void finishActivity()
	{
		ChatData chatData = new ChatData(getContext());
		chatData.updateMsgSendedStateToFail(this.getChatID());
		if(mRecorder != null)
    	    	mRecorder.release();
		
		if(mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if(audioManager != null)
		{
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager = null;
		}
		Intent result = new Intent();
		result.putExtra("chatID", getChatID());
		result.putExtra("msg", lastMessage);
		result.putExtra("date", lastDate == null ? -1 : lastDate.getTime());
		activity.setResult(Activity.RESULT_OK, result);
		activity.finish();
	}

	/**
	 * Records an outgoing message locally before it is sent. It inserts the message into ChatData
	 * to get its row id, appends the entity (with a date header if due), then updates the chat
	 * summary, where pictures and audio get a fixed label instead of their raw text. msgStyle 0 is
	 * text, 1 image and 2 audio, matching getEntity. The returned contact carries the row id that
	 * the send callbacks use.
	 */
	public ChatMsgContact getSendedContact(String text,int msgStyle)
	{
		ChatMsgContact contact = new ChatMsgContact();
    	contact.ChatID = getChatID();  
    	contact.ChatName = getChatName();
    	contact.FromUserID = currentUserID;
    	contact.TimeSended = new Date();    	
    	contact.Text = text;   
    	// The same value getMessageType returns for text sends.
    	contact.MsgType = 101;  
    	contact.MessageState = 1;
    	contact.MsgStyle = msgStyle; 
    	
    	ChatData chatData = new ChatData(getContext(),getChatID());
    	// Id must be set before getEntity runs. The entity's ID is how updateMsgSendedState and
    	// resend later find this row.
    	contact.Id = chatData.insert(contact);   
    	
    	ChatEntity entity = getEntity(contact);
		Date timeSendDate = entity.getDate();
		addDateSpanView(timeSendDate); 
		getDataArrays().add(entity);
		getAdapter().notifyDataSetChanged();						
    	
    	contact.TimeSendedStr = chatData.getDateStr(contact.TimeSended);
    	
    	ChatInfoContract temp = new ChatInfoContract();    	
    	temp.ChatID = getChatID();
    	temp.ContactTime = contact.TimeSended;
    	temp.LastMessage = contact.Text;
    	
    	if(msgStyle==1)
    		temp.LastMessage = getApplication().getString(R.string.picture);
    	
    	if(msgStyle==2)
    		temp.LastMessage = getApplication().getString(R.string.audio);
    	
    	chatData.updateChatInfo(temp);
    	
    	// If the application's chat-info map already holds this chat, only its time and last
    	// message change. Otherwise the full record is reread from ChatData after the update
    	// above.
    	if(getApplication().getChatInfomMap().containsKey(getChatID()))
    	{    		
    		getApplication().getChatInfomMap().get(chatInfo.ChatID).ContactTime = contact.TimeSended;
    		getApplication().getChatInfomMap().get(chatInfo.ChatID).LastMessage=temp.LastMessage;
    	}	
    	else
    	{    		
    		getApplication().getChatInfomMap().put(chatInfo.ChatID, chatData.getChatInfo(getChatID()));
    	}
    	
    	return contact;
	}
	
	/**
	 * Validates the text, then sends it. Blank input only clears the box, offline shows a toast,
	 * and more than 4000 characters is refused. Otherwise the plain text is stored and displayed,
	 * and only the copy sent to the server is converted by dealMsg.
	 */
	private void Send(String text){	
		if(Utils.isNullOrEmpty(text.trim()))
		{
			edSendText.setText("");
			lvItemlist.setSelection(lvItemlist.getCount() - 1);
		}
		else
		{
			if(!getApplication().getClient().getConnected())
			{
				activity.toast(R.string.chat_offline, true, Toast.LENGTH_SHORT);
			}
			else
			{
				if(text.length() > 4000)
				  activity.toast(R.string.chat_TooLong, true, Toast.LENGTH_SHORT);
				else
				{
					setListViewPosition();
					
					// Stored before conversion, so the local list shows the original tokens rather
					// than the image tags.
					ChatMsgContact contact = getSendedContact(text,0);
					contact.Text = dealMsg(contact.Text);
					dealContactBeforeSended(contact);
					// The callback keeps the local row id, so the result marks this exact row as
					// sent or failed.
					SendMessageCallBack callBack = new SendMessageCallBack(contact.Id);
					getApplication().getClient().asyncQuery(getMessageType(), contact, callBack);
					
					edSendText.setText("");
					lvItemlist.setSelection(lvItemlist.getCount() - 1);
					
					
				}
			}			
		}	
	}
		
	/**
	 * Stores a UTUImage entry for the saved file and starts the upload on a worker through
	 * sendImageMethod. A null bitmap, which saveImage returns on I/O failure, sends nothing.
	 */
	private void sendImage(String fileName,Bitmap bitmap,String imagePath)
	{
		if(bitmap != null)
		{
			String text = "UTUImage:"+fileName;
			
			ChatMsgContact contact = getSendedContact(text,1);
			
			// contact.Text becomes imageStr filled with the file name and the bitmap's width and
			// height; for example, a 1287x723 bitmap gives width=1287 height=723 in the tag.
			contact.Text = String.format(imageStr, fileName,bitmap.getWidth(),bitmap.getHeight());
			
		 if(bitmap != null && bitmap.isRecycled()){
			 bitmap.recycle();
	    }
			lvItemlist.setSelection(lvItemlist.getCount() - 1);
			
			sendImageMethod(imagePath, fileName,contact.Id,contact.UID);
		}
	}
	
	private void sendAudio(String fileName,String durtion)
	{			
		if(!Utils.isNullOrEmpty(fileName))
		{
			String text = "UTUAudio:"+durtion+"#"+fileName;		
			ChatMsgContact contact = getSendedContact(text,2);						
			sendImageMethod(ChatActivityContans.getAudioPath(getContext()), text,contact.Id,contact.UID);
		}
	}
	
	/**
	 * Creates a new microphone AudioRecord at sampleRateInHz with 16-bit PCM. mBuffer's length
	 * equals the minimum buffer size reported for those settings. Each press creates a new
	 * recorder, because the release branch nulls the previous one.
	 */
	public void initRecorder() {  //初始化录音
		int bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz,16,AudioFormat.ENCODING_PCM_16BIT);
		mBuffer = new short[bufferSize];
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,sampleRateInHz,16,AudioFormat.ENCODING_PCM_16BIT,bufferSize);  
	}
	
	/**
	 * Starts mWriteThread. It reads buffer-sized chunks from mRecorder while isRecording stays
	 * true and writes each sample with writeShort (two bytes, high byte first). An I/O error ends
	 * the loop silently; the finally block flushes and closes the stream, and the join in the
	 * release branch waits for that.
	 */
	private void startBufferedWrite(final File file) {
	    mWriteThread = new Thread(new Runnable() {
	        @Override
	        public void run() {
	            DataOutputStream output = null;
	            try {
	                output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
	                while(isRecording) {
	                    int readSize = mRecorder.read(mBuffer, 0, mBuffer.length);
	                    // A negative readSize, which read returns on an error, makes this loop
	                    // write nothing.
	                    for (int i = 0; i < readSize; i++) {
	                        output.writeShort(mBuffer[i]);
	                    }
	                }
	            } catch (IOException e) {
	    
	            } finally {
	                if (output != null) {
	                    try {
	                        output.flush();
	                    } catch (IOException e) {
	                    } finally {
	                        try {
	                            output.close();
	                        } catch (IOException e) {
	                        }
	                    }
	                }
	            }
	        }
	    });
	    mWriteThread.start();
	}
	
	/**
	 * Packages a file for upload from currentUserID to chatInfo.Users.get(0) and hands the job to
	 * Utils.getTherad. msgID ties the upload result back to the local row.
	 */
	public void sendImageMethod(String imagePath,String imageName,long msgID,String msgUID)
	{
		SendImageRunable runable = new SendImageRunable(imagePath,imageName,chatInfo.Users.get(0),currentUserID,msgUID);
		runable.setMsgID(msgID);
		Utils.getTherad(runable);
	}
	
 /**
  * Converts text for the wire. Newlines become <BR>, then each faceMap token found in the text is
  * replaced by faceStr formatted with that token's GIF name. Example: a line break followed by a
  * token becomes <BR> followed by an IMG tag naming the token's GIF.
  */
 private String dealMsg(String msg)
  {
	  String s = msg.replace("\n", "<BR>");
	  
	  // faceMap starts empty, so the first call fills it.
	  if(faceMap==null||faceMap.size()==0)
		  createFaceMap();
	  
	  Set<String> set = faceMap.keySet();
	  
	  for(Iterator<String> itr = set.iterator(); itr.hasNext(); ){
		  String str = itr.next();
		  if(s.contains(str))
		   s=s.replace(str, String.format(faceStr, faceMap.get(str)));
	  }
	  
	  return s;
  }

 /**
  * Query type for text sends; it matches the MsgType stored by getSendedContact.
  */
 public int getMessageType()
 {
	 return 101;
 }
	
 /**
  * Sets the recipient to the chat's first user just before the query is sent.
  */
 public void dealContactBeforeSended(ChatMsgContact contact)
 {
	 contact.ToUserID = chatInfo.Users.get(0);
 }
 
 /**
  * Asks the user manager for the online states of chatInfo's users. The callback only posts
  * WHAT_DID_UPDATE_MOBILETITLE, so the title changes on the handler's thread. Nothing is queried
  * when chatInfo has no users.
  */
 public void setMobileText()
 {
	 if(chatInfo != null && chatInfo.Users != null && chatInfo.Users.size()>0)
	 {
		 UTUTuple1<List<String>> tuple1=new UTUTuple1<List<String>>(chatInfo.Users);
		 getApplication().getClient().getUserManager().getOnlineState(new GetOnlineStateCallback(){
			@Override
			public void onCallback(
					HashMap<String, OnlineStateEnum> states) {					
				// The states map is not read here; the check goes through getMobileUser for the
				// first user.
				if(getMobileUser() != null && getMobileUser().containsKey(chatInfo.Users.get(0)))
					mUIHandler.sendEmptyMessage(WHAT_DID_UPDATE_MOBILETITLE);
			}
			 
		 }, tuple1);
	 }
 }

/**
 * Applies a send result. A non-empty returnInfo is a time string: it marks the entity Sucessed and
 * replaces the entity's date. An empty string marks it fial. The ChatData row is updated first,
 * then the matching list entry; lastDate then takes the date of whatever entry ends the list,
 * which may be a date header.
 */
public void updateMsgSendedState(long msgID,String returnInfo) {
	ChatData chatData = new ChatData(getContext());
	chatData.updateMsgSendedState(msgID,returnInfo);			
	if(getDataArrays() != null)
	{				
		for(ChatEntity entity : getDataArrays())
		{
			if(entity.getID() == msgID)
			{
				if(!Utils.isNullOrEmpty(returnInfo))
				{
					entity.setMessageSendedState(MessageSendedStateEnum.Sucessed);	
					try {
						// The format is yyyy-MM-dd HH:mm:ss.SSS. A string that does not parse
						// leaves the entity marked successful with its old date.
						entity.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
								.parse(returnInfo));
						
						if(getApplication().getChatInfomMap().containsKey(getChatID()))
							getApplication().getChatInfomMap().get(chatInfo.ChatID).ContactTime=entity.getDate();
						else
							getApplication().getChatInfomMap().put(chatInfo.ChatID, chatData.getChatInfo(getChatID()));
						
					} catch (ParseException e) {
						e.printStackTrace();
					}	
				}	
				else				
					entity.setMessageSendedState(MessageSendedStateEnum.fial);
				
				break;
			}
		}								
	}					
	getAdapter().notifyDataSetChanged();
	lastDate = getDataArrays().get(getDataArrays().size() - 1).getDate();
}

	/**
	 * Sets up the adapter: no user names, and the resend arrow opens the item menu. It then posts
	 * WHAT_DID_LOAD_DATA from a short-lived thread, so getDate runs on the handler's thread, and
	 * applies the stored speaker mode.
	 */
	@Override
	public void initData() {	
		getAdapter().setIsShowUserName(false);
		getAdapter().setReSendListener(new ChatMsgViewAdapter.OnReSendListener(){

			@Override
			public void exec(ChatEntity entity, View view) {
				showItemMenu(view,entity);				
			}			
		});
		new Thread(new Runnable(){
			  public void run() {
				  Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);				 
				  msg.obj = "initdate";
				  msg.sendToTarget();	
				  lvItemlist.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			  }			 
		 }).start();
		
		changeOutputMode();
	}


	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates this handler. Worker threads and client callbacks post here to reach the views.
	 */
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch(msg.what){
				case WHAT_DID_LOAD_DATA:
					getDate();	
					puDownView.notifyDidLoad();
					break;
				case WHAT_DID_REFRESH:
					
					refresh();					
					break;
				case WHAT_DID_MORE:
					
					puDownView.notifyDidMore();					
					break;
				// A payload of the wrong type is swallowed by the catch, and nothing is updated.
				case WHAT_DID_UPDATESENDSTATE:
					if(msg.obj != null)
					{
						try{
							@SuppressWarnings("unchecked")
							UTUTuple2<Long, String> obj = (UTUTuple2<Long, String>)msg.obj;					
							updateMsgSendedState(obj.Item1,obj.Item2);
						}catch(Exception e)
						{}
					}
					break;
			    case WHAT_DID_REFRESHFROMSERVER:
			    	@SuppressWarnings("unchecked")
					List<ChatMsgContact> msgs = (List<ChatMsgContact>)msg.obj;
			    	   			    	
			    	refreshFromSever(msgs);   
			    	break;	
			    case WHAT_DID_REFRESHFROMLOCAL:
			    	
			    	refreshFromLocal();		    	 
			    break;	
			    case WHAT_DID_SHOWINSERTTOOL:
			    	  rlInsertTool.setVisibility(View.VISIBLE);
			    	  gvEmotionView.setVisibility(View.INVISIBLE);
			    	  rlFunctionPanel.setVisibility(View.VISIBLE);
			    	  break;
			    case WHAT_DID_SHOWEMOTIONFORM:
			    	 rlInsertTool.setVisibility(View.VISIBLE);
			    	 gvEmotionView.setVisibility(View.VISIBLE);
			    	 rlFunctionPanel.setVisibility(View.INVISIBLE);
			    	 break;
			    case WHAT_DID_PLAYAUDIO:
			    	if(msg.obj != null)
			    	{
			    		ChatSoundEntity entity = (ChatSoundEntity)msg.obj;
			    		playMusic(entity);
			    	}			    	
			    	break;
			    case WHAT_DID_UPDATE_MOBILETITLE:
			    	// Appends a separator and the online_mobile string to whatever title is shown.
			    	// Each message of this kind appends it again.
			    	tvTitle.setText(tvTitle.getText()+"-"+getContext().getString(R.string.online_mobile));
			    	break;
			}
		}
	};	 

	 
	 /**
	  * If the list already has entries, more appends newer messages; otherwise the list is built
	  * from scratch.
	  */
	 public void getDate()
	 {
		 Log.d("ChatViewHandler", "开始读取数据");
		 if(getDataArrays() != null && getDataArrays().size() != 0 )
		 {
			 more();
		 }
		 else
			 getInitRecords();		 
	 }
	
	/**
	 * Rebuilds the whole list from ChatData using the current page. Contacts are walked from the
	 * last element to the first, so the last element ends up at the top. A date header is added
	 * when the day changes, and within a day when more than 3 minutes pass. An empty result leaves
	 * a single header with the current time.
	 */
	private void getInitRecords()
	{
		getDataArrays().clear();
		ChatData chatData = new ChatData(getContext(),getChatID());	
		chatData.Page=page;
		List<ChatMsgContact> contacts = chatData.initData();
		
		if(getApplication().getChatInfomMap().get(getChatID()) != null)
		  getApplication().getChatInfomMap().get(getChatID()).UnReadMsgCount=0;
		
		if(contacts != null && contacts.size() > 0)
		{
			Log.d("ChatViewHandler", "读取数据完毕，读取条数为"+contacts.size());
			Date date = contacts.get(contacts.size() - 1).TimeSended; //从后面开始插入
			Date startDate = date;
			getDataArrays().add(new ChatDateEntity(date));
			for(int i = contacts.size() - 1; i >= 0; i--){
				try {
					Date timeSendDate = contacts.get(i).TimeSended;						
					// A day match means equal getMonth and getDate values; the year is not part of
					// the test.
					if(timeSendDate.getMonth()==date.getMonth()&&timeSendDate.getDate()==date.getDate())
					{
						// Example: a previous message at 09:00 and this one at 09:05 give a
						// 5-minute span, so a header comes first. startDate then moves to 09:05.
						long timeSpan = timeSendDate.getTime() - startDate.getTime();
						if(TimeHelper.getMinute(timeSpan)>3)
							getDataArrays().add(new ChatDateEntity(timeSendDate));
						startDate = timeSendDate;
					}
					else
					{
						date = timeSendDate;
						startDate = timeSendDate;
						getDataArrays().add(new ChatDateEntity(date));
					}													
																	
					getDataArrays().add(getEntity(contacts.get(i)));
				} catch (Exception e) {
					Log.d("ChatViewHandler", "处理数据出错");
					e.printStackTrace();
				}					
			}				
				getAdapter().notifyDataSetChanged();				
				puDownView.notifyDidLoad();				 
				lvItemlist.setSelection(lvItemlist.getCount() - 1);									
		}
		else
	      getDataArrays().add(0,new ChatDateEntity(new Date()));	//无记录,自己写入第一条信息当前时间
	}
	
	/**
	 * Pull-down callback. A worker thread posts WHAT_DID_REFRESH, so refresh runs on the handler's
	 * thread.
	 */
	@Override
	public void onRefresh() {
			new Thread(new Runnable(){
				  public void run() {
					 
					  Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);				 
					  msg.obj = "After refresh " + System.currentTimeMillis();
					  msg.sendToTarget();
				  }			 
			 }).start();
	}
	
	/**
	 * Without a connection, only the local store is paged. Otherwise the server is asked for older
	 * history first.
	 */
	public void refresh()
	{
		if(!getApplication().getClient().getConnected())
			refreshFromLocal();
		else
			getRefreshMsgFromSever();		
	}
	
	/**
	 * Returns the first row in the list that is not a date header, or null when the list holds
	 * only headers.
	 */
	private ChatEntity getFirstEntity()
	{
		if(getDataArrays() != null)
		{
			for(int i = 0; i < getDataArrays().size(); i++)
			{
				if(!(getDataArrays().get(i) instanceof ChatDateEntity))
					return getDataArrays().get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Requests server history using the first shown message's date, formatted yyyy-MM-dd
	 * HH:mm:ss.SSS; the string 9999-12-01 is sent when no message row exists. isRefreshing blocks
	 * overlapping requests until RefreshFromServerCallBack clears it.
	 */
	private void getRefreshMsgFromSever()
	{
		if(!isRefreshing)
		{
			String dateStr = "9999-12-01";
	    	if(getDataArrays().size() > 0)
	    	{
	    		ChatEntity firstMsg = getFirstEntity();
	    		if(firstMsg != null)
	    		{
	    			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");  
					dateStr = simpleDateFormat.format(firstMsg.getDate());
	    		}
	    	}
	    	
	    	// The query carries the chat id, the adapter's form type and the date string.
	    	UTUTuple3<String, Integer, String> tuple3 = new UTUTuple3<String, Integer, String>(getChatID(),getAdapter().getFormType(),dateStr);
	    	RefreshFromServerCallBack callBack = new RefreshFromServerCallBack();
	    	getApplication().getClient().asyncQuery(0x13c, tuple3, callBack);
	    	isRefreshing = true;
		}		
	}
	
	/**
	 * Pages back through the local store. It raises page, then calls getPreData with the first
	 * shown message's date. A positive id makes getInitRecords rebuild the list with the new page
	 * and select the row with that id. Otherwise it pauses one second before the pull-down is
	 * marked done.
	 */
	public void refreshFromLocal()
	{
		Date date = new Date();
    	if(getDataArrays().size() > 0)
    	{
    		ChatEntity firstMsg = getFirstEntity();
    		if(firstMsg != null)
    		{
    			date = firstMsg.getDate();
    		}
    		else
    		{
    			try {
					// With no message row shown, a date far in the future is passed.
					date = new SimpleDateFormat("yyyy-MM-dd").parse("2300-12-1");
				} catch (ParseException e) {
					e.printStackTrace();
				}
    		}
    	}
    	else
    	{
    		try {
				date = new SimpleDateFormat("yyyy-MM-dd").parse("2300-12-1");
			} catch (ParseException e) {
				e.printStackTrace();
			}
    	}
		
    	// page feeds chatData.Page in getInitRecords, so each refresh rebuilds with a higher page
    	// value.
    	page++;
    	ChatData chatData = new ChatData(getContext(),getChatID());
		long id = chatData.getPreData(date);
		if(id > 0)
		{
			getInitRecords();
			for(int i = 0; i < getDataArrays().size(); i++)
			{
				if(getDataArrays().get(i).getID() == id)
				{
					lvItemlist.setSelection(i);
					break;
				}
			}
		}
		else
		{
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
		}
		
		puDownView.notifyDidRefresh();
	}
	
	/**
	 * Uses the server messages when any arrived; otherwise it falls back to the local store.
	 */
	public void refreshFromSever(List<ChatMsgContact> msgs)
	{
		if(msgs == null || msgs.size() == 0)
			refreshFromLocal();
		else
		{
			Date date = null;
	    	if(getDataArrays().size() > 0)
	    	{
	    		ChatEntity firstMsg = getFirstEntity();
	    		date = firstMsg.getDate();	    			    		
	    	}
	    	else
	    	{
	    		date = msgs.get(0).TimeSended;
	    	}
	    	setRreshMegs(date, msgs);
		}	
	}
	
	/**
	 * Prepends contacts one at a time at index 0, so the last contact ends up at the top. A date
	 * header goes above a message when it is more than 3 minutes older than the one processed
	 * before it, and a header with the last contact's time caps the block.
	 */
	private void setRreshMegs(Date date, List<ChatMsgContact> contacts)
	{
		int position = 0;
		if(contacts != null && contacts.size() > 0){	
			Date startDate=contacts.get(0).TimeSended;
			for(ChatMsgContact contact : contacts){
				getDataArrays().add(0,getEntity(contact));
				
				Date timeSendDate = contact.TimeSended;
				long timeSpan = startDate.getTime() - timeSendDate.getTime();
				if(TimeHelper.getMinute(timeSpan)>3)
					getDataArrays().add(0,new ChatDateEntity(timeSendDate));
				startDate=timeSendDate;
			}		
			Date lastDate=contacts.get(contacts.size() - 1).TimeSended;
				
			getDataArrays().add(0,new ChatDateEntity(lastDate));
										
		    getAdapter().notifyDataSetChanged();
			puDownView.notifyDidRefresh();
			// Example: 10 new messages select row 7.
			position = contacts.size() - 3;
		}
		
		// A date header left at the very end of the list is removed before the selection is set.
		if(getDataArrays().get(getDataArrays().size() - 1) instanceof ChatDateEntity)
			getDataArrays().remove(getDataArrays().size() - 1);
		lvItemlist.setSelection(position);
	}
	
	 /**
	  * Footer callback. After a 2-second pause on a worker, it posts WHAT_DID_MORE, which only
	  * ends the footer animation.
	  */
	 @Override
	 public void onMore() {
		 	new Thread(new Runnable(){
				  public void run() {
					  				  
					  try {
						  Thread.sleep(2000);
					  } catch (InterruptedException e) {
						  e.printStackTrace();
					  }
					  Message msg = mUIHandler.obtainMessage(WHAT_DID_MORE);				 
					  msg.obj = "After more " + System.currentTimeMillis();
					  msg.sendToTarget();
				  }			 
			 }).start();
		 
		 
		
	 }	
	 
	 
	 /**
	  * Appends messages that ChatData.getNextData returns for the adapter's last item (its date
	  * and ID). They are added in reverse order of the returned list, and no date headers are
	  * inserted. The unread count in the chat-info map is zeroed as well.
	  */
	 public void more()
	 {
		 setListViewPosition();
		 ChatData chatData = new ChatData(getContext(),getChatID());	
		 List<ChatMsgContact> contacts;
		 if(getDataArrays().size() > 0){
			 ChatEntity lastMsg = getAdapter().getItem(getAdapter().getCount() - 1);
			 if(getApplication().getChatInfomMap().get(getChatID()) != null)
				  getApplication().getChatInfomMap().get(getChatID()).UnReadMsgCount=0;
			contacts = chatData.getNextData(lastMsg.getDate(),lastMsg.getID());
		 }
		 else
		 {
			 // Empty list: falls back to the initial query.
			 contacts = chatData.initData();	
			 getAdapter().notifyDataSetChanged();
		 }
			 
		 if(contacts != null && contacts.size() > 0){			 
				
				for(int i = contacts.size() - 1; i >= 0; i--){
					getDataArrays().add(getEntity(contacts.get(i))); 
				}
				
				getAdapter().notifyDataSetChanged();				
		 }					  
	 }
	 
	 /**
	  * Back closes the popup menu first, then the insert tool, and only then leaves the chat. It
	  * returns false in the first two cases and true otherwise, including for every non-back key.
	  */
	 @Override
	 public	boolean onKeyDown(int keyCode, KeyEvent event){
		 if (keyCode == KeyEvent.KEYCODE_BACK){		 
				if (popupWindow != null && popupWindow.isShowing()) {
			           popupWindow.dismiss();
			            		            
			           return false;
		        }	
		        else if(rlInsertTool.getVisibility()==View.VISIBLE)
		        {
		        	rlInsertTool.setVisibility(View.GONE);
		        	return false;
		        }
		        	        
				{
					finishActivity();
				}

		  }
		 
		return true;
	}


	/**
	 * Looks up the entity at that position in getDataArrays and shows its menu. Returning true
	 * consumes the long click.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		ChatEntity entity = getDataArrays().get(position);
		showItemMenu(view, entity);		
		return true;
	}
	
	/**
	 * Builds a popup for the entity's type. Text rows show their message, plus a resend button
	 * when an outgoing send failed; image rows get a menu only in that failed case; sound rows
	 * always get a playback-mode button, plus resend when failed. view is null when called from a
	 * sound entity's play-mode listener.
	 */
	private void showItemMenu(View view,ChatEntity entity)
	{
		if(entity instanceof ChatMsgEntity){
			if(entity.getMessageSendedState() == MessageSendedStateEnum.fial && !entity.getIsComeMsg())
			{
				Button reSend = new Button(getContext());
				reSend.setText(R.string.menu_reSend);
				reSend.setOnClickListener(new OnReSendedClickListener(entity));
				
				ArrayList<Button> menus = new ArrayList<Button> ();
				menus.add(reSend);
				ShowMenu(((ChatMsgEntity)entity).getMessage(), view, menus);
			}
			else
				ShowMenu(((ChatMsgEntity)entity).getMessage(), view);
		}
		
		if(entity instanceof ChatImageEntity){
			if(entity.getMessageSendedState() == MessageSendedStateEnum.fial && !entity.getIsComeMsg())
			{
				Button reSend = new Button(getContext());
				reSend.setText(R.string.menu_reSend);
				reSend.setOnClickListener(new OnReSendedClickListener(entity));
				
				ArrayList<Button> menus = new ArrayList<Button> ();
				menus.add(reSend);
				ShowMenu("", view, menus);
			}
		}
		
		if(entity instanceof ChatSoundEntity){
			
			ArrayList<Button> menus = new ArrayList<Button> ();
			
			Button palyModel= new Button(getContext());
			
			UserConfig userConfig=getApplication().getUserConfig();
			
			// The button label depends on the stored isLoudSpeaker flag.
			if(userConfig.isLoudSpeaker)
			   palyModel.setText(R.string.chat_setMode_InCall);
			else
				palyModel.setText(R.string.chat_setMode_Normal);
			
			// Flips isLoudSpeaker, persists it with UserConfigData, stores it back on the
			// application, and applies it at once through changeOutputMode.
			palyModel.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					
					popupWindow.dismiss();
					UserConfig userConfig=getApplication().getUserConfig();
					userConfig.isLoudSpeaker=!userConfig.isLoudSpeaker;
					
					HashMap<String,Object> map=new HashMap<String,Object>();
					map.put("isLoudSpeaker", userConfig.isLoudSpeaker);
					
					UserConfigData userconfigData=new UserConfigData(getApplication());
					userconfigData.save(map);
					
					getApplication().setUserConfig(userConfig);
					
					changeOutputMode();				
				}});
			menus.add(palyModel);
					
			if(entity.getMessageSendedState() == MessageSendedStateEnum.fial && !entity.getIsComeMsg())
			{
				Button reSend = new Button(getContext());
				reSend.setText(R.string.menu_reSend);
				reSend.setOnClickListener(new OnReSendedClickListener(entity));
								
				menus.add(reSend);				
			}
			
			ShowMenu("", view, menus);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}
	 
	/*----------------------------------------Public Class-----------------------------------------------*/ 
	
	 public class OnReSendedClickListener implements View.OnClickListener
	 {
		 /**
		  * The failed entity to resend. Its local row and list entry are removed before a new send
		  * creates fresh ones.
		  */
		 public ChatEntity entity;
		
		 public OnReSendedClickListener(ChatEntity entity)
		 {
			 this.entity = entity;	
			
		 }

		/**
		 * A resend while offline is refused with a toast. Each type deletes the old row, drops it
		 * from the list and sends again through the normal path, so the retry gets a new row id
		 * and timestamp.
		 */
		@Override
		public void onClick(View v) {
			popupWindow.dismiss();
			boolean isOffLine = !getApplication().getClient().getConnected();
			
			if(isOffLine)
				activity.toast(R.string.chat_offline, true, Toast.LENGTH_SHORT);
			else  
			{
				if(entity instanceof ChatMsgEntity)
				{
					ChatData date = new ChatData(getContext());
					date.delMsg(entity.getID());
					
					getDataArrays().remove(entity);
					getAdapter().notifyDataSetChanged();
					
					Send(((ChatMsgEntity)entity).getMessage());
				}
				
				if(entity instanceof ChatImageEntity)
				{
					// The stored image path is a file name relative to IMAGE_PATH. The image is
					// resent only if the file exists and decodes; a file that fails to decode
					// leaves the failed row in place.
					String fileName = ((ChatImageEntity)entity).getImagePath();
					String imagePath = IMAGE_PATH+fileName;
					File imageFile = new File(imagePath);
					if(imageFile.exists())
					{						
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;  
				        Bitmap bitmap =BitmapFactory.decodeFile(imagePath, options);
				        if(bitmap != null)
				        {						
				        	ChatData date = new ChatData(getContext());
							date.delMsg(entity.getID());
							
							getDataArrays().remove(entity);
							getAdapter().notifyDataSetChanged();
					
							sendImage(fileName,bitmap,imagePath);
							
						
				        }
					}
					else
					{
						activity.toast("图片文件不存在", true, Toast.LENGTH_SHORT);
					}
				}
				
				if(entity instanceof ChatSoundEntity)
				{
					ChatData date = new ChatData(getContext());
					date.delMsg(entity.getID());
					
					getDataArrays().remove(entity);					
					
					ChatSoundEntity audioEntiy=(ChatSoundEntity)entity;
					sendAudio(audioEntiy.getAudioPath(), audioEntiy.getAudioTime());
				}
			}		
		}		
	}
	  	
	 /**
	  * Handles the server's history reply. It replaces the local rows in the covered time range
	  * with the server copies, split into parts, and then posts WHAT_DID_REFRESHFROMLOCAL so the
	  * list is rebuilt from ChatData on the handler's thread. A timeout or error goes straight to
	  * that local reload.
	  */
	 public class RefreshFromServerCallBack implements IUTUCallback
	 {
		@Override
		public void onComplete(byte[] info) {
			try {
				if(info != null)
		    	{
		    		UTUTuple1<List<ChatMsgContact>> uTuple1 = UTUTuple1.getInstanceForList(info, ChatMsgContact.class);
					if(uTuple1 != null && uTuple1.Item1 != null && uTuple1.Item1.size() > 0)
					{
						List<ChatMsgContact> cList = new ArrayList<ChatMsgContact>();
						ChatData chatData = new ChatData(getContext());
						
						int count = 0;
						// Audio texts already played within the range of the first and last
						// replies' TimeSendedStr are read before the delete, so their read flag
						// survives the reinsert.
						ChatMsgContact firstMsg = uTuple1.Item1.get(0);
						ChatMsgContact lastMsg = uTuple1.Item1.get(uTuple1.Item1.size()-1);
						List<String> readedAudioMsgs = chatData.getReadedAudioMsgs(getChatID(), lastMsg.TimeSendedStr, firstMsg.TimeSendedStr);							
						
						// The range is deleted here, and the loop below inserts the server copies
						// in its place.
						chatData.delMsg(getChatID(), lastMsg.TimeSendedStr, firstMsg.TimeSendedStr);
						
						for(ChatMsgContact contact : uTuple1.Item1)
		    			{
		    				if(!Utils.isNullOrEmpty(contact.TimeSendedStr))
		    				{
		    					try {
				    				contact.TimeSended = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(contact.TimeSendedStr);
				    			} catch (Exception e) {
				    				
				    			}
		    				}
		    					
		    					
		    				MessageProcessHelper helper = new MessageProcessHelper(getApplication());
		    				// MessageProcessHelper.dealMsg splits one server message into one or
		    				// more parts. Each part becomes its own row, typed by its prefix:
		    				// UTUImage: gives 1, UTUAudio: 2, UTUShare: 3, anything else 0.
		    				List<String> dealMsgs = MessageProcessHelper.dealMsg(contact.Text);
		    				
		    				// For the first contact only, and only when the stored summary has no
		    				// last message, the summary is filled from that contact's final part,
		    				// with a fixed label for images and audio.
		    				if(count == 0)
		    				{
		    					ChatInfoContract chatinfo = chatData.getChatInfo(getChatID());
		    					
		    					if(Utils.isNullOrEmpty(chatinfo.LastMessage))
		    					{
		    						if(dealMsgs.get(dealMsgs.size()-1).startsWith("UTUImage:"))
		    						  chatinfo.LastMessage = getApplication().getString(R.string.picture);
		    						else if(dealMsgs.get(dealMsgs.size()-1).startsWith("UTUAudio:"))
		    						  chatinfo.LastMessage = getApplication().getString(R.string.audio);
		    						else
		    						  chatinfo.LastMessage = dealMsgs.get(dealMsgs.size()-1);
		    							
		    					
		    						chatData.updateChatInfo(chatinfo);
		    					}
		    				}
		    				
		    				// Rows of a multi-part message sharing this UID are removed before the
		    				// parts are inserted.
		    				if(dealMsgs.size() > 1) 
		    					chatData.deleteMsgByUID(contact.UID);  
		    				  				
		    				int i2 = 0;
		    				for(; i2 < dealMsgs.size(); i2++)
		    				{
		    					ChatMsgContact imageContact = new ChatMsgContact();
		    					imageContact.ChatID = contact.ChatID;
		    					imageContact.ChatName = contact.ChatName;
		    					if(dealMsgs.get(i2).startsWith("UTUImage:"))
		    					  imageContact.MsgStyle = 1;
		    					else if(dealMsgs.get(i2).startsWith("UTUAudio:"))
		    					  imageContact.MsgStyle = 2;
		    					else if(dealMsgs.get(i2).startsWith("UTUShare:"))
		    						  imageContact.MsgStyle = 3;
		    					else
		    					  imageContact.MsgStyle = 0;
		    					// Each part's time is derived from the sent time and its index i2,
		    					// so parts 0, 1 and 2 of one message get distinct times.
		    					imageContact.TimeSended = helper.AddMillisecond(contact.TimeSended, i2);
		    					imageContact.Text = dealMsgs.get(i2);
		    					imageContact.ChatID = getChatID();
		    					imageContact.UID = contact.UID;
		    					imageContact.MsgType = contact.MsgType;		    					
		    					imageContact.FromUserID = contact.FromUserID;
		    					imageContact.SendedState = MessageSendedStateEnum.Sucessed;
		    					imageContact.ToUserID = contact.ToUserID;
		    					imageContact.GroupID = contact.GroupID;
		    					
		    					// A part whose text appears in the already-played list keeps
		    					// MessageState 1.
		    					if(readedAudioMsgs.contains(imageContact.Text))
		    						imageContact.MessageState = 1;		    					
		    				
		    				   // A single part is stored with insert(contact); parts of a split
		    				   // message use insert(contact, true).
		    				   if(dealMsgs.size() == 1)
		    					   imageContact.Id = chatData.insert(imageContact); 
		    				   else
		    					   imageContact.Id = chatData.insert(imageContact,true); 													
		    				}	    				
		    								    				
			    			count++;
		    			}							
					}
		    	}	
				
				// Reached only when the block above throws nothing. The finally clause clears
				// isRefreshing in every case.
				mUIHandler.sendEmptyMessage(WHAT_DID_REFRESHFROMLOCAL);
			} catch (Exception e) {
			}finally
			{
				isRefreshing = false;
			}
		}

		@Override
		public void onTimeout() {
			isRefreshing = false;
			
			mUIHandler.sendEmptyMessage(WHAT_DID_REFRESHFROMLOCAL);
		}

		@Override
		public void onError(CallbackErrorTypeEnum errType, String errMsg) {
			isRefreshing = false;
			mUIHandler.sendEmptyMessage(WHAT_DID_REFRESHFROMLOCAL);
		}		
	 }
	 
		/**
		 * Turns a send outcome into WHAT_DID_UPDATESENDSTATE with (msgID, info). info is the
		 * server string on success, the current local time on timeout, and an empty string on an
		 * error or empty reply. updateMsgSendedState treats any non-empty string as success, so a
		 * timeout shows as sent at the local time.
		 */
		public class SendMessageCallBack implements IUTUCallback
		{
			private long msgID;
			public SendMessageCallBack(long id)
			{
				msgID = id;
			}
			@Override
			public void onComplete(byte[] info) {
				
				UTUTuple2<Long, String> obj;
				
				UTUTuple1<String> tuple1 = UTUTuple1.getInstance(info, String.class);
				if(tuple1 != null && !Utils.isNullOrEmpty(tuple1.Item1))
				   obj = new UTUTuple2<Long, String>(msgID, tuple1.Item1);
				else
				   obj = new UTUTuple2<Long, String>(msgID, "");				
				Message msg = mUIHandler.obtainMessage(WHAT_DID_UPDATESENDSTATE);				 
				msg.obj = obj;
				msg.sendToTarget();
			}

			@Override
			public void onTimeout() {
				Date date = new Date();							
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
				String dateStr = format.format(date);
				UTUTuple2<Long, String> obj = new UTUTuple2<Long, String>(msgID, dateStr);					
				Message msg = mUIHandler.obtainMessage(WHAT_DID_UPDATESENDSTATE);
				msg.obj = obj;
				msg.sendToTarget();				
			}

			@Override
			public void onError(CallbackErrorTypeEnum errType, String errMsg) {
				UTUTuple2<Long, String> obj = new UTUTuple2<Long, String>(msgID, "");				
				Message msg = mUIHandler.obtainMessage(WHAT_DID_UPDATESENDSTATE);				 
				msg.obj = obj;
				msg.sendToTarget();	
				
			}	
		}
	
		/**
		 * Upload job run off the UI thread. It builds a DiscussImageContract addressed to one
		 * user, fills Image with the file's bytes, and passes it to sendImage together with msgID
		 * for the result.
		 */
		class SendImageRunable implements Runnable
		{			
			private String imagePath;
			private String imageName;
			private String toUser;
			private String sourceID;
			private String uid;
			
			private long msgID;
			public SendImageRunable(String imagePath,String imageName,String toUser,String sourceID,String uid)
			{
				this.imagePath = imagePath;	
				this.imageName = imageName;
				this.toUser = toUser;
				this.sourceID = sourceID;
				this.uid=uid;
			}
			
			@Override
			public void run() {
				DiscussImageContract contract = new DiscussImageContract();
				// Each attempt gets a new random MessageID; UID links the upload to the stored
				// message.
				contract.MessageID = UUID.randomUUID().toString();
				contract.ChatID = getChatID();
				contract.GroupID = null;
				contract.Name = imageName;
				contract.SourceID = sourceID;
				contract.UID=uid;
				contract.SendedUserIDs = new ArrayList<String>();
				contract.SendedUserIDs.add(toUser);				
				// Audio names look like UTUAudio:5#x.mp3, and the part after # is the file under
				// Audio_PATH. contract.Name was set above to the full text, which still ends in
				// .mp3, so sendImage picks the audio type.
				if(imageName.endsWith(".mp3"))
				{
					imageName=imageName.split("#")[1];
					contract.Image=Utils.getBytes(Audio_PATH+imageName);
				}
				else
					imageToByte(contract,imagePath);
				
				sendImage(contract,msgID);
			}		
			
			private void audioToByte(DiscussImageContract contract)
			{
				
			}
			
			/**
			 * Decodes the file. When Utils.getExifOrientation reports a non-zero angle, the pixels
			 * are rotated by that angle before encoding; for example, 90 turns a 4000x3000 bitmap
			 * into 3000x4000.
			 */
			private void imageToByte(DiscussImageContract contract,String imagePath)
			{
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				
				int angle = Utils.getExifOrientation(imagePath);
				if(angle != 0)
				{
					Matrix matrix = new Matrix();
					matrix.postRotate(angle);
					contract.Image=Utils.Bitmap2Bytes(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
				}
				else
				  contract.Image=Utils.Bitmap2Bytes(bitmap);
				
				if(bitmap != null && bitmap.isRecycled())
					 bitmap.recycle();				
			}

			public long getMsgID() {
				return msgID;
			}

			public void setMsgID(long msgID) {
				this.msgID = msgID;
			}		
		}	 
		
	/**
	 * Query types for uploads. sendImage uses the audio type when the contract name ends in .mp3.
	 */
	public int getImageType()
	{
		return 111;
	}

	public int getAudioType()
	{
		return 114;
	}
	
	/**
	 * Sends the contract with the extra asyncQuery argument 60000. Result handling is shared with
	 * text through SendMessageCallBack.
	 */
	public void sendImage(DiscussImageContract contract,long msgID)
	{	
		SendMessageCallBack callBack = new SendMessageCallBack(msgID);	
		
		int type=getImageType();
		if(contract.Name.endsWith(".mp3"))
			type=getAudioType();
		
		getApplication().getClient().asyncQuery(type, contract, callBack, 60000);
	}
		
	/**
	 * Activity-level touch hook. It hides the keyboard for edSendText and returns false, so the
	 * event continues to the views.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(   
				Activity.INPUT_METHOD_SERVICE);   
				    imm.hideSoftInputFromWindow(edSendText.getWindowToken(), 0);
		return false;
	}

	/**
	 * Reapplies the stored speaker or earpiece mode when the screen returns.
	 */
	@Override
	public void onResume() {
		changeOutputMode();
	}

	/**
	 * Puts the audio system back in MODE_NORMAL while the screen is in the background.
	 */
	@Override
	public void onPause() {
		if(audioManager != null)
			audioManager.setMode(AudioManager.MODE_NORMAL);
	}
	
	/**
	 * Asks the camera to write into a new empty file, IMAGE_PATH plus a UUID .jpg name, passed
	 * through EXTRA_OUTPUT. mPhotoPath keeps that path for request 105. Exceptions are printed and
	 * swallowed.
	 */
	private void getImageFromCapture()
	{		
		try{	
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				File file=new File(IMAGE_PATH);
				if(!file.exists())
					file.mkdir();	
				
				photoName = getPhotoFileName();
				
				mPhotoPath=IMAGE_PATH+photoName; 
				
				mPhotoFile=new File(mPhotoPath);
				if(!mPhotoFile.exists()) 
					mPhotoFile.createNewFile();
				
				Uri uri = Uri.fromFile(mPhotoFile);
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			    
				activity.startActivityForResult(intent, 105);				
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}	
	}
	
	/**
	 * Opens the system picker for any image type; the result comes back as request 106.
	 */
	private void getImageFromContent()
	{
		Intent i = new Intent();

		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		activity.startActivityForResult(i,106); 
	}
	 
	 private String getPhotoFileName() {
		return UUID.randomUUID().toString()+".jpg";
	 }
	
	/**
	 * Routes activity results. 103/103 renames the title and 108 refreshes a user's custom info;
	 * every other code goes to the else branch, where 103/104 closes the chat, 105 handles a
	 * camera photo, and 106 with RESULT_OK handles a picked image. Both image paths need a
	 * connection, save a compressed copy under a new name, and send it. Every path returns false.
	 */
	PreferenceManager.OnActivityResultListener onActivityResultListener = new PreferenceManager.OnActivityResultListener(){

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {	

			if(requestCode == 103 && resultCode == 103){
				Bundle extras = data.getExtras();
				String chatName = extras.getString("chatName");
				
				if(!Utils.isNullOrEmpty(chatName))
				{
					tvTitle.setText(chatName);
				}	
			}
			
			if(requestCode == 108)
			{
				if(resultCode == Activity.RESULT_OK && data != null)
				{
					String changedUser = data.getStringExtra("userId");
					if(changedUser != null && changedUser.length() != 0)
					{
						ChatData chatData = new ChatData(getContext());
						PersonInfo personInfo = chatData.getPersonInfo(changedUser);
						if(personInfo != null)
						{
							for(ChatEntity entity : getDataArrays())
							{
								if(entity.getUserID().equalsIgnoreCase(changedUser))
								{
									entity.setCustomInfo(personInfo.CustomInfo);
								}
							}
							
							if(getUserInfo(personInfo.UserId) != null)
								getUserInfo(personInfo.UserId).CustomInfo = personInfo.CustomInfo;
							getAdapter().notifyDataSetChanged();
						}
					}					
				}
			}
			else
			{			
				if(requestCode == 103 && resultCode == 104){
					activity.finish();
				}	
				
				if(requestCode == 105)
				{		
					if(!getApplication().getClient().getConnected())
					{
						activity.toast(R.string.chat_offline, true, Toast.LENGTH_SHORT);
						return false;
					}
					else
					{  
						try
						{
							// imagepath keeps the camera's file. photoName and mPhotoPath are
							// replaced, so the compressed copy and its thumbnail get a new name;
							// saveThumbnail reads that name from photoName.
							String imagepath=mPhotoPath;
							
							File file=new File(IMAGE_PATH);
							if(!file.exists())
								file.mkdir();
							
							photoName = getPhotoFileName();
							
							mPhotoPath = IMAGE_PATH+photoName;
							mPhotoFile = new File(mPhotoPath);
							
							Bitmap bitmap = saveImage(imagepath,mPhotoFile);
							
							sendImage(photoName, bitmap,mPhotoPath);												
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						
					}
				}
				// -1 is the value of Activity.RESULT_OK.
				if(requestCode == 106 && -1 == resultCode)
				{
					if(!getApplication().getClient().getConnected())
					{
						activity.toast(R.string.chat_offline, true, Toast.LENGTH_SHORT);
						return false;
					}
					else
					{
						Uri uri = data.getData();
						// Converts the content URI to a file path. An empty path returns without
						// sending.
						String imagepath = getRealPathFromURI(activity, uri);  	 
						if(!Utils.isNullOrEmpty(imagepath)){
							try
							{
								File file=new File(IMAGE_PATH);
								if(!file.exists())
									file.mkdir();
								
								photoName = getPhotoFileName();
								
								mPhotoPath = IMAGE_PATH+photoName; 
								mPhotoFile = new File(mPhotoPath);
								
								Bitmap bitmap = saveImage(imagepath,mPhotoFile);
								
								sendImage(photoName, bitmap,mPhotoPath);
								
															
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
						else
							return false;
					}			
				}
				
				// If the user is at the bottom, auto-scroll stays on so the new image row is
				// followed.
				if(lvItemlist.getLastVisiblePosition() == lvItemlist.getCount() - 1){
					lvItemlist.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);						
				}
			}
			return false;
		}
	 
	 // Returns the linear factor that scales an image of src pixels to des pixels: the square root
	 // of des/src. Example: 1920x1080 is 2073600 pixels; sqrt(931840 / 2073600) is about 0.670,
	 // giving about 1287x723.
	 private double getScaling(int src, int des){  
	        /** 
	         * 48 * 48 = 2304 
	         * 120 * 120 = 14400 
	         * 240 * 240 = 57600 
	         * 360 * 360 = 129600 
	         * 480 * 480 = 230400 
	         * 720 * 720 = 518400 
	         * 960 * 960 = 921600 
	         * 1136 * 1136 = 1290496 
	         * 1280 * 1280 = 1638400 
	         * 
	         */  
	        double scale = Math.sqrt((double)des/(double)src);                                                  
	        return scale;  
	    } 
	 
		// Rounds the initial size up to a power of two when it is 8 or less, and up to a multiple
		// of 8 above that. Examples: 3 becomes 4, 5 becomes 8, 13 becomes 16, 17 becomes 24.
		public int computeSampleSize(BitmapFactory.Options options,
		        int minSideLength, int maxNumOfPixels) {
		    int initialSize = computeInitialSampleSize(options, minSideLength,
		            maxNumOfPixels);
		 
		    int roundedSize;
		    if (initialSize <= 8) {
		        roundedSize = 1;
		        while (roundedSize < initialSize) {
		            roundedSize <<= 1;
		        }
		    } else {
		        roundedSize = (initialSize + 7) / 8 * 8;
		    }
		    return roundedSize;
		}
		 
		// lowerBound is the smallest factor that keeps the pixel count within maxNumOfPixels.
		// upperBound is the largest factor that keeps both sides at least minSideLength. A value
		// of -1 disables either limit. Example: 4000x3000 with maxNumOfPixels 1000000 and
		// minSideLength -1 gives ceil(sqrt(12)) = 4.
		private int computeInitialSampleSize(BitmapFactory.Options options,
		        int minSideLength, int maxNumOfPixels) {
		    double w = options.outWidth;
		    double h = options.outHeight;
		 
		    int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
		            .sqrt(w * h / maxNumOfPixels));
		    int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
		            .floor(w / minSideLength), Math.floor(h / minSideLength));
		 
		    if (upperBound < lowerBound) {
		        // return the larger one when there is no overlapping zone.
		        return lowerBound;
		    }
		    if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
		        return 1;
		    } else if (minSideLength == -1) {
		        return lowerBound;
		    } else {
		        return upperBound;
		    }
		}
		
		public String getRealPathFromURI(Activity act,Uri contentUri) {
			String s;
			if(contentUri.toString().startsWith("file://"))
			{
				s = contentUri.toString().replace("file://", "");
			}
			else
			{
               String[] proj = {MediaStore.Images.Media.DATA};
               Cursor cursor = act.managedQuery(contentUri, proj, null, null, null);
               int column_index = cursor
                               .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
               cursor.moveToFirst();
               s = cursor.getString(column_index);// 图片的文件路径
			}
			return s;
        }
		
		// Writes a compressed copy of the image at path into file and returns the scaled bitmap,
		// or null on an I/O failure. It reads the dimensions, saves a thumbnail under photoName,
		// scales down to about 931840 pixels (never up), writes JPEG at quality 30, and copies the
		// EXIF orientation onto the result.
		public Bitmap saveImage(String path,File file){
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode only fills outWidth and outHeight, which the scaling below uses.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			opts.inJustDecodeBounds = false;
			opts.inPurgeable = true;
			opts.inInputShareable = true;
	        opts.inDither = false;
	        opts.inPurgeable = true;
	        opts.inTempStorage = new byte[16 * 1024];
	        
	        FileInputStream is = null;
	        Bitmap bmp = null;
	        BufferedOutputStream os = null;
	        Bitmap newBMP = null;
	        try {
	        	is = new FileInputStream(path);
	        	// The full decode reuses opts, so outWidth and outHeight keep the values read
	        	// above.
	        	bmp = BitmapFactory.decodeFileDescriptor(is.getFD(), null, opts);
	        	int angle = Utils.getExifOrientation(path);
	        	
	        	saveThumbnail(bmp,angle);
	        	
 
	        	double scale = getScaling(opts.outWidth * opts.outHeight, 931840);
				// Scale is capped at 1, so smaller images keep their size. Example: 800x600 is
				// 480000 pixels, sqrt(931840/480000) is about 1.39, which is clamped to 1.
				if(scale > 1){  
					scale=1;  
				} 
	        	 
	        	newBMP = Bitmap.createScaledBitmap(bmp,(int)(opts.outWidth*scale), (int)(opts.outHeight*scale), true);  

	        	// Opened in append mode. The target has a fresh UUID name, so it starts empty.
	        	os = new BufferedOutputStream(new FileOutputStream(file, true));	        		        	
	      
	            newBMP.compress(Bitmap.CompressFormat.JPEG, 30, os);
	        	
	            bmp.recycle();
	        	newBMP.recycle();
	        	os.flush();
		        os.close();

		        // The saved pixels are not rotated, so the original EXIF angle is written onto the
		        // copy.
		        Utils.setExifOrientation(file.getPath(), angle);
		        
		        return newBMP;
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        } 
	        finally 
	        {
	            try {
	                if (is != null)
	                    is.close();
	                if (os != null)
		        	    os.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	            if (bmp != null && !bmp.isRecycled()) {
	            	bmp.recycle();
	            }	        
	            if (newBMP != null && !newBMP.isRecycled()) {
	            	newBMP.recycle();
	            }
	            System.gc();
	        }

			return null;	     
		}
		
		// Writes a JPEG (quality 60) 100 pixels wide into Thumbnail_PATH under photoName, keeping
		// the aspect ratio; images 100 wide or narrower are saved as they are. Example: 800x600
		// gives height 600 * (100 / 800) = 75, a 100x75 thumbnail. photoName must already hold the
		// new image's name. Failures are printed and ignored.
		private void saveThumbnail(Bitmap resizedBitmap,int degree)
		{
			Bitmap thumbnailBitmap;
			if(resizedBitmap.getWidth()>100){
				
				int height=(int) (resizedBitmap.getHeight()*(100f/ Float.parseFloat(String.valueOf(resizedBitmap.getWidth()))));
				
				thumbnailBitmap=ThumbnailUtils.extractThumbnail(resizedBitmap, 100, height);
				}
			else
				thumbnailBitmap=resizedBitmap;
			
			try {
				File file = new File(Thumbnail_PATH);
				if (!file.exists())
					file.mkdir();
				
				String thumnailName=Thumbnail_PATH+photoName;
				File ThumnailFile = new File(thumnailName);
				BufferedOutputStream bos =new BufferedOutputStream(
						new FileOutputStream(ThumnailFile));
				
				thumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);			
				bos.flush();
				bos.close();
				
				Utils.setExifOrientation(thumnailName, degree);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(thumbnailBitmap != null && thumbnailBitmap.isRecycled())
				  thumbnailBitmap.recycle();
		}
	};	
	
	/**
	 * When a clip ends, clears the playing state, stops the finished row's indicator, and
	 * auto-plays the next row if it is a voice message, skipping at most one date header in
	 * between. Any exception stops the chain silently.
	 */
	public class AudioPlayCompletionListener implements MediaPlayer.OnCompletionListener {
		public ChatSoundEntity entity;
		
		public AudioPlayCompletionListener(ChatSoundEntity entity) {
			this.entity=entity;
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			
			runingSoundEntity=null;	
			currentEntityID="";
			
			try
			{
			ChatEntity currentEntity=getDataArrays().get(entity.getView().Position);
			if(currentEntity instanceof ChatSoundEntity)
				((ChatSoundEntity)currentEntity).stopLoading();
			
			int position = entity.getView().Position;
			
			position++;
			
			// Example: with rows [sound, header, sound], finishing row 0 skips the header at row 1
			// and plays row 2.
			if(position<getDataArrays().size())
			{
				ChatEntity nextEntiy = getDataArrays().get(position);		
				if(nextEntiy instanceof ChatDateEntity)
				{
					position++;
					
					if(position>=getDataArrays().size())
					  return;
					
					nextEntiy = getDataArrays().get(position);
					
				}
				
				if(nextEntiy instanceof ChatSoundEntity)
					((ChatSoundEntity)nextEntiy).autoPlayMusic();	
			}
			}catch(Exception e)
			{}
		}		
	}
	
	/**
	 * Builds the list entity for a stored message, choosing its type by MsgStyle: 0 text, 1 image,
	 * 2 sound, 3 share. The entity is incoming unless FromUserID equals currentUserID, ignoring
	 * case. Each call sets lastDate and lastMessage, which finishActivity returns.
	 */
	private ChatEntity getEntity(ChatMsgContact contact)
	{
		ChatEntity entity = null;
		boolean isCome = true;
		if(contact.FromUserID.equalsIgnoreCase(currentUserID))
			isCome = false;
		
		PersonInfo userInfo = getUserInfo(contact.FromUserID);
		PersonCustomInfo customInfo = new PersonCustomInfo();
		if(userInfo != null && userInfo.CustomInfo != null)
			customInfo = userInfo.CustomInfo;
		
		switch(contact.MsgStyle){
		case 0:
			// Text containing a tag or the entities &lt; &gt; &nbsp; is stripped by delHTMLTag.
			// The cleaned text is written back to ChatData, so later loads skip this step.
			if(contact.Text.contains("<")||contact.Text.contains("&lt;")||contact.Text.contains("&gt;")||contact.Text.contains("&nbsp;"))
			{
				contact.Text=MessageProcessHelper.delHTMLTag(contact.Text);
				ChatData chatData = new ChatData(getContext());
				chatData.updateMsgText(contact.Id, contact.Text);
			}   			
			entity = new ChatMsgEntity(contact.Id,getName(contact.FromUserID),contact.FromUserID,contact.TimeSended,isCome,customInfo,contact.Text);
			lastDate = contact.TimeSended;
			lastMessage = contact.Text;
			break;
		case 1:
			entity = new ChatImageEntity(contact.Id,getName(contact.FromUserID),contact.FromUserID,contact.TimeSended,isCome,customInfo,contact.Text);
			lastDate = contact.TimeSended;
			lastMessage = activity.getResources().getString(R.string.chat_picture);
			break;
		case 2:
			entity = new ChatSoundEntity(contact.Id,getName(contact.FromUserID),contact.FromUserID,contact.TimeSended,isCome,customInfo,contact.Text,contact.MessageState);
			lastDate = contact.TimeSended;
			lastMessage = activity.getResources().getString(R.string.audio);
			((ChatSoundEntity)entity).setPlayMusicListener(new ChatSoundEntity.PlayMusicListener() {					
					@Override
					public void exec(ChatSoundEntity entity) {					
						// Play requests are posted to the handler, so playMusic runs on the
						// handler's thread.
						Message msg = mUIHandler.obtainMessage(WHAT_DID_PLAYAUDIO);				 
						msg.obj = entity;
						msg.sendToTarget();				
				}
			 });
			
			((ChatSoundEntity)entity).setPalyModelChangeListener(new ChatSoundEntity.PlayModelChangeListener() {					
				@Override
				public void exec(ChatSoundEntity entity) {					
					showItemMenu(null, entity);	
			}
			 });
			
			break;
		case 3:
			entity = new ChatShareMsgEntity(contact.Id,getName(contact.FromUserID),contact.FromUserID,contact.TimeSended,isCome,customInfo,contact.Text);
			lastDate = contact.TimeSended;
			lastMessage = contact.Text;
			break;
		}
		
		// The row's send state comes from the stored contact, which decides whether showItemMenu
		// offers resend.
		entity.setMessageSendedState(contact.SendedState);
		
		return entity;
	}
	
	/**
	 * Plays or stops a voice message. It first calls ChatData.updateMessageState for the message
	 * and pauses any current playback; if the same entity was playing, it only stops that row's
	 * indicator. Otherwise it reuses one MediaPlayer, loads the file under Audio_PATH, moves the
	 * loading indicator from the previous entity to this one, and starts. A missing file plays
	 * nothing.
	 */
	private void playMusic(final ChatSoundEntity entity)
	{
		try
		{
			ChatData chatData = new ChatData(getContext());
			chatData.updateMessageState(String.valueOf(entity.getID()));
			
			 String fileName = Audio_PATH+entity.getAudioPath();
			 if(mediaPlayer != null)
			 {
				 mediaPlayer.pause();
				 
				 // currentEntityID holds the id of the entity whose clip is loaded. A match means
				 // a second tap on the same row, which acts as stop.
				 if(currentEntityID.equals(String.valueOf(entity.getID())))
				 {
					 entity.stopLoading();
					 currentEntityID="";
					 return;
				 }
			 }					
			
			 File file = new File(fileName);
			 if (file.exists())
			 {
				 try {
					 if(mediaPlayer == null)
					 {
						 mediaPlayer = new MediaPlayer();
						 mediaPlayer.setVolume(1, 1);
					 }
					 
					 // A new completion listener for each clip, so onCompletion knows which row
					 // finished.
					 mediaPlayer.setOnCompletionListener(new AudioPlayCompletionListener(entity));	
					 mediaPlayer.reset();
					 
					 FileInputStream fis = new FileInputStream(file);
					 mediaPlayer.setDataSource(fis.getFD());   
					 
					 currentEntityID=String.valueOf(entity.getID());
					 
					 mediaPlayer.prepare();
					 mediaPlayer.setLooping(false);
					 
					if(runingSoundEntity != null)
					{
						runingSoundEntity.stopLoading();
						runingSoundEntity = null;
					}					
					 	
					runingSoundEntity = entity;
					
					entity.startLoading();
					 
					mediaPlayer.start();
				 } 
				 catch (IllegalArgumentException e) 
				 {
					 e.printStackTrace();
				 } catch (SecurityException e) {
					 e.printStackTrace();
				 } catch (IllegalStateException e) {
					 e.printStackTrace();
				 } catch (IOException e) {
					 e.printStackTrace();
				 } 
			 }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves a display name through idHashMap, then ChatData. An unknown id is shown as the id
	 * itself while UserInfoRunable fetches the profile in the background. The placeholder is
	 * cached, so the fetch starts once per id until UserInfoCallBack replaces the entry.
	 */
	private String getName(String id)
	{
		String name;
		if(idHashMap.containsKey(id))
			name = idHashMap.get(id).UserName;
		else
		{
			ChatData chatData = new ChatData(getContext(),getChatID());
			PersonInfo personInfo = chatData.getPersonInfo(id);
			
			if(personInfo == null)
			{
				personInfo = new PersonInfo();
				personInfo.UserId = id;
				personInfo.UserName = id;
				personInfo.CustomInfo = new PersonCustomInfo();
				
				UserInfoRunable runable = new UserInfoRunable(id);
				Utils.getTherad(runable);
			}
			
			idHashMap.put(id, personInfo);			
			name =  personInfo.UserName;
		}
		
		return name;
	}
	
	/**
	 * Same lookup and placeholder rule as getName, but returns the whole PersonInfo.
	 */
	private PersonInfo getUserInfo(String id)
	{
		PersonInfo personInfo;
		if(idHashMap.containsKey(id))
			personInfo=idHashMap.get(id);
		else
		{
			ChatData chatData = new ChatData(getContext(),getChatID());
			personInfo = chatData.getPersonInfo(id);
			
			if(personInfo == null)
			{
				personInfo = new PersonInfo();
				personInfo.UserId = id;
				personInfo.UserName = id;
				personInfo.CustomInfo = new PersonCustomInfo();
				
				UserInfoRunable runable = new UserInfoRunable(id);
				Utils.getTherad(runable);
			}
			
			idHashMap.put(id, personInfo);						
		}
		
		return personInfo;
	}
	
	public void updateUserList(String usrid){
		
	}

	public class UserInfo{
		public String Name;
		public String HeaderPath;
	}
	
	/**
	 * Requests one profile from the user manager; the reply goes to UserInfoCallBack.
	 */
	class UserInfoRunable implements Runnable
	{
		private String userId;
		public UserInfoRunable(String userId)
		{
			this.userId = userId;
		}
		
		@Override
		public void run() {		
			getApplication().getClient().getUserManager().getUserInfo(userId, new UserInfoCallBack());
		}		
	}

	/**
	 * Stores the fetched profile in ChatData and replaces the cached placeholder. It then renames
	 * every list entry from that user and notifies the adapter.
	 */
	public class UserInfoCallBack extends UTUCallback{

		@Override
		public void onComplete(byte[] info) {
			
			PersonInfo result = ContractBase.getInstance(PersonInfo.class, info);
			if(result != null)
			{
				ChatData data = new ChatData(getContext());
				data.insertUserInfo(result);
				if(idHashMap.containsKey(result.UserId))
					idHashMap.remove(result.UserId);
				idHashMap.put(result.UserId, result);
				for(ChatEntity entity : getDataArrays())
				{
					if(entity.getUserID().equals(result.UserId))
					{
						entity.setName(result.UserName);
					}
				}
			
				getAdapter().notifyDataSetChanged();
			}
		}
		
	}
	
	public ChatInfoContract getChatInfo() {
		return chatInfo;
	}

	public void setChatInfo(ChatInfoContract chatInfo) {
		this.chatInfo = chatInfo;
	}
	
	private ChatFormActivity activity;	 
	 
	public RelativeLayout rlFunctionPanel;
	//连接状态
	public TextView tvOnlineinfo;
	//输入框，发送，工具按钮界面
	public PullDownView puDownView;
	public ImageButton ibEmtion;
	public ImageButton ibInsert;	
	public EditText edSendText;
	public Button btnSend;
	public Button btnSendAudio;
	public ImageButton ibAudio;
	
	//标题及按钮
	public ImageButton ibBack;	
	public ImageButton ibGroupinfo;
	public ImageButton ibPersoninfo;
	
	//界面变量
	public TextView tvTitle;
	public RelativeLayout rlInsertTool;
	public ImageView ibRecord;
	public GridView gvEmotionView;	
	public ListView lvItemlist;
	public ImageButton ibPhone;
	public ImageButton ibPicture;	
	private EmotionListAdapter emotionListAdapter;
	
	//公共变量 
	private int screenWidth;
	private boolean isRefreshing = false;//是否正在异步刷新
	private boolean isMenuShow = false;//右键菜单是否显示
	
	/**
	 * Grid order for the emotion picker: position n in gvEmotionView maps to emotions[n], whose
	 * drawable id is a key in createEmotionMap.
	 */
	private static final int[] emotions = new int[] {R.drawable.face1, R.drawable.face2, R.drawable.face3, 
		R.drawable.face4, R.drawable.face5, R.drawable.face7, 
		R.drawable.face9, R.drawable.face10, R.drawable.face11,
		R.drawable.face13, R.drawable.face16, R.drawable.face17,R.drawable.face18};
	public String Audio_PATH;	
	private String IMAGE_PATH; //图片的存放路径
	private String Thumbnail_PATH;//略缩图的存放路径
	/**
	 * Created on first playback and reused. finishActivity stops, releases and nulls it.
	 */
	private MediaPlayer mediaPlayer;
	
	private File mPhotoFile;
	private String photoName;	
	
	private String currentUserID;
	/**
	 * Describe the newest entity built by getEntity (lastDate is also set by
	 * updateMsgSendedState). finishActivity returns them to the caller.
	 */
	private Date lastDate;
	private String lastMessage = "";	
	 //用户ID对应的用户信息
	private HashMap<String, PersonInfo> idHashMap = new HashMap<String, PersonInfo>();	
	// 表情定义	
	private Hashtable<String, String> faceMap = new Hashtable<String, String>();//静态表情
	private Hashtable<Integer, String> emotionMap = new Hashtable<Integer, String>();//静态表情
	 
	private ChatInfoContract chatInfo;
	private AudioManager audioManager;
	
	/**
	 * Applies the stored isLoudSpeaker flag. Speaker mode uses MODE_NORMAL; earpiece mode points
	 * the volume keys at STREAM_VOICE_CALL and switches to MODE_IN_CALL. Does nothing once
	 * audioManager is null.
	 */
	private void changeOutputMode()
	{
		if(audioManager != null)
		{
			UserConfig userConfig=getApplication().getUserConfig();
			
			boolean b=userConfig.isLoudSpeaker;
			if(b)//扬声器
				audioManager.setMode(AudioManager.MODE_NORMAL);	
			else//听筒
			{
				activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);	
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
		}
	}
	
	/**
	 * faceStr takes the GIF name from faceMap. imageStr takes the file name, width and height, in
	 * that argument order.
	 */
	private static final String faceStr="<IMG alt=表情 src=\"D:/Face/%1$s\" height=24 width=24>";
	private static final String imageStr="<IMG alt=双击查看原图 src=\"D:/Image/%1$s\" width=%2$s height=%3$s>";
	/**
	 * Message codes for mUIHandler; each selects one branch of handleMessage.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;	
	public static final int WHAT_DID_UPDATESENDSTATE = 3;
	public static final int WHAT_DID_REFRESHFROMSERVER = 4;
	public static final int WHAT_DID_REFRESHFROMLOCAL = 5;
	public static final int WHAT_DID_SHOWINSERTTOOL = 6;
	public static final int WHAT_DID_SHOWEMOTIONFORM = 7;	
	public static final int WHAT_DID_PLAYAUDIO = 8;		

	public static final int WHAT_DID_UPDATE_MOBILETITLE = 9;
	public PopupWindow popMenu;
	
	private AudioRecord mRecorder;  
	private short[] mBuffer;
	private MediaRecorder recorder;
	/**
	 * Shared by initRecorder and the MP3 conversion, so the raw samples are converted at the rate
	 * they were recorded.
	 */
	private int sampleRateInHz = 8000;
	/**
	 * volatile because the writer thread polls it while the UI thread clears it.
	 */
	volatile boolean isRecording = false; 
	/**
	 * Joined and cleared when recording stops, before the raw file is converted.
	 */
	private Thread mWriteThread;
	String AudioName="";	
	/**
	 * Set on ACTION_DOWN; the release branch measures the clip's duration from it.
	 */
	private Date recoredStartTime = new Date();
	/**
	 * The entity whose loading indicator is on. playMusic switches it, and onCompletion clears it.
	 */
	private ChatSoundEntity runingSoundEntity;
	private String currentEntityID = "";

	/**
	 * Releases and clears the recorder when the activity is destroyed.
	 */
	ChatFormActivity.OnDestroyListener onDestroyListener = new ChatFormActivity.OnDestroyListener(){

		@Override
		public void exec() {
			if(mRecorder != null){
				mRecorder.release();  
				mRecorder = null;
			}
		}
		
	};
	
	/**
	 * Starts at 1. refreshFromLocal increments it, and getInitRecords passes it to ChatData.
	 */
	private int page=1;
	
}
