/*
 * Lets the user pick which audio sources (video original sound, added recordings, music) to use,
 * starting from a list that the caller passes in and that is edited in place. The constructor
 * inflates one row per AudioSource into the container. It then shows either the rows or an empty
 * hint, depending on whether the project's composition has video assets or attached music. Row
 * taps toggle membership in the shared selected list and repaint that row, refusing to remove the
 * last entry; the confirm icon hands the list to the callback and dismisses.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.editor.TemplateEditor;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.utils.ScreenUtils;

import log.Logger;
import toast.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioSourcePopup extends BasePopup implements Handler.Callback {

    TemplateEditor project;
    private final SelectionCallback callback;
    /**
     * A fresh list from defaultSources, so rows appear in the order video, record, music.
     */
    List<AudioSource> allSources = AudioSource.defaultSources();
    private LinearLayout container;
    /**
     * Handler(Callback) binds to the constructing thread's looper, so showMessage posts toasts
     * back to that thread; handleMessage handles no messages.
     */
    public Handler handler = new Handler(this);
    private TextView emptyView;
    private ImageView okIcon;
    List<AudioSource> selected = new ArrayList<>();
    private List<LinearLayout> itemViews = new ArrayList<>();

    public AudioSourcePopup(Context context, List<AudioSource> selectedSources, TemplateEditor project, SelectionCallback callback) {
        super(context);
        // The caller's list is kept by reference and mutated by row taps, so the caller sees
        // changes even without confirming; it must be non-null.
        this.selected = selectedSources;
        this.project = project;
        this.callback = callback;
        // Both calls use container and emptyView, so findViews must already have set them by the
        // time super(context) returns.
        buildSourceItems();
        updateEmptyView();
    }

    private void updateEmptyView() {
        // 有视频素材或配乐时显示来源列表，否则显示空提示
        boolean isVisible = false;
        if (project != null && project.composition != null) {
            // Video assets are collected only to test for emptiness; a composition with only
            // attached music still counts as having sources.
            List<MediaAsset> videoAssets = new ArrayList<>();
            for (MediaAsset asset : project.composition.getAssets()) {
                if (asset.getMediaType() == MediaAsset.MediaType.VIDEO) {
                    videoAssets.add(asset);
                }
            }
            if (project.composition.getAttachedMusic().size() > 0 ||
                    !videoAssets.isEmpty()) {
                isVisible = true;
            }
        }
        // INVISIBLE rather than GONE keeps both views' layout space while one is hidden.
        container.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        emptyView.setVisibility(isVisible ? View.INVISIBLE : View.VISIBLE);
    }

    private void buildSourceItems() {
        itemViews = new ArrayList<>();

        for (int i = 0; i < allSources.size(); i++) {
            AudioSource source = allSources.get(i);
            LinearLayout item = (LinearLayout) LayoutInflater.from(context)
                    .inflate(R.layout.popup_window_audio_source_item, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ScreenUtils.dpToPx(context, 50.0)
            );
            // Every row is 50dp high and all rows but the last get a 15dp bottom margin; with
            // three sources, rows 0 and 1 get the margin and row 2 gets none.
            if (i < allSources.size() - 1) {
                params.bottomMargin = ScreenUtils.dpToPx(context, 15.0);
            }

            itemViews.add(item);
            bindItem(item, source);

            container.addView(item, params);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: with only video selected, tapping video shows the
                    // select-at-least-one-source message and keeps it; with video and music
                    // selected, the same tap removes video.
                    if (selected.contains(source)) {
                        if (selected.size() <= 1) {
                            showMessage("至少选择一个来源");
                            return;
                        } else {
                            selected.remove(source);
                        }
                    } else {
                        selected.add(source);
                    }
                    // 刷新相关项
                    bindItem(item, source);
                }
            });
        }
    }

    private void bindItem(LinearLayout layout, AudioSource source) {

        TextView title = layout.findViewById(R.id.tv_title);
        ImageView check = layout.findViewById(R.id.iv_ok);

        // Selected rows get the primary text color and a visible check mark; unselected rows get
        // white text and an INVISIBLE check.
        boolean isSelected = selected.contains(source);

        title.setText(source.label);
        if (isSelected) {
            title.setTextColor(ContextCompat.getColor(context, R.color.primary));
        } else {
            title.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
        check.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    public interface SelectionCallback {
        void onSourcesSelected(List<AudioSource> selectedSources);
    }

    private void onConfirmClicked(View v) {
        if (callback != null) {
            // Passes the same list instance given to the constructor, with all in-place edits.
            callback.onSourcesSelected(selected);
        }
        dismiss();
    }

    private static void showToast(String message) {
        ToastUtils.show(message);
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    public enum AudioSource {

        video("视频原声", 0),
        record("已添加的录音", 1),
        music("音乐与歌曲", 2);

        final String label;
        /**
         * Ids run 0, 1, 2 in declaration order.
         */
        final int id;

        AudioSource(String label, int id) {
            this.label = label;
            this.id = id;
        }

        public String getLabel() {
            return label;
        }

        public int getId() {
            return id;
        }

        public static List<AudioSource> defaultSources() {
            List<AudioSource> sources = new ArrayList<>();
            sources.add(video);
            sources.add(record);
            sources.add(music);
            return sources;
        }
    }

    @Override
    protected void onViewReady() {
        setDismissOnOutside(false);
    }

    @Override
    protected void bindListeners() {
        okIcon.setOnClickListener(this::onConfirmClicked);
    }

    @Override
    protected void findViews(View view) {
        okIcon = view.findViewById(R.id.iv_ok);
        container = view.findViewById(R.id.ll_container);
        emptyView = view.findViewById(R.id.tv_empty);
        // Mask is black at alpha 0x7F, about half opacity.
        setMaskColor(Color.parseColor("#7F000000"));
    }

    public void showMessage(String info) {
        // Null or empty messages are dropped before anything is posted.
        if (TextUtils.isEmpty(info)) return;
        handler.post(() -> showToast(info));
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_audio_source;
    }
}
