/*
 * Shows one user's profile, by default the signed-in user's own when no "userId" extra is given,
 * reading it from the local ChatData database. A new photo picked in SetPhotoActivity is sent to
 * the server through changePersonPhoto with a UTUCallback. The callback and the pushed updates in
 * getMessage both post Messages to a Handler built in onCreate, so initView, toasts and image
 * changes run in handleMessage on that handler's thread. The fields personInfo, photo,
 * changePhotoKey and personInfoChanged are shared by all these paths. On back, personInfoChanged
 * decides whether the caller gets RESULT_OK with the userId.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.CustomControl.BitmapUtil;
import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.UserAdditioninfoAdapter;
import com.galnovex.u8.ece.utu.base.CallbackErrorTypeEnum;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.db.ChatData;
import com.galnovex.u8.ece.utu.base.db.PhotoData;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.base.tran.TranObjectType;
import com.galnovex.u8.ece.utu.common.Contracts.ContractBase;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.ChangePersonPhotoResultContract;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonCustomInfo;
import com.galnovex.u8.ece.utu.common.Contracts.UserManager.PersonInfo;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.Utils;

/**
 * 个人资料
 */
public class MyInfoActivity extends BaseActivity  implements Handler.Callback
{
	/**相机、相册回调**/
	private static final int REQUEST_CODE_SETPHOTO = 1;
	/**
	 * Comes from the "userId" extra, or from the user config when that extra is null or empty.
	 */
	private String userId;
	private PersonInfo personInfo;
	/**
	 * Set true after a successful photo change or a pushed update with a different PhotoName;
	 * back() uses it to choose the activity result.
	 */
	private boolean personInfoChanged = false;
	/**
	 * Written in getMessage and shown later by the SET_PHOTO message.
	 */
	private Bitmap photo;
	private ImageView imgvPhoto;
	private TextView tvUserName;
	private TextView tvUserId;
	private TextView tvUserDept;
	private TextView tvUserJob;
	private TextView tvTel;
	private TextView tvEmail;
	private ListView lvAdditionInfos;
	private Button btnChangePhoto;
	private ProgressDialog pdDialog;
	/**
	 * Key returned by changePersonPhoto while a change is pending; back() cancels the request by
	 * it, and CHANGEPHOTO clears it.
	 */
	private String changePhotoKey;
	private UTUApplication myApp;
	private Handler handler;
	/**
	 * The edited PersonInfo returned by SetPhotoActivity; its CustomInfo replaces personInfo's
	 * only when the server reports success.
	 */
	private PersonInfo changePhotoInfo;
	private RelativeLayout rlTitle;
	
