/*
 * Flattened form of one Bid, built by NormalizedBidResponse.from. It keeps the Bid's identifiers,
 * price and tracking URL lists, copies landingPage and appStoreLink from the Adm up to the top
 * level, and still holds the whole Adm object as well.
 */
package com.soldarel.tracking.baidu.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class NormalizedBid {
    @JsonProperty("id")
    private String id;
    @JsonProperty("impId")
    private String impId;
    @JsonProperty("tagId")
    private String tagId;
    @JsonProperty("crid")
    private String crid;
    /**
     * from() copies Bid.price without changing it, so both fields use the same unit.
     */
    @JsonProperty("price")
    private long price;
    /**
     * Plural keys showUrls and clickUrls, unlike Bid's showUrl and clickUrl; from() stores the
     * Bid's own list instances here.
     */
    @JsonProperty("showUrls")
    private List<String> showUrls;
    @JsonProperty("clickUrls")
    private List<String> clickUrls;
    /**
     * Null when the source Bid had no Adm; otherwise equal to adm's landing page at copy time, and
     * the two can drift apart if either one is set later.
     */
    @JsonProperty("landingPage")
    private String landingPage;
    @JsonProperty("appStoreLink")
    private String appStoreLink;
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
    public List<String> getShowUrls() { return showUrls; }
    public void setShowUrls(List<String> v) { this.showUrls = v; }
    public List<String> getClickUrls() { return clickUrls; }
    public void setClickUrls(List<String> v) { this.clickUrls = v; }
    public String getLandingPage() { return landingPage; }
    public void setLandingPage(String v) { this.landingPage = v; }
    public String getAppStoreLink() { return appStoreLink; }
    public void setAppStoreLink(String v) { this.appStoreLink = v; }
    public Adm getAdm() { return adm; }
    public void setAdm(Adm v) { this.adm = v; }
}
