package callback;

import java.util.List;

/**
 * Told the file paths of the images currently picked in a photo page, after every change.
 */
public interface ImageSelectionCallback {
    void onSelectionChanged(List<String> items);
}
