/*
 * Groups photos by day, then merges runs of small day groups. buildMergePhotoPartitions sorts the
 * photos and buckets them into one DatePartition per day string. It orders those partitions by
 * descending sort key, and mergePartition folds neighbours holding fewer than MIN_PARTITION_LIMIT
 * photos into MergeDatePartition objects. Each MergeDatePartition keeps a TreeMap from day to
 * photo list, ordered newest day first, so position-based access walks the days in that order.
 * Adding or removing a whole day rebuilds mKey from the day timestamps.
 */
package net.zendalia.yuntu.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import net.zendalia.vl.VLDebug;
import net.zendalia.yuntu.framework.util.DateUtils;
import net.zendalia.yuntu.framework.util.Util;

public class MergeDatePartition extends PhotoPartition {
	
	/**
	 * A partition with fewer photos than this is merged with its neighbours. For example, days of
	 * 2 and 1 photos make one partition of 3, which then also absorbs the next larger day because
	 * 3 is still below 4.
	 */
	private static final int MIN_PARTITION_LIMIT = 4;
	
	/**
	 * Colon-joined millisecond timestamps of the days held, newest first. It stays null until
	 * updateKey first runs.
	 */
	private String mKey;
	/**
	 * Maps each day to that day's photos. DateComparator makes keySet() and values() iterate
	 * newest day first.
	 */
	private SortedMap<Date, List<PhotoItem>> mPhotoItemMaps = new TreeMap<Date, List<PhotoItem>>(
	        new DateComparator());
	
	/**
	 * Reverses natural date order: compare at 20 ms and 10 ms returns -1, so the later date sorts
	 * first. Comparing the getTime values avoids the overflow that subtracting longs could cause.
	 */
	private static class DateComparator implements Comparator<Date>{
		
		public int compare(Date lhs, Date rhs) {
			long lhsDate = lhs.getTime();
			long rhsDate = rhs.getTime();
			return (lhsDate > rhsDate ? -1 : (lhsDate < rhsDate ? 1 : 0));
		}
	}

	@Override
	public void sort() {

	}

	/**
	 * Total photo count over all days, recomputed on every call by walking each list.
	 * getPhotoItem(int) and removePhotoItem(int) call it for their bounds check.
	 */
	@Override
	public int getChildCount() {
		int count = 0;
		Collection<List<PhotoItem>> itemsList = mPhotoItemMaps.values();
		Iterator<List<PhotoItem>> itorList = itemsList.iterator();
		while(itorList.hasNext()){
			List<PhotoItem> items = itorList.next();
			count += items.size();
		}
		return count;
	}

	/**
	 * Maps a flat position onto the day lists in newest-first order with a running offset. With
	 * lists of sizes 3 and 2, position 4 skips the first list (offset becomes 3) and returns index
	 * 1 of the second. Out-of-range positions return null.
	 */
	@Override
	public PhotoItem getPhotoItem(int pos) {
		if(pos >= 0 && pos < getChildCount()){
			int curPos = 0;
			Collection<List<PhotoItem>> itemsList = mPhotoItemMaps.values();
			Iterator<List<PhotoItem>> itorList = itemsList.iterator();
			while(itorList.hasNext()){
				List<PhotoItem> items = itorList.next();
				int len = items.size();
				if(pos < curPos + len){
					return items.get(pos - curPos);
				}
				curPos += len;
			}           
		}
		return null;
	}

	/**
	 * Linear scan that returns the first item, searching newest day first, whose photo MD5 equals
	 * the argument. Returns null if no item matches.
	 */
	@Override
	public PhotoItem getPhotoItem(String photoMd5) {
		Collection<List<PhotoItem>> itemsList = mPhotoItemMaps.values();
	    Iterator<List<PhotoItem>> itorList = itemsList.iterator();
	    while (itorList.hasNext()) {
	    	List<PhotoItem> items = itorList.next();
	        Iterator<PhotoItem> itor = items.iterator();
	        while (itor.hasNext()) {
	            PhotoItem item = itor.next();
	            if (item.getPhoto().getPhotoMd5().equals(photoMd5)) {
	                return item;
	            }
	        }
	    }
		return null;
	}

	/**
	 * Files the item under the day parsed from its photo's day string. An existing day goes
	 * through addPhotoEnsureNotMulti. A new day gets a fresh list, and mKey is rebuilt because the
	 * set of days changed. Always returns true.
	 */
	@Override
	public boolean addPhotoItem(PhotoItem photoItem) {
		VLDebug.Assert(photoItem != null);
		Date date = new Date(DateUtils.getDate(photoItem.getPhoto().getDay()));
		if (mPhotoItemMaps.containsKey(date)) {
	        List<PhotoItem> photoItems = mPhotoItemMaps.get(date);
	        VLDebug.Assert(photoItems != null);
	        addPhotoEnsureNotMulti(photoItem, photoItems);
		} else {
	        List<PhotoItem> photos = new ArrayList<PhotoItem>();
	        mPhotoItemMaps.put(date, photos);
	        photos.add(photoItem);
	        updateKey();
		}
		return true;
	}
	
