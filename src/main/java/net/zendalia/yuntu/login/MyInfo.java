/*
 * Holds the signed-in user's profile and settings, and persists them as one Base64 string under
 * the "my_info" preference key. saveMyInfo, loadMyInfo and clearMyInfo write, read and remove that
 * string, while serialize and deserialize convert between the string and the fields in a fixed
 * order. Each setter that takes a VLResHandler first sends the new value through LoginProto. Only
 * when that call succeeds does it update the field, re-save the whole object and report back. The
 * avatar bytes are kept apart from the string, in memory and in a per-uid file.
 */
package net.zendalia.yuntu.login;

import android.util.Base64;

import com.duowan.mobile.login.AccountType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.HuahuaPreference;

public class MyInfo {
	protected AccountType mAccountType;
	protected String mAccount;
	protected String mPassword;
	protected String mOpenId;
	protected long mUid;
	protected String mNickname;
	protected long mFaceGroupId;
	protected String mAvatarId;
	protected int mCloudBackupState3G;
	protected int mCloudBackupStateWifi;
	protected int mBabyPhotosState;
	protected int mTravelPhotosState;
	protected int mCloudBackupState;
	protected String mSession;
	protected byte[] mAvatar;
	/**
	 * Location always has three parts: the country, then two sub-levels. The default fills in only
	 * the country. It is stored as one string joined by "-".
	 */
	protected String[] mLocation = { "中国", "", "" };

	public static void saveMyInfo(MyInfo myInfo) {
		HuahuaPreference.getInstance().putString("my_info", myInfo.serialize());
	}

	/**
	 * Returns null when nothing is stored or the string is empty, so callers must handle a missing
	 * profile. A string that fails partway still yields an object, with the fields read so far
	 * filled in and the rest left at their defaults.
	 */
	public static final MyInfo loadMyInfo() {
		MyInfo myInfo = null;
		String val = HuahuaPreference.getInstance().getString("my_info", null);
		if (val != null && val.length() != 0) {
			myInfo = new MyInfo();
			myInfo.deserialize(val);
		}
		return myInfo;
	}

	public static final void clearMyInfo() {
		HuahuaPreference.getInstance().removeKey("my_info");
	}

	public String serialize() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dop = new DataOutputStream(baos);

		// The write order here must match the read order in deserialize exactly, so a new field
		// goes at the same position in both. mSession and mAvatar are not written, so loadMyInfo
		// does not restore them.
		try {
			// The enum is stored by ordinal, so reordering AccountType's constants changes how
			// existing saved data is read back.
			dop.writeInt(mAccountType.ordinal());
			VLUtils.streamWriteString(dop, mAccount);
			VLUtils.streamWriteString(dop, mPassword);
			VLUtils.streamWriteString(dop, mOpenId);
			dop.writeLong(mUid);
			VLUtils.streamWriteString(dop, mNickname);
			dop.writeLong(mFaceGroupId);
			VLUtils.streamWriteString(dop, mAvatarId);
			dop.writeInt(mCloudBackupState3G);
			dop.writeInt(mCloudBackupStateWifi);
			dop.writeInt(mBabyPhotosState);
			dop.writeInt(mTravelPhotosState);
			dop.writeInt(mCloudBackupState);

			// Example: {"中国", "A", "B"} is written as "中国-A-B", and initLocation splits it back on
			// "-".
			String settleAddress = mLocation[0] + "-" + mLocation[1] + "-"
					+ mLocation[2];
			VLUtils.streamWriteString(dop, settleAddress);
		} catch (Exception e) {
		}

		byte[] bts = baos.toByteArray();

