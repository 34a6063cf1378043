/*
 * Sends bid requests as JSON to the Baidu ADX endpoint and fires impression and click tracking
 * URLs, all over one HttpClient owned by the instance. requestBid serializes the caller's request,
 * rejects non-2xx replies and turns the parsed reply into a normalized response. reportImpression
 * first puts the encoded auction price into each URL. It then hands the list to the same GET loop
 * that reportClick uses, which records one status per URL. The injected AuctionPriceEncoder
 * decides what the price looks like in impression URLs.
 */
package com.soldarel.tracking.baidu;

import com.soldarel.tracking.baidu.model.BidResponse;
import com.soldarel.tracking.baidu.model.NormalizedBidResponse;
import com.soldarel.tracking.baidu.model.TrackingResult;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Baidu ADX HTTP 客户端封装，支持请求竞价和上报曝光/点击追踪链接。 */
public class AdxClient {
  /**
   * Sent on every bid and tracking request, and reused by ConversionClient, so changing it changes
   * the header on all Baidu calls.
   */
  public static final String BAIDU_USER_AGENT = "SampleCorp-MeasurementNode/1.2 (Postback; Attribution; S2S)";
  /**
   * Placeholder in impression URLs that is replaced by the encoded price.
   */
  public static final String AUCTION_PRICE_MACRO = "${AUCTION_PRICE}";

  /**
   * Created once per client and reused by every request this instance sends.
   */
  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;

  private final String endpoint;
  private final AuctionPriceEncoder priceEncoder;

  /** 注入 ADX 地址、价格编码器与 ObjectMapper。 */
  public AdxClient(String endpoint, AuctionPriceEncoder priceEncoder, ObjectMapper objectMapper) {
    // The endpoint is not checked here, so a client with a blank endpoint can still report
    // tracking URLs and fails only in requestBid.
    this.endpoint = endpoint;
    this.priceEncoder = priceEncoder;
    this.httpClient = HttpClient.newHttpClient();
    this.objectMapper = objectMapper;
  }

  /** 发送竞价请求并将百度原始响应规范化为本地模型。 */
  public NormalizedBidResponse requestBid(Object bidRequest) throws IOException, InterruptedException {
    // Checked before serializing, so a missing endpoint fails without any network traffic.
    if (endpoint == null || endpoint.isBlank()) {
      throw new IllegalStateException("Baidu ADX endpoint is required");
    }
    byte[] body = objectMapper.writeValueAsBytes(bidRequest);
    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(endpoint))
        .POST(HttpRequest.BodyPublishers.ofByteArray(body))
        .header("Content-Type", "application/json")
        .header("User-Agent", BAIDU_USER_AGENT)
        .build();
    HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
    // Any status outside 200–299 throws with the status code, and the body is never parsed.
    if (response.statusCode() < 200 || response.statusCode() >= 300) {
      throw new IOException("Baidu ADX HTTP status: " + response.statusCode());
    }
    BidResponse bidResponse = objectMapper.readValue(response.body(), BidResponse.class);
    return NormalizedBidResponse.from(bidResponse);
  }

  /**
   * 替换曝光链接中的价格宏并上报。
   */
  public List<TrackingResult> reportImpression(List<String> showUrls, long price)
      throws IOException, InterruptedException {
    // Encoded once and reused for every URL; with the default encoder, price 1500 becomes "1500".
    String encodedPrice = priceEncoder.encode(price);
    List<String> processedUrls = new ArrayList<>();
    for (String url : showUrls) {
      // String.replace swaps every occurrence of the macro, and URLs without it are sent
      // unchanged.
      processedUrls.add(url.replace(AUCTION_PRICE_MACRO, encodedPrice));
    }
    return reportTrackingUrls(processedUrls);
  }

  /** 点击 URL 不需要价格宏替换，直接上报。 */
  public List<TrackingResult> reportClick(List<String> clickUrls) throws IOException, InterruptedException {
    return reportTrackingUrls(clickUrls);
  }

  /**
   * Sends one GET per URL in input order and returns results in the same order; an empty list
   * gives an empty result. If URI.create or send throws, the loop stops, later URLs are not sent
   * and no partial list is returned.
   */
  private List<TrackingResult> reportTrackingUrls(List<String> trackingUrls) throws IOException, InterruptedException {
    List<TrackingResult> results = new ArrayList<>();
    for (String url : trackingUrls) {
      HttpRequest req = HttpRequest.newBuilder()
          .uri(URI.create(url))
          .GET()
          .header("User-Agent", BAIDU_USER_AGENT)
          .build();
      // Only the status code is used, so the response body is discarded.
      HttpResponse<Void> resp = httpClient.send(req, HttpResponse.BodyHandlers.discarding());
      int status = resp.statusCode();
      // Both 2xx and 3xx count as success; a client from newHttpClient does not follow redirects,
      // so a 302 is recorded as 302 with success true.
      results.add(new TrackingResult(url, status, status >= 200 && status < 400));
    }
    return results;
  }

  /** 与 AuctionPriceEncoder.defaultEncode 一致的默认价格编码。 */
  public static String defaultEncodePrice(long price) {
    // Gives the same result as AuctionPriceEncoder.defaultEncode: 1500 gives "1500" and -5 gives
    // "-5", since digits and '-' pass through URL encoding unchanged.
    return URLEncoder.encode(String.valueOf(price), StandardCharsets.UTF_8);
  }
}
