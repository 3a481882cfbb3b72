/*
 * Holds one eagerly built Gson that callers share through getInstance(); the private constructor
 * keeps it the only instance.
 */
package json;

import com.google.gson.Gson;

/**
 * One shared Gson for parsing server answers.
 */
public final class GsonProvider {
    private static final GsonProvider INSTANCE = new GsonProvider();
    private final Gson gson = new Gson();

    private GsonProvider() {
    }

    public static GsonProvider getInstance() {
        return INSTANCE;
    }

    public Gson getGson() {
        return gson;
    }
}
