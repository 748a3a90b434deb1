package com.duowan.mobile.utils;

/**
 * RC4 over a link: one cipher state for what is sent and one for what is received, both keyed
 * with the same key, each running on across calls.
 */
public class EncryptCipher {
	private final Rc4 mEncrypt;
	private final Rc4 mDecrypt;

	public EncryptCipher(byte[] key) {
		mEncrypt = new Rc4(key);
		mDecrypt = new Rc4(key);
	}

	/** a new array holding the encrypted bytes */
	public byte[] encrypt(byte[] data) {
		byte[] out = data.clone();
		mEncrypt.apply(out, 0, out.length);
		return out;
	}

	/** decrypts len bytes of buf from off, in place */
	public void decrypt(byte[] buf, int off, int len) {
		mDecrypt.apply(buf, off, len);
	}

	private static final class Rc4 {
		private final int[] s = new int[256];
		private int i;
		private int j;

		Rc4(byte[] key) {
			for (int k = 0; k < 256; k++) {
				s[k] = k;
			}
			for (int k = 0, l = 0; k < 256; k++) {
				l = (l + s[k] + (key[k % key.length] & 0xff)) & 0xff;
				swap(k, l);
			}
		}

		private void swap(int a, int b) {
			int t = s[a];
			s[a] = s[b];
			s[b] = t;
		}

		synchronized void apply(byte[] buf, int off, int len) {
			for (int k = off; k < off + len; k++) {
				i = (i + 1) & 0xff;
				j = (j + s[i]) & 0xff;
				swap(i, j);
				buf[k] ^= s[(s[i] + s[j]) & 0xff];
			}
		}
	}
}
