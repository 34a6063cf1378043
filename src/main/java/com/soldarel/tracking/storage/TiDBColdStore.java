/*
 * Archives bids, tracking reports, conversions and media callback attempts to a MySQL-compatible
 * database through JdbcTemplate, and answers the queries that decide whether a media callback is
 * still due. migrate creates the four tables these methods use. Bids upsert on qk and conversions
 * upsert on dedupe_key, while tracking rows and callback rows are appended on every call.
 * Callbacks therefore build a history of one row per attempt, and the query methods look for a
 * success row or the latest failed row per dedupe key. Every save stamps createdAt on the caller's
 * record when it is null.
 */
package com.soldarel.tracking.storage;

import com.soldarel.tracking.storage.model.BidRecord;
import com.soldarel.tracking.storage.model.ConversionRecord;
import com.soldarel.tracking.storage.model.MediaCallbackRecord;
import com.soldarel.tracking.storage.model.TrackingRecord;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * TiDB 冷存：bid/tracking/转化/媒体回调归档及回调查询。
 */
public class TiDBColdStore {

    private final JdbcTemplate jdbc;
    private final ObjectMapper objectMapper;

    public TiDBColdStore(DataSource dataSource, ObjectMapper objectMapper) {
        // The JdbcTemplate is built once over the given pool and reused by every method.
        this.jdbc = new JdbcTemplate(dataSource);
        this.objectMapper = objectMapper;
    }

    /** 执行归档表 DDL（幂等） */
    public void migrate() {
        // CREATE TABLE IF NOT EXISTS makes reruns harmless, but it never changes an existing
        // table. The unique key on qk drives the bid upsert and the unique key on dedupe_key
        // drives the conversion upsert; media_callbacks has no unique key, so each attempt is its
        // own row.
        String[] ddls = {
                "CREATE TABLE IF NOT EXISTS ad_bid_events (\n"
                        + "    id BIGINT AUTO_INCREMENT PRIMARY KEY,\n"
                        + "    qk VARCHAR(128) NOT NULL,\n"
                        + "    media VARCHAR(64),\n"
                        + "    media_trace_id VARCHAR(255),\n"
                        + "    req_id VARCHAR(512),\n"
                        + "    bid_id VARCHAR(128),\n"
                        + "    creative_id VARCHAR(128),\n"
                        + "    imp_id VARCHAR(128),\n"
                        + "    tag_id VARCHAR(128),\n"
                        + "    price BIGINT UNSIGNED,\n"
                        + "    show_urls JSON,\n"
                        + "    click_urls JSON,\n"
                        + "    landing_page TEXT,\n"
                        + "    app_store_link TEXT,\n"
                        + "    package_name VARCHAR(255),\n"
                        + "    media_params JSON,\n"
                        + "    created_at TIMESTAMP(3) NOT NULL,\n"
                        + "    UNIQUE KEY uk_ad_bid_events_qk (qk),\n"
                        + "    KEY idx_ad_bid_events_media_trace (media, media_trace_id),\n"
                        + "    KEY idx_ad_bid_events_created_at (created_at)\n"
                        + ")\n",
                "CREATE TABLE IF NOT EXISTS tracking_reports (\n"
                        + "    id BIGINT AUTO_INCREMENT PRIMARY KEY,\n"
                        + "    qk VARCHAR(128),\n"
                        + "    kind VARCHAR(32) NOT NULL,\n"
                        + "    tracking_url TEXT NOT NULL,\n"
                        + "    status INT NOT NULL,\n"
                        + "    ok TINYINT(1) NOT NULL,\n"
                        + "    created_at TIMESTAMP(3) NOT NULL,\n"
                        + "    KEY idx_tracking_reports_qk_kind_created_at (qk, kind, created_at)\n"
                        + ")\n",
                "CREATE TABLE IF NOT EXISTS baidu_conversions (\n"
                        + "    id BIGINT AUTO_INCREMENT PRIMARY KEY,\n"
                        + "    dedupe_key VARCHAR(255),\n"
                        + "    qk VARCHAR(128),\n"
                        + "    media VARCHAR(64),\n"
                        + "    date_value VARCHAR(16),\n"
                        + "    appsid VARCHAR(128),\n"
                        + "    customer_name VARCHAR(128),\n"
                        + "    device_id VARCHAR(255),\n"
                        + "    conv DOUBLE,\n"
                        + "    payment DOUBLE,\n"
                        + "    act INT,\n"
                        + "    tu VARCHAR(128),\n"
                        + "    clk_time VARCHAR(32),\n"
                        + "    created_at TIMESTAMP(3) NOT NULL,\n"
                        + "    UNIQUE KEY uk_baidu_conversions_dedupe (dedupe_key),\n"
                        + "    KEY idx_baidu_conversions_qk_act_created_at (qk, act, created_at),\n"
                        + "    KEY idx_baidu_conversions_device_id (device_id)\n"
                        + ")\n",
                "CREATE TABLE IF NOT EXISTS media_callbacks (\n"
                        + "    id BIGINT AUTO_INCREMENT PRIMARY KEY,\n"
                        + "    dedupe_key VARCHAR(255),\n"
                        + "    media VARCHAR(64) NOT NULL,\n"
                        + "    qk VARCHAR(128),\n"
                        + "    callback_url TEXT NOT NULL,\n"
                        + "    event_type INT NOT NULL,\n"
                        + "    event_time_ms BIGINT NOT NULL,\n"
                        + "    purchase DOUBLE,\n"
                        + "    status INT NOT NULL,\n"
                        + "    ok TINYINT(1) NOT NULL,\n"
                        + "    attempt INT NOT NULL DEFAULT 1,\n"
                        + "    response_body TEXT,\n"
                        + "    error_message TEXT,\n"
                        + "    created_at TIMESTAMP(3) NOT NULL,\n"
                        + "    KEY idx_media_callbacks_dedupe_ok_created_at (dedupe_key, ok, created_at),\n"
                        + "    KEY idx_media_callbacks_qk_created_at (qk, created_at),\n"
                        + "    KEY idx_media_callbacks_media_event_created_at (media, event_type, created_at)\n"
                        + ")\n"
        };
        // The statements run in order; the first failure propagates and the remaining tables are
        // not created.
        for (String ddl : ddls) {
            jdbc.execute(ddl);
        }
        try {
            // Because CREATE TABLE IF NOT EXISTS leaves existing columns as they are, this brings
            // req_id to VARCHAR(512) on a table that already existed. Any error is swallowed, so a
            // failure here goes unnoticed.
            jdbc.execute("ALTER TABLE ad_bid_events MODIFY COLUMN req_id VARCHAR(512)");
        } catch (Exception ignored) {
            // ignore if already applied
        }
    }

