/*
 * Splash screen that decides on launch whether the app goes to the feature guide, the login screen
 * or the main screen. onCreate closes it at once when the application reports the main activity as
 * not destroyed. Otherwise init compares the stored version code and first-run flag, and either
 * hands off to WhatsNewActivity or shows the logo, sizes it for the screen and, after 500 ms,
 * reads the saved login settings from the "Login_Default" preferences to choose the next screen.
 * adapterView must run before moveToTop, because it finds the logo view and sets the fromY/toY
 * offsets the animation uses.
 */
package com.galnovex.u8.ece.utu.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.base.UTUClient;
import com.galnovex.u8.ece.utu.base.UserConfig;
import com.galnovex.u8.ece.utu.base.db.SharedPreferencesLogin;
import com.galnovex.u8.ece.utu.base.db.UserConfigData;
import com.galnovex.u8.ece.utu.common.UserIDInfo;
import com.galnovex.u8.ece.utu.common.Utils;

public class WelcomeActivity extends Activity {
	private SharedPreferencesLogin spLogin;
	/**
	 * Filled by getDefaultLoginInfo inside the delayed runnable and read afterwards by
	 * goToMainActivity and goToLoginActivity, so they are null until that runnable fires.
	 */
	private Long default_serverId;
	private String default_server;
	private String default_userid;
	private String default_pwd;

	private ImageView imgvLogo;
	/**
	 * Vertical start and end offsets, in pixels, of the logo slide; adapterView computes them from
	 * the screen size and density.
	 */
	private int fromY;
	private int toY;

