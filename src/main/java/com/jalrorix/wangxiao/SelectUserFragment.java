/*
 * Lists the room's users for an @-mention, narrowed by a search box. Every change to the text
 * rebuilds the shown list from the activity's room data. A tap posts an AtMentionEvent for that
 * user on the EventBus and asks the activity to hide the selector. The users list is shared with
 * UserAdapter, so filter clears and refills it in place before notifying the adapter. reset and
 * hideInput let the activity clear the search and close the soft keyboard.
 */
package com.jalrorix.wangxiao;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jalrorix.wangxiao.adapter.UserAdapter;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.AtMentionEvent;
import com.tencent.qcloud.timchat.utils.TimHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a user of the room to @-mention: the room's users, narrowed by the name typed; the one
 * tapped goes to the chat input (AtMentionEvent) and the picker closes.
 */
public class SelectUserFragment extends BaseFragment {
    private EditText searchInput;
    /**
     * The adapter reads this same list, so it must be changed in place and never replaced, or the
     * adapter would keep showing the old entries.
     */
    private final List<TimHelper.SearchableUser<Room.User>> users = new ArrayList<>();
    private UserAdapter adapter;

    public static SelectUserFragment newInstance() {
        return new SelectUserFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wx_select_user, container, false);
        searchInput = view.findViewById(R.id.search_input);
        RecyclerView list = view.findViewById(R.id.user_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new UserAdapter(users, getContext());
        adapter.setOnItemClickListener(new UserAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position is checked against the current list, which filter may have shrunk,
                // before it is used.
                if (position < 0 || position >= users.size()) {
                    return;
                }
                EventBus.getDefault().post(new AtMentionEvent(users.get(position).getUser()));
                if (getWxActivity() != null) {
                    getWxActivity().hideUserSelector();
                }
            }
        });
        list.setAdapter(adapter);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        // Fills the list once before any typing, because the watcher only runs when the text
        // changes.
        filter("");
        return view;
    }

    /**
     * Starts over: no name typed, every user listed.
     */
    public void reset() {
        // Does nothing before onCreateView has built the search box.
        if (searchInput != null) {
            searchInput.setText("");
            filter("");
        }
    }

    public void hideInput() {
        if (searchInput != null) {
            // The search box's window token tells the input method which window's keyboard to
            // close.
            InputMethodManager manager = (InputMethodManager) searchInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    private void filter(String keyword) {
        // Cleared first, so a missing room or user list leaves the list empty instead of keeping
        // the last result.
        users.clear();
        Room room = activity == null ? null : activity.getRoomData();
        if (room != null && room.users != null) {
            for (Room.User user : room.users) {
                // Matching runs on the user's name through SearchableUser, and the wrapper keeps
                // the user so a tap can hand it on.
                TimHelper.SearchableUser<Room.User> item = new TimHelper.SearchableUser<>(user, user.name);
                if (item.match(keyword)) {
                    users.add(item);
                }
            }
        }
        // adapter must exist before the first call; onCreateView creates it before the watcher and
        // the first filter.
        adapter.notifyDataSetChanged();
    }
}
