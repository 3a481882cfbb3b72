/*
 * Edit panel listing fonts in three tabs. The cn tab holds remote fonts whose title is not
 * English, the en tab holds English-titled ones, and the local tab holds imported files from the
 * app's files/fonts folder, led by an import entry. The remote list is requested from the
 * constructor, and cached and live responses both refill the lists and open the cn tab.
 * showEditView finds the views, rebuilds the lists, creates a FontAdapter and opens the cn tab.
 * Each tab keeps its own selected position; selectedIndex holds the active tab's position, which
 * FontAdapter reads when binding cells and writes on taps.
 */
package app.edit;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import request.RequestParams;
import app.network.CachingResponseListener;
import request.ResponseListener;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.decoration.GridSpacingItemDecoration;
import com.luck.picture.lib.tools.ScreenUtils;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.FontInfoBean;
import com.aldatro.video.model.RefreshLocalFontEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;

import editor.EditorContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import log.Logger;

import files.FileNameUtils;

import util.KeyboardUtils;
import util.MainHandler;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import display.DensityUtils;

public class FontStyleHandler extends TimelineEditHandler<EditorListener> {
    private final String tag = FontStyleHandler.class.getSimpleName();

    private TextView cnTab;
    private TextView enTab;
    private TextView exportTab;
    private RecyclerView fontList;

    /**
     * Source for the cn/en split; the adapter is created over it before switchTab gives it a tab
     * list.
     */
    private final List<FontInfoBean.Item> allFonts = new ArrayList<>();
    /**
     * Last server list, kept so each showEditView can refill allFonts.
     */
    private final List<FontInfoBean.Item> remoteFonts = new ArrayList<>();
    private final List<FontInfoBean.Item> cnFonts = new ArrayList<>();
    private final List<FontInfoBean.Item> enFonts = new ArrayList<>();
    private final List<FontInfoBean.Item> localFonts = new ArrayList<>();

    /**
     * Selected position per tab, -1 for none; after a tap only one of the three is non-negative.
     */
    private int cnSelected = -1;
    private int enSelected = -1;
    private int exportSelected = -1;

    /**
     * Cell width in px: the screen width minus four 10dp gaps, divided by three. For example, 1080
     * px at 3x density gives (1080 - 4*30)/3 = 320.
     */
    private final int itemSize;
    private RecyclerAdapter<FontInfoBean.Item> adapter;
    private int selectedIndex = -1;

    public FontStyleHandler(EditorContext editorContext, RelativeLayout previewFrame, TimelinePresenter<EditorListener> timelinePresenter) {
        super(editorContext, previewFrame, timelinePresenter);

        overlayEnabled = false;

        // Three columns separated by 10dp spacing
        itemSize = (DensityUtils.getScreenWidth(getActivity()) - DensityUtils.dpToPx(getActivity(), 10.0F) * 4) / 3;

        // Requests the remote list at construction, before any showEditView.
        loadRemoteFonts();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.v_editor_style_typeface_layout;
    }

    /**
     * tab 0 is cn, 1 is en and 2 is local imports. The method sets the tab highlight, restores
     * that tab's saved selection into selectedIndex, then shows its list. Any other value only
     * clears the highlights.
     */
    private void switchTab(int tab) {
        try {
            // Split the fonts into Chinese and English lists once
            if (cnFonts.size() == 0 && enFonts.size() == 0) {
                // The split runs whenever both lists are empty. showEditView clears them, so
                // every open splits the fonts again.
                for (FontInfoBean.Item item : allFonts) {
                    if (KeyboardUtils.isEnglish(item.title)) {
                        enFonts.add(item);
                    } else {
                        cnFonts.add(item);
                    }
                }
            }
            cnTab.setSelected(tab == 0);
            enTab.setSelected(tab == 1);
            exportTab.setSelected(tab == 2);
            switch (tab) {
                case 0:
                    selectedIndex = cnSelected;
                    adapter.setData(cnFonts);
                    break;
                case 1:
                    selectedIndex = enSelected;
                    adapter.setData(enFonts);
                    break;
                case 2:
                    selectedIndex = exportSelected;
                    adapter.setData(localFonts);
                    break;
            }
        } catch (Exception e) {
            Logger.logError(tag, e);
        }
    }

    /**
     * Three-column grid matching itemSize. The adapter starts on allFonts and is moved to a tab
     * list by switchTab.
     */
    private void setupRecyclerView() {
        fontList.addItemDecoration(new GridSpacingItemDecoration(3, ScreenUtils.dip2px(getActivity(), 10.0F), false));
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        fontList.setLayoutManager(layoutManager);
        adapter = new FontAdapter(this, getActivity(), allFonts, R.layout.font_item_layout);
        fontList.setAdapter(adapter);
    }

    /**
     * Target of the delayed switch after a local font refresh.
     */
    private void showExportTab() {
        switchTab(2);
    }

    private void onCnTabClick(View view) {
        switchTab(0);
    }

    private void onEnTabClick(View view) {
        switchTab(1);
    }

