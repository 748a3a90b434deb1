package com.duowan.mobile.im.custombubble;

/**
 * The chat bubble a user has chosen. The SDK has no source of bubbles (no request or message carries
 * them), so every user has the default bubble, null.
 */
public class CustomBubbleInfoRetriever {
    private static final CustomBubbleInfoRetriever sInstance = new CustomBubbleInfoRetriever();

    public static CustomBubbleInfoRetriever instance() {
        return sInstance;
    }

    public String getBubble(int uid, boolean useCache, boolean query) {
        return null;
    }
}