    /** 按 qk 幂等写入 bid */
    public void saveBid(BidRecord record) {
        // qk is the NOT NULL unique key the upsert relies on, so a blank one is refused before
        // touching the database.
        if (record.getQk() == null || record.getQk().isBlank()) {
            throw new IllegalArgumentException("qk is required");
        }
        // Written only on first insert; the upsert below does not update created_at, so re-saving
        // a qk keeps the original time.
        if (record.getCreatedAt() == null) {
            record.setCreatedAt(Instant.now());
        }
        // Lists and maps are stored as JSON text; a null field is written as the JSON literal null
        // rather than SQL NULL.
        String showUrls = toJson(record.getShowUrls());
        String clickUrls = toJson(record.getClickUrls());
        String mediaParams = toJson(record.getMediaParams());
        // On a duplicate qk, every column except qk and created_at is overwritten with the new
        // values, so saving the same bid twice leaves one row.
        jdbc.update(
                "INSERT INTO ad_bid_events (\n"
                        + "    qk, media, media_trace_id, req_id, bid_id, creative_id, imp_id, tag_id, price,\n"
                        + "    show_urls, click_urls, landing_page, app_store_link, package_name,\n"
                        + "    media_params, created_at\n"
                        + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n"
                        + "ON DUPLICATE KEY UPDATE\n"
                        + "    media = VALUES(media),\n"
                        + "    media_trace_id = VALUES(media_trace_id),\n"
                        + "    req_id = VALUES(req_id),\n"
                        + "    bid_id = VALUES(bid_id),\n"
                        + "    creative_id = VALUES(creative_id),\n"
                        + "    imp_id = VALUES(imp_id),\n"
                        + "    tag_id = VALUES(tag_id),\n"
                        + "    price = VALUES(price),\n"
                        + "    show_urls = VALUES(show_urls),\n"
                        + "    click_urls = VALUES(click_urls),\n"
                        + "    landing_page = VALUES(landing_page),\n"
                        + "    app_store_link = VALUES(app_store_link),\n"
                        + "    package_name = VALUES(package_name),\n"
                        + "    media_params = VALUES(media_params)\n",
                record.getQk(),
                record.getMedia(),
                record.getMediaTraceId(),
                record.getReqId(),
                record.getBidId(),
                record.getCreativeId(),
                record.getImpId(),
                record.getTagId(),
                record.getPrice(),
                showUrls,
                clickUrls,
                record.getLandingPage(),
                record.getAppStoreLink(),
                record.getPackageName(),
                mediaParams,
                Timestamp.from(record.getCreatedAt()));
    }

