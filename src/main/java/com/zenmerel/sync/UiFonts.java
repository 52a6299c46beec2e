/*
 * Holds the MIDP system fonts that the canvases and the idle item draw with, plus the width of one
 * Chinese character and the line height of the medium font, which the layouts use as their units.
 */
package com.zenmerel.sync;

import javax.microedition.lcdui.Font;

/**
 * 界面字体
 */
public final class UiFonts {

    /**
     * 小号字体
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * 中号字体
     */
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * 中号粗体
     */
    public static final Font boldMediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * 大号字体
     */
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * 大号粗体
     */
    public static final Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * 下划线字体
     */
    public static final Font underlinedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
    /**
     * 一个汉字的宽度（中号字体）
     */
    public static final int charWidth = mediumFont.charWidth('中');
    /**
     * 行高（中号字体）
     */
    public static final int fontHeight = mediumFont.getHeight();
}
