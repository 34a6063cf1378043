/*
 * Provides a Redis lock. tryAcquire writes a fresh random token to the key only if the key is
 * absent, with a TTL, and on success hands back a RedisLease holding that key and token. The lease
 * renews and releases through Lua scripts that compare the stored value with the token before
 * acting, so only the instance that wrote the token can extend or delete the key. If the TTL
 * lapses and another instance takes the key, the old lease's renew returns false and its release
 * deletes nothing.
 */
package com.soldarel.tracking.storage;

import com.soldarel.tracking.leader.Lease;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.Collections;
import java.util.HexFormat;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

/**
 * Redis 分布式锁：SET key token NX PX ttl；续期/释放用 Lua 校验 token。
 */
public class RedisLock {

    /**
     * Running GET and PEXPIRE inside one script makes the check and the extension atomic; it
     * returns 1 when the TTL was set and 0 when the token no longer matches.
     */
    private static final String RENEW_SCRIPT =
            "if redis.call('GET', KEYS[1]) == ARGV[1] then\n" +
            "  return redis.call('PEXPIRE', KEYS[1], ARGV[2])\n" +
            "end\n" +
            "return 0";

    /**
     * Same token check before DEL, so a lease whose key has expired and been taken by someone else
     * cannot remove the new holder's lock.
     */
    private static final String RELEASE_SCRIPT =
            "if redis.call('GET', KEYS[1]) == ARGV[1] then\n" +
            "  return redis.call('DEL', KEYS[1])\n" +
            "end\n" +
            "return 0";

    private final StringRedisTemplate redis;

    public RedisLock(StringRedisTemplate redis) {
        this.redis = redis;
    }

    /**
     * 尝试获取锁。成功返回 Lease，失败返回 null。
     */
    public Lease tryAcquire(String key, Duration ttl) {
        // A blank key is rejected before any Redis call.
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException("lock key is required");
        }
        // A zero or negative TTL is rejected, since SET with PX needs a positive expiry.
        if (ttl == null || ttl.isZero() || ttl.isNegative()) {
            throw new IllegalArgumentException("lock ttl must be positive");
        }
        // Each attempt gets its own token, so two leases on the same key never share one.
        String token = newToken();
        // SET NX PX: only one caller can create the key; a null reply is treated the same as
        // losing the race.
        Boolean acquired = redis.opsForValue().setIfAbsent(key, token, ttl);
        if (Boolean.TRUE.equals(acquired)) {
            return new RedisLease(redis, key, token);
        }
        return null;
    }

    /**
     * 16 random bytes, formatted as 32 lowercase hex characters.
     */
    private static String newToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * 锁租约：可续期或释放。释放时只删自己持有的 key（Lua 校验 token）。
     */
    public static class RedisLease implements Lease {

        private final StringRedisTemplate redis;
        private final String key;
        private final String token;
        /**
         * Static and configured once in the static block below, so every lease shares the same two
         * script objects.
         */
        private static final DefaultRedisScript<Long> RENEW_REDIS_SCRIPT = new DefaultRedisScript<>();
        private static final DefaultRedisScript<Long> RELEASE_REDIS_SCRIPT = new DefaultRedisScript<>();

        static {
            RENEW_REDIS_SCRIPT.setScriptText(RENEW_SCRIPT);
            RENEW_REDIS_SCRIPT.setResultType(Long.class);
            RELEASE_REDIS_SCRIPT.setScriptText(RELEASE_SCRIPT);
            RELEASE_REDIS_SCRIPT.setResultType(Long.class);
        }

        RedisLease(StringRedisTemplate redis, String key, String token) {
            this.redis = redis;
            this.key = key;
            this.token = token;
        }

        @Override
        public boolean renew(Duration ttl) {
            // The TTL goes to the script as milliseconds in string form, and the new TTL replaces
            // the remaining one rather than adding to it.
            Long result = redis.execute(
                    RENEW_REDIS_SCRIPT,
                    Collections.singletonList(key),
                    token,
                    String.valueOf(ttl.toMillis()));
            // True only when the script returned 1, i.e. the token still matched and PEXPIRE
            // applied.
            return Long.valueOf(1).equals(result);
        }

        @Override
        public void release() {
            // The script's result is not returned, so a caller cannot tell whether the key was
            // actually deleted.
            redis.execute(
                    RELEASE_REDIS_SCRIPT,
                    Collections.singletonList(key),
                    token);
        }
    }
}
