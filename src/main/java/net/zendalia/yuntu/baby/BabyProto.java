/*
 * Wraps each baby photo album operation as one asynchronous request-and-reply exchange over the
 * Xman protocol. Every method builds an XmanProto envelope, tags it with a request type, fills in
 * the matching sub-request from its arguments, and passes it with a one-off IProtoListener to the
 * XmanProtoHandler singleton. Results never come back through the return value, which is always
 * true. They reach the caller's VLResHandler later: on success the ack is handed over through
 * setParam before handlerSuccess, a non-success result gives handlerError with -3, and a timeout
 * gives handlerError with -2. The class keeps no state of its own between calls.
 */
package net.zendalia.yuntu.baby;

import java.util.List;

import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.protocol.IProtoListener;
import net.zendalia.yuntu.protocol.XmanCs;
import net.zendalia.yuntu.protocol.XmanCs.AddBabyPhotoInfoInGroupV2Ack;
import net.zendalia.yuntu.protocol.XmanCs.AddBabyPhotoInfoInGroupV2Req;
import net.zendalia.yuntu.protocol.XmanCs.CreateBabyPhotoGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.CreateBabyPhotoGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.GetAllBabyPhotoGroupsAck;
import net.zendalia.yuntu.protocol.XmanCs.GetAllBabyPhotoGroupsReq;
import net.zendalia.yuntu.protocol.XmanCs.GetBabyPhotoGroupInfoAck;
import net.zendalia.yuntu.protocol.XmanCs.GetBabyPhotoGroupInfoReq;
import net.zendalia.yuntu.protocol.XmanCs.InviteUserJoinGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.InviteUserJoinGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.JoinBabyGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.JoinBabyGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.LeavePhotoGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.LeavePhotoGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.ModifyPhotoGroupInfoAck;
import net.zendalia.yuntu.protocol.XmanCs.ModifyPhotoGroupInfoReq;
import net.zendalia.yuntu.protocol.XmanCs.ModifyUserPhotoGroupInfoAck;
import net.zendalia.yuntu.protocol.XmanCs.ModifyUserPhotoGroupInfoReq;
import net.zendalia.yuntu.protocol.XmanCs.PhotoMd5GroupTime;
import net.zendalia.yuntu.protocol.XmanCs.PhotoMd5SeqnoPair;
import net.zendalia.yuntu.protocol.XmanCs.RemoveBabyPhotoInfoInGroupV2Ack;
import net.zendalia.yuntu.protocol.XmanCs.RemoveBabyPhotoInfoInGroupV2Req;
import net.zendalia.yuntu.protocol.XmanCs.RemovePhotoGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.RemovePhotoGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.SyncBabyGroupAlbumAck;
import net.zendalia.yuntu.protocol.XmanCs.SyncBabyGroupAlbumReq;
import net.zendalia.yuntu.protocol.XmanCs.XmanProto;
import net.zendalia.yuntu.protocol.XmanCs.XmanProto.Type;
import net.zendalia.yuntu.protocol.XmanProtoHandler;
import net.zendalia.yuntu.protocol.XmanResultNo.ResultNo;

/**
 * Baby相关的协议封装
 *
 */
