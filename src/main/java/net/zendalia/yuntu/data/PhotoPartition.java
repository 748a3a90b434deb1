/*
 * Groups photos into a partition and derives two display strings from its children: a summary of
 * camera models and a location summary. Subclasses own the photo storage and supply the unique
 * key. getFormatProperty counts camera names directly. updatePhotoLocation runs as a scheduled
 * block: it tallies each located photo's address fields into nested counts, picks the coarsest
 * level that differs, and stores the text in a static cache keyed by getKey(). The listener is
 * told only when that text changes. hasLocation and getFormatLocation only read that shared cache,
 * so they return nothing until an update has run for the key.
 */
package net.zendalia.yuntu.data;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.framework.util.Utils;

/**
 * 为分块(有关联)添加地理位置、属性数据更新等操作
 *
 */
public abstract class PhotoPartition {
    /** 属性数量排序 */
    protected static final StringIntegerComparator sPropertyComparator = new StringIntegerComparator();
    /** 图片日期倒叙排序 */
    protected static final PhotoItemDateComparator sPhotoDateComparator = new PhotoItemDateComparator();
    /** 分块索引缓存 */
    private static final HashMap<String/* 索引Key */, String/* 显示文字 */> sLocationCache = new HashMap<String, String>();

    /**
     * Single listener slot; setting a new one replaces the old one, and null turns notification
     * off.
     */
    private OnLocationUpdateListener mListener;

    public void setOnLocationUpdateListener(OnLocationUpdateListener listener) {
        mListener = listener;
    }

    /**
     * 获得缓存数据
     * 
     * @param cacheKey
     * @return
     */
    public static String getLocationFromCache(String cacheKey) {
        // Returns null for a key that has never been stored.
        return sLocationCache.get(cacheKey);
    }

    /**
     * 添加到缓存里
     * 
     * @param cacheKey
     * @param value
     */
    public static void putLocationToCache(String cacheKey, String value) {
        // The map is static and shared by every partition, so keys from different partitions must
        // not collide; a null value may be stored here when an update finds no located photos.
        sLocationCache.put(cacheKey, value);
    }

    /** 用于产生缓存key值，要求唯一 */
    public abstract String getKey();

    /** 获得排序时使用的key值 */
    public abstract long getSortKey();

    /** 获得显示的日期 */
    public abstract String getDisplayDate(Context context);

    /** 获得显示的星期 */
    public abstract String getDisplayDay();

    /** 判断是否有地理位置信息 */
    public boolean hasLocation() {
        // An empty string counts as no location as well as a missing entry, so a partition whose
        // photos produced no address text reports false.
        String key = getKey();
        String format = PhotoPartition.getLocationFromCache(key);
        return !TextUtils.isEmpty(format);
    }

    /** 获得格式化的地理位置信息 */
    public String getFormatLocation() {
        String key = getKey();
        String location = PhotoPartition.getLocationFromCache(key);
        return location;
    }

    /** 获得格式化属性信息 */
    public String getFormatProperty() {
        // Tallies non-empty camera names across all children, then joins them by descending count.
        // For example, A×3, B×2 and C×1 gives "A及B、C", and no cameras at all gives "". Equal
        // counts keep the HashMap's iteration order because the sort is stable.
        HashMap<String, Integer> propertyMap = new HashMap<String, Integer>();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            PhotoItem item = getPhotoItem(i);
            String property = item.mPhoto.getCamera();
            if (!TextUtils.isEmpty(property)) {
                int currentCount = 0;
                if (propertyMap.containsKey(property)) {
                    currentCount = propertyMap.get(property);
                }
                propertyMap.put(property, currentCount + 1);
            }
        }

