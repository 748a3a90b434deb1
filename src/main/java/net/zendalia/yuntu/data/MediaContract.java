/*
 * Names the tables and columns of the media database as string constants, one nested interface per
 * table, so queries and ContentValues use shared names instead of retyped ones. Many column
 * strings repeat across the travel and bb tables. Some flag columns hold bit sets while others
 * hold plain states.
 */
package net.zendalia.yuntu.data;

/**
 * Fields in nested interfaces are implicitly public static final, so each name is a compile-time
 * constant copied into the code that uses it.
 */
public final class MediaContract {
    // 数据库表
    public interface Tables {
        // 家庭云相关表
        String TRAVEL_INFO = "travel_info";
        /**
         * Every travel_* column set below includes travel_id and every bb_* column set includes
         * bbid.
         */
        String TRAVEL_USER = "travel_user";
        String TRAVEL_PHOTO = "travel_photo";
        String TRAVEL_MESSAGE = "travel_message";
        String TRAVEL_COMMENT = "travel_comment";

        // 宝宝云相关表
        String BB_INFO = "bb_info";
        String BB_USER = "bb_user";
        String BB_PHOTO = "bb_photo";
        String BB_PHOTO_SKIP = "bb_photo_skip";

        String UPLOAD_LIST = "upload_list";
        String USER_PHOTO = "user_photo";
        String PHOTO_CACHE = "photo_cache";
        String PHOTO_INFO = "photo_info";
        String FACE_INFO = "face_info";
        /**
         * Read and written by FileInfo through the FileInfoColumn names, with FileInfo.PROJECTION
         * choosing which columns a query returns.
         */
        String FILE_INFO = "file_info";
    }

    // 地点相簿
    public interface TravelInfoColumn {
        String TRAVEL_ID = "travel_id"; // string
        String NAME = "name"; // string
        String OWNER_UID = "owner_uid";// int
        String COVER_MD5 = "cover_md5"; // int
        String CTIME = "ctime"; // int
        String TS1 = "ts1"; // int
        String TS2 = "ts2"; // int
        String DESCRIPTION = "description";// varchar(10000)
    }

    // 地点相簿成员表
    public interface TravelUserColumn {
        // 十一位uid
        String TRAVEL_ID = "travel_id";
        String UID = "uid";
        String JOIN_TIME = "join_time";
        String LEAVE_TIME = "leave_time";
        String INVITER_UID = "inviter_uid";
        String STATUS = "status";
        String NOTIFY = "notify";// 1->不提醒，0->提醒
    }

    // 地点相簿照片
    public interface TravelPhotoColumn {
        String TRAVEL_ID = "travel_id";
        // 十一位uid,
        String FROM_UID = "from_uid";
        // string 吧
        String PHOTO_MD5 = "photo_md5";
        /**
         * Stored as group_time in the travel and bb photo tables but as grouptime in photo_info
         * and photo_cache, so the same name cannot be used as a string across these tables.
         */
        String GROUP_TIME = "group_time";
        // 上传时间
        String SHARE_TIME = "share_time";
        String SEQ_NO = "seq_no";

        /**
         * These values are mutually exclusive states compared as whole numbers, unlike
         * BBPhotoColumn.USER_OP, whose values are bits.
         */
        String USER_OP = "user_op";// 用户操作标志
        // 0：正常--普通状态，或者接收他人分享照片
        // 1:已删除--将用户的已删除的照片标志为已删除
        // 2:他人已删除--将其他用户删除的照片删除标志为2
    }

    // 宝宝推荐屏蔽表
    public interface BBPhotoSkipColumn {
        // 十一位uid,
        String UID = "uid";
        String BBID = "bbid";
        String PHOTO_MD5 = "photo_md5";
        String TIME = "time";
        String FLAG = "flag";

    }

    // 宝宝相簿照片
    public interface BBPhotoColumn {
        String BBID = "bbid";
        // 十一位uid,
        String FROM_UID = "from_uid";
        String PHOTO_MD5 = "photo_md5";
        String GROUP_TIME = "group_time";
        // 上传时间
        String SHARE_TIME = "share_time";
        String SEQ_NO = "seq_no";
        /**
         * Bits are combined with OR; e.g. 0x03 (0x01 | 0x02) means both comments and like
         * information have been fetched, and 0x04 is tested separately for the user's own like.
         */
        String USER_OP = "user_op";// 用户操作标志
                                   // 0x01 :是否获取了评论
                                   // 0x02：是否获取了点赞信息
                                   // 0x04：是否是自己点的赞

        String DELETED_NO = "deteled_op";// 删除标志
                                         // 0x01:是否本地删除
                                         // 0x02：别人删除
    }

    // 宝宝用户组
    public interface BBUserColumn {
        // 十一位uid,
        String UID = "uid";
        String BBID = "bbid";
        String JOIN_TIME = "join_time";
        String INVITER = "inviter";
        String ROLE = "role";// 0->亲友，1->宝宝用户
        String NOTIFY = "notify";// 1->不提醒，0->提醒

    }

    // 宝宝相簿信息
    public interface BBInfoColumn {
        String BBID = "bbid";
        String NAME = "name";
        String COVER_MD5 = "cover_md5";
        String BIRTHDAY = "birthday";
        String CREATER_UID = "creater_uid";
        String CTIME = "ctime"; // 创建时间
        String TS1 = "ts1";
        String TS2 = "ts2";
        String SEX = "sex";
    }

