/*
 * Shows a color picker for the karaoke-style color of the attached music's text, writes each pick
 * straight into that text's animColor and refreshes the timeline. showEditView wires the views,
 * hides the opacity bar and captures the music text. The picker callback then drives applyColor,
 * which needs that captured text and does nothing without it.
 */
package app.music.text;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MusicText;
import com.aldatro.video.widget.color.CustomColorPickerView;
import com.warkiz.widget.IndicatorSeekBar;

import util.ColorUtils;
import display.DensityUtils;
import editor.EditorContext;
import log.Logger;
import timeline.EditorListener;
import timeline.TimelinePresenter;

/**
 * 音乐文字卡拉OK颜色编辑界面
 *
 */
public class MusicKaraokeColorHandler extends TimelineEditHandler<EditorListener> {

    private IndicatorSeekBar bubbleSeekBar;
    private TextView typeLabel;
    private LinearLayout bubbleBar;
    private int opacity;
    /**
     * Captured in showEditView. It keeps its earlier value when no music is attached at that
     * moment, and it stays null if no music was ever attached.
     */
    private MusicText musicText;

    public MusicKaraokeColorHandler(EditorContext ctx, RelativeLayout parent,
                                    TimelinePresenter<EditorListener> coordinator) {
        super(ctx, parent, coordinator);
        roundCorners = false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.music_karaoke_color_layout;
    }

    @Override
    public void showEditView(final SelectedAsset asset) {
        super.showEditView(asset);

        CustomColorPickerView colorPickerView = contentView.findViewById(R.id.custom_cpv_color_picker);

        bubbleSeekBar = contentView.findViewById(R.id.bubbleSeekBar);
        bubbleBar = contentView.findViewById(R.id.ll_bubble_bar);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bubbleBar.getLayoutParams();
        // The bar is lifted 50 dp above the bottom edge; dpToPx turns that into pixels for the
        // device density.
        layoutParams.bottomMargin = DensityUtils.dpToPx(getActivity(), 50f);
        bubbleBar.setLayoutParams(layoutParams);

        typeLabel = contentView.findViewById(R.id.tv_type);
        // Reset to full opacity, 255, each time the panel is shown.
        this.opacity = 255;

        colorPickerView.rebuildItemList(false);

        typeLabel.setText("透明度");
        bubbleBar.setVisibility(View.INVISIBLE);

        if (getAttachedMusic() != null) {
            musicText = getAttachedMusic().musicText;
        }

        colorPickerView.setIColorChangedCallbackListener(new CustomColorPickerView.ColorChangedCallback() {
            @Override
            public void onColorChanged(int color) {
                applyColor(color);
            }

            @Override
            public void onOtherColorSelected() {
                // The value 1 is the sentinel that applyColor turns into white, so a picked color
                // whose int is exactly 1 gives the same result.
                applyColor(1);
            }
        });
    }

    /**
     * 应用颜色到文字
     */
    private void applyColor(int color) {
        try {
            if (this.musicText == null) {
                return;
            }
            // The opacity bar is hidden again on every pick, whatever the color.
            bubbleBar.setVisibility(View.INVISIBLE);

            String hexColor;
            if (color != 1) {
                hexColor = ColorUtils.toHexColor(color);
            } else {
                hexColor = "#FFFFFF";
            }
            musicText.animColor = hexColor;
            // The text is changed in place, so only a timeline refresh is needed and the music is
            // not handed back to the controller.
            getTimelineController().refreshTimeline();
        } catch (Exception e) {
            Logger.error("FontColorSet", e.getMessage());
        }
    }
}
