package com.jalrorix.wangxiao;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.AtMentionEvent;
import com.jalrorix.wangxiao.event.ReceiveFlowerEvent;
import com.jalrorix.wangxiao.event.RoomEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.WxChatInput;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment with the chat input: text sent to the class chat (not while banned), @-mentions of
 * users picked from the room, and flowers sent to one of the teachers (teacher, assistant, AI
 * assistant), as many as the user has.
 */
public class InputFragment extends BaseFragment {
    private static final int TO_TEACHER = 0;
    private static final int TO_ASSISTANT = 1;
    private static final int TO_AI = 2;

    public WxChatInput chatInput;
    /** what the input shows besides the text: emoticons, flowers or nothing */
    protected WxChatInput.InputMode inputMode = WxChatInput.InputMode.NONE;
    private ViewGroup imContainer;
    private View flowerLayout;
    private View ivSendFlower;
    private final View[] sendTo = new View[3];
    private final TextView[] sendToTips = new TextView[3];
    private final ImageView[] sendToRoles = new ImageView[3];
    private TextView flowerNum;
    private int flowerTarget = TO_TEACHER;

    /**
     * The view the chat input lives in.
     */
    protected void setImContainer(ViewGroup container) {
        imContainer = container;
    }

    /**
     * The flower panel, shown while the input is in flower mode.
     */
    protected void setFlowerLayout(View layout) {
        flowerLayout = layout;
    }

    protected void setIvSendFlower(View view) {
        ivSendFlower = view;
    }

    protected void setSendToTeacher(View view, TextView tip, ImageView role) {
        setSendTo(TO_TEACHER, view, tip, role);
    }

    protected void setSendToAssistant(View view, TextView tip, ImageView role) {
        setSendTo(TO_ASSISTANT, view, tip, role);
    }

    protected void setSendToAI(View view, TextView tip, ImageView role) {
        setSendTo(TO_AI, view, tip, role);
    }

    private void setSendTo(int target, View view, TextView tip, ImageView role) {
        sendTo[target] = view;
        sendToTips[target] = tip;
        sendToRoles[target] = role;
    }

    protected void setFlowerNum(TextView view) {
        flowerNum = view;
    }

