/*
 * Marker interface for objects that execute requests; declares no methods.
 */
package com.qiniu.miku.delivery.core;

public interface Connector {}
