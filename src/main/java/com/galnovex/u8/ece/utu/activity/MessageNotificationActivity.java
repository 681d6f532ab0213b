/*
 * Edits the message notification settings: show-message, vibrate, sound on/off, and a choice
 * between the bundled sound and the system notification sound. The switches start from the
 * application's UserConfig, loaded from UserConfigData when the application has none cached. Each
 * change updates the shared UserConfig, writes only the changed key through save, and stores the
 * config back on the application. Tapping a sound row selects it and posts PLAY, so the chosen
 * sound is played through a lazily created UUMediaPlayer.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Instrumentation;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.UserConfig;
import com.galnovex.u8.ece.utu.base.db.UserConfigData;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.NewMsgNotificationSoundType;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.media.UUMediaPlayer;

import java.util.HashMap;

/**
 * 消息提醒页面
 */
public class MessageNotificationActivity extends BaseActivity implements Handler.Callback{
	private UTUApplication myApp;
	private UserConfig userConfig;
	private CheckBox cbSwitchNotifyShowMsg;
	private CheckBox cbSwitchVibrate;
	private CheckBox cbSwitchVoice;
	private LinearLayout voiceTypeContainer;
	private RadioButton voiceUU;
	private RadioButton voiceSys;
	private Handler handler;
	/**
	 * Created on the first preview and released in onPause.
	 */
	private UUMediaPlayer player;
	/**
	 * Handler message code for a sound preview; it is the only code handleMessage acts on.
	 */
	private int PLAY=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_notification);
		myApp=(UTUApplication) getApplication();
		handler=new Handler(this);
		initView();
		initData();
	}
	
	private void initView() {
		cbSwitchNotifyShowMsg=(CheckBox)findViewById(R.id.s_msg_notification_notify_showmsg);
		cbSwitchVibrate=(CheckBox)findViewById(R.id.s_msg_notification_vibrate);
		cbSwitchVoice=(CheckBox)findViewById(R.id.s_msg_notification_voice);
		voiceTypeContainer=(LinearLayout)findViewById(R.id.ll_msg_notification_voice_container);
		voiceUU=(RadioButton)findViewById(R.id.s_msg_notification_voice_type_uu_water);
		voiceSys=(RadioButton)findViewById(R.id.s_msg_notification_voice_type_sys);
	}
	
	/**
	 * Checked states are set before the listeners are attached, so filling in the saved values
	 * does not trigger a save.
	 */
	private void initData() {
		userConfig=myApp.getUserConfig();
		if (userConfig==null) {
			UserConfigData userConfigData=new UserConfigData(myApp);
			userConfig=userConfigData.getUserConfig();
			myApp.setUserConfig(userConfig);
		}
		cbSwitchNotifyShowMsg.setChecked(userConfig.isShowMessage);
		cbSwitchVibrate.setChecked(userConfig.isVibrate);
		cbSwitchVoice.setChecked(userConfig.isSound);
		
		showVoiceTypeContainer(userConfig.isSound);
		
		cbSwitchNotifyShowMsg.setOnCheckedChangeListener(getCheckedChangeListener());
		cbSwitchVibrate.setOnCheckedChangeListener(getCheckedChangeListener());
		cbSwitchVoice.setOnCheckedChangeListener(getCheckedChangeListener());
		voiceUU.setOnCheckedChangeListener(getCheckedChangeListener());
		voiceSys.setOnCheckedChangeListener(getCheckedChangeListener());
		
	}
	
	/**
	 * Each call returns a new listener, but all of them share this switch on the view id.
	 */
	private CompoundButton.OnCheckedChangeListener getCheckedChangeListener(){
		return new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Holds only the key changed by this event; an unchecked radio adds nothing, so
				// save receives an empty map and returns without writing.
				HashMap<String, Object> map=new HashMap<String, Object>();
				switch (buttonView.getId()) {
				case R.id.s_msg_notification_notify_showmsg:
					userConfig.isShowMessage=isChecked;
					map.put("isShowMessage", userConfig.isShowMessage);
					break;
				case R.id.s_msg_notification_vibrate:
					userConfig.isVibrate=isChecked;
					map.put("isVibrate", userConfig.isVibrate);
					break;
				case R.id.s_msg_notification_voice:	
					userConfig.isSound=isChecked;
					// Turning sound on also re-checks the radio matching soundType, which fires
					// that radio's listener and saves the same soundType again.
					showVoiceTypeContainer(isChecked);
					map.put("isSound", userConfig.isSound);
					break;
				case R.id.s_msg_notification_voice_type_uu_water:
					if (isChecked) {
						// The two radios are kept mutually exclusive by hand: checking one
						// unchecks the other, whose listener then sees false and saves nothing.
						voiceSys.setChecked(false);
						userConfig.soundType=NewMsgNotificationSoundType.UU;
						map.put("soundType", userConfig.soundType);
					}
					break;
				case R.id.s_msg_notification_voice_type_sys:
					if (isChecked) {
						voiceUU.setChecked(false);
						userConfig.soundType=NewMsgNotificationSoundType.System;
						map.put("soundType", userConfig.soundType);
					}
					break;
				default:
					break;
				}
				save(map);
			}
		};
	}
	
	private void showVoiceTypeContainer(boolean isShowBg){
		if (isShowBg) {			
			voiceTypeContainer.setVisibility(View.VISIBLE);
			// Exactly one radio is checked when soundType is UU or System; any other value leaves
			// both unchecked.
			voiceUU.setChecked(userConfig.soundType==NewMsgNotificationSoundType.UU);
			voiceSys.setChecked(userConfig.soundType==NewMsgNotificationSoundType.System);
		}else {
			voiceTypeContainer.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onPause() {
		if (player!=null) {
			player.release();
		}
		super.onPause();
	}
	
	private void save(HashMap<String, Object> map){
		if (map==null||map.size()==0) {
			return;
		}
		// A new UserConfigData is created per save; only the keys in the map are passed to it.
		UserConfigData userConfigData=new UserConfigData(myApp);
		userConfigData.save(map);
		
		// Keeps the application's cached config pointing at the object just edited, so other
		// screens read the new values.
		myApp.setUserConfig(userConfig);
	}
	public void itemClick(View v){
		switch (v.getId()) {
		case R.id.tv_msg_notification_title:
			back();
			break;
		case R.id.ll_msg_notification_voice_type_uu_water:
			// setChecked runs the radio listener at once and sets soundType, and PLAY is handled
			// afterwards, so the preview plays the newly chosen sound.
			voiceUU.setChecked(true);
			handler.sendEmptyMessage(PLAY);
			break;
		case R.id.ll_msg_notification_voice_type_sys:
			voiceSys.setChecked(true);
			handler.sendEmptyMessage(PLAY);
			break;

		default:
			break;
		}
	}
	
	private void playMusic(){
		try {
			if (player==null) {
				player=new UUMediaPlayer(myApp.getApplicationContext());
			}
			// UU plays the bundled raw sound; any other type plays the device's default
			// notification ringtone.
			if (userConfig.soundType==NewMsgNotificationSoundType.UU) {
				player.playMusic(R.raw.msg, false);
			}else {
				player.playMusic(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), false);
			}

		} catch (Exception e) {
			// Any failure while creating the player or playing is logged, so a failed preview does
			// not leave the screen.
			Log.e("playMusic", e.getMessage());
		}
	}
	
	private void back() {
		// Instrumentation.sendKeyDownUpSync waits for the key event to be handled, so it runs on a
		// worker thread; the injected BACK key goes through the normal back handling of this
		// screen.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
				} catch (Exception e) {
					Log.e("UTUChooseUser", e.getMessage());
				}
			}
		}).start();
	}

	@Override
	public boolean handleMessage(Message msg) {

		if (msg.what==PLAY ) {
			playMusic();
		}
		return false;
	}

}
