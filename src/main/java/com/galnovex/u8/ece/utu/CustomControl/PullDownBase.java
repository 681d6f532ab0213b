/*
 * Wraps a list built by the subclass between a hidden refresh header and a load-more footer, and
 * turns gestures into onRefresh and onMore calls. A downward drag at the top of the list is
 * intercepted and slides the header down by half the finger distance. Releasing past the header's
 * height enters the refreshing state and calls onRefresh. Reaching the last row or tapping the
 * footer calls onMore. Callers end each operation with a notify method, which posts to the main
 * thread to reset the header or footer.
 */
package com.galnovex.u8.ece.utu.CustomControl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovex.u8.ece.utu.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新、底部加载更多的列表容器，PullDownView 与 PullToRefreshExpandableListView 共用
 */
abstract class PullDownBase extends LinearLayout {

	/**
	 * Message codes for mUIHandler; the notify methods post these so they may be called from any
	 * thread.
	 */
	private static final int WHAT_DID_LOAD_DATA = 1;
	private static final int WHAT_DID_REFRESH = 2;
	private static final int WHAT_DID_MORE = 3;
	private static final int WHAT_HIDE_HEADER = 4;

	/**
	 * Header states kept in mState; while STATE_REFRESHING no new pull starts and startMore is
	 * ignored.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	private static final float PULL_RATIO = 2f;

	private View mHeaderView;
	private ImageView mHeaderArrow;
	private TextView mHeaderText;
	private TextView mHeaderDate;
	private View mHeaderLoading;
	private int mHeaderHeight;

	private LinearLayout mFooterContainer;
	private View mFooterView;
	private TextView mFooterText;
	private View mFooterLoading;

	protected ListView mListView;

	private int mState = STATE_DONE;
	private boolean mIsShowFoot = true;
	private boolean mIsLoadingMore = false;
	/**
	 * Set once a drag is intercepted; while it is true, onTouchEvent handles the gesture instead
	 * of the list.
	 */
	private boolean mIsPulling = false;
	private float mDownY;
	private int mTouchSlop;
	private ViewTreeObserver mObserver;

	public PullDownBase(Context context) {
		super(context);
		init(context);
	}

	public PullDownBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	protected abstract ListView createListView(Context context);

	protected abstract void onRefresh();

	protected abstract void onMore();

