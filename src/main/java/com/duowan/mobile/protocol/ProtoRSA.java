/*
 * Creates a new RSA key pair for each instance, exposes the public modulus and exponent as byte
 * arrays, and decrypts data with the private key. If a setup step throws one of the caught
 * exceptions, mKeyIsValid stays false. After that the getters return null or 0, and decryptData
 * returns null.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.utils.YLog;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ProtoRSA {
    private final static String TAG = "ProtoRSA";
    private boolean mKeyIsValid = false;
    private RSAPublicKey mRSAPublickey = null;
    private RSAPrivateKey mRSAPrivatekey = null;
    private Cipher mDecryptCipher = null;

    public static ProtoRSA generate() {
        // Each call generates a new key pair.
        return new ProtoRSA();
    }

    public ProtoRSA() {
        YLog.debug(TAG, "generate RSA Media");
        mKeyIsValid = false;
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            // A 2048-bit modulus with public exponent F4, which is 65537.
            RSAKeyGenParameterSpec spec = new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4);
            keyGen.initialize(spec);
            KeyPair keyPair = keyGen.generateKeyPair();
            mRSAPublickey = (RSAPublicKey) keyPair.getPublic();
            mRSAPrivatekey = (RSAPrivateKey) keyPair.getPrivate();
            // Uses PKCS#1 v1.5 padding. The cipher is created once and set up for decryption with
            // the private key.
            mDecryptCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            mDecryptCipher.init(Cipher.DECRYPT_MODE, mRSAPrivatekey);
            // Reached only after every step above succeeded.
            mKeyIsValid = true;
        } catch (NoSuchAlgorithmException e) {
            YLog.error(ProtoRSA.class, e);
        } catch (InvalidAlgorithmParameterException e) {
            YLog.error(ProtoRSA.class, e);
        } catch (NoSuchPaddingException e) {
            YLog.error(ProtoRSA.class, e);
        } catch (InvalidKeyException e) {
            YLog.error(ProtoRSA.class, e);
        }
    }

    public boolean keyIsValid() {
        return mKeyIsValid;
    }

    public RSAPublicKey getPublicKey() {
        return mKeyIsValid ? mRSAPublickey : null;
    }

    public byte[] getN() {
        // toByteArray is big-endian two's complement, so a 2048-bit modulus, whose top bit is set,
        // gains a leading zero byte and comes out 257 bytes long.
        return mKeyIsValid ? mRSAPublickey.getModulus().toByteArray() : null;
    }

    public byte[] getE() {
        // The exponent 65537 encodes as 3 bytes.
        return mKeyIsValid ? mRSAPublickey.getPublicExponent().toByteArray() : null;
    }

    public int getLengthOfN() {
        // Builds the array again just to measure it, so the length always matches getN.
        return mKeyIsValid ? mRSAPublickey.getModulus().toByteArray().length : 0;
    }

    public int getLengthOfE() {
        return mKeyIsValid ? mRSAPublickey.getPublicExponent().toByteArray().length : 0;
    }

    /**
     * Synchronized because every call shares the one Cipher, and doFinal resets it for the next
     * call. Input longer than the 256-byte modulus, or with bad padding, is logged and yields
     * null.
     */
    synchronized public byte[] decryptData(byte[] data) {
        byte[] resual = null;
        if (mKeyIsValid)
            try {
                resual = mDecryptCipher.doFinal(data);

            } catch (IllegalBlockSizeException e) {
                YLog.error(this, e);
            } catch (BadPaddingException e) {
                YLog.error(this, e);
            }

        return resual;
    }
}
