package effectutil;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.template.model.BlendType;
import com.aldatro.video.ui.template.model.ClipTransInfo;
import com.aldatro.video.ui.template.model.MediaAsset.ClipTranslationPair;
import com.aldatro.video.ui.template.model.MediaAsset.ClipTranslationType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import files.FileNameUtils;
import util.HashUtils;

/**
 * Effect helpers of the timeline renderer: the transition that a clip's tail stands for, and the
 * blend mode number of a clip.
 */
public final class EffectUtils {

    private EffectUtils() {
    }

    /**
     * The transition of the pair's tail. Built-in kinds are drawn by the engine and carry no files.
     * A remote one (tailId is its zip url) is read from the copy that RemoteAnimationCopier made in
     * the project's remoteAnimations folder, or from the folder that tailId names: its PAG file,
     * its .glsl shaders in name order and its texture.* image.
     */
    public static ClipTransInfo buildTransInfo(String editorDirectory, double customRatio, JFTBaseActivity activity,
                                               ClipTranslationPair pair) {
        ClipTranslationType type = pair.getTail();
        ClipTransInfo info = new ClipTransInfo(type, type, null, "", "");
        if (type != ClipTranslationType.remoteUrl || pair.tailId == null || pair.tailId.isEmpty()) {
            return info;
        }
        File folder = new File(FileNameUtils.getSubDir(editorDirectory, "remoteAnimations"), HashUtils.hash(pair.tailId));
        if (!folder.exists()) {
            folder = new File(pair.tailId);
        }
        if (folder.isDirectory()) {
            collectFiles(folder, info);
        } else if (folder.getName().endsWith(".pag")) {
            info.pagFilePath = folder.getPath();
        }
        return info;
    }

    private static void collectFiles(File folder, ClipTransInfo info) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        List<String> shaders = new ArrayList<>();
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                collectFiles(file, info);
            } else if (name.endsWith(".pag")) {
                if (info.pagFilePath == null || info.pagFilePath.isEmpty()) {
                    info.pagFilePath = file.getPath();
                }
            } else if (name.endsWith(".glsl")) {
                shaders.add(file.getPath());
            } else if (name.startsWith("texture.")) {
                info.transImgFilePath = file.getPath();
            }
        }
        info.transFilePath.addAll(shaders);
    }

    /**
     * The number of the blend mode, as the renderer's shaders read it (GlResources: 0 normal,
     * 1 multiply, 2 screen, 3 overlay, 4 add, 5 darken, 6 lighten); the light modes the shaders
     * don't have map to the nearest one.
     */
    public static int getBlendMode(BlendType blend) {
        if (blend == null) {
            return 0;
        }
        switch (blend) {
            case multiply:
                return 1;
            case screen:
                return 2;
            case softLight:
            case hardLight:
                return 3;
            case add:
                return 4;
            case dim:
            case colorBurn:
                return 5;
            case light:
            case cascolorDodge:
                return 6;
            default:
                return 0;
        }
    }
}
