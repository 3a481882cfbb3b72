package app.loader;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import options.LoadOptions;

/**
 * Adapts Uri models to a loader keyed on UrlModel, and only http and https Uris are accepted.
 */
public class UriLoader<Data> implements ModelLoader<Uri, Data> {
    private final ModelLoader<UrlModel, Data> delegate;

    public UriLoader(ModelLoader<UrlModel, Data> delegate) {
        this.delegate = delegate;
    }

    @Override
    public LoadData<Data> buildLoadData(@NonNull Uri model, int width, int height,
                                        @NonNull LoadOptions options) {
        // The whole Uri string, including any query and fragment, becomes the URL.
        UrlModel url = new UrlModel(model.toString());
        return delegate.buildLoadData(url, width, height, options);
    }

    @Override
    public boolean handles(@NonNull Uri model) {
        // A relative Uri has a null scheme, and a HashSet holds no null, so such Uris are
        // rejected.
        return schemes.contains(model.getScheme());
    }

    public static class UriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {
        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(LoaderRegistry registry) {
            return new UriLoader<>(registry.getLoader(UrlModel.class, InputStream.class));
        }
    }

    private static final Set<String> schemes = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("http", "https")));
}
