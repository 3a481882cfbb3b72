package com.aldatro.video.ui.template.model;

/**
 * The composition of the tools editor (emoji maker): a template composition read from
 * composition.json in its editor directory, whose assets the tools view lays out.
 */
public class ToolsTemplateComposition extends TemplateMediaAssetsComposition {

    public ToolsTemplateComposition(String editorDirectory) {
        super(editorDirectory);
    }
}