public class BabyProto{    
	/**
	 * 获取所有的宝宝信息
	 * @param type     0:只取我关注的宝宝1:取所有的宝宝
	 * @param uid
	 * @param resHandler
	 * @return
	 */
	public static final boolean protoGetAllBabyPhotoGroups(int type, long uid, final VLResHandler resHandler){
		// The envelope's URI tag and the sub-request set on it below must name the same operation,
		// because the reply is read back from the ack field that pairs with this request.
		XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
		xBuilder.setUri(XmanCs.XmanProto.Type.GET_ALL_BABY_PHOTO_GROUPS_REQ);
		
		GetAllBabyPhotoGroupsReq.Builder srcBuilder = GetAllBabyPhotoGroupsReq.newBuilder();
		// type is passed through unchanged; nothing here checks that it is one of the values
		// listed in the Javadoc.
		srcBuilder.setGetType(type);
		srcBuilder.setUidSetByClient(uid);
		// The sub-request is attached only after all of its fields are set, so the envelope
		// written below already carries the finished request.
		xBuilder.setGetBabysReq(srcBuilder);
	
		// write takes the envelope together with a listener; this listener is the only path by
		// which the caller learns the outcome.
		XmanProtoHandler.getInstance().write(xBuilder, new IProtoListener() {
			@Override
			public void handleProto(XmanProto xProto) {
				// The reply envelope carries many optional acks; only the one that pairs with the
				// request type sent above is read here.
				GetAllBabyPhotoGroupsAck ack = xProto.getGetBabysAck();
				VLDebug.Assert(ack != null);
				XmanCs.Result result = ack.getResult();
	    		// A failure needs a result that is present and not SUCCESS, so a missing result
	    		// falls through to the success path.
	    		if(result != null && result.getResultNo() != ResultNo.SUCCESS){
					if(resHandler != null){
						// Error code -3 marks a server-side rejection. The message joins the
						// result number and server text with a comma, e.g. a result number of 5
						// and text "x" give "...result error : 5,x".
						resHandler.handlerError(-3, "proto protogetAllBabyPhotoGroup result error : " + result.getResultNo() + "," + result.getError());
					}
					return;
				}
				if(resHandler != null){
					// setParam runs before handlerSuccess so the success callback can already read
					// the whole ack, including its list of groups.
					resHandler.setParam(ack);
					resHandler.handlerSuccess();
				}
			}
			
			@Override
			public void handleProtoTimeout() {
				// Error code -2 marks a timeout, which keeps it apart from the -3 rejection above;
				// callers can branch on the code alone.
				if(resHandler != null){
					resHandler.handlerError(-2, "proto removeTravelInfoInGroup time out");
				}
			}
		});
		// true only means the request was handed to write; the real outcome arrives later through
		// resHandler.
		return true;
	}
	
	/**
	 * 同步宝宝的图片信息
	 * @param gid
	 * @param uid
	 * @param type
	 * @param seq
	 * @param resHandler
	 * @return
	 */
	public static final boolean protoSyncBabyGroupAlbum(long gid, long uid, int type, long seq, final VLResHandler resHandler){
		XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
		xBuilder.setUri(XmanCs.XmanProto.Type.SYNC_BABY_GROUP_ALBUM_REQ);
		
		SyncBabyGroupAlbumReq.Builder srcBuilder = SyncBabyGroupAlbumReq.newBuilder();
		// gid names the album being synced, and uid is sent as the client-set user id, as in most
		// of the other requests here.
		srcBuilder.setGid(gid);
		srcBuilder.setUidSetByClient(uid);
		srcBuilder.setType(type);
		// seq is sent as the request's seqno. It is copied from the argument as is, so the caller
		// has to keep track of the last sequence number it saw.
		srcBuilder.setSeqno(seq);
		xBuilder.setSyncBabyGroupAlbumReq(srcBuilder);
		XmanProtoHandler.getInstance().write(xBuilder, new IProtoListener() {
			@Override
			public void handleProto(XmanProto xProto) {
				// Same reply handling as the other methods: read the paired ack, reject on a
				// non-SUCCESS result, otherwise pass the ack on.
				SyncBabyGroupAlbumAck ack = xProto.getSyncBabyGroupAlbumAck();
				VLDebug.Assert(ack != null);
				XmanCs.Result result = ack.getResult();
	    		// The explicit else matches the early return above; in both forms only one of the
	    		// two callbacks runs for a given reply.
	    		if(result != null && result.getResultNo() != ResultNo.SUCCESS){
					if(resHandler != null){
						resHandler.handlerError(-3, "proto protoSyncBabyGroupAlbum result error : " + result.getResultNo() + "," + result.getError());
					}
					return;
				}else{
					if(resHandler != null){
						resHandler.setParam(ack);
						resHandler.handlerSuccess();
					}
				}
			}
			
			@Override
			public void handleProtoTimeout() {
				if(resHandler != null){
					resHandler.handlerError(-2, "proto protoSyncBabyGroupAlbum time out");
				}
			}
		});
		return true;
	
	}
	
