/*
 * Maps incoming request parameters to one Baidu app id and tag id, taken either from a
 * per-platform table or from single top-level values. resolve tries an explicit tag id first, then
 * a platform parameter, then the top-level pair, then a table holding a single platform. It throws
 * IllegalArgumentException when none of these fits. A lookup by tag searches the table before the
 * top-level pair, and a lookup by platform requires exactly one tag for that platform.
 */
package com.soldarel.tracking.httpapi;

import java.util.List;
import java.util.Map;

public class MediaPlacement {

    private long baiduMediaId;

    private String baiduAppId;

    private String baiduTagId;

    /**
     * Platform parameters are looked up with the output of normalizePlatform, so only the keys ios
     * and android can be reached that way; the single-entry fallback uses any key as it stands.
     */
    private Map<String, BaiduAppPlacement> platforms;

    private long bidFloor;

    private List<Integer> actionTypes;

    public long getBaiduMediaId() {
        return baiduMediaId;
    }

    public void setBaiduMediaId(long baiduMediaId) {
        this.baiduMediaId = baiduMediaId;
    }

    public String getBaiduAppId() {
        return baiduAppId;
    }

    public void setBaiduAppId(String baiduAppId) {
        this.baiduAppId = baiduAppId;
    }

    public String getBaiduTagId() {
        return baiduTagId;
    }

    public void setBaiduTagId(String baiduTagId) {
        this.baiduTagId = baiduTagId;
    }

    public Map<String, BaiduAppPlacement> getPlatforms() {
        return platforms;
    }

    public void setPlatforms(Map<String, BaiduAppPlacement> platforms) {
        this.platforms = platforms;
    }

    public long getBidFloor() {
        return bidFloor;
    }

    public void setBidFloor(long bidFloor) {
        this.bidFloor = bidFloor;
    }

    public List<Integer> getActionTypes() {
        return actionTypes;
    }

    public void setActionTypes(List<Integer> actionTypes) {
        this.actionTypes = actionTypes;
    }

    public Resolved resolve(Map<String, String> params) {
        String tagId = firstParam(params, "baidu_tag_id", "tag_id", "tagid");
        // Once a tag id is given it must resolve and no later rule is tried, so an unknown tag is
        // an error even when a platform or the top-level pair would fit.
        if (tagId != null && !tagId.isBlank()) {
            Resolved resolved = resolveByTagId(tagId);
            if (resolved != null) {
                return resolved;
            }
            throw new IllegalArgumentException("unknown baidu tag id: " + tagId);
        }

        // An unrecognized platform value normalizes to null and falls through to the later rules
        // instead of throwing.
        String platform = normalizePlatform(firstParam(params, "platform", "os", "system", "device_os"));
        if (platform != null && !platform.isBlank()) {
            Resolved resolved = resolveByPlatform(platform);
            if (resolved != null) {
                return resolved;
            }
            throw new IllegalArgumentException("unsupported baidu platform: " + platform);
        }

        if (baiduAppId != null && !baiduAppId.isBlank() && baiduTagId != null && !baiduTagId.isBlank()) {
            return new Resolved(null, baiduAppId, baiduTagId);
        }
        if (platforms != null && platforms.size() == 1) {
            String onlyPlatform = platforms.keySet().iterator().next();
            // This can still throw when that single platform lists several tag ids.
            Resolved resolved = resolveByPlatform(onlyPlatform);
            if (resolved != null) {
                return resolved;
            }
        }
        throw new IllegalArgumentException("missing baidu_tag_id or platform");
    }

    private Resolved resolveByTagId(String tagId) {
        if (platforms != null) {
            // The first entry whose tag list contains the id wins, so when the same tag sits under
            // two platforms, the map's iteration order decides.
            for (Map.Entry<String, BaiduAppPlacement> entry : platforms.entrySet()) {
                BaiduAppPlacement placement = entry.getValue();
                if (placement.getAppId() == null || placement.getTagIds() == null) {
                    continue;
                }
                if (placement.getTagIds().contains(tagId)) {
                    return new Resolved(entry.getKey(), placement.getAppId(), tagId);
                }
            }
        }
        // The top-level pair matches only on exact tag equality with a non-null app id.
        if (baiduAppId != null && tagId.equals(baiduTagId)) {
            return new Resolved(null, baiduAppId, baiduTagId);
        }
        return null;
    }

    private Resolved resolveByPlatform(String platform) {
        if (platforms == null) {
            return null;
        }
        BaiduAppPlacement placement = platforms.get(platform);
        if (placement == null || placement.getAppId() == null || placement.getTagIds() == null || placement.getTagIds().isEmpty()) {
            return null;
        }
        // A platform with two or more tags cannot pick one, so the caller must pass baidu_tag_id.
        if (placement.getTagIds().size() > 1) {
            throw new IllegalArgumentException("baidu_tag_id is required for platform " + platform + " because multiple tag ids are configured");
        }
        return new Resolved(platform, placement.getAppId(), placement.getTagIds().get(0));
    }

    /**
     * Returns the first non-blank value among the names, in the given order, trimmed; for example,
     * tag_id is used only when baidu_tag_id is missing or blank.
     */
    private static String firstParam(Map<String, String> params, String... names) {
        if (params == null) {
            return null;
        }
        for (String name : names) {
            String value = params.get(name);
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return null;
    }

    static String normalizePlatform(String value) {
        if (value == null) {
            return null;
        }
        // Input is lowercased and trimmed before matching, so " iPhone " and "1" both give ios,
        // "2" and 安卓 give android, and anything else gives null.
        return switch (value.toLowerCase().trim()) {
            case "ios", "iphone", "ipad", "1" -> "ios";
            case "android", "安卓", "2" -> "android";
            default -> null;
        };
    }

    /**
     * platform is null when the values came from the top-level fields.
     */
    public record Resolved(String platform, String appId, String tagId) {
    }

    public static class BaiduAppPlacement {

        private String appId;

        private List<String> tagIds;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public List<String> getTagIds() {
            return tagIds;
        }

        public void setTagIds(List<String> tagIds) {
            this.tagIds = tagIds;
        }
    }
}
