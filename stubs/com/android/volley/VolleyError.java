// Stand-in for the app's volley fork: shadows com.android.volley.VolleyError of volley 1.2.1 with
// the same members plus the fork's getSwitchException(), which classifies the error by its cause
// into an AllExParams code (0 when none applies).
package com.android.volley;

import java.net.ConnectException;
import java.net.UnknownHostException;

public class VolleyError extends Exception {
    public final NetworkResponse networkResponse;
    private long networkTimeMs;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        networkResponse = response;
    }

    public VolleyError(String exceptionMessage) {
        super(exceptionMessage);
        networkResponse = null;
    }

    public VolleyError(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
        networkResponse = null;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }

    void setNetworkTimeMs(long networkTimeMs) {
        this.networkTimeMs = networkTimeMs;
    }

    public long getNetworkTimeMs() {
        return networkTimeMs;
    }

    public int getSwitchException() {
        Throwable cause = getCause();
        if (this instanceof NoConnectionError || cause instanceof UnknownHostException || cause instanceof ConnectException) {
            return AllExParams.NOCONNECTIONERROR.getValue();
        }
        if (cause instanceof IllegalArgumentException) {
            return AllExParams.ILLEGALARGUMENTEXCEPTION.getValue();
        }
        if (cause instanceof NullPointerException) {
            return AllExParams.NULLPOINTEREXCEPTION.getValue();
        }
        return 0;
    }
}
