/*
 * Builds fresh lists of menu items and tool cells from static tables on each call, turning each
 * row's icon name into a drawable id by resource lookup. Two arrangements persist in ConfigStore
 * under separate keys, one for the editor root tools and one for the home tools. Their getters
 * build the default list, overlay the saved show or selected flags and positions by type, and the
 * selected-list getters then filter and sort that result. The singleton keeps no fields, so the
 * arrangement getters read ConfigStore again on each call. A type number means something only
 * inside its own menu: 25 is the effect tool in EDITOR_TOOLS but volume in the clip menu.
 */
package com.aldatro.video.model;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import config.ConfigStore;

/**
 * The function registry of the app: the menus of the editors (each item with the function type
 * its menu's callback switches on), the tools of the home screens, the adjust parameters and the
 * shapes, and the user's arrangement of the editor tools and home tools, kept in ConfigStore.
 * Icons and colours are looked up by resource name, so a missing one shows nothing instead of
 * failing.
 */
public class VevEditBean {
    /**
     * The colours offered by the colour pickers.
     */
    public static final String[] CUSTOMCOLORLIST = {
            "#FFFFFF", "#000000", "#9B9B9B", "#FF3B30", "#FF9500", "#FFCC00", "#4CD964", "#5AC8FA",
            "#007AFF", "#5856D6", "#FF2D55", "#8E5A3C", "#F8DAE7", "#C9EFF4", "#C5CD5E", "#304F39",
            "#495771", "#E91A1E", "#ECE0B1", "#4A120B"
    };

    /**
     * Keys of the two saved arrangements; after a key changes, the arrangement stored under the
     * old key is no longer read.
     */
    private static final String KEY_EDITOR_CELLS = "vev_editor_cells";
    private static final String KEY_TOOL_CELLS = "vev_tool_cells";

    /**
     * volatile makes a thread that sees a non-null instance also see it fully constructed, which
     * double-checked locking needs.
     */
    private static volatile VevEditBean instance;

    private VevEditBean() {
    }

    /**
     * The first check skips the lock once the instance exists; the second, inside the lock, stops
     * two threads that both saw null from creating two instances.
     */
    public static VevEditBean getInstance() {
        if (instance == null) {
            synchronized (VevEditBean.class) {
                if (instance == null) {
                    instance = new VevEditBean();
                }
            }
        }
        return instance;
    }

    private static int drawable(Context context, String name) {
        // Resources.getIdentifier returns 0 when no drawable has that name, and 0 is passed on
        // unchanged as the icon id.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    private static int color(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
        // A missing colour name gives 0, which is replaced by black so the caller gets a real
        // colour resource id.
        return id != 0 ? id : android.R.color.black;
    }

    private static VevEditorBean item(Context context, int type, String name, String icon) {
        // Prefixes the icon name, e.g. {3, "文字", "text"} looks up drawable "icon_func_text".
        return new VevEditorBean(type, name, drawable(context, "icon_func_" + icon));
    }

    /**
     * Builds a menu from rows of {type, name, icon}.
     */
    private static List<VevEditorBean> menu(Context context, Object[][] rows) {
        // Each row must hold Integer, String, String: any other type throws ClassCastException,
        // and a shorter row throws ArrayIndexOutOfBoundsException. New beans are made on each
        // call, so a screen can change their state without affecting another screen's list.
        List<VevEditorBean> list = new ArrayList<>();
        for (Object[] row : rows) {
            list.add(item(context, (Integer) row[0], (String) row[1], (String) row[2]));
        }
        return list;
    }

    // ---------------------------------------------------------------- video editor, root tools

    private static final Object[][] EDITOR_TOOLS = {
            {3, "文字", "text"}, {4, "音乐", "music"}, {8, "贴纸", "sticker"}, {32, "画中画", "pip"},
            {25, "特效", "effect"}, {73, "滤镜", "filter"}, {31, "形状", "shape"}, {49, "背景", "canvas"},
            {5, "分割", "split"}, {12, "音量", "volume"}, {53, "排序", "order"}, {99, "进度条", "progress"},
            {37, "人像分割", "segment"}, {109, "水印", "watermark"}, {65, "封面", "cover"}, {21, "管理", "manage"}
    };