	/**
	 * 协议映射层:创建宝宝属性的协议
	 * @param uid       uid
	 * @param birth     生日(截至取毫秒数)
	 * @param md5       宝宝封面的封面的md5值
	 * @param desc      宝宝相册的描述
	 * @param groupName 相册的名称
	 * @param rela      关系
	 * @param resHandler 回调函数
	 * @return
	 */
	public static final boolean protoCreateBabyPhotoGroup(long uid, String babyName,long birth,String md5,String desc,String groupName,int rela,int sex,final VLResHandler resHandler){
		XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
		xBuilder.setUri(XmanCs.XmanProto.Type.CREATE_BABY_PHOTO_GROUP_REQ);
		
		// Every baby attribute goes into a single create request, so the group and its cover,
		// description and relationship are set up in one exchange.
		CreateBabyPhotoGroupReq.Builder srcBuilder = CreateBabyPhotoGroupReq.newBuilder();
		srcBuilder.setBabyName(babyName);
		// birth is passed through unchanged as the birthday value; no unit conversion happens
		// here.
		srcBuilder.setBirthday(birth);
		srcBuilder.setCoverMd5(md5);
		srcBuilder.setDescription(desc);
		srcBuilder.setGname(groupName);
		srcBuilder.setRelationship(rela);
		srcBuilder.setSex(sex);
		srcBuilder.setUidSetByClient(uid);
		// The sub-request builder is attached only after all eight of its fields are set.
		xBuilder.setCreateBabyPgrpReq(srcBuilder);	
		
		XmanProtoHandler.getInstance().write(xBuilder, new IProtoListener() {
			@Override
			public void handleProto(XmanProto xProto) {
				CreateBabyPhotoGroupAck ack = xProto.getCreateBabyPgrpAck();
				VLDebug.Assert(ack != null);
				XmanCs.Result result = ack.getResult();
	    		// This branch has no early return because the else block below holds the success
	    		// path.
	    		if(result != null && result.getResultNo() != ResultNo.SUCCESS){
					if(resHandler != null){
						resHandler.handlerError(-3, "proto protoCreateBabyPhotoGroup result error : " + result.getResultNo() + "," + result.getError());
					}
				}else{
					if(resHandler != null){
						// On success the caller gets the create ack, which is where any
						// identifiers the server assigned would be read from.
						resHandler.setParam(ack);
						resHandler.handlerSuccess();
					}
				}
			}
			
			@Override
			public void handleProtoTimeout() {
				if(resHandler != null){
					resHandler.handlerError(-2, "create baby timeout");
				}
			}
		});
		return true;
	
	}
	
