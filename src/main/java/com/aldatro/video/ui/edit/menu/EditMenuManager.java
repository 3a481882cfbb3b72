/*
 * Keeps one process-wide stack of edit menus. Each entry pairs a function type with the selected
 * asset, that menu's button list and a click callback. pushMenu builds the buttons for a type and
 * trims the stack so that a same-type or text-category level on top is replaced rather than
 * stacked. It also attaches the frequently-used row when the asset is selected. goBack, popTo,
 * popToRoot and back shrink the stack, and after changing it they call refreshCurrent, which
 * re-applies enable flags and hands the new top to every listener. attachComposition must run
 * before findLayer or findMosaic can classify assets. reset leaves a single root entry of type
 * NONE and drops all listeners.
 */
package com.aldatro.video.ui.edit.menu;

import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.model.EnumCenterItemType;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VevEditBean;
import com.aldatro.video.model.VevEditorBean;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.MosaicLayer;
import com.aldatro.video.ui.template.model.Sticker;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;

import editor.EditorContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import log.Logger;

/**
 * Lazily created singleton, so the stack and listener list are shared by every caller in the
 * process.
 */
public class EditMenuManager {
    private static final String TAG = "EditMenuManager";
    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile EditMenuManager instance;
    /**
     * The bottom entry is the root and peek() is the menu being shown; several readers peek
     * without checking, so they rely on reset or pushMenu having left at least one entry.
     */
    private final Stack<MenuInfo> menuStack = new Stack<>();
    private final List<MenuInfoListener> listeners = new ArrayList<>();
    private EditorContext project;
    /**
     * Set by attachComposition; getFuncTypeOf returns NONE while it is null, but findLayer and
     * findMosaic read it directly.
     */
    private TemplateMediaAssetsComposition composition;

    private EditMenuManager(){
    }

    /**
     * Applies image-only restrictions to the given beans; without a selected media asset the beans
     * keep whatever flags they had.
     */
    private void updateEnableState(List<VevEditorBean> normalFuncs) {
        // Callers reach this only after checking that the stack is not empty.
        SelectedAsset asset = menuStack.peek().getAsset();
        if (null == asset || asset.selectedMediaAsset == null) {
            return;
        }

        for (VevEditorBean bean : normalFuncs) {
            // Each bean is first re-enabled, so a bean disabled during an earlier image selection
            // comes back when a video asset is selected. Example: with an image asset, type 14
            // ends disabled and type 8 stays enabled.
            bean.setEnable(true);
            int type = bean.getType();
            //图片素材禁用部分功能
            if (asset.selectedMediaAsset.getMediaType() == MediaAsset.MediaType.IMAGE) {
                boolean enable = !(type == 7 || type == 75 || type == 85 || type == 14 || type == 25 || type == 107);
                bean.setEnable(enable);
            }
        }
    }

    /**
     * The unsynchronized check skips the lock once the instance exists; the second check inside
     * the lock stops two threads that both saw null from building two managers.
     */
    public static EditMenuManager getInstance() {
        if (instance == null) {
            synchronized (EditMenuManager.class) {
                if (instance == null) {
                    instance = new EditMenuManager();
                }
            }
        }
        return instance;
    }

    /**
     * True only with two or more entries, so loops that pop while it holds always stop with the
     * bottom entry still on the stack.
     */
    private boolean hasParentMenu() {
        return !menuStack.isEmpty() && menuStack.size() > 1;
    }

    /**
     * Flags are recomputed before listeners are told, so views draw the current enable states; an
     * empty stack notifies nobody.
     */
    private void refreshCurrent() {
        if (menuStack.isEmpty()) {
            return;
        }
        updateEnableState(menuStack.peek().getBeans());
        // A copy: a listener may remove itself when told (MusicWordHandler's, back at MusicItem).
        for (MenuInfoListener listener : new ArrayList<>(listeners)) {
            listener.onMenuInfoChanged(menuStack.peek());
        }
    }

    public boolean isVideoMain() {
        return getCurrentFuncType() == FuncItemType.VideoMain;
    }

