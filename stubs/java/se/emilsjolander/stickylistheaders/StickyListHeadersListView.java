/*
 * Stand-in for the app's modified copy of emilsjolander's StickyListHeaders (the served 2.7.0 AAR lacks
 * the setIsClipToHeaderMargin/setClipToHeaderMargin that the app calls): a ListView whose items show
 * their section header above the first item of each section, and a copy of the header of the section
 * at the top pinned over the list, its top at the header margin and pushed up by the next section's
 * header. With clip-to-header-margin on, the pinned header is not drawn above that margin. The view's
 * padding is the list's.
 */
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

public class StickyListHeadersListView extends FrameLayout {

    private final ListView mList;
    private AdapterWrapper mAdapter;
    private View mHeader;
    private long mHeaderId;
    private boolean mAreHeadersSticky = true;
    private boolean mDrawingListUnderStickyHeader = true;
    private boolean mIsClipToHeaderMargin;
    private int mHeaderMargin;
    private AbsListView.OnScrollListener mOnScrollListener;
    private final Runnable mUpdateAfterLayout = new Runnable() {
        @Override
        public void run() {
            updateStickyHeader();
        }
    };

    public StickyListHeadersListView(Context context) {
        this(context, null);
    }

    /**
     * Apart from what FrameLayout reads itself, only the padding comes from attrs here, and it is
     * moved onto the list. The library's own view also reads its list attributes from the layout,
     * such as the divider, the divider height, whether headers stick and whether the list is drawn
     * under the sticky header, but this stub ignores them.
     */
    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mList = new ListView(context);
        mList.setPadding(getPaddingLeft(), super.getPaddingTop(), getPaddingRight(), getPaddingBottom());
        super.setPadding(0, 0, 0, 0);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (isInLayout()) {
                    // the list calls this inside the layout pass, which no pinned header is added to or taken from
                    removeCallbacks(mUpdateAfterLayout);
                    post(mUpdateAfterLayout);
                } else {
                    updateStickyHeader();
                }
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
        addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ListView getWrappedList() {
        return mList;
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        clearStickyHeader();
        mAdapter = adapter == null ? null : new AdapterWrapper(getContext(), adapter);
        mList.setAdapter(mAdapter);
    }

    public void addHeaderView(View view) {
        mList.addHeaderView(view);
    }

    public void addFooterView(View view) {
        mList.addFooterView(view);
    }

    public void setDivider(Drawable divider) {
        mList.setDivider(divider);
    }

    public void setDividerHeight(int height) {
        mList.setDividerHeight(height);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setAreHeadersSticky(boolean sticky) {
        mAreHeadersSticky = sticky;
        updateStickyHeader();
    }

    public void setDrawingListUnderStickyHeader(boolean drawingUnder) {
        mDrawingListUnderStickyHeader = drawingUnder;
        invalidate();
    }

    public void setIsClipToHeaderMargin(boolean clip) {
        mIsClipToHeaderMargin = clip;
        updateStickyHeader();
    }

    /** The distance from the top at which headers stick. */
    public void setClipToHeaderMargin(int margin) {
        mHeaderMargin = margin;
        updateStickyHeader();
    }

    @Override
    public void setClipToPadding(boolean clipToPadding) {
        super.setClipToPadding(clipToPadding);
        if (mList != null) {
            mList.setClipToPadding(clipToPadding);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (mList == null) {
            super.setPadding(left, top, right, bottom);
        } else {
            mList.setPadding(left, top, right, bottom);
        }
    }

    @Override
    public int getPaddingTop() {
        return mList == null ? super.getPaddingTop() : mList.getPaddingTop();
    }

    private void clearStickyHeader() {
        if (mHeader != null) {
            removeView(mHeader);
            mHeader = null;
        }
    }

    private void updateStickyHeader() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        int top = mHeaderMargin + (mList.getClipToPadding() ? mList.getPaddingTop() : 0);
        // the list child at the sticky line
        int index = 0;
        while (index < mList.getChildCount() && mList.getChildAt(index).getBottom() <= top) {
            index++;
        }
        int position = mList.getFirstVisiblePosition() + index - mList.getHeaderViewsCount();
        if (!mAreHeadersSticky || index >= mList.getChildCount() || mList.getChildAt(0).getTop() > top
                || position < 0 || position >= count) {
            clearStickyHeader();
            return;
        }
        long headerId = mAdapter.mDelegate.getHeaderId(position);
        if (mHeader == null || headerId != mHeaderId) {
            View header = mAdapter.mDelegate.getHeaderView(position, null, this);
            clearStickyHeader();
            mHeader = header;
            mHeaderId = headerId;
            addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            measureHeader();
        }
        // pushed up by the next section's header
        int headerTop = top;
        int height = mHeader.getMeasuredHeight();
        for (int i = index + 1; i < mList.getChildCount(); i++) {
            int p = mList.getFirstVisiblePosition() + i - mList.getHeaderViewsCount();
            if (p >= 0 && p < count && mAdapter.isSectionStart(p)) {
                headerTop = Math.min(headerTop, mList.getChildAt(i).getTop() - height);
                break;
            }
        }
        mHeader.setTranslationY(headerTop);
        mHeader.setClipBounds(mIsClipToHeaderMargin && headerTop < mHeaderMargin
                ? new Rect(0, mHeaderMargin - headerTop, getWidth(), height) : null);
    }

    private void measureHeader() {
        if (getWidth() > 0) {
            mHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == mList && mHeader != null && !mDrawingListUnderStickyHeader) {
            canvas.save();
            canvas.clipRect(0, mHeader.getTranslationY() + mHeader.getHeight(), getWidth(), getHeight());
            boolean more = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return more;
        }
        return super.drawChild(canvas, child, drawingTime);
    }
}
