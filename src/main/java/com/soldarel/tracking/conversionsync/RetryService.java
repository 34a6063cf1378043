/*
 * Reads up to a limit of pending kuaishou callbacks from the cold store, retries each one through
 * the kuaishou client, and saves a new record for every attempt. A failed retry is stored as a
 * copy of the pending record with the attempt count raised and the error message set. Counts of
 * fetched, sent and failed records are returned.
 */
package com.soldarel.tracking.conversionsync;

import com.soldarel.tracking.media.kuaishou.KuaishouClient;
import com.soldarel.tracking.storage.TiDBColdStore;
import com.soldarel.tracking.storage.model.MediaCallbackRecord;

import java.time.Instant;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RetryService 重试待处理的快手回调，并保存每次重试的记录。
 */
public class RetryService {
    private static final Logger log = LoggerFactory.getLogger(RetryService.class);

    private final TiDBColdStore coldStore;
    private final KuaishouClient kuaishouClient;
    private final int defaultLimit;

    public RetryService(TiDBColdStore coldStore, KuaishouClient kuaishouClient, int defaultLimit) {
        this.coldStore = coldStore;
        this.kuaishouClient = kuaishouClient;
        // A non-positive default falls back to 100.
        this.defaultLimit = defaultLimit > 0 ? defaultLimit : 100;
    }

    public RetryResult retryKuaishouCallbacks(int limit) {
        // A zero or negative request uses the default, so a limit of 0 reads up to defaultLimit
        // records.
        if (limit <= 0) {
            limit = defaultLimit;
        }
        List<MediaCallbackRecord> pending = coldStore.pendingMediaCallbacks("kuaishou", limit);
        RetryResult result = new RetryResult();
        result.fetched = pending.size();
        for (MediaCallbackRecord record : pending) {
            MediaCallbackRecord retryRecord;
            try {
                retryRecord = kuaishouClient.retryCallback(record);
                // sent counts calls that returned without throwing; the returned record's own
                // status is not examined.
                result.sent++;
            } catch (Exception e) {
                result.failed++;
                retryRecord = copyRecord(record);
                // For example, a pending record at attempt 2 that fails again is saved as attempt
                // 3, with ok false and the exception message.
                retryRecord.setAttempt(record.getAttempt() + 1);
                retryRecord.setOk(false);
                retryRecord.setErrorMessage(e.getMessage());
                retryRecord.setCreatedAt(Instant.now());
                try {
                    // Saving the failure record is best effort, so one bad write does not stop the
                    // batch. A failed save after a successful retry is not caught and ends the
                    // call.
                    coldStore.saveMediaCallback(retryRecord);
                } catch (Exception ignored) {
                    // best effort
                }
                continue;
            }
            coldStore.saveMediaCallback(retryRecord);
        }
        return result;
    }

    /**
     * Copies every field, including attempt and createdAt; the caller then overwrites attempt, ok,
     * error and time.
     */
    private static MediaCallbackRecord copyRecord(MediaCallbackRecord src) {
        MediaCallbackRecord copy = new MediaCallbackRecord();
        copy.setDedupeKey(src.getDedupeKey());
        copy.setMedia(src.getMedia());
        copy.setQk(src.getQk());
        copy.setCallbackUrl(src.getCallbackUrl());
        copy.setEventType(src.getEventType());
        copy.setEventTimeMs(src.getEventTimeMs());
        copy.setPurchase(src.getPurchase());
        copy.setStatus(src.getStatus());
        copy.setOk(src.isOk());
        copy.setAttempt(src.getAttempt());
        copy.setResponseBody(src.getResponseBody());
        copy.setErrorMessage(src.getErrorMessage());
        copy.setCreatedAt(src.getCreatedAt());
        return copy;
    }

    public static class RetryResult {
        public int fetched;
        public int sent;
        public int failed;
    }
}
