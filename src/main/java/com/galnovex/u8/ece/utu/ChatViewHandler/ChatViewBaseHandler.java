/*
 * Base for chat screen handlers. It holds the chat ID and name, the layout resource, the message
 * list and the adapter that shows it, and the Context and UTUApplication it runs in, and it
 * declares the lifecycle and data hooks that subclasses fill in. setContext must run before
 * getAdapter is used, because it builds the adapter over the current message list when none has
 * been set. ShowMenu builds a popup of link actions (dial, email, extra buttons, copy) and shows
 * it as a translucent dialog.
 */
package com.galnovex.u8.ece.utu.ChatViewHandler;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovex.u8.ece.utu.R;
import com.galnovex.u8.ece.utu.UTUApplication;
import com.galnovex.u8.ece.utu.activity.ChatFormActivity;
import com.galnovex.u8.ece.utu.activity.adapter.ChatMsgViewAdapter;
import com.galnovex.u8.ece.utu.activity.msgentity.ChatEntity;
import com.galnovex.u8.ece.utu.base.tran.TranObject;
import com.galnovex.u8.ece.utu.common.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class ChatViewBaseHandler implements Serializable {

	public ChatViewBaseHandler() {

	}
	
	/**
	 * Dialog last shown by ShowMenu; the button listeners dismiss it through this field, so each
	 * call replaces it.
	 */
	Dialog popupWindow; 

	/**
	 * ChatForm Activity 视图
	 */
	private int _chatView = R.layout.chatform;

	private ChatMsgViewAdapter _adapter;

	/**
	 * List handed to the adapter in setContext; setDataArrays only replaces this field and does
	 * not pass the new list to an adapter that already exists.
	 */
	private List<ChatEntity> _dataArrays = new ArrayList<ChatEntity>();

	private Context _context;

	private UTUApplication _application;

	private String _chatID;
	private String _chatName;

	/** 链接 */
	private String mUrl;

	/**
	 * The link with a leading tel: or mailto: removed; the copy button puts this on the clipboard,
	 * while mUrl keeps the scheme for the dial and email intents.
	 */
	private String mUrlValue;

	public ChatMsgViewAdapter getAdapter() {
		return _adapter;
	}

	public void setAdapter(ChatMsgViewAdapter adapter) {
		_adapter = adapter;
	}

	public List<ChatEntity> getDataArrays() {
		return _dataArrays;
	}

	public void setDataArrays(List<ChatEntity> dataArrays) {

		_dataArrays = dataArrays;
	}

	public String getChatID() {
		return _chatID;
	}

	public void setChatID(String value) {
		_chatID = value;
	}

	public String getChatName() {
		return _chatName;
	}

	public void setChatName(String value) {
		_chatName = value;
	}

	public int getChatView() {
		return _chatView;
	}

	public void setChatView(int value) {
		_chatView = value;
	}

	public abstract void onResume();

	public abstract void onPause();

	public Context getContext() {
		return _context;
	}

	public UTUApplication getApplication() {
		return _application;
	}

	public void setContext(Context value) {
		// The application object comes from the context, so a context whose application is not a
		// UTUApplication makes the cast throw ClassCastException.
		_context = value;
		_application = (UTUApplication) value.getApplicationContext();
		// The adapter is built only once, over whatever list getDataArrays returns at this moment;
		// later calls keep the existing adapter.
		if (getAdapter() == null) {
			_adapter = new ChatMsgViewAdapter(getContext(), getDataArrays());
		}
	}

	public abstract void initData();

	public abstract void initView();

	public abstract void insertData(TranObject msg);

	/** 显示弹出Menu */
	public void ShowMenu(String url, View textView) {
		// Same menu with no extra buttons.
		ShowMenu(url, textView, null);
	}

	/** 弹出Menu */
	@SuppressLint("ResourceAsColor")
	public void ShowMenu(String url, View textView, List<Button> exMenus) {
		// Both start as the full URL; only mUrlValue is stripped below.
		mUrl = url;
		mUrlValue = url;
		LinearLayout popupLayout = new LinearLayout(getContext());
		popupLayout.setOrientation(LinearLayout.VERTICAL);
		popupLayout.setPadding(0, 0, 0, 0);
		popupLayout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams mWClayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mWClayoutParams.setMargins(0, 0, 0, 0);

		popupLayout.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		popupLayout.setLayoutParams(mWClayoutParams);

		LinearLayout.LayoutParams vParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		vParam.setMargins(0, 0, 0, 0);

		if (url.startsWith("tel:")) {
			// replace removes every occurrence, so "tel:100" gives "100".
			mUrlValue = url.replace("tel:", "");
		} else if (url.startsWith("mailto:")) {
			mUrlValue = url.replace("mailto:", "");
		}

		// Button order is the dial or email action first, then any extra buttons, then copy.
		if (url.startsWith("tel:")) {
			Button btnCall = new Button(getContext());
			btnCall.setText(R.string.menu_call);
			btnCall.setLayoutParams(vParam);

			btnCall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Dismisses the dialog stored in the field before starting the intent.
					popupWindow.dismiss();
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(mUrl));
					getContext().startActivity(intent);
				}
			});
			AddMenuBtn(btnCall, popupLayout);
		} else if (url.startsWith("mailto:")) {
			Button btnEmail = new Button(getContext());
			btnEmail.setText(R.string.menu_email);
			btnEmail.setLayoutParams(vParam);

			btnEmail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					popupWindow.dismiss();
					Intent emailintent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse(mUrl));
					getContext().startActivity(emailintent);
				}
			});

			AddMenuBtn(btnEmail, popupLayout);
		}

		// Extra buttons get the same layout params and styling as the built-in ones.
		if (exMenus != null && exMenus.size() > 0) {
			for (Button menu : exMenus) {
				menu.setLayoutParams(vParam);
				AddMenuBtn(menu, popupLayout);
			}
		}

		// A bare "tel:" leaves mUrlValue empty, so no copy button is added.
		if (!Utils.isNullOrEmpty(mUrlValue)) {
			Button btnCopy = new Button(getContext());
			btnCopy.setText(R.string.menu_copy);
			btnCopy.setBackgroundResource(R.drawable.commonkit_button_gray_normal);
			btnCopy.setLayoutParams(vParam);

			btnCopy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					popupWindow.dismiss();
					Utils.setClipBoard(mUrlValue, getContext());

				}
			});
			AddMenuBtn(btnCopy, popupLayout);

		}

		popupLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		
		
		// The dialog is built and shown only when the context is a ChatFormActivity; otherwise the
		// layout is dropped and nothing appears.
		if (getContext() instanceof ChatFormActivity) {
			
			 popupWindow = new AlertDialog.Builder(_context)
			 .setView(popupLayout)
			 .create();
			 
			 popupWindow.setCanceledOnTouchOutside(true);
			 
			 popupWindow.show();
			 
			 // Alpha 0.6 is applied to the shown dialog's window, which makes the whole menu
			 // partly transparent.
			 WindowManager.LayoutParams layoutParams = popupWindow.getWindow().getAttributes();
			 layoutParams.alpha = 0.6f;
			 popupWindow.getWindow().setAttributes(layoutParams);
		}
	}

	/** 加载Menu Button */
	public void AddMenuBtn(Button btnButton, LinearLayout linearLayout) {

		// Every menu button gets the chat_menubtn background and white text, replacing any
		// background set earlier.
		btnButton.setBackgroundResource(R.drawable.chat_menubtn);
		btnButton.setTextColor(Color.rgb(255, 255, 255));
		linearLayout.addView(btnButton);
	}

	/** 加载分隔 */
	public void addDivideImage(LinearLayout linearLayout) {

		// A vertical divider 2 px wide that fills the layout's height.
		LinearLayout.LayoutParams vParam = new LinearLayout.LayoutParams(2,
				LinearLayout.LayoutParams.MATCH_PARENT);
		ImageView imageView = new ImageView(getContext());
		imageView.setLayoutParams(vParam);
		imageView.setBackgroundResource(R.drawable.commonkit_actiongroup_divide);
		linearLayout.addView(imageView);
	}
	
	public String mPhotoPath;

}