    // 上传文件列表
    public interface UploadListColumn {
        String PHOTO_MD5 = "photo_md5";
        String UID = "uid";
        String SHARE_TIME = "share_time";
        /**
         * TYPE decides how GROUP_ID is read: with 0 it holds a family-cloud group number and with
         * 1 a bb number, so the two columns must be read together.
         */
        String TYPE = "type";// 0：家庭云照片，1：宝宝云照片
        String GROUP_ID = "groupid";// 如果是家庭云家庭号，宝宝云使用宝宝号
        String STATUS = "status";
        /**
         * Both bits can be set together, giving 0x03 (0x01 | 0x02).
         */
        String UPLOAD_FLAG = "upload_flag";// 0x01 para 0x02 uploaded

    }

    // 家庭云评论消息表
    public interface TravelMessageColumn {
        String TRAVEL_ID = "travel_id";

        String UID = "uid";
        String STATU = "status";
        String CONTENT = "content";
        String FROM_UID = "from_uid";
        String TIME = "time";
        // 0：未读，1：已读。当用户收到多个提醒消息时，只设置一条为未读状态
    }

    // 家庭云评论消息表
    public interface TravelCommentColumn {
        String TRAVEL_ID = "travel_id";
        String COMMENT_UID = "comment_uid";
        String COMMENT_TIME = "comment_time";
        String PHOTO_MD5 = "photo_md5";

        String REPLY_UID = "reply_uid";
        /**
         * One table holds likes, comments and replies, told apart only by this value.
         */
        String TYPE = "type"; // 1:赞，2:评论，3：回复
        String CONTENT = "content";
    }

    public interface UserPhotoColumn {
        String DUP_MD5 = "dup_md5";
        String PHOTO_MD5 = "photo_md5";
        String UID_FROM = "uid_from";
        String UID_TO = "uid_to";
        String SEQUENCE_NO = "sequence_no";
        String USER_OP = "user_op";
        String SHARE_TIME = "share_time";
    }

    /**
     * Holds every name in PhotoCacheColumn with the same string, plus dup_md5, incloud, inlocal,
     * face_detected and photo_eigen, so a shared field keeps its column name in both tables.
     */
    public interface PhotoInfoColumn {
        String PHOTO_MD5 = "photo_md5";
        String DUP_MD5 = "dup_md5";
        String INCLOUD = "incloud";
        String INLOCAL = "inlocal";
        String FACE_DETECTED = "face_detected";
        String GROUP_TIME = "grouptime";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String CITY = "city";
        String DISTRICT = "district";
        String TYPE = "type";
        String EXIF_EIGEN = "exif_eigen";
        String PHOTO_EIGEN = "photo_eigen";
        String OTIME = "otime";
        String CAMERA = "camera";
        String SIZE = "size";
        String WIDTH = "width";
        String HEIGHT = "height";
        String ROTATE = "rotate";
        String POI_NEAREST = "poi_nearest";
        String FORMATTED_ADDR = "formatted_addr";
        String PROVINCE = "province";
        String ALTITUDE = "altitude";
        String COUNTRY = "country";
        String STREET = "street";
        String STREET_NO = "street_no";
        String SCENIC_SPOTS = "scenic_spots";
        String WEATHER = "weather";

    }

    public interface PhotoCacheColumn {
        String PHOTO_MD5 = "photo_md5";
        String GROUP_TIME = "grouptime";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String CITY = "city";
        String DISTRICT = "district";
        String TYPE = "type";
        String EXIF_EIGEN = "exif_eigen";
        String OTIME = "otime";
        String CAMERA = "camera";
        String SIZE = "size";
        String WIDTH = "width";
        String HEIGHT = "height";
        String ROTATE = "rotate";
        String POI_NEAREST = "poi_nearest";
        String FORMATTED_ADDR = "formatted_addr";
        String PROVINCE = "province";
        String ALTITUDE = "altitude";
        String COUNTRY = "country";
        String STREET = "street";
        String STREET_NO = "street_no";
        String SCENIC_SPOTS = "scenic_spots";
        String WEATHER = "weather";
    }

    /**
     * Uses the same photo_md5 column name as photo_info and photo_cache.
     */
    public interface FaceInfoColumn {
        String FACE_ID = "face_id";
        String PHOTO_MD5 = "photo_md5";

        String RECT_IN_PHOTO = "rect_in_photo";
        String RECT_IN_FACE = "rect_in_face";
        String ROTATE = "rotate";
        String TIME = "time";
        String AGE = "age";
        String SEX = "sex";
        String IMAGE_WIDTH = "image_width";
        String IMAGE_HEIGHT = "image_height";
        String WIDTH = "width";
        String HEIGHT = "height";
        String SCAN_ROUND = "scan_round";

    }

    /**
     * The order of FileInfo.PROJECTION, not the order here, sets the cursor column indexes that
     * FileInfo reads.
     */
    public interface FileInfoColumn {
        String PHOTO_URI = "photo_uri";
        String PHOTO_MD5 = "photo_md5";
        String TYPE = "type";
        String LASTMODIFICATION = "lastmodification";
    }
}
