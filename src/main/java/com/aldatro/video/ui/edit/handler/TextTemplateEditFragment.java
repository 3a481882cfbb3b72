/*
 * Shows text template groups as a horizontal tab strip linked to a pager of per-group template
 * lists, and previews a chosen template as a text entity on the editor timeline. Group data comes
 * from a cached network request made at construction, and again when the edit view opens with no
 * data; populateTabs rebuilds the pager and the tab strip from it. Choosing a template copies its
 * folder into the editor directory, builds a VideoTextEntity from its config.json, installs its
 * fonts and adds the entity to the timeline at the playhead time taken when the view was shown.
 * Each new selection first removes the previous preview. Closing also removes it, while confirming
 * keeps it and posts it as the selected asset.
 */
package com.aldatro.video.ui.edit.handler;

import app.network.CachingResponseListener;
import request.RequestParams;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import request.ResponseListener;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.PreviewTimelineEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.TextTemplateBean;
import com.aldatro.video.model.TextTemplateGroupBean;
import com.aldatro.video.ui.fragments.mine.MineHelper;
import com.aldatro.video.ui.same.TextTemplateFragment;
import com.aldatro.video.ui.template.model.ModelUtils;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import com.google.gson.stream.JsonReader;
import app.file.FileUtil;
import log.Logger;
import files.FileNameUtils;
import editor.EditorContext;
import util2.StringUtils;
import timeline.EditorListener;
import timeline.TimelinePresenter;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class TextTemplateEditFragment<T extends TextTemplateEditFragment.EditorHost> extends TimelineEditHandler<T> implements TextTemplateFragment.TemplateSelectListener{

    public TextTemplateEditFragment(EditorContext composition, RelativeLayout rlGLSurfaceView, TimelinePresenter<T> editTarget) {
        super(composition, rlGLSurfaceView, editTarget);

        // Groups are requested here, so they may already be loaded when showEditView runs;
        // populateTabs skips any view that does not exist yet.
        loadGroups();
    }

    private void loadGroups(){
        // On success the fetched list replaces any earlier one and the tabs are rebuilt; an
        // exception in that step is only logged.
        getActivity().activityHelper.getTextTemplateGroups(new RequestParams(false, false, new CachingResponseListener<TextTemplateGroupBean>() {
            @Override
            public void onSuccess(TextTemplateGroupBean response, String url, ResponseListener<TextTemplateGroupBean> responseListener) {
                try {
                    groupItems = response.data;
                    populateTabs();
                }catch (Exception ex) {
                    Logger.error(logTag, ex);
                }
            }
        }));
    }

    /**
     * Used on confirm, so the entity stays on the timeline.
     */
    private void clearEditingTemplate() {
        if(currentEntity == null) {
            return;
        }

        // Dropping the reference makes a later commitTemplate return at once. The working folder's
        // contents are then copied into the editor directory rather than deleted.
        currentEntity = null;

        FileUtil.copyDirectory(templateDirectory, getComposition().editorDirectory);
    }

    /**
     * Discards the current preview: it deletes the template's working folder, passes the entity to
     * the host through onTextSaved, then removes it from the timeline. It returns at once when
     * nothing is previewed.
     */
    private void commitTemplate() {
        if(currentEntity == null) {
            return;
        }

        // The folder's files are deleted first, then the folder path itself.
        FileUtil.deleteFilesInDir(new File(templateDirectory));
        FileUtil.deleteFile(templateDirectory);

        if(editTarget != null) {
            ((EditorHost)editTarget).onTextSaved(currentEntity);
        }

        getTimelineController().removeTextEntity(currentEntity);
    }

    /**
     * Copies the first otf/ttf font found in the folder into the editor's fonts directory.
     * Returns null when the folder cannot be listed.
     */
    private String installFontsFromDir(String fontFolder) {
        String fontFileName = null;
        File folder = new File(fontFolder);
        File[] files = folder.listFiles();
        // The result stays null when listFiles returns null, as it does for a missing path or a
        // plain file.
        if (files != null) {
            String fontFile = "";
            // Only the first file whose lowercased extension is otf or ttf is used; for example
            // Title.TTF matches.
            for (File file : files) {
                String ext = FileNameUtils.getExtension(file.getName()).toLowerCase();
                if (StringUtils.isEqual(ext, "otf") || StringUtils.isEqual(ext,"ttf")) {
                    fontFile = file.getAbsolutePath();
                    break;
                }
            }
            // The font is stored in the editor's fonts folder under its file key, and that key is
            // the name returned.
            fontFileName = FileUtil.getFileKey(fontFile);
            FileUtil.copyFile(fontFile, FileUtil.joinPaths(getComposition().editorDirectory, "fonts", fontFileName));
        }

        return fontFileName;
    }

    /**
     * Accepts either a font folder, whose first font is installed by installFontsFromDir, or a
     * single font file path. For a file path the result is null, because listing a file yields
     * nothing.
     */
    private String installFont(String fontFolder) {
        String fontFileName  = installFontsFromDir(fontFolder);
        // A null or empty name from a folder means no font was found, and the caller gets "".
        // A font file path is copied as it is.
        if(StringUtils.isEmpty(fontFileName) && !new File(fontFolder).isFile()) {
            return "";
        }

        FileUtil.copyFile(fontFolder, FileUtil.joinPaths(getTimelineController().composition.editorDirectory, "fonts", FileUtil.getFileKey(fontFolder)));

        return fontFileName;
    }

    /**
     * Working copy of the selected template, placed inside the editor directory and named after
     * the source folder.
     */
    private String templateDirectory;
    /**
     * Text entity now previewed on the timeline; it is null before any selection and after
     * confirm.
     */
    private VideoTextEntity currentEntity;
    /**
     * Playhead time captured in showEditView; every template chosen in that session starts here.
     */
    private long startMicros;

    /**
     * Called by a TextTemplateFragment when a template is picked; folder is its local source
     * folder. Any failure is logged, and the new entity is added to the timeline only near the
     * end.
     */
    @Override
    public void onTemplateSelected(TextTemplateBean.TemplateItem item, String folder) {
        File srcFile = new File(folder);
        // drop the previously previewed template before applying the new one
        commitTemplate();
        // For example, a source folder named tpl01 becomes <editorDirectory>/tpl01.
        templateDirectory = getComposition().editorDirectory + File.separator + srcFile.getName();

        // This runs after commitTemplate, which empties and deletes the folder of the template
        // previewed before, if any.
        FileUtil.copyDirectory(folder, templateDirectory);

        try {
            JsonObject container;
            // Try-with-resources closes the reader even when parsing fails; getAsJsonObject throws
            // unless the root of config.json is an object.
            try (JsonReader reader = new JsonReader(new FileReader(templateDirectory + File.separator + "config.json"))) {
                container = new JsonParser().parse(reader).getAsJsonObject();
            }
            currentEntity = new VideoTextEntity(container, true);
            currentEntity.setFontSizeInPercent(VideoTextEntity.DEFAULT_FONT_SIZE_IN_PERCENT);
            // When present, colorText names a file inside the template folder; without it the
            // entity gets an empty template path but still receives the folder.
            if(container.has("colorText")) {
                String json = container.get("colorText").getAsString();
                currentEntity.parseTextTemplate(templateDirectory + File.separator + json, templateDirectory);
            }
            else {
                currentEntity.parseTextTemplate("", templateDirectory);
            }
            // The default font name is the file key of the font bundled in the template folder.
            String fontFileName = templateDirectory + File.separator + currentEntity.getFont();
            String fontName = FileUtil.getFileKey(fontFileName);
            // With fontUrl, the font is looked up in the fonts download folder under the URL's
            // file key minus its extension, so a key of abc.ttf gives <fontsDownloadDir>/abc. The
            // installed name replaces the default only when one was found.
            if(container.has("fontUrl")) {
                String fontUrl = ModelUtils.getString(container.get("fontUrl"), "");
                String fontKey = FileUtil.getFileKey(fontUrl);
                String fontPath = FileUtil.joinPaths(FileUtil.getFontsDownloadDir(), FileNameUtils.removeExtension(fontKey));
                String installedName = installFont(fontPath);
                if(StringUtils.isNotEmpty(installedName)) {
                    fontName = installedName;
                }
            }
            else {
                // Without fontUrl, the bundled font file is copied straight into the editor fonts
                // folder; the name it returns is not needed, because fontName already holds that
                // key.
                installFont(fontFileName);
            }
            currentEntity.setFontName(fontName);

            // The PAG path is resolved against the editor directory, not the template folder.
            // Custom PAG fonts are installed only when that file exists.
            boolean hasPag = false;
            if(currentEntity.hasPag()) {
                File pagFile = new File(getComposition().editorDirectory + File.separator + currentEntity.textDecorator.pagUri);
                hasPag = pagFile.exists();
            }
            if(hasPag) {
                List<VideoTextEntity.PagTextInfo> pagCustomTexts = currentEntity.textDecorator.pagCustomTexts;
                if(pagCustomTexts != null) {
                    for(VideoTextEntity.PagTextInfo textInfo : pagCustomTexts) {
                        // Each PAG text with its own fontUrl gets its font installed like the main
                        // font, and keeps its previous name when none is found.
                        if(StringUtils.isNotEmpty(textInfo.fontUrl)) {
                            String fontKey = FileUtil.getFileKey(textInfo.fontUrl);
                            String fontPath = FileUtil.joinPaths(FileUtil.getFontsDownloadDir(), FileNameUtils.removeExtension(fontKey));
                            String installedName = installFont(fontPath);
                            if(StringUtils.isNotEmpty(installedName)) {
                                textInfo.fontName = installedName;
                            }
                        }
                    }
                }
            }

            // The default span is 3,000,000 microseconds from startMicros. A duration in
            // config.json replaces only the length, with 3.0 passed to getFloat as the fallback.
            TimeRange timeRange = TimeRange.fromMicrosecond(startMicros, 3000000L);
            if(container.has("duration")) {
                float duration = ModelUtils.getFloat(container.get("duration"), 3.0f);
                timeRange.duration = duration;
            }

            currentEntity.setTimeRange(timeRange);

            reportEdit("文字模板");
            // The host hears of the entity only after it is on the timeline and before
            // resetEditor.
            getTimelineController().addVideoTextEntity(currentEntity);
            if(editTarget != null) {
                ((EditorHost)editTarget).onTextUpdated(currentEntity);
            }
            resetEditor();

            // Only templates with a PAG file post a timeline preview, running from startMicros for
            // the entity's duration.
            if(hasPag) {
                getEventBus().post(new PreviewTimelineEvent(startMicros, currentEntity.getTimeRange().getDurationL()));
            }
        }
        catch (Exception ex) {
            Logger.error(logTag, ex);
        }
    }

    /**
     * Implemented by the timeline target. onTextUpdated follows each added preview, and
     * onTextSaved comes from commitTemplate just before the entity leaves the timeline.
     */
    public interface EditorHost extends EditorListener
    {
        void onTextUpdated(VideoTextEntity entity);

        void onTextSaved(VideoTextEntity entity);
    }

    private RecyclerAdapter<TextTemplateGroupBean.GroupItem> groupAdapter;
    /**
     * Null until the group request succeeds. Index i here matches index i in fragments and titles.
     */
    private List<TextTemplateGroupBean.GroupItem> groupItems;
    /**
     * Selected group index shared by the tab strip and the pager, so each one follows the other.
     */
    private int currentIndex = 0;
    private ViewPager viewPager;

    private List<JFTBaseFragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.text_template_info_layout;
    }

    private RecyclerView animRecycler;
    @Override
    public void showEditView(SelectedAsset asset) {
        super.showEditView(asset);

        // viewPager must be found before setupGroupList, because that method passes it to
        // setupPager.
        animRecycler = contentView.findViewById(R.id.rv_anims);
        viewPager = contentView.findViewById(R.id.viewpager);

        setupGroupList(animRecycler);

        if(groupItems == null) {
            loadGroups();
        }
        else {
            populateTabs();
        }

        setCloseCallback(new EditCallback() {
            @Override
            public void onConfirm() {
                // The entity is read before clearEditingTemplate nulls currentEntity, so the
                // confirmed text can still be posted as the selected asset.
                VideoTextEntity entity = currentEntity;
                clearEditingTemplate();
                if(entity != null) {
                    getEventBus().post(new SelectedAsset(entity));
                }
            }

            @Override
            public void close() {
                // Closing without confirming removes the preview and its working folder.
                commitTemplate();
            }
        });

        // Later selections in this session all start from this playhead time.
        startMicros = getCurrentTime();
    }

    private void populateTabs() {
        if(groupItems == null) {
            return;
        }

        // Clearing first keeps repeated calls, from the constructor's request and from
        // showEditView, from duplicating tabs.
        fragments.clear();
        titles.clear();
        for(TextTemplateGroupBean.GroupItem groupItem : groupItems) {
            titles.add(groupItem.title);
            // Each page gets this handler as its selection listener, which routes picks to
            // onTemplateSelected.
            fragments.add(TextTemplateFragment.newInstance(groupItem, this));
        }

        if(groupAdapter != null) {
            groupAdapter.setData(groupItems);
        }

        if(viewPager != null) {
            setupPager(viewPager, fragments, titles);
        }
    }

    private void setupPager(ViewPager viewPager, List<JFTBaseFragment> fragments, List<String> titles) {
        // Each call builds a new adapter over the same fragment and title lists, using the
        // activity's support fragment manager.
        MineHelper.SectionPagerAdapter mAdapter = new MineHelper.SectionPagerAdapter(getActivity().getSupportFragmentManager(),
                fragments, titles);
        viewPager.setAdapter(mAdapter);
        viewPager.setOffscreenPageLimit(1);
        // Restores the tab that was selected before the pager was rebuilt.
        viewPager.setCurrentItem(currentIndex);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping updates the shared index and rebinds the tab strip, so its highlight
                // follows the page.
                currentIndex = position;
                if (groupAdapter != null) {
                    groupAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void setupGroupList(RecyclerView recyclerView){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // groupItems may still be null here if the request has not returned; populateTabs supplies
        // the data later through setData.
        groupAdapter = new RecyclerAdapter<TextTemplateGroupBean.GroupItem>(getActivity(), groupItems, new int[]{R.layout.layout_sticker_category_type}) {
            @Override
            protected void bindItem(ViewHolder holder, TextTemplateGroupBean.GroupItem item) {
                try {
                    holder.setText(R.id.tv_title, item.title);
                    // The selected tab is drawn in primaryColor and marked selected; all others
                    // use white.
                    holder.setTextColor(R.id.tv_title, holder.getItemPosition() == currentIndex ? ContextCompat.getColor(getActivity(), R.color.primaryColor):ContextCompat.getColor(getActivity(), R.color.white));
                    holder.getItemView().setSelected(holder.getItemPosition() == currentIndex);
                    holder.getItemView().setOnClickListener(view -> {
                        // A tap sets the shared index, rebinds every tab, then scrolls the pager
                        // smoothly to the matching page.
                        currentIndex = holder.getItemPosition();
                        notifyDataSetChanged();
                        viewPager.setCurrentItem(currentIndex, true);
                    });
                }catch (Exception ex) {
                    Logger.error(logTag, ex);
                }
            }
        };
        recyclerView.setAdapter(groupAdapter);
        // Builds the pager at once, with empty lists if the groups have not loaded yet.
        setupPager(viewPager, fragments, titles);
    }
}
