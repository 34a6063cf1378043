/*
 * Tests RedisLock leases and LeaderElection.run against the context's Redis, each test on its own
 * random lock key. The first test shows that a key has one holder at a time, and that renew and
 * release act only for the lease that currently holds it. The second test runs the election loop
 * on a separate thread while another lease holds the key, then frees the key. It checks that the
 * job runs once, is told to stop when its lease can no longer be renewed, and that the loss
 * reaches the error sink.
 */
package com.soldarel.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.tracking.leader.Lease;
import com.soldarel.tracking.leader.LeaderElection;
import com.soldarel.tracking.storage.RedisLock;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
class LeaderElectionTest {

    private static final Duration TTL = Duration.ofSeconds(10);

    @Autowired
    private RedisLock redisLock;
    @Autowired
    private LeaderElection leaderElection;
    @Autowired
    private StringRedisTemplate redis;

    @Test
    void lockHasOneHolderAndOnlyTheHolderRenewsOrReleases() {
        String key = "adx:test:lock:" + UUID.randomUUID();
        Lease first = redisLock.tryAcquire(key, TTL);
        assertNotNull(first);
        // A second acquire while the key is held returns null at once rather than waiting.
        assertNull(redisLock.tryAcquire(key, TTL));
        assertTrue(first.renew(TTL));

        redis.delete(key); // the first lease expires and a second holder takes the lock
        Lease second = redisLock.tryAcquire(key, TTL);
        assertNotNull(second);
        // Once another lease owns the key, the old lease can neither renew it nor delete it by
        // release; only the current holder's release removes the key.
        assertFalse(first.renew(TTL));
        first.release();
        assertTrue(redis.hasKey(key));
        second.release();
        assertFalse(redis.hasKey(key));
    }

    @Test
    void runStartsTheJobOnceTheLockIsFreeAndStopsItWhenTheLeaseIsLost() throws Exception {
        String key = "adx:test:lock:" + UUID.randomUUID();
        Lease other = redisLock.tryAcquire(key, TTL);
        AtomicInteger runs = new AtomicInteger();
        AtomicBoolean held = new AtomicBoolean();
        AtomicBoolean stopped = new AtomicBoolean();
        List<Exception> errors = new CopyOnWriteArrayList<>();
        // The job counts its runs, checks the key is present, deletes it so the next renewal
        // fails, then spins until told to stop. The stop check turns true only after the job ends,
        // and the thread is then expected to finish.
        Thread leader = new Thread(() -> leaderElection.run(key, TTL, Duration.ofMillis(100), Duration.ofMillis(100),
                stopped::get, jobStop -> {
                    runs.incrementAndGet();
                    held.set(redis.hasKey(key));
                    redis.delete(key); // the lease is lost, so the next renew fails
                    while (!jobStop.isStopped()) {
                        Thread.onSpinWait();
                    }
                    stopped.set(true);
                }, errors::add));
        leader.start();

        // While the other lease holds the key, the job must not have started.
        Thread.sleep(500);
        assertEquals(0, runs.get());
        other.release();
        leader.join(5000);
        assertFalse(leader.isAlive());
        assertEquals(1, runs.get());
        assertTrue(held.get());
        // Losing the lease is reported to the error sink as an exception whose message is "lost
        // lock " followed by the key.
        assertEquals("lost lock " + key, errors.get(0).getMessage());
    }
}