    /** 追加一条 tracking 记录 */
    public void saveTracking(TrackingRecord record) {
        // Tracking rows are plain inserts, so repeated reports for the same qk and kind each add a
        // row.
        if (record.getCreatedAt() == null) {
            record.setCreatedAt(Instant.now());
        }
        jdbc.update(
                "INSERT INTO tracking_reports (qk, kind, tracking_url, status, ok, created_at)\n"
                        + "VALUES (?, ?, ?, ?, ?, ?)\n",
                record.getQk(),
                record.getKind(),
                record.getUrl(),
                record.getStatus(),
                record.isOk() ? 1 : 0,
                Timestamp.from(record.getCreatedAt()));
    }

    /**
     * Upserts on dedupe_key. A duplicate key updates only media, conv, payment and clk_time, and
     * keeps the other columns from the first insert. A null dedupe_key never collides under MySQL
     * unique-key rules, so such rows are always inserted.
     */
    public void saveConversion(ConversionRecord record) {
        if (record.getCreatedAt() == null) {
            record.setCreatedAt(Instant.now());
        }
        jdbc.update(
                "INSERT INTO baidu_conversions (\n"
                        + "    dedupe_key, qk, media, date_value, appsid, customer_name, device_id, conv,\n"
                        + "    payment, act, tu, clk_time, created_at\n"
                        + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n"
                        + "ON DUPLICATE KEY UPDATE\n"
                        + "    media = VALUES(media),\n"
                        + "    conv = VALUES(conv),\n"
                        + "    payment = VALUES(payment),\n"
                        + "    clk_time = VALUES(clk_time)\n",
                record.getDedupeKey(),
                record.getQk(),
                record.getMedia(),
                record.getDate(),
                record.getAppSid(),
                record.getCustomerName(),
                record.getDeviceId(),
                record.getConv(),
                record.getPayment(),
                record.getAct(),
                record.getTu(),
                record.getClkTime(),
                Timestamp.from(record.getCreatedAt()));
    }

