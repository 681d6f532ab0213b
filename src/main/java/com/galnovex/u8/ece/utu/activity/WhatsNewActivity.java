/*
 * Three-page swipeable feature guide with a row of indicator dots that follows the selected page.
 * initViews must run before initDots, because the dot count comes from the page list. The button
 * on the last page closes the guide; when the app is not already running it also stores the
 * current version code, clears the first-run flag in "Login_Default", adds a home-screen shortcut
 * if none exists and opens WelcomeActivity, which then skips the guide.
 */
package com.galnovex.u8.ece.utu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.ShortCutUtils;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.adapter.ViewPagerAdapter;
import com.galnovex.u8.ece.utu.base.db.SharedPreferencesLogin;

import java.util.ArrayList;
import java.util.List;

public class WhatsNewActivity extends BaseActivity implements ViewPager.OnPageChangeListener{

	private ViewPager viewPager;
	private ViewPagerAdapter adapter;
	private List<View> views;
	
	private ImageView[] dots;
	/**
	 * Index of the one enabled dot, kept in step with the selected page by setCurrentDot.
	 */
	private int currentIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.whatsnew_viewpager);
		initViews();
		initDots();
		
	}
	
	private void initViews()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		
		views = new ArrayList<View>();
		views.add(inflater.inflate(R.layout.whatsnew_view1, null));
		views.add(inflater.inflate(R.layout.whatsnew_view2, null));
		views.add(inflater.inflate(R.layout.whatsnew_view3, null));
		
		// Only the third page has the start button; when the app is already running it gets the
		// "back" label and simply closes the guide.
		Button btnStart = (Button) views.get(2).findViewById(R.id.btn_start);
		if(btnStart != null)
		{
			if (((UTUApplication)getApplication()).getIsRunning()) {
				btnStart.setText(R.string.backToEnjoy);
			}else{
				btnStart.setText(R.string.startToEnjoy);
			}
			
			btnStart.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					goToWelcomeActivity();
				}
			});
		}
		
		adapter = new ViewPagerAdapter(this, views);
		
		viewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(this);
		
	}
	
	private void initDots()
	{
		// The ll_dots layout must hold at least one ImageView child per page, in page order; all
		// start disabled and then the first is enabled.
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_dots);
		int psize = views.size();
		dots = new ImageView[psize];
		
		for(int i = 0;i < psize;i++)
		{
			dots[i] = (ImageView) ll.getChildAt(i);
			dots[i].setEnabled(false);
		}
		
		currentIndex = 0;
		dots[currentIndex].setEnabled(true);
	}
	
	private void goToWelcomeActivity(){
		
		// If the app is already running, the guide only finishes, returning to the screens behind
		// it without changing the stored flags.
		if (!((UTUApplication)getApplication()).getIsRunning()) {
			setUnableGuid();
			
			if (!ShortCutUtils.hasShortcut(this)) 
	        	ShortCutUtils.addShortCut(this, WhatsNewActivity.this.getString(R.string.app_name), R.drawable.app_icon_512, WelcomeActivity.class);
			
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
		}


		finish();
	}
	
	/**
	 * 设置不再启动引导页
	 */
	private void setUnableGuid(){
		// The version code stored here is what WelcomeActivity compares with the running app on
		// the next launch.
		if (!((UTUApplication)getApplication()).getIsRunning()) {
			SharedPreferencesLogin sp = new SharedPreferencesLogin(this,
					"Login_Default");

			sp.setVersionCode(((UTUApplication) getApplication())
					.getAppVersionCode());

			sp.setIsFirst(false);
		}

	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int position) {
		setCurrentDot(position);
	}
	
	private void setCurrentDot(int position){
		// Out-of-range positions and reselecting the current page are ignored, so exactly one dot
		// stays enabled.
		if(position < 0 || position > views.size()-1 || currentIndex == position){
			return;
		}
		
		dots[currentIndex].setEnabled(false);
		currentIndex = position;
		dots[currentIndex].setEnabled(true);
	}
}
