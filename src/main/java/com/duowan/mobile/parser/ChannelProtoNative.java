package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

/**
 * Static JNI entry points. Each to...Req method returns an encoded request, and parseProto decodes
 * a received packet. Without explicit registration, JNI finds a native by package, class and
 * method name, so renaming or moving any of these gives UnsatisfiedLinkError at the first call.
 * Several javadocs list a seq field that no method takes as an argument, so any seq in the encoded
 * bytes is supplied on the native side.
 */
public class ChannelProtoNative {
    public native static void setDir(String dir);

    /**
     * The result is typed only as IProto, so callers tell the decoded message apart by getUri() or
     * by its runtime type.
     */
    public native static IProto parseProto(byte[] bytes);

	/**
	    * 前期请求appinfo
	    * 参数要求列表
	    * seq                  int64_t         序列号
	    * app_id            int32_t         appid
	    * sid                int32_t         频道id
	    */
	public native static byte[] toAppInfoReq(int appId, int sid);
	
	/**
	    * 前期请求收藏列表
	    * 参数要求列表
	    * 无
	    */
	public native static byte[] toFavoriteReq();
	
	/**
	    * 查询是否收藏 or 新增收藏 or 删除收藏
	    * 参数要求列表
	    * seq                  int64_t         序列号
	    * operate_type     int32_t         操作类型
	    * sid                int32_t         频道id
	    */
	public native static byte[] toAddRemoveFavoriteReq(int action, int sid);
	/**
	 * Enum form of the native with the same name. The FavoriteOp's value() is the operation code
	 * written into the request, and a null action throws NullPointerException before the native
	 * call.
	 */
	public static byte[] toAddRemoveFavoriteReq(ChannelProtoParser.FavoriteOp action, int sid) {
		return toAddRemoveFavoriteReq(action.value(), sid);
	}

	/**
     * 打鲜花
     *<p>
     *<code>
     * <br>seq            int64             序列号
     * <br>uid            int32             被送鲜花的uid
     * <br>sid            int32             频道id
     *</code>
     */
    public static native byte[] toFlowerGiftReq(int uid, int sid);

    /**
     * 查询用户打鲜花次数
     *<p>
     *<code>
     * <br>seq            int64                 序列号
     * <br>uid_set		  list<int32_t>         用户id集合
     *</code>
     */
	public native static byte[] toUserFlowerQueryReq(int[] uid_set);


	/**
	 * 请求嘟嘟脸
	 *<p>
	 *<code>
	 * <br>seq            int64                 序列号
	 *</code>
	 */
	public static native byte[] toSessionFaceReq();

    /** 
	 * 请求session card
	 *<p>
	 *<code>
	 * <br>seq            int64                 序列号
	 *</code>
	 */
    public static native byte[] toSessionCardReq(int[] uids);
    
    /** 
	 * 请求用户信息
	 *<p>
	 *<code>
	 * <br>seq            int64                 序列号
	 * <br>uid 			  list<int32_t>         用户id集合
	 *</code>
	 */
    public static native byte[] toSessionUserInfoReq(int[] uids);
	
    /**  
	 * 主动离开所在的公会
	 *<p>
	 *<code>
	 * <br>seq            int64                 序列号
	 * <br>guild_id       int32_t               所离开公会id
	 *</code>
	 */
    public static native byte[] toSessionLeaveGuildReq(int guild_id);

    /**
     * 请求公会信息
     */
    public static native byte[] toGuildReq(int guild_id);

	/**
	    * 按名字搜索频道服务器请求
	    * 参数要求列表
	    * keywords              string         关键字（utf8）
	    * page_start               int32_t         页数
	    * page_size                int32_t         每页个数
	    */
	public native static byte[] toSearchChannelByNameReq(String keywords, int page_start, int page_size);

	/**
	 * 更新视频录制配置
	 */
	public native static byte[] toUpdateVideoRecordConfigReq(int width, int height, int bps, int fps, int logo);

	/**
	 * 更新录制的信息
	 */
	public native static byte[] toUpdateVideoDescriptionReq(String description);

	/**
	 * 结束直播
	 */
	public native static byte[] toVideoStopReq();

	/**
	 * 开始直播
	 */
	public native static byte[] toVideoStartReq(String title, int livechannel_id, int bandwidth, int audio_gain,
			byte[] audio, boolean audio_only);

