/*
 * Keeps a list of music items, identified by url, stored as one object in ConfigStore under a
 * single key. Each method reads the stored list again, changes it, and writes the whole list back
 * through saveItems.
 */
package util;

import com.aldatro.video.model.CacheListMusic;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import config.ConfigStore;

public class MusicLocalCache {
    ConfigStore storage;
    private static MusicLocalCache instance;
    private final String KEY = "musicLocalKey";

    public MusicLocalCache() {
        storage = ConfigStore.getInstance();
    }

    /**
     * Creates the shared instance on first use. The method is synchronized, so concurrent first
     * calls build only one instance. The public constructor still allows separate instances over
     * the same store.
     */
    public static synchronized MusicLocalCache getInstance() {
        if (instance == null) {
            instance = new MusicLocalCache();
        }
        return instance;
    }

    /**
     * When nothing is stored, or the stored list is empty, a new empty list is returned, so
     * callers can iterate and add without null checks.
     */
    public List<CacheListMusic.MusicItem> getItems() {
        List<CacheListMusic.MusicItem> itemList = new ArrayList<>();
        CacheListMusic cacheListMusic = storage.getObject(KEY, CacheListMusic.class);
        if (cacheListMusic != null && cacheListMusic.items != null && cacheListMusic.items.size() > 0) {
            itemList = cacheListMusic.items;
        }
        return itemList;
    }

    public boolean containsUrl(String url) {
        boolean bExist = false;
        List<CacheListMusic.MusicItem> items = getItems();
        for (CacheListMusic.MusicItem item : items) {
            // Objects.equals treats two null urls as equal.
            if (Objects.equals(item.url, url)) {
                bExist = true;
                break;
            }
        }

        return bExist;
    }

    public void removeByUrl(String url) {
        List<CacheListMusic.MusicItem> items = getItems();
        List<CacheListMusic.MusicItem> itemsTmp = new ArrayList<>();
        // Every item with the given url is dropped, not only the first.
        for (CacheListMusic.MusicItem item : items) {
            if (!Objects.equals(item.url, url)) {
                itemsTmp.add(item);
            }
        }

        saveItems(itemsTmp);
    }

    public void addItem(CacheListMusic.MusicItem item) {
        List<CacheListMusic.MusicItem> items = getItems();
        boolean bExist = false;
        for (CacheListMusic.MusicItem itm : items) {
            if (Objects.equals(itm.url, item.url)) {
                bExist = true;
                break;
            }
        }

        // An item whose url is already present is ignored, so urls stay unique; the list is saved
        // either way.
        if (!bExist) items.add(item);

        saveItems(items);
    }

    public void saveItems(List<CacheListMusic.MusicItem> items) {
        CacheListMusic cacheListMusic = new CacheListMusic();
        cacheListMusic.items = items;
        storage.putObject(KEY, cacheListMusic);
    }
}
