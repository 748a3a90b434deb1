/*
 * Binds a list of duplicate-photo groups to a vertical list. Each row shows the group's original
 * photo thumbnail, a header checkbox with a count, and a horizontal HListView of the repeat photos
 * fed by a nested RepeatPhotoAdapter. getView inflates a row once and then rebinds it through
 * updateGroupHeaderView and updateChildView, reusing the nested adapter when the row is recycled.
 * Positions reach the click and check listeners through EntryHolder tags on checkboxes and image
 * views, and the listeners forward them to four hook methods that do nothing in this class.
 * Selection state lives in the RepeatPhotoEntry objects, which getSelectedPhotoMd5s,
 * clearSeletedState and removeRepeatPhotos read or change.
 */
package net.zendalia.yuntu.magicwand;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import it.sephiroth.android.library.widget.HListView;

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
import net.zendalia.yuntu.data.UserInfo;
import net.zendalia.yuntu.framework.imagecache.ImageCacheModel;
import net.zendalia.yuntu.framework.imagecache.ImageLoaderExecption;
import net.zendalia.yuntu.framework.imagecache.ImageViewAware;
import net.zendalia.yuntu.framework.util.UrlBuilder;
import net.zendalia.yuntu.login.LoginModel;
import net.zendalia.yuntu.login.MyInfo;

