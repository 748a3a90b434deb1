/*
 * Stand-in for the video SDK's engine (a device and a renderer, not rebuilt): the one video client keeps
 * what the service hands it (messenger, call parameters, media servers, the running stream's settings) and
 * sends nothing.
 */
package com.lorlator.mobile.video.env;

import android.os.Messenger;

import com.duowan.mobile.media.IPInfo;

import java.util.ArrayList;
import java.util.List;

public class Env {
    private static final VideoClient sClient = new VideoClient();

    public static VideoClient videoClient() {
        return sClient;
    }

    public static class VideoClient {
        public volatile Messenger messenger;
        public volatile int srcUid, dstUid;
        public final List<IPInfo> servers = new ArrayList<IPInfo>();
        public volatile boolean running;
        public volatile int width, height;

        public void setVideoMessenger(Messenger m) {
            messenger = m;
        }

        public void prepare(int srcUid, int dstUid, int localSEQ, int localMask, int loginID, byte[] randomKey) {
            this.srcUid = srcUid;
            this.dstUid = dstUid;
        }

        public synchronized void networkOP(int what, List<IPInfo> ipaddrs) {
            handleReget(ipaddrs);
        }

        public void checkConnect() {
        }

        public synchronized void handleReget(List<IPInfo> ipInfos) {
            servers.clear();
            if (ipInfos != null) {
                servers.addAll(ipInfos);
            }
        }

        public void start(String appPath, int decodeType, int minRate, int curRate, int maxRate, int w, int h) {
            width = w;
            height = h;
            running = true;
        }

        public void stop() {
            running = false;
        }

        public void stopStat() {
        }
    }
}
