package com.jalrorix.simplifyspan.unit;

/**
 * A piece of text with its own colour (0: the TextView's colour).
 */
public class SpecialTextUnit {
    private final String text;
    private int textColor;

    public SpecialTextUnit(String text) {
        this.text = text;
    }

    public SpecialTextUnit setSpecialTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }
}
