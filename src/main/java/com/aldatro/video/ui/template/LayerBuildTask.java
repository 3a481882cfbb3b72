/*
 * Builds, off the main thread, the layers a template needs and stores them in the activity's
 * PAGBuildBean, then posts CompositionReadyTask to assemble them on the main thread. run reads the
 * template's filters, overlays and first transition, and turns LUT filters into blank image
 * layers. It also makes one transition copy per adjacent pair of images, padding the image list so
 * the transitions cover the longest filter. addLayersTo runs later through addLayers and reads the
 * same bean, so it depends on run having finished. Template times are multiplied by 1000 to become
 * PAG microseconds.
 */
package com.aldatro.video.ui.template;

import android.graphics.BitmapFactory;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.Effects;
import com.aldatro.video.model.Filters;
import com.aldatro.video.model.OverLay;
import com.aldatro.video.model.RhythmEffectsGroup;
import com.aldatro.video.model.Transitions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import log.Logger;

import org.libpag.PAGComposition;
import org.libpag.PAGFile;
import org.libpag.PAGImage;
import org.libpag.PAGImageLayer;
import org.libpag.PAGLayer;

import util.MainHandler;

/**
 * images is a raw list of ImageItem, and run may grow it by appending repeats. playAfterLoad tells
 * CompositionReadyTask whether to start playback.
 */
class LayerBuildTask implements Runnable {
    final PagTemplateActivity activity;
    final List images;
    final boolean playAfterLoad;

    LayerBuildTask(PagTemplateActivity activity, List images, boolean playAfterLoad) {
        this.activity = activity;
        this.images = images;
        this.playAfterLoad = playAfterLoad;
    }

    /**
     * Adds the filter layers first, then the overlays, then the image transition files. It returns
     * at once when run never created imgPagFiles, for example when run failed before that step.
     */
    private void addLayersTo(PAGComposition composition) {
        if (PagTemplateActivity.getPagBuildBean(activity).imgPagFiles == null) {
            return;
        }
        // This is the end of all image transitions in microseconds: the opening-credits length
        // plus the summed transition durations.
        long totalDuration = PagTemplateActivity.getPagBuildBean(activity).addLayerStartTime + PagTemplateActivity.getPagBuildBean(activity).imgLayersTotalDuration;
        for (Map.Entry<Filters, PAGLayer> entry : PagTemplateActivity.getPagBuildBean(activity).pagLayerLinkedHashMap.entrySet()) {
            PAGLayer layer = entry.getValue();
            Filters filter = entry.getKey();
            // LUT entries stay null when the filters' duration was 0, so they are skipped here.
            if (layer == null || filter == null) {
                continue;
            }
            // A Pag filter with no duration of its own, no end offset and not the opening credits
            // is stretched to end with the images. Example: a total of 11,400,000 and a layer
            // starting at 1,000,000 give extendTime 10,400,000. A 5,000,000 layer is lengthened to
            // that, and a longer one is left as is.
            if (filter.duration <= 0 && filter.endOffset == 0 && filter.isOpeningCredits != 1
                    && layer instanceof PAGFile) {
                long extendTime = totalDuration - layer.startTime();
                if (extendTime > layer.duration())
                    ((PAGFile) layer).setDuration(extendTime);
            }
            composition.addLayer(layer);
        }
        for (Map.Entry<OverLay, PAGLayer> entry : PagTemplateActivity.getPagBuildBean(activity).overLayPAGLayerLinkedHashMap.entrySet()) {
            PAGLayer layer = entry.getValue();
            OverLay filter = entry.getKey();
            if (layer == null || filter == null) {
                continue;
            }
            composition.addLayer(layer);
        }
        // Each file is inserted at index 0, so all image layers sit ahead of the filters and
        // overlays in layer order. Each later file lands ahead of the earlier ones.
        for (int i = 0; i < PagTemplateActivity.getPagBuildBean(activity).imgPagFiles.size(); i++) {
            composition.addLayerAt(PagTemplateActivity.getPagBuildBean(activity).imgPagFiles.get(i), 0);
        }

    }

    /**
     * Loads one filter's PAG file, places it at the filter's start offset, and sets its length
     * only when the template gives a positive duration. Every file except the opening credits has
     * its first image slot filled with the bg_trans drawable. The file is also offered to the
     * activity's text-file list, which keeps it only if it has text layers.
     */
    private PAGFile loadPagFile(String path, Filters filter) {
        PAGFile pagFile = PAGFile.Load(path);
        pagFile.setStartTime(filter.startOffset * 1000);
        if (filter.duration > 0)
            pagFile.setDuration(filter.duration * 1000);
        pagFile.setTimeStretchMode(2);
        if (filter.isOpeningCredits != 1)
            pagFile.replaceImage(0, PAGImage.FromBitmap(
                    BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg_trans)));
        PagTemplateActivity.addPagFileTo(activity, pagFile);

