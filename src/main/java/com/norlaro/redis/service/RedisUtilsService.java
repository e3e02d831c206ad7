/*
 * Thin wrapper over the StringRedisTemplate bean from the application context, exposing four
 * single-key string commands. The template is injected through the constructor and kept in a final
 * field.
 */
package com.norlaro.redis.service;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 
 * Title:RedisUtilsService<br>
 * Description:redis操作服务, 使用应用上下文提供的StringRedisTemplate<br>
 */
@Service("redisUtilsService")
public class RedisUtilsService {

    // stringRedisTemplate
    private final StringRedisTemplate stringRedisTemplate;

    public RedisUtilsService(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

    /**
     * 键不存在时设置值(SETNX).
     * @return 设置成功返回true
     */
    public boolean setNx(String key, String value) {
        // setIfAbsent returns a Boolean that can be null, as inside a pipeline or transaction, so
        // comparing with Boolean.TRUE yields false there instead of failing on unboxing.
        return Boolean.TRUE.equals(stringRedisTemplate.opsForValue().setIfAbsent(key, value));
    }

    /**
     * 获取值(GET), 键不存在时返回null.
     */
    public Object getByKey(String key) {
        return stringRedisTemplate.opsForValue().get(key);
    }

    /**
     * 设置新值并返回旧值(GETSET).
     */
    public String getSet(String key, String value) {
        return stringRedisTemplate.opsForValue().getAndSet(key, value);
    }

    /**
     * 删除键(DEL).
     */
    public void delete(String key) {
        stringRedisTemplate.delete(key);
    }

}
