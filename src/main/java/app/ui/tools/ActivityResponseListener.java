/*
 * Adapts a request listener so that each callback is forwarded to the owning activity, which
 * handles responses and errors itself. onResponse also calls onSuccess afterwards, so subclasses
 * supply only the success step.
 */
package app.ui.tools;

import request.ResponseListener;

import com.android.volley.VolleyError;
import com.aldatro.video.base.JFTBaseActivity;

public abstract class ActivityResponseListener<T> implements ResponseListener<T> {
    private JFTBaseActivity activity;

    public ActivityResponseListener(JFTBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleResponse(T response, String url, ResponseListener<T> listener) {
        activity.handleResponse(response,url,listener);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.onErrorResponse(error);
    }

    @Override
    public void onResponse(T response) {
        activity.onResponse(response);
        onSuccess(response);
    }

    protected abstract void onSuccess(T response);
}
