/*
 * Edits one style property of a video text (shadow, border, font colour, mask or background)
 * through a slider and a colour picker. setupStyle must run first: it stores the style type and
 * emphasize flag, finds the views, chooses the entity to edit, seeds the slider and the shared
 * opacity value, and registers both listeners. Slider moves and colour picks then change that
 * entity, or every text entity of the attached music, and push the result to the timeline
 * controller or post it on the event bus. The opacity field carries a slider-chosen alpha over
 * into later colour picks.
 */
package app.edit;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.EmphasizeTextEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VEditorStyleSetHeaderModel;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TextMask;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.ui.template.model.VideoTextEntity.ColorTextConfig;
import com.aldatro.video.widget.color.CustomColorPickerView;
import com.meicam.sdk.NvsColor;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.SeekParams;

import app.editor2.ViewUtils;
import app.ui.tools.SeekBarListenerAdapter;
import util.ColorUtils;
import display.DensityUtils;
import log.Logger;
import editor.EditorContext;
import timeline.TimelinePresenter;
import timeline.EditorListener;

import java.util.List;

public class TypefaceColorHandler extends TimelineEditHandler<EditorListener> {
    /**
     * Which property the slider and picker act on; set by setupStyle and read on every later
     * callback, so each branch chain below switches on it.
     */
    private VEditorStyleSetHeaderModel.TextStyleType styleType;
    /**
     * When true, edits are announced with EmphasizeTextEvent instead of updating the timeline, and
     * the slider bar stays hidden for font and background colour.
     */
    private boolean emphasize = false;
    /**
     * The entity being edited: the selected text, or the first text entity of the attached music
     * when that list is non-empty. Both listeners return early while it is null.
     */
    private VideoTextEntity currentEntity;
    /**
     * Alpha on a 0–255 scale shared by setup, the slider and applyColor.
     */
    private int opacity;
    private LinearLayout bubbleBarLayout;
    private TextView styleTypeText;
    private IndicatorSeekBar styleSeekBar;

    public TypefaceColorHandler(EditorContext editorContext, RelativeLayout rootView, TimelinePresenter<EditorListener> parent) {
        super(editorContext, rootView, parent);
        // Turns off the rounded corners used by the inherited edit view.
        this.roundCorners = false;
    }

    /**
     * True when getAttachedMusic returns an object; the music-wide paths below branch on it.
     */
    private boolean hasAttachedMusic() {
        return this.getAttachedMusic() != null;
    }

    @Override
    protected int getLayoutResId() {
        // Layout whose views setupStyle looks up through contentView.
        return R.layout.v_editor_style_typeface_color_layout;
    }

