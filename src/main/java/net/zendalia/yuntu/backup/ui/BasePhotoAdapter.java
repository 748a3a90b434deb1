/*
 * Shows lists of photo partitions as a sectioned list that mimics a grid: each partition is a
 * section with a header, and its photo items are packed into rows of a fixed number of cells. The
 * list view reports the usable row width through setValidRowWidth, which derives a square cell
 * size and triggers a redraw. getItemView then builds or reuses a row of cells, and each cell's
 * checkbox and thumbnail are bound to its PhotoItem. The current State object decides checkbox
 * visibility, and check and click events are routed to overridable hooks. View refreshes and
 * listener callbacks are posted through a Handler, so they run on the thread that created the
 * adapter.
 */
package net.zendalia.yuntu.backup.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.zendalia.vl.VLDebug;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.data.PhotoItem;
import net.zendalia.yuntu.data.PhotoPartition;
import net.zendalia.yuntu.framework.ui.MimicGricViewPinnedHeaderListView;
import net.zendalia.yuntu.framework.ui.MimicGridViewAdapter;
import net.zendalia.yuntu.framework.ui.SectionedBaseAdapter;

/**
 * Subclasses supply behaviour by overriding the empty hooks (state changes, check changes, item
 * clicks); this class owns layout, binding and selection queries over mPhotoPartitions.
 */
