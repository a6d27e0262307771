package com.valdanix.util.redis;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's central cache bean: hands on to Spring Data Redis, converting the stored text.
 */
@Component
public class RedisCentralCacheService implements ICentralCacheService {

    @Autowired
    private StringRedisTemplate redis;

    @Override
    public <T> Set<T> getObjectsFromSet(String key, Class<T> clazz) {
        Set<String> members = redis.opsForSet().members(key);
        return members == null ? null : members.stream().map(m -> convert(m, clazz)).collect(Collectors.toSet());
    }

    @Override
    public <T> T getMapField(String key, String field, Class<T> clazz) {
        Object value = redis.opsForHash().get(key, field);
        return value == null ? null : convert(value, clazz);
    }

    private <T> T convert(Object value, Class<T> clazz) {
        return DefaultConversionService.getSharedInstance().convert(value, clazz);
    }
}