	/**
	 * 协议映射层:添加宝宝的图片
	 * @param gid         相册的ID
	 * @param uid         uid
	 * @param photo       要添加的图片,每张取MD5值和分组时间
	 * @param resHandler  回调函数
	 * @return
	 */
	public static final boolean protoAddBabyPhotoInfoInGroupV2(long gid, long uid, List<Photo> photo,final VLResHandler resHandler){
		XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
		xBuilder.setUri(XmanCs.XmanProto.Type.ADD_BABY_PHOTO_INFO_IN_GROUP_V2_REQ);
		
		AddBabyPhotoInfoInGroupV2Req.Builder srcBuilder = AddBabyPhotoInfoInGroupV2Req.newBuilder();
		// One pair builder is reused for every photo; each pass overwrites both of its fields
		// before adding it. A null list throws NullPointerException in the loop below before
		// anything is sent.
		PhotoMd5GroupTime.Builder md5timePairBuilder=PhotoMd5GroupTime.newBuilder();
		// 添加图片
		for(Photo p : photo){
			// Only each photo's MD5 and group time are sent; no other Photo fields reach the
			// server.
			md5timePairBuilder.setPhotoMd5(p.getPhotoMd5());
			md5timePairBuilder.setGroupTime(p.getGroupTime());
			// Entries are added in list order, so a list of 3 photos gives a request with 3 pairs
			// in that order. An empty list sends a request with no pairs.
			srcBuilder.addPhotoMd5GroupTime(md5timePairBuilder);
		}
		// gid and uid are set after the loop; the order of the setter calls does not change the
		// request that is built.
		srcBuilder.setGid(gid);
		srcBuilder.setUidSetByClient(uid);
		xBuilder.setAddBabyPhotoInfoInGroupV2Req(srcBuilder);
		
		XmanProtoHandler.getInstance().write(xBuilder, new IProtoListener() {
			@Override
			public void handleProto(XmanProto xProto) {
				AddBabyPhotoInfoInGroupV2Ack ack = xProto.getAddBabyPhotoInfoInGroupV2Ack();
				VLDebug.Assert(ack != null);
				XmanCs.Result result = ack.getResult();
	    		// The server answers the whole batch with one result, so a rejection is reported
	    		// once for all the photos, not per photo.
	    		if(result != null && result.getResultNo() != ResultNo.SUCCESS){
					if(resHandler != null){
						resHandler.handlerError(-3, "proto protoAddBabyPhotoInfoInGroupV2 result error : " + result.getResultNo() + "," + result.getError());
					}
					return;
				}
				if(resHandler != null){
					resHandler.setParam(ack);
					resHandler.handlerSuccess();
				}
			}
			
			@Override
			public void handleProtoTimeout() {
				if(resHandler != null){
					resHandler.handlerError(-2, "add baby photo");
					}
			}
		});
		return true;
	
	}
	
	/**
	 * 协议映射层:删除宝宝相册
	 * @param gid         宝宝相册的Id
	 * @param uid         uid
	 * @param resHandler  回调
	 * @return
	 */
	public static final boolean protoRemovePhotoGroup(long gid, long uid,final VLResHandler resHandler){
		XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
		xBuilder.setUri(XmanCs.XmanProto.Type.REMOVE_PHOTO_GROUP_REQ);
		
		RemovePhotoGroupReq.Builder srcBuilder = RemovePhotoGroupReq.newBuilder();
		srcBuilder.setGid(gid);
		srcBuilder.setUidSetByClient(uid);
		// The type field is fixed at 0 here and no caller can change it.
		srcBuilder.setType(0);
		xBuilder.setRemovePhotoGroupReq(srcBuilder);	
		XmanProtoHandler.getInstance().write(xBuilder, new IProtoListener() {
			@Override
			public void handleProto(XmanProto xProto) {
				// The ack is passed to the caller unchanged; any local cleanup after removal is
				// left to the resHandler.
				RemovePhotoGroupAck ack = xProto.getRemovePhotoGroupAck();
				VLDebug.Assert(ack != null);
				XmanCs.Result result = ack.getResult();
	    		if(result != null && result.getResultNo() != ResultNo.SUCCESS){
					if(resHandler != null){
						resHandler.handlerError(-3, "proto protoRemovePhotoGroup result error : " + result.getResultNo() + "," + result.getError());
					}
					return;
				}
				if(resHandler != null){
					resHandler.setParam(ack);
					resHandler.handlerSuccess();
				}
			}
			
			@Override
			public void handleProtoTimeout() {
				if(resHandler != null){
					resHandler.handlerError(-2, "remove photo group timeout");
				}
			}
		});
		return true;
	
	}
	
