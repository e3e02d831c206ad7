/*
 * Spring configuration for a runnable demo. It scans com.norlaro for components and supplies a
 * Lettuce connection to Redis on localhost:6379 plus the StringRedisTemplate that beans such as
 * RedisUtilsService take in their constructors. main locks the given business code and key, then
 * prints the Redis key, its stored value and the lock state. It next prints whether a second lock
 * on the same key can tryLock, unlocks, and prints whether the key still exists.
 */
package com.norlaro.example;

import com.norlaro.lock.core.LockHolder;
import com.norlaro.lock.core.RedisLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 
 * Title:LockExample<br>
 * Description:示例: 宿主应用的部分(扫描com.norlaro, 提供本机Redis连接), 用法 LockExample bizCode lockKey<br>
 */
@Configuration
@ComponentScan("com.norlaro")
public class LockExample {

    private static final Logger log = LoggerFactory.getLogger(LockExample.class);

    @Bean
    public LettuceConnectionFactory redisConnectionFactory() {
        return new LettuceConnectionFactory("localhost", 6379);
    }

    @Bean
    public StringRedisTemplate stringRedisTemplate(RedisConnectionFactory redisConnectionFactory) {
        return new StringRedisTemplate(redisConnectionFactory);
    }

    public static void main(String[] args) {
        // Try-with-resources closes the context, and with it the connection factory, even if
        // locking throws. args[0] is the business code and args[1] the lock key, so fewer than two
        // arguments fail with ArrayIndexOutOfBoundsException.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(LockExample.class)) {
            StringRedisTemplate template = context.getBean(StringRedisTemplate.class);
            RedisLock lock = (RedisLock) LockHolder.createLock(args[0], args[1], log);
            lock.lock();
            String key = lock.getLockKey();
            System.out.println("key: " + key);
            System.out.println("value: " + template.opsForValue().get(key));
            System.out.println("locked: " + lock.isLocked());
            System.out.println("second tryLock: " + LockHolder.createLock(args[0], args[1], log).tryLock());
            lock.unlock();
            System.out.println("key after unlock: " + template.hasKey(key));
        }
    }

}
