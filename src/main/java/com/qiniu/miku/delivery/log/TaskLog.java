/*
 * Holds one download task's byte range, timings and error text and exposes them as a row of the
 * TaskLog table. getColumns and getValues stay aligned position by position, from ts with
 * timestamp through to t_total with tTotal.
 */
package com.qiniu.miku.delivery.log;

import com.qiniu.miku.delivery.util.SystemUtils;

public final class TaskLog implements LogRecord {
    public String taskId; // 任务ID
    public String url;  // 任务url
    public long rangeStart; // 下载起始位置
    public long rangeEnd;   // 下载结束位置
    public long tsStart;   // 开始时间
    public float tTotal; // 总耗时
    public float tTrans; // 分片耗时
    public float tRes;   // 读取缓存时长
    public float tCcMatch;   // cache client 处理时长
    public float tHttpDo;   // http 发送时长
    public float tResStream;    // 返回 resp 的时长
    public String errMsg; // 错误信息
    public String errDesc; // 错误描述
    public long timestamp; // 时间戳

    @Override
    public String getTableName() {
        return "TaskLog";
    }

    @Override
    public String[] getColumns() {
        return new String[]{
                "ts",
                "id",
                "url",
                "err_msg",
                "err_desc",
                "range_st",
                "range_end",
                "ts_st",
                "t_cc_match",
                "t_http_do",
                "t_res_stream",
                "t_res",
                "t_trans",
                "t_total"
        };
    }

    @Override
    public String[] getValues() {
        return new String[]{
                String.valueOf(timestamp),
                taskId,
                url,
                errMsg,
                SystemUtils.sanitize(errDesc),
                String.valueOf(rangeStart),
                String.valueOf(rangeEnd),
                String.valueOf(tsStart),
                String.valueOf(tCcMatch),
                String.valueOf(tHttpDo),
                String.valueOf(tResStream),
                String.valueOf(tRes),
                String.valueOf(tTrans),
                String.valueOf(tTotal)
        };
    }
}
