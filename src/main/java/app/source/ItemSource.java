/*
 * Supplies SourceItem lists for a Context and can refresh them.
 */
package app.source;

import android.content.Context;

import java.util.List;

public interface ItemSource {

    List<SourceItem> loadItems(Context context);

    void refresh(Context context);
}
