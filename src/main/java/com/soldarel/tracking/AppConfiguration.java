/*
 * Builds the application's Spring beans: a Redis connection, hot store, lock and leader election,
 * an optional TiDB cold store, the Baidu and Kuaishou clients, the conversion-sync and retry
 * services, a cold worker and a media placement. When the TiDB URL is blank, the cold-store bean
 * is null, and the sync service, its runner, the retry service and the cold worker return null in
 * turn. The nested BackgroundTasks runner then starts only the loops whose beans exist. Two of
 * those loops run under Redis leader locks. All of them watch one shared stop flag that is set
 * when the context closes.
 */
package com.soldarel.tracking;

import com.soldarel.tracking.baidu.AdxClient;
import com.soldarel.tracking.baidu.AuctionPriceEncoder;
import com.soldarel.tracking.baidu.ConversionClient;
import com.soldarel.tracking.config.AppProperties;
import com.soldarel.tracking.conversionsync.ConversionSyncRunner;
import com.soldarel.tracking.conversionsync.ConversionSyncService;
import com.soldarel.tracking.conversionsync.RetryService;
import com.soldarel.tracking.httpapi.MediaPlacement;
import com.soldarel.tracking.leader.LeaderElection;
import com.soldarel.tracking.media.kuaishou.KuaishouClient;
import com.soldarel.tracking.storage.RedisHotStore;
import com.soldarel.tracking.storage.RedisLock;
import com.soldarel.tracking.storage.TiDBColdStore;
import com.soldarel.tracking.worker.ColdWorker;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

@Configuration
public class AppConfiguration {

  private static final Logger log = LoggerFactory.getLogger(AppConfiguration.class);

  @Autowired
  private AppProperties props;

  // ==================== Redis ====================

  @Bean
  public RedisConnectionFactory redisConnectionFactory() {
    // The address is split at its first colon only. For example, "cache.local:6380" gives host
    // "cache.local" and port 6380, while "cache.local" alone falls back to port 6379. A
    // non-numeric port throws NumberFormatException and aborts startup.
    String addr = props.getRedisAddr();
    String[] parts = addr.split(":", 2);
    String host = parts[0];
    int port = parts.length > 1 ? Integer.parseInt(parts[1]) : 6379;

    RedisStandaloneConfiguration cfg = new RedisStandaloneConfiguration(host, port);
    cfg.setDatabase(props.getRedisDb());
    // A null or blank username or password leaves that field unset on the configuration rather
    // than sending an empty credential.
    if (props.getRedisUsername() != null && !props.getRedisUsername().isBlank()) {
      cfg.setUsername(props.getRedisUsername());
    }
    if (props.getRedisPassword() != null && !props.getRedisPassword().isBlank()) {
      cfg.setPassword(props.getRedisPassword());
    }

    return new LettuceConnectionFactory(cfg);
  }

  @Bean
  public StringRedisTemplate stringRedisTemplate(RedisConnectionFactory factory) {
    return new StringRedisTemplate(factory);
  }

  @Bean
  public RedisHotStore redisHotStore(StringRedisTemplate redis, ObjectMapper objectMapper) {
    // Every hot-store key uses the "adx:" prefix, which the leader lock names below share. The
    // stream name and the bid TTL come straight from the properties.
    return new RedisHotStore(redis, objectMapper, "adx:", props.getRedisStream(), props.getBidTtl());
  }

  @Bean
  public RedisLock redisLock(StringRedisTemplate redis) {
    return new RedisLock(redis);
  }

  @Bean
  public LeaderElection leaderElection(RedisLock redisLock) {
    return new LeaderElection(redisLock);
  }

  // ==================== TiDB ====================

  @Bean
  public TiDBColdStore tiDBColdStore(ObjectMapper objectMapper) {
    String url = props.getTidbUrl();
    // Returning null here is the switch that disables the sync service, its runner, the retry
    // service and the cold worker. Each of those beans takes the cold store as @Nullable and
    // checks it.
    if (url == null || url.isBlank()) {
      log.info("TiDB URL is empty; cold storage disabled");
      return null;
    }

    try {
      DataSource ds = createDataSource(url, props.getTidbUsername(), props.getTidbPassword());
      TiDBColdStore store = new TiDBColdStore(ds, objectMapper);
      // Migration runs while the bean is being created. Any failure while opening or migrating is
      // rethrown as a RuntimeException, so context startup fails instead of continuing without
      // cold storage.
      store.migrate();
      log.info("TiDB cold store initialized and migrated");
      return store;
    } catch (Exception e) {
      throw new RuntimeException("Failed to open TiDB: " + e.getMessage(), e);
    }
  }

