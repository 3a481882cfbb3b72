/*
 * Hosts the AI drawing screen, opened through its router path, whose layout embeds a picture-grid
 * fragment. After the base loading step, initLoading gives the title white text and a non-light
 * status bar, then looks up the embedded fragment by id. If that fragment is a
 * MaterialDrawFragment, the activity registers a handler whose only non-empty callback,
 * onMediaClick, opens a picture preview built from the shared selected-media list.
 */
package com.aldatro.video.ui.fragments.AI;

import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.JumpUtils;
import com.luck.picture.lib.widget.RecyclerPreloadView;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.ui.picselect.adapter.MyCustomPictureImageGridAdapter;
import com.aldatro.video.ui.picselect.fragment.MaterialDrawFragment;

import java.util.List;

import mediastore.SelectedMediaStore;

import listener.PicSelectEventHandler;

import util.StatusBarUtils;

@Route(path = "/ui/func/AIDrawActivity")
public class AIDrawActivity extends JFTBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ai_draw);
    }

    @Override
    public void initLoading() {
        super.initLoading();
        setTitleColor(R.color.white);
        StatusBarUtils.setLightMode(false, AIDrawActivity.this);
        setTitle("AI 绘图");

        // The lookup only succeeds once the layout set in onCreate has been inflated; a null or
        // different fragment fails the instanceof check, and then no handler is registered.
        final Fragment targetFrgment = getSupportFragmentManager().findFragmentById(R.id.ai_fragment);
        if (targetFrgment instanceof MaterialDrawFragment) {

            MaterialDrawFragment drawFragment = (MaterialDrawFragment)targetFrgment;
            // Only onMediaClick does work here, so adapter, tab, paging, camera, selection and
            // empty-view events from the fragment have no effect on this screen.
            drawFragment.setOnHandlePicSelectFragmentEvent(new PicSelectEventHandler() {
                @Override
                public void onAdapterChanged(MyCustomPictureImageGridAdapter adapter) {

                }

                @Override
                public void onTabSelected(int position) {

                }

                @Override
                public void onMediaClick(LocalMedia media, int position) {

                    Bundle selectBundle = new Bundle();
                    // The preview gets the shared list from SelectedMediaStore together with the
                    // tapped position, not the tapped media object itself.
                    selectBundle.putParcelableArrayList("previewSelectList", SelectedMediaStore.getSelectedMedia());
                    selectBundle.putInt("position", position);
                    selectBundle.putBoolean("isOriginal", false);
                    selectBundle.putBoolean("isShowCamera", false);
                    selectBundle.putBoolean("bottom_preview", true);
                    // Passing the fragment's selection config makes the preview use the same
                    // picker settings as the grid.
                    selectBundle.putSerializable("PictureSelectorConfig", drawFragment.getSelectionConfig());
                    // Preview only a single item
                    selectBundle.putInt("count", 1);
                    JumpUtils.startPicturePreviewActivity(AIDrawActivity.this, false, selectBundle, 69);
                    // The transition override has to come right after the launch call so that it
                    // applies to this launch: the preview enters with the configured preview
                    // animation and this screen exits with a fade.
                    AIDrawActivity.this.overridePendingTransition(PictureSelectionConfig.windowAnimationStyle.activityPreviewEnterAnimation, R.anim.picture_anim_fade_in);
                }

                @Override
                public void onLoadMore() {

                }

                @Override
                public void onTakePhoto() {

                }

                @Override
                public void onSelectionChanged(List<LocalMedia> mediaList) {

                }

                @Override
                public void onRecyclerView(RecyclerPreloadView recyclerView) {

                }

                @Override
                public void onEmptyView(TextView tvSelectedPreview) {

                }
            });
        }
    }
}
