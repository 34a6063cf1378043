/*
 * Jackson-bound view of one bid inside a seat-bid list; NormalizedBidResponse.from copies its
 * fields into a NormalizedBid and passes the nested Adm over unchanged.
 */
package com.soldarel.tracking.baidu.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Bid {
    @JsonProperty("id")
    private String id;
    @JsonProperty("impId")
    private String impId;
    @JsonProperty("tagId")
    private String tagId;
    @JsonProperty("crid")
    private String crid;
    /**
     * Primitive long, so a missing price key leaves 0, which cannot be told apart from an explicit
     * zero price.
     */
    @JsonProperty("price")
    private long price;
    /**
     * List fields rather than single URLs; from() hands these same list instances to NormalizedBid
     * without copying them, so a change made through either object is visible in the other.
     */
    @JsonProperty("showUrl")
    private List<String> showUrl;
    @JsonProperty("clickUrl")
    private List<String> clickUrl;
    @JsonProperty("adm")
    private Adm adm;

    public String getId() { return id; }
    public void setId(String v) { this.id = v; }
    public String getImpId() { return impId; }
    public void setImpId(String v) { this.impId = v; }
    public String getTagId() { return tagId; }
    public void setTagId(String v) { this.tagId = v; }
    public String getCrid() { return crid; }
    public void setCrid(String v) { this.crid = v; }
    public long getPrice() { return price; }
    public void setPrice(long v) { this.price = v; }
    public List<String> getShowUrl() { return showUrl; }
    public void setShowUrl(List<String> v) { this.showUrl = v; }
    public List<String> getClickUrl() { return clickUrl; }
    public void setClickUrl(List<String> v) { this.clickUrl = v; }
    public Adm getAdm() { return adm; }
    public void setAdm(Adm v) { this.adm = v; }
}
