/*
 * Password change screen with three masked single-line fields for the current password, the new
 * one and its confirmation, each with an icon that empties it. The OK button runs okClick. It
 * checks locally that the client is connected, that the current password matches the client's
 * stored copy and that the two new entries match. It then shows a progress dialog and sends the
 * change request through the user manager. Callback results come back through sendMessage as
 * CHANGE_PWD handler messages; handleMessage dismisses the dialog, shows the text and closes the
 * screen on success.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.db.SharedPreferencesLogin;
import com.galnovex.u8.ece.utu.base.db.UserConfigData;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple3;
import com.galnovex.u8.ece.utu.common.UserIDInfo;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.HashMap;

public class ChangePasswordActivity extends BaseActivity implements Handler.Callback{
	private TextView  tvTitle;
	private EditText  edtOriginalPwd;
	private EditText  edtNewPwd;
	private EditText  edtSurePwd;
	private UTUApplication myApp;
	private ImageView  imgvOrgClear;
	private ImageView  imgvNewClear;
	private ImageView  imgvSureClear;
	private ProgressDialog pdDialog;
	private Handler handler;
	/**
	 * The only message code; in it, arg1 is -1 on success and 0 on failure.
	 */
	private static final int CHANGE_PWD=1;
	/**
	 * Held in a field because the callback stores it only after the server replies.
	 */
	private String newPwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_activity);
		myApp=(UTUApplication)getApplication();
		handler=new Handler(this);
		initView();
		initData();
		initListener();
	}

	
	private void initView(){
		// Each field is an included layout that reuses the child ids edt_edit and imgv_clear, so
		// each lookup starts from its own include root; a search from the activity would find only
		// the first match.
		View title= findViewById(R.id.change_pwd_title);
		View orginalPassword=findViewById(R.id.orginal_pwd);
		View newPassword=findViewById(R.id.new_pwd);
		View surePassword=findViewById(R.id.sure_pwd);
		tvTitle=(TextView)title.findViewById(R.id.tv_activity_title);
		edtOriginalPwd=(EditText)orginalPassword.findViewById(R.id.edt_edit);
		edtNewPwd=	(EditText)newPassword.findViewById(R.id.edt_edit);	
		edtSurePwd=(EditText)surePassword.findViewById(R.id.edt_edit);
		imgvOrgClear=(ImageView)orginalPassword.findViewById(R.id.imgv_clear);
		imgvNewClear=(ImageView)newPassword.findViewById(R.id.imgv_clear);
		imgvSureClear=(ImageView)surePassword.findViewById(R.id.imgv_clear);
	}
	
	private void initData(){
		tvTitle.setText(R.string.modifyPassword);
		edtOriginalPwd.setHint("");
		edtNewPwd.setHint("");
		edtSurePwd.setHint("");
		edtNewPwd.setSingleLine(true);
		edtOriginalPwd.setSingleLine(true);
		edtSurePwd.setSingleLine(true);
		// The text class with the password variation masks what is typed.
		edtOriginalPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edtNewPwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edtSurePwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}
	
	private void initListener(){
		imgvOrgClear.setOnClickListener(getOrgOnClickListener());
		imgvNewClear.setOnClickListener(getNewOnClickListener());
		imgvSureClear.setOnClickListener(getSureOnClickListener());
	}
	
	private OnClickListener getOrgOnClickListener(){
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edtOriginalPwd.setText("");		
			}
		};		
	}
	
	private OnClickListener getNewOnClickListener(){
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edtNewPwd.setText("");
				
			}
		};
	}
	private OnClickListener getSureOnClickListener(){
		return new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				edtSurePwd.setText("");			
			}
		};
	}
	
	public void itemClick(View v){
		switch (v.getId()){
			// Tapping the title or cancel closes the screen without any request.
			case R.id.tv_activity_title:
			case R.id.btn_set_change_pwd_cancel:
				finish();
				break;
			case R.id.btn_set_change_pwd_ok:
				okClick();
				break;
			default:
				break;
		}
	}
	
	private void okClick(){	
		UTUCallback callback=null;
		// While offline, nothing is validated or sent; only a toast is shown.
		if(myApp.getClient().getConnected()==false){
			toast(R.string.offlineToChangePassword,true,Toast.LENGTH_SHORT);
		}else {
			String oriPwd=edtOriginalPwd.getText().toString();
			// The current password is checked against the client's copy before any request goes
			// out.
			if(!oriPwd.equals(myApp.getClient().getPassword())){
				toast(R.string.originalPasswordUncorrect,true,Toast.LENGTH_SHORT);
				edtNewPwd.setText("");
				edtSurePwd.setText("");
				edtOriginalPwd.requestFocus();
				// Puts the cursor at length minus one, e.g. 4 characters give 3; Math.max keeps an
				// empty field at 0 instead of -1.
				edtOriginalPwd.setSelection(Math.max(oriPwd.length()-1, 0));
			}else {
				newPwd=edtNewPwd.getText().toString();
				String surePwd=edtSurePwd.getText().toString();
				if(!newPwd.equals(surePwd)){
					toast(R.string.passwordNotSame,true,Toast.LENGTH_SHORT);
					edtNewPwd.setText("");
					edtSurePwd.setText("");
					edtNewPwd.requestFocus();
				}else {
					processDialog();
					// The request carries the user code parsed from the current user id, together
					// with the old and new passwords.
					String userCode=UserIDInfo.parse(myApp.getClient().getCurrentUserID()).getUserCode();
					UTUTuple3<String, String, String> contractTuple3=new UTUTuple3<String, String, String>(userCode,oriPwd,newPwd);
					callback=getChangePwdCallback();
					// The 15000 timeout argument is handled by changePassword; if it expires,
					// onTimeout reports a failure.
					myApp.getClient().getUserManager().changePassword(contractTuple3,callback, 15000);			
				}
			}
		}
	}
	
	private  UTUCallback getChangePwdCallback(){
		return new UTUCallback(){
			@Override
			public void onComplete(byte[] info){
				int code = CHANGE_PWD;
				int resultFlag=0;
				// The reply is decoded as one Boolean. Failed decoding gives a generic failure,
				// false means the current password was rejected, and true means success.
				UTUTuple1<Boolean> resultTuple1=UTUTuple1.getInstance(info, Boolean.class);
				String errString=null;
				if(resultTuple1==null){
					errString=getString(R.string.failedToChangePassword);
				}else if(resultTuple1.Item1==false){
					errString=getString(R.string.originalPasswordUncorrect);
				}else {
					// -1 tells handleMessage to close the screen.
					resultFlag=-1;
					// On success, the new password is written to the running client, the in-memory
					// user config, the user config store and the Login_Default preferences.
					myApp.getClient().setPassword(newPwd);
					myApp.getUserConfig().password=newPwd;
					UserConfigData data=new UserConfigData(getApplicationContext());
					HashMap<String, Object> map=new HashMap<String, Object>();
					map.put("password", newPwd);
					data.save(map);
					SharedPreferencesLogin sp=new SharedPreferencesLogin(getApplicationContext(),"Login_Default");
					sp.setPassword(newPwd);
					errString=ChangePasswordActivity.this.getString(R.string.successToChangePassword);
				}
				// Results reach the screen only through the handler, which runs on the thread that
				// created it in onCreate.
				ChangePasswordActivity.this.sendMessage(code, resultFlag, errString);
			}
			
			@Override
			public void onTimeout(){
				ChangePasswordActivity.this.sendMessage(CHANGE_PWD, 0, getString(R.string.timeoutToChangePassword));
			}

			@Override
			public void onError(CallbackErrorTypeEnum errType,String errMsg){
				String msg=getString(R.string.failedToChangePassword);
				// The error text, when present, is appended after a colon.
				if(!Utils.isNullOrEmpty(errMsg))
					msg=msg+":"+errMsg;
				// Only these three error types post a message; any other type posts nothing.
				switch(errType){
					case Abort:
					case ConnectionInterrupted:
					case CustomError:
						ChangePasswordActivity.this.sendMessage(CHANGE_PWD, 0, msg);
						break;
					default:
						break;
				}
			}
		};
	}
	
	private void sendMessage(int code,int ResultFlag,String err){
		// The code goes in what, the result flag in arg1 and the text under "msg" in the bundle.
		Message msg=new Message();
		msg.what=code;
		msg.arg1=ResultFlag;
		Bundle data=new Bundle();
		data.putString("msg", err);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	@Override
	public boolean handleMessage(Message msg) {
		if(msg.what==CHANGE_PWD){
			pdDialogDismiss();
			Bundle data= msg.getData();
			if(data!=null){
				toast(data.getString("msg"),true,Toast.LENGTH_SHORT);
			}
			if(msg.arg1==-1){
				finish();
			}
		}
		return false;
	}
	
	private void  processDialog(){
		// One non-cancelable dialog is created lazily and reused on later attempts.
		if(pdDialog==null){
			pdDialog=new ProgressDialog(this,R.style.progressdialog);
			pdDialog.setCancelable(false);
		}
		pdDialog.setMessage(getString(R.string.doing));
		pdDialog.show();
	}
	
	private void pdDialogDismiss(){
		// Does nothing if no dialog was ever created.
		if(pdDialog!=null){	
			pdDialog.dismiss();
		}
	}

}
