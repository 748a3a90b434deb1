/*
 * Builds a fresh DAO; DaoCache calls it once per thread.
 */
package com.duowan.mobile.db.utils;

import com.duowan.mobile.db.dao.BaseDao;

public interface DaoCreateUtil {
    BaseDao createDao();
}
