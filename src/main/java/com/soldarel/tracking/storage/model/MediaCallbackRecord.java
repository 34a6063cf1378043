/*
 * Carries, as a mutable Jackson bean, an event for a media together with the result fields status,
 * ok, attempt, responseBody and errorMessage. Nothing in the class ties these together: ok is not
 * computed from status, and attempt is never incremented here. Whoever fills the record must keep
 * them consistent.
 */
package com.soldarel.tracking.storage.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

public class MediaCallbackRecord {
    @JsonProperty("dedupeKey")
    private String dedupeKey;
    @JsonProperty("media")
    private String media;
    @JsonProperty("qk")
    private String qk;
    @JsonProperty("callbackUrl")
    private String callbackUrl;
    @JsonProperty("eventType")
    private int eventType;
    /**
     * A raw long, unlike createdAt, which is an Instant. The class converts between neither, so
     * nothing here makes the two times agree.
     */
    @JsonProperty("eventTimeMs")
    private long eventTimeMs;
    @JsonProperty("purchase")
    private double purchase;
    @JsonProperty("status")
    private int status;
    /**
     * Jackson binds this key through the field annotation and the isOk/setOk pair alike, since the
     * boolean getter's implicit name is also ok. A missing key leaves it false.
     */
    @JsonProperty("ok")
    private boolean ok;
    /**
     * A primitive int, so an absent key reads as 0.
     */
    @JsonProperty("attempt")
    private int attempt;
    /**
     * responseBody and errorMessage both stay null when the payload leaves them out, so callers
     * reading them must handle null.
     */
    @JsonProperty("responseBody")
    private String responseBody;
    @JsonProperty("errorMessage")
    private String errorMessage;
    @JsonProperty("createdAt")
    private Instant createdAt;

    public String getDedupeKey() {
        return dedupeKey;
    }

    public void setDedupeKey(String dedupeKey) {
        this.dedupeKey = dedupeKey;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    public String getQk() {
        return qk;
    }

    public void setQk(String qk) {
        this.qk = qk;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public long getEventTimeMs() {
        return eventTimeMs;
    }

    public void setEventTimeMs(long eventTimeMs) {
        this.eventTimeMs = eventTimeMs;
    }

    public double getPurchase() {
        return purchase;
    }

    public void setPurchase(double purchase) {
        this.purchase = purchase;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public int getAttempt() {
        return attempt;
    }

    public void setAttempt(int attempt) {
        this.attempt = attempt;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }
}
