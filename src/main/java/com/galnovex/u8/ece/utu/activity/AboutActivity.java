/*
 * Shows the about screen with the app version, the company name fetched from the server and a
 * "New" marker when a newer version is stored. It also handles taps for going back, checking for
 * updates, opening release notes and calling the service line. The company name arrives through an
 * asynchronous callback, which stores it in a field and posts a message to the handler; the
 * handler then rewrites the text view. An update broadcast is received only between onResume and
 * onPause. It refreshes the marker and may open a dialog whose confirmation opens the download
 * address.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.CompareVersionThread;
import com.galnovex.u8.ece.utu.base.UTUCallback;
import com.galnovex.u8.ece.utu.base.db.SharedPreferencesLogin;
import com.galnovex.u8.ece.utu.common.Contracts.Tuple.UTUTuple1;
import com.galnovex.u8.ece.utu.common.Contracts.U8Helper.U8RightServerHeadContract;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.Utils;

public class AboutActivity extends BaseActivity implements Handler.Callback{

	/**
	 * onActivityResult matches this code to pick out the result of the update dialog.
	 */
	private static final int REQUEST_CODE_VERSIONUPDATE = 1;
	private static final int RERESH_DATA = 0;
	
	private TextView tvVersion;
	private TextView tvCompanyName;
	private TextView tvUpdateVersion;
	/**
	 * Starts empty, so the company name view stays blank until the server callback supplies a
	 * name.
	 */
	private String companyName = "";
	/**
	 * Key of the pending server request; it stays null when the client was not connected, and
	 * onDestroy then skips the cancel.
	 */
	String getCompanyKey;
	UTUApplication myApp;
	Handler handler;
	LocalBroadcastManager localBroad;
	/**
	 * Keeps receiver registration and unregistration paired across repeated resume and pause
	 * cycles.
	 */
	boolean isReg;
	/**
	 * Set only by update(), so the "already newest" toast appears only for checks the user
	 * started.
	 */
	boolean updateByManual;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		myApp = (UTUApplication) getApplication();
		// Created in onCreate on the UI thread, so messages posted from the callback are handled
		// where views may be changed.
		handler = new Handler(this);
		localBroad = LocalBroadcastManager.getInstance(myApp);
		isReg = false;
		updateByManual = false; 
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(!isReg){
			IntentFilter intentFilter = new IntentFilter("com.galnovex.u8.ece.utu.update");
			localBroad.registerReceiver(receiver, intentFilter);
			isReg = true;
		}
	}
	
	@Override
	protected void onPause() {
		if(isReg){
			localBroad.unregisterReceiver(receiver);
			isReg = false;
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		if(!Utils.isNullOrEmpty(getCompanyKey)){
			myApp.getClient().cancelAsyncCache(getCompanyKey);
		}
		super.onDestroy();
		
	}
	
	
    private void initView()
    {
    	tvVersion = (TextView)findViewById(R.id.tv_about_version);
    	tvCompanyName = (TextView)findViewById(R.id.tv_about_company_name);
    	tvUpdateVersion = (TextView)findViewById(R.id.tv_about_update_new);
    	
    }

    private void initData()
    {
    	tvVersion.setText(getResources().getString(R.string.version) + ":" + myApp.getAppVersion());
    	tvCompanyName.setText(companyName);
    	// 从U8服务器获取帐套信息
    	if (myApp.getClient().getConnected())
    	{
    		getCompanyKey = myApp.getClient().getUserManager().getU8RightServerInfo(getU8RightCallback());
    	}
    	
    	// 是否以及更新新版本的处理
    	versionChanged();
    	
    }

    private void resetData(){
    	tvCompanyName.setText(companyName);
    }
    
    private void versionChanged(){
    	SharedPreferencesLogin sp = new SharedPreferencesLogin(myApp, "Login_Default");	
    	String newVersion = sp.getUpdateVersion();
    	int newVersionCode = sp.getUpdateVersionCode();
    	// The marker shows only when the stored code is strictly greater and a version name
    	// exists; for example, stored 12 against installed 11 shows "New", while 11 against 11
    	// hides it.
    	if(newVersionCode > myApp.getAppVersionCode() && !Utils.isNullOrEmpty(newVersion)){
    		tvUpdateVersion.setVisibility(View.VISIBLE);
    		tvUpdateVersion.setText("New");
    	}else{
    		tvUpdateVersion.setVisibility(View.GONE);
    	}
    }
    
    private UTUCallback getU8RightCallback()
    {
    	return new UTUCallback()
    	{
			public void onComplete(byte[] info)
			{
        		// 拿帐套信息
        		UTUTuple1<U8RightServerHeadContract> contractTuple = UTUTuple1.getInstance(info, U8RightServerHeadContract.class);
            	if (contractTuple != null && contractTuple.Item1 != null)
            	{
            		// Only the field is written here; the view is updated later through the
            		// handler message.
            		companyName = contractTuple.Item1.Customer;            		
            		
            		handler.sendEmptyMessage(RERESH_DATA);
            	}			
			}
		};
    }
    
    
    public void itemClick(View v) {
        switch (v.getId()) {
        case R.id.tv_about_title:// 返回按钮
        	back();
            break;
        case R.id.ll_about_update:// 版本更新
        	update();
        	break;
        case R.id.ll_about_whatnew:
			showWhatsNew();
        	break;
        case R.id.ll_about_service_tel:
			makeCall();
        	break;
       }
    }
    
    private void update(){
    	updateByManual = true;
    	Utils.getTherad(new CompareVersionThread(myApp, true));
    }
    
	private void showUpdateDialog(){
		SharedPreferencesLogin sp = new SharedPreferencesLogin(myApp, "Login_Default");	
		String updateVersion = sp.getUpdateVersion();
		int updateVersionCode = sp.getUpdateVersionCode();
		// If the stored code is not newer, no dialog opens, and a user-started check gets a short
		// toast instead.
		if(updateVersionCode <= myApp.getAppVersionCode()){
			if(updateByManual){
				toast(getString(R.string.isNewVersion), true, Toast.LENGTH_SHORT);
			}
		}else{
			Intent i = new Intent(this, UTUDialog.class);
			UTUDialogArgus argus = new UTUDialogArgus();
			argus.title = getString(R.string.newVersionTips);
			argus.msg = String.format(getString(R.string.newVersionArrived), updateVersion);
			argus.showBtnPic = false;
			argus.leftBtnText = getString(R.string.updateRightNow);
			argus.rightBtnText = getString(R.string.updateNextTime);
			i.putExtra("UTUDialog_Argus", argus);
			// The dialog's outcome returns to onActivityResult under this request code.
			startActivityForResult(i, REQUEST_CODE_VERSIONUPDATE);
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_VERSIONUPDATE){
			if(resultCode == RESULT_OK){
				SharedPreferencesLogin sp = new SharedPreferencesLogin(this, "Login_Default");	
				String url = sp.getUpdateURL();
				// An empty or missing stored address falls back to a fixed download address.
				if(Utils.isNullOrEmpty(url)){
					url = "http://updates.example/resource/apps/android10/app.apk";
				}
				Intent intent = new Intent();        
		        // A VIEW intent with an http URI lets the system choose an app to open the
		        // download.
		        intent.setAction("android.intent.action.VIEW");    
		        Uri content_url = Uri.parse(url);   
		        intent.setData(content_url);  
		        startActivity(intent);
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showWhatsNew(){
		Intent intent = new Intent(this, WhatsNewActivity.class);
		startActivity(intent);
	}
	
    private void makeCall(){
    	// ACTION_CALL places the call directly rather than opening the dialer, which on Android
    	// requires the CALL_PHONE permission.
    	Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4000000000"));
		startActivity(intent);
    }

    private void back() {
        // 线程 模拟按键
        new Thread(new Runnable() {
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
		switch(msg.what){
		case RERESH_DATA:
			resetData();
			break;
		}
		return false;
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.galnovex.u8.ece.utu.update".equals(intent.getAction())){
				// Clears the application-wide flag before the stored version is re-read and the
				// marker and dialog are refreshed.
				myApp.setHasNewVersion(false);
				// 是否以及更新新版本的处理
				versionChanged();
				showUpdateDialog();
			}
		}
	};
	
	
}
