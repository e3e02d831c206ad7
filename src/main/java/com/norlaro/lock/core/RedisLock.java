/*
 * Implements java.util.concurrent.locks.Lock as a Redis-backed lock on one key whose value is the
 * holder's deadline in milliseconds. Each acquisition path first tries setNx. If the key already
 * exists and its stored deadline has passed, it tries to take the stale lock over with getSet, and
 * keeps it only if the old value matches the one it just read. A successful acquisition records
 * locked and lockExpires on the instance, and unlock() later reads both to decide whether to
 * delete the key. The blocking variants retry after a fixed sleep until their time budget drops
 * below zero.
 */
package com.norlaro.lock.core;

import com.norlaro.redis.service.RedisUtilsService;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;

/**
 * 
 * Title:Lock<br>
 * Description:redis分布式锁<br>
 */
public final class RedisLock implements Lock {
    
    // 打印日志实例
    private Logger log;
    
    // redisUtilsService
    private RedisUtilsService redisUtilsService;

    // 锁的key
    private String lockKey;

    // 锁过期(毫秒) 默认30分钟过期
    private long expireMsecs = 30 * 60 * 1000;

    // 超时(毫秒)， 默认1分钟等待
    private long timeoutMsecs = 60 * 1000;

    // 是否锁定标志
    private boolean locked = false;

    // 本实例获取的锁的到期时间(毫秒)
    private long lockExpires;

    /**
     * @param redisUtilsService
     * @param lockKey      
     * @param log
     * @Description:构造方法
     */
    public RedisLock(RedisUtilsService redisUtilsService, String lockKey, Logger log) {
        // Used alone, this constructor leaves expireMsecs at 1,800,000 and timeoutMsecs at 60,000.
        // The longer constructors chain here and then overwrite those defaults.
        this.redisUtilsService = redisUtilsService;
        this.lockKey = lockKey;
        this.log = log;
    }

    /**
     * @param redisUtilsService
     * @param lockKey
     * @param timeoutMsecs
     * @param log
     * @Description:构造方法
     */
    public RedisLock(RedisUtilsService redisUtilsService, String lockKey, long timeoutMsecs, Logger log) {
        this(redisUtilsService, lockKey, log);
        this.timeoutMsecs = timeoutMsecs;
    }

    /**
     * @param redisUtilsService
     * @param lockKey      
     * @param timeoutMsecs   
     * @param expireMsecs      
     * @param log        
     * @Description:构造方法
     */
    public RedisLock(RedisUtilsService redisUtilsService, String lockKey, long timeoutMsecs, long expireMsecs, Logger log) {
        this(redisUtilsService, lockKey, timeoutMsecs, log);
        this.expireMsecs = expireMsecs;
    }

