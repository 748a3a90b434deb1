/*
 * Keeps BlackUserInfo rows keyed by uid. Single and batched saves write only the uid column, and
 * reads return every stored row. The one instance comes from getInstance, which asks a DaoCache
 * built with a factory that calls the private constructor.
 */
package com.duowan.mobile.im.db.dao;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.im.model.BlackUserInfo;

import java.util.List;

public class BlackUserInfoDao extends ObjectDao<BlackUserInfo>  {
	public static final String UID = "uid";
	
	private static DaoCache mBlackUserInfoDao = new DaoCache(new DaoCreateUtil() {
		@Override
		public BaseDao createDao() {
			return new BlackUserInfoDao();
		}
	});

	
	public static BlackUserInfoDao getInstance() {
		return (BlackUserInfoDao)mBlackUserInfoDao.getDao();
	}
	
	private BlackUserInfoDao() {super(BlackUserInfo.class);}
	
	public void saveBlackInfo(final BlackUserInfo info) {
		// Only the uid column is written; the other BlackUserInfo fields are not passed.
		getDBOp(0).addValuePair(UID, info.uid).execute();
	}

	public void saveBlackInfo(final List<BlackUserInfo> infos) {
		runInTrans(new Runnable() {
			
			@Override
			public void run() {
				for (BlackUserInfo blackInfo : infos) {
					saveBlackInfo(blackInfo);
				}
			}
		});
	}

	public List<BlackUserInfo> queryBlackList() {
		return queryAll();
	}
	
	public void removeAll() {
		super.deleteAll();
	}
	
	public void removeBlackInfo(int uid) {
		deleteBySoleColKey(uid);
	}

}