  private DataSource createDataSource(String jdbcUrl, String username, String password) {
    DriverManagerDataSource ds = new DriverManagerDataSource();
    // The MySQL Connector/J driver is used because TiDB speaks the MySQL protocol. Blank
    // credentials are skipped, just as in the Redis setup.
    ds.setDriverClassName("com.mysql.cj.jdbc.Driver");
    ds.setUrl(jdbcUrl);
    if (username != null && !username.isBlank()) {
      ds.setUsername(username);
    }
    if (password != null && !password.isBlank()) {
      ds.setPassword(password);
    }
    return ds;
  }

  // ==================== Baidu ====================

  @Bean
  public AuctionPriceEncoder auctionPriceEncoder() {
    // The encryption setting and both keys are passed through unchanged;
    // AuctionPriceEncoder.create decides how to use them.
    return AuctionPriceEncoder.create(
        props.getBaiduAuctionPriceEncryption(),
        props.getBaiduAuctionPriceEKey(),
        props.getBaiduAuctionPriceIKey());
  }

  @Bean
  public AdxClient adxClient(AuctionPriceEncoder encoder, ObjectMapper objectMapper) {
    return new AdxClient(props.getBaiduAdxEndpoint(), encoder, objectMapper);
  }

  @Bean
  public ConversionClient conversionClient(ObjectMapper objectMapper) {
    return new ConversionClient(
        props.getBaiduConversionBaseUrl(),
        props.getBaiduCustomerName(),
        props.getBaiduSecret(),
        objectMapper);
  }

  // ==================== Kuaishou ====================

  @Bean
  public KuaishouClient kuaishouClient() {
    // The Kuaishou client gets two separate action maps, a main one and an extra one.
    return new KuaishouClient(props.getKuaishouActMap(), props.getKuaishouExtraActMap());
  }

  // ==================== Conversion Sync ====================

  @Bean
  public ConversionSyncService conversionSyncService(
      ConversionClient baiduClient,
      RedisHotStore hotStore,
      KuaishouClient kuaishouClient,
      @Nullable TiDBColdStore coldStore) {
    // This bean is null without a cold store, which makes conversionSyncRunner null as well.
    if (coldStore == null) return null;
    return new ConversionSyncService(baiduClient, hotStore, kuaishouClient, coldStore);
  }

  @Bean
  public ConversionSyncRunner conversionSyncRunner(@Nullable ConversionSyncService syncer) {
    if (syncer == null) return null;
    // The date offset in days, the page size and the action list are fixed when the runner is
    // built. The interval between runs is applied separately in runConversionSync.
    return new ConversionSyncRunner(syncer, props.getConversionSyncDateOffsetDays(), props.getConversionSyncPageSize(), props.getConversionSyncActs());
  }

  // ==================== Retry Service ====================

  @Bean
  public RetryService retryService(@Nullable TiDBColdStore coldStore, KuaishouClient kuaishouClient) {
    if (coldStore == null) return null;
    // The retry limit given here is also passed again on every retryKuaishouCallbacks call in
    // runCallbackRetry.
    return new RetryService(coldStore, kuaishouClient, props.getCallbackRetryLimit());
  }

  // ==================== Cold Worker ====================

  @Bean
  public ColdWorker coldWorker(RedisHotStore hotStore, @Nullable TiDBColdStore coldStore,
      ObjectMapper objectMapper) {
    if (coldStore == null) return null;
    // No pending idle setting exists, so null gives ColdWorker its 2-minute default.
    return new ColdWorker(hotStore, coldStore,
        props.getWorkerGroup(), props.getWorkerConsumer(), props.getWorkerBatch(),
        null, props.getRedisStreamMaxLen(), objectMapper);
  }

  // ==================== MediaPlacement ====================

