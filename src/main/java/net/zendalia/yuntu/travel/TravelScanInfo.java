/*
 * Describes one scanned trip and derives display data from its photos. encode and decode turn the
 * scalar fields and the detail list into a flat string list and back, so the two must walk the
 * fields in exactly the same order. The photo-based getters all start from getPhotos, which loads
 * the list once from the travel and data-manager models using mi and ma; each getter then caches
 * its own result in a field on first call. Nothing shown resets these caches, so an instance that
 * has already loaded keeps its first results.
 */
package net.zendalia.yuntu.travel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.zendalia.vl.VLDateTimeUtils;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.data.DataManageModel;
import net.zendalia.yuntu.data.Photo;

public class TravelScanInfo {
	/**
	 * Per-place entry of a trip; mScienicSpots and mScienicCounts are written as two separate
	 * length-prefixed lists rather than as pairs.
	 */
	public static class TravelScanDetail {
		public String mCountry;
		public String mProvince;
		public String mCity;
		public long mBegin;
		public long mEnd;
		public int mCount;
		public List<String> mScienicSpots;
		public List<Integer> mScienicCounts;

	}

	/**
	 * One calendar day of photos, built by getDayInfos; mDayOffset counts whole days from the
	 * first photo's day.
	 */
	public static class DayInfo {
		public int mDayOffset;
		public List<Photo> mPhotos;
		public int mWeather;
		public StringBuffer mSpotsDesc;
	}

	public String country;

	public String province;

	public String city;

	public long ma;

	public long mi;

	public String name;

	public int level;

	public List<TravelScanDetail> details;

	public float statisticDt;

	public float statisticPt;

	public int statisticCt;

	public String mCoverMd5 = null;
	/**
	 * Filled once by getPhotos and read by every other photo-based getter.
	 */
	private List<Photo> mPhotos = null;
	private ArrayList<String> mPhotoMd5s = null;
	private List<DayInfo> mDayInfos = null;
	/**
	 * -1 means not yet computed, because 0 is a real result for a trip with no photos.
	 */
	private int mDaysCount = -1;
	private int mPhotosCount = -1;
	public String mDayDesc = null;

	public int mWeatherStatus = 0;

	/**
	 * Each list is preceded by its size so decode knows how many entries to read; for example, one
	 * detail with 2 spots and 2 counts gives 8 header entries plus 6 detail fields, 1+2 spot
	 * entries and 1+2 count entries, 20 in all.
	 */
	public static final ArrayList<String> encode(TravelScanInfo info) {
		ArrayList<String> res = new ArrayList<String>();

		res.add(info.country);
		res.add(info.province);
		res.add(info.city);

		res.add(String.valueOf(info.ma));
		res.add(String.valueOf(info.mi));

		res.add(info.name);
		res.add(String.valueOf(info.level));

		res.add(String.valueOf(info.details.size()));
		for (TravelScanDetail detail : info.details) {
			res.add(detail.mCountry);
			res.add(detail.mProvince);
			res.add(detail.mCity);
			res.add(String.valueOf(detail.mBegin));
			res.add(String.valueOf(detail.mEnd));
			res.add(String.valueOf(detail.mCount));

			res.add(String.valueOf(detail.mScienicSpots.size()));
			for (String scienicSpot : detail.mScienicSpots) {
				res.add(scienicSpot);
			}

			res.add(String.valueOf(detail.mScienicCounts.size()));
			for (Integer scienicCount : detail.mScienicCounts) {
				res.add(String.valueOf(scienicCount));
			}
		}

		return res;
	}

