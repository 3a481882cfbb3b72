package com.aldatro.video.ui.edit.handler;

import android.util.Size;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VEditorSameSetModel;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import app.editor2.TextStyleUtil;
import app.popup.SameSetPopup;
import context.EditorContext;
import util.MainHandler;
import timeline.EditorListener;
import timeline.TimelinePresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the batch text commands from the same-set popup; each command takes the selected text as
 * the anchor and applies its settings to the other texts.
 */
public class TextEditHandler<T extends TextEditHandler.TextEntityListener> extends BaseEditorFragment<T> {

    private final SameSetPopup sameSetController;

    public TextEditHandler(final EditorContext ctx, final RelativeLayout parentLayout, final TimelinePresenter<T> listener) {
        super(ctx, parentLayout, listener);

        // Every option picked in the popup goes to applySameSetModel.
        this.sameSetController = new SameSetPopup(this.getActivity2(), this::applySameSetModel);
    }

    /**
     * onDone runs on every path, including a null anchor and an empty list, so the caller's
     * waiting indicator is always dismissed.
     */
    private void unifyAllStyles(final VideoTextEntity anchor, final Runnable onDone) {
        if (anchor == null) {
            onDone.run();
            return;
        }
        // Loops over a copy of the list, so the background loop does not walk the composition's
        // own list.
        final List<VideoTextEntity> entities = new ArrayList<>(getComposition2().videoTextEntities);
        if (entities.isEmpty()) {
            onDone.run();
            return;
        }
        reportEdit("统一所有的样式");
        MainHandler.getInstance().runInBackground(() -> {
            for (final VideoTextEntity item : entities) {
                if (item == anchor) {
                    continue;
                }
                // Texts that carry PAG custom texts keep their own style.
                if (item.textDecorator != null && (item.textDecorator.pagCustomTexts != null && item.textDecorator.pagCustomTexts.size() > 0)) {
                    continue;
                }
                // Only texts on the same side of isLanguageTrans as the anchor are changed, so
                // translated and original texts are not mixed.
                if ((anchor.isLanguageTrans && !item.isLanguageTrans) || (!anchor.isLanguageTrans && item.isLanguageTrans)) {
                    continue;
                }
                TextStyleUtil.copyTextStyle(item, anchor);
            }
            // Style copying runs in the background; resetting the editor and notifying the
            // listener come back on the main thread.
            MainHandler.getInstance().postOnMain(() -> {
                resetEditor();
                if (editTarget != null) {
                    ((TextEntityListener) editTarget).onEntityChanged(anchor);
                }
                onDone.run();
            });
        });
    }

    /**
     * Unlike the other batch commands, this one has no isLanguageTrans filter, so every other text
     * gets the anchor's animation.
     */
    private void syncAnimations(final VideoTextEntity anchor) {
        if (anchor == null) {
            return;
        }
        final List<VideoTextEntity> entities = new ArrayList<>(getComposition2().videoTextEntities);
        if (entities.isEmpty()) {
            return;
        }
        reportEdit("动画一致");
        for (final VideoTextEntity item : entities) {
            if (item == anchor) {
                continue;
            }
            // If the anchor has no animation, the other texts lose theirs too.
            if (anchor.animation == null) {
                item.setAnimation(null);
                continue;
            }
            // Each text gets its own copy, so editing one animation later does not change the
            // others.
            item.animation = anchor.animation.copy();
            getTimelineController().updateTextAnimation(item, true);
        }
    }

    private void syncFontSizes(final VideoTextEntity anchor) {
        if (anchor == null) {
            return;
        }
        final List<VideoTextEntity> textList = new ArrayList<>(getComposition2().videoTextEntities);
        if (textList.isEmpty()) {
            return;
        }
        reportEdit("文字大小一致");
        for (final VideoTextEntity item : textList) {
            if (item == anchor) {
                continue;
            }
            if ((anchor.isLanguageTrans && !item.isLanguageTrans) || (!anchor.isLanguageTrans && item.isLanguageTrans)) {
                continue;
            }
            // Only the font size is copied, as a percentage, so the size follows the canvas size.
            item.setFontSizeInPercent(anchor.getFontSizeInPercent());
            getTimelineController().updateText(item);
        }
    }