	/**
	 * These are the what codes that handleMessage switches on.
	 */
	private static final int REFRESH_INFO=0;
	private static final int CHANGEPHOTO=2;
	private static final int SET_PHOTO = 3;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo);
        myApp = (UTUApplication)getApplication();
        // Handler(this) binds to the thread that runs onCreate, so every posted message reaches
        // handleMessage there.
        handler= new Handler(this);
        Intent intent= getIntent();
        userId = intent.getStringExtra("userId");
    	if (Utils.isNullOrEmpty(userId))  
        	userId= myApp.getUserConfig().userId;
    	myApp.getUserInfo(userId);
        getUserInfo();
        // getView must run before initView, because initView writes into the views found here.
        getView();
        initView();
	}
	
	/**
	 * 初始化界面控件
	 * @methodName: getView
	 * @return: void
	 */
	private void getView()
	{
	    imgvPhoto= (ImageView)findViewById(R.id.imgv_myinfo_photo);
		tvUserName= (TextView)findViewById(R.id.tv_myinfo_username);
		tvUserId= (TextView)findViewById(R.id.tv_myinfo_userid);
		tvUserDept= (TextView)findViewById(R.id.tv_myinfo_dept);
		tvUserJob= (TextView)findViewById(R.id.tv_myinfo_job);
		tvTel= (TextView)findViewById(R.id.tv_myinfo_tel);
		tvEmail= (TextView)findViewById(R.id.tv_myinfo_email);
		btnChangePhoto=(Button) findViewById(R.id.btn_myinfo_changephoto);
    	lvAdditionInfos=(ListView) findViewById(R.id.lv_userinfo_additionInfo);
		btnChangePhoto.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Retries the database read once; if the profile is still missing, a toast is
				// shown instead of opening SetPhotoActivity.
				if (personInfo==null)
				{
					getUserInfo();
				}
				if (personInfo==null)
				{
					toast(R.string.notFindPersonInfo,true,Toast.LENGTH_SHORT);
					return;
				}
				Intent intent= new Intent(MyInfoActivity.this,SetPhotoActivity.class);
				// SetPhotoActivity is expected to return the edited object under the same
				// "personInfo" key, which onActivityResult reads.
				intent.putExtra("personInfo", personInfo);
				startActivityForResult(intent, REQUEST_CODE_SETPHOTO);  
			}
		});
		
		rlTitle=(RelativeLayout) findViewById(R.id.rl_myinfo_title);
		rlTitle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Instrumentation's synchronous key injection cannot run on the main thread, so a
				// worker thread sends the back key, which then reaches onBackPressed.
				new Thread(new Runnable(){
					@Override
					public void run() {
						try 
						{
							Instrumentation inst=new Instrumentation();
							// 模拟返回键
							inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
						}
						catch (Exception e) 
						{
							Log.e("UTUMyInfo", e.getMessage());
						}
					}
				}).start();
			}
		});
	}
	
	@Override
	public void onBackPressed() 
	{
		// While the progress dialog is showing, a photo change is in flight and back is ignored;
		// the dialog itself is not cancelable either.
		if (pdDialog ==null||!pdDialog.isShowing())
		{
			// back() sets the result before super.onBackPressed finishes the activity, so the
			// caller receives it.
			back();	
			super.onBackPressed();
		}
		return;
	}
	
	private void back()
	{
		if (!Utils.isNullOrEmpty(changePhotoKey))
		{
			myApp.getClient().cancelAsyncCache(changePhotoKey);
		}
		// The caller gets the userId and the app is flagged to refresh contacts; otherwise the
		// result is RESULT_CANCELED.
		if (personInfoChanged)
		{
			myApp.setIsContactsUpdated(true);
			Intent data= new Intent();
			data.putExtra("userId", userId);
			setResult(RESULT_OK, data);
		}
		else
		{
			setResult(RESULT_CANCELED);
		}
	}
    
	/**
	 * 数据库中获取用户个人信息
	 * @methodName: getUserInfo
	 * @return: void
	 */
	private void getUserInfo()
	{
		ChatData chatData = new ChatData(this.getApplicationContext());
		// Gives null when the user is not in the local database; callers check for that.
		personInfo = chatData.getPersonInfo(userId);
		chatData.close();
	}
	
	/**
	 * 初始化界面，获取用户信息
	 * @methodName: initView
	 * @return: void
	 */
	private void initView()
	{
		if (personInfo==null)
			getUserInfo();
		// With no profile, only the id is shown, together with the default portrait.
		if (personInfo==null)
		{
			tvUserName.setText("");
			tvUserId.setText(userId);
			tvUserDept.setText("");
			tvUserJob.setText("");
			tvTel.setText("");
			tvEmail.setText("");
			imgvPhoto.setImageResource(R.drawable.portrait_original_default_none);
		}
		else
		{
			// getPersonPhoto receives only CustomInfo, so it is created if absent and given the
			// user's id first.
			if (personInfo.CustomInfo == null) 
				personInfo.CustomInfo = new PersonCustomInfo();
			personInfo.CustomInfo.UserId = personInfo.UserId;
			photo = BitmapUtil.getPersonPhoto(
					this.getApplicationContext(),
					personInfo.CustomInfo);
			imgvPhoto.setImageBitmap(photo);

			//判断头像是否存在，若不存在则重新下载
			if(personInfo.CustomInfo.PhotoType == 1 &&
					!PhotoData.getInstance(this.getApplicationContext())
				.isPhotoExist(personInfo.CustomInfo.PhotoName))
			{
			// The re-fetch request carries only the photo type, the photo name and the user id.
			PersonCustomInfo customInfo= new PersonCustomInfo();
			customInfo.PhotoType=1;
			customInfo.PhotoName=personInfo.CustomInfo.PhotoName;
			customInfo.UserId=personInfo.UserId;
			myApp.getClient().getUserManager().getPersonCustomInfo(customInfo);
			}
			tvUserName.setText(personInfo.UserName);
			tvUserId.setText(personInfo.UserCode);
			tvUserDept.setText(personInfo.Dept);
			tvUserJob.setText(personInfo.JobRank);
			tvTel.setText(personInfo.Phone);
			tvEmail.setText(personInfo.UserEmail);
			if (personInfo != null&& personInfo.AdditionalInfos != null&&personInfo.AdditionalInfos.size()>0)
			{
				UserAdditioninfoAdapter adapter=new UserAdditioninfoAdapter(this,personInfo.AdditionalInfos);
				lvAdditionInfos.setAdapter(adapter);
				// Returning true consumes every touch, so the list never scrolls; its height is
				// then stretched to fit all rows.
				lvAdditionInfos.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						return true;
					}
				});
				Utils.setListViewHeightBasedOnChildren(lvAdditionInfos);
			}
		}	
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{   
         // A cancelled pick returns before the dialog is shown, so nothing is left waiting.
         if (resultCode == RESULT_CANCELED)  
        	 return;
         
         switch (requestCode) 
         {  
         	case REQUEST_CODE_SETPHOTO:  
         	{
         		if(data != null)
         		{
         			changePhotoInfo = (PersonInfo) data.getSerializableExtra("personInfo");
	             	if (changePhotoInfo !=null) 
		 			{
	             		// The dialog opens before the request and is dismissed only in the
	             		// CHANGEPHOTO branch of handleMessage.
	             		processDialog();
		 				// The timeout is 15000 ms; the returned key is kept so back() can cancel
		 				// the request.
		 				changePhotoKey = myApp.getClient().getUserManager().changePersonPhoto(
		 						changePhotoInfo, 
		 						callback, 
		 						15000);
		 			}
         		}
         	}
         	break;
         }   
    }
	
	private UTUCallback callback= new UTUCallback() 
	{
		@Override
		public void onError(CallbackErrorTypeEnum errType, String errMsg) 
		{
			// The server text is appended after a colon, e.g. errMsg "busy" gives "<failed
			// text>:busy"; an empty errMsg leaves the base text alone.
			String chatmsg= getString(R.string.failedToChangePhoto);
			if (!Utils.isNullOrEmpty(errMsg))
    		{
				chatmsg += ":" + errMsg;
    		}
			switch (errType) 
			{
				case CustomError:
		        	sendMessage(CHANGEPHOTO, 0,chatmsg);
					break;
				case ConnectionInterrupted:
		        	sendMessage(CHANGEPHOTO, 0,chatmsg);
					break;
				case Abort:
		        	sendMessage(CHANGEPHOTO, 0,chatmsg);
					break;
			}	
		}

		@Override
		public void onTimeout() 
		{
			sendMessage(CHANGEPHOTO, 0,getString(R.string.timeoutToChangePhoto));
		}

		@Override
		public void onComplete(byte[] info) 
		{
			String chatmsg;
			int result=0;
			// A null contract or Result false takes the failure branch, and arg1 stays 0.
			ChangePersonPhotoResultContract resultContract = ContractBase
					.getInstance(ChangePersonPhotoResultContract.class,info);
			if (resultContract != null && resultContract.Result) //成功
			{
				// On success the new CustomInfo and ModifyTime are stored in memory and in
				// ChatData; the photo itself is saved to PhotoData only for PhotoType 1.
				personInfo.CustomInfo = changePhotoInfo.CustomInfo ;
				personInfo.ModifyTime = resultContract.ModifyTime;
				ChatData chatData = new ChatData(getApplicationContext());
				chatData.updatePersonCustomInfo(personInfo.UserId,
						personInfo.CustomInfo, personInfo.ModifyTime);
				chatData.close();
				if(personInfo.CustomInfo.PhotoType == 1)
				{
					personInfo.CustomInfo.UserId = personInfo.UserId;
					PhotoData.getInstance(getApplicationContext()).saveUserPhoto(personInfo.CustomInfo);
				}
				// -1 tells handleMessage that the change succeeded.
				result=-1;
    			chatmsg = getString(R.string.successToChangePhoto);
			}
			else
			{
    			chatmsg = getString(R.string.failedToChangePhoto);
			}
        	sendMessage(CHANGEPHOTO, result,chatmsg);	
		}
	};	
		
	/**
	 * Packs the code into what, the outcome into arg1 and the text under "msg", then posts it to
	 * the handler.
	 */
	private void sendMessage(int what,int result,String msg)
	{
		Message message=new Message();
        message.what= what;		
        message.arg1= result;
        Bundle bundle = new Bundle(); 
    	bundle.putString("msg", msg);
    	message.setData(bundle);
    	handler.sendMessage(message);
	}
	
	
	@Override
	public boolean handleMessage(Message msg) 
	{
		switch(msg.what)
		{
		case REFRESH_INFO:
		{
			initView();
			return false;
		}
		case CHANGEPHOTO:
		{
			// Clearing the key means a later back() no longer cancels a request that has already
			// finished.
			changePhotoKey = "";
			pdDialogDismiss();
			toast(msg.getData().getString("msg"),true,Toast.LENGTH_SHORT);
			if (msg.arg1==-1) 
			{
				personInfoChanged=true;
				initView();
				// A successful change also updates the photo held by the application, after
				// initView redraws the screen.
				myApp.setUserPhoto(
						personInfo.CustomInfo.PhotoType, 
						personInfo.CustomInfo.PhotoName);
				return false;
			}
			// On failure, personInfoChanged is reset to false even if an earlier pushed update had
			// set it.
			personInfoChanged=false;
			initView();
			return false;
		}
		// There is no return here, so this case falls through to default and returns false.
		case SET_PHOTO:
		{
			if(photo != null)
				imgvPhoto.setImageBitmap(photo);
			else
				imgvPhoto.setImageResource(R.drawable.portrait_original_default_none);
		}
		default:
			return false;
		}		
	}

	private void processDialog()
	{
		// The dialog is built once and reused for every later photo change.
		if (pdDialog == null) 
		{
			pdDialog = new ProgressDialog(this,R.style.progressdialog);
			pdDialog.setCancelable(false);
		}
		pdDialog.setMessage(getString(R.string.waiting));
		pdDialog.show();
	}
	
	private void pdDialogDismiss()
	{
		if (pdDialog != null)
		{
			pdDialog.dismiss();
		}
	}
	
	//update
	@Override
	public void getMessage(TranObject<?> msg) {
		TranObjectType type=msg.getType();
		switch(type){
		case UPDATE_PERSON_CUSTOMINFO:
			PersonCustomInfo customInfo=(PersonCustomInfo)msg.getObject();
			// The update applies only when its UserId matches this screen's userId, ignoring case.
			if (customInfo != null&& Utils.CompareStringIgnoreCase(customInfo.UserId, userId) == 0) 
			{
				PhotoData.getInstance(MyInfoActivity.this.getApplicationContext()).saveUserPhoto(customInfo);
				// The bitmap is built here and is shown through the SET_PHOTO message.
				photo= BitmapUtil.getPersonPhoto(getApplicationContext(),customInfo);
				handler.sendEmptyMessage(SET_PHOTO);
				}
			break;
		case UPDATE_PERSONINFO:
			PersonInfo result = (PersonInfo) msg.getObject();
			if (result != null)// 更新个人信息 
			{
				if (Utils.CompareStringIgnoreCase(result.UserId, userId) == 0) 
				{
					// The photo name is compared only while no change is flagged yet, so an
					// earlier true is never cleared by this branch.
					if(!personInfoChanged)
					{
						if (result.CustomInfo!=null && personInfo != null && personInfo.CustomInfo != null)
						{
							personInfoChanged=!(Utils.CompareStringIgnoreCase(personInfo.CustomInfo.PhotoName, result.CustomInfo.PhotoName)==0);
						}
					}
					// The pushed profile replaces the current one, is written to ChatData, and the
					// screen is redrawn through REFRESH_INFO.
					personInfo = result;
					ChatData chatData = new ChatData( MyInfoActivity.this.getApplicationContext());
					chatData.updateUserInfo(personInfo);
					chatData.close();
					handler.sendEmptyMessage(REFRESH_INFO);
				}
			}
			break;
		default: break;
		
		}
	}

}
