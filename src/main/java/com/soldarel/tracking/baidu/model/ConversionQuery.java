/*
 * Jackson-bound query for a conversion lookup, carrying a date, page size, appsid, tu, device id
 * and a list of act codes.
 */
package com.soldarel.tracking.baidu.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ConversionQuery {
    @JsonProperty("date")
    private String date;
    /**
     * Primitive int, so an unset page size is written as 0 rather than left out.
     */
    @JsonProperty("pageSize")
    private int pageSize;
    /**
     * Lowercase JSON keys appsid and deviceid match the keys used by PaymentInfo.
     */
    @JsonProperty("appsid")
    private String appSid;
    @JsonProperty("tu")
    private String tu;
    @JsonProperty("deviceid")
    private String deviceId;
    /**
     * Several act codes per query, whereas each PaymentInfo row carries a single act.
     */
    @JsonProperty("acts")
    private List<Integer> acts;

    public String getDate() { return date; }
    public void setDate(String v) { this.date = v; }
    public int getPageSize() { return pageSize; }
    public void setPageSize(int v) { this.pageSize = v; }
    public String getAppSid() { return appSid; }
    public void setAppSid(String v) { this.appSid = v; }
    public String getTu() { return tu; }
    public void setTu(String v) { this.tu = v; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String v) { this.deviceId = v; }
    public List<Integer> getActs() { return acts; }
    public void setActs(List<Integer> v) { this.acts = v; }
}
