/*
 * Runs a dialog-styled screen where the user names a private contact group, then either creates it
 * or renames an existing one and returns the name and id to the caller. onCreate reads the mode
 * from the launching intent, and the OK click posts that mode to the handler. handleMessage then
 * shows a progress dialog and sends an EditorGroupInfoContract through the client's user manager.
 * The request callbacks report back through sendMessage with a success or failure code, and
 * handleMessage clears the busy flag, shows a toast, and on success finishes with RESULT_OK. While
 * a request is pending, the isDoing flag turns every click into a "doing" toast.
 */
package com.galnovex.u8.ece.utu.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.db.ContactsData;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple2;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.ContactGroupInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.EditorGroupInfoContract;
import com.galnovex.u8.ece.utu.common.Utils;

import java.util.ArrayList;
import java.util.UUID;

public class PrivateGroupEditDialog extends BaseActivity implements Handler.Callback {

	/**
	 * All five constants share the handler's message-code space, because the two request codes (1
	 * and 2) are also posted as messages, so none of the values may collide.
	 */
	private final static int CHANGE_GROUP_SUCCESSED= 3;
	private final static int CHANGE_GROUP_FAILED= 4;
	private final static int IS_DOING= 5;
	private final static int REQUEST_CODE_CREATE = 1;// 新建分组
	private final static int REQUEST_CODE_EDIT = 2;// 编辑分组

	private TextView tvTitle;
	private LinearLayout llInputArea;
	private ImageView imgvClear;
	private EditText etGroupName;
	private ImageView imgvCancel;
	private RelativeLayout rlCancel;
	private RelativeLayout rlOK;

	
	private Handler handler;
	private ProgressDialog pdDialog;
	/**
	 * Set to true in processDialog and set back to false on success, failure or the offline check;
	 * any path that sends no result message leaves it true.
	 */
	private boolean isDoing;
	UTUApplication myApp;
	
	/**
	 * Holds the name and id that are sent to the server, written to the local ContactsData and
	 * returned in the result intent.
	 */
	private ContactGroupInfo groupInfo;
	
