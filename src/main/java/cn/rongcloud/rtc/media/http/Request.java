/*
 * Holds what HttpClient needs to send one call. A Builder collects the fields, with GET as the
 * default method and headers kept in insertion order, and build() hands them to the Request.
 */
package cn.rongcloud.rtc.media.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一次 HTTP 请求：地址、方法、请求头和请求体。
 */
public class Request {
    private final String url;
    private final String method;
    private final Map<String, String> headers;
    private final String body;

    private Request(Builder builder) {
        url = builder.url;
        method = builder.method;
        // The Request keeps the builder's own header map rather than a copy, so headers added to
        // the builder after build() also appear in Requests already built.
        headers = builder.headers;
        body = builder.body;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public static class Builder {
        private String url;
        private String method = "GET";
        /**
         * Calling header() twice with the same name replaces the value but keeps the name's first
         * position in the order.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * A null body means HttpClient sends no request body at all.
         */
        private String body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