    /**
     * Wires the input: its mode changes, the keyboard's send key sends the text, an "@" typed
     * opens the user picker, and the keyboard shows only where canShowInputMethod allows; the
     * flower targets and the send-flower button.
     */
    protected void initChatInput() {
        chatInput.setOnModeChangeListener(new WxChatInput.OnModeChangeListener() {
            @Override
            public void onModeChange(WxChatInput.InputMode mode) {
                modeChanged(mode);
            }
        });
        EditText editText = chatInput.getEditText();
        editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendChat();
                    return true;
                }
                return false;
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            private boolean atTyped;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                atTyped = count == 1 && s.charAt(start) == '@';
            }

            @Override
            public void afterTextChanged(Editable s) {
                pushEditText(inputTag());
                if (atTyped) {
                    atTyped = false;
                    onAtTyped();
                }
            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && !canShowInputMethod()) {
                    hideKeyboard();
                    v.clearFocus();
                }
            }
        });
        for (int i = 0; i < sendTo.length; i++) {
            final int target = i;
            if (sendTo[i] != null) {
                sendTo[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectFlowerTarget(target);
                    }
                });
            }
        }
        if (ivSendFlower != null) {
            ivSendFlower.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFlower();
                }
            });
        }
        selectFlowerTarget(flowerTarget);
        updateFlowerNum();
    }

    /**
     * Which input this is, as SyncChatEvent tells them apart: 0 the chat tab, 1 the tablet's
     * chat beside the video, 2 the full screen one.
     */
    protected int inputTag() {
        return 2;
    }

    /**
     * The text changed; tag: inputTag of this input.
     */
    protected void pushEditText(int tag) {
    }

    protected void sendChat() {
        CharSequence text = chatInput.getText();
        if (activity == null || TextUtils.isEmpty(text)) {
            return;
        }
        WangXiaoActivity wx = getWxActivity();
        if (wx != null && wx.isAllBan()) {
            activity.toast("全员禁言中");
            return;
        }
        if (System.currentTimeMillis() < activity.liftBanTime) {
            activity.toast("你已被禁言");
            return;
        }
        activity.sendText(text.toString());
        chatInput.setText("");
    }

    private void selectFlowerTarget(int target) {
        flowerTarget = target;
        for (int i = 0; i < sendTo.length; i++) {
            if (sendTo[i] != null) {
                sendTo[i].setSelected(i == target);
                sendToTips[i].setTextColor(i == target ? 0xFFEC407A : 0xFF333333);
                sendToRoles[i].setAlpha(i == target ? 1f : 0.5f);
            }
        }
    }

    private void sendFlower() {
        WangXiaoActivity wx = getWxActivity();
        Room room = activity == null ? null : activity.getRoomData();
        if (wx == null || room == null || room.lesson == null) {
            return;
        }
        Room.User me = room.getUser(Utils.getLongLoginUserId(activity));
        if (me == null || me.flower_count <= 0) {
            activity.toast("鲜花已经送完了");
            return;
        }
        long target = flowerTarget == TO_TEACHER ? room.lesson.teacher_id
                : flowerTarget == TO_ASSISTANT ? room.lesson.instructor_id : room.lesson.AI_instructor_id;
        wx.flowerToUser(1, target);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFlowerChanged(ReceiveFlowerEvent event) {
        updateFlowerNum();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoomChanged(RoomEvent event) {
        updateFlowerNum();
    }

    private void updateFlowerNum() {
        Room room = activity == null ? null : activity.getRoomData();
        Room.User me = room == null ? null : room.getUser(Utils.getLongLoginUserId(activity));
        if (flowerNum != null) {
            flowerNum.setText(WxUtils.format("剩余%d朵", me == null ? 0 : me.flower_count));
        }
    }

    /**
     * The chat input moved to mode: the flower panel shows in flower mode.
     */
    private void modeChanged(WxChatInput.InputMode mode) {
        inputMode = mode;
        if (flowerLayout != null) {
            flowerLayout.setVisibility(mode == WxChatInput.InputMode.FLOWER ? View.VISIBLE : View.GONE);
        }
        onModeChange(mode);
    }

    /**
     * The chat input moved to mode.
     */
    public void onModeChange(WxChatInput.InputMode mode) {
    }

    /**
     * Closes the keyboard and the input's panels; true when something was open.
     */
    public boolean resetInput() {
        if (chatInput == null) {
            return false;
        }
        boolean open = inputMode != WxChatInput.InputMode.NONE || chatInput.getEditText().hasFocus();
        hideKeyboard();
        chatInput.getEditText().clearFocus();
        chatInput.reset();
        return open;
    }

    public void setInputEnable(boolean enable) {
        if (chatInput != null) {
            chatInput.getEditText().setEnabled(enable);
        }
    }

    public void setInputHint(String hint) {
        if (chatInput != null) {
            chatInput.getEditText().setHint(hint);
        }
    }

    public void showControlBar() {
    }

    public void hideControlBar() {
    }

    /**
     * Whether the keyboard may show now.
     */
    public boolean canShowInputMethod() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAtMentionEvent(AtMentionEvent event) {
        onAtMention(event.user);
    }

    /**
     * A user was picked to be mentioned; the input shown takes it.
     */
    public void onAtMention(Room.User user) {
    }

    /**
     * "@" was typed.
     */
    public void onAtTyped() {
    }

    /**
     * Puts "@name " at the cursor (after an "@" typed just before it, only the name).
     */
    protected void insertAtMention(Room.User user) {
        EditText editText = chatInput.getEditText();
        int cursor = Math.max(editText.getSelectionStart(), 0);
        Editable text = editText.getText();
        boolean atBefore = cursor > 0 && text.charAt(cursor - 1) == '@';
        text.insert(cursor, (atBefore ? "" : "@") + user.name + " ");
    }

    /**
     * Opens the user picker.
     */
    protected void showAtDialog() {
        WangXiaoActivity wx = getWxActivity();
        if (wx != null) {
            hideKeyboard();
            wx.showUserSelector();
        }
    }

    private void hideKeyboard() {
        View view = chatInput == null ? imContainer : chatInput.getEditText();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
