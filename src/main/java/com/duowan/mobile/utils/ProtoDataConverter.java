package com.duowan.mobile.utils;

import com.duowan.mobile.parser.UserProtoParser;

/**
 * Values of decoded messages as the models store them: a missing number is 0.
 */
public class ProtoDataConverter {
    public static int convert(Integer value) {
        return value != null ? value : 0;
    }

    public static int convert(UserProtoParser.ImUserState state) {
        return state != null ? state.value() : UserProtoParser.ImUserState.IMOFFLINE.value();
    }
}
