/*
 * Adds pull-to-refresh and load-more to a ListView through two views it creates itself: a header
 * row whose height follows the finger and a footer row added on demand. onTouchEvent grows the
 * header while the list sits at its first row. Releasing past the threshold sets mRefreshing and
 * calls onRefresh. A footer tap, or stopping a scroll on the last row, sets mLoading and calls
 * onLoadMore. The two flags keep the two operations apart until the host calls onLoaded, which
 * clears both and folds the header.
 */
package com.bradanix.im.lezhuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-down refresh and a load-more footer. Pulling the top row down far enough and letting go
 * calls onRefresh; tapping the footer, or scrolling to it, calls onLoadMore. onLoaded ends either.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    private IXListViewListener mListener;
    private boolean mEnablePullRefresh;
    private boolean mEnablePullLoad;
    private boolean mRefreshing;
    private boolean mLoading;
    private boolean mFooterAdded;
    /**
     * -1 means no gesture is being tracked, so the first MOVE after a reset starts from its own
     * position with a delta of 0.
     */
    private float mLastY = -1;
    /**
     * 50dp in pixels, used as both the pull threshold and the footer height; at density 3 it is
     * 150px.
     */
    private final int mRefreshHeight;
    private final TextView mHeader;
    private final TextView mFooter;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshHeight = (int) (50 * getResources().getDisplayMetrics().density);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        // The header starts at height 0, so it takes no space until it is pulled.
        mHeader.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Not selectable, so taps on the header row are not treated as item clicks.
        addHeaderView(mHeader, null, false);
        mFooter = new TextView(context);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, mRefreshHeight));
        mFooter.setText("加载更多");
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // The list listens to its own scrolling to trigger load-more.
        setOnScrollListener(this);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
    }

    /**
     * Ends a refresh or a load: the header folds up and the footer reads "加载更多" again.
     */
    public void onLoaded() {
        mRefreshing = false;
        mLoading = false;
        // Folds the header even after a load-more, when it is already at 0.
        setHeaderHeight(0);
        mFooter.setText("加载更多");
    }

    public void addFooter() {
        if (!mFooterAdded) {
            addFooterView(mFooter);
            mFooterAdded = true;
        }
    }

    public void removeFooter() {
        if (mFooterAdded) {
            removeFooterView(mFooter);
            mFooterAdded = false;
        }
    }

    private void startLoadMore() {
        // The guard drops the call while either operation runs, while load is disabled, when the
        // footer is absent, or when no listener is set, so onLoadMore fires at most once until
        // onLoaded.
        if (mEnablePullLoad && mFooterAdded && !mLoading && !mRefreshing && mListener != null) {
            mLoading = true;
            mFooter.setText("正在加载...");
            mListener.onLoadMore();
        }
    }

    private void setHeaderHeight(int height) {
        // Negative heights are clamped. For example, height 20 with an upward delta of -60 gives
        // 20 + (-30) = -10, which becomes 0.
        mHeader.getLayoutParams().height = Math.max(0, height);
        mHeader.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While pull is disabled or an operation is running, the header is left as it is and only
        // normal scrolling happens.
        if (mEnablePullRefresh && !mRefreshing && !mLoading) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mLastY = ev.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mLastY == -1) {
                        mLastY = ev.getRawY();
                    }
                    float deltaY = ev.getRawY() - mLastY;
                    mLastY = ev.getRawY();
                    int height = mHeader.getLayoutParams().height;
                    // Grows only at the top of the list. An open header follows any movement, but
                    // a closed one opens only on a downward pull. Half the finger travel is
                    // applied, so a 120px drag adds 60px.
                    if (getFirstVisiblePosition() == 0 && (height > 0 || deltaY > 0)) {
                        setHeaderHeight(height + (int) (deltaY / 2));
                        // The label tells the user whether letting go now (height above
                        // mRefreshHeight) would refresh.
                        mHeader.setText(mHeader.getLayoutParams().height > mRefreshHeight ? "松开刷新" : "下拉刷新");
                    }
                    break;
                default:
                    // UP, CANCEL and any other action end the gesture.
                    mLastY = -1;
                    // Past the threshold, the header is held at exactly mRefreshHeight while
                    // refreshing. Otherwise, or with no listener, it folds to 0.
                    if (mHeader.getLayoutParams().height > mRefreshHeight && mListener != null) {
                        mRefreshing = true;
                        setHeaderHeight(mRefreshHeight);
                        mHeader.setText("正在刷新...");
                        mListener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                    break;
            }
        }
        // Always passed on, so the list keeps scrolling during a pull.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // getCount includes the header and footer rows, so this is true when the last row, the
        // footer when added, is visible after scrolling stops.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
