/*
 * Turns a payment's act code into one or more event types and reports each one as an HTTP GET to
 * the callback URL stored in the bid's media params. conversionEventTypes chooses the event types.
 * sendConversionEvent adds event parameters to the callback, sends it, and records the outcome as
 * attempt 1 in a MediaCallbackRecord. retryCallback resends a stored record's URL as the next
 * attempt. The act mapping is fixed at construction from built-in defaults overlaid by overrides.
 */
package com.soldarel.tracking.media.kuaishou;

import com.soldarel.tracking.baidu.model.PaymentInfo;
import com.soldarel.tracking.storage.model.BidRecord;
import com.soldarel.tracking.storage.model.MediaCallbackRecord;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class KuaishouClient {
    private final HttpClient httpClient;
    /**
     * Defaults merged with overrides; a mapped value of 0 is treated as unsupported.
     */
    private final Map<Integer, Integer> actMap;
    /**
     * Extra event types per act code, kept as given and used after the primary type.
     */
    private final Map<Integer, List<Integer>> extraActMap;

    /**
     * Overrides replace defaults key by key: {2:5} makes act 2 yield 5 while the other acts keep
     * their defaults. An override to 0 disables an act.
     */
    public KuaishouClient(Map<Integer, Integer> actMapOverride, Map<Integer, List<Integer>> extraActMap) {
        this.httpClient = HttpClient.newHttpClient();
        Map<Integer, Integer> merged = new HashMap<>(defaultActMap());
        if (actMapOverride != null) {
            merged.putAll(actMapOverride);
        }
        this.actMap = Collections.unmodifiableMap(merged);
        this.extraActMap = extraActMap != null ? extraActMap : Collections.emptyMap();
    }

    /**
     * An act with no mapping, or a mapping to 0, throws. Otherwise the primary type comes first
     * and extras follow in order, with zeros and duplicates dropped: act 2 (default 3) with extras
     * [3, 0, 7] gives [3, 7].
     */
    public List<Integer> conversionEventTypes(PaymentInfo payment) {
        int eventType = actMap.getOrDefault(payment.getAct(), 0);
        if (eventType == 0) {
            throw new IllegalArgumentException("unsupported baidu act: " + payment.getAct());
        }
        Set<Integer> seen = new LinkedHashSet<>();
        seen.add(eventType);
        List<Integer> extras = extraActMap.getOrDefault(payment.getAct(), Collections.emptyList());
        for (int extra : extras) {
            if (extra != 0) {
                seen.add(extra);
            }
        }
        return new ArrayList<>(seen);
    }

    /**
     * A missing or blank "callback" entry throws. Later failures are returned in the record
     * instead of thrown.
     */
    public MediaCallbackRecord sendConversionEvent(BidRecord bid, PaymentInfo payment, int eventType) {
        String callbackUrl = bid.getMediaParams() != null ? bid.getMediaParams().get("callback") : null;
        if (callbackUrl == null || callbackUrl.isBlank()) {
            throw new IllegalArgumentException("kuaishou callback is required");
        }

        // One timestamp feeds both the record and the event_time parameter, so the two match.
        long eventTimeMs = Instant.now().toEpochMilli();
        MediaCallbackRecord record = new MediaCallbackRecord();
        record.setMedia("kuaishou");
        record.setQk(payment.getQk());
        record.setEventType(eventType);
        record.setEventTimeMs(eventTimeMs);
        record.setPurchase(payment.getPayment());
        record.setAttempt(1);
        record.setCreatedAt(Instant.now());

        String reportUrl;
        try {
            reportUrl = buildCallbackUrl(callbackUrl, eventType, eventTimeMs, payment.getPayment());
        } catch (Exception e) {
            record.setCallbackUrl(callbackUrl);
            record.setOk(false);
            record.setErrorMessage(e.getMessage());
            return record;
        }
        // The rewritten URL is stored, and retryCallback resends it unchanged, so every attempt
        // carries the same event_time.
        record.setCallbackUrl(reportUrl);

        try {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(reportUrl))
                .GET()
                .build();
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            int status = response.statusCode();
            record.setStatus(status);
            // Any status outside 2xx counts as a failure; the body is kept up to 4096 characters.
            record.setOk(status >= 200 && status < 300);
            record.setResponseBody(truncate(new String(response.body()), 4096));
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // The exception is swallowed here, so the interrupt flag is restored for callers
                // further up.
                Thread.currentThread().interrupt();
            }
            record.setOk(false);
            // Some exceptions have no message, so toString is used instead.
            record.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return record;
    }

    /**
     * Builds a copy of the original with attempt plus one and a fresh createdAt, and resends the
     * stored URL without rebuilding it. Unlike sendConversionEvent, I/O and interruption failures
     * propagate to the caller.
     */
    public MediaCallbackRecord retryCallback(MediaCallbackRecord original) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(original.getCallbackUrl()))
            .GET()
            .build();

        MediaCallbackRecord retry = copyRecord(original);
        retry.setAttempt(original.getAttempt() + 1);
        retry.setCreatedAt(Instant.now());

        try {
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            int status = response.statusCode();
            retry.setStatus(status);
            retry.setOk(status >= 200 && status < 300);
            retry.setResponseBody(truncate(new String(response.body()), 4096));
            // Clears the error message copied over from the failed original.
            retry.setErrorMessage(null);
            return retry;
        } catch (IOException | InterruptedException e) {
            retry.setOk(false);
            retry.setErrorMessage(e.getMessage());
            throw e;
        }
    }

    static String buildCallbackUrl(String callbackUrl, int eventType, long eventTimeMs, double purchase) {
        try {
            URI uri = new URI(callbackUrl);
            Map<String, String> params = parseQueryDecoded(uri.getRawQuery());
            params.put("event_type", String.valueOf(eventType));
            params.put("event_time", String.valueOf(eventTimeMs));
            // Only event type 3 gets an amount, formatted to two decimals.
            if (eventType == 3) {
                params.put("purchase_amount", String.format("%.2f", purchase));
            }
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (query.length() > 0) {
                    query.append("&");
                }
                query.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append("=")
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
            // Scheme, authority, path and fragment are reused raw, so their original encoding is
            // kept. The query is never empty because event_type is always set.
            String result = uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath() + "?" + query;
            if (uri.getRawFragment() != null) {
                result = result + "#" + uri.getRawFragment();
            }
            return result;
        } catch (URISyntaxException e) {
            // Wrapped as IllegalArgumentException, which sendConversionEvent turns into a failed
            // record.
            throw new IllegalArgumentException("invalid callback url: " + callbackUrl, e);
        }
    }

    private static Map<String, String> parseQueryDecoded(String query) {
        Map<String, String> params = new TreeMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        // Empty pairs from "a=1&&b=2" are skipped. A later duplicate key overwrites an earlier
        // one. A pair without "=", or starting with "=", becomes a key with an empty value.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.put(key, value);
            } else if (!pair.isEmpty()) {
                String key = URLDecoder.decode(pair, StandardCharsets.UTF_8);
                params.put(key, "");
            }
        }
        return params;
    }

    // Maps Baidu act codes to Kuaishou event types.
    static Map<Integer, Integer> defaultActMap() {
        // A new mutable map is built on every call, so the constructor can overlay overrides. Act
        // 7 has no entry and is rejected unless an override adds it.
        Map<Integer, Integer> m = new HashMap<>();
        m.put(1, 1);
        m.put(2, 3);
        m.put(3, 2);
        m.put(4, 7);
        m.put(5, 3);
        m.put(6, 84);
        m.put(8, 8);
        return m;
    }

    /**
     * Cuts by UTF-16 char count; null passes through.
     */
    private static String truncate(String s, int maxLen) {
        if (s == null) {
            return null;
        }
        return s.length() <= maxLen ? s : s.substring(0, maxLen);
    }

    /**
     * Copies each field separately, so the retry can change its attempt, status and body without
     * touching the original record.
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
}
