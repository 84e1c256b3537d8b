/*
 * Describes one DoLog row for the logger: the table name, the column names, and the values in the
 * same order, so column i matches value i. Numbers are formatted with String.valueOf,
 * errorDescription goes through SystemUtils.sanitize, and other strings are passed as they are,
 * possibly null.
 */
package com.qiniu.miku.delivery.log;

import com.qiniu.miku.delivery.util.SystemUtils;

/**
 * DO 日志
 */
public final class DoLog implements LogRecord {

    @Override
    public final String getTableName() {
        return "DoLog";
    }

    @Override
    public final String[] getColumns() {
        // The column order must match getValues entry by entry; a new field has to be added to
        // both arrays at the same position.
        return new String[]{"ts", "id", "task_id", "status_code", "err_msg", "err_desc", "ts_st", "lookup_type",
                "t_lookup", "t_total"};
    }

    @Override
    public final String[] getValues() {
        // lookupType is a boolean, so it is written as "true" or "false".
        return new String[]{
                String.valueOf(timestamp),
                id,
                taskId,
                String.valueOf(statusCode),
                errorMessage,
                SystemUtils.sanitize(errorDescription),
                String.valueOf(tsStart),
                String.valueOf(lookupType),
                String.valueOf(tLookup),
                String.valueOf(tTotal)
        };
    }

    public long timestamp;      // ts: 时间戳（毫秒）
    public String id;           // id: DO Id
    public String taskId;       // task_id: 任务 ID
    public int statusCode;      // status_code: HTTP 状态码
    public String errorMessage; // err_msg: 错误码
    public String errorDescription; // err_desc: 具体错误原因
    public long tsStart;        // ts_st: 开始调度时间戳（毫秒）
    public boolean lookupType;  // lookup_type: 路由查找方式
    public float tLookup;       // t_lookup: 路由获取总耗时（秒）
    public float tTotal;        // t_total: 任务执行总耗时（秒）
}
