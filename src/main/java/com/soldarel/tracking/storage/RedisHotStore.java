/*
 * Keeps recent bid records in Redis and feeds a Redis stream that a consumer group drains.
 * recordBid serializes a bid once and, in one pipeline, stores it under a per-QK key and
 * optionally under a media+trace key, both with a TTL, then appends a type=bid entry to the
 * stream. recordTracking only appends type=tracking entries, so tracking events cannot be looked
 * up by key. The lookups read those keys back and parse them into BidRecord. On the consumer side,
 * read returns nothing until ensureGroup has created the group. claimStale takes over entries left
 * idle in the pending list, ack clears entries from that list, and trim bounds the stream's
 * length.
 */
package com.soldarel.tracking.storage;

import com.soldarel.tracking.storage.model.BidRecord;
import com.soldarel.tracking.storage.model.QueuedEvent;
import com.soldarel.tracking.storage.model.TrackingRecord;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Range;
import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.connection.stream.Consumer;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.connection.stream.PendingMessages;
import org.springframework.data.redis.connection.stream.ReadOffset;
import org.springframework.data.redis.connection.stream.RecordId;
import org.springframework.data.redis.connection.stream.StreamOffset;
import org.springframework.data.redis.connection.stream.StreamReadOptions;
import org.springframework.data.redis.connection.stream.StreamRecords;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.types.Expiration;

/**
 * Redis 热数据存取：bid 写入 key + media_trace 索引、Stream 生产/消费、上报时查热。
 */
public class RedisHotStore {

    public static final String BID_NOT_FOUND_MSG = "bid not found";

    /**
     * Used when the constructor gets a null or blank prefix; all bid and media-trace keys start
     * with the prefix.
     */
    private static final String DEFAULT_PREFIX = "adx:";
    /**
     * Fallback stream key; every write and every consumer-group call in this class goes to this
     * one stream.
     */
    private static final String DEFAULT_STREAM = "adx:events";

    private final StringRedisTemplate redis;
    private final ObjectMapper objectMapper;
    private final String prefix;
    private final String stream;
    /**
     * Applied to both the QK key and the media-trace key, so both copies expire together.
     */
    private final Duration bidTtl;

    public RedisHotStore(StringRedisTemplate redis, ObjectMapper objectMapper,
                         String prefix, String stream, Duration bidTtl) {
        this.redis = redis;
        this.objectMapper = objectMapper;
        // Blank strings fall back just like null, so passing "" cannot produce keys with an empty
        // prefix.
        this.prefix = (prefix == null || prefix.isBlank()) ? DEFAULT_PREFIX : prefix;
        this.stream = (stream == null || stream.isBlank()) ? DEFAULT_STREAM : stream;
        // Only null or zero falls back to 24 hours; any other duration is kept exactly as given.
        this.bidTtl = (bidTtl == null || bidTtl.isZero()) ? Duration.ofHours(24) : bidTtl;
    }

    /** 写入 bid：主 key、media_trace 索引、Stream（type=bid） */
    public void recordBid(BidRecord record) {
        // Stamps the time on the caller's record before serializing, so the same timestamp appears
        // in both keys and the stream entry.
        if (record.getCreatedAt() == null) {
            record.setCreatedAt(Instant.now());
        }
        try {
            // Serialized once; the same bytes are reused for all three writes, so the key copies
            // and the stream payload are identical.
            String payload = objectMapper.writeValueAsString(record);
            // Pipelining sends the commands in one round trip but is not a transaction, and the
            // per-command replies are discarded.
            redis.executePipelined((RedisCallback<Object>) conn -> {
                byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
                long ttlMillis = bidTtl.toMillis();
                // A record without a QK is not stored under a bid key but still reaches the
                // stream.
                if (record.getQk() != null && !record.getQk().isEmpty()) {
                    // SET with PX and UPSERT overwrites any earlier value and restarts the TTL;
                    // with the default prefix, qk "abc" gives the key "adx:bid:abc".
                    conn.stringCommands().set(bidKey(record.getQk()).getBytes(StandardCharsets.UTF_8),
                            payloadBytes, Expiration.milliseconds(ttlMillis), RedisStringCommands.SetOption.UPSERT);
                }
                // The secondary index needs both media and trace id; it stores a full copy of the
                // payload, not a pointer to the QK key.
                if (record.getMedia() != null && !record.getMedia().isEmpty()
                        && record.getMediaTraceId() != null && !record.getMediaTraceId().isEmpty()) {
                    conn.stringCommands().set(mediaTraceKey(record.getMedia(), record.getMediaTraceId()).getBytes(StandardCharsets.UTF_8),
                            payloadBytes, Expiration.milliseconds(ttlMillis), RedisStringCommands.SetOption.UPSERT);
                }
                byte[] streamKey = stream.getBytes(StandardCharsets.UTF_8);
                // A LinkedHashMap keeps the field order type, then payload, in the stream entry.
                Map<byte[], byte[]> body = new LinkedHashMap<>();
                body.put("type".getBytes(StandardCharsets.UTF_8), "bid".getBytes(StandardCharsets.UTF_8));
                body.put("payload".getBytes(StandardCharsets.UTF_8), payloadBytes);
                // The entry ID is generated by Redis, so each call appends a new entry even for a
                // repeated QK.
                conn.streamCommands().xAdd(MapRecord.create(streamKey, body));
                // Spring's pipelined callback must return null; the results come back from
                // executePipelined itself.
                return null;
            });
        } catch (Exception e) {
            // Serialization and Redis errors alike surface as one unchecked exception.
            throw new RuntimeException("recordBid failed", e);
        }
    }

