/*
 * Pulls payment conversions from the conversion client, matches each one to a stored bid by its
 * qk, and posts matched kuaishou conversions as one callback per event type. When a cold store is
 * set, each payment is written to it whether or not it matched. Each callback result is saved
 * under a key that later runs check so they do not resend it. Counts of every outcome go into a
 * SyncResult that is returned to the caller.
 */
package com.soldarel.tracking.conversionsync;

import com.soldarel.tracking.baidu.ConversionClient;
import com.soldarel.tracking.baidu.model.ConversionQuery;
import com.soldarel.tracking.baidu.model.ConversionResponse;
import com.soldarel.tracking.baidu.model.PaymentInfo;
import com.soldarel.tracking.media.kuaishou.KuaishouClient;
import com.soldarel.tracking.storage.RedisHotStore;
import com.soldarel.tracking.storage.TiDBColdStore;
import com.soldarel.tracking.storage.model.BidRecord;
import com.soldarel.tracking.storage.model.ConversionRecord;
import com.soldarel.tracking.storage.model.MediaCallbackRecord;

import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConversionSyncService {
    private static final Logger log = LoggerFactory.getLogger(ConversionSyncService.class);

    private final ConversionClient baiduClient;
    private final RedisHotStore hotStore;
    private final KuaishouClient kuaishouClient;
    /**
     * May be null. Every use checks for this, so without a store nothing is persisted and no
     * callback is ever treated as already sent.
     */
    private final TiDBColdStore coldStore;

    public ConversionSyncService(ConversionClient baiduClient, RedisHotStore hotStore,
                                 KuaishouClient kuaishouClient, TiDBColdStore coldStore) {
        this.baiduClient = baiduClient;
        this.hotStore = hotStore;
        this.kuaishouClient = kuaishouClient;
        this.coldStore = coldStore;
    }

    public SyncResult syncKuaishouConversions(ConversionQuery query) throws Exception {
        if (query.getPageSize() <= 0) {
            query.setPageSize(1);
        }
        SyncResult result = new SyncResult();
        // The caller's query object is reused and its page size rewritten on each pass, so it
        // holds the last value after return.
        int page = query.getPageSize();
        while (true) {
            query.setPageSize(page);
            ConversionResponse response = baiduClient.queryPayments(query);
            List<PaymentInfo> data = response.getData();
            if (data != null) {
                processPayments(data, result);
            }
            // The loop stops once the response's page size is not above the current value;
            // otherwise the value grows by one and the query repeats.
            if (response.getPageSize() <= page) {
                break;
            }
            page++;
        }
        return result;
    }

    private void processPayments(List<PaymentInfo> payments, SyncResult result) throws Exception {
        for (PaymentInfo payment : payments) {
            result.fetched++;
            // Payments without a bid are still stored, with an empty media name, so their dedupe
            // key begins with a colon.
            BidRecord bid = hotStore.findBidByQk(payment.getQk());
            if (bid == null) {
                if (coldStore != null) {
                    coldStore.saveConversion(conversionRecord(payment, ""));
                }
                result.skipped++;
                continue;
            }
            String callback = bid.getMediaParams() != null ? bid.getMediaParams().get("callback") : null;
            // Bids from other media, or bids without a non-blank callback parameter, are stored
            // under their media but get no callback.
            if (!"kuaishou".equals(bid.getMedia()) || callback == null || callback.isBlank()) {
                if (coldStore != null) {
                    coldStore.saveConversion(conversionRecord(payment, bid.getMedia()));
                }
                result.skipped++;
                continue;
            }
            result.matched++;
            String conversionKey = conversionDedupeKey(payment, bid.getMedia());
            // The conversion is stored before event types are fetched, so it is kept even if that
            // lookup fails.
            if (coldStore != null) {
                coldStore.saveConversion(conversionRecord(payment, bid.getMedia()));
            }
            List<Integer> eventTypes;
            try {
                eventTypes = kuaishouClient.conversionEventTypes(payment);
            } catch (Exception e) {
                log.warn("event types for qk {}: {}", payment.getQk(), e.getMessage(), e);
                // A lookup failure counts once for the whole payment and skips all of its
                // callbacks.
                result.failed++;
                continue;
            }
            for (int eventType : eventTypes) {
                String callbackKey = callbackDedupeKey(payment, bid.getMedia(), eventType);
                // The check is made per event type, so a rerun resends only the event types that
                // have no successful stored callback.
                if (coldStore != null && coldStore.successfulCallbackExistsForEvent(callbackKey, conversionKey, eventType)) {
                    result.alreadySent++;
                    continue;
                }
                MediaCallbackRecord record = kuaishouClient.sendConversionEvent(bid, payment, eventType);
                record.setDedupeKey(callbackKey);
                // Only status 0 with an error message counts as failed; any other result,
                // including status 0 without a message, counts as sent.
                if (record.getStatus() == 0 && record.getErrorMessage() != null) {
                    result.failed++;
                    if (coldStore != null) {
                        try {
                            coldStore.saveMediaCallback(record);
                        } catch (Exception ignored) {
                            // Failing to store the failed callback must not stop the sync.
                        }
                    }
                } else {
                    result.sent++;
                    if (coldStore != null) {
                        // Unlike the failure branch, an exception here is not caught and ends the
                        // whole sync.
                        coldStore.saveMediaCallback(record);
                    }
                }
            }
        }
    }

    private static ConversionRecord conversionRecord(PaymentInfo p, String media) {
        ConversionRecord r = new ConversionRecord();
        r.setDedupeKey(conversionDedupeKey(p, media));
        r.setQk(p.getQk());
        r.setMedia(media);
        r.setDate(p.getDate());
        r.setAppSid(p.getAppSid());
        r.setCustomerName(p.getCustomerName());
        r.setDeviceId(p.getDeviceId());
        r.setConv(p.getConv());
        r.setPayment(p.getPayment());
        r.setAct(p.getAct());
        r.setTu(p.getTu());
        r.setClkTime(p.getClkTime());
        r.setCreatedAt(Instant.now());
        return r;
    }

    /**
     * Joins media, qk, date, device id and act with colons: media kuaishou, qk q1, date d, device
     * dev and act 3 give kuaishou:q1:d:dev:3.
     */
    static String conversionDedupeKey(PaymentInfo p, String media) {
        return String.format("%s:%s:%s:%s:%d", media, p.getQk(), p.getDate(), p.getDeviceId(), p.getAct());
    }

    /**
     * Appends the event type, so event 5 of the example above gives kuaishou:q1:d:dev:3:5.
     */
    static String callbackDedupeKey(PaymentInfo p, String media, int eventType) {
        return conversionDedupeKey(p, media) + ":" + eventType;
    }

    /**
     * On normal return fetched equals matched plus skipped. failed mixes per-payment lookup
     * failures with per-event send failures, so sent, failed and alreadySent need not add up to
     * matched.
     */
    public static class SyncResult {
        public int fetched;
        public int matched;
        public int sent;
        public int skipped;
        public int failed;
        public int alreadySent;
    }
}
