/*
 * Saves GroupInfo entries one at a time or as a batch run inside one runInTrans, with the instance
 * obtained from a DaoCache through getInstance.
 */
package com.duowan.mobile.im.db.dao;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.im.model.GroupInfo;

import java.util.List;

public class GroupInfoDao extends ObjectDao<GroupInfo> {
	private static DaoCache mFriendDaoCache = new DaoCache(new DaoCreateUtil() {
		@Override
		public BaseDao createDao() {
			return new GroupInfoDao();
		}
	});


	/**
	 * These constants name the folderID and remark columns, which saveGroupInfo fills from the
	 * GroupInfo getters of the same names.
	 */
	final private static String GID = "folderID";
	final private static String NAME = "remark";

	public static GroupInfoDao getInstance() {
		return (GroupInfoDao) mFriendDaoCache.getDao();
	}


	private GroupInfoDao() {super(GroupInfo.class);}

	public void saveGroupInfo(GroupInfo info) {
		getDBOp(0).addValuePair(GID, info.getFolderID()).addValuePair(NAME, info.getRemark()).execute();
	}

	/**
	 * Each entry goes through the single-item overload, so both write the same two columns.
	 */
	public void saveGroupInfo(final List<GroupInfo> groupList) {
		runInTrans(new Runnable() {
			@Override
			public void run() {
				for (GroupInfo groupInfo : groupList) {
					saveGroupInfo(groupInfo);
				}
			}
		});
	}

}