		return Base64.encodeToString(bts, 0);
	}

	public void deserialize(String info) {
		byte[] bts = Base64.decode(info, 0);

		ByteArrayInputStream bais = new ByteArrayInputStream(bts);
		DataInputStream dip = new DataInputStream(bais);

		try {
			// An ordinal outside AccountType's range throws here and the exception is swallowed
			// below, so every field keeps its default.
			mAccountType = AccountType.values()[dip.readInt()];
			mAccount = VLUtils.streamReadString(dip);
			mPassword = VLUtils.streamReadString(dip);
			mOpenId = VLUtils.streamReadString(dip);
			mUid = dip.readLong();
			mNickname = VLUtils.streamReadString(dip);
			mFaceGroupId = dip.readLong();
			mAvatarId = VLUtils.streamReadString(dip);
			mCloudBackupState3G = dip.readInt();
			mCloudBackupStateWifi = dip.readInt();
			mBabyPhotosState = dip.readInt();
			mTravelPhotosState = dip.readInt();
			mCloudBackupState = dip.readInt();

			String settleAddress = VLUtils.streamReadString(dip);
			initLocation(settleAddress);
		} catch (Exception e) {
		}
	}

	protected MyInfo() {
	}

	public String[] getLocation() {
		return mLocation;
	}

	/**
	 * Accepts only a string that splits into exactly three parts, with "中国" first and both other
	 * parts non-empty. Any other non-empty string resets the location to the default, and null or
	 * empty leaves the current value. Example: "中国--" splits into a single element, because
	 * String.split drops trailing empty strings, so it falls back to the default.
	 */
	public void initLocation(String settleAddress) {
		if (settleAddress == null || settleAddress.length() <= 0)
			return;

		String[] location = settleAddress.split("-");

		if (location.length == 3 && location[0].equals("中国")
				&& location[1].length() > 0
				&& location[2].length() > 0) {
			mLocation = location;
		} else {
			mLocation = new String[] { "中国",
					"" , "" };
		}

	}

	/**
	 * Unlike the other setters, this one updates the field and saves right away, without waiting
	 * for the server call, which gets no handler. The passed array itself is kept.
	 */
	public void setLocation(String[] location) {
		// 确认格式
		VLDebug.Assert(location.length == 3
				&& location[0].equals("中国")
				&& location[1].length() >= 0
				&& location[2].length() >= 0);

		mLocation = location;

		String settleAddress = mLocation[0] + "-" + mLocation[1] + "-"
				+ mLocation[2];
		// The location goes in the first argument slot. Each other setter puts its own value in a
		// different slot and null in the rest.
		LoginProto.protoSetUserExtraInfo(settleAddress, null, null, null, null,
				null, null);
		saveMyInfo(this);
	}

	public int getCloudBackupState() {
		return mCloudBackupState;
	}

	/**
	 * On failure the field stays unchanged and resHandler receives the inner handler. On success
	 * the value is also mirrored into the application preferences under "backup_state", next to
	 * the copy in the serialized profile.
	 */
	public void setCloudBackupState(int cloudBackupState,
			final VLResHandler resHandler) {
		LoginProto.protoSetUserExtraInfo(null, cloudBackupState, null, null,
				null, null, new VLResHandler(0) {
					@Override
					protected void handler(boolean succeed) {
						if (!succeed) {
							if (resHandler != null)
								resHandler.handler(this);
						} else {
							mCloudBackupState = cloudBackupState;
							saveMyInfo(MyInfo.this);
							HuahuaApplication
									.getPreference()
									.putInt("backup_state", mCloudBackupState);
							if (resHandler != null)
								resHandler.handlerSuccess();
						}
					}
				});
	}

	public int getTravelPhotosState() {
		return mTravelPhotosState;
	}

	/**
	 * Same flow as setCloudBackupState, but the value goes in the third slot and is not mirrored
	 * into a separate preference key.
	 */
	public void setTravelPhotosState(int travelPhotosState,
			final VLResHandler resHandler) {
		LoginProto.protoSetUserExtraInfo(null, null, travelPhotosState, null,
				null, null, new VLResHandler(2) {
					@Override
					protected void handler(boolean succeed) {
						if (!succeed) {
							if (resHandler != null)
								resHandler.handler(this);
						} else {
							mTravelPhotosState = travelPhotosState;
							saveMyInfo(MyInfo.this);
							if (resHandler != null)
								resHandler.handlerSuccess();
						}
					}
				});
	}

	/**
	 * The value goes in the fourth slot; otherwise this works like setTravelPhotosState.
	 */
	public void setBabyPhotosState(int babyPhotosState,
			final VLResHandler resHandler) {
		LoginProto.protoSetUserExtraInfo(null, null, null, babyPhotosState,
				null, null, new VLResHandler(2) {
					@Override
					protected void handler(boolean succeed) {
						if (!succeed) {
							if (resHandler != null)
								resHandler.handler(this);
						} else {
							mBabyPhotosState = babyPhotosState;
							saveMyInfo(MyInfo.this);
							if (resHandler != null)
								resHandler.handlerSuccess();
						}
					}
				});
	}

	public int getBabyPhotosState() {
		return mBabyPhotosState;
	}

	public int getCloudBackupStateWifi() {
		return mCloudBackupStateWifi;
	}

	/**
	 * The value goes in the fifth slot, and it is mirrored under "backup_state_wifi".
	 */
	public void setCloudBackupStateWifi(int cloudBackupWifi,
			final VLResHandler resHandler) {
		LoginProto.protoSetUserExtraInfo(null, null, null, null,
				cloudBackupWifi, null, new VLResHandler(0) {
					@Override
					protected void handler(boolean succeed) {
						if (!succeed) {
							if (resHandler != null)
								resHandler.handler(this);
						} else {
							mCloudBackupStateWifi = cloudBackupWifi;
							saveMyInfo(MyInfo.this);
							HuahuaApplication.getPreference().putInt(
									"backup_state_wifi",
									mCloudBackupStateWifi);
							if (resHandler != null)
								resHandler.handlerSuccess();
						}
					}
				});

	}

	public int getCloudBackupState3G() {
		return mCloudBackupState3G;
	}

	/**
	 * The value goes in the sixth slot, and it is mirrored under "backup_state_3g".
	 */
	public void setCloudBackupState3G(int cloudBackup3g,
			final VLResHandler resHandler) {
		LoginProto.protoSetUserExtraInfo(null, null, null, null, null,
				cloudBackup3g, new VLResHandler(0) {
					@Override
					protected void handler(boolean succeed) {
						if (!succeed) {
							if (resHandler != null)
								resHandler.handler(this);
						} else {
							mCloudBackupState3G = cloudBackup3g;
							saveMyInfo(MyInfo.this);
							HuahuaApplication.getPreference().putInt(
									"backup_state_3g", mCloudBackupState3G);
							if (resHandler != null)
								resHandler.handlerSuccess();
						}
					}
				});
	}

	public String getAccount() {
		return mAccount;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public String getPassword() {
		return mPassword;
	}

	public long getUid() {
		return mUid;
	}

	/**
	 * On failure resHandler gets error code -3 with an empty message, and mNickname stays as it
	 * was.
	 */
	public void setNickname(final String nickname, final VLResHandler resHandler) {
		LoginProto.protoNameSetting(nickname, new VLResHandler(0) {
			@Override
			protected void handler(boolean succeed) {
				if (!succeed) {
					if (resHandler != null)
						resHandler.handlerError(-3, "");
				} else {
					mNickname = nickname;
					saveMyInfo(MyInfo.this);
					if (resHandler != null)
						resHandler.handlerSuccess();
				}
			}
		});
	}

	public String getNickname() {
		return mNickname;
	}

	/**
	 * The bytes are cached and written to <home>/<uid>/avatar before the upload starts, so the
	 * local copy changes even if the upload fails.
	 */
	public void setAvatar(byte[] avatar, final VLResHandler resHandler) {
		mAvatar = avatar;

		final String avatarPath = HuahuaApplication.getInstance()
				.getHomeDirectory() + "/" + Long.toString(mUid) + "/avatar";

		VLUtils.fileWrite(avatarPath, avatar);

		LoginProto.httpSetAvatar(mUid, mSession, avatar, new VLResHandler(0) {
			@Override
			protected void handler(boolean succeed) {
				if (!succeed) {
					if (resHandler != null)
						resHandler.handlerError(-3, "");
				} else {
					if (resHandler != null)
						resHandler.handlerSuccess();
				}
			}
		});
	}

	/**
	 * Looks in memory first, then in the per-uid file, then downloads asynchronously. When a
	 * download is needed, this call still returns null. The callback later fills mAvatar and the
	 * file, so a later call returns the bytes.
	 */
	public byte[] getAvatar() {
		if (mAvatar == null) {
			final String avatarPath = HuahuaApplication.getInstance()
					.getHomeDirectory() + "/" + Long.toString(mUid) + "/avatar";

			mAvatar = VLUtils.fileRead(avatarPath);
			if (mAvatar == null) {
				LoginProto.httpGetAvatar(mUid, mSession, new VLResHandler(2) {
					@Override
					protected void handler(boolean succeed) {
						if (succeed) {
							mAvatar = (byte[]) param();
							VLUtils.fileWrite(avatarPath, mAvatar);
						}
					}
				});
			}
		}
		return mAvatar;
	}

	public String getAvatarId() {
		return mAvatarId;
	}

	public long getGroupId() {
		return mFaceGroupId;
	}

	public String getSession() {
		return mSession;
	}
}