	/**
	 * Reads by a running index in encode's order; a list that is too short throws
	 * IndexOutOfBoundsException and a non-numeric count or time throws NumberFormatException.
	 */
	public static final TravelScanInfo decode(List<String> info) {
		TravelScanInfo scanInfo = new TravelScanInfo();

		int ix = 0;
		scanInfo.country = info.get(ix++);
		scanInfo.province = info.get(ix++);
		scanInfo.city = info.get(ix++);

		scanInfo.ma = Long.parseLong(info.get(ix++));
		scanInfo.mi = Long.parseLong(info.get(ix++));

		scanInfo.name = info.get(ix++);
		scanInfo.level = Integer.parseInt(info.get(ix++));

		scanInfo.details = new ArrayList<TravelScanDetail>();
		int count = Integer.parseInt(info.get(ix++));
		for (int i = 0; i < count; i++) {
			TravelScanDetail detail = new TravelScanDetail();
			detail.mCountry = info.get(ix++);
			detail.mProvince = info.get(ix++);
			detail.mCity = info.get(ix++);
			detail.mBegin = Long.parseLong(info.get(ix++));
			detail.mEnd = Long.parseLong(info.get(ix++));
			detail.mCount = Integer.parseInt(info.get(ix++));

			detail.mScienicSpots = new ArrayList<String>();

			int spotCount = Integer.parseInt(info.get(ix++));
			for (int j = 0; j < spotCount; j++) {
				detail.mScienicSpots.add(info.get(ix++));
			}

			detail.mScienicCounts = new ArrayList<Integer>();
			int spotCountsCount = Integer.parseInt(info.get(ix++));
			for (int j = 0; j < spotCountsCount; j++) {
				detail.mScienicCounts.add(Integer.parseInt(info.get(ix++)));
			}

			scanInfo.details.add(detail);
		}

		return scanInfo;
	}

	public String getName() {

		// A non-empty stored name wins; otherwise a name is built from the place fields with the
		// same suffix in every case.
		if (name != null && name.length() > 0)

			return name;

		if (country.equals("中国")) {

			// When province and city are equal, only one is used so the name does not repeat it.
			if (province.equals(city))

				return city + "之旅";

			return province + city + "之旅";

		}

		return country + "之旅";

	}

	public List<Photo> getPhotos() {

		if (mPhotos == null) {

			TravelModel travelModel = (TravelModel) HuahuaApplication

					.getInstance().getModelManager()

					.getModel("sync_travel");

			DataManageModel dataModel = (DataManageModel) HuahuaApplication

					.getInstance().getModelManager()

					.getModel("model_data_manager");

			List<String> photoMd5s = travelModel.getScanPhotoMd5s(mi,

					ma);

			List<Photo> photos = dataModel.getGroupPhotos(photoMd5s);

			// A null result becomes an empty list, so the other getters can call size() without a
			// null check.
			if (photos == null) {

				photos = new ArrayList<Photo>();

			}

			// The other getters rely on the order left by this sort, reading the first and last
			// photos as the trip's bounds.
			travelModel.sortPhotos(photos, false);

			mPhotos = photos;

		}

		return mPhotos;
	}

	public ArrayList<String> getPhotoMd5s() {

		if (mPhotoMd5s == null) {

			ArrayList<String> photoMd5s = new ArrayList<String>();

			List<Photo> photos = getPhotos();

			for (Photo photo : photos) {

				photoMd5s.add(photo.getPhotoMd5());

			}

			mPhotoMd5s = photoMd5s;

		}

		return mPhotoMd5s;
	}

	public int getDaysCount() {

		if (mDaysCount == -1) {

			List<Photo> photos = getPhotos();

			if (photos.size() == 0) {

				mDaysCount = 0;

			} else {

				// Only the first and last photos are read, so the count spans every day between
				// them, including days with no photos.
				long minTime = photos.get(0).getGroupTime();

				long maxTime = photos.get(photos.size() - 1).getGroupTime();

				// Shifting by 8 hours before whole-day division puts day boundaries at 16:00 UTC;
				// e.g. times 0 and 86400 give offsets 0 and 1, so 2 days.
				long startDayOffset = (minTime + 8 * 3600) / 86400;

				long endDayOffset = (maxTime + 8 * 3600) / 86400;

				mDaysCount = (int) (endDayOffset - startDayOffset + 1);

			}

		}

		return mDaysCount;
	}

	public int getPhotosCount() {

		if (mPhotosCount == -1) {

			List<Photo> photos = getPhotos();

			mPhotosCount = photos.size();

		}

		return mPhotosCount;

	}