	/**
	 * Adds every photo of another partition under the day given by that partition's sort key,
	 * appending when the day is already present. When the day is absent, the list returned by
	 * getPhotoItems() is stored as the day's list, so later adds and removes here act on that list
	 * object. mKey is rebuilt at the end.
	 */
	private void mergePhotoPartition(PhotoPartition partition){
		Date date = new Date(partition.getSortKey());
		if(mPhotoItemMaps.containsKey(date)){
			List<PhotoItem> photos = mPhotoItemMaps.get(date);
			VLDebug.Assert(photos != null);
			photos.addAll(partition.getPhotoItems());
		}else{
			mPhotoItemMaps.put(date, partition.getPhotoItems());
		}
		sort();
		updateKey();
	}

	/**
	 * Moves an equal item that is already present to the end instead of storing it twice. contains
	 * and remove both rely on PhotoItem.equals.
	 */
	private void addPhotoEnsureNotMulti(PhotoItem photoItem, List<PhotoItem> photoItems) {
		if(photoItems.contains(photoItem)){
			photoItems.remove(photoItem);
		}
		photoItems.add(photoItem);
	}
	
	/**
	 * Latest day held, found by scanning all keys; returns null when the partition is empty.
	 * getSortKey and getDisplayDay dereference the result, so they need at least one day.
	 */
	public Date getMaxDate(){
		Date maxDate = null;
		Set<Date> dates = mPhotoItemMaps.keySet();
		Iterator<Date> itorDate = dates.iterator();
		while(itorDate.hasNext()){
			Date date = itorDate.next();
			if(maxDate == null){
				maxDate = date;
			}
			if(maxDate.getTime() < date.getTime()){
				maxDate = date;
			}
		}
		return maxDate;
	}
	
    /**
     * Earliest day held, found by the same scan; returns null when empty. getDisplayDate therefore
     * needs a non-empty partition.
     */
    public Date getMinDate(){
		Date minDate = null;
		Set<Date> dates = mPhotoItemMaps.keySet();
		Iterator<Date> itorDate = dates.iterator();
		while(itorDate.hasNext()){
			Date date = itorDate.next();
			if(minDate == null){
				minDate = date;
			}
			if(minDate.getTime() > date.getTime()){
				minDate = date;
			}
		}
		return minDate;
	}

	/**
	 * Removes the item from the list for its photo's day. When that list becomes empty, the day is
	 * dropped and mKey is rebuilt. Returns false only when no list exists for that day.
	 */
	@Override
	public boolean removePhotoItem(PhotoItem photoItem) {
		VLDebug.Assert(photoItem != null);
		Date date = new Date(DateUtils.getDate(photoItem.getPhoto().getDay()));
        if (mPhotoItemMaps.containsKey(date)) {
            List<PhotoItem> photos = mPhotoItemMaps.get(date);
            VLDebug.Assert(photos != null);
            photos.remove(photoItem);
            if(photos.size() == 0){
            	mPhotoItemMaps.remove(date);
            	updateKey();
            }
            return true;
        }
		return false;
	}

	/**
	 * Uses the same running-offset walk as getPhotoItem(int). An emptied day is removed through
	 * the values iterator, which deletes the map entry too, and mKey is then rebuilt.
	 */
	@Override
	public boolean removePhotoItem(int pos) {
		if(pos >= 0 && pos < getChildCount()){
			int curPos = 0;
			Collection<List<PhotoItem>> itemsList = mPhotoItemMaps.values();
			Iterator<List<PhotoItem>> itorList = itemsList.iterator();
			while(itorList.hasNext()){
				List<PhotoItem> items = itorList.next();
				int len = items.size();
				if(pos < curPos + len){
					PhotoItem photoItem = items.remove(pos - curPos);
					if(items.size() == 0){
						itorList.remove();
						updateKey();
					}
					return photoItem != null;
				}
				curPos += len;
			}           
		}
		return false;
	}

	/**
	 * Resolves the MD5 to the first matching item, then removes that item under its day.
	 */
	@Override
	public boolean removePhotoItem(String photoMd5) {
        PhotoItem photoItem = getPhotoItem(photoMd5);
        if (photoItem != null) {
            return removePhotoItem(photoItem);
        }
        return false;
	}

	/**
	 * Timestamp of the newest day held. PartitionComparator sorts by this value, so partitions
	 * holding later days come first.
	 */
	@Override
	public long getSortKey() {
		return getMaxDate().getTime();
	}

