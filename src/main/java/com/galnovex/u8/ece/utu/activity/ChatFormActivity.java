/*
 * Hosts one chat screen whose view and behaviour come from a ChatViewBaseHandler. The handler is
 * rebuilt from the serialized ChatViewBaseHandlerInfo in each launch or new intent. Lifecycle
 * calls are forwarded to the handler, and the application is told which chat is in the foreground.
 * Key, touch, result and destroy events are passed to optional listeners that the handler or other
 * code registers. Incoming messages go to the handler's insertData. An "exit" extra closes the
 * activity instead of showing a chat.
 */
package com.galnovex.u8.ece.utu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager.OnActivityResultListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View.OnTouchListener;

import com.galnovex.u8.ece.utu.ChatViewHandler.ChatViewBaseHandler;
import com.galnovex.u8.ece.utu.ChatViewHandler.ChatViewBaseHandlerInfo;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.tran.TranObject;

public class ChatFormActivity extends BaseActivity {

	private ChatViewBaseHandler _chatViewHandler; 
	private UTUApplication _application;
	private OnKeyDownListener _keyDownListener;
	private OnActivityResultListener _onActivityResultListener;
	private OnDestroyListener _onDestroyListener;
	private OnTouchListener _touchListener;
	private int positionX=0;
	private int positionY=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On the exit path no handler or application reference is set. That is why onDestroy
		// checks _application for null.
		if (getIntent().getBooleanExtra("exit", false)) {
			finish();
		} else {	
			// createViewHandler must run before getViewHandler, and setContext needs this
			// activity.
			ChatViewBaseHandlerInfo tc = (ChatViewBaseHandlerInfo)getIntent().getSerializableExtra(ChatActivityContans.ChatParamterExtraName);	
			tc.createViewHandler();

			_chatViewHandler = tc.getViewHandler();
			setContentView(_chatViewHandler.getChatView());
			_application = (UTUApplication)getApplicationContext();
			_chatViewHandler.setContext(this);
			initView();
		}
	}

	public ChatViewBaseHandler getChatViewHandler() {
		return _chatViewHandler;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		if (intent.getBooleanExtra("exit", false)) {
			finish();
		} else {
			// Same setup as onCreate for a reused instance. initData also runs here, so the new
			// chat's data loads at once.
			ChatViewBaseHandlerInfo tc = (ChatViewBaseHandlerInfo)intent.getSerializableExtra(ChatActivityContans.ChatParamterExtraName);	
			tc.createViewHandler();
			_chatViewHandler = tc.getViewHandler();
			setContentView(_chatViewHandler.getChatView());
			_application = (UTUApplication)getApplicationContext();
			_chatViewHandler.setContext(this);
			initView();
			initData();
		}
	}
	
	@Override
	protected void onResume() {
		try{
			// Reloads the handler's data on each resume, and any exception is discarded so the
			// rest of onResume still runs.
			initData();
		} catch(Exception e) {
		}
		_chatViewHandler.onResume();
		super.onResume();
		// The chat ID becomes both the top activity code and the current chat, while onPause
		// clears only the top code.
		if (_chatViewHandler != null) {
			_application.setTopActivityCode(_chatViewHandler.getChatID());
			_application.setCurrentChatID(_chatViewHandler.getChatID());
		}
	}

	@Override
	protected void onPause() {
		// The top code is cleared on every pause, but the current chat ID stays until onDestroy.
		_application.setTopActivityCode(null);
		_chatViewHandler.onPause();
		super.onPause();
		
	}
	
	public void initView() {
		_chatViewHandler.initView();
	}

	public void initData() {
		_chatViewHandler.initData();
	}
	

	/*
	 * keydown	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (_keyDownListener != null) {
			// Returning false from the listener consumes the key as unhandled and skips the
			// default handling. Returning true passes the event on to the base class.
			if (!_keyDownListener.onKeyDown(keyCode, event)) {
				return false;
			} 
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void getMessage(TranObject msg) {
		_chatViewHandler.insertData(msg);
	}

	@Override
	protected void onDestroy() {
		// The destroy listener runs before the current chat ID is cleared and before the base
		// class tears down.
		if (_onDestroyListener != null) {
			_onDestroyListener.exec();
		}
		// Clearing the current chat here means no chat counts as open once this screen is gone.
		if (_application != null) {
			_application.setCurrentChatID(null);
		}
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (_onActivityResultListener != null) {
			_onActivityResultListener.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void setOnActivityResultListener(OnActivityResultListener listener) {
		_onActivityResultListener = listener;
	}

	public void setKeyDownListener(ChatFormActivity.OnKeyDownListener listener) {
		_keyDownListener = listener;
	}
	
	public void setOnDestroyListener(OnDestroyListener listener) {
		_onDestroyListener = listener;
	}
	
	public interface OnKeyDownListener {
		boolean onKeyDown(int keyCode, KeyEvent event);
	}
	
	public interface OnDestroyListener {
		void exec();
	}
	
	/**
	 * 设置屏幕的OnTouchEvent事件
	 * @param e
	 */
	public void SetTouchEvent(OnTouchListener e)
	{
		_touchListener = e;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(_touchListener != null)
		{
			// The listener gets a null view, so it must use only the MotionEvent. Its return value
			// is ignored, and the base class still handles the event.
			_touchListener.onTouch(null, event);
		}
		return super.onTouchEvent(event);
	}

	public int getPositionX() {
		return positionX;
	}

	public void setPositionX(int positionX) {
		this.positionX = positionX;
	}

	public int getPositionY() {
		return positionY;
	}

	public void setPositionY(int positionY) {
		this.positionY = positionY;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the handler's pending photo path in the bundle, so it survives the activity being
		// recreated.
		outState.putString("mPhotoPath",_chatViewHandler.mPhotoPath);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		// Runs after onCreate has rebuilt the handler, so the restored path lands on the new
		// handler instance.
		_chatViewHandler.mPhotoPath=inState.getString("mPhotoPath");
	}
}
