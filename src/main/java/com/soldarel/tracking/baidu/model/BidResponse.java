/*
 * Top-level Jackson-bound bid response: request and bid identifiers, qk, and the seat-bid list
 * that NormalizedBidResponse.from reduces to a single bid.
 */
package com.soldarel.tracking.baidu.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BidResponse {
    @JsonProperty("reqId")
    private String reqId;
    @JsonProperty("bidId")
    private String bidId;
    @JsonProperty("qk")
    private String qk;
    /**
     * May be null or empty, and from() then returns a response whose bid is null.
     */
    @JsonProperty("seatBid")
    private List<SeatBid> seatBid;

    public String getReqId() { return reqId; }
    public void setReqId(String v) { this.reqId = v; }
    public String getBidId() { return bidId; }
    public void setBidId(String v) { this.bidId = v; }
    public String getQk() { return qk; }
    public void setQk(String v) { this.qk = v; }
    public List<SeatBid> getSeatBid() { return seatBid; }
    public void setSeatBid(List<SeatBid> v) { this.seatBid = v; }
}
