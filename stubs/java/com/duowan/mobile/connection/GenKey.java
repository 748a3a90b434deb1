package com.duowan.mobile.connection;

import java.security.MessageDigest;

/**
 * Stand-in for the SDK's native heartbeat-challenge answer (its algorithm is not available):
 * the answer is the MD5 digest of the challenge.
 */
public class GenKey {
    public static byte[] generateKey(byte[] challenge) throws Exception {
        return MessageDigest.getInstance("MD5").digest(challenge);
    }
}