  @Bean
  public MediaPlacement kuaishouPlacement() {
    MediaPlacement p = new MediaPlacement();
    p.setBaiduMediaId(props.getBaiduMediaId());
    p.setBaiduAppId(props.getBaiduAppId());
    p.setBaiduTagId(props.getBaiduTagId());
    p.setBidFloor(props.getBaiduBidFloor());
    // Only one configured action type is supported, so it is wrapped in a single-element immutable
    // list.
    p.setActionTypes(List.of(props.getBaiduActionType()));

    // 配置平台特定的 app_id + tag_ids
    Map<String, MediaPlacement.BaiduAppPlacement> platforms = new HashMap<>();
    // A platform entry is added only when its app id is non-blank. Its tag ids are copied as they
    // are, even if they are empty.
    if (props.getBaiduAndroidAppId() != null && !props.getBaiduAndroidAppId().isBlank()) {
      MediaPlacement.BaiduAppPlacement android = new MediaPlacement.BaiduAppPlacement();
      android.setAppId(props.getBaiduAndroidAppId());
      android.setTagIds(props.getBaiduAndroidTagIds());
      platforms.put("android", android);
    }
    if (props.getBaiduIosAppId() != null && !props.getBaiduIosAppId().isBlank()) {
      MediaPlacement.BaiduAppPlacement ios = new MediaPlacement.BaiduAppPlacement();
      ios.setAppId(props.getBaiduIosAppId());
      ios.setTagIds(props.getBaiduIosTagIds());
      platforms.put("ios", ios);
    }
    // If neither Android nor iOS is configured, setPlatforms is never called and the placement
    // keeps its default for that field.
    if (!platforms.isEmpty()) {
      p.setPlatforms(platforms);
    }

    return p;
  }

  // ==================== Background Tasks ====================

  @Component
  static class BackgroundTasks implements ApplicationRunner {

    private static final Logger taskLog = LoggerFactory.getLogger(BackgroundTasks.class);

    @Autowired
    private AppProperties props;

    /**
     * These optional fields stay null when the matching bean was returned as null or is absent.
     * run() checks each one before starting its loop.
     */
    @Autowired(required = false)
    private ColdWorker coldWorker;

    @Autowired(required = false)
    private ConversionSyncRunner conversionSyncRunner;

    @Autowired(required = false)
    private RetryService retryService;

    @Autowired(required = false)
    private LeaderElection leaderElection;

    /**
     * This single flag is shared by every loop. The cold-worker loop reads it directly, and both
     * leader elections receive it as stopped::get.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * The cached pool gives each submitted loop its own thread, up to three long-lived threads.
     * They are daemon threads so the JVM can still exit if a loop outlasts the bounded wait in
     * stop().
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r);
      t.setDaemon(true);
      return t;
    });

    /**
     * Tells every loop below to stop when the context closes, and waits a little for them, so the
     * leases are released before Redis is stopped.
     */
    @EventListener(ContextClosedEvent.class)
    void stop() throws InterruptedException {
      // The flag is set before shutdown because shutdown() does not interrupt running tasks; the
      // loops only end once they see the flag. awaitTermination returns after at most 5 seconds
      // whether or not they finished.
      stopped.set(true);
      executor.shutdown();
      executor.awaitTermination(5, TimeUnit.SECONDS);
    }

