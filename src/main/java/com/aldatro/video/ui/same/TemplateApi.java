/*
 * Reports that a template was used by sending one POST to the template/use endpoint, with the
 * template id wrapped as a JSON string in a form field.
 */
package com.aldatro.video.ui.same;

import com.android.volley.Request;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.model.ApiResponse;
import app.network2.ApiConfig;
import app.network2.RequestManager;
import request.RequestParams;

/**
 * Template calls that need no screen: reports to the backend that a template was used.
 */
public class TemplateApi {
    public static void reportUse(String templateId, RequestParams params) {
        Map<String, String> body = new HashMap<>();
        // The form field "data" carries a JSON string, e.g. id "t1" gives data={"id":"t1"}.
        body.put("data", new JSONObject(Collections.singletonMap("id", templateId)).toString());
        // The reply is parsed as ApiResponse and handed to params.listener under params.tag.
        RequestManager.getInstance().request(Request.Method.POST, ApiConfig.url("template/use"), body,
                ApiResponse.class, false, params.tag, params.listener);
    }
}
