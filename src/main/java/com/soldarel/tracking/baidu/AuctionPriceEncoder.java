/*
 * Turns an auction price into the URL-safe text placed into tracking links, either as plain
 * decimal text or AES-encrypted and Base64-encoded. create picks the implementation from a mode
 * string, or infers it from which keys are present. The AES factories check their keys up front
 * and return lambdas. Each lambda pads the decimal price with pkcs7Pad, encrypts it,
 * Base64-encodes it and URL-encodes the result.
 */
package com.soldarel.tracking.baidu;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** 将价格编码为替换到追踪链接中的字符串。 */
@FunctionalInterface
public interface AuctionPriceEncoder {
  /**
   * Must return text that can be placed directly into a URL, since callers substitute it without
   * further escaping.
   */
  String encode(long price);

  /**
   * 根据配置中的 encryptMode 选择编码方式。
   * 支持模式：none / raw / aes-cbc / aes-ecb（AES 模式可带 128/192/256 位长）
   */
  static AuctionPriceEncoder create(String mode, String eKey, String iKey) {
    // The mode is trimmed and lowercased, so " AES-CBC " matches; a null or blank mode falls
    // through to key-based inference.
    String m = mode == null ? "" : mode.trim().toLowerCase();
    if (m.isEmpty()) {
      // 自动推断：有 eKey 且有 iKey → aes-cbc；有 eKey 无 iKey → aes-ecb；否则 none
      boolean hasE = eKey != null && !eKey.isEmpty();
      boolean hasI = iKey != null && !iKey.isEmpty();
      m = hasE && hasI ? "aes-cbc" : hasE ? "aes-ecb" : "none";
    }

    return switch (m) {
      // "none" and "raw" give the same plain encoder.
      case "none", "raw" -> AuctionPriceEncoder::defaultEncode;
      // The bit size in the mode name is not checked. The AES key size follows eKey's UTF-8 byte
      // length, and anything other than 16, 24 or 32 bytes fails at the first encode when
      // cipher.init throws.
      case "aes-cbc", "aes-128-cbc", "aes-192-cbc", "aes-256-cbc" -> newAesCbcEncoder(eKey, iKey);
      case "aes-ecb", "aes-128-ecb", "aes-192-ecb", "aes-256-ecb" -> newAesEcbEncoder(eKey);
      // Reports the mode exactly as passed in, not the trimmed and lowercased form.
      default -> throw new IllegalArgumentException("Unsupported auction price encryption mode: " + mode);
    };
  }

  /** 明文编码：price + URLEncode。 */
  static String defaultEncode(long price) {
    return URLEncoder.encode(String.valueOf(price), StandardCharsets.UTF_8);
  }

  /** AES-CBC + PKCS7Padding，iKey 须为 16 字节（iv）。 */
  static AuctionPriceEncoder newAesCbcEncoder(String eKey, String iKey) {
    if (eKey == null || eKey.isEmpty()) {
      throw new IllegalArgumentException("AES-CBC requires eKey");
    }
    final byte[] keyBytes = eKey.getBytes(StandardCharsets.UTF_8);
    // A null iKey becomes zero bytes and is rejected below; length is counted in UTF-8 bytes, so
    // multibyte characters count more than once.
    final byte[] ivBytes = (iKey == null) ? new byte[0] : iKey.getBytes(StandardCharsets.UTF_8);
    if (ivBytes.length != 16) {
      throw new IllegalArgumentException("AES-CBC iKey must be 16 bytes, got: " + ivBytes.length);
    }
    // The key bytes are captured at creation, while each call builds its own key spec and Cipher,
    // so no cipher state is shared between calls.
    return price -> {
      try {
        byte[] plain = String.valueOf(price).getBytes(StandardCharsets.UTF_8);
        byte[] padded = pkcs7Pad(plain, 16);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        // NoPadding because pkcs7Pad has already made the input a multiple of 16 bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] enc = cipher.doFinal(padded);
        String base64 = Base64.getEncoder().encodeToString(enc);
        // Base64 output may contain '+', '/' and '=', which URLEncoder turns into %2B, %2F and
        // %3D.
        return URLEncoder.encode(base64, StandardCharsets.UTF_8);
      } catch (Exception e) {
        // Checked crypto exceptions, including a bad key length, are wrapped because encode
        // declares none.
        throw new RuntimeException("AES-CBC encode failed", e);
      }
    };
  }

  /** AES-ECB + PKCS7Padding。 */
  static AuctionPriceEncoder newAesEcbEncoder(String eKey) {
    if (eKey == null || eKey.isEmpty()) {
      throw new IllegalArgumentException("AES-ECB requires eKey");
    }
    final byte[] keyBytes = eKey.getBytes(StandardCharsets.UTF_8);
    // There is no IV, so the same price under the same key always yields the same string.
    return price -> {
      try {
        byte[] plain = String.valueOf(price).getBytes(StandardCharsets.UTF_8);
        byte[] padded = pkcs7Pad(plain, 16);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] enc = cipher.doFinal(padded);
        String base64 = Base64.getEncoder().encodeToString(enc);
        return URLEncoder.encode(base64, StandardCharsets.UTF_8);
      } catch (Exception e) {
        throw new RuntimeException("AES-ECB encode failed", e);
      }
    };
  }

  /**
   * The pad count is always between 1 and blockSize. "1500" (4 bytes) gets 12 bytes of value 12,
   * giving 16. A 16-byte input gets a whole extra block of 16s, giving 32. The longest long,
   * "-9223372036854775808" (20 bytes), pads to 32.
   */
  static byte[] pkcs7Pad(byte[] data, int blockSize) {
    int pad = blockSize - (data.length % blockSize);
    byte[] out = new byte[data.length + pad];
    System.arraycopy(data, 0, out, 0, data.length);
    for (int i = data.length; i < out.length; i++) {
      out[i] = (byte) pad;
    }
    return out;
  }
}
