/*
 * Integration tests of ConversionSyncRunner and RetryService against one local HttpServer. The
 * server plays both Baidu's paged conversion API and Kuaishou's callback endpoint. The handlers
 * share static state with the tests (recorded queries and callbacks, the pages to serve, and the
 * code to answer with), and this state is reset before each test along with the media_callbacks
 * table. A test stores a Kuaishou bid whose mediaParams carry the callback URL, sets the pages and
 * runs one sync. It then checks the SyncResult counts, the queries sent, the callbacks received
 * and the TiDB rows.
 */
package com.soldarel.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.tracking.conversionsync.ConversionSyncRunner;
import com.soldarel.tracking.conversionsync.ConversionSyncService.SyncResult;
import com.soldarel.tracking.conversionsync.RetryService;
import com.soldarel.tracking.storage.RedisHotStore;
import com.soldarel.tracking.storage.model.BidRecord;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Conversion sync and callback retry, with Baidu's conversion API and Kuaishou's callback endpoint
 * played on 127.0.0.1.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE)
class ConversionSyncTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Copy-on-write lists, because the server handlers add to them on server threads while the
     * test thread reads them.
     */
    private static final List<JsonNode> queries = new CopyOnWriteArrayList<>();
    private static final List<Map<String, String>> callbacks = new CopyOnWriteArrayList<>();
    /** Pages that the conversion API answers, and the baseResponse code it answers with. */
    private static volatile List<List<Map<String, Object>>> pages = List.of();
    /**
     * Volatile, so a value the test thread sets is seen by the handler threads.
     */
    private static volatile int code = 200;

    /**
     * Port 0 takes any free port. The static field is set before settings() runs, so its base URL
     * can go into the properties.
     */
    private static final HttpServer outside = TestSupport.serve(0, Map.of(
            "/media/order-stimulate/payment", ex -> {
                JsonNode query = JSON.readTree(TestSupport.body(ex));
                queries.add(query);
                // The request's pageSize field carries the 1-based page number, not a size: page 1
                // answers pages.get(0). The answer's pageSize is the page count, e.g. 2 in the
                // first test.
                int page = query.get("pageSize").asInt();
                TestSupport.reply(ex, JSON.writeValueAsString(Map.of(
                        "baseResponse", Map.of("code", code, "msg", "m" + code),
                        "pageSize", pages.size(), "data", pages.get(page - 1))));
            },
            "/kuaishou/callback", ConversionSyncTest::kuaishouCallback));

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        // Points the application at the fake API and sets the customer name and secret that sign
        // each query. The extra-act-map entry adds Kuaishou event type 7 for act 2, on top of the
        // event type act 2 already gives.
        registry.add("adx.tidb-url", () -> TestSupport.TIDB_URL);
        registry.add("adx.redis-stream", () -> "adx:test:sync:" + UUID.randomUUID());
        registry.add("adx.baidu-conversion-base-url", () -> TestSupport.base(outside) + "/");
        registry.add("adx.baidu-customer-name", () -> "customer-1");
        registry.add("adx.baidu-secret", () -> "secret-1");
        registry.add("adx.kuaishou-extra-act-map.2", () -> "7");
    }

    @Autowired
    private ConversionSyncRunner runner;
    @Autowired
    private RetryService retryService;
    @Autowired
    private RedisHotStore hotStore;

    private final JdbcTemplate jdbc = TestSupport.jdbc();

    @BeforeEach
    void reset() {
        queries.clear();
        callbacks.clear();
        code = 200;
        // Only media_callbacks is cleared. Conversion and bid rows are told apart by fresh qk
        // values instead.
        jdbc.execute("DELETE FROM media_callbacks");
    }

    @AfterAll
    static void stop() {
        outside.stop(0);
    }

    @Test
    void matchedPaymentGivesOneCallbackPerEventTypeOnlyOnce() throws Exception {
        // The callback URL carries its own parameter cid=9, which every callback must keep.
        String qk = storeBid(TestSupport.base(outside) + "/kuaishou/callback?cid=9");
        String unmatched = "none-" + UUID.randomUUID();
        // Page 1 holds an act 2 payment for the stored bid, and page 2 a payment for a qk with no
        // bid. That gives 2 fetched and 1 matched, and act 2 gives 2 callbacks.
        pages = List.of(List.of(payment(qk, 2, 12.5)), List.of(payment(unmatched, 1, 0)));

        SyncResult first = runner.runOnce();
        // The order is fetched, matched, sent, skipped, failed; the unmatched payment counts as
        // skipped.
        assertEquals(List.of(2, 1, 2, 1, 0), List.of(first.fetched, first.matched, first.sent, first.skipped, first.failed));
        assertEquals(List.of(1, 2), queries.stream().map(q -> q.get("pageSize").asInt()).toList());
        for (JsonNode q : queries) {
            assertEquals("customer-1", q.get("customerName").asText());
            // Each query is signed with the MD5 hex of timestamp, secret and randomStr joined in
            // that order, and asks for acts 1 to 6 and 8.
            assertEquals(md5(q.get("timestamp").asLong() + "secret-1" + q.get("randomStr").asText()), q.get("sign").asText());
            assertEquals("[1,2,3,4,5,6,8]", q.get("acts").toString());
        }
        assertEquals(2, callbacks.size());
        // Act 2 yields event_type 3 with the payment at two decimals (12.5 gives "12.50") and the
        // extra event_type 7 without an amount. Building a map ignores which callback came first.
        assertEquals(Map.of("3", "12.50", "7", "none"), Map.of(
                callbacks.get(0).get("event_type"), callbacks.get(0).getOrDefault("purchase_amount", "none"),
                callbacks.get(1).get("event_type"), callbacks.get(1).getOrDefault("purchase_amount", "none")));
        assertTrue(callbacks.stream().allMatch(c -> "9".equals(c.get("cid"))));
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM media_callbacks WHERE qk = ? AND ok = 1", Integer.class, qk));
        // Every fetched payment is kept in baidu_conversions, with an empty media when no bid
        // matched.
        assertEquals("kuaishou", jdbc.queryForObject("SELECT media FROM baidu_conversions WHERE qk = ?", String.class, qk));
        assertEquals("", jdbc.queryForObject("SELECT media FROM baidu_conversions WHERE qk = ?", String.class, unmatched));

        // A second run over the same pages sends nothing: both callbacks count as already sent,
        // and the endpoint still has only 2.
        SyncResult second = runner.runOnce();
        assertEquals(List.of(0, 2), List.of(second.sent, second.alreadySent));
        assertEquals(2, callbacks.size());
    }

    @Test
    void baseResponseOtherThan200FailsTheRun() {
        // An empty page answered with code 401 makes runOnce throw an IOException whose message
        // holds the code and msg.
        pages = List.of(List.of());
        code = 401;
        IOException e = assertThrows(IOException.class, runner::runOnce);
        assertTrue(e.getMessage().contains("401 m401"), e.getMessage());
    }

    @Test
    void unreachableCallbackIsStoredFailedAndRetriedUntilItSucceeds() throws Exception {
        // Nothing listens on this port yet, so the first callback attempt fails.
        int port = TestSupport.freePort();
        String qk = storeBid("http://127.0.0.1:" + port + "/kuaishou/callback");
        // Act 1 with payment 0 gives one callback, event_type 1.
        pages = List.of(List.of(payment(qk, 1, 0)));

        SyncResult sync = runner.runOnce();
        assertEquals(List.of(0, 1), List.of(sync.sent, sync.failed));
        // The failed callback is still stored: status 0, ok false, attempt 1 and an error message.
        Map<String, Object> failed = jdbc.queryForMap("SELECT status, ok, attempt, error_message FROM media_callbacks WHERE qk = ?", qk);
        assertEquals(List.of(0, false, 1), List.of(failed.get("status"), failed.get("ok"), failed.get("attempt")));
        assertNotNull(failed.get("error_message"));

        // Serving on that same port lets the retry reach the callback URL stored earlier.
        HttpServer kuaishou = TestSupport.serve(port, Map.of("/kuaishou/callback", ConversionSyncTest::kuaishouCallback));
        try {
            // The retry fetches the one failed row, sends it, and updates it to ok with attempt 2
            // and no error. A second retry then finds nothing to fetch.
            RetryService.RetryResult retry = retryService.retryKuaishouCallbacks(100);
            assertEquals(List.of(1, 1), List.of(retry.fetched, retry.sent));
            assertEquals("1", callbacks.get(0).get("event_type"));
            Map<String, Object> retried = jdbc.queryForMap("SELECT ok, attempt, error_message FROM media_callbacks WHERE qk = ? AND ok = 1", qk);
            assertEquals(2, retried.get("attempt"));
            assertNull(retried.get("error_message"));
            assertEquals(0, retryService.retryKuaishouCallbacks(100).fetched);
        } finally {
            kuaishou.stop(0);
        }
    }

    /**
     * Records the parsed query parameters of each callback and answers with result 1.
     */
    private static void kuaishouCallback(HttpExchange ex) throws IOException {
        callbacks.add(TestSupport.query(ex.getRequestURI().getRawQuery()));
        TestSupport.reply(ex, "{\"result\":1}");
    }

    private String storeBid(String callback) {
        BidRecord bid = new BidRecord();
        bid.setQk("sync-" + UUID.randomUUID());
        bid.setMedia("kuaishou");
        bid.setMediaParams(Map.of("callback", callback));
        hotStore.recordBid(bid);
        return bid.getQk();
    }

    /**
     * act picks the Kuaishou event types and payment supplies the purchase amount.
     */
    private static Map<String, Object> payment(String qk, int act, double amount) {
        return Map.of("qk", qk, "act", act, "payment", amount, "date", "20260101", "deviceid", "dev-1");
    }

    private static String md5(String raw) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(raw.getBytes(StandardCharsets.UTF_8)));
    }
}
