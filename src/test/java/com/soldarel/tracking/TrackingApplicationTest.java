package com.soldarel.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.soldarel.tracking.conversionsync.ConversionSyncRunner;
import com.soldarel.tracking.conversionsync.RetryService;
import com.soldarel.tracking.worker.ColdWorker;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

class TrackingApplicationTest {

    @Test
    void startWithTidbUrlMigratesTheFourTablesAndCloseReleasesTheLeaderLocks() throws Exception {
        JdbcTemplate jdbc = TestSupport.jdbc();
        jdbc.execute("DROP DATABASE IF EXISTS tracking_start");
        List<String> locks = List.of("adx:lock:kuaishou:conversion-sync", "adx:lock:kuaishou:callback-retry");
        LettuceConnectionFactory factory = new LettuceConnectionFactory("127.0.0.1", 6379);
        factory.afterPropertiesSet();
        StringRedisTemplate redis = new StringRedisTemplate(factory);
        try (ConfigurableApplicationContext ctx = SpringApplication.run(TrackingApplication.class, "--adx.port=0",
                "--adx.tidb-url=jdbc:mysql://127.0.0.1:3306/tracking_start?user=root&createDatabaseIfNotExist=true",
                "--adx.redis-stream=adx:test:start:" + UUID.randomUUID(),
                "--adx.baidu-conversion-base-url=http://127.0.0.1:" + TestSupport.freePort(),
                "--adx.conversion-sync-enabled=true", "--adx.callback-retry-enabled=true")) {
            assertEquals(List.of("ad_bid_events", "baidu_conversions", "media_callbacks", "tracking_reports"),
                    jdbc.queryForList("SELECT table_name FROM information_schema.tables"
                            + " WHERE table_schema = 'tracking_start' ORDER BY table_name", String.class));
            assertNotNull(ctx.getBeanProvider(ColdWorker.class).getIfAvailable());
            TestSupport.await(() -> redis.countExistingKeys(locks) == 2);
        } finally {
            jdbc.execute("DROP DATABASE IF EXISTS tracking_start");
        }
        assertEquals(0, redis.countExistingKeys(locks));
        factory.destroy();
    }

    @Test
    void startWithoutTidbUrlListensOnAdxPortWithoutSyncRetryOrColdWorker() throws Exception {
        int port = TestSupport.freePort();
        try (ConfigurableApplicationContext ctx = SpringApplication.run(TrackingApplication.class, "--adx.port=" + port)) {
            assertEquals(port, ((ServletWebServerApplicationContext) ctx).getWebServer().getPort());
            assertNull(ctx.getBeanProvider(ColdWorker.class).getIfAvailable());
            assertNull(ctx.getBeanProvider(ConversionSyncRunner.class).getIfAvailable());
            assertNull(ctx.getBeanProvider(RetryService.class).getIfAvailable());
        }
    }
}
