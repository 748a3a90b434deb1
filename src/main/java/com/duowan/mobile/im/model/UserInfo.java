/*
 * Models an IM user's profile as a Serializable @DBTable row, with uid as the primary key and imid
 * as a second indexed column. It is filled from protocol objects by mergeImUserDetail, which hands
 * the nested user record on to mergeImUserInfo. Most string getters turn null or empty values into
 * "". Nickname and signature setters pass their input through KeywordFilter, and getDisplayName
 * picks between remark and nickname. setState stamps a logout time on certain transitions, and the
 * imid and group id are widened to unsigned longs through a reusable ByteBuffer.
 */
package com.duowan.mobile.im.model;

import com.duowan.mobile.db.utils.DBColumn;
import com.duowan.mobile.db.utils.DBTable;
import com.duowan.mobile.im.utils.PortraitUtil;
import com.duowan.mobile.im.utils.TimeUtils;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.utils.AssertUtil;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.KeywordFilter;
import com.duowan.mobile.utils.ProtoDataConverter;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.T9SearchEngine;
import com.duowan.mobile.utils.YLog;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@DBTable
public class UserInfo implements Serializable {
    @DBColumn(indexType = 1, isNotNull = true, isPrimary = true)
    public int uid = 0;
    /**
     * Indexed like uid, but not the primary key and not required to be non-null.
     */
    @DBColumn(indexType = 1, isNotNull = false, isPrimary = false)
    public int imid = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String nickname = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String signature = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String remark = "";
    /**
     * A new user defaults to the FEMALE gender value and to the ordinal of IMOFFLINE for state.
     */
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int gender = UserProtoParser.Gender.FEMALE.value();
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String realName;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String portraitUrl = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String portraitFile = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int state = UserProtoParser.ImUserState.IMOFFLINE.ordinal();
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String birthday = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int exp = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int area = 0;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int province = -1;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int city = -1;
    public String site;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    private String intro = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String phoneNumber = "";
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int platform = Integer.MIN_VALUE;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public int network = Integer.MIN_VALUE;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public long lastLogoutTime;
    /**
     * A column holding a UserChannelInfo object, which is Serializable.
     */
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public UserChannelInfo channelInfo;
    @DBColumn(indexType = {}, isNotNull = false, isPrimary = false)
    public String extraPortraits = "";

    public String pinyin;
    public String sortKey = "";
    public UserProtoParser.UserVipInfo vipInfo;
    public int portraitResourceId;

    /**
     * Pairs a channel sid with its info text. getDisplayInfo gives "[123]abc" for sid 123 and info
     * "abc", and "" whenever sid is 0.
     */
    public static class UserChannelInfo implements Serializable {
        public UserChannelInfo(int sid, String info) {
            this.sid = sid;
            this.info = info;
        }

        public String getDisplayInfo() {
            if (sid != 0) {
                return "[" + sid + "]" + info;
            }
            return "";
        }

        /**
         * Builds a fresh instance with a new String copy of info instead of calling super.clone.
         */
        @Override
        public UserChannelInfo clone() {
            return new UserChannelInfo(this.sid, new String(info));
        }

        private static final long serialVersionUID = -5329123283598976261L;
        public int sid = 0;
        public String info;
    }

    /**
     * The default of 1 is the same fallback that mergeImUserInfo uses when pid is absent.
     */
    public int groupId = 1;
    private static final int INVALID = 0x80000000;
    public int authState = 2;
    public long timeStamp = 0;
    private static final long serialVersionUID = -3608167936536560128L;
    public int unreadMessageCount = 0;
    public MessageInfo latestMessage = null;
    public long accessTime = 0;
    public long updateTime = 0;
    public boolean isFriend = false;
    public int distance = -1;

    public static final int INVALID_SID = 0;
    public static final String INVALID_URL = "url_none";

    public static final int PLATFORM_MOBILE = 0;
    public static final int PLATFORM_PC = 1;
    /**
     * Private and set only through updatePortraitTime.
     */
    private long mPortraitTimeStamp;

    public UserInfo() {
    }

    /**
     * A null detail leaves every field at its default.
     */
    public UserInfo(UserProtoParser.ImUserDetail detail) {
        mergeImUserDetail(detail);
    }

