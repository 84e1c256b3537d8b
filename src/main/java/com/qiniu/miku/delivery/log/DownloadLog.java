package com.qiniu.miku.delivery.log;

import com.qiniu.miku.delivery.util.SystemUtils;

/**
 * 下载日志
 */
public final class DownloadLog implements LogRecord {

    @Override
    public final String getTableName() {
        return "DownloadLog";
    }

    /**
     * The order must match getValues one for one, giving 21 columns.
     */
    @Override
    public final String[] getColumns() {
        return new String[]{"ts", "r_id", "elt_id", "ip", "domain", "status_code", "err_msg", "err_desc", "range_st",
                "range_end", "retry", "ftask_id", "task_id", "d_id", "t_conn", "t_tls", "t_st_trans", "t_resp_msg",
                "t_content_trans", "t_total", "resp_size"};
    }

    /**
     * t_tls and t_resp_msg are always written as "0.0" no matter what the fields hold. Only
     * errorDescription is sanitized, and other null strings stay null.
     */
    @Override
    public final String[] getValues() {
        return new String[]{
                String.valueOf(timestamp),
                requestId,
                eltId,
                ip,
                domain,
                String.valueOf(statusCode),
                errorMessage,
                SystemUtils.sanitize(errorDescription),
                String.valueOf(rangeStart),
                String.valueOf(rangeEnd),
                String.valueOf(retry),
                ftaskId,
                taskId,
                dId,
                String.valueOf(tConn),
                String.valueOf(0.0f),
                String.valueOf(tStTrans),
                String.valueOf(0.0f),
                String.valueOf(tContentTrans),
                String.valueOf(tTotal),
                String.valueOf(respSize)
        };
    }

    public long timestamp;        // ts: 时间戳（毫秒）
    public String requestId;      // r_id: 请求 ID
    public String eltId;          // elt_id: 当前请求的 ElementID
    public String ip;             // ip: 当前请求的 IP
    public String domain;         // domain: 当前请求的域名
    public int statusCode;        // status_code: HTTP 状态码
    public String errorMessage;   // err_msg: 错误码
    public String errorDescription; // err_desc: 具体错误原因
    public long rangeStart;       // range_st: Range 范围（开始）
    public long rangeEnd;         // range_end: Range 范围（结束）
    public int retry;             // retry: 当前块是第几次重试
    public String ftaskId;        // ftask_id: 父级任务 ID
    public String taskId;         // task_id: 任务 ID
    public String dId;            // d_id: 下载 ID
    /**
     * Duration fields are in seconds, while timestamp is in milliseconds.
     */
    public float tConn;           // t_conn: 下载连接耗时（秒）
    public float tStTrans;        // t_st_trans: 开始 Body 传输耗时（秒）
    public float tContentTrans;   // t_content_trans: 传输 Body 总耗时（秒）
    public float tTotal;          // t_total: 分块总耗时（秒）
    public long respSize;         // resp_size: 响应大小（字节）
}
