/*
 * Runs a job only while this process holds a lock, and keeps competing for the lock until the
 * caller's stop signal fires or the thread is interrupted. Each round acquires a lease through
 * redisLock and renews it at a fixed rate on a daemon thread. The job gets a StopSignal that turns
 * true once the caller stops or a renewal fails. After the job ends, renewal stops, the lease is
 * released and run waits before the next attempt.
 */
package com.soldarel.tracking.leader;

import com.soldarel.tracking.storage.RedisLock;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LeaderElection {
    private static final Logger log = LoggerFactory.getLogger(LeaderElection.class);
    private final RedisLock redisLock;

    public LeaderElection(RedisLock redisLock) {
        this.redisLock = redisLock;
    }

    /**
     * Zero durations get defaults: the ttl becomes two minutes, the renew interval becomes a
     * quarter of the resolved ttl (ttl 60s with renew 0 renews every 15s), and the retry interval
     * becomes 15s.
     */
    public void run(String key, Duration ttl, Duration renewInterval, Duration retryInterval,
                    StopSignal stopped, Consumer<StopSignal> job, Consumer<Exception> onError) {
        Duration resolvedTtl = ttl.isZero() ? Duration.ofMinutes(2) : ttl;
        Duration resolvedRenewInterval = renewInterval.isZero() ? resolvedTtl.dividedBy(4) : renewInterval;
        Duration resolvedRetryInterval = retryInterval.isZero() ? Duration.ofSeconds(15) : retryInterval;

        while (!stopped.isStopped() && !Thread.currentThread().isInterrupted()) {
            Lease lease;
            try {
                log.info("[LeaderElection] trying to acquire lock: {}", key);
                lease = redisLock.tryAcquire(key, resolvedTtl);
            } catch (Exception e) {
                log.error("[LeaderElection] acquire lock {} failed: {}", key, e.getMessage(), e);
                report(onError, "acquire lock " + key + ": " + e.getMessage(), e);
                sleep(resolvedRetryInterval, stopped);
                continue;
            }
            // A null lease means the lock was not acquired, so there is nothing to release before
            // retrying.
            if (lease == null) {
                log.info("[LeaderElection] lock {} not acquired, retrying in {}ms", key, resolvedRetryInterval.toMillis());
                sleep(resolvedRetryInterval, stopped);
                continue;
            }

            log.info("[LeaderElection] lock {} acquired, starting job", key);

            // The job is told to stop when the caller stops or the lease can no longer be renewed.
            AtomicBoolean renewFailed = new AtomicBoolean(false);
            StopSignal jobStop = () -> stopped.isStopped() || renewFailed.get();

            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "leader-renew-" + key);
                t.setDaemon(true);
                return t;
            });
            // The first renewal runs one interval after acquisition. A false result or an
            // exception sets renewFailed, which is never cleared for this lease, and renewals keep
            // being attempted until the job returns.
            ScheduledFuture<?> renewFuture = scheduler.scheduleAtFixedRate(() -> {
                try {
                    boolean ok = lease.renew(resolvedTtl);
                    if (!ok) {
                        report(onError, "lost lock " + key, null);
                        renewFailed.set(true);
                    }
                } catch (Exception e) {
                    report(onError, "renew lock " + key + ": " + e.getMessage(), e);
                    renewFailed.set(true);
                }
            }, resolvedRenewInterval.toMillis(), resolvedRenewInterval.toMillis(), TimeUnit.MILLISECONDS);

            try {
                // Losing the lease does not interrupt the job; it runs until it polls jobStop and
                // sees true.
                job.accept(jobStop);
            } catch (Exception e) {
                report(onError, "job error: " + e.getMessage(), e);
            } finally {
                // Renewal is cancelled and its thread shut down before release; a release failure
                // is reported but the loop goes on.
                renewFuture.cancel(true);
                scheduler.shutdownNow();
                try {
                    lease.release();
                } catch (Exception e) {
                    report(onError, "release lock " + key + ": " + e.getMessage(), e);
                }
            }

            sleep(resolvedRetryInterval, stopped);
        }
    }

    /**
     * Waits in slices of at most 200ms, so a stop is noticed within about 200ms. An interrupt
     * restores the flag and returns early, which ends run's loop.
     */
    private static void sleep(Duration d, StopSignal stopped) {
        long deadline = System.currentTimeMillis() + d.toMillis();
        while (!stopped.isStopped()) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                break;
            }
            try {
                Thread.sleep(Math.min(remaining, 200));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * onError receives the cause when there is one, otherwise a RuntimeException carrying msg;
     * with no handler, both go to the log.
     */
    private static void report(Consumer<Exception> onError, String msg, Exception cause) {
        if (onError != null) {
            onError.accept(cause != null ? cause : new RuntimeException(msg));
        } else {
            log.error(msg, cause);
        }
    }

    @FunctionalInterface
    public interface StopSignal {
        boolean isStopped();
    }
}