    /**
     * Prepares the panel for one style type; call it before any slider or picker event, because
     * both listeners read the fields it assigns.
     */
    public void setupStyle(SelectedAsset selectedAsset, VEditorStyleSetHeaderModel.TextStyleType styleType, boolean emphasize) {
        this.styleType = styleType;
        this.emphasize = emphasize;
        // The findViewById lookups on contentView that follow come after this call.
        super.showEditView(selectedAsset);
        CustomColorPickerView colorPickerView = (CustomColorPickerView) this.contentView.findViewById(R.id.custom_cpv_color_picker);
        styleSeekBar = this.contentView.findViewById(R.id.bubbleSeekBar);
        bubbleBarLayout = this.contentView.findViewById(R.id.ll_bubble_bar);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bubbleBarLayout.getLayoutParams();
        // Raises the slider bar 50dp above the bottom of its parent, converted to pixels for the
        // current screen density.
        lp.bottomMargin = DensityUtils.dpToPx(this.getActivity(), 50.0F);
        bubbleBarLayout.setLayoutParams(lp);
        styleTypeText = this.contentView.findViewById(R.id.tv_type);

        // 255 means opaque; below, setup takes the current text or background alpha. applyColor relies
        // on this: a value below 255 means slider opacity takes priority over the picked colour's alpha.
        opacity = 255;
        if (styleType == VEditorStyleSetHeaderModel.TextStyleType.ShadowColor) {
            styleTypeText.setText("阴影");
        } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.BorderColor) {
            styleTypeText.setText("粗细");
        } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.FontColor) {
            // Only the font-colour case rebuilds the picker's item list, passing false.
            colorPickerView.rebuildItemList(false);
            styleTypeText.setText("透明度");
            if (emphasize) {
                bubbleBarLayout.setVisibility(View.INVISIBLE);
            }
        } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.Mask) {
            styleTypeText.setText("透明度");
        } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.BackgroundColor) {
            styleTypeText.setText("透明度");
            if (emphasize) {
                bubbleBarLayout.setVisibility(View.INVISIBLE);
            }
        }

        // Attached music overrides the selected text: when the music has text entities, the first
        // one is edited and the others are brought in line on each change.
        currentEntity = this.getSelectedText();
        MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
        if (attachedMusic != null) {
            List<VideoTextEntity> entityList = attachedMusic.musicText.videoTextEntities;
            if (!entityList.isEmpty()) {
                currentEntity = entityList.get(0);
            }
        }
        // Seeds the slider so it shows the current value. Stroke width, text alpha and mask alpha
        // are stored as fractions and scaled by 100; shadow distance is used as is.
        if (currentEntity != null) {
            if (styleType == VEditorStyleSetHeaderModel.TextStyleType.ShadowColor) {
                styleSeekBar.setProgress(currentEntity.getShadowConfig().distance);
            } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.BorderColor) {
                styleSeekBar.setProgress(currentEntity.getStrokeWidth() * 100);
            } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.FontColor) {
                styleSeekBar.setProgress(currentEntity.getTextAlpha() * 100);
                opacity = (int) (currentEntity.getTextAlpha() * 255);
            } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.Mask) {
                TextMask textMask = currentEntity.getTextMask();
                // With no mask, the slider and its label are hidden, because there is no alpha to
                // adjust until a mask colour is picked.
                styleSeekBar.setVisibility(textMask == null ? View.GONE : View.VISIBLE);
                styleTypeText.setVisibility(textMask == null ? View.GONE : View.VISIBLE);
                if (textMask != null) {
                    styleSeekBar.setProgress(textMask.getAlpha() * 100);
                }
            } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.BackgroundColor) {
                if (!TextUtils.isEmpty(currentEntity.getBackgroundColor())) {
                    // Converts the stored background alpha from 0–255 to a 0–100 slider value; for
                    // example an alpha of 128 gives 128/255*100 ≈ 50.2. A malformed colour string
                    // makes parseColor throw, and the listener setup below is then skipped.
                    styleSeekBar.setProgress((float) Color.alpha(Color.parseColor(currentEntity.getBackgroundColor())) / 255f * 100);
                    int backgroundAlpha = Color.alpha(Color.parseColor(currentEntity.getBackgroundColor()));
                    // A fully transparent background keeps opacity at 255, so the next colour pick
                    // uses the picked colour's own alpha instead of zero.
                    opacity = backgroundAlpha > 0 ? backgroundAlpha : 255;
                }
            }
        }

        styleSeekBar.setOnSeekChangeListener(new SeekBarListenerAdapter() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                // Any exception during a drag is caught and only its message is logged, so a
                // failed update leaves the entity partly changed.
                try {
                    if (currentEntity == null)
                        return;
                    float progress = seekParams.progress;
                    float progressFloat = seekParams.progressFloat;
                    // Marks the entity as changed before its fields are edited.
                    currentEntity.isValid = false;
                    if (styleType == VEditorStyleSetHeaderModel.TextStyleType.ShadowColor) {
                        currentEntity.getShadowConfig().distance = progress;
                    } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.BorderColor) {
                        // The slider value is a hundredfold stroke width; progress 150 gives width
                        // 1.5.
                        float strokeWidth = progress / 100;
                        currentEntity.setStrokeWidth(strokeWidth);
                        if (currentEntity.mColorTextConfig != null) {
                            if (currentEntity.mColorTextConfig.mStrokes.size() > 0) {
                                // Only the last stroke in the colour-text config gets the new
                                // width; if there are no strokes, one is added carrying just the
                                // width.
                                currentEntity.mColorTextConfig.mStrokes.get(currentEntity.mColorTextConfig.mStrokes.size() - 1).width = strokeWidth;
                            } else {
                                ColorTextConfig.Stroke stroke = new ColorTextConfig.Stroke();
                                stroke.width = strokeWidth;
                                currentEntity.mColorTextConfig.mStrokes.add(stroke);
                            }
                        }
                    } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.FontColor) {
                        if (!TextUtils.isEmpty(currentEntity.getColor())) {
                            // Slider value 50 gives opacity (int)(0.5 × 255) = 127 and text alpha
                            // 0.5. Both the separate text alpha and the alpha byte of the stored
                            // hex colour are updated.
                            opacity = (int) (progressFloat / 100 * 255);
                            NvsColor nvsColor = ViewUtils.toNvsColor(currentEntity.getColor());
                            float alpha = progressFloat / 100f;
                            currentEntity.setTextAlpha(alpha);
                            // Keeps the existing RGB, read back through NvsColor and scaled to
                            // 0–255 channels, and writes it out again with the new alpha.
                            currentEntity.setColor(ColorUtils.argbToHex(opacity, (int) (nvsColor.r * 255), (int) (nvsColor.g * 255), (int) (nvsColor.b * 255)));
                        }
                    } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.Mask) {
                        TextMask textMask = currentEntity.getTextMask();
                        if (textMask != null) {
                            textMask.setAlpha(progressFloat / 100f);
                        }
                    } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.BackgroundColor) {
                        if (!TextUtils.isEmpty(currentEntity.getBackgroundColor())) {
                            NvsColor nvsColor = ViewUtils.toNvsColor(currentEntity.getBackgroundColor());
                            opacity = (int) (progressFloat / 100 * 255);
                            // Same rebuild as for the font colour: existing background RGB with
                            // the slider-derived alpha.
                            currentEntity.setBackgroundColor(ColorUtils.argbToHex(opacity, (int) (nvsColor.r * 255), (int) (nvsColor.g * 255), (int) (nvsColor.b * 255)));
                        }
                    }

                    // With music text present, every entity in the list is given the current
                    // entity's stroke width, text alpha, colour and shadow distance, whatever the
                    // style type. The whole music object is then sent to the timeline once.
                    if (hasAttachedMusic() && !getAttachedMusic().musicText.videoTextEntities.isEmpty()) {
                        MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
                        if (attachedMusic != null) {
                            List<VideoTextEntity> entityList = attachedMusic.musicText.videoTextEntities;
                            if (entityList.isEmpty()) {
                                return;
                            }
                            for (VideoTextEntity entity : entityList) {
                                entity.setStrokeWidth(currentEntity.getStrokeWidth());
                                if (entity.mColorTextConfig != null) {
                                    if (entity.mColorTextConfig.mStrokes.size() > 0) {
                                        // Mirrors the last-stroke rule used for the current entity
                                        // above.
                                        entity.mColorTextConfig.mStrokes.get(entity.mColorTextConfig.mStrokes.size() - 1).width = currentEntity.getStrokeWidth();
                                    } else {
                                        ColorTextConfig.Stroke stroke = new ColorTextConfig.Stroke();
                                        stroke.width = currentEntity.getStrokeWidth();
                                        entity.mColorTextConfig.mStrokes.add(stroke);
                                    }
                                }
                                entity.setTextAlpha(currentEntity.getTextAlpha());
                                entity.setColor(currentEntity.getColor());
                                entity.getShadowConfig().distance = currentEntity.getShadowConfig().distance;
                            }
                            getTimelineController().updateAttachedMusic(attachedMusic);
                        }
                    } else {
                        // Without music, a normal text is updated in place and re-announced as the
                        // selected asset. An emphasized text is only reported through its own
                        // event.
                        if (!emphasize) {
                            getTimelineController().updateTextEntity(currentEntity, true);
                            getEventBus().post(new SelectedAsset(currentEntity));
                        } else {
                            getEventBus().post(new EmphasizeTextEvent(currentEntity));
                        }
                    }
                } catch (Exception e) {
                    Logger.e("FontColorSet", e.getMessage());
                }
            }
        });

        // A concrete colour goes to applyColor; the picker's other-colour choice passes the
        // sentinel 1.
        colorPickerView.setIColorChangedCallbackListener(new CustomColorPickerView.ColorChangedCallback() {
            @Override
            public void onColorChanged(int color) {
                applyColor(color);
            }

            @Override
            public void onOtherColorSelected() {
                applyColor(1);
            }
        });
    }

    /**
     * Sets the stroke colour and alpha on the entity and on the last stroke of its colour-text
     * config, or adds a zero-offset stroke when there is none. The entity alpha is stored as a
     * fraction (alpha/255), the config stroke keeps the raw 0–255 value.
     */
    private void applyStroke(VideoTextEntity entity, int alpha, String color) {
        entity.setStrokeColor(color);
        entity.setStrokeAlpha((float) alpha / 255);
        if (entity.mColorTextConfig != null) {
            if (entity.mColorTextConfig.mStrokes.size() > 0) {
                entity.mColorTextConfig.mStrokes.get(entity.mColorTextConfig.mStrokes.size() - 1).color = color;
                entity.mColorTextConfig.mStrokes.get(entity.mColorTextConfig.mStrokes.size() - 1).alpha = alpha;
            } else {
                ColorTextConfig.Stroke stroke = new ColorTextConfig.Stroke();
                stroke.offsetX = 0;
                stroke.offsetY = 0;
                stroke.color = color;
                stroke.alpha = alpha;
                entity.mColorTextConfig.mStrokes.add(stroke);
            }
        }
    }

    /**
     * Applies a picked colour to the property chosen by styleType. The sentinel 1 means
     * transparent/none: alpha stays 0, hexColor stays "#FFFFFF" (zero-alpha white for shadows), and the mask is removed.
     */
    private void applyColor(int color) {
        try {
            if (currentEntity == null)
                return;
            // Records a colour edit before the entity is changed.
            reportEdit("颜色");
            currentEntity.isValid = false;
            String hexColor = "#FFFFFF";
            int alpha = 0;
            if (color != 1) {
                // For a real colour, the picked alpha is kept separately and the hex string gets
                // FF inserted after the '#', so the stored colour is opaque and any transparency
                // comes from alpha or opacity.
                alpha = Color.alpha(color);
                hexColor = ColorUtils.toHexColor(color);
                hexColor = hexColor.replace("#", "#FF");
                if (!emphasize) {
                    // A real pick shows the slider again, except in emphasize mode where it stays
                    // hidden.
                    bubbleBarLayout.setVisibility(View.VISIBLE);
                }
            } else {//透明
                bubbleBarLayout.setVisibility(View.INVISIBLE);
            }
            if (styleType == VEditorStyleSetHeaderModel.TextStyleType.ShadowColor) {
                if (color == 1) {
                    hexColor = ColorUtils.argbToHex(0, 255, 255, 255);
                }
                // With music present, every music text gets the shadow colour, and the method
                // returns without reaching the shared dispatch at the end.
                if (hasAttachedMusic()) {
                    MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
                    if (attachedMusic != null) {
                        List<VideoTextEntity> entityList = attachedMusic.musicText.videoTextEntities;
                        if (entityList.isEmpty()) {
                            return;
                        }
                        for (VideoTextEntity entity : entityList) {
                            entity.getShadowConfig().color = hexColor;
                            if (entity.mColorTextConfig != null) {
                                if (entity.mColorTextConfig.mShadows.size() > 0) {
                                    // Only the first shadow in the config is recoloured, while
                                    // strokes use the last entry; a new zero-offset shadow is
                                    // added if the list is empty.
                                    entity.mColorTextConfig.mShadows.get(0).color = hexColor;
                                } else {
                                    ColorTextConfig.Shadow shadow = new ColorTextConfig.Shadow();
                                    shadow.offsetX = 0;
                                    shadow.offsetY = 0;
                                    shadow.color = hexColor;
                                    entity.mColorTextConfig.mShadows.add(shadow);
                                }
                            }
                        }
                        getTimelineController().updateAttachedMusic(attachedMusic);
                    }
                    return;
                } else {
                    currentEntity.getShadowConfig().color = hexColor;
                    if (currentEntity.mColorTextConfig != null) {
                        if (currentEntity.mColorTextConfig.mShadows.size() > 0) {
                            currentEntity.mColorTextConfig.mShadows.get(0).color = hexColor;
                        } else {
                            ColorTextConfig.Shadow shadow = new ColorTextConfig.Shadow();
                            shadow.offsetX = 0;
                            shadow.offsetY = 0;
                            shadow.color = hexColor;
                            currentEntity.mColorTextConfig.mShadows.add(shadow);
                        }
                    }
                }
            } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.BorderColor) {
                // Same music-wide or single-entity split as for shadows, with applyStroke doing
                // the per-entity work.
                if (hasAttachedMusic()) {
                    MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
                    if (attachedMusic != null) {
                        List<VideoTextEntity> entityList = attachedMusic.musicText.videoTextEntities;
                        if (entityList.isEmpty()) {
                            return;
                        }
                        for (VideoTextEntity entity : entityList) {
                            applyStroke(entity, alpha, hexColor);
                        }
                        getTimelineController().updateAttachedMusic(attachedMusic);
                    }
                    return;
                } else {
                    applyStroke(currentEntity, alpha, hexColor);
                }
            } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.FontColor) {
                // The font colour keeps the alpha byte of the existing colour and takes only the
                // RGB of the pick. The visible transparency is written to the separate text alpha.
                NvsColor nvsColor = ViewUtils.toNvsColor(currentEntity.getColor());
                NvsColor pickedNvsColor = ViewUtils.toNvsColor(hexColor);
                // A slider-lowered opacity wins over the picked alpha. For example, opacity 127
                // gives text alpha 127/255 ≈ 0.498, while opacity 255 with an opaque pick gives
                // 1.0. The sentinel pick with opacity 255 gives alpha 0.
                alpha = opacity < 255 ? opacity : alpha;

                if (hasAttachedMusic()) {
                    MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
                    if (attachedMusic != null) {
                        List<VideoTextEntity> entityList = attachedMusic.musicText.videoTextEntities;
                        if (entityList.isEmpty()) {
                            return;
                        }
                        for (VideoTextEntity entity : entityList) {
                            entity.setTextAlpha(1.0f * alpha / 255);
                            entity.setColor(ColorUtils.argbToHex((int) (nvsColor.a * 255), (int) (pickedNvsColor.r * 255), (int) (pickedNvsColor.g * 255), (int) (pickedNvsColor.b * 255)));
                        }
                        getTimelineController().updateAttachedMusic(attachedMusic);
                    }
                    return;
                } else {
                    currentEntity.setTextAlpha(1.0f * alpha / 255);
                    currentEntity.setColor(ColorUtils.argbToHex((int) (nvsColor.a * 255), (int) (pickedNvsColor.r * 255), (int) (pickedNvsColor.g * 255), (int) (pickedNvsColor.b * 255)));
                }
            } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.Mask) {
                // The sentinel removes the mask; any real colour creates a mask if needed and
                // recolours it.
                if (color == 1) {
                    currentEntity.setTextMask(null);
                } else {
                    TextMask textMask = currentEntity.getTextMask();
                    if (textMask == null) {
                        textMask = new TextMask();
                        currentEntity.setTextMask(textMask);
                    }
                    textMask.setColor(hexColor);
                }
                // The slider and label follow whether a mask now exists, matching the setup logic.
                styleSeekBar.setVisibility(currentEntity.getTextMask() == null ? View.GONE : View.VISIBLE);
                styleTypeText.setVisibility(currentEntity.getTextMask() != null ? View.VISIBLE : View.GONE);
            } else if (styleType == VEditorStyleSetHeaderModel.TextStyleType.BackgroundColor) {
                // With no background yet, hexColor is stored with its FF alpha, so a first pick is
                // always fully opaque.
                if (TextUtils.isEmpty(currentEntity.getBackgroundColor())) {
                    // A transparent pick leaves an empty background empty.
                    if (color != 1) {
                        currentEntity.setBackgroundColor(hexColor);
                    }
                } else {
                    NvsColor nvsColor = ViewUtils.toNvsColor(hexColor);
                    // The sentinel clears the background to alpha 0. Otherwise the slider opacity
                    // is used when below 255, else the picked alpha; for example opacity 127 with
                    // an opaque red pick stores red at alpha 127.
                    int backgroundAlpha = color == 1 ? 0 : (opacity < 255 ? opacity : alpha);
                    currentEntity.setBackgroundColor(ColorUtils.argbToHex(backgroundAlpha, (int) (nvsColor.r * 255), (int) (nvsColor.g * 255), (int) (nvsColor.b * 255)));
                }
            }
            // Shadow, border and font colour return early whenever music exists, so this music
            // branch is reached only by mask and background edits, when the music list holds the
            // edited entity.
            MediaAssetsComposition.AttachedMusic music = getAttachedMusic();
            if (music != null && music.musicText.videoTextEntities.contains(currentEntity)) {
                getTimelineController().updateAttachedMusic(music);
            } else if (!emphasize) {
                // This reads getSelectedText() again rather than currentEntity.
                getTimelineController().updateTextEntity(getSelectedText(), true);
                getEventBus().post(new SelectedAsset(getSelectedText()));
            } else {
                EmphasizeTextEvent event = new EmphasizeTextEvent(getSelectedText());
                // Posts the event with cache set to false, unlike the event sent from the slider
                // listener.
                event.cache = false;
                getEventBus().post(event);
            }
        } catch (Exception e) {
            // Failures, such as a colour string that cannot be parsed, are logged by message only,
            // and changes already applied to the entity remain.
            Logger.e("FontColorSet", e.getMessage());
        }
    }
}
