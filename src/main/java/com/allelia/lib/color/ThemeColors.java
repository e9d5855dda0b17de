package com.allelia.lib.color;

public class ThemeColors {

    /**
     * These are RGB triples from 0 to 255. final fixes only the reference, so the elements can
     * still be changed.
     */
    public final static int[] black = {0, 0, 0};
    public final static int[] red = {255, 0, 0};
    public final static int[] yellow = {255, 255, 0};
    public final static int[] white = {255, 255, 255};

    /**
     * Text on the dark screen, its clear colour, text in the light message boxes, and highlighted
     * text.
     */
    public final static int[] TEXT = white;
    public final static int[] BACKGROUND = black;
    public final static int[] BOX_TEXT = black;
    public final static int[] highlight = yellow;

}
