/*
 * Loads the user's network photos on a background thread, marks every returned photo as selected,
 * and shows them in a grid made of list rows that each hold a fixed number of cells. The selection
 * lives in the checked flag of each PhotoItem in the adapter's flat list, which checkboxes, the
 * gallery round trip and the delete flow all read or write. Tapping a cell opens
 * MagicWandPhotoGalleryActivity with every md5 and the selected md5s, sent as intent extras or,
 * above 1000 entries, through SharedPreferences, and the returned selection is written back onto
 * the items. The merge button sends the selected md5s to MagicWandModel for deletion and, on
 * success, drops them from the grid. Scheduled callbacks check mIsDestory before touching views.
 */
package net.zendalia.yuntu.magicwand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.R;
import net.zendalia.yuntu.backup.model.SyncModel;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.PhotoItem;
import net.zendalia.yuntu.framework.BaseFragment;
import net.zendalia.yuntu.framework.imagecache.ImageViewAware;
import net.zendalia.yuntu.framework.ui.MimicGridViewAdapter;
import net.zendalia.yuntu.framework.ui.MimicGridViewListView;

/**
 * Implements OnClickListener so the back button and the merge button share one onClick, which
 * tells them apart by view identity.
 */
public class MagicWandNetworkPhotoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Passed to startActivityForResult when the gallery is opened from onItemClick.
     */
    private static final int GALLERY_REQUEST_CODE = 0x1002;

    private View mBottomView;

    private ImageButton mBackView;

    private TextView mMagicWandTitleView;

    private Button mMergeButton;

    private NetworkPhotoAdapter mPhotoAdapter;

    private MimicGridViewListView mPhotoListView;

    private View mTopPartitionView;

    private View mBottomPartitionView;

    /**
     * Written only in onDestroy; read by the query result block and the delete handler, both of
     * which return early once it is true.
     */
    private boolean mIsDestory;

    /**
     * SharedPreferences file name that holds every md5 when the list is too large for intent
     * extras; the name itself is sent as an extra so the gallery can find the file.
     */
    private static String KEY_MAGIC_WAND_NETWORK_PHOTO_MD5_PRE = "key_magic_wand_network_photo_md5";

    /**
     * SharedPreferences file name for the selected md5s on the same large-list path; the gallery
     * returns a file name under the same extra key, and handleActivityResult reads from it.
     */
    private static String KEY_MAGIC_WAND_NETWORK_PHOTO_SELECTED_MD5_PRE = "key_magic_wand_network_photo_selected_md5";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showProgressDialog("", "");
        queryNetworkPhotos();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent and not attached, because the fragment framework attaches the
        // returned view itself.
        View view = inflater.inflate(R.layout.layout_magicwand_network_main, null, false);
        initView(view);
        return view;
    }

    private void initView(View rootView) {
        mTopPartitionView = rootView.findViewById(R.id.photo_navigate_title_top);
        mBottomPartitionView = rootView.findViewById(R.id.photo_navigate_title_bottom);
        mBottomView = rootView.findViewById(R.id.magic_wand_network_bottom);

        mPhotoListView = (MimicGridViewListView) rootView.findViewById(R.id.content_photos);
        mPhotoListView.setDivider(null);
        // The cell count from the list view becomes the adapter's column count, and the valid row
        // width sets the cell size; with a width of 0 the cells stay 0 wide and rows are rebuilt
        // once a width is known.
        mPhotoAdapter = new NetworkPhotoAdapter(getActivity(), mPhotoListView, mPhotoListView.getCellCount());
        mPhotoAdapter.setValidRowWidth(mPhotoListView.getValidRowWidth());
        mPhotoListView.setAdapter(mPhotoAdapter);

        mPhotoListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Thumbnail loading is paused only while the list flings and resumes on idle or
                // touch scrolling, which keeps a fast scroll from queuing decodes for cells that
                // go by.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    HuahuaApplication.getInstance().getImageCacheModel().pause();
                } else {
                    HuahuaApplication.getInstance().getImageCacheModel().resume();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        mPhotoListView.setRecyclerListener(new AbsListView.RecyclerListener() {

            @Override
            public void onMovedToScrapHeap(View view) {
                // When a row goes to the scrap heap, pending thumbnail work is cancelled for each
                // of its cells, so a late bitmap cannot land in a cell that has been reused for
                // another photo.
                if (ChildItemHolder.class.isInstance(view.getTag())) {
                    ChildItemHolder holder = (ChildItemHolder) view.getTag();
                    final int childCount = holder.itemView.getChildCount();
                    for (int i = 0; i < childCount; ++i) {
                        final View itemView = holder.itemView.getChildAt(i);
                        if (null != itemView && GridItemHolder.class.isInstance(itemView.getTag())) {
                            GridItemHolder gridItemHolder = (GridItemHolder) itemView.getTag();
                            HuahuaApplication.getInstance().getImageCacheModel()
                                    .cancelWork(new ImageViewAware(gridItemHolder.mPhotoImageView));
                        }
                    }
                }
            }
        });

        mMagicWandTitleView = (TextView) rootView.findViewById(R.id.magic_wand_repeat_title);
        // The title shows a count of 0 until the query result sets the real number.
        mMagicWandTitleView.setText(getString(R.string.str_magic_wand_network_pic_title, 0));
        mMergeButton = (Button) rootView.findViewById(R.id.magic_wand_repeat_one_key_merge);
        mMergeButton.setOnClickListener(this);

        TextView textView = (TextView) rootView.findViewById(R.id.magic_wand_repeat_one_key_merge_tips);
        // Tip text in two colors, given as HTML so one TextView can show both.
        textView.setText(Html
                .fromHtml("<font color=#00c1de>扫描完成！ </font><font color=#a09f9f>立即删除，告别没用的网络照片！</font>"));

        mBackView = (ImageButton) rootView.findViewById(R.id.back);
        mBackView.setOnClickListener(this);

        // The list, bottom bar and lower partition stay hidden until the query returns at least
        // one photo; the top partition is never hidden.
        showEmtryView(true);

    }

    /**
     * Uses INVISIBLE rather than GONE, so the hidden views keep their layout space and the screen
     * does not reflow when the results arrive.
     */
    private void showEmtryView(boolean show) {
        if (show) {
            mBottomPartitionView.setVisibility(View.INVISIBLE);
            mPhotoListView.setVisibility(View.INVISIBLE);
            mBottomView.setVisibility(View.INVISIBLE);
        } else {
            mBottomPartitionView.setVisibility(View.VISIBLE);
            mPhotoListView.setVisibility(View.VISIBLE);
            mBottomView.setVisibility(View.VISIBLE);
        }
    }

    private CheckBox.OnCheckedChangeListener mChildCellCheckListener = new CheckBox.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The tag is the EntryHolder set in bindNormalCellView; writing the flag onto the
            // PhotoItem is how a checkbox change reaches getSelectedPhotoMd5s and the delete flow.
            EntryHolder holder = (EntryHolder) buttonView.getTag();
            PhotoItem item = (PhotoItem) holder.mEntry;
            item.setChecked(isChecked);
        }
    };

    private View.OnClickListener mCellItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The cell view is tagged with its GridItemHolder, while the EntryHolder sits on the
            // image view, so the click is resolved in two steps.
            GridItemHolder holder = (GridItemHolder) v.getTag();
            EntryHolder e = (EntryHolder) holder.mPhotoImageView.getTag();
            // mChildPos is the flat index over all photos, not the row index, so the gallery opens
            // at the tapped photo.
            onItemClick((PhotoItem) e.mEntry, e.mChildPos);
        }
    };

    /**
     * Pairs a bound PhotoItem with its flat position; one instance is shared by a cell's image
     * view and checkbox.
     */
    public static class EntryHolder {
        Object mEntry;

        public Object getEntry() {
            return mEntry;
        }

        int mChildPos;

        public int getChildPos() {
            return mChildPos;
        }
    }

    /**
     * Grid 中某个项的视图容器
     */
    public static class GridItemHolder {
        public ImageView mPhotoImageView;
        public CheckBox mCheckbox;
    }

    /**
     * Adapts the flat mPhotos list to list rows: each row is a horizontal LinearLayout holding
     * mColumnCount cell views, and mItemWidth sets the size of every cell.
     */
    private class NetworkPhotoAdapter extends BaseAdapter implements MimicGridViewAdapter {

        private List<PhotoItem> mPhotos;

        private Context mContext;

        private int mItemWidth;

        private int mColumnCount;

        private int mValidRowWidth;

        private MimicGridViewListView mListView;

        private DataManageModel mDataManageModel;

        public NetworkPhotoAdapter(Context c, MimicGridViewListView list, int columnCount) {
            mColumnCount = columnCount;
            mContext = c;
            // Cell width starts at 0 and is set only by calculateAdapterSize once a non-zero row
            // width arrives.
            mItemWidth = 0;
            mListView = list;
            mPhotos = new ArrayList<PhotoItem>();
            mDataManageModel = (DataManageModel) HuahuaApplication.getInstance().getModelManager()
                    .getModel("model_data_manager");
        }

        public void changePhotos(List<PhotoItem> photos) {
            // A null list becomes an empty one, so the other methods can loop over mPhotos without
            // null checks.
            mPhotos = photos == null ? new ArrayList<PhotoItem>() : photos;
            notifyDataSetChanged();
        }

        public void clearSelectedState() {
            for (PhotoItem item : mPhotos) {
                item.setChecked(false);
            }
        }

        /**
         * Collects md5s of checked items in list order; the result is empty, never null, when
         * nothing is checked.
         */
        public List<String> getSelectedPhotoMd5s() {
            List<String> result = new ArrayList<String>();
            for (PhotoItem item : mPhotos) {
                if (item.isChecked()) {
                    result.add(item.getPhoto().getPhotoMd5());
                }
            }
            return result;
        }

        /**
         * A null list unchecks every item, and any item whose md5 is absent is unchecked, so the
         * adapter ends up matching the given list exactly.
         */
        public void updateSelectedState(List<String> photoMd5s) {
            for (PhotoItem item : mPhotos) {
                if (photoMd5s != null && photoMd5s.contains(item.getPhoto().getPhotoMd5())) {
                    item.setChecked(true);
                } else {
                    item.setChecked(false);
                }
            }
        }

        /**
         * Returns md5s of all items in list order; this order matches the flat indices used as
         * mChildPos, which is what lets the gallery index line up.
         */
        public List<String> getPhotoMd5s() {
            List<String> result = new ArrayList<String>();
            for (PhotoItem item : mPhotos) {
                result.add(item.getPhoto().getPhotoMd5());
            }
            return result;
        }

        /**
         * For each md5 the inner loop removes only the first item that matches and then stops, so
         * an md5 that appears twice in mPhotos loses one item per occurrence in photoMd5s. The
         * list is changed in place; callers must notify.
         */
        public void removeRepeatPhotos(List<String> photoMd5s) {
            for (Iterator<String> md5Iterator = photoMd5s.iterator(); md5Iterator.hasNext();) {
                String photoMd5 = md5Iterator.next();
                for (ListIterator<PhotoItem> iterator = mPhotos.listIterator(); iterator.hasNext();) {
                    PhotoItem entry = iterator.next();
                    if (entry.getPhoto().getPhotoMd5().equals(photoMd5)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }

        @Override
        public int getCount() {
            // Row count, not photo count: for example 10 photos in 4 columns gives ceil(2.5) = 3
            // rows, and an empty list gives 0.
            int childCount = (int) Math.ceil((float) mPhotos.size() / (float) getColumnCount());
            return childCount;
        }

        @Override
        public Object getItem(int position) {
            // Indexed by flat cell position; getView passes index + i, not the row position.
            return mPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private int getCellCount() {
            return mPhotos.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is rebuilt when none is supplied or when it was built before the cell width
            // was known, because such rows carry cells laid out with width and height 0.
            if (convertView == null || !isChildViewValid(convertView)) {
                convertView = genRowView();
                ChildItemHolder holder = (ChildItemHolder) convertView.getTag();
                // Records whether this row's cells got a real size, so isChildViewValid can reject
                // it later if they did not.
                holder.mHasInitValidWidth = hasInitValidWidth();
                for (int i = 0; i < getColumnCount(); ++i) {
                    View view = genCellView();
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getCellWidth(), getCellHeight());
                    if (i != 0) {
                        // Horizontal spacing goes before every cell except the first, so the row
                        // holds columns - 1 gaps, matching the arithmetic in calculateAdapterSize.
                        lp.leftMargin = getCellHorizontalSpace();
                    }
                    holder.itemView.addView(view, lp);
                }
            }
            ChildItemHolder holder = (ChildItemHolder) convertView.getTag();
            // Worked case: row 2 with 4 columns and 10 photos gives index 8; since 8 + 4 > 10,
            // childCount is 10 - 8 = 2, so cells 0 and 1 are bound and cells 2 and 3 are hidden.
            int index = position * getColumnCount();
            int totalCellCount = getCellCount();
            int childCount = (index + getColumnCount() <= totalCellCount) ? getColumnCount() : (totalCellCount - index);
            for (int i = 0; i < childCount; ++i) {
                PhotoItem item = null;
                if (index + i < getCellCount()) {
                    item = (PhotoItem) getItem(index + i);
                }
                View view = holder.itemView.getChildAt(i);
                // A reused row may have had cells hidden as a short last row, so each bound cell
                // is made visible again.
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
                bindNormalCellView(index + i, item, view);
            }
            if (holder.itemView.getChildCount() > childCount) {
                // Leftover cells become INVISIBLE rather than GONE, so the bound cells of a short
                // last row keep their column positions.
                for (int i = childCount; i < holder.itemView.getChildCount(); ++i) {
                    holder.itemView.getChildAt(i).setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }

        private void bindNormalCellView(int position, PhotoItem photoItem, View convertView) {

            // Resizes a cell only when its width differs from a positive mItemWidth; both getters
            // return mItemWidth, so the cell stays square.
            if (convertView.getLayoutParams().width != mItemWidth && mItemWidth > 0) {
                ViewGroup.LayoutParams lp = convertView.getLayoutParams();
                lp.height = getCellWidth();
                lp.width = getCellHeight();
                convertView.setLayoutParams(lp);
            }
            GridItemHolder holder = (GridItemHolder) convertView.getTag();
            // The listener is detached before setChecked, because the checkbox still carries the
            // previous EntryHolder tag and would otherwise write this item's state onto the
            // previously bound item.
            holder.mCheckbox.setOnCheckedChangeListener(null);
            holder.mCheckbox.setVisibility(View.VISIBLE);
            holder.mCheckbox.setChecked(photoItem.isChecked());
            holder.mCheckbox.setOnCheckedChangeListener(mChildCellCheckListener);

            // A fresh EntryHolder is made on each bind and set on both views, so clicks and checks
            // on a recycled cell always refer to the current item and flat position.
            EntryHolder h = new EntryHolder();
            h.mChildPos = position;
            h.mEntry = photoItem;
            holder.mPhotoImageView.setTag(h);
            holder.mCheckbox.setTag(h);

            // Requests the thumbnail on every bind; loads left pending for recycled rows are
            // cancelled in the RecyclerListener set up in initView.
            mDataManageModel.requestBitmapThumbnail(photoItem.getPhoto(), holder.mPhotoImageView, false);
        }

        private int getColumnCount() {
            return mColumnCount;
        }

        @Override
        public int getValidRowWidth() {
            return mValidRowWidth;
        }

        @Override
        public int getCellHorizontalSpace() {
            return mListView != null ? mListView.getCellHorizontalSpace() : 0;
        }

        @Override
        public int getCellVerticalSpace() {
            return mListView != null ? mListView.getCellVerticalSpace() : 0;
        }

        @Override
        public int getCellWidth() {
            return mItemWidth;
        }

        @Override
        public int getCellHeight() {
            return mItemWidth;
        }

        @Override
        public View genCellView() {
            View view = LayoutInflater.from(mContext).inflate(R.layout.layout_photo_list_item_grid_item, null);
            GridItemHolder holder = new GridItemHolder();
            holder.mPhotoImageView = (ImageView) view.findViewById(R.id.photo_list_item_grid_item_photo);
            holder.mCheckbox = (CheckBox) view.findViewById(R.id.photo_list_item_grid_item_checkbox);
            holder.mCheckbox.setOnCheckedChangeListener(mChildCellCheckListener);
            view.setOnClickListener(mCellItemClickListener);
            view.setTag(holder);
            return view;
        }

        @Override
        public View genRowView() {
            LinearLayout itemView = (LinearLayout) LayoutInflater.from(mContext).inflate(
                    R.layout.layout_photo_list_item_item, null);
            ChildItemHolder holder = new ChildItemHolder();
            holder.itemView = itemView;
            itemView.setTag(holder);
            return itemView;
        }

        @Override
        public void setValidRowWidth(int validRowWidth) {
            // Sizes are recomputed only when the width actually changes, which avoids needless
            // notifyDataSetChanged calls.
            if (mValidRowWidth != validRowWidth) {
                mValidRowWidth = validRowWidth;
                calculateAdapterSize(validRowWidth);
            }
        }

        private void calculateAdapterSize(int validRowWidth) {
            // A width of 0 leaves mItemWidth at 0, so rows built meanwhile are marked invalid and
            // rebuilt later.
            if (validRowWidth == 0) {
                return;
            }
            int validChildItemWidth = validRowWidth;
            View view = genRowView();
            if (null != view) {
                validChildItemWidth = validRowWidth - view.getPaddingLeft() - view.getPaddingRight();
            }
            // Worked case: a row width of 1080 with 10 px padding on each side, 4 columns and 6 px
            // spacing gives (1060 - 18) / 4 = 260 after integer division; the remaining 2 px are
            // left unused.
            int columnWidth = (validChildItemWidth - (getColumnCount() - 1) * getCellHorizontalSpace())
                    / getColumnCount();
            if (mItemWidth != columnWidth) {
                mItemWidth = columnWidth;
                notifyDataSetChanged();
            }
        }

        private boolean isChildViewValid(View view) {
            if (null == view) {
                return false;
            }
            ChildItemHolder holder = (ChildItemHolder) view.getTag();
            // A recycled row is reused only if its cells were created after a positive cell width
            // was known.
            return holder.mHasInitValidWidth;
        }

        private boolean hasInitValidWidth() {
            return getCellWidth() > 0;
        }
    }

    private static final class ChildItemHolder {
        LinearLayout itemView;
        boolean mHasInitValidWidth;
    }

    private void onItemClick(PhotoItem entry, int childPosition) {
        // Both lists are built in adapter order, so the selected index passed below refers to a
        // position in photoMd5s.
        List<String> selectedPhotoMd5s = mPhotoAdapter.getSelectedPhotoMd5s();
        List<String> photoMd5s = mPhotoAdapter.getPhotoMd5s();
        Intent intent = new Intent(getActivity(), MagicWandPhotoGalleryActivity.class);
        if (photoMd5s.size() > 1000) {
            // Too many entries for the intent, pass them through shared preferences instead
            writePhotoMd5Cache(KEY_MAGIC_WAND_NETWORK_PHOTO_MD5_PRE, photoMd5s);
            writePhotoMd5Cache(KEY_MAGIC_WAND_NETWORK_PHOTO_SELECTED_MD5_PRE, selectedPhotoMd5s);
            // On this path only the preference file names travel in the intent, and the
            // key_data_from_pre flag tells the gallery to read the lists from SharedPreferences.
            intent.putExtra("key_data_from_pre", true);
            intent.putExtra("key_data_photo_md5s",
                    KEY_MAGIC_WAND_NETWORK_PHOTO_MD5_PRE);
            intent.putExtra("key_data_photo_selected_md5s",
                    KEY_MAGIC_WAND_NETWORK_PHOTO_SELECTED_MD5_PRE);
        } else {
            // The casts hold because getPhotoMd5s and getSelectedPhotoMd5s both build ArrayLists.
            intent.putStringArrayListExtra("key_photo_md5s",
                    (ArrayList<String>) photoMd5s);
            intent.putStringArrayListExtra("key_selected_md5s",
                    (ArrayList<String>) selectedPhotoMd5s);
        }
        int selectedIndex = childPosition;
        intent.putExtra("key_selected_index", selectedIndex);
        startActivityForResult(intent, GALLERY_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only RESULT_OK changes the selection; any other result leaves the current checks as they
        // were.
        if (resultCode == Activity.RESULT_OK) {
            String preName = data.getStringExtra("key_data_photo_selected_md5s");
            // When the gallery returned a preference file name, reading that file is run in a
            // VLTaskScheduler block instead of inline; list extras are applied at once.
            if (preName != null) {
                VLTaskScheduler.instance.schedule(0, 1, new VLBlock() {

                    @Override
                    protected void process(boolean canceled) {
                        handleActivityResult(data);
                    }
                });
            } else {
                handleActivityResult(data);
            }
        }
    }

    private void handleActivityResult(final Intent data) {
        // A non-null file name means the selection is read from that preferences file; otherwise
        // it comes from the string list extra, which may be null and then unchecks everything.
        String preName = data.getStringExtra("key_data_photo_selected_md5s");

        List<String> selectedPhotoMd5s;

        if (preName != null) {
            selectedPhotoMd5s = readPhotoMd5FromPreference(preName);
        } else {
            selectedPhotoMd5s = (List<String>) data
                    .getStringArrayListExtra("key_selected_md5s");
        }
        mPhotoAdapter.updateSelectedState(selectedPhotoMd5s);
        // The item flags are updated first, and the redraw is scheduled afterwards through
        // VLTaskScheduler.
        VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {

            @Override
            protected void process(boolean canceled) {
                mPhotoAdapter.notifyDataSetChanged();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private ArrayList<String> readPhotoMd5FromPreference(String preName) {
        ArrayList<String> valus;
        SharedPreferences sf = getActivity().getSharedPreferences(preName, Context.MODE_PRIVATE);

        Map<String, String> mapsMap = (Map<String, String>) sf.getAll();

        List<Map.Entry<String, String>> list = new ArrayList<Map.Entry<String, String>>(mapsMap.entrySet());

        // Keys are the list positions, restore the original order
        Collections.sort(list, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                // Keys are compared as integers, not strings: keys "0", "1", "10" and "2" sort to
                // 0, 1, 2, 10, restoring list order where string order would put 10 before 2.
                int lhs = Integer.valueOf(o1.getKey());
                int rhs = Integer.valueOf(o2.getKey());
                return lhs > rhs ? 1 : (lhs == rhs ? 0 : -1);
            }
        });

        valus = new ArrayList<String>(list.size());

        for (Map.Entry<String, String> e : list) {
            valus.add(e.getValue());
        }
        // Clearing the file after reading keeps its entries from mixing with a later, shorter list
        // written to the same file name.
        sf.edit().clear().commit();
        return valus;
    }

    /**
     * Stores each md5 under its list position as a string key ("0", "1", ...), which
     * readPhotoMd5FromPreference sorts back into order; a null list writes nothing.
     */
    private void writePhotoMd5Cache(String name, List<String> photoMd5s) {
        if (photoMd5s == null) {
            return;
        }
        SharedPreferences sf = getActivity().getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sf.edit();
        int index = 0;
        for (String photoMd5 : photoMd5s) {
            editor.putString(String.valueOf(index++), photoMd5);
        }
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        // Back finishes the hosting activity; the merge button starts deletion of the checked
        // photos.
        if (v == mBackView) {
            getActivity().finish();
        } else if (v == mMergeButton) {
            doDeleteRepeatPhotos();
        }
    }

    private void restoreNormalState() {
        // Unchecks every item and redraws; used after a failed delete, so a failure leaves nothing
        // selected.
        mPhotoAdapter.clearSelectedState();
        mPhotoAdapter.notifyDataSetChanged();
    }

    private void doDeleteRepeatPhotos() {
        // The dialog is shown before the selection is checked, so an empty selection must hide it
        // again before returning.
        showProgressDialog("", "正在删除，请稍后...");
        List<String> toDeletePhotosList = mPhotoAdapter.getSelectedPhotoMd5s();
        if (toDeletePhotosList == null || toDeletePhotosList.size() == 0) {
            hideProgressDialog();
            return;
        }
        // Deletion is done by MagicWandModel; the handler reads a SyncModel.DeletePhotoResult from
        // param() and treats a missing result the same as mSuccess being false.
        MagicWandModel.getInstance().deleteRepeatPhotos(toDeletePhotosList, new VLResHandler() {

            @Override
            protected void handler(boolean succeed) {
                // Once the fragment is destroyed the result is ignored, because the handler would
                // otherwise update views and call getActivity.
                if (mIsDestory) {
                    return;
                }
                SyncModel.DeletePhotoResult result = VLUtils.cast(param(), SyncModel.DeletePhotoResult.class);
                if (null == result) {
                    hideProgressDialog();
                    restoreNormalState();
                    Toast.makeText(getActivity(), "删除失败!", Toast.LENGTH_SHORT).show();
                } else {
                    if (!result.mSuccess) {
                        hideProgressDialog();
                        restoreNormalState();
                        Toast.makeText(getActivity(), "删除失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The selection is read again when the callback runs, not taken from the
                        // list sent for deletion, and those md5s are removed from the grid.
                        List<String> deletedPhotoMd5s = mPhotoAdapter.getSelectedPhotoMd5s();
                        mPhotoAdapter.removeRepeatPhotos(deletedPhotoMd5s);
                        mPhotoAdapter.notifyDataSetChanged();
                        // The title is updated with the number of photos left after removal, not
                        // with the number deleted.
                        mMagicWandTitleView.setText(getString(R.string.str_magic_wand_network_pic_title,
                                mPhotoAdapter.getCellCount()));
                        hideProgressDialog();
                        Toast.makeText(getActivity(), "删除成功!", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // After this, mIsDestory makes a pending query or delete callback return without touching
        // views.
        mIsDestory = true;
    }

    private void queryNetworkPhotos() {

        // A new single-thread executor is made for each query; calling shutdown right after submit
        // lets the submitted task finish and then lets the thread end.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; every returned item is marked checked before it
                // reaches the UI, so the grid opens with all photos selected.
                final List<PhotoItem> entries = MagicWandModel.getInstance().queryNetworkPhotos();
                if (entries != null) {
                    for (PhotoItem item : entries) {
                        item.setChecked(true);
                    }
                }
                // Results are applied in a VLTaskScheduler block, which checks mIsDestory before
                // touching any view or the adapter.
                VLTaskScheduler.instance.schedule(0, 0, new VLBlock() {
                    @Override
                    protected void process(boolean canceled) {
                        if (mIsDestory) {
                            return;
                        }
                        hideProgressDialog();
                        // A null or empty result keeps the list hidden and shows a toast; the
                        // adapter still receives the result, and changePhotos turns null into an
                        // empty list.
                        if (entries == null || entries.size() == 0) {
                            showEmtryView(true);
                            Toast.makeText(getActivity(), "没有网络照片", Toast.LENGTH_SHORT).show();
                        } else {
                            showEmtryView(false);
                        }
                        mPhotoAdapter.changePhotos(entries);
                        mPhotoAdapter.notifyDataSetChanged();
                        // The title count falls back to 0 when the query returned null.
                        int i = entries == null ? 0 : entries.size();
                        mMagicWandTitleView.setText(getString(R.string.str_magic_wand_network_pic_title, i));
                    }
                });
            }
        });
        executorService.shutdown();
    }

}
