/*
 * Static helpers that send travel-album requests and report each outcome through a VLResHandler
 * callback. Every method except httpGetWeather wraps one typed request in an XmanProto envelope
 * tagged with its uri type and hands it to the XmanProtoHandler singleton; the anonymous
 * IProtoListener then turns the matching ack into handlerError(-3) when the result number is not
 * SUCCESS, handlerError(-2) on timeout, or setParam(ack) followed by handlerSuccess().
 * httpGetWeather instead runs a blocking HTTP POST on a VLTaskScheduler block and reports a status
 * integer from the JSON reply. Each method returns true at once, and a null handler means the
 * outcome is dropped.
 */
package net.zendalia.yuntu.travel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.protocol.IProtoListener;
import net.zendalia.yuntu.protocol.XmanCs.AddTravelPhotoInfoInGroupV2Ack;
import net.zendalia.yuntu.protocol.XmanCs.AddTravelPhotoInfoInGroupV2Req;
import net.zendalia.yuntu.protocol.XmanCs.CreateTravelPhotoGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.CreateTravelPhotoGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.GetAllTravelPhotoGroupsAck;
import net.zendalia.yuntu.protocol.XmanCs.GetAllTravelPhotoGroupsReq;
import net.zendalia.yuntu.protocol.XmanCs.GetTravelGroupNameAck;
import net.zendalia.yuntu.protocol.XmanCs.GetTravelGroupNameReq;
import net.zendalia.yuntu.protocol.XmanCs.ModifyUserPhotoGroupInfoAck;
import net.zendalia.yuntu.protocol.XmanCs.ModifyUserPhotoGroupInfoReq;
import net.zendalia.yuntu.protocol.XmanCs.PhotoMd5GroupTime;
import net.zendalia.yuntu.protocol.XmanCs.PhotoMd5SeqnoPair;
import net.zendalia.yuntu.protocol.XmanCs.RemovePhotoGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.RemovePhotoGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.RemoveTravelPhotoInfoInGroupV2Ack;
import net.zendalia.yuntu.protocol.XmanCs.RemoveTravelPhotoInfoInGroupV2Req;
import net.zendalia.yuntu.protocol.XmanCs.Result;
import net.zendalia.yuntu.protocol.XmanCs.SyncTravelGroupAlbumAck;
import net.zendalia.yuntu.protocol.XmanCs.SyncTravelGroupAlbumReq;
import net.zendalia.yuntu.protocol.XmanCs.XmanProto;
import net.zendalia.yuntu.protocol.XmanCs.XmanProto.Builder;
import net.zendalia.yuntu.protocol.XmanCs.scenic_spot;
import net.zendalia.yuntu.protocol.XmanCs.travel_group_eigenvalue_item;
import net.zendalia.yuntu.protocol.XmanProtoHandler;
import net.zendalia.yuntu.protocol.XmanResultNo.ResultNo;
import net.zendalia.yuntu.travel.TravelModel.TravelGroupEigenValueItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Has no fields; the methods share nothing except the XmanProtoHandler singleton and
 * VLTaskScheduler.instance, so calls need no particular order.
 */
public class TravelProto {