    /**
     * synchronized only serializes lock() calls on this same instance; other clients are kept out
     * by the Redis key alone.
     */
    @Override
    public synchronized void lock() {
        // Counts down a local copy so timeoutMsecs stays intact for later calls. With the default
        // 60,000 the loop makes up to 601 attempts, from 60,000 down to 0 in steps of 100.
        long timeout = timeoutMsecs;
        try {
            while (timeout >= 0) {
                // The stored value is an absolute deadline: with now = 5,000 and expireMsecs =
                // 1,800,000 it is 1,805,001. Other clients compare it with their own clock to
                // judge whether the lock is stale.
                long expires = System.currentTimeMillis() + expireMsecs + 1;
                String expiresStr = String.valueOf(expires);
                // 锁到期时间
                if (redisUtilsService.setNx(lockKey, expiresStr)) {
                    this.locked = true;
                    this.lockExpires = expires;
                    log.info("【非中断下】阻塞式获取锁成功!");
                    return;
                }
                // Reached only when setNx refused, so the key exists and this read fetches the
                // current holder's deadline.
                Object currentValue = redisUtilsService.getByKey(lockKey);
                String currentValueStr = currentValue == null ? null : String.valueOf(currentValue);
                // A null value means the key vanished between setNx and this read, and the loop
                // simply sleeps and retries. A value that is not a number throws, and the outer
                // catch turns that into a LockException.
                if (currentValueStr != null && Long.parseLong(currentValueStr) < System.currentTimeMillis()) {
                    // 获取上一个锁到期时间，并设置现在的锁到期时间
                    String oldValueStr = redisUtilsService.getSet(lockKey, expiresStr);
                    // The takeover counts only if getSet hands back exactly the stale value read
                    // above. If another client already swapped in its own deadline, the strings
                    // differ and this client keeps waiting.
                    if (oldValueStr != null && oldValueStr.equals(currentValueStr)) {
                        this.locked = true;
                        this.lockExpires = expires;
                        log.info("【非中断下】阻塞式获取【超时】锁成功!");
                        return;
                    }
                }
                timeout -= 100;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before failing. The resulting LockException is
                    // then caught by the outer catch and wrapped in a second LockException.
                    Thread.currentThread().interrupt();
                    throw new LockException(-1, e);
                }
            }
        } catch (Exception e) {
            log.error("发生异常，信息为{}", e);
            throw new LockException(-1, "发生异常，信息为{}", e);
        }
        // lock() cannot return without the lock, so running out of time ends in an exception.
        log.info("【非中断下】阻塞式获取锁失败!");
        throw new LockException(-1, "获取分布式锁超时");
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        // Uses the same budget and 100 ms step as lock(), so the default again allows up to 601
        // attempts.
        long timeout = timeoutMsecs;
        try {
            while (timeout >= 0) {
                long expires = System.currentTimeMillis() + expireMsecs + 1;
                String expiresStr = String.valueOf(expires);
                // 锁到期时间
                if (redisUtilsService.setNx(lockKey, expiresStr)) {
                    this.locked = true;
                    this.lockExpires = expires;
                    log.info("【可中断下】阻塞式获取锁成功!");
                    return;
                }
                Object currentValue = redisUtilsService.getByKey(lockKey);
                String currentValueStr = currentValue == null ? null : String.valueOf(currentValue);
                if (currentValueStr != null && Long.parseLong(currentValueStr) < System.currentTimeMillis()) {
                    // 获取上一个锁到期时间，并设置现在的锁到期时间
                    String oldValueStr = redisUtilsService.getSet(lockKey, expiresStr);
                    if (oldValueStr != null && oldValueStr.equals(currentValueStr)) {
                        this.locked = true;
                        this.lockExpires = expires;
                        log.info("【可中断下】阻塞式获取【超时】锁成功!");
                        return;
                    }
                }
                timeout -= 100;
                // The outer catch handles only runtime errors, so an interrupt reaches the caller.
                Thread.sleep(100);
            }
        } catch (RuntimeException e) {
            log.error("发生异常，信息为{}", e);
            throw new LockException(-1, "发生异常，信息为{}", e);
        }
        log.info("【可中断下】阻塞式获取锁失败!");
        // As in lock(), running out of time here ends in an exception.
        throw new LockException(-1, "获取分布式锁超时");
    }

    @Override
    public boolean tryLock() {
        // Makes a single round: one setNx attempt and, if that fails, one stale-lock takeover
        // attempt. Any exception, including a non-numeric stored value, is logged and reported as
        // false rather than thrown.
        try {
            long expires = System.currentTimeMillis() + expireMsecs + 1;
            String expiresStr = String.valueOf(expires);
            // 锁到期时间
            if (redisUtilsService.setNx(lockKey, expiresStr)) {
                this.locked = true;
                this.lockExpires = expires;
                log.info("【非中断下】非阻塞式获取锁成功!");
                return true;
            }
            Object currentValue = redisUtilsService.getByKey(lockKey);
            String currentValueStr = currentValue == null ? null : String.valueOf(currentValue);
            if (currentValueStr != null && Long.parseLong(currentValueStr) < System.currentTimeMillis()) {
                // 获取上一个锁到期时间，并设置现在的锁到期时间
                String oldValueStr = redisUtilsService.getSet(lockKey, expiresStr);
                if (oldValueStr != null && oldValueStr.equals(currentValueStr)) {
                    this.locked = true;
                    this.lockExpires = expires;
                    log.info("【非中断下】非阻塞式获取【超时】锁成功!");
                    return true;
                }
            }
        } catch (Exception e) {
            log.error("发生异常，信息为{}", e);
        }
        log.info("【非中断下】非阻塞式获取锁失败!");
        return false;
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.locks.Lock#tryLock(long, java.util.concurrent.TimeUnit)
     */
    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        // Converts the caller's wait into milliseconds and polls every 20 ms. For example, 100 ms
        // gives attempts at budgets 100, 80, 60, 40, 20 and 0, six in all. A zero wait still makes
        // one attempt.
        long timeout = unit.toMillis(time);
        try {
            while (timeout >= 0) {
                long expires = System.currentTimeMillis() + expireMsecs + 1;
                String expiresStr = String.valueOf(expires);
                // 锁到期时间
                if (redisUtilsService.setNx(lockKey, expiresStr)) {
                    this.locked = true;
                    this.lockExpires = expires;
                    log.info("【非中断下】非阻塞式【给定阻塞时间内】获取锁成功!");
                    return true;
                }
                Object currentValue = redisUtilsService.getByKey(lockKey);
                String currentValueStr = currentValue == null ? null : String.valueOf(currentValue);
                if (currentValueStr != null && Long.parseLong(currentValueStr) < System.currentTimeMillis()) {
                    // 获取上一个锁到期时间，并设置现在的锁到期时间
                    String oldValueStr = redisUtilsService.getSet(lockKey, expiresStr);
                    if (oldValueStr != null && oldValueStr.equals(currentValueStr)) {
                        this.locked = true;
                        this.lockExpires = expires;
                        log.info("【非中断下】非阻塞式【给定阻塞时间外】获取【超时】锁成功!");
                        return true;
                    }
                }
                timeout -= 20;
                // The outer catch handles only runtime errors, so an interrupt reaches the caller.
                Thread.sleep(20);
            }
        } catch (RuntimeException e) {
            // A Redis or parse failure ends the wait early and falls through to the false result.
            log.error("发生异常，信息为{}", e);
        }
        log.info("【非中断下】非阻塞式【给定阻塞时间内】获取锁失败!");
        return false;
    }
    
    /* (non-Javadoc)
     * @see java.util.concurrent.locks.Lock#unlock()
     */
    @Override
    public void unlock() {
        // locked is set only by a successful acquisition on this instance. An instance that never
        // acquired therefore leaves the key alone, and so does one past its expiry, whose key
        // another client may have taken over.
        if (locked) {
            // Example: with lockExpires = 1,805,001, an unlock at 1,805,001 deletes the key, while
            // one at 1,805,002 leaves it in place.
            if (System.currentTimeMillis() <= lockExpires) {
                redisUtilsService.delete(lockKey);
            }
            // Cleared whether or not the key was deleted, so a repeated unlock() does nothing.
            this.locked = false;
            log.info("释放锁!");
        }
    }

    /* (non-Javadoc)
     * @see java.util.concurrent.locks.Lock#newCondition()
     */
    @Override
    public Condition newCondition() {
        return null;
    }

    public String getLockKey() {
        return lockKey;
    }

    public long getExpireMsecs() {
        return expireMsecs;
    }

    public long getTimeoutMsecs() {
        return timeoutMsecs;
    }

    public boolean isLocked() {
        // Reports only this instance's flag from its last acquisition or release. It does not
        // query Redis, so it stays true after the stored deadline passes until unlock() runs.
        return locked;
    }

}
