/*
 * Marker interface for requests a connector accepts; declares no methods.
 */
package com.qiniu.miku.delivery.core;

public interface Request {}
