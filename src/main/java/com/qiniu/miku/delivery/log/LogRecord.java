/*
 * Contract for one row of table data: table name, column names, matching values.
 */
package com.qiniu.miku.delivery.log;

/**
 * 无需关心数据内容，仅需将表数据上传
 * 上传数据，记录日志
 */
public interface LogRecord {
    String getTableName();

    String[] getColumns();

    String[] getValues();
}
