/*
 * Builds a horizontal row: a single-line text field that takes the free width, then an emoticon
 * button and a flower button. It keeps one mode for what is open beside the text. Each button
 * toggles its mode against NONE through setMode, which shows the emoticon menu only in EMOTICON,
 * hides the soft keyboard whenever another mode opens, and then tells the listener. Nothing here
 * shows a flower panel; FLOWER reaches only the listener. The emoticon menu is given from outside,
 * and its taps are written into the text field.
 */
package com.jalrorix.wangxiao.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorix.commonlib.view.emojicon.TimEmojiconMenu;

/**
 * The chat input line: the text, a smiley button (the smileys' menu opens in place of the
 * keyboard) and a flower button. The mode tells what is open besides the text; the listener
 * hears each change.
 */
public class WxChatInput extends LinearLayout {

    public enum InputMode {
        NONE, EMOTICON, FLOWER
    }

    public interface OnModeChangeListener {
        void onModeChange(InputMode mode);
    }

    private final EditText editText;
    private final TextView emotionButton;
    private final TextView flowerButton;
    private TimEmojiconMenu emojiconMenu;
    private InputMode mode = InputMode.NONE;
    private OnModeChangeListener modeChangeListener;

    public WxChatInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setTextSize(14);
        editText.setHint("发个弹幕呗~");
        // A width of 0 with weight 1 lets the field take whatever the two buttons leave.
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        emotionButton = button(context, "表情");
        emotionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onEmojiClick();
            }
        });
        flowerButton = button(context, "送花");
        flowerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFlowerClick();
            }
        });
    }

    private TextView button(Context context, String text) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(0xFFEC407A);
        button.setTextSize(14);
        // 8 dp in pixels: at a density of 2 this is 16 px on each side.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        // Buttons are added in call order after the field, so the emoticon button comes before the
        // flower button.
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    public void setOnModeChangeListener(OnModeChangeListener listener) {
        modeChangeListener = listener;
    }

    /**
     * The smileys' menu this input opens; a smiley tapped goes in at the cursor.
     */
    public void setEmojiconMenu(TimEmojiconMenu menu) {
        emojiconMenu = menu;
        menu.setEmojiconMenuListener(new TimEmojiconMenu.EmojiconMenuListener() {
            @Override
            public void onExpressionClicked(String code) {
                Editable text = editText.getText();
                // getSelectionStart is -1 when the field has no selection, and the clamp then puts
                // the code at the start.
                text.insert(Math.max(editText.getSelectionStart(), 0), code);
            }
        });
    }

    public void setEmotionVisibility(int visibility) {
        emotionButton.setVisibility(visibility);
    }

    public void setFlowerVisibility(int visibility) {
        flowerButton.setVisibility(visibility);
    }

    /**
     * Opens the smileys, or closes them when open.
     */
    public void onEmojiClick() {
        setMode(mode == InputMode.EMOTICON ? InputMode.NONE : InputMode.EMOTICON);
    }

    /**
     * Opens the flowers, or closes them when open.
     */
    public void onFlowerClick() {
        setMode(mode == InputMode.FLOWER ? InputMode.NONE : InputMode.FLOWER);
    }

    /**
     * Closes whatever is open besides the text.
     */
    public void reset() {
        setMode(InputMode.NONE);
    }

    private void setMode(InputMode mode) {
        this.mode = mode;
        // Without a menu set, only the keyboard and the listener react to the mode.
        if (emojiconMenu != null) {
            emojiconMenu.setVisibility(mode == InputMode.EMOTICON ? VISIBLE : GONE);
        }
        // The keyboard is never reopened here; going back to NONE only closes the panel.
        if (mode != InputMode.NONE) {
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        // The listener hears every call, even when the mode does not change, as when reset runs
        // with nothing open.
        if (modeChangeListener != null) {
            modeChangeListener.onModeChange(mode);
        }
    }

    public CharSequence getText() {
        return editText.getText();
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public EditText getEditText() {
        return editText;
    }
}