	/**
	 * 协议映射层:设置宝宝相册的通知状态
	 * @param gid          宝宝相册的id
	 * @param uid          uid
	 * @param isNotified   是否开启了提醒
	 * @param resHandler   回调函数
	 * @return
	 */
	public static final boolean protoSetBabyNotification(long gid,long uid,int isNotified,final VLResHandler resHandler){
		XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
		xBuilder.setUri(XmanCs.XmanProto.Type.MODIFY_PHOTO_GROUP_INFO_REQ);
		
		ModifyPhotoGroupInfoReq.Builder srcBuilder = ModifyPhotoGroupInfoReq.newBuilder();
		srcBuilder.setGid(gid);
		srcBuilder.setUidSetByClient(uid);
		// type is fixed at 0 while only pushnotification carries the caller's value, so this
		// request changes just the notification setting.
		srcBuilder.setType(0);
		// isNotified is an int, not a boolean, and is sent unchanged, so the caller must use
		// whatever encoding the server expects.
		srcBuilder.setPushnotification(isNotified);
		xBuilder.setModifyPhotoGroupInfoReq(srcBuilder);	
		
		XmanProtoHandler.getInstance().write(xBuilder, new IProtoListener() {
			@Override
			public void handleProto(XmanProto xProto) {
				ModifyPhotoGroupInfoAck ack = xProto.getModifyPhotoGroupInfoAck();
				VLDebug.Assert(ack != null);
				XmanCs.Result result = ack.getResult();
	    		if(result != null && result.getResultNo() != ResultNo.SUCCESS){
					if(resHandler != null){
						resHandler.handlerError(-3, "proto protoSetBabyNotification result error : " + result.getResultNo() + "," + result.getError());
					}
					return; 
				}
				if(resHandler != null){
					resHandler.setParam(ack);
					resHandler.handlerSuccess();
				}
			}
			
			@Override
			public void handleProtoTimeout() {
				if(resHandler != null){
					resHandler.handlerError(-2, "proto set baby notification timeout");
				}
			}
		});
		return true;
	
	}
	
	/**
	 * Builds an invite request for album gid, with the caller's relationship value sent as the
	 * role field and type fixed at 0.
	 */
	public static final boolean protoInviteUserJoinGroup(long gid,long uid,int rela,final VLResHandler resHandler){
		XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
		xBuilder.setUri(XmanCs.XmanProto.Type.INVITE_USER_JOIN_GROUP_REQ);
		
		InviteUserJoinGroupReq.Builder srcBuilder =InviteUserJoinGroupReq.newBuilder();
		srcBuilder.setGid(gid);
		srcBuilder.setType(0);
		srcBuilder.setRole(rela);
		srcBuilder.setUidSetByClient(uid);
		xBuilder.setInviteUserJoinGroupReq(srcBuilder);	
		
		// This listener declares its timeout handler first; the order of the two overrides has no
		// effect on which one runs.
		XmanProtoHandler.getInstance().write(xBuilder, new IProtoListener() {
			@Override
			public void handleProtoTimeout() {
				if(resHandler != null){
					resHandler.handlerError(-2, "remove photo group timeout");
				}
			}
			
			@Override
			public void handleProto(XmanProto xProto) {
				// The invite ack is passed on whole, so whatever the server returns for the
				// invitation can be read in the success callback.
				InviteUserJoinGroupAck ack = xProto.getInviteUserJoinGroupAck();
				VLDebug.Assert(ack != null);
				XmanCs.Result result = ack.getResult();
	    		if(result != null && result.getResultNo() != ResultNo.SUCCESS){
					if(resHandler != null){
						resHandler.handlerError(-3, "proto protoInviteUserJoinGroup result error : " + result.getResultNo() + "," + result.getError());
					}
					return;
				}
				if(resHandler != null){
					resHandler.setParam(ack);
					resHandler.handlerSuccess();
				}
			}
		});
		return true;
	
	}
	
