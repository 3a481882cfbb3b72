// Stand-in for the app's volley fork: the error a request gets at once when the device is offline.
package com.android.volley;

public class NetworkUnavaliableError extends NoConnectionError {
    public NetworkUnavaliableError() {
    }
}
