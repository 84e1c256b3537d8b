package com.qiniu.miku.delivery.log;

import com.qiniu.miku.delivery.util.SystemUtils;

/**
 * DNS 解析日志
 */
public final class DnsResolveLog implements LogRecord {

    @Override
    public final String getTableName() {
        return "DnsResolveLog";
    }

    /**
     * The order must match getValues one for one, giving 10 columns.
     */
    @Override
    public final String[] getColumns() {
        return new String[]{"ts", "r_id", "ip", "domain", "status_code", "err_msg", "err_desc", "t_conn", "t_total",
                "type"};
    }

    /**
     * Only errorDescription is sanitized. Other null strings stay null in the array.
     */
    @Override
    public final String[] getValues() {
        return new String[]{
                String.valueOf(timestamp),
                requestId,
                ip,
                domain,
                String.valueOf(statusCode),
                errorMessage,
                SystemUtils.sanitize(errorDescription),
                String.valueOf(connectTime),
                String.valueOf(totalTime),
                String.valueOf(type)
        };
    }

    public long timestamp;        // ts: 时间戳（毫秒）
    public String requestId;      // r_id: 请求 ID
    public String ip;             // ip: IP 地址
    public String domain;         // domain: 当前请求的域名
    public int statusCode;        // status_code: HTTP 状态码
    public String errorMessage;   // err_msg: 错误码
    public String errorDescription; // err_desc: 具体错误原因
    /**
     * Both time fields are seconds as float, derived from millisecond differences.
     */
    public float connectTime;     // t_conn: 连接 HTTPDNS 服务器时间（秒）
    public float totalTime;       // t_total: DNS 解析总时间（秒）
    public int type;              // type: 1=httpdns
}