	/**
	 * 协议映射层：删除照片
	 * @param gid          相册的ID
	 * @param uid          uid
	 * @param photoMd5     Md5值
	 * @param seqNo        服务器的seqNo
	 * @param resHandler   回调函数
	 * @return
	 */
	public static final boolean protoRemoveBabyPhotoInfoInGroupV2(long gid,long uid,String photoMd5,long seqNo,final VLResHandler resHandler){
		XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
		xBuilder.setUri(XmanCs.XmanProto.Type.REMOVE_BABY_PHOTO_INFO_IN_GROUP_V2_REQ);
        
	    RemoveBabyPhotoInfoInGroupV2Req.Builder srcBuilder = RemoveBabyPhotoInfoInGroupV2Req.newBuilder();
	    // The request holds a repeated list of MD5 and sequence-number pairs, but this method
	    // always sends exactly one.
	    PhotoMd5SeqnoPair.Builder pairBuilder = PhotoMd5SeqnoPair.newBuilder();
	    
	    pairBuilder.setPhotoMd5(photoMd5);
	    // seqNo is the server-side sequence number the caller already holds for this photo, so the
	    // photo is identified by its MD5 plus that number.
	    pairBuilder.setSeqno(seqNo);
	    srcBuilder.addPhotoSeqnoPair(pairBuilder);
	    srcBuilder.setGid(gid);
	    srcBuilder.setUidSetByClient(uid);
		xBuilder.setRemoveBabyPhotoInfoInGroupV2Req(srcBuilder);	
		
		XmanProtoHandler.getInstance().write(xBuilder, new IProtoListener() {
			@Override
			public void handleProto(XmanProto xProto) {
				// The remove reply is checked the same way as the others before it reaches the
				// caller.
				RemoveBabyPhotoInfoInGroupV2Ack ack = xProto.getRemoveBabyPhotoInfoInGroupV2Ack();
				VLDebug.Assert(ack != null);
				XmanCs.Result result = ack.getResult();
	    		if(result != null && result.getResultNo() != ResultNo.SUCCESS){
					if(resHandler != null){
						resHandler.handlerError(-3, "proto protoInviteUserJoinGroup result error : " + result.getResultNo() + "," + result.getError());
					}
					return;
				}
				if(resHandler != null){
					resHandler.setParam(ack);
					resHandler.handlerSuccess();
				}
			}
			
			@Override
			public void handleProtoTimeout() {
				if(resHandler != null){
					resHandler.handlerError(-2, "protoRemoveBabyPhotoInfoInGroupV2 timeout");
				}
		    }
		});
		return true;
	}
	
	/**
	 * 协议映射层：离开宝宝相册
	 * @param gid         宝宝相册的ID
	 * @param uid         uid
	 * @param type        认领还是创建
	 * @param resHandler  回调函数
	 * @return
	 */
	public static final boolean protoLeavePhotoGroup(long gid,long uid,int type,final VLResHandler resHandler){
		XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
		xBuilder.setUri(XmanCs.XmanProto.Type.LEAVE_PHOTO_GROUP_REQ);
		
		LeavePhotoGroupReq.Builder srcBuilder = LeavePhotoGroupReq.newBuilder();
		srcBuilder.setGid(gid);
		srcBuilder.setUidSetByClient(uid);
		// Unlike remove and invite, leave passes the caller's type through instead of fixing it at
		// 0.
		srcBuilder.setType(type);
		xBuilder.setLeavePhotoGroupReq(srcBuilder);	
		
		XmanProtoHandler.getInstance().write(xBuilder, new IProtoListener() {
			@Override
			public void handleProto(XmanProto xProto) {
				// The leave ack is the only data the caller gets; no local album state is changed
				// here.
				LeavePhotoGroupAck ack = xProto.getLeavePhotoGroupAck();
				VLDebug.Assert(ack != null);
				XmanCs.Result result = ack.getResult();
	    		if(result != null && result.getResultNo() != ResultNo.SUCCESS){
					if(resHandler != null){
						resHandler.handlerError(-3, "proto protoLeavePhotoGroup result error : " + result.getResultNo() + "," + result.getError());
					}
					return;
				}
				if(resHandler != null){
					resHandler.setParam(ack);
					resHandler.handlerSuccess();
				}			
			}
			
			@Override
			public void handleProtoTimeout() {
				if(resHandler != null){
					resHandler.handlerError(-2, "protoLeavePhotoGroup timeout");
				}
			}
		});
		return true;
	
	}
	
