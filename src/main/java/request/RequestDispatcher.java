package request;

import java.util.Map;

/**
 * A screen that sends backend requests: activities send them, fragments pass them to their host.
 */
public interface RequestDispatcher {
    void request(int method, String apiPath, Map<String, String> params, Class clazz, RequestParams requestParams);
}