    public void removeListener(MenuInfoListener l) {
        if (listeners.contains(l)) {
            listeners.remove(l);
        }
    }

    /**
     * Pops one level but never the last entry; with one or no entries nothing changes and
     * listeners are not told.
     */
    public synchronized void goBack() {
        if (menuStack.size() <= 1) {
            return;
        }
        menuStack.pop();
        refreshCurrent();
    }

    /**
     * Trims the stack to at most depth entries and then notifies, even if nothing was popped; a
     * depth below 1 is ignored so the root survives. Example: size 4 and popTo(2) pops two
     * entries, leaving the old second level on top.
     */
    public synchronized void popTo(int depth) {
        if (depth < 1) {
            return;
        }
        while (menuStack.size() > depth) {
            menuStack.pop();
        }
        refreshCurrent();
    }

    /**
     * Leaves only the bottom entry; on an empty stack the loop does nothing and refreshCurrent
     * returns early.
     */
    public synchronized void popToRoot() {
        while (hasParentMenu()) {
            menuStack.pop();
        }
        refreshCurrent();
    }

    /**
     * Requires a non-empty stack, because Stack.peek throws EmptyStackException otherwise.
     */
    public List<VevEditorBean> getCurrentBeans() {
        return MenuInfo.beansOf(menuStack.peek());
    }

    /**
     * The guarded read: it returns NONE for an empty stack, so the type checks that call it never
     * throw.
     */
    public FuncItemType getCurrentFuncType() {
        if (!isStackNotEmpty()) {
            return FuncItemType.NONE;
        }
        return MenuInfo.typeOf(menuStack.peek());
    }

    /**
     * NONE, meaning the root or an empty stack, gives MainView. Each group of main and item types
     * shares one center view. Any type without a case, such as TextVideoEdit or
     * VideoMainAssetEdit, gives null, which callers must handle.
     */
    public EnumCenterItemType getCenterItemType() {
        FuncItemType type = getCurrentFuncType();
        switch (type) {
            default:
                return null;
            case VideoMain:
                return EnumCenterItemType.CropView;
            case NONE:
                return EnumCenterItemType.MainView;
            case TextMain:
            case TextItem:
            case TextEmoji:
                return EnumCenterItemType.TextEmojiView;
            case MusicMain:
            case MusicItem:
            case MusicItemWord:
            case MusicTextItem:
                return EnumCenterItemType.MusicView;
            case StickerMain:
            case StickerItem:
            case StickAssetEdit:
                return EnumCenterItemType.BitmapView;
            case PINPMain:
            case PINPItem:
            case PINPAssetEdit:
                return EnumCenterItemType.PInPView;
            case EffectMain:
            case EffectItem:
                return EnumCenterItemType.EffectView;
            case MosaicMain:
            case MosaicItem:
                return EnumCenterItemType.MosaicView;
            case ShaperMain:
            case ShaperItem:
                return EnumCenterItemType.ShaperView;
            case WatermarkingItem:
            case WatermarkingMain:
                return EnumCenterItemType.WatermarkingView;
        }
    }

    /**
     * Tests run in this order: a main-track asset gives VideoMain. A layer asset gives ShaperItem
     * for SHAPE media, else StickerItem for a sticker layer, else TextEmoji for an emoji sticker,
     * else PINPItem. A mosaic asset gives MosaicItem, and anything else gives NONE. Example: a
     * SHAPE asset on a sticker layer yields ShaperItem because the shape test comes first.
     */
    public FuncItemType getFuncTypeOf(MediaAsset asset) {
        if (composition != null) {
            // contains matches with equals, while findLayer and findMosaic match by reference.
            if (composition.getAssets().contains(asset)) {
                return FuncItemType.VideoMain;
            }
            LayerAssetComposition layer = findLayer(asset);
            if (null != layer) {
                Sticker sticker = layer.sticker;
                if (asset.getMediaType() == MediaAsset.MediaType.SHAPE) {
                    return FuncItemType.ShaperItem;
                }
                if (layer.isSticker) {
                    return FuncItemType.StickerItem;
                }
                if (null != sticker && sticker.isEmoji) {
                    return FuncItemType.TextEmoji;
                }
                return FuncItemType.PINPItem;
            } else {

                MosaicLayer mosaic = findMosaic(asset);
                if (null != mosaic) {
                    return FuncItemType.MosaicItem;
                }
            }
        }
        return FuncItemType.NONE;
    }

