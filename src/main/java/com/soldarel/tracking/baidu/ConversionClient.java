/*
 * Queries Baidu payment conversion data. queryPayments checks configuration and query fields,
 * signs the call with a fresh timestamp and random string, and posts JSON to the base URL plus the
 * payment path. Success requires both a 2xx HTTP status and code 200 inside the response's base
 * response. Required fields are always sent, while optional filters are added only when non-blank.
 * The static helpers build the MD5 signature and the random nonce.
 */
package com.soldarel.tracking.baidu;

import com.soldarel.tracking.baidu.model.ConversionQuery;
import com.soldarel.tracking.baidu.model.ConversionResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/** 百度转化数据查询客户端，封装 MD5 签名计算和转化 API 调用。 */
public class ConversionClient {
  /**
   * Appended to the trimmed base URL to form the request URI.
   */
  private static final String PAYMENT_PATH = "/media/order-stimulate/payment";

  private final HttpClient httpClient;
  private final ObjectMapper objectMapper;

  private final String baseUrl;
  private final String customerName;
  /**
   * Never placed in the request body; it only feeds the signature.
   */
  private final String secret;

  /** 注入网关地址、客户名称、签名密钥与 ObjectMapper；去掉网关地址末尾的斜杠。 */
  public ConversionClient(String baseUrl, String customerName, String secret, ObjectMapper objectMapper) {
    // Strips all trailing slashes so PAYMENT_PATH joins with exactly one slash; for example "x//"
    // becomes "x".
    this.baseUrl = baseUrl.replaceAll("/+$", "");
    this.customerName = customerName;
    this.secret = secret;
    this.httpClient = HttpClient.newHttpClient();
    this.objectMapper = objectMapper;
  }

  /**
   * 查询转化（付费）数据，自动签名并调用百度转化 API。
   */
  public ConversionResponse queryPayments(ConversionQuery query) throws IOException, InterruptedException {
    // All checks run before any network call: missing configuration raises IllegalStateException,
    // bad query fields raise IllegalArgumentException.
    if (customerName == null || customerName.isBlank()) {
      throw new IllegalStateException("customer name is required");
    }
    if (secret == null || secret.isBlank()) {
      throw new IllegalStateException("secret is required");
    }
    if (query.getDate() == null || query.getDate().isBlank()) {
      throw new IllegalArgumentException("date is required");
    }
    // Zero and negative page sizes are rejected.
    if (query.getPageSize() <= 0) {
      throw new IllegalArgumentException("pageSize must be > 0");
    }
    // Epoch seconds; the same timestamp and random string go into both the signature and the body,
    // so the receiver can recompute the sign.
    long timestamp = Instant.now().getEpochSecond();
    String randomStr = newRandomString();
    String sign = conversionSign(timestamp, secret, randomStr);

    // These six keys are always present.
    Map<String, Object> body = new HashMap<>();
    body.put("timestamp", timestamp);
    body.put("randomStr", randomStr);
    body.put("sign", sign);
    body.put("customerName", customerName);
    body.put("date", query.getDate());
    body.put("pageSize", query.getPageSize());
    // A null or blank filter is left out entirely; the JSON keys are lowercase "appsid" and
    // "deviceid", unlike the getter names.
    if (query.getAppSid() != null && !query.getAppSid().isBlank()) {
      body.put("appsid", query.getAppSid());
    }
    if (query.getTu() != null && !query.getTu().isBlank()) {
      body.put("tu", query.getTu());
    }
    if (query.getDeviceId() != null && !query.getDeviceId().isBlank()) {
      body.put("deviceid", query.getDeviceId());
    }
    // acts is omitted when null or empty.
    if (query.getActs() != null && !query.getActs().isEmpty()) {
      body.put("acts", query.getActs());
    }

    byte[] requestBody = objectMapper.writeValueAsBytes(body);
    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(baseUrl + PAYMENT_PATH))
        .POST(HttpRequest.BodyPublishers.ofByteArray(requestBody))
        .header("Content-Type", "application/json")
        .header("User-Agent", AdxClient.BAIDU_USER_AGENT)
        .build();

    HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
    // A non-2xx status throws before the body is parsed.
    if (response.statusCode() < 200 || response.statusCode() >= 300) {
      throw new IOException("Baidu conversion HTTP status: " + response.statusCode());
    }

    ConversionResponse resp = objectMapper.readValue(response.body(), ConversionResponse.class);
    // A 2xx reply still fails unless baseResponse is present with code 200. A missing baseResponse
    // is reported as code 0 with an empty message.
    if (resp.getBaseResponse() == null || resp.getBaseResponse().getCode() != 200) {
      int code = resp.getBaseResponse() != null ? resp.getBaseResponse().getCode() : 0;
      String msg = resp.getBaseResponse() != null ? resp.getBaseResponse().getMsg() : "";
      throw new IOException("Baidu conversion API failed: " + code + " " + msg);
    }
    return resp;
  }

  // ---- 签名工具 ----

  /** MD5(timestamp + secret + randomStr) 的小写 hex。 */
  static String conversionSign(long timestamp, String secret, String randomStr) {
    try {
      // The decimal timestamp, secret and random string are joined with no separators; for example
      // timestamp 100, secret "s" and random "ab" give "100sab".
      String raw = timestamp + secret + randomStr;
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] hash = md.digest(raw.getBytes(StandardCharsets.UTF_8));
      // The 16-byte digest becomes 32 lowercase hex characters.
      return HexFormat.of().formatHex(hash);
    } catch (Exception e) {
      // A checked exception from getInstance is wrapped so callers need not handle it.
      throw new RuntimeException("MD5 sign failed", e);
    }
  }

  /** 生成随机字符串（hex 格式）。 */
  static String newRandomString() {
    // 16 random bytes give a 32-character lowercase hex string, and a new one is made for each
    // request.
    byte[] bytes = new byte[16];
    new SecureRandom().nextBytes(bytes);
    return HexFormat.of().formatHex(bytes);
  }
}
