// Stand-in for Huawei HMS Audio Editor Kit (not served): keeps the API key the app sets.
package com.huawei.hms.audioeditor.common.agc;

public class HAEApplication {
    private static final HAEApplication INSTANCE = new HAEApplication();
    private String apiKey;

    public static HAEApplication getInstance() {
        return INSTANCE;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }
}
