package com.duowan.mobile.db.dao;

import com.duowan.mobile.db.utils.DaoCreateUtil;

/**
 * Hands each thread its own DAO: a DAO is bound to a database before each use, and the callers'
 * threads and the managers' writer threads use them at once.
 */
public class DaoCache {
    private final ThreadLocal<BaseDao> mDao;

    public DaoCache(final DaoCreateUtil createUtil) {
        mDao = new ThreadLocal<BaseDao>() {
            @Override
            protected BaseDao initialValue() {
                return createUtil.createDao();
            }
        };
    }

    public BaseDao getDao() {
        return mDao.get();
    }
}
