/*
 * Integration tests of the background worker that copies Redis event stream entries into TiDB
 * tables. Each context gets its own stream name from a random uuid property, so pending counts
 * only see this class's entries. Records are written through RedisHotStore or a raw XADD. The
 * tests then poll TiDB and the worker group's pending list with TestSupport.await until the worker
 * has caught up.
 */
package com.soldarel.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.soldarel.tracking.config.AppProperties;
import com.soldarel.tracking.storage.RedisHotStore;
import com.soldarel.tracking.storage.model.BidRecord;
import com.soldarel.tracking.storage.model.TrackingRecord;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Range;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.jdbc.core.JdbcTemplate;

/** The cold worker that the service starts moves stream entries into TiDB. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE, properties = {
        "adx.tidb-url=" + TestSupport.TIDB_URL, "adx.redis-stream=adx:test:cold:${random.uuid}"})
class ColdWorkerTest {

    @Autowired
    private RedisHotStore hotStore;
    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private AppProperties props;
    @Autowired
    private ObjectMapper objectMapper;

    // Plain JdbcTemplate from TestSupport, outside the Spring context, used to read the tables the
    // worker writes.
    private final JdbcTemplate jdbc = TestSupport.jdbc();

    @Test
    void bidAndTrackingEntriesAreArchivedAndAcked() throws Exception {
        // A fresh qk per run keeps rows from earlier runs out of the counts, since these tables
        // are never cleared here.
        String qk = "cold-" + UUID.randomUUID();
        BidRecord bid = new BidRecord();
        bid.setQk(qk);
        bid.setMedia("kuaishou");
        bid.setPrice(150);
        bid.setShowUrls(List.of("http://127.0.0.1/show"));
        bid.setMediaParams(Map.of("callback", "http://127.0.0.1/cb"));
        hotStore.recordBid(bid);
        hotStore.recordTracking(tracking(qk));

        // The worker runs asynchronously, so both rows are awaited before reading. The checked
        // columns show that lists and maps are archived as JSON text: the show URLs as a JSON
        // array and mediaParams as a JSON object.
        TestSupport.await(() -> count("tracking_reports", qk) == 1 && count("ad_bid_events", qk) == 1);
        Map<String, Object> row = jdbc.queryForMap("SELECT media, price, show_urls, media_params FROM ad_bid_events WHERE qk = ?", qk);
        assertEquals("kuaishou", row.get("media"));
        assertEquals(150L, ((Number) row.get("price")).longValue());
        assertEquals("[\"http://127.0.0.1/show\"]", row.get("show_urls"));
        assertEquals("{\"callback\":\"http://127.0.0.1/cb\"}", row.get("media_params"));
        // Writing the rows is not enough: both entries must also be acknowledged, leaving nothing
        // pending in the worker group.
        TestSupport.await(() -> pending() == 0);
    }

    @Test
    void unknownTypeStaysPendingWhileTheRestOfItsBatchIsArchived() throws Exception {
        // An entry of unknown type must not hold back its batch. The tracking entry beside it is
        // archived and acknowledged, while the "mystery" entry stays pending.
        String qk = "cold-" + UUID.randomUUID();
        // One script adds both entries, so the worker reads them in one batch.
        redis.execute(RedisScript.of("redis.call('XADD', KEYS[1], '*', 'type', 'mystery', 'payload', '{}') "
                + "return redis.call('XADD', KEYS[1], '*', 'type', 'tracking', 'payload', ARGV[1])", String.class),
                List.of(props.getRedisStream()), objectMapper.writeValueAsString(tracking(qk)));

        TestSupport.await(() -> count("tracking_reports", qk) == 1 && pending() == 1);
        // After two more seconds of worker passes, both counts are unchanged: the unknown entry is
        // still pending and the tracking row was not written again.
        Thread.sleep(2000);
        assertEquals(1, pending());
        assertEquals(1, count("tracking_reports", qk));
        // Acknowledges whatever is left, so this stream's pending list is empty after the test.
        redis.opsForStream().pending(props.getRedisStream(), props.getWorkerGroup(), Range.unbounded(), 10L)
                .forEach(msg -> redis.opsForStream().acknowledge(props.getRedisStream(), props.getWorkerGroup(), msg.getId()));
    }

    private static TrackingRecord tracking(String qk) {
        TrackingRecord record = new TrackingRecord();
        record.setQk(qk);
        record.setKind("impression");
        record.setUrl("http://127.0.0.1/show");
        record.setStatus(200);
        record.setOk(true);
        return record;
    }

    // The table name is spliced into the SQL text while qk is bound. The result is 0 until the
    // worker has written the row.
    private int count(String table, String qk) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE qk = ?", Integer.class, qk);
    }

    // Entries delivered to the worker group but not yet acknowledged, summed over all its
    // consumers.
    private long pending() {
        return redis.opsForStream().pending(props.getRedisStream(), props.getWorkerGroup()).getTotalPendingMessages();
    }
}
