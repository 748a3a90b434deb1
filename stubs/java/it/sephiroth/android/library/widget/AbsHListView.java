/*
 * Stand-in for the hlistview library's AbsHListView (not served by any registry): a horizontal list that
 * lays out only the views that show, left to right with a divider gap, scrolls them by drag and fling,
 * recycles item views that leave the view (telling the RecyclerListener) and reports scrolling to the
 * OnScrollListener. List positions count the header views first, then the adapter's items, then the
 * footer views; headers and footers are never recycled.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(AbsHListView view, int scrollState);

        void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public interface RecyclerListener {
        void onMovedToScrapHeap(View view);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        /** The adapter's view type of an item view, for its reuse. */
        int viewType;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    final ArrayList<View> mHeaderViews = new ArrayList<View>();
    final ArrayList<View> mFooterViews = new ArrayList<View>();
    ListAdapter mAdapter;
    /**
     * Only a gap is left between items here and nothing is drawn in it, unlike the library's
     * HListView, which paints its divider drawable in that gap.
     */
    int mDividerWidth;
    boolean mDataChanged = true;

    /** List position of the first child. */
    private int mFirstPosition;
    /** Left edge of the first child, or where it goes while there is none. */
    private int mFirstLeft;
    private final SparseArray<ArrayList<View>> mScrapViews = new SparseArray<ArrayList<View>>();
    private RecyclerListener mRecyclerListener;
    private OnScrollListener mOnScrollListener;
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;
    private int mLastFlingX;

    final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int x = mScroller.getCurrX();
                int dx = x - mLastFlingX;
                mLastFlingX = x;
                if (dx == 0 || scrollByPixels(dx)) {
                    postOnAnimation(this);
                    return;
                }
                mScroller.forceFinished(true);
            }
            setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
        }
    };

    public AbsHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mFirstLeft = getPaddingLeft();
    }

    public void setRecyclerListener(RecyclerListener listener) {
        mRecyclerListener = listener;
    }

    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
        reportScroll();
    }

    /** Back to the first position with no views kept from the previous adapter. */
    void resetList() {
        mScroller.forceFinished(true);
        while (getChildCount() > 0) {
            recycle(getChildCount() - 1);
        }
        mScrapViews.clear();
        mFirstPosition = 0;
        mFirstLeft = getPaddingLeft();
        mDataChanged = true;
        requestLayout();
    }

    private int getTotalCount() {
        return mHeaderViews.size() + (mAdapter == null ? 0 : mAdapter.getCount()) + mFooterViews.size();
    }

    /** The adapter index of a list position, or -1 for a header or footer. */
    private int toAdapterIndex(int position) {
        int index = position - mHeaderViews.size();
        return index >= 0 && mAdapter != null && index < mAdapter.getCount() ? index : -1;
    }

    private View obtainView(int position) {
        int index = toAdapterIndex(position);
        if (index < 0) {
            return position < mHeaderViews.size() ? mHeaderViews.get(position)
                    : mFooterViews.get(position - mHeaderViews.size() - (mAdapter == null ? 0 : mAdapter.getCount()));
        }
        int type = mAdapter.getItemViewType(index);
        ArrayList<View> scrap = type < 0 ? null : mScrapViews.get(type);
        View convertView = scrap == null || scrap.isEmpty() ? null : scrap.remove(scrap.size() - 1);
        View view = mAdapter.getView(index, convertView, this);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        LayoutParams lp = params instanceof LayoutParams ? (LayoutParams) params : params == null
                ? (LayoutParams) generateDefaultLayoutParams() : new LayoutParams(params.width, params.height);
        lp.viewType = type;
        view.setLayoutParams(lp);
        return view;
    }

    /** Removes the child at index; an item view goes to the scrap heap. */
    private void recycle(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        if (mHeaderViews.contains(child) || mFooterViews.contains(child)) {
            return;
        }
        int type = ((LayoutParams) child.getLayoutParams()).viewType;
        if (type >= 0) {
            ArrayList<View> scrap = mScrapViews.get(type);
            if (scrap == null) {
                scrap = new ArrayList<View>();
                mScrapViews.put(type, scrap);
            }
            scrap.add(child);
        }
        if (mRecyclerListener != null) {
            mRecyclerListener.onMovedToScrapHeap(child);
        }
    }

    private void measureItem(View child, int availableHeight, boolean exactHeight) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            lp = generateDefaultLayoutParams();
        }
        int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec;
        if (lp.height >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else if (!exactHeight) {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(availableHeight,
                    lp.height == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        }
        child.measure(widthSpec, heightSpec);
    }

    private void placeItem(View child, int index, int left) {
        if (child.getParent() != this) {
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            addViewInLayout(child, index, lp == null ? generateDefaultLayoutParams() : lp, true);
        }
        measureItem(child, getHeight() - getPaddingTop() - getPaddingBottom(), true);
        int top = getPaddingTop();
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            // as tall as the first item
            int itemHeight = 0;
            int total = getTotalCount();
            if (total > 0) {
                int position = toAdapterIndex(mHeaderViews.size()) >= 0 ? mHeaderViews.size() : 0;
                int index = position - mFirstPosition;
                View item = index >= 0 && index < getChildCount() ? getChildAt(index) : obtainView(position);
                measureItem(item, 0, false);
                itemHeight = item.getMeasuredHeight();
                if (item.getParent() != this && toAdapterIndex(position) >= 0) {
                    int type = ((LayoutParams) item.getLayoutParams()).viewType;
                    if (type >= 0) {
                        if (mScrapViews.get(type) == null) {
                            mScrapViews.put(type, new ArrayList<View>());
                        }
                        mScrapViews.get(type).add(item);
                    }
                }
            }
            int wanted = itemHeight + getPaddingTop() + getPaddingBottom();
            height = heightMode == MeasureSpec.AT_MOST ? Math.min(height, wanted) : wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mDataChanged) {
            mDataChanged = false;
            while (getChildCount() > 0) {
                recycle(getChildCount() - 1);
            }
            int total = getTotalCount();
            if (mFirstPosition >= total) {
                mFirstPosition = 0;
                mFirstLeft = getPaddingLeft();
            }
        } else {
            int left = mFirstLeft;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                placeItem(child, i, left);
                left = child.getRight() + mDividerWidth;
            }
        }
        fill();
        // no gap after the last item while earlier ones are out of view
        int count = getChildCount();
        if (count > 0 && mFirstPosition + count >= getTotalCount()) {
            int gap = getWidth() - getPaddingRight() - getChildAt(count - 1).getRight();
            int hidden = mFirstPosition > 0 ? gap : getPaddingLeft() - getChildAt(0).getLeft();
            if (gap > 0 && hidden > 0) {
                offsetItems(Math.min(gap, hidden));
                fill();
            }
        }
        reportScroll();
    }

    /** Adds the views that come into sight at both ends and removes those out of sight. */
    private void fill() {
        int total = getTotalCount();
        int count = getChildCount();
        int nextLeft = count == 0 ? mFirstLeft : getChildAt(count - 1).getRight() + mDividerWidth;
        for (int position = mFirstPosition + count; nextLeft < getWidth() && position < total; position++) {
            View child = obtainView(position);
            placeItem(child, -1, nextLeft);
            nextLeft = child.getRight() + mDividerWidth;
        }
        while (mFirstPosition > 0 && getChildCount() > 0 && getChildAt(0).getLeft() > 0) {
            mFirstPosition--;
            View child = obtainView(mFirstPosition);
            int right = getChildAt(0).getLeft() - mDividerWidth;
            placeItem(child, 0, right);
            child.offsetLeftAndRight(-child.getMeasuredWidth());
        }
        while (getChildCount() > 1 && getChildAt(0).getRight() <= 0) {
            recycle(0);
            mFirstPosition++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= getWidth()) {
            recycle(getChildCount() - 1);
        }
        if (getChildCount() > 0) {
            mFirstLeft = getChildAt(0).getLeft();
        }
    }

    private void offsetItems(int dx) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(dx);
        }
        mFirstLeft += dx;
    }

    /**
     * Moves the content left by dx pixels (right when negative), no further than the ends allow.
     * Returns false when it could not move at all.
     */
    boolean scrollByPixels(int dx) {
        boolean moved = false;
        while (dx != 0 && getChildCount() > 0) {
            int count = getChildCount();
            int step = Math.max(-getWidth() / 2, Math.min(getWidth() / 2, dx));
            // Scrolling stops flat at either end with no over-scroll or edge glow, unlike the
            // library's list, which can show an edge effect there.
            if (step > 0 && mFirstPosition + count >= getTotalCount()) {
                step = Math.min(step, getChildAt(count - 1).getRight() - (getWidth() - getPaddingRight()));
            } else if (step < 0 && mFirstPosition == 0) {
                step = Math.max(step, getChildAt(0).getLeft() - getPaddingLeft());
            }
            if (step <= 0 && dx > 0 || step >= 0 && dx < 0) {
                break;
            }
            offsetItems(-step);
            fill();
            dx -= step;
            moved = true;
        }
        if (moved) {
            reportScroll();
            invalidate();
        }
        return moved;
    }

    private void reportScroll() {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), getTotalCount());
        }
    }

    private void setScrollState(int state) {
        if (state != mScrollState) {
            mScrollState = state;
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(this, state);
            }
        }
    }

    private void startDrag() {
        mDragging = true;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDragging = false;
                if (!mScroller.isFinished()) {
                    // a touch stops a fling and takes over the scroll
                    mScroller.forceFinished(true);
                    removeCallbacks(mFlingRunnable);
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag();
                    mLastX = ev.getX();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            // A held touch never becomes a long press or pressed state here, unlike the library's
            // list, which reports long item clicks to its listener.
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
                    startDrag();
                }
                if (mDragging) {
                    int dx = (int) (mLastX - x);
                    if (dx != 0) {
                        scrollByPixels(dx);
                        mLastX -= dx;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) -mVelocityTracker.getXVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        mLastFlingX = 0;
                        mScroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                        setScrollState(OnScrollListener.SCROLL_STATE_FLING);
                        postOnAnimation(mFlingRunnable);
                    } else {
                        setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                    }
                } else {
                    // Any item under the finger is clicked, even one the adapter reports as
                    // disabled, unlike the library's list, which clicks only enabled positions.
                    clickItemAt((int) x);
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                }
                endTouch();
                return true;
            default:
                return true;
        }
    }

    private void clickItemAt(int x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                int position = mFirstPosition + i;
                int index = toAdapterIndex(position);
                performItemClick(child, position, index < 0 ? -1 : mAdapter.getItemId(index));
                return;
            }
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endTouch() {
        mDragging = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
}
