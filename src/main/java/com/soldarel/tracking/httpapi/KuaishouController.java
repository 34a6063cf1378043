/*
 * Serves three GET endpoints for Kuaishou traffic. /bid turns the query parameters into a Baidu
 * app id and tag id through MediaPlacement and asks AdxClient for a bid. When a bid comes back,
 * /bid stores a BidRecord in RedisHotStore. /impression and /click look that record up again, by
 * qk first and trace_id second. They then call the stored show or click URLs through AdxClient and
 * write one TrackingRecord per URL result. A bid must therefore be stored by /bid before its
 * impression or click can be reported; otherwise these endpoints answer 404.
 */
package com.soldarel.tracking.httpapi;

import com.soldarel.tracking.baidu.AdxClient;
import com.soldarel.tracking.baidu.model.NormalizedBid;
import com.soldarel.tracking.baidu.model.NormalizedBidResponse;
import com.soldarel.tracking.baidu.model.TrackingResult;
import com.soldarel.tracking.storage.RedisHotStore;
import com.soldarel.tracking.storage.model.BidRecord;
import com.soldarel.tracking.storage.model.TrackingRecord;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Kuaishou requests: a bid asked of Baidu ADX and kept in the hot store, then the impression and
 * click reports of that bid.
 */
@RestController
@RequestMapping("/kuaishou")
public class KuaishouController {

    /**
     * Media name that bid() writes into each BidRecord and that findBid() passes to the trace-id
     * lookup; both must use the same value or trace-id lookups miss.
     */
    private static final String MEDIA = "kuaishou";

    private final MediaPlacement kuaishouPlacement;
    private final AdxClient adxClient;
    private final RedisHotStore hotStore;

    public KuaishouController(MediaPlacement kuaishouPlacement, AdxClient adxClient, RedisHotStore hotStore) {
        this.kuaishouPlacement = kuaishouPlacement;
        this.adxClient = adxClient;
        this.hotStore = hotStore;
    }

    /**
     * A placement that cannot be resolved becomes a 400 whose body is the exception message, e.g.
     * "unknown baidu tag id: tag-9". IO failures from AdxClient propagate out of the method. The
     * ADX response is returned as it is, whether or not it holds a bid.
     */
    @GetMapping("/bid")
    public ResponseEntity<Object> bid(@RequestParam Map<String, String> params) throws IOException, InterruptedException {
        MediaPlacement.Resolved placement;
        try {
            placement = kuaishouPlacement.resolve(params);
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(e.getMessage());
        }
        // LinkedHashMap keeps insertion order, so the JSON sent to ADX lists mediaId, appId,
        // tagId, bidFloor, actionTypes and params in this order. App id and tag id come from the
        // resolved placement; media id, floor and action types come from configuration.
        Map<String, Object> bidRequest = new LinkedHashMap<>();
        bidRequest.put("mediaId", kuaishouPlacement.getBaiduMediaId());
        bidRequest.put("appId", placement.appId());
        bidRequest.put("tagId", placement.tagId());
        bidRequest.put("bidFloor", kuaishouPlacement.getBidFloor());
        bidRequest.put("actionTypes", kuaishouPlacement.getActionTypes());
        bidRequest.put("params", params);
        NormalizedBidResponse response = adxClient.requestBid(bidRequest);

        NormalizedBid bid = response.getBid();
        // Without a bid nothing is stored, so later impression or click calls for this trace id
        // answer 404.
        if (bid != null) {
            BidRecord record = new BidRecord();
            record.setQk(response.getQk());
            record.setMedia(MEDIA);
            // Null when the request carries no trace_id.
            record.setMediaTraceId(params.get("trace_id"));
            record.setReqId(response.getReqId());
            record.setBidId(response.getBidId());
            record.setCreativeId(bid.getCrid());
            record.setImpId(bid.getImpId());
            record.setTagId(bid.getTagId());
            record.setPrice(bid.getPrice());
            record.setShowUrls(bid.getShowUrls());
            record.setClickUrls(bid.getClickUrls());
            record.setLandingPage(bid.getLandingPage());
            record.setAppStoreLink(bid.getAppStoreLink());
            // adm is optional in the normalized bid, so the package name is null when adm is
            // missing.
            record.setPackageName(bid.getAdm() != null ? bid.getAdm().getPackageName() : null);
            // All query parameters are kept, among them the callback that conversion sync sends to.
            record.setMediaParams(params);
            hotStore.recordBid(record);
        }
        return ResponseEntity.ok(response);
    }

    @GetMapping("/impression")
    public ResponseEntity<Object> impression(@RequestParam Map<String, String> params) throws IOException, InterruptedException {
        // The show URLs and price stored at bid time are reported, not anything from this request.
        // AdxClient returns one TrackingResult per URL call, and each result is also recorded
        // under the kind "impression".
        BidRecord bid = findBid(params);
        if (bid == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(RedisHotStore.BID_NOT_FOUND_MSG);
        }
        return ResponseEntity.ok(recordTracking(bid, "impression", adxClient.reportImpression(bid.getShowUrls(), bid.getPrice())));
    }

    @GetMapping("/click")
    public ResponseEntity<Object> click(@RequestParam Map<String, String> params) throws IOException, InterruptedException {
        // Same path as impression, but with the stored click URLs, no price, and the kind "click".
        BidRecord bid = findBid(params);
        if (bid == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(RedisHotStore.BID_NOT_FOUND_MSG);
        }
        return ResponseEntity.ok(recordTracking(bid, "click", adxClient.reportClick(bid.getClickUrls())));
    }

    /** The qk finds the bid when given; otherwise the Kuaishou trace id does. */
    private BidRecord findBid(Map<String, String> params) {
        // A qk parameter takes precedence even when trace_id is also given. A qk that matches no
        // stored bid yields null, and the trace id is not tried in that case.
        String qk = params.get("qk");
        if (qk != null) {
            return hotStore.findBidByQk(qk);
        }
        return hotStore.findBidByMediaTrace(MEDIA, params.get("trace_id"));
    }

    /**
     * Writes one TrackingRecord per result under the bid's qk, with kind telling impressions from
     * clicks. An empty result list writes nothing and is returned as it is.
     */
    private List<TrackingResult> recordTracking(BidRecord bid, String kind, List<TrackingResult> results) {
        for (TrackingResult result : results) {
            TrackingRecord record = new TrackingRecord();
            record.setQk(bid.getQk());
            record.setKind(kind);
            record.setUrl(result.getUrl());
            record.setStatus(result.getStatus());
            record.setOk(result.isOk());
            hotStore.recordTracking(record);
        }
        return results;
    }
}
