package com.soldarel.tracking.baidu.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One seat of a BidResponse, holding its bids under the "bid" key.
 */
public class SeatBid {
    /**
     * Absent in the JSON leaves this null, so callers must check it.
     */
    @JsonProperty("bid")
    private List<Bid> bid;

    public List<Bid> getBid() { return bid; }
}
