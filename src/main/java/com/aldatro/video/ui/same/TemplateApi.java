package com.aldatro.video.ui.same;

import app.model.ApiResponse;
import app.network2.ApiConfig;
import app.network2.RequestManager;
import com.android.volley.Request;
import java.util.HashMap;
import java.util.Map;
import request.RequestParams;

/**
 * Template calls that need no screen: reports that a template was used.
 */
public class TemplateApi {
    public static void reportUse(String templateId, RequestParams params) {
        Map<String, String> body = new HashMap<>();
        body.put("data", new org.json.JSONObject(java.util.Collections.singletonMap("id", templateId)).toString());
        RequestManager.getInstance().request(Request.Method.POST, ApiConfig.url("template/use"), body,
                ApiResponse.class, false, params.tag, params.listener);
    }
}