    /**
     * Appends one row per call, so retries build a history that pendingMediaCallbacks and the
     * success checks read back.
     */
    public void saveMediaCallback(MediaCallbackRecord record) {
        if (record.getCreatedAt() == null) {
            record.setCreatedAt(Instant.now());
        }
        // A non-positive attempt is stored as 1; e.g. 0 gives 1, while 3 stays 3.
        int attempt = record.getAttempt() > 0 ? record.getAttempt() : 1;
        jdbc.update(
                "INSERT INTO media_callbacks (\n"
                        + "    dedupe_key, media, qk, callback_url, event_type, event_time_ms, purchase,\n"
                        + "    status, ok, attempt, response_body, error_message, created_at\n"
                        + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)\n",
                record.getDedupeKey(),
                record.getMedia(),
                record.getQk(),
                record.getCallbackUrl(),
                record.getEventType(),
                record.getEventTimeMs(),
                record.getPurchase(),
                record.getStatus(),
                record.isOk() ? 1 : 0,
                attempt,
                record.getResponseBody(),
                record.getErrorMessage(),
                Timestamp.from(record.getCreatedAt()));
    }

    /**
     * Returns false for a blank key without querying, so callers treat such callbacks as never
     * delivered.
     */
    public boolean successfulCallbackExists(String dedupeKey) {
        if (dedupeKey == null || dedupeKey.isBlank()) {
            return false;
        }
        // COUNT returns a single row, so LIMIT 1 does not cap the count; any value above 0 means
        // at least one success row exists.
        Integer count = jdbc.queryForObject(
                "SELECT COUNT(1) FROM media_callbacks WHERE dedupe_key = ? AND ok = 1 LIMIT 1",
                Integer.class,
                dedupeKey);
        return count != null && count > 0;
    }

    /** 幂等判断：精确去重键命中，或旧去重键加事件类型命中成功记录。 */
    public boolean successfulCallbackExistsForEvent(String dedupeKey, String legacyDedupeKey, int eventType) {
        // Only the exact key is checked for blankness; legacyDedupeKey may be null.
        if (dedupeKey == null || dedupeKey.isBlank()) {
            return false;
        }
        // Matches a success row either by the exact key, or by the legacy key together with the
        // same event_type. For example, a row with the legacy key and event_type 2 satisfies a
        // check for event 2 but not for event 3. A null legacyDedupeKey compares as unknown in
        // SQL, so then only the exact key can match.
        Integer count = jdbc.queryForObject(
                "SELECT COUNT(1)\n"
                        + "FROM media_callbacks\n"
                        + "WHERE ok = 1\n"
                        + "  AND (\n"
                        + "    dedupe_key = ?\n"
                        + "    OR (dedupe_key = ? AND event_type = ?)\n"
                        + "  )\n"
                        + "LIMIT 1\n",
                Integer.class,
                dedupeKey,
                legacyDedupeKey,
                eventType);
        return count != null && count > 0;
    }

    /** 按 dedupeKey 取最新一条回调记录，仅当该条失败且该键无成功记录时返回。 */
    public List<MediaCallbackRecord> pendingMediaCallbacks(String media, int limit) {
        // A non-positive limit falls back to 100 rows.
        if (limit <= 0) {
            limit = 100;
        }
        // The subquery takes the highest id per non-empty dedupe key for this media as the latest
        // attempt, and the outer query keeps it only if that attempt failed. NOT EXISTS then drops
        // keys with any success row, without filtering by media. For example, key K with failed
        // rows 5 and 9 returns row 9, but a success row 7 removes K entirely. Results come oldest
        // first, up to the limit.
        return jdbc.query(
                "SELECT m.dedupe_key, m.media, m.qk, m.callback_url, m.event_type, m.event_time_ms,\n"
                        + "       m.purchase, m.status, m.ok, m.attempt, m.response_body, m.error_message, m.created_at\n"
                        + "FROM media_callbacks m\n"
                        + "JOIN (\n"
                        + "    SELECT dedupe_key, MAX(id) AS id\n"
                        + "    FROM media_callbacks\n"
                        + "    WHERE media = ? AND dedupe_key IS NOT NULL AND dedupe_key != ''\n"
                        + "    GROUP BY dedupe_key\n"
                        + ") latest ON latest.id = m.id\n"
                        + "WHERE m.media = ? AND m.ok = 0\n"
                        + "  AND NOT EXISTS (\n"
                        + "    SELECT 1 FROM media_callbacks ok_cb\n"
                        + "    WHERE ok_cb.dedupe_key = m.dedupe_key AND ok_cb.ok = 1\n"
                        + "  )\n"
                        + "ORDER BY m.created_at ASC\n"
                        + "LIMIT ?\n",
                (rs, rowNum) -> {
                    MediaCallbackRecord r = new MediaCallbackRecord();
                    r.setDedupeKey(rs.getString("dedupe_key"));
                    r.setMedia(rs.getString("media"));
                    r.setQk(rs.getString("qk"));
                    r.setCallbackUrl(rs.getString("callback_url"));
                    // getInt, getLong and getDouble return 0 for SQL NULL, so a NULL purchase
                    // reads back as 0.0.
                    r.setEventType(rs.getInt("event_type"));
                    r.setEventTimeMs(rs.getLong("event_time_ms"));
                    r.setPurchase(rs.getDouble("purchase"));
                    r.setStatus(rs.getInt("status"));
                    // Always false here, since the query keeps only rows with ok = 0.
                    r.setOk(rs.getInt("ok") == 1);
                    r.setAttempt(rs.getInt("attempt"));
                    r.setResponseBody(rs.getString("response_body"));
                            r.setErrorMessage(rs.getString("error_message"));
                            // created_at is NOT NULL in the schema, but the null check keeps a bad
                            // row from throwing.
                            Timestamp ts = rs.getTimestamp("created_at");
                            if (ts != null) {
                                r.setCreatedAt(ts.toInstant());
                            }
                    return r;
                },
                media, media, limit);
    }

    private String toJson(Object value) {
        if (value == null) {
            // Produces the JSON text null, which the JSON columns accept as a JSON value rather
            // than SQL NULL.
            return "null";
        }
        try {
            return objectMapper.writeValueAsString(value);
        } catch (Exception e) {
            // Serialization errors become unchecked exceptions and abort the save before any SQL
            // runs.
            throw new RuntimeException("JSON serialize failed", e);
        }
    }
}
