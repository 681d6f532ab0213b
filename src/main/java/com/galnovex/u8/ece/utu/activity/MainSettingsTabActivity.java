/*
 * Shows the signed-in user's settings screen: profile photo, menu rows that open other settings
 * screens, and an exit dialog. initView loads the user's cached PersonInfo from ChatData, draws
 * the photo, and asks the server for photo data that is missing locally. Server replies reach
 * getMessage. It stores the new data and posts REFRESH_INFO or SET_PHOTO to a Handler bound to
 * this activity. handleMessage then updates the views and also runs the exit-dialog choices.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.CustomControl.BitmapUtil;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.PhotoData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.UserIDInfo;
import com.galnovex.u8.ece.utu.common.Utils;

public class MainSettingsTabActivity extends BaseActivity implements Handler.Callback {

	/**
	 * Request code for MyInfoActivity; the constants after it are Handler message codes read in
	 * handleMessage.
	 */
	private static final int REQUEST_CODE_MYINFO = 0;
	private static final int REFRESH_INFO = 1;
	private static final int SHOW_MENU = 2;
	private static final int EXIT_APP = 3;
	private static final int EXIT_USER = 4;
	private static final int SET_PHOTO = 5;

	private UTUApplication myApp;
	private PersonInfo personInfo = null;
	private String userId;
	private ImageView myPhoto;
	/**
	 * Last photo decoded; getMessage sets it and the SET_PHOTO message draws it.
	 */
	private Bitmap photo;
	private Handler handler;
	private ChatData chatData;
	private LinearLayout llModifyPassword;
	private AlertDialog menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("UTU", "创建了MainSettingsTabActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_settings);
		myApp = (UTUApplication) getApplication();
		// Created on the UI thread, so messages posted from getMessage run their view updates on
		// that thread.
		handler = new Handler(this);
		userId = myApp.getClient().getCurrentUserID();
		// The refresh request is sent only while connected; its reply arrives later in getMessage
		// as UPDATE_PERSONINFO.
		if (myApp.getClient().getConnected()) {
			myApp.getClient().getUserManager().updateUserInfo(userId);
		}
		myPhoto = (ImageView) findViewById(R.id.imgv_set_photo);
		llModifyPassword = (LinearLayout) findViewById(R.id.ll_set_change_password);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initView();
	}

	/**
	 * Runs from onCreate, from onResume (including each return from a child screen) and from the
	 * REFRESH_INFO message, so it must be safe to repeat.
	 */
	private void initView() {
		if (chatData == null) {
			chatData = new ChatData(getApplicationContext());
		}
		personInfo = chatData.getPersonInfo(userId);
		// No cached record yet, so a blank one carrying only the user id is used and the screen
		// still renders.
		if (personInfo == null) {
			personInfo = new PersonInfo();
			personInfo.UserId = userId;
		}

		// CustomInfo is filled in here so every later access to its fields below can skip a null
		// check.
		if (personInfo.CustomInfo == null) {
			personInfo.CustomInfo = new PersonCustomInfo();
		}
		// Copies the id so the photo lookup and any server request below identify this user.
		personInfo.CustomInfo.UserId = personInfo.UserId;
		photo = BitmapUtil.getPersonPhoto(getApplicationContext(),
				personInfo.CustomInfo);
		myPhoto.setImageBitmap(photo);

		// Photo type 1 with no stored file triggers a server request for the custom info; the
		// reply goes through getMessage, which saves the photo and redraws it.
		if (personInfo.CustomInfo.PhotoType == 1
				&& !PhotoData.getInstance(getApplicationContext()).isPhotoExist(
						personInfo.CustomInfo.PhotoName)) {
			PersonCustomInfo customInfo = new PersonCustomInfo();
			customInfo.PhotoType = 1;
			customInfo.PhotoName = personInfo.CustomInfo.PhotoName;
			customInfo.UserId = personInfo.UserId;
			myApp.getClient().getUserManager().getPersonCustomInfo(customInfo);
		}

		// The change-password row is shown only for ids whose system code is "UTU", compared
		// ignoring case; any other code hides it.
		if (UserIDInfo.parse(userId).getSystemCode().equalsIgnoreCase("UTU"))
			llModifyPassword.setVisibility(View.VISIBLE);
		else
			llModifyPassword.setVisibility(View.GONE);
	}

	public void itemClick(View view) {
		switch (view.getId()) {
		case R.id.rl_set_myprofile:
			startMyInfoActivity();
			break;
		case R.id.ll_set_msg_notify:
			startMessageNotification();
			break;
		case R.id.ll_set_band_accout:
			toast("多帐号设置", true, Toast.LENGTH_SHORT);
			break;
		case R.id.ll_set_assist:
			startAssistActivity();
			break;
		case R.id.ll_set_change_password:
			startChangePasswordActivity();
			break;
		case R.id.ll_set_about:
			startAbout();
			break;
		case R.id.btn_set_exit:
			// The exit choice is posted to the handler and not shown directly; showMenu then runs
			// from handleMessage.
			handler.sendEmptyMessage(SHOW_MENU);
			break;
		default:
			break;
		}
	}

	private void startChangePasswordActivity() {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	private void startMyInfoActivity() {
		Intent intent = new Intent(this, MyInfoActivity.class);
		intent.putExtra("userId", userId);
		startActivityForResult(intent, REQUEST_CODE_MYINFO);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
	
	// 消息提醒
	private void startMessageNotification() {
		Intent intent = new Intent(this, MessageNotificationActivity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	
	private void startAssistActivity() { 
		Intent intent = new Intent(this, AssistSettingsActivity.class);
		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	//关于
	private void startAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
	
	/**
	 * Resets the application's start flag and closes the client connection before opening the
	 * login screen, then finishes this screen.
	 */
	private void startLoginActivity(){
		myApp.setIsStart(false);
		myApp.closeClient();
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {

		// Result code 0 is Activity.RESULT_CANCELED, so a cancelled MyInfoActivity skips this
		// refresh; onResume still calls initView when the screen returns.
		if (0 != resultCode) {
			switch (requestCode) {
			case REQUEST_CODE_MYINFO:
				initView();
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case REFRESH_INFO:
			initView();
			break;
		case SHOW_MENU:
			showMenu();
			break;
		case EXIT_APP:
			// EXIT_APP and EXIT_USER are sent only from the dialog's buttons, so menu has already
			// been created when they arrive.
			menu.dismiss();
			exitApp();
			break;
		case EXIT_USER:
			menu.dismiss();
			exitUser();
			break;
		case SET_PHOTO:
			if (photo != null)
				myPhoto.setImageBitmap(photo);
			else
				myPhoto.setImageResource(R.drawable.portrait_original_default_none);
			break;
		default:
			break;
		}

		return false;
	}
	
	private void showMenu() {

		// The dialog is inflated and wired once, then reused on later exit clicks.
		if(menu == null) {
			View view = LayoutInflater.from(this)
					.inflate(R.layout.exit_choose_dialog, null);
			View exit_app = view.findViewById(R.id.exit_app);
			View exit_user = view.findViewById(R.id.exit_userId);
			exit_app.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(EXIT_APP);

				}
			});
			exit_user.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					handler.sendEmptyMessage(EXIT_USER);

				}
			});


			menu = new AlertDialog.Builder(this)
					.setView(view).create();
			menu.setCanceledOnTouchOutside(true);
		}

		menu.show();

		WindowManager.LayoutParams windowParams = menu.getWindow()
				.getAttributes();
		// Alpha 0.8 makes the dialog window 80% opaque; it is applied again on every show.
		windowParams.alpha = 0.8f;
		menu.getWindow().setAttributes(windowParams);
	}

	private void exitApp(){
		// Marks the application as no longer running before this screen finishes and the
		// application exits.
		myApp.setIsRunning(false);
		finish();
		myApp.exit();
	}
	
	private void exitUser(){
		startLoginActivity();
	}
	
	/*
	 * 处理个人信息的更改和个人头像的处理
	 */
	@Override
	public void getMessage(TranObject<?> msg) {
		TranObjectType type = msg.getType();
		switch (type) {
		case UPDATE_PERSON_CUSTOMINFO:
			PersonCustomInfo customInfo = (PersonCustomInfo) msg.getObject();
			// Ignores custom info for other users; CompareStringIgnoreCase returns 0 when the ids
			// match regardless of case.
			if (customInfo != null
					&& Utils.CompareStringIgnoreCase(customInfo.UserId,
							personInfo.UserId) == 0) {
				// The photo is stored before decoding, so a later initView finds it and does not
				// request it again.
				PhotoData.getInstance(getApplicationContext()).saveUserPhoto(customInfo);
				photo = BitmapUtil.getPersonPhoto(getApplicationContext(), customInfo);
				handler.sendEmptyMessage(SET_PHOTO);
			}
			break;
		case UPDATE_PERSONINFO:
			Object object = msg.getObject();
			if (null != object) {
				PersonInfo result = (PersonInfo) object;
				if (result != null
						&& Utils.CompareStringIgnoreCase(result.UserId,
								personInfo.UserId) == 0) {
					// REFRESH_INFO reruns initView on the handler's thread to redraw the screen.
					personInfo = result;
					handler.sendEmptyMessage(REFRESH_INFO);
				}
			}
			break;
		default:
			break;
		}
	}
}
