/*
 * Integration tests that start the example's Spring context once, run locks from LockHolder
 * against the local Redis, and read the raw keys through StringRedisTemplate. Each lock lives
 * under the key lock-test#lockKey, and its value is the expiry time in epoch milliseconds. Tests
 * therefore fake an expired or broken holder by writing a past timestamp or plain text. Keys under
 * lock-test are deleted before and after every test so no lock leaks between them.
 */
package com.norlaro.lock.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlaro.example.LockExample;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Runs the locks that LockHolder creates against the Redis on localhost, in the context the example starts.
 */
class RedisLockTest {

    private static final Logger log = LoggerFactory.getLogger(RedisLockTest.class);
    private static final String BIZ = "lock-test";

    private static AnnotationConfigApplicationContext context;
    private static StringRedisTemplate redis;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(LockExample.class);
        redis = context.getBean(StringRedisTemplate.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    @AfterEach
    void removeKeys() {
        // Runs KEYS lock-test#* and deletes the matches; the two annotations make it run on both
        // sides of each test.
        redis.delete(redis.keys(BIZ + "#*"));
    }

    // A lock that waits at most 200 ms, with the default expiry.
    private static RedisLock lock(String lockKey) {
        return (RedisLock) LockHolder.createLock(BIZ, lockKey, 200, log);
    }

    private static void store(String lockKey, String value) {
        // Writes the value under the lock's own key without taking the lock, to fake another
        // holder's state.
        redis.opsForValue().set(BIZ + "#" + lockKey, value);
    }

    private static String stored(String lockKey) {
        return redis.opsForValue().get(BIZ + "#" + lockKey);
    }

    @Test
    void createLockUsesBizCodeAndLockKeyAndChecksTimes() {
        assertTrue(LockHolder.createLock(BIZ, "create", log).tryLock());
        assertTrue(redis.hasKey(BIZ + "#create"));
        // A zero wait time and a zero expiry are each refused by createLock with a LockException.
        assertThrows(LockException.class, () -> LockHolder.createLock(BIZ, "create", 0, 1000, log));
        assertThrows(LockException.class, () -> LockHolder.createLock(BIZ, "create", 1000, 0, log));
    }

    @Test
    void lockStoresExpiryAhead() {
        RedisLock lock = (RedisLock) LockHolder.createLock(BIZ, "ahead", 200, 60000, log);
        long before = System.currentTimeMillis();
        lock.lock();
        long expires = Long.parseLong(stored("ahead"));
        assertTrue(lock.isLocked());
        // With before = 1000 and a 60000 ms expiry, the stored value must be at least 61000 and at
        // most the current time plus 60001.
        assertTrue(expires >= before + 60000 && expires <= System.currentTimeMillis() + 60001, "expiry " + expires);
    }

    @Test
    void lockGivesUpOnHeldKeyAndTakesOverExpiredOne() {
        lock("held").lock();
        String holderValue = stored("held");
        RedisLock other = lock("held");
        long before = System.currentTimeMillis();
        // other gives up after its 200 ms wait with a LockException and leaves the holder's value
        // untouched.
        assertThrows(LockException.class, other::lock);
        assertFalse(other.isLocked());
        assertTrue(System.currentTimeMillis() - before >= 200);
        assertEquals(holderValue, stored("held"));

        // A time 1000 ms in the past counts as expired, so other takes the key over and writes a
        // future expiry.
        store("held", String.valueOf(System.currentTimeMillis() - 1000));
        other.lock();
        assertTrue(other.isLocked());
        assertTrue(Long.parseLong(stored("held")) > System.currentTimeMillis());
    }

    @Test
    void lockFailsOnValueThatIsNoNumber() {
        store("text", "abc");
        // Text that is not a number makes lock throw rather than wait or take over.
        assertThrows(LockException.class, lock("text")::lock);
    }

    @Test
    void lockInterruptiblyTakesFreeKeyAndTimesOutOnHeldOne() throws InterruptedException {
        RedisLock holder = lock("interruptibly");
        holder.lockInterruptibly();
        assertTrue(holder.isLocked());
        assertThrows(LockException.class, lock("interruptibly")::lockInterruptibly);
    }

    @Test
    void tryLockOnFreeHeldExpiredAndTextKeys() {
        assertTrue(lock("try").tryLock());
        // The same key goes held (false), expired (true), then text (false); unlike lock, tryLock
        // answers false for text instead of throwing.
        assertFalse(lock("try").tryLock());
        store("try", String.valueOf(System.currentTimeMillis() - 1000));
        assertTrue(lock("try").tryLock());
        store("try", "abc");
        assertFalse(lock("try").tryLock());
    }

    @Test
    void tryLockWithTimeWaitsForUnlock() throws Exception {
        RedisLock holder = lock("wait");
        holder.lock();
        // The unlock at about 200 ms falls within the 5 s wait, so the waiting tryLock succeeds
        // and keeps the key, which makes the 200 ms attempt after join return false.
        Thread unlocker = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            holder.unlock();
        });
        unlocker.start();
        assertTrue(lock("wait").tryLock(5, TimeUnit.SECONDS));
        unlocker.join();
        assertFalse(lock("wait").tryLock(200, TimeUnit.MILLISECONDS));
    }

    @Test
    void unlockDeletesOnlyOwnKey() throws InterruptedException {
        RedisLock holder = lock("unlock");
        holder.lock();
        RedisLock stranger = lock("unlock");
        // stranger never acquired the key, so its unlock must leave the holder's key in place.
        stranger.unlock();
        assertTrue(redis.hasKey(BIZ + "#unlock"));
        holder.unlock();
        assertFalse(redis.hasKey(BIZ + "#unlock"));
        assertTrue(stranger.tryLock());
        stranger.unlock();

        // A holder that ran past its expiry leaves the key to the client that took it over.
        RedisLock late = (RedisLock) LockHolder.createLock(BIZ, "unlock", 200, 100, log);
        late.lock();
        Thread.sleep(200);
        assertTrue(stranger.tryLock());
        String takerValue = stored("unlock");
        late.unlock();
        assertEquals(takerValue, stored("unlock"));
    }

}