	/**
	 * 协议映射函数：修改用户相册的信息
	 * @param gid         宝宝的ID
	 * @param uid         uid
	 * @param babyInfo    宝宝的信息
	 * @param resHandler  回调函数
	 * @return
	 */
	public static final boolean protoModifyUserPhotoGroupInfo(long gid,long uid,BabyInfoForCreateOrModify babyInfo,final VLResHandler resHandler){
		// Uses the user-level modify request, whose fields are filled from babyInfo, with type
		// fixed at 0.
		XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
		xBuilder.setUri(XmanCs.XmanProto.Type.MODIFY_USER_PHOTO_GROUP_INFO_REQ);
		
		ModifyUserPhotoGroupInfoReq.Builder srcBuilder = ModifyUserPhotoGroupInfoReq.newBuilder();
		srcBuilder.setGid(gid);
		srcBuilder.setType(0);
		// The four fields read from babyInfo are birthDay, babyName, sex and relationShip. A null
		// babyInfo throws NullPointerException here, before any request is written.
		srcBuilder.setBirthday(babyInfo.birthDay);
		srcBuilder.setName(babyInfo.babyName);
		srcBuilder.setSex(babyInfo.sex);
		srcBuilder.setRelation(babyInfo.relationShip);
		srcBuilder.setUidSetByClient(uid);
		xBuilder.setModifyUserPhotoGroupInfoReq(srcBuilder);	
		
		XmanProtoHandler.getInstance().write(xBuilder, new IProtoListener() {
			@Override
			public void handleProto(XmanProto xProto) {
				// The modify ack is passed on unchanged, so the caller decides whether to update
				// its cached baby details.
				ModifyUserPhotoGroupInfoAck ack = xProto.getModifyUserPhotoGroupInfoAck();
				VLDebug.Assert(ack != null);
				XmanCs.Result result = ack.getResult();
	    		if(result != null && result.getResultNo() != ResultNo.SUCCESS){
					if(resHandler != null){
						resHandler.handlerError(-3, "proto protoModifyUserPhotogroupInfo result error : " + result.getResultNo() + "," + result.getError());
					}
					return;
				}
				if(resHandler != null){
					resHandler.setParam(ack);
					resHandler.handlerSuccess();
				}
			}
			
			@Override
			public void handleProtoTimeout() {
				if(resHandler != null){
					resHandler.handlerError(-2, "protoModifyUserPhotogroupInfo timeout");
				}		
			}
		});
		return true;
	
	}
	
	/**
	 * 协议映射层：修改封面图片
	 * @param uid       uid
	 * @param gid       宝宝相册的ID
	 * @param coverMd5  封面的Md5值
	 * @param resHandler 回调函数
	 * @return
	 */
	public static final boolean protoModifyPhotoGroupCover(long gid,long uid,String coverMd5,final VLResHandler resHandler){
		XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
		// The cover change reuses the same request type and ack as protoModifyUserPhotoGroupInfo,
		// but sets only gid, type, uid and the cover MD5.
		xBuilder.setUri(XmanCs.XmanProto.Type.MODIFY_USER_PHOTO_GROUP_INFO_REQ);
		
		ModifyUserPhotoGroupInfoReq.Builder srcBuilder = ModifyUserPhotoGroupInfoReq.newBuilder();
		srcBuilder.setGid(gid);
		srcBuilder.setType(0);
		srcBuilder.setUidSetByClient(uid);
		// The cover is named by its MD5 alone, so the caller must pass the MD5 of a photo it
		// already knows.
		srcBuilder.setCoverMd5(coverMd5);
		xBuilder.setModifyUserPhotoGroupInfoReq(srcBuilder);
		
		XmanProtoHandler.getInstance().write(xBuilder, new IProtoListener() {
			@Override
			public void handleProtoTimeout() {
				if(resHandler != null){
					resHandler.handlerError(-2, "protoModifyPhotoGroupCover timeout");
				}
			}
			
			@Override
			public void handleProto(XmanProto xProto) {
				// The reply is read from the same ModifyUserPhotoGroupInfoAck field as the full
				// modify call, since both send the same request type.
				ModifyUserPhotoGroupInfoAck ack = xProto.getModifyUserPhotoGroupInfoAck();
				VLDebug.Assert(ack != null);
				XmanCs.Result result = ack.getResult();
	    		if(result != null && result.getResultNo() != ResultNo.SUCCESS){
					if(resHandler != null){
						resHandler.handlerError(-3, "protoModifyPhotoGroupCover result error : " + result.getResultNo() + "," + result.getError());
					}
					return;
				}
				if(resHandler != null){
					resHandler.setParam(ack);
					resHandler.handlerSuccess();
				}
			}
		});
		return true;
		
	}
	
