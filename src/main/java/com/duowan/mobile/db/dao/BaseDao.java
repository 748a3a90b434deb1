package com.duowan.mobile.db.dao;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import com.duowan.mobile.db.utils.RowMapper;
import com.duowan.mobile.db.utils.SqliteTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A DAO of one table on the database last handed to setDatabase. DAOs come from a DaoCache, one
 * per thread, and are bound to their database before each use.
 */
public abstract class BaseDao {
    private final String mTable;
    private SqliteTemplate mTemplate;

    protected BaseDao(String table) {
        mTable = table;
    }

    public void setDatabase(SQLiteDatabase db) {
        mTemplate = new SqliteTemplate(db);
    }

    public void runInTrans(Runnable action) {
        mTemplate.runInTrans(action);
    }

    /**
     * type: 0 insert (a row with the same primary key is replaced), 1 update, 2 select, 3 delete.
     */
    protected DBOp getDBOp(int type) {
        return new DBOp(type);
    }

    /**
     * One statement on the DAO's table, built from its parts; every value is a bind argument.
     */
    public class DBOp {
        private final int mType;
        private final List<String> mColumns = new ArrayList<String>();
        private final List<String> mValues = new ArrayList<String>();
        private final StringBuilder mWhere = new StringBuilder();
        private final List<String> mWhereArgs = new ArrayList<String>();
        private String mNextJoin = "";
        private final List<String> mOrderBy = new ArrayList<String>();
        private String[] mOffsetAndLimit;

        DBOp(int type) {
            mType = type;
        }

        /**
         * A column to insert or update, with its value (a Boolean is stored as 1 or 0).
         */
        public DBOp addValuePair(String column, Object value) {
            mColumns.add(column);
            mValues.add(toArg(value));
            return this;
        }

        /**
         * A column or expression to select, e.g. "count(*)"; without any, a select reads every
         * column.
         */
        public DBOp addOpColumn(String column) {
            mColumns.add(column);
            return this;
        }

        public DBOp addWhereCondition(String column, String op, Object value) {
            return addWhereCondition(column, op, value, false);
        }

        /**
         * Conditions are joined with AND, except that or = true joins this one to the next with OR.
         */
        public DBOp addWhereCondition(String column, String op, Object value, boolean or) {
            mWhere.append(mNextJoin).append(column).append(' ').append(op).append(" ?");
            mWhereArgs.add(toArg(value));
            mNextJoin = or ? " OR " : " AND ";
            return this;
        }

        public DBOp addOrderBy(String column, boolean desc) {
            mOrderBy.add(column + (desc ? " DESC" : " ASC"));
            return this;
        }

        public DBOp setOffsetAndLimit(int offset, int limit) {
            mOffsetAndLimit = new String[] {String.valueOf(limit), String.valueOf(offset)};
            return this;
        }

        public Pair<String, String[]> getSql() {
            StringBuilder sql = new StringBuilder();
            List<String> args = new ArrayList<String>();
            switch (mType) {
            case 0:
                sql.append("INSERT OR REPLACE INTO ").append(mTable).append(" (")
                        .append(TextUtils.join(", ", mColumns)).append(") VALUES (")
                        .append(TextUtils.join(", ", Collections.nCopies(mColumns.size(), "?"))).append(')');
                args.addAll(mValues);
                break;
            case 1:
                sql.append("UPDATE ").append(mTable).append(" SET ")
                        .append(TextUtils.join(" = ?, ", mColumns)).append(" = ?");
                args.addAll(mValues);
                break;
            case 2:
                sql.append("SELECT ").append(mColumns.isEmpty() ? "*" : TextUtils.join(", ", mColumns))
                        .append(" FROM ").append(mTable);
                break;
            case 3:
                sql.append("DELETE FROM ").append(mTable);
                break;
            default:
                return null;
            }
            if (mWhere.length() > 0) {
                sql.append(" WHERE ").append(mWhere);
                args.addAll(mWhereArgs);
            }
            if (!mOrderBy.isEmpty()) {
                sql.append(" ORDER BY ").append(TextUtils.join(", ", mOrderBy));
            }
            if (mOffsetAndLimit != null) {
                sql.append(" LIMIT ? OFFSET ?");
                args.add(mOffsetAndLimit[0]);
                args.add(mOffsetAndLimit[1]);
            }
            return Pair.create(sql.toString(), args.toArray(new String[args.size()]));
        }

        public void execute() {
            Pair<String, String[]> sql = getSql();
            mTemplate.execute(sql.first, sql.second);
        }

        public <R> List<R> query(RowMapper<R> rowMapper) {
            Pair<String, String[]> sql = getSql();
            return mTemplate.query(sql.first, sql.second, rowMapper);
        }

        public <R> R queryForObject(RowMapper<R> rowMapper) {
            Pair<String, String[]> sql = getSql();
            return mTemplate.queryForObject(sql.first, sql.second, rowMapper);
        }

        public int queryForInt() {
            Pair<String, String[]> sql = getSql();
            return mTemplate.queryForInt(sql.first, sql.second);
        }
    }

    private static String toArg(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value == null ? null : String.valueOf(value);
    }
}
