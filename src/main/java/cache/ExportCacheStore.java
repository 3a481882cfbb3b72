package cache;

import com.aldatro.video.model.ToolsEmoTemplateCache;

import java.util.ArrayList;
import java.util.List;

import config.ConfigStore;

/**
 * The emoticons exported from templates ("my" tab of the tools): each saved image with its
 * template, kept as JSON in the app's settings so the list outlives the process.
 */
public class ExportCacheStore {
    private static ExportCacheStore instance;
    private final ToolsEmoTemplateCache cache;

    private ExportCacheStore() {
        ToolsEmoTemplateCache stored = ConfigStore.getInstance().getObject(ToolsEmoTemplateCache.class);
        cache = stored != null ? stored : new ToolsEmoTemplateCache();
        if (cache.items == null) {
            cache.items = new ArrayList<>();
        }
    }

    public static synchronized ExportCacheStore getInstance() {
        if (instance == null) {
            instance = new ExportCacheStore();
        }
        return instance;
    }

    public synchronized void addItem(ToolsEmoTemplateCache.Item item) {
        cache.items.add(item);
        ConfigStore.getInstance().putObject(cache);
    }

    public synchronized List<ToolsEmoTemplateCache.Item> getItems() {
        return new ArrayList<>(cache.items);
    }
}
