/*
 * Lets Glide load Uri models by turning each http or https Uri into a GlideUrl and passing it to a
 * loader built for GlideUrl. The factory gets that inner loader from Glide's registry for
 * InputStream data, and handles() decides which Uris ever reach buildLoadData.
 */
package app.loader;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Adapts Uri models to a loader keyed on GlideUrl, and only http and https Uris are accepted.
 */
public class UriLoader<Data> implements ModelLoader<Uri, Data> {
    private final ModelLoader<GlideUrl, Data> delegate;

    public UriLoader(ModelLoader<GlideUrl, Data> delegate) {
        this.delegate = delegate;
    }

    @Override
    public ModelLoader.LoadData<Data> buildLoadData(@NonNull Uri model, int width, int height,
                                        @NonNull Options options) {
        // The whole string form of the Uri is used as the URL.
        GlideUrl url = new GlideUrl(model.toString());
        return delegate.buildLoadData(url, width, height, options);
    }

    @Override
    public boolean handles(@NonNull Uri model) {
        // getScheme() is null for a relative Uri, and HashSet.contains(null) then returns false,
        // so such Uris are declined. Matching is case-sensitive, so a scheme written "HTTP" is not
        // accepted.
        return schemes.contains(model.getScheme());
    }

    public static class UriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {
        @NonNull
        @Override
        public ModelLoader<Uri, InputStream> build(@NonNull MultiModelLoaderFactory registry) {
            return new UriLoader<>(registry.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }

    private static final Set<String> schemes = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList("http", "https")));
}
