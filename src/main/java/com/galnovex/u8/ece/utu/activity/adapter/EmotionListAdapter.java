/*
 * Supplies one emoticon cell per entry of an array of drawable resource IDs. Each cell is a new
 * LinearLayout wrapping an ImageView whose background is that drawable, and it is built on every
 * call without reusing the passed view.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 表情adapter
 * 
 */
public class EmotionListAdapter extends BaseAdapter {
	private Context context;
	private int[] emotions;

	public EmotionListAdapter(Context context, int[] emotions) {
		this.context = context;
		this.emotions = emotions;
	}

	@Override
	public int getCount() {
		return emotions.length;
	}

	@Override
	public Object getItem(int postion) {
		return emotions[postion];
	}

	@Override
	public long getItemId(int position) {
		// Every item reports ID 0; positions are not used as IDs.
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int positon, View view, ViewGroup parent) {
		LinearLayout layout = new LinearLayout(context);
		ImageView iamgeView = new ImageView(context);
		// The ImageView has no image content, so its wrap-content size comes from this background
		// drawable.
		iamgeView.setBackgroundResource(emotions[positon]);
		iamgeView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(iamgeView);
		return layout;
	}
}
