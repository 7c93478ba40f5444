package com.evvivo.architect;

/**
 * The font of a text label: ARGB colours, and a style of 0 plain, 1 bold or 2 italic.
 */
public class StyleOptionsFont {
	/**
	 * ARGB in one int with alpha in the top byte, so 0xffff0000 is opaque red.
	 */
	private final int fontColor;
	private final int fontStyle;
	private final int backgroundColor;

	public StyleOptionsFont(int fontColor, int fontStyle, int backgroundColor) {
		this.fontColor = fontColor;
		this.fontStyle = fontStyle;
		this.backgroundColor = backgroundColor;
	}

	public int getFontColor() {
		return fontColor;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}
}
