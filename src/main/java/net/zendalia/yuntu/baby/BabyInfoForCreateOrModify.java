package net.zendalia.yuntu.baby;

/**
 * 创建或修改宝宝相册时提交的信息
 * 
 */
class BabyInfoForCreateOrModify {

    /**
     * 构造函数
     */
    BabyInfoForCreateOrModify() {
        // The description defaults to an empty string rather than null, so it can be submitted
        // without being set.
        description = "";
    }

    /**
     * baby album name
     */
    public String albumName;

    /**
     * baby name
     */
    public String babyName;

    /**
     * relationship
     */
    public int relationShip;

    /**
     * sex
     */
    public int sex;

    /**
     * birthday
     */
    public long birthDay;

    /**
     * description
     */
    public String description;

    /**
     * baby album id
     */
    public long babyAlbumId;

    /**
     * cover md5
     */
    public String coverMd5;

}