	/** 
	 * <p>
	 *<code>
	 *<br>sid               int32_t     频道id
	 *<br>web_url		    string      url
	 *</code> 
	 */
    public native static byte[] toVisitSubsession(int sid, String web_url);

    
    /**
     * 请求session配置信息
     *<p>
     *<code>
     * <br>seq                      int64_t         序列号
     * <br>type                     int32_t      type类型id号
     *</code>
     */
    public native static byte[] toSessionTemplateReq(int type);
    
    /**
     * 查询同时上麦人数
     *<p>
     *<code>
     * <br>seq                      int64_t         序列号
     * <br>sid                      int32_t         频道id
     *</code>
     */
    public native static byte[] toSessionMicqueueStatusReq(int sid);
    
    /**
     * 排麦上麦接口
     *<p>
     *<code>
     * <br>seq                      int64_t         序列号
     * <br>sid                      int32_t         频道id
     *</code>
     */
    public native static byte[] toSessionMicqueueJoin(int sid);
    
    /**
     * 排麦下麦接口
     *<p>
     *<code>
     * <br>seq                      int64_t         序列号
     * <br>sid                      int32_t         频道id
     *</code>
     */
    public native static byte[] toSessionMicqueueLeave(int sid);
    
    /**
     * 频道人数查询
     *<p>
     *<code>
     * <br>seq                      int64_t         序列号
     * <br>sid                      int32_t         频道id
     *</code>
     */
    public native static byte[] toSessionOnlineCountReq(int sid);

    /**
     * 退出频道
     *<p>
     *<code>
     * <br>seq                      int64_t         序列号
     * <br>sid               	    int32_t          频道id
     *</code>
     */
    public native static byte[] toQuitSessionReq(int sid);

    /**
     * 子频道列表
     *<p>
     *<code>
     * <br>seq                      int64_t         序列号
     *</code>
     */
    public native static byte[] toSubSessionListAllReq();

    /**
     * 子频道详情
     *<p>
     *<code>
     * <br>seq                      int64_t         序列号
     * <br>sub_session_id           int32_t         子频道id
     *</code>
     */
    public native static byte[] toSubSessionDetailReq(int sub_session_id);
    /**
     * 批量获取频道名字
     *<p>
     *<code>
     * <br>seq                      int64_t         序列号
     * <br>sub_session_id           list<int32_t>   子频道id
     *</code>
     */
    public native static byte[] toSubSessionNamesReq(
    	int[] sub_session_id);
    /**
     * 子频道用户列表 
     *<p>
     *<code>
     * <br>seq                      int64_t         序列号
     * <br>sub_session_id           int32_t         子频道id
     *</code>
     */
    public native static byte[] toSubSessionUserListReq(int sub_session_id);

    /**
     * 订阅频道推送
     */
    public native static byte[] toSubscribeSessionPushReq(boolean subscribe);
    
    /**
     * 绑定视频房间
     */
    public native static byte[] toBindVideoRoomReq(int roomSUUID);
    /**
     * 请求应用推荐信息.
     *<p>
     *<code>
     * <br>seq                    int64_t         序列号
     * <br>app_id                 int32_t
     *</code>
     */
    public native static byte[] toAppSubscribeReq(int roomSUUID);
    /**
     * 查询当前主播创建的视频房间
     *<p>
     *<code>
     * <br>seq                    int64_t         序列号
     *</code>
     */
    public native static byte[] toQueryVideoRoomReq();
    /**
     * 加入视频sub session
     */
    public native static byte[] toJoinSessionReq(int session, int subSession, int action, boolean isVideo, boolean muteMic);

    /**
     * This native name is overloaded, so JNI binds each overload by its argument signature. The
     * library must export both signature-mangled symbols, and changing either parameter list
     * breaks the binding at call time.
     */
    public native static byte[] toJoinSessionReq(int session, int subSession, boolean isVideo);

    /**
	 * 获取频道视频信息
	 */
    public native static byte[] toGetSessionVideoInfo(int appId);
	/**
	 * 发送公屏文字
	 */
    public native static byte[] toTextChatPublish(int SUUID, byte[] payload, int flag, int multimedia_width, int multimedia_len);

}
