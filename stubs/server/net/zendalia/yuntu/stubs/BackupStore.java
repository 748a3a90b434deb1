/*
 * Stand-in for the photo server's cloud backup (tests and the start only), which can't be had: per uid an
 * append-only log of photo records (sequence numbers from 1, a delete being a new DELETED record), the
 * GET_PHOTOSLIST_V2, DELETE_PHOTOS_V2 and CHECK_PHOTOS answers from that log, and the photo HTTP host's
 * uploads (single, or blocks merged in their order), downloads and reverse geocoding. Uploaded files are
 * kept by their MD5, in memory, and each ADD record keeps what the server reads from its image (size, camera,
 * position and its address, fingerprint). Each photo request's token is checked against the user's sessions.
 */
package net.zendalia.yuntu.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.sun.net.httpserver.HttpExchange;

import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.framework.graph.BitmapUtils;
import net.zendalia.yuntu.protocol.XmanCs.CheckPhotosAck;
import net.zendalia.yuntu.protocol.XmanCs.CheckPhotosReq;
import net.zendalia.yuntu.protocol.XmanCs.DeletePhotosV2Ack;
import net.zendalia.yuntu.protocol.XmanCs.DeletePhotosV2Req;
import net.zendalia.yuntu.protocol.XmanCs.GetPhotoslistV2Ack;
import net.zendalia.yuntu.protocol.XmanCs.GetPhotoslistV2Req;
import net.zendalia.yuntu.protocol.XmanCs.PhotoExistStatus;
import net.zendalia.yuntu.protocol.XmanCs.PhotoInfo;
import net.zendalia.yuntu.protocol.XmanCs.Result;
import net.zendalia.yuntu.protocol.XmanResultNo.ResultNo;

public class BackupStore {

    /** Records in one GET_PHOTOSLIST_V2 answer. */
    public static final int PAGE = 20;

    private static final BackupStore INSTANCE = new BackupStore();

    /** Each user's records, the one of sequence number n at n - 1. */
    private final Map<Long, List<PhotoInfo>> mLogs = new HashMap<Long, List<PhotoInfo>>();
    /** Uploaded files by MD5, and the blocks of uploads not merged yet by uid and MD5. */
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    private final Map<String, Map<Integer, byte[]>> mBlocks = new HashMap<String, Map<Integer, byte[]>>();
    /** Single uploads still to be refused with a server fault (rescode 2), as a test sets it. */
    private int mFaults;

    public static BackupStore instance() {
        return INSTANCE;
    }

    /** The next count of single uploads fail on the server's side. */
    public synchronized void failUploads(int count) {
        mFaults = count;
    }

    private synchronized boolean fault() {
        return mFaults > 0 && mFaults-- > 0;
    }

    /** The user's records, in sequence. */
    public synchronized List<PhotoInfo> records(long uid) {
        return new ArrayList<PhotoInfo>(log(uid));
    }

    /** An uploaded file, or null. */
    public synchronized byte[] file(String md5) {
        return mFiles.get(md5);
    }

    /** Keeps a file under its MD5, as an upload does, and gives that MD5. */
    public synchronized String store(byte[] data) {
        String md5 = md5(data);
        mFiles.put(md5, data);
        return md5;
    }

    /**
     * Appends a record to the user's log with the next sequence number; the uploader ("from") is the user
     * unless the record names one. Gives the record as kept.
     */
    public synchronized PhotoInfo append(long uid, PhotoInfo.Builder record) {
        List<PhotoInfo> log = log(uid);
        if (!record.hasFrom()) {
            record.setFrom(uid);
        }
        PhotoInfo kept = record.setSeqno(log.size() + 1).build();
        log.add(kept);
        return kept;
    }

