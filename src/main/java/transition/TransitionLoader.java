package transition;

import android.content.Context;

import com.aldatro.video.ui.template.model.ClipTransInfo;
import com.aldatro.video.ui.template.model.MediaAsset.ClipTranslationType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import media.MediaFileUtils;

/**
 * The clip transitions offered per category. The base category holds the engine's own
 * transitions; the other categories list the shader transitions under
 * jy_new_trans/&lt;category&gt;/&lt;name&gt;/ of the external files folder, where TemplateResourceDownloader
 * copies the assets' jy_new_trans (their .glsl files, in name order, and an optional texture image
 * named texture.*). PAG transitions are listed by their own page.
 */
public final class TransitionLoader {

    public enum TransitionType {
        base("基础"), motion("运镜"), effect("特效"), pags("幻灯片"), shape("形状"),
        /** No transition: the clip's transition was removed. */
        none("无");

        private final String title;

        TransitionType(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    private TransitionLoader() {
    }

    /**
     * A new, modifiable list each call.
     */
    public static List<ClipTransInfo> loadTransitions(Context context, TransitionType type) {
        List<ClipTransInfo> result = new ArrayList<>();
        if (type == TransitionType.base) {
            for (ClipTranslationType builtin : new ClipTranslationType[]{ClipTranslationType.dissolve,
                    ClipTranslationType.pageCurl, ClipTranslationType.zoom, ClipTranslationType.film}) {
                result.add(new ClipTransInfo(builtin, builtin, null, "", ""));
            }
            return result;
        }
        File[] folders = new File(MediaFileUtils.getExternalFilesPath(context) + "/jy_new_trans", type.name()).listFiles(File::isDirectory);
        if (folders == null) {
            return result;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            File[] files = folder.listFiles();
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            List<String> shaders = new ArrayList<>();
            String texture = "";
            for (File file : files) {
                if (file.getName().endsWith(".glsl")) {
                    shaders.add(file.getAbsolutePath());
                } else if (file.getName().startsWith("texture.")) {
                    texture = file.getAbsolutePath();
                }
            }
            if (shaders.isEmpty()) {
                continue;
            }
            ClipTransInfo info = new ClipTransInfo(ClipTranslationType.remoteUrl, ClipTranslationType.remoteUrl, shaders, texture, "");
            info.cacheFilePath = folder.getAbsolutePath();
            result.add(info);
        }
        return result;
    }
}