	/**
	 * Builds one GetTravelGroupNameReq from the settle location, the total photo count and one
	 * eigenvalue item per TravelGroupEigenValueItem, then sends it; on success the handler's param
	 * is the GetTravelGroupNameAck.
	 */
	public static final boolean protoGetTravelGroupName(final long uid,
			final String[] settleLocation, final int photoCount,
			final List<TravelGroupEigenValueItem> items, final VLResHandler resHandler) {

		// The uri type set here must agree with the request field filled at the end, because each
		// pairing below uses its own type and setter.
		XmanProto.Builder xpBuilder = XmanProto.newBuilder();
		xpBuilder.setUri(XmanProto.Type.GET_TRAVEL_GROUP_NAME_REQ);

		GetTravelGroupNameReq.Builder dpBuilder = GetTravelGroupNameReq.newBuilder();
		dpBuilder.setUidSetByClient(uid);
		// The continent of the settle location is always sent as an empty string; only country,
		// province and city come from the caller.
		dpBuilder.setSContinents("");
		// settleLocation is read as country, province and city at indexes 0, 1 and 2, so an array
		// shorter than three throws ArrayIndexOutOfBoundsException before anything is sent.
		dpBuilder.setSCountry(settleLocation[0]);
		dpBuilder.setSProvince(settleLocation[1]);
		dpBuilder.setSCity(settleLocation[2]);
		dpBuilder.setTotalPhotoCount(photoCount);

		// One item builder and one spot builder are reused for every entry instead of creating new
		// ones per loop pass.
		travel_group_eigenvalue_item.Builder eigenvalueItemBuilder = travel_group_eigenvalue_item
				.newBuilder();
		scenic_spot.Builder scenicSpotBuilder = scenic_spot.newBuilder();
		for (TravelGroupEigenValueItem item : items) {
			// Because the item builder is reused, its scenic spots must be cleared first; without
			// this, the second item would also carry every spot of the first one, and so on.
			eigenvalueItemBuilder.clearSs();
			eigenvalueItemBuilder.setBegin(item.begin);
			eigenvalueItemBuilder.setEnd(item.end);
			eigenvalueItemBuilder.setContinents(item.continent);
			eigenvalueItemBuilder.setCountry(item.country);
			eigenvalueItemBuilder.setProvince(item.province);
			eigenvalueItemBuilder.setCity(item.city);
			eigenvalueItemBuilder.setDistrict(item.district);
			eigenvalueItemBuilder.setPhotoCount(item.count);

			for (String[] spot_count : item.spot_counts) {
				scenicSpotBuilder.setScenicName(spot_count[0]);
				// Each spot_count pair is name then count as text, for example {"name", "12"}
				// gives photo count 12; a non-numeric count throws NumberFormatException out of
				// this method, so no request is sent.
				scenicSpotBuilder.setPhotoCount(Integer.parseInt(spot_count[1]));

				// Adding a builder stores a built copy of its current state, so overwriting the
				// reused builder on the next pass does not change spots already added.
				eigenvalueItemBuilder.addSs(scenicSpotBuilder);
			}

			dpBuilder.addTgei(eigenvalueItemBuilder);
		}

		xpBuilder.setGetTravelGroupNameReq(dpBuilder);

		// write returns without waiting; one of the two listener methods is called later with the
		// ack or on timeout.
		XmanProtoHandler.getInstance().write(xpBuilder, new IProtoListener() {

			@Override
			public void handleProto(XmanProto xProto) {
				GetTravelGroupNameAck ack = xProto.getGetTravelGroupNameAck();
				VLDebug.Assert(ack != null);

				Result result = ack.getResult();
				// A null result, or one whose number is SUCCESS, counts as success; only an
				// explicit non-SUCCESS number becomes error -3, with the number and server error
				// text in the message.
				if (result != null && result.getResultNo() != ResultNo.SUCCESS) {
					if (resHandler != null) {
						resHandler.handlerError(-3, "proto getTravelGroupName result error : "
								+ result.getResultNo() + "," + result.getError());
					}
				} else {
					if (resHandler != null) {
						// The param is set before handlerSuccess so the handler can read the ack
						// inside its success callback.
						resHandler.setParam(ack);
						resHandler.handlerSuccess();
					}
				}
			}

			@Override
			public void handleProtoTimeout() {
				// Timeouts are reported as -2, keeping them apart from the -3 server result
				// errors.
				if (resHandler != null) {
					resHandler.handlerError(-2,
							"proto getTravelGroupName time out");
				}
			}
		});

		// The return value does not reflect delivery or success; callers must wait for the
		// handler.
		return true;
	}

