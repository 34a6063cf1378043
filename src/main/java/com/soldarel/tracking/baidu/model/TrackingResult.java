/*
 * Result of calling one tracking URL: the URL, the status code received and an ok flag.
 */
package com.soldarel.tracking.baidu.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TrackingResult {
    @JsonProperty("url")
    private String url;
    @JsonProperty("status")
    private int status;
    @JsonProperty("ok")
    private boolean ok;

    /**
     * Jackson needs this no-arg constructor to create instances when deserializing.
     */
    public TrackingResult() {}

    /**
     * ok is passed in rather than computed from status, so the caller decides what counts as
     * success.
     */
    public TrackingResult(String url, int status, boolean ok) {
        this.url = url;
        this.status = status;
        this.ok = ok;
    }

    public String getUrl() { return url; }
    public void setUrl(String v) { this.url = v; }
    public int getStatus() { return status; }
    public void setStatus(int v) { this.status = v; }
    public boolean isOk() { return ok; }
    public void setOk(boolean v) { this.ok = v; }
}
