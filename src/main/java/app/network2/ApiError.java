/*
 * Wraps a plain text message as a Volley error, which getMessage returns in place of the
 * superclass message.
 */
package app.network2;

import androidx.annotation.Nullable;

import com.android.volley.VolleyError;

public class ApiError extends VolleyError {
    private final String message;

    /**
     * The superclass message is never set here, so getMessage must be overridden to expose this
     * text.
     */
    public ApiError(String message) {
        this.message = message;
    }

    @Nullable
    @Override
    public String getMessage() {
        return message;
    }
}
