/*
 * Shows a horizontal list of music-text animation styles, stores the tapped style's id on the
 * attached music's text and asks the timeline controller to apply it. The first tap on a style
 * selects it, updates the music and schedules a refresh of the edit target 250 ms later. A second
 * tap on the style that is already selected opens a sub-panel instead: the dance image picker for
 * musicText2 and the karaoke color picker for any other style. Both sub-panels are built in
 * showEditView, so it must run before any tap.
 */
package app.music.text;

import android.annotation.SuppressLint;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network2.ImageLoader;
import app.network2.RequestQueue;

import com.base.basemodule.baseadapter.RecyclerAdapter;
import com.base.basemodule.baseadapter.ViewHolder;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.data.AnimHelper;
import com.aldatro.video.ui.edit.data.AnimType;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.MusicText;

import editor.EditorContext;
import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * 音乐文字动画选项面板
 *
 */
public class MusicTextAnimHandler<T extends MusicTextAnimHandler.AnimRefreshable> extends TimelineEditHandler<T> {

    private RecyclerView recyclerView;

    private MusicKaraokeColorHandler karaokeHandler;
    private MusicDanceImageHandler<Object> danceHandler;

    /**
     * Default selection, used until showEditView reads the animation id stored on the music text.
     */
    private int selectedAnimId = 10001;

    public MusicTextAnimHandler(EditorContext ctx, RelativeLayout parent,
                                TimelinePresenter<T> coordinator) {
        super(ctx, parent, coordinator);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.select_music_text_anim_view;
    }

    @Override
    public void showEditView(final SelectedAsset asset) {
        super.showEditView(asset);
        recyclerView = contentView.findViewById(R.id.rv_anims);

        MediaAssetsComposition.AttachedMusic music = getAttachedMusic();
        if (music != null) {
            MusicText text = music.musicText;
            // The stored id is used only when the text already has entities; otherwise the default
            // stays selected.
            if (text != null && !text.videoTextEntities.isEmpty()) {
                this.selectedAnimId = text.animTypeId;
            }
        }

        // New child handlers are created and appended to childHandlers on every call, each with an
        // empty listener passed through createEditCallback.
        karaokeHandler = new MusicKaraokeColorHandler(editorContext, parentLayout,
                createEditCallback(new EditorListener() {}));
        childHandlers.add(karaokeHandler);

        danceHandler = new MusicDanceImageHandler(editorContext, parentLayout,
                createEditCallback(new EditorListener() {}));
        childHandlers.add(danceHandler);

        setupList();
    }

    public void setupList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(new RecyclerAdapter<AnimType>(getActivity(), AnimHelper.Companion.getMusicAnim(),
                new int[]{R.layout.item_text_anim_view}) {
            @Override
            @SuppressLint("NotifyDataSetChanged")
            protected void bindItem(ViewHolder viewHolder, final AnimType data) {

                viewHolder.setText(R.id.tv_name, data.getRealName());
                viewHolder.setSelected(R.id.iv_img_bg, data.getId() == selectedAnimId);
                ImageLoader.load(getActivity(), (ImageView) viewHolder.getView(R.id.iv_img), data.getRealGifUrl(), R.drawable.img_default);
                viewHolder.getItemView().setOnClickListener(v -> {
                    // A repeat tap leaves the music unchanged and only opens the matching
                    // sub-panel.
                    if (selectedAnimId == data.getId()) {
                        dispatchRefresh(data);
                        return;
                    }
                    selectedAnimId = data.getId();
                    applyAnimToMusic(data);
                    // The refresh is posted rather than run, so the edit target refreshes about
                    // 250 ms after the timeline update was requested.
                    RequestQueue.getInstance().postDelayed(MusicTextAnimHandler.this.refreshEditTarget(), 250L);
                    notifyDataSetChanged();
                });
            }
        });
    }

    private Runnable refreshEditTarget() {
        return () -> {
            // editTarget may be null when the delay ends; in that case nothing happens.
            if (editTarget != null) {
                editTarget.refresh();
            }
        };
    }

    private void applyAnimToMusic(AnimType animType){
        MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
        // Without attached music or a music text, the new id shows only in the list highlight and
        // is not stored in the music.
        if (attachedMusic != null && attachedMusic.musicText != null) {
            attachedMusic.musicText.animTypeId = animType.getId();
            getTimelineController().updateAttachedMusic(attachedMusic);
        }
    }

    private void dispatchRefresh(AnimType data) {
        // Only musicText2 maps to the dance image picker. Every other style id, musicText3
        // included, falls through to the karaoke color picker.
        if (data.getId() == AnimType.musicText2.getId()) {
            if (danceHandler != null) {
                danceHandler.showEditView(getSelected());
            }
        } else {
            if (karaokeHandler != null) {
                karaokeHandler.showEditView(getSelected());
            }
        }
    }

    /**
     * Listener bound for T; it adds the refresh call made after an animation change.
     */
    public interface AnimRefreshable extends EditorListener {
        void refresh();
    }
}
