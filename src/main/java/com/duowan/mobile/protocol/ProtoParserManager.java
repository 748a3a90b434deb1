/*
 * Builds the key-exchange request with the native encoder. From a successful exchange-key
 * acknowledgement it extracts the heartbeat interval, the server version and the encrypted RC4
 * key. Any other message or a failed result is logged and yields null.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.parser.ConnectProtoNative;
import com.duowan.mobile.parser.ConnectProtoParser;
import com.duowan.mobile.utils.YLog;

public class ProtoParserManager extends ProtoParserUtil{

	@Override
	protected byte[] toExchangeKeyReqProto(byte[] rsa_e, byte[] rsa_n) {
		return ConnectProtoNative.toExchangeKeyReq(rsa_e, rsa_n);
	}

	@Override
	protected ExchangeKeyResult parseExchangeKeyInfo(IProto proto) {
		if(proto != null && proto.getUri() == ConnectProtoParser.YYConnectProto.Type.EXCHANGE_KEY_ACK) {
			// The cast is reached only after the URI check has confirmed this is an exchange-key
			// ack.
			ConnectProtoParser.ExchangeKeyAck ack = (ConnectProtoParser.ExchangeKeyAck)proto;
			if(ack.result == ConnectProtoParser.ExchangeKeyAck.Result.SUCCESS) {
				ExchangeKeyResult result = new ExchangeKeyResult(ack.heartbeat_interval.intValue(), ack.server_version);
				result.setEncryptedKey(ack.encrypted_rc4_key);
				return result;
			}
		}
		YLog.error("socket", "parseExchangeKeyInfo return null, proto = %s", proto != null ? proto.getUri() : "");
		return null;
	}
	
}