    private void alignVertically(final VideoTextEntity anchor) {
        if (anchor == null) {
            return;
        }
        final List<VideoTextEntity> textList = new ArrayList<>(getComposition2().videoTextEntities);
        if (textList.isEmpty()) {
            return;
        }
        reportEdit("上下位置对齐");
        for (final VideoTextEntity element : textList) {
            if (element == anchor) {
                continue;
            }
            if ((anchor.isLanguageTrans && !element.isLanguageTrans) || (!anchor.isLanguageTrans && element.isLanguageTrans)) {
                continue;
            }
            // Both x and y are copied, and a new Point is made so no text shares the anchor's
            // Point object.
            element.setPosition(new Point(anchor.getPosition().x, anchor.getPosition().y));
            getTimelineController().updateText(element);
        }
    }

    private void alignToParentHorizontally(final VideoTextEntity entity) {
        if (entity == null) {
            return;
        }
        reportEdit("水平位置对齐");
        // x becomes 0.5 and y is kept; the angle is reset to 0 so the text is not rotated.
        entity.setPosition(new Point(0.5, entity.getPosition().y));
        entity.setAngle(0.0F);
        getTimelineController().updateText(entity);
        this.getEventBus().post(new SelectedAsset(this.getSelectedText()));
    }


    /**
     * An empty list only runs onDone. Wrapping runs in the background, using the video size read
     * there.
     */
    private void autoLineBreak(final List<VideoTextEntity> list, final Runnable onDone) {
        if (list.isEmpty()) {
            onDone.run();
            return;
        }
        reportEdit("自动换行");
        MainHandler.getInstance().runInBackground(() -> {
            final Size wh = getTimelineController().getVideoSize();
            for (final VideoTextEntity t : list) {
                TextStyleUtil.wrapText(getEditorDirectory(), t, getActivity2(), wh);
            }
            MainHandler.getInstance().postOnMain(() -> {
                resetEditor();
                this.getEventBus().post(new SelectedAsset(this.getSelectedText()));
                onDone.run();
            });
        });
    }

    private void applySameSetModel(final VEditorSameSetModel model) {
        final VideoTextEntity selectedEntityText = this.getSelectedText();
        if (model != null && selectedEntityText != null) {
            // Nothing is shown when there is no model or no selected text. After the 500 ms delay,
            // every branch must end in dismissWaitingAsync, either directly or through the onDone
            // of an async command.
            showWaitingAsync(BaseEditorFragment.WaitingStyle.Style_Text);
            MainHandler.getInstance().postOnMainDelayed(() -> {
                switch (model.model) {
                    case AllSameWithMe:
                        unifyAllStyles(selectedEntityText, this::dismissWaitingAsync);
                        break;
                    case AlignWithMe:
                        alignVertically(selectedEntityText);
                        this.dismissWaitingAsync();
                        break;
                    case AlignHParent:
                        alignToParentHorizontally(selectedEntityText);
                        this.dismissWaitingAsync();
                        break;
                    case AnimWithMe:
                        syncAnimations(selectedEntityText);
                        this.dismissWaitingAsync();
                        break;
                    case FontSizeWithMe:
                        syncFontSizes(selectedEntityText);
                        this.dismissWaitingAsync();
                        break;
                    case AutoLineAll: {
                        // Passes the composition's own list rather than a copy.
                        autoLineBreak(this.getComposition2().videoTextEntities, this::dismissWaitingAsync);
                        break;
                    }
                    case AutoLine: {
                        // A single-item list lets the selected text reuse the same wrapping path.
                        final List<VideoTextEntity> list = new ArrayList<>();
                        list.add(selectedEntityText);
                        autoLineBreak(list, this::dismissWaitingAsync);
                        break;
                    }
                    default:
                        this.dismissWaitingAsync();
                        break;
                }
            }, 500);
        }
    }

    public void showSameSetPanel() {
        if (this.sameSetController != null) {
            this.sameSetController.showAtBottom(R.layout.activity_veditor);
        }
        this.sameSetController.show();
    }

    public interface TextEntityListener extends EditorListener {

        void onEntityChanged(final VideoTextEntity entity);

    }
}