	/**
	 * Runs from both constructors, before subclass field initializers, so createListView must not
	 * depend on subclass fields.
	 */
	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = inflater.inflate(R.layout.pulldown_header, this, false);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.pulldown_header_arrow);
		mHeaderText = (TextView) mHeaderView.findViewById(R.id.pulldown_header_text);
		mHeaderDate = (TextView) mHeaderView.findViewById(R.id.pulldown_header_date);
		mHeaderLoading = mHeaderView.findViewById(R.id.pulldown_header_loading);
		// The header is measured unconstrained to learn its natural height before layout, so it
		// can be hidden by a negative top margin of that size.
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		headerParams.topMargin = -mHeaderHeight;
		addView(mHeaderView, headerParams);

		mListView = createListView(context);
		mListView.setCacheColorHint(0);
		addView(mListView, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0, 1f));

		// The footer sits in its own container so setIsShowFoot can hide the footer view while the
		// container stays registered as the list footer.
		mFooterContainer = new LinearLayout(context);
		mFooterView = inflater.inflate(R.layout.pulldown_footer, mFooterContainer, false);
		mFooterText = (TextView) mFooterView.findViewById(R.id.pulldown_footer_text);
		mFooterLoading = mFooterView.findViewById(R.id.pulldown_footer_loading);
		mFooterContainer.addView(mFooterView);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startMore();
			}
		});
		// Registered as a non-selectable list footer; taps reach the footer view's own click
		// listener instead.
		mListView.addFooterView(mFooterContainer, null, false);

		setHeaderState(STATE_DONE);
		setFooterIdle();
	}

	public void setIsShowFoot(boolean isShow) {
		mIsShowFoot = isShow;
		mFooterView.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	public void notifyDidLoad() {
		mUIHandler.sendEmptyMessage(WHAT_DID_LOAD_DATA);
	}

	public void notifyDidRefresh() {
		mUIHandler.sendEmptyMessage(WHAT_DID_REFRESH);
	}

	public void notifyDidMore() {
		mUIHandler.sendEmptyMessage(WHAT_DID_MORE);
	}

	protected void hideHeader() {
		// View changes must run on the main thread, so calls from other threads are posted to
		// mUIHandler.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			setHeaderState(STATE_DONE);
		} else {
			mUIHandler.sendEmptyMessage(WHAT_HIDE_HEADER);
		}
	}

	private Handler mUIHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				setHeaderState(STATE_DONE);
				setFooterIdle();
				break;
			case WHAT_DID_REFRESH:
				mHeaderText.setText(R.string.refresh_success);
				mHeaderDate.setText(getContext().getString(R.string.latest_refresh)
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				setHeaderState(STATE_DONE);
				break;
			case WHAT_DID_MORE:
				setFooterIdle();
				break;
			case WHAT_HIDE_HEADER:
				setHeaderState(STATE_DONE);
				break;
			}
		}
	};

	private void setHeaderMargin(int margin) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderView.getLayoutParams();
		// Skips setLayoutParams when the margin is unchanged, avoiding a relayout on move events
		// that leave it the same.
		if (params.topMargin != margin) {
			params.topMargin = margin;
			mHeaderView.setLayoutParams(params);
		}
	}

	private void setHeaderState(int state) {
		mState = state;
		switch (state) {
		case STATE_DONE:
			// Ending in DONE also ends any drag in progress and hides the header again.
			mIsPulling = false;
			setHeaderMargin(-mHeaderHeight);
			mHeaderLoading.setVisibility(View.GONE);
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderArrow.setImageResource(R.drawable.z_arrow_down);
			break;
		case STATE_PULL_TO_REFRESH:
			mHeaderLoading.setVisibility(View.GONE);
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderArrow.setImageResource(R.drawable.z_arrow_down);
			mHeaderText.setText(R.string.pulldown_refresh);
			break;
		case STATE_RELEASE_TO_REFRESH:
			mHeaderLoading.setVisibility(View.GONE);
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderArrow.setImageResource(R.drawable.z_arrow_up);
			mHeaderText.setText(R.string.release_refresh);
			break;
		case STATE_REFRESHING:
			setHeaderMargin(0);
			mHeaderArrow.setVisibility(View.GONE);
			mHeaderLoading.setVisibility(View.VISIBLE);
			mHeaderText.setText(R.string.refreshing);
			break;
		}
	}

	private void setFooterIdle() {
		mIsLoadingMore = false;
		mFooterText.setText(R.string.more);
		mFooterLoading.setVisibility(View.GONE);
	}

	private void startMore() {
		// Ignored while the footer is hidden, a load is already running or a refresh is active.
		if (!mIsShowFoot || mIsLoadingMore || mState == STATE_REFRESHING)
			return;
		mIsLoadingMore = true;
		mFooterText.setText(R.string.onAddingMore);
		mFooterLoading.setVisibility(View.VISIBLE);
		onMore();
	}

	private boolean isReadyForPull() {
		// An empty or not yet laid out list can always be pulled; otherwise the first row must be
		// showing with its top not above the top padding.
		if (mListView.getCount() == 0 || mListView.getChildCount() == 0)
			return true;
		return mListView.getFirstVisiblePosition() == 0
				&& mListView.getChildAt(0).getTop() >= mListView.getPaddingTop();
	}

	private ViewTreeObserver.OnScrollChangedListener mScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
			// Auto-loads when the last row is visible, but only after the list has scrolled past
			// its first row, so a list that fits on screen loads more only when the footer is
			// tapped.
			if (mIsShowFoot && !mIsLoadingMore && mListView.getChildCount() > 0
					&& mListView.getFirstVisiblePosition() > 0
					&& mListView.getLastVisiblePosition() == mListView.getCount() - 1) {
				startMore();
			}
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mObserver = getViewTreeObserver();
		mObserver.addOnScrollChangedListener(mScrollChangedListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing a listener from a dead observer throws, so isAlive is checked first.
		if (mObserver != null && mObserver.isAlive())
			mObserver.removeOnScrollChangedListener(mScrollChangedListener);
		mObserver = null;
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mIsPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Intercepts only a downward move beyond the touch slop while the list is at its top;
			// mDownY is reset here so the header offset is measured from this point.
			if (mState != STATE_REFRESHING && ev.getY() - mDownY > mTouchSlop
					&& isReadyForPull()) {
				mIsPulling = true;
				mDownY = ev.getY();
				setHeaderState(STATE_PULL_TO_REFRESH);
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mIsPulling)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Example: with a header height of 80, a 200 px drag gives offset 100, margin 20 and
			// the release state; a 100 px drag gives offset 50, margin -30 and the pull state.
			int offset = (int) ((ev.getY() - mDownY) / PULL_RATIO);
			if (offset < 0)
				offset = 0;
			setHeaderMargin(offset - mHeaderHeight);
			if (offset >= mHeaderHeight) {
				if (mState != STATE_RELEASE_TO_REFRESH)
					setHeaderState(STATE_RELEASE_TO_REFRESH);
			} else if (mState != STATE_PULL_TO_REFRESH) {
				setHeaderState(STATE_PULL_TO_REFRESH);
			}
			return true;
		case MotionEvent.ACTION_UP:
		// Cancel is treated like release, so a cancelled gesture past the threshold still starts a
		// refresh.
		case MotionEvent.ACTION_CANCEL:
			mIsPulling = false;
			if (mState == STATE_RELEASE_TO_REFRESH) {
				setHeaderState(STATE_REFRESHING);
				onRefresh();
			} else {
				setHeaderState(STATE_DONE);
			}
			return true;
		}
		return true;
	}
}
