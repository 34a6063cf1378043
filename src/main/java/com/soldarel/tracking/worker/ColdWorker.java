package com.soldarel.tracking.worker;

import com.soldarel.tracking.storage.RedisHotStore;
import com.soldarel.tracking.storage.TiDBColdStore;
import com.soldarel.tracking.storage.model.BidRecord;
import com.soldarel.tracking.storage.model.QueuedEvent;
import com.soldarel.tracking.storage.model.TrackingRecord;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves queued events from the hot store into the cold store through a consumer group, acking only
 * those it has saved.
 */
public class ColdWorker {
    private static final Logger log = LoggerFactory.getLogger(ColdWorker.class);

    private final RedisHotStore hotStore;
    private final TiDBColdStore coldStore;
    private final String group;
    private final String consumer;
    private final int batch;
    private final Duration pendingIdle;
    private final long streamMaxLen;
    private final ObjectMapper objectMapper;

    /**
     * Blank or missing settings fall back to defaults; a streamMaxLen of zero or less turns
     * trimming off.
     */
    public ColdWorker(RedisHotStore hotStore, TiDBColdStore coldStore,
            String group, String consumer, int batch,
            Duration pendingIdle, long streamMaxLen, ObjectMapper objectMapper) {
        this.hotStore = hotStore;
        this.coldStore = coldStore;
        this.group = group == null || group.isBlank() ? "cold-writers" : group;
        this.consumer = consumer == null || consumer.isBlank() ? "worker-1" : consumer;
        this.batch = batch <= 0 ? 100 : batch;
        this.pendingIdle = pendingIdle == null || pendingIdle.isZero() ? Duration.ofMinutes(2) : pendingIdle;
        this.streamMaxLen = streamMaxLen;
        this.objectMapper = objectMapper;
    }

    /**
     * Returns how many events were taken this round, or 0 when nothing was waiting. An event that
     * fails is not acked, so it stays pending and comes back later through claimStale; the rest of
     * the batch is still saved and acked, and then the failure is rethrown.
     */
    public int runOnce() throws Exception {
        // Runs on every call so that reads work even before the group exists.
        hotStore.ensureGroup(group);

        // Reclaim stale pending entries first, then read new ones.
        List<QueuedEvent> events = hotStore.claimStale(group, consumer, pendingIdle, batch);
        // New entries are read only when nothing stale was claimed, so a backlog of pending
        // entries is cleared first.
        if (events.isEmpty()) {
            events = hotStore.read(group, consumer, batch);
        }
        if (events.isEmpty()) {
            return 0;
        }

        List<String> acked = new ArrayList<>();
        Exception failed = null;
        for (QueuedEvent event : events) {
            try {
                handleEvent(event);
            } catch (Exception e) {
                log.error("handle event {}: {}", event.getId(), e.getMessage(), e);
                failed = e;
                continue;
            }
            acked.add(event.getId());
        }

        // Ack comes after the saves; a crash before this point replays the batch, so saves may run
        // more than once.
        hotStore.ack(group, acked);
        if (failed != null) {
            throw failed;
        }
        if (streamMaxLen > 0) {
            hotStore.trim(streamMaxLen);
        }
        return events.size();
    }

    /**
     * Chooses the record class from the event type; an unknown type throws, which keeps that event
     * pending.
     */
    private void handleEvent(QueuedEvent event) throws Exception {
        switch (event.getType()) {
            case "bid" -> {
                BidRecord record = objectMapper.readValue(event.getPayload(), BidRecord.class);
                coldStore.saveBid(record);
            }
            case "tracking" -> {
                TrackingRecord record = objectMapper.readValue(event.getPayload(), TrackingRecord.class);
                coldStore.saveTracking(record);
            }
            default -> throw new IllegalArgumentException("unknown event type: " + event.getType());
        }
    }
}
