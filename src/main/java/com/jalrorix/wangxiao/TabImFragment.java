/*
 * Shows the class chat in a portrait tab and hosts one chat input. Messages come from the
 * TimHelper singleton: the fragment registers as its listener when the view is built and
 * unregisters in onDestroyView, and each change rebuilds every line. Typed text is posted as a
 * SyncChatEvent tagged with inputTag, and text from inputs with another tag is copied in, so the
 * chat inputs stay in step. @-mentions and the @ dialog are handled only when the activity's
 * screen mode equals screenMode.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrorix.commonlib.view.emojicon.TimEmojiconMenu;
import com.jalrorix.commonlib.view.emojicon.TimSmileUtils;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.SyncChatEvent;
import com.tencent.qcloud.timchat.utils.TimHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat tab under the video in portrait: the class chat's messages and the chat input (text
 * and smileys).
 */
public class TabImFragment extends InputFragment implements TimHelper.Listener {
    private final List<CharSequence> lines = new ArrayList<>();
    private ArrayAdapter<CharSequence> adapter;
    private ListView listView;

    public static TabImFragment newInstance() {
        return new TabImFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wx_tab_im, container, false);
        listView = view.findViewById(R.id.chat_list);
        // The adapter wraps lines itself, so updateImUi refills that same list and then only
        // notifies.
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, lines);
        listView.setAdapter(adapter);
        setImContainer((ViewGroup) view);
        chatInput = view.findViewById(R.id.chatInput);
        TimEmojiconMenu emojiconMenu = view.findViewById(R.id.emoji_menu);
        emojiconMenu.setVisibility(View.GONE);
        chatInput.setEmojiconMenu(emojiconMenu);
        chatInput.setFlowerVisibility(View.GONE);
        initChatInput();
        // Registered only after the list and adapter exist, because a callback runs updateImUi. It
        // is removed in onDestroyView so a destroyed view is not refreshed.
        TimHelper.getInstance().addListener(this);
        // Shows the messages already held before this tab opened.
        updateImUi();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TimHelper.getInstance().removeListener(this);
    }

    @Override
    public void onMessagesChanged(boolean newMessage) {
        updateImUi();
    }

    /**
     * Shows the chat's messages, the latest at the bottom.
     */
    public void updateImUi() {
        // Returns before onCreateView has built the list.
        if (adapter == null) {
            return;
        }
        lines.clear();
        for (TimHelper.Message message : TimHelper.getInstance().getMessages()) {
            // Notices and messages with an empty sender name show only the text. Others read as
            // the sender, a full-width colon, then the text, for example sender：hello.
            Spannable line = new SpannableString(message.type == TimHelper.TYPE_NOTICE || message.fromName.isEmpty()
                    ? message.text : message.fromName + "：" + message.text);
            TimSmileUtils.addSmiles(getContext(), line);
            lines.add(line);
        }
        adapter.notifyDataSetChanged();
        if (!lines.isEmpty()) {
            // Scrolls to the last line so the newest message is in view; skipped on an empty list,
            // where the position would be -1.
            listView.setSelection(lines.size() - 1);
        }
    }

    /**
     * The screen mode this input is shown in.
     */
    protected int screenMode() {
        return 0;
    }

    @Override
    protected int inputTag() {
        return 0;
    }

    @Override
    protected void pushEditText(int tag) {
        EventBus.getDefault().post(new SyncChatEvent(tag, chatInput.getText()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void syncText(SyncChatEvent event) {
        // Skips events with this input's own tag, and text equal to what the box already holds, so
        // an echoed text is not set again.
        if (event.tag != inputTag() && !event.charSequence.toString().equals(chatInput.getText().toString())) {
            chatInput.setText(event.charSequence);
            // Puts the cursor at the end of the copied text.
            chatInput.getEditText().setSelection(event.charSequence.length());
        }
    }

    @Override
    public void onAtMention(Room.User user) {
        // Only the input of the screen mode now shown reacts, so one mention is not inserted into
        // several inputs.
        if (activity.getScreenMode() == screenMode()) {
            insertAtMention(user);
        }
    }

    @Override
    public void onAtTyped() {
        if (activity.getScreenMode() == screenMode()) {
            showAtDialog();
        }
    }
}
