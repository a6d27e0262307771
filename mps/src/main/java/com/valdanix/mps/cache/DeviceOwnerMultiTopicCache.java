/*
 * Answers whether an owner uses multiple topics by reading that owner's field from one ccs hash.
 * Each answer, including the false default, is cached for 5 minutes.
 */
package com.valdanix.mps.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.valdanix.util.redis.ICentralCacheService;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceOwnerMultiTopicCache {

    private static final String KEY = "dms:device:owner:multiTopic";

    @Autowired
    private ICentralCacheService ccs;

    private Cache<String, Boolean> cache = CacheBuilder.newBuilder()
            .maximumSize(1024000)
            .concurrencyLevel(4)
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build();

    /**
     * Both a missing hash field and a null value give false. Because false is cached too, flipping
     * the flag in ccs takes up to 5 minutes to have an effect.
     */
    public boolean isMulti(String ownerId) {
        Boolean isMulti = cache.getIfPresent(ownerId);
        if(isMulti!=null)
            return isMulti;

        //默认非多
        isMulti = false;
        Boolean value = ccs.getMapField(KEY, ownerId, Boolean.class);
        if(value!=null)
            isMulti = value;

        cache.put(ownerId, isMulti);
        return isMulti;
    }
}
