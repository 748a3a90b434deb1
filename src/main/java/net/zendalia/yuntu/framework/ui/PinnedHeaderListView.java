/*
 * Tracks which section's header sits at the top of the list and reports it, with a vertical
 * offset, to one listener that draws the pinned copy. The list registers itself as its own scroll
 * listener, forwards each event to any listener set by callers, then recomputes the header. The
 * header view is reused between sections by passing the previous one to the adapter as
 * convertView. Change callbacks fire only when the section or the view actually changes.
 */
package net.zendalia.yuntu.framework.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list of a {@link SectionedBaseAdapter} that keeps the header of the top section pinned: it
 * hands the header view to its listener on each change of the top section, and the offset that
 * pushes it up as the next section's header comes under it.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnHeaderViewChangeListener {
        /** The pinned header is now the header of section, or none (null). */
        void onHeaderViewChange(int section, View header);

        void onHeaderViewOffSet(View header, float offset);
    }

    private OnScrollListener mOnScrollListener;
    private OnHeaderViewChangeListener mOnHeaderViewChangeListener;
    private View mHeaderView;
    /**
     * -1 means no header is pinned; it is paired with a null mHeaderView.
     */
    private int mHeaderSection = -1;

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Goes through super because the override below only stores a listener; this keeps the
        // list itself registered.
        super.setOnScrollListener(this);
    }

    public void setOnHeaderViewChangeListener(OnHeaderViewChangeListener listener) {
        mOnHeaderViewChangeListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // The caller's listener is kept and fed from the two callbacks below, instead of replacing
        // this list as the registered listener.
        mOnScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        // The caller is told first, then the header is updated for the new first visible row.
        updatePinnedHeader(firstVisibleItem, visibleItemCount);
    }

    private void updatePinnedHeader(int firstVisibleItem, int visibleItemCount) {
        ListAdapter adapter = getAdapter();
        // With no sectioned adapter, no rows or no visible rows, the pinned header is cleared.
        if (!(adapter instanceof SectionedBaseAdapter) || adapter.getCount() == 0 || visibleItemCount == 0) {
            setHeader(-1, null);
            return;
        }
        SectionedBaseAdapter sectioned = (SectionedBaseAdapter) adapter;
        int section = sectioned.getSectionForPosition(firstVisibleItem);
        // A view is requested on a section change, or when none is held yet (the first scroll, or
        // after a clear).
        if (section != mHeaderSection || mHeaderView == null) {
            setHeader(section, sectioned.getSectionHeaderView(section, mHeaderView, this));
        }
        float offset = 0;
        // Before layout the height can be 0, which leaves the offset at 0.
        int headerHeight = mHeaderView.getHeight();
        // Only the first section header below the top row matters. For example, a header 60 px
        // tall with the next header's top at 45 gives an offset of -15, pushing the pinned header
        // up by 15 px; a top of 80 gives 0.
        for (int i = 1; i < visibleItemCount; i++) {
            if (sectioned.isSectionHeader(firstVisibleItem + i)) {
                View next = getChildAt(i);
                // A missing child counts as lying just below the header, which gives no offset.
                int top = next == null ? headerHeight : next.getTop();
                if (top < headerHeight) {
                    offset = top - headerHeight;
                }
                break;
            }
        }
        if (mOnHeaderViewChangeListener != null) {
            mOnHeaderViewChangeListener.onHeaderViewOffSet(mHeaderView, offset);
        }
    }

    private void setHeader(int section, View header) {
        // Same section and same view: no callback, so repeated scrolls within a section stay
        // quiet.
        if (section == mHeaderSection && header == mHeaderView) {
            return;
        }
        mHeaderSection = section;
        mHeaderView = header;
        if (mOnHeaderViewChangeListener != null) {
            mOnHeaderViewChangeListener.onHeaderViewChange(section, header);
        }
    }
}