public abstract class BasePhotoAdapter extends SectionedBaseAdapter implements PhotoPartition.OnLocationUpdateListener,
        MimicGridViewAdapter {

    private static final String TAG = "BasePhotoAdapter";

    /**
     * Message codes for mHandler; for the two update codes, arg1 carries the group position and
     * arg2 the child position.
     */
    private static final int MSG_NOTIFY_DATASET_CHANGED = 0x1001;
    private static final int MSG_NOTIFY_ADAPTER_CHILD_ITEM_UPDATE_LISTENER = 0x1004;
    private static final int MSG_NOTIFY_ADAPTER_GROUP_ITEM_UPDATE_LISTENER = 0x1005;
    protected Context mContext;
    protected List<PhotoPartition> mPhotoPartitions;

    private MimicGricViewPinnedHeaderListView mListView;
    private int mColumnCount;
    private int mItemWidth;
    private int mValidRowWidth;
    private DataManageModel mDataManageModel;
    /**
     * Stays null until setCurrentState is called, so that call must come before singleSelect,
     * multiSelect or normal, which dereference it.
     */
    private State mCurrentState;
    /**
     * Shared static instances, compared by identity during binding; setCurrentState hands this
     * adapter to whichever instance it installs.
     */
    public static final State SINGLE_SELECT_STATE = new SingleSelectState();
    public static final State MULTI_SELECT_STATE = new MultiSelectState();
    public static final State NORMAL_STATE = new NormalState();
    private long mGroupId;  // 此属性只有对组相册的相片有效, 对于时间分区此属性为0
    private int mGroupType; // 组相片的类型, 此属性只有对组相册有效

    private OnAdapterItemUpdateListener mAdapterItemUpdateListener;

    /**
     * This constructor leaves mGroupId at 0, so thumbnails go through the plain
     * requestBitmapThumbnail path; mItemWidth stays 0 until the list view reports a row width.
     */
    public BasePhotoAdapter(Context context, MimicGricViewPinnedHeaderListView listView, int columnCount) {
        mContext = context;
        mPhotoPartitions = new ArrayList<PhotoPartition>();
        mDataManageModel = (DataManageModel) (HuahuaApplication.getInstance().getModelManager().getModel
                ("model_data_manager"));
        mColumnCount = columnCount;
        mItemWidth = 0;
        mListView = listView;
    }

    /**
     * Passing a groupId greater than 0 switches thumbnail loading to the group request that uses
     * groupId and groupType.
     */
    public BasePhotoAdapter(Context context, MimicGricViewPinnedHeaderListView listView, int columnCount, long groupId, int
            groupType) {
        mContext = context;
        mPhotoPartitions = new ArrayList<PhotoPartition>();
        mDataManageModel = (DataManageModel) (HuahuaApplication.getInstance().getModelManager().getModel
                ("model_data_manager"));
        mColumnCount = columnCount;
        mItemWidth = 0;
        mListView = listView;
        mGroupId = groupId;
        mGroupType = groupType;
    }

    /**
     * Installs the state and gives it this adapter, so later transition calls can reach the
     * handleChangeTo hooks.
     */
    public void setCurrentState(State currentState) {
        this.mCurrentState = currentState;
        mCurrentState.setPhotoAdapterContext(this);
    }

    public State getCurrentState() {
        return this.mCurrentState;
    }

    /**
     * The three transition calls only delegate; the installed state decides what the transition
     * does.
     */
    public void singleSelect() {
        mCurrentState.singleSelect();
    }

    public void multiSelect() {
        mCurrentState.multiSelect();
    }

    public void normal() {
        mCurrentState.normal();
    }

    /**
     * Empty hooks for subclasses to react to state changes.
     */
    public void handleChangeToSingleSelectState() {

    }

    public void handleChangeToMultiSelectState() {

    }

    public void handleChangeToNormalState() {

    }

    public void handleChangeToReceivedState() {

    }

    /**
     * Coalesces refreshes: while one dataset-changed message is still queued, no second one is
     * sent, so several calls before the handler runs give one notifyDataSetChanged.
     */
    protected void updateAllViews() {
        if (!mHandler.hasMessages(MSG_NOTIFY_DATASET_CHANGED)) {
            mHandler.sendEmptyMessage(MSG_NOTIFY_DATASET_CHANGED);
        }
    }

    /**
     * arg2 is set to -1 because group updates have no child position; the listener receives only
     * arg1.
     */
    protected void updateGroupView(int groupPos) {
        Message.obtain(mHandler, MSG_NOTIFY_ADAPTER_GROUP_ITEM_UPDATE_LISTENER, groupPos, -1).sendToTarget();
    }

    protected void updateChildView(int groupPos, int childPos) {
        Message.obtain(mHandler, MSG_NOTIFY_ADAPTER_CHILD_ITEM_UPDATE_LISTENER, groupPos, childPos).sendToTarget();
    }

    public void setOnAdapterItemUpdateListener(OnAdapterItemUpdateListener listener) {
        this.mAdapterItemUpdateListener = listener;
    }

    /**
     * Recomputes cell size only when the width actually changes, so repeated reports of the same
     * width do no work.
     */
    @Override
    public void setValidRowWidth(int validRowWidth) {
        VLDebug.logI(TAG + " : setValidRowWidth() : validRowWidth = " + validRowWidth);
        if (mValidRowWidth != validRowWidth) {
            mValidRowWidth = validRowWidth;
            calculateAdapterSize(validRowWidth);
        }
    }

    private int getColumnCount() {
        return mColumnCount;
    }

    /**
     * Worked example: row width 1080, row padding 8 left and 8 right, 4 columns, spacing 4 gives
     * 1064 usable, then (1064 - 3*4) / 4 = 263 per cell; integer division drops any remainder. A
     * width of 0 is skipped so cells are never sized to zero or negative.
     */
    private void calculateAdapterSize(int validRowWidth) {
        VLDebug.logI(TAG + " : calculateAdapterSize()");
        if (validRowWidth != 0) {
            int validChildItemWidth = validRowWidth;
            // A throwaway row is inflated only to read the layout's padding.
            View view = genRowView();
            if (view != null) {
                validChildItemWidth = validRowWidth - view.getPaddingLeft() - view.getPaddingRight();
            }

            int columnWidth = (validChildItemWidth - (getColumnCount() - 1) * getCellHorizontalSpace()) / getColumnCount();
            if (mItemWidth != columnWidth) {
                mItemWidth = columnWidth;
                notifyDataSetChanged();
            }
            VLDebug.logI(TAG + " : calculateAdapterSize() : validRowWidth = " + validRowWidth + ", mItemWidth " +
                    "= " + mItemWidth);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later deletions through
     * deletePhotoItem change that same list.
     */
    public void setPhotoPartitions(List<PhotoPartition> photoPartitions) {
        mPhotoPartitions = photoPartitions;
        this.notifyDataSetChanged();
    }

    @Override
    public int getSectionCount() {
        return mPhotoPartitions.size();
    }

    @Override
    public Object getItem(int section, int position) {
        return null;
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getCountForSection(int section) {
        // Rows per section are the item count divided by columns, rounded up: 10 photos in 4
        // columns give 3 rows, and an empty partition gives 0.
        int childCount = (int) Math.ceil((float) (mPhotoPartitions.get(section).getChildCount()) / getColumnCount());
        return childCount;
    }

    public Object getSection(int sectionPosition) {
        return mPhotoPartitions.get(sectionPosition);
    }

    /**
     * Returns the items of one row, at most the column count; with 10 items and 4 columns, row 2
     * covers indices 8 to 11 but only 8 and 9 exist, so two are returned.
     */
    public Object getSectionChild(int sectionPosition, int childPosition) {
        List<PhotoItem> item = new ArrayList<PhotoItem>();
        int count = getCellCount(sectionPosition);

        for (int i = childPosition * getColumnCount(); i < (childPosition + 1) * getColumnCount(); i++) {
            if (i < count) {
                item.add(mPhotoPartitions.get(sectionPosition).getPhotoItems().get(i));
            }
        }
        return item;
    }

    public int getTotalCellCount() {
        int count = 0;
        int groupCount = getSectionCount();
        for (int i = 0; i < groupCount; i++) {
            count += getCellCount(i);
        }
        return count;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Out-of-range positions are ignored; the partition's toggle receives the inverse of
     * isChecked, then the whole list is redrawn.
     */
    public void checkGroupAllEntries(int sectionPosition, boolean isChecked) {
        if (sectionPosition >= 0 && sectionPosition < getSectionCount()) {
            PhotoPartition groupItem = (PhotoPartition) getSection(sectionPosition);
            if (groupItem != null) {
                groupItem.toggle(!isChecked);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // The header layout is inflated once per recycled view; the holder is cached in the view's
        // tag and the group listener attached at creation.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_photo_list_item_header, null);
            HeaderViewHolder holder = new HeaderViewHolder();
            holder.mDayView = (TextView) convertView.findViewById(R.id.photo_list_item_header_image_day);
            holder.mDateView = (TextView) convertView.findViewById(R.id.photo_list_item_header_date);
            holder.mLocationView = (TextView) convertView.findViewById(R.id.photo_list_item_header_location);
            holder.mSelectView = (CheckBox) convertView.findViewById(R.id.photo_list_item_header_select);
            holder.mSelectView.setOnCheckedChangeListener(mGroupCheckListener);
            convertView.setTag(holder);
        }

        updateAdapterGroupItemView(section, convertView);
        return convertView;
    }

    /**
     * Also registers this adapter as the partition's location listener, so onLocationUpdated can
     * later refresh the matching header.
     */
    public void updateAdapterGroupItemView(int section, View headerview) {
        if (section >= 0 && section < getSectionCount() && mPhotoPartitions != null) {
            PhotoPartition groupItem = mPhotoPartitions.get(section);
            groupItem.setOnLocationUpdateListener(this);
            HeaderViewHolder holder = (HeaderViewHolder) headerview.getTag();
            EntryHolder eHolder = new EntryHolder();
            eHolder.mEntry = getSection(section);
            eHolder.mGroupPos = section;
            eHolder.mEntry = groupItem;
            holder.mSelectView.setTag(eHolder);
            State state = getCurrentState();

            // Normal and single-select states hide the group checkbox; any other state shows it.
            if (state == NORMAL_STATE) {
                holder.mSelectView.setVisibility(View.GONE);
            } else if (state == SINGLE_SELECT_STATE) {
                holder.mSelectView.setVisibility(View.GONE);
            } else {
                holder.mSelectView.setVisibility(View.VISIBLE);
                // The listener is detached while the checked state is restored, so the
                // programmatic setChecked does not reach handleGroupCheckStateChange; it is
                // reattached afterwards.
                holder.mSelectView.setOnCheckedChangeListener(null);
                if (isAllGroupChildCellSelected(section)) {
                    holder.mSelectView.setChecked(true);
                } else {
                    holder.mSelectView.setChecked(false);
                }
                holder.mSelectView.setOnCheckedChangeListener(mGroupCheckListener);
            }

            holder.mLocationView.setVisibility(View.VISIBLE);
            holder.mDateView.setText(groupItem.getDisplayDate(mContext));
            holder.mDayView.setText(groupItem.getDisplayDay());
            // Falls back to the partition's property text when there is no formatted location.
            String tips = groupItem.getFormatLocation();
            if (TextUtils.isEmpty(tips)) {
                tips = groupItem.getFormatProperty();
            }
            holder.mLocationView.setText(tips);
        }
    }

    private boolean isAllGroupChildCellSelected(int group) {
        PhotoPartition groupChildItem = (PhotoPartition) getSection(group);
        return groupChildItem.isAllChildSelected();
    }

    /**
     * Reads the EntryHolder placed on the checkbox during header binding to find which section was
     * toggled.
     */
    private CompoundButton.OnCheckedChangeListener mGroupCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            EntryHolder holder = (EntryHolder) buttonView.getTag();
            PhotoPartition groupItem = (PhotoPartition) getSection(holder.mGroupPos);
            handleGroupCheckStateChange(groupItem, holder.mGroupPos, isChecked);
        }
    };

    private CompoundButton.OnCheckedChangeListener mChildCellCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            EntryHolder holder = (EntryHolder) buttonView.getTag();
            PhotoItem item = (PhotoItem) holder.mEntry;
            handleCellCheckStateChange(item, holder.mGroupPos, holder.mChildPos, isChecked);
        }
    };

    /**
     * The clicked cell's tag holds its GridItemHolder, whose image view's tag holds the
     * EntryHolder set in bindCellView.
     */
    private View.OnClickListener mCellItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GridItemHolder cellHolder = (GridItemHolder) v.getTag();
            EntryHolder holder = (EntryHolder) cellHolder.mPhotoImageView.getTag();
            onItemClick(v, (PhotoItem) holder.mEntry, holder.mGroupPos, holder.mChildPos);
        }
    };

    private int getCellCount(int groupPosition) {
        return mPhotoPartitions.get(groupPosition).getChildCount();
    }

    /**
     * A recycled row built before the cell width was known (width 0) is treated as invalid so
     * getItemView rebuilds it with real cell sizes.
     */
    private boolean isChildViewValid(View view) {
        if (view == null) {
            return false;
        } else {
            ChildItemHolder holder = (ChildItemHolder) view.getTag();
            return holder.mHasInitValidWidth;
        }
    }

    private boolean hasInitValidWidth() {
        return getCellWidth() > 0 ? true : false;
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        // Each new row gets exactly one cell per column; every cell but the first has a left
        // margin of the horizontal spacing, so with 4 cells of 263 and spacing 4 the row content
        // is 4*263 + 3*4 = 1064.
        if (convertView == null || !isChildViewValid(convertView)) {
            convertView = genRowView();
            ChildItemHolder holder = (ChildItemHolder) convertView.getTag();
            holder.mHasInitValidWidth = hasInitValidWidth();
            for (int i = 0; i < getColumnCount(); i++) {
                View view = genCellView();
                GridItemHolder cellHolder = new GridItemHolder();
                cellHolder.mPhotoImageView = (ImageView) view.findViewById(R.id.photo_list_item_grid_item_photo);
                cellHolder.mCheckbox = (CheckBox) view.findViewById(R.id.photo_list_item_grid_item_checkbox);
                cellHolder.mCheckbox.setOnCheckedChangeListener(mChildCellCheckListener);
                view.setOnClickListener(mCellItemClickListener);
                view.setTag(cellHolder);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getCellWidth(), getCellHeight());
                if (i != 0) {
                    lp.leftMargin = getCellHorizontalSpace();
                }

                holder.mItemView.addView(view, lp);
            }
        }

        // Only the last row of the last section gets 10 px of bottom padding; other rows are reset
        // to 0 because recycled rows may carry padding from an earlier position.
        boolean isLastChild = isLastChild(section, position);
        int groupCount = getSectionCount();
        int paddingBottom = convertView.getPaddingBottom();
        if (section == groupCount - 1 && isLastChild) {
            if (paddingBottom == 0) {
                convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), 10);
            }
        } else {
            if (paddingBottom > 0) {
                convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), 0);
            }
        }
        updateAdapterChildItemView(convertView, section, position);
        return convertView;
    }

    private boolean isLastChild(int section, int childPosition) {
        int childCount = getCountForSection(section);
        return childCount - 1 == childPosition ? true : false;
    }

    /**
     * Binds one row: cells from childPosition * columns onward. With 10 items in 4 columns, row 2
     * starts at 8, 8 + 4 exceeds 10, so count is 2.
     */
    public void updateAdapterChildItemView(View convertView, int groupPosition, int childPosition) {
        ChildItemHolder holder = (ChildItemHolder) convertView.getTag();
        int i, j;
        int count = 0;

        i = childPosition * getColumnCount();
        int totalCellCount = getCellCount(groupPosition);

        if (i + getColumnCount() <= totalCellCount) {
            count = getColumnCount();
        } else {
            count = totalCellCount - i;
        }

        for (j = 0; j < count; ++j) {
            PhotoItem item = mPhotoPartitions.get(groupPosition).getPhotoItem(i + j);
            View view = holder.mItemView.getChildAt(j);
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            bindCellView(groupPosition, i + j, view, item);
        }

        // Unused trailing cells are made INVISIBLE rather than GONE so they keep their space and
        // the visible cells keep their width and position.
        if (holder.mItemView.getChildCount() > count) {
            for (j = count; j < holder.mItemView.getChildCount(); ++j) {
                holder.mItemView.getChildAt(j).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The same EntryHolder goes on both the checkbox and the image view, so the check listener and
     * the click listener each find the item and its positions.
     */
    private void bindCellView(int groupPosition, int cellPosition, View convertView, PhotoItem item) {

        GridItemHolder cellHolder = (GridItemHolder) convertView.getTag();

        EntryHolder holder = new EntryHolder();
        holder.mEntry = item;
        holder.mGroupPos = groupPosition;
        holder.mChildPos = cellPosition;
        cellHolder.mCheckbox.setTag(holder);
        cellHolder.mPhotoImageView.setTag(holder);
        State state = getCurrentState();

        // The check listener is removed while the stored checked state is applied, so binding
        // never reports a user check change; in every state except normal the cell checkbox is
        // visible, including single select.
        cellHolder.mCheckbox.setOnCheckedChangeListener(null);
        if (state == NORMAL_STATE) {
            if (cellHolder.mCheckbox.getVisibility() != View.GONE) {
                cellHolder.mCheckbox.setVisibility(View.GONE);
            }
        } else {
            if (cellHolder.mCheckbox.getVisibility() != View.VISIBLE) {
                cellHolder.mCheckbox.setVisibility(View.VISIBLE);
            }
            cellHolder.mCheckbox.setChecked(item.isChecked());
        }
        cellHolder.mCheckbox.setOnCheckedChangeListener(mChildCellCheckListener);

        ImageView imageView = cellHolder.mPhotoImageView;
        bindImageView(imageView, item);
    }

    /**
     * Sizes the image to the square cell, then requests the thumbnail by md5 with group id and
     * type for group albums, or by the Photo object otherwise.
     */
    private void bindImageView(ImageView view, PhotoItem photoItem) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = getCellWidth();
        lp.width = getCellHeight();
        view.setLayoutParams(lp);

        Photo photo = photoItem.getPhoto();

        if (mGroupId > 0) {
            mDataManageModel.requestGroupBitmapThumbnail(photo.getPhotoMd5(), mGroupId, mGroupType, view);
        } else {
            mDataManageModel.requestBitmapThumbnail(photo, view, false);
        }
    }

    /**
     * Collects md5s partition by partition in list order; partitions returning null are skipped.
     */
    public ArrayList<String> getPhotoItemList() {
        ArrayList<String> result = new ArrayList<String>();

        ListIterator<PhotoPartition> partitionIterator = mPhotoPartitions.listIterator();

        while (partitionIterator.hasNext()) {
            PhotoPartition partition = partitionIterator.next();
            List<String> temp = partition.getPhotoMd5s();
            if (temp != null) {
                result.addAll(temp);
            }
        }
        return result;
    }

    /**
     * Counts photo items, unlike getCountForSection, which counts rows.
     */
    public int getPhotoItemCount() {
        int count = 0;
        ListIterator<PhotoPartition> partitionIterator = mPhotoPartitions.listIterator();

        while (partitionIterator.hasNext()) {
            PhotoPartition partition = partitionIterator.next();
            count += partition.getChildCount();
        }
        return count;
    }

    /**
     * Each photo is removed from the first partition that reports removing its md5, and the search
     * stops there. A partition left empty is dropped through the iterator so the list is not
     * modified behind the loop. No redraw is requested here; callers must refresh.
     */
    public void deletePhotoItem(List<? extends Photo> photos) {
        PhotoPartition partition;

        if (photos != null) {
            ListIterator<? extends Photo> iterator = photos.listIterator();
            while (iterator.hasNext()) {
                Photo photo = iterator.next();
                if (photo != null) {
                    ListIterator<PhotoPartition> partitionIterator = mPhotoPartitions.listIterator();
                    while (partitionIterator.hasNext()) {
                        partition = partitionIterator.next();
                        if (partition.removePhotoItem(photo.getPhotoMd5())) {
                            // The partition's location summary is recomputed only when the removed
                            // photo carried location data.
                            if (photo.hasLocationInfo()) {
                                partition.updatePhotoLocation();
                            }
                            if (partition.getChildCount() == 0) {
                                partitionIterator.remove();
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks every item of every partition; getSelectedItem and getSelectedPhotoMd5s use the same
     * order, so their results line up with this count.
     */
    public int getSelectedItemCount() {
        int count = 0;
        Iterator<PhotoPartition> partitionIterator = mPhotoPartitions.iterator();

        while (partitionIterator.hasNext()) {
            PhotoPartition partition = partitionIterator.next();
            Iterator<PhotoItem> photoItemIterator = partition.getPhotoItems().iterator();
            while (photoItemIterator.hasNext()) {
                PhotoItem photoItem = photoItemIterator.next();
                if (photoItem.isChecked()) {
                    ++count;
                }
            }
        }

        return count;
    }

    public List<Photo> getSelectedItem() {
        List<Photo> selectedItems = new ArrayList<Photo>();

        Iterator<PhotoPartition> partitionIterator = mPhotoPartitions.iterator();

        while (partitionIterator.hasNext()) {
            PhotoPartition partition = partitionIterator.next();
            Iterator<PhotoItem> photoItemIterator = partition.getPhotoItems().iterator();
            while (photoItemIterator.hasNext()) {
                PhotoItem photoItem = photoItemIterator.next();
                if (photoItem.isChecked()) {
                    selectedItems.add(photoItem.getPhoto());
                }
            }
        }

        return selectedItems;
    }

    public ArrayList<String> getSelectedPhotoMd5s() {
        ArrayList<String> selectedItems = new ArrayList<String>();

        Iterator<PhotoPartition> partitionIterator = mPhotoPartitions.iterator();

        while (partitionIterator.hasNext()) {
            PhotoPartition partition = partitionIterator.next();
            Iterator<PhotoItem> photoItemIterator = partition.getPhotoItems().iterator();
            while (photoItemIterator.hasNext()) {
                PhotoItem photoItem = photoItemIterator.next();
                if (photoItem.isChecked()) {
                    selectedItems.add(photoItem.getPhoto().getPhotoMd5());
                }
            }
        }

        return selectedItems;
    }

    /**
     * Clears every item's checked flag without redrawing; callers refresh the views themselves.
     */
    public void clearSelectedState() {
        Iterator<PhotoPartition> partitionIterator = mPhotoPartitions.iterator();

        while (partitionIterator.hasNext()) {
            PhotoPartition partition = partitionIterator.next();
            Iterator<PhotoItem> photoItemIterator = partition.getPhotoItems().iterator();
            while (photoItemIterator.hasNext()) {
                PhotoItem photoItem = photoItemIterator.next();
                photoItem.setChecked(false);
            }
        }
    }

    @Override
    public View genCellView() {
        // Inflated without a parent; size comes from the LayoutParams added in getItemView.
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_photo_list_item_grid_item, null);
        return view;
    }

    @Override
    public View genRowView() {
        // The row's holder is stored in its tag; mHasInitValidWidth starts false and is set by
        // getItemView.
        LinearLayout itemView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_photo_list_item_item, null);
        ChildItemHolder holder = new ChildItemHolder();
        holder.mItemView = itemView;
        itemView.setTag(holder);
        return itemView;
    }

    @Override
    public int getCellWidth() {
        return mItemWidth;
    }

    /**
     * Height equals width, so cells are square.
     */
    @Override
    public int getCellHeight() {
        return mItemWidth;
    }

    @Override
    public int getCellHorizontalSpace() {
        // Spacing comes from the list view and is 0 when there is none.
        return mListView != null ? mListView.getCellHorizontalSpace() : 0;
    }

    @Override
    public int getCellVerticalSpace() {
        return mListView != null ? mListView.getCellVerticalSpace() : 0;
    }

    @Override
    public int getValidRowWidth() {
        return mValidRowWidth;
    }

    /**
     * Finds the first section equal to the updated partition and posts a group update for its
     * index; partitions not shown are ignored.
     */
    @Override
    public void onLocationUpdated(PhotoPartition partition, List<Photo> updatedPhotos) {
        int groupCount = getSectionCount();
        for (int i = 0; i < groupCount; ++i) {
            PhotoPartition groupPartition = (PhotoPartition) getSection(i);
            if (groupPartition.equals(partition)) {
                updateGroupView(i);
                break;
            }
        }
    }

    /**
     * Created without a Looper, so it is tied to the looper of the thread that constructed the
     * adapter, and updates posted from elsewhere are delivered on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_DATASET_CHANGED:
                    notifyDataSetChanged();
                    break;
                case MSG_NOTIFY_ADAPTER_CHILD_ITEM_UPDATE_LISTENER:
                    if (mAdapterItemUpdateListener != null) {
                        mAdapterItemUpdateListener.onAdapterChildItemUpdate(
                                BasePhotoAdapter.this, msg.arg1, msg.arg2);
                    }
                    break;
                case MSG_NOTIFY_ADAPTER_GROUP_ITEM_UPDATE_LISTENER:
                    if (mAdapterItemUpdateListener != null) {
                        mAdapterItemUpdateListener.onAdapterGroupItemUpdate(
                                BasePhotoAdapter.this, msg.arg1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public static class HeaderViewHolder {
        public CheckBox mSelectView;
        public TextView mDayView;
        public TextView mDateView;
        public TextView mLocationView;
    }

    public static class ChildItemHolder {
        public LinearLayout mItemView;
        public boolean mHasInitValidWidth;
    }

    public static class GridItemHolder {
        public ImageView mPhotoImageView;
        public CheckBox mCheckbox;
    }

    /**
     * Ties a checkbox or image to its entry and positions; for headers mChildPos is never set and
     * stays 0.
     */
    public static class EntryHolder {
        Object mEntry;
        int mGroupPos;
        int mChildPos;

        public Object getEntry() {
            return mEntry;
        }

        public int getGroupPos() {
            return mGroupPos;
        }

        public int getChildPos() {
            return mChildPos;
        }
    }

    /**
     * Empty hooks called by the check and click listeners; subclasses override them to act on
     * selection and taps.
     */
    public void handleGroupCheckStateChange(PhotoPartition groupItem, int groupPosition, boolean isChecked) {
    }

    public void handleCellCheckStateChange(PhotoItem photoItem, int groupPosition, int childPosition, boolean isChecked) {
    }

    public void onItemClick(View view, PhotoItem item, int groupPosition, int childPosition) {

    }

    /**
     * Receives the positions posted by updateChildView and updateGroupView, delivered through
     * mHandler.
     */
    public interface OnAdapterItemUpdateListener {

        public void onAdapterChildItemUpdate(BasePhotoAdapter adapter, int groupPosition, int childPosition);

        public void onAdapterGroupItemUpdate(BasePhotoAdapter adapter, int groupPosition);

    }

}