    /**
     * Linear search by reference; it returns the first layer holding this exact object, or null.
     */
    public LayerAssetComposition findLayer(MediaAsset asset) {
        for (LayerAssetComposition layers : composition.layers) {
            if (layers.asset == asset) {
                return layers;
            }
        }
        return null;
    }

    public int getDepth() {
        return menuStack.size();
    }

    /**
     * The same reference search over the mosaic layers, giving null when none holds the asset.
     */
    public MosaicLayer findMosaic(MediaAsset asset) {
        for (MosaicLayer layer : composition.mosaics) {
            if (layer.asset == asset) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Stores the context that buildMenuBeans reads and the composition used to classify assets;
     * reset later clears project but keeps composition.
     */
    public void attachComposition(EditorContext project) {
        this.project = project;
        this.composition = project.getComposition();
    }

    /**
     * Reads the top entry without an emptiness check; false when the top entry carries no asset.
     */
    public boolean isCurrentSelected() {
        return menuStack.peek().getAsset() != null && menuStack.peek().getAsset().isSelected();
    }

    public boolean isRoot() {
        return getCurrentFuncType() == FuncItemType.NONE;
    }

    public boolean isMusicItemWordActive() {
        return getCurrentFuncType() == FuncItemType.MusicItemWord;
    }

    public boolean isStackNotEmpty() {
        return !menuStack.isEmpty();
    }

    public boolean isVideoMainTop() {
        return getCurrentFuncType() == FuncItemType.VideoMain;
    }

    /**
     * Syncs the buttons with type codes 36866, 36868 and 36867 in the top menu's frequently-used
     * row. 36866 follows canUndo, 36868 follows canRedo, and 36867 is enabled only when both are
     * true. needRefresh turns true at the first flag that actually flips and stays true. Example:
     * canUndo=true and canRedo=false with all three enabled flips 36868 and 36867, so the views
     * are told.
     */
    public void updateVideoEnables(boolean canUndo, boolean canRedo) {
        if (menuStack.isEmpty()) {
            return;
        }
        // Only the normal row is touched; the main button list keeps its flags.
        List<VevEditorBean> normalFuncs = menuStack.peek().getNormalFuncs();
        int size = normalFuncs.size();
        if (size == 0) {
            return;
        }
        boolean needRefresh = false;
        for (VevEditorBean bean : normalFuncs) {
            if (bean.getType() == 36866) {
                if (!needRefresh) {
                    needRefresh = canUndo != bean.isEnable();
                }
                bean.setEnable(canUndo);
            }
            if (bean.getType() == 36868) {
                if (!needRefresh) {
                    needRefresh = canRedo != bean.isEnable();
                }
                bean.setEnable(canRedo);
            }
            if (bean.getType() == 36867) {
                boolean enable = canRedo && canUndo;
                if (!needRefresh) {
                    needRefresh = enable != bean.isEnable();
                }
                bean.setEnable(enable);
            }
        }
        // Only the menu views are told, and only when a flag actually changed: the menu itself is
        // unchanged, and the editor's listener would switch its edit mode and drop an open panel.
        if (needRefresh && !menuStack.isEmpty()) {
            // Iterates the live list, unlike refreshCurrent; MenuView's handler only stores the
            // info and posts work, so it leaves the list unchanged.
            for (MenuInfoListener listener : listeners) {
                if (listener instanceof MenuView) listener.onMenuInfoChanged(menuStack.peek());
            }
        }
    }

    /** Whether a menu above the root is open. */
    public boolean isShowing() {
        return !isRoot();
    }

    /** Closes the given number of menu levels. */
    public void back(int levels) {
        // Converts a count of levels into an absolute depth. Example: at depth 3, back(1) calls
        // popTo(2). A result below 1 is ignored by popTo, so back(5) at depth 3 changes nothing.
        popTo(getDepth() - levels);
    }

    /**
     * Throws EmptyStackException on an empty stack; MenuView checks isStackNotEmpty before writing
     * scroll positions through it.
     */
    public MenuInfo getTopInfo() {
        return menuStack.peek();
    }

    public void logCurrentType() {
        Logger.debug(TAG, getCurrentFuncType().name());
    }

    /**
     * Asks the shared VevEditBean factory for a menu type's buttons; any type without its own
     * case, NONE included, falls back to getSelectedEditorCell.
     */
    private List<VevEditorBean> buildMenuBeans(FuncItemType type) {
        JFTBaseApplication application = JFTBaseApplication.instance;
        VevEditBean instance = VevEditBean.getInstance();
        switch (type) {
            default:
                return instance.getSelectedEditorCell(application);
            case VideoMain: {
                if (project != null) {
                    MediaAsset mainAsset = project.getMainAsset();
                    // The flag is true when there is no main asset or the main asset is a video,
                    // so an image main asset gets the false variant; without a project it is true.
                    return instance.getVideoMainBean(application, mainAsset == null || mainAsset.getMediaType() == MediaAsset.MediaType.VIDEO);
                }
                return instance.getVideoMainBean(application, true);
            }
            case TextMain: {
                return instance.getTextMainBeans(application);
            }
            case TextItem: {
                return instance.getTextTxtBeans(application);
            }
            case TextEmoji: {
                return instance.getTextEmojiBeans(application);
            }
            case MusicMain: {
                return instance.getMusicMainBeans(application);
            }
            case MusicItem: {
                return instance.getMusicItemBeans(application);
            }
            case MusicItemWord: {
                // The edit variant is chosen only when the attached music has at least one text
                // entity; no project, no music or an empty entity list gives the plain word beans.
                if (null == project) {
                    return instance.getMusicItemWordBeans(application);
                }
                MediaAssetsComposition.AttachedMusic music = project.getAttachedMusic();
                if (music == null) {
                    return instance.getMusicItemWordBeans(application);
                }
                if (music.musicText.videoTextEntities.isEmpty()) {
                    return instance.getMusicItemWordBeans(application);
                }
                return instance.getMusicItemWordEditBeans(application);

            }
            case MusicTextItem: {
                // MusicTextItem shows no buttons, so it gets a fresh empty list.
                return new ArrayList<>();
            }
            case StickerMain: {
                return instance.getStickerMainBeans(application);
            }
            case StickerItem: {
                return instance.getStickerItemBeans(application);
            }
            case StickAssetEdit: {
                return instance.getStickAssetEditBeans(application);
            }
            case PINPMain: {
                return instance.getPInPMainBeans(application);
            }
            case PINPItem: {
                return instance.getPInPItemBeans(application);
            }
            case PINPAssetEdit: {
                return instance.getPInPAssetEditBeans(application);
            }
            case EffectMain: {
                return instance.getEffectMainBeans(application);
            }
            case EffectItem: {
                return instance.getEffectItemBeans(application);
            }
            case MosaicMain: {
                return instance.getMosaicMainBeans(application);
            }
            case MosaicItem: {
                return instance.getMosaicItemBeans(application);
            }
            case ShaperMain: {
                return instance.getShaperMainBeans(application);
            }
            case ShaperItem: {
                return instance.getShaperItemBeans(application);
            }
            case WatermarkingItem: {
                return instance.getWartermarkingItemEditBeans(application);
            }
            case WatermarkingMain: {
                return instance.getWartermarkingEditBeans(application);
            }
            case TextVideoEdit: {
                return instance.getTextVideoEditBeans(application);
            }
            case VideoMainAssetEdit: {
                return instance.getAssetEditBeans(application);
            }
        }
    }

    /**
     * Order matters. NONE clears the stack first, and VideoMain cuts it back to its bottom entry.
     * Then a top above the root is replaced instead of stacked on when it has the same type or
     * both types are in the text category. Example: [NONE, StickerMain, StickerItem] plus
     * StickerItem gives [NONE, StickerMain, StickerItem] with the new entry on top.
     */
    public synchronized void pushMenu(FuncItemType type, SelectedAsset asset, PositionListener listener) {
        if (type == FuncItemType.NONE) {
            menuStack.clear();
        }
        if (type == FuncItemType.VideoMain) {
            while (hasParentMenu()) {
                menuStack.pop();
            }
        }
        // hasParentMenu keeps the bottom entry from ever being popped at this step.
        if (hasParentMenu() && (MenuInfo.typeOf(menuStack.peek()) == type || (MenuInfo.typeOf(menuStack.peek()).isTextCategory() && type.isTextCategory()))) {
            menuStack.pop();
        }

        menuStack.push(new MenuInfo(type, asset, buildMenuBeans(type), listener));
        // The frequently-used row is attached only for a selected asset and never for
        // MusicTextItem; otherwise it is set empty, which MenuView uses to collapse that row.
        if (asset != null && asset.isSelected() && type != FuncItemType.MusicTextItem) {
            MenuInfo.setNormalFuncs(menuStack.peek(), VevEditBean.getInstance().getNormalFunc(JFTBaseApplication.instance));
        } else {
            MenuInfo.setNormalFuncs(menuStack.peek(), Collections.emptyList());
        }
        // Notifies only after the normal row is set, so listeners receive the complete entry.
        refreshCurrent();
    }

    /**
     * Duplicates are ignored, so each listener is told once per change.
     */
    public void addListener(MenuInfoListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Leaves one NONE entry with no asset, buttons or callback and an empty listener list; views
     * must register again afterwards, and no one is notified here.
     */
    public synchronized void reset() {
        menuStack.clear();
        menuStack.push(new MenuInfo(FuncItemType.NONE, null, Collections.emptyList(), null));
        listeners.clear();
        if(project != null){
            project = null;
        }
    }

    /**
     * One stack level. Type, asset, buttons and callback are fixed at construction; only the
     * normal row, set by the manager, and the scroll position, set by MenuView, change later.
     */
    public static class MenuInfo {
        /**
         * Empty by default, so hasNormalFuncs and getNormalFuncs work before the manager assigns a
         * row.
         */
        private List<VevEditorBean> normalFuncs = Collections.emptyList();
        private FuncItemType type;
        private SelectedAsset asset;
        private List<VevEditorBean> beans;
        private PositionListener callback;
        /**
         * Last visible item of the main row, restored by MenuView when this level is shown again.
         */
        private int scrollPosition = 0;

        private MenuInfo(FuncItemType type, SelectedAsset asset, List<VevEditorBean> beans, PositionListener listener) {
            this.type = type;
            this.asset = asset;
            this.beans = beans;
            this.callback = listener;
        }

        public PositionListener getCallback() {
            return callback;
        }

        public List<VevEditorBean> getBeans() {
            return beans;
        }

        public int getScrollPosition() {
            return scrollPosition;
        }

        public List<VevEditorBean> getNormalFuncs() {
            return normalFuncs;
        }

        public SelectedAsset getAsset() {
            return asset;
        }

        public FuncItemType getType() {
            return type;
        }

        public void setScrollPosition(int scrollPosition) {
            this.scrollPosition = scrollPosition;
        }

        public boolean hasNormalFuncs() {
            return !normalFuncs.isEmpty();
        }

        public String toString() {
            return "MenuInfo{type=" + type + "}";
        }

        /**
         * Static accessors the manager uses; setNormalFuncs is package-private, so only this
         * package can assign a level's row.
         */
        static List beansOf(MenuInfo info) {
            return info.beans;
        }

        static FuncItemType typeOf(MenuInfo info) {
            return info.type;
        }

        static void setNormalFuncs(MenuInfo info, List normalFuncs) {
            info.normalFuncs = normalFuncs;
        }
    }

    /**
     * Receives the type code of a clicked button, or -1000 from MenuView's text back button.
     */
    public interface PositionListener {
        void onPositionChanged(int position);
    }
}
