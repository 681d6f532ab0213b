/*
 * Activity styled as a dialog that shows a title, a message rendered from HTML and up to two
 * buttons, all taken from a UTUDialogArgus passed as the UTUDialog_Argus extra. onCreate wires the
 * views and calls the addView hook, which is empty here and public so a subclass can add content
 * through getContainer(). It then applies the arguments and turns off finishing on outside
 * touches. OK finishes with RESULT_OK, while the cancel button or the top cancel image finishes
 * with RESULT_CANCELED, so the caller reads the choice from its activity result.
 */
package com.galnovex.u8.ece.utu.activity;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.common.Log;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.Serializable;

public class UTUDialog extends BaseActivity {
	private LinearLayout llDialogBody;
	private ImageView imgvCancel;
	private RelativeLayout rlCancel;
	private RelativeLayout rlOK;
	private TextView tvTitle;
	private TextView tvMsg;
	/**
	 * Copied from the arguments. Without the extra it stays false, so back presses are ignored and
	 * only the buttons can close the dialog.
	 */
	private boolean isOutSideCancel;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.dialog);
		setContentView(R.layout.utu_dialog);
		initView();
		addView();
		initData();
		setMode();
	}
	@SuppressLint("NewApi")
	private void setMode(){
		// setFinishOnTouchOutside exists only from API 11, so older versions skip the call.
		if(Build.VERSION.SDK_INT>10)
			setFinishOnTouchOutside(false);
	}
	public void initView() {
		llDialogBody =(LinearLayout)findViewById(R.id.ll_dialog_body);
		imgvCancel = (ImageView)findViewById(R.id.imgv_dialog_cancel);
		rlCancel = (RelativeLayout)findViewById(R.id.rl_dialog_cancel);
		rlOK =(RelativeLayout)findViewById(R.id.rl_dialog_ok);
		tvTitle = (TextView)findViewById(R.id.tv_dialog_title);
		tvMsg = (TextView)findViewById(R.id.tv_dialog_msg);
		// Going by the ids, tvLeft labels the OK button and tvRight labels the cancel button.
		tvLeft = (TextView)findViewById(R.id.tv_dialog_sure);
		tvRight = (TextView)findViewById(R.id.tv_dialog_cancel);
		imgvCancel.setOnClickListener(getClickListener());
		rlCancel.setOnClickListener(getClickListener());
		rlOK.setOnClickListener(getClickListener());
	}
	private View.OnClickListener getClickListener(){
		return new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				int id = v.getId();
				switch (id) {
				case R.id.imgv_dialog_cancel:
				case R.id.rl_dialog_cancel:
					cancel();
					break;
				case R.id.rl_dialog_ok:
					sure();
					break;
				}
			}
			
		};
	}
	private void cancel(){
		this.setResult(RESULT_CANCELED);
		finish();
	}
	public void sure(){
		this.setResult(RESULT_OK);
		finish();
	}
	public LinearLayout getContainer() {
		return llDialogBody;
	}
	public void addView() {
	}
	public void initData() {
		Serializable serializable = getIntent().getSerializableExtra("UTUDialog_Argus");
		if(serializable!=null){
			// If the cast throws, this default object is kept, so the dialog still fills in with
			// empty texts and two buttons.
			UTUDialogArgus argus = new UTUDialogArgus();
			try{
				argus = (UTUDialogArgus)serializable;
			}catch(Exception e){
				Log.e("UTUDiaolg", "类型转换出错："+e.getMessage());
			}
			String msg = argus.msg; 
			String title =argus.title; 
			String leftBtn =argus.leftBtnText; 
			String rightBtn =argus.rightBtnText;
			boolean showPic = argus.showBtnPic;
			int btnCount = argus.btnCount;
			if(!Utils.isNullOrEmpty(title))
				tvTitle.setText(title);
			if(tvMsg!=null)
				tvMsg.setText(Html.fromHtml(msg));
			// A btnCount of 1 hides the cancel button and leaves only OK; any other count shows
			// both.
			if(btnCount==1){
				rlCancel.setVisibility(View.GONE);
			}
			if(!Utils.isNullOrEmpty(leftBtn))
				tvLeft.setText(leftBtn);
			if(!Utils.isNullOrEmpty(rightBtn))
				tvRight.setText(rightBtn);
			if(!showPic){
				View cancelDividerView = findViewById(R.id.cancel_divider);
				View cancelImgView = findViewById(R.id.imgv_utudialog_cancel);
				View okDividerView = findViewById(R.id.ok_divider);
				View okImgView = findViewById(R.id.imgv_utudialog_ok);
				cancelDividerView.setVisibility(View.GONE);
				cancelImgView.setVisibility(View.GONE);
				okDividerView.setVisibility(View.GONE);
				okImgView.setVisibility(View.GONE);
			}
			isOutSideCancel = argus.isOutSideCancel;
			// With outside cancel off, the top cancel image is hidden as well, matching
			// onBackPressed doing nothing in that case.
			if(!isOutSideCancel)
				imgvCancel.setVisibility(View.GONE);
		}
	}
	@Override
	public void onBackPressed() {
		// cancel() sets the result and finishes, and the super call then runs too.
		if(isOutSideCancel){
			cancel();
			super.onBackPressed();
		}
	}
	public TextView getEditView() {
		return tvMsg;
	}

	private TextView tvLeft;
	private TextView tvRight;
}