    /**
     * Wraps this user in a PortraitUtil and loads the entry for the type's numeric value.
     */
    public String getExtraPortraitUrl(UserProtoParser.EnumCustomPortraitType type) {
        PortraitUtil portraitUtil = new PortraitUtil(this);
        return portraitUtil.load(type.value());
    }

    @Override
    public String toString() {
        return String.format("uid %d, portrait %s, %s", uid, portraitUrl, portraitFile);
    }

    /**
     * area and city go through ProtoDataConverter, while province is assigned directly. A null
     * source is ignored.
     */
    public final void mergeImUserDetail(UserProtoParser.ImUserDetail src) {
        if (src != null) {
            area = ProtoDataConverter.convert(src.area);
            birthday = src.birthday;
            city = ProtoDataConverter.convert(src.city);
            intro = src.intro;
            province = src.province;
            mergeImUserInfo(src.im_user_info);
        }
    }

    /**
     * exp and imid are overwritten only when non-null, but signature is overwritten even with
     * null, which getSignature later turns into "". If user_info is null, the method logs and
     * returns after those three are set, leaving gender, nickname, uid and groupId unchanged.
     * nickname is assigned directly here, bypassing the keyword filter in setNickname.
     */
    public final void mergeImUserInfo(UserProtoParser.ImUserInfo src) {
        if (src == null) {
            return;
        }
        if (src.exp != null) {
            exp = src.exp;
        }
        if (src.imid != null) {
            imid = src.imid;
        }
        signature = src.signature;
        UserProtoParser.UserInfo info = src.user_info;
        AssertUtil.assertNotNull(info);
        if (info == null) {
            YLog.error(this, "lcy user info is null : %s", src);
            return;
        }
        gender = info.gender.value();
        nickname = info.nickname;
        uid = ProtoDataConverter.convert(info.uid);
        groupId = src.pid != null ? src.pid : 1;
    }

    /**
     * All five fields must be set. For example, a user with exp 0 is invalid even if uid, imid,
     * nickname and portrait URL are present.
     */
    public boolean isValid() {
        return uid != 0 && imid != 0 && !StringUtils.isNullOrEmpty(nickname) && !StringUtils.isNullOrEmpty(portraitUrl)
                && exp != 0;
    }

    private boolean mIsForum = false;
    private boolean mIsForumDisplay = true;

    /**
     * Sets mIsForum to true. Nothing in this class sets it back to false.
     */
    public void setForumAttribute(boolean forumDisplay) {
        mIsForum = true;
        mIsForumDisplay = forumDisplay;
    }

    public boolean isForum() {
        return mIsForum;
    }

    public boolean isForumDisplay() {
        return mIsForumDisplay;
    }

    /**
     * One particular id is logged as an error but still stored.
     */
    public void setImid(int id) {
        if (id == 6132843) {
            YLog.error(this, "invalid imid");
        }
        imid = id;
    }

    public String getNickname() {
        return StringUtils.isNullOrEmpty(nickname) ? "" : nickname;
    }

    /**
     * KeywordFilter.Filter writes its result into filteredWord[0]. A null result becomes "".
     */
    public void setNickname(String nickname) {
        String[] filteredWord = new String[1];
        KeywordFilter.Filter(nickname, filteredWord);
        filteredWord[0] = filteredWord[0] == null ? "" : filteredWord[0];
        this.nickname = filteredWord[0];
    }

    public String getSignature() {
        return StringUtils.isNullOrEmpty(signature) ? "" : signature;
    }

    public void setSignature(String signature) {
        String[] filteredWord = new String[1];
        KeywordFilter.Filter(signature, filteredWord);
        filteredWord[0] = filteredWord[0] == null ? "" : filteredWord[0];
        this.signature = filteredWord[0];
    }

    public String getRemark() {
        return StringUtils.isNullOrEmpty(remark) ? "" : remark;
    }

    /**
     * The sort key is not refreshed automatically, so call this again after the remark or nickname
     * changes.
     */
    public void generateSortKey() {
        sortKey = T9SearchEngine.getPinyinSortKeyOfHanziString(getDisplayName());
    }

