/*
 * Shared keys, codes and option lists for the baby album screens, such as the intent key that
 * passes a baby id between activities.
 */
package net.zendalia.yuntu.baby;

public interface BabyConstants {
    /**
     * Intent extra key under which the baby album id travels between activities.
     */
    public static final String KEY_BBID = "baby_id";
    public static final String KEY_TEMPBABYINFO = "temp_baby_info";
    public static final int SYNC_UPDATE = 0;
    public static final int SYNC_REPAIR = 1;
    public static final int REQUEST_FROM_CREATE = 1;
    // 关系角色
    public static final String[] ROLE_ITEMS = {"爸爸", "妈妈", "爷爷", "奶奶", "外公", "外婆", "叔叔", "阿姨"};
    // 关系角色
    public static final int BABY_RELATIONSHIP_FATHER = 0; // 爸爸

    // 宝宝性别
    public static final int BABY_SEX_MALE = 1; // 男
    public static final int BABY_SEX_FAMALE = 0; // 女

    // 宝宝消息
    public static final int BABY_NOTIFICATION_OPEN = 1; // 开启
    public static final int BABY_NOTIFICATION_CLOSE = 0;// 关闭

    public static final int GET_BABIES_ALL = 0; // 请求全部宝宝
    public static final int GET_BABIES_MY_CREATE = 1; // 请求我创建的宝宝
    public static final int GET_BABIES_MY_PARTICI = 2; // 请求我参与的宝宝

    /**
     * Group type passed with the baby id when requesting thumbnails or opening the photo picker.
     */
    public static final int ALBUM_TYPE_BABY = 0;
    public static final int CREATE_BABY = 1;
    public static final int ADD_PHOTO = 2;

    public static final String KEY_ADD_TYPE = "add_type";
    public static final String WX_APP_ID = "WX_APP_ID_PLACEHOLDER";
    public static final String[] INVITE_MODE = {"微信", "QQ", "短信"};
}
