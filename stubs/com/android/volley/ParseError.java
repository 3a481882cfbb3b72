// Stand-in for the app's volley fork: shadows com.android.volley.ParseError of volley 1.2.1 with
// the same constructors plus the fork's ParseType, read off the cause (null when none applies).
package com.android.volley;

import java.io.UnsupportedEncodingException;

public class ParseError extends VolleyError {
    public enum ParseType {
        UNSUPPORTENCODE, PARSEERROR, OUTOFMEMORY
    }

    public ParseError() {
    }

    public ParseError(NetworkResponse networkResponse) {
        super(networkResponse);
    }

    public ParseError(Throwable cause) {
        super(cause);
    }

    public ParseType getParseType() {
        Throwable cause = getCause();
        if (cause instanceof UnsupportedEncodingException) {
            return ParseType.UNSUPPORTENCODE;
        }
        if (cause instanceof OutOfMemoryError) {
            return ParseType.OUTOFMEMORY;
        }
        if (cause instanceof org.json.JSONException || cause instanceof com.google.gson.JsonParseException) {
            return ParseType.PARSEERROR;
        }
        return null;
    }
}
