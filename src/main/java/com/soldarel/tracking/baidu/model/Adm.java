/*
 * Holds the ad-content block of a bid as Jackson binds it: a landing page, an app-store link and a
 * package name, each left null when its key is absent from the JSON.
 */
package com.soldarel.tracking.baidu.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Adm {
    /**
     * Binds the JSON key exactly as spelled here, while NormalizedBid exposes the same value under
     * landingPage.
     */
    @JsonProperty("landdingPage")
    private String landingPage;
    @JsonProperty("appStoreLink")
    private String appStoreLink;
    @JsonProperty("packageName")
    private String packageName;

    public String getLandingPage() { return landingPage; }
    public void setLandingPage(String v) { this.landingPage = v; }
    public String getAppStoreLink() { return appStoreLink; }
    public void setAppStoreLink(String v) { this.appStoreLink = v; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String v) { this.packageName = v; }
}