	public String getDayDesc() {

		// An empty trip caches "" instead of null, so the empty case is not recomputed on later
		// calls.
		if (mDayDesc == null) {

			List<Photo> photos = getPhotos();

			if (photos.size() == 0) {

				mDayDesc = "";

			} else {

				long minTime = photos.get(0).getGroupTime();

				long maxTime = photos.get(photos.size() - 1).getGroupTime();

				// Group times are multiplied by 1000 here, so they are treated as seconds.
				String dateStart = VLDateTimeUtils.timeMillisToString(minTime

				* 1000, "yyyy.MM.dd");

				String dateEnd = VLDateTimeUtils.timeMillisToString(maxTime

				* 1000, "yyyy.MM.dd");

				// Photos from one date give a single date; otherwise a "start ~ end" range.
				if (dateStart.equals(dateEnd)) {

					mDayDesc = dateStart;

				} else {

					mDayDesc = dateStart + " ~ " + dateEnd;

				}

			}

		}

		return mDayDesc;

	}

	public List<DayInfo> getDayInfos() {

		if (mDayInfos == null) {

			TravelModel travelModel = (TravelModel) HuahuaApplication

					.getInstance().getModelManager()

					.getModel("sync_travel");

			List<DayInfo> dayInfos = new ArrayList<DayInfo>();

			List<Photo> photos = getPhotos();

			if (photos.size() == 0) {

				mDayInfos = dayInfos;

			} else {

				// Uses the same 28800-second shift as getDaysCount; e.g. times 0, 3600 and 90000
				// give offsets 0, 0 and 1, so two entries with 2 and 1 photos.
				long startDateOffset = (photos.get(0).getGroupTime() + 28800)

				/ 86400;

				DayInfo dayInfo = null;

				for (Photo photo : photos) {

					long photoDateOffset = (photo.getGroupTime() + 28800)

					/ 86400;

					int dayOffset = (int) (photoDateOffset - startDateOffset);

					// A new entry starts whenever the offset changes, so one day yields a single
					// entry only while its photos are adjacent in the sorted list.
					if (dayInfo == null || dayInfo.mDayOffset != dayOffset) {

						if (dayInfo != null) {

							// The finished day's spot text is appended when the next day begins, the
							// last day's after the loop.
							dayInfo.mSpotsDesc.append(travelModel

							.getNewSpot(dayInfo.mPhotos));

						}

						dayInfo = new DayInfo();

						dayInfos.add(dayInfo);

						dayInfo.mDayOffset = dayOffset;

						dayInfo.mPhotos = new ArrayList<Photo>();

						dayInfo.mSpotsDesc = new StringBuffer();

						// -1 is the starting weather value for each new day.
						dayInfo.mWeather = -1;

					}

					dayInfo.mPhotos.add(photo);

				}

				dayInfo.mSpotsDesc.append(travelModel.getNewSpot(dayInfo.mPhotos));

				mDayInfos = dayInfos;

			}

		}

		return mDayInfos;

	}

	public String getCoverMd5() {

		if (mCoverMd5 == null) {

			// Sorting works on the list returned by listDuplicate rather than on mPhotos itself.
			List<Photo> photos = VLUtils.listDuplicate(getPhotos());

			if (photos.size() == 0) {

				mCoverMd5 = "";

			} else {

				// Photos are ranked by absolute distance of their group time from the average of
				// ma and mi, nearest first.
				final long midValue = (ma + mi) / 2;

				Collections.sort(photos, new Comparator<Photo>() {

					@Override
					public int compare(Photo lhs, Photo rhs) {

						long lDiff = lhs.getGroupTime() - midValue;

						if (lDiff < 0)

							lDiff = -lDiff;

						long rDiff = rhs.getGroupTime() - midValue;

						if (rDiff < 0)

							rDiff = -rDiff;

						return lDiff < rDiff ? -1 : lDiff > rDiff ? 1 : 0;

					}

				});

				// The nearest landscape photo (wider than tall) is preferred; if none exists, the
				// nearest photo of any shape is used.
				for (Photo photo : photos) {

					if (photo.getWidth() > photo.getHeight()) {

						mCoverMd5 = photo.getPhotoMd5();

						break;

					}

				}

				if (mCoverMd5 == null) {

					mCoverMd5 = photos.get(0).getPhotoMd5();

				}

			}

		}

		return mCoverMd5;

	}
}