    /** 写入 tracking 事件到 Stream */
    public void recordTracking(TrackingRecord record) {
        if (record.getCreatedAt() == null) {
            record.setCreatedAt(Instant.now());
        }
        try {
            String payload = objectMapper.writeValueAsString(record);
            // Goes through the template's string serializer and writes only to the stream, with
            // the same type/payload field layout as bid entries.
            redis.opsForStream().add(MapRecord.create(stream, Map.of("type", "tracking", "payload", payload)).withStreamKey(stream));
        } catch (Exception e) {
            throw new RuntimeException("recordTracking failed", e);
        }
    }

    /** 按 QK 查 bid，不存在或过期返回 null */
    public BidRecord findBidByQk(String qk) {
        // Returns null both for a key never written and for one whose TTL has run out; a payload
        // that fails to parse throws instead.
        String payload = redis.opsForValue().get(bidKey(qk));
        if (payload == null) return null;
        return parseBidRecord(payload);
    }

    /** 按 media + traceId 查 bid */
    public BidRecord findBidByMediaTrace(String media, String traceId) {
        // The key is built exactly as in recordBid, e.g. media "m1" and trace "t1" give
        // "adx:media:m1:t1".
        String payload = redis.opsForValue().get(mediaTraceKey(media, traceId));
        if (payload == null) return null;
        return parseBidRecord(payload);
    }

    /** 确保消费者组存在；BUSYGROUP 时忽略，其他错误时先写入并删除一条占位记录以创建 Stream，再建组 */
    public void ensureGroup(String group) {
        try {
            // Starting at offset "0" lets a new group receive every entry already in the stream,
            // not just later ones.
            redis.opsForStream().createGroup(stream, ReadOffset.from("0"), group);
        } catch (Exception e) {
            // The group already exists, which counts as success.
            if (isBusyGroupError(e)) {
                return;
            }
            try {
                // The first createGroup can fail because the stream key does not exist yet; adding
                // and then deleting a placeholder entry leaves an empty stream that the group can
                // attach to.
                Map<String, String> initMap = Collections.singletonMap("_init", "1");
                RecordId id = redis.opsForStream().add(StreamRecords.newRecord().ofMap(initMap).withStreamKey(stream));
                if (id != null) {
                    redis.opsForStream().delete(stream, id);
                }
                // Retries with the same offset once the stream exists.
                redis.opsForStream().createGroup(stream, ReadOffset.from("0"), group);
            } catch (Exception retryEx) {
                // Another instance may create the group between the two attempts; BUSYGROUP here
                // still counts as success.
                if (!isBusyGroupError(retryEx)) {
                    throw new RuntimeException("ensureGroup failed", retryEx);
                }
            }
        }
    }

