package com.duowan.mobile.protocol;

public interface IProtoParser {
	/** the decoded message, or null when the data is not one of this parser's */
	IProto parseProto(byte[] data);
}