    private void onExportTabClick(View view) {
        switchTab(2);
    }

    /**
     * Cached and network responses both go through applyItems, so the lists may be filled twice,
     * once from cache and again from the server. A missing or empty item list clears remoteFonts
     * but leaves allFonts and the tabs as they were. A missing data object changes nothing.
     */
    private void loadRemoteFonts() {
        getActivity().activityHelper.getFonts(new RequestParams(false, true, new CachingResponseListener<FontInfoBean>() {
            private void applyItems(FontInfoBean resp) {
                try {
                    FontInfoBean.Data data = resp.data;
                    if (data == null) return;
                    List<FontInfoBean.Item> items = data.items;
                    remoteFonts.clear();
                    if (items != null && items.size() > 0) {
                        remoteFonts.addAll(items);
                        // cn and en are cleared so switchTab splits the new items again.
                        allFonts.clear();
                        cnFonts.clear();
                        enFonts.clear();
                        allFonts.addAll(items);
                        switchTab(0);
                    }
                } catch (Exception e) {
                    Logger.logError(tag, e);
                }
            }

            @Override
            public void onCacheHit(FontInfoBean resp, String cacheTime, ResponseListener<FontInfoBean> listener) {
                super.onCacheHit(resp, cacheTime, listener);
                applyItems(resp);
            }

            @Override
            public void onResponse(FontInfoBean resp) {
                super.onResponse(resp);
                applyItems(resp);
            }
        }));
    }

    /**
     * Rebuilds localFonts with the import entry (id -1) first, then one "local" item per folder
     * entry, titled by its name without extension. When the folder is missing, the list holds only
     * the import entry.
     */
    private void scanLocalFonts() {
        try {
            localFonts.clear();
            // The first entry is the import button
            FontInfoBean.Item importEntry = new FontInfoBean.Item();
            importEntry.id = "-1";
            localFonts.add(importEntry);
            String fontsDirPath = getActivity().getFilesDir() +
                    "/fonts/";
            File path = new File(fontsDirPath);
            if (!path.exists()) return;
            File[] fontFiles = new File(fontsDirPath).listFiles();
            if (fontFiles != null) {
                for (File fontFile : fontFiles) {
                    FontInfoBean.Item item = new FontInfoBean.Item();
                    item.id = "local";
                    item.title = FileNameUtils.getBaseName(fontFile.getName());
                    item.fontPath = fontFile.getAbsolutePath();
                    localFonts.add(item);
                }
            }
        } catch (Exception e) {
            Logger.logError(tag, e);
        }
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        try {
            // After a font import the list is rescanned and shown. The local tab is opened 50 ms
            // later on the main thread, which also restores its highlight and selection.
            if (event instanceof RefreshLocalFontEvent) {
                scanLocalFonts();
                adapter.setData(localFonts);
                MainHandler.getInstance().postOnMainDelayed(this::showExportTab, 50L);
            }
        } catch (Exception e) {
            Logger.logError(tag, e);
        }
    }

    /**
     * Every open clears allFonts and the split lists, refills allFonts from the last remoteFonts
     * and rescans local fonts, so the tabs reflect the current files and the last server list.
     */
    @Override
    public void showEditView(SelectedAsset asset) {
        super.showEditView(asset);
        this.cnTab = (TextView) contentView.findViewById(R.id.tv_cn);
        this.enTab = (TextView) contentView.findViewById(R.id.tv_en);
        this.exportTab = (TextView) contentView.findViewById(R.id.tv_export);
        this.fontList = (RecyclerView) contentView.findViewById(R.id.rv_fonts);
        this.allFonts.clear();
        this.enFonts.clear();
        this.cnFonts.clear();
        scanLocalFonts();
        if (remoteFonts != null)
            allFonts.addAll(remoteFonts);
        cnTab.setOnClickListener(this::onCnTabClick);
        enTab.setOnClickListener(this::onEnTabClick);
        exportTab.setOnClickListener(this::onExportTabClick);
        // Click listeners and the adapter are in place before the first tab switch.
        setupRecyclerView();
        switchTab(0);
    }

    /**
     * FontAdapter calls these setters on taps, and switchTab reads the values back when the tab is
     * shown again.
     */
    void setCnSelected(int index) {
        cnSelected = index;
    }

    void setEnSelected(int index) {
        enSelected = index;
    }

    void setExportSelected(int index) {
        exportSelected = index;
    }

    void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Used after a font is deleted; the caller then passes getLocalFonts to the adapter itself.
     */
    void reloadLocalFonts() {
        scanLocalFonts();
    }

    String getTag() {
        return tag;
    }

    /**
     * Returns the handler's own list, not a copy.
     */
    List<FontInfoBean.Item> getLocalFonts() {
        return localFonts;
    }

    int getItemSize() {
        return itemSize;
    }

    RecyclerAdapter<FontInfoBean.Item> getAdapter() {
        return adapter;
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    TextView getCnTab() {
        return cnTab;
    }

    TextView getEnTab() {
        return enTab;
    }

}