	@Override
	public String getKey() {
		return mKey;
	}
	
	/**
	 * Joins the day timestamps, newest first, with colons. Days at 200 and 100 ms give "200:100",
	 * one day gives "200", and no days give an empty string.
	 */
	private void updateKey(){
		TreeSet<Date> treeSet = new TreeSet<Date>(new DateComparator());
		treeSet.addAll(mPhotoItemMaps.keySet());

		StringBuilder sBuilder = new StringBuilder();
		Iterator<Date> dateIterator = treeSet.iterator();
		while (dateIterator.hasNext()) {
			sBuilder.append(dateIterator.next().getTime());
			if (dateIterator.hasNext()) {
				sBuilder.append(":");
			}
		}
		mKey = sBuilder.toString();
	}

	/**
	 * Flat copy of all items, newest day first. Changing the returned list leaves the day lists
	 * untouched, though the items themselves are shared.
	 */
	@Override
	public List<PhotoItem> getPhotoItems() {
		List<PhotoItem> result = new ArrayList<PhotoItem>();
		Collection<List<PhotoItem>> itemsList = mPhotoItemMaps.values();
		Iterator<List<PhotoItem>> itorList = itemsList.iterator();
		while(itorList.hasNext()){
			List<PhotoItem> items = itorList.next();
	        Iterator<PhotoItem> itor = items.iterator();
	        while (itor.hasNext()) {
	            PhotoItem item = itor.next();
	            result.add(item);
	        }			
		}
		return result;
	}

	/**
	 * Returns the MD5s in the same order as getPhotoItems.
	 */
	@Override
	public List<String> getPhotoMd5s() {
		List<String> result = new ArrayList<String>();
		Collection<List<PhotoItem>> itemsList = mPhotoItemMaps.values();
		Iterator<List<PhotoItem>> itorList = itemsList.iterator();
		while(itorList.hasNext()){
			List<PhotoItem> items = itorList.next();
	        Iterator<PhotoItem> itor = items.iterator();
	        while (itor.hasNext()) {
	            PhotoItem item = itor.next();
	            result.add(item.getPhoto().getPhotoMd5());
	        }			
		}
		return result;	
	}

	@Override
	public PhotoItem containPhoto(String photoMd5) {
		return getPhotoItem(photoMd5);
	}

	/**
	 * True when no item is unchecked, which includes an empty partition.
	 */
	@Override
	public boolean isAllChildSelected() {
		Collection<List<PhotoItem>> itemsList = mPhotoItemMaps.values();
		Iterator<List<PhotoItem>> itorList = itemsList.iterator();
		while(itorList.hasNext()){
			List<PhotoItem> items = itorList.next();
	        Iterator<PhotoItem> itor = items.iterator();
	        while (itor.hasNext()) {
	            PhotoItem item = itor.next();
	            if (!item.isChecked()) {
	                return false;
	            }
	        }			
		}
		return true;	
	}

	/**
	 * Sets every item to the opposite of the argument: toggle(true) unchecks all items and
	 * toggle(false) checks them all.
	 */
	@Override
	public void toggle(boolean isChecked) {
		Collection<List<PhotoItem>> itemsList = mPhotoItemMaps.values();
		Iterator<List<PhotoItem>> itorList = itemsList.iterator();
		while(itorList.hasNext()){
			List<PhotoItem> items = itorList.next();
	        Iterator<PhotoItem> itor = items.iterator();
	        while (itor.hasNext()) {
	            PhotoItem item = itor.next();
	            item.setChecked(!isChecked);
	        }	
		}
	}

	/**
	 * Uses the single-day format when the earliest and latest days are equal, otherwise a range
	 * from earliest to latest.
	 */
	@Override
	public String getDisplayDate(Context context) {
		Date minDate = getMinDate();
		Date maxDate = getMaxDate();
		if (minDate.equals(maxDate)) {
			return DateUtils.formatDisplayDateWithSameDay(context, minDate);
		} else {
			return DateUtils.formatDisplayDateWithDifferentDay(context, minDate, maxDate);
		}
	}