        return pagFile;
    }

    @Override
    public void run() {
        try {
            Effects effects = PagTemplateActivity.getTemplateBean(activity).getEffects();
            if (effects != null && effects.getFilters() != null) {
                // maxDuration tracks the longest Pag filter duration in template units. It becomes
                // the bean's duration, which gates and sizes the LUT layers below.
                long maxDuration = 0;
                for (Filters filter : effects.getFilters()) {
                    PAGFile pagFile = null;
                    String filePath = activity.filePath + File.separator + filter.parameter.getFilePath();
                    switch (filter.effectType) {
                        case "Pag":
                            if (filter.duration > maxDuration)
                                maxDuration = filter.duration;
                            pagFile = loadPagFile(filePath, filter);
                            // The opening-credits file decides where the image transitions start.
                            // addLayerStartTime takes its full length, and its last image slot
                            // shows the first image, so images must then have at least one entry.
                            if (filter.isOpeningCredits == 1) {
                                PagTemplateActivity.getPagBuildBean(activity).startPAGFile = pagFile;
                                PagTemplateActivity.getPagBuildBean(activity).addLayerStartTime = pagFile.duration();
                                PAGImage pagImage = ((PagTemplateActivity.ImageItem) images.get(0)).isBitmap ? PAGImage.FromBitmap(((PagTemplateActivity.ImageItem) images.get(0)).bitmap) : PAGImage.FromPath(((PagTemplateActivity.ImageItem) images.get(0)).path);
                                pagImage.setScaleMode(3);
                                pagFile.replaceImage(pagFile.numImages() - 1, pagImage);
                            }
                            PagTemplateActivity.getPagBuildBean(activity).pagLayerLinkedHashMap.put(filter, pagFile);
                            // layerMaxDuration is the longest loaded filter in microseconds, and
                            // it decides how many transitions are needed.
                            if (PagTemplateActivity.getPagBuildBean(activity).layerMaxDuration < pagFile.duration()) {
                                PagTemplateActivity.getPagBuildBean(activity).layerMaxDuration = pagFile.duration();
                            }
                            break;
                        case "LUT":
                            // A null placeholder keeps the LUT filter's place in the ordered map
                            // until a layer is made for it below.
                            PagTemplateActivity.getPagBuildBean(activity).pagLayerLinkedHashMap.put(filter, null);
                            //lut滤镜
                            break;
                        default:
                            break;
                    }
                }
                PagTemplateActivity.getPagBuildBean(activity).duration = maxDuration;
            }
            if (effects != null && effects.getOverlays() != null) {
                for (OverLay overLay : effects.getOverlays()) {
                    String filePath = activity.filePath + File.separator + overLay.parameter.getFilePath();
                    PAGFile pagFile = null;
                    switch (overLay.effectType) {
                        case "Pag":
                            pagFile = PAGFile.Load(filePath);
                            pagFile.setTimeStretchMode(2);
                            // Overlay offsets and durations are boxed values and are applied only
                            // when the template sets them.
                            if (overLay.startOffset != null) {
                                pagFile.setStartTime(overLay.startOffset * 1000);
                            }
                            if (overLay.duration != null) {
                                pagFile.setDuration(overLay.duration * 1000);
                            }
                            PagTemplateActivity.getPagBuildBean(activity).overLayPAGLayerLinkedHashMap.put(overLay, pagFile);
                            break;
                        case "LUT":
                            break;
                        default:
                            break;
                    }
                }
            }
            //====================处理转场====================
            if (PagTemplateActivity.getTemplateBean(activity).getRhythmEffectsGroup() != null && PagTemplateActivity.getTemplateBean(activity).getRhythmEffectsGroup().size() > 0) {
                // Only the first transition of the first rhythm group is used, and its file is
                // copied once per image pair below.
                List<Transitions> transitions = PagTemplateActivity.getTemplateBean(activity).getRhythmEffectsGroup().get(0).getTransitions();
                if (transitions != null && transitions.size() > 0) {
                    Transitions transition = transitions.get(0);
                    String filePath = activity.filePath + File.separator + transition.getParameter().getFilePath();
                    PagTemplateActivity.getPagBuildBean(activity).transitionFile = PAGFile.Load(filePath);
                }
            }
            //====================处理转场====================
            //====================lut滤镜逻辑====================
            if (PagTemplateActivity.getPagBuildBean(activity).duration > 0) {
                for (Map.Entry<Filters, PAGLayer> entry : PagTemplateActivity.getPagBuildBean(activity).pagLayerLinkedHashMap.entrySet()) {
                    // Replacing the value of an existing key does not change the map's structure,
                    // so this put is allowed during the entry iteration.
                    if (entry.getKey().effectType.contains("LUT")) {
                        //lut滤镜
                        PAGImageLayer pagImageLayer = PAGImageLayer.Make(720, 1280, PagTemplateActivity.getPagBuildBean(activity).duration * 1000);
                        PagTemplateActivity.getPagBuildBean(activity).pagLayerLinkedHashMap.put(entry.getKey(), pagImageLayer);
                    }
                }
            }
            //====================lut滤镜逻辑====================
            //====================处理素材====================
            long addStartTime = PagTemplateActivity.getPagBuildBean(activity).addLayerStartTime;
            PagTemplateActivity.getPagBuildBean(activity).imgPagFiles = new ArrayList<>();
            PagTemplateActivity.getPagBuildBean(activity).imgLayersTotalDuration = 0;
            // Without a transition file, no image layers are built and imgPagFiles stays empty.
            if (PagTemplateActivity.getPagBuildBean(activity).transitionFile != null) {
                //判断数量
                long transitionDuration = PagTemplateActivity.getTransitionThreshold();
                if (PagTemplateActivity.getPagBuildBean(activity).transitionFile.duration() <= 1000000) {
                    transitionDuration = PagTemplateActivity.getPagBuildBean(activity).transitionFile.duration() + PagTemplateActivity.getTransitionThreshold();
                }
                // This is ceiling division. A layerMaxDuration of 10,000,000 over 2,800,000 slots
                // is 3 with a remainder, so transitionCount is 4.
                int transitionCount = (int) (PagTemplateActivity.getPagBuildBean(activity).layerMaxDuration / transitionDuration) +
                        (PagTemplateActivity.getPagBuildBean(activity).layerMaxDuration % transitionDuration > 0 ? 1 : 0);
                // When there are too few images, the list is padded with repeats of existing ones
                // so the transitions cover the longest filter. A single image is simply repeated.
                if (images.size() < transitionCount) {
                    int lack = transitionCount - images.size();
                    Random random = new Random();
                    for (int i = 0; i < lack; i++) {
                        if (images.size() > 1)
                            images.add(images.get(random.nextInt(images.size() - 1)));
                        else
                            images.add(images.get(0));
                    }
                }
                // Starting at 1 pairs each image with the one before it, so n images give n-1
                // transition files and one image gives none.
                for (int i = 1; i < images.size(); i++) {
                    PagTemplateActivity.ImageItem item = (PagTemplateActivity.ImageItem) images.get(i);
                    PAGFile transitionPagFile = PagTemplateActivity.getPagBuildBean(activity).transitionFile.copyOriginal();
                    // Example: with addStartTime 3,000,000 and 2,800,000 slots, the files start at
                    // 3,000,000, 5,800,000 and 8,600,000.
                    transitionPagFile.setStartTime((i - 1) * transitionDuration + addStartTime);
                    transitionPagFile.setDuration(transitionDuration);
                    transitionPagFile.setTimeStretchMode(0);
                    PAGImage pagImage = item.isBitmap ? PAGImage.FromBitmap(item.bitmap) : PAGImage.FromPath(item.path);
                    pagImage.setScaleMode(3);

                    PAGImage previousImage = ((PagTemplateActivity.ImageItem) images.get(i - 1)).isBitmap ? PAGImage.FromBitmap(((PagTemplateActivity.ImageItem) images.get(i - 1)).bitmap) : PAGImage.FromPath(((PagTemplateActivity.ImageItem) images.get(i - 1)).path);
                    previousImage.setScaleMode(3);
                    // Slot 0 holds the previous image and slot 1 the current one.
                    // applyImageToComposition relies on this layout when a single image changes.
                    transitionPagFile.replaceImage(0, previousImage);
                    transitionPagFile.replaceImage(1, pagImage);
                    PagTemplateActivity.getPagBuildBean(activity).imgLayersTotalDuration += transitionPagFile.duration();
                    PagTemplateActivity.getPagBuildBean(activity).imgPagFiles.add(transitionPagFile);
                }
            }
            //====================处理素材====================

            MainHandler.getInstance().postOnMain(new CompositionReadyTask(this));
        } catch (Exception s) {
            Logger.error(activity.tag, s);
            // On failure, the loader is hidden on the main thread and no composition is built.
            MainHandler.getInstance().postOnMain(new Runnable() {
                @Override
                public void run() {
                    activity.avLoading.hide();
                }
            });
        }
    }

    /**
     * Static bridge so that CompositionReadyTask can reach the private addLayersTo.
     */
    static void addLayers(LayerBuildTask task, PAGComposition composition) {
        task.addLayersTo(composition);
    }
}
