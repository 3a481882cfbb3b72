package com.aldatro.video.model;

import java.util.LinkedHashMap;
import java.util.List;

import org.libpag.PAGFile;
import org.libpag.PAGLayer;

/**
 * The layers built from a PAG template and the chosen images; times in microseconds.
 */
public class PAGBuildBean {
    /** Filter layers in template order; LUT filters hold null until their layer is made. */
    public LinkedHashMap<Filters, PAGLayer> pagLayerLinkedHashMap;
    public LinkedHashMap<OverLay, PAGLayer> overLayPAGLayerLinkedHashMap;
    /** Opening credits, shown before the image layers. */
    public PAGFile startPAGFile;
    /** Transition of the template; copied once per pair of images. */
    public PAGFile transitionFile;
    /** One transition layer per pair of images. */
    public List<PAGFile> imgPagFiles;
    /** Where the image layers start: the length of the opening credits. */
    public long addLayerStartTime;
    public long imgLayersTotalDuration;
    /** Longest filter duration of the template. */
    public long duration;
    /** Longest filter layer. */
    public long layerMaxDuration;
}
