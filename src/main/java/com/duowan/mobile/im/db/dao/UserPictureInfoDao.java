/*
 * Reads and removes UserPictureInfo rows by uid. The single instance comes from its DaoCache,
 * since the constructor is private, and queryUserPictures returns a user's pictures ordered by
 * timeStamp.
 */
package com.duowan.mobile.im.db.dao;

import com.duowan.mobile.db.dao.BaseDao;
import com.duowan.mobile.db.dao.DaoCache;
import com.duowan.mobile.db.dao.ObjectDao;
import com.duowan.mobile.db.utils.DaoCreateUtil;
import com.duowan.mobile.im.model.UserPictureInfo;

import java.util.List;

public class UserPictureInfoDao extends ObjectDao<UserPictureInfo> {
    private static final DaoCache sDaoCache = new DaoCache(new DaoCreateUtil() {
        @Override
        public BaseDao createDao() {
            return new UserPictureInfoDao();
        }
    });

    public static UserPictureInfoDao getInstance() {
        return (UserPictureInfoDao) sDaoCache.getDao();
    }

    private UserPictureInfoDao() {
        super(UserPictureInfo.class);
    }

    public List<UserPictureInfo> queryUserPictures(int uid) {
        return getDBOp(2).addWhereCondition("uid", "=", uid).addOrderBy("timeStamp", true).query(this);
    }

    public void delete(int uid, int pictureId) {
        // Matches both uid and pictureId, so only that picture of that user is affected.
        getDBOp(3).addWhereCondition("uid", "=", uid).addWhereCondition("pictureId", "=", pictureId).execute();
    }
}
