/*
 * Expandable form of the pull container. The list it creates is an ExpandableListView, so the cast
 * in getExpandableListView always holds. Refresh and load-more go to an optional listener and are
 * ignored when none is set.
 */
package com.galnovex.u8.ece.utu.CustomControl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;
import android.widget.ListView;

public class PullToRefreshExpandableListView extends PullDownBase {

	/**
	 * Declares onMore before onRefresh, unlike PullDownView's listener; the two interfaces are
	 * distinct types and are not interchangeable.
	 */
	public interface OnPullDownListener {
		void onMore();

		void onRefresh();
	}

	private OnPullDownListener mOnPullDownListener;

	public PullToRefreshExpandableListView(Context context) {
		super(context);
	}

	public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createListView(Context context) {
		return new ExpandableListView(context);
	}

	public void setOnPullDownListener(OnPullDownListener listener) {
		mOnPullDownListener = listener;
	}

	public ExpandableListView getExpandableListView() {
		return (ExpandableListView) mListView;
	}

	public void hideHeadView() {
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
