/*
 * Jackson-bound record of one conversion payment row: date, appsid, customer name, device id, conv
 * and payment amounts, an act code, tu, qk and a click time, all kept as received with no checks.
 */
package com.soldarel.tracking.baidu.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PaymentInfo {
    @JsonProperty("date")
    private String date;
    @JsonProperty("appsid")
    private String appSid;
    @JsonProperty("customerName")
    private String customerName;
    @JsonProperty("deviceid")
    private String deviceId;
    /**
     * conv and payment are doubles, so fractional amounts bind directly, and a missing key leaves
     * 0.0.
     */
    @JsonProperty("conv")
    private double conv;
    @JsonProperty("payment")
    private double payment;
    /**
     * A single act code per row, compared with the list of acts that ConversionQuery sends.
     */
    @JsonProperty("act")
    private int act;
    @JsonProperty("tu")
    private String tu;
    /**
     * Uses the same qk key as BidResponse and NormalizedBidResponse.
     */
    @JsonProperty("qk")
    private String qk;
    /**
     * Kept as a raw string, because no time parsing is done here.
     */
    @JsonProperty("clkTime")
    private String clkTime;

    public String getDate() { return date; }
    public void setDate(String v) { this.date = v; }
    public String getAppSid() { return appSid; }
    public void setAppSid(String v) { this.appSid = v; }
    public String getCustomerName() { return customerName; }
    public void setCustomerName(String v) { this.customerName = v; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String v) { this.deviceId = v; }
    public double getConv() { return conv; }
    public void setConv(double v) { this.conv = v; }
    public double getPayment() { return payment; }
    public void setPayment(double v) { this.payment = v; }
    public int getAct() { return act; }
    public void setAct(int v) { this.act = v; }
    public String getTu() { return tu; }
    public void setTu(String v) { this.tu = v; }
    public String getQk() { return qk; }
    public void setQk(String v) { this.qk = v; }
    public String getClkTime() { return clkTime; }
    public void setClkTime(String v) { this.clkTime = v; }
}
