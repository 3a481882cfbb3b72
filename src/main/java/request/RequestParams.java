package request;

/**
 * Options of one backend request: progress dialog, cached answer first, the tag that keys the
 * call and its cache entry, and the listener that gets the answer.
 */
public class RequestParams {
    public boolean showProgressDialog;
    public boolean useCache;
    public boolean showLoadingView;
    public boolean errorViewEnabled;
    public boolean encrypted;
    public String tag;
    public ResponseListener listener;

    public RequestParams(boolean showProgressDialog, boolean useCache, ResponseListener listener) {
        this(showProgressDialog, useCache, null, listener);
    }

    public RequestParams(boolean showProgressDialog, boolean useCache, String tag, ResponseListener listener) {
        this.showProgressDialog = showProgressDialog;
        this.useCache = useCache;
        this.tag = tag;
        this.listener = listener;
    }
}
