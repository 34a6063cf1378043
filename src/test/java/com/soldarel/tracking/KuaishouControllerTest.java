/*
 * End-to-end tests of /kuaishou/bid, /impression and /click through the application's HTTP server
 * on a random port. A static local HttpServer plays Baidu ADX at /adx. It answers each bid request
 * with one bid that echoes the request's tagId and uses its bidFloor as price. The bid's show and
 * click URLs point back at the same server, whose /show and /click handlers record every hit. Each
 * test checks the HTTP answer, the request sent to ADX, the Redis keys written and the entries on
 * this context's own stream.
 */
package com.soldarel.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarel.tracking.config.AppProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.domain.Range;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The three Kuaishou endpoints, with Baidu ADX and its tracking URLs played on 127.0.0.1. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class KuaishouControllerTest {

    /**
     * AES key and IV the application is configured with to encrypt the auction price; the
     * impression test decrypts with the same pair.
     */
    private static final String E_KEY = "0123456789abcdef";
    private static final String I_KEY = "fedcba9876543210";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final List<JsonNode> bidRequests = new CopyOnWriteArrayList<>();
    /**
     * Path and query of every call to /show and /click, in arrival order.
     */
    private static final List<String> hits = new CopyOnWriteArrayList<>();

    private static final HttpServer adx = TestSupport.serve(0, Map.of(
            "/adx", ex -> {
                JsonNode request = JSON.readTree(TestSupport.body(ex));
                bidRequests.add(request);
                // A fresh qk per bid lets each test find its own hits and stream entries.
                String qk = "http-" + UUID.randomUUID();
                String base = "http://127.0.0.1:" + ex.getLocalAddress().getPort();
                // The show URL keeps the ${AUCTION_PRICE} macro so the impression test can see
                // what the application puts in its place.
                TestSupport.reply(ex, JSON.writeValueAsString(Map.of("reqId", "r1", "bidId", "b1", "qk", qk,
                        "seatBid", List.of(Map.of("bid", List.of(Map.of("id", "1", "impId", "i1", "crid", "c1",
                                "tagId", request.get("tagId").asText(), "price", request.get("bidFloor").asLong(),
                                "showUrl", List.of(base + "/show?qk=" + qk + "&price=${AUCTION_PRICE}"),
                                "clickUrl", List.of(base + "/click?qk=" + qk),
                                "adm", Map.of("landdingPage", base + "/land", "packageName", "com.example.app"))))))));
            },
            "/show", ex -> {
                hits.add("show?" + ex.getRequestURI().getRawQuery());
                TestSupport.reply(ex, "");
            },
            "/click", ex -> {
                hits.add("click?" + ex.getRequestURI().getRawQuery());
                TestSupport.reply(ex, "");
            }));

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        // A stream per context keeps other test classes' entries out of streamEntries.
        registry.add("adx.redis-stream", () -> "adx:test:http:" + UUID.randomUUID());
        registry.add("adx.baidu-adx-endpoint", () -> TestSupport.base(adx) + "/adx");
        registry.add("adx.baidu-media-id", () -> "77");
        registry.add("adx.baidu-app-id", () -> "app-1");
        registry.add("adx.baidu-tag-id", () -> "tag-1");
        // The floor reappears as the bid price, so both the stored price and the decrypted
        // impression price are "150".
        registry.add("adx.baidu-bid-floor", () -> "150");
        registry.add("adx.baidu-auction-price-encryption", () -> "aes-cbc");
        registry.add("adx.baidu-auction-price-e-key", () -> E_KEY);
        registry.add("adx.baidu-auction-price-i-key", () -> I_KEY);
    }

    @LocalServerPort
    private int port;
    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private AppProperties props;

    private final HttpClient http = HttpClient.newHttpClient();

    @AfterAll
    static void stop() {
        adx.stop(0);
    }

    @Test
    void bidIsAskedOfAdxAndKeptInRedisAndOnTheStream() throws Exception {
        String traceId = "trace-" + UUID.randomUUID();
        HttpResponse<String> response = get("/kuaishou/bid?baidu_tag_id=tag-1&trace_id=" + traceId + "&callback=http%3A%2F%2Fcb%2Fk");
        assertEquals(200, response.statusCode());
        String qk = JSON.readTree(response.body()).get("qk").asText();

        // Takes the latest ADX request. params is removed before the exact comparison, because it
        // holds the whole query map and is checked by its trace_id alone.
        JsonNode request = bidRequests.get(bidRequests.size() - 1);
        assertEquals("{\"mediaId\":77,\"appId\":\"app-1\",\"tagId\":\"tag-1\",\"bidFloor\":150,\"actionTypes\":[1]}",
                JSON.writeValueAsString(((ObjectNode) request.deepCopy()).without("params")));
        assertEquals(traceId, request.get("params").get("trace_id").asText());

        // The same record is stored under adx:bid:<qk> and adx:media:kuaishou:<trace id>, with
        // equal JSON.
        JsonNode stored = JSON.readTree(redis.opsForValue().get("adx:bid:" + qk));
        assertEquals(stored, JSON.readTree(redis.opsForValue().get("adx:media:kuaishou:" + traceId)));
        assertEquals(List.of("kuaishou", traceId, "c1", "150", "com.example.app", "http://cb/k"), List.of(
                stored.get("media").asText(), stored.get("mediaTraceId").asText(), stored.get("creativeId").asText(),
                stored.get("price").asText(), stored.get("packageName").asText(), stored.get("mediaParams").get("callback").asText()));
        // Storing the bid also appends a "bid" entry whose payload contains the qk.
        assertTrue(streamEntries("bid").stream().anyMatch(p -> p.contains(qk)));
    }

    @Test
    void impressionCallsTheShowUrlWithTheEncryptedPrice() throws Exception {
        String traceId = "trace-" + UUID.randomUUID();
        String qk = bid(traceId);
        // The bid is looked up by trace id alone, since no qk is passed.
        HttpResponse<String> response = get("/kuaishou/impression?trace_id=" + traceId);
        assertEquals(200, response.statusCode());
        assertTrue(JSON.readTree(response.body()).get(0).get("ok").asBoolean());

        // substring(5) drops the "show?" prefix so the rest parses as a query. The price parameter
        // is Base64 of AES/CBC/PKCS5 ciphertext, keyed with E_KEY and with I_KEY as IV, and
        // decrypts to the floor, 150.
        String hit = hits.stream().filter(h -> h.startsWith("show?qk=" + qk)).findFirst().orElseThrow();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(E_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(I_KEY.getBytes(StandardCharsets.UTF_8)));
        byte[] price = cipher.doFinal(Base64.getDecoder().decode(TestSupport.query(hit.substring(5)).get("price")));
        assertEquals("150", new String(price, StandardCharsets.UTF_8));
        assertTrue(streamEntries("tracking").stream().anyMatch(p -> p.contains(qk) && p.contains("\"impression\"")));
    }

    @Test
    void clickCallsTheClickUrl() throws Exception {
        String qk = bid("trace-" + UUID.randomUUID());
        // This time the bid is found by qk.
        assertEquals(200, get("/kuaishou/click?qk=" + qk).statusCode());
        assertTrue(hits.contains("click?qk=" + qk));
        assertTrue(streamEntries("tracking").stream().anyMatch(p -> p.contains(qk) && p.contains("\"click\"")));
    }

    @Test
    void unknownTagIdAnswers400AndUnknownBid404() throws Exception {
        // tag-9 is not configured, so resolution fails with a 400 and its message. An unknown qk
        // answers 404 with the bid-not-found message.
        HttpResponse<String> badTag = get("/kuaishou/bid?baidu_tag_id=tag-9");
        assertEquals(List.of(400, "unknown baidu tag id: tag-9"), List.of(badTag.statusCode(), badTag.body()));
        HttpResponse<String> noBid = get("/kuaishou/impression?qk=missing");
        assertEquals(List.of(404, "bid not found"), List.of(noBid.statusCode(), noBid.body()));
    }

    /**
     * Stores a bid for this trace id and returns the qk that the ADX answer passed through.
     */
    private String bid(String traceId) throws Exception {
        return JSON.readTree(get("/kuaishou/bid?baidu_tag_id=tag-1&trace_id=" + traceId).body()).get("qk").asText();
    }

    private HttpResponse<String> get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Payloads of the stream entries of one type. */
    private List<String> streamEntries(String type) {
        // Reads the whole stream from start to end, so each caller must match its own qk inside
        // the payloads.
        return redis.opsForStream().range(props.getRedisStream(), Range.unbounded()).stream()
                .map(MapRecord::getValue)
                .filter(v -> type.equals(v.get("type")))
                .map(v -> String.valueOf(v.get("payload")))
                .toList();
    }
}
