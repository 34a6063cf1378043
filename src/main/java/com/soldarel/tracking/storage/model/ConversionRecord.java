/*
 * Holds one conversion as a mutable Jackson bean whose JSON keys come from @JsonProperty, not from
 * the field names, so appSid and deviceId travel as "appsid" and "deviceid". The class only
 * carries values: it parses no dates, checks no amounts and enforces no uniqueness on dedupeKey.
 */
package com.soldarel.tracking.storage.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

public class ConversionRecord {
    @JsonProperty("dedupeKey")
    private String dedupeKey;
    @JsonProperty("qk")
    private String qk;
    @JsonProperty("media")
    private String media;
    @JsonProperty("date")
    private String date;
    /**
     * Renaming this field or its accessors leaves the JSON key unchanged. Changing the annotation
     * changes what incoming and stored JSON must use, and a payload keyed "appSid" does not fill
     * this field.
     */
    @JsonProperty("appsid")
    private String appSid;
    @JsonProperty("customerName")
    private String customerName;
    @JsonProperty("deviceid")
    private String deviceId;
    /**
     * conv and payment are doubles, so decimal amounts are held in binary floating point: 0.1 plus
     * 0.2 gives 0.30000000000000004, not 0.3.
     */
    @JsonProperty("conv")
    private double conv;
    @JsonProperty("payment")
    private double payment;
    /**
     * A primitive int, so a payload without act yields 0, the same as an explicit 0.
     */
    @JsonProperty("act")
    private int act;
    @JsonProperty("tu")
    private String tu;
    /**
     * Kept as a String, like date, so any text is accepted, and comparing or computing with the
     * time needs parsing first.
     */
    @JsonProperty("clkTime")
    private String clkTime;
    @JsonProperty("createdAt")
    private Instant createdAt;

    public String getDedupeKey() {
        return dedupeKey;
    }

    public void setDedupeKey(String dedupeKey) {
        this.dedupeKey = dedupeKey;
    }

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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAppSid() {
        return appSid;
    }

    public void setAppSid(String appSid) {
        this.appSid = appSid;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public double getConv() {
        return conv;
    }

    public void setConv(double conv) {
        this.conv = conv;
    }

    public double getPayment() {
        return payment;
    }

    public void setPayment(double payment) {
        this.payment = payment;
    }

    public int getAct() {
        return act;
    }

    public void setAct(int act) {
        this.act = act;
    }

    public String getTu() {
        return tu;
    }

    public void setTu(String tu) {
        this.tu = tu;
    }

    public String getClkTime() {
        return clkTime;
    }

    public void setClkTime(String clkTime) {
        this.clkTime = clkTime;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Instant createdAt) {
        this.createdAt = createdAt;
    }
}