    /** The user's latest record of the photo, or null. */
    public synchronized PhotoInfo latest(long uid, String md5) {
        List<PhotoInfo> log = log(uid);
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).getPhotoMd5().equals(md5)) {
                return log.get(i);
            }
        }
        return null;
    }

    /**
     * Type 0: the records from the sequence number on, ascending; type 1: those before it, the nearest
     * first. At most PAGE of them, with the log's highest sequence number and its count.
     */
    public synchronized GetPhotoslistV2Ack list(long uid, GetPhotoslistV2Req request) {
        List<PhotoInfo> log = log(uid);
        GetPhotoslistV2Ack.Builder ack = GetPhotoslistV2Ack.newBuilder().setResult(ok())
                .setMaxServerSeqno(log.size()).setMaxServerCount(log.size());
        long seqno = request.getSeqno();
        if (request.getType() == 1) {
            for (long n = Math.min(seqno - 1, log.size()); n >= 1 && ack.getPhotosCount() < PAGE; n--) {
                ack.addPhotos(log.get((int) n - 1));
            }
        } else {
            for (long n = Math.max(seqno, 1); n <= log.size() && ack.getPhotosCount() < PAGE; n++) {
                ack.addPhotos(log.get((int) n - 1));
            }
        }
        return ack.build();
    }

    /** Each sequence number that is the photo's latest ADD gets a DELETED record; the others are not deleted. */
    public synchronized DeletePhotosV2Ack delete(long uid, DeletePhotosV2Req request) {
        List<PhotoInfo> log = log(uid);
        DeletePhotosV2Ack.Builder ack = DeletePhotosV2Ack.newBuilder().setResult(ok());
        for (long seqno : request.getSequenceNoList()) {
            PhotoInfo added = seqno >= 1 && seqno <= log.size() ? log.get((int) seqno - 1) : null;
            if (added == null || added != latest(uid, added.getPhotoMd5())
                    || added.getOperateType() != PhotoInfo.OpStatus.ADD) {
                ack.addNotDeletedPhotos(seqno);
            } else {
                append(uid, added.toBuilder().setOperateType(PhotoInfo.OpStatus.DELETED)
                        .setShareTime(System.currentTimeMillis() / 1000));
            }
        }
        return ack.build();
    }

    /** Whether the user holds each photo (its latest record an ADD, of the original when asked), and its record. */
    public synchronized CheckPhotosAck check(long uid, CheckPhotosReq request) {
        CheckPhotosAck.Builder ack = CheckPhotosAck.newBuilder();
        for (String md5 : request.getPhotosMd5List()) {
            PhotoInfo record = latest(uid, md5);
            boolean exists = record != null && record.getOperateType() == PhotoInfo.OpStatus.ADD
                    && (!request.getIsCheckOriginal() || record.getHasOriginal());
            ack.addPhotosExistStatus(PhotoExistStatus.newBuilder().setIsExist(exists)
                    .setSeqno(exists ? record.getSeqno() : 0));
        }
        return ack.build();
    }

    /** The HTTP endpoints, on the upload, download and API hosts' paths. */
    static void addEndpoints() {
        HttpStub.add("/photo/upload_v2", new HttpStub.Endpoint() {
            @Override
            public void handle(HttpExchange exchange, Map<String, String> query) throws Exception {
                INSTANCE.upload(exchange, query, multipartFile(exchange));
            }
        });
        HttpStub.add("/photo/uploadblock_v2", new HttpStub.Endpoint() {
            @Override
            public void handle(HttpExchange exchange, Map<String, String> query) throws Exception {
                INSTANCE.uploadBlock(exchange, query, multipartFile(exchange));
            }
        });
        HttpStub.add("/photo/blockmerge_v2", new HttpStub.Endpoint() {
            @Override
            public void handle(HttpExchange exchange, Map<String, String> query) throws Exception {
                INSTANCE.merge(exchange, query, form(exchange).get("blocks"));
            }
        });
        HttpStub.add("/photo/download", new HttpStub.Endpoint() {
            @Override
            public void handle(HttpExchange exchange, Map<String, String> query) throws Exception {
                INSTANCE.download(exchange, query);
            }
        });
        HttpStub.add("/gps/requery", new HttpStub.Endpoint() {
            @Override
            public void handle(HttpExchange exchange, Map<String, String> query) throws Exception {
                geocode(exchange, query, form(exchange).get("request"));
            }
        });
    }

    /** 0 for a token of one of the user's sessions, else 31 (token expired), 32 with no session. */
    private static int tokenCode(Map<String, String> query) {
        long uid = Long.parseLong(query.get("uid"));
        return PhotoServer.instance().tokenFits(uid, query.get("photo_md5"), query.get("token")) ? 0
                : PhotoServer.instance().hasSession(uid) ? 31 : 32;
    }

    private void upload(HttpExchange exchange, Map<String, String> query, byte[] data) throws Exception {
        int code = tokenCode(query);
        answerUpload(exchange, code != 0 ? -code : fault() ? -2 : added(query, data, 0));
    }

    private void uploadBlock(HttpExchange exchange, Map<String, String> query, byte[] data) throws Exception {
        if (tokenCode(query) != 0 || data == null) {
            HttpStub.reply(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        synchronized (this) {
            String key = query.get("uid") + ":" + query.get("photo_md5");
            Map<Integer, byte[]> blocks = mBlocks.get(key);
            if (blocks == null) {
                blocks = new TreeMap<Integer, byte[]>();
                mBlocks.put(key, blocks);
            }
            blocks.put(Integer.valueOf(query.get("block_id")), data);
        }
        HttpStub.reply(exchange, 200, "text/plain", "ok".getBytes("UTF-8"));
    }

    private void merge(HttpExchange exchange, Map<String, String> query, String blockIds) throws Exception {
        long code = -tokenCode(query);
        if (code == 0) {
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            synchronized (this) {
                Map<Integer, byte[]> blocks = mBlocks.remove(query.get("uid") + ":" + query.get("photo_md5"));
                for (String id : blockIds == null ? new String[0] : blockIds.split(",")) {
                    byte[] block = blocks == null ? null : blocks.get(Integer.valueOf(id.trim()));
                    if (block == null) {
                        whole = null;
                        break;
                    }
                    whole.write(block);
                }
            }
            code = added(query, whole == null ? null : whole.toByteArray(), Integer.parseInt(query.get("type")));
        }
        answerUpload(exchange, code);
    }

    /**
     * Keeps an upload whose bytes have its MD5 and appends its ADD record (with the EXIF fingerprint that a merge
     * sends, and what the image gives) unless the photo's latest record is one: gives the ADD's sequence number, or
     * -1 (rescode 1, not a valid image).
     */
    private synchronized long added(Map<String, String> query, byte[] data, int type) {
        String md5 = query.get("photo_md5");
        if (data == null || !md5(data).equals(md5)) {
            return -1;
        }
        mFiles.put(md5, data);
        long uid = Long.parseLong(query.get("uid"));
        PhotoInfo latest = latest(uid, md5);
        if (latest == null || latest.getOperateType() != PhotoInfo.OpStatus.ADD) {
            PhotoInfo.Builder record = PhotoInfo.newBuilder().setPhotoMd5(md5).setOperateType(PhotoInfo.OpStatus.ADD)
                    .setTime(Long.parseLong(query.get("file_time"))).setShareTime(System.currentTimeMillis() / 1000)
                    .setHasOriginal(type == 0).setType(Integer.parseInt(query.get("imagetype")))
                    .setPhotoSize(Integer.parseInt(query.get("size")));
            if (query.containsKey("eigenvalue")) {
                record.setExifEigen(Long.parseLong(query.get("eigenvalue")));
            }
            read(record, data);
            latest = append(uid, record);
        }
        return latest.getSeqno();
    }

    /**
     * What the record keeps from the image: its size, and from its EXIF the camera ("make:model", or the one
     * given), the GPS position with the address of the geocode rule, and, when the upload sent no fingerprint,
     * the app's (Photo.calPhotoEigen) where the app makes one: a camera or a position, and the EXIF time (else
     * the record's).
     */
    private static void read(PhotoInfo.Builder record, byte[] data) {
        try {
            ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(in);
                record.setWidth(reader.getWidth(0)).setHeight(reader.getHeight(0));
            }
        } catch (IOException e) {
            // no size of an image the server can't read
        }
        Metadata metadata;
        try {
            metadata = JpegMetadataReader.readMetadata(new ByteArrayInputStream(data));
        } catch (JpegProcessingException e) {
            return;
        }
        ExifIFD0Directory ifd0 = metadata.getDirectory(ExifIFD0Directory.class);
        ExifSubIFDDirectory exif = metadata.getDirectory(ExifSubIFDDirectory.class);
        if (ifd0 == null && exif == null) {
            return;
        }
        String make = ifd0 == null ? null : ifd0.getString(ExifIFD0Directory.TAG_MAKE);
        String model = ifd0 == null ? null : ifd0.getString(ExifIFD0Directory.TAG_MODEL);
        String camera = make == null || make.isEmpty() ? (model == null ? "" : model)
                : model == null || model.isEmpty() ? make : make + ":" + model;
        record.setCamera(camera);
        GpsDirectory gps = metadata.getDirectory(GpsDirectory.class);
        GeoLocation position = gps == null ? null : gps.getGeoLocation();
        String lat = "";
        String lng = "";
        if (position != null) {
            record.setGpslat(String.valueOf(position.getLatitude()))
                    .setGpslong(String.valueOf(position.getLongitude()));
            Double altitude = gps.getDoubleObject(GpsDirectory.TAG_GPS_ALTITUDE);
            if (altitude != null) {
                Integer below = gps.getInteger(GpsDirectory.TAG_GPS_ALTITUDE_REF);
                record.setAltitude(String.valueOf(below != null && below == 1 ? -altitude : altitude));
            }
            String[] place = place(position.getLatitude(), position.getLongitude());
            record.setFormattedAddr(record.getGpslat() + "," + record.getGpslong()).setCountry("")
                    .setProvince(place[0]).setCity(place[0]).setDistrict("").setStreet("").setStreetNo("")
                    .setScenicSpots(place[1]);
            lat = String.format("%.6f", position.getLatitude());
            lng = String.format("%.6f", position.getLongitude());
        }
        long otime = BitmapUtils.getExifTime(exif == null ? null
                : exif.getString(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL)) / 1000;
        if (!Photo.isOtimeValid(otime)) {
            otime = record.getTime();
        }
        if (!record.hasExifEigen() && otime > 0 && (!camera.isEmpty() || position != null)) {
            record.setExifEigen(Photo.calPhotoEigen(otime, camera, lat, lng, record.getWidth(), record.getHeight()));
        }
    }

    /** A sequence number answers rescode 0 with it; a negative value is the rescode. */
    private static void answerUpload(HttpExchange exchange, long seqnoOrCode) throws Exception {
        HttpStub.replyJson(exchange, seqnoOrCode > 0
                ? new JSONObject().put("rescode", 0).put("sequence_no", String.valueOf(seqnoOrCode))
                : new JSONObject().put("rescode", -seqnoOrCode));
    }

    /** The user's photo of the ADD record sequence_id; each size type gets the bytes uploaded. */
    private void download(HttpExchange exchange, Map<String, String> query) throws Exception {
        long uid = Long.parseLong(query.get("uid"));
        long seqno = Long.parseLong(query.get("sequence_id"));
        byte[] data = null;
        if (tokenCode(query) == 0) {
            synchronized (this) {
                List<PhotoInfo> log = log(uid);
                PhotoInfo record = seqno >= 1 && seqno <= log.size() ? log.get((int) seqno - 1) : null;
                if (record != null && record.getOperateType() == PhotoInfo.OpStatus.ADD
                        && record.getPhotoMd5().equals(query.get("photo_md5"))) {
                    data = mFiles.get(record.getPhotoMd5());
                }
            }
        }
        if (data == null) {
            HttpStub.reply(exchange, 404, "text/plain", new byte[0]);
        } else {
            HttpStub.reply(exchange, 200, "image/jpeg", data);
        }
    }

    /**
     * Reverse geocoding from what the request holds: each photo with a position gets an address made of
     * its coordinates (the formatted address "lat,lng", the province and city the whole-degree cell, the
     * scenic spot the tenth-degree one), the others none.
     */
    private static void geocode(HttpExchange exchange, Map<String, String> query, String request) throws Exception {
        JSONObject answer = new JSONObject();
        if (PhotoServer.instance().uidOfSession(query.get("token")) != Long.parseLong(query.get("uid"))
                || request == null) {
            HttpStub.replyJson(exchange, answer.put("rescode", 33).put("information", "bad token or request"));
            return;
        }
        JSONArray photos = new JSONObject(request).getJSONArray("photoes");
        JSONArray infos = new JSONArray();
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            double lat = Double.parseDouble(photo.getString("lat"));
            double lng = Double.parseDouble(photo.getString("lng"));
            String[] place = place(lat, lng);
            JSONObject address = new JSONObject().put("l", new JSONArray().put(lat).put(lng))
                    .put("f", photo.getString("lat") + "," + photo.getString("lng"))
                    .put("a", new JSONObject().put("n", "").put("p", place[0]).put("c", place[0]).put("d", "")
                            .put("s", "").put("h", ""));
            infos.put(new JSONObject().put("md5", photo.getString("md5")).put("address", address)
                    .put("scene", new JSONObject().put("sname", place[1])));
        }
        HttpStub.replyJson(exchange, answer.put("rescode", 0)
                .put("response", new JSONObject().put("num", infos.length()).put("infos", infos).toString()));
    }

    /** The geocode rule's province and city (the position's whole-degree cell) and scenic spot (its tenth-degree one). */
    private static String[] place(double lat, double lng) {
        return new String[] {
                String.format("%d%s%d%s", (int) Math.abs(lat), lat < 0 ? "S" : "N", (int) Math.abs(lng),
                        lng < 0 ? "W" : "E"),
                String.format("%.1f%s%.1f%s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lng), lng < 0 ? "W" : "E")};
    }

    /** The bytes of the one file part of a multipart/form-data body, or null. */
    private static byte[] multipartFile(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] body = readAll(exchange.getRequestBody());
        String text = new String(body, "ISO-8859-1");
        int part = text.indexOf("--" + boundary);
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n--" + boundary, start + 4);
        if (end < 0) {
            return null;
        }
        byte[] data = new byte[end - start - 4];
        System.arraycopy(body, start + 4, data, 0, data.length);
        return data;
    }

    /** The fields of an application/x-www-form-urlencoded body. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : new String(readAll(exchange.getRequestBody()), "UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private List<PhotoInfo> log(long uid) {
        List<PhotoInfo> log = mLogs.get(uid);
        if (log == null) {
            log = new ArrayList<PhotoInfo>();
            mLogs.put(uid, log);
        }
        return log;
    }

    private static Result ok() {
        return Result.newBuilder().setResultNo(ResultNo.SUCCESS).build();
    }
}
