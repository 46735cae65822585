package com.jalrorix.commonlib.view.emojicon;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;

import com.valletix.appstudent.R;

/**
 * The chat's smileys: a code such as "[微笑]" in a message is shown as its picture.
 */
public class TimSmileUtils {
    public static final String[] CODES = {"[微笑]", "[大笑]", "[鼓掌]", "[点赞]"};
    public static final int[] ICONS = {R.drawable.emoji_smile, R.drawable.emoji_laugh, R.drawable.emoji_clap, R.drawable.emoji_like};

    /**
     * Puts the pictures over the smiley codes in the text; true when it had any.
     */
    public static boolean addSmiles(Context context, Spannable spannable) {
        boolean hasSmile = false;
        String text = spannable.toString();
        for (int i = 0; i < CODES.length; i++) {
            int start = text.indexOf(CODES[i]);
            while (start >= 0) {
                int end = start + CODES[i].length();
                spannable.setSpan(new ImageSpanAlignCenter(context, ICONS[i]), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                hasSmile = true;
                start = text.indexOf(CODES[i], end);
            }
        }
        return hasSmile;
    }
}