    @Override
    public void run(ApplicationArguments args) {
      if (coldWorker != null) {
        // runOnce is called back to back with no pause after a success. Only a failure adds the
        // 1-second sleep, which keeps a repeating error from spinning in a tight loop.
        executor.submit(() -> {
          while (!stopped.get()) {
            try {
              coldWorker.runOnce();
            } catch (Exception e) {
              taskLog.error("cold worker: {}", e.getMessage(), e);
              sleep(1000);
            }
          }
        });
        taskLog.info("Cold worker started");
      }

      // 转化同步任务（通过 leader election 运行）
      if (conversionSyncRunner != null && props.isConversionSyncEnabled() && leaderElection != null) {
        executor.submit(() -> {
          // Each job has its own lock name, so the conversion sync and the callback retry can be
          // led by different instances. The job callback receives a StopSignal, and its loop
          // watches that signal instead of the global flag.
          leaderElection.run("adx:lock:kuaishou:conversion-sync",
              props.getTaskLockTtl(),
              props.getTaskLockRenewInterval(),
              props.getTaskLockRetryInterval(),
              stopped::get,
              jobStop -> runConversionSync(jobStop),
              e -> taskLog.error("kuaishou conversion sync leader: {}", e.getMessage(), e));
        });
        taskLog.info("Conversion sync leader election started");
      } else {
        taskLog.warn("Conversion sync NOT started: runner={}, enabled={}, leaderElection={}",
            conversionSyncRunner != null, props.isConversionSyncEnabled(), leaderElection != null);
      }

      // 重试任务
      if (retryService != null && props.isCallbackRetryEnabled() && leaderElection != null) {
        executor.submit(() -> {
          leaderElection.run("adx:lock:kuaishou:callback-retry",
              props.getTaskLockTtl(),
              props.getTaskLockRenewInterval(),
              props.getTaskLockRetryInterval(),
              stopped::get,
              jobStop -> runCallbackRetry(jobStop),
              e -> taskLog.error("kuaishou callback retry leader: {}", e.getMessage(), e));
        });
        taskLog.info("Callback retry leader election started");
      } else {
        taskLog.warn("Callback retry NOT started: retryService={}, enabled={}, leaderElection={}",
            retryService != null, props.isCallbackRetryEnabled(), leaderElection != null);
      }
    }

    /**
     * The interval is read once per leadership term. For example, a 5-minute setting gives 300000
     * ms between the end of one round and the start of the next.
     */
    private void runConversionSync(LeaderElection.StopSignal jobStop) {
      long intervalMs = props.getConversionSyncInterval().toMillis();
      taskLog.info("[ConversionSync] task started, interval={}ms", intervalMs);
      while (!jobStop.isStopped()) {
        // Exceptions are logged and swallowed so that one failed round does not end the loop, and
        // with it this instance's term of work as leader.
        try {
          taskLog.info("[ConversionSync] executing...");
          ConversionSyncService.SyncResult r = conversionSyncRunner.runOnce();
          taskLog.info("[ConversionSync] done: fetched={} sent={} failed={}", r.fetched, r.sent, r.failed);
        } catch (Exception e) {
          taskLog.error("[ConversionSync] error: {}", e.getMessage(), e);
        }
        taskLog.info("[ConversionSync] sleeping {}ms until next run", intervalMs);
        sleepResponsive(intervalMs, jobStop);
      }
      taskLog.info("[ConversionSync] task stopped");
    }

    private void runCallbackRetry(LeaderElection.StopSignal jobStop) {
      long intervalMs = props.getCallbackRetryInterval().toMillis();
      taskLog.info("[CallbackRetry] task started, interval={}ms, limit={}", intervalMs, props.getCallbackRetryLimit());
      while (!jobStop.isStopped()) {
        try {
          taskLog.info("[CallbackRetry] executing...");
          // The result counts are logged the same way as the conversion sync: how many were
          // fetched, sent and failed.
          RetryService.RetryResult r = retryService.retryKuaishouCallbacks(props.getCallbackRetryLimit());
          taskLog.info("[CallbackRetry] done: fetched={} sent={} failed={}", r.fetched, r.sent, r.failed);
        } catch (Exception e) {
          taskLog.error("[CallbackRetry] error: {}", e.getMessage(), e);
        }
        taskLog.info("[CallbackRetry] sleeping {}ms until next run", intervalMs);
        sleepResponsive(intervalMs, jobStop);
      }
      taskLog.info("[CallbackRetry] task stopped");
    }

    /**
     * The wait is done in naps of at most 200 ms so that a stop is noticed within about 200 ms.
     * For example, ms=1000 means five 200 ms naps unless jobStop reports stopped first.
     */
    private static void sleepResponsive(long ms, LeaderElection.StopSignal jobStop) {
      long deadline = System.currentTimeMillis() + ms;
      while (!jobStop.isStopped()) {
        long remaining = deadline - System.currentTimeMillis();
        if (remaining <= 0) break;
        try {
          Thread.sleep(Math.min(remaining, 200));
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }

    /**
     * Used only for the cold worker's back-off after an error. An interrupt cuts the sleep short
     * and re-sets the thread's interrupt flag instead of throwing.
     */
    private static void sleep(long ms) {
      try {
        Thread.sleep(ms);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