    /**
     * The logged-in user always sees their own nickname. For anyone else, a remark of "  "
     * (whitespace only) or "" falls back to the nickname, while a remark of "Bob" is shown as is.
     */
    public String getDisplayName() {
        int myUid = LoginInfo.getInstance().getMyUid();
        if (uid == myUid) {
            return getNickname();
        }

        String displayName = getRemark();
        if (StringUtils.isNullOrEmpty(displayName) || StringUtils.isAllWhitespaces(displayName)) {
            displayName = getNickname();
        }
        return displayName;
    }

    /**
     * True if a portrait URL is present or any positive timestamp has been recorded.
     */
    public boolean isPortraitUpdated() {
        return !StringUtils.isNullOrEmpty(portraitUrl) || mPortraitTimeStamp > 0L;
    }

    public long getPortraitUpdateTime() {
        return mPortraitTimeStamp;
    }

    public void updatePortraitTime(long timeStamp) {
        mPortraitTimeStamp = timeStamp;
    }

    public String getPortraitUrl() {
        return StringUtils.isNullOrEmpty(portraitUrl) ? "" : portraitUrl;
    }

    public UserProtoParser.Gender getGender() {
        return UserProtoParser.Gender.valueOf(gender);
    }

    /**
     * lastLogoutTime is stamped only when the old state is IMONLINE and the new one is IMOFFLINE
     * or IMHIDE. Every other transition leaves it untouched.
     */
    public void setState(int state) {
        if (this.state == UserProtoParser.ImUserState.IMONLINE.value()
                && (state == UserProtoParser.ImUserState.IMOFFLINE.value()
                        || state == UserProtoParser.ImUserState.IMHIDE.value())) {
            lastLogoutTime = TimeUtils.curSec();
        }

        this.state = state;
    }

    public String getBirthday() {
        return StringUtils.isNullOrEmpty(birthday) ? "" : birthday;
    }

    public String getIntro() {
        return StringUtils.isNullOrEmpty(intro) ? "" : intro;
    }

    public String getPhoneNumber() {
        return StringUtils.isNullOrEmpty(phoneNumber) ? "" : phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        if (phoneNumber == null) {
            this.phoneNumber = "";
        } else {
            this.phoneNumber = phoneNumber;
        }
    }

    /**
     * A sid of zero or less, or empty info, clears channelInfo to null instead of storing it.
     */
    public void setChannelInfo(int sid, String info) {
        if (sid <= 0 || StringUtils.isNullOrEmpty(info)) {
            channelInfo = null;
        } else {
            channelInfo = new UserChannelInfo(sid, info);
        }
    }

    public int getFollowers() {
        return followers;
    }

    public void setFollowers(int followers) {
        this.followers = followers;
    }

    public UserProtoParser.ImUserState getState() {
        return UserProtoParser.ImUserState.valueOf(state);
    }

    public boolean isOnline() {
        return state == UserProtoParser.ImUserState.IMONLINE.value();
    }

    /**
     * A forum is never reported as in a channel. Otherwise it needs a positive sid and non-empty
     * info.
     */
    public boolean isInChannel() {
        return !isForum() && channelInfo != null && channelInfo.sid > 0 && !FP.empty(channelInfo.info);
    }

    /**
     * The INVALID_URL sentinel counts as having no portrait.
     */
    public boolean hasPortraitUrl() {
        return !StringUtils.isNullOrEmpty(portraitUrl) && !portraitUrl.equals(INVALID_URL);
    }

    // Widens the int as an unsigned value into the low 32 bits of a long
    private long intToLong(int value) {
        // mCastBuffer is transient, so it is null after deserialization because field initializers
        // do not run then. It is recreated here on demand.
        if (mCastBuffer == null) {
            mCastBuffer = ByteBuffer.allocate(8);
        }
        ((Buffer) mCastBuffer).clear();
        // ByteBuffer is big-endian by default, so writing a zero int first makes the high 32 bits
        // zero. For example, a value of -1 reads back as 4294967295.
        mCastBuffer.putInt(0);
        mCastBuffer.putInt(value);
        ((Buffer) mCastBuffer).flip();
        return mCastBuffer.getLong();
    }

    /**
     * Example: an imid of 0x80000000 yields 2147483648 instead of a negative number.
     */
    public long getReadableImID() {
        return intToLong(imid);
    }

    public long getreadableGroupID() {
        return intToLong(groupId);
    }

    private int followers = 0;
    private transient ByteBuffer mCastBuffer = ByteBuffer.allocate(8);
}
