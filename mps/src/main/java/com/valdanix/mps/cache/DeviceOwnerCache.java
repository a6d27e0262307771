/*
 * Resolves the owner ids of a device by first looking in a local Guava cache and then falling back
 * to a set stored in ccs. The ccs result is turned into a list and stored locally for 30 minutes
 * after it is written.
 */
package com.valdanix.mps.cache;

import com.alibaba.fastjson.JSON;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.valdanix.util.redis.ICentralCacheService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceOwnerCache {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceOwnerCache.class);
    
    @Autowired
    private ICentralCacheService ccs;
    
    /**
     * Keyed by the combined device id. The cache holds at most 1024000 entries, and an entry
     * expires 30 minutes after it is written, so an owner change made in ccs can take that long to
     * show up here.
     */
    private Cache<String, List<String>> cache = CacheBuilder.newBuilder()
            .maximumSize(1024000)
            .concurrencyLevel(4)
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .build();
    
    private String getCcsKeyOfDevice(String deviceId) {
        return "dms:device:owner:" + deviceId;
    }
    
    /**
     * The returned list is the same mutable instance that sits in the cache, so callers must not
     * change it. For example, device "cam01" with no set in ccs reads key
     * "dms:device:owner:cam01", stores an empty list, and skips ccs for the next 30 minutes. Two
     * threads that miss at the same time both read ccs, and the later put wins.
     */
    public List<String> get(String deviceId) {
        List<String> ownerIdList = cache.getIfPresent(deviceId);
        if(ownerIdList!=null) {
            LOGGER.debug("ownerIdList is not null in guava cache. {}", JSON.toJSONString(ownerIdList));
            return ownerIdList;
        }
        
        String ccsKey = getCcsKeyOfDevice(deviceId);
        Set<String> ownerIdSet = ccs.getObjectsFromSet(ccsKey, String.class);
        LOGGER.info("ownerIdSet in redis for ccsKey[{}] is {}", ccsKey, JSON.toJSONString(ownerIdSet));

        if(ownerIdSet==null)
            ownerIdSet = new HashSet<>();
        
        // The owner order comes from the set's iteration order, so this code gives the list no
        // defined order.
        ownerIdList = Lists.newArrayList(ownerIdSet);
        cache.put(deviceId, ownerIdList);
        return ownerIdList;
    }

}
