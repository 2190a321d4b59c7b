package com.fenlerel.asnView;

/**
 * Mask bits of the set fields: margins 2, alignment 4, fontSize 16, fontStyle 64, textColor 512,
 * textDecoration 8192, paddings 16384.
 */
public class MSVStyle {
	public long textColor;
	public int textDecoration, fontSize, fontStyle, alignment;
	public int leftMargin, topMargin, rightMargin, bottomMargin;
	public int leftPadding, topPadding, rightPadding, bottomPadding;
	public int mask;
}
