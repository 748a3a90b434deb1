/*
 * Keeps the set of message parsers and runs the key exchange, with subclasses supplying the wire
 * encoding and the ack parsing. getExchangeKeyReq must run first: it generates the RSA key pair
 * held in mRsa and encodes its public exponent and modulus. doExchangeKey then uses that same key
 * to decrypt the RC4 key from the server's ack and wraps it in an EncryptCipher.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.utils.EncryptCipher;
import com.duowan.mobile.utils.YLog;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class ProtoParserUtil {
	private CopyOnWriteArraySet<IProtoParser> mParsers = new CopyOnWriteArraySet<IProtoParser>();
	private ProtoRSA mRsa = null;
	
	protected abstract byte[] toExchangeKeyReqProto(byte[] rsa_e, byte[] rsa_n);
	protected abstract ExchangeKeyResult parseExchangeKeyInfo(IProto proto);
	
	public static class ExchangeKeyResult {
		private final long mHeartBeatInterval;
		private final int mServerVersion;
		private EncryptCipher mCipher;
		private byte[] mEncryptedKey;
		
		public ExchangeKeyResult(long hbInterval, int ver) {
			super();
			mHeartBeatInterval = hbInterval;
			mServerVersion = ver;
		}

		public void setCipher(EncryptCipher cipher) {
			mCipher = cipher;
		}

		public EncryptCipher getCipher() {
			return mCipher;
		}

		public long getHeartBeatInterval() {
			return mHeartBeatInterval;
		}

		public int getServerVersion() {
			return mServerVersion;
		}
		
		public void setEncryptedKey(byte[] key) {
			mEncryptedKey = key;
		}
		
		public byte[] getEncryptedKey() {
			return mEncryptedKey;
		}
		
	}
	
	public void reset() {
		mParsers.clear();
	}

	public void addProtoParser(IProtoParser parser) {
		if(parser != null)
			mParsers.add(parser);
	}

	public void removeProtoParser(IProtoParser parser) {
	    if(parser != null) mParsers.remove(parser);
	}
	public IProto parserProto(byte[] data) {
		IProto proto = null;
		// CopyOnWriteArraySet iterates in insertion order, so parsers added earlier are tried
		// first and the first non-null result wins. A parser that throws is logged and the next
		// one is tried.
		for (IProtoParser parser : mParsers) {
			YLog.verbose(this, "try parser %s, data.length = %d", parser, data.length);
			try {
				proto = parser.parseProto(data);
				if(proto != null) break;
			} catch (Throwable e) {
				YLog.warn(this, "parser:%s fail to parser data, %s", parser, e.toString());
			}
		}
		// Never returns null; data no parser accepts becomes UnknownProto.
		return proto != null ? proto : IProto.UnknownProto;
	}
	
	public Set<IProtoParser> getParsers() {
		return mParsers;
	}
	
	public byte[] getExchangeKeyReq() {
		// Each call generates a new key pair and replaces mRsa, so an ack must be decrypted with
		// the key from the latest request.
		ProtoRSA rsa = getProtoRSA();
		if(rsa == null) return null;
		// BigInteger.toByteArray gives big-endian two's-complement bytes, which may begin with an
		// extra zero byte.
		byte[] rsa_e = rsa.getPublicKey().getPublicExponent().toByteArray();
		byte[] rsa_n = rsa.getPublicKey().getModulus().toByteArray();
		return toExchangeKeyReqProto(rsa_e, rsa_n);
	}
	
	public ExchangeKeyResult doExchangeKey(IProto proto) {
		ExchangeKeyResult ret = null;
		if(mRsa != null) {
			ret = parseExchangeKeyInfo(proto);
			if(ret == null || ret.getEncryptedKey() == null) {
				YLog.warn("login", "exchange key failed");
			} else {
				byte[] rc4key = mRsa.decryptData(ret.getEncryptedKey());
				if(rc4key != null) {
					ret.setCipher(new EncryptCipher(rc4key));
					return ret;
				} else {
					YLog.warn("login", "prepare, decrypt fail");
				}
			}
		}
		// Any failure returns a result with zero interval, zero version and no cipher instead of
		// null, so callers must check getCipher() for null.
		return new ExchangeKeyResult(0, 0);
	}

	private ProtoRSA getProtoRSA() {
		// 最多尝试5次生成有效的RSA密钥, 都失败则返回null
		int retry = 5;
		// Up to five attempts; a thrown exception and an invalid key both use one up, and mRsa is
		// set back to null before the next try.
		while (retry > 0) {
			retry--;
			try {
				mRsa = ProtoRSA.generate();
			} catch (Exception e) {
				YLog.error(this, e);
			}
			if (mRsa != null && mRsa.keyIsValid())
				break;
			mRsa = null;
		}
		return mRsa;
	}
}
