/*
 * Plain-ListView form of the pull container that forwards refresh and load-more to an optional
 * listener, doing nothing when none is set, and exposes the list and a header reset.
 */
package com.galnovex.u8.ece.utu.CustomControl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullDownView extends PullDownBase {

	public interface OnPullDownListener {
		void onRefresh();

		void onMore();
	}

	private OnPullDownListener mOnPullDownListener;

	public PullDownView(Context context) {
		super(context);
	}

	public PullDownView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createListView(Context context) {
		return new ListView(context);
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mOnPullDownListener = listener;
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * Can be called from a background thread, because the reset is posted to the main thread when
	 * needed.
	 */
	public void hideHeaderView() {
		hideHeader();
	}

	@Override
	protected void onRefresh() {
		if (mOnPullDownListener != null)
			mOnPullDownListener.onRefresh();
	}

	@Override
	protected void onMore() {
		if (mOnPullDownListener != null)
			mOnPullDownListener.onMore();
	}
}
