/*
 * Feeds a list of color swatches for choosing a profile picture color and marks the one equal to
 * currentColor. Each entry of colorList is a color resource ID that is resolved through the
 * context's resources when drawn. currentColor is compared against those IDs, so it must be one of
 * them to be marked. Row views are reused through a HoldView tag.
 */
package com.galnovex.u8.ece.utu.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnovex.u8.ece.utu.R;

import java.util.List;

/**
 * 设置头像时的颜色选择列表的适配器
 * 
 */
public class ColorPhotoAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Color resource ID of the highlighted swatch, matched by value against the colorList entries.
	 */
	private int currentColor; // 默认选择项，即当前选中的颜色
	private List<Integer> colorList;
	private Context context;

	public ColorPhotoAdapter(Context context, List<Integer> colorList,
			int currentColor) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.colorList = colorList;
		this.currentColor = currentColor;
		this.context = context;
	}

	@Override
	public int getCount() {
		return colorList != null ? colorList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return colorList != null ? colorList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HoldView view = null;
		if (convertView == null) {
			view = new HoldView();
			convertView = inflater.inflate(R.layout.set_photo_color_item, null);
			view.imgvChkState = (ImageView) convertView
					.findViewById(R.id.imgv_set_photo_state);
			convertView.setTag(view);
		} else {
			view = (HoldView) convertView.getTag();
		}

		view.imgvChkState.setBackgroundColor(context.getResources().getColor(
				colorList.get(position)));
		// The Integer from the list is unboxed here, so this compares values, not references.
		if (colorList.get(position) == currentColor) {
			// 背景变深色
			view.imgvChkState
					.setImageResource(R.drawable.commonkit_selete_icon_thisone);
			// The whole row background is set on both branches, so a reused row never keeps the
			// previous row's highlight.
			convertView.setBackgroundColor(context.getResources().getColor(
					R.color.border));
		} else {
			// 从深色背景转为浅色
			view.imgvChkState.setImageDrawable(null);
			convertView.setBackgroundColor(context.getResources().getColor(
					R.color.white));
		}

		return convertView;
	}

	/**
	 * 设置当前颜色
	 * 
	 * @param currentColor
	 */
	public void setCurrentColor(int currentColor) {
		// Only stores the value; rows change only after the caller triggers a redraw, for example
		// with notifyDataSetChanged.
		this.currentColor = currentColor;
	}

	class HoldView {
		ImageView imgvChkState;
	}
}