	/**
	 * Builds a join request; bbId is sent as the group id and rela as the relation value.
	 */
	public static final boolean protoJoinBabyGroup(long bbId,int rela,final VLResHandler resHandler){
		XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
		xBuilder.setUri(Type.JOIN_BABY_GROUP_REQ);
		
		JoinBabyGroupReq.Builder srcBuilder = JoinBabyGroupReq.newBuilder();
		srcBuilder.setGid(bbId);
		srcBuilder.setRelation(rela);
		// This request sets no uidSetByClient, unlike most of the requests above; only gid and
		// relation are filled in.
		xBuilder.setJoinBabyGroupReq(srcBuilder);
	
		XmanProtoHandler.getInstance().write(xBuilder, new IProtoListener() {
			@Override
			public void handleProto(XmanProto xProto) {
				// On success the join ack reaches the caller through setParam, in the same order
				// as in the other methods.
				JoinBabyGroupAck ack = xProto.getJoinBabyGroupAck();
				VLDebug.Assert(ack != null);
				XmanCs.Result result = ack.getResult();
	    		if(result != null && result.getResultNo() != ResultNo.SUCCESS){
					if(resHandler != null){
						resHandler.handlerError(-3, "proto protoJoinBabyGroup result error : " + result.getResultNo() + "," + result.getError());
					}
					return;
				}
				if(resHandler != null){
					resHandler.setParam(ack);
					resHandler.handlerSuccess();
				}
			}
			
			@Override
			public void handleProtoTimeout() {
				if(resHandler != null){
					resHandler.handlerError(-2, "proto protoJoinBabyGroup time out");
				}
		    }
		});
		return true;
	
	}
	
	/**
	 * Fetches the details of one album by id; bbId goes into the gid field, and no uid is set.
	 */
	public static final boolean protoGetBabyPhotoGroupInfo(long bbId,final VLResHandler resHandler){
		XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
		xBuilder.setUri(XmanCs.XmanProto.Type.GET_BABY_PHOTO_GROUP_INFO_REQ);
		
		GetBabyPhotoGroupInfoReq.Builder srcBuilder = GetBabyPhotoGroupInfoReq.newBuilder();
		srcBuilder.setGid(bbId);
		xBuilder.setGetBabyGroupInfoReq(srcBuilder);
		
		XmanProtoHandler.getInstance().write(xBuilder, new IProtoListener() {
			@Override
			public void handleProto(XmanProto xProto) {
				// The group info ack holds the album data that is passed to the caller after the
				// result check.
				GetBabyPhotoGroupInfoAck ack = xProto.getGetBabyGroupInfoAck();
				VLDebug.Assert(ack != null);
				XmanCs.Result result = ack.getResult();
	    		if(result != null && result.getResultNo() != ResultNo.SUCCESS){
					if(resHandler != null){
						resHandler.handlerError(-3, "proto protoGetBabyPhotoGroupInfo result error : " + result.getResultNo() + "," + result.getError());
					}
					return;
				}
				if(resHandler != null){
					resHandler.setParam(ack);
					resHandler.handlerSuccess();
				}
			}
			
			@Override
			public void handleProtoTimeout() {
				if(resHandler != null){
					resHandler.handlerError(-2, "proto protoGetBabyPhotoGroupInfo time out");
				}
		    }
		});
		// As in every method here, returning true says nothing about whether the server accepted
		// the request.
		return true;
	}
}
