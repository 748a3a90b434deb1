/*
 * Builds HTTP upload URLs for IM media files. The host comes from the file's MD5 digest: one hex
 * character becomes a host prefix, followed by an operator suffix. A second character picks one of
 * eight official servers, or a single fixed server is used instead. The media type then selects
 * the upload script path.
 */
package com.duowan.mobile.im.im;

import android.util.SparseArray;

import com.duowan.mobile.utils.Md5;

public class UploadImCommon {

    /**
     * CTL: 0, CNC: 1
     */
    public static final int CTL = 0, CNC = 1;
    /**
     * Maps an operator id to its host suffix; filled in the static block.
     */
    private static final SparseArray<String> OPERATORS = new SparseArray<String>();

    public enum MediaType {

        /**
         * screen shot type
         */
        SCREEN_SHOT(0),
        /**
         * smiley type
         */
        SMILEY(1),
        /**
         * audio type
         */
        AUDIO(2);
        private int mNumber;

        MediaType(int number) {
            mNumber = number;
        }

        /**
         * Get the media type number
         * @return the media type number
         */
        public int number() {
            return mNumber;
        }
    }

    private static final SparseArray<String> MEDIA_UPLOAD_PHP_PATHS = new SparseArray<String>();
    private static final SparseArray<String> MEDIA_DOWNLOAD_PHP_PATHS = new SparseArray<String>();
    private static final String MOBILE_MEDIA_SERVER = "imscreenshot9.media.example";

    private static final String[] MEDIA_SERVER = new String[] {
            "imscreenshot1.media.example", "imscreenshot2.media.example",
            "imscreenshot3.media.example", "imscreenshot4.media.example",
            "imscreenshot5.media.example", "imscreenshot6.media.example",
            "imscreenshot7.media.example", "imscreenshot8.media.example",
    };

    private static final String HTTP_PREFIX = "http://";
    private static final int HTTP_PORT = 80;

    static {
        OPERATORS.put(CTL, ".dx");
        OPERATORS.put(CNC, ".wt");
        MEDIA_UPLOAD_PHP_PATHS.put(MediaType.SCREEN_SHOT.number(), "/user_upl.php");
        MEDIA_UPLOAD_PHP_PATHS.put(MediaType.SMILEY.number(), "/user_sml.php");
        MEDIA_UPLOAD_PHP_PATHS.put(MediaType.AUDIO.number(), "/user_snd.php");

        MEDIA_DOWNLOAD_PHP_PATHS.put(MediaType.SCREEN_SHOT.number(), "/upl");
        MEDIA_DOWNLOAD_PHP_PATHS.put(MediaType.SMILEY.number(), "/sml");
        MEDIA_DOWNLOAD_PHP_PATHS.put(MediaType.AUDIO.number(), "/snd");
    }

    /**
     * Always uses the CTL operator. The file-content digest decides the host, so an unchanged file
     * always maps to the same server.
     */
    public static String getUploadUrl(String filePath, MediaType mediaType, boolean byOfficialServer) {
        String md5 = Md5.fileMd5(filePath);
        return getHostAndPort(md5, UploadImCommon.CTL, byOfficialServer) + MEDIA_UPLOAD_PHP_PATHS.get(mediaType.number());
    }

    private static String getHostAndPort(String md5, int operator, boolean byOfficialServer) {
        StringBuilder sb = new StringBuilder();
        sb.append(HTTP_PREFIX) //
                .append(md5.charAt(30)) //
                .append(OPERATORS.get(operator));
        if (byOfficialServer) {
            // Example: a digest ending in "3b" gives prefix "3" and server index 0xb = 11, and 11
            // % 8 = 3, so MEDIA_SERVER[3] is used.
            int serverIndex = getServerIndex(md5.charAt(31));
            sb.append(MEDIA_SERVER[serverIndex]);
        } else {
            sb.append(MOBILE_MEDIA_SERVER);
        }
        sb.append(":").append(HTTP_PORT);
        return sb.toString();
    }

    private static int getServerIndex(char c) {
        // Parses the character as one hex digit, and a non-hex character throws
        // NumberFormatException. The values 0..15 modulo 8 give indexes 0..7, so each server is
        // reached by two digits.
        int n = Integer.valueOf(String.valueOf(c), 16);
        return n % MEDIA_SERVER.length;
    }
}
