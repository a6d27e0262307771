package com.valdanix.util.redis;

import java.util.Set;

/**
 * Stand-in for the maker's central cache: reads shared data kept in Redis.
 */
public interface ICentralCacheService {
    /** The members of the set at key, each read as the given class. */
    <T> Set<T> getObjectsFromSet(String key, Class<T> clazz);

    /** One field of the hash at key, read as the given class; null when absent. */
    <T> T getMapField(String key, String field, Class<T> clazz);
}
