/*
 * Maps a list's flat row positions onto (section, index) pairs for subclasses that think in
 * sections; the first row of each section is its header. Each lookup walks the sections from the
 * first, summing getCountForSection(i) + 1, so its cost grows with the number of sections and
 * every answer comes from the subclass's current counts. Headers and items use separate view
 * types, so the list only ever offers a convertView of the matching kind.
 */
package net.zendalia.yuntu.framework.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * An adapter of sections: each section is one header row followed by its item rows, laid out
 * flat for a list. Subclasses give the sections; the flat positions are worked out here.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    @Override
    public final int getCount() {
        int count = 0;
        int sections = getSectionCount();
        for (int i = 0; i < sections; i++) {
            // The +1 is the section's header row; sections of 2 and 3 items give 3 + 4 = 7 rows.
            count += getCountForSection(i) + 1;
        }
        return count;
    }

    @Override
    public final Object getItem(int position) {
        int section = getSectionForPosition(position);
        int inSection = getPositionInSectionForPosition(position);
        // Header rows have no item: they give null here and -1 in getItemId.
        return inSection < 0 ? null : getItem(section, inSection);
    }

    @Override
    public final long getItemId(int position) {
        int section = getSectionForPosition(position);
        int inSection = getPositionInSectionForPosition(position);
        return inSection < 0 ? -1 : getItemId(section, inSection);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        int inSection = getPositionInSectionForPosition(position);
        if (inSection < 0) {
            return getSectionHeaderView(section, convertView, parent);
        }
        return getItemView(section, inSection, convertView, parent);
    }

    @Override
    public final int getItemViewType(int position) {
        return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public final int getViewTypeCount() {
        // Matches the two types above, TYPE_HEADER 0 and TYPE_ITEM 1; getItemViewType must stay
        // below this count.
        return 2;
    }

    /** The section that holds the flat position (the last section past the end). */
    public int getSectionForPosition(int position) {
        int start = 0;
        int sections = getSectionCount();
        for (int i = 0; i < sections; i++) {
            // end is one past the section's last row. With sections of 2 and 3 items, rows 0 to 2
            // belong to section 0 and rows 3 to 6 to section 1.
            int end = start + getCountForSection(i) + 1;
            if (position < end) {
                return i;
            }
            start = end;
        }
        // A position past the end gives the last section, and -1 when there are no sections.
        return sections - 1;
    }

    /** The item's index in its section, -1 for the section's header row. */
    public int getPositionInSectionForPosition(int position) {
        int start = 0;
        int sections = getSectionCount();
        for (int i = 0; i < sections; i++) {
            int end = start + getCountForSection(i) + 1;
            if (position < end) {
                // In that example, row 4 gives 4 - 3 - 1 = 0, the first item of section 1; row 3
                // gives -1, its header.
                return position - start - 1;
            }
            start = end;
        }
        // A position past the end counts as a header row.
        return -1;
    }

    public boolean isSectionHeader(int position) {
        return getPositionInSectionForPosition(position) < 0;
    }
}