	private int requestCode = REQUEST_CODE_CREATE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.dialog);
		this.setContentView(R.layout.private_group_edit_editgroup);
		myApp = (UTUApplication)getApplication();
		initView();
		handler = new Handler(this);
		groupInfo = new ContactGroupInfo();
		
		Intent data = getIntent();
		// A missing extra defaults to 1, which means create mode.
		requestCode = data.getIntExtra("requestCode", 1);
		if(requestCode == REQUEST_CODE_EDIT){
			tvTitle.setText(R.string.private_group_state_edit);
			groupInfo.Name = data.getStringExtra("name");
			etGroupName.setText(groupInfo.Name);
			etGroupName.requestFocus();
			etGroupName.requestFocusFromTouch();
			groupInfo.ID = data.getStringExtra("id");
			// Puts the cursor after the existing name; edit mode needs the "name" extra, because
			// length() is called on it.
			Selection.setSelection(etGroupName.getText(), groupInfo.Name.length());
		}
		
		isDoing = false;
		setMode();
	}

	@SuppressLint("NewApi")
	private void setMode(){
		// setFinishOnTouchOutside only exists from API 11, so on older versions this call is
		// skipped and touching outside is left to the theme.
		if(Build.VERSION.SDK_INT>10){
			this.setFinishOnTouchOutside(false);
		}
	}
	
	private void initView() {
		
		tvTitle = (TextView)findViewById(R.id.tv_private_group_edit_dialog_title);
		llInputArea = (LinearLayout)findViewById(R.id.ll_private_group_edit_area);
		imgvClear = (ImageView)findViewById(R.id.imgv_private_group_edit_clear);
		etGroupName = (EditText)findViewById(R.id.et_private_group_edit);
		imgvCancel = (ImageView)findViewById(R.id.imgv_private_group_edit_dialog_cancel);
		rlCancel = (RelativeLayout)findViewById(R.id.rl_private_group_listitem_cancel);
		rlOK = (RelativeLayout)findViewById(R.id.rl_private_group_listitem_ok);
		
		etGroupName.setOnFocusChangeListener(getFocusChangeListener());
		etGroupName.addTextChangedListener(getTextWatcher());
		imgvClear.setOnClickListener(getClickListener());
		imgvCancel.setOnClickListener(getClickListener());
		rlCancel.setOnClickListener(getClickListener());
		rlOK.setOnClickListener(getClickListener());
	}
	
	private View.OnClickListener getClickListener(){
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any click during a pending request only posts IS_DOING, so a second request, a
				// cancel or a clear cannot happen until a result arrives.
				if(isDoing){
					handler.sendEmptyMessage(IS_DOING);
					return;
				}
				int id = v.getId();
				switch(id){
				case R.id.imgv_private_group_edit_dialog_cancel:
				case R.id.rl_private_group_listitem_cancel:
					cancel();
					break;
				case R.id.imgv_private_group_edit_clear:
					etGroupName.setText("");
					break;
				case R.id.rl_private_group_listitem_ok:
					// The text is read only when OK is pressed, and nothing checks it here, so an
					// empty name goes on as-is.
					groupInfo.Name = String.valueOf(etGroupName.getText());
					// Posting the request code sends the work to handleMessage, where code 1 runs
					// addGroup and code 2 runs modifyGroup.
					handler.sendEmptyMessage(requestCode);
					break;
				}
			}
		};
	}
	
	private void cancel(){
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void sure(){
		Intent data = new Intent();
		data.putExtra("name", groupInfo.Name);
		data.putExtra("id", groupInfo.ID);
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
    public void onBackPressed(){
    	// cancel sets RESULT_CANCELED and calls finish before the default back handling runs, so
    	// back always reports a cancel.
    	cancel();
    	super.onBackPressed();
    }
	
	private TextWatcher getTextWatcher(){
		return new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// With text, the clear icon appears only if the field has focus; with empty text
				// it is hidden whatever the focus.
				if(s != null && s.length() > 0) {
					if(etGroupName.hasFocus()) {
						imgvClear.setVisibility(View.VISIBLE);
					}
				} else {
					imgvClear.setVisibility(View.INVISIBLE);
				}
				
			}
		};
	}
	

	private View.OnFocusChangeListener getFocusChangeListener(){
		return new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				switch(v.getId()) {
					case R.id.et_private_group_edit:
						setImgvVisible(etGroupName, imgvClear, hasFocus);
						llInputArea.setSelected(hasFocus);
				}
			}
		};
	}
	
	private void setImgvVisible(EditText edt, ImageView imgv, boolean hasFocus) {
		// 监听被选中时，有值是ImageView要显示
		// 失去焦点时，ImageView 要隐藏

		Editable text = edt.getText();
		// Shows the clear icon only when the field is focused and not empty, so focus loss hides
		// it, as does clearing the text.
		if(text != null && text.length()>0 && hasFocus) {
			imgv.setVisibility(View.VISIBLE);
		} else {
			imgv.setVisibility(View.INVISIBLE);
		}
	}
	
	private void addGroup(ContactGroupInfo groupInfo){
		if(myApp == null){
			myApp = (UTUApplication)getApplication();
		}
		// The offline path sends no request, so it resets isDoing itself; toast also dismisses the
		// progress dialog shown just before.
		if(!myApp.getClient().getConnected()){
			isDoing = false;
			toast(getString(R.string.offlineToAddPrivateGroup),true,Toast.LENGTH_SHORT);
			return;
		}
		EditorGroupInfoContract contract = new EditorGroupInfoContract();
		contract.NewGroups = new ArrayList<ContactGroupInfo>();
		contract.NewGroups.add(groupInfo);
		// The callback posts its outcome through sendMessage rather than touching views directly.
		myApp.getClient().getUserManager().EditorGroupInfoQuery(contract,addGroupCallback());
	}
	
	private void modifyGroup(ContactGroupInfo groupInfo){
		if(myApp == null){
			myApp = (UTUApplication)getApplication();
		}
		if(!myApp.getClient().getConnected()){
			isDoing = false;
			toast(getString(R.string.offlineToModifyPrivateGroup),true,Toast.LENGTH_SHORT);
			return;
		}
		EditorGroupInfoContract contract = new EditorGroupInfoContract();
		contract.ModifyGroups = new ArrayList<ContactGroupInfo>();
		contract.ModifyGroups.add(groupInfo);
		myApp.getClient().getUserManager().EditorGroupInfoQuery(contract,modifyGroupCallback());
	}
	
	private UTUCallback addGroupCallback(){
		return new UTUCallback(){
			@Override
			public void onComplete(byte[] info){
				int what = CHANGE_GROUP_FAILED;
				String mString = getString(R.string.failedToAddGroup);
				// Item1 null keeps the plain failure text; a negative Item1 fails and appends
				// Item2 if present; zero or more counts as success.
				UTUTuple2<Integer,String> result = UTUTuple2.getInstance(info,Integer.class,String.class);
				if(result.Item1 != null){
					if(result.Item1 < 0){
						if(!Utils.isNullOrEmpty(result.Item2)){
							mString = mString + "："+result.Item2;
						}
					}else{
						ContactsData data = new ContactsData(getApplicationContext());
						boolean addResult = data.addGroup(groupInfo.ID,groupInfo.Name);
						if(addResult){
							// For example, Item1 = 7 with a successful local insert stores 7 as
							// the contacts version; if the insert fails, the version is not
							// updated, but the dialog still reports success.
							data.updateVersion(result.Item1);
						}
						data.close();
						mString = getString(R.string.successToAddGroup);
						what = CHANGE_GROUP_SUCCESSED;
					}
				}
				sendMessage(what, mString);
			}
			
			@Override
			public void onTimeout() {
				sendMessage(CHANGE_GROUP_FAILED,getString(R.string.timeoutToAddGroup));
			}
			
			@Override
			public void onError(CallbackErrorTypeEnum errType,String errMsg) {
				String msg = getString(R.string.failedToAddGroup);
				if(!Utils.isNullOrEmpty(errMsg)){
					msg = msg + ":" + errMsg;
				}
				// Only these three error types post a failure; any other type posts nothing,
				// leaving the progress dialog up and isDoing true.
				switch(errType){
				case CustomError:
				case ConnectionInterrupted:
				case Abort:
					sendMessage(CHANGE_GROUP_FAILED,msg);
					break;
				default:
					break;
				}
			}
		};
	}
	
	private UTUCallback modifyGroupCallback(){
		return new UTUCallback(){
			@Override
			public void onComplete(byte[] info){
				int what = CHANGE_GROUP_FAILED;
				String mString = getString(R.string.failedToModifyGroup);
				UTUTuple2<Integer,String> result = UTUTuple2.getInstance(info,Integer.class,String.class);
				if(result.Item1 != null){
					if(result.Item1 < 0){
						if(!Utils.isNullOrEmpty(result.Item2)){
							mString = mString + "："+result.Item2;
						}
					}else{
						ContactsData data = new ContactsData(getApplicationContext());
						// Renames the group in the local store under the ID passed in by the
						// caller.
						boolean reResult = data.renameGroup(groupInfo.ID, groupInfo.Name);
						if(reResult){
							data.updateVersion(result.Item1);
							mString = getString(R.string.successToModifyGroup);
						}
						data.close();
						// This is set even when the local rename returns false, so the dialog
						// still finishes with RESULT_OK but the toast keeps the failure text.
						what = CHANGE_GROUP_SUCCESSED;
					}
				}
				sendMessage(what, mString);
			}
			
			@Override
			public void onTimeout() {
				sendMessage(CHANGE_GROUP_FAILED,getString(R.string.timeoutToModifyGroup));
			}
			
			@Override
			public void onError(CallbackErrorTypeEnum errType,String errMsg) {
				String msg = getString(R.string.failedToModifyGroup);
				if(!Utils.isNullOrEmpty(errMsg)){
					msg = msg + ":" + errMsg;
				}
				switch(errType){
				case CustomError:
				case ConnectionInterrupted:
				case Abort:
					sendMessage(CHANGE_GROUP_FAILED,msg);
					break;
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * Wraps the text in a Bundle under "msg", the key that handleMessage reads back for the toast.
	 */
	private void sendMessage(int code,String err){
		Message msg = new Message();
		msg.what = code;
		Bundle data = new Bundle();
		data.putString("msg", err);
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	/**
	 * The ProgressDialog is built once, made non-cancelable so back cannot hide it, and reused for
	 * later requests.
	 */
	private void processDialog(){
		isDoing = true;
		if(pdDialog == null){
			pdDialog = new ProgressDialog(this,R.style.progressdialog);
			pdDialog.setCancelable(false);
		}
		pdDialog.setMessage(getString(R.string.waiting));
		pdDialog.show();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Every message dismisses the progress dialog first; the request-code cases then show it
		// again through processDialog.
		pdDialogDismiss();
		switch(msg.what){
		case CHANGE_GROUP_SUCCESSED:
			isDoing = false;
			toast(msg.getData().getString("msg"), true, Toast.LENGTH_SHORT);
			sure();
			break;
		case CHANGE_GROUP_FAILED:
			isDoing = false;
			toast(msg.getData().getString("msg"), true, Toast.LENGTH_SHORT);
			break;
		case IS_DOING:
			toast(R.string.doing,true,Toast.LENGTH_SHORT);
			break;
		case REQUEST_CODE_CREATE: // 新建分组
			// A new random ID is made for each create attempt, and the same value goes to the
			// server, the local store and the result intent.
			groupInfo.ID = String.valueOf(UUID.randomUUID());
			processDialog();
			addGroup(groupInfo);
			break;
		case REQUEST_CODE_EDIT: {// 编辑分组
			processDialog();
			modifyGroup(groupInfo);
			break; 
		}
		default:
			break;
		}
		// Returning false reports the message as not handled by this callback.
		return false;
	}

	@Override
	public void toast(String message, boolean top, int duration) {
		pdDialogDismiss();
		Toast t = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
    	t.show();
	}
	
	@Override
	public void toast(int resId, boolean top, int duration) {
		pdDialogDismiss();
		Toast t = Toast.makeText(this, resId, Toast.LENGTH_SHORT); 
		t.setGravity(Gravity.CENTER, 0, 0);
    	t.show();
	}
	
	/**
	 * Null until processDialog first runs, so this is a no-op before any request.
	 */
	private void pdDialogDismiss(){
		if(pdDialog != null){
			pdDialog.dismiss();
		}
	}
}
