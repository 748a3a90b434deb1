/*
 * Persists ForumInfo: it deletes many forums by key in one transaction and rewrites a forum's logo
 * URL and count, with the shared instance reached through getInstance and a DaoCache.
 */
package com.duowan.mobile.im.db.dao;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.db.utils.DaoHelper;
import com.duowan.mobile.im.model.ForumInfo;
import com.duowan.mobile.utils.YLog;

import java.util.List;

public class ForumDao extends ObjectDao<ForumInfo> {
	final static public String FORUM_TABLE = DaoHelper.tableNameOf(ForumInfo.class);
	private static final DaoCache sDaoCache = new DaoCache(new DaoCreateUtil() {


		@Override
		public BaseDao createDao() {
			return new ForumDao();
		}
	});
	private ForumDao() {super(ForumInfo.class);}
	public void deleteByIds(final List<Integer> ids) {
		runInTrans(new Runnable() {
			@Override
			public void run() {
				for (Integer id : ids) {
					// Each id is passed on its own as the key value, and the surrounding
					// runInTrans groups all these deletes together.
					deleteBySoleColKey(id);
				}
			}
		});
	}

    public void updateForumLogoAndForumNum(String logoUrl, long forum_num, int forum_uid) {
    	YLog.debug(this, "update url = %s, forum_num = %d, forum_uid = %d", logoUrl, forum_num, forum_uid);
		// The forum_uid argument is matched against the forumId column, not against a uid column.
		getDBOp(1).addValuePair("logoUrl", logoUrl).addValuePair("forumNum", forum_num).addWhereCondition("forumId", "=", forum_uid).execute();
    }

	public static ForumDao getInstance() {
		return (ForumDao) sDaoCache.getDao();
	}
}