	/**
	 * Posts the city and date to a batch lookup endpoint from a scheduled background block, then
	 * passes the status field of the first returned entry to the handler as its param.
	 */
	public static final boolean httpGetWeather(final long uid, final String token, final String date,
			final String city, final VLResHandler resHandler) {

		// Network I/O runs inside the scheduled block rather than on the calling thread; the
		// method returns before the request starts.
		VLTaskScheduler.instance.schedule(0, 2, new VLBlock() {
			@Override
			protected void process(boolean canceled) {
				// A canceled block reports -1 and returns without opening any connection.
				if (canceled) {
					if (resHandler != null) {
						resHandler.handlerError(-1, "schedule canceled");
					}
					return;
				}

				HttpURLConnection urlConnection = null;
				try {
					JSONArray photonewes = new JSONArray();
					JSONObject newObject = new JSONObject();
					// Two zero digits are appended to date before parsing, so "1234" becomes the
					// int 123400; non-digit text or a result above 2147483647 throws
					// NumberFormatException, which the catch below reports as -3.
					newObject.put("time", Integer.parseInt(date + "00"));
					newObject.put("city", city);
					photonewes.put(newObject);

					JSONObject jso = new JSONObject();
					jso.put("photoes", photonewes);

					// The JSON is sent as a single form field named request, encoded as UTF-8
					// bytes so the length below is a byte count, not a character count.
					String param = "request=" + jso.toString();
					byte[] body = param.getBytes("UTF-8");

					// uid and token travel in the query string while the photo data travels in the
					// POST body.
					String uri = "http://api.travel.example/gps/batch_get_by_city_time?uid=" + uid + "&token=" + token;
					URL url = new URL(uri);
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setDoOutput(true);
					urlConnection.setDoInput(true);
					// With redirects turned off, a redirect reply is not followed to another
					// location and is read as the response itself.
					urlConnection.setInstanceFollowRedirects(false);
					urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
					urlConnection.setRequestProperty("Accept", "*/*");
					// Fixed-length streaming sends the exact byte count up front and writes the
					// body without buffering it whole; the single write below must supply exactly
					// body.length bytes.
					urlConnection.setFixedLengthStreamingMode(body.length);

					urlConnection.getOutputStream().write(body);

					// the response code is requested but not checked
					if (urlConnection.getResponseCode() == 0) {
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[256];
					// For error HTTP statuses getInputStream throws an IOException, which ends in
					// the catch as error -3.
					InputStream ins = urlConnection.getInputStream();
					// Reads in 256-byte chunks until read returns -1 at end of stream, collecting
					// everything before decoding, so a multi-byte UTF-8 character split across
					// chunks still decodes correctly.
					for (;;) {
						int len = ins.read(buffer);
						if (len < 0) {
							break;
						}
						baos.write(buffer, 0, len);
					}

					String content = baos.toString("UTF-8");

					JSONTokener tokener = new JSONTokener(content);
					Object newValue = tokener.nextValue();
					// If the reply is not a JSON object the cast throws ClassCastException, also
					// caught as -3.
					JSONObject jsogn = (JSONObject) newValue;

					int rescode = jsogn.getInt("rescode");
					// A non-zero rescode is a service-level failure reported as -3 with the code
					// and its information text; the finally block still disconnects after this
					// early return.
					if (rescode != 0) {
						String information = jsogn.getString("information");
						if (resHandler != null) {
							resHandler.handlerError(-3, rescode + "," + information);
						}

						return;
					}

					// The response field holds JSON encoded as a string, so it is parsed a second
					// time to reach the infos array.
					String response = jsogn.getString("response");
					JSONTokener tokenInfo = new JSONTokener(response);
					JSONObject jsoInfo = (JSONObject) tokenInfo.nextValue();

					JSONArray jsoInfos = jsoInfo.getJSONArray("infos");
					// Only the first entry is read, matching the single city and time sent; an
					// empty infos array throws JSONException, reported as -3.
					JSONObject jso_accept = jsoInfos.getJSONObject(0);
					int status = jso_accept.getInt("status");

					if (resHandler != null) {
						// The status int is autoboxed into the handler param as an Integer.
						resHandler.setParam(status);
						resHandler.handlerSuccess();
					}
				} catch (Exception e) {
					if (resHandler != null) {
						resHandler.handlerError(-3, "exception : " + e.getMessage());
					}
				} finally {
					// 断开连接
					if (urlConnection != null) {
						// Runs after success, the early rescode return and exceptions alike,
						// releasing the connection in all cases.
						urlConnection.disconnect();
					}
				}
			}
		});

		return true;
	}

	/**
	 * Asks the server to remove the photo group whose id is travelId for the given user; on
	 * success the handler's param is the RemovePhotoGroupAck.
	 */
	public static final boolean protoRemovePhotoGroup(long travelId, long uid, final VLResHandler resHandler) {

		Builder xpBuilder = XmanProto.newBuilder();
		xpBuilder.setUri(XmanProto.Type.REMOVE_PHOTO_GROUP_REQ);

		RemovePhotoGroupReq.Builder dpBuilder = RemovePhotoGroupReq.newBuilder();
		dpBuilder.setGid(travelId);
		dpBuilder.setUidSetByClient(uid);
		dpBuilder.setType(1);

		xpBuilder.setRemovePhotoGroupReq(dpBuilder);

		XmanProtoHandler.getInstance().write(xpBuilder, new IProtoListener() {

			@Override
			public void handleProto(XmanProto xProto) {

				RemovePhotoGroupAck ack = xProto.getRemovePhotoGroupAck();
				VLDebug.Assert(ack != null);

				Result result = ack.getResult();
				if (result != null && result.getResultNo() != ResultNo.SUCCESS) {
					if (resHandler != null) {
						resHandler.handlerError(-3,
								"proto createTravelPhotoGroup result error : " + result.getResultNo() + ","
										+ result.getError());
					}
				} else {
					if (resHandler != null) {
						resHandler.setParam(ack);
						resHandler.handlerSuccess();
					}
				}

			}

			@Override
			public void handleProtoTimeout() {
				if (resHandler != null) {
					resHandler.handlerError(-2,
							"proto protoRemoveTravelPhotoGroup time out");
				}
			}

		});
		return true;
	}

	/**
	 * Requests every travel photo group of the given type for the user; on success the handler's
	 * param is the GetAllTravelPhotoGroupsAck.
	 */
	public static final boolean protoGetAllTravelPhotoGroups(int type, long uid, final VLResHandler resHandler) {
		Builder xpBuilder = XmanProto.newBuilder();
		xpBuilder.setUri(XmanProto.Type.GET_ALL_TRAVEL_PHOTO_GROUPS_REQ);

		GetAllTravelPhotoGroupsReq.Builder dpBuilder = GetAllTravelPhotoGroupsReq.newBuilder();
		dpBuilder.setGetType(type);
		dpBuilder.setUidSetByClient(uid);

		// The envelope setter and getter for this pair are named GetTravels, not after the request
		// type, so the ack is read with getGetTravelsAck below.
		xpBuilder.setGetTravelsReq(dpBuilder);

		XmanProtoHandler.getInstance().write(xpBuilder, new IProtoListener() {

			@Override
			public void handleProto(XmanProto xProto) {

				GetAllTravelPhotoGroupsAck ack = xProto.getGetTravelsAck();
				VLDebug.Assert(ack != null);

				Result result = ack.getResult();
				if (result != null && result.getResultNo() != ResultNo.SUCCESS) {
					if (resHandler != null) {
						resHandler.handlerError(-3,
								"proto protoGetAllTravelPhotoGroups result error : " + result.getResultNo() + ","
										+ result.getError());
					}
				} else {
					if (resHandler != null) {
						resHandler.setParam(ack);
						resHandler.handlerSuccess();
					}
				}

			}

			@Override
			public void handleProtoTimeout() {
				if (resHandler != null) {
					resHandler.handlerError(-2,
							"proto protoGetAllTravelPhotoGroups time out");
				}
			}

		});

		return true;
	}

	/**
	 * Renames an album by sending only the name; the cover field is passed as null so it stays
	 * unset in the request.
	 */
	public static final boolean protoModifyTravelAlbumName(final long uid, final long gid, final String albumName,
			final VLResHandler resHandler) {
		return protoModifyUserPhotoGroupInfo(uid, gid, albumName, null, resHandler);
	}

	/**
	 * Changes an album cover by sending only the cover md5; the name is passed as null so it stays
	 * unset in the request.
	 */
	public static final boolean protoModifyTravelAlbumCoverMd5(final long uid, final long gid, final String coverMd5,
			final VLResHandler resHandler) {

		return protoModifyUserPhotoGroupInfo(uid, gid, null, coverMd5, resHandler);

	}

	/**
	 * Shared by the two public modify methods; each null argument leaves its field out of the
	 * request, so a single call can change the name, the cover, both, or neither.
	 */
	private static final boolean protoModifyUserPhotoGroupInfo(final long uid, final long gid, final String albumName,
			final String coverMd5, final VLResHandler resHandler) {
		Builder xpBuilder = XmanProto.newBuilder();
		xpBuilder.setUri(XmanProto.Type.MODIFY_USER_PHOTO_GROUP_INFO_REQ);

		ModifyUserPhotoGroupInfoReq.Builder modifyReqBuilder = ModifyUserPhotoGroupInfoReq.newBuilder();
		modifyReqBuilder.setType(1);
		modifyReqBuilder.setUidSetByClient(uid);
		modifyReqBuilder.setGid(gid);
		// The null guards are needed because protobuf setters throw NullPointerException on a null
		// string.
		if (albumName != null) {
			modifyReqBuilder.setName(albumName);
		}
		if (coverMd5 != null) {
			modifyReqBuilder.setCoverMd5(coverMd5);
		}

		xpBuilder.setModifyUserPhotoGroupInfoReq(modifyReqBuilder);
		XmanProtoHandler.getInstance().write(xpBuilder, new IProtoListener() {

			@Override
			public void handleProto(XmanProto xProto) {

				ModifyUserPhotoGroupInfoAck ack = xProto.getModifyUserPhotoGroupInfoAck();
				VLDebug.Assert(ack != null);

				Result result = ack.getResult();
				if (result != null && result.getResultNo() != ResultNo.SUCCESS) {
					if (resHandler != null) {
						resHandler.handlerError(-3,
								"proto modifyTravelAlbumName result error : " + result.getResultNo() + ","
										+ result.getError());
					}
				} else {
					if (resHandler != null) {
						resHandler.setParam(ack);
						resHandler.handlerSuccess();
					}
				}

			}

			@Override
			public void handleProtoTimeout() {
				if (resHandler != null) {
					resHandler.handlerError(-2,
							"proto modifyTravelAlbumName time out");
				}
			}

		});
		return true;
	}

	/**
	 * Creates a travel photo group; gname, description and coverMd5 go straight to protobuf
	 * setters, so a null in any of them throws NullPointerException before sending. On success the
	 * param is the CreateTravelPhotoGroupAck.
	 */
	public static final boolean protoCreateTravelPhotoGroup(final long uid, final String gname,
			final String description, final String coverMd5, final int method, final VLResHandler resHandler) {

		XmanProto.Builder xpBuilder = XmanProto.newBuilder();
		xpBuilder.setUri(XmanProto.Type.CREATE_TRAVEL_PHOTO_GROUP_REQ);

		CreateTravelPhotoGroupReq.Builder dpBuilder = CreateTravelPhotoGroupReq.newBuilder();
		dpBuilder.setGname(gname);
		dpBuilder.setDescription(description);
		dpBuilder.setUidSetByClient(uid);
		dpBuilder.setCoverMd5(coverMd5);
		dpBuilder.setMethod(method);

		xpBuilder.setCreateTravelPgrpReq(dpBuilder);

		XmanProtoHandler.getInstance().write(xpBuilder, new IProtoListener() {

			@Override
			public void handleProto(XmanProto xProto) {

				CreateTravelPhotoGroupAck ack = xProto.getCreateTravelPgrpAck();
				VLDebug.Assert(ack != null);

				Result result = ack.getResult();
				if (result != null && result.getResultNo() != ResultNo.SUCCESS) {
					if (resHandler != null) {
						resHandler.handlerError(-3,
								"proto createTravelPhotoGroup result error : " + result.getResultNo() + ","
										+ result.getError());
					}
				} else {
					if (resHandler != null) {
						resHandler.setParam(ack);
						resHandler.handlerSuccess();
					}
				}

			}

			@Override
			public void handleProtoTimeout() {
				if (resHandler != null) {
					resHandler.handlerError(-2,
							"proto createTravelPhotoGroup time out");
				}
			}

		});
		return true;
	}

	/**
	 * Adds each photo's md5 and group time to the group travelId in a single request; on success
	 * the param is the AddTravelPhotoInfoInGroupV2Ack.
	 */
	public static final boolean protoAddTravelPhotoInfoInGroupV2(final long travelId, final long uid,
			final List<Photo> photos, final VLResHandler resHandler) {

		Builder xpBuilder = XmanProto.newBuilder();
		xpBuilder.setUri(XmanProto.Type.ADD_TRAVEL_PHOTO_INFO_IN_GROUP_V2_REQ);

		AddTravelPhotoInfoInGroupV2Req.Builder dpBuilder = AddTravelPhotoInfoInGroupV2Req.newBuilder();

		PhotoMd5GroupTime.Builder photoGroupTimeBuilder = PhotoMd5GroupTime.newBuilder();
		// The reused builder has both fields overwritten on every pass and each add stores a built
		// copy, so entries stay independent; an empty list sends a request with no photo entries.
		for (Photo photo : photos) {
			photoGroupTimeBuilder.setPhotoMd5(photo.getPhotoMd5());
			photoGroupTimeBuilder.setGroupTime(photo.getGroupTime());
			dpBuilder.addPhotoMd5GroupTime(photoGroupTimeBuilder);
		}

		// Gid and uid may be set after the loop because nothing is built until write serialises
		// the envelope.
		dpBuilder.setGid(travelId);
		dpBuilder.setUidSetByClient(uid);

		xpBuilder.setAddTravelPhotoInfoInGroupV2Req(dpBuilder);

		XmanProtoHandler.getInstance().write(xpBuilder, new IProtoListener() {

			@Override
			public void handleProto(XmanProto xProto) {

				AddTravelPhotoInfoInGroupV2Ack ack = xProto.getAddTravelPhotoInfoInGroupV2Ack();
				VLDebug.Assert(ack != null);

				Result result = ack.getResult();
				if (result != null && result.getResultNo() != ResultNo.SUCCESS) {
					if (resHandler != null) {
						resHandler.handlerError(-3,
								"protoAddTravelPhotoInfoInGroupV2 result error : " + result.getResultNo() + ","
										+ result.getError());
					}
				} else {
					if (resHandler != null) {
						resHandler.setParam(ack);
						resHandler.handlerSuccess();
					}
				}

			}

			@Override
			public void handleProtoTimeout() {
				if (resHandler != null) {
					resHandler.handlerError(-2,
							"protoAddTravelPhotoInfoInGroupV2 time out");
				}
			}

		});
		return true;
	}

	/**
	 * Removes one photo, named by its md5 and sequence number, from group gid; on success the
	 * param is the RemoveTravelPhotoInfoInGroupV2Ack.
	 */
	public static final boolean protoRemoveTravelPhotoInfoInGroupV2(final long gid, final long uid,
			final String photoMd5, final long seqNo, final VLResHandler resHandler) {

		Builder xpBuilder = XmanProto.newBuilder();
		xpBuilder.setUri(XmanProto.Type.REMOVE_TRAVEL_PHOTO_INFO_IN_GROUP_V2_REQ);

		RemoveTravelPhotoInfoInGroupV2Req.Builder dpBuilder = RemoveTravelPhotoInfoInGroupV2Req.newBuilder();

		dpBuilder.setGid(gid);
		dpBuilder.setUidSetByClient(uid);

		// The request holds a list of pairs, but this method always adds exactly one.
		PhotoMd5SeqnoPair.Builder pairBuilder = PhotoMd5SeqnoPair.newBuilder();

		pairBuilder.setPhotoMd5(photoMd5);
		pairBuilder.setSeqno(seqNo);
		dpBuilder.addPhotoSeqnoPair(pairBuilder);

		xpBuilder.setRemoveTravelPhotoInfoInGroupV2Req(dpBuilder);
		XmanProtoHandler.getInstance().write(xpBuilder, new IProtoListener() {

			@Override
			public void handleProto(XmanProto xProto) {

				RemoveTravelPhotoInfoInGroupV2Ack ack = xProto.getRemoveTravelPhotoInfoInGroupV2Ack();
				VLDebug.Assert(ack != null);

				Result result = ack.getResult();
				if (result != null && result.getResultNo() != ResultNo.SUCCESS) {
					if (resHandler != null) {
						resHandler.handlerError(-3,
								"protoRemoveTravelPhotoInfoInGroupV2 result error : " + result.getResultNo() + ","
										+ result.getError());
					}
				} else {
					if (resHandler != null) {
						resHandler.setParam(ack);
						resHandler.handlerSuccess();
					}
				}

			}

			@Override
			public void handleProtoTimeout() {
				if (resHandler != null) {
					resHandler.handlerError(-2,
							"protoRemoveTravelPhotoInfoInGroupV2 time out");
				}
			}

		});
		return true;
	}

	/**
	 * Requests album sync data for group gid, passing type and seqNo through unchanged; on success
	 * the param is the SyncTravelGroupAlbumAck.
	 */
	public static final boolean protoSyncTravelGroupAlbum(final long gid, final long uid, final int type,
			final long seqNo, final VLResHandler resHandler) {

		Builder xpBuilder = XmanProto.newBuilder();
		xpBuilder.setUri(XmanProto.Type.SYNC_TRAVEL_GROUP_ALBUM_REQ);

		SyncTravelGroupAlbumReq.Builder dpBuilder = SyncTravelGroupAlbumReq.newBuilder();

		dpBuilder.setGid(gid);
		dpBuilder.setUidSetByClient(uid);
		dpBuilder.setType(type);
		dpBuilder.setSeqno(seqNo);

		xpBuilder.setSyncTravelGroupAlbumReq(dpBuilder);

		XmanProtoHandler.getInstance().write(xpBuilder, new IProtoListener() {

			@Override
			public void handleProto(XmanProto xProto) {

				SyncTravelGroupAlbumAck ack = xProto.getSyncTravelGroupAlbumAck();
				VLDebug.Assert(ack != null);

				Result result = ack.getResult();
				if (result != null && result.getResultNo() != ResultNo.SUCCESS) {
					if (resHandler != null) {
						resHandler.handlerError(-3,
								"proto sncTravelGroupAlbum result error : " + result.getResultNo() + ","
										+ result.getError());
					}
				} else {
					if (resHandler != null) {
						resHandler.setParam(ack);
						resHandler.handlerSuccess();
					}
				}

			}

			@Override
			public void handleProtoTimeout() {
				if (resHandler != null) {
					resHandler.handlerError(-2,
							"proto protoSyncTravelGroupAlbum time out");
				}
			}

		});

		// As with the other proto methods, true means only that the request was handed to the
		// handler.
		return true;
	}

}