        // 按照计数倒叙排序
        List<Map.Entry<String, Integer>> entrys = new ArrayList<Map.Entry<String, Integer>>(propertyMap.entrySet());
        Collections.sort(entrys, new Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> lhs, Map.Entry<String, Integer> rhs) {
                int first = lhs.getValue();
                int second = rhs.getValue();
                // Descending by count, so the most frequent camera name comes first.
                return first > second ? -1 : (first == second ? 0 : 1);
            }
        });

        StringBuilder sBuilder = new StringBuilder();
        Iterator<Map.Entry<String, Integer>> iterator = entrys.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            sBuilder.append(key);
            index++;
            if (iterator.hasNext()) {
                // "及" follows only the first name and "、" separates the later ones; nothing
                // follows the last.
                if (index == 1) {
                    sBuilder.append("及");
                } else {
                    sBuilder.append("、");
                }
            }
        }
        return sBuilder.toString();
    }

    /**
     * Adds one to the count of second under first in a two-level map. An empty first is ignored
     * entirely, and an empty or null second is counted under "" so the parent is still recorded.
     * For example, (中国, 广东) twice and (中国, null) once give {中国: {广东: 2, "": 1}}.
     */
    private void extraAddrComponet(HashMap<String, HashMap<String, Integer>> contryMap, String first, String second) {
        if (!TextUtils.isEmpty(first)) {
            if (contryMap.containsKey(first)) {
                if (TextUtils.isEmpty(second)) {
                    second = "";
                }
                HashMap<String, Integer> provinceMap = contryMap.get(first);
                int currentCount = 0;
                if (provinceMap.containsKey(second)) {
                    currentCount = provinceMap.get(second);
                }
                currentCount++;
                provinceMap.put(second, currentCount);
            } else {
                if (TextUtils.isEmpty(second)) {
                    second = "";
                }
                HashMap<String, Integer> provinceMap = new HashMap<String, Integer>();
                provinceMap.put(second, 1);
                contryMap.put(first, provinceMap);
            }
        }
    }

    /**
     * Orders parents by how many distinct children they have (the "" child included), and children
     * by count. Each non-empty parent is written directly followed by its non-empty children. For
     * example, {中国: {广东: 2, 北京: 1}, 日本: {东京: 1}} yields "中国广东、北京及日本东京".
     */
    private String componetAddress(HashMap<String, HashMap<String, Integer>> contryMap) {
        StringBuilder sb = new StringBuilder();
        List<Map.Entry<String/* country */, HashMap<String/* province */, Integer>>> countryList = new ArrayList<Map.Entry<String, HashMap<String, Integer>>>(
                contryMap.entrySet());
        Collections.sort(countryList, new Comparator<Map.Entry<String, HashMap<String, Integer>>>() {

            public int compare(Map.Entry<String, HashMap<String, Integer>> lhs,
                    Map.Entry<String, HashMap<String, Integer>> rhs) {
                int first = lhs.getValue().size();
                int second = rhs.getValue().size();
                return first > second ? -1 : (first == second ? 0 : 1);
            }
        });
        Iterator<Map.Entry<String, HashMap<String, Integer>>> iterator = countryList.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, HashMap<String, Integer>> entry = iterator.next();
            boolean append = false;
            String country = entry.getKey();
            if (!TextUtils.isEmpty(country)) {
                sb.append(entry.getKey());
                append = true;
            }

            List<Map.Entry<String, Integer>> provinceList = new ArrayList<Map.Entry<String, Integer>>(entry.getValue()
                    .entrySet());
            Collections.sort(provinceList, new Comparator<Map.Entry<String, Integer>>() {
                public int compare(Map.Entry<String, Integer> lhs, Map.Entry<String, Integer> rhs) {
                    int first = lhs.getValue();
                    int second = rhs.getValue();
                    return first > second ? -1 : (first == second ? 0 : 1);
                }
            });
            Iterator<Map.Entry<String, Integer>> iterator2 = provinceList.iterator();
            boolean append2 = false;
            while (iterator2.hasNext()) {
                Map.Entry<String, Integer> entry2 = iterator2.next();
                String province = entry2.getKey();
                if (!TextUtils.isEmpty(province)) {
                    // "、" is written only between two non-empty provinces.
                    if (append2) {
                        sb.append("、");
                    }
                    sb.append(province);
                    append2 = true;
                }
            }
            // "及" is added only after a non-empty parent name, and only when another parent
            // follows.
            if (iterator.hasNext() && append) {
                sb.append("及");
            }
        }
        return sb.toString();
    }

    /**
     * Returns true when the computed text differs from the cached one; in that case the cache is
     * overwritten. A null or empty list yields null, which replaces a previous non-null value and
     * still returns true.
     */
    private boolean updateFormatLocationString(List<Photo> photosWithLocation) {
        String oldLocationString = getFormatLocation();
        String newLocationString = null;
        if (photosWithLocation != null && photosWithLocation.size() > 0) {
            HashMap<String/* country */, HashMap<String/* province */, Integer>> contryMap = new HashMap<String, HashMap<String, Integer>>();
            HashMap<String/* province */, HashMap<String/* city */, Integer>> provinceMap = new HashMap<String, HashMap<String, Integer>>();
            HashMap<String/* city */, HashMap<String/* district */, Integer>> cityMap = new HashMap<String, HashMap<String, Integer>>();
            HashMap<String/* district */, HashMap<String/* street */, Integer>> districtMap = new HashMap<String, HashMap<String, Integer>>();

            Iterator<Photo> iterator = photosWithLocation.iterator();
            while (iterator.hasNext()) {
                Photo photo = iterator.next();
                String country = photo.getCountry();
                String province = photo.getProvince();
                // City and district pass through the Utils helpers before counting, so two raw
                // spellings that the helpers map to one string are counted as one.
                String city = Utils.formatCity(photo.getCity());
                String district = Utils.formatDistrict(photo.getDistrict());
                String street = photo.getStreet();

                // 转换为多级计数
                extraAddrComponet(contryMap, country, province);
                extraAddrComponet(provinceMap, province, city);
                extraAddrComponet(cityMap, city, district);
                // With a null child, each district is simply recorded under the "" child, which
                // makes districtMap a set of district names.
                extraAddrComponet(districtMap, district, null);
            }

            // 输出
            StringBuilder sb = new StringBuilder();
            // Uses the first level whose keys differ. For example, two cities in one province
            // leave contryMap and provinceMap at size 1, so the text comes from cityMap, as in
            // "cityA districtX及cityB districtY".
            if (contryMap.size() > 1) {
                sb.append(componetAddress(contryMap));
            } else if (provinceMap.size() > 1) {
                sb.append(componetAddress(provinceMap));
            } else if (cityMap.size() > 1) {
                sb.append(componetAddress(cityMap));
            } else {
                // Only one city exists at this point, so it prefixes the district part. For
                // example, 杭州 with districts 西湖 and 滨江 gives "杭州" plus
                // componetAddress(districtMap), which is "西湖及滨江" in HashMap order, since every
                // district has only the "" child.
                if (cityMap.size() > 0) {
                    Iterator<String> iterator2 = cityMap.keySet().iterator();
                    // With exactly one key, next() returns that key.
                    String city = iterator2.next();
                    if (!TextUtils.isEmpty(city)) {
                        sb.append(city);
                    }
                }
                if (districtMap.size() > 1) {
                    sb.append(componetAddress(districtMap));
                } else {
                    if (districtMap.size() > 0) {
                        Iterator<String> iterator2 = districtMap.keySet().iterator();
                        String district = iterator2.next();
                        if (!TextUtils.isEmpty(district)) {
                            sb.append(district);
                        }
                    }
                }
            }
            newLocationString = sb.toString();
        }

        // TextUtils.equals treats two nulls as equal, so repeating an update with still no located
        // photos reports no change.
        if (TextUtils.equals(oldLocationString, newLocationString) == false) {
            PhotoPartition.putLocationToCache(getKey(), newLocationString);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 更新某个分块的地理位置信息
     */
    public void updatePhotoLocation() {

        // The summary is built inside a VLBlock handed to the scheduler. The listener is therefore
        // called from that block's process(), not from the code that calls updatePhotoLocation.
        VLTaskScheduler.instance.schedule(0, 3, new VLBlock() {

            @Override
            protected void process(boolean canceled) {
                List<Photo> updatedLocationPhotos = new ArrayList<Photo>();
                List<Photo> photosWithLocation = new ArrayList<Photo>();
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    PhotoItem item = getPhotoItem(i);
                    // Null items and photos whose hasLocationInfo() is false add nothing, so a
                    // partition without located photos caches null.
                    if (item != null && item.getPhoto().hasLocationInfo()) {
                        photosWithLocation.add(item.getPhoto());
                    }
                }
                // Listeners fire only when the cached text actually changed.
                if (updateFormatLocationString(photosWithLocation)) {
                    notifyLocationsUpdated(updatedLocationPhotos);
                    updatedLocationPhotos.clear();
                }
            }
        });
    }

    /**
     * Does nothing when no listener is set.
     */
    private void notifyLocationsUpdated(List<Photo> updatedLocationPhotos) {
        if (mListener != null) {
            mListener.onLocationUpdated(PhotoPartition.this, updatedLocationPhotos);
        }
    }

    /** 位置更新监听器 */
    public interface OnLocationUpdateListener {
        /** 位置更新回调 */
        void onLocationUpdated(PhotoPartition partition, List<Photo> updatedLocationPhotos);
    }

    /**
     * 设置选中状态
     * 
     * @param checked
     */
    public abstract void toggle(boolean checked);

    /**
     * 是否全部选中
     */
    public abstract boolean isAllChildSelected();

    /**
     * 排序
     */
    public abstract void sort();

    /**
     * 增加照片
     * 
     * @param item
     */
    public abstract boolean addPhotoItem(PhotoItem item);

    /**
     * 移除照片
     * 
     * @param item
     */
    public abstract boolean removePhotoItem(PhotoItem item);

    /**
     * 移除照片
     * 
     * @param index
     */
    public abstract boolean removePhotoItem(int index);

    /**
     * 判断是否包含某张图片
     */
    public abstract PhotoItem containPhoto(String photoName);

    /**
     * 移除照片
     * 
     * @param md5
     */
    public abstract boolean removePhotoItem(String md5);

    /**
     * 通过deviceCode查找PhotoItem
     * 
     * @param deviceCode
     */
    public abstract PhotoItem getPhotoItem(String deviceCode);

    /**
     * 通过索引查找PhotoItem
     * 
     * @param index
     */
    public abstract PhotoItem getPhotoItem(int index);

    /**
     * 返回包含的子节点的个数
     * 
     * @return
     */
    public abstract int getChildCount();

    /**
     * 返回包含的子照片列表
     * 
     * @return
     */
    public abstract List<PhotoItem> getPhotoItems();

    /**
     * 返回包含的子照片列表的md5列表
     * 
     * @return
     */
    public abstract List<String> getPhotoMd5s();

    /**
     * 属性值排序
     */
    static class StringIntegerComparator implements Comparator<Map.Entry<String, Integer>> {
        /**
         * Highest value first. Equal values compare as 0, so a stable sort keeps their input
         * order.
         */
        public int compare(Map.Entry<String, Integer> lhs, Map.Entry<String, Integer> rhs) {
            int first = lhs.getValue();
            int second = rhs.getValue();
            return first > second ? -1 : (first == second ? 0 : 1);
        }
    }

    /**
     * 图片时间排序
     */
    static class PhotoItemDateComparator implements Comparator<PhotoItem> {
        /**
         * Newest first: a larger getGroupTime sorts earlier, and equal group times fall back to a
         * larger getOtime. For example, group times 100 and 90 return -1, putting lhs first. The
         * result is 0 only when both times match.
         */
        public int compare(PhotoItem lhs, PhotoItem rhs) {
            int result = 1;
            Photo lPhoto = lhs.getPhoto();
            Photo rPhoto = rhs.getPhoto();
            long lGroupTime = lPhoto.getGroupTime();
            long rGroupTime = rPhoto.getGroupTime();
            long lOtime = lPhoto.getOtime();
            long rOtime = rPhoto.getOtime();
            if (lGroupTime > rGroupTime) {
                result = -1;
            } else if (lGroupTime == rGroupTime) {
                if (lOtime > rOtime) {
                    result = -1;
                } else if (lOtime == rOtime) {
                    result = 0;
                } else {
                    result = 1;
                }
            } else {
                result = 1;
            }
            return result;
        }
    }
}
