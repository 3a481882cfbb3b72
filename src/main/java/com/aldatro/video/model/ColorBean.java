package com.aldatro.video.model;

import java.util.List;

/**
 * One row of a colour picker: up to three colours ("#rrggbb", or the words "clear" and "take"
 * for no colour and the eyedropper) and the index of the chosen one, -1 for none.
 */
public class ColorBean {
    public List<String> colors;
    public int choosePosition = -1;
}
