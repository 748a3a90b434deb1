package com.duowan.mobile.im;

import com.duowan.mobile.service.IBizModel;

/**
 * The IM business model that owns the message out-boxes: they send through its writeProto and
 * report through its notifyEvent. Register it with YService.addBizModel.
 */
public class IMService extends IBizModel {
    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
