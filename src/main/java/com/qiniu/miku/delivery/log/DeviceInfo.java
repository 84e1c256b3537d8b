package com.qiniu.miku.delivery.log;

/**
 * 设备信息，用于日志附加信息
 */
public final class DeviceInfo {
    public String os;           // os: 操作系统版本
    public String app;          // app: APP 版本
    public String sdk;          // sdk: SDK 版本
    public String devModel;     // dev_model: 设备型号
    public String devId;        // dev_id: 设备唯一 ID

    /**
     * A null field is written as the text "null", for example "os=null".
     */
    @Override
    public final String toString() {
        return "os=" + os + "&app=" + app + "&sdk=" + sdk
                + "&dev_model=" + devModel + "&dev_id=" + devId;
    }
}