    /**
     * Walks the whole cause chain because the Redis error text is usually wrapped inside Spring
     * exceptions.
     */
    private boolean isBusyGroupError(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null && t.getMessage().contains("BUSYGROUP")) {
                return true;
            }
        }
        return false;
    }

    /** 从 Stream 读取并转为 QueuedEvent 列表；NOGROUP 时返回空列表 */
    public List<QueuedEvent> read(String group, String consumer, int count) {
        // Zero or negative counts fall back to a batch size of 100.
        if (count <= 0) {
            count = 100;
        }
        try {
            // lastConsumed in a group read asks only for entries never delivered to the group; it
            // blocks up to one second and may return an empty batch. Delivered entries stay in the
            // pending list until ack.
            List<MapRecord<String, Object, Object>> records = redis.opsForStream().read(
                    Consumer.from(group, consumer),
                    StreamReadOptions.empty().count(count).block(Duration.ofSeconds(1)),
                    StreamOffset.create(stream, ReadOffset.lastConsumed()));
            return toQueuedEvents(records);
        } catch (Exception e) {
            // Only the top-level message is checked for NOGROUP, unlike the cause-chain walk in
            // isBusyGroupError.
            if (e.getMessage() != null && e.getMessage().contains("NOGROUP")) {
                return Collections.emptyList();
            }
            throw new RuntimeException("read stream failed", e);
        }
    }

    /** 用 XPENDING + XCLAIM 抢占「消费者挂掉后留在 PEL 里」的消息（超过 minIdle 未 ack 的才会被抢） */
    public List<QueuedEvent> claimStale(String group, String consumer, Duration minIdle, int count) {
        if (count <= 0) {
            count = 100;
        }
        if (minIdle == null || minIdle.isZero()) {
            minIdle = Duration.ofMinutes(2);
        }
        try {
            // XPENDING over the whole ID range returns up to count entries, pending for any
            // consumer of the group, not just this one.
            PendingMessages pendingMessages = redis.opsForStream().pending(stream, group, Range.unbounded(), count);
            if (pendingMessages == null || !pendingMessages.iterator().hasNext()) {
                return Collections.emptyList();
            }
            // Effectively-final copy so the lambda below can use the threshold.
            Duration threshold = minIdle;
            List<String> staleIds = new ArrayList<>();
            pendingMessages.forEach(msg -> {
                // With the default 2 minutes, an entry idle for 150 s is selected and one idle for
                // 90 s is skipped.
                if (msg.getElapsedTimeSinceLastDelivery().compareTo(threshold) >= 0) {
                    staleIds.add(msg.getIdAsString());
                }
            });
            if (staleIds.isEmpty()) {
                return Collections.emptyList();
            }
            // The same threshold goes to XCLAIM as min-idle, so Redis re-checks idleness and skips
            // entries another consumer touched since XPENDING. Claiming moves the entries to this
            // consumer and resets their idle time.
            List<MapRecord<String, Object, Object>> claimed = redis.opsForStream().claim(
                    stream,
                    group,
                    consumer,
                    threshold,
                    staleIds.stream().map(RecordId::of).toArray(RecordId[]::new));
            return toQueuedEvents(claimed);
        } catch (Exception e) {
            // Any failure, including a missing group, yields an empty batch instead of an
            // exception.
            return Collections.emptyList();
        }
    }

    /** 确认消费（XACK） */
    public void ack(String group, List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // XACK only removes the IDs from the group's pending list; the entries stay in the stream
        // until trimmed.
        redis.opsForStream().acknowledge(stream, group, ids.toArray(new String[0]));
    }

    /** 裁剪 Stream，保留最近 maxLen 条 */
    public void trim(long maxLen) {
        if (maxLen <= 0) {
            return;
        }
        // approximateTrimming=false means exact MAXLEN; e.g. maxLen 1000 keeps the newest 1000
        // entries. Trimming ignores consumer-group state, so it can also remove entries that were
        // never read or acked.
        redis.opsForStream().trim(stream, maxLen, false);
    }

    public StringRedisTemplate getRedisTemplate() {
        return redis;
    }

    /**
     * Must stay in step with any other reader of these keys; qk "abc" with prefix "adx:" gives
     * "adx:bid:abc".
     */
    private String bidKey(String qk) {
        return prefix + "bid:" + qk;
    }

    /**
     * Media and trace id are joined with ":" and not escaped.
     */
    private String mediaTraceKey(String media, String traceId) {
        return prefix + "media:" + media + ":" + traceId;
    }

    private BidRecord parseBidRecord(String payload) {
        try {
            // Parse errors become unchecked exceptions, so a corrupt hot entry fails the lookup
            // rather than reading as missing.
            return objectMapper.readValue(payload, BidRecord.class);
        } catch (Exception e) {
            throw new RuntimeException("parse BidRecord failed", e);
        }
    }

    private List<QueuedEvent> toQueuedEvents(List<MapRecord<String, Object, Object>> records) {
        // A read or claim that returned null is treated as an empty batch.
        if (records == null) {
            return Collections.emptyList();
        }
        List<QueuedEvent> events = new ArrayList<>();
        for (MapRecord<String, Object, Object> rec : records) {
            Map<Object, Object> values = rec.getValue();
            QueuedEvent event = new QueuedEvent();
            // The stream entry ID is what callers later pass to ack.
            event.setId(rec.getId().getValue());
            // A missing field becomes "" rather than null, so consumers can switch on the type
            // without a null check.
            event.setType(String.valueOf(values.getOrDefault("type", "")));
            event.setPayload(String.valueOf(values.getOrDefault("payload", "")));
            events.add(event);
        }
        return events;
    }
}
