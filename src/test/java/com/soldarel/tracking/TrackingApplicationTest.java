package com.soldarel.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.soldarel.tracking.conversionsync.ConversionSyncRunner;
import com.soldarel.tracking.conversionsync.RetryService;
import com.soldarel.tracking.worker.ColdWorker;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class TrackingApplicationTest {

    @Test
    void startWithTidbUrlMigratesTheFourTables() {
        JdbcTemplate jdbc = TestSupport.jdbc();
        jdbc.execute("DROP DATABASE IF EXISTS tracking_start");
        try (ConfigurableApplicationContext ctx = SpringApplication.run(TrackingApplication.class, "--adx.port=0",
                "--adx.tidb-url=jdbc:mysql://127.0.0.1:3306/tracking_start?user=root&createDatabaseIfNotExist=true")) {
            assertEquals(List.of("ad_bid_events", "baidu_conversions", "media_callbacks", "tracking_reports"),
                    jdbc.queryForList("SELECT table_name FROM information_schema.tables"
                            + " WHERE table_schema = 'tracking_start' ORDER BY table_name", String.class));
            assertNotNull(ctx.getBeanProvider(ColdWorker.class).getIfAvailable());
        } finally {
            jdbc.execute("DROP DATABASE IF EXISTS tracking_start");
        }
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
