// Stand-in for the app's volley fork: codes that VolleyError.getSwitchException() answers.
package com.android.volley;

public enum AllExParams {
    ILLEGALARGUMENTEXCEPTION(1), NULLPOINTEREXCEPTION(2), NOCONNECTIONERROR(3);

    private final int value;

    AllExParams(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
