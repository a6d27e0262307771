/*
 * Keeps an in-memory map from device id to owner, held in one Spring-managed component so every
 * caller shares the same entries.
 */
package com.valdanix.mps.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class DeviceOwnerCache {

    /**
     * Holds at most a million entries, and each one expires three hours after its last write, so
     * later lookups return null.
     */
    private Cache<String,String> cache = CacheBuilder.newBuilder()
            .maximumSize(1000000)
            .concurrencyLevel(16)
            .expireAfterWrite(3, TimeUnit.HOURS)
            .build();

    public String get(String deviceId){
        return cache.getIfPresent(deviceId);
    }

    public void put(String deviceId,String owner){
        // Skips the write only when the cached value is the very same object, so an unchanged
        // owner does not reset its expiry.
        if (owner!=cache.getIfPresent(deviceId)){
            cache.put(deviceId,owner);
        }
    }

    public void remove(String deviceId){
        cache.invalidate(deviceId);
    }

    public boolean containsKey(String deviceId){
        return cache.getIfPresent(deviceId)!=null;
    }

    /**
     * Guava reports an approximate count that may include expired entries not yet cleaned up.
     */
    public long size(){
        return cache.size();
    }
}