    /**
     * All root tools of the video editor with the user's show flags and positions.
     */
    public List<VevEditorBean> getEditorDefaultToolsCells(Context context) {
        // Default arrangement: positions 1 to 16 in table order, e.g. music gets 2 and manage gets
        // 16.
        List<VevEditorBean> list = menu(context, EDITOR_TOOLS);
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setPosition(i + 1);
        }
        List<VevEditorBean> cached = ConfigStore.getInstance().getTypedObject(KEY_EDITOR_CELLS,
                new TypeToken<List<VevEditorBean>>() {
                }.getType());
        // A null read is treated as "no saved arrangement", so the table defaults are returned
        // unchanged.
        if (cached != null) {
            Map<Integer, VevEditorBean> byType = new HashMap<>();
            for (VevEditorBean bean : cached) {
                // When the saved list holds a type twice, the later entry wins. Saved types that
                // are no longer in EDITOR_TOOLS are never looked up, so they drop out.
                byType.put(bean.getType(), bean);
            }
            for (VevEditorBean bean : list) {
                VevEditorBean saved = byType.get(bean.getType());
                // A tool without a saved entry keeps the show flag its constructor gives and its
                // table position, which may equal a position a saved tool already has.
                if (saved != null) {
                    bean.setShow(saved.isShow());
                    bean.setPosition(saved.getPosition());
                }
            }
        }
        return list;
    }

    public void cacheAllEditorCell(List<VevEditorBean> cells) {
        // Stores a new ArrayList holding the same beans. When it is read back, only each bean's
        // type, show flag and position are used; names and icons always come from the table.
        ConfigStore.getInstance().putObject(KEY_EDITOR_CELLS, new ArrayList<>(cells));
    }

    /**
     * The root tools the user shows, in the user's order.
     */
    public List<VevEditorBean> getSelectedEditorCell(Context context) {
        List<VevEditorBean> shown = new ArrayList<>();
        // Rebuilds and re-reads the saved arrangement on each call rather than keeping a copy.
        for (VevEditorBean bean : getEditorDefaultToolsCells(context)) {
            if (bean.isShow()) {
                shown.add(bean);
            }
        }
        // Collections.sort is stable, so tools with equal positions keep their table order; e.g. a
        // tool added to the table at position 3 and a saved tool at 3 appear in table order.
        Collections.sort(shown, (a, b) -> Integer.compare(a.getPosition(), b.getPosition()));
        return shown;
    }

    /**
     * The shortcuts shown beside the menu of a selected item.
     */
    public List<VevEditorBean> getNormalFunc(Context context) {
        // Fresh beans on each call; these types are separate from the root tool types.
        return menu(context, new Object[][]{
                {36865, "复制", "copy"}, {36866, "删除左侧", "trim_left"}, {36867, "分割", "split"},
                {36868, "删除右侧", "trim_right"}, {36869, "删除", "delete"}
        });
    }

    // ---------------------------------------------------------------- video editor, item menus

    public List<VevEditorBean> getVideoMainBean(Context context, boolean isVideo) {
        // Full item menu of a main-track video clip, in display order.
        List<VevEditorBean> list = menu(context, new Object[][]{
                {2, "剪辑", "clip"}, {5, "分割", "split"}, {7, "变速", "speed"}, {25, "音量", "volume"},
                {20, "滤镜", "filter"}, {76, "调节", "adjust"}, {16, "动画", "animation"}, {9, "抠像", "chroma"},
                {82, "蒙版", "mask"}, {41, "不透明度", "opacity"}, {37, "人像分割", "segment"}, {14, "倒放", "reverse"},
                {75, "提取音频", "extract_audio"}, {85, "定格", "freeze"}, {74, "替换", "replace"},
                {108, "切画中画", "pip"}, {88, "编辑", "edit"}, {48, "裁剪", "crop"}, {111, "预览", "preview"},
                {107, "快剪", "quick_shear"}, {112, "画质修复", "image_fix"}, {15, "复制", "copy"},
                {6, "删除", "delete"}
        });
        // Functions of video only are left out for a picture.
        if (!isVideo) {
            List<VevEditorBean> forImage = new ArrayList<>();
            for (VevEditorBean bean : list) {
                int t = bean.getType();
                // Speed (7), extract audio (75), freeze (85), reverse (14), volume (25) and quick
                // cut (107) are removed, so the 23-item menu becomes 17 items for a picture.
                if (t != 7 && t != 75 && t != 85 && t != 14 && t != 25 && t != 107) {
                    forImage.add(bean);
                }
            }
            return forImage;
        }
        return list;
    }

    /**
     * The "edit" sub-menu of a main-track clip.
     */
    public List<VevEditorBean> getAssetEditBeans(Context context) {
        // In this menu 89 is the left rotation and 90 the right rotation.
        return menu(context, new Object[][]{
                {87, "变换", "transform"}, {89, "左旋转", "rotate_left"}, {90, "右旋转", "rotate_right"},
                {29, "镜像", "mirror"}, {30, "翻转", "flip"}
        });
    }

    public List<VevEditorBean> getTextMainBeans(Context context) {
        return menu(context, new Object[][]{
                {39, "新建文本", "text"}, {77, "文字模板", "text_template"}, {54, "识别字幕", "recognize"},
                {83, "导入字幕", "import"}, {55, "文本朗读", "text_read"}, {40, "表情", "emoji"},
                {62, "双语字幕", "translate"}, {63, "批量编辑", "batch"}
        });
    }

    public List<VevEditorBean> getTextTxtBeans(Context context) {
        // In the text menu, 20 is animation and 26 is split, while in the clip menu 20 is filter
        // and 5 is split.
        return menu(context, new Object[][]{
                {39, "编辑", "edit"}, {61, "样式", "style"}, {20, "动画", "animation"}, {59, "气泡", "bubble"}, {96, "强调", "emphasize"},
                {36, "对齐", "position"}, {87, "变换", "transform"}, {55, "文本朗读", "text_read"},
                {60, "一键同步", "same_set"}, {63, "批量编辑", "batch"}, {106, "铺满", "fill"}, {26, "分割", "split"}, {6, "删除", "delete"}
        });
    }

    public List<VevEditorBean> getTextEmojiBeans(Context context) {
        return menu(context, new Object[][]{
                {87, "变换", "transform"}, {36, "对齐", "position"}, {106, "铺满", "fill"},
                {26, "分割", "split"}, {6, "删除", "delete"}
        });
    }

    public List<VevEditorBean> getTextVideoEditBeans(Context context) {
        return menu(context, new Object[][]{
                {101, "文字", "text"}, {61, "样式", "style"}, {20, "动画", "animation"},
                {102, "音乐", "music"}, {103, "配音", "text_read"}, {104, "音量", "volume"}
        });
    }

    public List<VevEditorBean> getMusicMainBeans(Context context) {
        return menu(context, new Object[][]{
                {22, "音乐", "music"}, {51, "音效", "sound"}, {24, "音乐库", "music_library"},
                {23, "录音", "record"}, {55, "文本朗读", "text_read"}, {84, "提取音频", "extract_audio"}
        });
    }

    public List<VevEditorBean> getMusicItemBeans(Context context) {
        return menu(context, new Object[][]{
                {25, "音量", "volume"}, {7, "变速", "speed"}, {79, "变声", "voice_change"},
                {81, "降噪", "denoise"}, {95, "变声", "voice_change"}, {97, "踩点", "beat"},
                {113, "识别歌词", "lyrics"}, {106, "人声分离", "separate"}, {70, "复制", "copy"},
                {26, "分割", "split"}, {27, "删除", "delete"}
        });
    }

    /**
     * The lyrics menu of a music without lyrics yet.
     */
    public List<VevEditorBean> getMusicItemWordBeans(Context context) {
        // Shown in place of the editing menu while a music item has no lyrics; its types 114 and
        // 115 are not used by any other menu here.
        return menu(context, new Object[][]{
                {114, "粘贴歌词", "paste"}, {115, "导入歌词", "import"}
        });
    }

    /**
     * The lyrics menu of a music with lyrics.
     */
    public List<VevEditorBean> getMusicItemWordEditBeans(Context context) {
        // Editing menu for lyrics that exist, with types 116 to 119, so its handler can't confuse
        // them with the music item menu's own types.
        return menu(context, new Object[][]{
                {116, "编辑", "edit"}, {117, "样式", "style"}, {118, "动画", "animation"}, {119, "清空", "delete"}
        });
    }

    public List<VevEditorBean> getStickerMainBeans(Context context) {
        // Menu of the sticker track; each entry opens a different kind of layer to add.
        return menu(context, new Object[][]{
                {52, "贴纸", "sticker"}, {28, "GIF", "gif"}, {80, "抠图", "segment"}, {86, "图片", "image"},
                {98, "涂鸦", "doodle"}, {120, "图形", "shape"}
        });
    }

    public List<VevEditorBean> getStickerItemBeans(Context context) {
        return menu(context, new Object[][]{
                {88, "编辑", "edit"}, {20, "动画", "animation"}, {36, "对齐", "position"},
                {41, "不透明度", "opacity"}, {78, "混合", "blend"}, {82, "蒙版", "mask"}, {37, "人像分割", "segment"},
                {110, "跟踪", "track"}, {106, "铺满", "fill"}, {70, "复制", "copy"}, {26, "分割", "split"},
                {6, "删除", "delete"}
        });
    }

    /**
     * The "edit" sub-menu of a picture-in-picture layer, whose handler turns 89 right and 90 left.
     */
    public List<VevEditorBean> getPInPAssetEditBeans(Context context) {
        return menu(context, new Object[][]{
                {87, "变换", "transform"}, {90, "左旋转", "rotate_left"}, {89, "右旋转", "rotate_right"},
                {29, "镜像", "mirror"}, {30, "翻转", "flip"}
        });
    }

    public List<VevEditorBean> getStickAssetEditBeans(Context context) {
        return menu(context, new Object[][]{
                {87, "变换", "transform"}, {29, "左旋转", "rotate_left"}, {30, "右旋转", "rotate_right"}
        });
    }

    public List<VevEditorBean> getPInPMainBeans(Context context) {
        return menu(context, new Object[][]{
                {22, "添加画中画", "pip"}, {80, "抠图", "segment"}
        });
    }

    public List<VevEditorBean> getPInPItemBeans(Context context) {
        return menu(context, new Object[][]{
                {88, "编辑", "edit"}, {7, "变速", "speed"}, {25, "音量", "volume"}, {9, "滤镜", "filter"},
                {16, "调节", "adjust"}, {33, "动画", "animation"}, {41, "不透明度", "opacity"},
                {78, "混合", "blend"}, {76, "抠像", "chroma"}, {82, "蒙版", "mask"}, {37, "人像分割", "segment"},
                {48, "裁剪", "crop"}, {74, "替换", "replace"}, {110, "跟踪", "track"},
                {26, "分割", "split"}, {27, "删除", "delete"}
        });
    }

    public List<VevEditorBean> getEffectMainBeans(Context context) {
        return menu(context, new Object[][]{
                {50, "特效", "effect"}, {9, "滤镜", "filter"}, {91, "人脸道具", "face"},
                {56, "马赛克", "mosaic"}
        });
    }

    public List<VevEditorBean> getEffectItemBeans(Context context) {
        return menu(context, new Object[][]{
                {64, "放大镜", "magnifier"}, {106, "铺满", "fill"}, {6, "删除", "delete"}
        });
    }

    public List<VevEditorBean> getMosaicMainBeans(Context context) {
        return menu(context, new Object[][]{
                {1, "添加马赛克", "mosaic"}
        });
    }

    public List<VevEditorBean> getMosaicItemBeans(Context context) {
        // Mosaic item menu: type (100), strength (57) and delete (6).
        return menu(context, new Object[][]{
                {100, "类型", "mosaic"}, {57, "强度", "adjust"}, {6, "删除", "delete"}
        });
    }

    public List<VevEditorBean> getShaperMainBeans(Context context) {
        return menu(context, new Object[][]{
                {31, "添加形状", "shape"}
        });
    }

    public List<VevEditorBean> getShaperItemBeans(Context context) {
        return menu(context, new Object[][]{
                {31, "形状", "shape"}, {11, "颜色", "color"}, {26, "分割", "split"}, {6, "删除", "delete"}
        });
    }

    public List<VevEditorBean> getWartermarkingEditBeans(Context context) {
        // Watermark menu: 1 adds a text watermark, 64 edits its text and 41 sets its opacity.
        return menu(context, new Object[][]{
                {1, "文字水印", "watermark"}, {64, "文字", "text"}, {41, "不透明度", "opacity"}
        });
    }

    public List<VevEditorBean> getWartermarkingItemEditBeans(Context context) {
        return menu(context, new Object[][]{
                {1, "编辑", "edit"}, {6, "删除", "delete"}
        });
    }

    // ---------------------------------------------------------------- other editors

    public List<VevEditorBean> getCoverCell(Context context) {
        // Cover menu before a cover is chosen: picking from the album (1) or adding text (3).
        return menu(context, new Object[][]{
                {1, "相册", "image"}, {3, "文字", "text"}
        });
    }

    /**
     * The cover menu once a cover picture was chosen.
     */
    public List<VevEditorBean> getCoverCellWithSelect(Context context) {
        // Same as getCoverCell except the first entry, which replaces the chosen picture (92)
        // instead of picking one (1).
        return menu(context, new Object[][]{
                {92, "替换", "replace"}, {3, "文字", "text"}
        });
    }

    public List<VevEditorBean> getSelectedBookCell(Context context) {
        // Menu of a selected page in the picture book editor, with its own types 66 to 73.
        return menu(context, new Object[][]{
                {66, "文字", "text"}, {67, "时长", "clip"}, {68, "音乐", "music"}, {69, "画中画", "pip"},
                {72, "变换", "transform"}, {73, "滤镜", "filter"}, {70, "复制", "copy"}, {71, "删除", "delete"}
        });
    }

    public List<VevEditorBean> getToolsCell(Context context) {
        return menu(context, new Object[][]{
                {1, "图片", "image"}, {2, "抠图", "segment"}, {3, "文字", "text"}
        });
    }

    public List<VevEditorBean> getImgPuzzle(Context context) {
        return menu(context, new Object[][]{
                {105, "布局", "layout"}, {94, "边框", "adjust"}, {10, "背景", "canvas"}, {3, "文字", "text"},
                {9, "滤镜", "filter"}, {8, "贴纸", "sticker"}, {74, "替换", "replace"}, {6, "删除", "delete"}
        });
    }

    public List<VevEditorBean> getVideoPuzzle(Context context) {
        // Video puzzle menu; here 94 is transition, while in getImgPuzzle 94 is border.
        return menu(context, new Object[][]{
                {10, "背景", "canvas"}, {94, "过渡", "transition"},
                {25, "音量", "volume"}, {74, "替换", "replace"}, {6, "删除", "delete"}
        });
    }

    public List<VevEditorBean> getSelectedPuzzleLongImg(Context context) {
        // Menu of a selected picture of a long picture; in this menu 30 is the left-right flip and
        // 29 the up-down flip.
        return menu(context, new Object[][]{
                {74, "替换", "replace"}, {88, "裁剪", "crop"}, {30, "左右翻转", "mirror"},
                {29, "上下翻转", "flip"}, {6, "删除", "delete"}
        });
    }

    public List<VevEditorBean> getSelectedAudioRecorder(Context context) {
        return menu(context, new Object[][]{
                {5, "分割", "split"}, {25, "音量", "volume"}, {6, "删除", "delete"}
        });
    }

    /**
     * The template page tab that lists the replaceable pictures (type 1).
     */
    public VevEditorBean getPageImgVevBean(Context context) {
        // A single bean, not a list; its type 1 tells the template page which tab was picked.
        return item(context, 1, "图片", "image");
    }

    /**
     * The template page tab that lists the replaceable texts (type 2).
     */
    public VevEditorBean getPageTextVevBean(Context context) {
        return item(context, 2, "文字", "text");
    }

    /**
     * The video adjust parameters, each item carrying its parameter name.
     */
    public List<VevEditorBean> initNewParamsBean(Context context) {
        String[][] params = {
                {"brightness", "亮度"}, {"contrast", "对比度"}, {"saturation", "饱和度"}, {"exposure", "曝光"},
                {"luminance", "光感"}, {"vibrance", "自然饱和度"}, {"gamma", "伽马"}, {"shappen", "锐化"},
                {"blur", "模糊"}, {"fade", "褪色"}, {"particle", "颗粒"}, {"vignetting", "暗角"}, {"beauty", "磨皮"}
        };
        List<VevEditorBean> list = new ArrayList<>();
        for (int i = 0; i < params.length; i++) {
            // The type is the row index, so brightness is 0 and beauty is 12, and reordering rows
            // changes the types. The icon is "icon_" plus the parameter name, e.g.
            // "icon_brightness", and the name is also stored on the bean.
            list.add(new VevEditorBean(i, params[i][1], drawable(context, "icon_" + params[i][0]), params[i][0]));
        }
        return list;
    }

    /**
     * The shapes of the shape layers and masks.
     */
    public List<ShapeBean> getAllShapeBean(Context context) {
        String[][] shapes = {
                {"矩形", "ic_layermask_rect"}, {"圆角矩形", "ic_layermask_rectcorner"},
                {"圆形", "ic_layermask_circle"}, {"爱心", "ic_layermask_heart"}
        };
        List<ShapeBean> list = new ArrayList<>();
        for (String[] shape : shapes) {
            // filePath stays null until the shape's PNG has been saved.
            list.add(new ShapeBean(shape[0], drawable(context, shape[1])));
        }
        return list;
    }

    // ---------------------------------------------------------------- home tools

    private static final Object[][] TOOLS = {
            {39, "视频剪辑", "video_edit"}, {38, "快剪", "quick_shear"}, {35, "文字成片", "text_video"},
            {32, "音乐相册", "music_album"}, {1, "图片转视频", "img_to_video"}, {5, "视频压缩", "compress"},
            {7, "视频转GIF", "gif"}, {6, "视频转音频", "extract_audio"}, {12, "视频截图", "extract_img"},
            {37, "视频马赛克", "mosaic"}, {30, "人脸遮挡", "face"}, {28, "视频人像分割", "segment"},
            {11, "录音", "record"}, {21, "文字转语音", "text_read"}, {22, "语音转文字", "recognize"},
            {33, "音频剪辑", "music"}, {42, "人声分离", "separate"}, {17, "智能抠图", "segment"},
            {26, "视频裁剪", "crop"}, {29, "消除笔", "image_fix"},
            {23, "图片特效", "effect"}, {31, "视频拼图", "layout"}, {36, "图片拼接", "puzzle"},
            {41, "长图拼接", "puzzle_long"}, {13, "电子签名", "sign"}, {20, "AI换脸", "face_magic"},
            {40, "AI绘画", "ai_draw"}, {34, "脚本创作", "script"}, {25, "提词器", "teleprompter"},
            {24, "图文绘本", "book"}, {27, "视频转MP4", "format"}
    };

    /** Tools marked new until opened once. */
    private static final int[] NEW_TOOLS = {40, 42};

    private static boolean isNewTool(int type) {
        // Linear scan over the two new-tool types.
        for (int t : NEW_TOOLS) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    private static ToolCell toolCell(Context context, Object[] row) {
        int type = (Integer) row[0];
        // Icon name is "icon_tool_" plus the row's icon, e.g. "icon_tool_ai_draw" for type 40.
        ToolCell cell = new ToolCell(type, (String) row[1], drawable(context, "icon_tool_" + row[2]));
        // For type 40 the badge shows while ConfigStore returns false for "tool_cell_opened_40";
        // tools outside NEW_TOOLS never show it.
        cell.showNewTool = isNewTool(type) && !ConfigStore.getInstance().getBoolean(cell.key());
        return cell;
    }

    /**
     * All home tools with the user's choice; before any choice every tool is chosen in list
     * order.
     */
    public List<ToolCell> getAllToolCells(Context context) {
        List<ToolCell> list = new ArrayList<>();
        for (int i = 0; i < TOOLS.length; i++) {
            ToolCell cell = toolCell(context, TOOLS[i]);
            // Default arrangement: each tool selected at its table index + 1, e.g. quick cut (38)
            // at position 2.
            cell.isSelected = true;
            cell.position = i + 1;
            list.add(cell);
        }
        List<ToolCell> cached = ConfigStore.getInstance().getTypedObject(KEY_TOOL_CELLS,
                new TypeToken<List<ToolCell>>() {
                }.getType());
        // A null read leaves the defaults, so before the user arranges anything every tool is
        // chosen.
        if (cached != null) {
            Map<Integer, ToolCell> byType = new HashMap<>();
            for (ToolCell cell : cached) {
                byType.put(cell.type, cell);
            }
            for (ToolCell cell : list) {
                ToolCell saved = byType.get(cell.type);
                if (saved != null) {
                    // Only isSelected and position are taken from the saved cell; name, icon and
                    // showNewTool come from the table and the preference, so a badge clears once
                    // the tool is opened even if the saved list is older.
                    cell.isSelected = saved.isSelected;
                    cell.position = saved.position;
                }
            }
        }
        return list;
    }

    public void cacheAllToolCell(List<ToolCell> cells) {
        // The list is stored before the event is posted, so screens that reload on
        // ReloadHomeToolsEvent read the new arrangement.
        ConfigStore.getInstance().putObject(KEY_TOOL_CELLS, new ArrayList<>(cells));
        // The home screens rebuild their grids on this event.
        EventBus.getDefault().post(new ReloadHomeToolsEvent());
    }

    /**
     * The tools the user chose for the home screen, in the user's order.
     */
    public List<ToolCell> getMainDefaultToolCells(Context context) {
        List<ToolCell> chosen = new ArrayList<>();
        // Re-reads the saved arrangement through getAllToolCells on each call.
        for (ToolCell cell : getAllToolCells(context)) {
            if (cell.isSelected) {
                chosen.add(cell);
            }
        }
        // Stable sort: tools with equal positions keep their table order.
        Collections.sort(chosen, (a, b) -> Integer.compare(a.position, b.position));
        return chosen;
    }

    /**
     * The picture tools of the tools home that the user keeps chosen, in the user's order.
     */
    public List<ToolCell> getMainTools(Context context) {
        // Only these six tool types can appear among the picture tools.
        List<Integer> types = Arrays.asList(17, 41, 36, 13, 7, 12);
        List<ToolCell> list = new ArrayList<>();
        for (ToolCell cell : getMainDefaultToolCells(context)) {
            // The order comes from the user's sorted list, not from the types list: if the user
            // placed 36 before 17, 36 comes first, and an unchosen tool is left out.
            if (types.contains(cell.type)) {
                list.add(cell);
            }
        }
        return list;
    }

    /**
     * The large tiles at the top of the tools home.
     */
    public List<ToolTopCell> getMainTopTools(Context context) {
        List<ToolTopCell> list = new ArrayList<>();
        // Tile i uses "tools_home_top_" + i for both its drawable and its colour; a missing colour
        // falls back to black and a missing drawable to 0.
        for (int i = 1; i <= 3; i++) {
            list.add(new ToolTopCell(drawable(context, "tools_home_top_" + i), color(context, "tools_home_top_" + i)));
        }
        return list;
    }

    // ---------------------------------------------------------------- statistics

    /**
     * Counts a tap on a home tool.
     */
    public void statisticsFunc(Context context, int type) {
        // Sends event id "tool_func" with the tool type as a decimal label, e.g. "40" for type 40.
        MobclickAgent.onEvent(context, "tool_func", String.valueOf(type));
    }

    /**
     * Counts a tap on an editor function.
     */
    public void statisticsEditFunc(Context context, int type) {
        // Editor taps use the separate id "edit_func", so the same type number from the home tools
        // and from an editor menu is counted under different events.
        MobclickAgent.onEvent(context, "edit_func", String.valueOf(type));
    }
}
