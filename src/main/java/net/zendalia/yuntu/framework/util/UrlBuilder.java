/*
 * Assembles the request URLs the client uses to download photos, avatars and group covers, and to
 * upload photos whole or in blocks. Each static method starts from a configured base URL, appends
 * a fixed path, then appends name=value pairs joined by '&', with each value written in its plain
 * string form. The photo methods send a token that Utils.genToken derives from the session, uid
 * and photo MD5, while the avatar and cover methods send the session itself as the token. No state
 * is shared between calls.
 */
package net.zendalia.yuntu.framework.util;

import net.zendalia.yuntu.HuahuaConfig;
import net.zendalia.yuntu.framework.Config;

public class UrlBuilder {
	public static String buildGroupPhotoUrl(long uid, String session,
			String photoMd5, long groupId, int groupType, int photoType) {
		// The capacity is only a starting size; a longer URL makes the builder grow, so it limits
		// nothing.
		StringBuilder sb = new StringBuilder(255);
		// Group and backup photo downloads take their base from HuahuaConfig, while the other
		// download and upload methods read Config.
		sb.append(HuahuaConfig.XMAN_APP_DOWNLOAD_URL);
		sb.append("/group/download_photo");
		sb.append("?");

		sb.append("uid=");
		sb.append(uid);
		sb.append("&");

		sb.append("token=");
		// The token is computed from session, uid and this photo's MD5 rather than being the raw
		// session.
		sb.append(Utils.genToken(session, uid, photoMd5));
		sb.append("&");

		sb.append("group_id=");
		sb.append(groupId);
		sb.append("&");

		sb.append("type=");
		sb.append(photoType);
		sb.append("&");

		sb.append("group_type=");
		sb.append(groupType);
		sb.append("&");

		sb.append("photo_md5=");
		sb.append(photoMd5);

		return sb.toString();
	}

	public static String buildBackupPhotoUrl(long uid, String session,
			String photoMd5, long sequenceNo, int photoType, boolean isEqualRadio) {
		StringBuilder sb = new StringBuilder(200);
		sb.append(HuahuaConfig.XMAN_APP_DOWNLOAD_URL);
		sb.append("/photo/download");
		sb.append("?");

		sb.append("uid=");
		sb.append(uid);
		sb.append("&");

		sb.append("token=");
		sb.append(Utils.genToken(session, uid, photoMd5));
		sb.append("&");

		sb.append("type=");
		sb.append(photoType);
		sb.append("&");

		sb.append("sequence_id=");
		sb.append(sequenceNo);

		// The flag inserts app_type=1 between sequence_id and photo_md5: for uid 7, type 2 and
		// sequence 9 the query reads uid=7&token=…&type=2&sequence_id=9&app_type=1&photo_md5=…,
		// and without the flag that pair is absent.
		if (isEqualRadio) {
			sb.append("&app_type=1");
		}

		sb.append("&");

		sb.append("photo_md5=");
		sb.append(photoMd5);

		return sb.toString();
	}

	public static String buildSingleFileUploadUri(long uid, String session,
			String photoMd5, long fileTime, int type, int size, int imageType) {
		StringBuilder sb = new StringBuilder(255);

		sb.append(Config.XMAN_APP_UPLOAD_URL);
		sb.append("/photo/upload_v2");
		sb.append("?");

		sb.append("uid=");
		sb.append(uid);
		sb.append("&");

		sb.append("token=");
		sb.append(Utils.genToken(session, uid, photoMd5));
		sb.append("&");

		sb.append("file_time=");
		sb.append(fileTime);
		sb.append("&");

		sb.append("type=");
		sb.append(type);
		sb.append("&");

		sb.append("size=");
		sb.append(size);
		sb.append("&");

		sb.append("imagetype=");
		sb.append(imageType);
		sb.append("&");

		sb.append("photo_md5=");
		sb.append(photoMd5);

		return sb.toString();
	}

	/**
	 * Unlike the merge URL, size here carries blockSize, while block_id and startpos carry the
	 * caller's block index and offset.
	 */
	public static String buildUploadBlockUrl(long uid, String session,
			String photoMd5, String eigenvalue, int imageType, int blockId,
			int startPos, int blockSize) {
		StringBuilder sb = new StringBuilder(255);

		sb.append(Config.XMAN_APP_UPLOAD_URL);
		sb.append("/photo/uploadblock_v2");
		sb.append("?");

		sb.append("uid=");
		sb.append(uid);
		sb.append("&");

		sb.append("token=");
		sb.append(Utils.genToken(session, uid, photoMd5));
		sb.append("&");

		sb.append("imagetype=");
		sb.append(imageType);
		sb.append("&");

		sb.append("block_id=");
		sb.append(blockId);
		sb.append("&");

		sb.append("startpos=");
		sb.append(startPos);
		sb.append("&");

		sb.append("eigenvalue=");
		sb.append(eigenvalue);
		sb.append("&");

		sb.append("size=");
		sb.append(blockSize);
		sb.append("&");

		sb.append("photo_md5=");
		sb.append(photoMd5);

		return sb.toString();
	}

	/**
	 * Size is a long here, whereas the single-file and block uploads take an int.
	 */
	public static String buildMergeBlockUri(long uid, String session,
			String photoMd5, long fileTime, int type, String eigenvalue,
			long size, int imageType) {
		StringBuilder sb = new StringBuilder(255);

		sb.append(Config.XMAN_APP_UPLOAD_URL);
		sb.append("/photo/blockmerge_v2");
		sb.append("?");

		sb.append("uid=");
		sb.append(uid);
		sb.append("&");

		sb.append("token=");
		sb.append(Utils.genToken(session, uid, photoMd5));
		sb.append("&");

		sb.append("file_time=");
		sb.append(fileTime);
		sb.append("&");

		sb.append("type=");
		sb.append(type);
		sb.append("&");

		sb.append("imagetype=");
		sb.append(imageType);
		sb.append("&");

		sb.append("eigenvalue=");
		sb.append(eigenvalue);
		sb.append("&");

		sb.append("size=");
		sb.append(size);
		sb.append("&");

		sb.append("photo_md5=");
		sb.append(photoMd5);

		return sb.toString();
	}

	public static String buildAvaterUri(long uid, String session, long toUid) {
		StringBuilder sb = new StringBuilder(200);

		sb.append(Config.XMAN_APP_DOWNLOAD_URL);
		sb.append("/account/avatar");
		sb.append("?");

		sb.append("uid=");
		sb.append(uid);
		sb.append("&");

		sb.append("to_uid=");
		sb.append(toUid);
		sb.append("&");

		sb.append("token=");
		// Here and in buildCoverUri the session is sent directly as the token, without genToken.
		sb.append(session);

		return sb.toString();
	}

	public static String buildCoverUri(long uid, String session, int groupType,
			long groupId) {
		StringBuilder sb = new StringBuilder(200);

		sb.append(Config.XMAN_APP_DOWNLOAD_URL);
		sb.append("/group/download_wallpaper");
		sb.append("?");

		sb.append("uid=");
		sb.append(uid);
		sb.append("&");

		sb.append("token=");
		sb.append(session);
		sb.append("&");

		sb.append("type=");
		sb.append(groupType);
		sb.append("&");

		sb.append("gid=");
		sb.append(groupId);

		return sb.toString();
	}
}
