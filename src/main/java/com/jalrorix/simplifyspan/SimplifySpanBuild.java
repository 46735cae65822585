/*
 * Accumulates text in one SpannableStringBuilder; appends are chained, and build returns that same
 * builder rather than a copy, so later appends still change what was returned.
 */
package com.jalrorix.simplifyspan;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.jalrorix.simplifyspan.unit.SpecialTextUnit;

/**
 * Builds the text of a TextView from plain pieces and coloured ones, in order.
 */
public class SimplifySpanBuild {
    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    public SimplifySpanBuild(Context context, TextView textView) {
    }

    public SimplifySpanBuild appendNormalText(String text) {
        builder.append(text);
        return this;
    }

    public SimplifySpanBuild appendSpecialUnit(SpecialTextUnit unit) {
        // The start offset is taken before appending so the colour span covers exactly the
        // appended piece.
        int start = builder.length();
        builder.append(unit.getText());
        // A colour of 0 adds no span, so the piece keeps the TextView's colour;
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later from taking on this colour.
        if (unit.getTextColor() != 0) {
            builder.setSpan(new ForegroundColorSpan(unit.getTextColor()), start, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    public SpannableStringBuilder build() {
        return builder;
    }
}
