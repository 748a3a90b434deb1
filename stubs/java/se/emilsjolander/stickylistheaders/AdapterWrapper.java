/*
 * Stand-in for the modified StickyListHeaders copy's adapter wrapper: each item view, with its section
 * header above it when it is the first item of its section, in one vertical WrapperView that carries
 * the item's tag.
 */
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

class AdapterWrapper extends BaseAdapter {

    /** The header (when there is one) above the item, each as tall as it asks, as wide as the list. */
    static class WrapperView extends ViewGroup {

        View mHeader;
        View mItem;

        WrapperView(Context context) {
            super(context);
        }

        void update(View header, View item) {
            if (mHeader != header || mItem != item) {
                removeAllViews();
                if (header != null) {
                    addView(header);
                }
                addView(item);
            }
            mHeader = header;
            mItem = item;
            setTag(item.getTag());
        }

        /**
         * Only the header and the item are measured and stacked here; in the public
         * StickyListHeaders library the wrapper also takes the list's divider and reserves its
         * height between items, which this stub leaves out.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), lp.height >= 0
                        ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height += child.getMeasuredHeight();
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int top = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.layout(0, top, r - l, top + child.getMeasuredHeight());
                top += child.getMeasuredHeight();
            }
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    final StickyListHeadersAdapter mDelegate;
    private final Context mContext;

    AdapterWrapper(Context context, StickyListHeadersAdapter delegate) {
        mContext = context;
        mDelegate = delegate;
        delegate.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    boolean isSectionStart(int position) {
        return position == 0 || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1);
    }

    @Override
    public int getCount() {
        return mDelegate.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mDelegate.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mDelegate.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mDelegate.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return mDelegate.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mDelegate.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mDelegate.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mDelegate.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WrapperView wrapper = convertView instanceof WrapperView ? (WrapperView) convertView : new WrapperView(mContext);
        View item = mDelegate.getView(position, wrapper.mItem, wrapper);
        View header = isSectionStart(position) ? mDelegate.getHeaderView(position, wrapper.mHeader, wrapper) : null;
        if (header == null && wrapper.mHeader != null) {
            // this item starts no section: its wrapper drops the header
            wrapper.removeView(wrapper.mHeader);
            wrapper.mHeader = null;
        }
        wrapper.update(header, item);
        return wrapper;
    }
}
