/*
 * Reduces a BidResponse to at most one bid. from() copies the request-level ids and qk, then finds
 * the first seat bid that has any bids, takes its first bid and wraps it as a NormalizedBid.
 */
package com.soldarel.tracking.baidu.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class NormalizedBidResponse {
    @JsonProperty("reqId")
    private String reqId;
    @JsonProperty("bidId")
    private String bidId;
    @JsonProperty("qk")
    private String qk;
    @JsonProperty("bid")
    private NormalizedBid bid;

    public String getReqId() { return reqId; }
    public void setReqId(String v) { this.reqId = v; }
    public String getBidId() { return bidId; }
    public void setBidId(String v) { this.bidId = v; }
    public String getQk() { return qk; }
    public void setQk(String v) { this.qk = v; }
    public NormalizedBid getBid() { return bid; }
    public void setBid(NormalizedBid v) { this.bid = v; }

    /**
     * raw must be non-null because its getters are called at once. Example: seat bids [empty, [b1,
     * b2], [b3]] skip the first, take b1 and return, so b2 and b3 are dropped. If no seat bid has
     * bids, bid stays null.
     */
    public static NormalizedBidResponse from(BidResponse raw) {
        NormalizedBidResponse n = new NormalizedBidResponse();
        n.reqId = raw.getReqId();
        n.bidId = raw.getBidId();
        n.qk = raw.getQk();
        if (raw.getSeatBid() != null) {
            for (SeatBid seatBid : raw.getSeatBid()) {
                // A null or empty bid list is skipped, and the search moves on to the next seat
                // bid.
                if (seatBid.getBid() == null || seatBid.getBid().isEmpty()) continue;
                Bid b = seatBid.getBid().get(0);
                NormalizedBid nb = new NormalizedBid();
                nb.setId(b.getId());
                nb.setImpId(b.getImpId());
                nb.setTagId(b.getTagId());
                nb.setCrid(b.getCrid());
                nb.setPrice(b.getPrice());
                nb.setShowUrls(b.getShowUrl());
                nb.setClickUrls(b.getClickUrl());
                // Without an Adm, landingPage, appStoreLink and adm all stay null.
                if (b.getAdm() != null) {
                    nb.setLandingPage(b.getAdm().getLandingPage());
                    nb.setAppStoreLink(b.getAdm().getAppStoreLink());
                    nb.setAdm(b.getAdm());
                }
                n.bid = nb;
                // Returning here keeps only the first match, so later seat bids are never read.
                return n;
            }
        }
        return n;
    }
}