	UTUApplication myApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myApp = (UTUApplication) getApplication();
		myApp.getLocation();
		myApp.setIsStartedBySelf(false);
		// With the main activity still alive, the splash finishes without a layout, leaving the
		// existing screens in front.
		if (!myApp.getIsMainActivityDestroyed()) {
			finish();
		}else{
			spLogin = new SharedPreferencesLogin(this,
					"Login_Default");
			
			init();
		}
		
	}

	/**
	 * 判断是否需要显示新功能指导页
	 */
	private void init() {
		// The guide opens whenever the stored version code differs from the running app's, as
		// after an install or upgrade, or while the first-run flag is still set; WhatsNewActivity
		// stores the current version code and clears the flag when the user leaves it.
		if ((myApp.getAppVersionCode() != spLogin.getVersionCode())
				|| spLogin.getIsFirst()) {
			goToWhatsNewActivity();
			finish();
		} else {
			setContentView(R.layout.welcome);
			adapterView();
			// The 500 ms delay keeps the logo on screen before any navigation happens.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					getDefaultLoginInfo();
					boolean isStart = spLogin.getIsStart();
					// Login is chosen when auto-start is off or no server or user ID was saved;
					// calling length() requires getServer and getUserId to return non-null
					// strings.
					if (!isStart || default_server.length() <= 0
							|| default_userid.length() <= 0) {
						goToLoginActivity();
					} else {
						goToMainActivity();
					}
				}
			}, 500);

		}
	}

	/**
	 * 界面自适应处理
	 */
	private void adapterView() {
		// Scales the logo from a 720x1280 reference layout and also stores the display size under
		// "DeviceInfo" for use elsewhere.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthpx = dm.widthPixels;
		
		int heightpx = dm.heightPixels;
		float density = dm.density;
		
		SharedPreferencesLogin sp = new SharedPreferencesLogin(myApp,
				"DeviceInfo");
		sp.setInt("Display_width", widthpx);
		sp.setInt("Display_height", heightpx);

		if (imgvLogo == null) {
			imgvLogo = (ImageView) findViewById(R.id.imgv_welcome_logo);
		}

		/*
		 * 元手機： 720*1280
		 */
		LinearLayout.LayoutParams lp_logo = (LinearLayout.LayoutParams) imgvLogo
				.getLayoutParams();
		
		// On a 1080x1920 screen both coefficients are 1.5, so the logo becomes 370 px high
		// (247*1.5=370.5) and 438 px wide (292*1.5); taking the smaller coefficient keeps the
		// aspect ratio when the screen's proportions differ from 720x1280.
		float coef_h = (float) heightpx / 1280;
		float coef_w = (float) widthpx / 720;
		lp_logo.height = (int) (247 * Math.min(coef_w, coef_h));
		lp_logo.width = (int) (292 * Math.min(coef_w, coef_h));
		// LOGO动画过渡距离
		int destTopMargin = (int) (90 * coef_h) + (int) (26 * density);// dip->px换算系数
		// 调整位置
		int origTopMargin = heightpx / 2 - lp_logo.height;
		// The logo starts with its bottom edge at the vertical centre: half the screen height
		// minus its height, e.g. 960-370=590 on a 1920 px tall screen.
		lp_logo.topMargin = origTopMargin;
		imgvLogo.setLayoutParams(lp_logo);

		fromY = 0;
		// toY is negative when the logo must move up; with height 1920 and density 3, the target
		// is 135+78=213 and the start 590, so toY is -377 px.
		toY = destTopMargin - origTopMargin;
	}

	/**
	 * 获取默认登录信息
	 */
	private void getDefaultLoginInfo() {
		// Copies the saved server id, server, user ID and password from "Login_Default" into
		// fields that the navigation methods use.
		default_serverId = spLogin.getServerId();
		default_server = spLogin.getServer();
		default_userid = spLogin.getUserId();
		default_pwd = spLogin.getPassword();
		Utils.isNullOrEmpty(default_server);
	}

	/**
	 * 跳转到新功能指导页面
	 */
	private void goToWhatsNewActivity() {

		Intent intent = new Intent(WelcomeActivity.this,
				WhatsNewActivity.class);
		startActivity(intent);
		//动画效果
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	/**
	 * 跳转到主页面
	 */
	private void goToMainActivity() {
		UTUClient client = myApp.getClient();
		// 应用被回收了，优先重启主程序，防止多Activity。
		if (client == null) {
			Intent intent = myApp.getPackageManager()
					.getLaunchIntentForPackage("com.galnovex.u8.ece.utu");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			myApp.startActivity(intent);
			finish();
		}else{
			//保存设定
			UserConfig userConfig = new UserConfig();
			userConfig.serverId = default_serverId;
			// The stored user ID is the real user ID parsed by UserIDInfo, not the default_userid
			// shown at login.
			userConfig.userId = UserIDInfo.parse(
					spLogin.getRealUserId())
					.getUserID();
			userConfig.server = default_server;
			userConfig.password = default_pwd;			

			client.LoginOffline(userConfig);
			
			UserConfigData userConfigData = new UserConfigData(getApplicationContext());
			UserConfig dbConfig = userConfigData.getUserConfig();
			// A database config with a non-zero serverId replaces the one built from preferences
			// before it goes to the application; the offline login above still uses the
			// preferences version.
			if (dbConfig.serverId != 0) {
				userConfig = dbConfig;
			}
			myApp.setUserConfig(userConfig);
			
			Intent intent = new Intent(WelcomeActivity.this,
					MainActivity.class);			
			startActivity(intent);
			finish();
			//动画效果
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/**
	 * 跳转到登录页面
	 */
	private void goToLoginActivity() {

		// The logo slide lasts 300 ms and the login screen opens after the same 300 ms, so the
		// animation ends as the transition starts.
		moveToTop();

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				Intent intent = new Intent(getApplicationContext(),
						LoginActivity.class);
				// Only the saved server and user ID go to LoginActivity as extras; the password is
				// not passed.
				intent.putExtra("default_server", default_server);
				intent.putExtra("default_userid", default_userid);

				startActivity(intent);
				finish();
				//动画效果
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}, 300);

	}

	/**
	 * LOGO上升动画
	 */
	private void moveToTop() {

		// Moves relative to the laid-out position; fillAfter keeps the logo at its end position
		// instead of snapping back while the activity is still visible.
		Animation am = new TranslateAnimation(0, 0, fromY, toY);
		am.setInterpolator(new DecelerateInterpolator());
		am.setDuration(300);
		am.setRepeatCount(0);
		am.setFillAfter(true);
		imgvLogo.startAnimation(am);
	}
}
