/*
 * Serializable holder for a response code, desc, msg and userToken; setCache stores nothing, and
 * isCache always returns false.
 */
package app.model;

import java.io.Serializable;

public class ApiResponse implements Serializable {

    public String code, desc, msg, userToken;

    public boolean isCache() {
        return false;
    }

    public void setCache(boolean cache) {
    }

}
