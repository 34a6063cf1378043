/*
 * Holds one tracking result as a mutable Jackson bean. ColdWorker.handleEvent parses it from a
 * queued event of type "tracking" and hands it to TiDBColdStore.saveTracking, which can run more
 * than once for the same event because acks follow saves.
 */
package com.soldarel.tracking.storage.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

public class TrackingRecord {
    @JsonProperty("qk")
    private String qk;
    @JsonProperty("kind")
    private String kind;
    @JsonProperty("url")
    private String url;
    /**
     * status and ok are set independently, so a record can hold ok true with any status, and
     * nothing here derives one from the other.
     */
    @JsonProperty("status")
    private int status;
    @JsonProperty("ok")
    private boolean ok;
    @JsonProperty("createdAt")
    private Instant createdAt;

    public String getQk() {
        return qk;
    }

    public void setQk(String qk) {
        this.qk = qk;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }
}