	/**
	 * Formats the latest day held with Util.DEFAULT_DAY_FORMATER.
	 */
	@Override
	public String getDisplayDay() {
		return Util.DEFAULT_DAY_FORMATER.get().format(getMaxDate());
	}
	
	
	/**
	 * Returns an empty list for null input. The input list is sorted in place, so the caller sees
	 * its order change. Null photos are skipped, and timing is logged only on the non-null path.
	 */
	public static List<PhotoPartition> buildMergePhotoPartitions(List<Photo> photos) {

		Util.TimeLog mTime = new Util.TimeLog();
		mTime.current();
		
		List<PhotoPartition> photoPartitionsList = new ArrayList<PhotoPartition>();
		if (photos != null) {
			Collections.sort(photos, new PhotoDateComparator());
			// Buckets photos by their raw day string. HashMap iteration order is arbitrary, so the
			// partitions are sorted with PartitionComparator before merging, because merging needs
			// neighbours in date order.
			HashMap<String, PhotoPartition> photoPartitions = new HashMap<String, PhotoPartition>();
			Iterator<Photo> itor = photos.iterator();
			while (itor.hasNext()) {
				Photo photo = itor.next();
				if (photo != null) {
					String groupKey = photo.getDay();
					PhotoItem item = new PhotoItem(photo);
					PhotoPartition partition = photoPartitions.get(groupKey);
					if (partition != null) {
						partition.addPhotoItem(item);
					} else {
						// Creates the day's partition the first time its day string appears, dated
						// from that string.
						partition = new DatePartition(new Date(DateUtils.getDate(groupKey)));
						photoPartitions.put(groupKey, partition);
						partition.addPhotoItem(item);
					}

				}
			}
			Iterator<String> keys = photoPartitions.keySet().iterator();

			while (keys.hasNext()) {
				PhotoPartition tempPartition = photoPartitions.get(keys.next());
				tempPartition.sort();
				photoPartitionsList.add(tempPartition);
			}

			Collections.sort(photoPartitionsList, new PartitionComparator());
			List<PhotoPartition> mergePhotoPartitions = mergePartition(photoPartitionsList);
			
			VLDebug.Assert(mergePhotoPartitions != null);
			Iterator<PhotoPartition> iterator = mergePhotoPartitions.iterator();
			while(iterator.hasNext()){
				PhotoPartition tempPartition = iterator.next();
				// 更新照片location name
				tempPartition.updatePhotoLocation();

			}

			mTime.logCurrent("buildMergePhotoPartitions() : totaldt");
			
			photoPartitionsList = mergePhotoPartitions;
		}

		return photoPartitionsList;
	}
	
	// Merges runs of adjacent small partitions (fewer than MIN_PARTITION_LIMIT photos) into one.
	private static List<PhotoPartition> mergePartition(List<PhotoPartition> partitions){
		// Walks the ordered list once. With counts 2, 1, 5, 6 and limit 4: 2 starts a merge, 1
		// joins (3), 5 joins because the merge is still below 4 (8), and 6 stands alone. With 3,
		// 2, 4: 3 and 2 merge to 5, the 4 is pushed back, and the for loop gives it its own
		// partition.
		List<PhotoPartition> mergePhotoPartitions = new ArrayList<PhotoPartition>();
		int partitionCount = partitions.size();
		for(int i = 0; i < partitionCount; i++){
            PhotoPartition curPartition = partitions.get(i);
            int count = curPartition.getChildCount();
            if(count < MIN_PARTITION_LIMIT){
            	MergeDatePartition mergePartition = new MergeDatePartition();
            	mergePartition.mergePhotoPartition(curPartition);
            	mergePhotoPartitions.add(mergePartition);
            	// Absorbs the following small partitions; the first partition at or above the
            	// limit ends the run.
            	while(true && (i < partitionCount - 1)){
            		++i;            		
            		curPartition = partitions.get(i);
            		count = curPartition.getChildCount();
            		if(count < MIN_PARTITION_LIMIT){
            			mergePartition.mergePhotoPartition(curPartition);
                	}else{
                		// A run that is still below the limit also takes the large neighbour.
                		// Otherwise i steps back so that the outer loop's increment revisits that
                		// neighbour.
                		if(mergePartition.getChildCount() < MIN_PARTITION_LIMIT){
                			mergePartition.mergePhotoPartition(curPartition);
                		}else{
                			--i;
                		}
                		break;
                	}
            	}
            }else{
            	// Large partitions are wrapped too, so every result is a MergeDatePartition with
            	// its own key and day map.
            	MergeDatePartition mergePartition = new MergeDatePartition();
            	mergePartition.mergePhotoPartition(curPartition);
            	mergePhotoPartitions.add(mergePartition);
            }
		}
		// Re-sorted by sort key, which for each merged partition is its newest day.
		Collections.sort(mergePhotoPartitions,new PartitionComparator());
		return mergePhotoPartitions;
	}
	
	
    /**
     * Ascending date order: compare at 10 ms and 20 ms returns -1.
     */
    private static class DateCompator implements Comparator<Date>{
		
		public int compare(Date lhs, Date rhs) {
			long lhsDate = lhs.getTime();
			long rhsDate = rhs.getTime();
			return (lhsDate > rhsDate ? 1 : (lhsDate == rhsDate ? 0 : -1));
		}
	}
}