public class MagicWandRepeatListPhotoAdapter extends BaseAdapter {
    private Context mContext;
    private List<MagicWandModel.RepeatPhotoEntry> mRepeatPhotoEntries;
    /**
     * Fired by a row's header checkbox; the EntryHolder tag written in updateGroupHeaderView
     * supplies the group position, and the entry is looked up again from the current list by that
     * position.
     */
    private CompoundButton.OnCheckedChangeListener mGroupCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            EntryHolder holder = (EntryHolder) buttonView.getTag();
            MagicWandRepeatListPhotoAdapter.this.onGroupCheckChange((MagicWandModel.RepeatPhotoEntry)getItem(holder.mGroupPos),
                    holder.mGroupPos, isChecked);
        }
    };
    /**
     * Fired by a cell checkbox inside a row's HListView; its tag, written by
     * RepeatPhotoAdapter.updateChildView, carries both the group and the cell position.
     */
    private CompoundButton.OnCheckedChangeListener mChildCellCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            EntryHolder holder = (EntryHolder) buttonView.getTag();
            MagicWandRepeatListPhotoAdapter.this.onCellCheckChange((MagicWandModel.RepeatPhotoEntry) getItem(holder.mGroupPos),
                    holder.mGroupPos, holder.mChildPos, isChecked);
        }
    };
    /**
     * Set on the whole cell view, whose tag is a GridItemHolder; positions come from the
     * EntryHolder that updateChildView puts on the cell's image view, the same object as the cell
     * checkbox tag.
     */
    private View.OnClickListener mCellItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GridItemHolder cellHolder = (GridItemHolder) v.getTag();
            EntryHolder holder = (EntryHolder)cellHolder.mPhotoImageView.getTag();
            MagicWandRepeatListPhotoAdapter.this.onCellItemClick(v, (MagicWandModel.RepeatPhotoEntry) holder.mEntry,
                    holder.mGroupPos, holder.mChildPos);
        }
    };

    /**
     * Reads the EntryHolder placed on the original image view by updateGroupHeaderView; no cell
     * position is set there, so only the group position is passed on.
     */
    private View.OnClickListener mOriginalImageViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EntryHolder holder = (EntryHolder) v.getTag();
            MagicWandRepeatListPhotoAdapter.this.onOriginalItemClick(v, (MagicWandModel.RepeatPhotoEntry) holder.mEntry,
                    holder.mGroupPos);
        }
    };

    /**
     * Hook called after the user toggles a group header checkbox; it does nothing here, and a
     * subclass overrides it to act on the change.
     */
    public void onGroupCheckChange(MagicWandModel.RepeatPhotoEntry entry, int groupPos, boolean isChecked) {

    }

    /**
     * Hook for a single repeat-photo checkbox toggle, with cellPos the index inside the entry's
     * repeat list; empty here.
     */
    public void onCellCheckChange(MagicWandModel.RepeatPhotoEntry entry, int groupPos, int cellPos, boolean isChecked) {

    }

    /**
     * Hook for a tap on a repeat-photo cell, with view the tapped cell view; empty here.
     */
    public void onCellItemClick(View view, MagicWandModel.RepeatPhotoEntry entry, int groupPos, int cellPos) {

    }

    /**
     * Hook for a tap on a row's original photo; empty here.
     */
    public void onOriginalItemClick(View view, MagicWandModel.RepeatPhotoEntry entry, int groupPos) {

    }

    /**
     * A null list is replaced with an empty one. The given list itself is kept as the backing
     * list, so later changes to it by the caller show up here.
     */
    public MagicWandRepeatListPhotoAdapter(Context context, List<MagicWandModel.RepeatPhotoEntry> entrys) {
        this.mContext = context;
        this.mRepeatPhotoEntries = entrys;
        ensureDataValid();
    }

    /**
     * Keeps mRepeatPhotoEntries non-null; every other method reads it without a null check.
     */
    private void ensureDataValid() {
        if(this.mRepeatPhotoEntries == null) {
            this.mRepeatPhotoEntries = new ArrayList<MagicWandModel.RepeatPhotoEntry>();
        }
    }

    /**
     * Swaps in a new list, with null becoming empty; this method does not call
     * notifyDataSetChanged.
     */
    public void changeRepeatPhotoEntry(List<MagicWandModel.RepeatPhotoEntry> entrys) {
        this.mRepeatPhotoEntries = entrys;
        ensureDataValid();
    }

    /**
     * Concatenates each entry's selected MD5 list in entry order; entries returning null add
     * nothing, and with nothing selected the result is an empty list, never null.
     */
    public List<String> getSelectedPhotoMd5s() {
        List<String> selectPhotoMd5s = new ArrayList<String>();

        for(MagicWandModel.RepeatPhotoEntry entry : this.mRepeatPhotoEntries) {
            List<String> photomd5sList = entry.getSelectPhotoMd5s();
            if(photomd5sList != null) {
                selectPhotoMd5s.addAll(photomd5sList);
            }
        }

        return selectPhotoMd5s;
    }

    /**
     * Calls setCheck(false) on each entry; checkboxes already on screen change only when their
     * rows are rebound.
     */
    public void clearSeletedState() {
        for(MagicWandModel.RepeatPhotoEntry entry : this.mRepeatPhotoEntries) {
            entry.setCheck(false);
        }
    }

    /**
     * For each MD5 the entries are scanned in order, and the first entry whose removePhotoItem
     * returns true stops the scan, so one MD5 is taken out of at most one entry. An entry left
     * with zero repeats is dropped through the ListIterator, which allows removal during
     * iteration. Example: removing the only repeat of entry 2 drops entry 2, and later rows shift
     * up by one.
     */
    public void removeRepeatPhotos(List<String> removePhotoMd5s) {
        Iterator<String> iter = removePhotoMd5s.iterator();
        while(iter.hasNext()) {
            String md5 = iter.next();
            ListIterator<MagicWandModel.RepeatPhotoEntry> entryListIterator = mRepeatPhotoEntries.listIterator();
            while(entryListIterator.hasNext()) {
                MagicWandModel.RepeatPhotoEntry entry = entryListIterator.next();
                if(entry.removePhotoItem(md5)) {
                    if(entry.getRepeatPhotoCount() == 0) {
                        entryListIterator.remove();
                    }
                    break;
                }
            }

        }
    }

    @Override
    public int getCount() {
        return this.mRepeatPhotoEntries.size();
    }

    @Override
    public Object getItem(int i) {
        return this.mRepeatPhotoEntries.get(i);
    }

    /**
     * Positions double as ids, so an entry's id changes when an earlier entry is removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // Inflation, view lookup and listener wiring happen only for a new row; a recycled row
        // keeps its ViewHolder tag and listeners and is only rebound below.
        if(convertView == null) {
            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.layout_magic_wand_repeat_list_item, null, false);
            ViewHolder holder = new ViewHolder();
            holder.mCheckBox = (CheckBox)convertView.findViewById(R.id.magic_wand_repeat_list_item_head_checkbox);
            holder.mHeadTipsTextView = (TextView)convertView.findViewById(R.id.photo_list_item_header_head_tips);
            holder.mOriginalImageView = (ImageView)convertView.findViewById(R.id.magic_wand_repeat_list_item_content_original_photo);
            holder.mRepeatListView = (HListView)convertView.findViewById(R.id.magic_wand_repeat_list_item_content_repeat_list);
            holder.mOriginalImageView.setOnClickListener(mOriginalImageViewClickListener);
            holder.mCheckBox.setOnCheckedChangeListener(mGroupCheckListener);

            convertView.setTag(holder);
        }

        // Both updates read the ViewHolder from the row's tag, so they must run after the tag is
        // set.
        updateGroupHeaderView(convertView, position);
        updateChildView(convertView, position);

        return convertView;
    }

    /**
     * Rebinds the header of row pos: refreshes the position tags, the count text and the header
     * checkbox.
     */
    public void updateGroupHeaderView(View view, int pos) {
        MagicWandModel.RepeatPhotoEntry entry = (MagicWandModel.RepeatPhotoEntry)getItem(pos);
        ViewHolder holder = (ViewHolder) view.getTag();
        {
            // A new EntryHolder is made on every bind, so a click on the original photo reports
            // the row currently shown.
            MagicWandRepeatListPhotoAdapter.EntryHolder eh = new MagicWandRepeatListPhotoAdapter.EntryHolder();
            eh.mEntry = entry;
            eh.mGroupPos = pos;
            holder.mOriginalImageView.setTag(eh);
        }

        {
            // The checkbox EntryHolder is reused when present, and only its fields are rewritten.
            EntryHolder entryHolder;
            if(EntryHolder.class.isInstance(holder.mCheckBox.getTag())) {
                entryHolder = (EntryHolder) holder.mCheckBox.getTag();
            } else {
                entryHolder = new EntryHolder();
            }

            entryHolder.mGroupPos = pos;
            entryHolder.mEntry = entry;
            holder.mCheckBox.setTag(entryHolder);
        }

        // The count shown includes the original photo: an entry with 3 repeats shows 4.
        holder.mHeadTipsTextView.setText(this.mContext.getString(R.string.str_magic_wand_repeat_list_item_header_tips, new Object[]{entry.getRepeatPhotoCount() + 1}));
        // The listener is detached while the checked state is set from isAllItemChecked, so
        // rebinding does not call onGroupCheckChange; it is reattached right after.
        holder.mCheckBox.setOnCheckedChangeListener(null);
        holder.mCheckBox.setChecked(entry.isAllItemChecked());
        holder.mCheckBox.setOnCheckedChangeListener(mGroupCheckListener);
    }

    /**
     * Loads the original photo's thumbnail into the row and points the nested horizontal list at
     * this entry's repeat photos.
     */
    public void updateChildView(View view, int pos) {
        MagicWandModel.RepeatPhotoEntry entry = (MagicWandModel.RepeatPhotoEntry)getItem(pos);
        DataManageModel dmM = (DataManageModel) HuahuaApplication.getInstance().getModelManager().getModel("model_data_manager");
        ViewHolder holder = (ViewHolder)view.getTag();

        dmM.requestBitmapThumbnail(entry.getOriginalPhoto().getPhotoMd5(), holder.mOriginalImageView, false);

        // The nested adapter belongs to the row view, not to an entry: it is created on the row's
        // first bind and repointed to the new position and entry when the row is recycled.
        RepeatPhotoAdapter adapter = (RepeatPhotoAdapter)holder.mRepeatListView.getAdapter();

        if(adapter == null) {
            // Pixel size of each square repeat cell, passed to RepeatPhotoAdapter as mDefaultSize.
            int imageSize = this.mContext.getResources().getDimensionPixelSize(R.dimen.magic_wand_repeat_small_image_size);
            adapter = new RepeatPhotoAdapter(MagicWandRepeatListPhotoAdapter.this.mContext, pos, entry, imageSize);
            adapter.setOnCheckedChangeListener(mChildCellCheckListener);
            adapter.setOnItemClickListener(mCellItemClickListener);
            holder.mRepeatListView.setAdapter(adapter);
        } else {
            adapter.changeRepeatPhotoEntry(pos, entry);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes one repeat cell in place without rebinding the whole row; groupView must be a row
     * built by getView.
     */
    public void updateGroupChildItemView(View groupView, int groupPos, int childPos) {
        HListView listView = (HListView)groupView.findViewById(R.id.magic_wand_repeat_list_item_content_repeat_list);
        // childPos is an adapter position; it is mapped to the HListView's current child views.
        View childView = listView.getChildAt(childPos - listView.getFirstVisiblePosition());
        // Example: childPos 5 with first visible position 3 maps to child 2. A cell outside the
        // laid-out range gives null, and nothing is updated.
        if(childView == null) {
            return;
        }
        RepeatPhotoAdapter adapter = (RepeatPhotoAdapter) listView.getAdapter();
        adapter.updateChildView(childView, childPos);
    }

    /**
     * Position record stored as a view tag so listeners can tell which group and cell a view
     * belongs to; mChildPos stays 0 for header and original-photo tags.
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
     * Tag of a repeat cell view, holding its image and checkbox.
     */
    public static class GridItemHolder {
        public ImageView mPhotoImageView;
        public CheckBox mCheckbox;
    }

    /**
     * Adapter for one row's horizontal list of repeat photos. mPosition is the row's group index
     * copied into each cell's EntryHolder, and mDefaultSize is the cell edge in pixels. It also
     * receives the image-load callbacks for the thumbnails it requests.
     */
    private static class RepeatPhotoAdapter extends BaseAdapter implements ImageCacheModel.OnImageLoadedListener {
        private Context mContext;
        private MagicWandModel.RepeatPhotoEntry mEntry;
        private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;
        private View.OnClickListener mCellItemClickListener;
        private int mPosition;
        private int mDefaultSize;

        public RepeatPhotoAdapter(Context context, int pos, MagicWandModel.RepeatPhotoEntry entry, int size) {
            this.mContext = context;
            this.mPosition = pos;
            this.mEntry = entry;
            this.mDefaultSize = size;
        }

        public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
            this.mCheckedChangeListener = listener;
        }

        public void setOnItemClickListener(View.OnClickListener listener) {
            this.mCellItemClickListener = listener;
        }

        /**
         * Called when the owning row is recycled for another entry; the caller follows it with
         * notifyDataSetChanged.
         */
        public void changeRepeatPhotoEntry(int pos, MagicWandModel.RepeatPhotoEntry entry) {
            this.mPosition = pos;
            this.mEntry = entry;
        }

        /**
         * MD5 of every repeat photo, in list order.
         */
        public List<String> getPhotoItemMd5List() {
            List<PhotoItem> userPhotoList = this.mEntry.getRepeatPhotos();
            List<String> md5sList = new ArrayList<String>();
            for(PhotoItem photoItem : userPhotoList) {
                md5sList.add(photoItem.getPhoto().getPhotoMd5());
            }

            return md5sList;
        }

        @Override
        public int getCount() {
            return mEntry.getRepeatPhotoCount();
        }

        @Override
        public Object getItem(int position) {
            return mEntry.getRepeatPhotoItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell gets its checkbox made visible and the click listener from the field at
            // inflate time, so setOnItemClickListener must be called before the first getView.
            if(convertView == null) {
                convertView = LayoutInflater.from(this.mContext).inflate(R.layout.layout_backup_state_item, null, false);
                GridItemHolder cellHolder = new GridItemHolder();
                cellHolder.mPhotoImageView = (ImageView) convertView.findViewById(R.id.image_item);
                cellHolder.mPhotoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                cellHolder.mCheckbox = (CheckBox) convertView.findViewById(R.id.image_item_checkbox);
                cellHolder.mCheckbox.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(mCellItemClickListener);
                convertView.setTag(cellHolder);
            }

            updateChildView(convertView, position);
            return convertView;
        }

        /**
         * Picks an image source for the cell, starts or reuses a thumbnail load, then refreshes
         * the cell's position tags and checkbox.
         */
        public void updateChildView(View convertView, int position) {
            GridItemHolder holder = (GridItemHolder) convertView.getTag();
            ImageView imageView = holder.mPhotoImageView;
            PhotoItem photoItem = (PhotoItem) getItem(position);
            Photo photo = photoItem.getPhoto();
            String photoMd5 = photo.getPhotoMd5();
            String imageUrlOrPath = null;
            ImageCacheModel.ImageSrcType imageSrcType = null;

            // A local file path is used first; otherwise a network URL is built only when the
            // latest user operation is ADD, from the logged-in user's uid and session. In any
            // other case imageUrlOrPath stays null and no image is requested.
            if(photo.getFilePath() != null) {
                imageUrlOrPath = photo.getFilePath();
                imageSrcType = ImageCacheModel.ImageSrcType.LOCAL_IMAGE;
            } else {
                UserInfo userInfo = photo.getLatestUserInfo();
                if(userInfo != null && userInfo.getUserOp() == Photo.OpType.ADD) {
                    MyInfo myInfo = LoginModel.getInstance().getMyInfo();
                    VLDebug.Assert(myInfo != null);
                    imageUrlOrPath = UrlBuilder.buildBackupPhotoUrl(myInfo.getUid(), myInfo.getSession(), photoMd5,
                            userInfo.getSequenceNo(), 2, false);
                    imageSrcType = ImageCacheModel.ImageSrcType.NETWORK_IMAGE;
                } else {
                    VLDebug.Assert(false);
                }
            }

            if(!TextUtils.isEmpty(imageUrlOrPath)) {
                ImageCacheModel.ImageParameter param = new ImageCacheModel.ImageParameter(photoMd5, imageUrlOrPath, imageSrcType,
                        ImageCacheModel.ImageSizeType.THUMBMAIL, false);
                // Returns the bitmap at once when it is cached; otherwise null, and the bitmap
                // arrives later through onImageLoaded(View, Bitmap) on this adapter.
                Bitmap bmBitmap = HuahuaApplication.getInstance().getImageCacheModel().loadThumbmailWithCallback(param, new ImageViewAware(imageView), this, null);
                updateImageView(imageView, bmBitmap, photo.getWidth(), photo.getHeight(), photo.getRotate());
            }
            //更新数据和回调
            EntryHolder entryHolder;
            // The same EntryHolder goes on both the checkbox and the image view, so
            // mChildCellCheckListener and mCellItemClickListener see the same positions.
            if(EntryHolder.class.isInstance(holder.mCheckbox.getTag())) {
                entryHolder = (EntryHolder) holder.mCheckbox.getTag();
            } else {
                entryHolder = new EntryHolder();
            }

            entryHolder.mEntry = entryHolder;
            entryHolder.mGroupPos = mPosition;
            entryHolder.mChildPos = position;
            entryHolder.mEntry = mEntry;
            holder.mCheckbox.setTag(entryHolder);
            holder.mPhotoImageView.setTag(entryHolder);
            // The listener is detached while the state is copied from the PhotoItem, so rebinding
            // never calls onCellCheckChange.
            holder.mCheckbox.setOnCheckedChangeListener(null);
            holder.mCheckbox.setChecked(photoItem.isChecked());
            holder.mCheckbox.setOnCheckedChangeListener(this.mCheckedChangeListener);
        }

        /**
         * Both branches size the cell to mDefaultSize square; the bitmap is set only when it was
         * already cached, otherwise the view is cleared.
         */
        private void updateImageView(ImageView imageView, Bitmap bitmap, int width, int height, int orientation) {
            if(bitmap != null) {
                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                if(lp != null) {
                    lp.width = mDefaultSize;
                    lp.height = mDefaultSize;
                }

                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageBitmap(null);
                int picWidth = mDefaultSize;
                int picHeight = mDefaultSize;
                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                if(lp != null) {
                    lp.width = picWidth;
                    lp.height = picHeight;
                }
            }
        }

        /**
         * Sets the late-arriving bitmap only when the target is an ImageView; the other callbacks
         * below do nothing.
         */
        @Override
        public void onImageLoaded(View targetView, Bitmap bitmap) {
            if(ImageView.class.isInstance(targetView)){
                ((ImageView) targetView).setImageBitmap(bitmap);
            }
        }

        @Override
        public void onImageLoaded(String key, Bitmap bitmap) {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onImageLoadFail(ImageLoaderExecption e) {

        }

        public static class ViewHolder {
            ImageView imageView;
            CheckBox checkBox;
        }
    }

    /**
     * Views of one group row, stored as the row's tag by getView.
     */
    public static final class ViewHolder {
        public ImageView mOriginalImageView;
        public CheckBox mCheckBox;
        public TextView mHeadTipsTextView;
        public HListView mRepeatListView;
    }
}
