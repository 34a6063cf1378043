package com.soldarel.tracking.baidu.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Answer of the conversion API: its own status in baseResponse (code 200 is success), one page of
 * payments, and in pageSize the number of pages there are.
 */
public class ConversionResponse {
    @JsonProperty("baseResponse")
    private BaseResponse baseResponse;
    @JsonProperty("data")
    private List<PaymentInfo> data;
    /**
     * This is the number of pages, not the page length. Requests name the 1-based page they want
     * in their own pageSize field.
     */
    @JsonProperty("pageSize")
    private int pageSize;

    public BaseResponse getBaseResponse() { return baseResponse; }
    public List<PaymentInfo> getData() { return data; }
    public int getPageSize() { return pageSize; }

    public static class BaseResponse {
        @JsonProperty("code")
        private int code;
        @JsonProperty("msg")
        private String msg;

        public int getCode() { return code; }
        public String getMsg() { return msg; }
    }
}
