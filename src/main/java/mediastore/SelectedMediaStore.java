package mediastore;

import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

import config.ConfigStore;

/**
 * The media the user has kept in the picker (the AI drawings so far), kept in ConfigStore so that
 * it outlives the process. The favourite pages read the kept images or videos from it; clearing
 * the cache empties it.
 */
public class SelectedMediaStore {
    private static final String KEY = "selected_media_store";
    private static ArrayList<LocalMedia> media;

    private static synchronized ArrayList<LocalMedia> load() {
        if (media == null) {
            media = ConfigStore.getInstance().getTypedObject(KEY, new TypeToken<ArrayList<LocalMedia>>() {
            }.getType());
            if (media == null) {
                media = new ArrayList<>();
            }
        }
        return media;
    }

    public static synchronized void addDrawnMedia(LocalMedia item) {
        load().add(item);
        ConfigStore.getInstance().putObject(KEY, media);
    }

    public static synchronized List<LocalMedia> getDrawnMedia() {
        return new ArrayList<>(load());
    }

    public static synchronized ArrayList<LocalMedia> getSelectedMedia() {
        return new ArrayList<>(load());
    }

    /** The kept images. */
    public static synchronized List<LocalMedia> getFavorites() {
        List<LocalMedia> result = new ArrayList<>();
        for (LocalMedia item : load()) {
            if (!PictureMimeType.isHasVideo(item.getMimeType())) {
                result.add(item);
            }
        }
        return result;
    }

    /** The kept videos. */
    public static synchronized List<LocalMedia> getMediaList() {
        List<LocalMedia> result = new ArrayList<>();
        for (LocalMedia item : load()) {
            if (PictureMimeType.isHasVideo(item.getMimeType())) {
                result.add(item);
            }
        }
        return result;
    }

    public static synchronized void clear() {
        load().clear();
        ConfigStore.getInstance().remove(KEY);
    }
}
