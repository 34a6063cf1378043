/*
 * Unit tests of MediaPlacement.resolve on instances built directly, without Spring. The helper
 * gives each platform the app id "app-" plus its name and the given tag ids. The tests check the
 * order in which the request's tag id, its platform hints and the top-level app and tag pair are
 * used, and the IllegalArgumentException messages when nothing fits.
 */
package com.soldarel.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soldarel.tracking.httpapi.MediaPlacement;
import com.soldarel.tracking.httpapi.MediaPlacement.Resolved;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The placement rules that a Kuaishou bid request is resolved by. */
class MediaPlacementTest {

    @Test
    void tagIdThenPlatformThenTopLevelPair() {
        MediaPlacement p = placement(Map.of("android", List.of("a1", "a2"), "ios", List.of("i1")));
        p.setBaiduAppId("app-top");
        p.setBaiduTagId("top-1");
        // tag_id a2 is found under android and wins over platform=ios.
        assertEquals(new Resolved("android", "app-android", "a2"), p.resolve(Map.of("tag_id", "a2", "platform", "ios")));
        // A baidu_tag_id equal to the top-level tag gives the top-level app with no platform.
        assertEquals(new Resolved(null, "app-top", "top-1"), p.resolve(Map.of("baidu_tag_id", "top-1")));
        // os=1 is read as ios.
        assertEquals(new Resolved("ios", "app-ios", "i1"), p.resolve(Map.of("os", "1")));
        // An unknown platform name falls back to the top-level pair.
        assertEquals(new Resolved(null, "app-top", "top-1"), p.resolve(Map.of("platform", "symbian")));
        assertEquals("unknown baidu tag id: x", assertThrows(IllegalArgumentException.class,
                () -> p.resolve(Map.of("baidu_tag_id", "x"))).getMessage());
    }

    @Test
    void onlyConfiguredPlatformIsTakenWhenNothingNamesOne() {
        // With one platform configured and no hints, that platform and its only tag are taken;
        // with two platforms, resolve gives up. "Android" shows up lower-cased in the message and
        // is refused because only ios is configured.
        assertEquals(new Resolved("ios", "app-ios", "i1"), placement(Map.of("ios", List.of("i1"))).resolve(Map.of()));
        assertEquals("missing baidu_tag_id or platform", assertThrows(IllegalArgumentException.class,
                () -> placement(Map.of("ios", List.of("i1"), "android", List.of("a1"))).resolve(Map.of())).getMessage());
        assertEquals("unsupported baidu platform: android", assertThrows(IllegalArgumentException.class,
                () -> placement(Map.of("ios", List.of("i1"))).resolve(Map.of("platform", "Android"))).getMessage());
    }

    @Test
    void severalTagIdsOnOnePlatformNeedTheTagId() {
        // Two tag ids on one platform give no default, so a platform hint or no hint at all both
        // fail.
        MediaPlacement p = placement(Map.of("android", List.of("a1", "a2")));
        assertThrows(IllegalArgumentException.class, () -> p.resolve(Map.of("platform", "android")));
        assertThrows(IllegalArgumentException.class, () -> p.resolve(Map.of()));
    }

    private static MediaPlacement placement(Map<String, List<String>> tagIdsByPlatform) {
        Map<String, MediaPlacement.BaiduAppPlacement> platforms = new LinkedHashMap<>();
        tagIdsByPlatform.forEach((platform, tagIds) -> {
            MediaPlacement.BaiduAppPlacement placement = new MediaPlacement.BaiduAppPlacement();
            placement.setAppId("app-" + platform);
            placement.setTagIds(tagIds);
            platforms.put(platform, placement);
        });
        MediaPlacement p = new MediaPlacement();
        p.setPlatforms(platforms);
        return p;
    }
}
