package com.norlaro.lock.core;

import com.norlaro.redis.service.RedisUtilsService;

import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 
 * Title:LockHolder<br>
 * Description:锁持有着<br>
 */
@Component
public final class LockHolder implements ApplicationContextAware {

    // 系统上下文.
    private static ApplicationContext applicationContext;
    /**
     * Filled lazily on the first createLock call, from the context that setApplicationContext
     * stored.
     */
    private static RedisUtilsService redisUtilsService;

    // 分割符.
    public static final String SPLIT_PREFIX = "#";

    /**
     * Spring calls this on the bean instance. Keeping the context in a static field lets the
     * static createLock methods reach it, so every createLock call depends on this having run
     * first.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        LockHolder.applicationContext = applicationContext;
    }

    /**
     * 创建锁.
     * @param bizCode 业务代码
     * @param lockKey 锁的key
     * @param timeoutMsecs 超时(等待时间)
     * @param expireMsecs 锁过期时间
     * @param log 日志实例
     * @return 锁
     */
    public static Lock createLock(String bizCode, String lockKey, long timeoutMsecs, long expireMsecs, Logger log) {
        if (redisUtilsService == null) {
            redisUtilsService = (RedisUtilsService) applicationContext.getBean("redisUtilsService");
        }
        // Only this overload checks the times. The shorter overloads keep the RedisLock defaults
        // or pass timeoutMsecs through unchecked.
        if (timeoutMsecs <= 0) {
            throw new LockException(-1, "锁创建失败.原因：[timeoutMsecs] <= 0");
        }
        if (expireMsecs <= 0) {
            throw new LockException(-1, "锁创建失败.原因：[expireMsecs] <= 0");
        }
        // The Redis key is bizCode#lockKey, e.g. bizCode "order" and lockKey "42" give "order#42".
        return new RedisLock(redisUtilsService, bizCode.concat(SPLIT_PREFIX).concat(lockKey), timeoutMsecs, expireMsecs, log);
    }

    /**
     * 创建锁.
     * @param bizCode 业务代码
     * @param lockKey 锁的key
     * @param timeoutMsecs 超时(等待时间)
     * @param log 日志实例
     * @return 锁
     */
    public static Lock createLock(String bizCode, String lockKey, long timeoutMsecs, Logger log) {
        if (redisUtilsService == null) {
            redisUtilsService = (RedisUtilsService) applicationContext.getBean("redisUtilsService");
        }
        return new RedisLock(redisUtilsService, bizCode.concat(SPLIT_PREFIX).concat(lockKey), timeoutMsecs, log);
    }

    /**
     * 创建锁.
     * @param bizCode 业务代码
     * @param lockKey 锁的key
     * @param log 日志实例
     * @return 锁
     */
    public static Lock createLock(String bizCode, String lockKey, Logger log) {
        if (redisUtilsService == null) {
            redisUtilsService = (RedisUtilsService) applicationContext.getBean("redisUtilsService");
        }
        return new RedisLock(redisUtilsService, bizCode.concat(SPLIT_PREFIX).concat(lockKey), log);
    }

}
