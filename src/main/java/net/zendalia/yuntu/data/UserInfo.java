/*
 * Per-user record attached to a Photo, whose identity is the pair of uid and sequence number:
 * equals compares that pair and hashCode hashes a string key built from it. The other fields carry
 * two md5 values, a source uid, a share time and an operation type. Instances come from
 * newInstance, which sets only the identity pair, or from Builder, which copies all of its fields;
 * the Builder setters return the builder for chaining.
 */
package net.zendalia.yuntu.data;

public class UserInfo {

    // 必有属性
    private long mSequenceNo;
    private long mUid;
    /**
     * mKey is built in the constructor and rebuilt by setUid. After setSequenceNo, equals uses the
     * new value but hashCode still uses the old key. Do not change them while the object sits in a
     * hash collection.
     */
    private String mKey;

    private String mPhotoMd5;
    private long mUidFrom;
    private long mShareTime;
    private Photo.OpType mUserOp;

    private String mDupMd5;

    /**
     * The other fields keep their defaults of 0 or null.
     */
    public static UserInfo newInstance(long uid, long sequenceNo) {
        return new UserInfo(uid, sequenceNo);
    }

    private UserInfo(long uid, long sequenceNo) {
        mUid = uid;
        mSequenceNo = sequenceNo;
        // Decimal concatenation, so uid 12 with sequence 3 and uid 1 with sequence 23 both give
        // "123"; such pairs share a hash code, but equals still tells them apart because it
        // compares the fields.
        mKey = mUid + "" + mSequenceNo;
    }

    /**
     * Derives the key the same way as the other constructor, so both creation paths hash alike.
     */
    private UserInfo(Builder builder) {
        mPhotoMd5 = builder.mPhotoMd5;
        mUid = builder.mUid;
        mUidFrom = builder.mUidFrom;
        mSequenceNo = builder.mSequenceNo;
        mShareTime = builder.mShareTime;
        mUserOp = builder.mUserOp;
        mDupMd5 = builder.mDupMd5;
        mKey = mUid + "" + mSequenceNo;
    }

    public String getPhotoMd5() {
        return mPhotoMd5;
    }

    public void setPhotoMd5(String photoMd5) {
        mPhotoMd5 = photoMd5;
    }

    public long getUid() {
        return mUid;
    }

    /**
     * Rebuilds the key so the hash code follows the new uid.
     */
    public void setUid(long uid) {
        mUid = uid;
        mKey = mUid + "" + mSequenceNo;
    }

    public long getUidFrom() {
        return mUidFrom;
    }

    public void setUidFrom(long uidFrom) {
        mUidFrom = uidFrom;
    }

    public long getSequenceNo() {
        return mSequenceNo;
    }

    public void setSequenceNo(long sequenceNo) {
        mSequenceNo = sequenceNo;
    }

    public long getShareTime() {
        return mShareTime;
    }

    public void setShareTime(long shareTime) {
        mShareTime = shareTime;
    }

    public Photo.OpType getUserOp() {
        return mUserOp;
    }

    public void setUserOp(Photo.OpType userOp) {
        mUserOp = userOp;
    }

    public String getDupMd5() {
        return mDupMd5;
    }

    public void setDupMd5(String dupMd5) {
        mDupMd5 = dupMd5;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;

        // isInstance is false for null, so equals(null) returns false; any UserInfo subclass
        // instance is also accepted.
        if (UserInfo.class.isInstance(o)) {
            UserInfo otherInfo = (UserInfo) o;
            if (otherInfo.mUid == mUid && otherInfo.mSequenceNo == mSequenceNo) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return mKey.hashCode();
    }

    // Builder pattern
    public static class Builder {
        private String mPhotoMd5;

        private long mUid;
        private long mUidFrom;
        private long mSequenceNo;
        private long mShareTime;
        private Photo.OpType mUserOp;

        private String mDupMd5;

        /**
         * uid and sequence number are required up front; every other field stays 0 or null unless
         * its setter is called.
         */
        public Builder(long uid, long sequenceNo) {
            mUid = uid;
            mSequenceNo = sequenceNo;
        }

        public Builder setPhotoMd5(String photoMd5) {
            mPhotoMd5 = photoMd5;
            return this;
        }

        public Builder setUid(long uid) {
            mUid = uid;
            return this;
        }

        public Builder setUidFrom(long uidFrom) {
            mUidFrom = uidFrom;
            return this;
        }

        public Builder setSequenceNo(long sequenceNo) {
            mSequenceNo = sequenceNo;
            return this;
        }

        public Builder setShareTime(long shareTime) {
            mShareTime = shareTime;
            return this;
        }

        public Builder setUserOp(Photo.OpType userOp) {
            mUserOp = userOp;
            return this;
        }

        public Builder setDupMd5(String dupMd5) {
            mDupMd5 = dupMd5;
            return this;
        }

        /**
         * Copies the builder's current values, so the same builder can be changed and built again
         * without affecting earlier instances.
         */
        public UserInfo build() {
            return new UserInfo(this);
        }
    }
}
