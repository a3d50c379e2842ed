package com.ixviRex.myapp;

/** The type AudioCacheService hands out through its ServiceBinder; clients cast to the service. */
public interface AudioCacheApi {
}
