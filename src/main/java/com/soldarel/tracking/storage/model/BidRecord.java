/*
 * Holds one bid as a mutable Jackson bean whose JSON keys come from the @JsonProperty names.
 * ColdWorker.handleEvent parses it with ObjectMapper.readValue from the payload of a queued event
 * of type "bid" and passes it to TiDBColdStore.saveBid. ColdWorker acks only after saving, and a
 * crash before the ack replays the batch. So the same bid can reach saveBid more than once, and
 * code using this record should not assume each bid arrives once.
 */
package com.soldarel.tracking.storage.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public class BidRecord {
    @JsonProperty("qk")
    private String qk;
    @JsonProperty("media")
    private String media;
    @JsonProperty("mediaTraceId")
    private String mediaTraceId;
    @JsonProperty("reqId")
    private String reqId;
    @JsonProperty("bidId")
    private String bidId;
    @JsonProperty("creativeId")
    private String creativeId;
    @JsonProperty("impId")
    private String impId;
    @JsonProperty("tagId")
    private String tagId;
    /**
     * A primitive long, so a payload with no price key leaves it at 0, and a stored 0 cannot be
     * told apart from a missing price.
     */
    @JsonProperty("price")
    private long price;
    /**
     * The setter keeps the caller's list by reference and the getter returns that same list, so a
     * change made through either side shows up in the record. A missing key leaves the field null,
     * not an empty list.
     */
    @JsonProperty("showUrls")
    private List<String> showUrls;
    @JsonProperty("clickUrls")
    private List<String> clickUrls;
    @JsonProperty("landingPage")
    private String landingPage;
    @JsonProperty("appStoreLink")
    private String appStoreLink;
    @JsonProperty("packageName")
    private String packageName;
    /**
     * The same sharing rule as the URL lists applies: the map is held by reference and is null
     * when the key is absent.
     */
    @JsonProperty("mediaParams")
    private Map<String, String> mediaParams;
    /**
     * Nothing in this class fills createdAt, so it holds only what the payload carries and stays
     * null when the key is absent.
     */
    @JsonProperty("createdAt")
    private Instant createdAt;

    public String getQk() {
        return qk;
    }

    public void setQk(String qk) {
        this.qk = qk;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getMediaTraceId() {
        return mediaTraceId;
    }

    public void setMediaTraceId(String mediaTraceId) {
        this.mediaTraceId = mediaTraceId;
    }

    public String getReqId() {
        return reqId;
    }

    public void setReqId(String reqId) {
        this.reqId = reqId;
    }

    public String getBidId() {
        return bidId;
    }

    public void setBidId(String bidId) {
        this.bidId = bidId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public List<String> getShowUrls() {
        return showUrls;
    }

    public void setShowUrls(List<String> showUrls) {
        this.showUrls = showUrls;
    }

    public List<String> getClickUrls() {
        return clickUrls;
    }

    public void setClickUrls(List<String> clickUrls) {
        this.clickUrls = clickUrls;
    }

    public String getLandingPage() {
        return landingPage;
    }

    public void setLandingPage(String landingPage) {
        this.landingPage = landingPage;
    }

    public String getAppStoreLink() {
        return appStoreLink;
    }

    public void setAppStoreLink(String appStoreLink) {
        this.appStoreLink = appStoreLink;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Map<String, String> getMediaParams() {
        return mediaParams;
    }

    public void setMediaParams(Map<String, String> mediaParams) {
        this.mediaParams = mediaParams;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }
}
