package com.bs.ttzw.aligames.utils;

/**
 * A game address and its version, as read from JSON: {"data":{"url":…,"version":…}}.
 */
public class AdressBean {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String url;
        private String version;

        public String getUrl() {
            return url;
        }

        public String getVersion() {
            return version;
        }
    }
}
