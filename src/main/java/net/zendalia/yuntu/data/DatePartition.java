/*
 * Groups photos into one partition per calendar day and gives each partition the item lookup,
 * removal, selection and ordering that PhotoPartition declares. buildPhotoPartitions sorts the
 * photos and puts them into DatePartition objects by their day string. It then sorts each
 * partition's items, orders the partitions with PartitionComparator, and only then calls
 * updatePhotoLocation on each. Each partition owns a mutable list of PhotoItem wrappers, which
 * callers can reach directly through getPhotoItems.
 */
package net.zendalia.yuntu.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import net.zendalia.vl.VLDebug;
import net.zendalia.yuntu.framework.util.DateUtils;
import net.zendalia.yuntu.framework.util.Util;

public class DatePartition extends PhotoPartition {
    /**
     * Day this partition stands for, asserted non-null in the constructor; it is the source of the
     * key, the sort key and both display strings.
     */
    private Date mDate;
    private List<PhotoItem> mPhotoItems;

    public DatePartition(Date date) {
        VLDebug.Assert(date != null);

        this.mDate = date;
        this.mPhotoItems = new ArrayList<PhotoItem>();
    }

    @Override
    public boolean addPhotoItem(PhotoItem photoItem) {
        return this.mPhotoItems.add(photoItem);
    }

    @Override
    public boolean removePhotoItem(PhotoItem photoItem) {
        return this.mPhotoItems.remove(photoItem);
    }

    public Date getDate() {
        return mDate;
    }

    @Override
    public PhotoItem getPhotoItem(int i) {
        // Out-of-range indexes, including negatives, give null rather than throwing.
        return i >= 0 && i < mPhotoItems.size() ? mPhotoItems.get(i) : null;
    }

    @Override
    public PhotoItem getPhotoItem(String photoMd5) {
        PhotoItem photo = null;
        ListIterator<PhotoItem> iterator = mPhotoItems.listIterator();
        while (iterator.hasNext()) {
            PhotoItem item = iterator.next();
            if (TextUtils.equals(photoMd5, item.mPhoto.getPhotoMd5())) {
                photo = item;
                break;
            }
        }

        return photo;
    }

    @Override
    public int getChildCount() {
        return mPhotoItems.size();
    }

    @Override
    public boolean removePhotoItem(int i) {
        if (i < 0 || i >= mPhotoItems.size()) {
            return false;
        }
        return mPhotoItems.remove(i) != null;
    }

    @Override
    public PhotoItem containPhoto(String md5) {
        return getPhotoItem(md5);
    }

    @Override
    public boolean removePhotoItem(String md5) {
        PhotoItem item = getPhotoItem(md5);
        // Removes the item that the md5 lookup found, so with duplicate md5s only the first match
        // is targeted; an unknown md5 returns false.
        return item != null ? mPhotoItems.remove(item) : false;
    }

    @Override
    public String getKey() {
        // The key is the day's epoch milliseconds as a decimal string, e.g. a Date of 86400000 ms
        // gives "86400000".
        return String.valueOf(getDate().getTime());
    }

    @Override
    public List<PhotoItem> getPhotoItems() {
        // Returns the internal list itself, so changes the caller makes to it alter this
        // partition.
        return mPhotoItems;
    }

    @Override
    public List<String> getPhotoMd5s() {
        List<String> md5List = null;
        if (mPhotoItems != null) {
            md5List = new ArrayList<String>();
            ListIterator<PhotoItem> iter = mPhotoItems.listIterator();
            while (iter.hasNext()) {
                PhotoItem item = iter.next();
                md5List.add(item.getPhoto().getPhotoMd5());
            }
        }

        return md5List;
    }

    @Override
    public boolean isAllChildSelected() {
        // An empty partition reports false, so an empty day never shows as fully selected.
        boolean ret = false;
        if (mPhotoItems != null && mPhotoItems.size() != 0) {
            ret = true;
            for (PhotoItem item : mPhotoItems) {
                if (!item.isChecked()) {
                    ret = false;
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public void toggle(boolean selected) {
        if (mPhotoItems == null || mPhotoItems.size() == 0)
            return;

        for (PhotoItem item : mPhotoItems) {
            // Each item ends up checked as the opposite of the argument: toggle(true) unchecks
            // every item and toggle(false) checks every item.
            item.setChecked(!selected);
        }
    }

    @Override
    public void sort() {
        // Orders the items in place with the comparator held by PhotoPartition.
        Collections.sort(mPhotoItems, sPhotoDateComparator);
    }

    @Override
    public String getDisplayDate(Context mContext) {
        return DateUtils.formatDisplayDateWithSameDay(mContext, mDate);
    }

    @Override
    public String getDisplayDay() {
        return Util.DEFAULT_DAY_FORMATER.get().format(mDate);
    }

    @Override
    public long getSortKey() {
        return mDate.getTime();
    }

    /**
     * Sorts the passed list in place, so the caller's order changes; a null list gives an empty
     * result and nothing is logged.
     */
    public static List<PhotoPartition> buildPhotoPartitions(List<Photo> photos) {
        long totaldt = System.currentTimeMillis();
        List<PhotoPartition> partitions = new ArrayList<PhotoPartition>();

        if (photos != null) {
            Collections.sort(photos, new PhotoDateComparator());

            HashMap<String, PhotoPartition> temPartitions = new HashMap<String, PhotoPartition>();
            for (Photo photo : photos) {
                // Null photos are skipped and never create a partition.
                if (photo == null)
                    continue;

                String grouptime = photo.getDay();
                PhotoItem photoItem = new PhotoItem(photo);

                // Photos that share a day string go into one partition; e.g. days A, A, B give two
                // partitions holding two items and one item.
                PhotoPartition partition = temPartitions.get(grouptime);
                if (partition != null) {
                    partition.addPhotoItem(photoItem);
                } else {
                    // The partition's Date comes from the day string, not from any one photo's
                    // exact time, so every photo in it shares that Date.
                    partition = new DatePartition(new Date(
                            DateUtils.getDate(grouptime)));
                    temPartitions.put(grouptime, partition);
                    partition.addPhotoItem(photoItem);
                }
            }

            // HashMap iteration order is arbitrary, so the partitions are collected here and
            // sorted just after.
            Iterator<String> itr = temPartitions.keySet().iterator();
            while (itr.hasNext()) {
                PhotoPartition partition = temPartitions.get(itr.next());
                partition.sort();
                partitions.add(partition);
            }
            Collections.sort(partitions, new PartitionComparator());

            Iterator<PhotoPartition> iterator = partitions.iterator();
            while (iterator.hasNext()) {
                PhotoPartition partition = iterator.next();
                // Runs after the sort, so each partition is visited in its final order.
                partition.updatePhotoLocation();
            }

            // Logs the elapsed milliseconds for the whole build under the TEST tag.
            Log.d("TEST", "buildPhotoPartitions() : totaldt = "
                    + (System.currentTimeMillis() - totaldt));
        }

        return partitions;
    }

}
